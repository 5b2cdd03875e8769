/*
 * Base activity for the app's screens: on each touch-down outside the views a subclass returns
 * from getTouchableViews, it hides the soft keyboard and clears the focused view. It can hide the
 * action bar and fill the marquee and action-label views from the layout, with label clicks
 * forwarded to an ActionListener. It registers with LoginSession in onCreate, and in onDestroy it
 * tears down ImmersionBar, releases ResponseBodyObserver and unregisters.
 */
package com.example.dengxiaoqing.hydrologyweather.Base;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixtanix.bixin.interfaces.KeyboardUtils;
import com.ixtanix.bixin.interfaces.LoginSession;
import com.ixtanix.bixin.interfaces.ResponseBodyObserver;
import com.example.dengxiaoqing.hydrologyweather.CustomView.MarqueeTextView;
import com.example.dengxiaoqing.hydrologyweather.R;
import com.gyf.barlibrary.ImmersionBar;

public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Static, so it is shared by every activity; its value is what the label passes to onAction on
     * each click.
     */
    public static int defaultActionId = 1;
    
    public void refreshBar(){
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }
    
    /**
     * Tests raw screen coordinates against each view's on-screen rectangle, with strict bounds so
     * edge pixels miss: a view at (100,200) that is 50 wide hits for rawX 101 to 149 but not 100
     * or 150.
     */
    public boolean isTouchInViews(View v[], MotionEvent event) {
        if(v == null || v.length == 0)
            return false;
        // One array is reused for every view, since getLocationOnScreen overwrites both slots.
        int[] location = new int[2];
        for (View view : v) {
            view.getLocationOnScreen(location);
            int x = location[0];
            int y = location[1];
            if (event.getRawX() > x && event.getRawX() < (x + view.getWidth()) && event.getRawY() > y && event.getRawY() < y + view.getHeight()) {
                return true;
            }
        }
        return false;
    }

    public interface ActionListener {
        public void onAction(int actionId);
    }
    
    public ActionListener actionListener;
    
    /**
     * The layout must contain a view with id time; the click listener is replaced on every call.
     */
    public void showActionLabel(String mon) {
        final TextView mc = (TextView) findViewById(R.id.time);
        mc.setVisibility(View.VISIBLE);
        mc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View p1) {
                if(actionListener != null)
                    actionListener.onAction(defaultActionId);
            }
        });
        mc.setText(mon);
    }

    public void setMarqueeText(String content){
        MarqueeTextView marqueeTextView = (MarqueeTextView) findViewById(R.id.advertise);
        marqueeTextView.setText(content);
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only the first event of a gesture is checked; move and up events pass straight through.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Touches inside the exempt views keep the keyboard and focus as they are.
            if(isTouchInViews(getTouchableViews(), event))
                return super.dispatchTouchEvent(event);
            View view = getCurrentFocus();
            /**
             * 调用方法来判断是否需要隐藏键盘
             */
            KeyboardUtils.hideSoftKeyboard(this);
            if(view != null){
                view.clearFocus();
            }
        }
        // The event is still dispatched after the keyboard is hidden, so the tapped view also gets
        // it.
        return super.dispatchTouchEvent(event);
    }
    
    /**
     * Returning null exempts nothing, so every touch-down hides the keyboard unless a subclass
     * overrides this.
     */
    public View[] getTouchableViews(){
        return null;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is added, so subclasses must call
        // setContentView only after super.onCreate.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LoginSession.register(this);

    }
    
    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }
    
    @Override
    protected void onDestroy() {
        ImmersionBar.with(this).destroy();
        ResponseBodyObserver.instance.release();
        LoginSession.unregister(this);
        super.onDestroy();
    }
}
