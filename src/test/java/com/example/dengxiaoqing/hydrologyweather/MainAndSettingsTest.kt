/*
 * Robolectric tests that drive the main, settings and login screens against the server that
 * TestServer starts, covering privacy consent, tab paging, version checks, logout and token
 * refresh. Most tests sign a device in first, so a role id and a token sit in the USERTABLE
 * preferences before an activity is built. They then idle the main looper so that posted work and
 * dialogs run before the assertions. A test that points hydro.server at another server puts the
 * shared root back in a finally block.
 */
package com.example.dengxiaoqing.hydrologyweather

import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.viewpager.widget.ViewPager
import com.example.dengxiaoqing.hydrologyweather.Activity.Activity_Setting
import com.example.dengxiaoqing.hydrologyweather.Activity.MainActivity
import com.example.dengxiaoqing.hydrologyweather.Activity.User.Activity_UserCount
import com.example.dengxiaoqing.hydrologyweather.Activity.User.LoginActivity
import com.example.dengxiaoqing.hydrologyweather.MyApp.MyAppliction
import com.example.dengxiaoqing.hydrologyweather.Socekt.SoceketService
import com.ixtanix.bixin.interfaces.SharedStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.HydroServer
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainAndSettingsTest {
    @get:Rule val app = AppRule()

    @Before
    fun server() {
        // Reading the lazy property starts the server once and sets hydro.server before the first
        // activity is built.
        TestServer.hydro
    }

    /**
     * The consent flag is key YINSI in the select_city table: "1" after agreeing, and an empty
     * string when it is cleared or missing.
     */
    private fun privacy() = SharedStore.getString(MyAppliction.appContext, "select_city", "YINSI")

    private fun main(agreed: Boolean = true): MainActivity {
        // The flag is written before the activity is built so its creation sees it, and the idle
        // then commits any privacy dialog before the caller looks for it.
        SharedStore.putString(MyAppliction.appContext, "select_city", "YINSI", if (agreed) "1" else "")
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also {
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * findFragmentByTag returns null once the fragment is removed, which is how these tests see a
     * dismissed dialog.
     */
    private fun tips(main: MainActivity) = main.supportFragmentManager.findFragmentByTag("PrivacyTipsDialog") as DialogFragment?

    private fun quitToConfirm(main: MainActivity): AlertDialog {
        tips(main)!!.requireView().findViewById<Button>(R.id.btn_quit).performClick()
        // The quit button raises a confirmation AlertDialog, which getLatestDialog returns as the
        // dialog shown last.
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun privacyDialogAgreeOrQuit() {
        signIn("privacy-device")
        // Three main screens each start with the flag cleared: one agrees at once, one quits and
        // confirms, and one quits and then agrees after all.
        val first = main(agreed = false)
        tips(first)!!.requireView().findViewById<Button>(R.id.queDingBtn).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("1", privacy())
        assertNull(tips(first))
        // With the flag already "1", a new main screen shows no tips dialog.
        assertNull(tips(main()))

        val quitting = main(agreed = false)
        // The negative button confirms quitting, so the flag stays empty and the activity
        // finishes.
        quitToConfirm(quitting).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("", privacy())
        assertTrue(quitting.isFinishing)

        val agreeing = main(agreed = false)
        // The positive button goes back to agreeing, so the flag becomes "1" and the activity
        // keeps running.
        quitToConfirm(agreeing).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("1", privacy())
        assertFalse(agreeing.isFinishing)
    }

    @Test
    fun tabsSwitchPagesAndSocketServiceStarts() {
        signIn("tabs-device")
        val main = main()
        // nextStartedService returns the first service intent the shadow recorded, which must be
        // SoceketService.
        assertEquals(SoceketService::class.java.name, shadowOf(main).nextStartedService.component!!.className)
        val pager = main.findViewById<ViewPager>(R.id.mainViewPager)
        assertEquals(0, pager.currentItem)
        // Tabs are clicked in the order of pages 1, 2 and then 0, so every click moves the pager;
        // rlmenubar is visible on page 1 only.
        for ((tab, page) in listOf(R.id.twoMenuLay to 1, R.id.threeMenuLay to 2, R.id.homeMenuLay to 0)) {
            main.findViewById<View>(tab).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(page, pager.currentItem)
            assertEquals(page == 1, main.findViewById<View>(R.id.rlmenubar).visibility == View.VISIBLE)
        }
    }

    @Test
    fun settingsChecksVersionAndLogsOut() {
        signIn("settings-device")
        val settings = Robolectric.buildActivity(Activity_Setting::class.java).setup().get()
        val installed = settings.packageManager.getPackageInfo(settings.packageName, 0).versionName
        assertEquals("当前版本： v$installed", settings.findViewById<TextView>(R.id.check_update_setting_sum).text.toString())
        // Because the data set serves exactly the installed version, checking for updates finds
        // nothing newer and only shows the up-to-date toast.
        assertEquals("the data set serves the installed version", installed, serverData()["appVersion"].asString)
        assertEquals("当前已是最新版本", toastAfter { settings.findViewById<View>(R.id.check_update_setting_layout).performClick() })

        // Logging out is expected to clear both stored values, broadcast the stop-voice action
        // with type "2", stop SoceketService and open LoginActivity.
        settings.findViewById<View>(R.id.img_singnOut).performClick()
        assertEquals("", stored("USERROLEID"))
        assertEquals("", stored("TOKEN"))
        val stop = shadowOf(settings).broadcastIntents.single { it.action == "com.example.dengxiaoqing.MyTaskServiceStopVoice" }
        assertEquals("2", stop.getStringExtra("type"))
        assertEquals(SoceketService::class.java.name, shadowOf(settings).nextStoppedService.component!!.className)
        val login = shadowOf(settings).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        val screen = Robolectric.buildActivity(LoginActivity::class.java, login).setup().get()
        // Settling lets the login screen finish any requests it started, so a missing next
        // activity shows that the registered device stays on the login screen.
        settle()
        assertNull("the registered device is not signed straight back in", shadowOf(screen).nextStartedActivity)
    }

    @Test
    fun newerServerVersionPromptsUpdate() {
        val data = serverData()
        val installed = MyAppliction.appContext.packageManager.getPackageInfo(MyAppliction.appContext.packageName, 0).versionName
        // The extra ".1" part makes UpdateChecker's compare rank the server version higher: the
        // installed version runs out of parts, and its missing part counts as 0.
        data.addProperty("appVersion", "$installed.1")
        val file = File.createTempFile("hydro", ".json").apply { writeText(data.toString()); deleteOnExit() }
        System.setProperty("hydro.server.data", file.path)
        val newer = HydroServer()
        System.clearProperty("hydro.server.data")
        // The next settings screen is expected to ask this second server, because hydro.server now
        // holds its root.
        System.setProperty("hydro.server", newer.start())
        try {
            val settings = Robolectric.buildActivity(Activity_Setting::class.java).setup().get()
            // Counting toasts before the click lets the last assertion show that a newer version
            // brings a dialog and no toast.
            val toasts = ShadowToast.shownToastCount()
            settings.findViewById<View>(R.id.check_update_setting_layout).performClick()
            waitFor("update prompt") { ShadowDialog.getLatestDialog()?.isShowing == true }
            val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
            assertTrue(message, message.contains("$installed.1") && message.contains(installed))
            assertEquals(toasts, ShadowToast.shownToastCount())
        } finally {
            // The shared root is restored before the second server stops, so that later tests talk
            // to the shared one.
            System.setProperty("hydro.server", TestServer.hydro.root())
            newer.stop()
        }
    }

    @Test
    fun tokenRefreshStoresNewTokenOrEndsLogin() {
        signIn("refresh-device")
        // A destroyed main screen leaves no refresh behind.
        Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy()
        val kept = stored("TOKEN")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31))
        settle()
        assertEquals(kept, stored("TOKEN"))

        val main = main()
        val old = stored("TOKEN")
        // The task is run directly, without waiting for its schedule; waitFor keeps idling the
        // looper until a different token is stored.
        MainActivity.TokenRefreshTask(Handler(Looper.getMainLooper()), main).run()
        waitFor("a new token") { stored("TOKEN") != old }
        assertTrue(stored("TOKEN").isNotEmpty())
        settle()

        SharedStore.putString(MyAppliction.appContext, "USERTABLE", "TOKEN", "unknown-token")
        // The server does not know this token, so refreshToken answers ""; the test expects the
        // expiry toast, both stored values cleared and LoginActivity opened.
        val expired = toastAfter { MainActivity.TokenRefreshTask(Handler(Looper.getMainLooper()), main).run() }
        assertEquals("登陆信息过期,请重新登录", expired)
        assertEquals("", stored("USERROLEID"))
        assertEquals("", stored("TOKEN"))
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun staleTokenIsRefreshedAndTheRequestRepeated() {
        val roleId = signIn("stale-device")
        val old = stored("TOKEN")
        // The token is made stale before the statistics screen loads, so the total appears only
        // after a refresh and the repeated request, and the stored token has changed by then.
        issuedLongAgo(old)
        val screen = Robolectric.buildActivity(Activity_UserCount::class.java).setup().get()
        // every user the server knows; the newest has role id == their count
        waitFor("statistics") { screen.findViewById<TextView>(R.id.leader_list_sumtext).text.toString() == roleId }
        assertNotEquals(old, stored("TOKEN"))
    }

    /** Dates the token's issue back past the server's token lifetime, so the server finds it stale. */
    @Suppress("UNCHECKED_CAST")
    private fun issuedLongAgo(token: String) = synchronized(TestServer.hydro) {
        // The server's private tokenIssued map is reached by reflection while holding the server
        // object's monitor.
        val issued = HydroServer::class.java.getDeclaredField("tokenIssued").apply { isAccessible = true }.get(TestServer.hydro) as MutableMap<String, Long>
        // Moves the issue time back by the lifetime plus one second, so the token is strictly past
        // it: with a 30-minute lifetime, the time moves back 1,801,000 ms.
        issued[token] = issued.getValue(token) - serverData()["tokenLifetimeMinutes"].asLong * 60000L - 1000
    }
}
