/*
 * Robolectric checks for the app's views and its Glide setup. They cover Glide's decode format,
 * the three ScrimInsets layouts, which paint their foreground only over the top and bottom insets
 * passed to fitSystemWindows, DetachingRecyclerView dropping its adapter on detach, and
 * ScrollingTextView still reporting focus. Views get attribute sets built by Robolectric, and
 * hidden members are reached through ReflectionHelpers.
 */
package com.mivorio.dev137436.app236001;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Constructor;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static AttributeSet scrimAttributes() {
        // An opaque red insetForeground makes painted inset pixels read back as exactly Color.RED.
        return Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ffff0000").build();
    }

    @Test
    public void glideFindsTheModuleAndDecodesArgb8888() {
        Glide glide = Glide.get(context);
        // Glide.get builds the singleton, and its private decodeFormat field must hold
        // PREFER_ARGB_8888.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }

    @Test
    public void scrimLayoutsDrawTheirForegroundOverTheInsetsOnly() throws Exception {
        // The same checks run for each class, with its simple name as the message so a failure
        // shows which one.
        for (Class<? extends ViewGroup> cls : new Class[]{ScrimInsetsFrameLayout.class,
                ScrimInsetsLinearLayout.class, ScrimInsetsRelativeLayout.class}) {
            Constructor<? extends ViewGroup> constructor = cls.getConstructor(Context.class, AttributeSet.class);
            ViewGroup layout = constructor.newInstance(context, scrimAttributes());
            // Before any insets the layout is marked willNotDraw, so nothing is painted.
            assertTrue(cls.getSimpleName(), layout.willNotDraw());
            // fitSystemWindows is protected, so it is called reflectively; Rect(0, 10, 0, 20)
            // gives a 10 px top inset and a 20 px bottom inset.
            ReflectionHelpers.callInstanceMethod(layout, "fitSystemWindows",
                    ReflectionHelpers.ClassParameter.from(Rect.class, new Rect(0, 10, 0, 20)));
            assertTrue(cls.getSimpleName(), !layout.willNotDraw());

            layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
            layout.layout(0, 0, 100, 100);
            Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            layout.draw(new Canvas(bitmap));
            // Row 5 lies inside the top 10 px inset, and row 85 inside the bottom inset that
            // covers rows 80 to 99.
            assertEquals(cls.getSimpleName(), Color.RED, bitmap.getPixel(50, 5));
            assertEquals(cls.getSimpleName(), Color.RED, bitmap.getPixel(50, 85));
            // Row 50 is in the content area, which stays transparent, so the pixel is 0.
            assertEquals(cls.getSimpleName(), 0, bitmap.getPixel(50, 50));
        }
    }

    @Test
    public void scrimLayoutWithoutForegroundDrawsNothing() {
        // No insetForeground attribute is given, so there is nothing to paint.
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(context, Robolectric.buildAttributeSet().build());
        ReflectionHelpers.callInstanceMethod(layout, "fitSystemWindows",
                ReflectionHelpers.ClassParameter.from(Rect.class, new Rect(0, 10, 0, 20)));
        // Even with insets, a layout without a foreground stays willNotDraw.
        assertTrue(layout.willNotDraw());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        // A real activity is needed so the view can attach to and detach from a window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView view = new DetachingRecyclerView(activity, Robolectric.buildAttributeSet().build());
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 0;
            }
        };
        view.setAdapter(adapter);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        root.addView(view);
        assertNotNull(view.getAdapter());
        root.removeView(view);
        // Removing the view detaches it, and detaching must leave the adapter null.
        assertNull(view.getAdapter());
    }

    @Test
    public void scrollingTextViewReportsFocusWhenFocusGoes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScrollingTextView view = new ScrollingTextView(activity, Robolectric.buildAttributeSet().build());
        // Marquee ellipsizing is set first, as on a scrolling text.
        view.setEllipsize(android.text.TextUtils.TruncateAt.MARQUEE);
        activity.setContentView(view);
        view.onWindowFocusChanged(false);
        view.clearFocus();
        // After losing window focus and having its focus cleared, the view must still report
        // itself focused.
        assertTrue(view.isFocused());
    }
}
