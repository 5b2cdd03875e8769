/*
 * Runs the settings screen. It shows the installed version name, asks the server for the latest
 * version, signs the user out, and asks for confirmation before an account cancellation. initView
 * wires each clickable view to its own private handler through a method reference, so the shared
 * onClick is not what handles these taps. checkUpdate makes its request on the IO scheduler and
 * handles the result on the main thread. Both sign-out and a confirmed cancellation open
 * LoginActivity with loginout="1".
 */
package com.example.dengxiaoqing.hydrologyweather.Activity

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.ixtanix.bixin.interfaces.RetrofitClient
import com.ixtanix.bixin.interfaces.UiUtils
import com.ixtanix.bixin.interfaces.ResponseBodyObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import com.ixtanix.bixin.interfaces.LoginSession
import com.ixtanix.bixin.interfaces.WeatherService
import io.reactivex.disposables.Disposable
import com.ixtanix.bixin.interfaces.UpdateChecker
import com.example.dengxiaoqing.hydrologyweather.Activity.User.LoginActivity
import com.example.dengxiaoqing.hydrologyweather.Base.BaseActivity
import com.example.dengxiaoqing.hydrologyweather.Model.APPVersion
import com.example.dengxiaoqing.hydrologyweather.R
import com.example.dengxiaoqing.hydrologyweather.Socekt.SoceketService
import com.gyf.barlibrary.ImmersionBar

class Activity_Setting : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        initView()
    }

    override fun onClick(v: View?) {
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
        // The status bar view id comes from the barlibrary R class, not the app's R;
        // keyboardEnable(true) lets the immersion bar adjust to the soft keyboard.
        ImmersionBar.with(this).keyboardEnable(true).statusBarView(com.gyf.barlibrary.R.id.top).init()
        setMarqueeText("系统设置")
        // Flags 0 read this app's own package info; for example, versionName "1.2" shows as "v1.2"
        // after the label.
        val pInfo = packageManager.getPackageInfo(packageName, 0)
        val version = pInfo.versionName
        findViewById<TextView>(R.id.check_update_setting_sum).text = "当前版本： v$version"
        // Each handler takes a single View, so its method reference fits View.OnClickListener
        // directly.
        findViewById<RelativeLayout>(R.id.check_update_setting_layout).setOnClickListener(this::onCheckUpdateClick)
        findViewById<ImageView>(R.id.img_singnOut).setOnClickListener(this::onLogoutClick)
        findViewById<TextView>(R.id.tv_cancellation).setOnClickListener(this::onCancelAccountClick)
    }

    private fun onCheckUpdateClick(view: View) {
        checkUpdate()
    }

    /**
     * The order is: clear the session, broadcast the stop-voice action with type "2", stop the
     * socket service, then open login with loginout="1", so that it does not sign straight back
     * in. This screen is not finished, so it stays on the back stack under LoginActivity.
     */
    private fun onLogoutClick(view: View) {
        LoginSession.clearLogin()
        val intent = Intent()
        intent.action = "com.example.dengxiaoqing.MyTaskServiceStopVoice"
        intent.putExtra("type", "2")
        sendBroadcast(intent)
        stopService(Intent(this, SoceketService::class.java))
        val loginIntent = Intent(this, LoginActivity::class.java)
        loginIntent.putExtra("loginout", "1")
        startActivity(loginIntent)
    }

    private fun onCancelAccountClick(view: View) {
        // Because setCancelable(false) is set, the back key and taps outside the dialog do not
        // close it; the user must choose one of the two buttons.
        val builder = AlertDialog.Builder(this).setTitle("账号注销提醒").setMessage("账号注销后信息将会被清空，无法找回，请谨慎操作").setCancelable(false)
        builder.setPositiveButton("确定注销", this::onLogoutConfirmed)
        builder.setNegativeButton("在想想", this::onCancelAccountDialogCancel)
        builder.show()
    }

    /**
     * This opens login with loginout="1" only; unlike onLogoutClick, it does not clear the
     * session, send the stop-voice broadcast or stop the socket service first.
     */
    private fun onLogoutConfirmed(dialog: DialogInterface, which: Int) {
        val intent = Intent(this, LoginActivity::class.java)
        intent.putExtra("loginout", "1")
        startActivity(intent)
    }

    /**
     * Nothing to do here, because AlertDialog closes itself after either button is pressed.
     */
    private fun onCancelAccountDialogCancel(dialog: DialogInterface, which: Int) {
    }

    fun checkUpdate() {
        RetrofitClient.getRetrofit().create(WeatherService::class.java).getAppVersion()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : ResponseBodyObserver<APPVersion>() {
                override fun onNext(t: APPVersion) {
                    super.onNext(t)
                    // The toast appears only when e is 1 and checkVersion, given the server's
                    // version and "true", returns false; if e is any other value, or checkVersion
                    // returns true, nothing is shown from here.
                    if (t.e == 1 && !UpdateChecker(this@Activity_Setting).checkVersion(t.o.version, "true")) {
                        UiUtils.showToast("当前已是最新版本")
                    }
                }

                // onComplete, onSubscribe and onError only pass through to ResponseBodyObserver.
                override fun onComplete() {
                    super.onComplete()
                }

                override fun onSubscribe(d: Disposable) {
                    super.onSubscribe(d)
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                }
            })
    }
}
