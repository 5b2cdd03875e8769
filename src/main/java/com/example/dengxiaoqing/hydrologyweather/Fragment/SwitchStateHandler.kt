/*
 * Receives (key, isChecked) from sitetSwitchDialog, matches the key against the dialog's getters
 * and stores the flag on SiteFragment. Only the sixth key changes the map right away. The other
 * keys only set fields, and an unknown key changes nothing.
 */
package com.example.dengxiaoqing.hydrologyweather.Fragment

/**
 * 处理开关状态变化事件
 * 根据不同的开关键值更新对应的状态
 */
class SwitchStateHandler(private val fragment: SiteFragment) : (String, Boolean) -> Unit {
    override fun invoke(key: String, isChecked: Boolean) {
        if (key == fragment.switchDialog.getFirstKey()) {
            fragment.showWeatherStations = isChecked
        } else if (key == fragment.switchDialog.getSecondKey()) {
            fragment.showWaterStations = isChecked
        } else if (key == fragment.switchDialog.getThirdKey()) {
            fragment.showSiteName = isChecked
        } else if (key == fragment.switchDialog.getFourthKey()) {
            fragment.showIcon = isChecked
        } else if (key == fragment.switchDialog.getFifthKey()) {
            fragment.showRainAmount = isChecked
        } else if (key == fragment.switchDialog.getSeventhKey()) {
            fragment.showDrainageStations = isChecked
        } else if (key == fragment.switchDialog.getSixthKey()) {
            fragment.showRainImage = isChecked
            // Turning the switch off removes the current overlay. Turning it on re-adds the
            // options stored by GroundOverlayTarget, and does nothing before any image has loaded.
            if (!fragment.showRainImage) {
                fragment.rainOverlay?.remove()
            } else {
                if (fragment.overlayOptions != null) {
                    fragment.rainOverlay = (fragment.baiduMap?.addOverlay(fragment.overlayOptions))
                }
            }
        }
    }
}
