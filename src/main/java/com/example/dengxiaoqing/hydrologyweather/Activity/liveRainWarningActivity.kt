/*
 * Shows rain warnings as a paged list of 30 per request. Each resume, and each top pull, reloads
 * from page 1, while a bottom pull asks for the next page. The reply is read as text. A
 * token-invalid marker sends the user to login. A token-refresh marker runs refreshToken, which
 * stores a new token and reloads through onResume. Any other text is parsed and handed to
 * initWarningAdapter, which builds the list on first data and appends afterwards. A switch keeps
 * the rain alarm setting as "true" or "false".
 */
package com.example.dengxiaoqing.hydrologyweather.Activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import androidx.core.content.ContextCompat
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import com.ixtanix.bixin.interfaces.LoginSession
import io.reactivex.android.schedulers.AndroidSchedulers
import okhttp3.ResponseBody
import com.ixtanix.bixin.interfaces.RetrofitClient
import com.ixtanix.bixin.interfaces.SharedStore
import io.reactivex.Observer
import com.ixtanix.bixin.interfaces.UiUtils
import com.ixtanix.bixin.interfaces.WeatherService
import com.example.dengxiaoqing.hydrologyweather.Activity.User.LoginActivity
import com.example.dengxiaoqing.hydrologyweather.Adapter.SiteFragmentAdapter
import com.example.dengxiaoqing.hydrologyweather.Base.BaseActivity
import com.example.dengxiaoqing.hydrologyweather.Model.RainWarningModel
import com.example.dengxiaoqing.hydrologyweather.MyApp.MyAppliction
import com.example.dengxiaoqing.hydrologyweather.R
import com.google.gson.Gson
import com.gyf.barlibrary.ImmersionBar
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection
import com.suke.widget.SwitchButton

import java.io.IOException

class liveRainWarningActivity : BaseActivity(),SwipyRefreshLayout.OnRefreshListener
{
    // Stays null until the first reply carrying a list. After that, its presence decides between
    // building the list and appending to it, and between the empty-data layout and the "没有更多了"
    // toast.
    private var warningAdapter : SiteFragmentAdapter.rainWarningAdapter ? = null
    private var pageSize = 30
    // One-based page sent with each request: set to 1 by a top pull, raised by one before a bottom
    // pull, and lowered again when that request fails.
    private var pageNumber = 1

    private fun initSwipyRefresh()
    {
        findViewById<SwipyRefreshLayout>(R.id.rainWarningSwipy).setDistanceToTriggerSync(200)
        findViewById<SwipyRefreshLayout>(R.id.rainWarningSwipy).setDirection(SwipyRefreshLayoutDirection.BOTH)
        findViewById<SwipyRefreshLayout>(R.id.rainWarningSwipy).setColorSchemeColors(ContextCompat.getColor(this,android.R.color.holo_blue_bright), ContextCompat.getColor(this,android.R.color.holo_orange_light), ContextCompat.getColor(this,android.R.color.holo_green_light))
        findViewById<SwipyRefreshLayout>(R.id.rainWarningSwipy).setOnRefreshListener(this)
    }

    override fun onClick(v: View?) {}

    private fun onBackClick(v: View)
    {
        this.finish()
    }

   // Turning the switch on only shows a toast; turning it off broadcasts the stop action with
   // "type" "1". Either way the state is stored as the text "true" or "false", which initViews
   // reads back.
   private fun onWarningSwitchChanged(view: SwitchButton?, isChecked: Boolean)
   {
       if (isChecked)
       {
           UiUtils.showToast("您已开启降雨量循环告警!")
       }
       else
       {
           val intent = Intent()
           intent.action = "com.example.dengxiaoqing.MyTaskServiceStopVoice"
           intent.putExtra("type","1")
           sendBroadcast(intent)
       }
       SharedStore.putString(this,"USERTABLE","RAINVALUE","" + isChecked)
   }

    fun loadWarningList()
    {
        // Requests the current pageSize and pageNumber; the reply is handled on the main thread,
        // so the callbacks can touch views directly.
        val apiService = RetrofitClient.getRetrofit().create(WeatherService::class.java)
        val call = apiService.getRainWarnings(pageSize.toString(),pageNumber.toString())

        call.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<ResponseBody> {
                override fun onSubscribe(d: Disposable?) {

                }

                override fun onError(e: Throwable?) {
                    UiUtils.dismissLoading()
                    // Stops the loading indicator and spinner so a failed request does not leave
                    // them running, and goes back a page so the next pull asks for it again.
                    findViewById<SwipyRefreshLayout>(R.id.rainWarningSwipy).isRefreshing = false
                    if (pageNumber > 1) pageNumber -= 1
                    UiUtils.showError()
                }

                override fun onNext(str: ResponseBody?) {

                    // The whole body is read into memory and decoded as UTF-8 so it can be
                    // compared with the plain-text markers below before any JSON parsing.
                    val html = str!!.bytes()
                    var responseString = String(html, Charsets.UTF_8)

                    // Replies that are empty or exactly "{}" are skipped, leaving the list as it
                    // was.
                    if ("" != responseString && "{}" != responseString) {

                        if ("ERROR_TOKEN_INVALID" == responseString) {

                            LoginSession.clearLogin()
                            val intent = Intent(this@liveRainWarningActivity, LoginActivity::class.java)
                            this@liveRainWarningActivity.startActivity(intent)
                            UiUtils.showToast("登陆信息过期,请重新登录")

                        } else if ("ERROR_TOKEN_REFRESH" == responseString) {
                            this@liveRainWarningActivity.refreshToken()
                        } else {
                            val warningModel = Gson().fromJson(responseString,RainWarningModel::class.java)
                            this@liveRainWarningActivity.initWarningAdapter(warningModel)
                        }
                    }
                }

                override fun onComplete() {}
            })
    }

    // Sends the stored TOKEN. A reply other than empty or "{}" becomes the new TOKEN, and onResume
    // then reloads from page 1. An empty or "{}" reply counts as an expired login, so the saved
    // login is cleared and the login screen opens.
    fun refreshToken()
    {

        val apiService = RetrofitClient.getRetrofit().create(WeatherService::class.java)
        val call = apiService.refreshToken(SharedStore.getString(MyAppliction.appContext, "USERTABLE", "TOKEN"))

        call.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<String> {
                override fun onSubscribe(d: Disposable) {

                }

                override fun onError(e: Throwable) {
                    UiUtils.dismissLoading()
                    findViewById<SwipyRefreshLayout>(R.id.rainWarningSwipy).isRefreshing = false
                    UiUtils.showError()
                }

                override fun onNext(str: String) {
                    try {
                        var token = str
                        if ("" != token && "{}" != token) {
                            SharedStore.putString(MyAppliction.appContext, "USERTABLE", "TOKEN", token)
                            this@liveRainWarningActivity.onResume()
                        } else {
                            UiUtils.showToast("登陆信息过期,请重新登录")
                            LoginSession.clearLogin()
                            val intent = Intent(this@liveRainWarningActivity, LoginActivity::class.java)
                            this@liveRainWarningActivity.startActivity(intent)
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }

                override fun onComplete() {}
            })
    }

    fun initViews()
    {
        refreshBar()
        ImmersionBar.with(this)
            .keyboardEnable(true)
            .statusBarView(R.id.top_view).init()

        // Only the stored text "true" turns the switch on; any other value leaves it off. The
        // state is set before the listener is attached, so restoring it shows no toast and sends
        // no broadcast.
        if (SharedStore.getString(this,"USERTABLE","RAINVALUE").toString() == "true") {
            findViewById<SwitchButton>(R.id.warningSwitch).isChecked = true
        }
        else
        {
            findViewById<SwitchButton>(R.id.warningSwitch).isChecked = false
        }

        findViewById<TextView>(R.id.tv_back).setOnClickListener { //返回
            onBackClick(it)
        }
        findViewById<SwitchButton>(R.id.warningSwitch).setOnCheckedChangeListener { view, isChecked ->
            onWarningSwitchChanged(view,isChecked)
        }
    }


   override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_rain_warning)
        initViews()
        initSwipyRefresh()
    }

    override fun onResume() {
        super.onResume()
        // Reloads from page 1, as a pull at the top does, every time the activity returns to the
        // front, so no page is appended twice.
        onRefresh(SwipyRefreshLayoutDirection.TOP)
    }

    // Acts only when the reply's e is 1. With a list, the first call builds a vertical
    // RecyclerView whose item click opens the detail screen, and later calls append rows. Without
    // a list, a missing adapter means there is no data at all, so the empty layout replaces the
    // swipe area. An existing adapter means the end was reached. After a top pull the adapter
    // exists but is cleared, so an empty page 1 gives the "没有更多了" toast. The indicators are
    // stopped in every case.
    fun initWarningAdapter(value:RainWarningModel?)
    {
        if (value != null && value.e == 1)
        {
            if (value.o != null && value.o.list != null)
            {
                if (warningAdapter == null)
                {
                    warningAdapter = SiteFragmentAdapter.rainWarningAdapter(value.o.list)

                    val linearLayoutManager = LinearLayoutManager(this)
                    linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
                    findViewById<RecyclerView>(R.id.rainWarningRv).layoutManager = linearLayoutManager
                    findViewById<RecyclerView>(R.id.rainWarningRv).adapter = warningAdapter

                    //详情
                    warningAdapter?.setOnItemClick {

                        val intent = Intent(this,liveRainWarningInfoActivity::class.java)
                        // The item goes as the "info" extra, which liveRainWarningInfoActivity
                        // casts back to RainWarningModel.OBean.ListBean.
                        intent.putExtra("info",it)
                        this.startActivity(intent)
                    }

                    warningAdapter?.notifyDataSetChanged()
                }
                else
                {
                    warningAdapter?.addWarnings(value.o.list)
                }
            }
            else
            {
                if (warningAdapter == null)
                {
                    UiUtils.showToast("暂无告警信息")
                    findViewById<RelativeLayout>(R.id.emptyData).visibility = View.VISIBLE
                    findViewById<SwipyRefreshLayout>(R.id.rainWarningSwipy).visibility  = View.GONE
                }
                else
                {
                    UiUtils.showToast("没有更多了")
                }
            }
        }
        UiUtils.dismissLoading()
        findViewById<SwipyRefreshLayout>(R.id.rainWarningSwipy).isRefreshing = false
    }

    // A top pull resets to page 1 and empties the rows before loading; any other direction,
    // including null, moves one page on. For example, with pages 1 and 2 shown, a bottom pull
    // requests page 3, and if that fails, onError sets pageNumber back to 2.
    override fun onRefresh(direction: SwipyRefreshLayoutDirection?) {
        if (direction == SwipyRefreshLayoutDirection.TOP)
        {
            pageNumber = 1
            if (warningAdapter != null)
            {
                warningAdapter?.clearWarnings()
            }
            this.loadWarningList()
        }
        else
        {
            pageNumber += 1
            this.loadWarningList()
        }
    }

}
