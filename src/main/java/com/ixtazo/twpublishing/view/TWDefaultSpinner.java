/*
 * Keeps the listener privately instead of passing it to Spinner, so the base class never calls it
 * from its own layout pass. Each setSelection overload calls it once after super has moved the
 * selection, which keeps callbacks and calls one to one.
 */
package com.ixtazo.twpublishing.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * The reader header's "more" list of categories. Its listener hears exactly one onItemSelected for
 * every setSelection, from code or from a choice in the list, also when the position is the one
 * already shown; the selection a new adapter starts with is not reported.
 */
public class TWDefaultSpinner extends Spinner {

    private OnItemSelectedListener mListener;

    public TWDefaultSpinner(Context context) {
        super(context);
    }

    public TWDefaultSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TWDefaultSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        // Kept here instead of in AdapterView, which would also report the selection of a new adapter
        mListener = listener;
    }

    @Override
    public void setSelection(int position) {
        super.setSelection(position);
        notifySelected(position);
    }

    @Override
    public void setSelection(int position, boolean animate) {
        super.setSelection(position, animate);
        notifySelected(position);
    }

    /**
     * Nothing is reported unless both a listener and an adapter are set. The id comes from the
     * adapter at the requested position, and the view is whatever getSelectedView returns after
     * super has moved the selection.
     */
    private void notifySelected(int position) {
        if (mListener != null && getAdapter() != null) {
            mListener.onItemSelected(this, getSelectedView(), position, getAdapter().getItemId(position));
        }
    }
}
