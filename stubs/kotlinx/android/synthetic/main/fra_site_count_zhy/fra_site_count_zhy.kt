// Stand-in for the Kotlin Android Extensions synthetic views of layout fra_site_count_zhy.
@file:Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
package kotlinx.android.synthetic.main.fra_site_count_zhy

import android.widget.TextView
import androidx.fragment.app.Fragment
import com.example.dengxiaoqing.hydrologyweather.R

val Fragment.fzxStrengTv: TextView? get() = view?.findViewById(R.id.fzxStrengTv)
val Fragment.fzxMaxRainTv: TextView? get() = view?.findViewById(R.id.fzxMaxRainTv)
val Fragment.maxRainTv: TextView? get() = view?.findViewById(R.id.maxRainTv)
