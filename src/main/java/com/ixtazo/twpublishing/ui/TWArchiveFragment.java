/*
 * Shows every stored content package as a grid and lets the user open, download or delete them. A
 * tap opens a package in the reader, starts a download, or first shows a login dialog. A long
 * press starts a multi-select mode that collects packages for deleteSelectedItems, and
 * DeleteNewspapersTask then removes their files and database rows in the background. Whether a
 * download is running, and for which package id, is read from TWApplication. Download callbacks
 * come through helperListener, which moves cell progress and may open the reader early.
 * mReaderOpened keeps a single tap from launching the reader more than once.
 */
package com.ixtazo.twpublishing.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.adapter.TWArchiveGridAdapter;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.TWDownloadHelper.DownloadMode;
import com.ixtazo.twpublishing.api.TWDownloadInitializerHelper;
import com.ixtazo.twpublishing.api.TWGuaranteedHttpRequest;
import com.ixtazo.twpublishing.dao.Content;
import com.ixtazo.twpublishing.dao.ContentDao;
import com.ixtazo.twpublishing.dao.ContentItem;
import com.ixtazo.twpublishing.dao.ContentItemDao;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackageDao;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.ContentPackagePublicationDao;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.dao.PublicationPageContent;
import com.ixtazo.twpublishing.dao.PublicationPageContentDao;
import com.ixtazo.twpublishing.dao.PublicationPageDao;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.ui.hybrid.TWHybridReaderActivity;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;
import com.ixtazo.twpublishing.view.CheckableCellLayout;
import com.ixtazo.twpublishing.view.TWToast;

import de.greenrobot.dao.query.DeleteQuery;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class TWArchiveFragment extends Fragment {

    /**
     * Log tag for this fragment's messages.
     */
    private static final String TAG = "TWArchiveFragment";
    /**
     * Set in onCreateView, but it only gets a TWArchiveGridAdapter in update(); every cast of
     * getAdapter() below relies on update() having run first.
     */
    private GridView gridview;

    /**
     * Filled by the action-mode listener and taken by DeleteNewspapersTask when it starts.
     */
    ArrayList<ContentPackage> contentPackagesToDelete;

    /**
     * Created and shown in DeleteNewspapersTask.onPreExecute and dismissed in its onPostExecute.
     */
    private ProgressDialog mDeleteDialog;

    private ActionMode mActionMode;

    /**
     * Set by update() only when the home style is 2 and a latest package exists; otherwise it
     * keeps its earlier value, 0 at first. checkContentPackageIsDownloading compares against it.
     */
    private int contentPackageIdToday;

    /**
     * Reset to false at the start of every downloadOrOpenCP and set true once openContentPackage
     * starts the reader, so progress and completion callbacks for the same tap can start it at
     * most once.
     */
    private boolean mReaderOpened;

    /**
     * Sends an analytics event with category "Archive", action "Click", the given label and value
     * 0; it needs the fragment to be attached because it calls getActivity().
     */
    public void fireTrackerEvent(String label) {
        AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackEvent("Archive", "Click", label, 0);
    }

    /**
     * Inflates with a null parent, turns on the options menu and wires the tap and multi-select
     * listeners. No adapter is set here; onActivityCreated and onResume fill the grid through
     * update().
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View view = inflater.inflate(R.layout.home_archive_layout, null);
        setHasOptionsMenu(true);
        gridview = (GridView) view.findViewById(R.id.gridview);
        // A tap toggles a cell's check state in edit mode; otherwise it goes to the same
        // download-or-open path that cells reach through the adapter listener.
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (mActionMode != null) { // means user can edit
                    ((CheckableCellLayout) v).toggle();
                    ((CheckableCellLayout) v).invalidate();
                } else {
                    // The position indexes the adapter's list. In home style 2 the latest package
                    // has been taken out of that list.
                    ContentPackage cp = ((TWArchiveGridAdapter) gridview.getAdapter()).getItem(position);
                    downloadOrOpenCP(cp, position);
                }
            }

        });

        // In multiple-modal mode a long press starts an action mode, and check changes are
        // reported to ModeCheckedListener.
        gridview.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        gridview.setMultiChoiceModeListener(new ModeCheckedListener());
        // Starts with an empty list so the first onItemCheckedStateChanged has something to add
        // to.
        contentPackagesToDelete = new ArrayList<ContentPackage>();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        // Fills the grid once the activity exists. onResume calls update() again, so the grid is
        // built twice on first display.
        update();
    }

    /**
     * Loads all content packages and builds a new adapter on every call, replacing the old one.
     * Download state is then applied again by checkContentPackageIsDownloading, which onResume
     * calls right after.
     */
    public void update() {
        Log.e(TAG, "UPDATE");
        try {
            List<ContentPackage> contentPackages = ContentPackageHelper.getAllContentPackages(getActivity());
            // With home style 2 the latest package is taken out of the grid and its id is kept.
            // List.remove uses equals, so it is dropped only if an element of the list matches it.
            if (TWAppManager.getHomeStyle(getActivity()) == 2) {
                ContentPackage cpToday = ContentPackageHelper.latestContentPackage(getActivity());
                if (cpToday != null) {
                    // The package id is a long and is narrowed to int, the type used for ids
                    // throughout this fragment.
                    contentPackageIdToday = (int) cpToday.getContentPackageID();
                    contentPackages.remove(cpToday);
                }
            }

            TWArchiveGridAdapter adapter = new TWArchiveGridAdapter(getActivity(), contentPackages);
            // Lets controls inside a cell start the same download-or-open path as a tap on the
            // cell.
            adapter.setArchiveAdapterListener(new TWArchiveGridAdapter.onArchiveListener() {
                @Override
                public void downloadOrOpenContentPackage(ContentPackage cp, int position) {
                    downloadOrOpenCP(cp, position);
                }
            });
            gridview.setAdapter(adapter);
            ((TWArchiveGridAdapter) gridview.getAdapter()).notifyDataSetChanged();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * The order matters: update() installs a fresh adapter first, and then the running download's
     * state is applied to that adapter.
     */
    public void onResume() {
        super.onResume();
        update();
        checkContentPackageIsDownloading();
    }

    public void onPause() {
        super.onPause();
    }

    /**
     * The archive menu, with its delete entry, is only added when the home style is not 2.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (TWAppManager.getHomeStyle(getActivity()) != 2) {
            inflater.inflate(R.menu.archive_menu, menu);
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    /**
     * The delete menu entry only shows a hint toast; real deletion goes through the long-press
     * action mode. Home finishes the hosting activity.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemSelected = true;

        if (item.getItemId() == R.id.menu_delete) {
            TWToast deleteInfo = new TWToast(getActivity(), R.string.delete_info);
            deleteInfo.show();
        } else if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
        } else {
            itemSelected = super.onOptionsItemSelected(item);
        }

        return itemSelected;
    }

    /**
     * This method is for checking if a content package is downloading so if thats true
     * we update the publication status from NOT DOWNLOADED to DOWNLOADING
     */
    private void checkContentPackageIsDownloading() {
        Log.e(TAG, "checkContentPackageIsDownloading!!");
        // While a download runs, its cell is marked as downloading, helperListener is attached
        // again to the shared download helper so callbacks reach this fragment, and the cell
        // starts from the helper's current progress. Skipped for the package in
        // contentPackageIdToday when the home style is 2.
        if (((TWApplication) getActivity().getApplicationContext()).isDownloading()) {
            int contentPackageIdDownloading = ((TWApplication) getActivity().getApplicationContext()).getContentPackageIdDownloading();
            // dont update this status for today content package
            if (TWAppManager.getHomeStyle(getActivity()) != 2 || contentPackageIdDownloading != contentPackageIdToday) {
                ((TWArchiveGridAdapter) gridview.getAdapter()).downloadContentPackageStart(contentPackageIdDownloading);
                TWDownloadHelper helper = TWDownloadHelper.getInstance(getActivity().getApplicationContext());
                helper.setOnDownloadHelperListener(helperListener);
                ((TWArchiveGridAdapter) gridview.getAdapter()).setCurrentProgress(helper.getCurrentDownloadProgress());
            }
        } else {
            // With no download running, the last stored id is marked finished so its cell does not
            // keep showing progress. Only this branch checks the grid and adapter for null.
            int contentPackageId = ((TWApplication) getActivity().getApplicationContext()).getContentPackageIdDownloading();
            if (gridview != null && gridview.getAdapter() != null) {
                ((TWArchiveGridAdapter) gridview.getAdapter()).downloadFinishedForContentpackageId(contentPackageId);
            }
        }
    }

    /**
     * Deleting is refused while any download runs; otherwise the task takes the current
     * contentPackagesToDelete.
     */
    private void deleteSelectedItems() {
        TWApplication application = (TWApplication) getActivity().getApplicationContext();
        if (application.isDownloading()) {
            Toast.makeText(getActivity(), R.string.delete_while_downloading, Toast.LENGTH_LONG).show();
            // show toast that you cant delete while downloading
        } else {
            // delete items
            new DeleteNewspapersTask().execute((Void) null);
        }
    }

    /**
     * Keeps contentPackagesToDelete in step with the checked cells while the action mode is open
     * and starts the deletion from its menu.
     */
    public class ModeCheckedListener implements AbsListView.MultiChoiceModeListener {
        /**
         * The field is replaced rather than cleared. A task already started keeps the list it
         * captured in onPreExecute and still deletes those items.
         */
        public void onDestroyActionMode(ActionMode mode) {
            contentPackagesToDelete = new ArrayList<ContentPackage>();
        }

        /**
         * Returning true lets the action mode start with the context delete menu and its title and
         * subtitle.
         */
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.context_archive_menu, menu);
            mode.setTitle(R.string.archive_delete_title);
            mode.setSubtitle(R.string.archive_delete_subtitle);
            return true;
        }

        /**
         * Returning false tells the framework the menu was not changed.
         */
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        /**
         * Only the delete entry is handled. Any other item returns false, and the mode stays open.
         */
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean itemClicked = false;
            if (item.getItemId() == R.id.menu_delete) {
                fireTrackerEvent("Remove");
                // AsyncTask.execute runs onPreExecute at once on this thread, so the task captures
                // the list before mode.finish() below resets the field in onDestroyActionMode.
                deleteSelectedItems();
                mode.finish();
                itemClicked = true;
            }
            return itemClicked;
        }

        public void onItemCheckedStateChanged(ActionMode mode,
                                              int position, long id, boolean checked) {
            // The subtitle string is used as a format pattern with the checked count; with three
            // cells checked it is formatted with 3. The count includes a cell that the check below
            // keeps out of the list.
            int selectCount = gridview.getCheckedItemCount();
            mode.setSubtitle(String.format(getResources().getString(R.string.archive_delete_subtitle), selectCount));
            if (contentPackagesToDelete == null) {
                contentPackagesToDelete = new ArrayList<ContentPackage>();
            }
            // The package is skipped only when a download is running and it is the downloading
            // package. Example: while package 7 downloads, checking cell 7 changes the count but
            // adds nothing, and unchecking it removes nothing.
            ContentPackage cp = ((TWArchiveGridAdapter) gridview.getAdapter()).getItem(position);
            // dont add the currently downloading cp to the delete list
            if (cp.getContentPackageID() != ((TWApplication) getActivity().getApplicationContext()).getContentPackageIdDownloading() ||
                    !(((TWApplication) getActivity().getApplicationContext()).isDownloading())) {
                if (checked) {
                    contentPackagesToDelete.add(cp);
                } else {
                    // Removal uses equals, so an unchecked package is dropped only if it matches
                    // an entry that was added.
                    contentPackagesToDelete.remove(cp);
                }
            }
        }
    }

    /**
     * The checks run in this order: the package now downloading, if partly downloaded, opens at
     * once; a fully downloaded package opens; any other running download gives a toast; no network
     * gives a toast; a package that may be downloaded is prepared; otherwise a login dialog is
     * shown.
     */
    public void downloadOrOpenCP(final ContentPackage cp, int position) {
        // Each tap gets one chance to launch the reader, whether now or later from a download
        // callback.
        mReaderOpened = false;
        int contentPackageId = ((TWApplication) getActivity().getApplicationContext()).getContentPackageIdDownloading();
        boolean isDownloading = ((TWApplication) getActivity().getApplicationContext()).isDownloading();
        boolean partiallyDownloaded = TWDownloadHelper.getInstance(getActivity().getApplicationContext()).partiallyDownloaded();
        if (isDownloading && cp.getContentPackageID() == contentPackageId && partiallyDownloaded) { //clicked on current downloading contentpackage
            // go to open contentpackage
            openContentPackage(cp, false);
        } else if (cp.getContentPackageDownloaded() != null && cp.getContentPackageDownloaded()) { // contentPackage downloaded?
            // getContentPackageDownloaded returns a Boolean that can be null, and the null check
            // comes before unboxing.
            openContentPackage(cp, false);
        } else if (isDownloading) {//don't allow downloading two content packages at once
            // Only one package may download at a time, as tracked by the application flag.
            TWToast downloadOnlyOne = new TWToast(getActivity(), R.string.downloading_only1);
            downloadOnlyOne.show();
        } else {
            if (!TWUtils.haveNetworkConnection(getActivity())) {
                TWToast noInternet = new TWToast(getActivity(), R.string.no_internet);
                noInternet.show();
            } else if (TWDownloadHelper.isAbleToDownloadContentPackage(cp, getActivity())) {
                // isAbleToDownloadContentPackage decides whether a download can start without the
                // login dialog.
                prepareDownloadForContentpackage(cp);
            } else {
                // The login or paywall dialog gets the package id under the key
                // "contentPackageId". Its callbacks decide how the download starts.
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

                final TWLoginDialogFragment overlayFragment = new TWLoginDialogFragment();
                // A final copy for the anonymous listener below.
                final ContentPackage contentPackage = cp;

                Bundle args = new Bundle();
                args.putLong("contentPackageId", cp.getContentPackageID());
                overlayFragment.setArguments(args);

                overlayFragment.setOnLoginDialogListener(new TWLoginDialogFragment.OnLoginDialogListener() {
                    @Override
                    public void onPayWallClosed() {

                    }

                    // After a purchase the application is marked busy with this package id, and
                    // the download starts directly. This skips the network and busy checks and the
                    // initializer that the login path goes through.
                    @Override
                    public void onInAppPurchaseSuccess() {
                        Log.e(TAG, "in app purchase succes!!");
                        if (overlayFragment != null) overlayFragment.dismiss();
                        ((TWApplication) getActivity().getApplicationContext()).setDownloading(true);

                        ((TWApplication) getActivity().getApplicationContext()).setContentPackageIdDownloading((int) contentPackage.getContentPackageID());
                        startDownloadForContentPackage(contentPackage);
                    }

                    @Override
                    public void onLoginSuccess() {
                        // After login the full preparation path runs, which checks network and
                        // busy state again before the initializer.
                        if (overlayFragment != null) overlayFragment.dismiss();
                        prepareDownloadForContentpackage(contentPackage);
                    }

                    @Override
                    public void onApiException(TWApiException error) {

                    }
                });


                // Shown with the tag "login", and a "Login" analytics event is sent.
                overlayFragment.show(transaction, "login");
                fireTrackerEvent("Login");
            }
        }
    }


    /**
     * Tries the publication for the preferred mode, then for the other mode. If neither can be
     * viewed, the package is marked not downloaded. forceOpenPDF lets a PDF publication open
     * before it counts as viewable; the early-open progress callback passes true.
     */
    private void openContentPackage(ContentPackage cp, boolean forceOpenPDF) {
        int contentPackageID = (int) cp.getContentPackageID();
        // The preferred reader mode picks which publication is looked up first and is passed to
        // the reader.
        DownloadMode preferedMode = TWPreferencesHelper.getPreferedReaderVersion(getActivity());
        ContentPackagePublication publication = ContentPackageHelper.mainPublicationForContentPackage(contentPackageID, preferedMode, getActivity());

        // Opens the publication when it exists and either it is PDF and opening is forced, or the
        // helper reports it as viewable.
        if ((publication != null && preferedMode == DownloadMode.DownloadModePDF && forceOpenPDF) ||
                publication != null &&
                        // when the user chooses the app version, at the end of the download we want to show that version
                        ContentPackageHelper.isPublicationViewable(publication, getActivity())) {
            if (preferedMode == DownloadMode.DownloadModePDF) {
                fireTrackerEvent("Open-PDF");
            } else {
                fireTrackerEvent("Open-TO");
            }

            // The analytics event above fires every time, but the open report and the reader
            // launch happen only once per tap.
            if (!mReaderOpened) {
                TWGuaranteedHttpRequest request = new TWGuaranteedHttpRequest(getActivity());
                request.reportOpenNewspaper(preferedMode, contentPackageID);
                // The mode is passed to the reader as its enum ordinal, so the reader has to read
                // it back with the same DownloadMode order.
                openReaderActivity(contentPackageID, preferedMode.ordinal());
                mReaderOpened = true;
            }
        } else {
            // there isn't any version of the current contentPackage downloaded or it's not allowed to open the current version
            // open any available edition
            // first get prefered mode
            // then see whatever is available
            DownloadMode altPreferedMode;
            // The fallback swaps the mode: PDF falls back to TabletOptimized, and any other mode
            // falls back to PDF.
            if (preferedMode == DownloadMode.DownloadModePDF) {
                altPreferedMode = DownloadMode.DownloadModeTabletOptimized;
            } else {
                altPreferedMode = DownloadMode.DownloadModePDF;
            }

            ContentPackagePublication altPublication = ContentPackageHelper.mainPublicationForContentPackage(contentPackageID, altPreferedMode, getActivity());
            // The fallback is used only if it is viewable; it is never forced.
            if (altPublication != null && ContentPackageHelper.isPublicationViewable(altPublication, getActivity())) {
                // The toast names the version that was missing. A preferred PDF with a tablet
                // fallback shows paper_version_not_available.
                if (preferedMode == DownloadMode.DownloadModePDF) {
                    TWToast paperVersionNotAvailable = new TWToast(getActivity(), R.string.paper_version_not_available);
                    paperVersionNotAvailable.show();
                } else {
                    TWToast tabletVersionNotAvailable = new TWToast(getActivity(), R.string.tablet_version_not_available);
                    tabletVersionNotAvailable.show();
                }

                if (altPreferedMode == DownloadMode.DownloadModePDF) {
                    fireTrackerEvent("Open-PDF");
                } else {
                    fireTrackerEvent("Open-TO");
                }

                if (!mReaderOpened) {
                    TWGuaranteedHttpRequest request = new TWGuaranteedHttpRequest(getActivity());
                    request.reportOpenNewspaper(altPreferedMode, contentPackageID);
                    openReaderActivity(contentPackageID, altPreferedMode.ordinal());
                    mReaderOpened = true;
                }

            } else {
                // this contentPackage is corrupted, mark it as not downloaded
                Log.e("ArchiveFragment", "No PDF nor TabletOptimized publication available, marking as not downloaded!");
                // Only the package's downloaded flag is cleared and saved, so the next tap goes
                // down the download path. Files and publication rows are left as they are.
                cp.setContentPackageDownloaded(false);
                TWApplication application = (TWApplication) getActivity().getApplicationContext();
                ContentPackageDao contentPackageDao = application.daoSession.getContentPackageDao();
                contentPackageDao.update(cp);
            }
        }
    }


    /**
     * opens the TWHybridReaderActivity
     *
     * @param contentPackageId
     * @param opeMode
     */
    protected void openReaderActivity(int contentPackageId, int opeMode) {
        // Starts the hybrid reader with the package id and the mode ordinal as intent extras.
        Intent intent = new Intent(getActivity(), TWHybridReaderActivity.class);
        intent.putExtra(TWHybridReaderActivity.CONTENTPACKAGE_ID, contentPackageId);
        intent.putExtra(TWHybridReaderActivity.OPEN_MODE, opeMode);
        startActivity(intent);
    }

    /**
     * Checks the network and the busy state again, because this is also reached from the login
     * callback. It then sends an analytics event for the preferred mode and runs the initializer
     * before the real download.
     */
    private void prepareDownloadForContentpackage(final ContentPackage contentPackage) {
        if (!TWUtils.haveNetworkConnection(getActivity())) {
            TWToast noInternet = new TWToast(getActivity(), R.string.no_internet);
            noInternet.show();
        } else if (((TWApplication) getActivity().getApplicationContext()).isDownloading()) {
            TWToast downloadOnly = new TWToast(getActivity(), R.string.downloading_only1);
            downloadOnly.show();
        } else {
            DownloadMode downloadMode = TWPreferencesHelper.getPreferedReaderVersion(getActivity());
            if (downloadMode == DownloadMode.DownloadModePDF) {
                fireTrackerEvent("Download-PDF");
            } else {
                fireTrackerEvent("Download-TO");
            }
            TWDownloadInitializerHelper initializerHelper = new TWDownloadInitializerHelper(getActivity(), (int) contentPackage.getContentPackageID());
            // The listener is set before prepareDownload is called, so the initializer's result is
            // not missed.
            initializerHelper.setOnDownloadInitializerListener(new TWDownloadInitializerHelper.onDownloadInitializerHelperListener() {
                @Override
                public void onInitizalierDidSucceed() {
                    // When the initializer succeeds, the download itself starts.
                    startDownloadForContentPackage(contentPackage);
                }

                @Override
                public void onApiException(TWApiException e) {
                    // The fragment may already be detached when this arrives. The cell reset uses
                    // the id stored in the application, not the captured contentPackage.
                    if (getActivity() != null) {
                        int contentPackageId = ((TWApplication) getActivity().getApplicationContext()).getContentPackageIdDownloading();
                        ((TWArchiveGridAdapter) gridview.getAdapter()).downloadFinishedForContentpackageId(contentPackageId);
                        // The API exception's message is shown, or a generic download-failed text
                        // when none is given.
                        if (e != null) {
                            TWToast toast = new TWToast(getActivity(), e.getMessage());
                            toast.show();
                        } else {
                            TWToast toast = new TWToast(getActivity(), R.string.download_failed);
                            toast.show();
                        }
                    }
                }
            });
            ((TWArchiveGridAdapter) gridview.getAdapter()).downloadContentPackageStart((int) contentPackage.getContentPackageID());
            // The cell is marked as downloading first, so progress is visible while the
            // initializer runs.
            initializerHelper.prepareDownload();
        }
    }

    /**
     * Does nothing if the package is null or the fragment is detached. Otherwise it marks the
     * cell, points the shared helper at helperListener and starts the download.
     */
    private void startDownloadForContentPackage(ContentPackage contentPackage) {
        if (contentPackage != null && getActivity() != null) {
            ((TWArchiveGridAdapter) gridview.getAdapter()).downloadContentPackageStart((int) contentPackage.getContentPackageID());
            TWDownloadHelper helper = TWDownloadHelper.getInstance(getActivity().getApplicationContext());
            helper.setOnDownloadHelperListener(helperListener);
            helper.startDownload(contentPackage);
        }
    }

    /**
     * The listener is built with this fragment and reaches the grid through getParent(). Every
     * callback except the progress update checks getActivity() before touching the fragment's
     * context.
     */
    private final TWDownloadHelper.onDownloadHelperListener<TWArchiveFragment> helperListener = new TWDownloadHelper.onDownloadHelperListener<TWArchiveFragment>(this) {
        @Override
        public void onDownloadProgress(float progress, int total) {
            //if archive is displayed, show download in content package
            ((TWArchiveGridAdapter) getParent().gridview.getAdapter()).updateProgress((int) progress, total);
            // Early open works only in PDF mode. Once progress is above 20 and the first pages are
            // on disk, the package opens with forceOpenPDF. Example: at 21 with pages ready the
            // reader starts; at 30 mReaderOpened is true and nothing happens.
            if (getActivity() != null) {
                DownloadMode mode = TWPreferencesHelper.getPreferedReaderVersion(getActivity());
                if (progress > 20 && !mReaderOpened && mode == DownloadMode.DownloadModePDF) {
                    int contentPackageId = ((TWApplication) getActivity().getApplicationContext()).getContentPackageIdDownloading();

                    if (ContentPackageHelper.firstPagesAreDownloadedForContentPackageId(contentPackageId, getActivity())) {
                        TWToast toast = new TWToast(getActivity(), R.string.progress_open_newspaper);
                        toast.show();
                        openContentPackage(ContentPackageHelper.contentPackageForContentPackageId(contentPackageId, getActivity()), true);
                    }
                }
            }
        }

        @Override
        public void onDownloadFailed(TWApiException exception) {
            // A failure with a null exception is ignored, and the cell is then not reset.
            if (exception != null && getActivity() != null) {
                TWToast toast = new TWToast(getActivity(), exception.getMessage());
                toast.show();
                int contentPackageId = ((TWApplication) getActivity().getApplicationContext()).getContentPackageIdDownloading();
                ((TWArchiveGridAdapter) getParent().gridview.getAdapter()).downloadFinishedForContentpackageId(contentPackageId);
            }
        }

        @Override
        public void onDownloadCompleted() {
            // General completion only resets the cell and does not open the reader.
            if (getActivity() != null) {
                int contentPackageId = ((TWApplication) getActivity().getApplicationContext()).getContentPackageIdDownloading();
                ((TWArchiveGridAdapter) getParent().gridview.getAdapter()).downloadFinishedForContentpackageId(contentPackageId);
            }
        }

        @Override
        public void onToDownloadComplete() {
            // When the tablet-optimized download finishes, the cell is reset and the package is
            // opened in its normal, not forced, mode.
            if (getActivity() != null) {
                int contentPackageId = ((TWApplication) getActivity().getApplicationContext()).getContentPackageIdDownloading();
                ((TWArchiveGridAdapter) getParent().gridview.getAdapter()).downloadFinishedForContentpackageId(contentPackageId);
                openContentPackage(ContentPackageHelper.contentPackageForContentPackageId(contentPackageId, getActivity()), false);
            }

        }

        @Override
        public void onPdfDownloadComplete() {
            // When the PDF finishes and the reader was already opened early, openContentPackage
            // still sends its analytics event but does not start the reader again.
            if (getActivity() != null) {
                int contentPackageId = ((TWApplication) getActivity().getApplicationContext()).getContentPackageIdDownloading();
                ((TWArchiveGridAdapter) getParent().gridview.getAdapter()).downloadFinishedForContentpackageId(contentPackageId);
                openContentPackage(ContentPackageHelper.contentPackageForContentPackageId(contentPackageId, getActivity()), false);
            }
        }
    };

    /**
     * Deletes the captured packages' files and their publication and content rows in the
     * background. Each package row is kept and marked not downloaded.
     */
    private class DeleteNewspapersTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Holds a TWApiException caught in the background so onPostExecute can show its message.
         */
        TWApiException mException;
        Activity mActivity;
        ArrayList<ContentPackage> mContentPackages;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The activity and the list reference are captured on the UI thread before the action
            // mode resets contentPackagesToDelete.
            mActivity = getActivity();
            mContentPackages = contentPackagesToDelete;
            mDeleteDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.deleting_newspaper), true);
            mDeleteDialog.show();
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            try {
                for (final ContentPackage contentPackage : mContentPackages) {
                    // The night-edition flag is read again for each package and selects which
                    // unzip paths are removed.
                    boolean isNightEdition = TWAppManager.isNightEdition(mActivity);
                    File filePath = ContentPackageHelper.unzipFilePathForContentPackageID((int) contentPackage.getContentPackageID(), mActivity, isNightEdition);
                    File fileUnzip = ContentPackageHelper.unzipHTMLFilePathForContentPackageID((int) contentPackage.getContentPackageID(), mActivity, isNightEdition);
                    File fileAdvertise = ContentPackageHelper.advertiseFilePathForContentPackageID((int) contentPackage.getContentPackageID(), mActivity);
                    // A package with a null publications list skips straight to the removal of its
                    // package-level files.
                    if (contentPackage.getPublications() != null) {
                        for (final ContentPackagePublication publication : contentPackage.getPublications()) {
                            File publicationFilePath = PublicationHelper.publicationFilePathForPublicationID((int) publication.getPublicationID(), mActivity);
                            // Each publication's files are removed before its database rows.
                            TWUtils.deleteRecursive(publicationFilePath);

                            final TWApplication application = (TWApplication) mActivity.getApplicationContext();
                            // delete the publication's database records in a single transaction
                            Runnable r = new Runnable() {
                                @Override
                                public void run() {
                                    DeleteQuery<PublicationPage> publicationPageDeleteQuery = application
                                            .daoSession.getPublicationPageDao()
                                            .queryBuilder()
                                            .where(PublicationPageDao.Properties.PublicationID.eq(publication.getPublicationID()))
                                            .buildDelete();
                                    publicationPageDeleteQuery.executeDeleteWithoutDetachingEntities();

                                    DeleteQuery<PublicationPageContent> publicationPageContentDeleteQuery = application
                                            .daoSession.getPublicationPageContentDao()
                                            .queryBuilder()
                                            .where(PublicationPageContentDao.Properties.PublicationID.eq(publication.getPublicationID()))
                                            .buildDelete();
                                    publicationPageContentDeleteQuery.executeDeleteWithoutDetachingEntities();

                                    // The contents are listed before they are deleted, because
                                    // their ids are needed to delete the content items that refer
                                    // to them.
                                    List<Content> contentArray = application
                                            .daoSession.getContentDao()
                                            .queryBuilder()
                                            .where(ContentDao.Properties.PublicationID.eq(publication.getPublicationID()))
                                            .list();

                                    for (Content c : contentArray) {
                                        DeleteQuery<ContentItem> contentItemQuery = application
                                                .daoSession.getContentItemDao()
                                                .queryBuilder()
                                                .where(ContentItemDao.Properties.ContentID.eq(c.getContentID()))
                                                .buildDelete();
                                        contentItemQuery.executeDeleteWithoutDetachingEntities();
                                    }

                                    DeleteQuery<Content> contentDeleteQuery = application
                                            .daoSession.getContentDao()
                                            .queryBuilder()
                                            .where(ContentDao.Properties.PublicationID.eq(publication.getPublicationID()))
                                            .buildDelete();
                                    contentDeleteQuery.executeDeleteWithoutDetachingEntities();

                                    ContentPackagePublicationDao contentPackagePublicationDao = application
                                            .daoSession.getContentPackagePublicationDao();
                                    // The publication row is updated to not downloaded here, and
                                    // the package-wide delete below removes it afterwards.
                                    publication.setDownloaded(false);
                                    contentPackagePublicationDao.update(publication);

                                    // executeDeleteWithoutDetachingEntities leaves deleted
                                    // entities in the session cache, so the session is cleared and
                                    // later loads read fresh rows.
                                    application.daoSession.clear();
                                }
                            };

                            application.daoSession.runInTx(r);
                        }
                    }


                    // Package-level unzip and ad directories are removed after all of its
                    // publications.
                    TWUtils.deleteRecursive(filePath);
                    TWUtils.deleteRecursive(fileUnzip);
                    TWUtils.deleteRecursive(fileAdvertise);

                    TWApplication application = (TWApplication) mActivity.getApplicationContext();

                    // All publication links of the package are deleted by package id, outside the
                    // per-publication transactions.
                    DeleteQuery<ContentPackagePublication> contentPackagePublicationDeleteQuery = application
                            .daoSession.getContentPackagePublicationDao()
                            .queryBuilder()
                            .where(ContentPackagePublicationDao.Properties.ContentPackageID.eq(contentPackage.getContentPackageID()))
                            .buildDelete();
                    contentPackagePublicationDeleteQuery.executeDeleteWithoutDetachingEntities();


                    // The package row itself remains, so it stays in the grid as not downloaded.
                    contentPackage.setContentPackageDownloaded(false);


                    ContentPackageDao contentPackageDao = application.daoSession.getContentPackageDao();
                    contentPackageDao.update(contentPackage);
                }
            } catch (TWApiException e) {
                // A TWApiException stops the loop, and packages already handled stay deleted.
                mException = e;
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean results) {
            super.onPostExecute(results);
            // Dismisses the dialog, starts a fresh selection list and refreshes the current
            // adapter without reloading it from the database.
            mDeleteDialog.dismiss();
            contentPackagesToDelete = new ArrayList<ContentPackage>();
            ((TWArchiveGridAdapter) gridview.getAdapter()).notifyDataSetChanged();
            // An error message appears only when a TWApiException was caught in the background.
            if (mException != null) {
                TWToast toast = new TWToast(getActivity(), mException.getMessage());
                toast.show();
            }
        }

    }
}
