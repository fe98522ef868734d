/*
 * Shows two checkboxes, paper and tablet reading, that act as one either-or choice backed by a
 * single stored int: the ordinal of a TWDownloadHelper.DownloadMode saved under
 * UD_PREFERED_READER. onCreate attaches one shared change listener to both boxes, and onResume
 * ticks exactly one of them from the stored mode. Each change stores the mode implied by the new
 * state and sets the other box to the opposite value. It then broadcasts
 * HtmlFragment.UPDATE_PREFERRED_READER_BUTTON_STATE with the resulting button state as a string
 * extra.
 */
package com.ixtazo.twpublishing.ui.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.constants.PreferredReaderButtonState;
import com.ixtazo.twpublishing.ui.to.HtmlFragment;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

public class TWPreferenceLeesvoorkeurFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the global preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences_leesvoorkeur);

        // Keys come from string resources, and the listener compares against the same resource
        // strings to tell which box changed.
        CheckBoxPreference checkboxPaper = (CheckBoxPreference) getPreferenceManager().findPreference(getString(R.string.pref_read_paper));
        checkboxPaper.setOnPreferenceChangeListener(checkboxChangeListener);

        CheckBoxPreference checkboxTablet = (CheckBoxPreference) getPreferenceManager().findPreference(getString(R.string.pref_read_tablet));
        checkboxTablet.setOnPreferenceChangeListener(checkboxChangeListener);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Check the checkbox of the preferred readerversion
        TWDownloadHelper.DownloadMode download_mode = TWPreferencesHelper.getPreferedReaderVersion(getActivity());
        CheckBoxPreference checkboxPaper = (CheckBoxPreference) getPreferenceManager().findPreference(getString(R.string.pref_read_paper));
        CheckBoxPreference checkboxTablet = (CheckBoxPreference) getPreferenceManager().findPreference(getString(R.string.pref_read_tablet));
        // Any mode other than DownloadModePDF, including the tablet-optimized one, ticks the
        // tablet box.
        if (download_mode==TWDownloadHelper.DownloadMode.DownloadModePDF) {
            checkboxPaper.setChecked(true);
            checkboxTablet.setChecked(false);
        } else {
            checkboxPaper.setChecked(false);
            checkboxTablet.setChecked(true);
        }
    }

    /**
     * As a field initialiser this listener exists before onCreate runs, which is why onCreate can
     * attach it to both boxes.
     */
    Preference.OnPreferenceChangeListener checkboxChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {

            // Both checkboxes share one stored reader mode; checking one unchecks the other
            boolean turnedOn = (boolean) newValue;

            // The intent is built before the branch, so each branch only adds the extra and a
            // single broadcast goes out.
            Intent intent = new Intent(HtmlFragment.UPDATE_PREFERRED_READER_BUTTON_STATE);

            if (preference.getKey().equals(getString(R.string.pref_read_paper))) {
                if (turnedOn) {
                    // The mode is stored as its enum ordinal, so reordering the DownloadMode
                    // constants would change what saved values mean.
                    TWPreferencesHelper.saveIntValue(getActivity(), TWDownloadHelper.DownloadMode.DownloadModePDF.ordinal(), "UD_PREFERED_READER");
                }
                else {
                    // Example: unticking paper stores the tablet mode, ticks the tablet box and
                    // sends NEXTGEN.
                    TWPreferencesHelper.saveIntValue(getActivity(), TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized.ordinal(), "UD_PREFERED_READER");
                }

                CheckBoxPreference checkboxTabletLink = (CheckBoxPreference) getPreferenceManager().findPreference(getString(R.string.pref_read_tablet));
                // setChecked from code does not call the other box's change listener, so this does
                // not bounce back into the other branch.
                checkboxTabletLink.setChecked(!((boolean) newValue));

                // Each box sends the state of the mode that ends up checked: REPLICA for paper,
                // NEXTGEN for tablet.
                intent.putExtra("preferredReaderButtonState", (turnedOn ? PreferredReaderButtonState.REPLICA : PreferredReaderButtonState.NEXTGEN).toString());
            }
            else {
                if (turnedOn) {
                    TWPreferencesHelper.saveIntValue(getActivity(), TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized.ordinal(), "UD_PREFERED_READER");
                }
                else {
                    TWPreferencesHelper.saveIntValue(getActivity(), TWDownloadHelper.DownloadMode.DownloadModePDF.ordinal(), "UD_PREFERED_READER");
                }

                CheckBoxPreference checkboxPaperLink = (CheckBoxPreference) getPreferenceManager().findPreference(getString(R.string.pref_read_paper));
                checkboxPaperLink.setChecked(!((boolean) newValue));

                // Mirror of the paper branch: ticking tablet sends NEXTGEN, and unticking it
                // stores PDF, ticks paper and sends REPLICA.
                intent.putExtra("preferredReaderButtonState", (turnedOn ? PreferredReaderButtonState.NEXTGEN : PreferredReaderButtonState.REPLICA).toString());
            }

            // The broadcast goes through the activity, so the fragment must be attached. Returning
            // true then lets the checkbox keep its own new state.
            getActivity().sendBroadcast(intent);

            return true;
        }
    };

}
