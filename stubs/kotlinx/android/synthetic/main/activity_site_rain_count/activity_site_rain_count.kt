// Stand-in for the Kotlin Android Extensions synthetic views of layout activity_site_rain_count.
@file:Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
package kotlinx.android.synthetic.main.activity_site_rain_count

import android.app.Activity
import android.widget.ImageView
import android.widget.TextView
import com.example.dengxiaoqing.hydrologyweather.R
import com.github.mikephil.charting.charts.BarChart
import com.suke.widget.SwitchButton

/**
 * These look the view up on every access; the plugin's synthetic properties cache it after the
 * first lookup.
 */
val Activity.cahrTimeTitleTv: TextView get() = findViewById(R.id.cahrTimeTitleTv)
val Activity.cahrTimeEndTv: TextView get() = findViewById(R.id.cahrTimeEndTv)
val Activity.cahrChangeTimeTv: TextView get() = findViewById(R.id.cahrChangeTimeTv)
val Activity.barChartRain: BarChart get() = findViewById(R.id.barChartRain)
val Activity.siteSettingImg: ImageView get() = findViewById(R.id.siteSettingImg)
val Activity.siteSwitchTv: TextView get() = findViewById(R.id.siteSwitchTv)
val Activity.tv_back: TextView get() = findViewById(R.id.tv_back)
val Activity.columnarSwitch: SwitchButton get() = findViewById(R.id.columnarSwitch)
val Activity.unitTv: TextView get() = findViewById(R.id.unitTv)
