/*
 * Hides the soft keyboard by asking InputMethodManager to close input for the window token of the
 * activity's decor view. @JvmStatic lets Java call it as a plain static method.
 */
package com.ixtanix.bixin.interfaces

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager

object KeyboardUtils {
    @JvmStatic
    fun hideSoftKeyboard(activity: Activity) {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(activity.window.decorView.windowToken, 0)
    }
}
