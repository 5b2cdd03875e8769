/*
 * Resets SiteFragment's count card to a white background, the default icon and black text, using
 * colors resolved from the application context; the button key is ignored.
 */
package com.example.dengxiaoqing.hydrologyweather.Fragment

import androidx.core.content.ContextCompat
import com.example.dengxiaoqing.hydrologyweather.MyApp.MyAppliction
import com.example.dengxiaoqing.hydrologyweather.R

/**
 * 恢复统计按钮卡片的默认颜色和图标
 */
class InitClickTabHandler(private val fragment: SiteFragment) : (String) -> Unit {
    override fun invoke(buttonKey: String) {
        fragment.cardCount?.setCardBackgroundColor(ContextCompat.getColor(MyAppliction.appContext, R.color.white))
        fragment.iconCount?.setImageResource(R.drawable.ic_baseline_view_comfortable_24)
        fragment.textCount?.setTextColor(ContextCompat.getColor(MyAppliction.appContext, R.color.black))
    }
}
