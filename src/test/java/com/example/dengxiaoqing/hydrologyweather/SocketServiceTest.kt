package com.example.dengxiaoqing.hydrologyweather

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.example.dengxiaoqing.hydrologyweather.Activity.liveRainWarningInfoActivity
import com.example.dengxiaoqing.hydrologyweather.Model.RainWarningModel
import com.example.dengxiaoqing.hydrologyweather.MyApp.MyAppliction
import com.example.dengxiaoqing.hydrologyweather.Socekt.SoceketService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class SocketServiceTest {
    @get:Rule val app = AppRule()

    /** Live warnings of the last two hours in data.json: stations shown, not pumps, hourly rain at the alarm. */
    private fun recentWarningNames(): Set<String> {
        val data = serverData()
        val alarm = data["hourAlarmMm"].asDouble
        return data["stations"].asJsonArray.map { it.asJsonObject }
                .filter { s -> s["blank"].asString == "0" && s["serverType"].asInt != 2 }
                .filter { s -> s["rain"].asString.split(" ").filter { it.isNotEmpty() }.take(2).any { it.toDouble() >= alarm } }
                .map { s -> s["addr"].asString + s["siteName"].asString + "雨强告警" }
                .toSet()
    }

    @Test
    fun pushedLiveRainWarningBecomesNotification() {
        TestServer.hydro
        signIn("socket-device")
        val expected = recentWarningNames()
        assertTrue("the data set holds recent live warnings", expected.isNotEmpty())

        // The alarm sound plays as on a device, where the raw resource is a playable file.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
        Robolectric.buildService(SoceketService::class.java).create()
        val manager = MyAppliction.appContext.getSystemService(NotificationManager::class.java)
        fun warning() = manager.activeNotifications.map { it.notification }
                .firstOrNull { it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() == "您有新的降雨量告警" }
        waitFor("warning notification") { warning() != null }

        val opens = shadowOf(warning()!!.contentIntent).savedIntent
        assertEquals(liveRainWarningInfoActivity::class.java.name, opens.component!!.className)
        val info = opens.getSerializableExtra("info") as RainWarningModel.OBean.ListBean
        assertTrue(info.name, info.name in expected)

        // Closed as logout closes it: every push before the close is handled within this test.
        MyAppliction.appContext.sendBroadcast(Intent("com.example.dengxiaoqing.MyTaskServiceStopVoice").putExtra("type", "2"))
        waitFor("the socket closed") { Thread.getAllStackTraces().values.none { s -> s.any { it.methodName == "loopReader" } } }
    }
}
