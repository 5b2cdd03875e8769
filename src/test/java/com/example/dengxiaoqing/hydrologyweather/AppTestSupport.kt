package com.example.dengxiaoqing.hydrologyweather

import android.os.Looper
import android.provider.Settings
import com.example.dengxiaoqing.hydrologyweather.MyApp.MyAppliction
import com.ixtanix.bixin.interfaces.SharedStore
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import server.HydroServer

/** The server stand-in, started once per test JVM sandbox, and the app pointed at it. */
object TestServer {
    val hydro: HydroServer by lazy {
        HydroServer().also { System.setProperty("hydro.server", it.start()) }
    }
}

/** Runs the main looper until [done] holds, as network answers arrive on other threads. */
fun waitFor(what: String, timeoutMs: Long = 8000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        Thread.sleep(20)
    }
}

/** Gives this device a client id the server knows, and returns its role id. */
fun registerDevice(clientId: String = "device-1"): String {
    Settings.Secure.putString(MyAppliction.appContext.contentResolver, Settings.Secure.ANDROID_ID, clientId)
    return TestServer.hydro.registerClient(clientId)
}

/** Stores a login as LoginActivity does, with a fresh token from the server. */
fun signIn(clientId: String = "device-1"): String {
    val roleId = registerDevice(clientId)
    SharedStore.putString(MyAppliction.appContext, "USERTABLE", "USERROLEID", roleId)
    SharedStore.putString(MyAppliction.appContext, "USERTABLE", "TOKEN", TestServer.hydro.issueToken(roleId))
    return roleId
}
