/*
 * Hosts the app's main screen: a three-page ViewPager (home, site, count) switched by a custom
 * bottom tab bar, plus sharing, a privacy-consent prompt and background login upkeep. onCreate
 * builds the views, asks for permissions, checks the app version, starts the socket service,
 * schedules the token refresh and shows the privacy dialog if needed, in that order. Each tab
 * handler moves the pager, restyles all three tab buttons and runs a size animation through
 * buttonClick/buttonClose, using selectedTab to skip the animation when the tab is already active.
 * Token refresh runs on a Handler that reposts itself until onDestroy clears it.
 */
package com.example.dengxiaoqing.hydrologyweather.Activity

import android.Manifest
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Vibrator
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import androidx.core.content.ContextCompat
import io.reactivex.disposables.Disposable
import com.ixtanix.bixin.interfaces.HomeFragment
import com.bumptech.glide.Glide
import io.reactivex.schedulers.Schedulers
import com.ixtanix.bixin.interfaces.LoginSession
import com.ixtanix.bixin.interfaces.MainPagerAdapter
import io.reactivex.android.schedulers.AndroidSchedulers
import com.ixtanix.bixin.interfaces.ResponseBodyObserver
import com.ixtanix.bixin.interfaces.RetrofitClient
import com.ixtanix.bixin.interfaces.SharedStore
import com.ixtanix.bixin.interfaces.ShareUtils
import io.reactivex.Observer
import com.ixtanix.bixin.interfaces.UiUtils
import com.ixtanix.bixin.interfaces.UpdateChecker
import com.ixtanix.bixin.interfaces.WeatherService
import com.example.dengxiaoqing.hydrologyweather.Activity.User.LoginActivity
import com.example.dengxiaoqing.hydrologyweather.Base.BaseActivity
import com.example.dengxiaoqing.hydrologyweather.Base.InitViewPager
import com.example.dengxiaoqing.hydrologyweather.CustomView.MarqueeTextView
import com.example.dengxiaoqing.hydrologyweather.Fragment.SiteFragment
import com.example.dengxiaoqing.hydrologyweather.Model.APPVersion
import com.example.dengxiaoqing.hydrologyweather.MyApp.MyAppliction
import com.example.dengxiaoqing.hydrologyweather.R
import com.example.dengxiaoqing.hydrologyweather.Socekt.SoceketService
import com.example.dengxiaoqing.hydrologyweather.Utils.ActionSheetDialog
import com.gyf.barlibrary.ImmersionBar
import com.tbruyelle.rxpermissions2.RxPermissions

import java.io.IOException

import retrofit2.Retrofit

class MainActivity : BaseActivity(), ViewPager.OnPageChangeListener {

    /**
     * Index of the active tab, matching the fragment index in fragments (0 home, 1 site, 2 count).
     * It starts at 0, so the first tap on the home tab plays no animation.
     */
    private var selectedTab: Int = 0
    /**
     * Pager pages in tab order. selectCountTab casts index 2 to SiteCountFragment, so the order
     * set in initViews must be kept.
     */
    private val fragments = ArrayList<Fragment>()
    private val retrofit: Retrofit = RetrofitClient.getRetrofit()
    /**
     * Public so TokenRefreshTask can issue the refresh call through the activity it holds.
     */
    val apiService: WeatherService = retrofit.create(WeatherService::class.java)
    private val siteFragment = SiteFragment()

    /**
     * Writes the animator's current value into the width and reapplies the params so the view lays
     * out again. It is called on every animation frame.
     */
    private fun animateButtonWidth(params: ViewGroup.LayoutParams, button: View, animator: ValueAnimator) {
        params.width = animator.animatedValue as Int
        button.layoutParams = params
    }

    /**
     * Sets the height on params but applies buttonLayoutParams. Both are read from the same
     * button.layoutParams in the callers, so the new height is what gets applied.
     */
    private fun animateButtonHeight(params: ViewGroup.LayoutParams, button: View, buttonParams: ViewGroup.LayoutParams, animator: ValueAnimator) {
        params.height = animator.animatedValue as Int
        button.layoutParams = buttonParams
    }

    private fun restoreButtonWidth(params: ViewGroup.LayoutParams, button: View, animator: ValueAnimator) {
        params.width = animator.animatedValue as Int
        button.layoutParams = params
    }

    private fun restoreButtonHeight(params: ViewGroup.LayoutParams, button: View, buttonParams: ViewGroup.LayoutParams, animator: ValueAnimator) {
        params.height = animator.animatedValue as Int
        button.layoutParams = buttonParams
    }

    /**
     * Before animating the tapped button, shrinks the other two back to their closed size, so only
     * one tab button is enlarged at a time. A button that matches none of the three ids is still
     * animated, with nothing closed.
     */
    fun buttonClick(button: View) {
        if (this.findViewById<ImageView>(R.id.home_homeimg).id == button.id) {
            buttonClose(this.findViewById(R.id.buttonSiteImage))
            buttonClose(this.findViewById(R.id.buttonCountImage))
        } else if (this.findViewById<ImageView>(R.id.buttonSiteImage).id == button.id) {
            buttonClose(this.findViewById(R.id.buttonCountImage))
            buttonClose(this.findViewById(R.id.home_homeimg))
        } else if (this.findViewById<ImageView>(R.id.buttonCountImage).id == button.id) {
            buttonClose(this.findViewById(R.id.home_homeimg))
            buttonClose(this.findViewById(R.id.buttonSiteImage))
        }
        
        // Width goes from the current width down to 22 px and then out to the button's height, so
        // it ends square. For example, at 60x40 the width runs 60→22→40 while the height runs
        // 40→22→40.
        val widthAnimator = ValueAnimator.ofInt(button.width, 22, button.height)
        val layoutParams = button.layoutParams
        widthAnimator.addUpdateListener { animateButtonWidth(layoutParams, button, it) }
        
        // Height dips to 22 px and returns to where it started. Playing both animators together
        // gives one shrink-and-grow pulse.
        val heightAnimator = ValueAnimator.ofInt(button.height, 22, button.height)
        val buttonLayoutParams = button.layoutParams
        heightAnimator.addUpdateListener { animateButtonHeight(layoutParams, button, buttonLayoutParams, it) }
        
        val animatorSet = AnimatorSet()
        animatorSet.playTogether(widthAnimator, heightAnimator)
        animatorSet.duration = 500
        // With OvershootInterpolator the int values briefly pass the final size before settling,
        // over the 500 ms duration.
        animatorSet.interpolator = OvershootInterpolator()
        animatorSet.start()
    }

    /**
     * Shrinks a tab button back to a fixed 25 dp. dp2px turns that into pixels for the screen
     * density, unlike the raw 22 px used in buttonClick.
     */
    fun buttonClose(button: View) {
        // The target is the same UiUtils.dp2px(this, 25F) value on both axes, so closed buttons are
        // squares of one size.
        val widthAnimator = ValueAnimator.ofInt(button.width, UiUtils.dp2px(this, 25F))
        val layoutParams = button.layoutParams
        widthAnimator.addUpdateListener { restoreButtonWidth(layoutParams, button, it) }
        
        val heightAnimator = ValueAnimator.ofInt(button.height, UiUtils.dp2px(this, 25F))
        val buttonLayoutParams = button.layoutParams
        heightAnimator.addUpdateListener { restoreButtonHeight(layoutParams, button, buttonLayoutParams, it) }
        
        val animatorSet = AnimatorSet()
        animatorSet.playTogether(widthAnimator, heightAnimator)
        animatorSet.duration = 500
        animatorSet.interpolator = OvershootInterpolator()
        animatorSet.start()
    }

    fun captureChart() {
        // Passes the pager's container layout as both view arguments with a fixed file name, then
        // dismisses the loading indicator right after the call returns.
        ShareUtils.captureView(this, findViewById<LinearLayout>(R.id.viewPapgerLay), findViewById<LinearLayout>(R.id.viewPapgerLay), "readChart.png")
        UiUtils.dismissLoading()
    }

    /**
     * Fetches the server's version record on an IO thread and handles it on the main thread. Only
     * when the response's e field equals 1 is the version handed to UpdateChecker. The other
     * callbacks only defer to ResponseBodyObserver.
     */
    fun checkAppVersion() {
        RetrofitClient.getRetrofit()
                .create(WeatherService::class.java)
                .getAppVersion()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResponseBodyObserver<APPVersion>() {
                    override fun onNext(fore: APPVersion) {
                        super.onNext(fore)
                        if (fore.e == 1) {
                            UpdateChecker(this@MainActivity).checkVersion(fore.o.version, "true")
                        }
                    }

                    override fun onComplete() {
                        super.onComplete()
                    }

                    override fun onError(throwable: Throwable) {
                        super.onError(throwable)
                    }

                    override fun onSubscribe(d: Disposable) {
                        super.onSubscribe(d)
                    }
                })
    }

    // Its reposting refresh task is removed in onDestroy.
    private var refreshHandler: Handler? = null

    // Refreshes the stored login token every 30 minutes
    fun scheduleTokenRefresh() {
        // Handler() binds to the calling thread's looper. That is the main thread here, because
        // onCreate calls this, so the task and its callbacks run there.
        val handler = Handler()
        refreshHandler = handler
        // The first refresh happens 1,800,000 ms (30 minutes) after launch, not at once.
        handler.postDelayed(TokenRefreshTask(handler, this), 1800000L)
    }

    /**
     * Runnable that keeps itself scheduled. It holds the handler so it can repost, and holds the
     * activity to reach apiService and to start the login screen.
     */
    class TokenRefreshTask(private val handler: Handler, private val activity: MainActivity) : Runnable {
        override fun run() {
            // Reposts before doing any work, so the next run is queued even if the request below
            // throws or fails. Only onDestroy's removeCallbacksAndMessages stops the cycle.
            handler.postDelayed(this, 1800000L)
            // Sends the current stored token, read from the USERTABLE store under TOKEN, and
            // expects the replacement token as the raw response body.
            val token = SharedStore.getString(MyAppliction.appContext, "USERTABLE", "TOKEN")
            activity.apiService.refreshToken(token)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(TokenResponseObserver(activity))
        }

        /**
         * Treats the response body as the new token string. Errors, completion and subscription
         * are all ignored, so a failed refresh leaves the old token in place until the next cycle.
         */
        class TokenResponseObserver(private val activity: MainActivity) : Observer<String> {
            override fun onNext(json: String) {
                try {
                    // An empty or "{}" body is taken as an expired login. The code tells the user
                    // to log in again, clears the session and opens LoginActivity. Any other body
                    // overwrites the stored token.
                    if (json == "" || json == "{}") {
                        UiUtils.showToast("登陆信息过期,请重新登录")
                        LoginSession.clearLogin()
                        val intent = Intent(activity, LoginActivity::class.java)
                        activity.startActivity(intent)
                    } else {
                        SharedStore.putString(MyAppliction.appContext, "USERTABLE", "TOKEN", json)
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

            override fun onComplete() {
            }

            override fun onError(throwable: Throwable) {
            }

            override fun onSubscribe(d: Disposable) {
            }
        }
    }

    fun requestPermissions() {
        // Requests all six permissions in one call. With RxPermissions' request, the subscriber
        // gets a single Boolean that is true only when every permission was granted.
        RxPermissions(this)
                .request(Manifest.permission.READ_PHONE_STATE, 
                   Manifest.permission.ACCESS_COARSE_LOCATION,
                   Manifest.permission.ACCESS_FINE_LOCATION, 
                   Manifest.permission.READ_EXTERNAL_STORAGE,
                   Manifest.permission.WRITE_EXTERNAL_STORAGE, 
                   Manifest.permission.WRITE_SETTINGS)
                .subscribe { granted -> this@MainActivity.onPermissionResult(granted) }
    }

    private fun onPermissionResult(granted: Boolean) {
    }

    private fun initViews() {
        this.supportActionBar?.hide()
        // Enables keyboard handling for the immersive status bar and attaches it to the view with
        // id top from the bar library's resources.
        ImmersionBar.with(this).keyboardEnable(true).statusBarView(com.gyf.barlibrary.R.id.top).init()
        
        // A limit of 4 is more than the three pages, so every fragment stays alive while the user
        // switches tabs.
        this.findViewById<InitViewPager>(R.id.mainViewPager).setOffscreenPageLimit(4)
        
        // This same siteFragment instance goes into the pager and is also the one
        // captureSiteChart snapshots.
        siteFragment.setContext(this)
        
        // Adding order fixes the page indices that the tab handlers and selectedTab use.
        this.fragments.add(HomeFragment())
        this.fragments.add(siteFragment)
        this.fragments.add(SiteCountFragment())
        
        // Shows the share and settings icons in the shared title bar, then wires them to the share
        // sheet and to the settings screen.
        this.findViewById<ImageView>(R.id.shareSiteImg).visibility = View.VISIBLE
        this.findViewById<ImageView>(R.id.tv_setting).visibility = View.VISIBLE
        
        this.findViewById<ImageView>(R.id.shareSiteImg).setOnClickListener { view -> onShareSiteClicked(view) }
        this.findViewById<ImageView>(R.id.tv_setting).setOnClickListener { view -> openSettings(view) }
        
        this.findViewById<InitViewPager>(R.id.mainViewPager).addOnPageChangeListener(this)
        // The listener is registered before the adapter is set. Its three callbacks are empty, so
        // page changes made by swiping do not update selectedTab or the tab styling.
        this.findViewById<InitViewPager>(R.id.mainViewPager).setAdapter(MainPagerAdapter(this.supportFragmentManager, this.fragments))
        this.findViewById<InitViewPager>(R.id.mainViewPager).setCurrentItem(0)
        // Hides the menu/title bar because the home page (index 0) opens first; only selectSiteTab
        // shows it again.
        this.findViewById<RelativeLayout>(R.id.rlmenubar).visibility = View.GONE
        
        // Sets up a 260 ms fade-in for the pager and turns the window background black when the
        // fade starts.
        val animation = AlphaAnimation(0f, 1f)
        animation.duration = 260L
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                this@MainActivity.window.setBackgroundDrawable(ColorDrawable(Color.BLACK))
            }

            override fun onAnimationEnd(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}
        })
        this.findViewById<InitViewPager>(R.id.mainViewPager).setAnimation(animation)
        
        // The three tab containers route to the select handlers. Those handlers, not the pager,
        // drive tab state.
        this.findViewById<RelativeLayout>(R.id.homeMenuLay).setOnClickListener { view -> selectHomeTab(view) }
        this.findViewById<RelativeLayout>(R.id.twoMenuLay).setOnClickListener { view -> selectSiteTab(view) }
        this.findViewById<RelativeLayout>(R.id.threeMenuLay).setOnClickListener { view -> selectCountTab(view) }
    }

    private fun openSettings(view: View) {
        startActivity(Intent(this, Activity_Setting::class.java))
    }

    // Moves the app to the background instead of closing it
    public override fun onBackPressed() {
        val intent = Intent(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_HOME)
        startActivity(intent)
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageSelected(position: Int) {
    }

    override fun onDestroy() {
        // Drops every pending callback on the refresh handler so TokenRefreshTask stops reposting
        // after the activity is gone. It is null-safe in case scheduling never ran.
        refreshHandler?.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initViews, because everything there looks views up by id.
        setContentView(R.layout.activity_main)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        this.initViews()
        this.requestPermissions()
        this.checkAppVersion()
        // The socket service is started at each creation of this activity, alongside the token
        // refresh.
        startService(Intent(this, SoceketService::class.java))
        scheduleTokenRefresh()
        showPrivacyDialogIfNeeded()
    }

    private fun showPrivacyDialogIfNeeded() {
        // The consent flag lives in the select_city store under YINSI. The dialog appears only
        // while the stored value equals the empty string, and agreeing writes 1, so it is not
        // shown again after that.
        val agreed = SharedStore.getString(this, "select_city", "YINSI")
        if (agreed == "") {
            val dialog = PrivacyTipsDialog()
            // Not cancelable, so the user cannot dismiss it with back or an outside tap. They must
            // pick an option in the dialog.
            dialog.isCancelable = false
            // Only the quit id is handled. It opens a second non-cancelable alert that either
            // records consent (positive button) or finishes the activity (negative button). Any
            // other id does nothing here.
            dialog.setItemClickCallback { id ->
                if (id == "quit") {
                    AlertDialog.Builder(this@MainActivity)
                        .setTitle("需同意个人信息保护指引才能继续使用通州气象APP")
                        .setMessage("")
                        .setCancelable(false)
                        .setPositiveButton("同意引导") { _, _ ->
                            SharedStore.putString(this@MainActivity, "select_city", "YINSI", "1")
                        }
                        .setNegativeButton("退出应用") { _, _ ->
                            finish()
                        }
                        .show()
                }
            }
            dialog.show(supportFragmentManager, "PrivacyTipsDialog")
        }
    }

    fun showShareSheet() {
        // Bottom action sheet with two items, screenshot sharing and QR-code sharing. The sheet's
        // item index is passed on but not used by either handler.
        ActionSheetDialog(this)
            .builder()
            .setCancelable(false)
            .setCanceledOnTouchOutside(true)
            .addSheetItem("截屏分享", ActionSheetDialog.SheetItemColor.Blue) { which ->
                captureSiteChart(which)
            }
            .addSheetItem("分享二维码", ActionSheetDialog.SheetItemColor.Blue) { which ->
                shareQrCode(which)
            }
            .show()
    }

    fun vibrate2() {
        try {
            // Vibrates for 100 ms. Any exception, such as a missing service or permission, is
            // swallowed silently.
            val vibrator = this.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            vibrator.vibrate(100L)
        } catch (ex: Exception) {
        }
    }

    override fun onClick(view: View?) {
    }

    private fun onShareSiteClicked(view: View) {
        showShareSheet()
    }

    private fun captureSiteChart(which: Int) {
        // Delegates to the same siteFragment instance that sits at pager index 1, so it acts on
        // that page's own view.
        siteFragment.captureChart()
    }

    private fun shareQrCode(which: Int) {
        try {
            // Decodes the bundled QR image and inserts it into the media store to get a shareable
            // content URI. Each share adds another image entry.
            val bitmap = BitmapFactory.decodeResource(this.resources, R.drawable.share_qrcode)
            val uri = Uri.parse(MediaStore.Images.Media.insertImage(this.contentResolver, bitmap, null, null))
            val shareIntent = Intent()
            shareIntent.action = Intent.ACTION_SEND
            shareIntent.type = "image/*"
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
            val chooser = Intent.createChooser(shareIntent, "分享")
            // Opens the system chooser with request code 0. No result handling appears in this
            // class.
            this.startActivityForResult(chooser, 0)
        } catch (ex: Exception) {
            // Any exception during decoding, insertion or launch ends here with a share-failed
            // toast.
            UiUtils.showToast("分享失败")
            ex.printStackTrace()
        }
    }

    private fun selectHomeTab(view: View) {
        // Animates only when coming from another tab. A repeat tap just reapplies the same state.
        if (selectedTab != 0) {
            buttonClick(this.findViewById(R.id.home_homeimg))
        }
        selectedTab = 0
        this.findViewById<InitViewPager>(R.id.mainViewPager).setCurrentItem(0)
        this.findViewById<RelativeLayout>(R.id.rlmenubar).visibility = View.GONE
        // Every tab handler restyles all three buttons, so a handler leaves the bar fully
        // consistent whatever the previous tab was.
        Glide.with(this).load(R.drawable.tab_home_select).into(this.findViewById<ImageView>(R.id.home_homeimg))
        Glide.with(this).load(R.drawable.tab_site_normal).into(this.findViewById<ImageView>(R.id.buttonSiteImage))
        Glide.with(this).load(R.drawable.tab_count_normal).into(this.findViewById<ImageView>(R.id.buttonCountImage))
        this.findViewById<TextView>(R.id.home_hometext).setTextColor(ContextCompat.getColor(this, com.just.agentweb.R.color.white))
        this.findViewById<TextView>(R.id.buttonSiteTV).setTextColor(ContextCompat.getColor(this, R.color.tab_text_normal))
        this.findViewById<TextView>(R.id.buttonCountTV).setTextColor(ContextCompat.getColor(this, R.color.tab_text_normal))
        this.findViewById<RelativeLayout>(R.id.homeMenuLay).setBackgroundColor(ContextCompat.getColor(this, R.color.tab_active))
        this.findViewById<RelativeLayout>(R.id.twoMenuLay).setBackgroundColor(ContextCompat.getColor(this, com.just.agentweb.R.color.white))
        this.findViewById<RelativeLayout>(R.id.threeMenuLay).setBackgroundColor(ContextCompat.getColor(this, com.just.agentweb.R.color.white))
    }

    private fun selectSiteTab(view: View) {
        // The site tab is the only one that shows the title bar, and it sets the title text to the
        // site string.
        if (1 != selectedTab) {
            buttonClick(this.findViewById(R.id.buttonSiteImage))
        }
        selectedTab = 1
        this.findViewById<InitViewPager>(R.id.mainViewPager).setCurrentItem(1)
        this.findViewById<RelativeLayout>(R.id.rlmenubar).visibility = View.VISIBLE
        this.findViewById<MarqueeTextView>(R.id.baseActivity_Title).text = getString(R.string.title_site)
        Glide.with(this).load(R.drawable.tab_home_normal).into(this.findViewById<ImageView>(R.id.home_homeimg))
        Glide.with(this).load(R.drawable.tab_site_select).into(this.findViewById<ImageView>(R.id.buttonSiteImage))
        Glide.with(this).load(R.drawable.tab_count_normal).into(this.findViewById<ImageView>(R.id.buttonCountImage))
        this.findViewById<TextView>(R.id.home_hometext).setTextColor(ContextCompat.getColor(this, R.color.tab_text_normal))
        this.findViewById<TextView>(R.id.buttonSiteTV).setTextColor(ContextCompat.getColor(this, com.just.agentweb.R.color.white))
        this.findViewById<TextView>(R.id.buttonCountTV).setTextColor(ContextCompat.getColor(this, R.color.tab_text_normal))
        this.findViewById<RelativeLayout>(R.id.twoMenuLay).setBackgroundColor(ContextCompat.getColor(this, R.color.tab_active))
        this.findViewById<RelativeLayout>(R.id.homeMenuLay).setBackgroundColor(ContextCompat.getColor(this, com.just.agentweb.R.color.white))
        this.findViewById<RelativeLayout>(R.id.threeMenuLay).setBackgroundColor(ContextCompat.getColor(this, com.just.agentweb.R.color.white))
    }

    private fun selectCountTab(view: View) {
        // The title bar is hidden first here, unlike the other handlers, which hide or show it
        // after moving the pager.
        this.findViewById<RelativeLayout>(R.id.rlmenubar).visibility = View.GONE
        // Sets the pending-jump flag only on a real switch to this tab. Its cast depends on
        // fragments[2] being the SiteCountFragment added in initViews.
        if (2 != selectedTab) {
            buttonClick(this.findViewById(R.id.buttonCountImage))
            (fragments[2] as SiteCountFragment).setPendingJump(true)
        }
        selectedTab = 2
        this.findViewById<InitViewPager>(R.id.mainViewPager).setCurrentItem(2)
        this.findViewById<RelativeLayout>(R.id.twoMenuLay).setBackgroundColor(ContextCompat.getColor(this, com.just.agentweb.R.color.white))
        this.findViewById<RelativeLayout>(R.id.threeMenuLay).setBackgroundColor(ContextCompat.getColor(this, R.color.tab_active))
        this.findViewById<RelativeLayout>(R.id.homeMenuLay).setBackgroundColor(ContextCompat.getColor(this, com.just.agentweb.R.color.white))
        Glide.with(this).load(R.drawable.tab_home_normal).into(this.findViewById<ImageView>(R.id.home_homeimg))
        Glide.with(this).load(R.drawable.tab_site_normal).into(this.findViewById<ImageView>(R.id.buttonSiteImage))
        Glide.with(this).load(R.drawable.tab_count_select).into(this.findViewById<ImageView>(R.id.buttonCountImage))
        this.findViewById<TextView>(R.id.home_hometext).setTextColor(ContextCompat.getColor(this, R.color.tab_text_normal))
        this.findViewById<TextView>(R.id.buttonSiteTV).setTextColor(ContextCompat.getColor(this, R.color.tab_text_normal))
        this.findViewById<TextView>(R.id.buttonCountTV).setTextColor(ContextCompat.getColor(this, com.just.agentweb.R.color.white))
    }
}
