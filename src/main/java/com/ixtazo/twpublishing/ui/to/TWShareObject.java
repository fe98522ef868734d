package com.ixtazo.twpublishing.ui.to;

/**
 * The article to share, as the HTML reader reports it: {"shareArticle":{"title":..,"url":..}}.
 */
public class TWShareObject {

    private String title;
    private String url;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
