/*
 * Robolectric tests for the warning list, the live rain warning list and the home page's entries.
 * The two list tests follow one pattern. They fetch the expected pages straight from the test
 * server and wait until the adapter matches page 1. They check that a pause and resume keeps the
 * rows, then make a bottom pull fail through failedPull and check that the page counter has not
 * advanced. Finally they pull page 2 and expect it appended. The warning list test also checks
 * read colours, the detail page and the mark-all action. The live rain test also checks the alarm
 * switch and its saved value. The home test clicks each entry and opens every screen it starts.
 */
package com.example.dengxiaoqing.hydrologyweather.reports

import android.app.Activity
import android.graphics.Color
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.dengxiaoqing.hydrologyweather.Activity.ActivityWarningInfo
import com.example.dengxiaoqing.hydrologyweather.Activity.Activity_ZiZi
import com.example.dengxiaoqing.hydrologyweather.Activity.Activity_warningInfo
import com.example.dengxiaoqing.hydrologyweather.Activity.Activity_warningMian
import com.example.dengxiaoqing.hydrologyweather.Activity.User.Activity_UserCount
import com.example.dengxiaoqing.hydrologyweather.Activity.liveRainWarningActivity
import com.example.dengxiaoqing.hydrologyweather.AppRule
import com.example.dengxiaoqing.hydrologyweather.MyApp.MyAppliction
import com.example.dengxiaoqing.hydrologyweather.R
import com.example.dengxiaoqing.hydrologyweather.TestServer
import com.example.dengxiaoqing.hydrologyweather.signIn
import com.example.dengxiaoqing.hydrologyweather.toastAfter
import com.example.dengxiaoqing.hydrologyweather.waitFor
import com.ixtanix.bixin.interfaces.HomeFragment
import com.ixtanix.bixin.interfaces.SharedStore
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection.BOTTOM
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection.TOP
import com.suke.widget.SwitchButton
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WarningScreensTest {
    @get:Rule val app = AppRule()

    @Before
    fun server() {
        TestServer.hydro
    }

    /** A pull at the bottom while the server cannot be reached: the failure is reported. */
    private fun failedPull(layout: SwipyRefreshLayout) {
        // Port 1 on the local host, where the test expects nothing to answer, so the pull fails.
        System.setProperty("hydro.server", "http://127.0.0.1:1/")
        try {
            assertEquals("获取数据失败", toastAfter { listener(layout).onRefresh(BOTTOM) })
        } finally {
            // Restored in finally, even when the toast assertion fails, so later requests in the
            // same test reach the test server again.
            System.setProperty("hydro.server", TestServer.hydro.root())
        }
    }

    @Test
    fun warningListOpensDetailPagesAndMarksRead() {
        val role = signIn("warning-list")
        // Expected page n, 20 items long, for this role, read straight from the test server's o
        // array.
        fun page(n: Int) = JSONObject(served("hydro/warnings", "page" to "$n", "pageSize" to "20", "userRoleId" to role)).getJSONArray("o").objects()
        val controller = Robolectric.buildActivity(Activity_warningMian::class.java).setup()
        val screen = controller.get()
        val rv = screen.findViewById<RecyclerView>(R.id.warning_recyclerView)
        val first = page(1)
        // At least one unread item (msg_id not 0) is needed; otherwise the red colour check and
        // the mark-all step would test nothing.
        assertTrue(first.any { it.getInt("msg_id") != 0 })
        waitFor("warnings") { rv.adapter?.itemCount == first.size }
        fun titles() = rows(rv).map { it.findViewById<TextView>(R.id.NewsDetailActivity_title) }
        assertEquals(first.map { Html.fromHtml(it.getString("title")).toString() }, titles().map { it.text.toString() })
        // Unread rows are red and read ones black.
        assertEquals(first.map { if (it.getInt("msg_id") != 0) Color.RED else Color.BLACK }, titles().map { it.currentTextColor })

        titles()[0].performClick()
        val detail = shadowOf(screen).nextStartedActivity
        assertEquals(ActivityWarningInfo::class.java.name, detail.component!!.className)
        val info = Robolectric.buildActivity(ActivityWarningInfo::class.java, detail).setup().get()
        assertEquals(titles()[0].text.toString(), info.findViewById<TextView>(R.id.yujing_biaoti).text.toString())
        // Opening the detail marks the item read, so the first title turns black.
        assertEquals(Color.BLACK, titles()[0].currentTextColor)
        // A pause and resume must not add or reload rows.
        synchronously { controller.pause().resume() }
        assertEquals(first.size, rv.adapter!!.itemCount)

        failedPull(screen.findViewById(R.id.warningWwipeRefresh))
        // page stays at 1 after the failure, so the next bottom pull asks for page 2 rather than
        // skipping past it.
        assertEquals("the failed page is asked for again", 1, screen.page)
        val second = page(2)
        synchronously { listener(screen.findViewById(R.id.warningWwipeRefresh)).onRefresh(BOTTOM) }
        // Rows must be page 1 followed by page 2, compared by fb_time.
        assertEquals((first + second).map { it.getString("fb_time") }, rows(rv).map { it.text(R.id.item2_time) })

        screen.findViewById<View>(R.id.tv_allRead).performClick()
        waitFor("all marked read") {
            // Passes only when the list keeps its size, every title is black and the server's page
            // 1 has no unread item left.
            titles().size == first.size && titles().all { it.currentTextColor == Color.BLACK } && page(1).all { it.getInt("msg_id") == 0 }
        }
    }

    @Test
    fun liveRainWarningsPageAndAlarmSwitch() {
        signIn("live-rain")
        fun page(n: Int) = JSONObject(served("hydro/rainWarnings", "pageSize" to "30", "pageNumber" to "$n"))
            .getJSONObject("o").optJSONArray("list").objects().map { it.getString("content") }
        val controller = Robolectric.buildActivity(liveRainWarningActivity::class.java).setup()
        val screen = controller.get()
        val rv = screen.findViewById<RecyclerView>(R.id.rainWarningRv)
        val first = page(1)
        waitFor("live warnings") { rv.adapter?.itemCount == first.size }
        synchronously { controller.pause().resume() }
        assertEquals(first.size, rv.adapter!!.itemCount)
        failedPull(screen.findViewById(R.id.rainWarningSwipy))
        // pageNumber is private, so it is read by reflection; 1 means the failed page was not
        // counted.
        assertEquals("the failed page is asked for again", 1, liveRainWarningActivity::class.java.getDeclaredField("pageNumber").apply { isAccessible = true }.get(screen))
        val second = page(2)
        synchronously { listener(screen.findViewById(R.id.rainWarningSwipy)).onRefresh(BOTTOM) }
        assertEquals(first + second, rows(rv).map { it.text(R.id.siteListTv) })
        // An empty second page must give the no-more toast instead of rows.
        if (second.isEmpty()) assertEquals("没有更多了", ShadowToast.getTextOfLatestToast())
        // a pull from the top empties the list at once: no old row is left to tap before page 1 lands
        listener(screen.findViewById(R.id.rainWarningSwipy)).onRefresh(TOP)
        rows(rv).forEach { it.findViewById<View>(R.id.siteListTv).performClick() }
        assertEquals(listOf<String>(), rows(rv).map { it.text(R.id.siteListTv) })

        val alarm = screen.findViewById<SwitchButton>(R.id.warningSwitch)
        // The alarm starts off; one toggle turns it on, shows the toast and stores "true" under
        // RAINVALUE.
        assertFalse(alarm.isChecked)
        alarm.toggle(false)
        assertEquals("您已开启降雨量循环告警!", ShadowToast.getTextOfLatestToast())
        assertEquals("true", SharedStore.getString(MyAppliction.appContext, "USERTABLE", "RAINVALUE"))
        val again = Robolectric.buildActivity(liveRainWarningActivity::class.java).setup().get()
        // The new screen must settle before its switch is read, because the check expects the
        // stored value to have been restored by then.
        waitFor("second screen's list") { settled(again) }
        val restored = again.findViewById<SwitchButton>(R.id.warningSwitch)
        assertTrue(restored.isChecked)
        restored.toggle(false)
        assertEquals("false", SharedStore.getString(MyAppliction.appContext, "USERTABLE", "RAINVALUE"))
        // Turning the alarm off must send a stop broadcast through the application context with
        // type "1"; last() takes the most recent broadcast.
        val stop = shadowOf(MyAppliction.appContext as android.app.Application).broadcastIntents.last()
        assertEquals("com.example.dengxiaoqing.MyTaskServiceStopVoice", stop.action)
        assertEquals("1", stop.getStringExtra("type"))
    }

    @Test
    fun homePageOpensTheFiveOtherwiseUnreachedScreens() {
        val main = startMain("home-page")
        val home = main.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().single().requireView() as ViewGroup
        // Earlier starts are cleared, so each nextStartedActivity below belongs to the click just
        // made.
        shadowOf(main).clearNextStartedActivities()
        val opened = (0 until home.childCount).map {
            home.getChildAt(it).performClick()
            shadowOf(main).nextStartedActivity
        }
        val screens = listOf(Activity_warningMian::class.java, liveRainWarningActivity::class.java, Activity_UserCount::class.java,
            Activity_warningInfo::class.java, Activity_ZiZi::class.java)
        // Comparing sorted lists checks the names and their number but not their order, so exactly
        // five children must each start a different one of these screens.
        assertEquals(screens.map { it.name }.sorted(), opened.map { it.component!!.className }.sorted())
        for (intent in opened) {
            // Each screen is built from the intent that started it, so any extras set by the home
            // page reach it.
            val screen = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()
            assertFalse(screen.isFinishing)
            waitFor("${screen.javaClass.simpleName} loaded") { settled(screen) }
            // Activity_warningInfo is also given time to set its picture.
            if (screen is Activity_warningInfo) waitFor("the warning picture") { screen.findViewById<ImageView>(R.id.warningInfoImage).drawable != null }
        }
    }
}
