/*
 * A small replacement for the SlidingMenu library's activity (no registry serves it), written from
 * this app's calls: an ActionBarSherlock fragment activity with a SlidingMenu. A subclass calls
 * setContentView and setBehindContentView in onCreate; the menu is put into the window in onStart,
 * before the fragments start, so a fragment can be placed in the behind view. An activity that
 * sets no behind view stays a plain SherlockFragmentActivity.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends SherlockFragmentActivity {

    private SlidingMenu mSlidingMenu;
    private boolean mBehindSet;
    private boolean mAttached;
    private boolean mSlidingActionBar = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSlidingMenu = new SlidingMenu(this);
    }

    @Override
    protected void onStart() {
        // Without setBehindContentView the menu is never attached, whereas the library's activity
        // throws an IllegalStateException when no behind view was set.
        if (mBehindSet && !mAttached) {
            mSlidingMenu.attachToActivity(this, mSlidingActionBar ? SlidingMenu.SLIDING_WINDOW : SlidingMenu.SLIDING_CONTENT);
            mAttached = true;
        }
        super.onStart();
    }

    public void setBehindContentView(int layoutResId) {
        mSlidingMenu.setMenu(layoutResId);
        mBehindSet = true;
    }

    public SlidingMenu getSlidingMenu() {
        return mSlidingMenu;
    }

    /** Whether the action bar slides with the content; read when the menu is attached. */
    public void setSlidingActionBarEnabled(boolean enabled) {
        mSlidingActionBar = enabled;
    }

    public void toggle() {
        mSlidingMenu.toggle();
    }

    public void showContent() {
        mSlidingMenu.showContent();
    }
}
