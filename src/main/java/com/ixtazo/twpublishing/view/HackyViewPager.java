/*
 * Wraps ViewPager's interception in a catch. An IllegalArgumentException is logged and reported as
 * not intercepted, so the touch stays with the child page; any other exception still propagates.
 */
package com.ixtazo.twpublishing.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

/**
 * ViewPager for the image viewer. A pinch on a PhotoView page can hand the pager a pointer index
 * it no longer knows, and ViewPager then throws while intercepting; such a touch is dropped.
 */
public class HackyViewPager extends ViewPager {

    private static final String TAG = "HackyViewPager";

    public HackyViewPager(Context context) {
        super(context);
    }

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "touch dropped: " + e.getMessage());
            // Returning false leaves the event with the child view, which goes on handling its
            // pinch.
            return false;
        }
    }
}
