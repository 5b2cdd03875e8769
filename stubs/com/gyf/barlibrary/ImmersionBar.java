// Stand-in for ImmersionBar 2 (com.gyf.barlibrary): transparent status bar with a spacer view of its height.
package com.gyf.barlibrary;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class ImmersionBar {
    private final Activity activity;
    private boolean keyboardEnable;
    private View statusBarView;

    private ImmersionBar(Activity activity) {
        this.activity = activity;
    }

    public static ImmersionBar with(Activity activity) {
        return new ImmersionBar(activity);
    }

    public ImmersionBar keyboardEnable(boolean enable) {
        keyboardEnable = enable;
        return this;
    }

    public ImmersionBar statusBarView(int viewId) {
        statusBarView = activity.findViewById(viewId);
        return this;
    }

    public void init() {
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        if (keyboardEnable) activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        if (statusBarView != null) {
            int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            ViewGroup.LayoutParams params = statusBarView.getLayoutParams();
            params.height = id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
            statusBarView.setLayoutParams(params);
        }
    }

    /**
     * This is empty in this stub, while ImmersionBar's own destroy releases the state it keeps for
     * the activity.
     */
    public void destroy() {
    }
}
