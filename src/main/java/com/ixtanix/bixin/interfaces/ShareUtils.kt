/*
 * Draws one view, then a second one over it when it differs, into an ARGB bitmap, saves that as a
 * PNG in the app's cache directory and opens a share chooser with a file URI to it; a failed write
 * shows a toast instead.
 */
package com.ixtanix.bixin.interfaces

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object ShareUtils {
    /** Draws `view` (and `content` over it, if another view) to a PNG and offers it to a share chooser. */
    @JvmStatic
    fun captureView(activity: Activity, view: View, content: View, fileName: String) {
        try {
            // Width and height are at least 1 because createBitmap rejects zero, which a view that
            // is not laid out yet reports.
            val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            view.draw(canvas)
            if (content !== view) content.draw(canvas)
            val file = File(activity.externalCacheDir ?: activity.cacheDir, fileName)
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "image/png"
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
            activity.startActivity(Intent.createChooser(intent, "分享"))
        } catch (e: IOException) {
            UiUtils.showToast("分享失败")
        }
    }
}
