/*
 * Maps ContentPackage entities to rows of the CONTENT_PACKAGE table for greenDAO: the static
 * methods create or drop the table, bindValues writes an entity's fields into a prepared insert or
 * update statement, and readKey and the two readEntity methods rebuild keys and entities from
 * cursor rows. Each field keeps one position throughout: Property ordinal n is statement parameter
 * n+1 and cursor column offset+n. A new or reordered column must therefore change the schema
 * string, Properties, bindValues and both readEntity methods together. Dates travel as epoch
 * milliseconds and the Boolean as 1 or 0, with nullable fields stored as SQL NULL.
 */
package com.ixtazo.twpublishing.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.Property;

import java.util.Date;

/**
 * DAO for table "CONTENT_PACKAGE".
*/
public class ContentPackageDao extends AbstractDao<ContentPackage, Long> {

    /**
     * Same name the createTable and dropTable SQL repeat as a quoted literal, so renaming the
     * table means changing all three.
     */
    public static final String TABLENAME = "CONTENT_PACKAGE";

    /**
     * Properties of entity ContentPackage.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Only this property carries the primary-key flag (the fourth argument); the first
         * argument is the ordinal that fixes the column's position in bindValues and readEntity,
         * and the last is the SQL column name used in queries.
         */
        public final static Property ContentPackageID = new Property(0, long.class, "ContentPackageID", true, "CONTENT_PACKAGE_ID");
        public final static Property ContentPackageName = new Property(1, String.class, "ContentPackageName", false, "CONTENT_PACKAGE_NAME");
        public final static Property ContentPackageFormat = new Property(2, String.class, "ContentPackageFormat", false, "CONTENT_PACKAGE_FORMAT");
        public final static Property PublicationTitleID = new Property(3, Integer.class, "PublicationTitleID", false, "PUBLICATION_TITLE_ID");
        public final static Property ContentPackagePublicationDate = new Property(4, Date.class, "ContentPackagePublicationDate", false, "CONTENT_PACKAGE_PUBLICATION_DATE");
        public final static Property ContentPackageExpirationDate = new Property(5, Date.class, "ContentPackageExpirationDate", false, "CONTENT_PACKAGE_EXPIRATION_DATE");
        public final static Property ContentPackageiTunesID = new Property(6, String.class, "ContentPackageiTunesID", false, "CONTENT_PACKAGEI_TUNES_ID");
        public final static Property ContentPackagePrice = new Property(7, String.class, "ContentPackagePrice", false, "CONTENT_PACKAGE_PRICE");
        /**
         * The primitive int properties map to NOT NULL columns that readEntity reads without an
         * isNull check, while Integer, Date and Boolean properties map to nullable columns.
         */
        public final static Property ThumbnailPublicationPageID = new Property(8, int.class, "ThumbnailPublicationPageID", false, "THUMBNAIL_PUBLICATION_PAGE_ID");
        public final static Property ThumbnailSupplementPublicationPageID = new Property(9, int.class, "ThumbnailSupplementPublicationPageID", false, "THUMBNAIL_SUPPLEMENT_PUBLICATION_PAGE_ID");
        public final static Property ContentPackageDownloaded = new Property(10, Boolean.class, "ContentPackageDownloaded", false, "CONTENT_PACKAGE_DOWNLOADED");
        public final static Property DownloadToken = new Property(11, String.class, "DownloadToken", false, "DOWNLOAD_TOKEN");
        public final static Property ContentPackageStatus = new Property(12, String.class, "ContentPackageStatus", false, "CONTENT_PACKAGE_STATUS");
        public final static Property Quality = new Property(13, String.class, "Quality", false, "QUALITY");
        public final static Property ContentPackageDownloadDate = new Property(14, Date.class, "ContentPackageDownloadDate", false, "CONTENT_PACKAGE_DOWNLOAD_DATE");
        public final static Property UpdateTime = new Property(15, String.class, "UpdateTime", false, "UPDATE_TIME");
        public final static Property State = new Property(16, String.class, "State", false, "STATE");
    };

    /**
     * Handed to each entity in attachEntity; it stays null when the one-argument constructor is
     * used, so entities attached through such a DAO receive a null session.
     */
    private DaoSession daoSession;


    public ContentPackageDao(DaoConfig config) {
        super(config);
    }
    
    public ContentPackageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS 'CONTENT_PACKAGE'
        // (...), so running it on a database that already has the table does nothing instead of
        // making execSQL throw.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order here must match the Property ordinals; INTEGER PRIMARY KEY makes
        // CONTENT_PACKAGE_ID SQLite's rowid alias, which is why updateKeyAfterInsert can copy the
        // insert's row id into the entity.
        db.execSQL("CREATE TABLE " + constraint + "'CONTENT_PACKAGE' (" + //
                "'CONTENT_PACKAGE_ID' INTEGER PRIMARY KEY NOT NULL ," + // 0: ContentPackageID
                "'CONTENT_PACKAGE_NAME' TEXT NOT NULL ," + // 1: ContentPackageName
                "'CONTENT_PACKAGE_FORMAT' TEXT NOT NULL ," + // 2: ContentPackageFormat
                "'PUBLICATION_TITLE_ID' INTEGER," + // 3: PublicationTitleID
                "'CONTENT_PACKAGE_PUBLICATION_DATE' INTEGER," + // 4: ContentPackagePublicationDate
                "'CONTENT_PACKAGE_EXPIRATION_DATE' INTEGER," + // 5: ContentPackageExpirationDate
                "'CONTENT_PACKAGEI_TUNES_ID' TEXT," + // 6: ContentPackageiTunesID
                "'CONTENT_PACKAGE_PRICE' TEXT," + // 7: ContentPackagePrice
                "'THUMBNAIL_PUBLICATION_PAGE_ID' INTEGER NOT NULL ," + // 8: ThumbnailPublicationPageID
                "'THUMBNAIL_SUPPLEMENT_PUBLICATION_PAGE_ID' INTEGER NOT NULL ," + // 9: ThumbnailSupplementPublicationPageID
                "'CONTENT_PACKAGE_DOWNLOADED' INTEGER," + // 10: ContentPackageDownloaded
                "'DOWNLOAD_TOKEN' TEXT," + // 11: DownloadToken
                "'CONTENT_PACKAGE_STATUS' TEXT," + // 12: ContentPackageStatus
                "'QUALITY' TEXT," + // 13: Quality
                "'CONTENT_PACKAGE_DOWNLOAD_DATE' INTEGER," + // 14: ContentPackageDownloadDate
                "'UPDATE_TIME' TEXT," + // 15: UpdateTime
                "'STATE' TEXT);"); // 16: State
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Without ifExists, dropping a table that does not exist makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CONTENT_PACKAGE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, ContentPackage entity) {
        // The statement is reused across entities, so clearing first resets every parameter to
        // NULL; the null checks below then leave a null field's parameter unbound, storing SQL
        // NULL instead of a value left from the previous entity.
        stmt.clearBindings();
        // Parameters are 1-based, so ordinal 0 binds at index 1. The primitive key is bound every
        // time, so an entity whose ID is 0 is written with key 0.
        stmt.bindLong(1, entity.getContentPackageID());
        // Name and format fill NOT NULL columns, and Android's bindString rejects null with
        // IllegalArgumentException, so both must be set before an insert or update.
        stmt.bindString(2, entity.getContentPackageName());
        stmt.bindString(3, entity.getContentPackageFormat());
 
        Integer PublicationTitleID = entity.getPublicationTitleID();
        if (PublicationTitleID != null) {
            stmt.bindLong(4, PublicationTitleID);
        }
 
        java.util.Date ContentPackagePublicationDate = entity.getContentPackagePublicationDate();
        if (ContentPackagePublicationDate != null) {
            // Dates are stored as milliseconds since the epoch, e.g. a Date one day after the
            // epoch binds 86400000; readEntity reverses this with new Date(long).
            stmt.bindLong(5, ContentPackagePublicationDate.getTime());
        }
 
        java.util.Date ContentPackageExpirationDate = entity.getContentPackageExpirationDate();
        if (ContentPackageExpirationDate != null) {
            stmt.bindLong(6, ContentPackageExpirationDate.getTime());
        }
 
        String ContentPackageiTunesID = entity.getContentPackageiTunesID();
        if (ContentPackageiTunesID != null) {
            stmt.bindString(7, ContentPackageiTunesID);
        }
 
        String ContentPackagePrice = entity.getContentPackagePrice();
        if (ContentPackagePrice != null) {
            stmt.bindString(8, ContentPackagePrice);
        }
        // Both thumbnail page IDs are primitives bound without a check, so a value never set on
        // the entity is written as 0.
        stmt.bindLong(9, entity.getThumbnailPublicationPageID());
        stmt.bindLong(10, entity.getThumbnailSupplementPublicationPageID());
 
        Boolean ContentPackageDownloaded = entity.getContentPackageDownloaded();
        if (ContentPackageDownloaded != null) {
            // true is stored as 1 and false as 0; readEntity turns any nonzero value back into
            // true.
            stmt.bindLong(11, ContentPackageDownloaded ? 1L: 0L);
        }
 
        String DownloadToken = entity.getDownloadToken();
        if (DownloadToken != null) {
            stmt.bindString(12, DownloadToken);
        }
 
        String ContentPackageStatus = entity.getContentPackageStatus();
        if (ContentPackageStatus != null) {
            stmt.bindString(13, ContentPackageStatus);
        }
 
        String Quality = entity.getQuality();
        if (Quality != null) {
            stmt.bindString(14, Quality);
        }
 
        java.util.Date ContentPackageDownloadDate = entity.getContentPackageDownloadDate();
        if (ContentPackageDownloadDate != null) {
            stmt.bindLong(15, ContentPackageDownloadDate.getTime());
        }
 
        String UpdateTime = entity.getUpdateTime();
        if (UpdateTime != null) {
            stmt.bindString(16, UpdateTime);
        }
 
        String State = entity.getState();
        if (State != null) {
            stmt.bindString(17, State);
        }
    }

    @Override
    protected void attachEntity(ContentPackage entity) {
        super.attachEntity(entity);
        // After the base class has attached the entity, it receives this DAO's session, which may
        // be null as described on the field.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of the segment starting at offset, so the same code works
        // when this entity's columns do not begin at column 0 of the row.
        return cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ContentPackage readEntity(Cursor cursor, int offset) {
        // Builds a new entity from the row; each nullable column is tested with isNull first
        // because the primitive cursor getters cannot return null, while the NOT NULL key, name,
        // format and thumbnail columns are read directly.
        ContentPackage entity = new ContentPackage( //
            cursor.getLong(offset + 0), // ContentPackageID
            cursor.getString(offset + 1), // ContentPackageName
            cursor.getString(offset + 2), // ContentPackageFormat
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // PublicationTitleID
            cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)), // ContentPackagePublicationDate
            cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)), // ContentPackageExpirationDate
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // ContentPackageiTunesID
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // ContentPackagePrice
            cursor.getInt(offset + 8), // ThumbnailPublicationPageID
            cursor.getInt(offset + 9), // ThumbnailSupplementPublicationPageID
            cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0, // ContentPackageDownloaded
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // DownloadToken
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // ContentPackageStatus
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // Quality
            cursor.isNull(offset + 14) ? null : new java.util.Date(cursor.getLong(offset + 14)), // ContentPackageDownloadDate
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // UpdateTime
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16) // State
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ContentPackage entity, int offset) {
        // Refills an existing entity in place with the same offsets and conversions as the
        // constructor path, so a change to one readEntity must be mirrored in the other.
        entity.setContentPackageID(cursor.getLong(offset + 0));
        entity.setContentPackageName(cursor.getString(offset + 1));
        entity.setContentPackageFormat(cursor.getString(offset + 2));
        entity.setPublicationTitleID(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setContentPackagePublicationDate(cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)));
        entity.setContentPackageExpirationDate(cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)));
        entity.setContentPackageiTunesID(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setContentPackagePrice(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setThumbnailPublicationPageID(cursor.getInt(offset + 8));
        entity.setThumbnailSupplementPublicationPageID(cursor.getInt(offset + 9));
        // Yields true for 1, false for 0 and null for a NULL column, keeping all three states of
        // the Boolean.
        entity.setContentPackageDownloaded(cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0);
        entity.setDownloadToken(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setContentPackageStatus(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setQuality(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setContentPackageDownloadDate(cursor.isNull(offset + 14) ? null : new java.util.Date(cursor.getLong(offset + 14)));
        entity.setUpdateTime(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setState(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ContentPackage entity, long rowId) {
        // Copies SQLite's row id, which equals CONTENT_PACKAGE_ID for this table, back into the
        // entity so the object matches the stored row; e.g. row id 42 sets the ID to 42 and
        // returns 42.
        entity.setContentPackageID(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ContentPackage entity) {
        // A null entity gives a null key instead of a NullPointerException.
        if(entity != null) {
            return entity.getContentPackageID();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
