/*
 * For any clicked rain card, opens a new RainStrongDialog filled with the rain strings given at
 * construction; the clicked item is not read.
 */
package com.example.dengxiaoqing.hydrologyweather.Fragment

import com.ixtanix.bixin.interfaces.RainStrongDialog
import com.example.dengxiaoqing.hydrologyweather.Model.RainWarningModel

/**
 * 处理降雨信息卡片点击事件，打开降雨警告弹窗
 */
class RainCardClickHandler(
    private val rainData: List<String>,
    private val fragment: SiteFragment
) : (RainWarningModel.OBean.ListBean) -> Unit {

    override fun invoke(clickedData: RainWarningModel.OBean.ListBean) {
        val rainStrongDialog = RainStrongDialog()
        rainStrongDialog.setWarnings(rainData)
        if (!rainStrongDialog.isAdded()) {
            // Throws if the fragment is no longer attached to an activity.
            rainStrongDialog.show(fragment.activity!!.supportFragmentManager, "rainStrong")
        }
    }
}
