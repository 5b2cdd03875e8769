package com.example.dengxiaoqing.hydrologyweather

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import com.example.dengxiaoqing.hydrologyweather.Activity.liveRainWarningInfoActivity
import com.example.dengxiaoqing.hydrologyweather.Model.RainWarningModel
import com.example.dengxiaoqing.hydrologyweather.MyApp.MyAppliction
import com.example.dengxiaoqing.hydrologyweather.Socekt.SoceketService
import com.ixtanix.bixin.interfaces.SharedStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.net.ServerSocket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SocketServiceTest {
    @get:Rule val app = AppRule()

    /** The names of the live warnings pushed on connecting, one a record: hourly rain at the alarm in the last two hours, stations shown, not pumps. */
    private fun recentWarnings(): List<String> {
        val data = serverData()
        val alarm = data["hourAlarmMm"].asDouble
        val since = System.currentTimeMillis() - 2 * 3600000L
        return data["stations"].asJsonArray.map { it.asJsonObject }
                .filter { s -> s["blank"].asString == "0" && s["serverType"].asInt != 2 }
                .flatMap { s ->
                    s["rain"].asString.split(" ").filter { it.isNotEmpty() }.take(2).withIndex()
                        .filter { (k, mm) -> mm.toDouble() >= alarm && baseHour() - k * 3600000L >= since }
                        .map { s["addr"].asString + s["siteName"].asString + "雨强告警" }
                }
    }

    @Test
    fun pushedLiveRainWarningBecomesNotification() {
        TestServer.hydro
        signIn("socket-device")
        val pushes = recentWarnings()
        assertTrue("the data set holds several recent live warnings", pushes.size > 1)

        // The alarm sound plays as on a device, where the raw resource is a playable file; with
        // the looping setting on, each push plays it.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, player -> synchronized(players) { players.add(player) } }
        SharedStore.putString(MyAppliction.appContext, "USERTABLE", "RAINVALUE", "true")
        // The server is down at the first attempt, and the service reconnects once it is up.
        val server = System.getProperty("hydro.server")
        System.setProperty("hydro.server", "http://127.0.0.1:" + ServerSocket(0).use { it.localPort } + "/")
        Robolectric.buildService(SoceketService::class.java).create()
        System.setProperty("hydro.server", server)
        fun connected() = Thread.getAllStackTraces().values.any { s -> s.any { it.methodName == "loopReader" } }
        waitFor("a reconnect") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); connected() }
        val manager = MyAppliction.appContext.getSystemService(NotificationManager::class.java)
        fun warning() = manager.activeNotifications.map { it.notification }
                .firstOrNull { it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() == "您有新的降雨量告警" }
        waitFor("warning notification") { warning() != null }

        val opens = shadowOf(warning()!!.contentIntent).savedIntent
        assertEquals(liveRainWarningInfoActivity::class.java.name, opens.component!!.className)
        val info = opens.getSerializableExtra("info") as RainWarningModel.OBean.ListBean
        assertTrue(info.name, info.name in pushes)

        // Switching the alarm off stops every player the pushes started.
        fun playing() = synchronized(players) { players.filter { it.state == ShadowMediaPlayer.State.STARTED } }
        waitFor("every push's alarm") { synchronized(players) { players.size == pushes.size } && playing().isNotEmpty() }
        MyAppliction.appContext.sendBroadcast(Intent("com.example.dengxiaoqing.MyTaskServiceStopVoice").putExtra("type", "1"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf<ShadowMediaPlayer>(), playing())

        // Closed as logout closes it: every push before the close is handled within this test.
        MyAppliction.appContext.sendBroadcast(Intent("com.example.dengxiaoqing.MyTaskServiceStopVoice").putExtra("type", "2"))
        waitFor("the socket closed") { !connected() }
    }
}
