package com.ixtanix.bixin.interfaces

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat

/** Colours and drawables from resources. */
object ColorUtil {
    @JvmStatic
    fun getColor(ctx: Context, id: Int): Int = ContextCompat.getColor(ctx, id)

    @JvmStatic
    fun getDrawable(ctx: Context, id: Int): Drawable? = ContextCompat.getDrawable(ctx, id)
}
