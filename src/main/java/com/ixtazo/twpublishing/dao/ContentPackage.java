/*
 * Represents one content package with its metadata fields and a lazily loaded to-many list of
 * ContentPackagePublication entries. Before any relation or persistence method works,
 * __setDaoSession must be called with a session; it caches both the session and that session's
 * ContentPackageDao. On first access, getPublications asks ContentPackagePublicationDao for the
 * publications of this package's ContentPackageID and keeps the list until resetPublications
 * clears it. delete, update and refresh pass this entity to the cached ContentPackageDao and throw
 * DaoException when none is attached.
 */
package com.ixtazo.twpublishing.dao;

import de.greenrobot.dao.DaoException;

import java.util.Date;
import java.util.List;

public class ContentPackage {

    /**
     * Key passed to the publications query; as a primitive it is 0 until set.
     */
    private long ContentPackageID;
    private String ContentPackageName;
    private String ContentPackageFormat;
    /**
     * The boxed Integer and Boolean fields may be null, unlike the int thumbnail page ids, which
     * default to 0.
     */
    private Integer PublicationTitleID;
    private Date ContentPackagePublicationDate;
    private Date ContentPackageExpirationDate;
    private String ContentPackageiTunesID;
    private String ContentPackagePrice;
    private int ThumbnailPublicationPageID;
    private int ThumbnailSupplementPublicationPageID;
    private Boolean ContentPackageDownloaded;
    private String DownloadToken;
    private String ContentPackageStatus;
    private String Quality;
    private Date ContentPackageDownloadDate;
    private String UpdateTime;
    private String State;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient ContentPackageDao myDao;

    /**
     * Null means not yet loaded or reset; getPublications fills it on demand and returns the same
     * list until it is reset.
     */
    private List<ContentPackagePublication> publications;

    public ContentPackage() {
    }

    public ContentPackage(long ContentPackageID) {
        this.ContentPackageID = ContentPackageID;
    }

    public ContentPackage(long ContentPackageID, String ContentPackageName, String ContentPackageFormat, Integer PublicationTitleID, Date ContentPackagePublicationDate, Date ContentPackageExpirationDate, String ContentPackageiTunesID, String ContentPackagePrice, int ThumbnailPublicationPageID, int ThumbnailSupplementPublicationPageID, Boolean ContentPackageDownloaded, String DownloadToken, String ContentPackageStatus, String Quality, Date ContentPackageDownloadDate, String UpdateTime, String State) {
        this.ContentPackageID = ContentPackageID;
        this.ContentPackageName = ContentPackageName;
        this.ContentPackageFormat = ContentPackageFormat;
        this.PublicationTitleID = PublicationTitleID;
        this.ContentPackagePublicationDate = ContentPackagePublicationDate;
        this.ContentPackageExpirationDate = ContentPackageExpirationDate;
        this.ContentPackageiTunesID = ContentPackageiTunesID;
        this.ContentPackagePrice = ContentPackagePrice;
        this.ThumbnailPublicationPageID = ThumbnailPublicationPageID;
        this.ThumbnailSupplementPublicationPageID = ThumbnailSupplementPublicationPageID;
        this.ContentPackageDownloaded = ContentPackageDownloaded;
        this.DownloadToken = DownloadToken;
        this.ContentPackageStatus = ContentPackageStatus;
        this.Quality = Quality;
        this.ContentPackageDownloadDate = ContentPackageDownloadDate;
        this.UpdateTime = UpdateTime;
        this.State = State;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session clears the DAO reference too, so later delete, update or refresh calls
        // throw instead of using a stale DAO.
        myDao = daoSession != null ? daoSession.getContentPackageDao() : null;
    }

    public long getContentPackageID() {
        return ContentPackageID;
    }

    public void setContentPackageID(long ContentPackageID) {
        this.ContentPackageID = ContentPackageID;
    }

    public String getContentPackageName() {
        return ContentPackageName;
    }

    public void setContentPackageName(String ContentPackageName) {
        this.ContentPackageName = ContentPackageName;
    }

    public String getContentPackageFormat() {
        return ContentPackageFormat;
    }

    public void setContentPackageFormat(String ContentPackageFormat) {
        this.ContentPackageFormat = ContentPackageFormat;
    }

    public Integer getPublicationTitleID() {
        return PublicationTitleID;
    }

    public void setPublicationTitleID(Integer PublicationTitleID) {
        this.PublicationTitleID = PublicationTitleID;
    }

    public Date getContentPackagePublicationDate() {
        return ContentPackagePublicationDate;
    }

    public void setContentPackagePublicationDate(Date ContentPackagePublicationDate) {
        this.ContentPackagePublicationDate = ContentPackagePublicationDate;
    }

    public Date getContentPackageExpirationDate() {
        return ContentPackageExpirationDate;
    }

    public void setContentPackageExpirationDate(Date ContentPackageExpirationDate) {
        this.ContentPackageExpirationDate = ContentPackageExpirationDate;
    }

    public String getContentPackageiTunesID() {
        return ContentPackageiTunesID;
    }

    public void setContentPackageiTunesID(String ContentPackageiTunesID) {
        this.ContentPackageiTunesID = ContentPackageiTunesID;
    }

    public String getContentPackagePrice() {
        return ContentPackagePrice;
    }

    public void setContentPackagePrice(String ContentPackagePrice) {
        this.ContentPackagePrice = ContentPackagePrice;
    }

    public int getThumbnailPublicationPageID() {
        return ThumbnailPublicationPageID;
    }

    public void setThumbnailPublicationPageID(int ThumbnailPublicationPageID) {
        this.ThumbnailPublicationPageID = ThumbnailPublicationPageID;
    }

    public int getThumbnailSupplementPublicationPageID() {
        return ThumbnailSupplementPublicationPageID;
    }

    public void setThumbnailSupplementPublicationPageID(int ThumbnailSupplementPublicationPageID) {
        this.ThumbnailSupplementPublicationPageID = ThumbnailSupplementPublicationPageID;
    }

    public Boolean getContentPackageDownloaded() {
        return ContentPackageDownloaded;
    }

    public void setContentPackageDownloaded(Boolean ContentPackageDownloaded) {
        this.ContentPackageDownloaded = ContentPackageDownloaded;
    }

    public String getDownloadToken() {
        return DownloadToken;
    }

    public void setDownloadToken(String DownloadToken) {
        this.DownloadToken = DownloadToken;
    }

    public String getContentPackageStatus() {
        return ContentPackageStatus;
    }

    public void setContentPackageStatus(String ContentPackageStatus) {
        this.ContentPackageStatus = ContentPackageStatus;
    }

    public String getQuality() {
        return Quality;
    }

    public void setQuality(String Quality) {
        this.Quality = Quality;
    }

    public Date getContentPackageDownloadDate() {
        return ContentPackageDownloadDate;
    }

    public void setContentPackageDownloadDate(Date ContentPackageDownloadDate) {
        this.ContentPackageDownloadDate = ContentPackageDownloadDate;
    }

    public String getUpdateTime() {
        return UpdateTime;
    }

    public void setUpdateTime(String UpdateTime) {
        this.UpdateTime = UpdateTime;
    }

    public String getState() {
        return State;
    }

    public void setState(String State) {
        this.State = State;
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public synchronized List<ContentPackagePublication> getPublications() {
        // The check and the load run inside one synchronized method, so two threads calling at
        // once load the list only once.
        if (publications == null) {
            // The session is checked only when a load is needed; once loaded, the cached list is
            // returned even after the session is cleared.
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ContentPackagePublicationDao targetDao = daoSession.getContentPackagePublicationDao();
            // The filter uses ContentPackageID as it is at the first call; changing the ID later
            // does not reload the list until resetPublications is called.
            publications = targetDao._queryContentPackage_Publications(ContentPackageID);
        }
        return publications;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetPublications() {
        // Does not touch the database; it only makes the next getPublications query again, for
        // example after publications were added through their own DAO.
        publications = null;
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // myDao is set only by __setDaoSession with a non-null session, so an entity made with a
        // constructor must be attached first.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        // Follows the same attachment rule as delete; the row keyed by ContentPackageID receives
        // this entity's field values.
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
        // Reads the row for ContentPackageID back into this instance through the cached DAO.
        myDao.refresh(this);
    }

}
