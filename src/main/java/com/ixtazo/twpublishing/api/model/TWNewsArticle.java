/*
 * Plain value holder for one news article, filled through its setters and read through its
 * getters. Every field is a boolean or a String, so Java serialization can write the whole object.
 */
package com.ixtazo.twpublishing.api.model;

import java.io.Serializable;

/**
 * One live news article; serializable so a list of them travels in a Bundle.
 */
public class TWNewsArticle implements Serializable {

    /**
     * A fixed version id keeps a serialized article readable. Changing it makes deserialization of
     * forms written with the old id fail.
     */
    private static final long serialVersionUID = 1L;

    private boolean hasImage;
    private String articleId;
    private String title;
    private String description;
    private String textDescription;
    private String link;
    /** Already formatted as "HH:mm". */
    private String pubDate;

    /**
     * The getter adds the is prefix to the field name hasImage, which is why it reads isHasImage.
     */
    public boolean isHasImage() {
        return hasImage;
    }

    public void setHasImage(boolean hasImage) {
        this.hasImage = hasImage;
    }

    public String getArticleId() {
        return articleId;
    }

    public void setArticleId(String articleId) {
        this.articleId = articleId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTextDescription(String textDescription) {
        this.textDescription = textDescription;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getPubDate() {
        return pubDate;
    }

    public void setPubDate(String pubDate) {
        this.pubDate = pubDate;
    }
}
