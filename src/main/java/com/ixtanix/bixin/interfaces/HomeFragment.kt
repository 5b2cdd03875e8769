/*
 * Builds the home page in code as a vertical column of five buttons, each opening one activity.
 * onCreateView fixes their order and labels. addEntry makes each button and wires its click to
 * UiUtils.startActivity with the target class.
 */
package com.ixtanix.bixin.interfaces

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.example.dengxiaoqing.hydrologyweather.Activity.Activity_ZiZi
import com.example.dengxiaoqing.hydrologyweather.Activity.Activity_warningInfo
import com.example.dengxiaoqing.hydrologyweather.Activity.Activity_warningMian
import com.example.dengxiaoqing.hydrologyweather.Activity.User.Activity_UserCount
import com.example.dengxiaoqing.hydrologyweather.Activity.liveRainWarningActivity

/** Page 0 of the main pager: one entry for each screen opened from here. */
class HomeFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = LinearLayout(inflater.context)
        list.orientation = LinearLayout.VERTICAL
        addEntry(list, "预警信息", Activity_warningMian::class.java)
        addEntry(list, "实况降雨告警", liveRainWarningActivity::class.java)
        addEntry(list, "用户统计", Activity_UserCount::class.java)
        addEntry(list, "预警图片", Activity_warningInfo::class.java)
        addEntry(list, "甲测资字", Activity_ZiZi::class.java)
        return list
    }

    private fun addEntry(list: LinearLayout, text: String, cls: Class<*>) {
        val button = Button(list.context)
        button.text = text
        // requireContext is read at click time, so a click that arrives after the fragment has
        // been detached throws IllegalStateException.
        button.setOnClickListener { UiUtils.startActivity(requireContext(), cls) }
        list.addView(button)
    }
}
