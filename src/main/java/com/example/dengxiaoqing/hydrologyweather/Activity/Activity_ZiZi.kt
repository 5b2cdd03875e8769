/*
 * Opens a static screen with the activity_zizi layout and a title bar whose default action
 * finishes it.
 */
package com.example.dengxiaoqing.hydrologyweather.Activity

import android.os.Bundle
import android.view.View

import com.example.dengxiaoqing.hydrologyweather.Base.BaseActivity
import com.gyf.barlibrary.ImmersionBar
import com.gyf.barlibrary.R

class Activity_ZiZi : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // R here is com.gyf.barlibrary.R, so both this layout and R.id.top are looked up through
        // that class.
        setContentView(R.layout.activity_zizi)
        initView()
    }

    override fun onClick(view: View?) {
        TODO("not implemented")
    }

    fun initView() {
        refreshBar()
        showActionLabel("返回")
        setActionListener { itemId ->
            if (BaseActivity.defaultActionId == itemId) {
                finish()
            }
        }
        ImmersionBar.with(this).keyboardEnable(true).statusBarView(R.id.top).init()
        setMarqueeText("甲测资字")
    }
}
