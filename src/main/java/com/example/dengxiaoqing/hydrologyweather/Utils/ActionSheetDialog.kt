/*
 * Builds a bottom sheet of tappable rows in code, with each row wrapped in one Dialog. builder()
 * must run first because it creates the lateinit dialog and item column; any other method called
 * before it throws UninitializedPropertyAccessException. Each row dismisses the sheet and then
 * runs its action. show() appends a grey cancel row last and stretches the window to full width.
 */
package com.example.dengxiaoqing.hydrologyweather.Utils

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView

/** A sheet of text items at the bottom of the screen; an item's listener gets its 0-based index. */
class ActionSheetDialog(private val context: Context) {
    enum class SheetItemColor(val color: Int) {
        Blue(Color.parseColor("#037BFF"))
    }

    private lateinit var dialog: Dialog
    private lateinit var items: LinearLayout

    fun builder(): ActionSheetDialog {
        items = LinearLayout(context)
        items.orientation = LinearLayout.VERTICAL
        items.setBackgroundColor(Color.WHITE)
        dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(items)
        dialog.window?.setGravity(Gravity.BOTTOM)
        return this
    }

    fun setCancelable(cancel: Boolean): ActionSheetDialog {
        dialog.setCancelable(cancel)
        return this
    }

    fun setCanceledOnTouchOutside(cancel: Boolean): ActionSheetDialog {
        dialog.setCanceledOnTouchOutside(cancel)
        return this
    }

    fun addSheetItem(text: String, color: SheetItemColor, listener: (Int) -> Unit): ActionSheetDialog {
        // The index is the row count before this row is added and is captured now. The first sheet
        // item gets 0 and the second gets 1. The cancel row, added later by show(), takes none.
        val which = items.childCount
        addItem(text, color.color) { listener(which) }
        return this
    }

    fun show() {
        addItem("取消", Color.GRAY) {}
        // Setting the layout after the content is in place makes the sheet span the screen width,
        // with a height that fits its rows.
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.show()
    }

    private fun addItem(text: String, color: Int, action: () -> Unit) {
        val item = TextView(context)
        item.text = text
        item.textSize = 18f
        item.setTextColor(color)
        item.gravity = Gravity.CENTER
        item.setPadding(0, 32, 0, 32)
        item.setOnClickListener {
            // Dismisses before running the action, so the action can open another dialog over a
            // closed sheet.
            dialog.dismiss()
            action()
        }
        items.addView(item)
    }
}
