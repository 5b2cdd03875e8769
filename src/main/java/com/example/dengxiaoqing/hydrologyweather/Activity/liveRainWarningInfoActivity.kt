/*
 * Shows one rain warning's name, time and content from the "info" extra that
 * liveRainWarningActivity attaches when a list item is tapped. onCreate sets the layout first,
 * then the status bar, then the texts.
 */
package com.example.dengxiaoqing.hydrologyweather.Activity

import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.example.dengxiaoqing.hydrologyweather.Base.BaseActivity
import com.example.dengxiaoqing.hydrologyweather.Model.RainWarningModel
import com.example.dengxiaoqing.hydrologyweather.R
import com.gyf.barlibrary.ImmersionBar

class liveRainWarningInfoActivity : BaseActivity()
{

    override fun onClick(v: View?) {

    }

    fun initStatusBar()
    {
        refreshBar()
        ImmersionBar.with(this)
            .keyboardEnable(true)
            .statusBarView(R.id.top_view).init()
    }

    fun showWarningInfo()
    {
        // The extra must be present and of this type; a missing or different value makes the cast
        // throw, so the screen fails to open.
        val bean = intent.getSerializableExtra("info") as RainWarningModel.OBean.ListBean
        findViewById<TextView>(R.id.warningInfoTitleTv).text = bean.name
        findViewById<TextView>(R.id.warningInfoTimeTv).text = bean.timeData
        findViewById<TextView>(R.id.warningInfoContentTv).text = bean.content
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_rain_warning_info)
        initStatusBar()
        showWarningInfo()
    }
}
