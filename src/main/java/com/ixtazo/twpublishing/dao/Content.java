/*
 * Entity with three columns: a long content id, an int publication id and a category string, set
 * through either constructor or the setters. The session field is transient, so Java serialization
 * leaves it out.
 */
package com.ixtazo.twpublishing.dao;

/**
 * Entity mapped to table CONTENT: one article of a publication with its category.
 */
public class Content {

    private long ContentID;
    private int PublicationID;
    private String Category;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /**
     * The no-argument constructor leaves ContentID and PublicationID at 0 and Category null until
     * they are set.
     */
    public Content() {
    }

    public Content(long ContentID, int PublicationID, String Category) {
        this.ContentID = ContentID;
        this.PublicationID = PublicationID;
        this.Category = Category;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    public long getContentID() {
        return ContentID;
    }

    public void setContentID(long ContentID) {
        this.ContentID = ContentID;
    }

    public int getPublicationID() {
        return PublicationID;
    }

    public void setPublicationID(int PublicationID) {
        this.PublicationID = PublicationID;
    }

    public String getCategory() {
        return Category;
    }

    public void setCategory(String Category) {
        this.Category = Category;
    }

}
