/*
 * Holds one advertisement read from a JSON object: tracking data, a target URL, a page number, an
 * XHTML body and two local image file names built from the advert id. The constructor reads every
 * value, and the getters and setters only expose and replace them afterwards.
 */
package com.ixtazo.twpublishing.api.model;

import org.json.JSONException;
import org.json.JSONObject;

public class TWAdvertise {

    private String tracker;
    private String trackingUrl;
    private String url;
    private String imageFileName;
    private String imagePortraitFilename;
    private String bodyXhtml;
    private int page;
    private int advertiseId;

    public TWAdvertise(JSONObject jsonObject) {
        // Keys are read in order, so a missing or mistyped key stops the reads at that point.
        // Earlier fields keep their values, later ones stay null or 0, and the JSONException is
        // printed, not thrown.
        try {
            this.tracker = jsonObject.getString("tracker");
            this.trackingUrl = jsonObject.getString("trackingUrl");
            this.advertiseId = jsonObject.getInt("id");
            this.url = jsonObject.getString("url");
            this.page = jsonObject.getInt("page");
            this.bodyXhtml = jsonObject.getString("bodyXhtml");
            // Both file names follow the id: id 42 gives interstitial_42.png, and
            // interstitial_p_42.png for the portrait image.
            this.imageFileName = "interstitial_" + advertiseId + ".png";
            this.imagePortraitFilename = "interstitial_p_" + advertiseId + ".png";
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getTracker() {
        return tracker;
    }

    public void setTracker(String tracker) {
        this.tracker = tracker;
    }

    public String getTrackingUrl() {
        return trackingUrl;
    }

    public void setTrackingUrl(String trackingUrl) {
        this.trackingUrl = trackingUrl;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImageFileName() {
        return imageFileName;
    }

    public void setImageFileName(String imageFileName) {
        this.imageFileName = imageFileName;
    }

    public String getImagePortraitFilename() {
        return imagePortraitFilename;
    }

    public void setImagePortraitFilename(String imagePortraitFilename) {
        this.imagePortraitFilename = imagePortraitFilename;
    }

    public String getBodyXhtml() {
        return bodyXhtml;
    }

    public void setBodyXhtml(String bodyXhtml) {
        this.bodyXhtml = bodyXhtml;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getAdvertiseId() {
        return advertiseId;
    }

    public void setAdvertiseId(int advertiseId) {
        this.advertiseId = advertiseId;
    }
}
