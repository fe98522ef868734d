/*
 * A ViewPager that passes every touch event through a GestureDetector before normal paging. The
 * detector's listener classifies flings as left or right swipes, takes no action on either, and
 * reports them unconsumed, so paging stays with the ViewPager.
 */
package com.ixtazo.twpublishing.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class DSViewPager extends ViewPager {

    // region :: Private Static Final Properties

    private static final String TAG = "DSViewPager";

    // endregion

    // region :: Private Properties

    private final GestureDetector gestureScanner;
    /**
     * Field initializers run before the constructor body, so this listener already exists when the
     * detector is built from it.
     */
    GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
        private static final int SWIPE_MIN_DISTANCE = 150;
        private static final int SWIPE_THRESHOLD_VELOCITY = 100;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // A left swipe needs more than 150 px of leftward travel and more than 100 px/s of
                // horizontal speed. For example, moving from x 400 to x 200 travels 200 px.
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    // swipe left: no action

                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    // swipe right: no action
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

    };

    // endregion


    // region :: Constructor


    public DSViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.gestureScanner = new GestureDetector(context, simpleOnGestureListener);
    }


    // endregion

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Events the detector reports as handled stop here, and the rest go to the ViewPager's own
        // paging logic.
        if (gestureScanner.onTouchEvent(ev)) {
            return true;
        } else {
            return super.onTouchEvent(ev);
        }
    }
}
