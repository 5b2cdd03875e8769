/*
 * Robolectric tests of the site map on page 1 of MainActivity, whose expected values come from the
 * same stubs/server/data.json the test server serves. Each test signs in, agrees to privacy, opens
 * the second tab and waits until SiteFragment holds station rain and all work has settled.
 * Expected sums come from each station's rain string, hourly values counted back from baseHour(),
 * newest first, within the window the fragment itself asked for. Some tests swap in a
 * MockWebServer through hydro.server or a TestScheduler for computation, and restore them in
 * finally blocks.
 */
package com.example.dengxiaoqing.hydrologyweather

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.Marker
import com.baidu.mapapi.model.LatLng
import com.example.dengxiaoqing.hydrologyweather.Activity.ActivityWarningInfo
import com.example.dengxiaoqing.hydrologyweather.Activity.MainActivity
import com.example.dengxiaoqing.hydrologyweather.Fragment.SiteFragment
import com.example.dengxiaoqing.hydrologyweather.Model.WeatherWarningModel
import com.example.dengxiaoqing.hydrologyweather.MyApp.MyAppliction
import com.github.mikephil.charting.charts.BarChart
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.ixtanix.bixin.interfaces.RainDialogFragment
import com.ixtanix.bixin.interfaces.SharedStore
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Locale
import java.util.concurrent.TimeUnit

/** The site map (page 1 of MainActivity) against the server stand-in; expectations come from data.json. */
@RunWith(RobolectricTestRunner::class)
class SiteMapTest {
    @get:Rule val app = AppRule()

    /**
     * One hour in milliseconds, the step between consecutive values in a station's rain string.
     */
    private val hour = 3600000L
    /**
     * The path is relative to the working directory, so the tests must run where stubs/server
     * exists.
     */
    private val data = Gson().fromJson(File("stubs/server/data.json").readText(), JsonObject::class.java)
    private val stations = data["stations"].asJsonArray.map { it.asJsonObject }
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var site: SiteFragment

    @Before
    fun openSiteTab() {
        TestServer.hydro
        signIn()
        // With consent already stored, no privacy dialog covers the map.
        SharedStore.putString(MyAppliction.appContext, "select_city", "YINSI", "1")
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        activity.findViewById<View>(R.id.twoMenuLay).performClick()
        // single() fails unless exactly one SiteFragment is attached after the tab click.
        site = activity.supportFragmentManager.fragments.filterIsInstance<SiteFragment>().single()
        waitFor("station rain") { site.siteRainModelMap.isNotEmpty() }
        // Settling after the first rain arrives lets follow-up requests, such as the rain image,
        // finish, so each test starts from quiet.
        settle()
    }

    @Test
    fun mapDrawsAMarkerWithRainForEachShownStation() {
        // A station is shown when blank is "0" and serverType is not 2; marker titles are
        // "<id>-<site>", compared as sorted lists so their order does not matter.
        val shown = stations.filter { it["blank"].asString == "0" && it["serverType"].asInt != 2 }
        assertEquals(shown.map { it["id"].asString + "-" + it["site"].asString }.sorted(), markers().map { it.title }.sorted())
        val (start, end) = window()
        assertEquals(24 * hour, end - start)
        // Each shown station's sumYl must equal its one-decimal sum over the window, or be null
        // for a station without records.
        for (s in shown) assertEquals(sumYl(s, start, end), site.siteRainModelMap[code(s)]?.sumYl)
    }

    @Test
    fun markerTapOpensTheStationsDayChart() {
        val s = stations.single { code(it) == "A1053" }
        // dy of -2 taps two pixels above the point projected from the marker's position.
        tap(markers().single { it.title.endsWith("-A1053") }.position, -2f)
        // Advancing a second of looper time runs any delayed handling of the tap before the dialog
        // is looked up.
        idle(1000)
        val dialog = activity.supportFragmentManager.findFragmentByTag("siteInfo") as RainDialogFragment
        waitFor("hourly records") { dialog.rainValues.isNotEmpty() }
        val now = System.currentTimeMillis()
        val v = values(s)
        // Indices are reversed to list bars oldest first, keeping hours that start within the last
        // 24 hours: if baseHour() is half an hour before now, indices 23 down to 0 qualify and
        // index 24, 24.5 hours back, does not.
        val expected = v.indices.reversed().filter { baseHour() - it * hour in now - 24 * hour until now }.map { v[it].toFloat() }
        assertEquals("潞城(气象站)", dialog.requireView().findViewById<TextView>(R.id.site_name).text.toString())
        assertEquals(expected, dialog.requireView().findViewById<BarChart>(R.id.chart1).data.dataSets[0].values.map { it.y })
    }

    /** A null rainfall in the station rain: every marker is still drawn, and a tap on that station still opens its dialog. */
    @Test
    fun aNullRainfallKeepsTheMarkersAndTheDialog() {
        val shown = stations.filter { it["blank"].asString == "0" && it["serverType"].asInt != 2 }
        val other = MockWebServer()
        other.dispatcher = object : Dispatcher() {
            // Only siteRainfall gets a body, a single record whose sumYl is null; every other path
            // answers with an empty body.
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(
                if (request.path.startsWith("/rain/siteRainfall")) """[{"site":"A1053","sumYl":null,"yuJingStr":""}]""" else "")
        }
        other.start()
        val root = System.getProperty("hydro.server")
        System.setProperty("hydro.server", other.url("/").toString())
        try {
            // The window goes back into the request format, so the reload asks for the same
            // period.
            val (start, end) = window().toList().map { SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(it) }
            site.loadRainByStation(start, end)
            // Comparing key sets waits until the map holds only the station with the null
            // rainfall.
            waitFor("the null rainfall") { site.siteRainModelMap.keys == setOf("A1053") }
            // Every shown station still has a titled marker although only one record came back.
            assertEquals(shown.size, markers().count { it.title != null })
            tap(markers().single { it.title.endsWith("-A1053") }.position, -2f)
            idle(1000)
            assertNotNull(activity.supportFragmentManager.findFragmentByTag("siteInfo"))
            settle()
        } finally {
            System.setProperty("hydro.server", root)
            other.shutdown()
        }
    }

    @Test
    fun mapTapFillsThePointRainPanel() {
        val map = site.mapView!!
        // A tap at the map's centre is expected to add the one marker without a title, whose
        // position is the point the rain is asked for.
        touch(map.width / 2f, map.height / 2f)
        val point = markers().single { it.title == null }.position
        waitFor("point rain") { text(2131231260).matches(Regex(".*:[0-9].*")) }
        assertEquals(View.VISIBLE, activity.findViewById<View>(2131231062).visibility)
        // The nearest station, by squared latitude and longitude distance, among shown stations
        // that have records.
        val near = stations.filter { it["blank"].asString == "0" && it["serverType"].asInt != 2 && values(it).isNotEmpty() }
            .minByOrNull { Math.pow(it["lat"].asDouble - point.latitude, 2.0) + Math.pow(it["lon"].asDouble - point.longitude, 2.0) }!!
        val now = System.currentTimeMillis()
        val unit = activity.getString(2131624003)
        for ((h, id) in listOf(1 to 2131231260, 3 to 2131231261, 6 to 2131231262, 12 to 2131231259)) {
            // Each sum over the last h hours is rounded to one decimal with round(x * 10) / 10;
            // for example 1.26 gives round(12.6) = 13, then 1.3, printed with %.1f.
            val mm = Math.round(sum(near, now - h * hour, now)!! * 10) / 10.0
            assertEquals("最近" + h + "小时降水:" + String.format(Locale.ROOT, "%.1f", mm) + unit, text(id))
        }
    }

    @Test
    fun timeTabsSetTheRainWindow() {
        val shown = stations.filter { it["blank"].asString == "0" && it["serverType"].asInt != 2 }
        // The first tab id sets a one-hour window, and the text of view 2131231217 is expected to
        // read "50" after the click.
        select(2131230801)
        val (start, end) = window()
        assertEquals(hour, end - start)
        assertEquals("50", text(2131231217))
        for (s in shown) assertEquals(sumYl(s, start, end), site.siteRainModelMap[code(s)]?.sumYl)
        val rainy = shown.filter { values(it).isNotEmpty() }
        val oneHour = rainy.map { site.siteRainModelMap[code(it)]!!.sumYl.toDouble() }
        // Switching tabs widens the window: no rainy station's sum may drop, and their total must
        // grow.
        select(2131230797)
        assertEquals("250", text(2131231217))
        val day = rainy.map { site.siteRainModelMap[code(it)]!!.sumYl.toDouble() }
        for (i in rainy.indices) assertTrue(code(rainy[i]), day[i] >= oneHour[i])
        assertTrue(day.sum() > oneHour.sum())
    }

    /** The all-sites list: the row of a town without stations opens nothing, also where it reuses a station's row. */
    @Test
    fun allSitesPlaceholderRowOpensNothing() {
        val listed = stations.filter { it["blank"].asString == "0" }
        // Towns with no listed station each add one placeholder row, so the adapter counts listed
        // stations plus those towns.
        val empty = data["towns"].asJsonArray.map { it.asString }.filter { t -> listed.none { it["addr"].asString == t } }
        activity.findViewById<View>(2131230793).performClick()
        val list = activity.findViewById<RecyclerView>(2131231127)
        waitFor("all sites") { list.adapter?.itemCount == listed.size + empty.size }
        // Measuring and laying out the list at 1080 by 400 makes it bind rows, and the long scroll
        // brings the last row, a placeholder, into view.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 400)
        list.scrollBy(0, 100000)
        val last = list.getChildAt(list.childCount - 1)
        assertEquals("暂无站点", last.findViewById<TextView>(R.id.siteListTv).text.toString())
        last.findViewById<View>(R.id.siteListTv).performClick()
        last.findViewById<View>(R.id.ItemSiteLay).performClick()
        // Clicking either the text or the row of a placeholder must leave the map without an info
        // window.
        assertNull(site.infoWindow)
    }

    /** Auto-refresh reloads the rain every minute while the map lives, and no more once it is destroyed. */
    @Test
    fun autoRefreshStopsWithTheMap() {
        val clock = TestScheduler()
        // The computation scheduler is replaced before the box is checked, so the minute timer
        // moves only when the test advances the clock.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        try {
            activity.findViewById<CheckBox>(2131231072).isChecked = true
            // Reloads are detected by identity, since each one is expected to replace the map
            // object.
            var before = site.siteRainModelMap
            clock.advanceTimeBy(60, TimeUnit.SECONDS)
            waitFor("the minute's reload") { site.siteRainModelMap !== before }
            settle()
            controller.pause().stop().destroy()
            before = site.siteRainModelMap
            clock.advanceTimeBy(60, TimeUnit.SECONDS)
            settle()
            // After destroy, another minute must leave the same map instance in place.
            assertTrue("reloaded after destroy", before === site.siteRainModelMap)
        } finally {
            // A null handler restores the default computation scheduler for later tests.
            RxJavaPlugins.setComputationSchedulerHandler(null)
        }
    }

    @Test
    fun screenshotShareEndsInAShareChooser() {
        activity.findViewById<View>(R.id.shareSiteImg).performClick()
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        // The sheet's options are not looked up by id; the one with this text is found by walking
        // the dialog's view tree.
        find(sheet) { it is TextView && it.text == "截屏分享" }!!.performClick()
        assertEquals(View.VISIBLE, site.imageSnapshot!!.visibility)
        // While the capture runs, the snapshot image stands in place of the hidden map view.
        assertEquals(View.GONE, site.mapView!!.visibility)
        // Three seconds of looper time are expected to let the capture finish and start the
        // chooser.
        idle(3000)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The stream extra is a file URI that ends in the name the capture saves under.
        assertTrue(send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString().endsWith("readChart.png"))
    }

    @Test
    fun warningIconTapOpensTheWarningInfo() {
        val strip = activity.findViewById<RecyclerView>(2131231304)
        // Idling inside the condition runs delayed layout, so the strip can show its children.
        waitFor("warning icons") { idle(20); strip.isShown && strip.childCount > 0 }
        // Warnings with statu 1 are the ones counted in the strip; the smallest hoursAgo among
        // them is expected at position 0.
        val newest = data["warnings"].asJsonArray.map { it.asJsonObject }.filter { it["statu"].asInt == 1 }.minByOrNull { it["hoursAgo"].asInt }!!
        assertEquals(data["warnings"].asJsonArray.count { it.asJsonObject["statu"].asInt == 1 }, strip.adapter!!.itemCount)
        strip.getChildAt(0).findViewById<View>(R.id.imgSiteWarnning).performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(ActivityWarningInfo::class.java.name, opened.component!!.className)
        assertEquals(newest["title"].asString, (opened.getSerializableExtra("yujinginfo") as WeatherWarningModel.OBean).title)
    }

    /** The statistics count the five sub-centre stations (by code) on their own, and the district's stations with records. */
    @Test
    fun statisticsSumTheFiveSubCentreStations() {
        activity.findViewById<View>(2131230795).performClick()
        // idle(0) runs the work already posted without moving the clock.
        idle(0)
        val (start, end) = window()
        val subCentre = data["subCentre"].asJsonArray.map { it.asString }
        val centre = stations.filter { code(it) in subCentre }
        // The data set must hold exactly five stations with sub-centre codes, since the sub-centre
        // average divides by 5.
        assertEquals(5, centre.size)
        val sums = centre.map { sumYl(it, start, end)!!.toDouble() }
        val topSite = centre[sums.indexOf(sums.maxOrNull()!!)]
        val text = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
        // drainage stations are not counted, and a station without records is left out of the average
        val counted = stations.filter { it["blank"].asString == "0" && it["serverType"].asInt != 2 }
        val withRecords = counted.mapNotNull { sumYl(it, start, end)?.toDouble() }
        // Checks the data set itself: a station without records exists, so the district average
        // divides only by stations that have records.
        assertTrue("the data set holds a station without records", withRecords.size < counted.size)
        assertTrue(text, text.contains("站点总数:" + counted.size + "(个)"))
        assertTrue(text, text.contains("全区平均降水量:" + mm(withRecords.sum() / withRecords.size)))
        assertTrue(text, text.contains("副中心核心区累计降水量:" + mm(sums.sum())))
        assertTrue(text, text.contains("副中心核心区平均降水量:" + mm(sums.sum() / 5)))
        assertTrue(text, text.contains("副中心核心区降水最大值:" + topSite["addr"].asString + topSite["siteName"].asString + " " + mm(sums.maxOrNull()!!)))
    }

    /** The rain image: a file name is fetched and laid on the map; "" and "{}" are ignored, "0" and "2" clear it. */
    @Test
    fun rainImageAnswersFollowTheServiceRules() {
        waitFor("rain image") { site.rainOverlay != null }
        val (start, end) = window().toList().map { SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(it) }
        val answers = listOf("", "{}", "0", "2")
        val asked = mutableListOf<String>()
        val other = MockWebServer()
        other.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                synchronized(asked) { asked.add(request.path) }
                // The n-th rainImage request gets answers[n - 1]; any other path gets an empty
                // body.
                return MockResponse().setBody(if (request.path.startsWith("/rain/rainImage")) answers[asked.count { it.startsWith("/rain/rainImage") } - 1] else "")
            }
        }
        other.start()
        val root = System.getProperty("hydro.server")
        System.setProperty("hydro.server", other.url("/").toString())
        try {
            for (answer in answers) {
                ShadowToast.reset()
                site.loadStationRain(start, end, site.siteCodes)
                // Waits until the request for this answer has arrived, idling 50 ms between
                // checks.
                waitFor("answer '$answer'") { idle(50); synchronized(asked) { asked.count { it.startsWith("/rain/rainImage") } } == answers.indexOf(answer) + 1 }
                when (answer) {
                    "0" -> waitFor("toast") { ShadowToast.getTextOfLatestToast() == "加载失败" }
                    "2" -> waitFor("toast") { ShadowToast.getTextOfLatestToast() == "时间段内无雨" }
                    else -> { settle(); assertNull(ShadowToast.getTextOfLatestToast()); assertNotNull(site.rainOverlay); assertFalse(ShadowDialog.getLatestDialog().isShowing) }
                }
            }
            // loadStationRain must request nothing under rain/ except the image.
            assertEquals(listOf<String>(), asked.filter { it.startsWith("/rain/") && !it.startsWith("/rain/rainImage") })
            // After the "0" and "2" answers the overlay options are gone.
            assertNull(site.overlayOptions)
        } finally {
            System.setProperty("hydro.server", root)
            other.shutdown()
        }
    }

    private fun code(s: JsonObject) = s["site"].asString

    /**
     * The rain string holds numbers separated by whitespace; trimming and dropping empty parts
     * make a blank string yield no values.
     */
    private fun values(s: JsonObject) = s["rain"].asString.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.map { it.toDouble() }

    /** Rain of the hourly records at start <= t < end, summed oldest first; null without records. */
    private fun sum(s: JsonObject, start: Long, end: Long): Double? {
        val v = values(s)
        // Index i is the hour that starts at baseHour() - i hours; with start = baseHour() - 2h
        // and end = baseHour() + 1h, indices 2, 1 and 0 count, added oldest first.
        return if (v.isEmpty()) null else v.indices.reversed().filter { baseHour() - it * hour in start until end }.sumOf { v[it] }
    }

    /** As the server sends it; null for a station without records, which the answer leaves out. */
    private fun sumYl(s: JsonObject, start: Long, end: Long) = sum(s, start, end)?.let { String.format(Locale.ROOT, "%.1f", it) }

    /**
     * Rounds half-up on the decimal string of the double, so 0.15 gives "0.2mm", where
     * BigDecimal(0.15) built from the binary double would give 0.1.
     */
    private fun mm(rain: Double) = java.math.BigDecimal(rain.toString()).setScale(1, java.math.RoundingMode.HALF_UP).toPlainString() + "mm"

    /** The window the fragment asked for, as its requests send it (five-minute steps). */
    private fun window(): Pair<Long, Long> {
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        // Floors epoch milliseconds to five minutes: 10:07:30 becomes 10:05:00 when the zone
        // offset is a whole number of five-minute steps.
        val five = { t: String -> format.parse(t)!!.time.let { it - it % (5 * 60000L) } }
        return five(site.strongStartTime) to five(site.strongNowTime)
    }

    private fun select(tab: Int) {
        // Waits for a new map object to replace the old one, not for the contents to differ.
        val before = site.siteRainModelMap
        activity.findViewById<View>(tab).performClick()
        waitFor("rain of the new window") { site.siteRainModelMap !== before }
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * idleFor moves the looper clock ahead and runs each task that falls due.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Suppress("UNCHECKED_CAST")
    private fun markers(): List<Marker> {
        // BaiduMap keeps its overlays in a private list, which is read by reflection; only the
        // Marker entries are kept.
        val overlays = BaiduMap::class.java.getDeclaredField("overlays").apply { isAccessible = true }
        return (overlays.get(site.baiduMap) as List<Any>).filterIsInstance<Marker>()
    }

    /** Taps the map view where [at] is drawn, [dy] pixels lower. */
    private fun tap(at: LatLng, dy: Float) {
        val map = site.mapView!!
        val b = site.baiduMap!!.mapStatus.bound
        // Linear projection within the visible bounds: x grows with longitude from the west edge
        // and y with distance from the north edge, so the bounds' centre lands at (width / 2,
        // height / 2).
        touch(((at.longitude - b.southwest.longitude) / (b.northeast.longitude - b.southwest.longitude) * map.width).toFloat(),
            ((b.northeast.latitude - at.latitude) / (b.northeast.latitude - b.southwest.latitude) * map.height).toFloat() + dy)
    }

    private fun touch(x: Float, y: Float) {
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // Down and up at the same point and time 0 make a tap without movement.
            val event = MotionEvent.obtain(0L, 0L, action, x, y, 0)
            site.mapView!!.dispatchTouchEvent(event)
            event.recycle()
        }
    }

    private fun find(view: View, match: (View) -> Boolean): View? {
        if (match(view)) return view
        // Depth-first in child order, returning the first view that matches.
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), match)?.let { return it }
        return null
    }
}
