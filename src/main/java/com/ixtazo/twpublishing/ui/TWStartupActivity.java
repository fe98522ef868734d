/*
 * Runs the app's launch sequence and ends by opening a home screen chosen by device type and the
 * configured home style, a number from 0 to 5. onCreate fixes the orientation, and
 * checkForAppUpgrade compares the stored version code with the installed one. Both its paths lead
 * to initStartup. From there, listener callbacks chain the steps: open an API session, refresh
 * user profiles, then fetch regions, save the chosen one, load the content package list, copy the
 * bundled reader, and show an optional advertise image for a set time. Session, region, profile
 * and package-list errors close the activity. The mStartupCancelled flag and mHandler are shared,
 * and onDestroy uses both to stop late launches.
 */
package com.ixtazo.twpublishing.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.google.analytics.tracking.android.EasyTracker;
import com.ixtazo.twpublishing.C2DMessaging;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWContentPackageDownloaderHelper;
import com.ixtazo.twpublishing.api.TWRegioHelper;
import com.ixtazo.twpublishing.api.TWSessionHelper;
import com.ixtazo.twpublishing.api.TWUserValidationHelper;
import com.ixtazo.twpublishing.api.model.TWRegio;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.FileLocationHelper;
import com.ixtazo.twpublishing.helper.TWDownloadFileManager;
import com.ixtazo.twpublishing.ui.flanderstoday.FTHomeActivity;
import com.ixtazo.twpublishing.ui.flanderstoday.FTPhoneHomeActivity;
import com.ixtazo.twpublishing.ui.phone.TWPhoneHomeActivity;
import com.ixtazo.twpublishing.ui.to.DSAMainActivity;
import com.ixtazo.twpublishing.ui.to.SideMenuMainActivity;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWAssetsCopier;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.io.File;
import java.util.List;

/**
 * Startup activity.
 */
public class TWStartupActivity extends Activity {
	/**
	 * Set in onDestroy; openMain, openDSAMain and openNB3Main launch nothing once it is true, so a
	 * callback or delayed task that fires after destruction cannot open those screens.
	 */
	protected static final String TAG = "TWStartupActivity";
	/**
	 * Bundle key under which onSaveInstanceState stores mStartingUp.
	 */
	private static final String STARTING_UP = "STARTING_UP";
	/**
	 * Set to true in initStartup when the startup sequence begins.
	 */
	private boolean mStartingUp;
	protected boolean mStartupCancelled;
	/**
	 * Only ever posts mUpdateTimeTask, which onDestroy removes again.
	 */
	private final Handler mHandler = new Handler();

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with activityStop in onStop for activity-level analytics tracking.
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
		TWApplication myApp = (TWApplication) this.getApplication();
		// Mirrors onPause, which starts the same application timer; each resume of this activity
		// stops it again.
		myApp.stopActivityTransitionTimer();
	}

	@Override
	public void onPause() {
		super.onPause();
		TWApplication myApp = (TWApplication) this.getApplication();
		myApp.startActivityTransitionTimer();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
		mStartupCancelled = true;
		// Drops an advertise timeout that has not run yet, so openMain is not posted after
		// destruction.
		mHandler.removeCallbacks(mUpdateTimeTask);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.startup_layout);
		Log.e(TAG, "onCreate startup!");

		if (TWAppManager.getHomeStyle(this) == 2) {
			if (TWUtils.isHoneycombTablet(this))
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}

		// Styles 3 and 4 lock to portrait. Every other style locks to landscape on Honeycomb
		// tablets and to portrait elsewhere, and the sensor picks which of the two directions.
		if (TWAppManager.getHomeStyle(this) == 3 || TWAppManager.getHomeStyle(this) == 4) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		} else {
			if (TWUtils.isHoneycombTablet(this)) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			}
		}

		// Startup proper waits for the version check, which continues through continueAfterUpdate
		// or through onApplicationUpgrade.
		checkForAppUpgrade();
	}

	private void initStartup() {
		// Legacy page-view tracking is used only when analytics v2 is not available. On tablets
		// with home style 0 and no region screen after first startup, the session and downloads
		// are skipped and the home screen opens at once. Phones always go through startup.
		Log.d(TAG, "initStartup!!");
		if(!TWAppManager.analyticsV2Available(getApplicationContext()))
			AnalyticsUtils.getInstance(getApplicationContext()).trackPageView("Startup");

		mStartingUp = true;
		if (TWUtils.isHoneycombTablet(this)) {
			if (TWAppManager.showRegionAfterFirstStartup(this) || TWAppManager.getHomeStyle(this) != 0) {
				startup();
			} else {
				openMain();
			}
		} else {
			startup();
		}

	}

	public void setupViews() {
	}

	/**
	 * Over nemen van afstellingen. Indien nodig openen api sessie en downloaden van basis zaken.
	 */
	private void startup() {
		// With a connection, the session is opened and push registration is requested, the latter
		// only on API level 8 or higher. Without one, the app can still open if a content package
		// was stored earlier; otherwise a toast is shown and the activity closes.
		if (TWUtils.haveNetworkConnection(getApplicationContext())) {
			openNewSession();
			if (Build.VERSION.SDK_INT >= 8) {
				// Uses the configured GCM project id when GCM is available, otherwise a fixed
				// sender.
				if (TWAppManager.isGCMAvailable(this)) {
					C2DMessaging.register(this, TWAppManager.getGCMProjectId(this));
				} else {
					C2DMessaging.register(this, "push-sender@mail.example");
				}
			}
		} else {
			ContentPackage contentPackage = ContentPackageHelper.latestContentPackage(this);
			if (contentPackage != null) {
				openMain();
			} else {
				Toast t = Toast.makeText(this, "Niet mogelijk om de applicatie te openen. Controleer uw internetverbinding!", Toast.LENGTH_LONG);
				t.show();
				finish();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(STARTING_UP, mStartingUp);
	}

	/**
	 * The listener is set before openNewSession is called so the result reaches it. Success
	 * continues in startupIsFinished; an API error prints its trace when present and closes the
	 * activity.
	 */
	private void openNewSession() {
		Log.e(TAG, "STARTUP - open session");
		TWSessionHelper sessionHelper = new TWSessionHelper(this);
		sessionHelper.setOnSessionHelperListener(new TWSessionHelper.onSessionHelperListener() {

			@Override
			public void onOpenNewSessionFinished() {
				Log.d(TAG, "open new session finished");
				startupIsFinished();
			}

			@Override
			public void onApiException(TWApiException exception) {
				if (exception != null) {
					exception.printStackTrace();
				}
				finish();
			}
		});
		sessionHelper.openNewSession();
	}

	private void startupIsFinished() {
		Log.e(TAG, "STARTUP - finished");

		TWUserValidationHelper helper = new TWUserValidationHelper(TWStartupActivity.this);
		// Profiles are refreshed without a listener, so the branch below does not wait for that
		// update.
		helper.updateUserProfiles();

		// On tablets, styles 0 and 1 (style 1 after inserting home publications) show the region
		// screen or the advertise. Style 2 may also fetch regions or the package list. Style 5
		// loads the package list, and styles 3 and 4 copy the reader first.
		if (TWUtils.isHoneycombTablet(this)) {
			if (TWAppManager.getHomeStyle(this) == 0) {
				// The region screen appears only when no download token is stored yet and regions
				// are to be shown after first startup.
				if (TWPreferencesHelper.getDownloadToken(this) == null && TWAppManager.showRegionAfterFirstStartup(this)) {
					showRegioActivity();
				} else {
					showAdvertise();
				}
			} else if (TWAppManager.getHomeStyle(this) == 1) {
				if (TWUtils.isHoneycombTablet(this)) {
					TWSessionHelper sessionHelper = new TWSessionHelper(this);
					sessionHelper.insertToHomePublications();
					if (TWPreferencesHelper.getDownloadToken(this) == null && TWAppManager.showRegionAfterFirstStartup(this) && TWUtils.isHoneycombTablet(this)) {
						showRegioActivity();
					} else {
						showAdvertise();
					}
				} else {
					if (TWPreferencesHelper.getDownloadToken(this) == null || TWPreferencesHelper.getRegioName(this) == null) {
						if (!TWAppManager.showRegionAfterFirstStartup(this)) {
							downloadContentPackageList();
						} else {
							downloadRegios();
						}
					} else {
						downloadContentPackageList();
					}
				}
			} else if (TWAppManager.getHomeStyle(this) == 2) {
				if (TWPreferencesHelper.getDownloadToken(this) == null && TWAppManager.showRegionAfterFirstStartup(this) && TWUtils.isHoneycombTablet(this)) {
					showRegioActivity();
				} else {
					if (TWPreferencesHelper.getDownloadToken(this) == null || TWPreferencesHelper.getRegioName(this) == null) {
						downloadRegios();
					} else {
						downloadContentPackageList();
					}
				}
			} else if (TWAppManager.getHomeStyle(this) != 3 && TWAppManager.getHomeStyle(this) != 4) {
				if (TWAppManager.getHomeStyle(this) == 5) {
					downloadContentPackageList();
				}
			} else {
				copyReaderFromBundleToCachesDirectory();
			}
		} else {
			// On phones, style 3 copies the reader. Every other style loads the package list,
			// fetching regions first only when the token or region name is missing and regions are
			// to be shown.
			if (TWAppManager.getHomeStyle(this) == 3) {
				copyReaderFromBundleToCachesDirectory();
			} else {
				if (TWPreferencesHelper.getDownloadToken(this) == null || TWPreferencesHelper.getRegioName(this) == null) {
					if (!TWAppManager.showRegionAfterFirstStartup(this)) {
						downloadContentPackageList();
					} else {
						downloadRegios();
					}
				} else {
					downloadContentPackageList();
				}
			}
		}
	}

	/**
	 * Fetches the region list; saveSelectedRegio continues the chain from the callback.
	 */
	private void downloadRegios() {
		TWRegioHelper regioHelper = new TWRegioHelper(this);
		regioHelper.setOnRegioHelperListener(new TWRegioHelper.onRegioHelperListener() {

			@Override
			public void onCompleted(List<TWRegio> regioList) {
				// The first region is chosen automatically; an empty list closes the activity.
				// On error the activity closes as well.
				if (regioList == null || regioList.isEmpty()) {
					finish();
					return;
				}
				TWRegio selectedRegio = regioList.get(0);
				saveSelectedRegio(selectedRegio);
			}

			@Override
			public void onApiException(TWApiException exception) {
				finish();
			}
		});
		regioHelper.downloadRegios();
	}

	/**
	 * Token and region name are stored only after the profile update succeeds, so a failed update
	 * leaves both unset and the next start takes the missing-token branches again. regio is final
	 * so the anonymous listener can read it.
	 */
	private void saveSelectedRegio(final TWRegio regio) {
		TWUserValidationHelper helper = new TWUserValidationHelper(TWStartupActivity.this);
		helper.setOnUserValidationHelperListener(new TWUserValidationHelper.onUserValidationHelperListener() {

			@Override
			public void onCompleted() {
				Log.d(TAG, "complete!!");
				TWPreferencesHelper.setDownloadToken(TWStartupActivity.this, regio.getDownloadToken());
				TWPreferencesHelper.setRegioName(TWStartupActivity.this, regio.getName());
				downloadContentPackageList();
			}

			@Override
			public void onApiException(TWApiException exception) {
				finish();
			}
		});
		helper.updateUserProfileWithRegio(regio);
	}

	private void showRegioActivity() {
		// Opens the region screen without transition animation; this activity is not finished, so
		// it stays on the stack behind it.
		Intent intent = new Intent(this, TWRegioActivity.class);
		startActivity(intent);
		overridePendingTransition(0, 0);
	}

	private void downloadContentPackageList() {
		Log.e(TAG, "STARTUP - download contentpackage list");
		// Without a network connection this returns without starting a download or calling any
		// listener. Success continues with doNextStepAfterContentPackageList; an API error closes
		// the activity.
		if (TWUtils.haveNetworkConnection(this)) {
			TWContentPackageDownloaderHelper contentPackageHelper = new TWContentPackageDownloaderHelper(this);
			contentPackageHelper.setOnContentPackageDownloaderHelperListener(new TWContentPackageDownloaderHelper.onContentPackageDownloaderHelperListener() {
				@Override
				public void onContentPackageListFinished() {
					doNextStepAfterContentPackageList();
				}

				@Override
				public void onApiException(TWApiException exception) {
					if (exception != null) {
						exception.printStackTrace();
					}
					finish();
				}
			});
			contentPackageHelper.downloadContentPackageList(false);
		}
	}

	/**
	 * Hook for subclasses; the default shows the advertise.
	 */
	protected void doNextStepAfterContentPackageList() {
		showAdvertise();
	}

	protected void showAdvertise() {
		// When the advertise file exists, the startup layout is swapped for the advertise layout
		// and the image loads. mUpdateTimeTask then opens the home screen after the configured
		// delay. Without the file the home screen opens at once.
		File targetFile = FileLocationHelper.splashAdvertiseImage(this);
		Log.d(TAG, "showAdvertise");
		if (targetFile.exists()) {
			Log.d(TAG, "advertise exists");
			RelativeLayout layoutStartup = (RelativeLayout) this.findViewById(R.id.layoutStartup);
			layoutStartup.setVisibility(View.GONE);

			RelativeLayout layoutAdvertise = (RelativeLayout) this.findViewById(R.id.layoutAdvertise);
			layoutAdvertise.setVisibility(View.VISIBLE);

			AQuery aq = new AQuery(this);
			aq.id(R.id.imgAdvertise).image(targetFile, 0);

			int splashAdvertiseDuration = TWPreferencesHelper.getIntvalue(this, "splashAdvertiseDuration");
			Log.d(TAG, "splashAdvertiseDuration " + splashAdvertiseDuration);
			// The stored value is in seconds, so 3 becomes 3000 ms; a value of 0 posts the task
			// with no delay.
			mHandler.postDelayed(mUpdateTimeTask, splashAdvertiseDuration * 1000); // 1000 = 1 second

		} else {
			Log.d(TAG, "no advertise at " + targetFile);
			openMain();
		}
	}

	private void copyReaderFromBundleToCachesDirectory() {
		// Copying is skipped when the default reader HTML file already exists; every path ends in
		// doNextStepAfterCopyResources.
		if (TWDownloadFileManager.getDefaultReaderHtmlFile(this).exists()) {
			doNextStepAfterCopyResources();
		} else {
			TWAssetsCopier assetsCopier = new TWAssetsCopier(this);
			assetsCopier.setOnAssetsCopierListener(new TWAssetsCopier.onAssetsCopierListener() {

				@Override
				public void onCompleted() {
					doNextStepAfterCopyResources();
				}

				@Override
				public void onApiException(TWApiException exception) {
					doNextStepAfterCopyResources();
				}
			});
			// Assets are copied only on Honeycomb tablets or in the night edition; otherwise
			// startup continues without copying. A failed copy is removed and startup goes on.
			if (TWUtils.isHoneycombTablet(this) || TWAppManager.isNightEdition(this)) {
				assetsCopier.copyDefaultReaderFromAssets();
			} else {
				doNextStepAfterCopyResources();
			}
		}
	}

	private void doNextStepAfterCopyResources() {
		// Style 3 shows the region screen when regions are to be shown and no token is stored,
		// else the advertise. Style 4 does so only on tablets. Otherwise it loads the package list
		// when a default token is used or both token and region name are stored, and fetches
		// regions first when neither holds. Other styles show the advertise.
		if (TWAppManager.getHomeStyle(this) == 3) {
			if (TWAppManager.showRegionAfterFirstStartup(this) && TWPreferencesHelper.getDownloadToken(this) == null) {
				showRegioActivity();
			} else {
				showAdvertise();
			}
		} else if (TWAppManager.getHomeStyle(this) == 4) {
			if (TWPreferencesHelper.getDownloadToken(this) == null && TWAppManager.showRegionAfterFirstStartup(this) && TWUtils.isHoneycombTablet(this)) {
				showRegioActivity();
			} else {
				if (TWAppManager.getUseDefaultDownloadToken(getApplicationContext()) || (TWPreferencesHelper.getDownloadToken(this) != null && TWPreferencesHelper.getRegioName(this) != null)) {
					downloadContentPackageList();
				} else {
					downloadRegios();
				}
			}
		} else {
			showAdvertise();
		}

	}

	/**
	 * Ends the advertise display; onDestroy removes it, and openMain also checks
	 * mStartupCancelled.
	 */
	private final Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			openMain();
		}
	};

	/**
	 * Overwrite this to implement version check and any other next steps. The default continues the startup.
	 */
	protected void onApplicationUpgrade(int fromVersionCode) {
		// An override that never calls continueAfterUpdate stops startup here. fromVersionCode is
		// the last stored version code, or 0 on a first start where a user id is already stored.
		continueAfterUpdate();
	}

	/**
	 * Checks whether the application was upgraded since the last start.
	 */
	private void checkForAppUpgrade() {
		Log.d(TAG, "checkForAppUpgrade - start");
		// -1 marks a first start. For example, stored 12 and installed 13 gives
		// onApplicationUpgrade(12) and then stores 13. Stored 13 or higher gives a regular
		// startup.
		int lastStartedVersion = -1;
		int currentVersion;
		try {

			lastStartedVersion = TWPreferencesHelper.getLastStartedVersion(this);
			PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			currentVersion = pInfo.versionCode;

			// is not first start
			if (lastStartedVersion != -1) {
				Log.d(TAG, "checkForAppUpgrade - not first start");
				if (currentVersion > lastStartedVersion) {
					Log.d(TAG, "checkForAppUpgrade - performing upgrade from " + lastStartedVersion + " to " + currentVersion);
					onApplicationUpgrade(lastStartedVersion);
					// Stored only after the hook returns; if the hook throws, the catch closes the
					// activity with the old value kept, so the upgrade runs again next start.
					TWPreferencesHelper.setLastStartedVersion(this, currentVersion);
				} else {
					Log.d(TAG, "checkForAppUpgrade - regual startup");
					continueAfterUpdate();
				}

			} else {
				// Stored before anything else, so the next start compares against this version.
				TWPreferencesHelper.setLastStartedVersion(this, currentVersion);

				// a stored user id means an existing install of this application was updated
				if (TWPreferencesHelper.getIntvalue(this, "UD_USER_ID") != 0) {
					Log.d(TAG, "checkForAppUpgrade - first start in updated application");
					// 0 is passed because no earlier version code was stored.
					onApplicationUpgrade(0);
				} else {
					Log.d(TAG, "checkForAppUpgrade - first start");
					continueAfterUpdate();
				}
			}

		} catch (Exception e) {
			// Any exception here, including a failed package lookup, closes the activity without
			// starting.
			Log.e(TAG, "checkForAppUpgrade - unable to get current version");
			finish();
		}
	}

	/**
	 * Continue startup after implemented update check or any other.
	 */
	private void continueAfterUpdate() {
		initStartup();
	}

	private void openDSAMain() {
		Log.d(TAG, "mStartupCancelled " + mStartupCancelled);
		if (!mStartupCancelled) {
			Log.e(TAG, "openDSAMain");
			// Style 3 home screen, opened without animation; this activity finishes so Back does
			// not return to it.
			Intent intent = new Intent(this, DSAMainActivity.class);
			startActivity(intent);
			overridePendingTransition(0, 0);
			finish();
		}
	}

	/**
	 * Style 4 counterpart of openDSAMain, opening SideMenuMainActivity; protected so subclasses
	 * can call or override it.
	 */
	protected void openNB3Main() {
		Log.d(TAG, "mStartupCancelled " + mStartupCancelled);
		if (!mStartupCancelled) {
			Log.e(TAG, "openDSAMain");
			Intent intent = new Intent(this, SideMenuMainActivity.class);
			startActivity(intent);
			overridePendingTransition(0, 0);
			finish();
		}
	}

	private void openMain() {
		Log.e(TAG, "openMain");
		if (mStartupCancelled) {
			return;
		}
		// Tablets pick the home screen by style, and styles 3 and 4 go through their guarded
		// methods. On phones, style 3 opens the DSA screen. Other styles need a stored content
		// package: style 5 gets FTPhoneHomeActivity, the rest TWPhoneHomeActivity. Without a
		// package, a toast is shown and the activity closes.
		if (TWUtils.isHoneycombTablet(this)) {
			if (TWAppManager.getHomeStyle(this) == 0) {
				Intent intent = new Intent(this, TWHomeActivity.class);
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
			} else if (TWAppManager.getHomeStyle(this) == 1) {
				Intent intent = new Intent(this, TWHomeNewsPaperActivity.class);
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
			} else if (TWAppManager.getHomeStyle(this) == 2) {
				Intent intent = new Intent(this, TWHomeArchiveSplitActivity.class);
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
			} else if (TWAppManager.getHomeStyle(this) == 3) {
				openDSAMain();
			} else if (TWAppManager.getHomeStyle(this) == 4) {
				openNB3Main();
			} else if (TWAppManager.getHomeStyle(this) == 5) {
				Intent intent = new Intent(this, FTHomeActivity.class);
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
			}
		} else {
			if (TWAppManager.getHomeStyle(this) == 3) {
				openDSAMain();
			} else {
				Intent intent;
				ContentPackage contentPackage = ContentPackageHelper.latestContentPackage(this);
				if (contentPackage != null) {
					if (TWAppManager.getHomeStyle(this) == 5) {
						intent = new Intent(this, FTPhoneHomeActivity.class);
					} else {
						intent = new Intent(this, TWPhoneHomeActivity.class);
					}

					startActivity(intent);
					overridePendingTransition(0, 0);
					finish();
				} else {
					Toast t = Toast.makeText(this, R.string.startup_error_no_contentpackage, Toast.LENGTH_LONG);
					t.show();
					finish();
				}
			}
		}

	}
}
