package com.ixtazo.twpublishing.ui.phone;

import android.os.Bundle;
import android.support.v4.app.Fragment;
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

public class TWPhoneRegioFragment extends Fragment {

	private static final String TAG = "TWPhoneRegioFragment";

	// This is our listview which contains all the regios (with details).
	private ListView regioListView; 

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.preferences_regio_layout, null);

		regioListView = (ListView) root.findViewById(android.R.id.list);
		TextView txtHeaderRegio = (TextView)root.findViewById(R.id.txtHeaderRegio);
		
        // When a download is running or there is no connection, the list is hidden and a message
        // shown instead; regions are fetched only when neither holds.
        TWApplication application = (TWApplication)getActivity().getApplicationContext();
        	        
        // -- Check if we are currently downloading
        if(application.isDownloading()){
        	regioListView.setVisibility(View.GONE);
        	
        	txtHeaderRegio.setText(R.string.regio_download_busy);
        
        // -- Check if we have an internet connection
        }else if(!TWUtils.haveNetworkConnection(getActivity())){
        	
        	regioListView.setVisibility(View.GONE);
        	
        	txtHeaderRegio.setText(R.string.regio_nointernet);
        	
        }else{
        	// Download the regio's
    		downloadRegios();
        }
		
		

		return root;
	}
	
	/**
	 * Sent with category "Regio", action "Click" and value 0.
	 */
	public void fireTrackerEvent(String label) {
		AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackEvent("Regio", "Click", label, 0);
	}
	
	/**
	 * Downloads the regio's which can be selected
	 */
	private void downloadRegios(){
		
		TWRegioHelper helper = new TWRegioHelper(getActivity());
		helper.setOnRegioHelperListener(new TWRegioHelper.onRegioHelperListener() {

			/**
			 * Callback when failed, hide listview
			 */
			@Override
			public void onApiException(TWApiException exception) {
				// On failure the list is hidden but the header text is left as it was.
				regioListView.setVisibility(View.GONE);
			}
						
			/**
			 *  All regio's are downloaded, display them in the listview
			 * */
			@Override
			public void onCompleted(List<TWRegio> regioList) {
				if (getActivity() == null) {
					return;
				}
				
				// The adapter is rebuilt from each result, with the stored region name marking the
				// active entry.
				TWRegioAdapter adapter = new TWRegioAdapter(getActivity(), true, regioListView);
				
				// Set active regio name
				adapter.setCurrentRegion(TWPreferencesHelper.getRegioName(getActivity()));
				
				// Set data for adapter				
				adapter.setData(regioList);
					
				regioListView.setAdapter(adapter);
				
				// Single choice, so setItemChecked below leaves one row checked; if several tokens
				// match, the last match stays checked.
				regioListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

				regioListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> adapter, View arg1, int position, long arg3) {

						TWRegio selectedRegio = (TWRegio) regioListView.getItemAtPosition(position);
						Log.d(TAG, "selectedRegio " + selectedRegio.getName());

						saveSelectedRegio(selectedRegio);
						
						fireTrackerEvent("RegioChange");						
					}
				});

				// select current regio
				for (TWRegio regio : regioList) {
					// Matching is by download token, ignoring case, not by region name.
					if (regio.getDownloadToken().equalsIgnoreCase(TWPreferencesHelper.getDownloadToken(getActivity()))) {
						regioListView.setItemChecked(regioList.indexOf(regio), true);
					}
				}
			}
		});
		
		helper.downloadRegios();
	}
	
	/**
	 * Saves the selected regio to the user profile and the preferences
	 * @param regio the selected regio
	 */
	private void saveSelectedRegio(final TWRegio regio){
		
		TWUserValidationHelper helper = new TWUserValidationHelper(getActivity());
		helper.setOnUserValidationHelperListener(new TWUserValidationHelper.onUserValidationHelperListener() {

			/*
			 * After updating the user profile
			 */
			@Override
			public void onCompleted() {

				Log.d(TAG,"complete!!");
				
				// save download token and regio name to preferences
				if(!TWAppManager.getUseDefaultDownloadToken(getActivity())){
					TWPreferencesHelper.setDownloadToken(getActivity(),regio.getDownloadToken());					
				}
				TWPreferencesHelper.setRegioName(getActivity(), regio.getName());
			}
			
			@Override
			public void onApiException(TWApiException exception) {				
			}
		});
		
		// -- Save selected regio to preferences		
		TWPreferencesHelper.saveStringValue(getActivity().getApplicationContext(), regio.getDownloadToken(), "UD_REGIO_NAME");
		
		helper.updateUserProfileWithRegio(regio);
	}
}
