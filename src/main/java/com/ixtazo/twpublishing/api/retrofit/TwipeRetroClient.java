/*
 * Builds a Retrofit REST client whose base URL comes from TWApiClient for the given context, and
 * exposes one asynchronous GET call that fetches a TeaserList for a content package, session and
 * user id, delivering the parsed result to a Callback.
 */
package com.ixtazo.twpublishing.api.retrofit;

import android.content.Context;

import com.ixtazo.twpublishing.api.TWApiClient;
import com.ixtazo.twpublishing.ui.flanderstoday.data.TeaserList;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.http.GET;
import retrofit.http.Path;

public class TwipeRetroClient {

    public interface TwipeService {
        @GET("/Data/DataService.svc/GetTeaserList/{cpId}/{sessionId}/{userId}")
        void teaserList(@Path("cpId") int cpId, @Path("sessionId") int sessionId, @Path("userId") int userId, Callback<TeaserList> response);


    }

    public TwipeService twipeService;

    public TwipeRetroClient(Context context) {
        final RestAdapter restAdapter = new RestAdapter.Builder().setServer(TWApiClient.getApiUrl(context)).build();
        this.twipeService = restAdapter.create(TwipeService.class);

    }

}
