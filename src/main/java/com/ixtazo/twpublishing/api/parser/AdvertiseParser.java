/*
 * Keeps a single stored splash advertisement in the database in step with JSON from the server,
 * and removes it with its image file on request. parseSplashAdvertiseWithJson reads the current
 * splash row, then inserts, replaces or updates it depending on the advert id. Every helper
 * reaches the AdvertiseDao through the TWApplication daoSession, so the Context's application
 * context must be a TWApplication. parseAdvertiseForBodyXhtml builds an unsaved advert holding
 * only its XHTML body.
 */
package com.ixtazo.twpublishing.api.parser;

import android.content.Context;
import android.util.Log;

import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.dao.Advertise;
import com.ixtazo.twpublishing.dao.AdvertiseDao;
import com.ixtazo.twpublishing.helper.FileLocationHelper;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvertiseParser {

    private static final String TAG = "AdvertiseParser";

    /**
     * There are three cases. With no stored splash row, a new row is inserted. A stored row with a
     * different id is deleted and a new one inserted, e.g. stored id 7 and JSON id 9 deletes row 7
     * and inserts 9. A row with the same id is updated in place. id, duration and url are
     * required; src_portrait and src are optional and stored as null when absent. A missing
     * required key becomes a TWApiException.
     */
    public static Advertise parseSplashAdvertiseWithJson(JSONObject json, Context context) throws TWApiException {

        Advertise advertise = getCurrentAdvertise(context);

        try {
            if (advertise != null) {
                if (json.getInt("id") != advertise.getAdvertiseID()) {
                    // The old row is deleted before the new values are read. A missing key after
                    // this point therefore leaves no splash row stored.
                    removeAdvertise(advertise, context);
                    advertise = new Advertise();
                    advertise.setAdvertiseID(json.getLong("id"));
                    advertise.setDuration(json.getInt("duration"));
                    advertise.setUrlPortrait(json.has("src_portrait") ? json.getString("src_portrait") : null);
                    advertise.setUrlLandscape(json.has("src") ? json.getString("src") : null);
                    advertise.setUrl(json.getString("url"));
                    advertise.setType("Splash");
                    insertAdvertise(advertise, context);
                } else {
                    advertise.setAdvertiseID(json.getLong("id"));
                    advertise.setDuration(json.getInt("duration"));
                    advertise.setUrlPortrait(json.has("src_portrait") ? json.getString("src_portrait") : null);
                    advertise.setUrlLandscape(json.has("src") ? json.getString("src") : null);
                    advertise.setUrl(json.getString("url"));
                    advertise.setType("Splash");
                    updateAdvertise(advertise, context);
                }
            } else {
                advertise = new Advertise();
                advertise.setAdvertiseID(json.getLong("id"));
                advertise.setDuration(json.getInt("duration"));
                advertise.setUrlPortrait(json.has("src_portrait") ? json.getString("src_portrait") : null);
                advertise.setUrlLandscape(json.has("src") ? json.getString("src") : null);
                advertise.setUrl(json.getString("url"));
                advertise.setType("Splash");
                insertAdvertise(advertise, context);
            }
        } catch (JSONException e) {
            throw new TWApiException(e.getMessage());
        }

        return advertise;
    }

    /**
     * Returns a fresh, unsaved Advertise with only bodyXhtml set. If that key is absent or
     * unreadable it returns null, and nothing is written to the database.
     */
    public static Advertise parseAdvertiseForBodyXhtml(JSONObject json, Context context) throws TWApiException {

        Advertise advertise = null;
        try {
            advertise = new Advertise();
            advertise.setBodyXhtml(json.getString("bodyXhtml"));
        } catch (JSONException e) {
            e.printStackTrace();
            advertise = null;
        }
        return advertise;
    }

    private static Advertise getCurrentAdvertise(Context context) {
        TWApplication application = (TWApplication) context.getApplicationContext();
        AdvertiseDao advertiseDao = application.daoSession.getAdvertiseDao();
        // Only the first row of type Splash is taken, so at most one splash advert counts as
        // current. An empty result returns null.
        List<Advertise> advertises = advertiseDao.queryBuilder().where(AdvertiseDao.Properties.Type.eq("Splash")).limit(1).list();
        Advertise advertise = null;
        if (advertises != null && advertises.size() > 0) {
            advertise = advertises.get(0);
        }
        return advertise;
    }

    private static void removeAdvertise(Advertise advertise, Context context) {
        TWApplication application = (TWApplication) context.getApplicationContext();
        AdvertiseDao advertiseDao = application.daoSession.getAdvertiseDao();
        advertiseDao.delete(advertise);
    }

    private static void insertAdvertise(Advertise advertise, Context context) {
        TWApplication application = (TWApplication) context.getApplicationContext();
        AdvertiseDao advertiseDao = application.daoSession.getAdvertiseDao();
        advertiseDao.insert(advertise);
    }

    private static void updateAdvertise(Advertise advertise, Context context) {
        TWApplication application = (TWApplication) context.getApplicationContext();
        AdvertiseDao advertiseDao = application.daoSession.getAdvertiseDao();
        advertiseDao.update(advertise);
    }

    /**
     * Deletes the local splash image first and then the Splash row if one exists, so the image is
     * removed even when no row is found.
     */
    public static void removeSplashAdvertise(Context context) {
        Log.d(TAG, "removeSplashAdvertise!!");
        File splashAdvertiseImage = FileLocationHelper.splashAdvertiseImage(context);
        if (splashAdvertiseImage.exists()) {
            splashAdvertiseImage.delete();
        }

        TWApplication application = (TWApplication) context.getApplicationContext();
        AdvertiseDao advertiseDao = application.daoSession.getAdvertiseDao();
        Advertise splashadvertise = advertiseDao.queryBuilder().where(AdvertiseDao.Properties.Type.eq("Splash")).unique();
        if (splashadvertise != null) {
            advertiseDao.delete(splashadvertise);
        }
    }
}
