/*
 * Shows a fixed warning-info picture under a title bar, and the tv_back view closes the screen.
 */
package com.example.dengxiaoqing.hydrologyweather.Activity

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.example.dengxiaoqing.hydrologyweather.Base.BaseActivity
import com.example.dengxiaoqing.hydrologyweather.R
import com.gyf.barlibrary.ImmersionBar

class Activity_warningInfo : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_warning_info)

        // The framework action bar is hidden when the theme provides one, so it does not appear
        // above the layout's own title area.
        if (supportActionBar != null) {
            supportActionBar!!.hide()
        }

        setMarqueeText("预警信息")
        ImmersionBar.with(this)
            .keyboardEnable(true)
            .statusBarView(com.gyf.barlibrary.R.id.top)
            .init()
        showActionLabel("返回")

        // Unlike the other screens, back is handled by a listener on tv_back rather than through
        // setActionListener.
        findViewById<TextView>(R.id.tv_back).setOnClickListener(this::onBackClick)

        // 加载预警图片
        Glide.with(this).load(R.drawable.warning_info_picture).into(findViewById<ImageView>(R.id.warningInfoImage))
    }

    private fun onBackClick(view: View) {
        finish()
    }

    override fun onClick(v: View) {
    }
}
