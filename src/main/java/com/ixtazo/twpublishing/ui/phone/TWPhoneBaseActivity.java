/*
 * Chooses, for the newest content package, between a download screen and a PDF reader, and moves
 * the reader between the main publication and its supplements through an action-bar dropdown.
 * showReplicaReaderOrDownloadFragment hands the package to
 * showDownloadedOrDownloadFragmentForContentPackage, which fills the page lists via
 * initPagesForContentPackage before it creates the reader. setupCategoriesDropdown builds the
 * dropdown entries. User picks go through onNavigationItemSelected to categoryClickedWithText,
 * openSuppplementPublication or startDownloadOptionalPublication. The current publication and both
 * page lists are static, so every instance in the process shares them. initPagesForContentPackage
 * must run before supplement navigation, because those paths read mContentPackage and mPublication
 * without a null check.
 */
package com.ixtazo.twpublishing.ui.phone;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.actionbarsherlock.app.ActionBar;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.adapter.TWSectionAdapter;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.TWGuaranteedHttpRequest;
import com.ixtazo.twpublishing.api.model.TWSection;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.ContentPackagePublicationDao;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.helper.PublicationPageHelper;
import com.ixtazo.twpublishing.ui.hybrid.TWPdfReaderFragment;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.view.TWToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Applies a view switching logic.
 * <p/>
 * Displays the {@link com.ixtazo.twpublishing.ui.phone.TWHomeDownloadFragment} if no ContentPackage is downloaded.<br/>
 * If a ContentPackage is downloaded displays the {@link com.ixtazo.twpublishing.ui.hybrid.TWPdfReaderFragment}.
 */
public class TWPhoneBaseActivity extends SlidingFragmentActivity implements ActionBar.OnNavigationListener, TWHomeDownloadFragment.OnDownloadFragmentListener, TWArchiveListFragment.OnArchiveListListener {
    private static final String TAG = "TWPhoneBaseActivity";

    /**
     * UI
     */
    /**
     * Displays the PDF file.
     */
    private TWPdfReaderFragment pdfFragment;

    /**
     * The progress dialog displayed while the supplement is downloading.
     */
    private ProgressDialog mDownloadOptionalDialog;

    /**
     * UI variables
     */
    /**
     * Loaded Content package.
     */
    private ContentPackage mContentPackage;

    /**
     * OUr pages are sorted by position in {@link #mCurrentPublicationPagesList}.
     * If we have supplements, we store the main publication page information in {@link #mMainPublicationPagesList}.
     * This way we are able to display the correct page categories.
     */
    private static List<PublicationPage> mMainPublicationPagesList;

    /**
     * The published pages
     */
    private static List<PublicationPage> mCurrentPublicationPagesList;

    /**
     * @return The currently displayed publication
     */
    public ContentPackagePublication getPublication() {
        // Reads the static field, so the value is shared by all instances and outlives a recreated
        // activity within the same process.
        return mPublication;
    }

    /**
     * The currently displayed {@link com.ixtazo.twpublishing.dao.ContentPackagePublication}.
     */
    private static ContentPackagePublication mPublication;

    /**
     * The currently displayed categories
     */
    private List<TWSection> sectionsList;

    /**
     * Custom {@link android.widget.Adapter} for category menu
     */
    private TWSectionAdapter adapter;

    /**
     * Indicates whether we currently display a supplement.
     */
    private boolean mSupplementOpen;
    /**
     * Set by selectCategory just before it changes the dropdown selection in code, so that
     * onNavigationItemSelected skips the one callback this produces instead of treating it as a
     * user pick.
     */
    private boolean mSpinnerCategorySelected;

    /**
     * The package last handed to showDownloadedOrDownloadFragmentForContentPackage;
     * showReplicaReaderOrDownloadFragment compares it by object reference, not by package ID.
     */
    public ContentPackage mLatestContentPackage;
    /**
     * When true, the next showReplicaReaderOrDownloadFragment call logs if nothing new was found
     * and then resets the flag to false.
     */
    public boolean mReturnedFromBackground;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // pdfFragment is null until this instance has created a reader; after that it keeps the
        // last reader created.
        super.onConfigurationChanged(newConfig);
        // update pdfFragment
        if (pdfFragment != null) {
            pdfFragment.updateForRotation();
        }
    }

    /**
     * Displays the {@link com.ixtazo.twpublishing.ui.phone.TWHomeDownloadFragment} if no ContentPackage is downloaded.<br/>
     * If a ContentPackage is downloaded displays the {@link com.ixtazo.twpublishing.ui.hybrid.TWPdfReaderFragment}.
     */
    public void showReplicaReaderOrDownloadFragment(boolean openNewestIfNew) {
        // Does nothing when there is no latest package. Otherwise it opens the package when it is
        // a different object from mLatestContentPackage or when openNewestIfNew is set. Example:
        // on the first call mLatestContentPackage is null, so any package is shown; a second call
        // with the same object and openNewestIfNew false leaves the screen as it is.
        ContentPackage contentPackage;
        try {
            contentPackage = ContentPackageHelper.latestContentPackage(this);
            if (contentPackage != null) {
                if (mReturnedFromBackground) {
                    if ((contentPackage != mLatestContentPackage) || openNewestIfNew) {
                        showDownloadedOrDownloadFragmentForContentPackage(contentPackage);
                    } else {
                        Log.e(TAG, "NO NEW CONTENTPACKAGE");
                    }
                    // Cleared after a single check, so only the first call after the flag is set
                    // takes this branch.
                    mReturnedFromBackground = false;
                } else {
                    if ((contentPackage != mLatestContentPackage) || openNewestIfNew) {
                        showDownloadedOrDownloadFragmentForContentPackage(contentPackage);
                    }
                }

            }
        } catch (Exception e) {
            // Any exception from the lookup or the fragment switch stops here and is not rethrown
            // to the caller.
            new TWApiException(e.getMessage());
        }
    }

    private void showDownloadedOrDownloadFragmentForContentPackage(ContentPackage contentPackage) {
        // Stored before branching, so later calls compare against this package even when only the
        // download screen was shown.
        mLatestContentPackage = contentPackage;

        boolean isDownloadingCurrentContentPackage = false;
        // The package counts as in progress only when the application reports a running download
        // whose package ID matches this one.
        if (((TWApplication)getApplicationContext()).isDownloading()) {
            if (((TWApplication) getApplicationContext()).getContentPackageIdDownloading() == contentPackage.getContentPackageID()) {
                isDownloadingCurrentContentPackage = true;
            }
        }
        // The download screen is used only when the package is neither downloaded nor being
        // downloaded, so a package whose download is running opens straight in the reader.
        if (!contentPackage.getContentPackageDownloaded() && !isDownloadingCurrentContentPackage) {

            // commitAllowingStateLoss lets the switch happen even after the activity state has
            // been saved; such a transaction is not restored if the activity is later recreated.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new TWHomeDownloadFragment()).commitAllowingStateLoss();
        } else {
            AnalyticsUtils.getInstance(TWPhoneBaseActivity.this).trackPageView("PhoneReplica");
            // Must come before the reader is created, so mPublication and the page lists are ready
            // when the reader asks for them.
            initPagesForContentPackage(contentPackage);
            pdfFragment = new TWPdfReaderFragment();
            Bundle args = new Bundle();
            // The package ID is narrowed to int for the bundle; every path in this class that
            // opens the reader uses the same "contentpackage" key.
            args.putInt("contentpackage", (int) contentPackage.getContentPackageID());
            pdfFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, pdfFragment).commitAllowingStateLoss();
        }
    }
    /**
     * Listener entry point. It reattaches a logging listener if a download is running, reports the
     * opening with the preferred reader mode, then puts a fresh reader in the container. It does
     * not load page lists itself; openReplicaReaderForContentPackage does that before calling it.
     */
    @Override
    public void openPdfFragment(int contentPackageID) {
        /**
         * Check whether download is running
         */
        checkDownloading();
        /**
         * Track user action
         */
        TWDownloadHelper.DownloadMode downloadMode = TWPreferencesHelper.getPreferedReaderVersion(this);
        TWGuaranteedHttpRequest httpRequest = new TWGuaranteedHttpRequest(this);
        httpRequest.reportOpenNewspaper(downloadMode, contentPackageID);


        /**
         * Open pdfFragment by replacing {@link TWHomeDownloadFragment}.
         */
        pdfFragment = TWPdfReaderFragment.newInstance();
        Bundle args = new Bundle();
        args.putInt("contentpackage", contentPackageID);
        pdfFragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, pdfFragment).commitAllowingStateLoss();
    }

    /**
     * Checks whether we are still downloading and if we are, sets a {@link com.ixtazo.twpublishing.api.TWDownloadHelper.onDownloadHelperListener<TWPhoneBaseActivity>}
     * that logs the download progress and failures.
     */
    private void checkDownloading() {
        // Registers a listener only while the application reports a running download. The listener
        // only logs progress and failures, and its completion callbacks are empty.
        final TWDownloadHelper downloadHelper = TWDownloadHelper.getInstance(getApplicationContext());

        boolean isDownloading = ((TWApplication) getApplicationContext()).isDownloading();

        if (isDownloading) {
            /**
             * Register a {@link com.ixtazo.twpublishing.api.TWDownloadHelper.onDownloadHelperListener<TWPhoneBaseActivity>} that logs the download state.
             */
            downloadHelper.setOnDownloadHelperListener(new TWDownloadHelper.onDownloadHelperListener<TWPhoneBaseActivity>(this) {

                @Override
                public void onPdfDownloadComplete() {

                }

                @Override
                public void onDownloadProgress(float downloadProgress, int downloadSize) {
                    Log.d(TAG, "CHECK DOWNLOADINg - onDownloadProgress " + downloadProgress);
                }

                @Override
                public void onDownloadFailed(TWApiException twApiException) {

                    // The failure callback may receive null, in which case nothing is logged.
                    if (twApiException != null) {
                        Log.d(TAG, "download failed: " + twApiException.getMessage());
                    }
                }

                @Override
                public void onDownloadCompleted() {

                }

                @Override
                public void onToDownloadComplete() {

                }
            });
        }
    }

    /**
     * Null until initPagesForContentPackage has found a publication.
     */
    public List<PublicationPage> getPublicationPagesList() {
        return mCurrentPublicationPagesList;
    }

    @Override
    public void initPagesForContentPackage(ContentPackage contentPackage) {
        // mPublication is reset to the main publication only when no supplement is open, so an
        // open supplement stays the current publication across reloads.
        this.mContentPackage = contentPackage;
        if (!mSupplementOpen) {
            mPublication = ContentPackageHelper.mainPublicationForContentPackage((int) mContentPackage.getContentPackageID(), TWDownloadHelper.DownloadMode.DownloadModePDF, this);
        }
        // The main publication is always looked up, so mMainPublicationPagesList holds
        // main-publication pages even while a supplement is shown; categoryClickedWithText
        // searches that list.
        ContentPackagePublication mainPublication = ContentPackageHelper.mainPublicationForContentPackage((int) mContentPackage.getContentPackageID(), TWDownloadHelper.DownloadMode.DownloadModePDF, this);

        // If no publication is found, both page lists keep their earlier contents.
        if (mPublication != null) {
            mCurrentPublicationPagesList = ContentPackageHelper.publicationPagesForPublicationId(mPublication.getPublicationID(), this);
            mMainPublicationPagesList = ContentPackageHelper.publicationPagesForPublicationId(mainPublication.getPublicationID(), this);
        }
    }

    /**
     * Reloads only the current page list from mPublication; the main-publication list is left
     * alone.
     */
    private void updatePublicationPagesList() {
        if (mPublication != null) {
            mCurrentPublicationPagesList = ContentPackageHelper.publicationPagesForPublicationId(mPublication.getPublicationID(), this);
            Log.e(TAG, "NAVI update pages list - " + mCurrentPublicationPagesList.size());

        }
    }

    /**
     * Returns 0 when no publication is loaded. openSuppplementPublication treats position 1 as the
     * main publication.
     */
    public int getPublicationPosition() {
        if (mPublication != null) {
            return mPublication.getPublicationPosition();
        }
        return 0;
    }

    public void showNextSupplement() {
        // Dereferences mContentPackage and mPublication, so initPagesForContentPackage must have
        // run. The next publication opens at its first page.
        ContentPackagePublication nextPublication = PublicationHelper.nextPublication(mContentPackage.getContentPackageID(), mPublication.getPublicationPosition(), this);
        if (nextPublication != null) {
            openSuppplementPublication(nextPublication, 0);
        }
    }

    public boolean nextPublicationAvailable() {
        // Returns false until a content package has been loaded.
        if (mContentPackage != null) {
            ContentPackagePublication nextPublication = PublicationHelper.nextPublication(mContentPackage.getContentPackageID(), mPublication.getPublicationPosition(), this);
            if (nextPublication != null) {
                return true;
            }
        }
        return false;
    }

    public void showPreviousSupplement() {
        ContentPackagePublication previousPublication = PublicationHelper.previousPublication(mContentPackage.getContentPackageID(), mPublication.getPublicationPosition(), this);
        if (previousPublication != null) {
            // Opens the previous publication at its last page, which makes backward paging
            // continuous. Example: 8 pages gives index 7.
            openSuppplementPublication(previousPublication, previousPublication.getNumberOfPages()-1);
        }
    }

    private void openSuppplementPublication(ContentPackagePublication publication, int position) {
        Log.e(TAG, "OPEN SUPPLEMENT " + publication.getPublicationName() + " position " + publication.getPublicationPosition());
        // Position 1 marks the main publication; any other position means a supplement.
        if (publication.getPublicationPosition() == 1) {
            mSupplementOpen = false;
        } else {
            mSupplementOpen = true;
        }
        // Assigned before updatePublicationPagesList, which reads it, and after mSupplementOpen is
        // set, which updateBottomAndHeaderPosition branches on.
        mPublication = publication;

        updatePublicationPagesList();
        // navigate to supplement menu
        openPdfFragment(position, true);
        // Runs after the new reader is in place, so the dropdown shows the section of the page
        // that is now open.
        updateBottomAndHeaderPosition(position);
    }

    public void updateBottomAndHeaderPosition(int positionPage) {
        // update position
        if (!mSupplementOpen) {
            // Positions outside the current page list are ignored. Example: with 20 pages,
            // position 20 changes nothing. In the main publication the page's raw category is
            // mapped to its display name before it is selected.
            if ((mCurrentPublicationPagesList != null) && (positionPage < mCurrentPublicationPagesList.size())) {
                String pageCategory = mCurrentPublicationPagesList.get(positionPage).getPageCategory();
                pageCategory = PublicationPageHelper.mapPageCategory(this, pageCategory, mContentPackage);
                selectCategory(pageCategory);
            }
        } else {
            // A supplement is selected by its publication name, which matches the supplement
            // entries that setupCategoriesDropdown appends by the same name.
            selectCategory(mPublication.getPublicationName());
        }
    }

    /**
     * Does nothing until setupCategoriesDropdown has built sectionsList. Names match
     * case-insensitively, and the skip flag is set only when the index really changes, because an
     * unchanged selection produces no callback to skip.
     */
    private void selectCategory(String category) {
        Log.e(TAG, "navi select category "  + category);
        if (sectionsList != null) {
            for (TWSection menuItem : sectionsList) {
                if (menuItem.getName().equalsIgnoreCase(category)) {
                    int newIndex = sectionsList.indexOf(menuItem);
                    if (getSupportActionBar().getSelectedNavigationIndex() != newIndex) {
                        mSpinnerCategorySelected = true;
                        getSupportActionBar().setSelectedNavigationItem(sectionsList.indexOf(menuItem));
                    }
                }
            }
        }
    }

    /**
     * Used while the list is being built to drop duplicate display names; sectionsList must
     * already be non-null.
     */
    private boolean listContainsCategory(String category) {
        for (TWSection menuItem : sectionsList) {

            if (menuItem.getName().equalsIgnoreCase(category)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Initializes the drop down menu with the available page categories and supplements
     * of the currently loaded {@link com.ixtazo.twpublishing.dao.ContentPackage}.
     */
    public void setupCategoriesDropdown() {
        // Needs mContentPackage, so it works only after initPagesForContentPackage. It rebuilds
        // the list, the adapter and the action-bar navigation on every call, and does nothing when
        // no main publication exists.
        if (mContentPackage != null) {
            int contentPackageID = (int) mContentPackage.getContentPackageID();
            ContentPackage downloadedContentPackage = ContentPackageHelper.contentPackageForContentPackageId(contentPackageID, this);
            ContentPackagePublication mainPublication = ContentPackageHelper.mainPublicationForContentPackage(contentPackageID, TWDownloadHelper.DownloadMode.DownloadModePDF, this);
            if (mainPublication != null) {
                TWApplication application = ((TWApplication) getApplicationContext());

                // get one page per category, ordered by the lowest page number of each category
                List<PublicationPage> pagesList = application.daoSession.getPublicationPageDao().query("PUBLICATION_ID=? AND PAGE_CATEGORY != 'Ad'", new String[]{String.valueOf(mainPublication.getPublicationID())}, "PAGE_CATEGORY", null, "MIN(PAGE_NUMBER)");

                // get all unique category names and the first page number
                sectionsList = new ArrayList<TWSection>();
                for (PublicationPage page : pagesList) {
                    String category = page.getPageCategory();
                    // Each raw category is mapped to its display name before the duplicate check.
                    // Two raw categories with the same display name therefore give one entry, kept
                    // at the place of the one with the lower first page.
                    category = PublicationPageHelper.mapPageCategory(this, category, downloadedContentPackage);
                    TWSection listItem = new TWSection(category, true, false);
                    if (!listContainsCategory(category)) {
                        sectionsList.add(listItem);
                    }
                }

                /**
                 * check for available supplements
                 */
                List<ContentPackagePublication> indexingPublications = PublicationHelper.getAllPdfSupplementsForContentPackageId(contentPackageID, this);
                // Supplements come after all page categories and are not checked for duplicates
                // against them, so their indexes follow the category entries.
                for (ContentPackagePublication publication : indexingPublications) {
                    TWSection section = new TWSection(publication.getPublicationName(), publication.getDownloaded(), true);
                    sectionsList.add(section);
                }

                adapter = new TWSectionAdapter(this);
                adapter.setData(sectionsList);

                // add the spinner to the action bar
                ActionBar actionBar = getSupportActionBar();
                actionBar.setDisplayShowTitleEnabled(false);
                // List navigation swaps the title for the dropdown, which is why the title is
                // hidden.
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

                // This activity receives the selection callbacks, handled in
                // onNavigationItemSelected.
                actionBar.setListNavigationCallbacks(adapter, this);

            }
        }
    }

    /**
     * Invoked when a dropdown menu item is clicked.
     *
     * @param itemPosition - the position of the clicked section in the dropdown menu.
     * @param itemId       - the id of the clicked item.
     */
    @Override
    public boolean onNavigationItemSelected(final int itemPosition, long itemId) {

        Log.d(TAG, "onNavigationItemSelected " + itemPosition + " mSpinnerCategorySelected " + mSpinnerCategorySelected);
        // Consumes one callback caused by selectCategory, then clears the flag so the next real
        // user pick is handled.
        if (mSpinnerCategorySelected) {
            mSpinnerCategorySelected = false;
            return false;
        }

        TWSection section = adapter.getItem(itemPosition);
        Log.d(TAG, "NAVI SELECTED " + section.getName() + " suppl " + section.isSupplement() + " downloaded " + section.isDownloaded());
        if (section.isSupplement()) {
            TWApplication application = ((TWApplication) getApplicationContext());
            // The supplement is found by its display name within the current package; limit(1)
            // keeps unique() to at most one row.
            ContentPackagePublication publication = application.daoSession.getContentPackagePublicationDao().queryBuilder().where(ContentPackagePublicationDao.Properties.PublicationName.eq(section.getName()), ContentPackagePublicationDao.Properties.ContentPackageID.eq(mContentPackage.getContentPackageID())).limit(1).unique();
            // A supplement not yet downloaded is downloaded first and opened from the download
            // completion callback; a downloaded one opens at page 0. If no row is found, nothing
            // happens.
            if ((publication != null) && !publication.getDownloaded()) {
                startDownloadOptionalPublication(publication);
            } else if (publication != null) {
                openSuppplementPublication(publication, 0);
            }

        } else {
            categoryClickedWithText(section.getName());
        }
        // Returns false on every path, including the skipped callback.
        return false;
    }

    /**
     * Moves to the first page with the category passed as parameter.
     *
     * @param categoryText - The page category to which we should move
     */
    public void categoryClickedWithText(String categoryText) {
        Log.d(TAG, " category clicked " + categoryText);
        // -1 means no page matched and leads to the toast below.
        int pagePositionForCategory = -1;

        // store and come back from supplement!!!
        for (PublicationPage page : mMainPublicationPagesList) {
            String pageCategory = page.getPageCategory();
            if (PublicationPageHelper.mapPageCategory(this, pageCategory, mContentPackage).equalsIgnoreCase(categoryText)) {
                pagePositionForCategory = mMainPublicationPagesList.indexOf(page);
                break;
            }
        }

        Log.d(TAG, "pagePositionForCategory " + pagePositionForCategory + " mSupplementOpen " + mSupplementOpen + " pdfFragment " + pdfFragment);
        if (pagePositionForCategory != -1) {
            // Nothing moves while no reader has been created.
            if (pdfFragment != null) {
                if (!mSupplementOpen) {
                    pdfFragment.moveToPage(pagePositionForCategory);
                } else {
                    // Cleared before reopening the main publication; openSuppplementPublication
                    // then sets it again from the publication position, which is 1 for the main
                    // publication.
                    mSupplementOpen = false;
                    ContentPackagePublication mainPublication = ContentPackageHelper.mainPublicationForContentPackage((int) mContentPackage.getContentPackageID(), TWDownloadHelper.DownloadMode.DownloadModePDF, this);
                    openSuppplementPublication(mainPublication, pagePositionForCategory);
                }
            }
        } else {
            new TWToast(this, R.string.no_page_for_category).show();
        }
    }

    /**
     * Replaces the content of the fragment container with a {@link com.ixtazo.twpublishing.ui.hybrid.TWPdfReaderFragment}
     *
     * @param position - The position to which we should move. Passed to the {@link com.ixtazo.twpublishing.ui.hybrid.TWPdfReaderFragment} as argument
     */
    private void openPdfFragment(int position, boolean isSupplement) {
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            pdfFragment = TWPdfReaderFragment.newInstance();

            Bundle args = new Bundle();
            args.putInt("open_position", position);
            args.putBoolean("is_supplement", isSupplement);
            args.putInt("contentpackage", (int) mContentPackage.getContentPackageID());
            pdfFragment.setArguments(args);

            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, pdfFragment).commitAllowingStateLoss();
            // Runs the pending replace immediately, so the new reader is in place before this
            // method returns and the caller updates the dropdown.
            getSupportFragmentManager().executePendingTransactions();
        } catch (IllegalStateException e) {
            new TWApiException(e.getMessage());
        }

    }

    /**
     * Refuses with a toast while any download is running, because only one download runs at a
     * time. Otherwise it registers the progress listener, shows a blocking progress dialog, then
     * starts the download. The dialog exists before the start because the progress and failure
     * callbacks use it.
     */
    private void startDownloadOptionalPublication(final ContentPackagePublication publication) {
        /**
         * Register listener
         */
        final TWDownloadHelper downloadHelper = TWDownloadHelper.getInstance(getApplicationContext());
        if (((TWApplication) getApplicationContext()).isDownloading()) {
            new TWToast(this, R.string.downloading_only1).show();
        } else {
            downloadHelper.setOnDownloadHelperListener(new TWDownloadHelper.onDownloadHelperListener<TWPhoneBaseActivity>(this) {

                @Override
                public void onPdfDownloadComplete() {

                }

                @Override
                public void onDownloadProgress(float downloadProgress, int downloadSize) {
                    // Progress is truncated to int, so 42.7 becomes 42; the maximum is reset from
                    // the size reported with each update.
                    mDownloadOptionalDialog.setProgress((int) downloadProgress);
                    mDownloadOptionalDialog.setMax(downloadSize);
                }

                @Override
                public void onDownloadFailed(TWApiException twApiException) {
                    if (twApiException != null) {
                        Log.w(TAG, "download failed: " + twApiException.getMessage());
                        new TWToast(getParent(), twApiException.getMessage()).show();
                    }
                    // The dialog is dismissed on any failure, whether or not an exception was
                    // passed in.
                    mDownloadOptionalDialog.dismiss();
                }

                @Override
                public void onDownloadCompleted() {
                    // A failing dismiss is caught, so the finish toast and the opening of the
                    // supplement still happen.
                    try {
                        mDownloadOptionalDialog.dismiss();
                    } catch (Exception e) {
                        new TWApiException(e.getMessage());
                    }
                    new TWToast(getParent(), R.string.download_finished).show();
                    // The downloaded supplement opens at its first page and the dropdown follows
                    // it.
                    openSuppplementPublication(publication, 0);

                }

                @Override
                public void onToDownloadComplete() {
                }
            });
            /**
             * Show download progress.
             */
            mDownloadOptionalDialog = new ProgressDialog(this);
            mDownloadOptionalDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mDownloadOptionalDialog.setMessage("Downloading " + publication.getPublicationName());
            // The user cannot dismiss the dialog; only the failure or completion callback closes
            // it.
            mDownloadOptionalDialog.setCancelable(false);
            mDownloadOptionalDialog.show();
            /**
             * Start the download
             */
            downloadHelper.startDownloadPublication(publication);
        }
    }

    @Override
    public void openReplicaReaderForContentPackage(ContentPackage mContentPackage) {
        initPagesForContentPackage(mContentPackage);
        openPdfFragment((int) mContentPackage.getContentPackageID());
    }
}
