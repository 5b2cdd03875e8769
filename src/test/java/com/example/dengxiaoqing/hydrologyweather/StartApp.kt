package com.example.dengxiaoqing.hydrologyweather

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.example.dengxiaoqing.hydrologyweather.Activity.User.LoginActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import server.HydroServer

/**
 * The start, not a test: Robolectric plays the host, creating MyAppliction from the manifest and
 * then the launcher LoginActivity, with hydro.server pointing at the server stand-in. Prints what
 * the first screen shows. Run it with `mvn -B -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        System.setProperty("hydro.server", HydroServer().start())
        println("server: " + System.getProperty("hydro.server"))
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        println("screen: " + activity.javaClass.simpleName)
        show(activity.window.decorView)
    }

    private fun show(view: View) {
        if (view.visibility != View.VISIBLE) return
        when {
            view is EditText -> println("  [" + (view.hint ?: "") + "] " + view.text)
            view is TextView && view.text.isNotEmpty() -> println("  " + view.text)
            view.contentDescription != null -> println("  (" + view.contentDescription + ")")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i))
    }
}
