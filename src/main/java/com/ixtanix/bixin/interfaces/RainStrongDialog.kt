/*
 * Shows a list of warning lines with a title and a close button. setWarnings must be called before
 * the dialog is created; an empty list shows just the title and the button.
 */
package com.ixtanix.bixin.interfaces

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/** Lists warning lines, one per row. */
class RainStrongDialog : DialogFragment() {
    private var warnings: List<String> = emptyList()

    fun setWarnings(warnings: List<String>) {
        this.warnings = warnings
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext())
            .setTitle("告警信息")
            .setItems(warnings.toTypedArray(), null)
            .setPositiveButton("关闭", null)
            .create()
    }
}
