// Stand-in for the Kotlin Android Extensions synthetic views of layout activity_login.
@file:Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
package kotlinx.android.synthetic.main.activity_login

import android.app.Activity
import android.widget.ImageView
import android.widget.TextView
import com.example.dengxiaoqing.hydrologyweather.CustomView.ClearEditText
import com.example.dengxiaoqing.hydrologyweather.CustomView.ProgressButton
import com.example.dengxiaoqing.hydrologyweather.R

/**
 * Each access calls findViewById again in this stub, whereas the synthetic properties cache the
 * view per activity.
 */
val Activity.edit_username: ClearEditText get() = findViewById(R.id.edit_username)
val Activity.edit_password: ClearEditText get() = findViewById(R.id.edit_password)
val Activity.loginEditBgImg: ImageView get() = findViewById(R.id.loginEditBgImg)
val Activity.sign_in_button: ProgressButton get() = findViewById(R.id.sign_in_button)
val Activity.registerBtn: ProgressButton get() = findViewById(R.id.registerBtn)
val Activity.allLoginTv: TextView get() = findViewById(R.id.allLoginTv)
val Activity.registerTv: TextView get() = findViewById(R.id.registerTv)
val Activity.yinsiTv: TextView get() = findViewById(R.id.yinsiTv)
