package com.ixtanix.bixin.interfaces

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.example.dengxiaoqing.hydrologyweather.MyApp.MyAppliction

/** Glide's request manager, bound to the application (Glide 3 ties activities to the support library). */
object ImageLoader {
    @JvmStatic
    fun with(ctx: Context?): RequestManager {
        val appContext: Context = (ctx ?: MyAppliction.appContext).applicationContext
        return Glide.with(appContext)
    }
}
