/*
 * Serializable holder for one content item of a content package: its ids, type, title, short and
 * HTML text and author, plus where its file lives locally or online. The three constructors fill
 * nothing, only the item id, or the seven descriptive fields. The path, file name, URL and
 * online-image flag are set only through their setters.
 */
package com.ixtazo.twpublishing.api.model;

import java.io.Serializable;

public class TWContentItem implements Serializable {

    /**
     * The fixed serialVersionUID keeps serialized items readable after compatible class changes.
     * Changing it makes previously serialized items fail to deserialize.
     */
    private static final long serialVersionUID = -6166647587948995360L;

    private long ContentItemId;
    private String ContentType;
    private String Title;
    private String ShortText;
    private String HtmlText;
    private String Author;
    /**
     * ContentID is a boxed Long, so unlike ContentItemId it can be null, and it is null after the
     * first two constructors.
     */
    private Long ContentID;
    private String contentItemPath;
    private String fileName;
    private String contentItemUrl;
    private boolean isOnlineImage;

    public TWContentItem() {
    }

    /**
     * Leaves every other field at its default: null strings, a null ContentID and a false
     * online-image flag.
     */
    public TWContentItem(long ContentItemId) {
        this.ContentItemId = ContentItemId;
    }

    public TWContentItem(long ContentItemId, String ContentType, String Title, String ShortText, String HtmlText, String Author, Long ContentID) {
        this.ContentItemId = ContentItemId;
        this.ContentType = ContentType;
        this.Title = Title;
        this.ShortText = ShortText;
        this.HtmlText = HtmlText;
        this.Author = Author;
        this.ContentID = ContentID;
    }

    public long getContentItemId() {
        return ContentItemId;
    }

    public void setContentItemId(long contentItemId) {
        this.ContentItemId = contentItemId;
    }

    public String getContentType() {
        return this.ContentType;
    }

    public void setContentType(String contentType) {
        this.ContentType = contentType;
    }

    public String getTitle() {
        return this.Title;
    }

    public void setTitle(String title) {
        this.Title = title;
    }

    public String getShortText() {
        return this.ShortText;
    }

    public void setShortText(String shortText) {
        this.ShortText = shortText;
    }

    public String getHtmlText() {
        return this.HtmlText;
    }

    public void setHtmlText(String htmlText) {
        this.HtmlText = htmlText;
    }

    public String getAuthor() {
        return this.Author;
    }

    public void setAuthor(String author) {
        this.Author = author;
    }

    public Long getContentID() {
        return this.ContentID;
    }

    public void setContentID(Long contentID) {
        this.ContentID = contentID;
    }

    public String getContentItemPath() {
        return contentItemPath;
    }

    public void setContentItemPath(String contentItemPath) {
        this.contentItemPath = contentItemPath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getContentItemUrl() {
        return contentItemUrl;
    }

    public void setContentItemUrl(String contentItemUrl) {
        this.contentItemUrl = contentItemUrl;
    }

    public boolean isOnlineImage() {
        return isOnlineImage;
    }

    public void setOnlineImage(boolean isOnlineImage) {
        this.isOnlineImage = isOnlineImage;
    }
}
