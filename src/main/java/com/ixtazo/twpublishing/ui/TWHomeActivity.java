/*
 * Runs the home screen's startup sequence and drives its split layout, with a slideshow on the
 * left and an overlay fragment on the right. Startup opens a session when online, then
 * startupFinished restores subscriptions, checks for updates, and fetches the splash ad. It then
 * loads the content package list, after which the right pane becomes the internet overlay,
 * registers for push, and downloads home images before the slideshow starts. Boolean fields carry
 * state between lifecycle callbacks and asynchronous listeners. Two runnables are posted on static
 * handlers: one hides the ad and reveals the slideshow, and one starts the slideshow animation.
 * Download progress from HomeInterface is forwarded to the internet overlay once it exists.
 */
package com.ixtazo.twpublishing.ui;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.ixtazo.twpublishing.C2DMessaging;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWAdvertiseHelper;
import com.ixtazo.twpublishing.api.TWAdvertiseHelper.onAdvertiseHelperListener;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWContentPackageDownloaderHelper;
import com.ixtazo.twpublishing.api.TWContentPackageDownloaderHelper.onContentPackageDownloaderHelperListener;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.TWSessionHelper;
import com.ixtazo.twpublishing.api.TWSessionHelper.onSessionHelperListener;
import com.ixtazo.twpublishing.dao.Advertise;
import com.ixtazo.twpublishing.helper.ArchiveHelper;
import com.ixtazo.twpublishing.helper.HomeImagesHelper;
import com.ixtazo.twpublishing.helper.HomeImagesHelper.onHomeImagesHelperListener;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.util.Date;
import java.util.concurrent.TimeUnit;

@TargetApi(11)
public class TWHomeActivity extends TWHomeBaseActivity implements HomeInterface {

	private static final String TAG = "TWHomeActivity";

	/**
	 * These tags double as lookup keys for finding the slideshow and overlay fragments later.
	 */
	private static final String LEFT_LAYOUT = "left_layout";
	private static final String RIGHT_LAYOUT = "right_layout";

	private static ImageView imgAdvertise;
	private TWHomeOverlayInternetFragment internetFragment;

	/**
	 * Each post of mUpdateTimeTask assigns a new Handler here, and onPause removes the task from
	 * whichever instance is current.
	 */
	private static Handler handler;
	
	/**
	 * This becomes true once the home images are downloaded, or at once when offline;
	 * showFrontListSlideshow requires it together with mSlideShowStopped.
	 */
	private boolean mDownloadHomeImagesComplete;
	private boolean mReaderOpened;
	private boolean mNeedToStartup;
	/**
	 * It is set when onPause removes a pending mUpdateTimeTask; with isShowingAd it tells onResume
	 * to post the task again.
	 */
	private boolean mUpdateTaskStopped;
	/**
	 * It is true from initStartup until showRightFragment, and it blocks elapsed-time restarts in
	 * checkIfNeedToStartupAndGetLatestContent while a startup is running.
	 */
	private boolean mStartingUp;
	private boolean isShowingAd;
	private boolean mSlideShowStopped;

	/**
	 * The token captured here is compared with the stored one on each check, and a change forces a
	 * new startup.
	 */
	private String currentDownloadToken;
	
	@Override
	public void fireTrackerEvent(String nameEvent) {
		AnalyticsUtils.getInstance(getApplicationContext()).trackEvent("Home", "Click", nameEvent, 0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.home_layout);

		currentDownloadToken = TWPreferencesHelper.getDownloadToken(this);
		
		imgAdvertise = (ImageView) findViewById(R.id.imgAdvertise);

		// After re-creation an internet overlay may still sit under RIGHT_LAYOUT, so it is removed
		// and a fresh TWHomeOverlayFragment takes the right pane until startup replaces it.
		Fragment fragmentRight = getFragmentManager().findFragmentByTag(RIGHT_LAYOUT);
		if(fragmentRight != null) {
			if(fragmentRight instanceof TWHomeOverlayInternetFragment) {
				TWHomeOverlayInternetFragment internet = (TWHomeOverlayInternetFragment)fragmentRight;
				FragmentTransaction transaction = getFragmentManager().beginTransaction();			
				transaction.remove(internet).commit();		
			}
		}

		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		TWHomeOverlayFragment overlay = TWHomeOverlayFragment.newInstance();
		transaction.add(R.id.right_layout, overlay, RIGHT_LAYOUT);

		// The slideshow is added to the left pane hidden; mUpdateTimeTask fades it in once the ad
		// period ends.
		TWImageSlideshowFragment imgSlideshow = TWImageSlideshowFragment.newInstance();
		transaction.add(R.id.left_layout, imgSlideshow, LEFT_LAYOUT).commit();
		transaction.hide(imgSlideshow);

		// Cleared before the startup, which sets it again once the images are ready.
		mDownloadHomeImagesComplete = false;
		// Forcing this flag true makes the check below run initStartup regardless of elapsed time
		// or network state.
		mNeedToStartup = true;
		checkIfNeedToStartupAndGetLatestContent();

		ArchiveHelper helper = new ArchiveHelper(this);
		helper.archiveContentPackages();

		// The slideshow is marked as not running so showFrontListSlideshow is allowed to start it.
		mSlideShowStopped = true;
		
	}

	private void checkIfNeedToStartupAndGetLatestContent() {
		Date lateUpdateTime = TWPreferencesHelper.getLastContentPackageUpdate(this);

		Date dateNow = new Date();
		long diffInMs = dateNow.getTime() - lateUpdateTime.getTime();
		// toMinutes truncates, so 5 min 59 s gives 5, which does not pass the "> 5" test, while 6
		// min 10 s gives 6 and restarts when online and no startup is running.
		long diff = TimeUnit.MILLISECONDS.toMinutes(diffInMs);
		boolean downloadTokenChanged = !currentDownloadToken.equalsIgnoreCase(TWPreferencesHelper.getDownloadToken(this)); 
		
		Log.e(TAG, "diffMinutes " + diff + " mStartingUp " + mStartingUp + " mNeedToStartup " + mNeedToStartup + " downloadTokenChanged " + downloadTokenChanged);  
		// mNeedToStartup or a changed download token restarts even offline; initStartup then skips
		// the session and goes straight to startupFinished.
		if((diff > 5 && TWUtils.haveNetworkConnection(this) && !mStartingUp) || mNeedToStartup || downloadTokenChanged) {
			// The stored token is adopted so the same change does not trigger another restart.
			currentDownloadToken = TWPreferencesHelper.getDownloadToken(this);			
			initStartup();			
		}

	}

	@Override
	protected void onDestroy(){
		mUpdateTimeTask = null;
		internetFragment = null;
		imgAdvertise= null;
		super.onDestroy();
	}

	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			Log.e(TAG,"RUN UPDATE TASK!!");
			// The ad period is over, so the ad image is hidden and the left slideshow is faded in.
			isShowingAd = false;
			if (imgAdvertise != null){
				imgAdvertise.setVisibility(View.GONE);
			}
			try {
				TWImageSlideshowFragment slideshow = (TWImageSlideshowFragment) getFragmentManager().findFragmentByTag(LEFT_LAYOUT);
				if(slideshow != null) {					
					FragmentTransaction transaction = getFragmentManager().beginTransaction();			
					transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					// commitAllowingStateLoss lets the delayed task commit even after the activity
					// state has been saved, where a plain commit would throw.
					transaction.show(slideshow).commitAllowingStateLoss();
				}
			} catch(IllegalStateException e1){
				e1.printStackTrace();
				new TWApiException(e1.getMessage());
			}
		}
	};

	@Override
	public void refreshFromBackground() {
		Log.i(TAG, "activities REFRESH BACKGROUND!!");
		// Called through HomeInterface when the app returns from the background, and it restarts
		// without checking time or token.
		initStartup();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.e(TAG,"HOME RESUME");
		mReaderOpened = false;
		// onCreate already ran a startup with this flag set, so clearing it here leaves elapsed
		// time and token change as the only triggers, and mStartingUp keeps an in-flight startup
		// from being repeated.
		mNeedToStartup = false;
		Log.d(TAG,"isShowingAd " + isShowingAd + " mUpdateTaskStopped " + mUpdateTaskStopped);
		
		// An ad-hide task removed in onPause while an ad was showing is posted again with a 1 ms
		// delay, so the slideshow appears right after returning.
		if(mUpdateTaskStopped && isShowingAd) {
			handler = new Handler();
			handler.postDelayed(mUpdateTimeTask, 1);
		}
		checkIfNeedToStartupAndGetLatestContent();

		// During an active download the download helper's listener is set again; otherwise the
		// overlay buttons are reset to their idle state.
		if(((TWApplication) getApplicationContext()).isDownloading()) {
			TWDownloadHelper helper = TWDownloadHelper.getInstance(getApplicationContext());
			helper.setOnDownloadHelperListener(downloadListener);
		} else if(internetFragment != null){
			internetFragment.resetButtons();
		}
		if(internetFragment != null) {
			internetFragment.updateDownloadButtonText();
		}

		// Passing true means the slideshow animation is posted to start after a 5 s delay, not at
		// once.
		showFrontListSlideshow(true);

	}

	@Override
	public void onPause() {
		super.onPause();
		Log.e(TAG,"HOME PAUSE");
		if(handler != null) {
			handler.removeCallbacks(mUpdateTimeTask);
			mUpdateTaskStopped = true;
		}
		if(mSlideshowHandler != null) {
			mSlideshowHandler.removeCallbacks(mSlideshowTask);
			// The field is nulled so the next showFrontListSlideshow call creates a fresh handler.
			mSlideshowHandler = null;
		}
		TWImageSlideshowFragment slideshow = (TWImageSlideshowFragment) getFragmentManager().findFragmentByTag(LEFT_LAYOUT);
		if(slideshow != null) {
			slideshow.stopAnimation(); 
			// Marking the slideshow stopped lets showFrontListSlideshow start it again on the next
			// resume.
			mSlideShowStopped = true;
		}
		
	}

	private void initStartup() {
		Log.e(TAG,"INIT STARTUP");

		mStartingUp = true;
		// The defaults from preferences_messages are written into "ds-prefs"; passing false means
		// they are applied only if defaults were not set before.
		PreferenceManager.setDefaultValues(this, "ds-prefs", Context.MODE_PRIVATE, R.xml.preferences_messages, false);

		if(TWUtils.haveNetworkConnection(getApplicationContext())) {
			openNewSession();
		} else {
			startupFinished();
		}
	}

	@Override
	protected void downloadSplashAdvertise() {
		Log.e(TAG, "downloadSplashAdvertise");
		if(TWUtils.haveNetworkConnection(this)) {
			TWAdvertiseHelper helper = new TWAdvertiseHelper(this);
			helper.setOnAdvertiseHelperListener(new onAdvertiseHelperListener() {

				@Override
				public void onAdvertiseResult(Advertise advertise) {
					// A returned ad is shown for its duration; a null ad or an error hides the ad
					// area after 1 ms instead.
					if(advertise != null ) {
						displayAdvertise(advertise);
					} else {
						handler = new Handler();
						handler.postDelayed(mUpdateTimeTask, 1);
					}
				}

				@Override
				public void onApiException(TWApiException exception) {
					handler = new Handler();
					handler.postDelayed(mUpdateTimeTask, 1);
				}
			});
			helper.getStartupAdvertise();
		} 
	}

	private void displayAdvertise(Advertise advertise) {
		isShowingAd = true;
		AQuery aq = new AQuery(this);
		aq.id(R.id.imgAdvertise).image(advertise.getUrlLandscape());
		isShowingAd = true;
		handler = new Handler();
		// The ad duration is multiplied by 1000, so a duration of 5 keeps the ad visible for 5000
		// ms before mUpdateTimeTask runs.
		handler.postDelayed(mUpdateTimeTask, advertise.getDuration() * 1000);
	}

	private void showRightFragment() {
		Log.e(TAG,"SHOW RIGHT FRAGMENT");
		try {
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			// A new overlay replaces whatever is in the right pane, and the reference is kept so
			// download progress calls can reach it.
			internetFragment = new TWHomeOverlayInternetFragment();
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			transaction.replace(R.id.right_layout, internetFragment, RIGHT_LAYOUT).commitAllowingStateLoss();
		} catch(IllegalStateException e) {
			e.printStackTrace();
		}

		// Startup ends here, so the content list step (success, error or offline) is what clears
		// both flags.
		mStartingUp = false;
		mNeedToStartup = false;

	}

	private void downloadContentPackageList() {
		
		if (!TWUtils.haveNetworkConnection(this)) {
			showRightFragment();
		} else {
			TWContentPackageDownloaderHelper helper = new TWContentPackageDownloaderHelper(this);
			helper.setOnContentPackageDownloaderHelperListener(new onContentPackageDownloaderHelperListener() {

				@Override
				public void onContentPackageListFinished() {
					showRightFragment();
				}

				@Override
				public void onApiException(final TWApiException exception) {
					showRightFragment();
				}
			});
			helper.downloadContentPackageList(false);
		}
	}

	private void showFrontListSlideshow(boolean needToWait) {
		if(getFragmentManager().findFragmentByTag(LEFT_LAYOUT) != null) {
			// Both conditions must hold, and setting mSlideShowStopped to false afterwards
			// prevents a second start until onPause sets it again.
			if(mSlideShowStopped && mDownloadHomeImagesComplete) {
				TWImageSlideshowFragment slideshow = (TWImageSlideshowFragment) getFragmentManager().findFragmentByTag(LEFT_LAYOUT);
				// onResume passes true to start the slideshow after 5 s, while the image-download
				// paths pass false to start it at once.
				if(needToWait) {
					mSlideshowHandler = new Handler();
					mSlideshowHandler.postDelayed(mSlideshowTask, 5000);
				} else {
					slideshow.startAnimation();
				}
				mSlideShowStopped = false;
			}
		}
	}

	private static Handler mSlideshowHandler;
	private Runnable mSlideshowTask = new Runnable() {
		@Override
		public void run() {
			Log.e(TAG, "start slideshow task!");
			TWImageSlideshowFragment slideshow = (TWImageSlideshowFragment) getFragmentManager().findFragmentByTag(LEFT_LAYOUT);
			if(slideshow != null) {
				slideshow.startAnimation();
			}
		}

	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void openNewSession() {
		Log.d(TAG, "HOME - OPEN NEW SESSION");
		TWSessionHelper helper = new TWSessionHelper(this);
		helper.setOnSessionHelperListener(new onSessionHelperListener() {

			@Override
			public void onOpenNewSessionFinished() {
				startupFinished();
			}

			@Override
			public void onApiException(TWApiException exception) {
				Log.e(TAG, "HOME ERROR OPEN SESSION");
				startupFinished();
			}
		});
		helper.openNewSession();
	}

	private void startupFinished() {
		Log.d(TAG, "HOME - startup finished!");
		// These steps are started in sequence without waiting on each other; only the content list
		// and home images report back through listeners.
		TWUtils.checkLogFile(this);
		restoreSubscriptions();
		checkAppUpdate();
		downloadSplashAdvertise();
		downloadContentPackageList();
		if (Build.VERSION.SDK_INT >= 8) {
				// Push registration uses the configured GCM project id when GCM is available, and
				// otherwise a fixed sender string.
				if(TWAppManager.isGCMAvailable(this)) {
					C2DMessaging.register(this, TWAppManager.getGCMProjectId(this));
				} else {			
					C2DMessaging.register(this, "push-sender@publisher.example");
				}
		}
		
		// Offline, no image download is attempted. Images count as complete and the slideshow
		// starts at once, or from onCreate, after onResume's wait.
		if(!TWUtils.haveNetworkConnection(this)) {
			handler = new Handler();
			// A 2 ms delay hides the ad area almost at once, since no ad is fetched offline.
			handler.postDelayed(mUpdateTimeTask, 2);
			mDownloadHomeImagesComplete = true;
			showFrontListSlideshow(false);
		} else {
			// Online, the slideshow waits for the images; a download error leaves
			// mDownloadHomeImagesComplete false, so this path does not start it.
			HomeImagesHelper helper = new HomeImagesHelper(this);
			helper.setOnHomeImagesHelperListener(new onHomeImagesHelperListener() {
				
				@Override
				public void onDownloadHomeImagesComplete() {					
					mDownloadHomeImagesComplete = true;
					showFrontListSlideshow(false);
				}
				
				@Override
				public void onApiException(TWApiException exception) {
					
				}
			});
			helper.downloadHomeImages();
		}
	}

	@Override
	public void resetDownloadProgressStatus() {
		// internetFragment stays null until showRightFragment runs, so progress calls before then
		// are ignored.
		if(internetFragment != null){
			internetFragment.resetButtons();
		}
	}

	@Override
	public void updateForStartDownload() {
		if(internetFragment != null){
			internetFragment.startDownload();
		}
	}

	@Override
	public void updateProgress(float downloadPercentage, int numberOfPages) {
		// The download percentage and page count are passed through unchanged to the overlay for
		// display.
		if(internetFragment != null){
			internetFragment.updateProgress(downloadPercentage, numberOfPages);
		}
	}
	
	

}
