/*
 * Shows the notification settings: three checkboxes for news, marketing and service alerts. Each
 * is ticked from TWPreferencesHelper and saved back through one shared listener. With no network
 * connection, an information entry is retitled to say so and all three boxes are disabled. With a
 * connection, that entry is removed from its category so only the checkboxes remain.
 */
package com.ixtazo.twpublishing.ui.preferences;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

public class TWPreferenceMessagesFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the global preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences_messages);
        // The listener is attached before setChecked, but setting the state from code does not
        // fire it, so loading the stored value does not write it back.
        CheckBoxPreference checkbox = (CheckBoxPreference) findPreference("news_alert");
        checkbox.setOnPreferenceChangeListener(checkboxChangeListener);
        checkbox.setChecked(TWPreferencesHelper.getSettingsBooleanValue(getActivity(), "news_alert"));

        CheckBoxPreference checkbox2 = (CheckBoxPreference) findPreference("marketing_alert");
        checkbox2.setOnPreferenceChangeListener(checkboxChangeListener);
        checkbox2.setChecked(TWPreferencesHelper.getSettingsBooleanValue(getActivity(), "marketing_alert"));

        CheckBoxPreference checkbox3 = (CheckBoxPreference) findPreference("service_alert");
        checkbox3.setOnPreferenceChangeListener(checkboxChangeListener);
        checkbox3.setChecked(TWPreferencesHelper.getSettingsBooleanValue(getActivity(), "service_alert"));

        // The information entry sits inside this category. Connectivity is checked only here in
        // onCreate, not again on resume.
        PreferenceCategory category = (PreferenceCategory) findPreference("key_category_berichten");
        PreferenceScreen prefs = (PreferenceScreen) findPreference("key_berichten");
        if (!TWUtils.haveNetworkConnection(getActivity())) {
            prefs.setTitle(getResources().getString(R.string.nointernet));
            prefs.setSummary(getResources().getString(R.string.messages_nointernet));
            // Disabling the boxes keeps the stored values untouched while offline.
            checkbox3.setEnabled(false);
            checkbox.setEnabled(false);
            checkbox2.setEnabled(false);
        } else {
            // Once removed, the entry stays gone until the fragment is created again.
            category.removePreference(prefs);
        }
    }

    Preference.OnPreferenceChangeListener checkboxChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            //Save the value of the preference setting
            Log.e("Settings", "Changed: "+preference.getKey()+", value: "+newValue);

            // The new boolean is saved through the helper under the checkbox key, and returning
            // true also lets the checkbox keep its own value.
            TWPreferencesHelper.saveBooleanValue(getActivity(), (Boolean)newValue, preference.getKey());
            return true;
        }

    };

    @Override
    public void onResume() {
        super.onResume();
    }
}
