/*
 * Shows a region picker inside the settings screen. onCreateView starts an asynchronous region
 * download. When the application reports a download in progress, or there is no network
 * connection, the list is hidden and the header shows a message instead. When the helper calls
 * back with the regions, an adapter fills a single-choice list and checks the rows whose download
 * token matches the stored one. Tapping a row stores the choice locally, sends it to the server
 * through the user validation helper, and fires a tracker event. Once the server update completes,
 * the stored region name is updated, and so is the download token unless the default token is in
 * use.
 */
package com.ixtazo.twpublishing.ui.preferences;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.adapter.TWRegioAdapter;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWRegioHelper;
import com.ixtazo.twpublishing.api.TWUserValidationHelper;
import com.ixtazo.twpublishing.api.model.TWRegio;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.util.List;

/**
 * Show a screen with the different regio's
 */
public class TWPreferenceRegioFragment extends PreferenceFragment {

    private final static String TAG = "TWPreferenceRegioFragment";
    /**
     * Kept as a field because the asynchronous download callback and the item click listener fill
     * and read it after onCreateView has returned.
     */
    private ListView regioListView;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with a null root, so the root's XML layout parameters are not resolved against
        // container; the fragment attaches the returned view itself.
        View v = inflater.inflate(R.layout.preferences_regio_layout, null);

        // Uses the platform list id, which is the id PreferenceFragment looks for when it finds
        // its list.
        regioListView = (ListView) v.findViewById(android.R.id.list);
        TextView txtHeaderRegio = (TextView) v.findViewById(R.id.txtHeaderRegio);

        TWApplication app = (TWApplication) getActivity().getApplicationContext();
        // A running download takes priority over the network check: the list is hidden and no
        // region request is made.
        if (app.isDownloading()) {
            regioListView.setVisibility(View.GONE);
            txtHeaderRegio.setText(R.string.regio_download_busy);
        } else {
            if (!TWUtils.haveNetworkConnection(getActivity())) {
                regioListView.setVisibility(View.GONE);
                txtHeaderRegio.setText(R.string.regio_nointernet);
            } else {
                downloadRegios();
            }
        }

        return v;
    }

    /**
     * Sends a "Regio" / "Click" event with the given label and a value of 0 through the analytics
     * singleton.
     */
    public void fireTrackerEvent(String label) {
        AnalyticsUtils tracker = AnalyticsUtils.getInstance(getActivity().getApplicationContext());
        tracker.trackEvent("Regio", "Click",
                label, 0);
    }

    private void downloadRegios() {
        TWRegioHelper regioHelper = new TWRegioHelper(getActivity());
        regioHelper.setOnRegioHelperListener(new TWRegioHelper.onRegioHelperListener() {
            @Override
            public void onCompleted(List<TWRegio> regioList) {
                // The result arrives asynchronously; if the fragment was detached meanwhile, there
                // is no activity to build the adapter or read preferences with, so the result is
                // dropped.
                if (getActivity() == null) {
                    return;
                }

                //Fill the listview with the regions and check the current one
                TWRegioAdapter adapter = new TWRegioAdapter(getActivity(), true, regioListView);
                adapter.setCurrentRegion(TWPreferencesHelper.getRegioName(getActivity()));
                adapter.setData(regioList);
                regioListView.setAdapter(adapter);
                regioListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                regioListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        // The item is read through the list view, so the position is resolved by
                        // the adapter set above.
                        TWRegio selectedRegio = (TWRegio) regioListView.getItemAtPosition(position);
                        Log.d(TAG, "selectedRegio " + selectedRegio.getName());

                        saveSelectedRegio(selectedRegio);

                        fireTrackerEvent("RegioChange");
                    }
                });

                // Checks each region whose token equals the stored download token, ignoring case;
                // in CHOICE_MODE_SINGLE each setItemChecked call replaces the previous check, so
                // when several regions match, the last match stays checked.
                for (TWRegio regio : regioList) {

                    if (regio.getDownloadToken()
                            .equalsIgnoreCase(TWPreferencesHelper.getDownloadToken(getActivity()))) {

                        int indexOf = regioList.indexOf(regio);
                        regioListView.setItemChecked(indexOf, true);

                    }
                }
            }

            @Override
            public void onApiException(TWApiException e) {
                // A failed download only hides the list; the header text keeps its layout value.
                regioListView.setVisibility(View.GONE);
            }
        });
        regioHelper.downloadRegios();
    }

    /**
     * Saves locally first and then updates the server; the stored region name and download token
     * change only when that update reports completion, and nothing changes on an API exception.
     */
    private void saveSelectedRegio(final TWRegio regio) {

        TWUserValidationHelper helper = new TWUserValidationHelper(getActivity());
        helper.setOnUserValidationHelperListener(new TWUserValidationHelper.onUserValidationHelperListener() {
            @Override
            public void onCompleted() {
                Log.d(TAG, "complete!!");

                // When the app uses the default download token, the region's own token is not
                // stored, so only the region name changes.
                boolean defaultDownloadToken = TWAppManager.getUseDefaultDownloadToken(getActivity());

                if (!defaultDownloadToken) {
                    TWPreferencesHelper.setDownloadToken(getActivity(), regio.getDownloadToken());
                }
                TWPreferencesHelper.setRegioName(getActivity(), regio.getName());

            }

            @Override
            public void onApiException(TWApiException e) {
            }
        });
        //Save regio in shared preferences
        TWPreferencesHelper.saveStringValue(getActivity().getApplicationContext(), regio.getDownloadToken(), "UD_REGIO_NAME");
        //Save regio on the server
        helper.updateUserProfileWithRegio(regio);
    }


}
