// Stand-in for the Kotlin Android Extensions synthetic views of layout fragment_warning.
@file:Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
package kotlinx.android.synthetic.main.fragment_warning

import android.app.Activity
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.dengxiaoqing.hydrologyweather.R
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout

/**
 * Only Activity receivers here; the plugin also generates Fragment receivers for each view.
 */
val Activity.warningWwipeRefresh: SwipyRefreshLayout get() = findViewById(R.id.warningWwipeRefresh)
val Activity.warning_recyclerView: RecyclerView get() = findViewById(R.id.warning_recyclerView)
val Activity.tv_allRead: TextView get() = findViewById(R.id.tv_allRead)
val Activity.tv_back: TextView get() = findViewById(R.id.tv_back)
