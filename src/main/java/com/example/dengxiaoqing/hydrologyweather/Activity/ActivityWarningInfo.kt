/*
 * Shows the details of one weather warning passed in through the launching intent and, unless the
 * stored USERTABLE value is "yes", reports that warning's message id to the server. onCreate sets
 * up the toolbar, then calls bindWarningData, then loadWarningDetail. The order matters because
 * bindWarningData sets msgId, and loadWarningDetail sends nothing while msgId is still 0.
 */
package com.example.dengxiaoqing.hydrologyweather.Activity

import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.ixtanix.bixin.interfaces.RetrofitClient
import com.ixtanix.bixin.interfaces.UiUtils
import com.ixtanix.bixin.interfaces.SharedStore
import com.ixtanix.bixin.interfaces.WeatherService
import com.bumptech.glide.Glide
import com.example.dengxiaoqing.hydrologyweather.Base.BaseActivity
import com.example.dengxiaoqing.hydrologyweather.Model.WeatherWarningModel
import com.example.dengxiaoqing.hydrologyweather.MyApp.MyAppliction
import com.example.dengxiaoqing.hydrologyweather.R

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ActivityWarningInfo : BaseActivity() {

    /**
     * Holds 0 until bindWarningData copies the warning's msg_id; a value of 0 stops
     * loadWarningDetail from making its request.
     */
    private var msgId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_warning_detail)
        setupToolbar()
        bindWarningData()
        loadWarningDetail()
    }

    override fun onClick(v: View?) {
        TODO("not implemented")
    }

    fun setupToolbar() {
        refreshBar()
        setMarqueeText("预警详情")
        showActionLabel("返回")
        setActionListener { itemId ->
            if (itemId == BaseActivity.defaultActionId) {
                finish()
            }
        }
    }

    fun bindWarningData() {
        // The extra must exist and be a WeatherWarningModel.OBean, or this cast throws and the
        // screen fails in onCreate.
        val info = intent.getSerializableExtra("yujinginfo") as WeatherWarningModel.OBean
        msgId = info.msg_id
        // Html.fromHtml renders markup in the title, warning text and defense text, so tags in
        // these fields are not shown literally.
        findViewById<TextView>(R.id.yujing_biaoti).text = Html.fromHtml(info.title)
        findViewById<TextView>(R.id.yujing_wenzhang).text = Html.fromHtml(info.warningInfo)
        findViewById<TextView>(R.id.tv_content).text = Html.fromHtml(info.defenseS)
        val time = info.fb_time
        findViewById<TextView>(R.id.textView1_riqi).text = time
        val imageName = UiUtils.convertImageName(info.signImg)
        // For a converted name N, the image URL is serverRoot() followed by "api/image/yjimgs/N".
        val yujingimageurl = RetrofitClient.serverRoot() + "api/image/yjimgs/$imageName"
        Glide.with(this)
            .load(yujingimageurl)
            .into(findViewById<ImageView>(R.id.yujingzitupian))
    }

    fun loadWarningDetail() {
        // The default "TOURIST" is used when USERTABLE was never stored; only the exact value
        // "yes" skips the request below.
        val ua = SharedStore.getString(this, "USERTABLE", "TOURIST")
        if (ua != "yes") {
            val service: WeatherService = RetrofitClient.getRetrofit().create(WeatherService::class.java)
            if (msgId != 0) {
                // The id goes out as text, so msgId 42 is sent as "42" together with the user's
                // role id.
                service.sendWarningMsgId(MyAppliction.getUserRoleId(), msgId.toString()).enqueue(
                    WarningDetailCallback()
                )
            }
        }
    }

    private class WarningDetailCallback : Callback<JSONObject> {
        override fun onResponse(call: Call<JSONObject>, response: Response<JSONObject>) {
        }

        override fun onFailure(call: Call<JSONObject>, t: Throwable) {
        }
    }
}
