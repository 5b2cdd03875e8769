/*
 * Shows user statistics: four totals and a bar chart of daily counts for the past seven days.
 * onResume calls loadStatistics each time the screen comes forward. That method reads the raw
 * body, handles the token-error strings, and otherwise parses UserStatistic with Gson. It fills
 * the text views and rebuilds dates, counts and maxCount before renderBarChart builds the dataset
 * and styleBarChart sets axes and styling. When the server asks for a token refresh, refreshToken
 * stores the new token and calls onResume again, so the fetch repeats with it. The lists and
 * maxCount are shared between the loader and both chart methods, so they must be filled before
 * rendering.
 */
package com.example.dengxiaoqing.hydrologyweather.Activity.User

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ixtanix.bixin.interfaces.RetrofitClient
import io.reactivex.Observer
import com.ixtanix.bixin.interfaces.UiUtils
import com.ixtanix.bixin.interfaces.SharedStore
import com.ixtanix.bixin.interfaces.ResponseBodyObserver
import com.github.mikephil.charting.formatter.ValueFormatter
import androidx.core.content.ContextCompat
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import com.ixtanix.bixin.interfaces.LoginSession
import com.ixtanix.bixin.interfaces.WeatherService
import io.reactivex.disposables.Disposable
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.bumptech.glide.Glide
import com.github.mikephil.charting.data.BarEntry
import okhttp3.ResponseBody
import com.github.mikephil.charting.model.GradientColor
import com.example.dengxiaoqing.hydrologyweather.Base.BaseActivity
import com.example.dengxiaoqing.hydrologyweather.Model.UserStatistic
import com.example.dengxiaoqing.hydrologyweather.MyApp.MyAppliction
import com.example.dengxiaoqing.hydrologyweather.R
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.XAxis
import com.google.gson.Gson
import com.gyf.barlibrary.ImmersionBar
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Date

class Activity_UserCount : BaseActivity() {

    /**
     * Holds the highest of the seven daily counts and is reset to 0 on each successful load.
     * styleBarChart uses it to set the top of the y-axis.
     */
    var maxCount: Int = 0
    /**
     * Daily counts as strings, matched to dates by index.
     */
    var counts: MutableList<String> = ArrayList()
    /**
     * Seven zeros. Their size sets the seven passes of the date loop, and they become counts when
     * the server returns e != 1.
     */
    val zeroCounts = mutableListOf("0", "0", "0", "0", "0", "0", "0")
    var dates: MutableList<String> = ArrayList()
    /**
     * Label list that replaces dates when the server returns e != 1.
     */
    val weekLabels = mutableListOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")

    // func 设置图表数据
    private fun renderBarChart(count: Int, color: Int) {
        val colors = IntArray(count)
        val xValues = ArrayList<String>()
        val yValues = ArrayList<BarEntry>()

        // The loop runs over counts and reads dates at the same index, so dates must be at least
        // as long as counts. Each bar's x position is its index; for example, the third day sits
        // at x = 2.
        for (i in counts.indices) {
            xValues.add(dates[i])
            yValues.add(BarEntry(i.toFloat(), counts[i].toFloat()))
        }

        for (i in xValues.indices) {
            colors[i] = color
        }
        // This label only feeds the legend, which styleBarChart turns off.
        val dataSet = BarDataSet(yValues, "用户统计")

        val data = BarData(dataSet)
        // 设置渐变色
        val color1 = ContextCompat.getColor(this, R.color.LightLightGray)


        val color2 = ContextCompat.getColor(this, R.color.orange)
        val gradientColors = ArrayList<GradientColor>()
        // One gradient, from light gray to orange, is applied to every bar.
        gradientColors.add(GradientColor(color1, color2))
        dataSet.setGradientColors(gradientColors)

        // 设置值坐标系统
        findViewById<BarChart>(R.id.zhuxingtu).xAxis.setValueFormatter(object : ValueFormatter() {
            override fun getFormattedValue(value: Float): String {
                return xValues[value.toInt()]
            }
        })

        // Each bar's value text is passed to UiUtils.roundNumber with 0 digits before it is drawn
        // above the bar.
        data.setValueFormatter(object : ValueFormatter() {
            override fun getFormattedValue(value: Float): String {
                val abc = UiUtils.roundNumber(value.toString(), 0)
                return abc.toString()
            }
        })

        styleBarChart(findViewById(R.id.zhuxingtu), data)

    }

    // func 部分样式
    @SuppressLint("ClickableViewAccessibility")
    private fun styleBarChart(chart: BarChart, data: BarData) {
        // The y-axis is fixed from 0 to maxCount + 5, set through both the setters and the mAxis
        // fields. For example, a maxCount of 12 puts the top at 17, which leaves room for the
        // values drawn above the bars.
        chart.axisLeft.setAxisMinimum(0f)
        chart.axisLeft.mAxisMinimum = 0f
        chart.axisLeft.mAxisMaximum = maxCount + 5f
        chart.axisLeft.setAxisMaximum(maxCount + 5f)
        chart.setDrawBorders(false)
        chart.description.setText("")
        chart.setDrawGridBackground(false)
        chart.setGridBackgroundColor(0)
        chart.axisRight.setEnabled(false)
        chart.xAxis.setPosition(XAxis.XAxisPosition.BOTTOM)
        chart.axisLeft.setLabelCount(3)
        chart.setDrawValueAboveBar(true)
        chart.setDrawGridBackground(false)
        chart.setScaleYEnabled(false)
        chart.setDoubleTapToZoomEnabled(false)
        // One x label per count, so each bar gets its own date.
        chart.xAxis.setLabelCount(counts.size)
        chart.axisLeft.setTextColor(Color.WHITE)
        chart.xAxis.setTextColor(Color.WHITE)
        chart.setBackgroundColor(0)
        // Data is attached after the axes are configured. animateY then grows the bars over 1000
        // ms.
        chart.setData(data)
        chart.legend.setEnabled(false)
        chart.animateY(1000)
    }

    // func 刷新token
    fun refreshToken() {
        // Sends the token stored under USERTABLE/TOKEN in SharedStore.
        val token = RetrofitClient.getRetrofit().create(WeatherService::class.java).refreshToken(SharedStore.getString(MyAppliction.appContext, "USERTABLE", "TOKEN"))
        token.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<String> {
                    override fun onNext(t: String) {
                        val str = t
                        try {
                            // A reply that is not empty and not "{}" is taken as the new token. It
                            // is stored, then onResume runs loadStatistics again. Any other reply
                            // clears the login and opens LoginActivity.
                            if ("" != str && "{}" != str) {
                                SharedStore.putString(MyAppliction.appContext, "USERTABLE", "TOKEN", str)
                                onResume()
                            } else {
                                UiUtils.showToast("登陆信息过期,请重新登录")
                                LoginSession.clearLogin()
                                val intent = Intent(this@Activity_UserCount, LoginActivity::class.java)
                                this@Activity_UserCount.startActivity(intent)

                            }

                        } catch (e: IOException) {
                            e.printStackTrace()

                        }

                    }

                    // A network failure shows UiUtils.showError and leaves the stored token
                    // unchanged.
                    override fun onError(e: Throwable) {
                        UiUtils.showError()
                    }

                    override fun onComplete() {

                    }

                    override fun onSubscribe(d: Disposable) {

                    }
                })
    }

    // func 初始化界面
    fun initToolbar() {
        refreshBar()
        showActionLabel("返回")
        setActionListener(object : BaseActivity.ActionListener {
            override fun onAction(actId: Int) {
                // Only the default action id closes the screen.
                if (actId == defaultActionId)
                    finish()
            }
        })
        ImmersionBar.with(this).keyboardEnable(true).statusBarView(com.gyf.barlibrary.R.id.top).init()
        setMarqueeText("用户统计")
        // Any exception from the Glide call is printed rather than thrown, so initToolbar still
        // completes.
        try {
            Glide.with(this).load(R.mipmap.alarm_countbg).placeholder(R.mipmap.alarm_countbg).error(R.mipmap.alarm_countbg).into(findViewById<ImageView>(R.id.img_countBg))
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    // func 展示统计内容
    fun loadStatistics() {
        // The loading indicator shown here is dismissed in both onNext and onError.
        UiUtils.showLoading(this, "正在查询")
        val observable = RetrofitClient.getRetrofit().create(WeatherService::class.java).getUserStatistic()
        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : ResponseBodyObserver<ResponseBody>() {
            override fun onNext(str: ResponseBody) {
                super.onNext(str)
                UiUtils.dismissLoading()
                // The body is read as bytes and decoded as UTF-8, so the plain marker strings can
                // be compared before any JSON parsing.
                val bs = str.bytes()
                val s = String(bs, Charsets.UTF_8)
                if ("" != s && "{}" != s) {
                    // ERROR_TOKEN_INVALID sends the user back to login, ERROR_TOKEN_REFRESH starts
                    // refreshToken, and any other text is parsed as JSON.
                    if ("ERROR_TOKEN_INVALID" == s) {
                        //登录信息过期，需要重新登录
                        LoginSession.clearLogin()
                        val intent = Intent(this@Activity_UserCount, LoginActivity::class.java)
                        this@Activity_UserCount.startActivity(intent)
                    } else if ("ERROR_TOKEN_REFRESH" == s) {
                        refreshToken()
                    } else {
                        val gson = Gson()
                        val userStatistic = gson.fromJson(s, UserStatistic::class.java)

                        // Only e == 1 fills the totals and the chart.
                        if (userStatistic.e == 1) {

                            val String = userStatistic.o.totalNum.toString()
                            findViewById<TextView>(R.id.leader_list_sumtext).text = String

                            val String1 = userStatistic.o.addDayNum.toString()
                            findViewById<TextView>(R.id.leader_list_addtext).text = String1

                            val String2 = userStatistic.o.addMonthNum.toString()
                            findViewById<TextView>(R.id.leader_list_sum_mouthtext).text = String2

                            val String3 = userStatistic.o.activityMonthNum.toString()
                            findViewById<TextView>(R.id.tv_huoyue_number).text = String3

                            // Labels use month-day form, MM-dd.
                            val fmt = SimpleDateFormat("MM-dd")
                            val aCalendar = Calendar.getInstance()
                            aCalendar.time = Date()
                            // State is reset before it is refilled, so repeated onResume calls do
                            // not pile up entries.
                            maxCount = 0
                            dates = ArrayList()
                            counts = ArrayList()
                            // This loop runs seven times, one for each entry in zeroCounts, and
                            // each pass steps the calendar back one day first. The first label is
                            // therefore yesterday and the last is seven days ago. near7DayData
                            // needs at least seven entries. maxCount keeps the largest count; for
                            // example, counts 3, 8 and 5 leave it at 8.
                            for (i in zeroCounts.indices) {
                                aCalendar.add(Calendar.DAY_OF_MONTH, -1)
                                val date = fmt.format(aCalendar.time)
                                dates.add(date)
                                counts.add(userStatistic.o.near7DayData[i].count.toString())
                                if (userStatistic.o.near7DayData[i].count > maxCount) {
                                    maxCount = userStatistic.o.near7DayData[i].count
                                }
                            }
                            // Reversing the dates puts the oldest date first on the x-axis.
                            Collections.reverse(dates)
                            renderBarChart(dates.size, Color.rgb(243, 88, 87))
                        } else {
                            // Points dates and counts at the week labels and the seven zeros.
                            dates = weekLabels
                            counts = zeroCounts
                        }
                    }
                }
            }

            override fun onError(t: Throwable) {
                super.onError(t)
                UiUtils.dismissLoading()
            }

            override fun onComplete() {
                super.onComplete()
            }

            override fun onSubscribe(d: Disposable) {
                super.onSubscribe(d)
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_count)
        initToolbar()
    }

    /**
     * Runs on every return to the screen, including when refreshToken calls it after storing a new
     * token.
     */
    override fun onResume() {
        super.onResume()
        loadStatistics()
    }

    override fun onClick(v: View) {

    }
}
