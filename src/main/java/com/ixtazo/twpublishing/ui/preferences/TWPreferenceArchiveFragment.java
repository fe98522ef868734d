/*
 * Shows the archive retention list setting. Each chosen value is stored as an int through
 * TWPreferencesHelper, and the summary is kept as that number followed by the singular or plural
 * word for day.
 */
package com.ixtazo.twpublishing.ui.preferences;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

public class TWPreferenceArchiveFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_archief);
    }


    @Override
    public void onResume() {
        super.onResume();

        // The listener and summary are set on every resume. pref_archive must exist in the XML,
        // because the lookup result is used without a null check.
        final ListPreference listPref = (ListPreference) findPreference("pref_archive");
        listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {
                //Save the value of the preference setting
                Log.e("Settings", "Changed: " + preference.getKey() + ", value: " + value);

                String newValue = (String) value;
                // The list's entry values must be numeric strings, because Integer.valueOf parses
                // them.
                int archiveValue = Integer.valueOf(newValue).intValue();
                TWPreferencesHelper.saveIntValue(getActivity(), archiveValue, preference.getKey());
                //update the summary to reflect the new value
                if (archiveValue == 1) {
                    // The singular word is used only for 1, for example "1" plus the day string;
                    // 0, 7 or 30 take the plural.
                    preference.setSummary(archiveValue+" "+getString(R.string.day));
                } else {
                    preference.setSummary(archiveValue+" "+getString(R.string.days));
                }

                // Returning true lets the ListPreference also keep its own string value under the
                // same key.
                return true;
            }

        });

        // The starting summary comes from the helper's stored int, not from the ListPreference's
        // own value.
        int value = TWPreferencesHelper.getArchiveIntValue(getActivity(), "pref_archive");
        if (value == 1) {
            listPref.setSummary(value+" "+getString(R.string.day));
        } else {
            listPref.setSummary(value+" "+getString(R.string.days));
        }
    }


}
