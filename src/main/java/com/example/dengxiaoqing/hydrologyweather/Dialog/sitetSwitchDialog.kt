/*
 * Shows seven on/off switches and a close button in a borderless dialog, and reports each toggle
 * to the caller. onCreateView inflates the layout and passes it to bindViews. bindViews looks up
 * the controls, applies the stored checked flags, then attaches listeners that send a fixed key
 * and the new state to itemClickCallback. Callers call the setters before showing the dialog and
 * read keys back through the getters. Both dismiss and cancel send "!" to canalClickCallback.
 */
package com.example.dengxiaoqing.hydrologyweather.Dialog

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import com.example.dengxiaoqing.hydrologyweather.R
import com.suke.widget.SwitchButton

class sitetSwitchDialog : DialogFragment() {



    /**
     * These view fields stay null until bindViews runs, and every use goes through ?., so an id
     * missing from the layout leaves its control inert instead of crashing.
     */
    private var closeButton: ImageView? = null
    private var firstSwitch: SwitchButton? = null

    private var secondSwitch: SwitchButton? = null
    private var thirdSwitch: SwitchButton? = null
    private var fourthSwitch: SwitchButton? = null
    private var fifthSwitch: SwitchButton? = null
    private var sixthSwitch: SwitchButton? = null
    private var seventhSwitch: SwitchButton? = null


    /**
     * Each switch has one key that goes to itemClickCallback, so turning sixthSwitch off reports
     * ("6", false).
     */
    private val firstKey = "1"
    private val secondKey = "2"
    private val thirdKey = "3"
    private val fourthKey = "4"
    private val fifthKey = "5"
    private val sixthKey = "6"
    private val seventhKey = "7"


    /**
     * These flags are read once, in bindViews; toggling a switch never writes back here, so they
     * keep the defaults or the values from the setters.
     */
    private var firstChecked = true

    private var secondChecked = true

    private var thirdChecked = false

    private var fourthChecked = true

    private var fifthChecked = false

    private var sixthChecked = true
    private var seventhChecked = true



    /**
     * Defaults to a no-op, so toggles made before setItemClickListener is called are dropped.
     */
    private var itemClickCallback:  (String,Boolean) -> Unit = { String,Boolean -> }

    private var canalClickCallback:  (String) -> Unit = {  }


    /**绑定监听事件
     * @param [view] 绑定控件
     */
    fun bindViews(view: View) {




        // The seventh key belongs to open_warning_switch and the sixth to
        // open_warning_area_switch, so key order does not follow the id list.
        seventhSwitch = view.findViewById(R.id.open_warning_switch)
        closeButton = view.findViewById(R.id.close_switch_dialog)
        firstSwitch = view.findViewById(R.id.open_site_switch)
        secondSwitch = view.findViewById(R.id.open_water_switch)
        thirdSwitch = view.findViewById(R.id.open_site_name_switch)
        fourthSwitch = view.findViewById(R.id.open_site_icon_switch)
        fifthSwitch = view.findViewById(R.id.open_site_rain_switch)
        sixthSwitch = view.findViewById(R.id.open_warning_area_switch)



        //设置初始状态
        firstSwitch?.setChecked(firstChecked)
        secondSwitch?.setChecked(secondChecked)
        thirdSwitch?.setChecked(thirdChecked)
        fourthSwitch?.setChecked(fourthChecked)
        fifthSwitch?.setChecked(fifthChecked)
        sixthSwitch?.setChecked(sixthChecked)
        seventhSwitch?.setChecked(seventhChecked)






        //关闭弹窗监听
        closeButton?.setOnClickListener {
            dismiss()
        }

        // Listeners are attached only after the initial setChecked calls, so restoring the state
        // does not report any change to itemClickCallback.
        firstSwitch?.setOnCheckedChangeListener { view, isChecked ->
            itemClickCallback(firstKey,isChecked)
        }
        secondSwitch?.setOnCheckedChangeListener { view, isChecked ->
            itemClickCallback(secondKey,isChecked)
        }
        thirdSwitch?.setOnCheckedChangeListener { view, isChecked ->
            itemClickCallback(thirdKey,isChecked)
        }
        fourthSwitch?.setOnCheckedChangeListener { view, isChecked ->
            itemClickCallback(fourthKey,isChecked)
        }
        fifthSwitch?.setOnCheckedChangeListener { view, isChecked ->
            itemClickCallback(fifthKey,isChecked)
        }




        sixthSwitch?.setOnCheckedChangeListener { view, isChecked ->
            itemClickCallback(sixthKey,isChecked)
        }


        //监听预警信息报点击事件
        seventhSwitch?.setOnCheckedChangeListener { view, isChecked ->
            itemClickCallback(seventhKey,isChecked)

        }
    }

    /**
     * The close button reaches this method; the callback runs after the fragment has been
     * dismissed.
     */
    override fun dismiss() {
        super.dismiss()
        canalClickCallback("!")
    }

    /**
     * Cancelling sends the same "!" as dismiss, so the caller gets one signal for either way of
     * closing.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        canalClickCallback("!")
        Log.e("dxq","cancel")
    }

    //初始化布局
    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, saver: Bundle?): View {
        // A window feature must be requested before the dialog's content is set, and onCreateView
        // runs before that point.
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        var dialog=dialog
        var window=dialog!!.window
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))//设置背景框透明
        val view: View? = inflater.inflate(R.layout.dialog_site_switch, group)
        bindViews(view!!)
        return view
    }




    /**向外暴露回调点击事件
     * @param [itemClickDoing] 暴露接口回调的方法,需在外出填写回调执行事件
     */
    fun setItemClickListener(itemClickDoing:  (String,Boolean) -> Unit) {
        this.itemClickCallback = itemClickDoing
    }

    //设置初始化状态

    fun setFourthChecked(fourthChecked: Boolean) {

        // These setters only change the flags read in bindViews, so they take effect only when
        // called before the view is created.
        this.fourthChecked = fourthChecked
    }

    fun setThirdChecked(thirdChecked: Boolean) {

        this.thirdChecked = thirdChecked
    }

    fun setSeventhChecked(seventhChecked: Boolean) {

        this.seventhChecked = seventhChecked
    }

    fun setSecondChecked(secondChecked: Boolean) {

        this.secondChecked = secondChecked
    }

    fun setSixthChecked(sixthChecked: Boolean) {

        this.sixthChecked = sixthChecked
    }

    fun setFifthChecked(fifthChecked: Boolean) {
        this.fifthChecked = fifthChecked
    }

    fun setFirstChecked(firstChecked: Boolean) {
        this.firstChecked = firstChecked
    }


    fun setCanalClickListener(itemClickDoing:  (String) -> Unit) {
        this.canalClickCallback = itemClickDoing
    }

    /**
     * The getters let handlers such as SwitchStateHandler match callback keys without repeating
     * the literals.
     */
    fun getFourthKey(): String {
        return fourthKey
    }

    fun getThirdKey(): String {
        return thirdKey
    }

    fun getSeventhKey():String{
        return seventhKey
    }

    fun getSecondKey(): String {
        return secondKey
    }

    fun getSixthKey(): String {
        return sixthKey
    }

    fun getFifthKey(): String {
        return fifthKey
    }

    fun getFirstKey(): String {
        return firstKey
    }
}
