/*
 * Shows the newest stored content package as a cover image with a download or open button, and
 * keeps that view current as the session, the selected region and archiving change. onCreate wires
 * the cover and button, shows the latest stored package, runs an archive pass that reloads the
 * view when it reports completion, and can fill an action bar region dropdown. onResume reopens
 * the session when the last one is over an hour old, reattaches the shared download listener when
 * the shown package is the one downloading, and reloads the package list when the stored download
 * token no longer matches the one this screen used. currentContentPackage and currentDownloadToken
 * are the state these paths share, and a successful list download ends in
 * updateWithLatestContentPackage, which replaces the package and redraws the button.
 */
package com.ixtazo.twpublishing.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.adapter.TWRegioDropdownAdapter;
import com.ixtazo.twpublishing.api.TWApiClient;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWContentPackageDownloaderHelper;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.TWRegioHelper;
import com.ixtazo.twpublishing.api.TWSessionHelper;
import com.ixtazo.twpublishing.api.TWUserValidationHelper;
import com.ixtazo.twpublishing.api.model.TWRegio;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ArchiveHelper;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.ui.preferences.TWPreferencesActivity;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Implements OnNavigationListener so that picks in the region dropdown arrive in
 * onNavigationItemSelected.
 */
public class TWHomeArchiveSplitActivity extends TWHomeBaseActivity implements ActionBar.OnNavigationListener {

    private static final String TAG = "TWHomeArchiveSplitActivity";

    /**
     * Null until ContentPackageHelper finds a stored package; while it is null, updateButtonText
     * hides the download button, so the button's click handler only runs once a package exists.
     */
    private ContentPackage currentContentPackage;
    private ImageView imgNewspaper;
    private List<TWRegio> mRegioList;
    private ProgressDialog mDeleteDialog;
    /**
     * Token that the shown package list was loaded for; each resume compares it with the stored
     * token to notice a region change made elsewhere, such as in the preferences screen.
     */
    private String currentDownloadToken;
    /**
     * Keeps a background refresh and the hourly check in onResume from starting two session
     * requests at once; both listener callbacks clear it again.
     */
    private boolean mIsRefreshingSession;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_archive_split_layout);

        // Captured at creation so the first onResume has a baseline to compare the stored token
        // against.
        currentDownloadToken = TWPreferencesHelper.getDownloadToken(this);

        imgNewspaper = (ImageView)findViewById(R.id.imgNewspaper);
        imgNewspaper.setLongClickable(true);
        imgNewspaper.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Deletion is only offered for a package that is already downloaded; returning
                // true consumes the long press in every case, so no click follows it.
                if(currentContentPackage != null && currentContentPackage.getContentPackageDownloaded())
                    showDialogDeleteContentpackageToday();
                return true;
            }
        });

        imgNewspaper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(currentContentPackage != null)
                    downloadOrOpenContentPackage(currentContentPackage);
            }
        });

        initViews();
        // Shows whatever is already stored straight away; the archive listener below calls this
        // again once the archive pass finishes.
        updateWithLatestContentPackage();

        ArchiveHelper helper = new ArchiveHelper(this);
        helper.setOnArchiveHelperListener(new ArchiveHelper.onArchiveHelperListener() {
            @Override
            public void onArchived() {
                updateWithLatestContentPackage();
            }
        });
        helper.archiveContentPackages();

        // Download the splash advertisement in the background when online.
        if(TWUtils.haveNetworkConnection(getApplicationContext()))
            downloadSplashAdvertise();

        restoreSubscriptions();
    }

    @Override
    public void refreshFromBackground() {

        Log.i(TAG, "activities REFRESH BACKGROUND!!");

        // Only opens a new session when a network is available; a failed check leaves the current
        // view untouched.
        if (TWUtils.haveNetworkConnection(this))
            openNewSession();
    }

    private void openNewSession() {

        Log.e(TAG,"open session IS BUSY "+mIsRefreshingSession);

        // When a request is already running the call is dropped rather than queued.
        if(!mIsRefreshingSession) {
            mIsRefreshingSession = true;
            TWSessionHelper sessionHelper = new TWSessionHelper(this);
            sessionHelper.setOnSessionHelperListener(new TWSessionHelper.onSessionHelperListener() {
                @Override
                public void onOpenNewSessionFinished() {
                    mIsRefreshingSession = false;
                    // The package list is fetched only after the new session exists, so the list
                    // request uses the fresh session.
                    downloadContentPackageList();
                }

                @Override
                public void onApiException(TWApiException exception) {
                    mIsRefreshingSession = false;
                    Log.e(TAG,"STARTUP FAILED "+exception);
                }
            });
            sessionHelper.openNewSession();
        }
    }

    private void showDialogDeleteContentpackageToday() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.delete_newspaper_alert_title).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                mDeleteDialog = ProgressDialog.show(TWHomeArchiveSplitActivity.this, "", getResources().getString(R.string.deleting_newspaper), true);
                mDeleteDialog.show();
                ArchiveHelper archiveHelper = new ArchiveHelper(TWHomeArchiveSplitActivity.this);
                archiveHelper.setOnArchiveHelperListener(new ArchiveHelper.onArchiveHelperListener() {
                    @Override
                    public void onArchived() {
                        // Once the package is archived, the progress dialog closes and the button
                        // is redrawn from the package's downloaded flag, normally turning "open"
                        // back into "download".
                        mDeleteDialog.dismiss();
                        updateButtonText();
                        resetDownloadProgressStatus();
                    }
                });
                archiveHelper.archiveContentPackage(currentContentPackage);
            }
        }).setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.show();
    }

    private void checkIfNeedToDownloadContentPackages() {

        if (TWUtils.haveNetworkConnection(this)) {

            // The comparison ignores case, so a stored "abc" against a current "ABC" causes no
            // reload, while "abc" against "xyz" does.
            boolean isRegioChanged = !currentDownloadToken.equalsIgnoreCase(TWPreferencesHelper.getDownloadToken(this));

            if (TWUtils.haveNetworkConnection(this) && (isRegioChanged)) {

                if (isRegioChanged)
                    updateWithNewDownloadToken();
            }
        }
    }

    private void updateWithNewDownloadToken() {

        // The new token is stored before the list request starts, so further resumes do not
        // trigger the same reload again.
        currentDownloadToken = TWPreferencesHelper.getDownloadToken(this);

        downloadContentPackageList();
        if(TWAppManager.isRegioDropdownHomeAvailable(this)) {
            updateCurrentRegion();
        }
    }

    private void downloadContentPackageList() {

        Log.e(TAG,"downloadContentPackageList");

        if(TWUtils.haveNetworkConnection(this)) {
            // Hides the newspaper layout behind the progress layout until the list call ends; on
            // an API error only the layout is restored and the previously shown package stays.
            showNewspaperLayout(false);
            TWContentPackageDownloaderHelper contentPackageHelper = new TWContentPackageDownloaderHelper(this);
            contentPackageHelper.setOnContentPackageDownloaderHelperListener(new TWContentPackageDownloaderHelper.onContentPackageDownloaderHelperListener() {
                @Override
                public void onContentPackageListFinished() {
                    updateWithLatestContentPackage();

                    // The archive fragment in the homeFragmentTo container is refreshed too when
                    // it is present, so both panes show the new list.
                    TWArchiveFragment archiveFragment = (TWArchiveFragment) getSupportFragmentManager()
                            .findFragmentById(R.id.homeFragmentTo);
                    if (archiveFragment != null)
                        archiveFragment.update();
                }

                @Override
                public void onApiException(TWApiException exception) {
                    showNewspaperLayout(true);
                }
            });
            contentPackageHelper.downloadContentPackageList(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        checkIfNeedToRefreshSession();

        checkAppUpdate();

        updateButtonText();

        // When the app-wide download belongs to the shown package, the shared TWDownloadHelper
        // listener is pointed back at this screen so progress resumes arriving here.
        if(((TWApplication) getApplicationContext()).isDownloading() && currentContentPackage != null) {
            if(((TWApplication) getApplicationContext()).getContentPackageIdDownloading() == currentContentPackage.getContentPackageID()) {
                TWDownloadHelper helper = TWDownloadHelper.getInstance(getApplicationContext());
                helper.setOnDownloadHelperListener(downloadListener);
            }
        }

        // Hides the progress bar and shows the button; if a download is running, the next
        // updateProgress call shows the bar again.
        resetDownloadProgressStatus();

        checkIfNeedToDownloadContentPackages();
    }

    private void checkIfNeedToRefreshSession() {

        Date lateUpdateTime = TWPreferencesHelper.getLastSessionUpdateDate(this);
        Date dateNow = new Date();
        // Example: last session update at 10:00 and now 11:30 gives 90 minutes, over 60, so a
        // session is opened; toMinutes truncates, so 60 minutes 59 seconds counts as 60 and does
        // not refresh.
        long timeDiff = dateNow.getTime() - lateUpdateTime.getTime();
        long diffMinutes = TimeUnit.MILLISECONDS.toMinutes(timeDiff);

        Log.e(TAG,"CHECK SESSION diffMinutes "+diffMinutes);

        if (diffMinutes > 60) {
            if (TWUtils.haveNetworkConnection(this))
                openNewSession();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.home_split_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Only the settings branch reports the item as handled.
        if (item.getItemId() == R.id.menu_settings) {
            Intent preferencesIntent = new Intent(TWHomeArchiveSplitActivity.this, TWPreferencesActivity.class);
            startActivity(preferencesIntent);
            handled = true;
        } else if(item.getItemId() == R.id.menu_help) {
            Intent i = new Intent(this, TWHelpDialogActivity.class);
            startActivity(i);
            // Passing zero for both animations opens the help screen without a transition.
            overridePendingTransition(0, 0);
        }

        return handled;
    }

    public void updateWithLatestContentPackage()
    {
        Log.e(TAG,"updateWithLatestContentPackage");
        ContentPackage contentPackage = ContentPackageHelper.latestContentPackage(this);
        Log.d(TAG,"contentPackage "+contentPackage);
        // When nothing is stored, the previous package and cover stay as they were.
        if(contentPackage != null) {
            currentContentPackage = contentPackage;
            showNewspaperLayout(true);
            ((TextView)findViewById(R.id.txtNewspaperToday)).setText(
                    ContentPackageHelper.getFormattedPubicationDate(this, currentContentPackage.getContentPackagePublicationDate(),false));

            AQuery aq = new AQuery(this);
            int thumbnailPage = currentContentPackage.getThumbnailPublicationPageID();
            int sessionId = TWPreferencesHelper.getIntvalue(this, "UD_SESSION_ID");
            int userId = TWPreferencesHelper.getIntvalue(this, "UD_USER_ID");

            // Fallback used when the package info lookup throws NameNotFoundException.
            String appVersion = "1.0";
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                appVersion = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // Example: page 17, version 2.3, session 5 and user 9 give the API base URL followed
            // by "preview/398/570/17/2.3/5/9".
            String imageDownloadUrl = TWApiClient.getApiUrl(this)
                    +"preview/398/570/"+thumbnailPage
                    +"/"+appVersion+"/"+sessionId+"/"+userId;

            // AQuery shows the coverProgress view while loading and caches the image in memory and
            // on file.
            aq.id(R.id.imgNewspaper).progress(R.id.coverProgress).image(imageDownloadUrl, true, true, 0, 0);
        }
        // Runs even when no package was found, which leaves the button hidden in that case.
        resetDownloadProgressStatus();
    }

    /**
     * The two layouts are mutually exclusive: exactly one of them is visible after each call.
     */
    private void showNewspaperLayout(boolean show) {
        ((RelativeLayout)findViewById(R.id.layoutHomeSplit)).setVisibility(show ? View.VISIBLE : View.GONE);
        ((RelativeLayout)findViewById(R.id.layoutHomeSplitProgress)).setVisibility(!show ? View.VISIBLE : View.GONE);
    }

    private void initViews() {
        Button btnDownload = (Button)findViewById(R.id.btnDownload);

        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadOrOpenContentPackage(currentContentPackage);
            }
        });

        // The region dropdown is only built when the app manager enables it for the home screen.
        if(TWAppManager.isRegioDropdownHomeAvailable(this)) {
            setupRegioListDropdown();
        }
    }

    private void setupRegioListDropdown() {
        downloadRegios();
    }

    private void downloadRegios() {
        TWRegioHelper regioHelper = new TWRegioHelper(this);
        regioHelper.setOnRegioHelperListener(new TWRegioHelper.onRegioHelperListener() {
            @Override
            public void onCompleted(List<TWRegio> regioList) {
                Log.e(TAG,"downloaded regio list "+regioList.size());
                setupRegioAdapter(regioList);
            }
            @Override
            public void onApiException(TWApiException exception) {}
        });
        regioHelper.downloadRegios();
    }

    private void setupRegioAdapter(List<TWRegio> regioList) {
        if(regioList != null) {
            mRegioList = regioList;
            TWRegioDropdownAdapter regioAdapter = new TWRegioDropdownAdapter(this, true);
            regioAdapter.setData(regioList);

            ActionBar actionBar = getActionBar();
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            // The adapter rows follow the order of mRegioList, so onNavigationItemSelected can use
            // the position directly as a list index.
            actionBar.setListNavigationCallbacks(regioAdapter, this);
            updateCurrentRegion();
        }
    }

    /**
     * Selects the dropdown entry whose token matches the stored token, ignoring case; with no
     * match the selection is left unchanged. Example: entries with tokens "n1" and "n2" and a
     * stored "N2" select position 1.
     */
    private void updateCurrentRegion() {
        if(mRegioList == null)
            return;
        for(TWRegio regio : mRegioList) {
            if(regio.getDownloadToken().equalsIgnoreCase(TWPreferencesHelper.getDownloadToken(this))) {
                int index = mRegioList.indexOf(regio);
                // Any onNavigationItemSelected call this causes finds the token already stored and
                // returns without reloading.
                getActionBar().setSelectedNavigationItem(index);
            }
        }
    }

    /**
     * Setting progress to 1 makes the bar show a started download before the first page arrives,
     * and the button is hidden meanwhile.
     */
    @Override
    public void updateForStartDownload() {
        ((ProgressBar) findViewById(R.id.progressDownload)).setVisibility(View.VISIBLE);
        ((ProgressBar) findViewById(R.id.progressDownload)).setProgress(1);
        ((Button) findViewById(R.id.btnDownload)).setVisibility(View.GONE);
    }

    /**
     * Progress is counted in pages, with the max set to the page count; the float is truncated, so
     * 12.7 shows as 12.
     */
    @Override
    public void updateProgress(float progress, int numberOfPages) {
        ((ProgressBar) findViewById(R.id.progressDownload)).setVisibility(View.VISIBLE);
        ((ProgressBar) findViewById(R.id.progressDownload)).setProgress((int) progress);
        ((ProgressBar) findViewById(R.id.progressDownload)).setMax(numberOfPages);
        ((Button) findViewById(R.id.btnDownload)).setVisibility(View.GONE);
    }

    private void updateButtonText() {

        if(currentContentPackage != null) {

            if(currentContentPackage.getContentPackageDownloaded()) {

                ((Button) findViewById(R.id.btnDownload)).setText(R.string.open);

                // setBackground exists from Jelly Bean on; older releases use
                // setBackgroundDrawable for the same drawable.
                if(TWUtils.hasJellyBean()) {
                    ((Button) findViewById(R.id.btnDownload))
                            .setBackground(getResources().getDrawable(R.drawable.button_open_archive));
                } else {

                    ((Button) findViewById(R.id.btnDownload))
                            .setBackgroundDrawable(getResources().getDrawable(R.drawable.button_open_archive));
                }

            } else {
                ((Button) findViewById(R.id.btnDownload)).setText(R.string.download);

                if(TWUtils.hasJellyBean()) {
                    ((Button) findViewById(R.id.btnDownload))
                            .setBackground(getResources().getDrawable(R.drawable.button_download_archive));
                } else {
                    ((Button) findViewById(R.id.btnDownload))
                            .setBackgroundDrawable(getResources().getDrawable(R.drawable.button_download_archive));
                }
            }

        } else {
            ((Button) findViewById(R.id.btnDownload)).setVisibility(View.GONE);
        }
    }

    /**
     * Also called after archiving and package reloads, so the button state always follows
     * currentContentPackage.
     */
    @Override
    public void resetDownloadProgressStatus() {
        ((ProgressBar) findViewById(R.id.progressDownload)).setVisibility(View.GONE);
        ((Button) findViewById(R.id.btnDownload)).setVisibility(View.VISIBLE);
        updateButtonText();
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {

        Log.d(TAG,"onNavigationItemSelected "+itemPosition);
        TWRegio region = mRegioList.get(itemPosition);

        // Only acts when the picked region differs from the stored one: it stores the token and
        // name, reports the region to the user profile and reloads the package list; it always
        // returns false.
        if(!region.getDownloadToken().equalsIgnoreCase(TWPreferencesHelper.getDownloadToken(this))) {
            TWPreferencesHelper.setDownloadToken(this, region.getDownloadToken());
            TWPreferencesHelper.setRegioName(this, region.getName());
            saveSelectedRegio(region);
            updateWithNewDownloadToken();
        }

        return false;
    }

    /**
     * Sends the region to the user profile without waiting for the result; success is only logged
     * and errors are ignored, so the local token change stands either way.
     */
    private void saveSelectedRegio(TWRegio regio) {
        TWUserValidationHelper helper = new TWUserValidationHelper(this);
        helper.setOnUserValidationHelperListener(new TWUserValidationHelper.onUserValidationHelperListener() {
            @Override
            public void onCompleted() {
                Log.d(TAG,"complete!!");
            }

            @Override
            public void onApiException(TWApiException exception) {

            }
        });
        helper.updateUserProfileWithRegio(regio);
    }
}
