/*
 * Registers a user by invite code. initViews wires the back action, the register button and the
 * privacy-policy link. submitInviteCode requires the privacy checkbox and a non-empty code, then
 * sends the code with UiUtils.getClientId() through WeatherService.registerByCode. The request
 * runs on the IO scheduler and its Return result is handled on the main thread: e == 1 closes the
 * screen, and any other value shows the server's message in s or a generic failure toast.
 */
package com.example.dengxiaoqing.hydrologyweather.Activity.User

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.ixtanix.bixin.interfaces.RetrofitClient
import com.ixtanix.bixin.interfaces.UiUtils
import com.ixtanix.bixin.interfaces.ResponseBodyObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import com.ixtanix.bixin.interfaces.WeatherService
import io.reactivex.disposables.Disposable
import com.example.dengxiaoqing.hydrologyweather.Activity.PrivacyHtml
import com.example.dengxiaoqing.hydrologyweather.Base.BaseActivity
import com.example.dengxiaoqing.hydrologyweather.Model.Return
import com.example.dengxiaoqing.hydrologyweather.R
import com.gyf.barlibrary.ImmersionBar

class Activity_CodeRegister : BaseActivity() {

    // 初始化界面
    fun initViews() {
        refreshBar()
        ImmersionBar.with(this).keyboardEnable(true).statusBarView(com.gyf.barlibrary.R.id.top).init()
        showActionLabel("返回")
        setMarqueeText("注册")
        setActionListener { finish() }
        findViewById<Button>(R.id.registerBtn).setOnClickListener { submitInviteCode() }
        findViewById<TextView>(R.id.yinsiTv).setOnClickListener {
            startActivity(Intent(this@Activity_CodeRegister, PrivacyHtml::class.java))
        }
    }

    // 验证与提交注册

    fun submitInviteCode() {
        // The checkbox gate comes before any input is read, so no request goes out until the
        // policy box is ticked.
        if (!findViewById<CheckBox>(R.id.check_prive).isChecked) {
            UiUtils.showToast("请阅读并同意隐私政策")
            return
        }

        val inviteCode = findViewById<EditText>(R.id.userNameEdit).text.toString()

        // Only an exactly empty string is rejected; a code of spaces is sent as typed.
        if ("" == inviteCode) {
            UiUtils.showToast("请输入邀请码")
            return
        }

        val observable = RetrofitClient.getRetrofit().create(WeatherService::class.java).registerByCode(inviteCode, UiUtils.getClientId())
        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : ResponseBodyObserver<Return>() {
            override fun onNext(user: Return) {
                // Loading is dismissed on both the onNext and onError paths.
                UiUtils.dismissLoading()
                if (user.e == 1) {
                    UiUtils.showToast("注册成功")
                    finish()
                } else {
                    // A server message in s takes precedence over the generic failure text.
                    if (user.s != null) UiUtils.showToast(user.s.toString())
                    else
                        UiUtils.showToast("注册失败")
                }
            }

            // An error only dismisses loading, with no toast, so the screen stays open for another
            // try.
            override fun onError(e: Throwable) {
                UiUtils.dismissLoading()
            }

            override fun onComplete() {}

            override fun onSubscribe(d: Disposable) {}
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_code_register)
        initViews()
    }

    /**
     * Clicks are handled by the lambdas set in initViews, so the base onClick is left empty.
     */
    override fun onClick(v: View) {}

    override fun onDestroy() {
        super.onDestroy()
    }
}
