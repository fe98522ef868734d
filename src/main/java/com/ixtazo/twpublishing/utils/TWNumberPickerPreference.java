/*
 * A settings entry that opens a dialog with a NumberPicker limited to 7 through 31. The chosen
 * number is stored as an int under the preference's key through TWPreferencesHelper. The picker is
 * filled from the stored value when the dialog view is bound, and it is saved only when the
 * positive button is pressed.
 */
package com.ixtazo.twpublishing.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;

import com.ixtazo.twpublishing.R;

public class TWNumberPickerPreference extends DialogPreference {
    private NumberPicker mPicker;

    public TWNumberPickerPreference(Context context, AttributeSet attrs,int defStyle) {
        super(context, attrs,defStyle);
        // Set on every path, the one-argument constructor's null attrs included.
        setDialogLayoutResource(R.layout.dialog_number_picker);
    }

    public TWNumberPickerPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.dialogPreferenceStyle);
    }

    public TWNumberPickerPreference(Context context) {
        this(context, null);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        mPicker = (NumberPicker) view.findViewById(R.id.num_picker);
        mPicker.setMaxValue(31);
        mPicker.setMinValue(7);
        // When nothing is stored, getArchiveIntValue falls back to 7, which is the picker's
        // minimum.
        mPicker.setValue(getValue());
        mPicker.setWrapSelectorWheel(true);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any other button, negative or neutral, leaves the stored value unchanged.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                saveValue(mPicker.getValue());
                break;
            default:
                break;
        }
    }

    private void saveValue(int val) {
        TWPreferencesHelper.saveIntValue(getContext(), val, getKey());
        // notifyChanged lets the preference screen refresh what it shows for this entry.
        notifyChanged();
    }

    private int getValue() {
        return TWPreferencesHelper.getArchiveIntValue(getContext(), getKey());
    }
}
