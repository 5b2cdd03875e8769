package com.ixtanix.bixin.interfaces

/** Called with the picked time in millis, or 0 when the picker is cancelled. */
interface OnTimeSelectListener {
    fun onTimeSelected(dialog: DateTimePickerDialog?, millis: Long)
}
