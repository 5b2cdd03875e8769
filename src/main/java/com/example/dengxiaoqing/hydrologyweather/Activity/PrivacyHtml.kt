/*
 * Displays a web page in a WebView. It shows the privacy page by default, or the user agreement
 * page with a matching title when the starting intent has the string extra "type" equal to "1".
 * The return image at the top finishes the activity.
 */
package com.example.dengxiaoqing.hydrologyweather.Activity

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView

import com.example.dengxiaoqing.hydrologyweather.Base.BaseActivity
import com.example.dengxiaoqing.hydrologyweather.R

class PrivacyHtml : BaseActivity()
{


    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_html)

        val type = intent.getStringExtra("type")

        var path = "https://www.hydro-portal.example/antibody/huawei_shuiwen.html"
        // Any other "type" value, or none at all, keeps the default page and the title from the
        // layout.
        if (type != null && type == "1")
        {
            findViewById<TextView>(R.id.infoTitle).text = "用户协议"
            path = "https://www.hydro-portal.example/antibody/agreenment_shuiwen.html"
        }

        findViewById<WebView>(R.id.privacyWebview).loadUrl(path)

        findViewById<ImageView>(R.id.activity_top_return).setOnClickListener {
            finishOnClick(it)
        }

        this.refreshBar()
    }

    private fun finishOnClick(v: View) {
        finish()
    }

    override fun onClick(p0: View?) {
        TODO("not implemented")
    }
}
