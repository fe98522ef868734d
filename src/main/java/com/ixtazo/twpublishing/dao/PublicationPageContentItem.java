/*
 * Holds one row of the PUBLICATION_PAGE_CONTENT_ITEM table as a plain value object that
 * PublicationPageContentItemDao fills from a cursor and reads back when binding statements.
 * PublicationPageID ties each row to a PublicationPage, whose getPageContentItems lists the rows
 * carrying its key. It keeps no DaoSession, so changes are saved only by passing the object to the
 * DAO.
 */
package com.ixtazo.twpublishing.dao;

public class PublicationPageContentItem {

    /**
     * Only the key and PublicationPageID are primitives; they default to 0 when the empty or
     * key-only constructor is used, and their columns are NOT NULL.
     */
    private long PublicationPageContentItemID;
    /**
     * All other fields are boxed and may be null, including ContentID and PublicationID, which are
     * non-null ints in PublicationPageContent; a null is stored as SQL NULL.
     */
    private Integer ContentID;
    private Integer ContentItemID;
    private Integer PublicationID;
    private Integer StartX;
    private Integer StartY;
    private Integer Width;
    private Integer Height;
    private Integer Contour;
    private long PublicationPageID;
    public PublicationPageContentItem() {
    }
    public PublicationPageContentItem(long PublicationPageContentItemID) {
        this.PublicationPageContentItemID = PublicationPageContentItemID;
    }
    /**
     * The arguments follow the table's column order, ordinal 0 to 9, which the DAO's readEntity
     * relies on.
     */
    public PublicationPageContentItem(long PublicationPageContentItemID, Integer ContentID, Integer ContentItemID, Integer PublicationID, Integer StartX, Integer StartY, Integer Width, Integer Height, Integer Contour, long PublicationPageID) {
        this.PublicationPageContentItemID = PublicationPageContentItemID;
        this.ContentID = ContentID;
        this.ContentItemID = ContentItemID;
        this.PublicationID = PublicationID;
        this.StartX = StartX;
        this.StartY = StartY;
        this.Width = Width;
        this.Height = Height;
        this.Contour = Contour;
        this.PublicationPageID = PublicationPageID;
    }
    public long getPublicationPageContentItemID() {
        return PublicationPageContentItemID;
    }
    public void setPublicationPageContentItemID(long PublicationPageContentItemID) {
        this.PublicationPageContentItemID = PublicationPageContentItemID;
    }
    public Integer getContentID() {
        return ContentID;
    }
    public void setContentID(Integer ContentID) {
        this.ContentID = ContentID;
    }
    public Integer getContentItemID() {
        return ContentItemID;
    }
    public void setContentItemID(Integer ContentItemID) {
        this.ContentItemID = ContentItemID;
    }
    public Integer getPublicationID() {
        return PublicationID;
    }
    public void setPublicationID(Integer PublicationID) {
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
    public Integer getContour() {
        return Contour;
    }
    public void setContour(Integer Contour) {
        this.Contour = Contour;
    }
    public long getPublicationPageID() {
        return PublicationPageID;
    }
    public void setPublicationPageID(long PublicationPageID) {
        this.PublicationPageID = PublicationPageID;
    }

}
