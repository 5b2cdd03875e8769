/*
 * Shows a date-time picker built from a Builder. Builder setters collect options, and build()
 * hands that same builder object to a new fragment as its options. onCreateDialog clamps the start
 * time, then adds one NumberPicker per Calendar field in a row and records each under its field
 * constant. The positive button reads the wheels back through pickedMillis. The negative button
 * and a cancel both report 0, so the listener cannot tell them apart.
 */
package com.ixtanix.bixin.interfaces

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.example.dengxiaoqing.hydrologyweather.CustomView.pickerview.data.Type
import java.util.Calendar

/**
 * Wheel picker for a date and time, one wheel per field its type shows; the listener gets the
 * picked millis (kept within min and max), or 0 on cancel.
 */
class DateTimePickerDialog : DialogFragment() {
    /**
     * A fresh Builder with defaults until build() replaces it. The options live only in this
     * field, not in fragment arguments.
     */
    private var options = Builder()
    /**
     * Keyed by Calendar field constants, so pickedMillis finds each wheel by the field it shows.
     * The map keeps insertion order.
     */
    private val wheels = LinkedHashMap<Int, NumberPicker>()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        val now = Calendar.getInstance()
        // A currentMillis of 0 or less means now. Either way the start time is clamped, so a start
        // after maxMillis opens the picker at maxMillis.
        now.timeInMillis = clamp(if (options.currentMillis > 0) options.currentMillis else System.currentTimeMillis())
        val thisYear = now.get(Calendar.YEAR)
        // Uses the years of the bounds when they are set. With no bounds, a shown year Y gives a
        // range from Y-10 to Y+10.
        val firstYear = if (options.minMillis > 0) yearOf(options.minMillis) else thisYear - 10
        val lastYear = if (options.maxMillis > 0) yearOf(options.maxMillis) else thisYear + 10
        val row = LinearLayout(ctx)
        row.gravity = Gravity.CENTER
        addWheel(row, Calendar.YEAR, firstYear, lastYear, now.get(Calendar.YEAR), options.yearText)
        // The wheel shows months 1 to 12 while Calendar.MONTH is 0-based, hence +1 here and -1 in
        // pickedMillis.
        addWheel(row, Calendar.MONTH, 1, 12, now.get(Calendar.MONTH) + 1, options.monthText)
        // Always offers days 1 to 31 whatever the month; pickedMillis caps the day to the month's
        // length.
        addWheel(row, Calendar.DAY_OF_MONTH, 1, 31, now.get(Calendar.DAY_OF_MONTH), options.dayText)
        addWheel(row, Calendar.HOUR_OF_DAY, 0, 23, now.get(Calendar.HOUR_OF_DAY), options.hourText)
        // Only ALL gets a minute wheel. For YEAR_MONTH_DAY_HOUR there is no MINUTE entry, and
        // pickedMillis uses minute 0.
        if (options.type == Type.ALL) {
            addWheel(row, Calendar.MINUTE, 0, 59, now.get(Calendar.MINUTE), options.minuteText)
        }
        val title = TextView(ctx)
        title.text = options.titleText
        title.gravity = Gravity.CENTER
        title.setPadding(0, 24, 0, 24)
        title.setTextColor(Color.WHITE)
        title.setBackgroundColor(options.themeColor)
        return AlertDialog.Builder(ctx)
            .setCustomTitle(title)
            .setView(row)
            .setPositiveButton(options.sureText) { _, _ -> options.callback?.onTimeSelected(this, pickedMillis()) }
            .setNegativeButton(options.cancelText) { _, _ -> options.callback?.onTimeSelected(this, 0) }
            .create()
    }

    /**
     * Runs on back or on a touch outside the dialog, and reports 0 just as the cancel button does.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        options.callback?.onTimeSelected(this, 0)
    }

    private fun addWheel(row: LinearLayout, field: Int, min: Int, max: Int, value: Int, unit: String) {
        val wheel = NumberPicker(row.context)
        wheel.minValue = min
        wheel.maxValue = max
        wheel.value = value
        wheel.wrapSelectorWheel = options.cyclic
        // Pads values below 10 with a zero and appends the unit, so 5 with unit "h" shows "05h".
        // Years are never padded.
        wheel.setFormatter { (if (it < 10) "0$it" else "$it") + unit }
        // Blocking descendant focus keeps the picker's inner edit field from taking focus and
        // opening the keyboard.
        wheel.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
        // The NumberPicker text colour and size setters exist only from API 29. Older devices keep
        // the default look, and textSize is applied only here, read as sp.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            wheel.textColor = options.selectedTextColor
            wheel.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, options.textSize.toFloat(), resources.displayMetrics)
        }
        row.addView(wheel)
        wheels[field] = wheel
    }

    /**
     * Rebuilds the time from the wheels and clamps it. It is called only from the positive button,
     * after onCreateDialog has added the year, month, day and hour wheels.
     */
    private fun pickedMillis(): Long {
        val calendar = Calendar.getInstance()
        // Clearing zeroes every field, including seconds and milliseconds, so the result lands
        // exactly on a whole minute.
        calendar.clear()
        // Sets day 1 first, so getActualMaximum below measures the picked year and month. Day 31
        // in a 30-day month becomes 30, and in February it becomes 28 or 29.
        calendar.set(wheels[Calendar.YEAR]!!.value, wheels[Calendar.MONTH]!!.value - 1, 1)
        val day = wheels[Calendar.DAY_OF_MONTH]!!.value
        calendar.set(Calendar.DAY_OF_MONTH, minOf(day, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)))
        calendar.set(Calendar.HOUR_OF_DAY, wheels[Calendar.HOUR_OF_DAY]!!.value)
        calendar.set(Calendar.MINUTE, wheels[Calendar.MINUTE]?.value ?: 0)
        return clamp(calendar.timeInMillis)
    }

    /**
     * A bound of 0 or less means no bound. Max is checked before min, so if min exceeds max, min
     * wins: min 100, max 50 and input 70 give 50, then 100.
     */
    private fun clamp(millis: Long): Long {
        var result = millis
        if (options.maxMillis > 0 && result > options.maxMillis) result = options.maxMillis
        if (options.minMillis > 0 && result < options.minMillis) result = options.minMillis
        return result
    }

    /**
     * Reads the year in the device's default time zone, the same zone the wheels use.
     */
    private fun yearOf(millis: Long): Int {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = millis
        return calendar.get(Calendar.YEAR)
    }

    /**
     * Each setter returns this builder through apply, so calls chain. The internal fields are read
     * directly by the dialog.
     */
    class Builder {
        internal var callback: OnTimeSelectListener? = null
        internal var cancelText = "取消"
        internal var sureText = "确定"
        internal var titleText = ""
        internal var yearText = ""
        internal var monthText = ""
        internal var dayText = ""
        internal var hourText = ""
        internal var minuteText = ""
        internal var cyclic = true
        internal var minMillis = 0L
        internal var maxMillis = 0L
        internal var currentMillis = 0L
        internal var themeColor = Color.DKGRAY
        internal var type = Type.ALL
        internal var normalTextColor = Color.GRAY
        internal var selectedTextColor = Color.BLACK
        /**
         * Read in sp by addWheel, on API 29 and above only.
         */
        internal var textSize = 12

        fun setCallback(callback: OnTimeSelectListener) = apply { this.callback = callback }
        fun setCancelText(text: String) = apply { cancelText = text }
        fun setSureText(text: String) = apply { sureText = text }
        fun setTitleText(text: String) = apply { titleText = text }
        fun setYearText(text: String) = apply { yearText = text }
        fun setMonthText(text: String) = apply { monthText = text }
        fun setDayText(text: String) = apply { dayText = text }
        fun setHourText(text: String) = apply { hourText = text }
        fun setMinuteText(text: String) = apply { minuteText = text }
        fun setCyclic(cyclic: Boolean) = apply { this.cyclic = cyclic }
        fun setMinMillis(millis: Long) = apply { minMillis = millis }
        fun setMaxMillis(millis: Long) = apply { maxMillis = millis }
        fun setCurrentMillis(millis: Long) = apply { currentMillis = millis }
        fun setThemeColor(color: Int) = apply { themeColor = color }
        fun setType(type: Type) = apply { this.type = type }
        fun setNormalTextColor(color: Int) = apply { normalTextColor = color }
        fun setSelectedTextColor(color: Int) = apply { selectedTextColor = color }
        fun setTextSize(size: Int) = apply { textSize = size }

        /**
         * Passes this builder itself rather than a copy, so setters called on it before the dialog
         * is created still take effect.
         */
        fun build(): DateTimePickerDialog = DateTimePickerDialog().also { it.options = this }
    }
}
