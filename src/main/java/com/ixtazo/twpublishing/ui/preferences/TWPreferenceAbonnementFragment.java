/*
 * Shows the subscription settings screen and, on every resume, enables, disables and relabels its
 * entries from the login state and subscription type reported by TWLoginHelper. When logged in,
 * the entry for the stored type (digital, paper, GOOGLE or all, compared ignoring case) gets a
 * logged-in summary, and some of the other entries are greyed out. When logged out, every entry is
 * enabled with its not-logged-in summary. If in-app billing is available, tapping the Google Play
 * entry while logged out starts a BillingRestoreController restore. Its callbacks show a toast and
 * then call refreshPrefScreen again, so the screen is rebuilt from whatever the helpers now
 * report.
 */
package com.ixtazo.twpublishing.ui.preferences;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWLoginHelper;
import com.ixtazo.twpublishing.billing.BillingRestoreController;

public class TWPreferenceAbonnementFragment extends PreferenceFragment {

    protected static final String TAG = "TWPreferenceAbonnementFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Load the global preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences_abo);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    public void onResume()
    {
        super.onResume();
        // Rebuilding here, rather than once in onCreate, means a login or subscription change made
        // while another screen was in front shows up when the user comes back.
        refreshPrefScreen();
    }

    private void refreshPrefScreen()
    {
        // getActivity() is null once the fragment is detached; this method can also be reached
        // later from the restore callbacks, so it returns early there instead of handing null to
        // the helpers.
        if (getActivity()==null)
            return;
        // Each findPreference result is null-checked, so a key missing from the loaded XML is
        // skipped rather than touched.
        if (TWLoginHelper.isLoggedIn(getActivity())) {
            // The type is fetched again for each comparison, and the comparisons ignore case, so
            // "Digital" also matches. A logged-in type that matches none of the four values leaves
            // the screen unchanged.
            if (TWLoginHelper.getSubscriptionType(getActivity()).equalsIgnoreCase("digital")) {
                if ((PreferenceScreen) findPreference("pref_paper_abo") != null)
                    ((PreferenceScreen) findPreference("pref_paper_abo")).setEnabled(false);
                if (findPreference("pref_googleplay_abo")!=null)
                    findPreference("pref_googleplay_abo").setEnabled(false);
                if ((PreferenceScreen) findPreference("pref_digital_abo") != null) {
                    ((PreferenceScreen) findPreference("pref_digital_abo")).setSummary(R.string.loggedin_digital);
                    ((PreferenceScreen) findPreference("pref_digital_abo")).setEnabled(true);
                }
            } else if (TWLoginHelper.getSubscriptionType(getActivity()).equalsIgnoreCase("paper")) {
                if ((PreferenceScreen) findPreference("pref_digital_abo") != null)
                    ((PreferenceScreen) findPreference("pref_digital_abo")).setEnabled(false);
                if (findPreference("pref_googleplay_abo")!=null)
                    findPreference("pref_googleplay_abo").setEnabled(false);
                if ((PreferenceScreen) findPreference("pref_paper_abo") != null) {
                    ((PreferenceScreen) findPreference("pref_paper_abo")).setSummary(R.string.loggedin_paper);
                    ((PreferenceScreen) findPreference("pref_paper_abo")).setEnabled(true);
                }
            } else if (TWLoginHelper.getSubscriptionType(getActivity()).equalsIgnoreCase("GOOGLE")) {
                // For a store subscription the Google Play entry becomes a link to the store page.
                // Setting this click listener replaces any restore listener attached earlier while
                // logged out.
                if (findPreference("pref_googleplay_abo") != null) {
                    findPreference("pref_googleplay_abo").setEnabled(true);
                    findPreference("pref_googleplay_abo").setSummary(R.string.loggedin_googleplay);
                    Preference pref = findPreference("pref_googleplay_abo");
                    pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                        public boolean onPreferenceClick(final Preference preference) {
                            // Open the app's store page to manage the subscription
                            Intent gotoMarket = new Intent(Intent.ACTION_VIEW);
                            gotoMarket.setData(Uri.parse("market://details?id=" + getActivity().getApplicationContext().getPackageName()));
                            startActivity(gotoMarket);

                            return true;
                        }
                    });
                }
                // Paper and digital are greyed out and reset to their not-logged-in text, while
                // pref_all_abo is left as it was.
                disablePaperDigitalSubscription();
            } else if (TWLoginHelper.getSubscriptionType(getActivity()).equalsIgnoreCase("all")) {
                // The all branch only enables and labels pref_all_abo; the other entries keep the
                // state they already had.
                if ((PreferenceScreen) findPreference("pref_all_abo") != null)
                    ((PreferenceScreen) findPreference("pref_all_abo")).setEnabled(true);

                if ((PreferenceScreen) findPreference("pref_all_abo") != null)
                    ((PreferenceScreen) findPreference("pref_all_abo")).setSummary(R.string.loggedin_all);
            }
        } else {
            // The restore listener is attached only when billing is reported available. Otherwise
            // the entry is still enabled and labelled further down, but no click listener is set
            // on it here.
            if (TWAppManager.isInAppBillingAvailable(getActivity())) {
                if (findPreference("pref_googleplay_abo")!=null) {
                    Preference pref = findPreference("pref_googleplay_abo");
                    pref.setEnabled(true);
                    pref.setSummary(R.string.notloggedin_googleplay);
                    pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                        public boolean onPreferenceClick(final Preference preference) {
                            // A new controller is built on each tap, and its listener is
                            // registered before restoreSubscriptions() is called so the result has
                            // a receiver.
                            BillingRestoreController billingController = new BillingRestoreController(getActivity());
                            billingController.setOnRestoreListener(new BillingRestoreController.OnRestoreListener() {
                                @Override
                                public void onRestoreSucceeded() {
                                    // The restore may finish after the fragment has been detached,
                                    // so the toast and the refresh run only while an activity is
                                    // attached.
                                    if (getActivity() != null) {
                                        Toast.makeText(getActivity(), R.string.subscription_restored, Toast.LENGTH_SHORT).show();
                                        // Refreshing lets the screen switch into a logged-in
                                        // branch if TWLoginHelper now reports a different state.
                                        refreshPrefScreen();
                                    }
                                }

                                @Override
                                public void onRestoreFailed() {
                                    if (getActivity() != null) {
                                        Toast.makeText(getActivity(), R.string.restore_failed, Toast.LENGTH_SHORT).show();
                                        // A failed restore also refreshes, which puts the
                                        // logged-out labels back.
                                        refreshPrefScreen();
                                    }
                                }
                            });
                            billingController.restoreSubscriptions();

                            return true;
                        }
                    });
                }
            }
            if ((PreferenceScreen) findPreference("pref_paper_abo") != null) {
                ((PreferenceScreen) findPreference("pref_paper_abo")).setEnabled(true);
                ((PreferenceScreen) findPreference("pref_paper_abo")).setSummary(R.string.notloggedin_paper);
            }

            if ((PreferenceScreen) findPreference("pref_digital_abo") != null) {
                ((PreferenceScreen) findPreference("pref_digital_abo")).setEnabled(true);
                ((PreferenceScreen) findPreference("pref_digital_abo")).setSummary(R.string.notloggedin_digital);
            }

            if ((PreferenceScreen) findPreference("pref_all_abo") != null) {
                ((PreferenceScreen) findPreference("pref_all_abo")).setEnabled(true);
                ((PreferenceScreen) findPreference("pref_all_abo")).setSummary(R.string.notloggedin_all);
            }
            // This repeats the enable and summary steps from inside the billing check, so the
            // Google Play entry is enabled even when billing is unavailable.
            if (findPreference("pref_googleplay_abo")!=null) {
                findPreference("pref_googleplay_abo").setEnabled(true);
                findPreference("pref_googleplay_abo").setSummary(R.string.notloggedin_googleplay);
            }
        }
    }

    /**
     * Called only from the GOOGLE branch. It greys out paper and digital and overwrites any
     * logged-in summary they carried with the not-logged-in text.
     */
    private void disablePaperDigitalSubscription()
    {
        if ((PreferenceScreen) findPreference("pref_paper_abo") != null) {
            ((PreferenceScreen) findPreference("pref_paper_abo")).setEnabled(false);
            ((PreferenceScreen) findPreference("pref_paper_abo")).setSummary(R.string.notloggedin_paper);
        }

        if ((PreferenceScreen) findPreference("pref_digital_abo") != null) {
            ((PreferenceScreen) findPreference("pref_digital_abo")).setEnabled(false);
            ((PreferenceScreen) findPreference("pref_digital_abo")).setSummary(R.string.notloggedin_digital);
        }
    }
}
