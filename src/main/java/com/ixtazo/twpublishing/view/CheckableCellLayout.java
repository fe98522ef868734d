/*
 * A grid cell that keeps its own checked flag, redraws when the flag changes, and paints a filled
 * rectangle and a stroked outline over its children while checked. The grid drives it through the
 * Checkable calls. setChecked invalidates only on a real change, and dispatchDraw reads the flag
 * on the next frame.
 */
package com.ixtazo.twpublishing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import com.ixtazo.twpublishing.R;

/**
 * Archive grid cell that the grid can check. It inflates its own cell layout, and a checked cell
 * is drawn with a coloured overlay and border.
 */
public class CheckableCellLayout extends RelativeLayout implements Checkable {

    /**
     * Read only by dispatchDraw. It starts false, so a new cell draws plain.
     */
    private boolean mChecked;
    private final Paint mFillPaint = new Paint();
    private final Paint mBorderPaint = new Paint();

    public CheckableCellLayout(Context context) {
        this(context, R.layout.archive_grid_cell);
    }

    /**
     * For subclasses that show another cell layout.
     */
    protected CheckableCellLayout(Context context, int layoutResId) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResId, this, true);

        mFillPaint.setColor(context.getResources().getColor(R.color.archive_cell_checked));
        mBorderPaint.setColor(context.getResources().getColor(R.color.archive_cell_checked_border));
        mBorderPaint.setStyle(Paint.Style.STROKE);
        // The stroke width is 4 dp turned into pixels, so at density 2.0 it is 8 px wide.
        mBorderPaint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void setChecked(boolean checked) {
        if (mChecked != checked) {
            mChecked = checked;
            invalidate();
        }
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first so the overlay lands on top of them; drawing it before would
        // hide it under the cell's own views.
        super.dispatchDraw(canvas);
        if (mChecked) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), mFillPaint);
            canvas.drawRect(0, 0, getWidth(), getHeight(), mBorderPaint);
        }
    }
}
