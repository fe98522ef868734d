/*
 * Fetches profiles by type on a worker thread and delivers them to the listener, possibly twice.
 * The copy restored from local storage comes first, then the fresh copy from the server, which is
 * stored afterwards for the next restore. Both deliveries are posted through a Handler bound to
 * the thread that called getProfileByType. Errors are only logged, so the listener may never be
 * called.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.model.ProfilesByType;

public class TWProfilesByTypeHelper {

	private static final String TAG = "TWProfilesByTypeHelper";
	private final Context mContext;
	private OnProfileListener mListener;
	
	public TWProfilesByTypeHelper(Context context, OnProfileListener listener) {
		
		mContext = context;
		mListener = listener;
		
	}
	
	public void getProfileByType() {
		
        // Created on the calling thread, so getProfileByType must run on a thread with a Looper,
        // and callbacks return to that thread.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
            	
            	//fetch previously stored profile and deliver it
            	try {
            		
                    // The stored copy is delivered first so the listener has data before the
                    // network returns; a null or failing restore is skipped and the server fetch
                    // still runs.
                    final ProfilesByType profilesByType = new ProfilesByType().restore(mContext);
                    if (profilesByType != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {

                                mListener.onProfileFetched(profilesByType);

                            }
                        });
                    }
                    
                }
                catch (Exception ex)
                {
                    // Only logged; the listener gets no failure call.
                    Log.d(TAG, String.valueOf(ex.getMessage()));
                }

            	//get latest profile and deliver it
                try {
                    
                	TWApiClient apiClient = new TWApiClient(mContext);
                	
                    // A blocking call, which is why the whole fetch runs on this worker thread;
                    // the profile type in the path comes from a string resource.
                    String result = apiClient.execute(
                    		TWApiClient.getApiUrl(mContext)+"Session/SessionService.svc/json/GetProfilesByType/"+mContext.getString(R.string.swipe_menu_link_profile_type),
                    		String.class);
                    
                    Gson gson = new Gson();
                    // A null result, such as from empty input, skips both delivery and storing.
                    final ProfilesByType profilesByType = gson.fromJson(result, ProfilesByType.class);
                    if (profilesByType != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {

                                mListener.onProfileFetched(profilesByType);
                                
                            }
                        });
                        
                        // Storing happens after the delivery is posted, so the next call's restore
                        // returns this copy.
                        profilesByType.store(mContext);
                    }
                    
                }
                catch (Exception ex)
                {
                    Log.d(TAG, String.valueOf(ex.getMessage()));
                }
            }
        }).start();
		
	}
	
    /**
     * Called on the Handler's thread, zero, one or two times per getProfileByType.
     */
    public interface OnProfileListener
    {
        void onProfileFetched(ProfilesByType profilesByType);
    }
	
}
