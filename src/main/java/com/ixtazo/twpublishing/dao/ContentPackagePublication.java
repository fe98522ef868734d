/*
 * Holds one row of CONTENT_PACKAGE_PUBLICATION as a greenDAO entity and reaches its related rows
 * through a DaoSession. __setDaoSession must run before the relation getters or delete, update and
 * refresh, each of which throws DaoException while its session or DAO is null. The owning
 * ContentPackage is loaded lazily by ContentPackageID and cached together with the key it was
 * loaded for, so changing that ID forces a reload on the next getContentPackage call. The
 * PublicationPage list is loaded once by PublicationID and kept until resetPages clears it.
 */
package com.ixtazo.twpublishing.dao;

import de.greenrobot.dao.DaoException;

import java.util.List;

/**
 * Entity mapped to table CONTENT_PACKAGE_PUBLICATION.
 */
public class ContentPackagePublication {

    private long PublicationID;
    private String PublicationName;
    private int PublicationThumbnail;
    private int PublicationPosition;
    private String PublicationType;
    private String PublicationTitleFormat;
    private boolean TextAvailable;
    private boolean ImagesAvailable;
    private boolean Optional;
    private int NumberOfPages;
    private String Timestamp;
    /**
     * Boxed, so unlike the other flags it can hold null as a third state besides true and false.
     */
    private Boolean Downloaded;
    private boolean Read;
    /**
     * Key of the owning ContentPackage; as a primitive it can never be null, which is why
     * setContentPackage refuses a null target.
     */
    private long ContentPackageID;
    /**
     * ContentPackageID value that contentPackage was last loaded or set for; null until then, and
     * compared in getContentPackage to detect a stale cache.
     */
    private Long contentPackage__resolvedKey;

    private ContentPackage contentPackage;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient ContentPackagePublicationDao myDao;

    /**
     * Cached to-many result; null means not loaded yet or reset, and getPages queries again in
     * that case.
     */
    private List<PublicationPage> pages;

    public ContentPackagePublication() {
    }

    public ContentPackagePublication(long PublicationID) {
        this.PublicationID = PublicationID;
    }

    public ContentPackagePublication(long PublicationID, String PublicationName, int PublicationThumbnail, int PublicationPosition, String PublicationType, String PublicationTitleFormat, boolean TextAvailable, boolean ImagesAvailable, boolean Optional, int NumberOfPages, String Timestamp, Boolean Downloaded, boolean Read, long ContentPackageID) {
        this.PublicationID = PublicationID;
        this.PublicationName = PublicationName;
        this.PublicationThumbnail = PublicationThumbnail;
        this.PublicationPosition = PublicationPosition;
        this.PublicationType = PublicationType;
        this.PublicationTitleFormat = PublicationTitleFormat;
        this.TextAvailable = TextAvailable;
        this.ImagesAvailable = ImagesAvailable;
        this.Optional = Optional;
        this.NumberOfPages = NumberOfPages;
        this.Timestamp = Timestamp;
        this.Downloaded = Downloaded;
        this.Read = Read;
        this.ContentPackageID = ContentPackageID;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Derives the DAO used by delete, update and refresh from the session; a null session
        // clears it, so those calls then throw.
        myDao = daoSession != null ? daoSession.getContentPackagePublicationDao() : null;
    }

    public long getPublicationID() {
        return PublicationID;
    }

    public void setPublicationID(long PublicationID) {
        this.PublicationID = PublicationID;
    }

    public String getPublicationName() {
        return PublicationName;
    }

    public void setPublicationName(String PublicationName) {
        this.PublicationName = PublicationName;
    }

    public int getPublicationThumbnail() {
        return PublicationThumbnail;
    }

    public void setPublicationThumbnail(int PublicationThumbnail) {
        this.PublicationThumbnail = PublicationThumbnail;
    }

    public int getPublicationPosition() {
        return PublicationPosition;
    }

    public void setPublicationPosition(int PublicationPosition) {
        this.PublicationPosition = PublicationPosition;
    }

    public String getPublicationType() {
        return PublicationType;
    }

    public void setPublicationType(String PublicationType) {
        this.PublicationType = PublicationType;
    }

    public String getPublicationTitleFormat() {
        return PublicationTitleFormat;
    }

    public void setPublicationTitleFormat(String PublicationTitleFormat) {
        this.PublicationTitleFormat = PublicationTitleFormat;
    }

    public boolean getTextAvailable() {
        return TextAvailable;
    }

    public void setTextAvailable(boolean TextAvailable) {
        this.TextAvailable = TextAvailable;
    }

    public boolean getImagesAvailable() {
        return ImagesAvailable;
    }

    public void setImagesAvailable(boolean ImagesAvailable) {
        this.ImagesAvailable = ImagesAvailable;
    }

    public boolean getOptional() {
        return Optional;
    }

    public void setOptional(boolean Optional) {
        this.Optional = Optional;
    }

    public int getNumberOfPages() {
        return NumberOfPages;
    }

    public void setNumberOfPages(int NumberOfPages) {
        this.NumberOfPages = NumberOfPages;
    }

    public String getTimestamp() {
        return Timestamp;
    }

    public void setTimestamp(String Timestamp) {
        this.Timestamp = Timestamp;
    }

    public Boolean getDownloaded() {
        return Downloaded;
    }

    public void setDownloaded(Boolean Downloaded) {
        this.Downloaded = Downloaded;
    }

    public boolean getRead() {
        return Read;
    }

    public void setRead(boolean Read) {
        this.Read = Read;
    }

    public long getContentPackageID() {
        return ContentPackageID;
    }

    public void setContentPackageID(long ContentPackageID) {
        this.ContentPackageID = ContentPackageID;
    }

    /** To-one relationship, resolved on first access. */
    public ContentPackage getContentPackage() {
        // Reloads when nothing was resolved yet or the ID changed since; e.g. resolved for 5, then
        // setContentPackageID(7) makes the keys differ and package 7 is loaded, while a further
        // call with 7 returns the cached object.
        if (contentPackage__resolvedKey == null || !contentPackage__resolvedKey.equals(ContentPackageID)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ContentPackageDao targetDao = daoSession.getContentPackageDao();
            // The result is cached even when load finds no row and returns null, so that miss is
            // not retried until the ID changes.
            contentPackage = targetDao.load(ContentPackageID);
            contentPackage__resolvedKey = ContentPackageID;
        }
        return contentPackage;
    }

    public void setContentPackage(ContentPackage contentPackage) {
        // ContentPackageID is a primitive long, so clearing the link cannot be represented and is
        // rejected.
        if (contentPackage == null) {
            throw new DaoException("To-one property 'ContentPackageID' has not-null constraint; cannot set to-one to null");
        }
        this.contentPackage = contentPackage;
        // Setting the object also copies its ID and marks it resolved, so the next
        // getContentPackage returns this object without a query.
        ContentPackageID = contentPackage.getContentPackageID();
        contentPackage__resolvedKey = ContentPackageID;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public synchronized List<PublicationPage> getPages() {
        if (pages == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            PublicationPageDao targetDao = daoSession.getPublicationPageDao();
            // Queries the pages whose foreign key equals this PublicationID; the list is kept as
            // returned, and adding to or removing from it writes nothing to the database.
            pages = targetDao._queryContentPackagePublication_Pages(PublicationID);
        }
        return pages;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetPages() {
        // Only drops the cache; the database is not touched until the next getPages call queries
        // it.
        pages = null;
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // myDao is assigned only in __setDaoSession, so an entity built with a constructor has to
        // be attached before it can delete itself.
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
        // Reloads every field from the row with this PublicationID, so unsaved changes on the
        // object are overwritten.
        myDao.refresh(this);
    }

}
