/*
 * Holds four identifiers with getters and setters and no logic: a nullable Long id and three
 * primitive long ids. Nothing in the class ties it to a table or DAO. With the no-argument or
 * id-only constructor, the three long fields stay 0 until set.
 */
package com.ixtazo.twpublishing.dao;

public class ContentItemMapping {

    /**
     * Boxed, so it can be null while unassigned, unlike the three long fields, which cannot.
     */
    private Long id;
    private long PublicationPageContentItemID;
    private long PublicationID;
    private long ContentItemID;

    public ContentItemMapping() {
    }

    public ContentItemMapping(Long id) {
        this.id = id;
    }

    public ContentItemMapping(Long id, long PublicationPageContentItemID, long PublicationID, long ContentItemID) {
        this.id = id;
        this.PublicationPageContentItemID = PublicationPageContentItemID;
        this.PublicationID = PublicationID;
        this.ContentItemID = ContentItemID;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getPublicationPageContentItemID() {
        return PublicationPageContentItemID;
    }

    public void setPublicationPageContentItemID(long PublicationPageContentItemID) {
        this.PublicationPageContentItemID = PublicationPageContentItemID;
    }

    public long getPublicationID() {
        return PublicationID;
    }

    public void setPublicationID(long PublicationID) {
        this.PublicationID = PublicationID;
    }

    public long getContentItemID() {
        return ContentItemID;
    }

    public void setContentItemID(long ContentItemID) {
        this.ContentItemID = ContentItemID;
    }
}
