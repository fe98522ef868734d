/*
 * Plain data holder for one advertisement row, which AdvertiseDao reads and writes column by
 * column. The id is a primitive long, so it is never null and defaults to 0. Every other field is
 * a wrapper or String that may be null and is then stored as an SQL NULL.
 */
package com.ixtazo.twpublishing.dao;

public class Advertise {

    /**
     * Primary key; AdvertiseDao writes the database row id back into it after an insert.
     */
    private long AdvertiseID;
    /**
     * Integer rather than int so that a missing duration can stay null.
     */
    private Integer Duration;
    private String UrlPortrait;
    private String UrlLandscape;
    private String Type;
    private String Url;
    private String BodyXhtml;
    private String BodyXhtmlPortrait;
    private String TrackerUrl;
    private String CampaignName;

    public Advertise() {
    }

    public Advertise(long AdvertiseID) {
        this.AdvertiseID = AdvertiseID;
    }

    /**
     * Argument order matches the column order AdvertiseDao.readEntity reads, index 0 for the id
     * through 9 for the campaign name; reordering the parameters would swap String fields of the
     * same type without any compile error.
     */
    public Advertise(long AdvertiseID, Integer Duration, String UrlPortrait, String UrlLandscape, String Type, String Url, String BodyXhtml, String BodyXhtmlPortrait, String TrackerUrl, String CampaignName) {
        this.AdvertiseID = AdvertiseID;
        this.Duration = Duration;
        this.UrlPortrait = UrlPortrait;
        this.UrlLandscape = UrlLandscape;
        this.Type = Type;
        this.Url = Url;
        this.BodyXhtml = BodyXhtml;
        this.BodyXhtmlPortrait = BodyXhtmlPortrait;
        this.TrackerUrl = TrackerUrl;
        this.CampaignName = CampaignName;
    }

    public long getAdvertiseID() {
        return AdvertiseID;
    }

    /**
     * Called by AdvertiseDao.updateKeyAfterInsert with the row id assigned by the database.
     */
    public void setAdvertiseID(long AdvertiseID) {
        this.AdvertiseID = AdvertiseID;
    }

    public Integer getDuration() {
        return Duration;
    }

    public void setDuration(Integer Duration) {
        this.Duration = Duration;
    }

    public String getUrlPortrait() {
        return UrlPortrait;
    }

    public void setUrlPortrait(String UrlPortrait) {
        this.UrlPortrait = UrlPortrait;
    }

    public String getUrlLandscape() {
        return UrlLandscape;
    }

    public void setUrlLandscape(String UrlLandscape) {
        this.UrlLandscape = UrlLandscape;
    }

    public String getType() {
        return Type;
    }

    public void setType(String Type) {
        this.Type = Type;
    }

    public String getUrl() {
        return Url;
    }

    public void setUrl(String Url) {
        this.Url = Url;
    }

    public String getBodyXhtml() {
        return BodyXhtml;
    }

    public void setBodyXhtml(String BodyXhtml) {
        this.BodyXhtml = BodyXhtml;
    }

    public String getBodyXhtmlPortrait() {
        return BodyXhtmlPortrait;
    }

    public void setBodyXhtmlPortrait(String BodyXhtmlPortrait) {
        this.BodyXhtmlPortrait = BodyXhtmlPortrait;
    }

    public String getTrackerUrl() {
        return TrackerUrl;
    }

    public void setTrackerUrl(String TrackerUrl) {
        this.TrackerUrl = TrackerUrl;
    }

    public String getCampaignName() {
        return CampaignName;
    }

    public void setCampaignName(String CampaignName) {
        this.CampaignName = CampaignName;
    }

}
