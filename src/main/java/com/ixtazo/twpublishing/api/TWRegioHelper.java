/*
 * Fetches the list of regio profile values from the API and hands them to a registered listener as
 * TWRegio objects. downloadRegios builds the URL from TWApiClient.getApiUrl and starts a query
 * through TWApiClient.executeAsync. On success, each element of the returned JSON array is parsed
 * into a TWRegio and the whole list goes to onCompleted. If the query fails, or TWApiClient throws
 * while it is being set up, a toast is shown and the listener is not called.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.model.TWRegio;
import com.ixtazo.twpublishing.view.TWToast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Set of helper actions for retrieveing list of regios
 */
public class TWRegioHelper {


    private static final String TAG = TWRegioHelper.class.getSimpleName();
    private final Context mContext;
    /**
     * Must be set through setOnRegioHelperListener before a successful response arrives, because
     * onQuerySuccess calls it without checking for null.
     */
    private onRegioHelperListener listener;


    public TWRegioHelper(Context _context) {

        mContext = _context;

    }

    public void setOnRegioHelperListener(onRegioHelperListener listener) {
        this.listener = listener;
    }


    public void downloadRegios() {

        try {

            String url = TWApiClient.getApiUrl(mContext) + "Data/DataService.svc/GetProfileValues/Regio";

            RecurrentAndroidQuery.RecurrentQueryListener<JSONArray> qlistener = new RecurrentAndroidQuery.RecurrentQueryListener<JSONArray>() {
                @Override
                public void onQuerySuccess(JSONArray json) {

                    ArrayList<TWRegio> regiosList = new ArrayList<TWRegio>();

                    // Parse regios list
                    for (int i = 0; i < json.length(); i++) {
                        // Each element is parsed on its own. An element missing "Description" or
                        // "Value" is logged and skipped, so the list can be shorter than the
                        // array, and an empty array yields an empty list.
                        try {
                            JSONObject object = json.getJSONObject(i);
                            TWRegio regio = new TWRegio(object.getString("Description"), object.getString("Value"));
                            regiosList.add(regio);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }


                    // onCompleted gets the list even when some or all elements failed to parse.
                    // Nothing in this class calls onApiException.
                    listener.onCompleted(regiosList);


                }

                // The failure path only shows the api_exception toast and leaves the listener
                // unnotified.
                @Override
                public void onQueryFailure() {

                    // Failure
                    new TWToast(mContext, mContext.getResources().getString(R.string.api_exception)).show();

                }
            };


            TWApiClient twApiClient = new TWApiClient(mContext);
            twApiClient.executeAsync(url, JSONArray.class, qlistener);

        } catch (TWApiException e) {

            // Exception
            new TWToast(mContext, mContext.getResources().getString(R.string.api_exception)).show();

        }


    }


    public static abstract class onRegioHelperListener {

        public abstract void onCompleted(List<TWRegio> _regios);

        public abstract void onApiException(TWApiException e);

    }

}
