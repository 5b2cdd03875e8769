/*
 * Shows a dialog with no title and three switches whose starting states the caller sets in
 * advance. Each toggle is reported to a callback with that switch's fixed key and its new state.
 * The preset states are applied only in bindViews during onCreateView, so the setters must be
 * called before the dialog is shown. Closing through the close view, through dismiss, or through a
 * cancel sends "!" to the second callback.
 */
package com.example.dengxiaoqing.hydrologyweather.Dialog

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import com.example.dengxiaoqing.hydrologyweather.R
import com.suke.widget.SwitchButton

class ChartSwitchDialog : DialogFragment() {
    /**
     * Keys passed to the item callback; the third switch reports 7, not 3, and the getters expose
     * the keys so callers can match them.
     */
    private val firstKey = "1"
    private val secondKey = "2"
    private val thirdKey = "7"

    /**
     * All default to true, so each switch starts on unless its setter is called before the view is
     * built.
     */
    private var firstChecked: Boolean = true
    private var secondChecked: Boolean = true
    private var thirdChecked: Boolean = true
    private var closeView: ImageView? = null
    private var switchOne: SwitchButton? = null
    private var switchTwo: SwitchButton? = null
    private var switchThree: SwitchButton? = null

    /**
     * Both callbacks default to no-op lambdas, so toggles and closes do nothing until listeners
     * are set.
     */
    private var itemClickUnit: (itemId: String, type: Boolean) -> Unit = { _: String, _: Boolean -> }

    private var canalClickUnit: (resultStr: String) -> Unit = { _: String -> }

    /**
     * Overridden so that every call to dismiss, including the one from the close view, reports to
     * the cancel callback.
     */
    override fun dismiss() {
        super.dismiss()
        canalClickUnit("!") // 注意此处恒定是!
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)

        canalClickUnit("!") // 注意此处恒定是!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The title feature must be requested before content is added to the dialog window; the
        // transparent background leaves only the inflated layout visible.
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val view = inflater.inflate(R.layout.item_chart_dialog, container)


        bindViews(view)

        return view
    }

    fun bindViews(view: View) {
        switchThree = view.findViewById(R.id.third_switch)
        closeView = view.findViewById(R.id.close_view)
        switchOne = view.findViewById(R.id.first_switch)
        switchTwo = view.findViewById(R.id.second_switch)

        // States are applied before the listeners are attached below, so the preset values do not
        // fire the item callback.
        switchOne?.isChecked = firstChecked
        switchTwo?.isChecked = secondChecked
        switchThree?.isChecked = thirdChecked

        closeView?.setOnClickListener { onCloseClick(it) }

        switchOne?.setOnCheckedChangeListener { view, isChecked -> onFirstSwitched(view, isChecked) }

        switchTwo?.setOnCheckedChangeListener { view, isChecked -> onSecondSwitched(view, isChecked) }

        switchThree?.setOnCheckedChangeListener { view, isChecked -> onThirdSwitched(view, isChecked) }
    }

    private fun onCloseClick(v: View) {
        dismiss()
    }

    private fun onFirstSwitched(v: SwitchButton, isChecked: Boolean) {
        itemClickUnit(firstKey, isChecked)
    }

    private fun onSecondSwitched(v: SwitchButton, isChecked: Boolean) {
        itemClickUnit(secondKey, isChecked)
    }

    private fun onThirdSwitched(v: SwitchButton, isChecked: Boolean) {
        itemClickUnit(thirdKey, isChecked)
    }

    fun getThirdKey(): String = thirdKey

    fun getSecondKey(): String = secondKey

    fun getFirstKey(): String = firstKey

    /**
     * These setters only affect the switches if called before onCreateView; a later call changes
     * the field but not the switch already on screen.
     */
    fun setThirdChecked(checked: Boolean) {
        this.thirdChecked = checked
    }

    fun setSecondChecked(checked: Boolean) {
        this.secondChecked = checked
    }

    fun setFirstChecked(checked: Boolean) {
        this.firstChecked = checked
    }

    fun setItemClickListener(itemClickDoing: (itemId: String, type: Boolean) -> Unit) {
        this.itemClickUnit = itemClickDoing
    }

    fun setCanalClickListener(itemClickDoing: (resultStr: String) -> Unit) {
        this.canalClickUnit = itemClickDoing
    }

    override fun onDestroyView() {

        super.onDestroyView()

    }
}
