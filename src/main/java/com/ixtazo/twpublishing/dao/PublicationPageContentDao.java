/*
 * Maps PublicationPageContent objects to rows of the PUBLICATION_PAGE_CONTENT table for the
 * AbstractDao base, which calls bindValues when writing and readKey and readEntity when loading.
 * Column position is the shared contract: each Properties ordinal, the column order in
 * createTable, the statement index (ordinal plus one) and the cursor offset all refer to the same
 * eight columns. Adding or moving a column therefore means changing all four places.
 * _queryPublicationPage_Pagecontent is what PublicationPage.getPagecontent calls to load the rows
 * whose PUBLICATION_PAGE_ID equals a page's key.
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
 * DAO for table PUBLICATION_PAGE_CONTENT.
*/
public class PublicationPageContentDao extends AbstractDao<PublicationPageContent, Long> {

    public static final String TABLENAME = "PUBLICATION_PAGE_CONTENT";

    public static class Properties{
        public final static Property PublicationPageContentID = new Property(0, long.class, "PublicationPageContentID", true, "PUBLICATION_PAGE_CONTENT_ID");
        public final static Property ContentID = new Property(1, int.class, "ContentID", false, "CONTENT_ID");
        public final static Property PublicationID = new Property(2, int.class, "PublicationID", false, "PUBLICATION_ID");
        public final static Property StartX = new Property(3, Integer.class, "StartX", false, "START_X");
        public final static Property StartY = new Property(4, Integer.class, "StartY", false, "START_Y");
        public final static Property Width = new Property(5, Integer.class, "Width", false, "WIDTH");
        public final static Property Height = new Property(6, Integer.class, "Height", false, "HEIGHT");
        public final static Property PublicationPageID = new Property(7, long.class, "PublicationPageID", false, "PUBLICATION_PAGE_ID");
    };

    /**
     * This query is built on the first relation lookup and reused afterwards with a new parameter,
     * so the WHERE clause is compiled only once.
     */
    private Query<PublicationPageContent> publicationPage_PagecontentQuery;

    public PublicationPageContentDao(DaoConfig config) {
        super(config);
    }
    
    public PublicationPageContentDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, the statement begins CREATE TABLE IF NOT EXISTS, so calling it on
        // an existing table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'PUBLICATION_PAGE_CONTENT' (" +
                "'PUBLICATION_PAGE_CONTENT_ID' INTEGER PRIMARY KEY NOT NULL ," + // 0: PublicationPageContentID
                "'CONTENT_ID' INTEGER NOT NULL ," + // 1: ContentID
                "'PUBLICATION_ID' INTEGER NOT NULL ," + // 2: PublicationID
                "'START_X' INTEGER," + // 3: StartX
                "'START_Y' INTEGER," + // 4: StartY
                "'WIDTH' INTEGER," + // 5: Width
                "'HEIGHT' INTEGER," + // 6: Height
                "'PUBLICATION_PAGE_ID' INTEGER NOT NULL );"); // 7: PublicationPageID
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'PUBLICATION_PAGE_CONTENT'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, PublicationPageContent entity) {
        // Statements are reused across rows, so old bindings are cleared first; otherwise a null
        // field skipped below would keep the previous row's value instead of becoming NULL.
        stmt.clearBindings();
        // The key is a primitive and is always bound, so an insert stores the entity's own ID (0
        // if it was never set) rather than letting SQLite pick one. A second row with the same ID
        // conflicts with the primary key.
        stmt.bindLong(1, entity.getPublicationPageContentID());
        stmt.bindLong(2, entity.getContentID());
        stmt.bindLong(3, entity.getPublicationID());
 
        // The index is the ordinal plus one: StartX has ordinal 3 and binds at 4.
        Integer StartX = entity.getStartX();
        if (StartX != null) {
            stmt.bindLong(4, StartX);
        }
 
        Integer StartY = entity.getStartY();
        if (StartY != null) {
            stmt.bindLong(5, StartY);
        }
 
        Integer Width = entity.getWidth();
        if (Width != null) {
            stmt.bindLong(6, Width);
        }
 
        Integer Height = entity.getHeight();
        if (Height != null) {
            stmt.bindLong(7, Height);
        }
        stmt.bindLong(8, entity.getPublicationPageID());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public PublicationPageContent readEntity(Cursor cursor, int offset) {
        // The isNull checks keep SQL NULL as a null Integer; getInt alone would give 0.
        PublicationPageContent entity = new PublicationPageContent(
            cursor.getLong(offset + 0), // PublicationPageContentID
            cursor.getInt(offset + 1), // ContentID
            cursor.getInt(offset + 2), // PublicationID
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // StartX
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // StartY
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // Width
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // Height
            cursor.getLong(offset + 7) // PublicationPageID
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, PublicationPageContent entity, int offset) {
        entity.setPublicationPageContentID(cursor.getLong(offset + 0));
        entity.setContentID(cursor.getInt(offset + 1));
        entity.setPublicationID(cursor.getInt(offset + 2));
        entity.setStartX(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setStartY(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setWidth(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setHeight(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setPublicationPageID(cursor.getLong(offset + 7));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(PublicationPageContent entity, long rowId) {
        // Because the key column is INTEGER PRIMARY KEY, the row ID SQLite returns from the insert
        // is the key itself, and it is written back into the entity here.
        entity.setPublicationPageContentID(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(PublicationPageContent entity) {
        // Returns the boxed ID, which is never null for a non-null entity, so an unset key reads
        // as 0.
        if(entity != null) {
            return entity.getPublicationPageContentID();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
    /** Internal query to resolve the "pagecontent" to-many relationship of PublicationPage. */
    public synchronized List<PublicationPageContent> _queryPublicationPage_Pagecontent(long PublicationPageID) {
        // Example: the first call with ID 5 builds a query for PUBLICATION_PAGE_ID = 5. A later
        // call with ID 9 takes this thread's copy of that query via forCurrentThread and rebinds
        // parameter 0 to 9. The method is synchronized so that two threads cannot both build and
        // store the cached query.
        if (publicationPage_PagecontentQuery == null) {
            QueryBuilder<PublicationPageContent> queryBuilder = queryBuilder();
            queryBuilder.where(Properties.PublicationPageID.eq(PublicationPageID));
            publicationPage_PagecontentQuery = queryBuilder.build();
        } else {
            publicationPage_PagecontentQuery = publicationPage_PagecontentQuery.forCurrentThread();
            publicationPage_PagecontentQuery.setParameter(0, PublicationPageID);
        }
        // Runs the query on every call; a page with no rows gets an empty list.
        return publicationPage_PagecontentQuery.list();
    }

}
