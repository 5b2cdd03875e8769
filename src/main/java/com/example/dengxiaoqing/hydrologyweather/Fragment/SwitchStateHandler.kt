package com.example.dengxiaoqing.hydrologyweather.Fragment

/**
 * 处理开关状态变化事件
 * 根据不同的开关键值更新对应的状态
 */
class SwitchStateHandler(private val fragment: SiteFragment) : (String, Boolean) -> Unit {
    /**
     * Keys are matched by value, so the order of these branches does not matter; the seventh key
     * drives drainage stations.
     */
    override fun invoke(key: String, isChecked: Boolean) {
        if (key == fragment.switchDialog.getFirstKey()) {
            fragment.isShowWeatherStations = isChecked
        } else if (key == fragment.switchDialog.getSecondKey()) {
            fragment.isShowWaterStations = isChecked
        } else if (key == fragment.switchDialog.getThirdKey()) {
            fragment.isShowSiteName = isChecked
        } else if (key == fragment.switchDialog.getFourthKey()) {
            fragment.isShowIcon = isChecked
        } else if (key == fragment.switchDialog.getFifthKey()) {
            fragment.isShowRainAmount = isChecked
        } else if (key == fragment.switchDialog.getSeventhKey()) {
            fragment.isShowDrainageStations = isChecked
        } else if (key == fragment.switchDialog.getSixthKey()) {
            fragment.isRequestsEnabled = isChecked
            // Switching off removes the overlay but keeps overlayOptions, so switching on again
            // re-adds the last image without reloading it.
            if (!fragment.isRequestsEnabled) {
                fragment.warningOverlay?.remove()
            } else {
                // overlayOptions stays null until an image has loaded, and then there is nothing
                // to add.
                if (fragment.overlayOptions != null) {
                    fragment.warningOverlay = (fragment.baiduMap?.addOverlay(fragment.overlayOptions))
                }
            }
        }
    }
}
