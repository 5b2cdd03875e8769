package com.example.dengxiaoqing.hydrologyweather.Fragment

import androidx.core.content.ContextCompat
import com.example.dengxiaoqing.hydrologyweather.MyApp.MyAppliction
import com.example.dengxiaoqing.hydrologyweather.R

/**
 * 恢复开关按钮的默认样式并刷新显示
 */
class InitViewTabHandler(private val fragment: SiteFragment) : (String) -> Unit {
    /**
     * buttonKey is unused; this resets the switch card style and redraws markers using the current
     * switch flags.
     */
    override fun invoke(buttonKey: String) {
        fragment.cardSwitch?.setCardBackgroundColor(ContextCompat.getColor(MyAppliction.appContext, R.color.white))
        fragment.iconSwitch?.setImageResource(R.drawable.ic_baseline_my_library_books_24)
        fragment.textSwitch?.setTextColor(ContextCompat.getColor(MyAppliction.appContext, R.color.black))
        fragment.refreshMarkers()
        // The quality dialog opens only when drainage stations were off as the switch dialog
        // opened and are shown now.
        if (!fragment.previousShowDrainage) {
            if (fragment.showDrainageStations) {
                fragment.showQualityDialog()
            }
        }
    }
}
