/*
 * Shows the user's weather warnings as a paged list that grows when pulled at the bottom and
 * starts over when pulled at the top. Every load goes through loadWarnings. It asks the service
 * for the current page, handles the token words the server may send instead of JSON, and passes
 * parsed pages to showWarnings. showWarnings builds KotlinRecAdapter on the first page and appends
 * later pages to it. The page field is the shared state: top pulls, onResume and markAllRead reset
 * it to 1 and clear the list before reloading, while a bottom pull increments it.
 */
package com.example.dengxiaoqing.hydrologyweather.Activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import androidx.core.content.ContextCompat
import io.reactivex.schedulers.Schedulers
import com.ixtanix.bixin.interfaces.LoginSession
import io.reactivex.android.schedulers.AndroidSchedulers
import okhttp3.ResponseBody
import com.ixtanix.bixin.interfaces.RetrofitClient
import com.ixtanix.bixin.interfaces.SharedStore
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import com.ixtanix.bixin.interfaces.UiUtils
import com.ixtanix.bixin.interfaces.WeatherService
import com.example.dengxiaoqing.hydrologyweather.Activity.User.LoginActivity
import com.example.dengxiaoqing.hydrologyweather.Base.BaseActivity
import com.example.dengxiaoqing.hydrologyweather.Model.WeatherWarningModel
import com.example.dengxiaoqing.hydrologyweather.MyApp.MyAppliction
import com.example.dengxiaoqing.hydrologyweather.R
import com.google.gson.Gson
import com.gyf.barlibrary.ImmersionBar
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection

import java.io.IOException

import kotlinx.android.synthetic.main.fragment_warning.*

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class Activity_warningMian : BaseActivity(), SwipyRefreshLayout.OnRefreshListener {

    /**
     * 1-based page number sent to getWarnings as a string; a bottom pull on page 3 asks for page
     * 4, and onError steps it back to 3.
     */
    internal var page = 1
    /**
     * Items per request, sent as the string "20".
     */
    private val pageSize = 20
    /**
     * Stays null until the first page with items arrives. showWarnings checks for null to decide
     * between building the list and appending to it, and between the empty toast and dismissing
     * it.
     */
    var adapter: KotlinRecAdapter? = null

    /**
     * Wires the pull layout to this activity's onRefresh; it reads a synthetic view, so it must
     * run after setContentView in onCreate.
     */
    private fun initSwipeRefresh() {
        warningWwipeRefresh.setDistanceToTriggerSync(200)// 距离需要滑动的距离
        warningWwipeRefresh.setDirection(SwipyRefreshLayoutDirection.BOTH)// 拉到上方还是下方都触发
        // 设置颜色
        warningWwipeRefresh.setColorSchemeColors(ContextCompat.getColor(this, android.R.color.holo_blue_bright), ContextCompat
                .getColor(this, android.R.color.holo_orange_light), ContextCompat.getColor(this, android
                .R.color.holo_green_light))
        // 监听
        warningWwipeRefresh.setOnRefreshListener(this)
    }

    /**
     * Sends the mark-all-read request for the user's role. On any HTTP response, whatever its
     * status, it reloads from page 1 so every row is drawn again from the server's data. A network
     * failure leaves the list as it is.
     */
    fun markAllRead() {

        val service = RetrofitClient.getRetrofit().create(WeatherService::class.java)
        val userRoleId = MyAppliction.getUserRoleId()
        val call = service.markAllRead(userRoleId, "0")

        call.enqueue(object : Callback<JSONObject> {
            override fun onResponse(call: Call<JSONObject>, response: Response<JSONObject>) {
                page = 1
                // Clearing before loading keeps page 1 from being appended below rows already
                // shown.
                adapter?.clearItems()
                loadWarnings()
            }

            override fun onFailure(call: Call<JSONObject>, t: Throwable) {}
        })
    }

    /**
     * Exchanges the stored token for a new one; loadWarnings calls this when the server answers
     * ERROR_TOKEN_REFRESH.
     */
    fun refreshToken() {
        val service = RetrofitClient.getRetrofit().create(WeatherService::class.java)
        service.refreshToken(SharedStore.getString(MyAppliction.appContext, "USERTABLE", "TOKEN"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<String> {
                    override fun onNext(str: String) {
                        try {
                            // An empty body or "{}" means no new token was issued, so the session
                            // is dropped and the login screen opened. Otherwise the new token
                            // replaces the old one under USERTABLE/TOKEN, and onResume reloads the
                            // list from page 1.
                            if (str != "" && str != "{}") {
                                SharedStore.putString(MyAppliction.appContext, "USERTABLE", "TOKEN", str)
                                onResume()
                            } else {
                                UiUtils.showToast("登陆信息过期,请重新登录")
                                LoginSession.clearLogin()
                                val i = Intent(this@Activity_warningMian, LoginActivity::class.java)
                                startActivity(i)
                            }
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }

                    }

                    // A network error here is ignored: the old token stays and no reload happens.
                    override fun onError(e: Throwable) {}

                    override fun onComplete() {}

                    override fun onSubscribe(d: Disposable) {}
                })
    }

    /**
     * Requests the current page on the io scheduler and handles the result on the main thread,
     * because showWarnings changes views.
     */
    fun loadWarnings() {
        val userRoleId = MyAppliction.getUserRoleId()
        val service = RetrofitClient.getRetrofit().create(WeatherService::class.java)
        service.getWarnings(page.toString(), pageSize.toString(), userRoleId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<ResponseBody> {
                    override fun onNext(str: ResponseBody?) {
                        // The body is read whole as UTF-8 text, since the server may answer with a
                        // bare sentinel word instead of JSON.
                        val weatherInfo = String(str!!.bytes(), Charsets.UTF_8)
                        // An empty answer changes nothing, and page keeps its value.
                        if (weatherInfo == "" || weatherInfo == "{}") {
                            return
                        }
                        if (weatherInfo == "ERROR_TOKEN_INVALID") {
                            LoginSession.clearLogin()
                            val i = Intent(this@Activity_warningMian, LoginActivity::class
                                    .java)
                            startActivity(i)
                            UiUtils.showToast("登陆信息过期,请重新登录")
                            return
                        }
                        // The list is not reloaded here; refreshToken reloads it through onResume
                        // once a new token is stored.
                        if (weatherInfo == "ERROR_TOKEN_REFRESH") {
                            refreshToken()

                            return
                        }
                        val gson = Gson()
                        val weatherModel = gson.fromJson<WeatherWarningModel>(weatherInfo, WeatherWarningModel::class.java)
                        if (weatherModel != null) {
                            // A model whose e is below 1, or whose o list is null or empty, is
                            // dropped without touching the list, so a bottom pull past the last
                            // page shows nothing new.
                            if (weatherModel.e < 1) {
                                return
                            }
                            if (weatherModel.o == null || weatherModel.o!!.size < 1) {
                                return
                            }
                            showWarnings(weatherModel)
                        }
                    }

                    // A failed page is asked for again by the next pull, so the counter goes back.
                    override fun onError(e: Throwable?) {
                        if (page > 1) page--
                        UiUtils.showError()
                    }

                    override fun onComplete() {}

                    override fun onSubscribe(d: Disposable?) {}
                })
    }

    /**
     * Wraps the first non-empty page's own list in the adapter, then appends each later page to
     * that same list.
     */
    fun showWarnings(weatherModel: WeatherWarningModel?) {
        // For a missing or empty page, the toast is shown only while no list exists yet; once rows
        // are present, any toast is dismissed instead.
        if (weatherModel == null || weatherModel.o!!.size == 0) {
            if (adapter == null) {
                UiUtils.showToast("暂无预警信息")
            } else {
                UiUtils.dismissToast()
            }
            return
        }
        if (adapter == null) {
            adapter = KotlinRecAdapter(weatherModel.o!!)
            // A tap opens the detail screen and asks for a redraw; the adapter zeroes the item's
            // msg_id right after this call, so the row redraws in black.
            adapter!!.setItemClickListener {
                openWarningInfo(it)
                adapter?.notifyDataSetChanged()
            }
            val mLayoutManager = LinearLayoutManager(this)
            mLayoutManager.setOrientation(RecyclerView.VERTICAL)//垂直
            warning_recyclerView.layoutManager = mLayoutManager
            warning_recyclerView.adapter = adapter
            adapter?.notifyDataSetChanged()
        } else if (adapter != null) {
            adapter!!.addItems(weatherModel.o!!)
        }
    }

    // 打开预警信息
    fun openWarningInfo(yujinginfo: WeatherWarningModel.OBean) {
        // Passes the tapped item to ActivityWarningInfo as a Serializable extra under the key
        // "yujinginfo".
        val intent = Intent(this@Activity_warningMian, ActivityWarningInfo::class.java)
        val bundle = Bundle()
        bundle.putSerializable("yujinginfo", yujinginfo)
        intent.putExtras(bundle)

        startActivity(intent)
    }


    /**
     * A top pull, or onResume, restarts from page 1 with an empty list; any other direction loads
     * the next page and appends it. The spinner is hidden at once, without waiting for the request
     * to finish.
     */
    override fun onRefresh(direction: SwipyRefreshLayoutDirection) {
        if (direction == SwipyRefreshLayoutDirection.TOP) {
            page = 1
            adapter?.clearItems()
            loadWarnings()
            warningWwipeRefresh.setRefreshing(false)
        } else {
            page++
            loadWarnings()
            warningWwipeRefresh.setRefreshing(false)
        }
    }

    /**
     * Sets up the layout, title bar and pull layout, and shows the mark-all-read label. The first
     * load comes from onResume, which runs after this.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_warning)
        refreshBar()
        setMarqueeText("预警信息")
        initSwipeRefresh()
        ImmersionBar.with(this).keyboardEnable(true).statusBarView(com.gyf.barlibrary.R.id.top).init()
        showActionLabel("返回")
        tv_allRead.visibility = View.VISIBLE
        tv_allRead.setOnClickListener {
            markAllRead()
        }

        tv_back.setOnClickListener { finish() }

    }

    /**
     * Each time the screen comes back, including after refreshToken calls it, the list is reloaded
     * from page 1 as a pull at the top does, so no page is appended twice.
     */
    override fun onResume() {
        super.onResume()
        onRefresh(SwipyRefreshLayoutDirection.TOP)
    }

    /**
     * Only logs; taps on tv_allRead and tv_back are handled by the listeners set in onCreate.
     */
    override fun onClick(v: View) {
        Log.e("xyz", "x")


    }

    /**
     * Changes the list it is given in place: addItems and clearItems mutate that same list and
     * request a full redraw.
     */
    class KotlinRecAdapter(private val items: MutableList<WeatherWarningModel.OBean>) : RecyclerView.Adapter<KotlinRecAdapter
    .ItemViewHolder>() {
        // Does nothing until setItemClickListener replaces it.
        private var itemClickListener:(WeatherWarningModel.OBean) -> Unit = {

        }
        fun addItems(data: MutableList<WeatherWarningModel.OBean>){
            items.addAll(data)
            notifyDataSetChanged()
        }
        fun clearItems(){
            items.clear()
            notifyDataSetChanged()
        }

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {

            // Non-breaking-space entities and plain spaces are removed before the title is parsed
            // as HTML; "a&nbsp;b c" becomes "abc".
            var htmlcontent=items[position].title!!.replace("&nbsp;","").replace(" ","")
            if(htmlcontent.indexOf("解除")!=-1){
                holder.contentView.setTextColor(Color.GRAY)
            }
            holder.contentView.text= Html.fromHtml(htmlcontent)
            holder.timeView.text = items[position].fb_time
            // A nonzero msg_id draws the row in red and zero draws it in black. Both branches set
            // the colour because recycled holders keep the previous row's colours.
            if(items[position].msg_id!=0){
                holder.contentView.setTextColor(Color.RED)
                holder.timeView.setTextColor(Color.RED)
            }else{
                holder.contentView.setTextColor(Color.BLACK)
                holder.timeView.setTextColor(Color.BLACK)
            }
            // The item is reported first and its msg_id is zeroed after, so the redraw the
            // activity's listener requests shows the row in black.
            holder.contentView.setOnClickListener {
                itemClickListener(items[position])
                //立即给响应加个换色函数
                items[position].msg_id=0
            }
        }

        fun setItemClickListener(itemClickDoing:(WeatherWarningModel.OBean) -> Unit) {
            this.itemClickListener = itemClickDoing
        }

        // Each row is inflated without being attached; RecyclerView attaches it itself.
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            return ItemViewHolder(LayoutInflater.from(parent.context).inflate
            (R.layout
                    .item_message, parent, false))
        }

        override fun getItemCount(): Int {
            return items.size
        }

        // Looks up the title and time views once per inflated row, so binding does not search the
        // layout again.
        class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val contentView: TextView = itemView.findViewById<View>(R.id.NewsDetailActivity_title) as TextView
            val timeView: TextView = itemView.findViewById<View>(R.id.item2_time) as TextView
        }
    }
}
