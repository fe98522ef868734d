/*
 * Only a different layout is inflated; checking, redrawing and the checked overlay all come from
 * CheckableCellLayout unchanged.
 */
package com.ixtazo.twpublishing.view;

import android.content.Context;

import com.ixtazo.twpublishing.R;

/**
 * Archive grid cell with a cover, a date and a download badge. The grids cast their cells to
 * CheckableCellLayout, so it is one.
 */
public class CustomGridCellLayout extends CheckableCellLayout {

    public CustomGridCellLayout(Context context) {
        super(context, R.layout.archive_custom_grid_cell);
    }
}
