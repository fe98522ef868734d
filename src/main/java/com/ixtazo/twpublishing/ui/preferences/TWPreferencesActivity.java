/*
 * Runs the settings screen, choosing which preference XML to load from the intent action and then
 * wiring that page's preferences by key. On Honeycomb and later, onBuildHeaders supplies a tablet
 * or phone header list; on older devices an intent without a matched action loads a single legacy
 * settings file. Changes to list and checkbox preferences are written through TWPreferencesHelper
 * and reflected in summaries. The subscription page enables and labels its entries from the login
 * state and the subscription type. Lifecycle methods report start and stop to analytics, run the
 * application's background transition timer and broadcast a refresh after a return from
 * background; onDestroy and onBackPressed both push the user profiles to the server.
 */
package com.ixtazo.twpublishing.ui.preferences;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWLoginHelper;
import com.ixtazo.twpublishing.api.TWUserValidationHelper;
import com.ixtazo.twpublishing.billing.BillingRestoreController;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.io.File;
import java.util.List;

/**
 * Settings screen
 */
@SuppressWarnings({"deprecation"})
public class TWPreferencesActivity extends SherlockPreferenceActivity {

    // Intent actions compared in onCreate to pick which preference XML and setup method to use.
    static final String ACTION_PREFS_ABONNEMENT = "com.ixtazo.twpublishing.PREFS_ABONNEMENT";
    static final String ACTION_PREFS_PREFERRED_READER = "com.ixtazo.twpublishing.PREFS_PREFERRED_READER";
    static final String ACTION_PREFS_ARCHIEF = "com.ixtazo.twpublishing.PREFS_ARCHIEF";
    static final String ACTION_PREFS_LEESBAARHEID = "com.ixtazo.twpublishing.PREFS_LEESBAARHEID";
    static final String ACTION_PREFS_LEESVOORKEUR = "com.ixtazo.twpublishing.PREFS_LEESVOORKEUR";
    static final String ACTION_PREFS_BERICHTEN = "com.ixtazo.twpublishing.PREFS_BERICHTEN";
    static final String ACTION_PREFS_OVER = "com.ixtazo.twpublishing.PREFS_OVER";
    static final String ACTION_PREFS_REGIO = "com.ixtazo.twpublishing.PREFS_REGIO";

    // Boolean intent extra; when true, onCreate moves the list selection to position 2.
    public static final String OPEN_REGION = "OPEN_REGION";

    private final static String TAG = "TWPreferencesActivity";

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Portrait-only apps lock to sensor portrait, Honeycomb tablets with home style 1 lock to
        // sensor landscape, and all other cases follow the sensor.
        if (TWAppManager.isPortraitOnly(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else if (TWUtils.isHoneycombTablet(this) && TWAppManager.getHomeStyle(this) == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else if (!TWUtils.isHoneycombTablet(this) || TWAppManager.getHomeStyle(this) != 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        // The page view is tracked by hand only when the V2 analytics is unavailable; the
        // EasyTracker start and stop calls in onStart and onStop are made either way.
        if (!TWAppManager.analyticsV2Available(getApplicationContext())) {
            AnalyticsUtils.getInstance(getApplicationContext()).trackPageView("Settings");
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getResources().getString(R.string.menu_settings));

        // Each matched action loads one XML page and then runs its setup method; the setup must
        // come after addPreferencesFromResource because it looks preferences up by key in the
        // loaded hierarchy. A null or unmatched action adds nothing on Honeycomb and later, and
        // loads the legacy file on older devices.
        String action = getIntent().getAction();

        if (action != null && action.equals(ACTION_PREFS_ABONNEMENT)) {
            addPreferencesFromResource(R.xml.preferences_abo);
            setupAbonnementPreferences();
        } else if (action != null && action.equals(ACTION_PREFS_PREFERRED_READER)) {
            addPreferencesFromResource(R.xml.preferences_preferred_reader);
            setupPreferredReaderPreferences();
        } else if (action != null && action.equals(ACTION_PREFS_ARCHIEF)) {
            addPreferencesFromResource(R.xml.preferences_archief);
            setupArchiefPreferences();
        } else if (action != null && action.equals(ACTION_PREFS_OVER)) {
            addPreferencesFromResource(R.xml.preferences_about);
            updateAboutPreferences();
        } else if (action != null && action.equals(ACTION_PREFS_BERICHTEN)) {
            addPreferencesFromResource(R.xml.preferences_messages);
            updateMessagesPreferences();
        } else if (action != null && action.equals(ACTION_PREFS_LEESBAARHEID)) {
            addPreferencesFromResource(R.xml.preferences_leesbaarheid);
            setupFontSizePreferences();
        } else if (!TWUtils.hasHoneycomb()) {
            addPreferencesFromResource(R.xml.settings_legacy);
        }

        // getBoolean returns false when the extra is absent, so extras without OPEN_REGION leave
        // the selection unchanged.
        if (getIntent().getExtras() != null) {
            boolean openRegion = getIntent().getExtras().getBoolean(OPEN_REGION);
            Log.d(TAG, "openRegion " + openRegion);
            if (openRegion) {
                setSelection(2);
            }
        }

    }

    // Called from onCreate and again from both restore callbacks, so the page reflects a newly
    // restored subscription; each lookup is null-checked because a page's XML may lack some
    // subscription entries.
    private void setupAbonnementPreferences() {

        // When the reader can be chosen in settings, the paper entry is disabled before the
        // login-specific setup runs; the not-logged-in branch below can enable it again.
        if (TWAppManager.canChoosePreferredReaderInSettings(TWPreferencesActivity.this)) {
            PreferenceScreen paperSubscription = (PreferenceScreen) findPreference("pref_paper_abo");
            if (paperSubscription != null) {
                paperSubscription.setEnabled(false);
            }
        }

        if (TWLoginHelper.isLoggedIn(TWPreferencesActivity.this)) {
            // Type comparisons ignore case, so "Digital" and "DIGITAL" both take this branch; a
            // type matching none of the four names leaves the entries as loaded, apart from the
            // step above.
            if (TWLoginHelper.getSubscriptionType(this).equalsIgnoreCase("digital")) {
                PreferenceScreen paperSubscription = (PreferenceScreen) findPreference("pref_paper_abo");
                if (paperSubscription != null) {
                    paperSubscription.setEnabled(false);
                }
                Preference googleplay = findPreference("pref_googleplay_abo");
                if (googleplay != null) {
                    googleplay.setEnabled(false);
                }
                PreferenceScreen digiSubscription = (PreferenceScreen) findPreference("pref_digital_abo");
                if (digiSubscription != null) {
                    digiSubscription.setSummary(R.string.loggedin_digital);
                }
            } else if (TWLoginHelper.getSubscriptionType(this).equalsIgnoreCase("paper")) {
                PreferenceScreen digiSubscription = (PreferenceScreen) findPreference("pref_digital_abo");
                if (digiSubscription != null) {
                    digiSubscription.setEnabled(false);
                }
                Preference googleplay = findPreference("pref_googleplay_abo");
                if (googleplay != null) {
                    googleplay.setEnabled(false);
                }
                PreferenceScreen paperSubscription = (PreferenceScreen) findPreference("pref_paper_abo");
                if (paperSubscription != null) {
                    paperSubscription.setSummary(R.string.loggedin_paper);
                }
            } else if (TWLoginHelper.getSubscriptionType(this).equalsIgnoreCase("GOOGLE")) {
                // Google Play subscribers get an entry that opens this app's store listing instead
                // of the restore flow, and the paper and digital entries are disabled.
                Preference googleplay = findPreference("pref_googleplay_abo");
                if (googleplay != null) {
                    googleplay.setEnabled(true);
                    googleplay.setSummary(R.string.loggedin_googleplay);
                    googleplay.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(final Preference preference) {

                            Intent goToMarket = new Intent(Intent.ACTION_VIEW);
                            goToMarket.setData(Uri.parse("market://details?id=" + getApplicationContext().getPackageName()));
                            startActivity(goToMarket);
                            return true;
                        }
                    });
                }
                disablePaperDigitalSubscription();
            } else if (TWLoginHelper.getSubscriptionType(this).equalsIgnoreCase("all")) {
                PreferenceScreen allSubscription = (PreferenceScreen) findPreference("pref_all_abo");
                if (allSubscription != null) {
                    allSubscription.setEnabled(true);
                }
                if (allSubscription != null) {
                    allSubscription.setSummary(R.string.loggedin_all);
                }
            }
        } else {

            // When not logged in and in-app billing is available, the Google Play entry starts a
            // purchase restore; either outcome shows a toast and reruns this method to relabel the
            // entries.
            if (TWAppManager.isInAppBillingAvailable(this)) {
                Preference googleplay = findPreference("pref_googleplay_abo");
                if (googleplay != null) {
                    googleplay.setEnabled(true);
                    googleplay.setSummary(R.string.notloggedin_googleplay);
                    googleplay.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(final Preference preference) {

                            BillingRestoreController billingRestore = new BillingRestoreController(TWPreferencesActivity.this);
                            billingRestore.setOnRestoreListener(new BillingRestoreController.OnRestoreListener() {
                                @Override
                                public void onRestoreSucceeded() {
                                    Toast.makeText(TWPreferencesActivity.this, R.string.subscription_restored, Toast.LENGTH_SHORT).show();
                                    setupAbonnementPreferences();
                                }

                                @Override
                                public void onRestoreFailed() {
                                    Toast.makeText(TWPreferencesActivity.this, R.string.restore_failed, Toast.LENGTH_SHORT).show();
                                    setupAbonnementPreferences();
                                }
                            });
                            billingRestore.restoreSubscriptions();


                            return true;
                        }
                    });
                }
            }
            // Only the first existing entry, checked in the order paper, digital, all, Google
            // Play, is enabled with a not-logged-in summary; for example, if pref_paper_abo
            // exists, the digital and all entries are left as loaded.
            PreferenceScreen paperSubscription = (PreferenceScreen) findPreference("pref_paper_abo");
            if (paperSubscription != null) {
                paperSubscription.setEnabled(true);
                paperSubscription.setSummary(R.string.notloggedin_paper);
            } else {
                PreferenceScreen digiSubscription = (PreferenceScreen) findPreference("pref_digital_abo");
                if (digiSubscription != null) {
                    digiSubscription.setEnabled(true);
                    digiSubscription.setSummary(R.string.notloggedin_digital);
                } else {
                    PreferenceScreen allSubscription = (PreferenceScreen) findPreference("pref_all_abo");
                    if (allSubscription != null) {
                        allSubscription.setEnabled(true);
                        allSubscription.setSummary(R.string.notloggedin_all);
                    } else {
                        Preference googleplay = findPreference("pref_googleplay_abo");
                        if (googleplay != null) {
                            googleplay.setEnabled(true);
                            googleplay.setSummary(R.string.notloggedin_googleplay);
                        }
                    }
                }
            }
        }
    }

    // Disables both the paper and digital entries and resets their summaries to the not-logged-in
    // text.
    private void disablePaperDigitalSubscription() {
        PreferenceScreen paperSubscription = (PreferenceScreen) findPreference("pref_paper_abo");
        if (paperSubscription != null) {
            paperSubscription.setEnabled(false);
            paperSubscription.setSummary(R.string.notloggedin_paper);
        }
        PreferenceScreen digiSubscription = (PreferenceScreen) findPreference("pref_digital_abo");
        if (digiSubscription != null) {
            digiSubscription.setEnabled(false);
            digiSubscription.setSummary(R.string.notloggedin_digital);
        }
    }

    // The list value arrives as a String and is stored as an int under the preference key, and the
    // summary shows the entry label at the new value's index; for example, "2" is saved as 2.
    // Returning true also lets the ListPreference keep the value.
    private void setupArchiefPreferences() {
        final ListPreference listPref = (ListPreference) findPreference("pref_archive");
        listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Log.e("Settings", "Changed: " + preference.getKey() + ", value: " + newValue);
                TWPreferencesHelper.saveIntValue(TWPreferencesActivity.this, Integer.valueOf((String) newValue), preference.getKey());
                listPref.setSummary(listPref.getEntries()[listPref.findIndexOfValue(newValue.toString())]);
                return true;
            }
        });
        // The initial summary comes from the current entry; pref_archive must exist and already
        // hold a value, because both lookups are dereferenced directly.
        listPref.setSummary(listPref.getEntry().toString());
    }

    private void setupPreferredReaderPreferences() {
    }

    // Same pattern as the archive list, applied to font size and page quality: each value is
    // stored as an int under its own key and labelled with its entry text.
    private void setupFontSizePreferences() {

        final ListPreference listPref = (ListPreference) findPreference("pref_fontsize");

        listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Log.e("Settings", "Changed: " + preference.getKey() + ", value: " + newValue);

                TWPreferencesHelper.saveIntValue(TWPreferencesActivity.this, Integer.valueOf((String) newValue), preference.getKey());

                listPref.setSummary(listPref.getEntries()[listPref.findIndexOfValue(newValue.toString())]);

                return true;
            }
        });
        listPref.setSummary(listPref.getEntry().toString());

        final ListPreference qualityPref = (ListPreference) findPreference("pref_pagequality");
        qualityPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Log.e("Settings", "Changed: " + preference.getKey() + ", value: " + newValue);
                TWPreferencesHelper.saveIntValue(TWPreferencesActivity.this,
                        Integer.valueOf((String) newValue), preference.getKey());
                qualityPref.setSummary(qualityPref.getEntries()
                        [qualityPref.findIndexOfValue(newValue.toString())]);
                return true;
            }
        });
        qualityPref.setSummary(qualityPref.getEntry().toString());

    }

    private void updateAboutPreferences() {
        Preference prefDevice;
        prefDevice = findPreference("pref_device_id");
        // The device id preference shows Settings.Secure.ANDROID_ID as its title.
        prefDevice.setTitle(android.provider.Settings.Secure.getString(getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID));

        Preference versionPref;
        versionPref = findPreference("pref_about_version");
        //Send feedback when clicking on version
        versionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {

                // Tapping the version builds a feedback email with the app version, SDK level and
                // build fields in the body, and attaches the log file when it exists; a chooser
                // lets the user pick the mail app.
                try {
                    final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.setType("plain/text");
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                            new String[]{"support@publisher.example"});
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                            getResources().getString(R.string.feedback_android));

                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    String version = pInfo.versionName;
                    int sdkVersion = Build.VERSION.SDK_INT;
                    String extraText = "Application version: " + version + "\nAndroid version: " + sdkVersion
                            + "\nBrand: " + android.os.Build.BRAND + "\nManufacturer " + android.os.Build.MANUFACTURER
                            + "\nModel:" + android.os.Build.MODEL + "\nProduct: " + android.os.Build.PRODUCT;
                    //Add application info
                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, extraText);

                    //Add log file to send mail
                    File logFile = TWUtils.logFile(TWPreferencesActivity.this);
                    if (logFile.exists()) {
                        Uri uri = Uri.fromFile(logFile);
                        emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    }

                    startActivity(Intent.createChooser(emailIntent, "Stuur feedback:"));

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                return true;
            }
        });
        // The version preference's title becomes the package versionName; if the lookup fails, the
        // XML title stays.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            versionPref.setTitle(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    // Shared by the three message checkboxes: the new Boolean is stored under the preference key,
    // and returning true lets the checkbox update its own state as well.
    Preference.OnPreferenceChangeListener checkboxChangeListener = new Preference.OnPreferenceChangeListener() {
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            Log.e("Settings", "Changed: " + preference.getKey() + ", value: " + newValue);
            TWPreferencesHelper.saveBooleanValue(TWPreferencesActivity.this, (Boolean) newValue, preference.getKey());
            return true;
        }
    };

    private void updateMessagesPreferences() {

        final CheckBoxPreference newsAlert = (CheckBoxPreference) findPreference("news_alert");
        newsAlert.setOnPreferenceChangeListener(checkboxChangeListener);
        // The checked state is reloaded from TWPreferencesHelper each time this page is built,
        // rather than taken from the preference's own storage.
        newsAlert.setChecked(TWPreferencesHelper.getSettingsBooleanValue(this, "news_alert"));

        final CheckBoxPreference marketingAlert = (CheckBoxPreference) findPreference("marketing_alert");
        marketingAlert.setOnPreferenceChangeListener(checkboxChangeListener);
        marketingAlert.setChecked(TWPreferencesHelper.getSettingsBooleanValue(this, "marketing_alert"));

        final CheckBoxPreference serviceAlert = (CheckBoxPreference) findPreference("service_alert");
        serviceAlert.setOnPreferenceChangeListener(checkboxChangeListener);
        serviceAlert.setChecked(TWPreferencesHelper.getSettingsBooleanValue(this, "service_alert"));

        PreferenceCategory category = (PreferenceCategory) findPreference("key_category_berichten");

        PreferenceScreen berichtenScreen = (PreferenceScreen) findPreference("key_berichten");

        // Offline, the berichten screen turns into a no-internet notice and all three alerts are
        // disabled; online, that screen is removed from its category, so only the checkboxes show.
        if (!TWUtils.haveNetworkConnection(this)) {
            berichtenScreen.setTitle(this.getResources().getString(R.string.nointernet));
            berichtenScreen.setSummary(this.getResources().getString(R.string.messages_nointernet));
            serviceAlert.setEnabled(false);
            newsAlert.setEnabled(false);
            marketingAlert.setEnabled(false);
        } else {

            if (berichtenScreen != null) {
                category.removePreference(berichtenScreen);
            }
        }
    }

    // Lets the superclass handle the click but always returns false, reporting the click as
    // unhandled.
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        super.onPreferenceTreeClick(preferenceScreen, preference);
        return false;
    }

    @Override
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {

        // Honeycomb tablets load preference_headers, and other devices load
        // preference_phone_headers.
        if (TWUtils.isHoneycombTablet(this)) {
            loadHeadersFromResource(R.xml.preference_headers, target);
        } else {
            loadHeadersFromResource(R.xml.preference_phone_headers, target);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Analytics activity start, paired with activityStop in onStop.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public void onResume() {

        super.onResume();
        //Application was in background: broadcast a refresh
        TWApplication myApp = ((TWApplication) this.getApplication());
        // wasInBackground is read before the transition timer is stopped below; when it is set, a
        // broadcast with the action from actionRefreshFilter is sent.
        if (myApp.wasInBackground) {
            Log.d(TAG, "APP WAS IN BACKGROUND!!");
            Intent in = new Intent();
            in.setAction(TWUtils.actionRefreshFilter(getApplicationContext()));
            sendBroadcast(in);
        }
        myApp.stopActivityTransitionTimer();
    }

    @Override
    public void onPause() {
        // Starts the application's transition timer; the matching stop is in onResume, after
        // wasInBackground has been read.
        super.onPause();
        ((TWApplication) this.getApplication()).startActivityTransitionTimer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sends the user profiles to the server as the screen is destroyed; onBackPressed makes
        // the same call.
        TWUserValidationHelper helper = new TWUserValidationHelper(TWPreferencesActivity.this);
        helper.updateUserProfiles();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: //Home button in the action bar closes the screen
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed finishes the activity before the profile update is started.
        TWUserValidationHelper helper = new TWUserValidationHelper(TWPreferencesActivity.this);
        helper.updateUserProfiles();
    }
}
