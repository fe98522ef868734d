/*
 * Maps PublicationPageContentItem objects to the ten-column PUBLICATION_PAGE_CONTENT_ITEM table
 * for the AbstractDao base, which calls bindValues on write and readKey and readEntity on load.
 * One column position ties together the Properties ordinal, the createTable column order, the
 * statement index (ordinal plus one) and the cursor offset, so a column change must be made in all
 * four places. Only the key and PUBLICATION_PAGE_ID are NOT NULL; the eight columns between them
 * are optional. _queryPublicationPage_PageContentItems serves PublicationPage.getPageContentItems
 * with the rows matching a page's key.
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
 * DAO for table PUBLICATION_PAGE_CONTENT_ITEM.
*/
public class PublicationPageContentItemDao extends AbstractDao<PublicationPageContentItem, Long> {

    public static final String TABLENAME = "PUBLICATION_PAGE_CONTENT_ITEM";

    /**
     * Contour has ordinal 8, so it sits at index 9 in statements and at offset plus 8 in a cursor.
     */
    public static class Properties{
        public final static Property PublicationPageContentItemID = new Property(0, long.class, "PublicationPageContentItemID", true, "PUBLICATION_PAGE_CONTENT_ITEM_ID");
        public final static Property ContentID = new Property(1, Integer.class, "ContentID", false, "CONTENT_ID");
        public final static Property ContentItemID = new Property(2, Integer.class, "ContentItemID", false, "CONTENT_ITEM_ID");
        public final static Property PublicationID = new Property(3, Integer.class, "PublicationID", false, "PUBLICATION_ID");
        public final static Property StartX = new Property(4, Integer.class, "StartX", false, "START_X");
        public final static Property StartY = new Property(5, Integer.class, "StartY", false, "START_Y");
        public final static Property Width = new Property(6, Integer.class, "Width", false, "WIDTH");
        public final static Property Height = new Property(7, Integer.class, "Height", false, "HEIGHT");
        public final static Property Contour = new Property(8, Integer.class, "Contour", false, "CONTOUR");
        public final static Property PublicationPageID = new Property(9, long.class, "PublicationPageID", false, "PUBLICATION_PAGE_ID");
    };

    /**
     * This query is built on the first relation lookup and reused afterwards with a new parameter,
     * so the WHERE clause is compiled once.
     */
    private Query<PublicationPageContentItem> publicationPage_PageContentItemsQuery;

    public PublicationPageContentItemDao(DaoConfig config) {
        super(config);
    }
    
    public PublicationPageContentItemDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'PUBLICATION_PAGE_CONTENT_ITEM' (" +
                "'PUBLICATION_PAGE_CONTENT_ITEM_ID' INTEGER PRIMARY KEY NOT NULL ," + // 0: PublicationPageContentItemID
                "'CONTENT_ID' INTEGER," + // 1: ContentID
                "'CONTENT_ITEM_ID' INTEGER," + // 2: ContentItemID
                "'PUBLICATION_ID' INTEGER," + // 3: PublicationID
                "'START_X' INTEGER," + // 4: StartX
                "'START_Y' INTEGER," + // 5: StartY
                "'WIDTH' INTEGER," + // 6: Width
                "'HEIGHT' INTEGER," + // 7: Height
                "'CONTOUR' INTEGER," + // 8: Contour
                "'PUBLICATION_PAGE_ID' INTEGER NOT NULL );"); // 9: PublicationPageID
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists true, the DROP is a no-op on a missing table; without it, the statement
        // fails.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'PUBLICATION_PAGE_CONTENT_ITEM'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, PublicationPageContentItem entity) {
        // Bindings are cleared because statements are reused across rows; a null field skipped
        // below would otherwise keep the value bound for the previous row.
        stmt.clearBindings();
        // The primitive key is always bound, so the row gets the entity's own ID (0 if never set)
        // instead of one chosen by SQLite, and a repeated ID conflicts with the primary key.
        stmt.bindLong(1, entity.getPublicationPageContentItemID());
 
        // Each nullable field is bound only when present; skipping it leaves the parameter NULL
        // after clearBindings.
        Integer ContentID = entity.getContentID();
        if (ContentID != null) {
            stmt.bindLong(2, ContentID);
        }
 
        Integer ContentItemID = entity.getContentItemID();
        if (ContentItemID != null) {
            stmt.bindLong(3, ContentItemID);
        }
 
        Integer PublicationID = entity.getPublicationID();
        if (PublicationID != null) {
            stmt.bindLong(4, PublicationID);
        }
 
        Integer StartX = entity.getStartX();
        if (StartX != null) {
            stmt.bindLong(5, StartX);
        }
 
        Integer StartY = entity.getStartY();
        if (StartY != null) {
            stmt.bindLong(6, StartY);
        }
 
        Integer Width = entity.getWidth();
        if (Width != null) {
            stmt.bindLong(7, Width);
        }
 
        Integer Height = entity.getHeight();
        if (Height != null) {
            stmt.bindLong(8, Height);
        }
 
        Integer Contour = entity.getContour();
        if (Contour != null) {
            stmt.bindLong(9, Contour);
        }
        stmt.bindLong(10, entity.getPublicationPageID());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public PublicationPageContentItem readEntity(Cursor cursor, int offset) {
        // The isNull checks keep SQL NULL as a null Integer, since getInt alone would give 0. The
        // offset lets this entity's columns start anywhere in a wider row.
        PublicationPageContentItem entity = new PublicationPageContentItem(
            cursor.getLong(offset + 0), // PublicationPageContentItemID
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // ContentID
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // ContentItemID
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // PublicationID
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // StartX
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // StartY
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // Width
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // Height
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // Contour
            cursor.getLong(offset + 9) // PublicationPageID
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, PublicationPageContentItem entity, int offset) {
        // Refills an existing object in place, setting every field including nulls, so no value
        // from before survives.
        entity.setPublicationPageContentItemID(cursor.getLong(offset + 0));
        entity.setContentID(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setContentItemID(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setPublicationID(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setStartX(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setStartY(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setWidth(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setHeight(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setContour(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setPublicationPageID(cursor.getLong(offset + 9));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(PublicationPageContentItem entity, long rowId) {
        // The key column is INTEGER PRIMARY KEY, so the row ID returned by the insert is the key;
        // writing it back keeps the object in step with its row.
        entity.setPublicationPageContentItemID(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(PublicationPageContentItem entity) {
        // Boxes the primitive ID, so a non-null entity never yields a null key; an unset one
        // yields 0.
        if(entity != null) {
            return entity.getPublicationPageContentItemID();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
    /** Internal query to resolve the "pageContentItems" to-many relationship of PublicationPage. */
    public synchronized List<PublicationPageContentItem> _queryPublicationPage_PageContentItems(long PublicationPageID) {
        // Example: the first call with ID 5 builds a query for PUBLICATION_PAGE_ID = 5. A later
        // call with ID 9 fetches this thread's copy via forCurrentThread, stores it back in the
        // field and rebinds parameter 0 to 9. Synchronization stops two threads from building the
        // cached query at once.
        if (publicationPage_PageContentItemsQuery == null) {
            QueryBuilder<PublicationPageContentItem> queryBuilder = queryBuilder();
            queryBuilder.where(Properties.PublicationPageID.eq(PublicationPageID));
            publicationPage_PageContentItemsQuery = queryBuilder.build();
        } else {
            publicationPage_PageContentItemsQuery = publicationPage_PageContentItemsQuery.forCurrentThread();
            publicationPage_PageContentItemsQuery.setParameter(0, PublicationPageID);
        }
        // Queries the database on every call; a page without items gets an empty list.
        return publicationPage_PageContentItemsQuery.list();
    }

}
