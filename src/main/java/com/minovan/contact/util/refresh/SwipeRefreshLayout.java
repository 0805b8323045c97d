/*
 * Lays every child over the whole area and watches vertical drags over the first child.
 * onInterceptTouchEvent takes over a gesture once it moves beyond the touch slop in a direction
 * that canPullDown or canPullUp allows. onTouchEvent then follows the drag, and on release past
 * the trigger distance it sets refreshing or loading and calls the matching listener. dispatchDraw
 * paints a four-arc ring over the children while either flag is set. While either flag is set,
 * both pull checks refuse, so no new refresh or load can begin.
 */
package com.minovan.contact.util.refresh;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Holds one scrolling child. Pulling it down past its top starts a refresh (OnRefreshListener);
 * in Mode.BOTH, pulling it up past its end starts a load of more (OnLoadListener). A ring at the
 * top or the bottom shows while refreshing or loading, until the owner sets it back to false. Without
 * a listener for it, a pull is left to the views around.
 */
public class SwipeRefreshLayout extends ViewGroup {

    public enum Mode { BOTH, PULL_FROM_START, DISABLED }

    public interface OnRefreshListener { void onRefresh(); }

    public interface OnLoadListener { void onLoad(); }

    private OnRefreshListener refreshListener;
    private OnLoadListener loadListener;
    private Mode mode = Mode.PULL_FROM_START;
    /**
     * True lets a load start even when the child cannot scroll in either direction.
     */
    private boolean loadNoFull = true;
    private boolean refreshing;
    private boolean loading;
    /**
     * These are the default ARGB ring colours; setColor replaces them.
     */
    private int[] colors = {0xFF33B5E5, 0xFF99CC00, 0xFFFFBB33, 0xFFFF4444};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int touchSlop;
    /**
     * This is 64dp in pixels, for example 192px at density 3. It is both the release distance that
     * starts an action and the base for the ring's radius and position.
     */
    private final float trigger;
    private float downY;
    /**
     * This is the signed distance from the touch-down point: positive when pulling down, negative
     * when pulling up.
     */
    private float dragged;
    private boolean dragging;

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        trigger = 64 * getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        setWillNotDraw(false);
    }

    public void setOnRefreshListener(OnRefreshListener listener) { refreshListener = listener; }

    public void setOnLoadListener(OnLoadListener listener) { loadListener = listener; }

    /** The ring's four colours, as colour resource ids. */
    public void setColor(int color1, int color2, int color3, int color4) {
        int[] ids = {color1, color2, color3, color4};
        // Each argument is looked up as a colour resource id, and the four colours fill the ring's
        // quarters in order, starting at 0 degrees.
        for (int i = 0; i < 4; i++) colors[i] = getResources().getColor(ids[i], null);
        invalidate();
    }

    public Mode getMode() { return mode; }

    public void setMode(Mode mode) { this.mode = mode; }

    /** Whether a load may start while the list does not yet fill the view. */
    public void setLoadNoFull(boolean loadNoFull) { this.loadNoFull = loadNoFull; }

    public boolean isRefreshing() { return refreshing; }

    public void setRefreshing(boolean refreshing) { this.refreshing = refreshing; invalidate(); }

    public boolean isLoading() { return loading; }

    public void setLoading(boolean loading) { this.loading = loading; invalidate(); }

    private View target() { return getChildCount() > 0 ? getChildAt(0) : null; }

    private boolean canPullDown() {
        View t = target();
        // With no child there is nothing to scroll, so a pull down is allowed.
        // canScrollVertically(-1) being false means the child is at its top.
        return refreshListener != null && mode != Mode.DISABLED && !refreshing && !loading && (t == null || !t.canScrollVertically(-1));
    }

    private boolean canPullUp() {
        View t = target();
        if (loadListener == null || mode != Mode.BOTH || refreshing || loading || t == null || t.canScrollVertically(1)) return false;
        // This check is reached only when the child sits at its end. With loadNoFull false, a
        // child that cannot scroll up either, meaning its content is shorter than the view,
        // refuses the load.
        return loadNoFull || t.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                // Recomputed on every move. With a slop of 24px, a dy of 30 intercepts only if the
                // child is at its top, and a dy of -30 intercepts only if canPullUp allows it.
                dragging = (dy > touchSlop && canPullDown()) || (dy < -touchSlop && canPullUp());
                break;
            default:
                dragging = false;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                // Claiming the down event keeps the rest of the gesture coming here when no child
                // consumes it.
                return true;
            case MotionEvent.ACTION_MOVE:
                dragged = ev.getY() - downY;
                return true;
            case MotionEvent.ACTION_UP:
                dragged = ev.getY() - downY;
                // The conditions are checked again at release, so a flag set in the meantime, or a
                // child that has scrolled, blocks the action. With a trigger of 192px, releasing
                // at +200 refreshes and releasing at +150 does nothing.
                if (dragged > trigger && canPullDown()) {
                    setRefreshing(true);
                    if (refreshListener != null) refreshListener.onRefresh();
                } else if (dragged < -trigger && canPullUp()) {
                    setLoading(true);
                    if (loadListener != null) loadListener.onLoad();
                }
                dragged = 0;
                dragging = false;
                return true;
            default:
                // Cancel and any other action reset the drag without starting anything.
                dragged = 0;
                dragging = false;
                return false;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            // Every child is measured to exactly this layout's size, and onLayout places each one
            // at the origin, so children stack on top of each other.
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).layout(0, 0, r - l, b - t);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!refreshing && !loading) return;
        float radius = trigger / 4;
        // A radius of a quarter of the trigger, such as 48px at density 3, is centred half the
        // trigger from the top when refreshing, otherwise the same distance from the bottom.
        // Refreshing wins if both flags are set.
        float cy = refreshing ? trigger / 2 : getHeight() - trigger / 2;
        RectF ring = new RectF(getWidth() / 2f - radius, cy - radius, getWidth() / 2f + radius, cy + radius);
        for (int i = 0; i < 4; i++) {
            paint.setColor(colors[i]);
            // Four 80° arcs starting at 0, 90, 180 and 270 degrees leave a 10° gap between each
            // colour.
            canvas.drawArc(ring, i * 90, 80, false, paint);
        }
    }
}
