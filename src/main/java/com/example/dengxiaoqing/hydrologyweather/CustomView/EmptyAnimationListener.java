/*
 * Implements every AnimationListener callback as a no-op, so a subclass or anonymous instance in
 * this package need override only the callbacks it uses.
 */
package com.example.dengxiaoqing.hydrologyweather.CustomView;

import android.view.animation.Animation;

class EmptyAnimationListener implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
