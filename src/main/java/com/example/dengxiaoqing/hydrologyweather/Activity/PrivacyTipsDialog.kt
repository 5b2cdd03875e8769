/*
 * Shows a consent dialog with two underlined links and two buttons. Each link starts PrivacyHtml,
 * and the agreement link adds the "type" extra "1" so that activity loads the agreement page
 * instead of the privacy page. Agreeing saves "1" under "YINSI" in the "select_city" store and
 * closes the dialog. Quitting closes it and passes "quit" to the callback given to
 * setItemClickCallback. The host should set that callback before the dialog is shown, since
 * quitting only calls whatever is stored at that moment.
 */
package com.example.dengxiaoqing.hydrologyweather.Activity

import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.ixtanix.bixin.interfaces.SharedStore
import com.example.dengxiaoqing.hydrologyweather.R

class PrivacyTipsDialog : DialogFragment() {

    /**
     * Starts as a no-op, so quitting without a callback set just closes the dialog.
     */
    private var itemClickUnit: (type: String) -> Unit = {}

    private fun openPrivacyPage(view: View)
    {
        val intent = Intent(activity,PrivacyHtml::class.java)
        startActivity(intent)
    }

    private fun openUserAgreement(view: View)
    {
        val intent = Intent(activity,PrivacyHtml::class.java)
        intent.putExtra("type","1")
        startActivity(intent)
    }

    private fun onAgreeClick(view: View)
    {
        // Agreeing never calls the callback; only quitting does.
        SharedStore.putString(activity, "select_city", "YINSI", "1")
        dismiss()
    }

    private fun onQuitClick(view: View)
    {
        dismiss()
        itemClickUnit.invoke("quit")
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return inflater.inflate(R.layout.privacy_dialog_layout, container)!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Assigning flags replaces the whole paint flag set, which clears anti-aliasing; the lines
        // below turn it back on for both links.
        requireView().findViewById<TextView>(R.id.yinsiTv).paint.flags = Paint.UNDERLINE_TEXT_FLAG
        requireView().findViewById<TextView>(R.id.xieyiTv).paint.flags = Paint.UNDERLINE_TEXT_FLAG

        requireView().findViewById<TextView>(R.id.yinsiTv).paint.isAntiAlias = true
        requireView().findViewById<TextView>(R.id.xieyiTv).paint.isAntiAlias = true

        requireView().findViewById<TextView>(R.id.yinsiTv).setOnClickListener {
            openPrivacyPage(it)
        }
        requireView().findViewById<TextView>(R.id.xieyiTv).setOnClickListener {
            openUserAgreement(it)
        }
        requireView().findViewById<Button>(R.id.queDingBtn).setOnClickListener {
            onAgreeClick(it)
        }
        requireView().findViewById<Button>(R.id.btn_quit).setOnClickListener {
            onQuitClick(it)
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    fun setItemClickCallback(itemClickDoing:(type: String) -> Unit)
    {
        this.itemClickUnit = itemClickDoing
    }

}
