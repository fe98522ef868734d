/*
 * A plain ImageView with only the code-built constructor, so it can be created in code but not
 * inflated from XML.
 */
package com.ixtazo.twpublishing.view;

import android.content.Context;
import android.widget.ImageView;

/**
 * One segment of the reader's bottom page bar: TWBottomBarFragment adds one per page and marks the
 * current page by swapping the background drawable.
 */
public class DSBottomBarView extends ImageView {

    public DSBottomBarView(Context context) {
        super(context);
    }
}
