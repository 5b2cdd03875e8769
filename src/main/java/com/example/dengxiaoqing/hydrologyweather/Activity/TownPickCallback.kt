/*
 * Acts as a label-selection callback for SiteCountFragment. It writes the chosen label into the
 * tab text and closes the popup. It shows the section view and town layout only when the label is
 * exactly "乡镇", and hides them otherwise.
 */
package com.example.dengxiaoqing.hydrologyweather.Activity

import android.view.View
import android.widget.PopupWindow

class TownPickCallback(private val fragment : SiteCountFragment, private val popupWindow: PopupWindow) : (String) -> Unit {
    override fun invoke(label: String) {

        fragment.getTabSelectTv()?.text = label
        popupWindow.dismiss()

        if (label == "乡镇")
        {
            fragment.getSectionView()?.visibility = View.VISIBLE
            fragment.getTownLayout()?.visibility = View.VISIBLE
        }
        else
        {
            fragment.getSectionView()?.visibility = View.GONE
            fragment.getTownLayout()?.visibility = View.GONE
        }

    }
}
