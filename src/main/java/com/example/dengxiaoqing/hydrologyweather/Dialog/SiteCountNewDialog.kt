/*
 * Shows a rainfall summary built from values the caller pushes in through the setters before the
 * dialog is shown. onCreateDialog reads every field once and formats them into one message, so a
 * setter called after it has run changes nothing on screen. Amounts go through mm and sites
 * through siteName, and both print "-" for missing data. Every dismissal, including the close
 * button, ends in onDismiss, which passes "!" to the listener.
 */
package com.example.dengxiaoqing.hydrologyweather.Dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.example.dengxiaoqing.hydrologyweather.Model.SiteListModel
import com.ixtanix.bixin.interfaces.UiUtils

/**
 * Rainfall statistics of the shown time window. The close callback gets "!" like the other
 * dialogs' cancel listeners.
 */
class SiteCountNewDialog : DialogFragment() {
    private var countOver01 = 0
    private var countOver10 = 0
    private var countOver25 = 0
    private var countOver50 = 0
    private var countOver100 = 0
    private var countOver250 = 0
    private var maxRainfall = 0.0
    private var maxSite: SiteListModel.OBean? = null
    private var startTime = ""
    private var endTime = ""
    /**
     * Used only for the station total, which counts the values whose serverType is not 2. The
     * threshold counts are shown as they were set.
     */
    private var siteMap: Map<String?, SiteListModel.OBean> = emptyMap()
    private var specialAverage = 0.0
    private var specialSum = 0.0
    private var averageRainfall = 0.0
    private var specialMaxSite: SiteListModel.OBean? = null
    private var specialMaxRainfall = 0.0
    private var siteCodes = ""
    /**
     * Defaults to a lambda that does nothing, so a dismissal without setOnDismiss calls nothing.
     */
    private var dismissListener: (String) -> Unit = {}

    fun setCountOver01(count: Int) { countOver01 = count }
    fun setCountOver10(count: Int) { countOver10 = count }
    fun setCountOver25(count: Int) { countOver25 = count }
    fun setCountOver50(count: Int) { countOver50 = count }
    fun setCountOver100(count: Int) { countOver100 = count }
    fun setCountOver250(count: Int) { countOver250 = count }
    fun setMaxRainfall(rain: Double) { maxRainfall = rain }
    fun setMaxSite(site: SiteListModel.OBean?) { maxSite = site }
    fun setStartTime(time: String) { startTime = time }
    fun setEndTime(time: String) { endTime = time }
    fun setSiteMap(map: HashMap<String?, SiteListModel.OBean>) { siteMap = map }
    fun setSpecialAverage(rain: Double) { specialAverage = rain }
    fun setSpecialSum(rain: Double) { specialSum = rain }
    fun setAverageRainfall(rain: Double) { averageRainfall = rain }
    fun setSpecialMaxSite(site: SiteListModel.OBean?) { specialMaxSite = site }
    fun setSpecialMaxRainfall(rain: Double) { specialMaxRainfall = rain }
    fun setSiteCodes(codes: String) { siteCodes = codes }
    fun setOnDismiss(listener: (String) -> Unit) { dismissListener = listener }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val text = "统计时段:$startTime 至 $endTime\n" +
                "站点总数:${siteMap.values.count { it.serverType != 2 }}(个)\n" +
                "降雨量超过0.1mm站数:$countOver01(个)\n" +
                "降雨量超过10mm站数:$countOver10(个)\n" +
                "降雨量超过25mm站数:$countOver25(个)\n" +
                "降雨量超过50mm站数:$countOver50(个)\n" +
                "降雨量超过100mm站数:$countOver100(个)\n" +
                "降雨量超过250mm站数:$countOver250(个)\n" +
                "全区平均降水量:${mm(averageRainfall)}\n" +
                "全区累计降水最大值:${siteName(maxSite)} ${mm(maxRainfall)}\n" +
                "副中心核心区累计降水量:${mm(specialSum)}\n" +
                "副中心核心区平均降水量:${mm(specialAverage)}\n" +
                "副中心核心区降水最大值:${siteName(specialMaxSite)} ${mm(specialMaxRainfall)}"
        return AlertDialog.Builder(requireContext())
            .setTitle("降水统计")
            .setMessage(text)
            .setPositiveButton("关闭", null)
            .create()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        dismissListener("!")
    }

    /**
     * NaN prints "-". Any other value is passed as its decimal string, with 1, to
     * UiUtils.roundNumber, and "mm" is appended. Zero is not treated as missing.
     */
    private fun mm(rain: Double): String = if (rain.isNaN()) "-" else UiUtils.roundNumber(rain.toString(), 1) + "mm"

    /**
     * Joins addr and siteName with no separator between them; a null site prints "-".
     */
    private fun siteName(site: SiteListModel.OBean?): String = if (site == null) "-" else site.addr + site.siteName
}
