/*
 * Shows rainfall statistics for a chosen time window. It loads the station list, then per-station
 * totals, area averages, the hourly maximum and district averages from several web calls, and
 * renders them as text summaries plus a sortable station list or chart data. loadSiteList fills
 * allSiteInfoMap, selectedSiteMap and siteCodes, and only on success starts loadSiteRainData and
 * loadAreaRainAvg; loadSiteRainData then starts loadOfficeAndCultureRain and loadHourlyMaxRain and
 * ends with refreshTabs. The three tab handlers and refreshTabs share selectedTab and
 * sortAscending, so a new query keeps the last chosen grouping and order. Every request sends the
 * texts of startTimeTv and endTimeTv, which the two picker dialogs write through onTimeSelected.
 */
package com.example.dengxiaoqing.hydrologyweather.Activity

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.core.content.ContextCompat
import com.ixtanix.bixin.interfaces.DateTimePickerDialog
import io.reactivex.disposables.Disposable
import okhttp3.ResponseBody
import io.reactivex.schedulers.Schedulers
import com.ixtanix.bixin.interfaces.LoginSession
import io.reactivex.android.schedulers.AndroidSchedulers
import com.ixtanix.bixin.interfaces.OnTimeSelectListener
import com.ixtanix.bixin.interfaces.RetrofitClient
import com.ixtanix.bixin.interfaces.SharedStore
import io.reactivex.Observer
import com.ixtanix.bixin.interfaces.UiUtils
import com.ixtanix.bixin.interfaces.WeatherService
import com.example.dengxiaoqing.hydrologyweather.Activity.User.LoginActivity
import com.example.dengxiaoqing.hydrologyweather.Adapter.SiteFragmentAdapter.popSiteRecAdapter
import com.example.dengxiaoqing.hydrologyweather.Adapter.SiteFragmentAdapter.siteCountRainRecAdapter
import com.example.dengxiaoqing.hydrologyweather.CustomView.pickerview.data.Type
import com.example.dengxiaoqing.hydrologyweather.Model.MessageX
import com.example.dengxiaoqing.hydrologyweather.Model.RainCountModel
import com.example.dengxiaoqing.hydrologyweather.Model.RainStrongMaxModel
import com.example.dengxiaoqing.hydrologyweather.Model.SiteListModel
import com.example.dengxiaoqing.hydrologyweather.Model.TownModel
import com.example.dengxiaoqing.hydrologyweather.Model.siteRainModel
import com.example.dengxiaoqing.hydrologyweather.MyApp.MyAppliction
import com.example.dengxiaoqing.hydrologyweather.R
import com.github.mikephil.charting.charts.BarChart
import com.google.gson.Gson
import com.suke.widget.SwitchButton
import kotlinx.android.synthetic.main.fra_site_count_zhy.*
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Date
import org.json.JSONArray

/**
 * Implements OnTimeSelectListener so that both picker dialogs report to onTimeSelected. The public
 * getters and setters at the end expose the view references, the station maps and the computed
 * counters.
 */
class SiteCountFragment : Fragment(), OnTimeSelectListener {
    private var startTimeTv: TextView? = null
    private var endTimeTv: TextView? = null
    private var switchButton: SwitchButton? = null
    private var checkLayout: RelativeLayout? = null
    private var barChart: BarChart? = null
    private var legendLayout: LinearLayout? = null
    private var legendTv: TextView? = null
    private var timeRangeTv: TextView? = null
    private var timeRangeLayout: RelativeLayout? = null
    private var tab1Layout: RelativeLayout? = null
    private var tab1Tv: TextView? = null
    private var tab2Layout: RelativeLayout? = null
    private var tab2Tv: TextView? = null
    private var tab3Layout: RelativeLayout? = null
    private var tab3Tv: TextView? = null
    private var tab1Arrow: ImageView? = null
    private var tab2Arrow: ImageView? = null
    private var tab3Arrow: ImageView? = null
    private var recyclerView: RecyclerView? = null
    private var siteSelectTv: TextView? = null
    private var hintTv: TextView? = null
    private var titleTv: TextView? = null
    /**
     * Chart series filled by fillChartData, where rainValues[i] belongs to siteNames[i]. Both
     * lists only grow; nothing in this class clears them.
     */
    private var rainValues: MutableList<Float> = ArrayList()
    private var siteNames: MutableList<String> = ArrayList()
    /**
     * Mirrors the last setUserVisibleHint call. It decides whether loadSiteRainData shows the
     * loading dialog and the error toast, and whether a pending jump runs.
     */
    private var visibleToUser = false
    private var timeCardView: CardView? = null
    /**
     * Gives minute precision with the seconds written as a literal 00, so a pick at 14:37:52
     * becomes 14:37:00. Every request sends window strings in this form.
     */
    private var timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:00")
    /**
     * Millis of the last start time chosen in the start picker. It stays 0 until one is picked,
     * and the end picker uses it as its lower bound.
     */
    private var pickedTime: Long = 0
    /**
     * Rows for the current station-type filter, set by loadSiteRainData. It is null until the
     * first parsed reply, and the three refresh methods answer null with a toast.
     */
    private var rainList: List<siteRainModel>? = null
    /**
     * Every row kept by the last parsed reply, before the station-type filter is applied.
     */
    private var filteredRainList: List<siteRainModel>? = null
    private var controlLayout: LinearLayout? = null
    /**
     * Holds 1, 2 or 3 for the area, address and amount orderings, which refreshTabs reapplies
     * after each new load.
     */
    private var selectedTab = 1
    /**
     * Set through setPendingJump. When it is true, the next setUserVisibleHint(true) opens
     * SiteCountActivity once and clears the flag.
     */
    private var pendingJump = false
    /**
     * Holds 1 or 2. Under 1 the arrow is down_arrow, tab 3 sorts descending and tab 1 lists 中部
     * first; under 2 the arrow is up_arrow and both orders reverse.
     */
    private var sortAscending = 1
    private var rainStationCount = 0    // 降雨量超过0.1mm的站数
    /**
     * With the four fields below, counts the stations whose total is strictly greater than 10, 25,
     * 50, 100 and 250 mm. All of them are recomputed from zero on each parsed reply in
     * loadSiteRainData.
     */
    private var stations10mm = 0
    private var stations25mm = 0
    private var stations50mm = 0
    private var stations100mm = 0
    private var stations250mm = 0
    /**
     * Largest total among the stations whose code contains one of the five listed substrings, with
     * that station's code in maxRainSite.
     */
    private var maxRain = 0.0
    private var maxRainSite = ""
    /**
     * maxRainValue holds the largest total over all counted stations, and maxRainAddr holds that
     * station's site code, not an address.
     */
    private var maxRainAddr = ""
    private var maxRainValue = 0.0
    /**
     * Number of listed-code stations counted and the sum of their totals. The count is kept as a
     * Double and is incremented by one per station; both are reset at the start of each
     * loadSiteRainData.
     */
    private var specialSiteCount = 0.0
    private var specialSiteRainSum = 0.0
    /**
     * Maps site code to station for the stations the current type filter shows, plus the average
     * entries keyed tzdb, tznb, tzxb, tzbb, tzzb and zong that the refresh methods add. Each list
     * adapter receives this map together with its rows.
     */
    private var selectedSiteMap = HashMap<String, SiteListModel.OBean>()
    /**
     * Every station from the last station-list reply, keyed by site code. The region, address,
     * type and blank flag are all looked up here.
     */
    private var allSiteInfoMap = HashMap<String, SiteListModel.OBean>()
    /**
     * Quoted, comma-separated codes of the stations whose blank equals 0 and whose type is not 2,
     * for example 'A1','B2'. It is sent to the hourly-maximum query.
     */
    private var siteCodes: String = ""
    private var allAreaRainTv: TextView? = null
    private var subCenterRainTv: TextView? = null
    private var townSpinnerTv: TextView? = null
    private var sectionView: View? = null
    private var townTv: TextView? = null
    private var contentLayout: LinearLayout? = null
    private var noticeTv: TextView? = null
    private var countSummaryTv: TextView? = null
    private var hourMaxTv: TextView? = null
    private var emptyTv: TextView? = null
    private var scrollView: NestedScrollView? = null
    /**
     * Rebuilt on every start-time click. onTimeSelected recognises the start dialog by identity
     * with this field.
     */
    private var startPicker: DateTimePickerDialog? = null
    private var endPicker: DateTimePickerDialog.Builder? = null
    /**
     * Largest value that fillChartData has added. Nothing in this class resets it.
     */
    private var maxSiteRain = 0f

    /**
     * Resolves every view reference from the inflated layout. Later code reaches the views through
     * these nullable fields, mostly with ?., so it has to run before anything touches the views.
     */
    fun bindViews(v: View) {
        hourMaxTv = v.findViewById(R.id.hourMaxTv)
        titleTv = v.findViewById(R.id.titleTv)
        hintTv = v.findViewById(R.id.hintTv)
        timeCardView = v.findViewById(R.id.timeCardView)
        startTimeTv = v.findViewById(R.id.startTimeTv)
        endTimeTv = v.findViewById(R.id.endTimeTv)
        timeRangeLayout = v.findViewById(R.id.timeRangeLayout)
        timeRangeTv = v.findViewById(R.id.timeRangeTv)
        switchButton = v.findViewById(R.id.switchButton)
        controlLayout = v.findViewById(R.id.controlLayout)
        checkLayout = v.findViewById(R.id.checkLayout)
        barChart = v.findViewById(R.id.barChart)
        legendLayout = v.findViewById(R.id.legendLayout)
        legendTv = v.findViewById(R.id.legendTv)
        tab1Layout = v.findViewById(R.id.tab1Layout)
        tab1Tv = v.findViewById(R.id.tab1Tv)
        tab2Layout = v.findViewById(R.id.tab2Layout)
        tab2Tv = v.findViewById(R.id.tab2Tv)
        tab3Layout = v.findViewById(R.id.tab3Layout)
        tab3Tv = v.findViewById(R.id.tab3Tv)
        tab1Arrow = v.findViewById(R.id.tab1Arrow)
        tab2Arrow = v.findViewById(R.id.tab2Arrow)
        tab3Arrow = v.findViewById(R.id.tab3Arrow)
        this.recyclerView = v.findViewById(R.id.recyclerView)
        siteSelectTv = v.findViewById(R.id.siteSelectTv)
        // townTv is bound here, but both town filters read townSpinnerTv through getTownTv.
        townTv = v.findViewById(R.id.townEt)
        countSummaryTv = v.findViewById(R.id.countSummaryTv)
        scrollView = v.findViewById(R.id.scrollView)
        scrollView?.setBackgroundColor(ContextCompat.getColor(MyAppliction.appContext, R.color.white))
        allAreaRainTv = v.findViewById(R.id.allAreaRainTv)
        sectionView = v.findViewById(R.id.sectionView)
        contentLayout = v.findViewById(R.id.contentLayout)
        townSpinnerTv = v.findViewById(R.id.townSpinnerTv)
        subCenterRainTv = v.findViewById(R.id.subCenterRainTv)
        noticeTv = v.findViewById(R.id.noticeTv)
        // The notice agrees with loadSiteRainData, which skips type-2 stations when it counts.
        noticeTv?.setText("排水中心站点降水数据未经过质量控制，\n数据仅供参考，不计入统计。")
        emptyTv = v.findViewById(R.id.emptyTv)
    }

    /**
     * Builds both pickers with the current clock as their upper limit and starting value, and this
     * fragment as their callback. Both label clicks call this again before showing a picker, so
     * the limit follows the clock instead of staying at creation time.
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
                .setThemeColor(ContextCompat.getColor(MyAppliction.appContext, R.color.pickerThemeColor))
                .setType(Type.ALL)
                .setNormalTextColor(ContextCompat.getColor(MyAppliction.appContext, R.color.contentColor))
                .setSelectedTextColor(ContextCompat.getColor(MyAppliction.appContext, R.color.colorTheme))
                .setTextSize(12)
                .build()
        // 结束时间选择器只保留构建器，显示前再设置开始时间
        endPicker = DateTimePickerDialog.Builder()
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
                .setThemeColor(ContextCompat.getColor(MyAppliction.appContext, R.color.pickerThemeColor))
                .setType(Type.ALL)
                .setNormalTextColor(ContextCompat.getColor(MyAppliction.appContext, R.color.contentColor))
                .setSelectedTextColor(ContextCompat.getColor(MyAppliction.appContext, R.color.colorTheme))
                .setTextSize(12)
    }

    /**
     * Wires all click handlers and writes the default 24-hour window. onCreateView runs it after
     * bindViews and before loadSiteList, which reads the window texts and the type label. An
     * exception ends the wiring at that point and is swallowed.
     */
    fun initView() {
        try {
            hintTv?.setVisibility(View.GONE)
            // Turns off nested scrolling so the list scrolls with the surrounding
            // NestedScrollView.
            recyclerView?.setNestedScrollingEnabled(false)
            // Opens a focusable popup, half the screen wide, under the type label, listing the
            // five labels from getAreaTypes. The choice does not trigger a query by itself.
            siteSelectTv?.setOnClickListener {
                try {
                    val contentView: View = getLayoutInflater().inflate(R.layout.pop_site_layout, null)
                    val width = activity!!.resources.displayMetrics.widthPixels
                    val popupWindow = PopupWindow(contentView, width / 2, ViewGroup.LayoutParams.WRAP_CONTENT, true)
                    popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(MyAppliction.appContext, R.color.line_color))
                    popupWindow.setFocusable(true)
                    popupWindow.showAsDropDown(siteSelectTv)
                    val rv = contentView.findViewById<RecyclerView>(R.id.rv_areas)
                    val list = getAreaTypes()
                    val adapter = popSiteRecAdapter(list)
                    val layoutManager = LinearLayoutManager(activity)
                    layoutManager.setOrientation(LinearLayoutManager.VERTICAL)
                    rv?.setLayoutManager(layoutManager)
                    rv.setAdapter(adapter)
                    // A pick sets this text; 乡镇 also shows the town row. The data is filtered by it on the
                    // next query.
                    adapter.setOnItemClick(TownPickCallback(this, popupWindow))
                } catch (e: Exception) {
                }
            }
            // Each tap fetches the town list again. The popup appears only after the reply
            // arrives, in initTownSpinnerByData.
            townSpinnerTv?.setOnClickListener { loadTownList() }
            // Acts as the query button. It refuses while either label still shows its placeholder
            // text; otherwise it restarts the whole chain from loadSiteList, so the station list
            // is reloaded together with the rainfall.
            timeCardView?.setOnClickListener {
                if (startTimeTv?.text?.equals("开始时间")!!) {
                    UiUtils.showToast("请选择开始时间")
                } else if (endTimeTv?.text?.equals("结束时间")!!) {
                    UiUtils.showToast("请选择结束时间")
                } else {
                    loadSiteList()
                }
            }
            startTimeTv?.setOnClickListener { // 重新初始化日期选择器
                initPickers()
                // Uses the tag begin. startPicker now refers to the dialog just built, and that is
                // the dialog onTimeSelected compares against.
                startPicker?.show(activity!!.supportFragmentManager, "begin")
            }
            endTimeTv?.setOnClickListener { // 重新初始化日期选择器
                initPickers()
                // The lower bound is the last picked start, or 0 when no start was picked in this
                // fragment. In that case the default start written by initView is not enforced as
                // a bound.
                endPicker?.setMinMillis(pickedTime)
                endPicker?.build()?.show(activity!!.supportFragmentManager, "end")
            }
            // Both labels are formatted with timeFormat. For example, at 08:30:41 the end reads
            // 08:30:00 and the start reads 08:30:00 of the previous day.
            val date = Date()
            endTimeTv?.setText(timeFormat.format(date))
            val calendar = Calendar.getInstance()
            calendar.time = date
            // 往前推24小时
            calendar.add(Calendar.HOUR_OF_DAY, -24)
            startTimeTv?.setText(timeFormat.format(calendar.time).toString())
            // Shows the window. loadSiteRainData rewrites it from the two labels on every query.
            timeRangeTv?.setText(startTimeTv?.text.toString() + " 至 " + endTimeTv?.text.toString())
            // Only the change to checked opens SiteCountActivity, passing the window and the type
            // label. onResume and setUserVisibleHint set the switch back to unchecked, and that
            // unchecked change starts nothing.
            switchButton?.setOnCheckedChangeListener { view, isChecked ->
                if (isChecked) {
                    val intent = Intent(activity, SiteCountActivity::class.java)
                    intent.putExtra("startTime", startTimeTv?.text.toString())
                    intent.putExtra("endTime", endTimeTv?.text.toString())
                    intent.putExtra("siteStr", siteSelectTv?.text)
                    startActivity(intent)
                }
            }
            // Tab 1 orders the list by region block through refreshAreaRainList.
            tab1Layout?.setOnClickListener {
                selectedTab = 1
                // 更新Tab样式
                updateTabStyle(1)
                // 状态切换
                if (sortAscending == 1) {
                    // sortAscending is shared by all three tabs and holds the order shown. Each
                    // click flips it and then sorts with the new value, so consecutive clicks
                    // alternate even when they land on different tabs, and refreshTabs keeps it.
                    // The arrow is set after updateTabStyle because that call resets every arrow
                    // to the default icon.
                    sortAscending = 2
                    tab1Arrow?.setImageResource(R.drawable.up_arrow)
                } else {
                    sortAscending = 1
                    tab1Arrow?.setImageResource(R.drawable.down_arrow)
                }
                // 查询结果排序
                refreshAreaRainList(sortAscending)
            }
            // Tab 2 groups the list by station address through refreshStationGroups and uses the
            // same shared toggle as tab 1.
            tab2Layout?.setOnClickListener {
                selectedTab = 2
                updateTabStyle(2)
                // 状态切换
                if (sortAscending == 1) {
                    sortAscending = 2
                    tab2Arrow?.setImageResource(R.drawable.up_arrow)
                } else {
                    sortAscending = 1
                    tab2Arrow?.setImageResource(R.drawable.down_arrow)
                }
                refreshStationGroups(sortAscending)
            }
            // Tab 3 sorts by total through refreshSortedRainList: descending when sortAscending
            // becomes 1, ascending when it becomes 2.
            tab3Layout?.setOnClickListener {
                selectedTab = 3
                updateTabStyle(3)
                // 状态切换
                if (sortAscending == 1) {
                    sortAscending = 2
                    tab3Arrow?.setImageResource(R.drawable.up_arrow)
                } else {
                    sortAscending = 1
                    tab3Arrow?.setImageResource(R.drawable.down_arrow)
                }
                refreshSortedRainList(sortAscending)
            }
        } catch (e: Exception) {
        }
    }

    // 更新Tab样式
    fun updateTabStyle(tabIndex: Int) {
        // 重置所有Tab
        tab1Layout?.setBackgroundColor(ContextCompat.getColor(MyAppliction.appContext, R.color.white))
        // Only the background and the arrow mark the chosen tab; every text keeps
        // textColorPrimary, including the chosen one.
        tab1Tv?.setTextColor(ContextCompat.getColor(MyAppliction.appContext, R.color.textColorPrimary))
        tab2Layout?.setBackgroundColor(ContextCompat.getColor(MyAppliction.appContext, R.color.white))
        tab2Tv?.setTextColor(ContextCompat.getColor(MyAppliction.appContext, R.color.textColorPrimary))
        tab3Layout?.setBackgroundColor(ContextCompat.getColor(MyAppliction.appContext, R.color.white))
        tab3Tv?.setTextColor(ContextCompat.getColor(MyAppliction.appContext, R.color.textColorPrimary))

        // 重置所有箭头
        tab1Arrow?.setImageResource(R.drawable.arrow_down_default)
        tab2Arrow?.setImageResource(R.drawable.arrow_down_default)
        tab3Arrow?.setImageResource(R.drawable.arrow_down_default)

        // 设置选中Tab样式
        when (tabIndex) {
            // Arrows are only ever made visible here, never hidden. The caller sets the chosen
            // arrow's image afterwards, because the reset above leaves every arrow on
            // arrow_down_default.
            1 -> {
                tab1Layout?.setBackgroundColor(ContextCompat.getColor(MyAppliction.appContext, R.color.share_color))
                // 显示对应箭头
                tab1Arrow?.setVisibility(View.VISIBLE)
            }
            2 -> {
                tab2Layout?.setBackgroundColor(ContextCompat.getColor(MyAppliction.appContext, R.color.share_color))
                // 显示对应箭头
                tab2Arrow?.setVisibility(View.VISIBLE)
            }
            3 -> {
                tab3Layout?.setBackgroundColor(ContextCompat.getColor(MyAppliction.appContext, R.color.share_color))
                // 显示对应箭头
                tab3Arrow?.setVisibility(View.VISIBLE)
            }
        }
    }

    /**
     * A date of 0 is ignored. Any dialog other than the current startPicker counts as the end
     * dialog, which covers the one built from endPicker. Only the labels change here; nothing is
     * queried until the query card is tapped.
     */
    override fun onTimeSelected(dialog: DateTimePickerDialog?, date: Long) {
        if (0L != date) {
            if (dialog == startPicker) {
                // 暂存开始时间
                pickedTime = date
                startTimeTv?.setText(formatTime(date))
            } else {
                endTimeTv?.setText(formatTime(date))
            }
        }
    }

    /**
     * Formats millis with timeFormat, so the seconds always read 00.
     */
    fun formatTime(date: Long): String {
        return timeFormat.format(Date(date)) + ""
    }

    /**
     * Fetches the towns from the main service on the io scheduler and handles the reply on the
     * main thread. Network errors are dropped without a message.
     */
    fun loadTownList() {
        RetrofitClient.getRetrofit().create(WeatherService::class.java)
                .getTownList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    override fun onSubscribe(d: Disposable?) {}
                    override fun onNext(responseBody: ResponseBody?) {
                        try {
                            // An empty text or {} means no data and leaves the town label as it
                            // was.
                            val respStr = String(responseBody!!.bytes())
                            if ("" == respStr || "{}" == respStr) {
                                return
                            }
                            // ERROR_TOKEN_INVALID clears the login and opens LoginActivity, and
                            // ERROR_TOKEN_REFRESH asks refreshToken for a new token. Both return
                            // without parsing, and this request is not repeated.
                            if ("ERROR_TOKEN_INVALID" == respStr) {
                                LoginSession.clearLogin()
                                val intent = Intent(activity, LoginActivity::class.java)
                                startActivity(intent)
                                return
                            }
                            if ("ERROR_TOKEN_REFRESH" == respStr) {
                                refreshToken()
                                return
                            }
                            initTownSpinnerByData(respStr)
                        } catch (e: Exception) {
                        }
                    }

                    override fun onError(t: Throwable?) {}
                    override fun onComplete() {}
                })
    }

    /**
     * Needs e equal to 1 and at least one town; otherwise it only shows a toast. On success the
     * label is set to the first town at once, so dismissing the popup still leaves a town
     * selected, and a pick replaces it. The town takes effect at the next query, not here.
     */
    fun initTownSpinnerByData(jsonStr: String) {
        val townModel = Gson().fromJson(jsonStr, TownModel::class.java)
        if (townModel.getE() != 1 || townModel.getO().size < 1) {
            UiUtils.showToast("乡镇信息获取失败")
            return
        }
        val contentView: View = layoutInflater.inflate(R.layout.pop_site_layout, null)
        val width = activity!!.resources.displayMetrics.widthPixels
        val pw = PopupWindow(contentView, width / 2, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        pw.setBackgroundDrawable(ContextCompat.getDrawable(MyAppliction.appContext, R.color.line_color))
        pw.setFocusable(true)
        pw.showAsDropDown(townSpinnerTv)
        townSpinnerTv?.setText(townModel.getO().get(0))
        val rv = contentView.findViewById<RecyclerView>(R.id.rv_areas)
        val list = townModel.getO()
        val adapter = popSiteRecAdapter(list)
        val layoutManager = LinearLayoutManager(activity)
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL)
        rv?.setLayoutManager(layoutManager)
        rv.setAdapter(adapter)
        adapter.setOnItemClick { text: String ->
            townSpinnerTv?.setText(text)
            pw.dismiss()
        }
    }

    // 按当前选中的Tab刷新列表和排序图标
    fun refreshTabs() {
        // Reapplies the remembered tab and order without flipping sortAscending, unlike the tab
        // clicks, and uses the same arrow mapping: 1 down, 2 up. loadSiteRainData calls it last,
        // so its adapter replaces the one refreshRainList installed. A null rainList produces the
        // refresh methods' toast instead.
        try {
            // 保持当前选中的Tab状态
            updateTabStyle(selectedTab)

            // 根据当前选中的Tab刷新对应数据
            when (selectedTab) {
                1 -> {
                    refreshAreaRainList(sortAscending)
                    if (sortAscending == 1) {
                        tab1Arrow?.setImageResource(R.drawable.down_arrow)
                    } else {
                        tab1Arrow?.setImageResource(R.drawable.up_arrow)
                    }
                }
                2 -> {
                    refreshStationGroups(sortAscending)
                    if (sortAscending == 1) {
                        tab2Arrow?.setImageResource(R.drawable.down_arrow)
                    } else {
                        tab2Arrow?.setImageResource(R.drawable.up_arrow)
                    }
                }
                3 -> {
                    refreshSortedRainList(sortAscending)
                    if (sortAscending == 1) {
                        tab3Arrow?.setImageResource(R.drawable.down_arrow)
                    } else {
                        tab3Arrow?.setImageResource(R.drawable.up_arrow)
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    // 按区域分组展示站点雨量，并追加各区域平均值
    fun refreshAreaRainList(type: Int) {
        // Sorts rows into five region lists by the first matching substring of the station's
        // direction, checked in the order 东部, 西部, 南部, 北部, with everything else counted as 中部. A
        // direction naming both 东部 and 西部 lands in 东部. A site missing from allSiteInfoMap or a
        // null direction makes the !! throw, and the catch then leaves the previous list on
        // screen.
        try {
            if (rainList == null) {
                UiUtils.showToast("获取数据失败")
                return
            }
            val sitetongzhoudongbulist = java.util.ArrayList<siteRainModel>()
            val sitetongzhounanbulist = java.util.ArrayList<siteRainModel>()
            val sitetongzhouxibulist = java.util.ArrayList<siteRainModel>()
            val sitetongzhoubeibulist = java.util.ArrayList<siteRainModel>()
            val sitetongzhouzhongbulist = java.util.ArrayList<siteRainModel>()
            var sumtongzhoudongbu = 0f
            var sumtongzhounanbu = 0f
            var sumtongzhouxibu = 0f
            var sumtongzhoubeibu = 0f
            var sumtongzhouzhongbu = 0f
            var sumYanglao = 0f
            // The running total over every row feeds the overall average, whatever region the row
            // falls into.
            for (rainModel in rainList!!) {
                sumYanglao += rainModel.getSumYl().toFloat()
                if (allSiteInfoMap.get(rainModel.getSite())?.getDirection()?.contains("通州东部")!!) {
                    sitetongzhoudongbulist.add(rainModel)
                    sumtongzhoudongbu += rainModel.getSumYl().toFloat()
                    continue
                }
                if (allSiteInfoMap.get(rainModel.getSite())?.getDirection()?.contains("通州西部")!!) {
                    sitetongzhouxibulist.add(rainModel)
                    sumtongzhouxibu += rainModel.getSumYl().toFloat()
                    continue
                }
                if (allSiteInfoMap.get(rainModel.getSite())?.getDirection()?.contains("通州南部")!!) {
                    sitetongzhounanbulist.add(rainModel)
                    sumtongzhounanbu += rainModel.getSumYl().toFloat()
                    continue
                }
                if (allSiteInfoMap.get(rainModel.getSite())?.getDirection()?.contains("通州北部")!!) {
                    sitetongzhoubeibulist.add(rainModel)
                    sumtongzhoubeibu += rainModel.getSumYl().toFloat()
                    continue
                }
                sitetongzhouzhongbulist.add(rainModel)
                sumtongzhouzhongbu += rainModel.getSumYl().toFloat()
            }
            val resultRainList = java.util.ArrayList<siteRainModel>()
            // Type 1 lists the blocks as 中部, 北部, 西部, 南部, 东部, and any other value lists them in
            // reverse. Inside a block, rows keep the order of the reply.
            if (type == 1) {
                resultRainList.addAll(sitetongzhouzhongbulist)
                resultRainList.addAll(sitetongzhoubeibulist)
                resultRainList.addAll(sitetongzhouxibulist)
                resultRainList.addAll(sitetongzhounanbulist)
                resultRainList.addAll(sitetongzhoudongbulist)
            } else {
                resultRainList.addAll(sitetongzhoudongbulist)
                resultRainList.addAll(sitetongzhounanbulist)
                resultRainList.addAll(sitetongzhouxibulist)
                resultRainList.addAll(sitetongzhoubeibulist)
                resultRainList.addAll(sitetongzhouzhongbulist)
            }

            // Float averages per block. An empty block gives 0f/0f, which is NaN, so the isNaN
            // checks below add no row for it. For example, 东部 rows of 10.0 and 20.0 give 15.0,
            // stored as the text 15.0 by Float.toString.
            var size = sumtongzhoudongbu / sitetongzhoudongbulist.size.toFloat()
            var yanglaoPjz = sumtongzhounanbu / sitetongzhounanbulist.size.toFloat()
            var yanglaoPjz1 = sumtongzhouxibu / sitetongzhouxibulist.size.toFloat()
            var yanglaoPjz2 = sumtongzhoubeibu / sitetongzhoubeibulist.size.toFloat()
            // 通州中部
            var yanglaoPjz3 = sumtongzhouzhongbu / sitetongzhouzhongbulist.size.toFloat()
            // Averages over all of rainList, including rows that the selectedSiteMap filter below
            // will hide. For example, totals of 10, 20 and 5 give 11.666667.
            var zongSite = sumYanglao / rainList!!.size.toFloat()

            // 单独将特定站点的数据单独取出来，最后统一添加到列表最后
            val needRemoveTsl = java.util.ArrayList<siteRainModel>()
            // Type-2 stations are collected, removed by site code and appended again, so they
            // close the station rows while keeping their relative order.
            for (model in resultRainList) {
                if (allSiteInfoMap.get(model.getSite())?.getServerType() == 2) {
                    needRemoveTsl.add(model)
                }
            }
            // Walking the index downward keeps the unvisited indices valid while rows are removed,
            // and the break stops after the first matching code.
            for (index in resultRainList.size - 1 downTo 0) {
                for (remove in needRemoveTsl) {
                    if (resultRainList.get(index).getSite().equals(remove.getSite())) {
                        resultRainList.removeAt(index)
                        break
                    }
                }
            }
            resultRainList.addAll(needRemoveTsl)

            // Average rows are appended in the fixed order 东部, 南部, 西部, 北部, 中部, then the total,
            // whatever type is. Each gets a site key and a selectedSiteMap entry named 平均值 so the
            // filter below keeps it. These entries are replaced by key on later calls and
            // disappear when loadSiteList creates a new map.
            if (!java.lang.Float.isNaN(size)) {
                val add = siteRainModel()
                add.setSumYl(size.toString())
                add.setSite("tzdb")
                resultRainList.add(add)
                val tzdb = SiteListModel.OBean()
                tzdb.setSiteName("平均值")
                tzdb.setDirection("通州东部")
                selectedSiteMap.put("tzdb", tzdb)
            }
            if (!java.lang.Float.isNaN(yanglaoPjz)) {
                val add = siteRainModel()
                add.setSumYl(yanglaoPjz.toString())
                add.setSite("tznb")
                resultRainList.add(add)
                val tzdb = SiteListModel.OBean()
                tzdb.setDirection("通州南部")
                tzdb.setSiteName("平均值")
                selectedSiteMap.put("tznb", tzdb)
            }
            if (!java.lang.Float.isNaN(yanglaoPjz1)) {
                val add = siteRainModel()
                add.setSumYl(yanglaoPjz1.toString())
                add.setSite("tzxb")
                resultRainList.add(add)
                val tzdb = SiteListModel.OBean()
                tzdb.setDirection("通州西部")
                tzdb.setSiteName("平均值")
                selectedSiteMap.put("tzxb", tzdb)
            }
            if (!java.lang.Float.isNaN(yanglaoPjz2)) {
                val add = siteRainModel()
                add.setSumYl(yanglaoPjz2.toString())
                add.setSite("tzbb")
                resultRainList.add(add)
                val tzdb = SiteListModel.OBean()
                tzdb.setDirection("通州北部")
                tzdb.setSiteName("平均值")
                selectedSiteMap.put("tzbb", tzdb)
            }
            if (!java.lang.Float.isNaN(yanglaoPjz3)) {
                val add = siteRainModel()
                add.setSumYl(yanglaoPjz3.toString())
                add.setSite("tzzb")
                resultRainList.add(add)
                val tzdb = SiteListModel.OBean()
                tzdb.setDirection("通州中部")
                tzdb.setSiteName("平均值")
                selectedSiteMap.put("tzzb", tzdb)
            }
            if (!java.lang.Float.isNaN(zongSite)) {
                val add = siteRainModel()
                add.setSumYl(zongSite.toString())
                add.setSite("zong")
                resultRainList.add(add)
                val tzdb = SiteListModel.OBean()
                tzdb.setDirection("总")
                tzdb.setSiteName("平均值")
                selectedSiteMap.put("zong", tzdb)
            }
            // Keeps only rows whose site is in selectedSiteMap, so the type filter decides which
            // station rows appear. The remove call on an absent key leaves the map unchanged.
            val builders = java.util.ArrayList<siteRainModel>()
            for (sdf1 in resultRainList) {
                if (selectedSiteMap.get(sdf1.getSite()) == null) {
                    // 不在当前选中站点中的数据过滤掉
                    selectedSiteMap.remove(sdf1.getSite())
                } else {
                    builders.add(sdf1)
                }
            }
            val adapter = siteCountRainRecAdapter(builders, selectedSiteMap)
            val manager = LinearLayoutManager(getActivity())
            manager.setOrientation(LinearLayoutManager.VERTICAL)
            recyclerView?.setLayoutManager(manager)
            recyclerView?.setAdapter(adapter)
            adapter.notifyDataSetChanged()
        } catch (e: Exception) {
        }
    }

    // 按站点地址分组展示站点雨量，并追加各区域平均值
    fun refreshStationGroups(type: Int) {
        // The first pass only feeds the region averages; the displayed order comes from the
        // address grouping below. The same !! rule as in refreshAreaRainList applies to unknown
        // sites and null directions.
        try {
            if (rainList == null) {
                UiUtils.showToast("获取数据失败")
                return
            }
            val sitetongzhoudongbulist = java.util.ArrayList<siteRainModel>()
            val sitetongzhounanbulist = java.util.ArrayList<siteRainModel>()
            val sitetongzhouxibulist = java.util.ArrayList<siteRainModel>()
            val sitetongzhoubeibulist = java.util.ArrayList<siteRainModel>()
            val sitetongzhouzhongbulist = java.util.ArrayList<siteRainModel>()
            var sumtongzhoudongbu = 0f
            var sumtongzhounanbu = 0f
            var sumtongzhouxibu = 0f
            var sumtongzhoubeibu = 0f
            var sumtongzhouzhongbu = 0f
            var sumYanglao = 0f
            for (rainModel in rainList!!) {
                sumYanglao += rainModel.getSumYl().toFloat()
                if (allSiteInfoMap.get(rainModel.getSite())?.getDirection()?.contains("通州东部")!!) {
                    sitetongzhoudongbulist.add(rainModel)
                    sumtongzhoudongbu += rainModel.getSumYl().toFloat()
                    continue
                }
                if (allSiteInfoMap.get(rainModel.getSite())?.getDirection()?.contains("通州西部")!!) {
                    sitetongzhouxibulist.add(rainModel)
                    sumtongzhouxibu += rainModel.getSumYl().toFloat()
                    continue
                }
                if (allSiteInfoMap.get(rainModel.getSite())?.getDirection()?.contains("通州南部")!!) {
                    sitetongzhounanbulist.add(rainModel)
                    sumtongzhounanbu += rainModel.getSumYl().toFloat()
                    continue
                }
                if (allSiteInfoMap.get(rainModel.getSite())?.getDirection()?.contains("通州北部")!!) {
                    sitetongzhoubeibulist.add(rainModel)
                    sumtongzhoubeibu += rainModel.getSumYl().toFloat()
                    continue
                }
                sitetongzhouzhongbulist.add(rainModel)
                sumtongzhouzhongbu += rainModel.getSumYl().toFloat()
            }

            // 按照站点地址进行分组
            val map = java.util.HashMap<String?, MutableList<siteRainModel>>()
            // Rows keep their reply order inside a group, but the order of the groups follows
            // HashMap iteration over the addresses, not reply order or the alphabet.
            for (rainModel in rainList!!) {
                val addr = allSiteInfoMap.get(rainModel.getSite())?.getAddr()
                if (map.get(addr) != null) {
                    val siteRainModels = map.get(addr)
                    if (siteRainModels != null) {
                        siteRainModels.add(rainModel)
                    }
                } else {
                    val siteRainModels = java.util.ArrayList<siteRainModel>()
                    siteRainModels.add(rainModel)
                    // A site missing from allSiteInfoMap, or one with a null addr, goes to the
                    // group under the null key.
                    map.put(addr, siteRainModels)
                }
            }
            val siteRainModels = java.util.ArrayList<siteRainModel>()
            // Type 1 walks the keys in iteration order; any other type walks the same sequence
            // reversed. For example, an iteration of A, B, null gives groups A, B, null for type 1
            // and null, B, A otherwise.
            if (type == 1) {
                for (s in map.keys) {
                    siteRainModels.addAll(map.get(s) as List<siteRainModel>)
                }
            } else {
                val list = java.util.ArrayList<String?>()
                for (s in map.keys) {
                    list.add(s)
                }
                Collections.reverse(list)
                for (s in list) {
                    siteRainModels.addAll(map.get(s) as List<siteRainModel>)
                }
            }
            // Unlike in refreshAreaRainList, type-2 stations stay inside their address groups
            // here.
            var size = sumtongzhoudongbu / sitetongzhoudongbulist.size.toFloat()
            var yanglaoPjz = sumtongzhounanbu / sitetongzhounanbulist.size.toFloat()
            var yanglaoPjz1 = sumtongzhouxibu / sitetongzhouxibulist.size.toFloat()
            var yanglaoPjz2 = sumtongzhoubeibu / sitetongzhoubeibulist.size.toFloat()
            // 通州中部
            var yanglaoPjz3 = sumtongzhouzhongbu / sitetongzhouzhongbulist.size.toFloat()
            var zongSite = sumYanglao / rainList!!.size.toFloat()
            // Appends the same average rows and selectedSiteMap entries as refreshAreaRainList,
            // after all the groups.
            if (!java.lang.Float.isNaN(size)) {
                val add = siteRainModel()
                add.setSumYl(size.toString())
                add.setSite("tzdb")
                siteRainModels.add(add)
                val tzdb = SiteListModel.OBean()
                tzdb.setSiteName("平均值")
                tzdb.setDirection("通州东部")
                selectedSiteMap.put("tzdb", tzdb)
            }
            if (!java.lang.Float.isNaN(yanglaoPjz)) {
                val add = siteRainModel()
                add.setSumYl(yanglaoPjz.toString())
                add.setSite("tznb")
                siteRainModels.add(add)
                val tzdb = SiteListModel.OBean()
                tzdb.setDirection("通州南部")
                tzdb.setSiteName("平均值")
                selectedSiteMap.put("tznb", tzdb)
            }
            if (!java.lang.Float.isNaN(yanglaoPjz1)) {
                val add = siteRainModel()
                add.setSumYl(yanglaoPjz1.toString())
                add.setSite("tzxb")
                siteRainModels.add(add)
                val tzdb = SiteListModel.OBean()
                tzdb.setDirection("通州西部")
                tzdb.setSiteName("平均值")
                selectedSiteMap.put("tzxb", tzdb)
            }
            if (!java.lang.Float.isNaN(yanglaoPjz2)) {
                val add = siteRainModel()
                add.setSumYl(yanglaoPjz2.toString())
                add.setSite("tzbb")
                siteRainModels.add(add)
                val tzdb = SiteListModel.OBean()
                tzdb.setDirection("通州北部")
                tzdb.setSiteName("平均值")
                selectedSiteMap.put("tzbb", tzdb)
            }
            if (!java.lang.Float.isNaN(yanglaoPjz3)) {
                val add = siteRainModel()
                add.setSumYl(yanglaoPjz3.toString())
                add.setSite("tzzb")
                siteRainModels.add(add)
                val tzdb = SiteListModel.OBean()
                tzdb.setDirection("通州中部")
                tzdb.setSiteName("平均值")
                selectedSiteMap.put("tzzb", tzdb)
            }
            if (!java.lang.Float.isNaN(zongSite)) {
                val add = siteRainModel()
                add.setSumYl(zongSite.toString())
                add.setSite("zong")
                siteRainModels.add(add)
                val tzdb = SiteListModel.OBean()
                tzdb.setDirection("总")
                tzdb.setSiteName("平均值")
                selectedSiteMap.put("zong", tzdb)
            }
            val builders = java.util.ArrayList<siteRainModel>()
            for (sdf1 in siteRainModels) {
                if (selectedSiteMap.get(sdf1.getSite()) == null) {
                    // 不在当前选中站点中的数据过滤掉
                    selectedSiteMap.remove(sdf1.getSite())
                } else {
                    builders.add(sdf1)
                }
            }
            val adapter = siteCountRainRecAdapter(builders, selectedSiteMap)
            val manager = LinearLayoutManager(getActivity())
            manager.setOrientation(LinearLayoutManager.VERTICAL)
            recyclerView?.setLayoutManager(manager)
            recyclerView?.setAdapter(adapter)
            adapter.notifyDataSetChanged()
        } catch (e: Exception) {
        }
    }

    // 按降水量排序展示站点雨量，并追加各区域平均值
    fun refreshSortedRainList(type: Int) {
        // The block concatenation only settles the order of equal totals, since Collections.sort
        // is stable and then sorts the whole list by total.
        try {
            if (rainList == null) {
                UiUtils.showToast("获取数据失败")
                return
            }
            val sitetongzhoudongbulist = java.util.ArrayList<siteRainModel>()
            val sitetongzhounanbulist = java.util.ArrayList<siteRainModel>()
            val sitetongzhouxibulist = java.util.ArrayList<siteRainModel>()
            val sitetongzhoubeibulist = java.util.ArrayList<siteRainModel>()
            val sitetongzhouzhongbulist = java.util.ArrayList<siteRainModel>()
            var sumtongzhoudongbu = 0f
            var sumtongzhounanbu = 0f
            var sumtongzhouxibu = 0f
            var sumtongzhoubeibu = 0f
            var sumtongzhouzhongbu = 0f
            var sumYanglao = 0f
            for (rainModel in rainList!!) {
                sumYanglao += rainModel.getSumYl().toFloat()
                if (allSiteInfoMap.get(rainModel.getSite())?.getDirection()?.contains("通州东部")!!) {
                    sitetongzhoudongbulist.add(rainModel)
                    sumtongzhoudongbu += rainModel.getSumYl().toFloat()
                    continue
                }
                if (allSiteInfoMap.get(rainModel.getSite())?.getDirection()?.contains("通州西部")!!) {
                    sitetongzhouxibulist.add(rainModel)
                    sumtongzhouxibu += rainModel.getSumYl().toFloat()
                    continue
                }
                if (allSiteInfoMap.get(rainModel.getSite())?.getDirection()?.contains("通州南部")!!) {
                    sitetongzhounanbulist.add(rainModel)
                    sumtongzhounanbu += rainModel.getSumYl().toFloat()
                    continue
                }
                if (allSiteInfoMap.get(rainModel.getSite())?.getDirection()?.contains("通州北部")!!) {
                    sitetongzhoubeibulist.add(rainModel)
                    sumtongzhoubeibu += rainModel.getSumYl().toFloat()
                    continue
                }
                sitetongzhouzhongbulist.add(rainModel)
                sumtongzhouzhongbu += rainModel.getSumYl().toFloat()
            }
            val resultRainList = java.util.ArrayList<siteRainModel>()
            resultRainList.addAll(sitetongzhouzhongbulist)
            resultRainList.addAll(sitetongzhoubeibulist)
            resultRainList.addAll(sitetongzhouxibulist)
            resultRainList.addAll(sitetongzhounanbulist)
            resultRainList.addAll(sitetongzhoudongbulist)
            // 按降水量排序
            if (type == 1) {
                // Type 1 sorts descending and any other value ascending. For example, totals 3.5,
                // 12 and 0 become 12, 3.5, 0 under type 1.
                Collections.sort(resultRainList, SumDescComparator())
            } else {
                Collections.sort(resultRainList, SumAscComparator())
            }

            // The averages are appended after sorting, so they always close the list instead of
            // sorting in among the stations.
            var size = sumtongzhoudongbu / sitetongzhoudongbulist.size.toFloat()
            var yanglaoPjz = sumtongzhounanbu / sitetongzhounanbulist.size.toFloat()
            var yanglaoPjz1 = sumtongzhouxibu / sitetongzhouxibulist.size.toFloat()
            var yanglaoPjz2 = sumtongzhoubeibu / sitetongzhoubeibulist.size.toFloat()
            // 通州中部
            var yanglaoPjz3 = sumtongzhouzhongbu / sitetongzhouzhongbulist.size.toFloat()
            var zongSite = sumYanglao / rainList!!.size.toFloat()
            if (!java.lang.Float.isNaN(size)) {
                val add = siteRainModel()
                add.setSumYl(size.toString())
                add.setSite("tzdb")
                resultRainList.add(add)
                val tzdb = SiteListModel.OBean()
                tzdb.setSiteName("平均值")
                tzdb.setDirection("通州东部")
                selectedSiteMap.put("tzdb", tzdb)
            }
            if (!java.lang.Float.isNaN(yanglaoPjz)) {
                val add = siteRainModel()
                add.setSumYl(yanglaoPjz.toString())
                add.setSite("tznb")
                resultRainList.add(add)
                val tzdb = SiteListModel.OBean()
                tzdb.setDirection("通州南部")
                tzdb.setSiteName("平均值")
                selectedSiteMap.put("tznb", tzdb)
            }
            if (!java.lang.Float.isNaN(yanglaoPjz1)) {
                val add = siteRainModel()
                add.setSumYl(yanglaoPjz1.toString())
                add.setSite("tzxb")
                resultRainList.add(add)
                val tzdb = SiteListModel.OBean()
                tzdb.setDirection("通州西部")
                tzdb.setSiteName("平均值")
                selectedSiteMap.put("tzxb", tzdb)
            }
            if (!java.lang.Float.isNaN(yanglaoPjz2)) {
                val add = siteRainModel()
                add.setSumYl(yanglaoPjz2.toString())
                add.setSite("tzbb")
                resultRainList.add(add)
                val tzdb = SiteListModel.OBean()
                tzdb.setDirection("通州北部")
                tzdb.setSiteName("平均值")
                selectedSiteMap.put("tzbb", tzdb)
            }
            if (!java.lang.Float.isNaN(yanglaoPjz3)) {
                val add = siteRainModel()
                add.setSumYl(yanglaoPjz3.toString())
                add.setSite("tzzb")
                resultRainList.add(add)
                val tzdb = SiteListModel.OBean()
                tzdb.setDirection("通州中部")
                tzdb.setSiteName("平均值")
                selectedSiteMap.put("tzzb", tzdb)
            }
            if (!java.lang.Float.isNaN(zongSite)) {
                val add = siteRainModel()
                add.setSumYl(zongSite.toString())
                add.setSite("zong")
                resultRainList.add(add)
                val tzdb = SiteListModel.OBean()
                tzdb.setDirection("总")
                tzdb.setSiteName("平均值")
                selectedSiteMap.put("zong", tzdb)
            }
            val builders = java.util.ArrayList<siteRainModel>()
            for (sdf1 in resultRainList) {
                if (selectedSiteMap.get(sdf1.getSite()) == null) {
                    // 不在当前选中站点中的数据过滤掉
                    selectedSiteMap.remove(sdf1.getSite())
                } else {
                    builders.add(sdf1)
                }
            }
            val adapter = siteCountRainRecAdapter(builders, selectedSiteMap)
            val manager = LinearLayoutManager(getActivity())
            manager.setOrientation(LinearLayoutManager.VERTICAL)
            recyclerView?.setLayoutManager(manager)
            recyclerView?.setAdapter(adapter)
            adapter.notifyDataSetChanged()
        } catch (e: Exception) {
        }
    }

    /**
     * 加载行政办公区和文旅区平均降水量
     */
    fun loadOfficeAndCultureRain() {
        // fzxStrengTv and fzxMaxRainTv come from the synthetic layout import, not from bindViews.
        // Both show a pending text first; the reply's o holds Cq_Xz and Whlv lists, and only the
        // first entry of each is shown. An exception while reading a reply leaves the pending
        // texts.
        fzxStrengTv?.text = "行政办公区平均降水量:正在查询"
        fzxMaxRainTv?.text = "文旅区平均降水量:正在查询"
        // This request goes to the rain service through getRainRetrofit, while the station and
        // town lists use getRetrofit.
        RetrofitClient.getRainRetrofit().create(WeatherService::class.java)
                .getOfficeCultureRain(startTimeTv?.text.toString(), endTimeTv?.text.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    override fun onSubscribe(d: Disposable?) {}
                    override fun onNext(responseBody: ResponseBody?) {
                        try {
                            val respStr = String(responseBody!!.bytes())
                            if ("" == respStr || "{}" == respStr) return
                            if ("ERROR_TOKEN_INVALID" == respStr) {
                                LoginSession.clearLogin()
                                val intent = Intent(activity, LoginActivity::class.java)
                                startActivity(intent)
                                return
                            }
                            if ("ERROR_TOKEN_REFRESH" == respStr) {
                                refreshToken()
                                return
                            }
                            val messageModel = Gson().fromJson(respStr, MessageX::class.java)
                            // A null model, an e other than 1, or a null o marks both lines as
                            // failed.
                            if (messageModel == null || messageModel.getE() != 1 || messageModel.getO() == null) {
                                fzxStrengTv?.text = "行政办公区平均降水量:查询失败"
                                fzxMaxRainTv?.text = "文旅区平均降水量:查询失败"
                                return
                            }
                            // 行政办公区
                            if (messageModel.getO().getCq_Xz() != null && messageModel.getO().getCq_Xz().size >= 1) {
                                val rainValue = UiUtils.roundNumber(messageModel.getO().getCq_Xz().get(0).getYl().toString(), 1)
                                fzxStrengTv?.text = "行政办公区平均降水量:${rainValue}mm"
                            } else {
                                fzxStrengTv?.text = "行政办公区平均降水量:查询失败"
                            }
                            // 文旅区
                            if (messageModel.getO().getWhlv() != null && messageModel.getO().getWhlv().size >= 1) {
                                val rainValue = UiUtils.roundNumber(messageModel.getO().getWhlv().get(0).getYl().toString(), 1)
                                fzxMaxRainTv?.text = "文旅区平均降水量:${rainValue}mm"
                            } else {
                                fzxMaxRainTv?.text = "文旅区平均降水量:查询失败"
                            }
                        } catch (e: Exception) {
                        }
                    }

                    override fun onError(t: Throwable?) {
                        fzxStrengTv?.text = "行政办公区平均降水量:查询失败"
                        fzxMaxRainTv?.text = "文旅区平均降水量:查询失败"
                    }

                    override fun onComplete() {}
                })
    }

    //获取token
    fun refreshToken() {
        // Sends the TOKEN stored under USERTABLE and stores the reply as the new token. An empty
        // or {} reply ends the session with a toast, a cleared login and LoginActivity. Network
        // errors are ignored.
        RetrofitClient.getRetrofit().create(WeatherService::class.java)
                .refreshToken(SharedStore.getString(MyAppliction.appContext, "USERTABLE", "TOKEN"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<String> {
                    override fun onSubscribe(d: Disposable) {}
                    override fun onNext(responseBody: String) {
                        try {
                            if ("" == responseBody || "{}" == responseBody) {
                                UiUtils.showToast("登陆信息过期,请重新登录")
                                LoginSession.clearLogin()
                                val intent = Intent(getContext(), LoginActivity::class.java)
                                startActivity(intent)
                                return
                            }
                            SharedStore.putString(MyAppliction.appContext, "USERTABLE", "TOKEN", responseBody)
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }

                    override fun onError(t: Throwable) {}
                    override fun onComplete() {}
                })
    }

    // 收集柱形图的站点名称和降水量
    fun fillChartData(rainList: List<siteRainModel>?) {
        // Appends each row's station name and total to siteNames and rainValues. An empty total
        // becomes 0f and is not compared with maxSiteRain. The lists are not cleared first, so a
        // second call adds after the first call's entries. A site missing from allSiteInfoMap
        // throws at the !!, and the catch keeps whatever was appended before it.
        try {
            if (rainList != null) {
                for (model in rainList) {
                    val siteName = allSiteInfoMap.get(model.getSite())!!.getSiteName()
                    var str = ""
                    for (i in 0..siteName.length - 1) {
                        val c = siteName[i]
                        if (str == "") {
                            str = c.toString()
                        } else {
                            str += "\n" + c
                        }
                    }
                    siteNames.add(allSiteInfoMap.get(model.getSite())!!.getSiteName())
                    if (model.getSumYl() == "") {
                        rainValues.add(0f)
                    } else {
                        rainValues.add(model.getSumYl().toFloat())
                        if (maxSiteRain < model.getSumYl().toFloat()) {
                            maxSiteRain = model.getSumYl().toFloat()
                        }
                    }
                }
            } else {
                UiUtils.showToast("获取站点降雨量数据失败")
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Builds the default list in the fixed region order 东部, 南部, 西部, 北部, 中部 with the same average
     * rows, then either shows it or switches to the empty text. A null filterList does nothing.
     * The empty text is the town label followed by 无站点, whatever type is selected.
     */
    fun refreshRainList(filterList: List<siteRainModel>?) {
        if (filterList != null) {
            try {
                val sitetongzhoudongbulist = java.util.ArrayList<siteRainModel>()
                val sitetongzhounanbulist = java.util.ArrayList<siteRainModel>()
                val sitetongzhouxibulist = java.util.ArrayList<siteRainModel>()
                val sitetongzhoubeibulist = java.util.ArrayList<siteRainModel>()
                val sitetongzhouzhongbulist = java.util.ArrayList<siteRainModel>()
                var sumtongzhoudongbu = 0f
                var sumtongzhounanbu = 0f
                var sumtongzhouxibu = 0f
                var sumtongzhoubeibu = 0f
                var sumtongzhouzhongbu = 0f
                var sumYanglao = 0f
                for (rainModel in filterList) {
                    // A total that does not parse as a number throws here, and the catch then
                    // leaves the list as it was.
                    sumYanglao += rainModel.getSumYl().toFloat()
                    if (allSiteInfoMap.get(rainModel.getSite())?.getDirection()?.contains("通州东部")!!) {
                        sitetongzhoudongbulist.add(rainModel)
                        sumtongzhoudongbu += rainModel.getSumYl().toFloat()
                        continue
                    }
                    if (allSiteInfoMap.get(rainModel.getSite())?.getDirection()?.contains("通州西部")!!) {
                        sitetongzhouxibulist.add(rainModel)
                        sumtongzhouxibu += rainModel.getSumYl().toFloat()
                        continue
                    }
                    if (allSiteInfoMap.get(rainModel.getSite())?.getDirection()?.contains("通州南部")!!) {
                        sitetongzhounanbulist.add(rainModel)
                        sumtongzhounanbu += rainModel.getSumYl().toFloat()
                        continue
                    }
                    if (allSiteInfoMap.get(rainModel.getSite())?.getDirection()?.contains("通州北部")!!) {
                        sitetongzhoubeibulist.add(rainModel)
                        sumtongzhoubeibu += rainModel.getSumYl().toFloat()
                        continue
                    }
                    sitetongzhouzhongbulist.add(rainModel)
                    sumtongzhouzhongbu += rainModel.getSumYl().toFloat()
                }
                val resultRainList = java.util.ArrayList<siteRainModel>()
                resultRainList.addAll(sitetongzhoudongbulist)
                resultRainList.addAll(sitetongzhounanbulist)
                resultRainList.addAll(sitetongzhouxibulist)
                resultRainList.addAll(sitetongzhoubeibulist)
                resultRainList.addAll(sitetongzhouzhongbulist)

                var size = sumtongzhoudongbu / sitetongzhoudongbulist.size.toFloat()
                var yanglaoPjz = sumtongzhounanbu / sitetongzhounanbulist.size.toFloat()
                var yanglaoPjz1 = sumtongzhouxibu / sitetongzhouxibulist.size.toFloat()
                var yanglaoPjz2 = sumtongzhoubeibu / sitetongzhoubeibulist.size.toFloat()
                var yanglaoPjz3 = sumtongzhouzhongbu / sitetongzhouzhongbulist.size.toFloat()
                var zongSite = sumYanglao / filterList.size.toFloat()

                if (!java.lang.Float.isNaN(size)) {
                    val add = siteRainModel()
                    add.setSumYl(size.toString())
                    add.setSite("tzdb")
                    resultRainList.add(add)
                    val tzdb = SiteListModel.OBean()
                    tzdb.setSiteName("平均值")
                    tzdb.setDirection("通州东部")
                    selectedSiteMap.put("tzdb", tzdb)
                }
                if (!java.lang.Float.isNaN(yanglaoPjz)) {
                    val add = siteRainModel()
                    add.setSumYl(yanglaoPjz.toString())
                    add.setSite("tznb")
                    resultRainList.add(add)
                    val tzdb = SiteListModel.OBean()
                    tzdb.setDirection("通州南部")
                    tzdb.setSiteName("平均值")
                    selectedSiteMap.put("tznb", tzdb)
                }
                if (!java.lang.Float.isNaN(yanglaoPjz1)) {
                    val add = siteRainModel()
                    add.setSumYl(yanglaoPjz1.toString())
                    add.setSite("tzxb")
                    resultRainList.add(add)
                    val tzdb = SiteListModel.OBean()
                    tzdb.setDirection("通州西部")
                    tzdb.setSiteName("平均值")
                    selectedSiteMap.put("tzxb", tzdb)
                }
                if (!java.lang.Float.isNaN(yanglaoPjz2)) {
                    val add = siteRainModel()
                    add.setSumYl(yanglaoPjz2.toString())
                    add.setSite("tzbb")
                    resultRainList.add(add)
                    val tzdb = SiteListModel.OBean()
                    tzdb.setDirection("通州北部")
                    tzdb.setSiteName("平均值")
                    selectedSiteMap.put("tzbb", tzdb)
                }
                if (!java.lang.Float.isNaN(yanglaoPjz3)) {
                    val add = siteRainModel()
                    add.setSumYl(yanglaoPjz3.toString())
                    add.setSite("tzzb")
                    resultRainList.add(add)
                    val tzdb = SiteListModel.OBean()
                    tzdb.setDirection("通州中部")
                    tzdb.setSiteName("平均值")
                    selectedSiteMap.put("tzzb", tzdb)
                }
                if (!java.lang.Float.isNaN(zongSite)) {
                    val add = siteRainModel()
                    add.setSumYl(zongSite.toString())
                    add.setSite("zong")
                    resultRainList.add(add)
                    val tzdb = SiteListModel.OBean()
                    tzdb.setDirection("总")
                    tzdb.setSiteName("平均值")
                    selectedSiteMap.put("zong", tzdb)
                }
                val dataModels = java.util.ArrayList<siteRainModel>()
                for (dataModel in resultRainList) {
                    if (selectedSiteMap.get(dataModel.getSite()) == null) {
                        // 不在当前选中站点中的数据过滤掉
                        selectedSiteMap.remove(dataModel.getSite())
                    } else {
                        dataModels.add(dataModel)
                    }
                }
                // One surviving row is enough to show the list, and average rows count. Any
                // non-empty filterList adds at least the total row, so the empty state appears
                // only when filterList is empty.
                if (dataModels.size >= 1) {
                    recyclerView?.setVisibility(View.VISIBLE)
                    emptyTv?.setVisibility(View.GONE)
                    val popAdapter = siteCountRainRecAdapter(dataModels, selectedSiteMap)
                    val manager = LinearLayoutManager(activity)
                    manager.setOrientation(LinearLayoutManager.VERTICAL)
                    recyclerView?.setLayoutManager(manager)
                    recyclerView?.setAdapter(popAdapter)
                    popAdapter.notifyDataSetChanged()
                } else {
                    recyclerView?.setVisibility(View.GONE)
                    emptyTv?.setVisibility(View.VISIBLE)
                    emptyTv?.setText(townSpinnerTv?.getText().toString() + "无站点")
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * 按降水量升序排序（从小到大）
     */
    internal class SumAscComparator : java.util.Comparator<siteRainModel> {
        /**
         * Parses both totals as Double; if either fails to parse, the pair counts as equal. For
         * example, 2.5 against 10 gives a negative result, so 2.5 comes first.
         */
        override fun compare(model1: siteRainModel, model2: siteRainModel): Int {
            try {
                val val1 = model1.getSumYl().toDouble()
                val val2 = model2.getSumYl().toDouble()
                return val1.compareTo(val2) // 升序排列
            } catch (e: Exception) {
                return 0
            }
        }
    }

    /**
     * 按降水量降序排序（从大到小）
     */
    internal class SumDescComparator : java.util.Comparator<siteRainModel> {
        /**
         * Swaps the operands so that larger totals come first. Parse failures return 0, as in
         * SumAscComparator.
         */
        override fun compare(model1: siteRainModel, model2: siteRainModel): Int {
            try {
                val val1 = model1.getSumYl().toDouble()
                val val2 = model2.getSumYl().toDouble()
                return val2.compareTo(val1) // 降序排列
            } catch (e: Exception) {
            }
            return 0
        }
    }

    /**
     * The five labels the type popup offers. loadSiteList and loadSiteRainData compare the
     * siteSelectTv text with these same strings, so a changed label needs the same change there.
     */
    fun getAreaTypes(): List<String> {
        val list: MutableList<String> = ArrayList()
        list.add("全区")
        list.add("乡镇")
        list.add("气象站")
        list.add("水文站")
        list.add("排水中心站")
        return list
    }

    /**
     * Resets the switch on return, so coming back from SiteCountActivity shows the list mode
     * again.
     */
    override fun onResume() {
        super.onResume()
        // 重置切换按钮
        switchButton?.setChecked(false)
    }

    /**
     * Records visibility, unchecks the switch, and performs any pending jump once, with the same
     * extras as the switch handler.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        visibleToUser = isVisibleToUser
        // 重置切换按钮
        switchButton?.setChecked(false)

        // 当Fragment变为可见且有待处理的跳转请求时，执行跳转
        if (visibleToUser && pendingJump) {
            // 执行跳转到SiteCountActivity
            val intent = Intent(getActivity(), SiteCountActivity::class.java)
            intent.putExtra("startTime", startTimeTv?.text.toString())
            intent.putExtra("endTime", endTimeTv?.text.toString())
            intent.putExtra("siteStr", siteSelectTv?.getText())
            startActivity(intent)
            pendingJump = false
        }
    }

    // 用于从外部设置pendingJump状态
    fun setPendingJump(pendingJump: Boolean) {
        // If the fragment is already visible, the jump waits for the next
        // setUserVisibleHint(true).
        this.pendingJump = pendingJump
    }

    /**
     * The order matters: bindViews first so the others find views, then pickers and handlers, then
     * the first loadSiteList, which sends the default window that initView wrote.
     */
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val rootView: View = inflater.inflate(R.layout.fra_site_count_zhy, container, false)
        bindViews(rootView)
        initPickers()
        initView()
        loadSiteList()
        return rootView
    }

    /**
     * 加载站点列表，完成后查询站点降雨量及区域平均降水量
     */
    fun loadSiteList() {
        // Loads the station list from the main service and rebuilds the site maps and siteCodes.
        // Only a reply with e equal to 1 triggers the rainfall queries.
        RetrofitClient.getRetrofit().create(WeatherService::class.java)
                .getSiteList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    override fun onSubscribe(d: Disposable?) {}
                    override fun onNext(responseBody: ResponseBody?) {
                        try {
                            val respStr = String(responseBody!!.bytes())
                            if ("" == respStr || "{}" == respStr) {
                                return
                            }
                            if ("ERROR_TOKEN_INVALID" == respStr) {
                                LoginSession.clearLogin()
                                val intent = Intent(activity, LoginActivity::class.java)
                                startActivity(intent)
                                return
                            }
                            if ("ERROR_TOKEN_REFRESH" == respStr) {
                                refreshToken()
                                return
                            }
                            val siteListModel = Gson().fromJson(respStr, SiteListModel::class.java)
                            if (siteListModel != null && siteListModel.getE() == 1) {
                                // Both maps are replaced by new instances, so references obtained
                                // earlier through the getters keep the old contents.
                                selectedSiteMap = HashMap<String, SiteListModel.OBean>()
                                allSiteInfoMap = HashMap<String, SiteListModel.OBean>()
                                // 初始化站点代码
                                siteCodes = ""
                                for (bean in siteListModel.getO()) {
                                    // Here blank must equal 0 exactly, while loadSiteRainData
                                    // keeps rows whose blank merely contains 0. For example,
                                    // stations A and B give 'A','B'.
                                    if (bean.getBlank() == "0" && bean.getServerType() != 2) {
                                        if (siteCodes == "") {
                                            siteCodes = "'" + bean.getSite() + "'"
                                        } else {
                                            siteCodes = siteCodes + ",'" + bean.getSite() + "'"
                                        }
                                    }
                                }
                                // Holds every station, whatever its blank flag or type, so the
                                // lookups elsewhere find type-2 and blank stations as well.
                                for (bean in siteListModel.getO()) {
                                    allSiteInfoMap.put(bean.getSite(), bean)
                                }
                                // 按当前选择的站点类型筛选站点
                                if (getTabSelectTv()?.getText()?.equals("全区")!!) {
                                    // 全区 needs an exact match and takes every station. The other
                                    // labels are substring matches that filter by serverType 0, 1
                                    // or 2, or for 乡镇 by a trimmed addr equal to the trimmed town
                                    // label. An unmatched label leaves selectedSiteMap empty, and
                                    // then only average rows survive the list filters.
                                    for (bean in siteListModel.getO()) {
                                        selectedSiteMap.put(bean.getSite(), bean)
                                    }
                                } else if (getTabSelectTv()?.getText()?.toString()!!.contains("气象站")) {
                                    for (bean in siteListModel.getO()) {
                                        if (bean.getServerType() == 0) {
                                            selectedSiteMap.put(bean.getSite(), bean)
                                        }
                                    }
                                } else if (getTabSelectTv()?.getText()?.toString()!!.contains("水文站")) {
                                    for (bean in siteListModel.getO()) {
                                        if (bean.getServerType() == 1) {
                                            selectedSiteMap.put(bean.getSite(), bean)
                                        }
                                    }
                                } else if (getTabSelectTv()?.getText()?.toString()!!.contains("排水中心站")) {
                                    for (bean in siteListModel.getO()) {
                                        if (bean.getServerType() == 2) {
                                            selectedSiteMap.put(bean.getSite(), bean)
                                        }
                                    }
                                } else if (getTabSelectTv()?.getText()?.toString()!!.contains("乡镇")) {
                                    for (bean in siteListModel.getO()) {
                                        if (bean.getAddr() != null && bean.getAddr().trim().equals(getTownTv()?.getText()?.trim())) {
                                            selectedSiteMap.put(bean.getSite(), bean)
                                        }
                                    }
                                }
                                // 站点数据填充完毕后请求站点降雨量数据
                                loadSiteRainData(startTimeTv?.text.toString(), endTimeTv?.text.toString())
                                // Both requests start together. Only loadSiteRainData depends on
                                // the maps built above; loadAreaRainAvg needs just the window.
                                loadAreaRainAvg(startTimeTv?.text.toString(), endTimeTv?.text.toString())
                            }
                        } catch (e: Exception) {
                        }
                    }

                    // A failed station-list request changes nothing, and neither rainfall query
                    // starts.
                    override fun onError(t: Throwable?) {}
                    override fun onComplete() {}
                })
    }

    // 查询全区、副中心核心区平均降水量及全区累计降水最大值
    fun loadAreaRainAvg(stringTime: String, endTime: String) {
        // maxRainTv also comes from the synthetic import. The three lines show a pending text,
        // then the report's todayYl, its first fzx entry and its first max entry with name, addr,
        // direction and yl. Unlike the office query, an exception while reading sets all three to
        // failed.
        allAreaRainTv?.text = "全区平均降水量:正在查询"
        subCenterRainTv?.text = "副中心核心区（155平方公里）平均降水量：正在查询"
        maxRainTv?.text = "全区累计降水最大值：正在查询"
        RetrofitClient.getRainRetrofit().create(WeatherService::class.java)
                .getAreaRainReport(stringTime, endTime)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    override fun onSubscribe(d: Disposable?) {}
                    override fun onNext(responseBody: ResponseBody?) {
                        try {
                            val respStr = String(responseBody!!.bytes())
                            if ("" == respStr || "{}" == respStr) return
                            if ("ERROR_TOKEN_INVALID" == respStr) { LoginSession.clearLogin(); startActivity(Intent(activity, LoginActivity::class.java)); return }
                            if ("ERROR_TOKEN_REFRESH" == respStr) { refreshToken(); return }
                            val rainCountModel = Gson().fromJson(respStr, RainCountModel::class.java)
                            if (rainCountModel.getE() != 1 || rainCountModel.getO() == null) {
                                allAreaRainTv?.text = "全区平均降水量：查询失败"
                                subCenterRainTv?.text = "副中心核心区（155平方公里）平均降水量：查询失败"
                                maxRainTv?.text = "全区累计降水最大值：查询失败"
                                return
                            }
                            // Each value is passed through UiUtils.roundNumber with 1 as the
                            // second argument before display.
                            val report = rainCountModel.getO()!!
                            // 全区平均降水量
                            if (report.getTodayYl() != null) {
                                allAreaRainTv?.text = "全区平均降水量：${UiUtils.roundNumber(report.getTodayYl().toString(), 1)}毫米"
                            } else {
                                allAreaRainTv?.text = "全区平均降水量：查询失败"
                            }
                            // 副中心核心区（155平方公里）平均降水量
                            if (report.getFzx() != null && report.getFzx().size >= 1) {
                                subCenterRainTv?.text = "副中心核心区（155平方公里）平均降水量：${UiUtils.roundNumber(rainCountModel.getO().getFzx()[0].getYl().toString(), 1)}毫米"
                            } else {
                                subCenterRainTv?.text = "副中心核心区（155平方公里）平均降水量：查询失败"
                            }
                            // 全区累计降水最大值
                            if (report.getMax() != null && report.getMax().size >= 1) {
                                maxRainTv?.text =
                                        "全区累计降水最大值：${report.getMax()[0].getSiteName()}  ${report.getMax()[0]?.getAddr()}  ${report.getMax()[0]?.getDirection()}  ${UiUtils.roundNumber(report.getMax()[0].getYl().toString(), 1)}mm"
                            } else {
                                maxRainTv?.text = "全区累计降水最大值：查询失败"
                            }
                        } catch (e: Exception) {
                            allAreaRainTv?.text = "全区平均降水量：查询失败"
                            subCenterRainTv?.text = "副中心核心区（155平方公里）平均降水量：查询失败"
                            maxRainTv?.text = "全区累计降水最大值：查询失败"
                        }
                    }

                    override fun onError(t: Throwable?) {
                        allAreaRainTv?.text = "全区平均降水量：查询失败"
                        subCenterRainTv?.text = "副中心核心区（155平方公里）平均降水量：查询失败"
                        maxRainTv?.text = "全区累计降水最大值：查询失败"
                    }

                    override fun onComplete() {}
                })
    }

    // 请求站点降雨量数据并统计各雨量级别站数
    fun loadSiteRainData(stringTime: String, endTime: String) {
        // The loading dialog appears only while visible, and the finally block and onError dismiss
        // it only if the fragment is visible at that later moment.
        if (visibleToUser) {
            UiUtils.showLoading(getActivity(), "正在查询降雨量数据")
        }
        // The listed-code sums are reset before the request; the other counters are reset only
        // when a reply is parsed.
        specialSiteCount = 0.0
        specialSiteRainSum = 0.0
        timeRangeTv?.text = startTimeTv?.text.toString() + " 至 " + endTimeTv?.text.toString()

        RetrofitClient.getRainRetrofit().create(WeatherService::class.java)
                .getSiteRainfall(stringTime, endTime)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    override fun onSubscribe(d: Disposable?) {}
                    override fun onNext(responseBody: ResponseBody?) {
                        try {
                            val respStr = String(responseBody!!.bytes())
                            // Same response strings as in loadTownList. An empty reply leaves the
                            // previous data shown.
                            if ("" == respStr || "{}" == respStr) {
                                return
                            }
                            if ("ERROR_TOKEN_INVALID" == respStr) {
                                LoginSession.clearLogin()
                                val intent = Intent(activity, LoginActivity::class.java)
                                startActivity(intent)
                                return
                            }
                            if ("ERROR_TOKEN_REFRESH" == respStr) {
                                refreshToken()
                                return
                            }
                            // The reply is a bare JSON array of station rows. Each element is
                            // parsed once for the test and again for the kept row.
                            val jsonArray = JSONArray(respStr)
                            val gson = Gson()
                            val siteRainModelsTemp = java.util.ArrayList<siteRainModel>()
                            var i = 0
                            val len = jsonArray.length()
                            while (i < len) {
                                val model = gson.fromJson(jsonArray.get(i).toString(), siteRainModel::class.java)
                                // Only rows for sites known to allSiteInfoMap whose blank contains
                                // "0", with a numeric total, are kept. The type filters, statistics,
                                // list and chart below all work on this subset.
                                if (allSiteInfoMap.get(model.getSite()) != null) {
                                    // 只保留 blank 含 "0" 的站点
                                    if (allSiteInfoMap.get(model.getSite())?.getBlank()?.contains("0") == true && model.getSumYl()?.toDoubleOrNull() != null) {
                                        val model2 = gson.fromJson(jsonArray.get(i).toString(), siteRainModel::class.java)
                                        siteRainModelsTemp.add(model2)
                                    }
                                }
                                i++
                            }

                            // allRainMaxNumber starts as a row with total 0.0 and no site, and it
                            // stays that row when no counted station exceeds 0.
                            var allRainMaxNumber = siteRainModel()
                            allRainMaxNumber.setSumYl("0.0")
                            maxRain = 0.0
                            maxRainSite = ""
                            maxRainValue = 0.0
                            maxRainAddr = ""
                            rainStationCount = 0
                            stations10mm = 0
                            stations25mm = 0
                            stations50mm = 0
                            stations100mm = 0
                            stations250mm = 0
                            var sum = 0.0
                            // The statistics cover every kept row except type 2, independent of
                            // the type label, so they describe all counted stations even when the
                            // list shows one type.
                            for (sdf2 in siteRainModelsTemp) {
                                if (allSiteInfoMap.get(sdf2.getSite()) == null) {
                                    continue
                                }
                                // 排水中心站不参与统计
                                if ((allSiteInfoMap.get(sdf2.getSite())?.getServerType() == 2)) {
                                    continue
                                }
                                if (sdf2.getSumYl().toDouble() > allRainMaxNumber.getSumYl().toDouble()) {
                                    allRainMaxNumber = sdf2
                                }
                                // 特定站点统计值
                                val siteCode = allSiteInfoMap.get(sdf2.getSite())?.getSite()
                                // Stations whose code contains one of these five substrings feed
                                // specialSiteCount, specialSiteRainSum and maxRain.
                                if (siteCode!!.contains("651227") || siteCode.contains("651205") || siteCode.contains("651213") || siteCode.contains("651219") || siteCode.contains("54431")) {
                                    specialSiteCount++
                                    specialSiteRainSum += sdf2.getSumYl().toDouble()
                                    // While maxRain is 0.0, the next value is accepted
                                    // unconditionally. With totals 0.0 then 0.0, maxRainSite ends
                                    // on the second station; with 0.0, 3.2, 1.0 it ends on the 3.2
                                    // station.
                                    if (maxRain == 0.0) {
                                        maxRain = sdf2.getSumYl().toDouble()
                                        maxRainSite = sdf2.getSite()
                                    } else {
                                        if (sdf2.getSumYl().toDouble() > maxRain) {
                                            maxRain = sdf2.getSumYl().toDouble()
                                            maxRainSite = sdf2.getSite()
                                        }
                                    }
                                }
                                // 全区降雨量最大值
                                if (maxRainValue == 0.0) {
                                    maxRainValue = sdf2.getSumYl().toDouble()
                                    maxRainAddr = sdf2.getSite()
                                } else {
                                    if (sdf2.getSumYl().toDouble() > maxRainValue) {
                                        maxRainValue = sdf2.getSumYl().toDouble()
                                        maxRainAddr = sdf2.getSite()
                                    }
                                }
                                // 站点降水量统计
                                sum += sdf2.getSumYl().toDouble()
                                // The thresholds are strict and cumulative: a 60.0 mm station
                                // counts in the first four counters, while exactly 10.0 counts
                                // only in the 0.1 counter.
                                if (sdf2.getSumYl().toDouble() > 0.1) {
                                    rainStationCount++
                                }
                                if (sdf2.getSumYl().toDouble() > 10) {
                                    stations10mm++
                                }
                                if (sdf2.getSumYl().toDouble() > 25) {
                                    stations25mm++
                                }
                                if (sdf2.getSumYl().toDouble() > 50) {
                                    stations50mm++
                                }
                                if (sdf2.getSumYl().toDouble() > 100) {
                                    stations100mm++
                                }
                                if (sdf2.getSumYl().toDouble() > 250) {
                                    stations250mm++
                                }
                            }
                            val sum1 = UiUtils.roundNumber(sum.toString(), 1)
                            var namePart: String? = null
                            var addressPart: String? = null
                            if (selectedSiteMap.get(allRainMaxNumber.getSite()) != null) {
                                addressPart = selectedSiteMap.get(allRainMaxNumber.getSite())?.getAddr()
                                namePart = selectedSiteMap.get(allRainMaxNumber.getSite())?.getSiteName()
                            }
                            val summaryText = ("降雨量超过0.1mm站数:" + rainStationCount + "(个)\n"
                                    + "超过10mm站数:" + stations10mm + "(个)\n"
                                    + "超过25mm站数:" + stations25mm + "(个)\n"
                                    + "超过50mm站数:" + stations50mm + "(个)\n"
                                    + "超过100mm站数:" + stations100mm + "(个)\n"
                                    + "超过250mm站数:" + stations250mm + "(个)")
                            // The summary shows the counters just computed, so values stored
                            // earlier through the setters are replaced.
                            countSummaryTv?.text = summaryText
                            val specialVal = UiUtils.roundNumber(specialSiteRainSum.toString(), 2).toDouble()
                            // Cleared before loadHourlyMaxRain writes its pending text. Both
                            // follow-up queries are sent on every parsed reply, whichever type is
                            // chosen.
                            hourMaxTv?.text = ""
                            loadOfficeAndCultureRain()
                            // 请求小时雨强最大值
                            loadHourlyMaxRain()
                            // Every label is compared with equals here, including 乡镇, and the four
                            // filtered cases also require a non-null addr. The 乡镇 case compares
                            // addr with the town label as it is, without the trim that
                            // loadSiteList applies. A label matching none of them keeps the
                            // previous rainList.
                            filteredRainList = siteRainModelsTemp
                            // 按当前选择的站点类型筛选雨量数据
                            if (getTabSelectTv()?.getText()?.equals("全区")!!) {
                                rainList = siteRainModelsTemp
                            } else if (getTabSelectTv()?.getText()?.equals("气象站")!!) {
                                val xiliqu = java.util.ArrayList<siteRainModel>()
                                for (rainModel in siteRainModelsTemp) {
                                    if (allSiteInfoMap.get(rainModel.getSite())?.getAddr() != null && allSiteInfoMap.get(rainModel.getSite())?.getServerType() == 0) {
                                        xiliqu.add(rainModel)
                                    }
                                }
                                rainList = xiliqu
                            } else if (getTabSelectTv()?.getText()?.equals("水文站")!!) {
                                val xiliqu = java.util.ArrayList<siteRainModel>()
                                for (rainModel in siteRainModelsTemp) {
                                    if (allSiteInfoMap.get(rainModel.getSite())?.getAddr() != null && allSiteInfoMap.get(rainModel.getSite())?.getServerType() == 1) {
                                        xiliqu.add(rainModel)
                                    }
                                }
                                rainList = xiliqu
                            } else if (getTabSelectTv()?.getText()?.equals("排水中心站")!!) {
                                val xiliqu = java.util.ArrayList<siteRainModel>()
                                for (rainModel in siteRainModelsTemp) {
                                    if (allSiteInfoMap.get(rainModel.getSite())?.getAddr() != null && allSiteInfoMap.get(rainModel.getSite())?.getServerType() == 2) {
                                        xiliqu.add(rainModel)
                                    }
                                }
                                rainList = xiliqu
                            } else if (getTabSelectTv()?.getText()?.equals("乡镇")!!) {
                                val xiliqu = java.util.ArrayList<siteRainModel>()
                                for (rainModel in siteRainModelsTemp) {
                                    if (allSiteInfoMap.get(rainModel.getSite())?.getAddr() != null && allSiteInfoMap.get(rainModel.getSite())?.getAddr()?.equals(getTownTv()?.getText())!!) {
                                        xiliqu.add(rainModel)
                                    }
                                }
                                rainList = xiliqu
                            }
                            // A checked switch feeds the chart lists and an unchecked one rebuilds
                            // the station list; checkLayout's background marks the mode.
                            // refreshTabs runs afterwards in both cases.
                            if (switchButton?.isChecked()!!) {
                                // 刷新柱形图数据
                                checkLayout?.setBackgroundResource(R.drawable.fk_rb_drawable1)
                                fillChartData(rainList)
                            } else {
                                // 刷新站点雨量列表数据
                                checkLayout?.setBackgroundResource(R.drawable.fk_rb_drawable2)
                                refreshRainList(rainList)
                            }
                            refreshTabs()
                        } catch (e: Exception) {
                        } finally {
                            if (visibleToUser) {
                                UiUtils.dismissLoading()
                            }
                        }
                    }

                    // Shows the toast only while visible. The labels and lists keep the previous
                    // query's content.
                    override fun onError(t: Throwable?) {
                        if (visibleToUser) {
                            UiUtils.showToast("获取站点降雨量数据失败")
                            UiUtils.dismissLoading()
                        }
                    }

                    override fun onComplete() {}
                })
    }

    // 查询全区小时雨强最大值
    fun loadHourlyMaxRain() {
        // Sends the window and the siteCodes from the last loadSiteList. It shows the first entry
        // of o as station name (empty when the code is unknown), value, and month, day and hour
        // fields. An empty o reads as no rainfall, and an e other than 1 as failure.
        hourMaxTv?.text = "全区小时雨强最大值:正在查询"
        RetrofitClient.getRainRetrofit().create(WeatherService::class.java)
                .getHourlyRainMax(
                    startTimeTv?.text.toString(),
                    endTimeTv?.text.toString(),
                    siteCodes
                )
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    override fun onSubscribe(d: Disposable?) {}
                    override fun onNext(responseBody: ResponseBody?) {
                        try {
                            val respStr = String(responseBody!!.bytes())
                            if ("" == respStr || "{}" == respStr) {
                                return
                            }
                            if ("ERROR_TOKEN_INVALID" == respStr) {
                                LoginSession.clearLogin()
                                startActivity(Intent(activity, LoginActivity::class.java))
                                return
                            }
                            if ("ERROR_TOKEN_REFRESH" == respStr) {
                                refreshToken()
                                return
                            }
                            val model = Gson().fromJson(respStr, RainStrongMaxModel::class.java)
                            if (model == null || model.getE() != 1) {
                                hourMaxTv?.text = "全区小时雨强最大值:查询失败"
                                return
                            }
                            if (model.getO() != null && model.getO().size >= 1) {
                                val modelO = model.getO().get(0)
                                val siteName = allSiteInfoMap.get(modelO.getSite())?.getSiteName() ?: ""
                                val rainValue = model.getO().get(0).getYmMax()
                                val rainStr = UiUtils.roundNumber(modelO.getYmMax().toString(), 1).toString() + "mm"
                                val timeStr = "${modelO.getMouth()}月${modelO.getDay()}日${modelO.getHour()}时"
                                hourMaxTv?.text = "全区小时雨强最大值:${siteName} ${rainStr} $timeStr"
                            } else {
                                hourMaxTv?.text = "全区小时雨强最大值:无降水"
                            }
                        } catch (e: Exception) {
                        }
                    }

                    override fun onError(t: Throwable?) {
                        hourMaxTv?.text = "全区小时雨强最大值:查询失败"
                    }

                    override fun onComplete() {}
                })
    }

    /**
     * These view getters return the fields that bindViews set, so they return null before
     * onCreateView.
     */
    fun getCheckLayout(): RelativeLayout? {
        return checkLayout
    }

    /**
     * Returns townSpinnerTv, the label that both town filters read, not the townTv field.
     */
    fun getTownTv(): TextView? {
        return townSpinnerTv
    }

    fun getAvgRainTv(): TextView? {
        return allAreaRainTv
    }

    fun getSubCenterRainTv(): TextView? {
        return subCenterRainTv
    }

    fun getCountSummaryTv(): TextView? {
        return countSummaryTv
    }

    fun getHourMaxTv(): TextView? {
        return hourMaxTv
    }

    fun getEndTimeTv(): TextView? {
        return endTimeTv
    }

    fun getStartTimeTv(): TextView? {
        return startTimeTv
    }

    fun getSwitchButton(): SwitchButton? {
        return switchButton
    }

    fun getContentLayout(): LinearLayout? {
        return contentLayout
    }

    /**
     * The type label; its text chooses the station filter in loadSiteList and loadSiteRainData.
     */
    fun getTabSelectTv(): TextView? {
        return siteSelectTv
    }

    fun getSectionView(): View? {
        return sectionView
    }

    /**
     * Looked up from the fragment's current view on each call, so it returns null whenever no view
     * exists.
     */
    fun getTownLayout(): View? {
        return view?.findViewById(R.id.townLayout)
    }

    /**
     * Returns the same map instance the lists use, including the average entries. loadSiteList
     * swaps in a new instance on each successful load.
     */
    fun getSelectedSiteMap(): HashMap<String, SiteListModel.OBean> {
        return selectedSiteMap
    }

    fun getAllSiteInfoMap(): HashMap<String, SiteListModel.OBean> {
        return allSiteInfoMap
    }

    fun getSiteCodes(): String {
        return siteCodes
    }

    fun getRainList(): List<siteRainModel>? {
        return rainList
    }

    /**
     * Takes effect at the next refresh call. loadSiteRainData overwrites it on each parsed reply
     * whose type label matches.
     */
    fun setRainList(list: List<siteRainModel>?) {
        rainList = list
    }

    fun setFilteredRainList(list: List<siteRainModel>?) {
        filteredRainList = list
    }

    fun isVisibleToUser(): Boolean {
        return visibleToUser
    }

    /**
     * The refresh methods and loadSiteRainData look sites up in whatever map is set here;
     * loadSiteList replaces it on success.
     */
    fun setAllSiteInfoMap(map: HashMap<String, SiteListModel.OBean>) {
        allSiteInfoMap = map
    }

    fun setSiteCodes(code: String) {
        siteCodes = code
    }

    /**
     * loadSiteRainData overwrites the three maximum fields on its next parsed reply.
     */
    fun setMaxRainSite(site: String) {
        maxRainSite = site
    }

    fun setMaxRainValue(value: Double) {
        maxRainValue = value
    }

    fun setMaxRainAddr(addr: String) {
        maxRainAddr = addr
    }

    /**
     * loadSiteRainData resets and recounts these counters on each parsed reply, replacing the
     * values set here.
     */
    fun setRainStationCount(count: Int) {
        rainStationCount = count
    }

    fun setStations10mm(count: Int) {
        stations10mm = count
    }

    fun setStations25mm(count: Int) {
        stations25mm = count
    }

    fun setStations50mm(count: Int) {
        stations50mm = count
    }

    fun setStations100mm(count: Int) {
        stations100mm = count
    }

    fun setStations250mm(count: Int) {
        stations250mm = count
    }

    /**
     * Returns 0.0 both before any load and when every listed-code station had no rain.
     */
    fun getMaxRain(): Double {
        return maxRain
    }

    fun getMaxRainValue(): Double {
        return maxRainValue
    }

    /**
     * A Double count, incremented by one for each listed-code station.
     */
    fun getSpecialSiteCount(): Double {
        return specialSiteCount
    }

    fun getSpecialSiteRainSum(): Double {
        return specialSiteRainSum
    }

    fun getRainStationCount(): Int {
        return rainStationCount
    }

    fun getStations10mm(): Int {
        return stations10mm
    }

    fun getStations25mm(): Int {
        return stations25mm
    }

    fun getStations50mm(): Int {
        return stations50mm
    }

    fun getStations100mm(): Int {
        return stations100mm
    }

    fun getStations250mm(): Int {
        return stations250mm
    }

    fun setMaxRain(value: Double) {
        maxRain = value
    }

    fun setSpecialSiteCount(count: Double) {
        specialSiteCount = count
    }

    fun setSpecialSiteRainSum(sum: Double) {
        specialSiteRainSum = sum
    }

    /**
     * The refresh methods add their average entries into whatever map is set here.
     */
    fun setSelectedSiteMap(map: HashMap<String, SiteListModel.OBean>) {
        selectedSiteMap = map
    }

}
