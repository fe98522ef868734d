/*
 * Shows one content package either in a tablet-optimized HTML reader or in a PDF replica reader,
 * by swapping a single fragment tagged HTML_FRAGMENT_TAG inside R.id.html_layout. onCreate picks
 * the mode from the intent's open mode, and initPages loads the current publication and its page
 * list into static fields. The header and bottom bar fragments are then rebuilt from that list
 * through updateForReaderMode and evaluateSwitchButton. Supplements are publications whose
 * position is not 1; they open from a dialog, a separate activity or the PDF fragment, and are
 * downloaded first behind a progress dialog when needed. The flags mShowingTabletOptimized and
 * mSupplementOpen must be set before initPages runs, because it reads them to choose which
 * publication to load.
 */
package com.ixtazo.twpublishing.ui.hybrid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.adapter.TWSupplementsAdapter;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.TWDownloadHelper.DownloadMode;
import com.ixtazo.twpublishing.api.model.TWContentItem;
import com.ixtazo.twpublishing.dao.ContentItem;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackageDao;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.ContentPackagePublicationDao;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.helper.PublicationPageHelper;
import com.ixtazo.twpublishing.ui.TWHomeActivity;
import com.ixtazo.twpublishing.ui.TWHomeArchiveSplitActivity;
import com.ixtazo.twpublishing.ui.TWHomeNewsPaperActivity;
import com.ixtazo.twpublishing.ui.TWImageViewerActivity;
import com.ixtazo.twpublishing.ui.TWLiveNewsActivity;
import com.ixtazo.twpublishing.ui.TWWebviewActivity;
import com.ixtazo.twpublishing.ui.flanderstoday.FTReplicaBottomBarFragment;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;
import com.ixtazo.twpublishing.view.TWToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the callback target of the article overlay and the replica bottom bar, through
 * articlePopupClosed, showEnrichmentForContentId, switchPageMode and onBottomPageClicked.
 */
public class TWHybridReaderActivity extends SherlockFragmentActivity implements TWArticleOverlayFragment.ArticleDialogListener, FTReplicaBottomBarFragment.OnReplicaBottomListener {

	private final static String TAG = "TWHybridReaderActivity";
	/**
	 * Intent extra keys read in onCreate: the content package id and publication id as ints, and
	 * the open mode as an int passed to DownloadMode.fromInteger.
	 */
	public static String CONTENTPACKAGE_ID = "contentpackage";
	public static String PUBLICATION_ID = "publicationId";
	public static String OPEN_MODE = "openmode";
	/**
	 * Action of the broadcast sent by updatePublicationAsRead after a publication is marked read.
	 */
	public static String UPDATE_SUPPLEMENTS_BADGE = "update_supplenments_badge";
	/**
	 * These two fields are static, so every instance shares them and they outlive activity
	 * recreation. On restore, onCreate reloads them in initPages for the saved mode.
	 */
	private static List<PublicationPage> mCurrentPublicationPagesList;
	private static ContentPackagePublication mPublication;
	/**
	 * Tag of the one reader fragment, HTML or PDF, in R.id.html_layout; every lookup checks its
	 * class with instanceof before using it.
	 */
	private final static String HTML_FRAGMENT_TAG = "HTML_FRAGMENT_TAG";
	private final static String SHOWING_TABLET = "showingTablet";
	private final static String SUPPLEMENT_OPEN = "supplementOpen";
	/**
	 * Holds the publication id as a long, written only when mPublication is non-null.
	 */
	private final static String SUPPLEMENT_PUBLICATION = "supplementPublication";
	//Data objects
	private ContentPackage mContentPackage;
	/**
	 * The slim progress bar may be missing from the layout, so every use checks it for null.
	 */
	private ProgressBar mProgressBar;
	/**
	 * Non-null only while an optional download runs; onResume skips checkDownloading while it is
	 * set, and the download listener clears it when it ends.
	 */
	private ProgressDialog mDownloadOptionalDialog;
	/**
	 * Last page position passed to updateBottomAndHeaderPosition; updateForReaderMode reselects it
	 * after rebuilding the bars.
	 */
	private int mLastPosition;
	/**
	 * True for the HTML tablet-optimized reader, false for the PDF replica reader.
	 */
	private boolean mShowingTabletOptimized;
	/**
	 * True when the PDF reader shows a publication whose position is not 1; initPages then keeps
	 * mPublication instead of loading the main PDF publication.
	 */
	private boolean mSupplementOpen;
	
	/**
	 * Sends an analytics event with category "Open-Menu", action "Click", the given label and
	 * value 0.
	 */
	public void fireTrackerEvent(String label) {
        AnalyticsUtils.getInstance(getApplicationContext()).trackEvent("Open-Menu", "Click", label,0);
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.to_reader_layout);
		AnalyticsUtils.getInstance(getApplicationContext()).trackPageView("TOReplicaReader");
		mProgressBar = (ProgressBar)findViewById(R.id.progress_bar_slim);

		if (mProgressBar != null) {
			mProgressBar.setVisibility(View.VISIBLE);
			// SRC_IN tints the progress drawable with the download color and keeps its own alpha.
			mProgressBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.progressbar_download_color), PorterDuff.Mode.SRC_IN);
		}
		// Without extras publicationId stays 0 and openMode null, so a first creation takes the
		// tablet-optimized branch below.
		int publicationId = 0;
		DownloadMode openMode = null;
		TWApplication application;
		application = (TWApplication) getApplicationContext();
		if (getIntent().getExtras() != null) {
			int contentpackageId = getIntent().getExtras().getInt(CONTENTPACKAGE_ID);
			publicationId = getIntent().getExtras().getInt(PUBLICATION_ID);
			openMode = DownloadMode.fromInteger(getIntent().getExtras().getInt(OPEN_MODE));
			mContentPackage = application.daoSession.getContentPackageDao().queryBuilder().where(ContentPackageDao.Properties.ContentPackageID.eq(contentpackageId)).unique();
		}
		final int orientation = getResources().getConfiguration().orientation;
		// On first creation no reader fragment exists yet, so one is added; on restore the
		// fragment manager brings back the previous one.
		if (savedInstanceState == null) {
			if (openMode == DownloadMode.DownloadModePDF) {
				mShowingTabletOptimized = false;
				// Position 1 marks the main publication. Any other publication, or no match at
				// all, opens as a supplement: a publication at position 3 gives mSupplementOpen
				// true and mPublication set to it.
				if (publicationId != 0) {
					ContentPackagePublication p = application.daoSession.getContentPackagePublicationDao().queryBuilder().where(ContentPackagePublicationDao.Properties.PublicationID.eq(publicationId)).unique();
					if (p != null && p.getPublicationPosition() == 1) {
						mSupplementOpen = false;
					} else {
                        mSupplementOpen = true;
                        mPublication = p;
                    }
				}

                // Must come after the flags above, since initPages reads them to choose the
                // publication and pages.
                initPages();
				// The PDF reader follows the sensor in any orientation, while the HTML reader
				// below is held to sensor landscape.
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				TWPdfReaderFragment pdfFragment = TWPdfReaderFragment.newInstance();
				pdfFragment.setArguments(getIntent().getExtras());
				getSupportFragmentManager().beginTransaction().add(R.id.html_layout, pdfFragment, HTML_FRAGMENT_TAG).commit();
			} else {
				mShowingTabletOptimized = true;
                initPages();
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				TWHtmlReaderFragment htmlFragment = new TWHtmlReaderFragment();
                htmlFragment.setArguments(getIntent().getExtras());
				getSupportFragmentManager().beginTransaction().add(R.id.html_layout, htmlFragment, HTML_FRAGMENT_TAG).commit();
			}
		} else {
            // The restored fragment is kept as it is; the mode flags are read back and the pages,
            // header categories and bottom bar are rebuilt for that mode.
            mShowingTabletOptimized = savedInstanceState.getBoolean(SHOWING_TABLET);
            mSupplementOpen = savedInstanceState.getBoolean(SUPPLEMENT_OPEN);
            if (mSupplementOpen && savedInstanceState.containsKey(SUPPLEMENT_PUBLICATION)) {
                // Read back as a long to match the putLong in onSaveInstanceState.
                mPublication = application.daoSession.getContentPackagePublicationDao().queryBuilder().where(ContentPackagePublicationDao.Properties.PublicationID.eq(savedInstanceState.getLong(SUPPLEMENT_PUBLICATION))).unique();
            }
            initPages();
		}
        // The orientation read at the start of onCreate is passed on to the header and bottom bar.
        updateNewspaperSwitchModeView();
		TWHeaderBaseFragment header = getHeaderFragment();
		header.updateForOrientation(orientation);
		TWBottomBarFragment bottomBar = getBottomFragment();
		bottomBar.updateForOrientation(orientation);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (getSupportFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG) != null && getSupportFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG) instanceof TWHtmlReaderFragment) {
			TWHtmlReaderFragment htmlFragment = (TWHtmlReaderFragment) getSupportFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG);
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with activityStop in onStop so that analytics track this activity's visible span.
		EasyTracker.getInstance(this).activityStart(this);
	}
     
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

    @Override
    public void onResume(){
        super.onResume();

        TWApplication myApp = ((TWApplication)this.getApplication());
        // When the application flags a return from background, the refresh action from
        // TWUtils.actionRefreshFilter is broadcast.
        if (myApp.wasInBackground)
        {
            Intent in = new Intent();
            in.setAction(TWUtils.actionRefreshFilter(getApplicationContext()));
            sendBroadcast(in);
        }
        // Pairs with startActivityTransitionTimer in onPause.
        myApp.stopActivityTransitionTimer();
        // checkDownloading would register its own listener on the download helper, so it is
        // skipped while the optional download dialog owns the download.
        if (mDownloadOptionalDialog==null){
            checkDownloading();
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        ((TWApplication) this.getApplication()).startActivityTransitionTimer();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the two flags and the publication id are saved; the page list and bars are rebuilt
        // by initPages on restore.
        outState.putBoolean(SHOWING_TABLET, mShowingTabletOptimized);
        outState.putBoolean(SUPPLEMENT_OPEN, mSupplementOpen);
        if (mPublication != null) {
            outState.putLong(SUPPLEMENT_PUBLICATION, mPublication.getPublicationID());
        }
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateForRotation();
	}

	private void showDownloadProgress(boolean downloading) {
		if (mProgressBar != null) {
			mProgressBar.setVisibility(downloading ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Reloads the pages, then either adapts the current PDF reader to the new orientation or
	 * replaces the fragment with a fresh HTML reader, and finally rebuilds the switch panel,
	 * header and bottom bar.
	 */
	private void updateForRotation() {
        Log.e(TAG, "updateForRotation");
		final int orientation = getResources().getConfiguration().orientation;
        initPages();
		if (!mShowingTabletOptimized && getSupportFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG) instanceof TWPdfReaderFragment) {
			TWPdfReaderFragment pdfFragment = (TWPdfReaderFragment) getSupportFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG);
			// Spread handling only happens when PDF spreads are available; if not, the PDF
			// fragment is left as it is.
			if (TWAppManager.isPdfSpreadAvailable(this)) {
				// With the spread switch available and single-page mode chosen, the fragment
				// handles the rotation itself; otherwise it is told which orientation it now has.
				if (TWAppManager.isReplicaSpreadSwitchButtonAvailable(this) && TWPreferencesHelper.getReplicaPageMode(this) == TWPreferencesHelper.REPLICA_PAGE_MODE_SINGLE) {
					pdfFragment.updateForRotation();
				} else {
					if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
						pdfFragment.rotatedToLandscape();
					} else {
						pdfFragment.rotatedToPortrait();
					}
				}
			}
		} else {
			// Reached in tablet-optimized mode, or when the tagged fragment is not a PDF reader; a
			// PDF reader still present is reset before a new HTML reader replaces it.
			if (getSupportFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG) instanceof TWPdfReaderFragment) {
				TWPdfReaderFragment pdfFragment = (TWPdfReaderFragment) getSupportFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG);
                pdfFragment.reset();
			}
			FragmentTransaction htmlFragmentTransaction = getSupportFragmentManager().beginTransaction();
			TWHtmlReaderFragment htmlFragment = new TWHtmlReaderFragment();
            htmlFragment.setArguments(getIntent().getExtras());
			htmlFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			htmlFragmentTransaction.replace(R.id.html_layout, htmlFragment, HTML_FRAGMENT_TAG);
			htmlFragmentTransaction.commit();
		}
        // initPages has already rebuilt the bars once; for the main publication they are rebuilt
        // again after the fragment change.
        if (!mSupplementOpen){
            updateForReaderMode();
        }
        updateNewspaperSwitchModeView();
		TWHeaderBaseFragment header = getHeaderFragment();
		header.updateForOrientation(orientation);
		TWBottomBarFragment bottomBar = getBottomFragment();
		bottomBar.updateForOrientation(orientation);
	}

	public void onBackClicked(View v) {
        finish();
	}

	public void onHomeClicked(View v) {
		// The home style chooses which home activity to bring back with CLEAR_TOP. Styles 4 and 5
		// just close this reader, and any other value, such as 3, does nothing.
		if (TWAppManager.getHomeStyle(this) == 0) {
			Intent homeIntent = new Intent(this, TWHomeActivity.class);
			homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(homeIntent);
		} else if (TWAppManager.getHomeStyle(this) == 1) {
			Intent homeIntent = new Intent(this, TWHomeNewsPaperActivity.class);
			homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(homeIntent);
		} else if (TWAppManager.getHomeStyle(this) == 2) {
			Intent homeIntent = new Intent(this, TWHomeArchiveSplitActivity.class);
			homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(homeIntent);
		} else if (TWAppManager.getHomeStyle(this) == 4 || TWAppManager.getHomeStyle(this) == 5) {
			finish();
		}
	}

	public void showNextSupplement() {
		// Looks up the publication after mPublication's position in the same package and opens it
		// at position 0; mPublication and mContentPackage must be set.
		ContentPackagePublication nextPublication = PublicationHelper.nextPublication(mContentPackage.getContentPackageID(), mPublication.getPublicationPosition(), this);
		if (nextPublication != null) {
			openSuppplementPublication(nextPublication, 0);
		}
	}

	public boolean nextPublicationAvailable() {
		// Same lookup as showNextSupplement, used only to report whether a next publication
		// exists.
		ContentPackagePublication nextPublication = PublicationHelper.nextPublication(mContentPackage.getContentPackageID(), mPublication.getPublicationPosition(), this);
		if (nextPublication != null) {
			return true;
		} else
			return false;
	}

	public void showPreviousSupplement() {
		ContentPackagePublication previousPublication = PublicationHelper.previousPublication(mContentPackage.getContentPackageID(), mPublication.getPublicationPosition(), this);
		if (previousPublication != null) {
			// Passes the page count as the open position, for example 12 for a 12-page
			// publication, whereas showNextSupplement passes 0.
			openSuppplementPublication(previousPublication, previousPublication.getNumberOfPages());
		}
	}

    @SuppressWarnings("deprecation")
	public void openMainOrSupplements() {
		// With a supplement open this goes back to the main PDF publication if it is downloaded,
		// and closes the reader if it is not. Otherwise the supplements style picks a dialog (0),
		// a separate activity (1), or the PDF fragment's supplements page (any other value).
		if (mSupplementOpen) {
			ContentPackagePublication mainPublication = ContentPackageHelper.mainPublicationForContentPackage((int) mContentPackage.getContentPackageID(), DownloadMode.DownloadModePDF, this);
			if (mainPublication.getDownloaded()) {
				openSuppplementPublication(mainPublication, 0);
			} else {
				finish();
			}
            fireTrackerEvent("Main");
		} else {
			if (TWAppManager.getSupplementsStyle(this) == 0) {
				showSupplementDialog();
			} else if (TWAppManager.getSupplementsStyle(this) == 1) {
				Intent intent = new Intent(this, TWSupplementsActivity.class);
				intent.putExtra("CONTENTPACKAGE_ID", mContentPackage.getContentPackageID());
				// The request code is matched in onActivityResult. overridePendingTransition(0, 0)
				// suppresses the transition animation.
				startActivityForResult(intent, TWSupplementsActivity.SUPPLEMENT_SELECT);
				overridePendingTransition(0, 0);
                fireTrackerEvent("Supplements");
			} else {
				if (getSupportFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG) instanceof TWPdfReaderFragment) {
					TWPdfReaderFragment pdfFragment = (TWPdfReaderFragment) getSupportFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG);
					pdfFragment.moveToSupplementsPage();
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_OPEN opens the selected publication and RESULT_DOWNLOAD downloads it. Id 0 is
		// getLongExtra's default and means nothing was selected.
		switch (requestCode) {
			case TWSupplementsActivity.SUPPLEMENT_SELECT:
				if (resultCode == TWSupplementsActivity.RESULT_OPEN) {
					// Reads the selected id as a long from the result intent's extras.
					long publicationId = data.getLongExtra("SelectedPublication", 0);
					if (publicationId != 0) {
						openSupplementWithPublicationId(publicationId);
					}
				} else if (resultCode == TWSupplementsActivity.RESULT_DOWNLOAD) {
					long publicationId = data.getLongExtra("SelectedPublication", 0);
					if (publicationId != 0) {
						downloadSupplementWithPublicationId(publicationId);
					}
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Loads the publication with this id and opens it at position 0 in the PDF reader.
	 */
	public void openSupplementWithPublicationId(long publicationId) {
		TWApplication application = (TWApplication) getApplicationContext();
		final ContentPackagePublication p = application.daoSession.getContentPackagePublicationDao().queryBuilder().where(ContentPackagePublicationDao.Properties.PublicationID.eq(publicationId)).unique();
		openSuppplementPublication(p, 0);
	}

	/**
	 * Loads the publication with this id and starts its download, which opens it once it finishes.
	 */
	public void downloadSupplementWithPublicationId(long publicationId) {
		TWApplication application = (TWApplication) getApplicationContext();
		final ContentPackagePublication p = application.daoSession.getContentPackagePublicationDao().queryBuilder().where(ContentPackagePublicationDao.Properties.PublicationID.eq(publicationId)).unique();
		startDownloadOptionalPublication(p);
	}

	/**
	 * Lists the package's supplement publications, with the helper given the current mode flag.
	 * Tapping a row opens a downloaded publication or downloads one that is not; a null or empty
	 * list shows a toast instead.
	 */
	public void showSupplementDialog() {
        fireTrackerEvent("Bijlagen");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Kies een bijlage");
		ListView modeList = new ListView(this);

		ArrayList<ContentPackagePublication> stringArray = PublicationHelper.supplementPublicationsForContentPackage(mContentPackage, mShowingTabletOptimized);
		if (stringArray != null && stringArray.size() > 0) {
			final TWSupplementsAdapter modeAdapter = new TWSupplementsAdapter(this);
			modeAdapter.setData(stringArray);

			modeList.setAdapter(modeAdapter);
			builder.setView(modeList);
			// The dialog is created before the click listener is set so the listener can dismiss
			// it before opening or downloading.
			final Dialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.setCancelable(true);
			dialog.show();

			modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
					dialog.dismiss();
					ContentPackagePublication p = (ContentPackagePublication) modeAdapter.getItem(position);
					if (p.getDownloaded()) {
						AnalyticsUtils.getInstance(getApplicationContext()).trackEvent("Bijlage","Click","Open",0);
						openSuppplementPublication(p, 0);
					} else {
                        AnalyticsUtils.getInstance(getApplicationContext()).trackEvent("Bijlage","Click","Download",0);
						startDownloadOptionalPublication(p);
					}

				}
			});

		} else {
			TWToast toast = new TWToast(this, R.string.no_supplements_found);
			toast.show();
		}
	}

	/**
	 * The header and bottom bar are found by view id, and the lookup can return null; only some
	 * callers check for that.
	 */
	private TWHeaderBaseFragment getHeaderFragment() {
		return (TWHeaderBaseFragment) getSupportFragmentManager().findFragmentById(R.id.headerFragment);
	}

	private TWBottomBarFragment getBottomFragment() {
		return (TWBottomBarFragment) getSupportFragmentManager().findFragmentById(R.id.bottomFragment);
	}

	protected void checkDownloading() {
		// When the application reports a running download, the slim bar is shown and a listener
		// drives it. At the end the bar is hidden and the switch button re-evaluated, since the
		// download can make the other mode viewable.
		TWDownloadHelper dlHelper = TWDownloadHelper.getInstance(getApplicationContext());
		boolean isDownloading = ((TWApplication) getApplicationContext()).isDownloading();
		if (isDownloading) {
			showDownloadProgress(true);
			TWDownloadHelper.onDownloadHelperListener dlHelperListener = new TWDownloadHelper.onDownloadHelperListener<TWHybridReaderActivity>(this) {

				@Override
				public void onPdfDownloadComplete() {
				}

				@Override
				public void onDownloadProgress(float progress, int totalToDownload) {
					if (TWHybridReaderActivity.this.mProgressBar != null) {
						// The float progress is truncated to int, for example 42.7 becomes 42.
						TWHybridReaderActivity.this.mProgressBar.setProgress((int) progress);
					}
				}

				@Override
				public void onDownloadFailed(TWApiException exception) {
					if (exception != null) {
						Log.d(TAG, "download failed: " + exception.getMessage());
						new TWToast(getParent(), exception.getMessage()).show();
					}

					showDownloadProgress(false);
					evaluateSwitchButton();
				}

				@Override
				public void onDownloadCompleted() {
					showDownloadProgress(false);
					evaluateSwitchButton();

				}

				@Override
				public void onToDownloadComplete() {

				}
			};

			dlHelper.setOnDownloadHelperListener(dlHelperListener);
		} else {
			showDownloadProgress(false);
		}
	}

    @SuppressWarnings("deprecation")
	private void openSuppplementPublication(ContentPackagePublication publication, int position) {
        Log.e(TAG, "open supplement publication "+publication.getPublicationID());
        mShowingTabletOptimized = false;
        if (publication.getPublicationPosition() == 1) {
            mSupplementOpen = false;
        } else {
            mSupplementOpen = true;
        }
        mPublication = publication;
        initPages();
        openPdfFragment(position);
        updateNewspaperSwitchModeView();

	}

	private void updatePublicationAsRead(ContentPackagePublication publication) {
        // Persists the read flag through the entity's update() and then broadcasts
        // UPDATE_SUPPLEMENTS_BADGE.
        Log.e(TAG, "updatePublicationAsRead " + publication.getPublicationID());
		publication.setRead(true);
		publication.update();
		Intent intent = new Intent();
		intent.setAction(UPDATE_SUPPLEMENTS_BADGE);
		sendBroadcast(intent);
	}

	public void categoryClicked(View v) {
        fireTrackerEvent("Sectie");
		TextView tv = (TextView) v;
		// The clicked view's text is used as the category name.
		String categoryText = tv.getText().toString();
        categoryClickedWithText(categoryText);

	}

    public void categoryClickedWithText(String categoryText){
        Log.d(TAG, "categoryClickedWithText " + categoryText);
        Log.d(TAG, "mCurrentPublicationPagesList " + mCurrentPublicationPagesList);
        // Does nothing until a page list is loaded. "bijlagen" in any case opens the supplement
        // dialog, and "ds2" in PDF mode opens the publication named "DS2" if one exists; otherwise
        // it falls through to the page search.
        if (mCurrentPublicationPagesList != null) {
            Log.d(TAG, "categoryClickedWithText AFTER " + categoryText);
            if (categoryText.equalsIgnoreCase("bijlagen")) {
                showSupplementDialog();
            } else {
                if (categoryText.equalsIgnoreCase("ds2") && !mShowingTabletOptimized) {
                    ContentPackagePublication ds2_publication = PublicationHelper.publicationWithName(mContentPackage, "DS2");
                    if (ds2_publication != null) {
                        openSuppplementPublication(ds2_publication, 0);
                        return;
                    }
                }
                int pagePositionForCategory = -1;
                // Finds the first page whose mapped category matches ignoring case. With mapped
                // categories ["News", "News", "Sport"] and text "sport" the position is 2; no
                // match gives -1 and a toast.
                for (PublicationPage page : mCurrentPublicationPagesList) {
                    String pageCategory = page.getPageCategory();
                    pageCategory = PublicationPageHelper.mapPageCategory(TWHybridReaderActivity.this, pageCategory, mContentPackage);
                    if (pageCategory.equalsIgnoreCase(categoryText)) {
                        pagePositionForCategory = mCurrentPublicationPagesList.indexOf(page);
                        break;
                    }
                }
                if (pagePositionForCategory != -1) {
                    if (mShowingTabletOptimized) {
                        // The HTML reader is moved through its class-level moveToPage, while the
                        // PDF reader is moved through its own instance.
                        TWHtmlReaderFragment.moveToPage(pagePositionForCategory);
                    } else {
                        if (getSupportFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG) instanceof TWPdfReaderFragment) {
                            TWPdfReaderFragment pdfFragment = (TWPdfReaderFragment) getSupportFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG);
                            if (pdfFragment != null) {
                                pdfFragment.moveToPage(pagePositionForCategory);
                            }
                        }
                    }
                } else {
                    TWToast toast = new TWToast(this, R.string.no_page_for_category);
                    toast.show();
                }
            }
        }
    }

	private void openPdfFragment(int position) {
		// An existing PDF reader just switches to the new publication; otherwise a new one
		// replaces the HTML reader.
		if (getSupportFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG) instanceof TWPdfReaderFragment) {
			TWPdfReaderFragment pdfFragment = (TWPdfReaderFragment) getSupportFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG);
			pdfFragment.updateForPublication(position);
		} else {
			// coming from the tablet-optimized reader: put the PDF reader in its place
			TWPdfReaderFragment pdfFragment = TWPdfReaderFragment.newInstance();
			// The Bundle copy constructor copies the intent extras, so adding OPEN_POSITION leaves
			// the intent's own extras unchanged.
			Bundle args = new Bundle(getIntent().getExtras());
			args.putInt(TWPdfReaderFragment.OPEN_POSITION, position);
			pdfFragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().replace(R.id.html_layout, pdfFragment, HTML_FRAGMENT_TAG).commit();
		}
	}

	/**
	 * In tablet mode this loads the main tablet-optimized publication and its pages, passing the
	 * night-edition flag. In PDF mode it loads the main PDF publication unless a supplement is
	 * open, then the pages of mPublication, and marks that publication read.
	 */
	private void initPages() {

		try {
			if (mShowingTabletOptimized) {
				mPublication = ContentPackageHelper.mainPublicationForContentPackage((int) mContentPackage.getContentPackageID(), DownloadMode.DownloadModeTabletOptimized, this);
				boolean show_nightedition = TWAppManager.isNightEdition(this);
				mCurrentPublicationPagesList = ContentPackageHelper.publicationPagesForTOContentPackageID((int) mContentPackage.getContentPackageID(), this, show_nightedition);
			} else {
                if (!mSupplementOpen) {
                    mPublication = ContentPackageHelper.mainPublicationForContentPackage((int) mContentPackage.getContentPackageID(), DownloadMode.DownloadModePDF, this);
                }
                if (mPublication != null) {
                    mCurrentPublicationPagesList = ContentPackageHelper.publicationPagesForPublicationId(mPublication.getPublicationID(), this);
                }
                updatePublicationAsRead(mPublication);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		updateForReaderMode();
		evaluateSwitchButton();

	}

	/**
	 * Rebuilds the header categories for the current mode and the bottom bar views, then reselects
	 * mLastPosition in both.
	 */
	public void updateForReaderMode() {
		Log.d(TAG, "updateForReaderMode");
		TWHeaderBaseFragment headerFragment = getHeaderFragment();
		if (headerFragment != null) {
            if (!mShowingTabletOptimized) {
                headerFragment.createCategories(DownloadMode.DownloadModePDF);
            } else {
                headerFragment.createCategories(DownloadMode.DownloadModeTabletOptimized);
            }
		}

        TWBottomBarFragment bottomFragment = getBottomFragment();
        Log.e(TAG, "bottomFragment " + bottomFragment);
        if (bottomFragment != null) {
            bottomFragment.createViews();
        }

		updateBottomAndHeaderPosition(mLastPosition);

	}

	public void updateBottomAndHeaderPosition(int lastPosition) {
        Log.e(TAG, "updateBottomAndHeaderPosition " + lastPosition);
		try {
			// Stored before the lookups, so the position is kept even when an
			// IndexOutOfBoundsException is caught below.
			mLastPosition = lastPosition;
			TWBottomBarFragment bottomFragement = getBottomFragment();
			bottomFragement.updateSelectedPosition(lastPosition);
			updateCategoryInHeaderBar(lastPosition);
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
	}


	/**
	 * A position past the list end or a page with no category leaves the header selection
	 * unchanged. With a supplement open and category style 0, the header selects "Bijlagen"
	 * instead of the page's category.
	 */
	private void updateCategoryInHeaderBar(int selectedPosition) {
		if (mCurrentPublicationPagesList != null) {
			TWHeaderBaseFragment headerFragment = getHeaderFragment();
			if (selectedPosition < mCurrentPublicationPagesList.size()) {
				String category = mCurrentPublicationPagesList.get(selectedPosition).getPageCategory();
				if (category != null) {
					category = PublicationPageHelper.mapPageCategory(TWHybridReaderActivity.this, category, mContentPackage);
					if (mSupplementOpen && TWAppManager.getCategoryStyle(this) == 0) {
						category = "Bijlagen";
					}
					headerFragment.selectCategory(category);
				}
			}
		}

	}

	//Getters and setters
	public List<PublicationPage> getPublicationPagesList() {
		return mCurrentPublicationPagesList;
	}

	public void setPublicationPagesList(List<PublicationPage> publicationPages) {
		// Writes the static field, so the list is seen by every instance of this activity.
		this.mCurrentPublicationPagesList = publicationPages;
	}

	public String getContentpackageFormat() {
		return mContentPackage.getContentPackageFormat();
	}

	public ContentPackage getContentPackage() {
		return mContentPackage;
	}

	public void setContentPackage(ContentPackage mContentPackage) {
		this.mContentPackage = mContentPackage;
	}

	public ContentPackagePublication getPublication() {
		return mPublication;
	}

	public void setPublication(ContentPackagePublication mPublication) {
		this.mPublication = mPublication;
	}

	/**
	 * Hides the switch button first and shows it only when the main publication of the other mode
	 * exists and is viewable. In PDF mode, for example, it checks the tablet-optimized
	 * publication.
	 */
	private void evaluateSwitchButton() {
		TWHeaderBaseFragment headerFragment = getHeaderFragment();
		if (headerFragment != null) {
			headerFragment.showSwitchButton(false);
		}

		if (mContentPackage != null) {
			ContentPackagePublication publication;
			if (mShowingTabletOptimized) {
				publication = ContentPackageHelper.mainPublicationForContentPackage((int) mContentPackage.getContentPackageID(), DownloadMode.DownloadModePDF, this);
			} else {
				publication = ContentPackageHelper.mainPublicationForContentPackage((int) mContentPackage.getContentPackageID(), DownloadMode.DownloadModeTabletOptimized, this);
			}
			if (publication != null && ContentPackageHelper.isPublicationViewable(publication, this)) {
				if (headerFragment != null) {
					headerFragment.showSwitchButton(true);
				}
			} else {
				if (headerFragment != null) {
					headerFragment.showSwitchButton(false);
				}
			}
            updateNewspaperSwitchModeView();
		}
	}


	public void liveNewsClick(View v) {
        fireTrackerEvent("SnelNieuws");
		Intent intent = new Intent(this, TWLiveNewsActivity.class);
		// Passes the current orientation as the "orientation" extra; overridePendingTransition(0,
		// 0) suppresses the transition animation.
		intent.putExtra("orientation", getResources().getConfiguration().orientation);
		startActivity(intent);
		overridePendingTransition(0, 0);

	}

	public void supplementClicked(View v) {
		// Show supplement dialog
		showSupplementDialog();
	}

	@Override
	public void switchPageMode() {
		// Toggles the stored replica page mode between single and spread, only while a PDF reader
		// is shown. The fragment, both page mode buttons and the analytics event then follow the
		// new value.
		if (getSupportFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG) instanceof TWPdfReaderFragment) {
			TWPdfReaderFragment pdfFragment = (TWPdfReaderFragment) getSupportFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG);
			if (pdfFragment != null) {
				int pageMode = TWPreferencesHelper.getReplicaPageMode(this);
				if (pageMode == TWPreferencesHelper.REPLICA_PAGE_MODE_SINGLE) {
					pageMode = TWPreferencesHelper.REPLICA_PAGE_MODE_SPREAD;
				} else {
					pageMode = TWPreferencesHelper.REPLICA_PAGE_MODE_SINGLE;
				}
				TWPreferencesHelper.setReplicaPageMode(pageMode, this);
				pdfFragment.updateForPageMode(pageMode);
				TWHeaderBaseFragment header = getHeaderFragment();
				header.updatePageModeButton(pageMode);
				pdfFragment.notifyDataSetChanged();
				TWBottomBarFragment bottomBar = getBottomFragment();
				bottomBar.updatePageModeButton(pageMode);
				if (pageMode == TWPreferencesHelper.REPLICA_PAGE_MODE_SPREAD) {
                    fireTrackerEvent("SwitchReplicaSpread");
				} else {
                    fireTrackerEvent("SwitchReplicaSingle");
				}
			}
		}
	}

	/**
	 * View-taking overload of switchPageMode for click handlers.
	 */
	public void switchPageMode(View v) {
		switchPageMode();
	}

	/**
	 * Shows the mode switch panel, where Cancel hides it and Continue toggles the reader mode.
	 * Both listeners are set again on each call, replacing those of earlier calls.
	 */
	public void switchNewspaper(View v) {
		final LinearLayout layoutSwitch = (LinearLayout) findViewById(R.id.SwitchNewspaperLayout);
		layoutSwitch.setVisibility(View.VISIBLE);

		final Button btnCancel = (Button) layoutSwitch.findViewById(R.id.buttonCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				layoutSwitch.setVisibility(View.GONE);
			}
		});
		final Button btnContinue = (Button) layoutSwitch.findViewById(R.id.buttonContinue);
		btnContinue.setOnClickListener(new View.OnClickListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				// Switching to PDF clears the flag before initPages so the PDF publication and
				// pages are loaded, then opens the PDF reader at position 0.
				if (mShowingTabletOptimized) {
					mShowingTabletOptimized = false;
                    fireTrackerEvent("SwitchToPDF");
					initPages();
					layoutSwitch.setVisibility(View.GONE);
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					openPdfFragment(0);
				} else {
					mShowingTabletOptimized = true;
                    mSupplementOpen = false;
                    fireTrackerEvent("SwitchToTO");
					layoutSwitch.setVisibility(View.GONE);
					// In landscape the HTML reader replaces the PDF reader right away. In portrait
					// only landscape is requested, and the swap relies on the orientation change;
					// updateForRotation does it in this mode.
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						initPages();
						FragmentTransaction htmlFragmentTransaction = getSupportFragmentManager().beginTransaction();
						TWHtmlReaderFragment htmlFragment = new TWHtmlReaderFragment();
                        htmlFragment.setArguments(getIntent().getExtras());
						htmlFragmentTransaction.replace(R.id.html_layout, htmlFragment, HTML_FRAGMENT_TAG);
						htmlFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						htmlFragmentTransaction.commit();
					} else {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
					}
				}
			}
		});
	}

    /**
     * Sets the switch panel texts and the header switch image to match the current mode.
     */
    private void updateNewspaperSwitchModeView(){
        LinearLayout layoutSwitch = (LinearLayout) findViewById(R.id.SwitchNewspaperLayout);
        if (mShowingTabletOptimized) {
            ((TextView)layoutSwitch.findViewById(R.id.txtSwitchTitle)).setText(getString(R.string.switch_title));
            ((TextView)layoutSwitch.findViewById(R.id.txtSwitchSubtitle)).setText(getString(R.string.switch_subtitle));
        } else {
            ((TextView)layoutSwitch.findViewById(R.id.txtSwitchTitle)).setText(getString(R.string.switch_title_digital));
            ((TextView)layoutSwitch.findViewById(R.id.txtSwitchSubtitle)).setText(getString(R.string.switch_subtitle_digital));
        }
        TWHeaderBaseFragment header = getHeaderFragment();
        if (header!=null)
            header.changeSwitchButtonImage(mShowingTabletOptimized);
    }

	/**
	 * Allows one download at a time and shows a toast if the application already reports one.
	 * Otherwise the listener is set before the download starts, and a non-cancelable horizontal
	 * progress dialog tracks it.
	 */
	private void startDownloadOptionalPublication(final ContentPackagePublication publication) {
		final TWDownloadHelper dlHelper = TWDownloadHelper.getInstance(getApplicationContext());
		final boolean isDownloading = ((TWApplication) getApplicationContext()).isDownloading();
		if (isDownloading) {
			TWToast toast = new TWToast(this, R.string.downloading_only1);
			toast.show();
		} else {

			TWDownloadHelper.onDownloadHelperListener dlHelperListener = new TWDownloadHelper.onDownloadHelperListener<TWHybridReaderActivity>(this) {

				@Override
				public void onToDownloadComplete() {
				}

				@Override
				public void onPdfDownloadComplete() {
				}

				@Override
				public void onDownloadProgress(float progress, int totalToDownload) {
					((TWHybridReaderActivity) getParent()).mDownloadOptionalDialog.setProgress((int) progress);
					((TWHybridReaderActivity) getParent()).mDownloadOptionalDialog.setMax(totalToDownload);
				}

				@Override
				public void onDownloadFailed(TWApiException exception) {
					if (exception != null) {
						new TWToast(getParent(), exception.getMessage()).show();
					}
					// Clearing the field lets onResume run checkDownloading again.
					TWHybridReaderActivity.this.mDownloadOptionalDialog.dismiss();
					TWHybridReaderActivity.this.mDownloadOptionalDialog = null;
				}

				@Override
				public void onDownloadCompleted() {

					try {
						TWHybridReaderActivity.this.mDownloadOptionalDialog.dismiss();
						TWHybridReaderActivity.this.mDownloadOptionalDialog = null;
					} catch (Exception e) {
						TWApiException exception = new TWApiException(e.getMessage());
					}

					TWApplication application = (TWApplication) getApplicationContext();
					final ContentPackagePublicationDao publicationDao = application.daoSession.getContentPackagePublicationDao();

					// The publication is marked downloaded and persisted before it is opened at
					// position 0.
					publication.setDownloaded(true);
					publicationDao.update(publication);

					TWToast toast = new TWToast(getParent(), R.string.download_finished);
					toast.show();
					openSuppplementPublication(publication, 0);


				}
			};

			dlHelper.setOnDownloadHelperListener(dlHelperListener);

			// The dialog is created and shown before the download starts, so progress callbacks
			// find it in place.
			mDownloadOptionalDialog = new ProgressDialog(this);
			mDownloadOptionalDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

			mDownloadOptionalDialog.setMessage("Downloading " + publication.getPublicationName());
			mDownloadOptionalDialog.setCancelable(false);
			mDownloadOptionalDialog.show();

			dlHelper.startDownloadPublication(publication);
		}
	}

    /**
     * Returns 0 when no publication is loaded.
     */
    public int getPublicationPosition(){
        if (mPublication != null) {
            return mPublication.getPublicationPosition();
        } else {
            return 0;
        }
    }

	public void articlePopupClosed() {
        // Forwards the article overlay's close to the PDF reader when one is shown.
        TWPdfReaderFragment pdfFragment = (TWPdfReaderFragment) getSupportFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG);
        if (pdfFragment != null && pdfFragment instanceof TWPdfReaderFragment) {
            pdfFragment.articlePopupClosed();
        }

	}

	@Override
	public void showEnrichmentForContentId(int contentId,String enrichment){
		// "video/url" and "ad/url" are matched ignoring case, "image/url" exactly; any other
		// enrichment type is ignored.
		if (enrichment.equalsIgnoreCase("video/url")){
			showVideoForContentID(contentId);
		} else if (enrichment.equalsIgnoreCase("ad/url")){
			showLinkForContentID(contentId);
		} else if (enrichment.equals("image/url")){
			showImagesForContentID(contentId);
		}

	}


	private void showVideoForContentID(int contentID){
		// Opens the first video item's URL in the web view activity; with no item nothing happens.
		List<ContentItem> contentItems = PublicationPageHelper.getExtraContentItemsForContentID(contentID, "video/url", this);
        if (contentItems != null && contentItems.size() > 0) {
            ContentItem contentItem = contentItems.get(0);
            Intent intent = new Intent(this, TWWebviewActivity.class);
            intent.putExtra(TWWebviewActivity.WEB_URL, contentItem.getContentItemUrl());
            startActivity(intent);
        }
	}


	private void showLinkForContentID(int contentID){
        // Opens the first ad item's URL in the web view activity; with no item nothing happens.
        List<ContentItem> contentItems = PublicationPageHelper.getExtraContentItemsForContentID(contentID, "ad/url", this);
        if (contentItems != null && contentItems.size() > 0) {
            ContentItem contentItem = contentItems.get(0);
            Intent intent = new Intent(this, TWWebviewActivity.class);
            intent.putExtra(TWWebviewActivity.WEB_URL, contentItem.getContentItemUrl());
            startActivity(intent);
        }
	}

    private void showImagesForContentID(int contentID){
        // Wraps each image item as an online TWContentItem and opens the image viewer on the whole
        // list from index 0; an empty list still opens the viewer.
        List<ContentItem> contentItems = PublicationPageHelper.getExtraContentItemsForContentID(contentID, "image/url", this);
        if (contentItems != null) {
            ArrayList contentItemsArray = new ArrayList<TWContentItem>();
            for (ContentItem contentItem : contentItems) {
                TWContentItem newContentItem = new TWContentItem(contentItem.getContentItemId());
                newContentItem.setContentType("ContentItemImage");
                newContentItem.setContentItemUrl(contentItem.getContentItemUrl());
                newContentItem.setOnlineImage(true);
                contentItemsArray.add(newContentItem);
            }
            Intent intent = new Intent(this, TWImageViewerActivity.class);
            intent.putExtra("images",contentItemsArray);
            intent.putExtra("from_pdf",true);
            intent.putExtra("open_index",0);
            startActivity(intent);
        }
    }


    @Override
    public void onBottomPageClicked(int page) {
        Log.d(TAG,"onBottomPageClicked "+page);
        // Moves the PDF reader to the page tapped in the bottom bar; in HTML mode the tap is
        // ignored.
        if (getSupportFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG) instanceof TWPdfReaderFragment) {
            TWPdfReaderFragment pdfFragment = (TWPdfReaderFragment) getSupportFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG);
            Log.d(TAG,"pdfFragment "+pdfFragment);
            if (pdfFragment != null) {
                pdfFragment.moveToPage(page);
            }
        }
    }
}
