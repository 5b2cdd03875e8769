// Stand-in for SwipyRefreshLayout: a layout around one list that refreshes when pulled past its trigger distance at the top or bottom.
package com.orangegangsters.github.swipyrefreshlayout.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class SwipyRefreshLayout extends ViewGroup {
    public interface OnRefreshListener {
        void onRefresh(SwipyRefreshLayoutDirection direction);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int touchSlop;
    private OnRefreshListener listener;
    private SwipyRefreshLayoutDirection direction = SwipyRefreshLayoutDirection.TOP;
    private int[] colors = {Color.BLACK};
    private int distanceToTriggerSync;
    private boolean refreshing;
    private float downY;
    private float pull;

    public SwipyRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipyRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        distanceToTriggerSync = (int) (64 * getResources().getDisplayMetrics().density);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setDirection(SwipyRefreshLayoutDirection direction) {
        this.direction = direction;
    }

    public void setColorSchemeColors(int... colors) {
        this.colors = colors;
        invalidate();
    }

    public void setDistanceToTriggerSync(int distance) {
        distanceToTriggerSync = distance;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        invalidate();
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    private View list() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    private boolean allows(SwipyRefreshLayoutDirection end) {
        return direction == end || direction == SwipyRefreshLayoutDirection.BOTH;
    }

    private boolean canPull(float dy) {
        View list = list();
        if (dy > touchSlop) return allows(SwipyRefreshLayoutDirection.TOP) && (list == null || !list.canScrollVertically(-1));
        if (dy < -touchSlop) return allows(SwipyRefreshLayoutDirection.BOTTOM) && (list == null || !list.canScrollVertically(1));
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        View list = list();
        if (list != null) list.measure(
                MeasureSpec.makeMeasureSpec(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View list = list();
        if (list != null) list.layout(getPaddingLeft(), getPaddingTop(),
                getPaddingLeft() + list.getMeasuredWidth(), getPaddingTop() + list.getMeasuredHeight());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!isEnabled() || refreshing) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
            pull = 0;
        }
        return event.getActionMasked() == MotionEvent.ACTION_MOVE && canPull(event.getY() - downY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Unlike the library, which ignores touches while disabled or refreshing, this stub takes
        // every touch here, so a pull that reaches the layout itself during a refresh still moves
        // the dot and can call the listener again.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                pull = 0;
                return true;
            case MotionEvent.ACTION_MOVE:
                pull = canPull(event.getY() - downY) ? event.getY() - downY : 0;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                float done = pull;
                pull = 0;
                invalidate();
                if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(done) > distanceToTriggerSync) {
                    SwipyRefreshLayoutDirection end = done > 0 ? SwipyRefreshLayoutDirection.TOP : SwipyRefreshLayoutDirection.BOTTOM;
                    setRefreshing(true);
                    if (listener != null) listener.onRefresh(end);
                }
                return true;
        }
        return false;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!refreshing && pull == 0) return;
        float radius = 12 * getResources().getDisplayMetrics().density;
        float offset = Math.min(Math.abs(pull), distanceToTriggerSync);
        float y = pull < 0 ? getHeight() - radius - offset / 2 : radius + offset / 2;
        // One still dot in the first scheme colour, resting at the top whenever no pull is under
        // way; the library instead shows a spinning progress circle that cycles through the scheme
        // colours.
        paint.setColor(colors.length > 0 ? colors[0] : Color.BLACK);
        canvas.drawCircle(getWidth() / 2f, y, radius, paint);
    }
}
