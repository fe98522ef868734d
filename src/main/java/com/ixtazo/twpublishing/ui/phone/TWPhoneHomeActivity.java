/*
 * Hosts the phone home screen: a navigation drawer whose list opens the today view, the archive
 * list, settings or help, with the content area swapped by fragment transactions. onCreate sets up
 * the drawer, archives content packages (showing the today view when that finishes), registers a
 * refresh broadcast receiver, restores subscriptions and requests the splash advertise. Each
 * resume refreshes after a return from background (new session, then package list download),
 * checks for forced or suggested app updates, and downloads the package list when the last update
 * is over an hour old or the stored region token has changed. The downloadToken and
 * mDownloadingContentPackages fields carry that state between resumes and download callbacks.
 */
package com.ixtazo.twpublishing.ui.phone;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.adapter.TWPhoneMenuAdapter;
import com.ixtazo.twpublishing.api.TWAdvertiseHelper;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWContentPackageDownloaderHelper;
import com.ixtazo.twpublishing.api.TWGuaranteedHttpRequest;
import com.ixtazo.twpublishing.api.TWSessionHelper;
import com.ixtazo.twpublishing.billing.BillingRestoreController;
import com.ixtazo.twpublishing.dao.Advertise;
import com.ixtazo.twpublishing.helper.ArchiveHelper;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.ui.TWHelpDialogActivity;
import com.ixtazo.twpublishing.ui.preferences.TWPreferencesActivity;
import com.ixtazo.twpublishing.utils.PlayMarketService;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Activity which slides out the menu
 * From there choose to see the today replica or the archive list
 *
 */
public class TWPhoneHomeActivity extends TWPhoneBaseActivity {

	private static final String TAG = "TWPhoneHomeActivity";
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	private TWArchiveListFragment mArchiveListFragment;
	private ProgressDialog mProgressDialog;
	private BroadcastReceiver mReceiver;
	/**
	 * Set true just before a package list request starts and false in both of its callbacks; the
	 * age-based check uses it to avoid starting a second download while one runs, but the
	 * region-change path does not consult it.
	 */
	private boolean mDownloadingContentPackages;
	/**
	 * Region token as read in onCreate and updated only when a change is acted on; each resume
	 * compares it with the stored preference to detect a region picked elsewhere, such as in
	 * TWPhoneRegioActivity.
	 */
	private String downloadToken;	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_fragment_container);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
		mDrawerLayout, /* DrawerLayout object */
		R.drawable.ic_drawer, /* nav drawer image to replace 'Up' caret */
		R.string.abobanner_subscription_info, /* "open drawer" description for accessibility */
		R.string.abobanner_subscription_info /* "close drawer" description for accessibility */
		) {
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
			}

			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
			}
		};

		this.getActionBar().setDisplayHomeAsUpEnabled(true);
		this.getActionBar().setHomeButtonEnabled(true);

		mDrawerList = (ListView) findViewById(R.id.left_drawer);
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		// The toggle must be the drawer listener so its indicator follows the drawer opening and
		// closing.
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		// Read before any resume runs, so the first comparison in
		// checkIfNeedToStartupAndGetLatestContent has a baseline.
		downloadToken = TWPreferencesHelper.getDownloadToken(this);
		
		setupDrawerListAdapter();

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		ArchiveHelper archiveHelper = new ArchiveHelper(this);
		/* callback after archiving content packages */
		archiveHelper.setOnArchiveHelperListener(new ArchiveHelper.onArchiveHelperListener() {
			
			@Override
			public void onArchived() {
				Log.e(TAG,"archive finished!");

				// -- Show today fragment
				showReplicaReaderOrDownloadFragment(false);
			}
		});		

		// -- Archive the content packages
		archiveHelper.archiveContentPackages();
		
		// register broadcast receiver which refreshes the content on the refresh action
		IntentFilter filter = new IntentFilter();		
		filter.addAction(TWUtils.actionRefreshFilter(getApplicationContext()));

		mReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				Log.e(TAG, "onReceive " + intent);
				refreshFromBackground();
			}
		};

		// Registered here and unregistered in onDestroy; the two calls must stay paired or the
		// receiver outlives the activity or unregistering fails.
		registerReceiver(mReceiver, filter);
		
		// -- Start restore subscriptions
		BillingRestoreController billingController = new BillingRestoreController(this);
		billingController.restoreSubscriptions();
		
		// -- Only when connected to the network
		if (TWUtils.haveNetworkConnection(getApplicationContext())) {
			// download splash
			downloadSplashAdvertise();
		}
		
		new TWGuaranteedHttpRequest(this);
	}

	/**
	 * on configuration change
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Keeps the drawer toggle's indicator consistent after a rotation or other configuration
		// change.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * When selecting a drawer menu item
	 */
	private void selectItem(int position) {
		new TWGuaranteedHttpRequest(this);
		// Positions follow the order in setupDrawerListAdapter: 0 today, 1 archive, 2 settings, 3
		// help, which exists only when the demo is available on a Honeycomb tablet; any other
		// position just closes the drawer.
		if (position == 0) {
			showReplicaReaderOrDownloadFragment(true);
		} else if (position == 1) {
			// The archive fragment is created once and reused on later selections, so it keeps its
			// instance state between visits.
			if (mArchiveListFragment == null) {
				mArchiveListFragment = new TWArchiveListFragment();
			}
			FragmentTransaction transation = getSupportFragmentManager().beginTransaction();
			transation.replace(R.id.fragment_container, mArchiveListFragment).commit();
		} else if (position == 2) {
			// Settings menu item
			Intent intent = new Intent(this, TWPreferencesActivity.class);
			startActivity(intent);
		} else if (position == 3) {
			// Help menu item
			Intent intent = new Intent(this, TWHelpDialogActivity.class);
			startActivity(intent);
		}

		// The drawer closes after every selection, including those that start another activity.
		mDrawerLayout.closeDrawer(mDrawerList);
	}
	

	private class DrawerItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			selectItem(position);
		}
	}

	/**
	 * Empty override, so titles passed through setTitle never reach the action bar.
	 */
	@Override
	public void setTitle(CharSequence title) {
	}

	
	/**
	 * Downloads the splash advertise from the API
	 */
	protected void downloadSplashAdvertise() {

		Log.d(TAG, "download splash advertise");
		// Both callbacks only log, so within this activity the only effect is starting the
		// request.
		TWAdvertiseHelper advertiseHelper = new TWAdvertiseHelper(this);
		advertiseHelper.setOnAdvertiseHelperListener(new TWAdvertiseHelper.onAdvertiseHelperListener() {

			@Override
			public void onAdvertiseResult(Advertise advertise) {
				Log.e("TWPhoneHomeActivity", "advertise splash " + advertise);
			}

			@Override
			public void onApiException(TWApiException exception) {
				Log.e(TAG, "advertise splash failed");
			}
		});
		
		// Get the latest advertice
		advertiseHelper.getStartupAdvertise();
	}

	/**
	 * Set up the drawerlist adapter
	 */
	private void setupDrawerListAdapter() {
		// The order of add calls fixes the positions selectItem switches on; without the help
		// condition the list has three items.
		TWPhoneMenuAdapter adapter = new TWPhoneMenuAdapter(this);

		adapter.add(new TWPhoneMenuItem(getResources().getString(R.string.phone_menu_today), R.drawable.ic_launcher));
		adapter.add(new TWPhoneMenuItem(getResources().getString(R.string.phone_menu_archive), R.drawable.icon_archive));
		adapter.add(new TWPhoneMenuItem(getResources().getString(R.string.phone_menu_settings), R.drawable.icon_settings));
		if (TWAppManager.isDemoAvailable(this) && TWUtils.isHoneycombTablet(this)) {
			adapter.add(new TWPhoneMenuItem(getResources().getString(R.string.phone_menu_help), R.drawable.icon_help));
		}

		mDrawerList.setAdapter(adapter);
	}

	@Override
	protected void onStart() {
		super.onStart();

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

		TWApplication myApp = (TWApplication) getApplication();
		// Read before stopActivityTransitionTimer is called, so the check sees the state left by
		// the timer started in onPause.
		if (myApp.wasInBackground) {
			Log.d(TAG, "APP WAS IN BACKGROUND!!");			
			refreshFromBackground();
		}
		
		// Stopped here and started in onPause; TWPhoneRegioActivity follows the same pairing.
		myApp.stopActivityTransitionTimer();

		// -- Checks if app needs an update
		checkAppUpdate();

		// -- Get the latest content when outdated or when the regio changed
		checkIfNeedToStartupAndGetLatestContent();
	}

	@Override
	public void onPause() {
		super.onPause();

		((TWApplication) this.getApplication()).startActivityTransitionTimer();
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();

		unregisterReceiver(mReceiver);
	}

	/**
	 * Refresh the content
	 * 1. Open a new session
	 */
	private void refreshFromBackground() {

		// mReturnedFromBackground and mLatestContentPackage are inherited from
		// TWPhoneBaseActivity; they are set before the session opens so they are current by the
		// time the download callback shows the today view.
		mReturnedFromBackground = true;
		
		// refresh latest content package in global variable
		mLatestContentPackage = ContentPackageHelper.latestContentPackage(this);
		
		// -- This is going to refresh the data when coming back from background
		openNewSession();
	}

	private void openNewSession() {
		// Opening a session comes first; only on success is the package list downloaded, and on
		// failure nothing further happens.
		TWSessionHelper helper = new TWSessionHelper(this);
		helper.setOnSessionHelperListener(new TWSessionHelper.onSessionHelperListener() {
			
			@Override
			public void onOpenNewSessionFinished() {
				downloadContentPackageList();
			}
			
			@Override
			public void onApiException(TWApiException exception) {			
			}
		});
		helper.openNewSession();
	}

	/**
	 * Check if the application needs to startup the initial procedure
	 */
	private void checkIfNeedToStartupAndGetLatestContent() {

		boolean refreshAfterRegioDownloadToken = false;
		Date lateUpdateTime = TWPreferencesHelper.getLastContentPackageUpdate(this);
		
		Date dateNow = new Date();
		// Example: last update at 10:00 and now 11:30 give 5,400,000 ms, which is 90 minutes,
		// above 60, so a download starts if there is a network and none is running; exactly 60
		// minutes does not qualify.
		long timeDiff = dateNow.getTime() - lateUpdateTime.getTime();
		long diffMinutes = TimeUnit.MILLISECONDS.toMinutes(timeDiff);

		// A different stored token means the region changed since this activity loaded; that alone
		// forces a download when there is a network, skipping the age and in-progress checks here.
		if (!downloadToken.equalsIgnoreCase(TWPreferencesHelper.getDownloadToken(this))) {
			refreshAfterRegioDownloadToken = true;
		}		
		
		if ( ( (diffMinutes > 60) && (TWUtils.haveNetworkConnection(this)) && !mDownloadingContentPackages ) || (refreshAfterRegioDownloadToken && TWUtils.haveNetworkConnection(this)) ) {
			
			// display progress
			if (refreshAfterRegioDownloadToken) {
				// The dialog is shown only for a region change and is dismissed in either download
				// callback; storing the new token here stops the next resume from triggering the
				// same change again.
				mProgressDialog = ProgressDialog.show(this, "", "Regio wordt aangepast");				
				downloadToken = TWPreferencesHelper.getDownloadToken(this);
			} 

			downloadContentPackageList();
		}
	}
	
	/**
	 * Download the list of all content packages
	 */
	private void downloadContentPackageList() {

		Log.e(TAG, "downloadContentPackageList");
		
		// Checked again because this is also reached from the session callback; without a network
		// no request starts and mDownloadingContentPackages is left unchanged.
		if (TWUtils.haveNetworkConnection(this)) {
			
			TWContentPackageDownloaderHelper helper = new TWContentPackageDownloaderHelper(this);
			helper.setOnContentPackageDownloaderHelperListener(new TWContentPackageDownloaderHelper.onContentPackageDownloaderHelperListener() {
				
				@Override
				public void onContentPackageListFinished() {
					
					mDownloadingContentPackages = false;
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}

					// On success the today view is rebuilt from the new list; on failure only the
					// flag and dialog are cleared and the current fragment stays.
					showReplicaReaderOrDownloadFragment(false);
				}
				
				@Override
				public void onApiException(TWApiException exception) {
					// failed!
					mDownloadingContentPackages = false;
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
				}
			});

			mDownloadingContentPackages = true;
			helper.downloadContentPackageList(false);
		}
	}
	
	/*
	 * Check if app needs an update
	 */

	private void checkAppUpdate() {

		Log.d(TAG, "app Update force " + TWPreferencesHelper.getBooleanValue(this, "UD_FORCE_UPDATE") + " suggest " + TWPreferencesHelper.getBooleanValue(this, "UD_SUGGEST_UPDATE"));
		// A forced update takes precedence over a suggested one; with neither preference set no
		// version check runs.
		if (TWPreferencesHelper.getBooleanValue(this, "UD_FORCE_UPDATE")) {
			PlayMarketService ms = new PlayMarketService(this);
			ms.level(0).force(true).checkVersion();
		} else if (TWPreferencesHelper.getBooleanValue(this, "UD_SUGGEST_UPDATE")) {
			PlayMarketService ms = new PlayMarketService(this);
			ms.level(0).suggest(true).checkVersion();
		}
	}

	
	// -- On menu item selected
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button opens or closes the drawer
		if (item.getItemId() == android.R.id.home) {
			// The home button toggles the drawer, and the item is still passed to the superclass,
			// whose result is returned.
			if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
				mDrawerLayout.closeDrawer(mDrawerList);
			} else {
				mDrawerLayout.openDrawer(mDrawerList);
			}
		}
		return super.onOptionsItemSelected(item);
	}

}
