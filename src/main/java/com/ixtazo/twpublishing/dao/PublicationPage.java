package com.ixtazo.twpublishing.dao;

import de.greenrobot.dao.DaoException;

import java.util.List;

/**
 * Row for one page of a publication. The relation getters and delete/update/refresh only work
 * after __setDaoSession has been given a non-null session. Before that they throw DaoException.
 */
public class PublicationPage {

    private long PublicationPageID;
    private int PageNumber;
    private String PageLabel;
    private String PagePositionType;
    private String PageCategory;
    /**
     * Boxed, so it can be null, which is distinct from false. Unboxing getPDFDownloaded() directly
     * throws NullPointerException when it is null.
     */
    private Boolean PDFDownloaded;
    private String Template;
    private String Timestamp;
    private long PublicationID;

    /** Used to resolve relations */
    private transient DaoSession daoSession;
    public PublicationPage() {
    }
    public PublicationPage(long PublicationPageID) {
        this.PublicationPageID = PublicationPageID;
    }
    public PublicationPage(long PublicationPageID, int PageNumber, String PageLabel, String PagePositionType, String PageCategory, Boolean PDFDownloaded, String Template, String Timestamp, long PublicationID) {
        this.PublicationPageID = PublicationPageID;
        this.PageNumber = PageNumber;
        this.PageLabel = PageLabel;
        this.PagePositionType = PagePositionType;
        this.PageCategory = PageCategory;
        this.PDFDownloaded = PDFDownloaded;
        this.Template = Template;
        this.Timestamp = Timestamp;
        this.PublicationID = PublicationID;
    }
    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null clears myDao as well, so delete/update/refresh throw instead of using a DAO
        // from an earlier session.
        myDao = daoSession != null ? daoSession.getPublicationPageDao() : null;
    }
    public long getPublicationPageID() {
        return PublicationPageID;
    }
    public void setPublicationPageID(long PublicationPageID) {
        this.PublicationPageID = PublicationPageID;
    }
    public int getPageNumber() {
        return PageNumber;
    }
    public void setPageNumber(int PageNumber) {
        this.PageNumber = PageNumber;
    }
    public String getPageLabel() {
        return PageLabel;
    }
    public void setPageLabel(String PageLabel) {
        this.PageLabel = PageLabel;
    }
    public String getPagePositionType() {
        return PagePositionType;
    }
    public void setPagePositionType(String PagePositionType) {
        this.PagePositionType = PagePositionType;
    }
    public String getPageCategory() {
        return PageCategory;
    }
    public void setPageCategory(String PageCategory) {
        this.PageCategory = PageCategory;
    }
    public Boolean getPDFDownloaded() {
        return PDFDownloaded;
    }
    public void setPDFDownloaded(Boolean PDFDownloaded) {
        this.PDFDownloaded = PDFDownloaded;
    }
    public String getTemplate() {
        return Template;
    }
    public void setTemplate(String Template) {
        this.Template = Template;
    }
    public String getTimestamp() {
        return Timestamp;
    }
    public void setTimestamp(String Timestamp) {
        this.Timestamp = Timestamp;
    }
    public long getPublicationID() {
        return PublicationID;
    }
    public void setPublicationID(long PublicationID) {
        this.PublicationID = PublicationID;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public synchronized List<PublicationPageContent> getPagecontent() {
        // A null field means "not loaded yet". Once set, the same list is returned until
        // resetPagecontent, so rows added later for this page are not seen.
        if (pagecontent == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            PublicationPageContentDao targetDao = daoSession.getPublicationPageContentDao();
            // Filters on the PublicationPageID held at the first call. Changing the ID afterwards
            // does not reload the list without a reset.
            pagecontent = targetDao._queryPublicationPage_Pagecontent(PublicationPageID);
        }
        return pagecontent;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetPagecontent() {
        pagecontent = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public synchronized List<PublicationPageContentItem> getPageContentItems() {
        // Same caching rule as getPagecontent. Call resetPageContentItems to see rows written
        // after the first load.
        if (pageContentItems == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            PublicationPageContentItemDao targetDao = daoSession.getPublicationPageContentItemDao();
            pageContentItems = targetDao._queryPublicationPage_PageContentItems(PublicationPageID);
        }
        return pageContentItems;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetPageContentItems() {
        pageContentItems = null;
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // myDao is set only by __setDaoSession. A page built with a constructor and never attached
        // fails here.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    /**
     * Transient fields are skipped by Java serialization, so a deserialized page is detached until
     * a session is set again. The cached lists are not transient and are kept.
     */
    private transient PublicationPageDao myDao;
    private List<PublicationPageContent> pagecontent;
    private List<PublicationPageContentItem> pageContentItems;

}
