/*
 * Collects account fields for a full registration, checks them in a fixed order and posts them as
 * a string map through WeatherService.register. initViews hooks the register button to
 * submitRegister. The result arrives on the main thread as a Return whose code e chooses the
 * toast, and only e == 1 closes the screen. The location fields are sent along with the form
 * values.
 */
package com.example.dengxiaoqing.hydrologyweather.Activity.User

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.ixtanix.bixin.interfaces.RetrofitClient
import com.ixtanix.bixin.interfaces.UiUtils
import com.ixtanix.bixin.interfaces.ResponseBodyObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import com.ixtanix.bixin.interfaces.WeatherService
import io.reactivex.disposables.Disposable
import com.example.dengxiaoqing.hydrologyweather.Base.BaseActivity
import com.example.dengxiaoqing.hydrologyweather.Model.Return
import com.example.dengxiaoqing.hydrologyweather.R

class Activity_Register : BaseActivity() {

    // func 初始化界面
    fun initViews() {
        refreshBar()
        showActionLabel("返回")
        setMarqueeText("注册")
        setActionListener { finish() }
        findViewById<Button>(R.id.registerBtn).setOnClickListener { submitRegister() }
    }

    /**
     * These three stay empty strings in this class and are sent as lon, lat and addr.
     */
    private var longitude = ""
    private var latitude = ""
    private var address = ""

    // func 验证与提交注册

    fun submitRegister() {
        val userName = findViewById<EditText>(R.id.userNameEdit).text.toString()
        val password = findViewById<EditText>(R.id.pwdEdit).text.toString()
        val phone = findViewById<EditText>(R.id.phoneEdit).text.toString()
        val email = findViewById<EditText>(R.id.emailEdit).text.toString()
        val nickName = findViewById<EditText>(R.id.nikeNameEdit).text.toString()

        // The first failing rule wins, so only one message shows at a time. For example, a
        // password "abc" with an empty phone gives the six-character message, not the phone one.
        // The phone check counts characters only, so any 11 characters pass.
        val msg = when {
            "" == userName -> "请填写账号"
            "" == password -> "请填写密码"
            password.length < 6 -> "密码最小6位"
            "" == phone -> "请填写手机号"
            phone.length != 11 -> "请输入11位手机号"
            "" == email -> "请输入邮箱"
            "" == nickName -> "请输入昵称"
            else -> ""
        }

        // An empty msg means every check passed.
        if ("" != msg) {
            UiUtils.showToast(msg)
            return
        }

        // The keys are the server's field names: nickName goes under trueName, email under mail
        // and phone under tel.
        val params = HashMap<String, String>()
        params["userName"] = userName
        params["password"] = password
        params["trueName"] = nickName
        params["mail"] = email
        params["tel"] = phone
        params["lat"] = latitude
        params["lon"] = longitude
        params["addr"] = address

        val observable = RetrofitClient.getRetrofit().create(WeatherService::class.java).register(params)
        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResponseBodyObserver<Return>() {
                    override fun onNext(user: Return) {
                        UiUtils.dismissLoading()
                        if (user.e == 1) {
                            UiUtils.showToast("注册成功")
                            finish()
                        } else if (user.e == 2) {
                            UiUtils.showToast("用户名已存在")
                        } else if (user.e == 4) {
                            UiUtils.showToast("站点不存在")
                        } else if (user.e == 0) {
                            UiUtils.showToast("注册失败")
                        }
                    }

                    // An error only dismisses loading and leaves the form filled for another try.
                    override fun onError(e: Throwable) {
                        UiUtils.dismissLoading()
                    }

                    override fun onComplete() {}

                    override fun onSubscribe(d: Disposable) {}
                })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        initViews()
    }

    override fun onClick(v: View) {

    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
