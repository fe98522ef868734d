/*
 * Shows a list of regions fetched by TWRegioHelper, preselects the first, and on Continue saves
 * the choice to the user profile and preferences before routing to a home screen picked by the
 * configured home style. Control runs onCreate → downloadRegios → the helper's onCompleted, which
 * fills the list, then the button → saveSelectedRegio → updateUserProfileWithRegio → onCompleted →
 * finishRegio. The list callbacks and the button share mSelectedRegio. For home styles 2 and 4 a
 * content package list is downloaded first while a progress layout hides the list. The lifecycle
 * overrides report to EasyTracker and to the application's transition timer.
 */
package com.ixtazo.twpublishing.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.adapter.TWRegioAdapter;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWContentPackageDownloaderHelper;
import com.ixtazo.twpublishing.api.TWRegioHelper;
import com.ixtazo.twpublishing.api.TWSessionHelper;
import com.ixtazo.twpublishing.api.TWUserValidationHelper;
import com.ixtazo.twpublishing.api.model.TWRegio;
import com.ixtazo.twpublishing.ui.to.DSAMainActivity;
import com.ixtazo.twpublishing.ui.to.SideMenuMainActivity;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.util.List;

public class TWRegioActivity extends Activity {
    private static final String TAG = "TWRegioActivity";

    private ListView regioListView;
    /**
     * Region the Continue button acts on: null until the download callback sets it to the first
     * item, then replaced by each tapped row.
     */
    private TWRegio mSelectedRegio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.regio_layout);

        regioListView = (ListView) findViewById(R.id.regioList);
        // Single choice mode lets setItemChecked(0, true) mark one row, with any later tap
        // replacing that check.
        regioListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // This page view is tracked through AnalyticsUtils only when analyticsV2Available returns
        // false; the EasyTracker calls in onStart and onStop run either way.
        if (!TWAppManager.analyticsV2Available(getApplicationContext())) {
            // Analytics
            AnalyticsUtils.getInstance(getApplicationContext()).trackPageView("Regio");
        }

        // Button Click
        Button btnRegioContinue = (Button) findViewById(R.id.btnRegioContinue);
        btnRegioContinue.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // When the region list has not arrived yet, mSelectedRegio is still null, so a
                // press navigates on without saving anything.
                if (mSelectedRegio != null)
                    saveSelectedRegio(mSelectedRegio);
                else
                    finishRegio();
            }
        });

        // Started last so the list view and the button listener already exist when the helper's
        // callback fills the list.
        downloadRegios();
    }

    private void downloadRegios() {

        TWRegioHelper regioHelper = new TWRegioHelper(this);

        regioHelper.setOnRegioHelperListener(new TWRegioHelper.onRegioHelperListener() {

            @Override
            public void onCompleted(List<TWRegio> regioList) {
                // Adapter init
                TWRegioAdapter regioAdapter = new TWRegioAdapter(TWRegioActivity.this, false, regioListView);

                // Overwrite the current regio
                String regionName = TWPreferencesHelper.getRegioName(TWRegioActivity.this);
                // The name comes from preferences written by saveSelectedRegio on an earlier
                // visit, letting the adapter mark the region chosen before.
                regioAdapter.setCurrentRegion(regionName);

                // Set data
                regioAdapter.setData(regioList);
                regioListView.setAdapter(regioAdapter);

                // Events
                regioListView.setItemsCanFocus(true);
                regioListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The row's object is read back from the list's adapter, so it is the same
                        // TWRegio instance given to setData.
                        TWRegio regio = (TWRegio) regioListView.getItemAtPosition(position);

                        mSelectedRegio = regio;

                        // The button is looked up again here and made visible after a tap.
                        Button btnRegioContinue = (Button) findViewById(R.id.btnRegioContinue);
                        btnRegioContinue.setVisibility(View.VISIBLE);
                    }
                });

                // Select the first area
                regioListView.setItemChecked(0, true);
                // Preselecting position 0 means pressing Continue without tapping a row saves the
                // first region of the downloaded list.
                TWRegio regio = (TWRegio) regioListView.getItemAtPosition(0);
                mSelectedRegio = regio;
            }

            // With an empty handler a failed download leaves the list empty and mSelectedRegio
            // null, so Continue goes straight to finishRegio.
            @Override
            public void onApiException(TWApiException apiException) {

            }

        });

        regioHelper.downloadRegios();
    }

    private void saveSelectedRegio(final TWRegio regio) {
        // The server profile is updated first; preferences are written only in onCompleted, so if
        // the update fails nothing is stored and this screen stays open.
        TWUserValidationHelper helper = new TWUserValidationHelper(this);
        helper.setOnUserValidationHelperListener(new TWUserValidationHelper.onUserValidationHelperListener() {

            @Override
            public void onCompleted() {
                Log.d(TAG, "complete!!");

                // Save Regio
                TWPreferencesHelper.saveStringValue(getApplicationContext(), regio.getDownloadToken(), "UD_REGIO_NAME");

                // When using default download token, do not alter the
                // download token
                if (!TWAppManager.getUseDefaultDownloadToken(TWRegioActivity.this)) {
                    TWPreferencesHelper.setDownloadToken(TWRegioActivity.this, regio.getDownloadToken());
                }

                // This saved name is what downloadRegios reads back as the current region the next
                // time the list is shown.
                TWPreferencesHelper.setRegioName(TWRegioActivity.this, regio.getName());

                // Navigation happens only after all preferences above are written, so the next
                // screen sees the new region and token.
                finishRegio();
            }

            @Override
            public void onApiException(TWApiException apiException) {
            }

        });

        helper.updateUserProfileWithRegio(regio);
    }

    // Opens the home screen matching the configured home style
    private void finishRegio() {
        // The home style is read again for each comparison: 0, 1 and 3 open a screen at once, 2
        // and 4 first download the content package list, and any other value opens nothing and
        // leaves this screen showing.
        if (TWAppManager.getHomeStyle(this) == 0) {
            openMain();
        } else if (TWAppManager.getHomeStyle(this) == 1) {

            // Save all publications
            TWSessionHelper sessionHelper = new TWSessionHelper(this);
            // Publications are inserted into the home set before the newspaper home opens, so that
            // screen starts with them.
            sessionHelper.insertToHomePublications();

            openNewspaperMain();
        } else if (TWAppManager.getHomeStyle(this) == 2 || TWAppManager.getHomeStyle(this) == 4) {
            System.out.println("__DOWNLOAD");
            downloadContentPackageList();
        } else if (TWAppManager.getHomeStyle(this) == 3) {
            openDSAMain();
        }
    }

    private void openNewspaperMain() {
        Intent intent = new Intent(this, TWHomeNewsPaperActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0); // Disable animation
    }

    private void openMain() {
        Intent intent = new Intent(this, TWHomeActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0); // Disable animation
    }

    /**
     * Reached only from the content package callback when the home style is 4.
     */
    private void openNB3Main() {
        Intent intent = new Intent(this, SideMenuMainActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0); // Disable animation
    }

    private void openDSAMain() {
        Intent intent = new Intent(this, DSAMainActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0); // Disable animation
    }

    /**
     * Reached from the content package callback for any other style, which from finishRegio means
     * style 2.
     */
    private void openSplitMain() {
        Intent intent = new Intent(this, TWHomeArchiveSplitActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0); // Disable animation
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Analytics
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Analytics
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public void onResume() {
        // Pairs with startActivityTransitionTimer in onPause; the timer's state lives in
        // TWApplication, so moving between activities stops what the previous pause started.
        super.onResume();
        ((TWApplication) this.getApplication()).stopActivityTransitionTimer();
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.e(TAG, "HOME ON PAUSE");

        ((TWApplication) this.getApplication()).startActivityTransitionTimer();
    }

    private void downloadContentPackageList() {
        Log.e(TAG, "STARTUP - download contentpackage list");

        final RelativeLayout progressRegioLayout = (RelativeLayout) findViewById(R.id.layoutProgressRegio);
        // The progress layout replaces the region list while the package list loads; the error
        // callback swaps them back.
        progressRegioLayout.setVisibility(View.VISIBLE);

        final RelativeLayout regionListLayout = (RelativeLayout) findViewById(R.id.layoutRegioEditions);
        regionListLayout.setVisibility(View.GONE);

        // Without a network connection nothing is requested, so the progress layout stays visible
        // and the list stays hidden.
        if (TWUtils.haveNetworkConnection(this)) {
            TWContentPackageDownloaderHelper contentPackageHelper = new TWContentPackageDownloaderHelper(this);
            contentPackageHelper.setOnContentPackageDownloaderHelperListener(new TWContentPackageDownloaderHelper.onContentPackageDownloaderHelperListener() {

                @Override
                public void onContentPackageListFinished() {
                    Log.e(TAG, "STARTUP - onContentPackageListFinished");

                    // Style is read again here: 4 opens the side menu home and every other value
                    // opens the split archive home.
                    if (TWAppManager.getHomeStyle(TWRegioActivity.this) == 4) {
                        openNB3Main();
                    } else {
                        openSplitMain();
                    }
                }

                @Override
                public void onApiException(TWApiException apiException) {
                    Log.e(TAG, "STARTUP - content package list failed");
                    // Showing the list again lets the user press Continue and retry the whole
                    // finishRegio route.
                    progressRegioLayout.setVisibility(View.GONE);
                    regionListLayout.setVisibility(View.VISIBLE);
                }
            });

            contentPackageHelper.downloadContentPackageList(false);
        }
    }

}
