/*
 * Starts ActivityWarningInfo for a clicked weather warning and passes the warning object as an
 * extra.
 */
package com.example.dengxiaoqing.hydrologyweather.Fragment

import android.content.Intent
import android.os.Bundle
import com.example.dengxiaoqing.hydrologyweather.Activity.ActivityWarningInfo
import com.example.dengxiaoqing.hydrologyweather.Model.WeatherWarningModel

/**
 * 处理预警信息点击事件，打开预警详情页面
 */
class WarningInfoOpener(private val fragment: SiteFragment) : (WeatherWarningModel.OBean) -> Unit {
    override fun invoke(clickedWarning: WeatherWarningModel.OBean) {
        val intent = Intent(fragment.activity, ActivityWarningInfo::class.java)
        val bundle = Bundle()
        // The receiving activity must read the same "yujinginfo" key, and the model must be
        // Serializable for putSerializable to accept it.
        bundle.putSerializable("yujinginfo", clickedWarning)
        intent.putExtras(bundle)
        fragment.startActivity(intent)
    }
}
