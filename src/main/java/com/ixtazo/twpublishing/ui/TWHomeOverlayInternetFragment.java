/*
 * Builds the home overlay shown when the device is online: it hides buttons according to the app
 * feature flags, wires the remaining buttons to other activities and analytics events, and shows
 * the latest content package's date and preview image. On activity creation it first shows the
 * locally stored latest package. If the region dropdown is enabled, it then downloads the region
 * list, fills the spinner and selects the region whose download token matches the stored one.
 * Picking another region updates the user profile, stores the new token and name, re-downloads the
 * content package list and refreshes the view. The view fields are null until onCreateView runs,
 * which is why the public progress methods check them.
 */
package com.ixtazo.twpublishing.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.adapter.TWRegioDropdownAdapter;
import com.ixtazo.twpublishing.api.TWApiClient;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWContentPackageDownloaderHelper;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.TWRegioHelper;
import com.ixtazo.twpublishing.api.TWUserValidationHelper;
import com.ixtazo.twpublishing.api.model.TWRegio;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.ui.preferences.TWPreferencesActivity;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.Typefaces;
import com.ixtazo.twpublishing.view.TWToast;

import java.util.Date;
import java.util.List;

public class TWHomeOverlayInternetFragment extends Fragment {

	private static final String TAG = "DSHomeOverlayInternetFragment";

    /**
     * Cropped copy of the preview image, recycled in onDestroy to release its pixel memory.
     */
    private Bitmap lastContentPackageBitmap;
    /**
     * Latest stored package, handed to the activity's downloadOrOpenContentPackage; it stays null
     * until updateWithLatestContentPackage finds a package.
     */
    private ContentPackage currentContentPackage;


	private TextView txtDate;

	/**
	 * Created only for region changes after startup; the image callback dismisses it and clears
	 * the field.
	 */
	private ProgressDialog refreshDialog;
	private Button btnDownload;
	private ProgressBar progressDownload;
	private Button btnPref;
    /**
     * Assigned only when the region dropdown is available; the region methods dereference it, so
     * onActivityCreated checks the same flag before starting them.
     */
    private Spinner regionSpinner;
    /**
     * Last region list received; spinner positions index directly into it because the adapter is
     * given the same list.
     */
    private List<TWRegio> mRegioList;
    /**
     * True from onActivityCreated until the first content package list response, which suppresses
     * the progress dialog during that first load.
     */
    private boolean mStartingApp;

    public void fireTrackerEvent(String name){
        // Every event is logged under category "Home" and action "Click" with value 0.
        AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackEvent("Home", "Click", name, 0);
    }

    @Override
    public void onDestroy() {
        if(lastContentPackageBitmap!=null)
                lastContentPackageBitmap.recycle();

        super.onDestroy();
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.home_overlay_internet_layout, null);



        if(TWAppManager.isRegioDropdownHomeAvailable(getActivity())){
            regionSpinner =  (Spinner) v.findViewById(R.id.home_region_spinner);
            regionSpinner.setVisibility(View.VISIBLE);
        }


        // Both the button and its wrapping layout are hidden so no empty space remains.
        if (!TWAppManager.isDemoAvailable(getActivity())) {
			Button btnDemo = (Button) v.findViewById(R.id.btnDemo);
			btnDemo.setVisibility(View.GONE);
			LinearLayout demoLayout = (LinearLayout) v.findViewById(R.id.layoutDemoButton);
			demoLayout.setVisibility(View.GONE);
		}
		Button btnSettings = (Button) v.findViewById(R.id.btnSettings);
		if (!TWAppManager.isSettingsAvailable(getActivity())) {
			btnSettings.setVisibility(View.GONE);
		}
		Button btnHelp = (Button) v.findViewById(R.id.btnHelp);
		if (!TWAppManager.isHelpAvailable(getActivity())) {
			btnHelp.setVisibility(View.GONE);
			LinearLayout demoLayout = (LinearLayout) v.findViewById(R.id.layoutHelpButton);
			demoLayout.setVisibility(View.GONE);
		}

		progressDownload = (ProgressBar) v.findViewById(R.id.progressDownload);

		txtDate = (TextView) v.findViewById(R.id.txtDate);
		Typeface tf = Typefaces.get(getActivity(),getActivity().getString(R.string.category_unselected_font));
		txtDate.setTypeface(tf);
		txtDate.setTextSize(TWAppManager.getHomeDateFontSize(getActivity()));

		btnPref = (Button) v.findViewById(R.id.btnPref);
		// Syncs the toggle's selected state with the stored preference before the click listener
		// is attached.
		updatePrefReaderVersion();

		// Selected means PDF mode; each click flips the state and saves the matching DownloadMode
		// ordinal under UD_PREFERED_READER.
		if (TWAppManager.isTabletAvailable(getActivity())) {
			btnPref.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (btnPref.isSelected()) {
						btnPref.setSelected(false);
                        fireTrackerEvent("Switch-Versie-TO");
						TWPreferencesHelper.saveIntValue(getActivity(),TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized.ordinal(),"UD_PREFERED_READER");
					} else {
                        fireTrackerEvent("Switch-Versie-PDF");
						btnPref.setSelected(true);
						TWPreferencesHelper.saveIntValue(getActivity(),TWDownloadHelper.DownloadMode.DownloadModePDF.ordinal(),"UD_PREFERED_READER");
					}
				}
			});
		} else {
			// Without tablet support the preference controls are hidden, and
			// updatePrefReaderVersion forces PDF mode instead.
			RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.prefLayout);
			layout.setVisibility(View.GONE);
			TextView txtVoorkeur = (TextView) v.findViewById(R.id.txtVoorkeur);
			txtVoorkeur.setVisibility(View.GONE);
		}

		btnHelp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                fireTrackerEvent("Help");
				Intent help = new Intent(getActivity(), TWHelpDialogActivity.class);
				startActivity(help);
				// Passing zero for both animations shows the help screen without a transition.
				getActivity().overridePendingTransition(0, 0);
			}
		});

        Button btnArchive = (Button) v.findViewById(R.id.btnArchive);

        btnArchive.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                fireTrackerEvent("Archive");
                Intent archive = new Intent(getActivity(), TWArchiveActivity.class);
				startActivity(archive);
			}
		});

		btnSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                fireTrackerEvent("Settings");
                Intent settings = new Intent(getActivity(), TWPreferencesActivity.class);
				startActivity(settings);
			}
		});

        Button btnDemo = (Button) v.findViewById(R.id.btnDemo);
        btnDemo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				fireTrackerEvent("Demo");

                Intent demo = new Intent(getActivity(), TWDemoActivity.class);
				startActivity(demo);
			}
		});

		btnDownload = (Button) v.findViewById(R.id.btnDownload);
		btnDownload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The cast requires the host to be a TWHomeActivity; the null check covers clicks
				// arriving after the fragment is detached, and currentContentPackage may still be
				// null here.
				TWHomeActivity activity = (TWHomeActivity) getActivity();
				if(activity!=null){
					activity.downloadOrOpenContentPackage(currentContentPackage);
				}
			}
		});
		RelativeLayout layoutPublication = (RelativeLayout) v.findViewById(R.id.layoutPublication);
		// Tapping the publication area does the same as the download button.
		layoutPublication.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TWHomeActivity activity = (TWHomeActivity) getActivity();
				if(activity!=null){
					activity.downloadOrOpenContentPackage(currentContentPackage);
				}
			}
		});

		return v;
	}


    private void setupRegioListDropdown() {
        downloadRegios();
    }

    private void downloadRegios(){
        TWRegioHelper regioHelper = new TWRegioHelper(getActivity());
        regioHelper.setOnRegioHelperListener(new TWRegioHelper.onRegioHelperListener() {
            @Override
            public void onCompleted(List<TWRegio> regioList) {
                // Logged at error level even though this is the success path.
                Log.e(TAG, "downloaded regio list " + regioList.size());
                setupRegioAdapter(regioList);
            }

            // Failures are ignored, so the spinner stays visible without an adapter.
            @Override
            public void onApiException(TWApiException twApiException) {
            }
        });
        regioHelper.downloadRegios();
    }

    private void setupRegioAdapter(List<TWRegio> regioList) {
        // A null list leaves the spinner and mRegioList untouched.
        if(regioList!=null){
            mRegioList = regioList;
            TWRegioDropdownAdapter regioAdapter = new TWRegioDropdownAdapter(getActivity(),true);
            regioAdapter.setData(regioList);
            regionSpinner.setAdapter(regioAdapter);
            // The stored region is selected before the selection listener is attached.
            updateCurrentRegion();
        }
    }

    private void updateCurrentRegion() {
        // Compares each region's token with the stored one ignoring case; if several match, the
        // last match wins, and if none match the spinner keeps its current selection.
        for (TWRegio regio : mRegioList){
            if (regio.getDownloadToken().equalsIgnoreCase(TWPreferencesHelper.getDownloadToken(getActivity()))){
                int index = mRegioList.indexOf(regio);
                regionSpinner.setSelection(index);
            }
        }
        // This also runs from the listener's busy branch, which replaces the listener with an
        // equivalent new one.
        setRegionClick();
    }

    private void setRegionClick() {
        regionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View view,
                                       int position, long arg3) {
                TWApplication application = (TWApplication) getActivity().getApplicationContext();
                // Region changes are refused while the application reports a download in progress.
                if (!application.isDownloading()) {
                    TWRegio regio = mRegioList.get(position);
                    saveSelectedRegio(regio);
                } else {
                    // A download is busy. Reset the regio spinner to the current regio
                    updateCurrentRegion();
                    final Activity fragmentActivity = getActivity();
                    if (fragmentActivity != null) {
                        TWToast.makeText(fragmentActivity, getString(R.string.regio_download_busy), 1).show();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });
    }

    private void saveSelectedRegio(final TWRegio regio) {
        // Captured once so the success callback can still save preferences even if getActivity
        // later returns null.
        final Activity activity = getActivity();
        TWUserValidationHelper helper = new TWUserValidationHelper(activity);
        helper.setOnUserValidationHelperListener(new TWUserValidationHelper.onUserValidationHelperListener() {
            @Override
            public void onCompleted() {
                Log.d(TAG, "Update region succeeded");
                // Token and name are saved only after the profile update succeeds, so on failure
                // updateCurrentRegion keeps matching the previous region.
                TWPreferencesHelper.setDownloadToken(activity, regio.getDownloadToken());
                TWPreferencesHelper.setRegioName(activity, regio.getName());
                // The view is refreshed only while the fragment is still attached.
                if (getActivity() != null) {
                    UpdateCurrentViewWithNewRegion();
                }
            }

            @Override
            public void onApiException(TWApiException twApiException) {
                final Activity fragmentActivity = getActivity();
                if (fragmentActivity != null) {
                    TWToast.makeText(fragmentActivity, R.string.region_update_failed, 0).show();
                }
            }
        });
        helper.updateUserProfileWithRegio(regio);
    }



    // A region has changed. Fetch the latest contentpackage for this regio.
    private void UpdateCurrentViewWithNewRegion() {
        // No dialog is shown while the app is still starting, so the first load stays silent.
        if (!mStartingApp) {
            refreshDialog = new ProgressDialog(getActivity());
            refreshDialog.setCancelable(false);
            refreshDialog.setIndeterminate(true);
            refreshDialog.setMessage(getString(R.string.region_updating));
            refreshDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            refreshDialog.show();
        }
        TWContentPackageDownloaderHelper contentPackageHelper = new TWContentPackageDownloaderHelper(getActivity());
        contentPackageHelper.setOnContentPackageDownloaderHelperListener(new TWContentPackageDownloaderHelper.onContentPackageDownloaderHelperListener() {
            // Success and error are handled alike: the flag is cleared and the view reloads from
            // local storage, so whatever package is stored gets shown.
            @Override
            public void onContentPackageListFinished() {
                mStartingApp = false;
                updateWithLatestContentPackage();
            }

            @Override
            public void onApiException(TWApiException twApiException) {
                mStartingApp = false;
                updateWithLatestContentPackage();
            }
        });
        contentPackageHelper.downloadContentPackageList();
    }

    @Override
    public void onResume() {
        super.onResume();


        // Refreshes state that may have changed while another activity was in front.
        updatePrefReaderVersion();
        updateDownloadButtonText();
    }


    private void updatePrefReaderVersion() {

		// On devices without tablet mode, PDF is always stored as the preferred reader.
		if (TWAppManager.isTabletAvailable(getActivity())) {
			btnPref.setSelected(TWPreferencesHelper.getPreferedReaderVersion(getActivity()) == TWDownloadHelper.DownloadMode.DownloadModePDF);
		} else {
			TWPreferencesHelper.saveIntValue(getActivity(),TWDownloadHelper.DownloadMode.DownloadModePDF.ordinal(),"UD_PREFERED_READER");
		}
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set before the first load so the region refresh does not show its dialog during startup.
        mStartingApp = true;
        // Shows the stored package at once, before any network request finishes.
        updateWithLatestContentPackage();
        if(TWAppManager.isRegioDropdownHomeAvailable(getActivity())){
            setupRegioListDropdown();
        }

    }


	public static TWHomeOverlayInternetFragment newInstance() {
		TWHomeOverlayInternetFragment mFragment = new TWHomeOverlayInternetFragment();
		return mFragment;
	}


	public void updateWithLatestContentPackage() {
		// Reads the newest package from local storage; null means nothing is stored yet.
		ContentPackage contentPackage = ContentPackageHelper.latestContentPackage(getActivity());
		if (contentPackage != null) {
            currentContentPackage = contentPackage;
			setPackageDate(currentContentPackage.getContentPackagePublicationDate());
			AQuery aq = new AQuery(getActivity());

			int thumbnailId = currentContentPackage.getThumbnailPublicationPageID();

			//Get required values
			int sessionId = TWPreferencesHelper.getIntvalue(getActivity(), "UD_SESSION_ID");
			int userId = TWPreferencesHelper.getIntvalue(getActivity(), "UD_USER_ID");

			// Used as the fallback when the package info cannot be found.
			String appVersion = "1.0";
			try {
				appVersion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// For example, thumbnail 42, version 2.3, session 7 and user 9 give the API base
			// followed by "preview/199/285/42/2.3/7/9".
			String imageDownloadUrl = TWApiClient.getApiUrl(getActivity()) + "preview/199/285/" + thumbnailId + "/" + appVersion + "/" + sessionId + "/" + userId ;

			// AQuery's arguments turn on memory and file caching, with a target width of 0 and no
			// fallback image, and the callback receives the loaded bitmap.
			aq.id(R.id.imgPublication).image(imageDownloadUrl, true, true, 0, 0, new BitmapAjaxCallback() {

				@Override
				public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
					if (bm != null) {
                        // Keeps the full width but only the top 160 pixel rows; createBitmap needs
                        // the image to be at least 160 pixels tall.
                        lastContentPackageBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), 160);
                        iv.setImageBitmap(lastContentPackageBitmap);
						// The buttons are reset only when an image arrives, but the dialog below
						// is dismissed in either case.
						resetButtons();
					}
					if(refreshDialog != null){
						refreshDialog.dismiss();
						refreshDialog = null;
					}
				}
			});

		} else {
			// No package is stored, so any pending region refresh dialog is closed.
			if(refreshDialog != null){
				refreshDialog.dismiss();
			}

			Log.e(TAG, "error getting latest contentpackage");
		}
	}

	private void setPackageDate(Date date){
		// Formatting of the publication date is delegated to ContentPackageHelper.
		txtDate.setText(ContentPackageHelper.getFormattedPubicationDate(getActivity(), date, true));
	}

	/**
	 * Swaps the download button for the progress bar, starting at 1 so some progress shows
	 * immediately.
	 */
	public void startDownload(){

		progressDownload.setVisibility(View.VISIBLE);
		btnDownload.setVisibility(View.GONE);
		progressDownload.setProgress(1);

	}

	/**
	 * The float is truncated, so 37.8 out of max 100 shows as 37; the null checks allow calls
	 * before the view exists.
	 */
	public void updateProgress(float f, int max){
		if(progressDownload!=null){
			progressDownload.setVisibility(View.VISIBLE);
			progressDownload.setMax(max);
			progressDownload.setProgress((int)f);
		}
		if(btnDownload!=null)
			btnDownload.setVisibility(View.GONE);
	}

	/**
	 * Restores the download button, hides the progress bar and refreshes the label for the
	 * package's downloaded state.
	 */
	public void resetButtons(){
		if(progressDownload!=null)
			progressDownload.setVisibility(View.GONE);
		if(btnDownload!=null)
			btnDownload.setVisibility(View.VISIBLE);

		updateDownloadButtonText();
	}

	public void updateDownloadButtonText(){
		// A downloaded package gets the read label; a package not yet downloaded, or no package at
		// all, gets the download label.
		if(currentContentPackage != null && btnDownload!=null){
			if(currentContentPackage.getContentPackageDownloaded()){
				btnDownload.setText(R.string.lees_de_krant);
			}
			else{
				btnDownload.setText(R.string.download_newspaper);
			}
		}
		else if(btnDownload!=null){
			btnDownload.setText(R.string.download_newspaper);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only defers to the default handling.
		super.onActivityResult(requestCode, resultCode, data);
	}

}
