/*
 * Maps PublicationPage entities to and from the PUBLICATION_PAGE table for greenDAO. Each entry in
 * Properties has an ordinal that fixes its column's position. createTable lays the columns out in
 * that order, bindValues writes an entity at position ordinal+1, and both readEntity forms read it
 * back at cursor offset+ordinal. The key is the PUBLICATION_PAGE_ID column, which is copied back
 * into the entity after an insert. A cached, per-thread query lists the pages of one publication,
 * and a raw query method serves free-form selections.
 */
package com.ixtazo.twpublishing.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

/** 
 * DAO for table "PUBLICATION_PAGE".
*/
public class PublicationPageDao extends AbstractDao<PublicationPage, Long> {

    public static final String TABLENAME = "PUBLICATION_PAGE";

    /**
     * Properties of entity PublicationPage.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key. Each ordinal must match the column's place in createTable
         * and the offsets used in readEntity, or values land in the wrong fields.
         */
        public final static Property PublicationPageID = new Property(0, long.class, "PublicationPageID", true, "PUBLICATION_PAGE_ID");
        public final static Property PageNumber = new Property(1, int.class, "PageNumber", false, "PAGE_NUMBER");
        public final static Property PageLabel = new Property(2, String.class, "PageLabel", false, "PAGE_LABEL");
        public final static Property PagePositionType = new Property(3, String.class, "PagePositionType", false, "PAGE_POSITION_TYPE");
        public final static Property PageCategory = new Property(4, String.class, "PageCategory", false, "PAGE_CATEGORY");
        /**
         * A boxed Boolean, so a NULL column stays distinct from false; it is stored as INTEGER 1
         * or 0.
         */
        public final static Property PDFDownloaded = new Property(5, Boolean.class, "PDFDownloaded", false, "PDFDOWNLOADED");
        public final static Property Template = new Property(6, String.class, "Template", false, "TEMPLATE");
        public final static Property Timestamp = new Property(7, String.class, "Timestamp", false, "TIMESTAMP");
        public final static Property PublicationID = new Property(8, long.class, "PublicationID", false, "PUBLICATION_ID");
    };

    /**
     * Stays null when the single-argument constructor is used, so entities attached through such a
     * DAO receive a null session.
     */
    private DaoSession daoSession;

    /**
     * Built lazily on the first call of the pages query and reused afterwards, with only its
     * parameter changed.
     */
    private Query<PublicationPage> contentPackagePublication_PagesQuery;

    public PublicationPageDao(DaoConfig config) {
        super(config);
    }
    
    public PublicationPageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // For example, ifNotExists true gives CREATE TABLE IF NOT EXISTS 'PUBLICATION_PAGE' (...),
        // which does nothing when the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'PUBLICATION_PAGE' (" + //
                "'PUBLICATION_PAGE_ID' INTEGER PRIMARY KEY NOT NULL ," + // 0: PublicationPageID
                "'PAGE_NUMBER' INTEGER NOT NULL ," + // 1: PageNumber
                "'PAGE_LABEL' TEXT," + // 2: PageLabel
                "'PAGE_POSITION_TYPE' TEXT," + // 3: PagePositionType
                "'PAGE_CATEGORY' TEXT NOT NULL ," + // 4: PageCategory
                "'PDFDOWNLOADED' INTEGER," + // 5: PDFDownloaded
                "'TEMPLATE' TEXT," + // 6: Template
                "'TIMESTAMP' TEXT," + // 7: Timestamp
                "'PUBLICATION_ID' INTEGER NOT NULL );"); // 8: PublicationID
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'PUBLICATION_PAGE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, PublicationPage entity) {
        // Clears values left from the previous entity, so a skipped nullable field is written as
        // NULL rather than the old value.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getPublicationPageID());
        stmt.bindLong(2, entity.getPageNumber());
 
        String PageLabel = entity.getPageLabel();
        if (PageLabel != null) {
            stmt.bindString(3, PageLabel);
        }
 
        String PagePositionType = entity.getPagePositionType();
        if (PagePositionType != null) {
            stmt.bindString(4, PagePositionType);
        }
        // Bound without a null check, matching the NOT NULL column, so every page must carry a
        // category.
        stmt.bindString(5, entity.getPageCategory());
 
        Boolean PDFDownloaded = entity.getPDFDownloaded();
        if (PDFDownloaded != null) {
            // true is stored as 1 and false as 0; readEntity turns any non-zero value back into
            // true.
            stmt.bindLong(6, PDFDownloaded ? 1l: 0l);
        }
 
        String Template = entity.getTemplate();
        if (Template != null) {
            stmt.bindString(7, Template);
        }
 
        String Timestamp = entity.getTimestamp();
        if (Timestamp != null) {
            stmt.bindString(8, Timestamp);
        }
        stmt.bindLong(9, entity.getPublicationID());
    }

    /** @inheritdoc */
    @Override
    protected void attachEntity(PublicationPage entity) {
        super.attachEntity(entity);
        // Gives the entity the session that was passed to the two-argument constructor.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first of this entity's columns, at offset 0 relative to where they start
        // in the row.
        return cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public PublicationPage readEntity(Cursor cursor, int offset) {
        // offset lets this entity's nine columns start anywhere in the cursor row; column offset+k
        // holds the property with ordinal k.
        PublicationPage entity = new PublicationPage( //
            cursor.getLong(offset + 0), // PublicationPageID
            cursor.getInt(offset + 1), // PageNumber
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // PageLabel
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // PagePositionType
            cursor.getString(offset + 4), // PageCategory
            cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0, // PDFDownloaded
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // Template
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // Timestamp
            cursor.getLong(offset + 8) // PublicationID
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, PublicationPage entity, int offset) {
        // Refills an existing instance instead of creating a new one, using the same column layout
        // and null handling as the constructor form.
        entity.setPublicationPageID(cursor.getLong(offset + 0));
        entity.setPageNumber(cursor.getInt(offset + 1));
        entity.setPageLabel(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setPagePositionType(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setPageCategory(cursor.getString(offset + 4));
        entity.setPDFDownloaded(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0);
        entity.setTemplate(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setTimestamp(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setPublicationID(cursor.getLong(offset + 8));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(PublicationPage entity, long rowId) {
        // PUBLICATION_PAGE_ID is an INTEGER PRIMARY KEY, so in SQLite it is the row id; storing it
        // keeps the entity's key in line with the inserted row.
        entity.setPublicationPageID(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(PublicationPage entity) {
        if(entity != null) {
            // A null entity yields a null key instead of throwing.
            return entity.getPublicationPageID();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true permits update() on pages that are already stored.
        return true;
    }
    
    /** Internal query to resolve the "pages" to-many relationship of ContentPackagePublication. */
    public synchronized List<PublicationPage> _queryContentPackagePublication_Pages(long publicationID) {
        // synchronized because the cached query field is created and replaced here. The first call
        // builds the query with its id already as parameter 0, so that call needs no setParameter.
        if (contentPackagePublication_PagesQuery == null) {
            QueryBuilder<PublicationPage> queryBuilder = queryBuilder();
            queryBuilder.where(Properties.PublicationID.eq(publicationID));
            contentPackagePublication_PagesQuery = queryBuilder.build();
        } else {
            // forCurrentThread returns an instance for the calling thread, so the parameter set
            // next does not change a query object that another thread is using.
            contentPackagePublication_PagesQuery = contentPackagePublication_PagesQuery.forCurrentThread();
            // Index 0 is the only parameter, the PublicationID equality; a first call with 12 and
            // a second with 40 lists the pages of publication 40 on the second call.
            contentPackagePublication_PagesQuery.setParameter(0, publicationID);
        }
        return contentPackagePublication_PagesQuery.list();
    }

    /**
     * Pages for a plain SQL selection with grouping and ordering (SQLiteDatabase.query).
     */
    public List<PublicationPage> query(String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        // Selecting getAllColumns keeps the column order that readEntity expects; the cursor is
        // closed once all rows are loaded.
        Cursor cursor = getDatabase().query(TABLENAME, getAllColumns(), selection, selectionArgs, groupBy, having, orderBy);
        return loadAllAndCloseCursor(cursor);
    }

}
