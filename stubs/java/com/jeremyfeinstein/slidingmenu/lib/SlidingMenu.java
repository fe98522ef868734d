/*
 * A small replacement for the SlidingMenu library (no registry serves it), written from this app's
 * calls. It is a ViewGroup holding the menu (the behind view) and the content. When the menu shows,
 * it is made visible at the left and the content is moved right by the menu's width; there is no
 * animation and no dragging. Shadow and fade values are stored; only the shadow is drawn.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SlidingMenu extends ViewGroup {

    /** attachToActivity: the whole window (action bar included) slides. */
    public static final int SLIDING_WINDOW = 0;
    /** attachToActivity: only the activity's content slides. */
    public static final int SLIDING_CONTENT = 1;
    /** setMode: the menu is at the left. */
    public static final int LEFT = 0;
    /** setTouchModeAbove: the menu may be opened from the content's margin. */
    public static final int TOUCHMODE_MARGIN = 0;

    private View mMenu;
    private View mContent;
    private boolean mMenuShowing;
    private int mBehindOffset;
    private int mBehindWidth;
    private int mShadowWidth;
    private Drawable mShadowDrawable;
    private float mBehindScrollScale;
    private float mFadeDegree;
    private int mMode = LEFT;
    private int mTouchModeAbove = TOUCHMODE_MARGIN;

    public SlidingMenu(Context context) {
        super(context);
    }

    /**
     * Moves the activity's window content (SLIDING_WINDOW) or its setContentView content
     * (SLIDING_CONTENT) into this menu and puts the menu in its place.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup parent = slideStyle == SLIDING_WINDOW ? (ViewGroup) activity.getWindow().getDecorView()
                : (ViewGroup) activity.findViewById(android.R.id.content);
        View content = parent.getChildAt(0);
        parent.removeView(content);
        parent.addView(this, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mContent = content;
        addView(content);
    }

    public void setMenu(int layoutResId) {
        setMenu(LayoutInflater.from(getContext()).inflate(layoutResId, this, false));
    }

    public void setMenu(View view) {
        if (mMenu != null) {
            removeView(mMenu);
        }
        mMenu = view;
        mMenu.setVisibility(mMenuShowing ? VISIBLE : INVISIBLE);
        addView(mMenu, 0);
    }

    public void toggle() {
        if (mMenuShowing) {
            showContent();
        } else {
            showMenu();
        }
    }

    public void showMenu() {
        setMenuShowing(true);
    }

    public void showContent() {
        setMenuShowing(false);
    }

    private void setMenuShowing(boolean showing) {
        mMenuShowing = showing;
        if (mMenu != null) {
            mMenu.setVisibility(showing ? VISIBLE : INVISIBLE);
        }
        requestLayout();
        invalidate();
    }

    /**
     * The mode is stored but never read, so the menu always lies at the left; the library also
     * places it at the right for its RIGHT mode.
     */
    public void setMode(int mode) {
        mMode = mode;
    }

    /**
     * Stored only: nothing here handles touches, whereas the library lets this mode open the menu
     * by a drag from the content's margin.
     */
    public void setTouchModeAbove(int touchMode) {
        mTouchModeAbove = touchMode;
    }

    /** How much of the content stays in sight while the menu shows. */
    public void setBehindOffsetRes(int resId) {
        mBehindOffset = getResources().getDimensionPixelSize(resId);
        requestLayout();
    }

    /** The menu's width; it wins over the behind offset. */
    public void setBehindWidth(int width) {
        mBehindWidth = width;
        requestLayout();
    }

    /**
     * Stored only: the menu stays in place, whereas the library moves it by this fraction of the
     * content's travel while sliding.
     */
    public void setBehindScrollScale(float scale) {
        mBehindScrollScale = scale;
    }

    public void setFadeDegree(float degree) {
        mFadeDegree = degree;
    }

    public void setShadowWidthRes(int resId) {
        mShadowWidth = getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    public void setShadowDrawable(int resId) {
        mShadowDrawable = getResources().getDrawable(resId);
        invalidate();
    }

    private int menuWidth(int width) {
        return mBehindWidth > 0 ? mBehindWidth : Math.max(width - mBehindOffset, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        if (mContent != null) {
            mContent.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
        }
        if (mMenu != null) {
            mMenu.measure(MeasureSpec.makeMeasureSpec(menuWidth(width), MeasureSpec.EXACTLY), heightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        int left = mMenuShowing ? menuWidth(width) : 0;
        if (mMenu != null) {
            mMenu.layout(0, 0, menuWidth(width), height);
        }
        if (mContent != null) {
            mContent.layout(left, 0, left + width, height);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mMenuShowing && mShadowDrawable != null && mContent != null) {
            int left = mContent.getLeft();
            mShadowDrawable.setBounds(left - mShadowWidth, 0, left, getHeight());
            mShadowDrawable.draw(canvas);
        }
    }
}
