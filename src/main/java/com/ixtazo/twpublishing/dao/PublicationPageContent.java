/*
 * Holds one row of the PUBLICATION_PAGE_CONTENT table as a plain value object.
 * PublicationPageContentDao fills it from a cursor through the full constructor or the setters,
 * and reads it back through the getters when binding insert and update statements. The
 * PublicationPageID field links each row to a PublicationPage, whose getPagecontent lists the rows
 * that carry its key. Unlike PublicationPage, it keeps no DaoSession, so it has no delete, update
 * or refresh of its own and is saved only through the DAO.
 */
package com.ixtazo.twpublishing.dao;

public class PublicationPageContent {

    private long PublicationPageContentID;
    /**
     * Primitive fields default to 0 when an object is made with the empty or key-only constructor,
     * and their columns are NOT NULL.
     */
    private int ContentID;
    private int PublicationID;
    /**
     * Boxed fields may be null; the DAO leaves a null unbound on write, so it is stored as SQL
     * NULL.
     */
    private Integer StartX;
    private Integer StartY;
    private Integer Width;
    private Integer Height;
    private long PublicationPageID;
    public PublicationPageContent() {
    }
    public PublicationPageContent(long PublicationPageContentID) {
        this.PublicationPageContentID = PublicationPageContentID;
    }
    public PublicationPageContent(long PublicationPageContentID, int ContentID, int PublicationID, Integer StartX, Integer StartY, Integer Width, Integer Height, long PublicationPageID) {
        this.PublicationPageContentID = PublicationPageContentID;
        this.ContentID = ContentID;
        this.PublicationID = PublicationID;
        this.StartX = StartX;
        this.StartY = StartY;
        this.Width = Width;
        this.Height = Height;
        this.PublicationPageID = PublicationPageID;
    }
    public long getPublicationPageContentID() {
        return PublicationPageContentID;
    }
    public void setPublicationPageContentID(long PublicationPageContentID) {
        this.PublicationPageContentID = PublicationPageContentID;
    }
    public int getContentID() {
        return ContentID;
    }
    public void setContentID(int ContentID) {
        this.ContentID = ContentID;
    }
    public int getPublicationID() {
        return PublicationID;
    }
    public void setPublicationID(int PublicationID) {
        this.PublicationID = PublicationID;
    }
    public Integer getStartX() {
        return StartX;
    }
    public void setStartX(Integer StartX) {
        this.StartX = StartX;
    }
    public Integer getStartY() {
        return StartY;
    }
    public void setStartY(Integer StartY) {
        this.StartY = StartY;
    }
    public Integer getWidth() {
        return Width;
    }
    public void setWidth(Integer Width) {
        this.Width = Width;
    }
    public Integer getHeight() {
        return Height;
    }
    public void setHeight(Integer Height) {
        this.Height = Height;
    }
    public long getPublicationPageID() {
        return PublicationPageID;
    }
    public void setPublicationPageID(long PublicationPageID) {
        this.PublicationPageID = PublicationPageID;
    }

}
