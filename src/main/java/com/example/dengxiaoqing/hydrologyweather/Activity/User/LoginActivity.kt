/*
 * Drives the login screen: it sets up the input fields and buttons, sends credentials to the
 * weather service's login call, and opens the main screen once a reply carries a user role id and
 * a token. For a manual login, each reply is stored in lastResult and a delayed handler message is
 * posted; the handler reads that stored reply back and passes it to handleLoginResult. On every
 * resume it also tries a login with only the client id, unless the intent carries a loginout
 * extra. On creation it asks the server for the app version and passes it to the update checker.
 */
package com.example.dengxiaoqing.hydrologyweather.Activity.User

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.view.WindowManager
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers
import com.ixtanix.bixin.interfaces.ResponseBodyObserver
import com.ixtanix.bixin.interfaces.RetrofitClient
import com.ixtanix.bixin.interfaces.SharedStore
import io.reactivex.Observer
import com.ixtanix.bixin.interfaces.UiUtils
import com.ixtanix.bixin.interfaces.UpdateChecker
import com.ixtanix.bixin.interfaces.WeatherService
import com.example.dengxiaoqing.hydrologyweather.Activity.MainActivity
import com.example.dengxiaoqing.hydrologyweather.Activity.PrivacyHtml
import com.example.dengxiaoqing.hydrologyweather.Base.BaseActivity
import com.example.dengxiaoqing.hydrologyweather.Model.APPVersion
import com.example.dengxiaoqing.hydrologyweather.Model.Return
import com.example.dengxiaoqing.hydrologyweather.R
import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : BaseActivity() {

    // Holds the newest login reply between the network callback and the delayed handler message;
    // null means the request failed. A later reply overwrites an earlier one before that message
    // is handled.
    private var lastResult: Return? = null
    // Read only by allLogin; nothing shown here assigns either field, so both keep their initial
    // values.
    private var username = ""
    private var password = ""

    // Created with the no-argument constructor while the activity is being constructed, so it
    // handles messages on the main thread's looper; message 0 is the only case handled.
    @SuppressLint("HandlerLeak")
    // 声明Handler对象
    private var handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            // 必须重写该方法，处理接收到的消息
            super.handleMessage(msg)
            when (msg!!.what) {
                0 -> {
                    // Uses the shared field rather than a message payload, so it handles whichever
                    // reply was stored last.
                    val u = getLastResult()
                    handleLoginResult(u)
                }
            }
        }
    }

    private fun initViews() {
        refreshBar()
        /*账号输入框*/
        edit_username.setRightDrawableVisible(-1) //右侧图片不显示
        edit_username.setLeftDrawableVisible(R.drawable.user) //左侧图片显示
        /*密码输入框*/
        edit_password.setLeftDrawableVisible(R.drawable.pwd) //左侧图片显示
        /*登录界面背景*/
        loginEditBgImg.alpha = 0.2F
        /*密码输入框右侧图片行为*/
        edit_password.setRightImgClick { password_RightClick() }

        /*登录按钮*/
        sign_in_button.setBgColor(Color.WHITE)  //设置画笔的颜色为白色
        sign_in_button.setProColor(Color.WHITE) //进度画笔的颜色
        // This second call replaces the white background set two lines above; the progress colour
        // stays white.
        sign_in_button.setBgColor(Color.parseColor("#44CBEC"))
        sign_in_button.setButtonText("登录")
        sign_in_button.setOnClickListener(this)

        // Replaces the listener set just above. The field text is read at tap time, and these
        // locals shadow the username and password fields, which stay unchanged.
        sign_in_button.setOnClickListener {
            val username = edit_username.text.toString()
            val password = edit_password.text.toString()
            login(username, password)
        }

        // Goes through allLogin, which sends the stored username and password fields instead of
        // the typed text.
        allLoginTv.setOnClickListener { onAllLoginClick(it) }

        registerTv.setOnClickListener { openRegister(it) }

        registerBtn.setBgColor(Color.WHITE)  //设置画笔的颜色为白色
        registerBtn.setProColor(Color.WHITE) //进度画笔的颜色
        registerBtn.setBgColor(Color.parseColor("#44CBEC"))
        registerBtn.setButtonText("注册")
        registerBtn.setOnClickListener() { openCodeRegister(it) }

        /*隐私政策*/
        yinsiTv.paint.flags = Paint.UNDERLINE_TEXT_FLAG   //  下划线
        yinsiTv.paint.isAntiAlias = true   //抗锯齿
        yinsiTv.setOnClickListener() { openPrivacy(it) }
    }

    /*下划线隐私政策*/
    private fun openPrivacy(view: View) {
        val intent = Intent(this, PrivacyHtml::class.java)
        startActivity(intent)
    }


    /*跳转注册*/
    private fun openRegister(view: View) {
        UiUtils.startActivity(this, Activity_Register::class.java)
    }

    /*跳转验证码注册*/
    private fun openCodeRegister(view: View) {
        UiUtils.startActivity(this, Activity_CodeRegister::class.java)
    }

    /*密码输入框右侧图片点击，暂无操作*/
    private fun password_RightClick() {

    }

    /*执行登录*/
    private fun onAllLoginClick(view: View) {
        allLogin()
    }

    open fun allLogin() {
        login(username, password)
    }

    /*用户登录具体事务*/
    fun handleLoginResult(r: Return?) {
        // Whatever the answer, the button leaves its loading state so the user can try again.
        // Null comes from the onError path, and a failure toast is shown.
        sign_in_button.clearAnimation()
        sign_in_button.reset()
        if (r == null) {
            UiUtils.showToast("登录失败")
        } else if (r!!.getE() == 1) {
            if (r!!.getO() == null) {
                UiUtils.showToast("请先注册")
            } else {
                UiUtils.showToast(resources.getString(R.string.login_suc))
                // getO() is flattened to text: braces and single quotes are removed, the fields
                // are split on commas, and each value is taken as the piece after its first colon.
                // For example, {'id':'3','token':'ab'} becomes id:3,token:ab, which gives
                // userRoleId 3 and token ab. A value containing a comma or colon is cut at that
                // character, and a reply with fewer than two fields throws.
                val data = r!!.getO().toString().replace("{", "").replace("}", "").replace("'", "")
                val va1 = data.split(",")
                val userRoleId = va1[0].split(":")[1]
                val token = va1[1].split(":")[1]

                // Both values are written to the USERTABLE store under USERROLEID and TOKEN before
                // MainActivity is started.
                SharedStore.putString(this, "USERTABLE", "USERROLEID", userRoleId)
                SharedStore.putString(this, "USERTABLE", "TOKEN", token)

                val intent = Intent(this@LoginActivity, MainActivity::class.java)
                startActivity(intent)
                // finish takes the login screen off the back stack, so pressing back on the main
                // screen does not return here.
                finish()
            }
        } else {
            UiUtils.showToast("登录失败,请使用邀请码注册。")
        }
    }


    /*启动时加载*/
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets content draw under the status bar; with transparent bar colours on API 21 and
        // above, the login background shows through both bars.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        if (Build.VERSION.SDK_INT >= 21) {
            window.statusBarColor = Color.TRANSPARENT
            window.navigationBarColor = Color.TRANSPARENT
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        // The layout must be set before initViews, because the synthetic view properties look up
        // their views in this layout.
        setContentView(R.layout.activity_login)

        initViews()

        // The version check runs once per creation, while auto-login runs on every resume.
        checkVersion()
    }

    /*登录*/
    fun login(username: String, pwd: String) {
        // Puts the button into its loading state; handleLoginResult resets it when the delayed
        // message is handled.
        sign_in_button.startLoading()

        val service = RetrofitClient.getRetrofit().create(WeatherService::class.java)
        // The client id is sent along with the typed credentials; the request runs on the io
        // scheduler, and its callbacks run on the main thread.
        val call = service.login(UiUtils.getClientId(), username, pwd)
        call.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<Return> {
                    override fun onNext(fore: Return) {
                        /*延迟500毫秒后由handler处理登录结果*/
                        setLastResult(fore)
                        val msg = Message() // 使用handler传递数据
                        msg.what = 0
                        getHandler().sendMessageDelayed(msg, 500)
                    }
                    override fun onComplete() {}
                    override fun onSubscribe(d: Disposable) {}
                    override fun onError(t: Throwable) {
                        // Storing null makes handleLoginResult show the failure toast when the
                        // message arrives.
                        setLastResult(null)

                        /*延迟500毫秒后由handler处理登录结果*/
                        val msg = Message() // 使用handler传递数据
                        msg.what = 0

                        // The button is reset here straight away, and again when the handler runs
                        // handleLoginResult.
                        sign_in_button.clearAnimation()
                        sign_in_button.reset()

                        getHandler().sendMessageDelayed(msg, 500)
                    }
                })
    }

    override fun onClick(v: View?) {
        TODO("not implemented")
    }

    /*版本检测*/
    fun checkVersion() {
        val service = RetrofitClient.getRetrofit().create(WeatherService::class.java)
        val call = service.getAppVersion()
        call.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResponseBodyObserver<APPVersion>() {

                    override fun onSubscribe(d: Disposable) {
                        super.onSubscribe(d)
                    }

                    override fun onNext(fore: APPVersion) {
                        super.onNext(fore)
                        // Only a reply with getE() of 1 reaches the update checker; errors are
                        // just passed on to ResponseBodyObserver's onError.
                        if (fore.getE() == 1) {
                            val versionCode = fore.getO().getVersion()
                            val listener = UpdateChecker(this@LoginActivity)
                            /*检查更新*/
                            listener.checkVersion(versionCode, "true")
                        }
                    }

                    override fun onComplete() {
                        super.onComplete()
                    }

                    override fun onError(t: Throwable) {
                        super.onError(t)
                    }
                })
    }

    /*自动登录*/
    override fun onResume() {
        super.onResume()
        // Runs on every return to this screen, so each resume sends another client-id login.
        autoLogin()
    }

    /*自动登录*/
    fun autoLogin() {
        val loginout = intent.getStringExtra("loginout")
        // Any value of the loginout extra, even an empty one, skips auto-login, so the screen
        // stays on the form.
        if (loginout != null) {
            return
        }

        val service = RetrofitClient.getRetrofit().create(WeatherService::class.java)
        var jsonToken = UiUtils.getClientId()
        // Username and password are empty, so this login relies on the client id alone.
        val call = service.login(jsonToken, "", "")
        call.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<Return> {
                    override fun onNext(fore: Return) {
                        // Unlike handleLoginResult, a rejected or empty reply shows nothing and
                        // leaves the user on the form. The parsing below reads the same
                        // comma-and-colon layout as the manual login.
                        if (fore.getE() == 1 && fore.getO() != null) {

                            val data = fore.getO().toString().replace("{", "").replace("}", "").replace("'", "")
                            val va1 = data.split(",")
                            val userRoleId = va1[0].split(":")[1]
                            val token = va1[1].split(":")[1]

                            SharedStore.putString(this@LoginActivity, "USERTABLE", "USERROLEID", userRoleId)
                            SharedStore.putString(this@LoginActivity, "USERTABLE", "TOKEN", token)

                            val intent = Intent(this@LoginActivity, MainActivity::class.java)
                            startActivity(intent)

                            finish()
                        }
                    }

                    override fun onComplete() {}
                    override fun onSubscribe(d: Disposable) {}
                    // Errors are ignored, so a failed auto-login makes no sound or toast.
                    override fun onError(t: Throwable) {}
                })
    }


    // These accessors let the anonymous observers in login share the stored reply and the handler.
    fun getHandler(): Handler = handler

    fun getLastResult() = lastResult

    fun setLastResult(u: Return?) {
        this.lastResult = u
    }
}
