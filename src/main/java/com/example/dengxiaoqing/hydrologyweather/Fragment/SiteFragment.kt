/*
 * Shows rainfall stations on a Baidu map with their rainfall over a chosen time window, lays a
 * server-rendered rainfall image over the map, and keeps counters and warning lists for the side
 * panels and a statistics dialog. A load starts from selectTimeRange, selectDefaultRange, the
 * refresh card or the 60 s timer. loadSiteList fetches the station list, rebuilds siteList, the
 * code-keyed maps and the quoted siteCodes string, computes the window, and then starts
 * loadRainByStation and loadStationRain in parallel. loadRainByStation replaces siteRainModelMap
 * and recomputes the counts, maximum and warning maps before it calls refreshMarkers, because
 * marker styling reads maxRainfall. Every network callback runs on the main thread; one literal
 * reply sends the user to login and another calls refreshToken.
 */
package com.example.dengxiaoqing.hydrologyweather.Fragment

import android.animation.LayoutTransition
import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ZoomControls
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.GroundOverlayOptions
import com.baidu.mapapi.map.InfoWindow
import com.baidu.mapapi.map.MapPoi
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.map.Overlay
import com.baidu.mapapi.map.OverlayOptions
import com.baidu.mapapi.map.PolylineOptions
import com.baidu.mapapi.model.LatLng
import androidx.core.content.ContextCompat
import io.reactivex.disposables.CompositeDisposable
import okhttp3.ResponseBody
import com.bumptech.glide.Glide
import io.reactivex.schedulers.Schedulers
import com.ixtanix.bixin.interfaces.LoginSession
import io.reactivex.android.schedulers.AndroidSchedulers
import com.ixtanix.bixin.interfaces.OnTimeSelectListener
import com.ixtanix.bixin.interfaces.RainDialogFragment
import com.ixtanix.bixin.interfaces.RainStrongDialog
import com.ixtanix.bixin.interfaces.RetrofitClient
import io.reactivex.disposables.Disposable
import io.reactivex.Observable
import com.ixtanix.bixin.interfaces.SharedStore
import io.reactivex.Observer
import com.ixtanix.bixin.interfaces.DateTimePickerDialog
import com.ixtanix.bixin.interfaces.UiUtils
import com.ixtanix.bixin.interfaces.WeatherService
import com.example.dengxiaoqing.hydrologyweather.Activity.MainActivity
import com.example.dengxiaoqing.hydrologyweather.Activity.User.LoginActivity
import com.example.dengxiaoqing.hydrologyweather.Adapter.SiteFragmentAdapter
import com.example.dengxiaoqing.hydrologyweather.CustomView.pickerview.data.Type
import com.example.dengxiaoqing.hydrologyweather.Dialog.SiteCountNewDialog
import com.example.dengxiaoqing.hydrologyweather.Dialog.sitetSwitchDialog
import com.example.dengxiaoqing.hydrologyweather.Model.CityBorderModel
import com.example.dengxiaoqing.hydrologyweather.Model.RainWarningModel
import com.example.dengxiaoqing.hydrologyweather.Model.SiteListModel
import com.example.dengxiaoqing.hydrologyweather.Model.SiteRainOneModel
import com.example.dengxiaoqing.hydrologyweather.Model.TownModel
import com.example.dengxiaoqing.hydrologyweather.Model.WeatherWarningModel
import com.example.dengxiaoqing.hydrologyweather.Model.siteRainModel
import com.example.dengxiaoqing.hydrologyweather.MyApp.MyAppliction
import com.example.dengxiaoqing.hydrologyweather.R
import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Implements OnTimeSelectListener so the four date pickers built in initPickers report back to
 * onTimeSelected. Most state lives in mutable fields that the Rx callbacks and the two handlers
 * read and replace. All of them run on the main thread, so no locking is used.
 */
class SiteFragment : Fragment(), OnTimeSelectListener {

    /**
     * Set from outside through setContext. Only showQualityDialog reads it, and it falls back to a
     * toast while this is null.
     */
    var mContext: Context? = null
    fun setContext(context: Context) { mContext = context }
    /**
     * One dialog instance is reused. The cardSwitch click checks isAdded before showing it again
     * and loads its checkboxes from the flags below.
     */
    var switchDialog = sitetSwitchDialog()
    /**
     * Station filters by serverType: 0 for showWeatherStations, 1 for showWaterStations, 2 for
     * showDrainageStations. Both marker builders skip hidden types, and loadSiteList leaves hidden
     * weather or water stations out of siteCodes.
     */
    var showWeatherStations = true
    var showWaterStations = true
    /**
     * Marker content toggles read by both marker builders: the name label, the icon (a transparent
     * image when off) and the rain value label.
     */
    var showSiteName = true
    var showIcon = true
    var showRainAmount = true
    /**
     * Read here only by loadStationRain, and passed to the switch dialog as its sixth checkbox.
     */
    var showRainImage = true
    var showDrainageStations = false
    /**
     * Copied from showDrainageStations each time the switch dialog is opened, so it holds the
     * value from before the changes made in that dialog.
     */
    var previousShowDrainage = false
    /**
     * Lets setUserVisibleHint skip the reload on the first visible call and reload on every later
     * one.
     */
    private var firstResume = true
    /**
     * The pattern ends in a literal 00, so seconds are always written as zero: 14:37:45 formats as
     * "…14:37:00". formatTime also uses formatStart.
     */
    var formatStart = SimpleDateFormat("yyyy-MM-dd HH:mm:00")
    var formatEnd = SimpleDateFormat("yyyy-MM-dd HH:mm:00")
    var baiduMap: BaiduMap? = null
    var mapView: MapView? = null
    private var textCityTitle: TextView? = null
    var cardCount: CardView? = null
    var cardTab1h: CardView? = null
    var cardTab3h: CardView? = null
    var cardTab6h: CardView? = null
    var cardTab12h: CardView? = null
    var cardTab24h: CardView? = null
    var textCount: TextView? = null
    private var textTab1h: TextView? = null
    private var textTab3h: TextView? = null
    private var textTab6h: TextView? = null
    private var textTab12h: TextView? = null
    private var textTab24h: TextView? = null
    private var mapContainer: RelativeLayout? = null
    var drawerLayout: DrawerLayout? = null
    private var layoutYearMonthDay: LinearLayout? = null
    private var layoutAllTime: LinearLayout? = null
    private var layoutPicker: LinearLayout? = null
    private var cardDateRange: CardView? = null
    private var cardRefresh: CardView? = null
    private var iconRefresh: ImageView? = null
    private var textDateRange: TextView? = null
    private var textRainMode: TextView? = null
    /**
     * Chooses which end picker onTimeSelected opens. True opens the hour-precision builder; false
     * opens the minute-precision dialog.
     */
    private var isYearMonthDayPicker = false
    /**
     * An empty string means that end of the range has not been picked yet. onTimeSelected fills
     * the start first, then the end, and clears both once the range is applied.
     */
    private var pickedStartTime = ""
    private var pickedEndTime = ""
    private var viewStatusBar: View? = null
    private var layoutTimeTabs: LinearLayout? = null
    private var layoutRainMode: LinearLayout? = null
    private var cardAccumulated: CardView? = null
    private var cardHourly: CardView? = null
    private var cardRainMode: CardView? = null
    private var cardMapType: CardView? = null
    private var cardSatellite: CardView? = null
    var textDataTime: TextView? = null
    private var iconMapType: ImageView? = null
    private var cardLegend: CardView? = null
    private var textLegend: TextView? = null
    var cardSwitch: CardView? = null
    var textSwitch: TextView? = null
    private var recyclerTimeline: RecyclerView? = null
    private var layoutLegend: LinearLayout? = null
    private var cardAllSites: CardView? = null
    private var cardOverThreshold: CardView? = null
    private var cardRainStrong: CardView? = null
    private var cardRealWarning: CardView? = null
    private var textAllSites: TextView? = null
    var textOverThreshold: TextView? = null
    var textRainWarning: TextView? = null
    var textRealWarning: TextView? = null
    /**
     * Guards selectDefaultRange against starting a second load. It is set true there and set back
     * to false on the finishing paths of loadSiteList, loadRainByStation, loadStationRain and
     * their error handlers.
     */
    var isLoading = false
    private var recyclerPopup: RecyclerView? = null
    private var layoutMarkerInfo: LinearLayout? = null
    private var iconClose: ImageView? = null
    var imageSnapshot: ImageView? = null
    var textRainHour1: TextView? = null
    var textRainHour3: TextView? = null
    var textRainHour6: TextView? = null
    var textRainHour12: TextView? = null
    private var layoutWarning: RelativeLayout? = null
    private var textWarning: TextView? = null
    private var iconDateRange: ImageView? = null
    var iconCount: ImageView? = null
    var iconSwitch: ImageView? = null
    private var iconMap: ImageView? = null
    private var iconLegend: ImageView? = null
    private var textThreshold01: TextView? = null
    private var textThreshold10: TextView? = null
    private var textThreshold25: TextView? = null
    private var textThreshold50: TextView? = null
    private var textThreshold100: TextView? = null
    private var textThreshold250: TextView? = null
    var recyclerWarnings: RecyclerView? = null
    private var checkRefresh: CheckBox? = null

    /**
     * Receives what 1 from captureChart 2.5 s after the snapshot image is shown, and hands over to
     * the host's captureChart. The host is cast to MainActivity.
     */
    var mainHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            if (msg.what == 1) {
                (activity as MainActivity).captureChart()
            }
            super.handleMessage(msg)
        }
    }

    /**
     * Only stations whose blank field is "0" are kept. loadSiteList clears and refills this same
     * list object on each load.
     */
    var siteList: MutableList<SiteListModel.OBean> = ArrayList()
    /**
     * Comma-separated, single-quoted codes of the shown weather and water stations; two stations A
     * and B give "'A','B'". Drainage stations are never added. It goes with the rain image request
     * and to the statistics dialog.
     */
    var siteCodes = ""
    /**
     * Keyed by station code. siteNameMap and siteAddrMap are replaced with new maps on each
     * station load. Together they build the "addr + name" keys of both warning maps.
     */
    var siteNameMap = HashMap<String?, String?>()
    var siteAddrMap = HashMap<String?, String?>()
    /**
     * Window length in hours, as text: "1", "3", "6", "12" or "24". loadSiteList subtracts it from
     * now, and an empty value skips the rain loads. Only the "1" value rebuilds the rain-intensity
     * warnings.
     */
    var rainHourRange = "1"
    /**
     * The current query window, both in "yyyy-MM-dd HH:mm:00" form. loadSiteList, onTimeSelected,
     * buildHourList and the timeline items set them. updateTimeRangeText reloads from them, and
     * the statistics dialog shows them.
     */
    var strongStartTime = ""
    var strongNowTime = ""
    /**
     * Rain per station code, replaced by a new map on each usable loadRainByStation reply.
     * Stations missing from it are drawn with the placeholder built in refreshMarkers.
     */
    var siteRainModelMap = HashMap<String?, siteRainModel>()
    /**
     * Station code to bean, used to drop rain rows for unknown stations and to look up type and
     * names. siteBeanById below is keyed by the bean id as text instead, to match marker titles.
     */
    var siteBeanMap = HashMap<String?, SiteListModel.OBean>()
    /**
     * Counts of non-drainage stations whose sum is strictly above 0.1, 10, 25, 50, 100 and 250 mm;
     * a sum of exactly 10.0 adds to the first count only. They are reset on each load and passed
     * to the statistics dialog.
     */
    var countRainOver01 = 0
    var countRainOver10 = 0
    var countRainOver25 = 0
    var countRainOver50 = 0
    var countRainOver100 = 0
    var countRainOver250 = 0
    /**
     * Highest sum among shown weather and water stations. 0.0 doubles as "none yet", so the first
     * value seen replaces it. Markers whose sum equals it, when it is nonzero, get the top icon.
     */
    var maxRainfall = 0.0
    /**
     * Count, sum and maximum for the five fixed station codes checked in loadRainByStation. The
     * count is a Double, so the average is a double division.
     */
    var specialSiteCount = 0.0
    var specialRainSum = 0.0
    /**
     * rainCount and totalRainfall give the average passed to the statistics dialog. Both cover
     * every non-drainage station with a sum, whatever the show flags.
     */
    var rainCount = 0
    var totalRainfall = 0.0
    var maxRainSite: SiteListModel.OBean? = null
    var specialMaxRainfall = 0.0
    var specialMaxSite: SiteListModel.OBean? = null
    /**
     * Each key is a station's addr followed directly by its siteName. Each value holds every
     * non-empty yuJingStr for stations with that key. Its key count is shown on the over-threshold
     * card.
     */
    var exceedSiteMap = HashMap<String, MutableList<String>>()
    /**
     * In 1 h mode, the rain rows whose sum has an integer part above 10. addExceedWarnings expands
     * each of them into warningMap.
     */
    var rainDataList: MutableList<siteRainModel> = ArrayList()
    /**
     * Uses the same addr + name keys as exceedSiteMap, with one generated line per 10 mm step. Its
     * key count is shown on the rain-intensity card. It is rebuilt only in 1 h mode.
     */
    var warningMap = HashMap<String, MutableList<String>>()
    /**
     * Filled by refreshMarkers and keyed by the bean id as text, which is the first part of each
     * marker title.
     */
    var siteBeanById = HashMap<String?, SiteListModel.OBean>()

    /**
     * Marker titles are "id-site". Splitting on "-" gives the id for siteBeanById and the code for
     * siteRainModelMap. When both are found, a growing copy of the marker is added, the tapped
     * marker is removed, and markerHandler opens the detail dialog 800 ms later. Exceptions are
     * swallowed, and the listener returns false to the map.
     */
    private val markerClickListener = BaiduMap.OnMarkerClickListener { marker ->
        try {
            (activity as MainActivity).vibrate2()
            baiduMap?.hideInfoWindow()
            val id = marker.title
            val siteParams = id.split("-")
            val site = siteBeanById[siteParams[0]]
            if (siteRainModelMap[siteParams[1]] != null && site != null) {
                // The new marker is added before the old one is removed and goes into overlays, so
                // the next refreshMarkers takes it off again.
                addAnimatedMarker(siteRainModelMap[siteParams[1]]!!, site)
                val message = Message()
                message.what = 0
                message.obj = siteParams[0]
                markerHandler.sendMessageDelayed(message, 800L)
                marker.remove()
            } else {
                UiUtils.showToast("数据缺失!")
            }
        } catch (e: Exception) {
        }
        false
    }

    /**
     * Handles what 0 from the marker click, where msg.obj is the bean id as text. The dialog's
     * filter is the station's sumYl, or stays unset when the station has no rain row; a null sum
     * gives an empty filter.
     */
    @SuppressLint("HandlerLeak")
    private var markerHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == 0) {
                val site = siteBeanById[msg.obj as String?]
                val rainDialog = RainDialogFragment()
                rainDialog.site = site
                val date = siteRainModelMap[site?.site]
                if (date != null) {
                    rainDialog.filter = date.sumYl ?: ""
                }
                rainDialog.show(activity!!.supportFragmentManager, "siteInfo")
            }
        }
    }

    /**
     * Holds station markers only, so refreshMarkers can remove them. Border lines and the tap
     * marker are not in it.
     */
    private var overlays: MutableList<Overlay> = ArrayList()
    /**
     * rainOverlay is removed and overlayOptions cleared when the rain image request fails or
     * reports no image. GroundOverlayTarget receives this fragment when an image is loaded.
     */
    var rainOverlay: Overlay? = null
    var overlayOptions: OverlayOptions? = null
    /**
     * The hour-precision pickers are kept as builders and built at show time, so the end picker
     * can take a minimum set after the start is picked. The minute-precision pickers are stored
     * already built.
     */
    private var pickerStartYmd: DateTimePickerDialog.Builder? = null
    private var pickerStartAll: DateTimePickerDialog? = null
    private var pickerEndYmd: DateTimePickerDialog.Builder? = null
    private var pickerEndAll: DateTimePickerDialog? = null
    /**
     * Holds only the auto-refresh interval subscriptions; the network subscriptions are not added
     * to it.
     */
    var disposables = CompositeDisposable()
    var infoWindow: InfoWindow? = null
    /**
     * The last successful live-warning response, null until loadRainWarnings succeeds.
     * buttonCardClick(4) does nothing while it is null.
     */
    var rainWarningValue: RainWarningModel? = null
    /**
     * Keeps at most one tap marker, because onMapClicked removes the previous one before adding
     * the next.
     */
    private var locationOverlay: Overlay? = null
    /**
     * Mirrors setUserVisibleHint. When false, loadStationRain shows no loading dialog and
     * loadRainByStation shows no error toast.
     */
    var visibleToUser = false

    /**
     * Shows a loading dialog and takes a bitmap of the map. It then swaps the live MapView for an
     * ImageView holding that bitmap and, after 2500 ms, posts what 1 to mainHandler, which calls
     * the host's captureChart. onResume swaps the live map back.
     */
    fun captureChart() {
        UiUtils.showLoading(activity, "正在截屏,请稍等")
        baiduMap?.snapshot { bitmap ->
            mapView?.visibility = View.GONE
            imageSnapshot?.visibility = View.VISIBLE
            imageSnapshot?.setImageBitmap(bitmap)
            val message = Message()
            message.what = 1
            mainHandler.sendMessageDelayed(message, 2500L)
        }
    }

    /**
     * Redraws every station marker from siteList and siteRainModelMap and re-registers the click
     * listener. Stations without a rain row share one placeholder with sumYl "-1", which the
     * marker builder shows as "——" with a red name. siteBeanById is filled in the same loop, for
     * every station, including those whose type is hidden.
     */
    fun refreshMarkers() {
        for (overlay in overlays) {
            overlay.remove()
        }
        val emptyRain = siteRainModel()
        emptyRain.setYuJingStr("")
        emptyRain.setSumYl("-1")
        emptyRain.setYlHour("0")
        for (site in siteList) {
            val rain = siteRainModelMap[site.site]
            if (rain != null) {
                addStationMarker(rain, site)
            } else {
                addStationMarker(emptyRain, site)
            }
            siteBeanById[site.id.toString()] = site
        }
        baiduMap?.setOnMarkerClickListener(markerClickListener)
    }

    /**
     * Requests the server-rendered rain image for the window. The last argument is empty when both
     * weather and water stations are shown; otherwise it is the user type from MyAppliction. A
     * reply of "0" means failure and "2" means no rain in the window, and both remove the current
     * image.
     */
    fun loadStationRain(stringTime: String, endTime: String, siteStr: String) {
        // With the rain image switched off no request is made. Turning it back on re-adds the last
        // image, unchanged until the next load.
        if (!showRainImage) {
            return
        }
        if (visibleToUser) {
            UiUtils.showLoading(activity, "加载中,请稍后....")
        }
        val weatherService = RetrofitClient.getRainRetrofit().create(WeatherService::class.java)
        val userType = MyAppliction.getUserType()
        weatherService.getRainImage(
            siteStr,
            stringTime,
            endTime,
            if (showWaterStations && showWeatherStations) "" else userType
        ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<String> {
                // Replies are plain strings. An empty reply or "{}" only dismisses the loading
                // dialog. The two ERROR_TOKEN values lead to login or to a token refresh before
                // anything else is read.
                override fun onNext(it: String?) {
                    if ("" == it || "{}" == it) {
                        UiUtils.dismissLoading()
                        return
                    }
                    if ("ERROR_TOKEN_INVALID" == it) {
                        LoginSession.clearLogin()
                        val intent = Intent(activity, LoginActivity::class.java)
                        startActivity(intent)
                        return
                    }
                    if ("ERROR_TOKEN_REFRESH" == it) {
                        refreshToken()
                        return
                    }
                    try {
                        if ((it != null) && ("" != it)) {
                            if (it == "0") {
                                UiUtils.showToast("加载失败")
                                rainOverlay?.remove()
                                overlayOptions = null
                                UiUtils.dismissLoading()
                            } else if (it == "2") {
                                UiUtils.showToast("时间段内无雨")
                                rainOverlay?.remove()
                                overlayOptions = null
                                UiUtils.dismissLoading()
                            } else {
                                // Any other reply is taken as an image file name under serverRoot
                                // plus "rain/". Glide loads it as a bitmap downsized to 250×250
                                // and delivers it to GroundOverlayTarget.
                                Glide.with(activity)
                                    .load(RetrofitClient.serverRoot() + "rain/$it")
                                    .asBitmap()
                                    .override(250, 250)
                                    .into(GroundOverlayTarget(this@SiteFragment))
                            }
                        } else {
                            isLoading = false
                            UiUtils.showToast("加载失败")
                            UiUtils.dismissLoading()
                        }
                    } catch (e: Exception) {
                    }
                }

                // A failed request also removes the current image, so the map does not keep an
                // image from an earlier window after a failed reload.
                override fun onError(e: Throwable?) {
                    isLoading = false
                    overlayOptions = null
                    rainOverlay?.remove()
                    UiUtils.dismissLoading()
                }

                override fun onComplete() {}

                override fun onSubscribe(d: Disposable?) {}
            })
    }

    /**
     * Shows the data-quality notice in an AlertDialog when mContext is set, and otherwise shows
     * the same text as a toast.
     */
    fun showQualityDialog() {
        if (mContext != null) {
            val qualityDialog = AlertDialog.Builder(mContext!!)
                .setTitle("提示")
                .setMessage("排水中心站点降水数据未经过质量控制，\n数据仅供参考，不计入统计。")
                .setPositiveButton("确定") { dialog, which -> }.create()
            qualityDialog.show()
            // The button colour is set after show() because AlertDialog creates its buttons only
            // when it is shown.
            qualityDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK)
        } else {
            UiUtils.showToast("排水中心站点降水数据未经过质量控制，数据仅供参考，不计入统计。")
        }
    }

    /**
     * Builds one station marker from a view. It filters by serverType and the show flags, styles
     * the name, icon and value, renders the layout into a bitmap with fromView, and adds that
     * bitmap at the station's lat/lon. The layout is inflated with the application context. Only
     * the rendered bitmap reaches the map, so later changes to the view do not show.
     */
    fun addStationMarker(rainInfo: siteRainModel, siteInfo: SiteListModel.OBean) {
        val markerLayout = LayoutInflater.from(MyAppliction.appContext).inflate(R.layout.site_marker, null, false)
        if (!showWeatherStations && siteInfo.serverType == 0) {
            return
        }
        if (!showWaterStations && siteInfo.serverType == 1) {
            return
        }
        if (!showDrainageStations && siteInfo.serverType == 2) {
            return
        }
        val iconWaterDrop = markerLayout.findViewById<ImageView>(R.id.markerIcon)
        val iconTopMark = markerLayout.findViewById<ImageView>(R.id.markerTopIcon)
        val rainValLabel = markerLayout.findViewById<TextView>(R.id.markerRainTv)
        val siteNameLabel = markerLayout.findViewById<TextView>(R.id.markerNameTv)
        if (!showSiteName) {
            siteNameLabel.visibility = View.GONE
        } else {
            siteNameLabel.visibility = View.VISIBLE
        }
        if (!showRainAmount) {
            rainValLabel.visibility = View.GONE
        } else {
            rainValLabel.visibility = View.VISIBLE
        }
        // The name turns red when the station has a warning string or no data (sumYl "-1");
        // otherwise it is black.
        if ("" != rainInfo.yuJingStr) {
            siteNameLabel.setTextColor(Color.RED)
        } else {
            siteNameLabel.setTextColor(Color.BLACK)
            if (rainInfo.sumYl == "-1") {
                siteNameLabel.setTextColor(Color.RED)
            }
        }
        // the site holding the highest rainfall gets the top mark icon
        if ((rainInfo.sumYl?.toDouble() == maxRainfall) && (maxRainfall != 0.0)) {
            iconWaterDrop.visibility = View.GONE
            iconTopMark.visibility = View.VISIBLE
            // Every station whose sum equals the maximum gets the top icon, so tied stations all
            // show it. Any type other than 0 or 1 also uses the water maximum icon.
            if (siteInfo.serverType == 0) {
                iconTopMark.setImageResource(R.drawable.marker_weather_max)
            } else if (siteInfo.serverType == 1) {
                iconTopMark.setImageResource(R.drawable.marker_water_max)
            } else {
                iconTopMark.setImageResource(R.drawable.marker_water_max)
            }
            // With icons off, the image becomes transparent instead of hidden, so the view stays
            // visible and keeps its space in the layout.
            if (!showIcon) {
                iconTopMark.setImageResource(R.color.transparent)
            }
        } else {
            iconWaterDrop.visibility = View.VISIBLE
            iconTopMark.visibility = View.GONE
            if (siteInfo.serverType == 0) {
                iconWaterDrop.setImageResource(R.drawable.marker_weather)
            } else if (siteInfo.serverType == 1) {
                iconWaterDrop.setImageResource(R.drawable.marker_water)
            } else if (siteInfo.serverType == 2) {
                iconWaterDrop.setImageResource(R.drawable.marker_drainage)
            }
            if (!showIcon) {
                iconWaterDrop.setImageResource(R.color.transparent)
            }
        }
        siteNameLabel.text = siteInfo.siteName
        // Both a null sum and the "-1" placeholder show "——". Any other value goes through
        // UiUtils.roundNumber with argument 1.
        if (rainInfo.sumYl != null) {
            if (rainInfo.sumYl == "-1") {
                rainValLabel.text = "——"
            } else {
                rainValLabel.text = UiUtils.roundNumber(rainInfo.sumYl, 1).toString()
            }
        } else {
            rainValLabel.text = "——"
        }
        val bitmap = BitmapDescriptorFactory.fromView(markerLayout)
        val latLng = LatLng(siteInfo.lat.toDouble(), siteInfo.lon.toDouble())
        // markerClickListener splits this title to find the bean and the rain row. zIndex 99
        // places the marker above overlays with a lower z-index.
        val markerOption = MarkerOptions()
            .position(latLng)
            .icon(bitmap)
            .title(siteInfo.id.toString() + "-" + siteInfo.site)
            .draggable(false)
        val marker = baiduMap?.addOverlay(markerOption)
        marker?.setZIndex(99)
        overlays.add(marker!!)
    }

    /**
     * Uses the same filtering, styling and rendering as addStationMarker; only the marker options
     * differ: draggable, a grow animation and period 1. Only the marker click listener calls it,
     * for the tapped station.
     */
    fun addAnimatedMarker(rainInfo: siteRainModel, siteInfo: SiteListModel.OBean) {
        val markerLayout = LayoutInflater.from(MyAppliction.appContext).inflate(R.layout.site_marker, null, false)
        if (!showWeatherStations && siteInfo.serverType == 0) {
            return
        }
        if (!showWaterStations && siteInfo.serverType == 1) {
            return
        }
        if (!showDrainageStations && siteInfo.serverType == 2) {
            return
        }
        val iconWaterDrop = markerLayout.findViewById<ImageView>(R.id.markerIcon)
        val iconTopMark = markerLayout.findViewById<ImageView>(R.id.markerTopIcon)
        val rainValLabel = markerLayout.findViewById<TextView>(R.id.markerRainTv)
        val siteNameLabel = markerLayout.findViewById<TextView>(R.id.markerNameTv)
        if (!showSiteName) {
            siteNameLabel.visibility = View.GONE
        } else {
            siteNameLabel.visibility = View.VISIBLE
        }
        if (!showRainAmount) {
            rainValLabel.visibility = View.GONE
        } else {
            rainValLabel.visibility = View.VISIBLE
        }
        if ("" != rainInfo.yuJingStr) {
            siteNameLabel.setTextColor(Color.RED)
        } else {
            siteNameLabel.setTextColor(Color.BLACK)
            if (rainInfo.sumYl == "-1") {
                siteNameLabel.setTextColor(Color.RED)
            }
        }
        if ((rainInfo.sumYl?.toDouble() == maxRainfall) && (maxRainfall != 0.0)) {
            iconWaterDrop.visibility = View.GONE
            iconTopMark.visibility = View.VISIBLE
            if (siteInfo.serverType == 0) {
                iconTopMark.setImageResource(R.drawable.marker_weather_max)
            } else if (siteInfo.serverType == 1) {
                iconTopMark.setImageResource(R.drawable.marker_water_max)
            } else {
                iconTopMark.setImageResource(R.drawable.marker_water_max)
            }
            if (!showIcon) {
                iconTopMark.setImageResource(R.color.transparent)
            }
        } else {
            iconWaterDrop.visibility = View.VISIBLE
            iconTopMark.visibility = View.GONE
            if (siteInfo.serverType == 0) {
                iconWaterDrop.setImageResource(R.drawable.marker_weather)
            } else if (siteInfo.serverType == 1) {
                iconWaterDrop.setImageResource(R.drawable.marker_water)
            } else if (siteInfo.serverType == 2) {
                iconWaterDrop.setImageResource(R.drawable.marker_drainage)
            }
            if (!showIcon) {
                iconWaterDrop.setImageResource(R.color.transparent)
            }
        }
        siteNameLabel.text = siteInfo.siteName
        if (rainInfo.sumYl != null) {
            if (rainInfo.sumYl == "-1") {
                rainValLabel.text = "——"
            } else {
                rainValLabel.text = UiUtils.roundNumber(rainInfo.sumYl, 1).toString()
            }
        } else {
            rainValLabel.text = "——"
        }
        val bitmap = BitmapDescriptorFactory.fromView(markerLayout)
        val latLng = LatLng(siteInfo.lat.toDouble(), siteInfo.lon.toDouble())
        val markerOption = MarkerOptions()
            .position(latLng)
            .icon(bitmap)
            .title(siteInfo.id.toString() + "-" + siteInfo.site)
            .draggable(true)
            .animateType(MarkerOptions.MarkerAnimateType.grow)
            .period(1)
        val marker = baiduMap?.addOverlay(markerOption)
        marker?.setZIndex(99)
        overlays.add(marker!!)
    }

    /**
     * Loads each station's rain for the window and rebuilds all derived state in one pass:
     * siteRainModelMap, the threshold counts, the maximum, the five-station figures and
     * exceedSiteMap. It then redraws the markers and, in 1 h mode, rebuilds the rain-intensity
     * list and warningMap. The five-station count and sum are reset before the request; the rest
     * are reset only when a usable reply arrives.
     */
    fun loadRainByStation(stringTime: String, endTime: String) {
        specialSiteCount = 0.0
        specialRainSum = 0.0
        RetrofitClient.getRainRetrofit().create(WeatherService::class.java)
            .getSiteRainfall(stringTime, endTime)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onNext(str: ResponseBody?) {
                    // The whole body is read and decoded as UTF-8 before the string checks.
                    val rawData = String(str!!.bytes(), Charsets.UTF_8)
                    if ("" != rawData && "{}" != rawData) {
                        if ("ERROR_TOKEN_INVALID" == rawData) {
                            LoginSession.clearLogin()
                            val intent = Intent(activity, LoginActivity::class.java)
                            startActivity(intent)
                            return
                        }
                        if ("ERROR_TOKEN_REFRESH" == rawData) {
                            refreshToken()
                            return
                        }
                        val jsonArray = JSONArray(rawData)
                        val gson = Gson()
                        val localDataList = ArrayList<siteRainModel>()
                        // Rows are kept only for stations in siteBeanMap whose blank field is "0".
                        // Other rows are dropped before any statistics are taken.
                        for (index in 0..jsonArray.length() - 1) {
                            val gsonItem = gson.fromJson(jsonArray[index].toString(), siteRainModel::class.java)
                            if (siteBeanMap[gsonItem.site] != null) {
                                val bean = siteBeanMap[gsonItem.site]
                                if (bean?.blank.equals("0")) {
                                    val siteItem = gson.fromJson(jsonArray[index].toString(), siteRainModel::class.java)
                                    localDataList.add(siteItem)
                                }
                            }
                        }

                        // The reset happens only after a usable reply has been parsed, so an error
                        // or an empty reply leaves the previous figures and markers in place.
                        exceedSiteMap = HashMap()
                        countRainOver01 = 0
                        countRainOver10 = 0
                        countRainOver25 = 0
                        countRainOver50 = 0
                        countRainOver100 = 0
                        countRainOver250 = 0
                        maxRainfall = 0.0
                        totalRainfall = 0.0
                        rainCount = 0
                        maxRainSite = null
                        specialMaxSite = null
                        specialMaxRainfall = 0.0
                        siteRainModelMap = HashMap()

                        // An exception in this loop ends it silently. The figures gathered so far
                        // are kept, and the markers are still redrawn below.
                        try {
                            for (rainData in localDataList) {
                                siteRainModelMap[rainData.site] = rainData
                                val siteName = siteNameMap[rainData.site]
                                val site = siteBeanMap[rainData.site]!!.site
                                // these sites are also summarised on their own in the statistics dialog
                                if ((site.equals("651227") || site.equals("651205") ||
                                    site.equals("651213") || site.equals("651219") || site.equals("54431")) && rainData.sumYl != null
                                ) {
                                    specialSiteCount = specialSiteCount + 1.0
                                    specialRainSum = specialRainSum + rainData.sumYl.toDouble()
                                    if (specialMaxSite == null) {
                                        specialMaxRainfall = rainData.sumYl!!.toDouble()
                                        specialMaxSite = siteBeanMap[rainData.site]
                                    } else if (specialMaxRainfall < rainData.sumYl!!.toDouble()) {
                                        specialMaxRainfall = rainData.sumYl!!.toDouble()
                                        specialMaxSite = siteBeanMap[rainData.site]
                                    }
                                }

                                // Example: a station with addr "X", name "Y" and a warning adds
                                // its yuJingStr under key "XY". A second station with the same
                                // addr and name appends to that list.
                                if ("" != rainData.yuJingStr &&
                                    siteAddrMap[rainData.site] != null &&
                                    siteNameMap[rainData.site] != null
                                ) {
                                    if (exceedSiteMap[siteAddrMap[rainData.site] + siteNameMap[rainData.site]] == null) {
                                        val warningList = ArrayList<String>()
                                        warningList.add(rainData.yuJingStr)
                                        exceedSiteMap[siteAddrMap[rainData.site] + siteNameMap[rainData.site]!!] = warningList
                                    } else {
                                        exceedSiteMap[siteAddrMap[rainData.site] + siteNameMap[rainData.site]!!]
                                            ?.add(rainData.yuJingStr)
                                    }
                                }

                                // Drainage stations (type 2) and null sums are left out of the
                                // maximum, the counts and the average. The maximum considers a
                                // type only while that type is shown, but the counts and average
                                // also include hidden weather and water stations.
                                if (siteBeanMap[rainData.site] != null) {
                                    if (siteBeanMap[rainData.site]!!.serverType != 2 && rainData.sumYl != null) {
                                        if (siteBeanMap[rainData.site]!!.serverType == 0 && showWeatherStations) {
                                            if (maxRainfall == 0.0) {
                                                maxRainfall = rainData.sumYl.toDouble()
                                                maxRainSite = siteBeanMap[rainData.site]
                                            } else if (maxRainfall < rainData.sumYl.toDouble()) {
                                                maxRainfall = rainData.sumYl.toDouble()
                                                maxRainSite = siteBeanMap[rainData.site]
                                            }
                                        }
                                        if (siteBeanMap[rainData.site]!!.serverType == 1 && showWaterStations) {
                                            if (maxRainfall == 0.0) {
                                                maxRainfall = rainData.sumYl.toDouble()
                                                maxRainSite = siteBeanMap[rainData.site]
                                            } else if (maxRainfall < rainData.sumYl.toDouble()) {
                                                maxRainfall = rainData.sumYl.toDouble()
                                                maxRainSite = siteBeanMap[rainData.site]
                                            }
                                        }
                                        rainCount = rainCount + 1
                                        totalRainfall = totalRainfall + rainData.sumYl.toDouble()
                                        // Example: 30.0 mm raises the 0.1, 10 and 25 counts. 250.0
                                        // raises every count but the 250 one, because each test is
                                        // strictly greater.
                                        if (rainData.sumYl.toDouble() > 0.1) {
                                            countRainOver01 = countRainOver01 + 1
                                        }
                                        if (rainData.sumYl.toDouble() > 10.0) {
                                            countRainOver10 = countRainOver10 + 1
                                        }
                                        if (rainData.sumYl.toDouble() > 25.0) {
                                            countRainOver25 = countRainOver25 + 1
                                        }
                                        if (rainData.sumYl.toDouble() > 50.0) {
                                            countRainOver50 = countRainOver50 + 1
                                        }
                                        if (rainData.sumYl.toDouble() > 100.0) {
                                            countRainOver100 = countRainOver100 + 1
                                        }
                                        if (rainData.sumYl.toDouble() > 250.0) {
                                            countRainOver250 = countRainOver250 + 1
                                        }
                                    }
                                }
                            }
                        } catch (e: Exception) {
                        }

                        // Markers are redrawn only after the statistics, because addStationMarker
                        // compares each sum with the new maxRainfall.
                        refreshMarkers()
                        isLoading = false
                        // Only in 1 h mode are rainDataList and warningMap rebuilt. For longer
                        // windows, warningMap keeps its earlier contents.
                        if (rainHourRange.equals("1")) {
                            rainDataList = ArrayList()
                            warningMap = HashMap()
                            if (siteList.size >= 1 && siteRainModelMap.keys.size >= 1) {
                                for (siteKey in siteRainModelMap.keys) {
                                    val rainData = siteRainModelMap[siteKey]
                                    val sumYl = rainData?.sumYl
                                    // The test truncates to an integer first: 10.9 gives 10 and is
                                    // skipped, while 11.2 gives 11 and is kept.
                                    val hasWarning = sumYl != null &&
                                            sumYl.toDouble().toInt().compareTo(10) == 1
                                    if (hasWarning) {
                                        rainDataList.add(siteRainModelMap[siteKey]!!)
                                    }
                                }
                                if (rainDataList.size >= 1) {
                                    for (rainData in rainDataList) {
                                        // With threshold 10, each kept station gets one line for
                                        // every 10 mm step it exceeds.
                                        addExceedWarnings(warningMap, rainData, 10)
                                    }
                                    textRainWarning?.text = "雨强告警(" + warningMap.keys.size + ")"
                                }
                            } else {
                                UiUtils.showToast("暂无雨量信息")
                            }
                        }

                        // Counts the exceedSiteMap keys for the over-threshold label. This runs
                        // for every window length.
                        val warningSiteList = ArrayList<String>()
                        for (siteKey in exceedSiteMap.keys) {
                            warningSiteList.add(siteKey)
                        }
                        textOverThreshold?.text = "超出阈值(" + warningSiteList.size + ")"
                    }
                }

                // A failed request leaves the previous figures and markers as they were. The error
                // toast appears only while the fragment is visible.
                override fun onError(e: Throwable?) {
                    isLoading = false
                    if (visibleToUser) {
                        UiUtils.showToast("获取站点降雨信息失败")
                    }
                    UiUtils.dismissLoading()
                }

                override fun onComplete() {}

                override fun onSubscribe(d: Disposable?) {}
            })
    }

    /**
     * Reads the REFRESHDATA preference. When it is "true", this starts a 60 s interval that
     * reselects the current tab and so rebuilds everything through loadSiteList; otherwise it
     * disposes every interval started here. Only the checkbox listener calls it, and that listener
     * fires on changes only, so starts and clears alternate.
     */
    fun refreshFirstCard() {
        if (SharedStore.getString(activity, "USERTABLE", "REFRESHDATA") == "true") {
            // Observable.interval emits on RxJava's computation scheduler, and observeOn moves the
            // tab selection to the main thread. The first tick comes after 60 s, not at once.
            Observable.interval(60000L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<Long> {
                    override fun onNext(rew: Long?) {
                        // A range outside the five tab values makes the tick do nothing.
                        if (rainHourRange.equals("1")) {
                            selectTimeRange(cardTab1h!!)
                        } else if (rainHourRange.equals("3")) {
                            selectTimeRange(cardTab3h!!)
                        } else if (rainHourRange.equals("6")) {
                            selectTimeRange(cardTab6h!!)
                        } else if (rainHourRange.equals("12")) {
                            selectTimeRange(cardTab12h!!)
                        } else if (rainHourRange.equals("24")) {
                            selectTimeRange(cardTab24h!!)
                        }
                    }

                    override fun onComplete() {}

                    override fun onError(e: Throwable) {}

                    // Every interval subscription is kept here so that turning auto-refresh off,
                    // or destroying the fragment, disposes them all.
                    override fun onSubscribe(disposable: Disposable) {
                        disposables.add(disposable)
                    }
                })
        } else {
            disposables.clear()
        }
    }

    /**
     * Fills the left drawer's list for one of four cards: 1 is all stations, 2 over-threshold
     * stations, 3 rain-intensity warnings, 4 live warnings. The callers open the drawer after this
     * returns, including when nothing new is shown.
     */
    fun buttonCardClick(position: Int) {
        when (position) {
            1 -> {
                if (siteList.size >= 1) {
                    recyclerPopup?.visibility = View.VISIBLE
                    // Grouping by addr and then flattening puts stations with the same addr next
                    // to each other, which initAllSiteMsg needs to flag the first of each addr.
                    // Group order follows HashMap iteration, not the server's order.
                    val siteGroupMap = HashMap<String?, MutableList<SiteListModel.OBean>>()
                    for (site in siteList) {
                        if (siteGroupMap[site.addr] != null) {
                            siteGroupMap[site.addr]?.add(site)
                        } else {
                            val groupSiteList = ArrayList<SiteListModel.OBean>()
                            groupSiteList.add(site)
                            siteGroupMap[site.addr] = groupSiteList
                        }
                    }
                    val markerSiteList = ArrayList<SiteListModel.OBean>()
                    for (addrKey in siteGroupMap.keys) {
                        markerSiteList.addAll(siteGroupMap[addrKey]!!)
                    }
                    textAllSites?.text = "全部站点(" + markerSiteList.size + ")"
                    // The list is shown only after the town request returns. loadTownNames first
                    // appends an entry for each town that has no station.
                    loadTownNames(markerSiteList)
                } else {
                    recyclerPopup?.visibility = View.GONE
                    UiUtils.showToast("正在查询站点信息")
                }
            }

            2 -> {
                if (siteList.size >= 1 && siteRainModelMap.keys.size >= 1) {
                    if (exceedSiteMap.keys.size >= 1) {
                        recyclerPopup?.visibility = View.VISIBLE
                        val exceedSiteNames = ArrayList<String>()
                        for (key in exceedSiteMap.keys) {
                            exceedSiteNames.add(key)
                        }
                        textOverThreshold?.text = "超出阈值(" + exceedSiteNames.size + ")"
                        // The unchecked cast is accepted at run time because generic types are
                        // erased, and the adapter gets the same map object.
                        val yuzhiAdapter = SiteFragmentAdapter.yuzhiRecAdapter(exceedSiteMap as HashMap<String, List<String>>, exceedSiteNames)
                        val layoutManager = LinearLayoutManager(activity)
                        layoutManager.orientation = LinearLayoutManager.VERTICAL
                        recyclerPopup?.layoutManager = layoutManager
                        recyclerPopup?.adapter = yuzhiAdapter
                        // Tapping a row opens RainStrongDialog with that row's warning strings.
                        yuzhiAdapter.setOnItemClick { warningItems ->
                            val rainStrong = RainStrongDialog()
                            rainStrong.setWarnings(warningItems)
                            rainStrong.show(activity!!.supportFragmentManager, "rainStrong")
                        }
                        yuzhiAdapter.notifyDataSetChanged()
                    } else {
                        recyclerPopup?.visibility = View.GONE
                        UiUtils.showToast("暂无超出阈值告警")
                    }
                } else {
                    recyclerPopup?.visibility = View.GONE
                    UiUtils.showToast("暂无超出阈值告警")
                }
            }

            3 -> {
                if (siteList.size >= 1 && siteRainModelMap.keys.size >= 1) {
                    if (warningMap.keys.size >= 1) {
                        recyclerPopup?.visibility = View.VISIBLE
                        val warningSiteNames = ArrayList<String>()
                        for (key in warningMap.keys) {
                            warningSiteNames.add(key)
                        }
                        textRainWarning?.text = "雨强告警(" + warningSiteNames.size + ")"
                        val warningAdapter = SiteFragmentAdapter.exceedSiteRecAdapter(warningMap as HashMap<String, List<String>>, warningSiteNames)
                        val warningLayoutManager = LinearLayoutManager(activity)
                        warningLayoutManager.orientation = LinearLayoutManager.VERTICAL
                        recyclerPopup?.layoutManager = warningLayoutManager
                        recyclerPopup?.adapter = warningAdapter
                        warningAdapter.setOnItemClick { warningList ->
                            val rainStrong = RainStrongDialog()
                            rainStrong.setWarnings(warningList)
                            rainStrong.show(activity!!.supportFragmentManager, "rainStrong")
                        }
                        warningAdapter.notifyDataSetChanged()
                    } else {
                        recyclerPopup?.visibility = View.GONE
                        UiUtils.showToast("暂无雨强告警")
                    }
                } else {
                    recyclerPopup?.visibility = View.GONE
                    UiUtils.showToast("暂无雨量信息")
                }
            }

            4 -> {
                // A null value, before loadRainWarnings succeeds, returns without a toast.
                if (rainWarningValue != null) {
                    if (rainWarningValue?.e == 1) {
                        if (rainWarningValue?.o != null && rainWarningValue?.o?.list != null) {
                            recyclerPopup?.visibility = View.VISIBLE
                            val warningList = rainWarningValue?.o!!.list
                            val rainWarningAdapter = SiteFragmentAdapter.rainWarningAdapter(warningList)
                            val rainWarningLayoutManager = LinearLayoutManager(activity)
                            rainWarningLayoutManager.orientation = LinearLayoutManager.VERTICAL
                            recyclerPopup?.layoutManager = rainWarningLayoutManager
                            recyclerPopup?.adapter = rainWarningAdapter
                            rainWarningAdapter.notifyDataSetChanged()
                            val warningContentList = ArrayList<String>()
                            for (warningItem in rainWarningValue?.o!!.list) {
                                warningContentList.add(warningItem.content)
                            }
                            // The click ignores which row was tapped and always shows the contents
                            // of every warning in the list.
                            rainWarningAdapter.setOnItemClick {
                                val rainStrong = RainStrongDialog()
                                rainStrong.setWarnings(warningContentList)
                                rainStrong.show(activity!!.supportFragmentManager, "rainStrong")
                            }
                            // The return means the no-data toast below is reached only when o or
                            // its list is null.
                            return
                        }
                        UiUtils.showToast("暂无实况告警信息")
                    } else {
                        UiUtils.showToast("暂无实况告警信息")
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the pickers first so that their maximum and current time are now. It then clears
     * any half-picked range and opens the hour-precision start picker; onTimeSelected restores the
     * date card's look later.
     */
    fun openDatePicker() {
        initPickers()
        pickedStartTime = ""
        pickedEndTime = ""
        isYearMonthDayPicker = true
        pickerStartYmd?.build()?.show(activity!!.supportFragmentManager, "year_month_day")
        layoutPicker?.visibility = View.GONE
        cardDateRange?.setCardBackgroundColor(ContextCompat.getColor(MyAppliction.appContext, R.color.card_active))
        iconDateRange?.setImageResource(R.drawable.ic_baseline_date_range_24_white)
        textDateRange?.setTextColor(ContextCompat.getColor(MyAppliction.appContext, com.just.agentweb.R.color.white))
    }

    /**
     * Refreshes the three card labels. The all-station count equals siteList.size, because
     * grouping only reorders the list. loadSiteList calls this before the rain reply arrives, so
     * at that point the threshold and warning counts still come from the previous load.
     */
    fun refreshPanelCounts() {
        recyclerPopup?.visibility = View.VISIBLE
        val groupedSites = HashMap<String?, MutableList<SiteListModel.OBean>>()
        for (site in siteList) {
            if (groupedSites[site.addr] != null) {
                groupedSites[site.addr]?.add(site)
            } else {
                val siteGroup = ArrayList<SiteListModel.OBean>()
                siteGroup.add(site)
                groupedSites[site.addr] = siteGroup
            }
        }
        val allSites = ArrayList<SiteListModel.OBean>()
        for (key in groupedSites.keys) {
            allSites.addAll(groupedSites[key]!!)
        }
        textAllSites?.text = "全部站点(" + allSites.size + ")"
        if (exceedSiteMap.keys.size >= 1) {
            recyclerPopup?.visibility = View.VISIBLE
            val thresholdSites = ArrayList<String>()
            for (sourceKey in exceedSiteMap.keys) {
                thresholdSites.add(sourceKey)
            }
            textOverThreshold?.text = "超出阈值(" + thresholdSites.size + ")"
        } else {
            textOverThreshold?.text = "超出阈值(0)"
        }
        if (warningMap.keys.size >= 1) {
            recyclerPopup?.visibility = View.VISIBLE
            val warningSites = ArrayList<String>()
            for (sourceKey in warningMap.keys) {
                warningSites.add(sourceKey)
            }
            textRainWarning?.text = "雨强告警(" + warningSites.size + ")"
        } else {
            textRainWarning?.text = "雨强告警(0)"
        }
    }

    /**
     * Returns 25 times, from one hour ago back to 25 hours ago, newest first, and sets
     * strongNowTime to now. Example: at 14:37:50 the list starts at "…13:37:00" and ends at
     * 13:37:00 on the previous day.
     */
    fun buildHourList(): List<String> {
        val hourFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:00")
        val nowDate = Date()
        val hourList = ArrayList<String>()
        val calendar = Calendar.getInstance()
        calendar.time = nowDate
        val hourTime = hourFormat.format(nowDate)
        strongNowTime = hourTime
        val hours = 24
        // 0..hours is inclusive, which gives 25 entries. The calendar moves back before each
        // format, so the current time itself is not in the list.
        for (i in 0..hours) {
            calendar.add(Calendar.HOUR_OF_DAY, -1)
            val oneTime = hourFormat.format(calendar.time)
            hourList.add(oneTime)
        }
        return hourList
    }

    /**
     * Shows the 1, 3, 6 and 12 h totals for a tapped point, each from the first entry of its
     * series in o[0]. A missing entry, a failed parse or a request error shows "-" for all four. A
     * null point sends the text "null" for both coordinates, since toString on null gives that.
     */
    fun loadHourlyRain(latLng: LatLng?) {
        RetrofitClient.getRetrofit().create(WeatherService::class.java)
            .getPointRain(latLng?.longitude.toString(), latLng?.latitude.toString())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onNext(str: ResponseBody?) {
                    val rawData = String(str!!.bytes(), Charsets.UTF_8)
                    if ("" != rawData && "{}" != rawData) {
                        if ("ERROR_TOKEN_INVALID" == rawData) {
                            LoginSession.clearLogin()
                            val intent = Intent(activity, LoginActivity::class.java)
                            startActivity(intent)
                            return
                        }
                        if ("ERROR_TOKEN_REFRESH" == rawData) {
                            refreshToken()
                            return
                        }
                        val weatherRainModel = Gson().fromJson(rawData, SiteRainOneModel::class.java)
                        try {
                            if (weatherRainModel != null && weatherRainModel.e >= 1) {
                                textRainHour1?.text = "最近1小时降水:" +
                                        UiUtils.roundNumber(weatherRainModel.o[0].`get_$1h`()[0].ylHour.toString(), 1) +
                                        resources.getString(R.string.unit_mm)
                                textRainHour3?.text = "最近3小时降水:" +
                                        UiUtils.roundNumber(weatherRainModel.o[0].`get_$3h`()[0].ylHour.toString(), 1) +
                                        resources.getString(R.string.unit_mm)
                                textRainHour6?.text = "最近6小时降水:" +
                                        UiUtils.roundNumber(weatherRainModel.o[0].`get_$6h`()[0].ylHour.toString(), 1) +
                                        resources.getString(R.string.unit_mm)
                                textRainHour12?.text = "最近12小时降水:" +
                                        UiUtils.roundNumber(weatherRainModel.o[0].`get_$12h`()[0].ylHour.toString(), 1) +
                                        resources.getString(R.string.unit_mm)
                            } else {
                                textRainHour1?.text = "最近1小时降水:-"
                                textRainHour3?.text = "最近3小时降水:-"
                                textRainHour6?.text = "最近6小时降水:-"
                                textRainHour12?.text = "最近12小时降水:-"
                            }
                        } catch (e: Exception) {
                            textRainHour1?.text = "最近1小时降水:-"
                            textRainHour3?.text = "最近3小时降水:-"
                            textRainHour6?.text = "最近6小时降水:-"
                            textRainHour12?.text = "最近12小时降水:-"
                        }
                    }
                }

                override fun onError(e: Throwable?) {
                    textRainHour1?.text = "最近1小时降水:-"
                    textRainHour3?.text = "最近3小时降水:-"
                    textRainHour6?.text = "最近6小时降水:-"
                    textRainHour12?.text = "最近12小时降水:-"
                }

                override fun onComplete() {}

                override fun onSubscribe(d: Disposable?) {}
            })
    }

    /**
     * Highlights the tapped tab, sets rainHourRange from its id, updates the legend labels and
     * reloads through loadSiteList, without the isLoading check. An id outside the five tabs
     * leaves the range unchanged but still reloads.
     */
    fun selectTimeRange(v: View) {
        clearTabHighlights()
        when (v.id) {
            R.id.cardTab24h -> {
                cardTab24h?.setCardBackgroundColor(ContextCompat.getColor(MyAppliction.appContext, R.color.time_tab_select))
                textTab24h?.setTextColor(ContextCompat.getColor(MyAppliction.appContext, com.just.agentweb.R.color.white))
                rainHourRange = "24"
            }
            R.id.cardTab12h -> {
                cardTab12h?.setCardBackgroundColor(ContextCompat.getColor(MyAppliction.appContext, R.color.time_tab_select))
                textTab12h?.setTextColor(ContextCompat.getColor(MyAppliction.appContext, com.just.agentweb.R.color.white))
                rainHourRange = "12"
            }
            R.id.cardTab1h -> {
                cardTab1h?.setCardBackgroundColor(ContextCompat.getColor(MyAppliction.appContext, R.color.time_tab_select))
                textTab1h?.setTextColor(ContextCompat.getColor(MyAppliction.appContext, com.just.agentweb.R.color.white))
                rainHourRange = "1"
            }
            R.id.cardTab6h -> {
                cardTab6h?.setCardBackgroundColor(ContextCompat.getColor(MyAppliction.appContext, R.color.time_tab_select))
                textTab6h?.setTextColor(ContextCompat.getColor(MyAppliction.appContext, com.just.agentweb.R.color.white))
                rainHourRange = "6"
            }
            R.id.cardTab3h -> {
                cardTab3h?.setCardBackgroundColor(ContextCompat.getColor(MyAppliction.appContext, R.color.time_tab_select))
                textTab3h?.setTextColor(ContextCompat.getColor(MyAppliction.appContext, com.just.agentweb.R.color.white))
                rainHourRange = "3"
            }
        }
        updateThresholdsByTab()
        loadSiteList()
    }

    /**
     * Refreshes the warning strip, then fetches the station list and starts the rain loads from
     * it. On e == 1 it refills siteList and the three code maps, updates the card labels, rebuilds
     * siteCodes and computes a window that ends now. Both rain loads then run in parallel. With no
     * codes, nothing is loaded and the markers stay as they were.
     */
    fun loadSiteList() {
        getWarningNuber()
        RetrofitClient.getRetrofit().create(WeatherService::class.java)
            .getSiteList()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onNext(str: ResponseBody?) {
                    val rawData = String(str!!.bytes(), Charsets.UTF_8)
                    if ("" != rawData && "{}" != rawData) {
                        if ("ERROR_TOKEN_INVALID" == rawData) {
                            LoginSession.clearLogin()
                            val intent = Intent(activity, LoginActivity::class.java)
                            startActivity(intent)
                            return
                        }
                        if ("ERROR_TOKEN_REFRESH" == rawData) {
                            refreshToken()
                            return
                        }
                        val siteListModel = Gson().fromJson(rawData, SiteListModel::class.java)
                        if (siteListModel != null) {
                            if (siteListModel.e == 1) {
                                siteList.clear()
                                // New map objects replace the old ones instead of being cleared,
                                // so a reference taken earlier keeps the old contents.
                                siteBeanMap = HashMap()
                                siteNameMap = HashMap()
                                siteAddrMap = HashMap()
                                for (item in siteListModel.o) {
                                    if (item.blank.equals("0")) {
                                        siteList.add(item)
                                    }
                                }
                                refreshPanelCounts()
                                siteCodes = ""
                                for (item in siteList) {
                                    // Drainage stations are never put in siteCodes, but every kept
                                    // station goes into the three maps below.
                                    if (item.serverType != 2) {
                                        if (showWeatherStations && item.serverType == 0) {
                                            if (siteCodes.equals("")) {
                                                siteCodes = "'" + item.site + "'"
                                            } else {
                                                siteCodes = siteCodes + ",'" + item.site + "'"
                                            }
                                        }
                                        if (showWaterStations && item.serverType == 1) {
                                            if (siteCodes.equals("")) {
                                                siteCodes = "'" + item.site + "'"
                                            } else {
                                                siteCodes = siteCodes + ",'" + item.site + "'"
                                            }
                                        }
                                    }
                                    siteBeanMap[item.site] = item
                                    siteNameMap[item.site] = item.siteName
                                    siteAddrMap[item.site] = item.addr
                                }
                                // Example: at 14:37:22 with range "3", the start is "…11:37:00"
                                // and the end "…14:37:00". Both pass through UiUtils.getFiveTime
                                // before the requests, while the strong times keep the values
                                // before that conversion.
                                if (!rainHourRange.equals("")) {
                                    val date = Date()
                                    val calendar = Calendar.getInstance()
                                    calendar.time = date
                                    calendar.add(Calendar.HOUR_OF_DAY, -rainHourRange.toInt())
                                    val startTime = formatStart.format(calendar.time)
                                    val endTime = formatEnd.format(date)
                                    strongStartTime = startTime
                                    strongNowTime = endTime
                                    if ("" != siteCodes) {
                                        // This path shows the window as "MM-dd HH:mm", while
                                        // updateTimeRangeText uses the month and day characters.
                                        val startDate = UiUtils.convertTime(strongStartTime, "yyyy-MM-dd HH:mm:ss", "MM-dd HH:mm")
                                        val endDate = UiUtils.convertTime(strongNowTime, "yyyy-MM-dd HH:mm:ss", "MM-dd HH:mm")
                                        textDataTime?.text = "数据时间:" + startDate + "至" + endDate
                                        loadRainByStation(UiUtils.getFiveTime(startTime), UiUtils.getFiveTime(endTime))
                                        loadStationRain(UiUtils.getFiveTime(startTime), UiUtils.getFiveTime(endTime), siteCodes)
                                    } else {
                                        isLoading = false
                                    }
                                } else {
                                    isLoading = false
                                }
                            } else {
                                isLoading = false
                                UiUtils.showError()
                            }
                        } else {
                            isLoading = false
                        }
                    }
                }

                override fun onError(e: Throwable?) {
                    isLoading = false
                    UiUtils.dismissLoading()
                }

                override fun onComplete() {}

                override fun onSubscribe(d: Disposable?) {}
            })
    }

    /**
     * Hides the rain-mode and picker panels, shows the point panel, moves the single tap marker to
     * the tapped point and loads that point's totals.
     */
    fun onMapClicked(lng: LatLng?) {
        hideMarkerPanels()
        layoutMarkerInfo?.visibility = View.VISIBLE
        locationOverlay?.remove()
        val locationIcon = BitmapDescriptorFactory.fromResource(R.drawable.marker_location)
        val locationMarkerOption = MarkerOptions().position(lng).icon(locationIcon).draggable(true)
        locationOverlay = baiduMap?.addOverlay(locationMarkerOption)
        loadHourlyRain(lng)
    }

    /**
     * Fetches the town names and, for each town that no station's addr matches, appends a
     * placeholder bean carrying only that addr and emptySiteState "1". It then builds the drawer
     * list. The passed list is changed in place. On an error, an exception or an empty reply, the
     * drawer list is not rebuilt.
     */
    fun loadTownNames(newSiteList: MutableList<SiteListModel.OBean>) {
        RetrofitClient.getRetrofit().create(WeatherService::class.java)
            .getTownList()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onNext(str: ResponseBody?) {
                    try {
                        val rawData = String(str!!.bytes(), Charsets.UTF_8)
                        if ("" != rawData && "{}" != rawData) {
                            if ("ERROR_TOKEN_INVALID" == rawData) {
                                LoginSession.clearLogin()
                                val intent = Intent(activity, LoginActivity::class.java)
                                startActivity(intent)
                                return
                            }
                            if ("ERROR_TOKEN_REFRESH" == rawData) {
                                refreshToken()
                                return
                            }
                            val townModel = Gson().fromJson(rawData, TownModel::class.java)
                            val emptyTownSites = ArrayList<SiteListModel.OBean>()
                            // With e other than 1, or an empty town list, no placeholders are
                            // added, but the station list is still shown.
                            if (townModel.e == 1 && townModel.o.size >= 1) {
                                for (townName in townModel.o) {
                                    var hasSite = false
                                    for (site in newSiteList) {
                                        if (site.addr.equals(townName)) {
                                            hasSite = true
                                        }
                                    }
                                    if (!hasSite) {
                                        val emptySite = SiteListModel.OBean()
                                        emptySite.setAddr(townName)
                                        emptySite.setEmptySiteState("1")
                                        emptyTownSites.add(emptySite)
                                    }
                                }
                            }
                            newSiteList.addAll(emptyTownSites)
                            initAllSiteMsg(newSiteList)
                        }
                    } catch (e: Exception) {
                    }
                }

                override fun onComplete() {}

                override fun onError(e: Throwable?) {}

                override fun onSubscribe(d: Disposable?) {}
            })
    }

    /**
     * Forces the 24 h tab and starts a load only when no load is marked as running; the legend is
     * updated either way. It runs from onCreateView and every later time the fragment becomes
     * visible.
     */
    fun selectDefaultRange() {
        cardTab1h?.setCardBackgroundColor(ContextCompat.getColor(MyAppliction.appContext, R.color.time_tab_normal))
        cardTab3h?.setCardBackgroundColor(ContextCompat.getColor(MyAppliction.appContext, R.color.time_tab_normal))
        cardTab6h?.setCardBackgroundColor(ContextCompat.getColor(MyAppliction.appContext, R.color.time_tab_normal))
        cardTab12h?.setCardBackgroundColor(ContextCompat.getColor(MyAppliction.appContext, R.color.time_tab_normal))
        cardTab24h?.setCardBackgroundColor(ContextCompat.getColor(MyAppliction.appContext, R.color.time_tab_normal))
        textTab1h?.setTextColor(ContextCompat.getColor(MyAppliction.appContext, R.color.black))
        textTab3h?.setTextColor(ContextCompat.getColor(MyAppliction.appContext, R.color.black))
        textTab6h?.setTextColor(ContextCompat.getColor(MyAppliction.appContext, R.color.black))
        textTab12h?.setTextColor(ContextCompat.getColor(MyAppliction.appContext, R.color.black))
        textTab24h?.setTextColor(ContextCompat.getColor(MyAppliction.appContext, R.color.black))
        cardTab24h?.setCardBackgroundColor(ContextCompat.getColor(MyAppliction.appContext, R.color.time_tab_select))
        textTab24h?.setTextColor(ContextCompat.getColor(MyAppliction.appContext, com.just.agentweb.R.color.white))
        rainHourRange = "24"
        if (!isLoading) {
            isLoading = true
            loadSiteList()
        }
        updateThresholdsByTab()
    }

    /**
     * Resets all five tabs to the normal look. selectTimeRange and onTimeSelected call it before
     * applying their own state.
     */
    fun clearTabHighlights() {
        cardTab1h?.setCardBackgroundColor(ContextCompat.getColor(MyAppliction.appContext, R.color.time_tab_normal))
        cardTab3h?.setCardBackgroundColor(ContextCompat.getColor(MyAppliction.appContext, R.color.time_tab_normal))
        cardTab6h?.setCardBackgroundColor(ContextCompat.getColor(MyAppliction.appContext, R.color.time_tab_normal))
        cardTab12h?.setCardBackgroundColor(ContextCompat.getColor(MyAppliction.appContext, R.color.time_tab_normal))
        cardTab24h?.setCardBackgroundColor(ContextCompat.getColor(MyAppliction.appContext, R.color.time_tab_normal))
        textTab1h?.setTextColor(ContextCompat.getColor(MyAppliction.appContext, R.color.black))
        textTab3h?.setTextColor(ContextCompat.getColor(MyAppliction.appContext, R.color.black))
        textTab6h?.setTextColor(ContextCompat.getColor(MyAppliction.appContext, R.color.black))
        textTab12h?.setTextColor(ContextCompat.getColor(MyAppliction.appContext, R.color.black))
        textTab24h?.setTextColor(ContextCompat.getColor(MyAppliction.appContext, R.color.black))
    }

    /**
     * Sends the stored token and stores a non-empty reply as the new token; an empty reply logs
     * the user out. Request errors are ignored.
     */
    fun refreshToken() {
        val weatherService = RetrofitClient.getRetrofit().create(WeatherService::class.java)
        val token = SharedStore.getString(MyAppliction.appContext, "USERTABLE", "TOKEN")
        weatherService.refreshToken(token)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<String> {
                override fun onNext(json: String) {
                    try {
                        if ("" != json && "{}" != json) {
                            SharedStore.putString(MyAppliction.appContext, "USERTABLE", "TOKEN", json)
                            // onResume here resumes the map view and restores it after a snapshot,
                            // but starts no data request.
                            onResume()
                        } else {
                            UiUtils.showToast("登陆信息过期,请重新登录")
                            LoginSession.clearLogin()
                            val intent = Intent(context, LoginActivity::class.java)
                            startActivity(intent)
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }

                override fun onComplete() {}

                override fun onError(e: Throwable) {}

                override fun onSubscribe(d: Disposable) {}
            })
    }

    /**
     * Draws fixed border lines from two assets. citybounds holds two point lists, drawn in black
     * and red. itemcity maps names to point lists, each drawn in black. An empty first asset also
     * skips the second. These lines are not in overlays, so refreshing the markers keeps them.
     */
    fun drawCityBorder() {
        val cityBorderJson = UiUtils.readAsset(activity, "citybounds")
        if (cityBorderJson.equals("")) {
            return
        }
        val cityBorderModel = Gson().fromJson(cityBorderJson, CityBorderModel::class.java)
        val border2Points = ArrayList<LatLng>()
        val border3Points = ArrayList<LatLng>()
        // Each coordinate pair is stored longitude first, so index 1 is used as the latitude.
        for (coordinate in cityBorderModel.tongzhou2) {
            val lat = coordinate.get(1)
            val lng = coordinate.get(0)
            border2Points.add(LatLng(lat, lng))
        }
        for (coordinate in cityBorderModel.fuzhongxin) {
            val lat = coordinate.get(1)
            val lng = coordinate.get(0)
            border3Points.add(LatLng(lat, lng))
        }
        val border2Options = PolylineOptions()
            .width(5)
            .color(ContextCompat.getColor(MyAppliction.appContext, R.color.black))
            .points(border2Points)
        baiduMap?.addOverlay(border2Options)
        val border3Options = PolylineOptions()
            .width(5)
            .color(Color.parseColor("#ff0000"))
            .points(border3Points)
        baiduMap?.addOverlay(border3Options)
        val districtJson = UiUtils.readAsset(activity, "itemcity")
        if (districtJson.equals("")) {
            return
        }
        val districtBorders = JSONObject(districtJson)
        val districtKeys = districtBorders.keys()
        while (districtKeys.hasNext()) {
            val pointsArray = districtBorders.getJSONArray(districtKeys.next())
            val districtPoints = ArrayList<LatLng>()
            for (index in 0..pointsArray.length() - 1) {
                val point = pointsArray.getJSONArray(index)
                val lat = point.getDouble(1)
                val lng = point.getDouble(0)
                districtPoints.add(LatLng(lat, lng))
            }
            val districtOption = PolylineOptions()
                .width(5)
                .color(ContextCompat.getColor(MyAppliction.appContext, R.color.black))
                .points(districtPoints)
            baiduMap?.addOverlay(districtOption)
        }
    }

    /**
     * Formats epoch milliseconds with formatStart, so the seconds always come out as 00.
     */
    fun formatTime(time: Long): String {
        val timeDate = Date(time)
        val formatted = formatStart.format(timeDate)
        return formatted
    }

    // adds one warning line per 10 mm step the rainfall exceeds, starting at the given threshold
    fun addExceedWarnings(exceedStrList: HashMap<String, MutableList<String>>, info: siteRainModel, threshold: Int): Int {
        // Each call that passes adds one line and calls again with threshold + 10. The first
        // failing test returns 0, which is the only value ever returned. Example: 35.2 mm starting
        // from 10 adds lines for 10, 20 and 30 and stops at 40. A threshold of 0 adds nothing.
        if (threshold != 0 && info.sumYl.toDouble().compareTo(threshold) == 1) {
            // The key is addr followed by name, the same form exceedSiteMap uses. The station code
            // must be in siteNameMap, or the !! throws.
            if (exceedStrList[siteAddrMap[info.site] + siteNameMap[info.site]!!] == null) {
                val warningList = ArrayList<String>()
                warningList.add(
                    siteAddrMap[info.site] + siteNameMap[info.site]!! +
                            " 单小时雨强超过" + threshold + "mm预警值"
                )
                exceedStrList[siteAddrMap[info.site] + siteNameMap[info.site]!!] = warningList
            } else {
                exceedStrList[siteAddrMap[info.site] + siteNameMap[info.site]!!]?.add(
                    siteAddrMap[info.site] + siteNameMap[info.site] +
                            "单小时雨强超过" + threshold + "mm预警值"
                )
            }
            return addExceedWarnings(exceedStrList, info, threshold + 10)
        }
        return 0
    }

    /**
     * Hides layoutWarning and fills the horizontal warning strip. The strip is hidden on an error,
     * on e below 1 or on an empty list. It runs at start-up, on every visibility change and at the
     * start of each loadSiteList.
     */
    fun getWarningNuber() {
        val rainStatService = RetrofitClient.getRetrofit().create(WeatherService::class.java)
        layoutWarning?.visibility = View.GONE
        rainStatService.getWeatherWarning()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onNext(str: ResponseBody?) {
                    val rawData = String(str!!.bytes(), Charsets.UTF_8)
                    if ("" != rawData && "{}" != rawData) {
                        if ("ERROR_TOKEN_INVALID" == rawData) {
                            LoginSession.clearLogin()
                            val intent = Intent(activity, LoginActivity::class.java)
                            startActivity(intent)
                            return
                        }
                        if ("ERROR_TOKEN_REFRESH" == rawData) {
                            refreshToken()
                            return
                        }
                        val warningModel = Gson().fromJson(rawData, WeatherWarningModel::class.java)
                        if (warningModel != null && warningModel.e >= 1) {
                            if (warningModel.o != null && warningModel.o.size >= 1) {
                                recyclerWarnings?.visibility = View.VISIBLE
                                val weatherAdapter = SiteFragmentAdapter.AllWarningAdapter(warningModel.o)
                                val layoutManager = LinearLayoutManager(activity)
                                layoutManager.orientation = LinearLayoutManager.HORIZONTAL
                                recyclerWarnings?.layoutManager = layoutManager
                                recyclerWarnings?.adapter = weatherAdapter
                                // Tapping a warning opens its details.
                                weatherAdapter.setOnItemClick(WarningInfoOpener(this@SiteFragment))
                                weatherAdapter.notifyDataSetChanged()
                            } else {
                                recyclerWarnings?.visibility = View.GONE
                            }
                        } else {
                            recyclerWarnings?.visibility = View.GONE
                        }
                    }
                }

                override fun onComplete() {}

                override fun onError(e: Throwable?) {
                    recyclerWarnings?.visibility = View.GONE
                }

                override fun onSubscribe(d: Disposable?) {}
            })
    }

    /**
     * Binds baiduMap from the MapView, so it must run after initView. Taps go to onMapClicked,
     * tilt and rotate gestures are off, and the camera starts at a fixed centre at zoom 11.5.
     */
    fun initMap() {
        val map = mapView?.map
        baiduMap = map
        map?.setMapType(3)
        baiduMap?.setOnMapClickListener(object : BaiduMap.OnMapClickListener {
            override fun onMapClick(lng: LatLng?) {
                onMapClicked(lng)
            }

            override fun onMapPoiClick(poi: MapPoi?) {
            }
        })
        val mapUiSettings = baiduMap?.uiSettings
        mapUiSettings?.setOverlookingGesturesEnabled(false)
        mapUiSettings?.setRotateGesturesEnabled(false)
        mapUiSettings?.setEnlargeCenterWithDoubleClickEnable(true)
        // hides the map's built-in logo and zoom controls
        val mapChildCount = mapView?.childCount!!
        for (i in 0..mapChildCount - 1) {
            val child = mapView?.getChildAt(i)
            if (child is ZoomControls || child is ImageView) {
                child?.visibility = View.INVISIBLE
            }
        }
        val zoomControl = mapView?.getChildAt(1)
        if (zoomControl != null && (zoomControl is ImageView || zoomControl is ZoomControls)) {
            zoomControl.visibility = View.INVISIBLE
        }
        mapView?.showScaleControl(false)
        mapView?.showZoomControls(false)
        val mapCenterLatLng = LatLng(39.866334, 116.728091)
        val mapStatusUpdate = MapStatusUpdateFactory.newMapStatus(
            MapStatus.Builder().target(mapCenterLatLng).zoom(11.5f).build()
        )
        baiduMap?.setMapStatus(mapStatusUpdate)
    }

    fun hideMarkerPanels() {
        layoutRainMode?.visibility = View.GONE
        layoutPicker?.visibility = View.GONE
        baiduMap?.hideInfoWindow()
    }

    /**
     * Flags the first bean of each run of equal addr with setFirstAddr("1"); addrs A, A, B, C, C
     * flag positions 0, 2 and 3. It then shows the list in recyclerPopup. This gives one flag per
     * addr only when equal addrs are adjacent, which buttonCardClick(1) arranges.
     */
    fun initAllSiteMsg(newSiteList: MutableList<SiteListModel.OBean>) {
        var currentAddr = ""
        for (site in newSiteList) {
            if (!currentAddr.equals("") && currentAddr.equals(site.addr)) {
                continue
            }
            currentAddr = site.addr
            site.setFirstAddr("1")
        }
        val rainAdapter = SiteFragmentAdapter.AllSiteRecAdapter(newSiteList)
        val layoutManager = LinearLayoutManager(activity)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerPopup?.layoutManager = layoutManager
        recyclerPopup?.adapter = rainAdapter
        // A tap closes the drawer, centres the map on the station at zoom 12.5 and opens an info
        // window with its town, name, type and current sum, or "-(mm)" when it has none. The
        // detail link finds the bean through siteBeanById, so it depends on refreshMarkers having
        // run for this station.
        rainAdapter.setOnItemClick {
            drawerLayout?.closeDrawer(Gravity.LEFT)
            val latLngSite = LatLng(it.lat.toDouble(), it.lon.toDouble())
            val mapStatusUpdate = MapStatusUpdateFactory.newMapStatus(
                MapStatus.Builder().target(latLngSite).zoom(12.5f).build()
            )
            baiduMap?.setMapStatus(mapStatusUpdate)
            val markerLayout = LayoutInflater.from(activity).inflate(R.layout.info_window_site, null, false)
            val addrLabel = markerLayout.findViewById<TextView>(R.id.address)
            val siteNameLabel = markerLayout.findViewById<TextView>(R.id.infoSiteName)
            val rainValLabel = markerLayout.findViewById<TextView>(R.id.infoRain)
            val closeIcon = markerLayout.findViewById<ImageView>(R.id.infoClose)
            val detailLabel = markerLayout.findViewById<TextView>(R.id.infoDetail)
            val date = it
            detailLabel.setOnClickListener { view ->
                baiduMap?.hideInfoWindow()
                val siteId = date.id.toString()
                val site = siteBeanById[siteId]
                val rainDialog = RainDialogFragment()
                rainDialog.site = site
                val siteDate = siteRainModelMap[site?.site]
                if (siteDate != null) {
                    rainDialog.filter = siteDate.sumYl ?: ""
                }
                if (!rainDialog.isAdded) {
                    rainDialog.show(activity!!.supportFragmentManager, "siteInfo")
                }
            }
            closeIcon.setOnClickListener { view ->
                baiduMap?.hideInfoWindow()
            }
            addrLabel.text = it.addr
            if (it.serverType == 0) {
                siteNameLabel.text = it.siteName + "(气象站)"
            } else if (it.serverType == 1) {
                siteNameLabel.text = it.siteName + "(水文站)"
            } else if (it.serverType == 2) {
                siteNameLabel.text = it.siteName + "(排水中心站)"
            }
            if (siteRainModelMap[it.site]?.sumYl == null) {
                rainValLabel.text = "-(mm)"
            } else {
                rainValLabel.text = UiUtils.roundNumber(siteRainModelMap[it.site]?.sumYl.toString(), 1).toString() + "(mm)"
            }
            // The -20 is the info window's vertical pixel offset from the station point.
            infoWindow = InfoWindow(markerLayout, latLngSite, -20)
            baiduMap?.showInfoWindow(infoWindow)
        }
        rainAdapter.notifyDataSetChanged()
    }

    /**
     * Wires the statistics card and the data-time text. The text opens the same date picker as the
     * date card.
     */
    fun initClick() {
        cardCount?.setOnClickListener {
            cardCount?.setCardBackgroundColor(ContextCompat.getColor(MyAppliction.appContext, R.color.tab_active))
            textCount?.setTextColor(ContextCompat.getColor(MyAppliction.appContext, com.just.agentweb.R.color.white))
            iconCount?.setImageResource(R.drawable.ic_baseline_view_comfortable_24_white)
            // The dialog gets the figures from the last loadRainByStation. Both averages divide
            // doubles, so with no counted stations they come out as NaN instead of throwing.
            val dialog = SiteCountNewDialog()
            dialog.setCountOver01(countRainOver01)
            dialog.setCountOver10(countRainOver10)
            dialog.setCountOver25(countRainOver25)
            dialog.setCountOver50(countRainOver50)
            dialog.setCountOver100(countRainOver100)
            dialog.setCountOver250(countRainOver250)
            dialog.setMaxRainfall(maxRainfall)
            dialog.setMaxSite(maxRainSite)
            dialog.setStartTime(strongStartTime)
            dialog.setEndTime(strongNowTime)
            dialog.setSiteMap(siteBeanMap)
            dialog.setSpecialAverage(specialRainSum / specialSiteCount)
            dialog.setSpecialSum(specialRainSum)
            dialog.setAverageRainfall(totalRainfall / rainCount)
            dialog.setSpecialMaxSite(specialMaxSite)
            dialog.setSpecialMaxRainfall(specialMaxRainfall)
            dialog.setSiteCodes(siteCodes)
            // On dismiss, the card returns to its white, unselected look.
            dialog.setOnDismiss {
                cardCount?.setCardBackgroundColor(ContextCompat.getColor(MyAppliction.appContext, R.color.white))
                textCount?.setTextColor(ContextCompat.getColor(MyAppliction.appContext, R.color.black))
                iconCount?.setImageResource(R.drawable.ic_baseline_view_comfortable_24)
            }
            dialog.show(activity!!.supportFragmentManager, "siteCountDialog")
        }

        textDataTime?.setOnClickListener { openDatePicker() }
    }

    /**
     * Called by every picker. The first nonzero time becomes the start and opens the matching end
     * picker; the hour-precision one gets the start as its minimum. The second time becomes the
     * end. The window is then applied, both rain loads run through updateTimeRangeText, the legend
     * returns to its default labels and the tab highlight is cleared. A zero time only restores
     * the date card. Exceptions are swallowed.
     */
    override fun onTimeSelected(timePickerView: DateTimePickerDialog?, millseconds: Long) {
        try {
            if (0L != millseconds) {
                val formattedTime = formatTime(millseconds)
                if (pickedStartTime.equals("")) {
                    pickedStartTime = formattedTime
                    if (isYearMonthDayPicker) {
                        pickerEndYmd?.setMinMillis(millseconds)
                        pickerEndYmd?.build()?.show(activity!!.supportFragmentManager, "endyear_month_day")
                    } else {
                        if (!pickerEndAll?.isAdded!!) {
                            pickerEndAll?.show(activity!!.supportFragmentManager, "endAll")
                        }
                    }
                } else if (pickedEndTime.equals("")) {
                    pickedEndTime = formattedTime
                }
                // Example: picking 08:00 and then 11:00 sets strongStartTime to "…08:00:00" and
                // strongNowTime to "…11:00:00", then clears both picks for the next round.
                // rainHourRange keeps its last tab value.
                if (!pickedStartTime.equals("") && !pickedEndTime.equals("")) {
                    cardDateRange?.setCardBackgroundColor(ContextCompat.getColor(MyAppliction.appContext, R.color.white))
                    iconDateRange?.setImageResource(R.drawable.ic_baseline_date_range_24)
                    textDateRange?.setTextColor(ContextCompat.getColor(MyAppliction.appContext, R.color.black))
                    strongStartTime = pickedStartTime
                    strongNowTime = pickedEndTime
                    updateTimeRangeText()
                    setDefaultThresholds()
                    pickedStartTime = ""
                    pickedEndTime = ""
                    clearTabHighlights()
                }
            } else {
                cardDateRange?.setCardBackgroundColor(ContextCompat.getColor(MyAppliction.appContext, R.color.white))
                iconDateRange?.setImageResource(R.drawable.ic_baseline_date_range_24)
                textDateRange?.setTextColor(ContextCompat.getColor(MyAppliction.appContext, R.color.black))
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Builds the hourly timeline from buildHourList reversed into oldest-first order, so the last
     * item is one hour ago. That item becomes the start, the view scrolls to it and both rain
     * loads run. Tapping an item moves only the start; the end stays at the time the list was
     * built.
     */
    fun initStrongRV() {
        val hourList = buildHourList()
        if (hourList.size >= 1) {
            Collections.reverse(hourList)
            val searchAdapter = SiteFragmentAdapter.SearchRecAdapter(hourList)
            val layoutManager = LinearLayoutManager(activity)
            layoutManager.orientation = LinearLayoutManager.HORIZONTAL
            recyclerTimeline?.layoutManager = layoutManager
            recyclerTimeline?.adapter = searchAdapter
            searchAdapter.setOnItemClick {
                strongStartTime = it
                updateTimeRangeText()
            }
            strongStartTime = hourList[hourList.size - 1]
            updateTimeRangeText()
            searchAdapter.notifyDataSetChanged()
            recyclerTimeline?.scrollToPosition(hourList.size - 1)
        }
    }

    /**
     * Creates four pickers: start and end at hour precision (YEAR_MONTH_DAY_HOUR) and at minute
     * precision (ALL). The maximum and current time are captured at this call, so a picker cannot
     * go past that moment until initPickers runs again.
     */
    fun initPickers() {
        val startYmdBuilder = DateTimePickerDialog.Builder().setCallback(this).setCancelText("取消").setSureText("确定")
            .setTitleText("开始时间").setYearText("年").setMonthText("月").setDayText("日").setHourText("时")
            .setCyclic(false).setMaxMillis(System.currentTimeMillis())
            .setCurrentMillis(System.currentTimeMillis())
            .setThemeColor(ContextCompat.getColor(MyAppliction.appContext, R.color.time_tab_select))
        val type = Type.YEAR_MONTH_DAY_HOUR
        pickerStartYmd = startYmdBuilder.setType(type)
            .setNormalTextColor(ContextCompat.getColor(MyAppliction.appContext, R.color.contentColor))
            .setSelectedTextColor(ContextCompat.getColor(MyAppliction.appContext, R.color.colorTheme))
            .setTextSize(12)
        pickerEndYmd = DateTimePickerDialog.Builder().setCallback(this).setCancelText("取消").setSureText("确定")
            .setTitleText("结束时间").setYearText("年").setMonthText("月").setDayText("日").setHourText("时")
            .setCyclic(false).setMaxMillis(System.currentTimeMillis())
            .setCurrentMillis(System.currentTimeMillis())
            .setThemeColor(ContextCompat.getColor(MyAppliction.appContext, R.color.time_tab_select)).setType(type)
            .setNormalTextColor(ContextCompat.getColor(MyAppliction.appContext, R.color.contentColor))
            .setSelectedTextColor(ContextCompat.getColor(MyAppliction.appContext, R.color.colorTheme))
            .setTextSize(12).setCallback(this)
        val startAllBuilder = DateTimePickerDialog.Builder().setCallback(this).setCancelText("取消").setSureText("确定")
            .setTitleText("开始时间").setYearText("年").setMonthText("月").setDayText("日").setHourText("时")
            .setMinuteText("分").setCyclic(false).setMaxMillis(System.currentTimeMillis())
            .setCurrentMillis(System.currentTimeMillis())
            .setThemeColor(ContextCompat.getColor(MyAppliction.appContext, R.color.pickerThemeColor))
        val typeAll = Type.ALL
        pickerStartAll = startAllBuilder.setType(typeAll)
            .setNormalTextColor(ContextCompat.getColor(MyAppliction.appContext, R.color.contentColor))
            .setSelectedTextColor(ContextCompat.getColor(MyAppliction.appContext, R.color.colorTheme))
            .setTextSize(12).build()
        pickerEndAll = DateTimePickerDialog.Builder().setCallback(this).setCancelText("取消").setSureText("确定")
            .setTitleText("结束时间").setYearText("年").setMonthText("月").setDayText("日").setHourText("时")
            .setMinuteText("分").setCyclic(false).setMaxMillis(System.currentTimeMillis())
            .setCurrentMillis(System.currentTimeMillis())
            .setThemeColor(ContextCompat.getColor(MyAppliction.appContext, R.color.pickerThemeColor)).setType(typeAll)
            .setNormalTextColor(ContextCompat.getColor(MyAppliction.appContext, R.color.contentColor))
            .setSelectedTextColor(ContextCompat.getColor(MyAppliction.appContext, R.color.colorTheme))
            .setTextSize(12).build()
    }

    /**
     * Turns on the CHANGING transition type, so children of mapContainer animate when their layout
     * changes.
     */
    fun setupLayoutTransition() {
        val transition = LayoutTransition()
        val group = mapContainer as ViewGroup
        transition.enableTransitionType(LayoutTransition.CHANGING)
        group.layoutTransition = transition
    }

    /**
     * Binds every view from the inflated layout and attaches most click handlers. onCreateView
     * calls it before any other setup, because all later steps use these fields.
     */
    fun initView(v: View) {
        checkRefresh = v.findViewById(R.id.checkRefresh)
        cardRefresh = v.findViewById(R.id.cardRefresh)
        iconRefresh = v.findViewById(R.id.iconRefresh)
        iconLegend = v.findViewById(R.id.iconLegend)
        iconMap = v.findViewById(R.id.iconMap)
        iconCount = v.findViewById(R.id.iconCount)
        iconSwitch = v.findViewById(R.id.iconSwitch)
        iconDateRange = v.findViewById(R.id.iconDateRange)
        layoutLegend = v.findViewById(R.id.layoutLegend)
        imageSnapshot = v.findViewById(R.id.imageSnapshot)
        recyclerPopup = v.findViewById(R.id.recyclerPopup)
        cardAllSites = v.findViewById(R.id.cardAllSites)
        cardOverThreshold = v.findViewById(R.id.cardOverThreshold)
        cardRainStrong = v.findViewById(R.id.cardRainStrong)
        cardRealWarning = v.findViewById(R.id.cardRealWarning)
        textAllSites = v.findViewById(R.id.textAllSites)
        textOverThreshold = v.findViewById(R.id.textOverThreshold)
        textRainWarning = v.findViewById(R.id.textRainWarning)
        textRealWarning = v.findViewById(R.id.textRealWarning)
        textCount = v.findViewById(R.id.textCount)
        textSwitch = v.findViewById(R.id.textSwitch)
        textRainHour1 = v.findViewById(R.id.textRainHour1)
        textRainHour3 = v.findViewById(R.id.textRainHour3)
        textRainHour6 = v.findViewById(R.id.textRainHour6)
        textRainHour12 = v.findViewById(R.id.textRainHour12)
        textThreshold01 = v.findViewById(R.id.textThreshold01)
        textThreshold10 = v.findViewById(R.id.textThreshold10)
        textThreshold25 = v.findViewById(R.id.textThreshold25)
        textThreshold50 = v.findViewById(R.id.textThreshold50)
        textThreshold100 = v.findViewById(R.id.textThreshold100)
        textThreshold250 = v.findViewById(R.id.textThreshold250)
        recyclerWarnings = v.findViewById(R.id.recyclerWarnings)
        layoutWarning = v.findViewById(R.id.layoutWarning)
        textWarning = v.findViewById(R.id.textWarning)
        layoutMarkerInfo = v.findViewById(R.id.layoutMarkerInfo)
        val closeView: ImageView? = v.findViewById(R.id.iconClose)
        iconClose = closeView
        // Either the close icon or a tap anywhere on the panel hides the point panel.
        closeView?.setOnClickListener { layoutMarkerInfo?.visibility = View.GONE }
        layoutMarkerInfo?.setOnClickListener { it.visibility = View.GONE }
        // Each summary card fills the drawer list first and then opens the drawer.
        cardAllSites?.setOnClickListener {
            buttonCardClick(1)
            drawerLayout?.openDrawer(Gravity.LEFT)
        }
        cardOverThreshold?.setOnClickListener {
            buttonCardClick(2)
            drawerLayout?.openDrawer(Gravity.LEFT)
        }
        cardRainStrong?.setOnClickListener {
            buttonCardClick(3)
            drawerLayout?.openDrawer(Gravity.LEFT)
        }
        cardRealWarning?.setOnClickListener {
            buttonCardClick(4)
            drawerLayout?.openDrawer(Gravity.LEFT)
        }
        cardSwitch = v.findViewById(R.id.cardSwitch)
        recyclerTimeline = v.findViewById(R.id.recyclerTimeline)
        cardLegend = v.findViewById(R.id.cardLegend)
        textLegend = v.findViewById(R.id.textLegend)
        textDataTime = v.findViewById(R.id.textDataTime)
        iconMapType = v.findViewById(R.id.iconMapType)
        cardSatellite = v.findViewById(R.id.cardSatellite)
        cardMapType = v.findViewById(R.id.cardMapType)
        textRainMode = v.findViewById(R.id.textRainMode)
        textDateRange = v.findViewById(R.id.textDateRange)
        layoutRainMode = v.findViewById(R.id.layoutRainMode)
        cardAccumulated = v.findViewById(R.id.cardAccumulated)
        cardHourly = v.findViewById(R.id.cardHourly)
        cardRainMode = v.findViewById(R.id.cardRainMode)
        layoutTimeTabs = v.findViewById(R.id.layoutTimeTabs)
        viewStatusBar = v.findViewById(com.gyf.barlibrary.R.id.top)
        drawerLayout = v.findViewById(R.id.drawerLayout)
        layoutYearMonthDay = v.findViewById(R.id.layoutYearMonthDay)
        layoutAllTime = v.findViewById(R.id.layoutAllTime)
        layoutPicker = v.findViewById(R.id.layoutPicker)
        cardDateRange = v.findViewById(R.id.cardDateRange)
        mapView = v.findViewById(R.id.mapView)
        textCityTitle = v.findViewById(R.id.textCityTitle)
        cardCount = v.findViewById(R.id.cardCount)
        cardTab1h = v.findViewById(R.id.cardTab1h)
        cardTab3h = v.findViewById(R.id.cardTab3h)
        cardTab6h = v.findViewById(R.id.cardTab6h)
        cardTab12h = v.findViewById(R.id.cardTab12h)
        cardTab24h = v.findViewById(R.id.cardTab24h)
        textTab1h = v.findViewById(R.id.textTab1h)
        textTab3h = v.findViewById(R.id.textTab3h)
        textTab6h = v.findViewById(R.id.textTab6h)
        textTab12h = v.findViewById(R.id.textTab12h)
        textTab24h = v.findViewById(R.id.textTab24h)
        // All five tabs share selectTimeRange, which tells them apart by view id.
        cardTab1h?.setOnClickListener { selectTimeRange(it) }
        cardTab3h?.setOnClickListener { selectTimeRange(it) }
        cardTab6h?.setOnClickListener { selectTimeRange(it) }
        cardTab12h?.setOnClickListener { selectTimeRange(it) }
        cardTab24h?.setOnClickListener { selectTimeRange(it) }
        mapContainer = v.findViewById(R.id.mapContainer)
        layoutYearMonthDay = v.findViewById(R.id.layoutYearMonthDay)
        layoutAllTime = v.findViewById(R.id.layoutAllTime)
        // These two entry points show the pickers without calling initPickers first, so the
        // pickers keep the limits from their last build.
        layoutYearMonthDay?.setOnClickListener {
            pickedStartTime = ""
            pickedEndTime = ""
            isYearMonthDayPicker = true
            pickerStartYmd?.build()?.show(activity!!.supportFragmentManager, "year_month_day")
            layoutPicker?.visibility = View.GONE
        }
        layoutAllTime?.setOnClickListener {
            pickedStartTime = ""
            pickedEndTime = ""
            isYearMonthDayPicker = false
            pickerStartAll?.show(activity!!.supportFragmentManager, "all")
            layoutPicker?.visibility = View.GONE
        }
        cardDateRange?.setOnClickListener { openDatePicker() }
        // Switches to 24 h and reloads, without the isLoading check that selectDefaultRange uses.
        cardRefresh?.setOnClickListener {
            clearTabHighlights()
            // The pivot is relative to the icon itself, so it spins about its own centre.
            // repeatCount 1 plays the 1000 ms turn twice.
            val animation = RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
            animation.fillAfter = true
            animation.duration = 1000L
            animation.repeatCount = 1
            animation.interpolator = LinearInterpolator()
            iconRefresh?.startAnimation(animation)
            cardTab24h?.setCardBackgroundColor(ContextCompat.getColor(MyAppliction.appContext, R.color.time_tab_select))
            textTab24h?.setTextColor(ContextCompat.getColor(MyAppliction.appContext, com.just.agentweb.R.color.white))
            rainHourRange = "24"
            updateThresholdsByTab()
            loadSiteList()
        }
        // Toggles the panel that offers accumulated or hourly rain, and switches the card between
        // its active and white look.
        cardRainMode?.setOnClickListener {
            if (layoutRainMode?.visibility == View.GONE) {
                layoutRainMode?.visibility = View.VISIBLE
                cardRainMode?.setCardBackgroundColor(ContextCompat.getColor(MyAppliction.appContext, R.color.card_active))
                textRainMode?.setTextColor(ContextCompat.getColor(MyAppliction.appContext, com.just.agentweb.R.color.white))
            } else {
                layoutRainMode?.visibility = View.GONE
                cardRainMode?.setCardBackgroundColor(ContextCompat.getColor(MyAppliction.appContext, R.color.white))
                textRainMode?.setTextColor(ContextCompat.getColor(MyAppliction.appContext, R.color.black))
            }
        }
        // cycles the map type 3 -> 2 -> 1 -> 3
        cardMapType?.setOnClickListener {
            // Only the step away from type 3 turns the data-time text white; the other steps leave
            // its colour unchanged.
            if (baiduMap?.mapType == 3) {
                textDataTime?.setTextColor(ContextCompat.getColor(MyAppliction.appContext, com.just.agentweb.R.color.white))
                baiduMap?.setMapType(2)
            } else if (baiduMap?.mapType == 2) {
                baiduMap?.setMapType(1)
            } else if (baiduMap?.mapType == 1) {
                baiduMap?.setMapType(3)
            }
        }
        // Sets type 3 directly, the same type that initMap starts with.
        cardSatellite?.setOnClickListener { baiduMap?.setMapType(3) }
        // Shows or hides the legend panel and swaps the card's icon and colours to match.
        cardLegend?.setOnClickListener {
            if (layoutLegend?.visibility == View.GONE) {
                layoutLegend?.visibility = View.VISIBLE
                iconLegend?.setImageResource(R.drawable.ic_baseline_legend_toggle_24_white)
                cardLegend?.setCardBackgroundColor(ContextCompat.getColor(MyAppliction.appContext, R.color.card_active))
                textLegend?.setTextColor(ContextCompat.getColor(MyAppliction.appContext, com.just.agentweb.R.color.white))
            } else {
                iconLegend?.setImageResource(R.drawable.ic_baseline_legend_toggle_24)
                layoutLegend?.visibility = View.GONE
                cardLegend?.setCardBackgroundColor(ContextCompat.getColor(MyAppliction.appContext, R.color.time_tab_normal))
                textLegend?.setTextColor(ContextCompat.getColor(MyAppliction.appContext, R.color.black))
            }
            when (rainHourRange) {
                "1" -> {}
                "3" -> {}
                "6" -> {}
                "12" -> {}
                "24" -> {}
            }
        }
        // Hourly mode: hides the range tabs, shows the timeline and loads the hour that ends at
        // the moment the list is built.
        cardHourly?.setOnClickListener {
            layoutRainMode?.visibility = View.GONE
            cardRainMode?.setCardBackgroundColor(ContextCompat.getColor(MyAppliction.appContext, R.color.white))
            textRainMode?.setTextColor(ContextCompat.getColor(MyAppliction.appContext, R.color.black))
            layoutTimeTabs?.visibility = View.GONE
            recyclerTimeline?.visibility = View.VISIBLE
            initStrongRV()
        }
        // Accumulated mode: shows the range tabs again and selects 1 h, which reloads.
        cardAccumulated?.setOnClickListener {
            layoutRainMode?.visibility = View.GONE
            cardRainMode?.setCardBackgroundColor(ContextCompat.getColor(MyAppliction.appContext, R.color.white))
            textRainMode?.setTextColor(ContextCompat.getColor(MyAppliction.appContext, R.color.black))
            layoutTimeTabs?.visibility = View.VISIBLE
            recyclerTimeline?.visibility = View.GONE
            selectTimeRange(cardTab1h!!)
        }
        // Loads the dialog's seven checkboxes from the current flags and attaches
        // SwitchStateHandler and InitViewTabHandler with this fragment. The dialog is not
        // cancelable and is shown only when not already added, because the one instance is reused.
        cardSwitch?.setOnClickListener {
            try {
                previousShowDrainage = showDrainageStations
                switchDialog.setItemClickListener(SwitchStateHandler(this))
                cardSwitch?.setCardBackgroundColor(ContextCompat.getColor(MyAppliction.appContext, R.color.card_active))
                textSwitch?.setTextColor(ContextCompat.getColor(MyAppliction.appContext, com.just.agentweb.R.color.white))
                iconSwitch?.setImageResource(R.drawable.ic_baseline_my_library_books_24_white)
                switchDialog.setCanalClickListener(InitViewTabHandler(this))
                switchDialog.setCancelable(false)
                switchDialog.setFourthChecked(showIcon)
                switchDialog.setThirdChecked(showSiteName)
                switchDialog.setFifthChecked(showRainAmount)
                switchDialog.setSecondChecked(showWaterStations)
                switchDialog.setFirstChecked(showWeatherStations)
                switchDialog.setSixthChecked(showRainImage)
                switchDialog.setSeventhChecked(showDrainageStations)
                if (!switchDialog.isAdded) {
                    switchDialog.show(activity!!.supportFragmentManager, "switchDilog")
                }
            } catch (e: Exception) {
            }
        }
        // Stores the auto-refresh choice as "true" or "false" and applies it at once through
        // refreshFirstCard.
        checkRefresh?.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                SharedStore.putString(activity, "USERTABLE", "REFRESHDATA", "true")
            } else {
                SharedStore.putString(activity, "USERTABLE", "REFRESHDATA", "false")
            }
            refreshFirstCard()
        }
        // The listener is attached before this restore, so a stored "true" checks the box, fires
        // the listener and starts the timer at creation. A stored "false" on an unchecked box
        // fires nothing.
        val refreshState = SharedStore.getString(activity, "USERTABLE", "REFRESHDATA")
        if (refreshState != null && "" != refreshState) {
            if (refreshState.equals("true")) {
                checkRefresh?.isChecked = true
            } else {
                checkRefresh?.isChecked = false
            }
        }
    }

    /**
     * Order matters here: the views are bound first and then the map, so later steps find mapView
     * and baiduMap set. selectDefaultRange starts the first 24 h load. getWarningNuber runs here
     * and also inside loadSiteList.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_site, container, false)
        initView(v)
        initMap()
        setupLayoutTransition()
        initClick()
        initPickers()
        drawCityBorder()
        selectDefaultRange()
        loadRainWarnings()
        getWarningNuber()
        return v
    }

    /**
     * The MapView lifecycle is forwarded from the fragment so the map pauses, resumes and releases
     * together with it; the auto-refresh timer ends with it too.
     */
    override fun onDestroy() {
        super.onDestroy()
        mapView?.onDestroy()
        disposables.clear()
    }

    override fun onPause() {
        super.onPause()
        mapView?.onPause()
    }

    /**
     * Besides resuming the map, this restores the live map after captureChart swapped in the
     * snapshot image. refreshToken also calls it.
     */
    override fun onResume() {
        super.onResume()
        mapView?.onResume()
        imageSnapshot?.visibility = View.GONE
        mapView?.visibility = View.VISIBLE
    }

    /**
     * Runs getWarningNuber on every change, including when the fragment is hidden. Becoming
     * visible reloads the 24 h range, except the first time, which only clears firstResume.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        visibleToUser = isVisibleToUser
        getWarningNuber()
        if (isVisibleToUser) {
            if (!firstResume) {
                selectDefaultRange()
            }
            if (firstResume) {
                firstResume = false
            }
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
    }

    /**
     * Fetches the live warnings once at creation. On e == 1 it stores the model and shows its list
     * size on the live-warning card. Errors are only logged.
     */
    fun loadRainWarnings() {
        RetrofitClient.getRetrofit().create(WeatherService::class.java)
            .getRainWarnings("50", "1")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onNext(str: ResponseBody?) {
                    val rawData = String(str!!.bytes(), Charsets.UTF_8)
                    if ("" != rawData && "{}" != rawData) {
                        if ("ERROR_TOKEN_INVALID" == rawData) {
                            LoginSession.clearLogin()
                            val intent = Intent(activity, LoginActivity::class.java)
                            startActivity(intent)
                            return
                        }
                        if ("ERROR_TOKEN_REFRESH" == rawData) {
                            refreshToken()
                            return
                        }
                        val warningModel = Gson().fromJson(rawData, RainWarningModel::class.java)
                        if (warningModel != null && warningModel.e == 1) {
                            rainWarningValue = warningModel
                            textRealWarning?.text = "实况告警(" + rainWarningValue?.o!!.list.size + ")"
                        }
                    }
                }

                override fun onComplete() {}

                override fun onError(e: Throwable?) {
                    Log.e("siteLog", "实况告警 e:" + e?.message)
                }

                override fun onSubscribe(d: Disposable?) {}
            })
    }

    /**
     * Shows the window as "MM月dd日 HH:mm" and reloads both the rain image and the station rain for
     * it, each from UiUtils.getFiveTime of the same two times.
     */
    fun updateTimeRangeText() {
        val startDate = UiUtils.convertTime(strongStartTime, "yyyy-MM-dd HH:mm:ss", "MM月dd日 HH:mm")
        val endDate = UiUtils.convertTime(strongNowTime, "yyyy-MM-dd HH:mm:ss", "MM月dd日 HH:mm")
        textDataTime?.text = "数据时间:" + startDate + "至" + endDate
        val startFiveTime = UiUtils.getFiveTime(strongStartTime)
        val endFiveTime = UiUtils.getFiveTime(strongNowTime)
        loadStationRain(startFiveTime, endFiveTime, siteCodes)
        val rainStartTime = UiUtils.getFiveTime(strongStartTime)
        val rainEndTime = UiUtils.getFiveTime(strongNowTime)
        loadRainByStation(rainStartTime, rainEndTime)
    }

    /**
     * Restores the legend labels to the same fixed cut-offs that loadRainByStation counts with.
     */
    fun setDefaultThresholds() {
        textThreshold01?.text = "0.1"
        textThreshold10?.text = "10"
        textThreshold25?.text = "25"
        textThreshold50?.text = "50"
        textThreshold100?.text = "100"
        textThreshold250?.text = "250"
    }

    /**
     * Sets the legend labels for each window length. Shorter windows show smaller values, and 12 h
     * and 24 h share the default set. Only the labels change; the counts in loadRainByStation keep
     * their fixed cut-offs. An unknown range leaves the labels as they are.
     */
    fun updateThresholdsByTab() {
        when (rainHourRange) {
            "1" -> {
                textThreshold250?.text = "50"
                textThreshold100?.text = "40"
                textThreshold50?.text = "15"
                textThreshold25?.text = "7"
                textThreshold10?.text = "1.6"
                textThreshold01?.text = "0.1"
            }
            "3" -> {
                textThreshold250?.text = "70"
                textThreshold100?.text = "50"
                textThreshold50?.text = "20"
                textThreshold25?.text = "10"
                textThreshold10?.text = "3"
                textThreshold01?.text = "0.1"
            }
            "6" -> {
                textThreshold250?.text = "120"
                textThreshold100?.text = "60"
                textThreshold50?.text = "20"
                textThreshold25?.text = "13"
                textThreshold10?.text = "4"
                textThreshold01?.text = "0.1"
            }
            "12", "24" -> {
                textThreshold250?.text = "250"
                textThreshold100?.text = "100"
                textThreshold50?.text = "50"
                textThreshold25?.text = "25"
                textThreshold10?.text = "10"
                textThreshold01?.text = "0.1"
            }
        }
    }
}
