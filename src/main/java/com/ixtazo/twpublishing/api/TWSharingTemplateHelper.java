/*
 * Provides the sharing template to a listener, either restored from local storage or downloaded
 * from the API. getSharingTemplate does its work on a new thread. Unless forceDownload is set, it
 * first tries SharingTemplate.restore and, on a non-null result, posts it and stops. Otherwise it
 * fetches the JSON for the android template, parses it with Gson, posts it and stores it for the
 * next call. Callbacks go through a Handler created on the calling thread, so the method must be
 * called from a thread with a Looper, such as the main thread.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.ixtazo.twpublishing.model.SharingTemplate;

/**
 * Set of helper actions for retrieveing Sharing Template
 */
public class TWSharingTemplateHelper {


    private static final String TAG = "TWSharingTemplateHelper";
    private final Context mContext;
    private OnSharingTemplateListener mListener;


    /**
     * Constructor
     */
    public TWSharingTemplateHelper(Context _context, OnSharingTemplateListener _listener) {
        this.mContext = _context;
        mListener = _listener;

    }

    /**
     * Interface used to send back the requested Sharing Template to the caller
     */
    public interface OnSharingTemplateListener {
        void onSharingTemplateFetched(SharingTemplate _sharingTemplate);
    }


    /**
     * Method that fetches a sharingtemplate
     */
    public void getSharingTemplate(final boolean forceDownload) {

        // Created before the worker starts so it binds to the caller's Looper. Posting through it
        // runs the listener on that thread instead of the worker.
        final Handler handler = new Handler();


        new Thread(new Runnable() {
            @Override
            public void run() {

                // With forceDownload true the stored copy is skipped. An exception during restore
                // is logged and falls through to the download.
                if (!forceDownload) {
                    try {
                        final SharingTemplate sharingTemplate = new SharingTemplate().restore(mContext);

                        if (sharingTemplate != null) {

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mListener.onSharingTemplateFetched(sharingTemplate);
                                }
                            });

                            // Returning here stops a restored template from also triggering a
                            // network download.
                            return;
                        }
                    } catch (Exception e) {

                        Log.d(TAG, String.valueOf(e.getMessage()));
                    }
                }

                //Nothing restored, so download the template

                try {

                    final TWApiClient apiClient = new TWApiClient(mContext);
                    String url = TWApiClient.getApiUrl(mContext) + "Data/DataService.svc/GetSharingTemplate/android";

                    String result = apiClient.execute(url, String.class);


                    // If the request or the parse throws, the error is only logged, and the
                    // listener is never called. The same holds when Gson yields null.
                    final SharingTemplate sharingTemplate = new Gson().fromJson(result, SharingTemplate.class);

                    if (sharingTemplate != null) {
                        // The post is queued before store runs, so the listener can receive the
                        // template before it has been saved locally.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                mListener.onSharingTemplateFetched(sharingTemplate);
                            }
                        });

                        //store the template
                        sharingTemplate.store(mContext);

                    }

                } catch (Exception e) {

                    Log.d(TAG, String.valueOf(e.getMessage()));

                }

            }
        }).start();


    }

}
