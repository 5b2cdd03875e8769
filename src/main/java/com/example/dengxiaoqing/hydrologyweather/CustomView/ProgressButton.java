/*
 * Draws a clickable pill-shaped button that shows either its text or, while loading, a turning
 * arc. startLoading creates an endless animator that writes angle and repaints. reset cancels the
 * animator and sets it to null. onDraw uses that null check to choose between the text and the
 * arc. Stroke width and text size scale with screen density.
 */
package com.example.dengxiaoqing.hydrologyweather.CustomView;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * A button drawn as a rounded rectangle in the background colour with its text; while loading it
 * shows a turning progress arc in the progress colour instead of the text.
 */
public class ProgressButton extends View {
    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint proPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused for both the background and the arc bounds, so onDraw allocates no RectF on each
     * frame.
     */
    private final RectF rect = new RectF();
    private String buttonText = "";
    private ValueAnimator loading;
    /**
     * Start angle of the arc in degrees, from 0 to 360, written by the animator on every frame.
     */
    private float angle;

    public ProgressButton(Context context) {
        this(context, null);
    }

    public ProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        bgPaint.setColor(Color.GRAY);
        proPaint.setColor(Color.WHITE);
        proPaint.setStyle(Paint.Style.STROKE);
        proPaint.setStrokeWidth(3 * density);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(16 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        setClickable(true);
    }

    public void setBgColor(int color) {
        bgPaint.setColor(color);
        invalidate();
    }

    public void setProColor(int color) {
        proPaint.setColor(color);
        invalidate();
    }

    public void setButtonText(String text) {
        buttonText = text;
        setContentDescription(text);
        invalidate();
    }

    /**
     * A second call while loading returns early, so only one animator drives angle. It runs 0 to
     * 360 linearly in 1000 ms and repeats until reset, which makes one full turn per second.
     */
    public void startLoading() {
        if (loading != null) return;
        loading = ValueAnimator.ofFloat(0f, 360f);
        loading.setDuration(1000);
        loading.setRepeatCount(ValueAnimator.INFINITE);
        loading.setInterpolator(new LinearInterpolator());
        loading.addUpdateListener(animation -> {
            angle = (float) animation.getAnimatedValue();
            invalidate();
        });
        loading.start();
    }

    public void reset() {
        if (loading != null) {
            loading.cancel();
            loading = null;
        }
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the endless animator so it no longer invalidates a view that has left the window.
        reset();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getHeight() / 2f;
        rect.set(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(rect, radius, radius, bgPaint);
        if (loading != null) {
            float r = getHeight() / 4f;
            // Draws the arc in a square of side height/2 centred in the view, so a 48 px high
            // button gets radius 12. The 270 degree sweep leaves a 90 degree gap that turns with
            // angle.
            rect.set(getWidth() / 2f - r, radius - r, getWidth() / 2f + r, radius + r);
            canvas.drawArc(rect, angle, 270f, false, proPaint);
        } else {
            // Centres the text vertically, using the fact that ascent is negative. With height 48,
            // ascent -15 and descent 4, the baseline is 24 - (-11)/2 = 29.5.
            float y = radius - (textPaint.descent() + textPaint.ascent()) / 2;
            canvas.drawText(buttonText, getWidth() / 2f, y, textPaint);
        }
    }
}
