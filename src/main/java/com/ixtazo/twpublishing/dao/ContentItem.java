/*
 * Holds one CONTENT_ITEM row in memory as plain fields with getters and setters. It is filled
 * either by the full constructor, as ContentItemDao.readEntity does when loading, or field by
 * field. ContentType must be non-null before the item is saved, since ContentItemDao binds it
 * without a check; every other text field may be null and is then stored as NULL. ContentID is a
 * nullable Long that names the owning Content row, and ContentItemDao queries items by this value.
 */
package com.ixtazo.twpublishing.dao;

/**
 * Entity mapped to table "CONTENT_ITEM".
 */
public class ContentItem {

    /**
     * Primary key; as a primitive it is 0 until it is set or until ContentItemDao copies the
     * inserted row id back.
     */
    private long ContentItemId;
    /** Not-null value. */
    private String ContentType;
    private String Title;
    private String ShortText;
    private String IntroText;
    private String HtmlText;
    private String Author;
    private String ContentItemUrl;
    /**
     * Left null when the item belongs to no Content; ContentItemDao then binds nothing for
     * CONTENT_ID, and the column stays NULL.
     */
    private Long ContentID;

    public ContentItem() {
    }

    /**
     * Sets only the key; ContentType stays null and must be set before saving.
     */
    public ContentItem(long ContentItemId) {
        this.ContentItemId = ContentItemId;
    }

    public ContentItem(long ContentItemId, String ContentType, String Title, String ShortText, String IntroText, String HtmlText, String Author, String ContentItemUrl, Long ContentID) {
        this.ContentItemId = ContentItemId;
        this.ContentType = ContentType;
        this.Title = Title;
        this.ShortText = ShortText;
        this.IntroText = IntroText;
        this.HtmlText = HtmlText;
        this.Author = Author;
        this.ContentItemUrl = ContentItemUrl;
        this.ContentID = ContentID;
    }

    public long getContentItemId() {
        return ContentItemId;
    }

    public void setContentItemId(long ContentItemId) {
        this.ContentItemId = ContentItemId;
    }

    /** Not-null value. */
    public String getContentType() {
        return ContentType;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setContentType(String ContentType) {
        this.ContentType = ContentType;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String Title) {
        this.Title = Title;
    }

    public String getShortText() {
        return ShortText;
    }

    public void setShortText(String ShortText) {
        this.ShortText = ShortText;
    }

    public String getIntroText() {
        return IntroText;
    }

    public void setIntroText(String IntroText) {
        this.IntroText = IntroText;
    }

    public String getHtmlText() {
        return HtmlText;
    }

    public void setHtmlText(String HtmlText) {
        this.HtmlText = HtmlText;
    }

    public String getAuthor() {
        return Author;
    }

    public void setAuthor(String Author) {
        this.Author = Author;
    }

    public String getContentItemUrl() {
        return ContentItemUrl;
    }

    public void setContentItemUrl(String ContentItemUrl) {
        this.ContentItemUrl = ContentItemUrl;
    }

    public Long getContentID() {
        return ContentID;
    }

    public void setContentID(Long ContentID) {
        this.ContentID = ContentID;
    }

}
