package com.ixtanix.bixin.interfaces

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.widget.Toast
import com.example.dengxiaoqing.hydrologyweather.MyApp.MyAppliction
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * Small UI helpers: toasts, the loading dialog, number and time formatting, assets, the client id.
 */
object UiUtils {
    private var toast: Toast? = null
    private var loading: ProgressDialog? = null

    @JvmStatic
    fun showToast(msg: String?) {
        toast?.cancel()
        toast = Toast.makeText(MyAppliction.appContext, msg, Toast.LENGTH_SHORT)
        toast!!.show()
    }

    @JvmStatic
    fun dismissToast() {
        toast?.cancel()
        toast = null
    }

    @JvmStatic
    fun showLoading(ctx: Context?, msg: String) {
        if (ctx == null) return
        dismissLoading()
        val dialog = ProgressDialog(ctx)
        dialog.setMessage(msg)
        dialog.setCancelable(false)
        dialog.show()
        loading = dialog
    }

    @JvmStatic
    fun dismissLoading() {
        try {
            if (loading?.isShowing == true) loading?.dismiss()
        } catch (e: IllegalArgumentException) {
            // the window's activity is already gone
        }
        loading = null
    }

    @JvmStatic
    fun showError() {
        showToast("获取数据失败")
    }

    @JvmStatic
    fun dp2px(ctx: Context, dp: Float): Int {
        return (dp * ctx.resources.displayMetrics.density + 0.5f).toInt()
    }

    /** Rounds a numeric string half-up to `scale` decimals; anything else comes back unchanged. */
    @JvmStatic
    fun roundNumber(value: String?, scale: Int): String {
        return try {
            BigDecimal(value!!.trim()).setScale(scale, RoundingMode.HALF_UP).toPlainString()
        } catch (e: RuntimeException) {
            value.toString()
        }
    }

    @JvmStatic
    fun convertTime(time: String, fromPattern: String, toPattern: String): String {
        return SimpleDateFormat(toPattern).format(SimpleDateFormat(fromPattern).parse(time)!!)
    }

    /** A "yyyy-MM-dd HH:mm:ss" time floored to its five-minute step, seconds 00. */
    @JvmStatic
    fun getFiveTime(time: String): String {
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val calendar = Calendar.getInstance()
        calendar.time = format.parse(time)!!
        calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE) / 5 * 5)
        calendar.set(Calendar.SECOND, 0)
        return format.format(calendar.time)
    }

    @JvmStatic
    fun readAsset(ctx: Context?, name: String): String {
        return ctx?.assets?.open(name)?.bufferedReader()?.use { it.readText() } ?: ""
    }

    /** The id the app logs in with and registers with an invite code. */
    @SuppressLint("HardwareIds")
    @JvmStatic
    fun getClientId(): String {
        return Settings.Secure.getString(MyAppliction.appContext.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    }

    /** The file name of a warning sign image, taken from its path or URL. */
    @JvmStatic
    fun convertImageName(signImg: String?): String {
        val path = signImg ?: ""
        return path.substring(maxOf(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1)
    }

    @JvmStatic
    fun startActivity(ctx: Context, cls: Class<*>) {
        ctx.startActivity(Intent(ctx, cls))
    }
}
