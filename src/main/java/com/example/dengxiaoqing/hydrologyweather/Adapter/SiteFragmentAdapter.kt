/*
 * Groups nine RecyclerView adapters for the site screens. Each takes its rows in the constructor
 * and inflates one item layout per row. On bind, each fills in text or an image, and some attach
 * click listeners that pass the row's data to a lambda stored through setOnItemClick. That lambda
 * starts as a no-op, so taps do nothing until the screen calls setOnItemClick. Several adapters
 * call notifyDataSetChanged after a tap, which rebinds every visible row; SearchRecAdapter relies
 * on that rebind to move its highlight. Only rainWarningAdapter changes its rows through its own
 * methods, by editing the list it was given.
 */
package com.example.dengxiaoqing.hydrologyweather.Adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.ixtanix.bixin.interfaces.RetrofitClient
import com.ixtanix.bixin.interfaces.UiUtils
import com.example.dengxiaoqing.hydrologyweather.CustomView.MarqueeTextView
import com.example.dengxiaoqing.hydrologyweather.Model.RainWarningModel
import com.example.dengxiaoqing.hydrologyweather.Model.SiteListModel
import com.example.dengxiaoqing.hydrologyweather.Model.WeatherWarningModel
import com.example.dengxiaoqing.hydrologyweather.Model.siteRainModel
import com.example.dengxiaoqing.hydrologyweather.MyApp.MyAppliction
import com.example.dengxiaoqing.hydrologyweather.R
import java.text.SimpleDateFormat

// Container for the RecyclerView adapters of the site screens.
class SiteFragmentAdapter {

    /**
     * Lists sites grouped under address headers. The tv_town header shows on placeholder rows and
     * on rows whose firstAddr is "1"; it is hidden on every other row, so each address heading
     * appears once above its group.
     */
    class AllSiteRecAdapter(mlist: List<SiteListModel.OBean>) :
        RecyclerView.Adapter<AllSiteRecAdapter.AllSiteViewHolder>() {
        /**
         * Keeps the caller's list reference, so positions index straight into the caller's data.
         */
        private val list = mlist
        /**
         * Defaults to a no-op, so a tap before setOnItemClick runs nothing.
         */
        private var itemClick: ((SiteListModel.OBean) -> Unit) = {}
        override fun onBindViewHolder(holder: AllSiteViewHolder, position: Int) {
            val mould: SiteListModel.OBean = list[position]
            // "1" marks a placeholder row for an address with no sites; it shows the address
            // header and placeholder text, and clears the click listeners a recycled row may hold.
            if (mould.emptySiteState == "1") {//空站
                holder.tvTown.visibility = View.VISIBLE
                holder.tvTown.text = mould.addr
                holder.siteListTv.text = "暂无站点"
                holder.siteListTv.setOnClickListener(null)
                holder.itemSiteLay.setOnClickListener(null)
            } else {
                holder.tvTown.visibility = View.GONE
                var siteName = mould.siteName
                // Sites with serverType 2 get a "(排)" suffix, so a site named "A" shows as "A(排)";
                // other types show the plain name.
                if (list[position].serverType==2){
                    siteName = "$siteName(排)"
                }
                // Both branches set the header visibility because a recycled holder may still
                // carry the previous row's state.
                if (mould.firstAddr =="1") {
                    holder.tvTown.visibility = View.VISIBLE
                    holder.tvTown.text = mould.addr
                } else {
                    holder.tvTown.visibility = View.GONE
                }
                holder.siteListTv.text = siteName
                // The text and the whole row layout both lead to the same callback, so a tap
                // anywhere on the row counts.
                holder.siteListTv.setOnClickListener { onTextClick(mould, it) }
                holder.itemSiteLay.setOnClickListener { onLayClick(mould, it) }
            }

        }

        fun setOnItemClick(itemClickDoing: (SiteListModel.OBean) -> Unit) {
            itemClick = itemClickDoing
        }

        /**
         * Runs the callback first, then rebinds every row so the list reflects any change the
         * callback made.
         */
        private fun onTextClick(mould: SiteListModel.OBean, it: View) {
            itemClick(mould)
            notifyDataSetChanged()
        }

        private fun onLayClick(mould: SiteListModel.OBean, it: View) {
            itemClick(mould)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AllSiteViewHolder {
            return AllSiteViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.item_all_site,
                    parent, false
                )
            )
        }


        override fun getItemCount(): Int {
            return list.size
        }

        class AllSiteViewHolder(view: View) :
            RecyclerView.ViewHolder(view) {
            val siteListTv: MarqueeTextView = view.findViewById(R.id.siteListTv)
            val itemSiteLay: RelativeLayout = view.findViewById(R.id.ItemSiteLay)
            private val layTown: RelativeLayout = view.findViewById(R.id.Lay_town)
            val tvTown: TextView = view.findViewById(R.id.tv_town)
        }

    }

    /**
     * Shows one warning icon per row, loaded from the server by Glide; a tap on the icon passes
     * that row's bean to the callback.
     */
    class AllWarningAdapter (mlist: List<WeatherWarningModel.OBean>):
    RecyclerView.Adapter<AllWarningAdapter.AllWarningViewHolder>() {
        private val list=mlist
        private var itemClick:((WeatherWarningModel.OBean)->Unit)={}
        override fun onBindViewHolder(holder: AllWarningViewHolder, position: Int) {
                // The listener captures the position at bind time, and onImageClick reads the row
                // from the list with it.
                holder.imgSiteWarning.setOnClickListener { onImageClick(position, it) }
                // The image URL is the server root's image folder plus the file name that
                // UiUtils.convertImageName takes from signImg.
                val serverUrl=RetrofitClient.serverRoot() + "hydro/image/yjimgs/"+
                        UiUtils.convertImageName(list[position].signImg)
            // Uses the application context, so the image request is not tied to the lifecycle of
            // any one screen.
            Glide.with(MyAppliction.appContext).load(serverUrl).
                into(holder.imgSiteWarning)
        }
        fun setOnItemClick(itemClickDoing: ((WeatherWarningModel.OBean) -> Unit)) {
            itemClick=itemClickDoing
        }
        /**
         * Passes the warning bean at the captured position, then rebinds all rows.
         */
        private fun onImageClick(position: Int, it: View?) {
            itemClick(list[position])
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AllWarningViewHolder {
            return AllWarningViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_site_warning,
                    parent, false)
            )
        }
        override fun getItemCount(): Int {
            return list.size
        }
        class AllWarningViewHolder
            (view: View) :
            RecyclerView.ViewHolder(view) {
                val imgSiteWarning: ImageView = view.findViewById(R.id.imgSiteWarnning)
         }
    }

    /**
     * Shows a row of time cards, taken from full timestamp strings, and highlights one.
     */
    class SearchRecAdapter(mlist: List<String>) : RecyclerView.Adapter<SearchRecAdapter.SearchViewHolder>() {
        private val list=mlist
        /**
         * Starts at the last index, so the last time is highlighted first. With an empty list this
         * is -1, which matches no row.
         */
        private var selected=mlist.size-1
        private var itemClick:((String)->Unit)={}
        override fun onBindViewHolder(holder: SearchViewHolder, position: Int) {
            //显示时间，//年月日时分秒
            if (selected==position){
                holder.card.setCardBackgroundColor(ContextCompat.getColor(MyAppliction.appContext,R.color.time_tab_select))
                holder.tvTime.setTextColor(ContextCompat.getColor(MyAppliction.appContext,com.just.agentweb.R.color.white))
            }else{
                holder.card.setCardBackgroundColor(ContextCompat.getColor(MyAppliction.appContext,R.color.time_tab_normal))
                holder.tvTime.setTextColor(ContextCompat.getColor(MyAppliction.appContext,R.color.black))
            }
            // Parses each entry with the full pattern and shows only its clock part, so an entry
            // ending in "08:15:00" shows "08:15:00". An entry that does not match the pattern
            // makes parse throw ParseException.
            val sdf= SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            val sdf2=SimpleDateFormat("HH:mm:ss")
            val date=sdf.parse(list[position])
            val str=sdf2.format(date)
            holder.tvTime.text =str

            holder.tvTime.setOnClickListener { onTextClick(position, it) }
            holder.card.setOnClickListener {  onCardClick(position, it) }


        }
        fun setOnItemClick(itemClickDoing: ((String) -> Unit)) {
            itemClick=itemClickDoing
        }

        /**
         * Calls the callback with the tapped string, then records the position and rebinds, so the
         * highlight moves to the tapped card.
         */
        private fun onTextClick(position: Int, it: View?) {
            itemClick(list[position])
            selected=position
            notifyDataSetChanged()
        }
        /**
         * Does the same as onTextClick, so a tap on the card or on its text has one effect.
         */
        private fun onCardClick(position: Int, it: View?) {
            itemClick(list[position])
            selected=position
            notifyDataSetChanged()
        }


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchViewHolder {
            return SearchViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_strong_time,
                    parent, false)
            )
        }


        override fun getItemCount(): Int {
            return list.size
        }
        class SearchViewHolder
            (view: View) : RecyclerView.ViewHolder(view) {
                val tvTime: TextView = view.findViewById(R.id.siteStrongTimeItemTv)
                val card: CardView = view.findViewById(R.id.strongItemCard)
         }

    }

    /**
     * Shows one name per row; a tap looks the name up in the map and passes the matching list to
     * the callback. Row count comes from map while labels come from names, so both must hold the
     * same number of entries.
     */
    class exceedSiteRecAdapter(mlist: HashMap<String, List<String>>, nameList: List<String>) :
        RecyclerView.Adapter<exceedSiteRecAdapter.ExceedSiteViewHolder>() {
        private val map=mlist
        private val names=nameList
        private var itemClick:((List<String>)->Unit)={}

        override fun onBindViewHolder(holder: ExceedSiteViewHolder, position: Int) {
                holder.siteListTv.text=names[position]
                holder.siteListTv.setOnClickListener { onTextClick(position, it) }
        }


        fun setOnItemClick(itemClickDoing: ((List<String>) -> Unit)) {
            itemClick=itemClickDoing
        }

        private fun onTextClick(position: Int, it: View) {
            // Every name must be a key in the map; a missing key gives null, and the !! that
            // follows throws NullPointerException.
            val bean=map[names[position]]
            itemClick(bean!!)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExceedSiteViewHolder {
            return ExceedSiteViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.item_exceed_site,
                    parent, false
                )
            )
        }


        override fun getItemCount(): Int {
            return map.size
        }

        class ExceedSiteViewHolder(view: View) :
            RecyclerView.ViewHolder(view) {
            val siteListTv: TextView = view.findViewById(R.id.siteListTv)

        }

    }

    /**
     * Shows names only and wires no click listeners, so its itemClick is never called.
     */
    class liveSiteRecAdapter(nameList: List<String>) :
        RecyclerView.Adapter<liveSiteRecAdapter.LiveSiteViewHolder>() {
        private val names=nameList
        private var itemClick:((List<String>)->Unit)={}

        override fun onBindViewHolder(holder: LiveSiteViewHolder, position: Int) {
                holder.siteListTv.text=names[position]
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LiveSiteViewHolder {
            return LiveSiteViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.item_live_site,
                    parent, false
                )
            )
        }


        override fun getItemCount(): Int {
            return names.size
        }

        class LiveSiteViewHolder(view: View) :
            RecyclerView.ViewHolder(view) {
            val siteListTv: TextView = view.findViewById(R.id.siteListTv)

        }

    }

    /**
     * Shows names for a pop-up list; a tap on the text or on the row passes the name to the
     * callback without rebinding.
     */
    class popSiteRecAdapter(nameList: List<String>) : RecyclerView.Adapter<popSiteRecAdapter.PopSiteViewHolder>() {
        private val names=nameList
        private var itemClick:((String)->Unit)={}
        override fun onBindViewHolder(holder: PopSiteViewHolder, position: Int) {
            holder.popItemTv.text=names[position]
            holder.popItemTv.setOnClickListener { onTextClick(position, it)}
            holder.popItemLay.setOnClickListener { onLayClick(position, it) }
        }

        private fun onTextClick(position: Int, it: View) {
            itemClick(names[position])
        }

        private fun onLayClick(position: Int, it: View) {
            itemClick(names[position])
        }

        fun setOnItemClick(itemClickDoing: ((String) -> Unit)) {
            itemClick=itemClickDoing
        }



        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PopSiteViewHolder {
            return PopSiteViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.item_pop_site,
                    parent, false
                )
            )
        }


        override fun getItemCount(): Int {
            return names.size
        }

        class PopSiteViewHolder(view: View) :
            RecyclerView.ViewHolder(view) {
            val popItemTv: TextView = view.findViewById(R.id.popItemTv)
            val popItemLay: RelativeLayout = view.findViewById(R.id.popItemLay)
        }

    }

    /**
     * Shows warning contents in the item_live_site layout. It edits the MutableList it was given,
     * so the caller's list changes too.
     */
    class rainWarningAdapter(nameList: MutableList<RainWarningModel.OBean.ListBean>) :
        RecyclerView.Adapter<rainWarningAdapter.RainWarningViewHolder>() {
        private val list = nameList
        private var itemClick: ((RainWarningModel.OBean.ListBean) -> Unit) = {}

        override fun onBindViewHolder(holder: RainWarningViewHolder, position: Int) {
            holder.siteListTv.text = list[position].content
            holder.siteListTv.setOnClickListener { onTextClick(position, it) }
        }

        /**
         * Appends to the end of the list and rebinds, so new warnings appear after the ones
         * already shown.
         */
        fun addWarnings(warningList:List<RainWarningModel.OBean.ListBean>){
            list.addAll(warningList)
            notifyDataSetChanged()
        }
        /**
         * Empties the rows and rebinds at once, so no old row is left to tap.
         */
        fun clearWarnings(){
            list.clear()
            notifyDataSetChanged()
        }

        fun setOnItemClick(itemClickDoing: ((RainWarningModel.OBean.ListBean) -> Unit)) {
            itemClick = itemClickDoing
        }

        /**
         * Reads the row at the position captured when it was bound.
         */
        private fun onTextClick(position: Int, it: View) {
            itemClick(list[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RainWarningViewHolder {
            return RainWarningViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.item_live_site,
                    parent, false
                )
            )
        }


        override fun getItemCount(): Int {
            return list.size
        }

        class RainWarningViewHolder(view: View) :
            RecyclerView.ViewHolder(view) {
            val siteListTv: TextView = view.findViewById(R.id.siteListTv)

        }

    }

    /**
     * Shows rain totals as numbered rows. Each row takes a siteRainModel, and the station details
     * come from siteInfo under the site key it carries. A null rainList shows no rows.
     */
    class siteCountRainRecAdapter(private val rainList: List<siteRainModel>?,private val siteInfo:HashMap<String,SiteListModel.OBean>) :
        RecyclerView.Adapter<siteCountRainRecAdapter.SiteCountRainViewHolder>() {
        /**
         * Never set or called here; this adapter wires no click listeners.
         */
        private var itemClick: ((String) -> Unit) = {}
        override fun onBindViewHolder(holder: SiteCountRainViewHolder, position: Int) {
                val bean: siteRainModel? =rainList?.get(position)
            // Null when the row or its site key is missing from siteInfo; the name and direction
            // then come out null.
            val siteBean=siteInfo[bean?.site]

            // With an address, the name is address then site name, so addr "X", siteName "Y" and
            // serverType 2 show "XY(排)". Without one, only the site name shows, with the same
            // suffix rule.
            if (siteBean!=null &&siteBean.addr!=null){
                if (siteBean.serverType==2){
                    holder.nameTv.text="${siteBean.addr}${siteBean.siteName}(排)"
                }else{
                    holder.nameTv.text="${siteBean.addr}${siteBean.siteName}"
                }
            } else {
                if (siteBean!=null &&siteBean.serverType==2){
                    holder.nameTv.text="${siteBean.siteName}(排)"
                }else{
                    holder.nameTv.text=siteBean?.siteName
                }

            }
    //    追加方位替换
            val direction=siteBean?.direction?.replace("通州","")
                // The direction is shown with every occurrence of the substring "通州" removed.
                holder.positionTv.text=direction
                // Row numbers start at 1, so the first row shows "1".
                holder.rainIdTv.text=(position+1).toString()
                // The sum is passed as text with 1 as the second argument. When bean or sumYl is
                // null, that text is "null".
                holder.rainNumberTv.text= UiUtils.roundNumber(bean?.sumYl.toString(),1).toString()
        }

        override fun getItemCount(): Int {
            // A null list counts as zero rows, so onBindViewHolder is never reached with a null
            // rainList.
            return rainList?.size?:0
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SiteCountRainViewHolder {
            return SiteCountRainViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.item_site_count_rain,
                    parent, false
                )
            )
        }


        class SiteCountRainViewHolder(view: View) :
            RecyclerView.ViewHolder(view) {
            val rainIdTv: TextView = view.findViewById(R.id.item_rainIdTv)
            val positionTv: TextView = view.findViewById(R.id.item_positionTv)
            val nameTv: MarqueeTextView = view.findViewById(R.id.item_nameTv)
            val rainNumberTv: TextView = view.findViewById(R.id.item_rainNumberTv)
        }

    }

    /**
     * Works like exceedSiteRecAdapter and uses the same item_exceed_site layout: names label the
     * rows, and map supplies the list passed on a tap.
     */
    class yuzhiRecAdapter(mlist: HashMap<String, List<String>>, nameList: List<String>) :
        RecyclerView.Adapter<yuzhiRecAdapter.YuzhiViewHolder>() {
        private val map=mlist
        private val names=nameList
        private var itemClick:((List<String>)->Unit)={}

        override fun onBindViewHolder(holder: YuzhiViewHolder, position: Int) {

                holder.siteListTv.text=names[position]
                holder.siteListTv.setOnClickListener { onTextClick(position, it) }
        }


        fun setOnItemClick(itemClickDoing: ((List<String>) -> Unit)) {
            itemClick=itemClickDoing
        }

        /**
         * Every name must be a key in the map, or the !! throws NullPointerException; the callback
         * runs before all rows are rebound.
         */
        private fun onTextClick(position: Int, it: View) {
            val bean=map[names[position]]

            itemClick(bean!!)

            notifyDataSetChanged()

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): YuzhiViewHolder {
            return YuzhiViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.item_exceed_site,
                    parent, false
                )
            )
        }


        override fun getItemCount(): Int {
            return map.size
        }

        class YuzhiViewHolder(view: View) :
            RecyclerView.ViewHolder(view) {
            val siteListTv: TextView = view.findViewById(R.id.siteListTv)


        }

    }
}
