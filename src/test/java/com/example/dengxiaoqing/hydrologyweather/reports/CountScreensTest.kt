package com.example.dengxiaoqing.hydrologyweather.reports

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.dengxiaoqing.hydrologyweather.Activity.MainActivity
import com.example.dengxiaoqing.hydrologyweather.Activity.SiteCountActivity
import com.example.dengxiaoqing.hydrologyweather.Activity.SiteCountFragment
import com.example.dengxiaoqing.hydrologyweather.Activity.User.Activity_UserCount
import com.example.dengxiaoqing.hydrologyweather.Activity.User.LoginActivity
import com.example.dengxiaoqing.hydrologyweather.AppRule
import com.example.dengxiaoqing.hydrologyweather.MyApp.MyAppliction
import com.example.dengxiaoqing.hydrologyweather.R
import com.example.dengxiaoqing.hydrologyweather.TestServer
import com.example.dengxiaoqing.hydrologyweather.settle
import com.example.dengxiaoqing.hydrologyweather.signIn
import com.example.dengxiaoqing.hydrologyweather.waitFor
import com.github.mikephil.charting.charts.BarChart
import com.google.gson.JsonParser
import com.ixtanix.bixin.interfaces.SharedStore
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.FileReader
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Seconds are fixed at 00, the form in which the page shows its start and end and the chart screen
 * receives them.
 */
internal val TIME = SimpleDateFormat("yyyy-MM-dd HH:mm:00")
/**
 * Summary bands: a band's expected count is the number of stations whose sum is strictly above it.
 * For example, sums 0.1, 12 and 30 give 2, 2, 1, 0, 0, 0.
 */
internal val THRESHOLDS = listOf(0.1, 10.0, 25.0, 50.0, 100.0, 250.0)

internal class Site(val site: String, val name: String, val addr: String, val type: Int, val blank: String) {
    // Pump stations (serverType 2) get a suffix after address and name, so addr "A", name "B" and
    // type 2 give "AB(排)".
    val label get() = addr + name + if (type == 2) "(排)" else ""
}

/** A GET on the server stand-in with the stored token, as the app sends it. */
internal fun served(path: String, vararg query: Pair<String, String>): String {
    // Query values go through the URL builder, so they are percent-encoded; a malformed root or
    // path makes HttpUrl.get throw.
    val url = HttpUrl.get(TestServer.hydro.root() + path).newBuilder()
    for ((k, v) in query) url.addQueryParameter(k, v)
    val token = SharedStore.getString(MyAppliction.appContext, "USERTABLE", "TOKEN")
    // The call is synchronous on the test thread, and the whole body is read as one string.
    return OkHttpClient().newCall(Request.Builder().url(url.build()).header("token", token).build()).execute().body()!!.string()
}

/**
 * A null array reads as no objects.
 */
internal fun JSONArray?.objects() = if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }

internal fun servedSites() = JSONObject(served("hydro/siteList")).getJSONArray("o").objects().map {
    Site(it.getString("site"), it.getString("siteName"), it.getString("addr"), it.getInt("serverType"), it.getString("blank"))
}

/** (site code, sumYl) in the server's order. */
internal fun servedRain(start: String, end: String) =
    JSONArray(served("rain/siteRainfall", "start" to start, "end" to end)).objects().map { it.getString("site") to it.getString("sumYl") }

/**
 * Collects every number written just before "(个)", in order, so "… 3(个) … 0(个)" gives [3, 0].
 */
internal fun counts(summary: CharSequence) = Regex("""(\d+)\(个\)""").findAll(summary).map { it.groupValues[1].toInt() }.toList()

/**
 * Depth-first, each parent before its children, hidden views included.
 */
internal fun View.tree(): List<View> = listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).tree() } else emptyList()

/** The screen's lists and charts have their first answers. */
internal fun settled(screen: Activity) =
    screen.window.decorView.tree().all { (it !is RecyclerView || it.adapter != null) && (it !is BarChart || it.data != null) }

internal fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

/** Every row of the list, laid out at once. */
internal fun rows(rv: RecyclerView): List<View> {
    // An exact 1080 by 20000 measure makes the list bind a row for every item that fits in 20000
    // pixels, not only those a phone screen would show.
    rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
    rv.layout(0, 0, 1080, 20000)
    return (0 until rv.childCount).map { rv.getChildAt(it) }
}

/** Signed in, privacy agreed: the main screen with its pages. */
internal fun startMain(clientId: String): MainActivity {
    // Signing in comes before the privacy flag and the activity, so MainActivity starts signed in
    // with privacy already agreed.
    signIn(clientId)
    SharedStore.putString(MyAppliction.appContext, "select_city", "YINSI", "1")
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/**
 * single() fails unless the main screen holds exactly one SiteCountFragment.
 */
internal fun countFragment(main: MainActivity) = main.supportFragmentManager.fragments.filterIsInstance<SiteCountFragment>().single()

internal fun countPage(main: MainActivity) = countFragment(main).requireView()

/** The listener the layout calls when pulled. */
internal fun listener(layout: SwipyRefreshLayout) =
    SwipyRefreshLayout::class.java.getDeclaredField("listener").apply { isAccessible = true }.get(layout) as SwipyRefreshLayout.OnRefreshListener

/** The server is up before the app calls it (an earlier test's answers have landed within that test, see AppRule). */
/** Runs [block], then waits until the app's answers to it have landed. */
internal fun synchronously(block: () -> Unit) {
    // settle() runs after the block, so the caller's assertions see the answers to the requests
    // the block sent.
    block()
    settle()
}

@RunWith(RobolectricTestRunner::class)
class CountScreensTest {
    @get:Rule val app = AppRule()

    @Before
    fun server() {
        TestServer.hydro
    }

    @Test
    fun countPageSummarySortedListAndChartJump() {
        val main = startMain("count-page")
        val page = countPage(main)
        val summary = page.findViewById<TextView>(R.id.countSummaryTv)
        waitFor("count summary") { summary.text.contains("(个)") }
        val start = page.text(R.id.startTimeTv)
        val end = page.text(R.id.endTimeTv)
        // The page's default window is exactly 24 hours.
        assertEquals(24 * 3600000L, TIME.parse(end)!!.time - TIME.parse(start)!!.time)

        val sites = servedSites().filter { it.blank == "0" }.associateBy { it.site }
        // Blank stations are dropped. The list keeps pump stations, but the band counts below
        // leave them out.
        val rain = servedRain(start, end).filter { it.first in sites }
        val counted = rain.filter { sites.getValue(it.first).type != 2 }.map { it.second.toDouble() }
        assertEquals(THRESHOLDS.map { t -> counted.count { it > t } }, counts(summary.text))
        val report = JSONObject(served("rain/areaRainReport", "start" to start, "end" to end)).getJSONObject("o")
        // The served todayYl is formatted to one decimal, as the page shows it.
        waitFor("area average") { page.text(R.id.allAreaRainTv) == "全区平均降水量：%.1f毫米".format(report.getDouble("todayYl")) }

        val tab3 = page.findViewById<View>(R.id.tab3Layout)
        // Each click on the third tab flips the order: the first sorts ascending and the second
        // descending. The 平均值 rows trail the stations and are left out of the order check.
        for (descending in listOf(false, true)) {
            tab3.performClick()
            val shown = rows(page.findViewById(R.id.recyclerView)).map { it.text(R.id.item_nameTv) to it.text(R.id.item_rainNumberTv).toDouble() }
            val stations = shown.takeWhile { it.first != "平均值" }
            assertTrue(shown.drop(stations.size).all { it.first == "平均值" })
            assertEquals(rain.map { sites.getValue(it.first).label }.sorted(), stations.map { it.first }.sorted())
            val values = stations.map { it.second }
            assertEquals(if (descending) values.sortedDescending() else values.sorted(), values)
        }
        // a site without an address gets a group of its own on the address tab
        val homeless = rain.first().first
        // One site loses its address in the fragment's own map. The expected map then keys that
        // site by its bare name, with a null address.
        countFragment(main).getAllSiteInfoMap().getValue(homeless).setAddr(null)
        page.findViewById<View>(R.id.tab2Layout).performClick()
        val addrOf = rain.associate { (code, _) -> sites.getValue(code).let { if (code == homeless) it.name to null else it.label to it.addr } }
        val grouped = rows(page.findViewById(R.id.recyclerView)).map { it.text(R.id.item_nameTv) }.filter { it != "平均值" }
        assertEquals(addrOf.keys.sorted(), grouped.sorted())
        // Rows of one address sit together, so the changes between neighbours plus one equals the
        // distinct addresses. For example, A, A, B, null has two changes and three groups.
        assertEquals(addrOf.values.distinct().size, grouped.map { addrOf[it] }.zipWithNext().count { (a, b) -> a != b } + 1)

        // Cleared so the next started activity is the one opened by the chart menu.
        shadowOf(main).clearNextStartedActivities()
        main.findViewById<View>(R.id.threeMenuLay).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val chart = shadowOf(main).nextStartedActivity
        assertEquals(SiteCountActivity::class.java.name, chart.component!!.className)
        assertEquals(listOf(start, end), listOf(chart.getStringExtra("startTime"), chart.getStringExtra("endTime")))
    }

    @Test
    fun chartActivityChartsWindowWithSubCentreFirst() {
        signIn("count-chart")
        val now = Date()
        val start = TIME.format(Date(now.time - 24 * 3600000L))
        val end = TIME.format(now)
        val intent = Intent(MyAppliction.appContext, SiteCountActivity::class.java)
            .putExtra("startTime", start).putExtra("endTime", end).putExtra("siteStr", "全区")
        val screen = Robolectric.buildActivity(SiteCountActivity::class.java, intent).setup().get()
        val chart = screen.findViewById<BarChart>(R.id.barChartRain)
        waitFor("chart data") { chart.data != null }

        val sites = servedSites().filter { it.blank == "0" && it.type != 2 }.associateBy { it.site }
        val subCentre = FileReader("stubs/server/data.json").use { JsonParser.parseReader(it) }.asJsonObject
            .getAsJsonArray("subCentre").map { it.asString }
        // Sub-centre stations lead the chart in any order, and the rest follow in the server's
        // order; pump and blank stations are not charted.
        val (front, rest) = servedRain(start, end).filter { it.first in sites }.partition { it.first in subCentre }
        assertEquals(subCentre.size, front.size)
        val entries = chart.data.dataSets[0].values
        val labels = entries.map { chart.xAxis.valueFormatter.getFormattedValue(it.x) }
        assertEquals(front.map { sites.getValue(it.first).name }.sorted(), labels.take(front.size).sorted())
        assertEquals(rest.map { sites.getValue(it.first).name }, labels.drop(front.size))
        val byName = (front + rest).associate { sites.getValue(it.first).name to it.second.toFloat() }
        // Each bar's height is the served sum for the label under it.
        assertEquals(labels.map { byName[it] }, entries.map { it.y })

        // A station without data is charted at 0 and left out of the all-sites average line.
        screen.rainList!!.single { it.site == rest[0].first }.sumYl = ""
        // After an emptied sumYl, that station's bar is 0 and the average limit line covers only
        // the others, within 0.051.
        screen.fillChartData(screen.rainList)
        val blank = sites.getValue(rest[0].first).name
        assertEquals(labels.map { if (it == blank) 0f else byName[it] }, chart.data.dataSets[0].values.map { it.y })
        val average = (front + rest.drop(1)).map { it.second.toDouble() }.average()
        assertEquals(average, chart.axisLeft.limitLines[0].limit.toDouble(), 0.051)

        // A refused request closes its loading dialog too.
        SharedStore.putString(MyAppliction.appContext, "USERTABLE", "TOKEN", "unknown-token")
        synchronously { screen.queryRainData(start, end) }
        assertEquals(LoginActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun userStatisticsShowServedFiguresAndWeek() {
        signIn("user-count")
        val screen = Robolectric.buildActivity(Activity_UserCount::class.java).setup().get()
        val chart = screen.findViewById<BarChart>(R.id.zhuxingtu)
        waitFor("user statistics") { chart.data != null }

        // The four figures and the seven days are fetched directly from the server to compare with
        // what the screen shows.
        val o = JSONObject(served("hydro/userStatistic")).getJSONObject("o")
        val root = screen.window.decorView
        assertEquals(listOf("totalNum", "addDayNum", "addMonthNum", "activityMonthNum").map { o.getInt(it).toString() },
            listOf(R.id.leader_list_sumtext, R.id.leader_list_addtext, R.id.leader_list_sum_mouthtext, R.id.tv_huoyue_number).map { root.text(it) })
        val week = o.getJSONArray("near7DayData").objects()
        val entries = chart.data.dataSets[0].values
        // Axis labels are each served time without its first five characters.
        assertEquals(week.map { it.getString("time").substring(5) }, entries.map { chart.xAxis.valueFormatter.getFormattedValue(it.x) })
        assertEquals(week.map { it.getInt("count").toFloat() }, entries.map { it.y })
    }
}
