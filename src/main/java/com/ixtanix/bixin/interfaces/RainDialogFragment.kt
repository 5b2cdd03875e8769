/*
 * Shows a dialog with a bar chart of one site's hourly rainfall. onCreateView inflates the layout,
 * fills the name and address fields from `site`, then calls requestRainData, which runs the
 * request on the IO scheduler and handles the reply on the main thread. A usable reply is turned
 * into hour labels and values in hourLabels and rainValues, and it updates maxRain and a running
 * total. buildChart then wraps the values in BarData, and configureChart sets the axes so the Y
 * range runs from 0 to maxRain + 5. Token error replies either send the user to LoginActivity or
 * call refreshToken.
 */
package com.ixtanix.bixin.interfaces

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import io.reactivex.disposables.Disposable
import okhttp3.ResponseBody
import com.example.dengxiaoqing.hydrologyweather.Activity.User.LoginActivity
import com.example.dengxiaoqing.hydrologyweather.Model.SiteListModel
import com.example.dengxiaoqing.hydrologyweather.Model.rain24
import com.example.dengxiaoqing.hydrologyweather.MyApp.MyAppliction
import com.example.dengxiaoqing.hydrologyweather.R
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.model.GradientColor
import com.google.gson.Gson
import java.io.IOException
import java.text.SimpleDateFormat
import io.reactivex.Observer
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers
import androidx.core.content.ContextCompat

/**
 * Dialog fragment that holds the chart state. The caller must assign `site` before the view is
 * created, because both the header text and the request read it.
 */
class 
RainDialogFragment : DialogFragment() {
    private    
    var container: RelativeLayout? = null
    private    
    var barChart: BarChart? = null
    private    
    var siteNameView: TextView? = null
    private    
    var addressView: TextView? = null
    var rainTotalView: TextView? = null
    private    
    var timeView: TextView? = null

    // Largest hourly value seen so far. It starts at 0 and is raised only inside the parsing loop,
    // and configureChart uses it for the Y-axis top: a peak of 12.3 gives an axis maximum of 17.3.
    var maxRain = 0f
    var filter = ""
    // Station chosen by the caller. site?.site is the request parameter, so a null site sends null
    // to getRainData.
    var site: SiteListModel.OBean? = null
    // Parallel to hourLabels: index i in both lists is the same hour. buildChart reads
    // hourLabels[i] for every index of rainValues, so the two lists must grow together.
    val rainValues : MutableList<Float> = mutableListOf()
    private val defaultValues: List<String> = listOf("0", "0", "0", "0", "0", "0", "0")
    val hourLabels: MutableList<String> = mutableListOf()
    private val weekDays: List<String> = listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")

    // Fetches rainfall for the current site. The reply is read as raw UTF-8 text, so the token
    // error markers can be compared as plain strings before any JSON parsing.
    fun requestRainData() {
        val weatherService = RetrofitClient.getRetrofit().create(WeatherService::class.java)
        val rainDataCall = weatherService.getRainData(site?.site)
        rainDataCall.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : ResponseBodyObserver<ResponseBody?>() {
                override fun onSubscribe(d: Disposable?) {
                    super.onSubscribe(d)
                }

                override fun onNext(responseBody: ResponseBody?) {
                    //处理结果
                    var result = responseBody!!.bytes()
                    val json = String(result, Charsets.UTF_8)
                    // An empty body or "{}" is ignored: no toast and no chart.
                    if ("" == json || "{}" == json) {
                    } else if ("ERROR_TOKEN_INVALID" == json) {
                        LoginSession.clearLogin()
                        val intent = Intent(getActivity(), LoginActivity::class.java)
                        startActivity(intent)
                    } else {
                        // A refresh marker starts refreshToken and returns without drawing.
                        // Nothing here requests the rain data again after the new token is stored.
                        if ("ERROR_TOKEN_REFRESH" == json) {
                            refreshToken()
                            return
                        }
                        try {
                            val rain24 = Gson().fromJson(
                                json,
                                rain24::class.java
                            )
                            // A null parse result, an `e` below 1, or a missing `o` list all count
                            // as no data, and a toast is shown.
                            if (rain24 == null || rain24.e < 1 || rain24.o == null) {
                                UiUtils.showToast("暂无数据")
                                return
                            }
                            val sp = SimpleDateFormat("yyyy-mm-dd HH:mm:ss")
                            val hhFormat = SimpleDateFormat("HH")
                            var total = 0.0
                            for (rain246 in rain24.o) {
                                val date = sp.parse(rain246.timeData)
                                val hh = hhFormat.format(date)
                                // The label is the parsed hour plus one, wrapped at midnight. A
                                // time in hour 14 is labelled "15", and a time in hour 23 becomes
                                // 24, which is reset to 0.
                                var current = Integer.parseInt(hh) + 1
                                if (current == 24) {
                                    current = 0
                                }
                                hourLabels.add(current.toString())
                                rainValues.add(rain246.ylHour.toFloat())

                                if (maxRain < rain246.ylHour.toFloat()) {
                                    maxRain = rain246.ylHour.toFloat()
                                }
                                // The total is summed in Double. For example, hours of 0.5 and 1.2
                                // give 1.7, which goes through UiUtils.roundNumber with one
                                // decimal and gets "mm" appended.
                                total += rain246.ylHour
                            }
                            if (rainTotalView != null) {
                                rainTotalView!!.text = UiUtils.roundNumber(total.toString(), 1) + "mm"
                            }
                            // The bar count is the number of collected values, and the bar color
                            // is a fixed RGB red.
                            buildChart(rainValues.size, Color.rgb(0xF3, 0x58, 0x57))
                        } catch (e: Exception) {
                            UiUtils.showToast("加载失败")
                        }
                    }
                }

                override fun onComplete() {
                }

                // On a transport failure the observer's own error handling runs first, then any
                // loading indicator is dismissed.
                override fun onError(e: Throwable?) {
                    super.onError(e)
                    UiUtils.dismissLoading()
                }
            })
    }

    override fun onCreateView(
         inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    )
            : View {
        // The title bar is removed and the background made transparent before the view is
        // returned, so only the inflated layout is visible.
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val root = inflater.inflate(R.layout.frag_rain_fall, container)
        this.container = root.findViewById<RelativeLayout?>(R.id.ll)
        barChart = root.findViewById<BarChart?>(R.id.chart1)
        siteNameView = root.findViewById<TextView?>(R.id.site_name)
        addressView = root.findViewById<TextView?>(R.id.address)
        rainTotalView = root.findViewById<TextView?>(R.id.total)
        timeView = root.findViewById<TextView?>(R.id.time)
        if (addressView != null) {
            addressView!!.text = site?.addr
        }
        // serverType 0 gets the weather-station suffix and 1 the hydrology-station suffix. Any
        // other value, or a null site, falls through to the drainage-center suffix.
        if (site != null && site!!.serverType == 0) {
            if (siteNameView != null) {
                siteNameView!!.text = site?.siteName + "(气象站)"
            }
        } else if (site != null && site!!.serverType == 1) {
            if (siteNameView != null) {
                siteNameView!!.text = site?.siteName + "(水文站)"
            }
        } else {
            if (siteNameView != null) {
                siteNameView!!.text = site?.siteName + "(排水中心站)"
            }
        }

        "" == this.filter
        // A new request starts each time the view is created, and its results are appended to the
        // same lists.
        requestRainData()
        return root
    }

    // Each value becomes a bar at x = its index, with height equal to the rainfall. The hour text
    // is attached through the X-axis formatter, not through the entries.
    private fun buildChart(min: Int, barColor: Int) {
        val colors = IntArray(min)
        val xValues = ArrayList<String>()
        val valuesSet1 = ArrayList<BarEntry>()
        for (i in rainValues.indices) {
            val item = hourLabels[i]
            xValues.add(item)
            valuesSet1.add(BarEntry(i.toFloat(), rainValues[i]))
        }
        for (i in xValues.indices) colors[i] = barColor
        // This unlabeled set is the one actually charted. Its fill is a gradient from colorPrimary
        // to chart_blue, both resolved through the application context.
        val gradientSet = BarDataSet(valuesSet1, "")
        // `chartData` wraps gradientSet and its gradient fill, and is the data handed to configureChart.
        val chartData = BarData(gradientSet)
        val startColor = ContextCompat.getColor(MyAppliction.appContext, R.color.colorPrimary)
        val endColor = ContextCompat.getColor(MyAppliction.appContext, R.color.chart_blue)
        val gradientFills = ArrayList<GradientColor>()
        gradientFills.add(GradientColor(startColor, endColor))
        gradientSet.setGradientColors(gradientFills)

        // create a dataset
        val set1 = BarDataSet(valuesSet1, "24小时降雨量记录")
        set1.setDrawValues(true)
        set1.setValueFormatter(DataValueFormatter())
        // Value text over the bars goes through SafeDataValueFormatter, so a rounding failure
        // prints nothing instead of throwing.
        chartData.setValueFormatter(SafeDataValueFormatter())
        val xAxis: XAxis? = barChart?.getXAxis()
        // X positions are indexes, so the formatter maps each index back to its hour label.
        xAxis?.setValueFormatter(XLabelFormatter(xValues))
        val dataSets = ArrayList<BarDataSet>()
        dataSets.add(set1)
        // Requires onCreateView to have found chart1. A missing view makes the !! throw, and the
        // caller's catch turns that into the failure toast.
        configureChart(barChart!!, chartData)
    }

    ///配置图表
    private fun configureChart(chart: BarChart, data: BarData) {
        // 柱状图分为左，右两侧，这里获取左侧，因为只要说明左侧就行
        // 设置值轴（Y轴）最小值。
        chart.getAxisLeft().setAxisMinimum(0f)
        // 设置值轴（Y轴）起始点。
        chart.getAxisLeft().mAxisMinimum = 0f
        //设置Y轴最大值
        chart.getAxisLeft().mAxisMaximum = (maxRain + 5)
        //设置图中Y轴上显示的最大区间数
        chart.getAxisLeft().setAxisMaximum(maxRain + 5)
        // 隐藏与右侧图像边框显示的边线
        chart.setDrawBorders(false)
        // 去除描述(细线)
        chart.getDescription().setText("")

        chart.setDrawGridBackground(false)
        chart.setGridBackgroundColor(Color.TRANSPARENT)
        // 用户能否用手指在图表上滑动/缩放。如果禁用，用户就无法通过在图表上滑动/缩放来表现数据的细微差别。但可以用方法来编组。
        chart.setTouchEnabled(true)
        // 是否能够用手指缩放图表
        chart.setScaleEnabled(true)
        // 是否能够用手指拖动图表
        chart.setDragEnabled(true)
        // 关闭右侧的值轴
        chart.getAxisRight().setEnabled(false)
        // 设置x轴的位置
        chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM)
        // 设置x轴的间隔数，即lable条数。
        chart.getXAxis().setLabelCount(9)
        // 设置Y轴的间隔数
        chart.getAxisLeft().setLabelCount(5)
        // 设置Y轴的字体颜色
        chart.getAxisLeft().setTextColor(Color.WHITE)
        // 设置Y轴数字显示
        chart.getAxisLeft().setValueFormatter(AxisValueFormatter())

        // With pinch zoom off, the X and Y axes can be scaled separately.
        chart.setPinchZoom(false)
        chart.setBackgroundColor(Color.TRANSPARENT)
        // 设置x轴文字颜色
        chart.getXAxis().setTextColor(Color.WHITE)
        //设置数据
        chart.setData(data)
        // At most 9 bars are visible at a time, so a longer series is scrolled by dragging. This
        // must come after setData, because it is computed from the data's X range.
        chart.setVisibleXRangeMaximum(9f)
        val l = chart.getLegend()

        // modify the legend ...
        l.setEnabled(false)

        //设置X轴长度
        chart.setMaxVisibleValueCount(hourLabels.size)
        // 设置动画效果
        chart.animateY(1000)
    }

    // Sends the stored TOKEN from "USERTABLE" to get a new one. A non-empty reply other than "{}"
    // replaces the stored token as is. An empty reply or "{}" means the session has expired, and
    // the user is logged out and sent to LoginActivity.
    fun refreshToken() {
        val weatherService = RetrofitClient.getRetrofit().create(WeatherService::class.java)
        val token = SharedStore.getString(MyAppliction.appContext, "USERTABLE", "TOKEN")
        val tokenCall = weatherService.refreshToken(token)

        tokenCall.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<String> {
                override fun onSubscribe(d: Disposable) {
                }

                override fun onNext(responseBody: String) {
                    try {
                        //处理结果
                        val result = responseBody
                        if ("" == result || "{}" == result) {
                            UiUtils.showToast("登陆信息过期,请重新登录")
                            LoginSession.clearLogin()
                            val intent = Intent(getContext(), LoginActivity::class.java)
                            startActivity(intent)
                        } else {
                            SharedStore.putString(MyAppliction.appContext, "USERTABLE", "TOKEN", result)
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }

                override fun onComplete() {
                }

                // Request errors are swallowed, so a failed refresh leaves the old token and shows
                // nothing.
                override fun onError(e: Throwable) {
                }
            })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // Truncates the axis value to an index into the labels. For example, 2.7 reads xValues[2], and
    // any index outside the list returns an empty label.
    private class XLabelFormatter(private val xValues: ArrayList<String>) : ValueFormatter() {
        override fun  getFormattedValue(value: Float): String {
            try {
                return xValues.get(value.toInt())
            } catch (e: Exception) {
                return ""
            }
        }
    }

    // Y-axis labels are passed through UiUtils.roundNumber with one decimal.
    private class AxisValueFormatter : ValueFormatter() {
        override fun  getFormattedValue(value: Float): String {
            //这里可以做自定义数值的显示。计算当前操作的结果集
            val result = UiUtils.roundNumber(value.toString(), 1).toString()
            return result
        }
    }

    // Same rounding as DataValueFormatter, but any exception yields an empty string. This is the
    // formatter set on the charted data.
    private class SafeDataValueFormatter : ValueFormatter() {
        override fun  getFormattedValue(value: Float): String {
            var result = ""
            try {
                //这里可以做自定义数值的显示。计算当前操作的结果集
                result = UiUtils.roundNumber(value.toString(), 1).toString()
                return result
            } catch (e: Exception) {
                return result
            }
        }
    }

    // Rounds to one decimal with no exception guard. It is attached only to set1, which is never
    // passed to the chart.
    private class DataValueFormatter : ValueFormatter() {
        override fun  getFormattedValue(value: Float): String {
            //这里可以做自定义数值的显示。计算当前操作的结果集
            var result = ""
            result = UiUtils.roundNumber(value.toString(), 1).toString()
            return result
        }
    }
}
