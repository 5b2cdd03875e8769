// Stand-in for MPAndroidChart 3.1's BarChart: a view that keeps its data, axes, legend and description and draws the bars.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.model.GradientColor;

public class BarChart extends View {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    /**
     * The right axis only reserves 40 dp of width in this stub, with no labels or grid, while
     * MPAndroidChart draws its labels like the left axis.
     */
    private final YAxis axisRight = new YAxis();
    /**
     * The description and legend are kept only for their settings: this stub never draws either,
     * while MPAndroidChart draws both unless they are disabled.
     */
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final ValueFormatter defaultFormatter = new ValueFormatter() {
    };
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BarData data;
    private boolean drawBorders;
    private boolean drawGridBackground;
    private int gridBackgroundColor = Color.rgb(240, 240, 240);
    private boolean drawValueAboveBar = true;
    private boolean touchEnabled = true;
    private boolean dragEnabled = true;
    private boolean scaleEnabled = true;
    private boolean scaleYEnabled = true;
    private boolean doubleTapToZoomEnabled = true;
    private boolean pinchZoom;
    private float visibleXRangeMaximum = Float.MAX_VALUE;
    private int maxVisibleValueCount = 100;
    private float phaseY = 1f;
    private float scrollXValue;
    private float lastTouchX;

    public BarChart(Context context) {
        this(context, null);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setData(BarData data) {
        this.data = data;
        scrollXValue = 0;
        invalidate();
    }

    public BarData getData() {
        return data;
    }

    public void setDrawBorders(boolean enabled) {
        drawBorders = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setGridBackgroundColor(int color) {
        gridBackgroundColor = color;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        drawValueAboveBar = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    public void setScaleYEnabled(boolean enabled) {
        scaleYEnabled = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        doubleTapToZoomEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void setVisibleXRangeMaximum(float range) {
        visibleXRangeMaximum = range;
    }

    public void setMaxVisibleValueCount(int count) {
        maxVisibleValueCount = count;
    }

    public void animateY(int durationMillis) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(a -> {
            phaseY = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private String label(AxisBase axis, float value) {
        return (axis.getValueFormatter() != null ? axis.getValueFormatter() : defaultFormatter).getFormattedValue(value);
    }

    private float[] xRange() {
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (BarDataSet set : data.getDataSets())
            for (BarEntry e : set.getValues()) {
                min = Math.min(min, e.getX());
                max = Math.max(max, e.getX());
            }
        return new float[]{min - 0.5f, max + 0.5f};
    }

    /**
     * The top of the range is the largest value itself, while MPAndroidChart's YAxis by default
     * adds 10% headroom above the data.
     */
    private float[] yRange() {
        float min = 0f, max = 0f;
        for (BarDataSet set : data.getDataSets())
            for (BarEntry e : set.getValues()) {
                min = Math.min(min, e.getY());
                max = Math.max(max, e.getY());
            }
        if (axisLeft.isAxisMinCustom()) min = axisLeft.mAxisMinimum;
        if (axisLeft.isAxisMaxCustom()) max = axisLeft.mAxisMaximum;
        return new float[]{min, max > min ? max : min + 1f};
    }

    private int entryCount() {
        int count = 0;
        for (BarDataSet set : data.getDataSets()) count += set.getValues().size();
        return count;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only horizontal dragging is handled here: scale, pinch and double-tap zoom are stored
        // but ignored, while MPAndroidChart supports those gestures.
        if (!touchEnabled || !dragEnabled || data == null || entryCount() == 0) return false;
        float[] xr = xRange();
        float visible = Math.min(visibleXRangeMaximum, xr[1] - xr[0]);
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float unitPx = (getWidth() - dp(48)) / visible;
            scrollXValue = Math.max(0f, Math.min(xr[1] - xr[0] - visible, scrollXValue - (event.getX() - lastTouchX) / unitPx));
            invalidate();
        }
        lastTouchX = event.getX();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setTextSize(dp(10));
        if (data == null || entryCount() == 0) {
            paint.setColor(Color.rgb(247, 189, 51));
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        float[] xr = xRange(), yr = yRange();
        float visible = Math.min(visibleXRangeMaximum, xr[1] - xr[0]);
        float xStart = xr[0] + scrollXValue;
        float xLabelSpace = 0f;
        if (xAxis.isEnabled()) {
            for (float x = (float) Math.ceil(xStart); x <= xStart + visible; x++)
                xLabelSpace = Math.max(xLabelSpace, paint.measureText(label(xAxis, x)));
            double angle = Math.toRadians(xAxis.getLabelRotationAngle());
            xLabelSpace = (float) (Math.abs(Math.sin(angle)) * xLabelSpace + Math.abs(Math.cos(angle)) * paint.getTextSize()) + dp(6);
        }
        boolean bottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        RectF content = new RectF(axisLeft.isEnabled() ? dp(40) : dp(8), dp(12) + (bottom ? 0 : xLabelSpace),
                getWidth() - (axisRight.isEnabled() ? dp(40) : dp(8)), getHeight() - dp(4) - (bottom ? xLabelSpace : 0));
        if (content.width() <= 0 || content.height() <= 0) return;
        float unitPx = content.width() / visible;
        float valuePx = content.height() / (yr[1] - yr[0]);
        if (drawGridBackground) {
            paint.setColor(gridBackgroundColor);
            canvas.drawRect(content, paint);
        }

        // y axis labels and grid lines
        int yCount = Math.max(axisLeft.getLabelCount(), 2);
        for (int i = 0; i < yCount; i++) {
            float value = yr[0] + i * (yr[1] - yr[0]) / (yCount - 1);
            float y = content.bottom - (value - yr[0]) * valuePx;
            if (axisLeft.isDrawGridLinesEnabled()) {
                paint.setColor(Color.LTGRAY);
                paint.setStrokeWidth(1f);
                canvas.drawLine(content.left, y, content.right, y, paint);
            }
            if (axisLeft.isEnabled()) {
                paint.setColor(axisLeft.getTextColor());
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(label(axisLeft, value), content.left - dp(4), y + paint.getTextSize() / 3, paint);
            }
        }

        // bars and their values
        canvas.save();
        canvas.clipRect(content.left, 0, content.right, getHeight());
        int count = entryCount();
        for (BarDataSet set : data.getDataSets()) {
            ValueFormatter formatter = set.getValueFormatter() != null ? set.getValueFormatter() : defaultFormatter;
            // Every bar uses the first gradient, while MPAndroidChart cycles through the gradient
            // list bar by bar.
            GradientColor gradient = set.getGradientColors().isEmpty() ? null : set.getGradientColors().get(0);
            for (BarEntry e : set.getValues()) {
                float left = content.left + (e.getX() - 0.425f - xStart) * unitPx;
                float right = content.left + (e.getX() + 0.425f - xStart) * unitPx;
                float base = content.bottom - (Math.max(0f, yr[0]) - yr[0]) * valuePx;
                float top = base - (e.getY() - Math.max(0f, yr[0])) * valuePx * phaseY;
                paint.setShader(gradient == null ? null : new LinearGradient(0, top, 0, base,
                        gradient.getStartColor(), gradient.getEndColor(), Shader.TileMode.CLAMP));
                paint.setColor(gradient == null ? Color.rgb(140, 234, 255) : Color.BLACK);
                canvas.drawRect(left, Math.min(top, base), right, Math.max(top, base), paint);
                paint.setShader(null);
                if (set.isDrawValuesEnabled() && count <= maxVisibleValueCount) {
                    paint.setColor(Color.BLACK);
                    paint.setTextAlign(Paint.Align.CENTER);
                    float textY = drawValueAboveBar ? top - dp(4) : top + paint.getTextSize() + dp(2);
                    canvas.drawText(formatter.getFormattedValue(e.getY()), (left + right) / 2, textY, paint);
                }
            }
        }

        // x axis labels
        if (xAxis.isEnabled()) {
            int step = Math.max(1, (int) Math.ceil(visible / Math.max(xAxis.getLabelCount(), 1)));
            step = Math.max(step, (int) Math.ceil(xAxis.getGranularity()));
            paint.setColor(xAxis.getTextColor());
            for (float x = (float) Math.ceil(xStart); x <= xStart + visible; x += step) {
                float px = content.left + (x - xStart) * unitPx;
                boolean rotated = xAxis.getLabelRotationAngle() != 0;
                float py = bottom ? content.bottom + (rotated ? dp(4) : paint.getTextSize() + dp(2)) : content.top - dp(4);
                if (xAxis.isDrawGridLinesEnabled()) {
                    paint.setColor(Color.LTGRAY);
                    canvas.drawLine(px, content.top, px, content.bottom, paint);
                    paint.setColor(xAxis.getTextColor());
                }
                canvas.save();
                canvas.rotate(-xAxis.getLabelRotationAngle(), px, py);
                paint.setTextAlign(rotated ? Paint.Align.RIGHT : Paint.Align.CENTER);
                canvas.drawText(label(xAxis, x), px, py, paint);
                canvas.restore();
            }
        }
        canvas.restore();

        // limit lines of the left axis
        for (LimitLine line : axisLeft.getLimitLines()) {
            float y = content.bottom - (line.getLimit() - yr[0]) * valuePx;
            paint.setColor(line.getLineColor());
            paint.setStrokeWidth(dp(line.getLineWidth()));
            paint.setStyle(Paint.Style.STROKE);
            float[] dash = line.getDash();
            paint.setPathEffect(dash == null ? null : new DashPathEffect(new float[]{dash[0], dash[1]}, dash[2]));
            canvas.drawLine(content.left, y, content.right, y, paint);
            paint.setPathEffect(null);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(line.getTextColor());
            paint.setTextSize(dp(line.getTextSize()));
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(line.getLabel(), content.right, y - dp(4), paint);
            paint.setTextSize(dp(10));
        }
        if (drawBorders) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.BLACK);
            canvas.drawRect(content, paint);
            paint.setStyle(Paint.Style.FILL);
        }
    }
}
