/*
 * Shows a bar chart of accumulated rainfall per station for a chosen time range, with dashed lines
 * for the all-sites average and for a group of four named stations. onResume loads the station
 * list into siteMap, and that load triggers queryRainData for the times shown in the two
 * underlined text views. The parsed result is kept in rainList and passed to fillChartData, which
 * fills the parallel lists names and vals; buildChart and setupChart then turn those lists into
 * chart data and limit lines. The date pickers send new times back through onTimeSelected, and the
 * switch dialog changes which serverType groups fillChartData keeps. A token refresh stores the
 * new token and calls onResume, which restarts the whole chain.
 */
package com.example.dengxiaoqing.hydrologyweather.Activity

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.view.View

import com.ixtanix.bixin.interfaces.UiUtils
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import androidx.core.content.ContextCompat
import io.reactivex.disposables.Disposable
import com.github.mikephil.charting.model.GradientColor
import io.reactivex.schedulers.Schedulers
import com.ixtanix.bixin.interfaces.LoginSession
import io.reactivex.android.schedulers.AndroidSchedulers
import com.ixtanix.bixin.interfaces.OnTimeSelectListener
import okhttp3.ResponseBody
import com.ixtanix.bixin.interfaces.ResponseBodyObserver
import com.ixtanix.bixin.interfaces.RetrofitClient
import com.ixtanix.bixin.interfaces.SharedStore
import com.ixtanix.bixin.interfaces.DateTimePickerDialog
import com.github.mikephil.charting.formatter.ValueFormatter
import com.ixtanix.bixin.interfaces.WeatherService
import com.example.dengxiaoqing.hydrologyweather.Activity.User.LoginActivity
import com.example.dengxiaoqing.hydrologyweather.Base.BaseActivity
import com.example.dengxiaoqing.hydrologyweather.CustomView.pickerview.data.Type
import com.example.dengxiaoqing.hydrologyweather.Dialog.ChartSwitchDialog
import com.example.dengxiaoqing.hydrologyweather.Model.SiteListModel
import com.example.dengxiaoqing.hydrologyweather.Model.siteRainModel
import com.example.dengxiaoqing.hydrologyweather.MyApp.MyAppliction
import com.example.dengxiaoqing.hydrologyweather.R
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.components.XAxis
import com.google.gson.Gson
import com.gyf.barlibrary.ImmersionBar

import kotlinx.android.synthetic.main.activity_site_rain_count.*

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap

import org.json.JSONArray

/**
 * Serves as the OnTimeSelectListener for both date pickers it builds, so one callback handles both
 * the start and the end choice.
 */
class SiteCountActivity : BaseActivity(), OnTimeSelectListener {

    /**
     * Built fresh by initPickers each time; onTimeSelected compares the calling dialog with this
     * reference to tell a start choice from an end choice.
     */
    private var startPicker: DateTimePickerDialog? = null
    /**
     * Held as a Builder rather than a dialog so that the minimum can be set to the chosen start
     * just before building.
     */
    private var endPickerBuilder: DateTimePickerDialog.Builder? = null

    /**
     * 改变时间范围点击标志
     */
    var changeTimeMode = false

    /**
     * The seconds are fixed to 00 in the pattern, so every time written by formatTime, and later
     * sent to the server from the labels, has zero seconds.
     */
    var format = SimpleDateFormat("yyyy-MM-dd HH:mm:00")
    /**
     * Both limit lines are kept so that the next redraw can remove them from the left axis before
     * adding new ones; without that the lines would pile up.
     */
    var limitLine: LimitLine? = null
    var limitLinePai: LimitLine? = null

    /**最大降雨量**/
    var maxRainfall = 0f

    /**所有站点平均降雨量**/
    var ALLavgRainfall = 0f

    /**中心城区站点个数**/
    var countOfCenterRun = 0.0

    /**中心城区站点平均降雨量**/
    var avgCenterRun = 0.0

    /**中心城区总降雨量**/
    var sumCenterRun = 0.0

    /**
     * vals and names are parallel lists: the bar at index i has height vals[i] and label names[i].
     * fillChartData clears and refills both together.
     */
    var vals = mutableListOf<Float>()

    var names = mutableListOf<String>()
    /**
     * Set when a start time is picked and used as the end picker's minimum, so the end cannot be
     * earlier than the start.
     */
    var startTime = 0L
    /**
     * A single dialog instance is reused; switchDialogShow checks isAdded so that it is not shown
     * twice.
     */
    val switchDialog = ChartSwitchDialog()

    //记录所有站点特性的map
    var siteMap = HashMap<String, SiteListModel.OBean>()

    //是否展示单排站点
    var showPaiSites = false

    /**
     * Together with showPaiSites, these flags filter by serverType in fillChartData:
     * showType0Sites for 0, showType1Sites for 1 and showPaiSites for 2.
     */
    var showType1Sites = true
    var showType0Sites = true

    //所有的降雨详情list
    var rainList: List<siteRainModel>? = null


    override fun onClick(v: View) {
    }

    /**
     * A selectTime of 0 is ignored. A choice from startPicker updates the start label and, in
     * change-time mode, opens the end picker. A choice from any other dialog is treated as the end
     * time and starts a new query.
     */
    override fun onTimeSelected(timePickerView: DateTimePickerDialog?, selectTime: Long) {
        if (0L != selectTime) {
            if (timePickerView == startPicker) {

                startTime = selectTime
                // The label is wrapped in <u> to underline it; its toString() later returns only
                // the plain formatted time, which is what queryRainData sends.
                cahrTimeTitleTv?.text = Html.fromHtml("<u>${formatTime(selectTime)}</u>")

                if (changeTimeMode) {
                    // Rebuilding the pickers resets the end builder, so its maximum is the current
                    // time and no earlier minimum remains.
                    initPickers()

                    endPickerBuilder?.setMinMillis(startTime);
                    endPickerBuilder?.build()
                        ?.show(getSupportFragmentManager(), "end")
                    //自动触发结束时间的

                }

            } else {
                cahrTimeEndTv?.text = Html.fromHtml("<u>${formatTime(selectTime)}</u>")
                // Both bounds are read back from the labels, so the start must already be shown
                // there; the query sends the formatted strings, not millisecond values.
                queryRainData(
                    cahrTimeTitleTv.text.toString(),
                    cahrTimeEndTv.text.toString()
                )
            }
        }

    }

    /**
     * 加载站点列表
     */
    fun loadSiteList() {
        // The response arrives as a raw body and is first compared as text, because the server
        // signals token states with plain strings rather than JSON.
        RetrofitClient.getRetrofit().create(WeatherService::class.java)
            .getSiteList()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : ResponseBodyObserver<ResponseBody>() {
                override fun onNext(body: ResponseBody?) {
                    try {
                        var result = String(body!!.bytes(), Charsets.UTF_8);

                        // An empty body or "{}" leaves siteMap and the chart as they are.
                        if ("" == result || "{}" == result) {
                            return
                        }

                        // An invalid token clears the session and opens the login screen; this
                        // activity is not finished here.
                        if ("ERROR_TOKEN_INVALID" == result) {
                            LoginSession.clearLogin()
                            var intent = Intent(this@SiteCountActivity, LoginActivity::class.java)
                            startActivity(intent)
                            UiUtils.showToast("登陆信息过期,请重新登录")
                            return
                        }

                        if ("ERROR_TOKEN_REFRESH" == result) {
                            // A refresh reply ends this call; refreshToken later calls onResume,
                            // which runs loadSiteList again with the new token.
                            refreshToken()
                            return
                        }
                        var gson = Gson()
                        var model = gson.fromJson<SiteListModel>(
                            result,
                            SiteListModel::class.java
                        )
                        // Only e == 1 counts as success; any other value keeps the previous
                        // siteMap and makes no rain query.
                        if (null != model && model.e == 1) {

                            // siteMap is replaced rather than cleared, and only entries whose
                            // blank is "0" are kept, so rain records for any other site are
                            // skipped later. If a site code repeats, the last entry wins.
                            siteMap = HashMap()
                            for (o in model.o) {
                                if (o.blank.equals("0")) {
                                    siteMap.put(o.site, o)
                                }
                            }

                            /**查詢站點降雨詳情**/
                            queryRainData(
                                cahrTimeTitleTv.text.toString(),
                                cahrTimeEndTv.text.toString()
                            )
                        }
                    } catch (e: Exception) {

                    }

                }

                override fun onError(e: Throwable?) {
                    UiUtils.showError()
                }

                override fun onComplete() {
                }

                override fun onSubscribe(d: Disposable?) {
                }
            }
            )
    }


    /**
     * Converts epoch milliseconds to local time text in the format pattern; the labels set from it
     * are what queryRainData later reads back.
     */
    @SuppressLint("SimpleDateFormat")
    fun formatTime(timeStamp: Long): String {
        var date = Date(timeStamp)
        var dateStr = format.format(date)
        return dateStr
    }


    /**
     * 根据时间范围查询各站点降雨量情况
     */
    fun queryRainData(stringTime: String, endTime: String) {
        // The loading indicator is dismissed as soon as the reply arrives, or in onError.
        UiUtils.showLoading(this, "正在查询降雨量数据")

        // Uses the separate rain Retrofit client and passes both times as the label strings.
        RetrofitClient.getRainRetrofit().create(WeatherService::class.java)
            .getSiteRainfall(stringTime, endTime)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : ResponseBodyObserver<ResponseBody>() {
                override fun onNext(body: ResponseBody?) {
                    UiUtils.dismissLoading()
                    try {
                        var result = String(body!!.bytes(), Charsets.UTF_8)
                        if ("" == result || "{}" == result) {
                            return
                        }
                        if ("ERROR_TOKEN_INVALID" == result) {
                            LoginSession.clearLogin()
                            var intent = Intent(this@SiteCountActivity, LoginActivity::class.java)
                            startActivity(intent)
                            UiUtils.showToast("登陆信息过期,请重新登录")
                            return
                        }
                        if ("ERROR_TOKEN_REFRESH" == result) {
                            refreshToken()
                            return
                        }

                        // The body is parsed as a JSON array and each element is converted on its
                        // own with Gson; a body that is not an array throws, and the catch below
                        // swallows it.
                        var rainArr = JSONArray(result)
                        var gson = Gson()
                        var tempList = mutableListOf<siteRainModel>()
                        for (i in 0..(rainArr.length() - 1)) {
                            var str = rainArr.get(i).toString()
                            var model = gson.fromJson<siteRainModel>(
                                str,
                                siteRainModel::class.java
                            );
                            tempList.add(model)
                        }

                        // rainList is replaced only after the whole array has parsed; if parsing
                        // fails partway, the previous list and chart stay as they were.
                        rainList = tempList

                        /**刷新图表数据**/
                        fillChartData(rainList)
                    } catch (e: Exception) {

                    }

                }

                override fun onComplete() {
                }

                override fun onError(e: Throwable?) {
                    UiUtils.showToast("获取站点降雨量数据失败")
                    UiUtils.dismissLoading()
                }

                override fun onSubscribe(d: Disposable?) {
                }
            })


    }

    /**
     * 刷新token
     */
    fun refreshToken() {
        // Sends the stored token and receives the new token as a plain string.
        RetrofitClient.getRetrofit().create(WeatherService::class.java)
            .refreshToken(
                SharedStore.getString(
                    MyAppliction.appContext, "USERTABLE", "TOKEN"
                )
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : ResponseBodyObserver<String>() {
                override fun onNext(result: String) {
                    try {
                        // An empty reply or "{}" means the refresh failed, so the session is
                        // cleared and the login screen opened.
                        if ("" == result || "{}" == result) {
                            UiUtils.showToast("登陆信息过期,请重新登录")
                            LoginSession.clearLogin()
                            var intent = Intent(this@SiteCountActivity, LoginActivity::class.java)
                            startActivity(intent)
                            return
                        }
                        SharedStore.putString(
                            MyAppliction.appContext, "USERTABLE", "TOKEN",
                            result
                        )
                        // Calling onResume directly reruns loadSiteList, which repeats the
                        // site-list and rain queries with the newly stored token.
                        this@SiteCountActivity.onResume()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }

                override fun onError(e: Throwable) {
                    UiUtils.showError()
                }

                override fun onComplete() {
                }

                override fun onSubscribe(d: Disposable) {
                }
            })
    }

    /**
     * Rebuilds names and vals from the given rain records, applying siteMap and the serverType
     * toggles, then hands off to buildChart. It runs after every rain query and when the switch
     * dialog closes through its cancel listener. A null list shows a failure toast and leaves the
     * chart unchanged.
     */
    fun fillChartData(model: List<siteRainModel>?) {

        try {
            // maxRainfall is recomputed from the records that pass the filters only, so the y-axis
            // top in setupChart fits the visible bars.
            maxRainfall = 0f
            vals.clear()
            names.clear()

            /**移除图表上已有的平均值线**/
            if (limitLine != null) {
                barChartRain.axisLeft.removeLimitLine(limitLine!!)
            }

            if (limitLinePai != null) {
                barChartRain.axisLeft.removeLimitLine(limitLinePai!!)
            }

            if (model != null) {
                for (m in model) {
                    // Records whose site is missing from siteMap are dropped, including sites
                    // whose blank was not "0".
                    if (siteMap["${m.site}"] == null) continue
                    // serverType 2 is hidden unless showPaiSites is set, and types 1 and 0 are
                    // hidden when their toggles are off; any other serverType always passes.
                    if (!showPaiSites && siteMap["${m.site}"]!!.serverType == 2) continue
                    if (!showType1Sites && siteMap["${m.site}"]!!.serverType == 1) continue
                    if (!showType0Sites && siteMap["${m.site}"]!!.serverType == 0) continue

                    var tempName = siteMap["${m.site}"]!!.siteName

                    //站点名称换行
                    var fatDroName =
                        ""
                    // serverType 2 labels get the (排) suffix, so they never equal the plain names
                    // matched in buildChart.
                    if (siteMap["${m.site}"]!!.serverType == 2) {
                        tempName += "(排)"
                    }

                    /**每个字后面加一个分行符**/
                    for (c in 0..(tempName.length - 1)) {
                        var str = tempName[c]
                        if (fatDroName == "") {
                            fatDroName = "$str"
                        } else {
                            fatDroName = "$fatDroName\n$str"
                        }
                    }


                    var maxVal = "0"
                    // An empty sumYl is drawn as a zero bar and does not affect maxRainfall. Text
                    // that toFloat cannot parse throws into the outer catch, which ends the fill
                    // before buildChart runs.
                    if (m.sumYl == "") {
                        maxVal = "0"
                    } else {
                        maxVal = m.sumYl
                        // Example: sumYl values 3.5, 12 and 8 leave maxRainfall at 12, so
                        // setupChart sets the axis top to 17.
                        if (maxRainfall < m.sumYl.toFloat()) {
                            maxRainfall = m.sumYl.toFloat()
                        }
                    }


                    // Sites with these site codes go to the front with add(0, ...), so among
                    // them the one met last ends up first. names and vals always change at the
                    // same index, which keeps each label aligned with its bar.
                    if (siteMap["${m.site}"]!!.site == "651227"
                        || siteMap["${m.site}"]!!.site == "651205"
                        || siteMap["${m.site}"]!!.site == "651213"
                        || siteMap["${m.site}"]!!.site == "651219"
                        || siteMap["${m.site}"]!!.site == "54431"
                    ) {
                        names.add(0, tempName)
                        vals.add(0, "$maxVal".toFloat())
                    } else {
                        names.add(tempName)
                        if (m.sumYl == "") {
                            vals.add(0f)
                        } else {
                            vals.add(m.sumYl.toFloat())
                        }
                    }
                }

                // Passes the bar count and a single bar colour to buildChart.
                buildChart(vals.size, Color.parseColor("#009CFF"))
            } else {
                UiUtils.showToast("获取站点降雨量数据失败")
            }


        } catch (e: Exception) {
        }

    }

    /**
     * Computes the two averages, turns vals into BarEntry objects at x = index, and sets the value
     * and x-axis formatters before setupChart applies them. The averages are reset first because
     * each redraw starts from zero. If rainList is null it shows a toast and returns early.
     */
    private fun buildChart(count: Int, color: Int) {
        try {
            ALLavgRainfall = 0f
            countOfCenterRun = 0.0
            avgCenterRun = 0.0
            sumCenterRun = 0.0

            var values: MutableList<BarEntry> = ArrayList()

            if (rainList == null) {
                UiUtils.showToast("获取数据失败")
                return
            }

            /**计算全部站点平均降水量**/
            var averagedCount = 0
            // The all-sites average is taken over every rainList entry known to siteMap except
            // serverType 2. The type toggles do not affect it, so the average line stays the same
            // when sites are hidden. A site with no data (empty sumYl) is left out. For example,
            // sumYl values 10, 20 and "" give 15.
            for (i in rainList!!) {
                if (siteMap["${i.site}"] == null) continue
                if (siteMap["${i.site}"]!!.serverType == 2) continue
                if (i.sumYl == "") continue

                averagedCount++
                ALLavgRainfall += "${i.sumYl}".toFloat()
            }

            ALLavgRainfall /= averagedCount

            val colors = IntArray(count)

            // This local list shadows the field. The x-axis formatter below captures it, so the
            // labels stay tied to this redraw even after the next fill clears the field.
            var names = mutableListOf<String>()

            for (i in 0..(vals.size - 1)) {
                // A bar whose label equals one of the four names below adds to the group count and
                // sum. For example, 潞城 at 10 and 东果园 at 20 give a count of 2 and an average of 15.
                var name = this.names[i]

                //计算中心城区站点个数和降雨量换算
                when (name) {
                    "副中心办公区" -> {
                        countOfCenterRun += 1
                        sumCenterRun += vals[i]
                    }
                    "潞城" -> {
                        countOfCenterRun += 1
                        sumCenterRun += vals[i]
                    }
                    "东果园" -> {
                        countOfCenterRun += 1
                        sumCenterRun += vals[i]
                    }
                    "梨园公园" -> {
                        countOfCenterRun += 1
                        sumCenterRun += vals[i]
                    }
                }

                names.add(name)
                // x is the list index, which the x-axis formatter turns back into names[index].
                values.add(BarEntry(i.toFloat(), vals[i.toInt()]))
            }

            // With no matching bars this is 0.0 / 0.0, so the result is replaced by -1.0, which
            // setupChart reads as "draw no group line".
            avgCenterRun = sumCenterRun / countOfCenterRun
            if (countOfCenterRun == 0.0) {
                avgCenterRun = -1.0
            }

            /** 设置颜色 */
            var colorArr = colors.size
            for (i in 0..(colorArr - 1)) {
                colors[i] = color
            }
            // The data set's empty label is never visible, because setupChart turns the legend
            // off.
            var set1 = BarDataSet(values, "")

            var data = BarData(set1)
            var col1 = ContextCompat.getColor(this, R.color.orange3)
            var col2 = ContextCompat.getColor(this, R.color.colorPrimary)
            var grad: MutableList<GradientColor> = ArrayList()
            // One GradientColor, from orange3 to colorPrimary, is set for the bars.
            grad.add(GradientColor(col1, col2))
            set1.setGradientColors(grad)
            // Bar value labels come from UiUtils.roundNumber with 1 as the second argument; any
            // exception gives an empty label.
            data.setValueFormatter(object : ValueFormatter() {
                override fun getFormattedValue(value: Float): String {
                    try {
                        return UiUtils.roundNumber("$value", 1).toString()
                    } catch (e: Exception) {
                        return ""
                    }
                }
            })
            //X轴显示站点名称
            barChartRain.xAxis.valueFormatter = object : ValueFormatter() {
                override fun getFormattedValue(value: Float): String {
                    try {
                        // A position that is not a list index, such as one past the last bar,
                        // throws and gives an empty label.
                        return names[value.toInt()]
                    } catch (e: Exception) {
                        return ""
                    }
                }
            }

            setupChart(barChartRain, data)
        } catch (e: Exception) {

        }

    }


    /**
     * Applies the axis limits, styling, new limit lines and the data, then animates. Some settings
     * are made twice, and the later call is the one in effect, so double-tap zoom ends up enabled
     * and the axis text uses rain_title_text_color.
     */
    private fun setupChart(mChart: BarChart, data: BarData) {

        try {


        mChart.axisLeft.setAxisMinimum(0f); // start at zero
        mChart.axisLeft.mAxisMinimum = 0f; // start at zero
        // The top is maxRainfall plus 5, which leaves room above the tallest bar for its value
        // label; both the setter and the field are assigned.
        mChart.axisLeft.mAxisMaximum = maxRainfall + 5f;
        mChart.axisLeft.setAxisMaximum(maxRainfall + 5f);

        mChart.setDrawBorders(false)
        mChart.getDescription().setText("");
        mChart.setDrawGridBackground(false)
        mChart.setGridBackgroundColor(Color.TRANSPARENT)
        mChart.setTouchEnabled(true)
        mChart.setDoubleTapToZoomEnabled(true)
        mChart.axisRight.setEnabled(false);
        mChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM)
        mChart.setDrawValueAboveBar(true)
        mChart.setDrawGridBackground(false)
        mChart.setScaleYEnabled(false);

        mChart.setDoubleTapToZoomEnabled(false);

        /** 移除旧的平均值线 */
        if (limitLine != null) {
            mChart.axisLeft.removeLimitLine(limitLine)
        }
        if (limitLinePai != null) {
            mChart.axisLeft.removeLimitLine(limitLinePai)
        }

        /** 全部站点平均值 */
        limitLine =
            LimitLine(
                UiUtils.roundNumber("$ALLavgRainfall", 1).toFloat(),
                "全部站点平均降水" + UiUtils.roundNumber("$ALLavgRainfall", 1)
            )
        limitLine?.setLineColor(Color.BLUE)
        limitLine?.setLineWidth(2f)
        limitLine?.setTextColor(Color.BLUE)
        limitLine?.setTextSize(10f)
        limitLine?.enableDashedLine(10f, 5f, 0f);
        /** 全部站点平均值平均值 */
        mChart.axisLeft.addLimitLine(limitLine)

        /** 中心城区平均值 */
        if (avgCenterRun != -1.0) {
            // Added only when buildChart found at least one of the four named bars, that is, when
            // avgCenterRun is not the -1.0 marker.
            limitLinePai =
                LimitLine(
                    UiUtils.roundNumber("$avgCenterRun", 1).toFloat(),
                    "副中心平均降水" + UiUtils.roundNumber("$avgCenterRun", 1) + "                         "
                );
            limitLinePai?.setLineColor(Color.RED);
            limitLinePai?.setLineWidth(2f);
            limitLinePai?.setTextColor(Color.RED);
            limitLinePai?.setTextSize(10f);
            limitLinePai?.enableDashedLine(10f, 5f, 0f);
            mChart.getAxisLeft().addLimitLine(limitLinePai);

        }

        mChart.getXAxis().setDrawGridLines(false)
        mChart.getAxisLeft().setTextColor(Color.WHITE)
        mChart.getXAxis().setTextColor(Color.WHITE)
        // One label per bar with granularity 1 keeps each station name under its own bar; the
        // labels are rotated 90 degrees.
        mChart.getXAxis().setLabelCount(vals.size)
        mChart.getXAxis().setGranularity(1F)
        mChart.setDoubleTapToZoomEnabled(true)
        mChart.getXAxis().setLabelRotationAngle(90f)
        mChart.setPinchZoom(true)
        mChart.setBackgroundColor(Color.TRANSPARENT)
        /** 设置Y轴字体颜色*/
        mChart.getAxisLeft().setTextColor(ContextCompat.getColor(this, R.color.rain_title_text_color))
        mChart.getXAxis().setTextColor(ContextCompat.getColor(this, R.color.rain_title_text_color))

        mChart.setData(data)

        mChart.getLegend().setEnabled(false);
        mChart.animateY(1000);
        mChart.invalidate();
        }catch (e:Exception){}
    }

    /**
     * Wires the views and fills the time labels from the startTime and endTime intent extras.
     * Every later rain query reads these labels, and onCreate runs this before onResume calls
     * loadSiteList.
     */
    fun initViews() {
        siteSettingImg.setOnClickListener {
            switchDialogShow()
        }

        siteSwitchTv.setOnClickListener {
            switchDialogShow()

        }

        refreshBar()
        ImmersionBar.with(this).keyboardEnable(true).statusBarView(R.id.topView).init();
        tv_back.setOnClickListener {
            finish()
            // Finishing also restores portrait orientation if the activity is in another one;
            // onBackPressed does the same.
            if (requestedOrientation != SCREEN_ORIENTATION_PORTRAIT) {
                requestedOrientation = SCREEN_ORIENTATION_PORTRAIT
            }
        }

        /**关闭开关时退出页面**/
        columnarSwitch?.setOnCheckedChangeListener { view, isChecked ->
            if (!isChecked) {
                // Turning the chart switch off closes the page. onCreate and onResume set it to
                // checked after this listener is registered, and the checked state does not
                // trigger finish.
                finish()
            }
        }

        initPickers()


        cahrTimeTitleTv.text = Html.fromHtml("<u>${intent.getStringExtra("startTime")}</u>")
        cahrTimeEndTv.text = Html.fromHtml("<u>${intent.getStringExtra("endTime")}</u>")
        cahrChangeTimeTv.text = Html.fromHtml("<u>改变时间</u>")
        cahrTimeTitleTv.setOnClickListener {
        }

        cahrTimeEndTv.setOnClickListener {
        }

        /** 改变时间 */
        cahrChangeTimeTv?.setOnClickListener {
            // changeTimeMode is not reset anywhere, so every later start choice also opens the end
            // picker.
            changeTimeMode = true
            // The pickers are rebuilt so that their maximum and current time are the moment of the
            // click.
            initPickers()
            startPicker?.show(getSupportFragmentManager(), "begin");


        }


    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_site_rain_count)

        initViews()
        // Checking the switch after initViews has registered its listener; the checked state
        // leaves the page open.
        columnarSwitch.setChecked(true)
        barChartRain.visibility = View.VISIBLE
        unitTv.visibility = View.VISIBLE
    }

    override fun onDestroy() {
        super.onDestroy()

        ResponseBodyObserver.instance.release()
    }

    override fun onResume() {
        super.onResume()

        columnarSwitch.setChecked(true)
        // Every return to the page reloads the site list and, through it, the rain data for the
        // times in the labels.
        loadSiteList()

    }

    override fun onBackPressed() {


        finish()
        if (requestedOrientation != SCREEN_ORIENTATION_PORTRAIT) {
            requestedOrientation = SCREEN_ORIENTATION_PORTRAIT
        }
    }

    /**
     * Both pickers cap selection at the current time. The start picker is built at once, the end
     * picker only after a start is chosen.
     */
    fun initPickers() {
        startPicker = DateTimePickerDialog.Builder()
            .setCallback(this)
            .setCancelText("取消")
            .setSureText("确定")
            .setTitleText("开始时间")
            .setYearText("年")
            .setMonthText("月")
            .setDayText("日")
            .setHourText("时")
            .setMinuteText("分")
            .setCyclic(false)
            .setMaxMillis(System.currentTimeMillis())
            .setCurrentMillis(System.currentTimeMillis())
            .setThemeColor(ContextCompat.getColor(MyAppliction.appContext, R.color.dark_grey))
            .setType(Type.ALL)
            .setNormalTextColor(ContextCompat.getColor(MyAppliction.appContext, R.color.timepicker_dialog_bg))
            .setSelectedTextColor(ContextCompat.getColor(MyAppliction.appContext, R.color.toolbar_dark))
            .setTextSize(12)
            .build()


        // The end picker is kept as an unbuilt Builder so onTimeSelected can set its minimum to the
        // chosen start before building it.
        endPickerBuilder = DateTimePickerDialog.Builder()
            .setCallback(this)
            .setCancelText("取消")
            .setSureText("确定")
            .setTitleText("结束时间")
            .setYearText("年")
            .setMonthText("月")
            .setDayText("日")
            .setHourText("时")
            .setMinuteText("分")
            .setCyclic(false)
            .setMaxMillis(System.currentTimeMillis())
            .setCurrentMillis(System.currentTimeMillis())
            .setThemeColor(ContextCompat.getColor(MyAppliction.appContext, R.color.dark_grey))
            .setType(Type.ALL)
            .setNormalTextColor(ContextCompat.getColor(MyAppliction.appContext, R.color.timepicker_dialog_bg))
            .setSelectedTextColor(ContextCompat.getColor(MyAppliction.appContext, R.color.toolbar_dark))
            .setTextSize(12)
    }

    /**
     * Shows the dialog only when it is not already added, setting its three checks from the
     * current flags. Item clicks change the flags at once, but the chart is redrawn from rainList
     * only in the listener given to setCanalClickListener, so changes appear when the dialog
     * closes that way.
     */
    fun switchDialogShow() {
        if (!switchDialog.isAdded) {
            switchDialog.setCancelable(false)
            switchDialog.setSecondChecked(showType1Sites)
            switchDialog.setFirstChecked(showType0Sites)
            switchDialog.setThirdChecked(showPaiSites)

            switchDialog.setCanalClickListener {

                if (rainList != null) {
                    fillChartData(rainList)
                }

            }
            // The third key maps to showPaiSites (serverType 2), the second to showType1Sites and
            // the first to showType0Sites; any other key is ignored.
            switchDialog.setItemClickListener { k, isCheck ->
                if (k == switchDialog.getThirdKey()) {
                    showPaiSites = isCheck
                } else if (k == switchDialog.getSecondKey()) {
                    showType1Sites = isCheck
                } else if (k == switchDialog.getFirstKey()) {
                    showType0Sites = isCheck
                }
            }
            switchDialog.show(supportFragmentManager, "switchDilog")
        }
    }
}
