/*
 * Shows two list settings, font size and page quality, that follow the same steps. On resume, each
 * gets a change listener that parses the chosen value as an int, stores it through
 * TWPreferencesHelper under the preference key, and sets the summary to the label shown for that
 * value. The current entry label, when there is one, then becomes the starting summary.
 */
package com.ixtazo.twpublishing.ui.preferences;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

public class TWPreferenceFontSizeFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_leesbaarheid);
    }

    @Override
    public void onResume() {
        super.onResume();



        final ListPreference listPref = (ListPreference) findPreference("pref_fontsize");
        listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {
                //Save the value of the preference setting
                Log.e("Settings", "Changed: "+preference.getKey()+", value: "+value);

                String newValue = (String)value;
                int fontsizeValue = Integer.valueOf(newValue).intValue();
                // Both the saved int and the summary come from the same chosen value. The summary
                // is found by looking up the value's index among the entry values and taking the
                // label at that index.
                TWPreferencesHelper.saveIntValue(getActivity(), fontsizeValue, preference.getKey());
                //update the summary to reflect the new value
                listPref.setSummary(listPref.getEntries()[listPref.findIndexOfValue(value.toString())]);

                // Returning true lets the list keep the new value, so getEntry() returns the
                // matching label on the next resume.
                return true;
            }

        });

        // getEntry() is null when no value is set or the stored value matches no entry; the XML
        // summary is then kept.
        if (listPref.getEntry()!=null) {
            listPref.setSummary(listPref.getEntry().toString());
        }


        // Page quality uses the same steps under its own key; the saved int is what other code
        // reads through the helper.
        final ListPreference listPref2 = (ListPreference) findPreference("pref_pagequality");
        listPref2.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {
                //Save the value of the preference setting
                Log.e("Settings", "Changed: "+preference.getKey()+", value: "+value);

                String newValue = (String)value;
                int quality_value = Integer.valueOf(newValue).intValue();
                TWPreferencesHelper.saveIntValue(getActivity(), quality_value, preference.getKey());
                //update the summary to reflect the new value
                listPref2.setSummary(listPref2.getEntries()[listPref2.findIndexOfValue(value.toString())]);

                return true;
            }

        });

        if (listPref2.getEntry()!=null) {
            listPref2.setSummary(listPref2.getEntry().toString());
        }



    }

}
