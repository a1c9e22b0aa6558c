/*
 * Relative layout that paints one drawable over the screen-edge strips covered by system window
 * insets, drawn after its children. The drawable is read from the insetForeground attribute of the
 * ScrimInsetsFrameLayout styleable. fitSystemWindows saves a copy of the insets, enables drawing
 * only when a drawable exists and posts a redraw, after which draw fills the four strips.
 */
package com.mivorio.dev137436.app236001;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A relative layout that draws a scrim drawable over the system window insets.
 */

public class ScrimInsetsRelativeLayout extends RelativeLayout {
    private InsetsCallback insetsCallback;

    private Drawable scrimDrawable;
    /**
     * Null until fitSystemWindows is called, so draw paints no strips before that.
     */
    private Rect insets;
    private Rect scrimBounds = new Rect();

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(final Context context, final AttributeSet attrs, final int defStyle) {
        final TypedArray a
                = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }

        scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();
        // Drawing remains off until fitSystemWindows, which enables it only if a drawable was
        // found.
        setWillNotDraw(true);
    }

    @Override
    public void draw(final Canvas canvas) {
        super.draw(canvas);
        final int w = getWidth();
        final int h = getHeight();

        if (insets != null && scrimDrawable != null) {
            final int sc = canvas.save();
            // Offsetting by the scroll position keeps the strips at the visible edges;
            // restoreToCount reverses the offset.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, w, insets.top);
            // For an 800 by 1200 view with insets top 40, bottom 80 and right 30, the strips are
            // top (0,0,800,40), bottom (0,1120,800,1200), and right (770,40,800,1120). The corners
            // are covered once.
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Bottom
            scrimBounds.set(0, h - insets.bottom, w, h);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Left
            scrimBounds.set(0, insets.top, insets.left, h - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Right
            scrimBounds.set(w - insets.right, insets.top, w, h - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(final Rect insets) {
        this.insets = new Rect(insets);

        setWillNotDraw(scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);

        // Returning true reports the insets as consumed by this view.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Routes the drawable's invalidation requests to this view while it is attached; the
            // callback is cleared on detach.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(final InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public static interface InsetsCallback {

    }
}
