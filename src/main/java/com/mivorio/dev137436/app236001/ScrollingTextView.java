package com.mivorio.dev137436.app236001;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text view that always reports itself as focused, so that a marquee keeps scrolling;
 * focus changes are only passed on when focus is gained.
 */

public class ScrollingTextView
        extends
        TextView {
    /**
     * Creates a ScrollingTextView.
     *
     * @param context an Android context
     */
    public ScrollingTextView(final Context context) {
        super(context);
    }

    public ScrollingTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean isFocused() {
        // Always reporting focus lets the marquee run without the view holding real focus.
        return true;
    }

    @Override
    protected void onFocusChanged(final boolean focused, final int direction, final Rect previouslyFocusedRect) {
        // Focus loss is not passed on, so the marquee is not stopped by it.
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(final boolean hasWindowFocus) {
        // Window focus loss is likewise withheld, so the marquee keeps scrolling.
        if (hasWindowFocus) {
            super.onWindowFocusChanged(hasWindowFocus);
        }
    }
}
