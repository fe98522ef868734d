/*
 * Mutable pair of a page id and a template name. Setters fill it and getters read it without
 * checks, so the id is 0 and the name null until they are set.
 */
package com.ixtazo.twpublishing.api.model;

/**
 * A publication page with the name of its page template, read from the publication TDM.
 */
public class TWPublicationPage {

    private int publicationPageId;
    private String pageTemplateName;

    public int getPublicationPageId() {
        return publicationPageId;
    }

    public void setPublicationPageId(int publicationPageId) {
        this.publicationPageId = publicationPageId;
    }

    public String getPageTemplateName() {
        return pageTemplateName;
    }

    public void setPageTemplateName(String pageTemplateName) {
        this.pageTemplateName = pageTemplateName;
    }
}
