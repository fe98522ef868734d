/*
 * greenDAO access object for rows that link a publication page content item to a content item
 * within a publication. The column order 0 to 3 is fixed by the Properties indexes, and
 * createTable, bindValues and both readEntity methods must all follow it: bind slots are the index
 * plus one, and cursor columns are the offset plus the index. The row id is the key, and
 * updateKeyAfterInsert writes it back after an insert.
 */
package com.ixtazo.twpublishing.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.Property;

/** 
 * DAO for table "CONTENT_ITEM_MAPPING".
*/
public class ContentItemMappingDao extends AbstractDao<ContentItemMapping, Long> {

    public static final String TABLENAME = "CONTENT_ITEM_MAPPING";

    /**
     * Properties of entity ContentItemMapping.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property gives the ordinal, the Java type, the field name, whether it is the
         * primary key, and the column name. Id alone is the key and is a nullable Long, so a new
         * entity can be inserted without one.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property PublicationPageContentItemID = new Property(1, long.class, "PublicationPageContentItemID", false, "PUBLICATION_PAGE_CONTENT_ITEM_ID");
        public final static Property PublicationID = new Property(2, long.class, "PublicationID", false, "PUBLICATION_ID");
        public final static Property ContentItemID = new Property(3, long.class, "ContentItemID", false, "CONTENT_ITEM_ID");
    };


    public ContentItemMappingDao(DaoConfig config) {
        super(config);
    }
    
    public ContentItemMappingDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table. The unique index makes insertOrReplace replace a
     * mapping that arrives again instead of adding a second row.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, both statements gain IF NOT EXISTS, so running this on an
        // existing database leaves the table and the index alone.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // '_id' INTEGER PRIMARY KEY makes the id an alias of SQLite's rowid, so an insert without
        // an id gets the next rowid.
        db.execSQL("CREATE TABLE " + constraint + "'CONTENT_ITEM_MAPPING' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'PUBLICATION_PAGE_CONTENT_ITEM_ID' INTEGER NOT NULL ," + // 1: PublicationPageContentItemID
                "'PUBLICATION_ID' INTEGER NOT NULL ," + // 2: PublicationID
                "'CONTENT_ITEM_ID' INTEGER NOT NULL );"); // 3: ContentItemID
        // PUBLICATION_ID is not part of the index, so uniqueness holds per page content item and
        // content item alone.
        db.execSQL("CREATE UNIQUE INDEX " + constraint + "IDX_CONTENT_ITEM_MAPPING_PUBLICATION_PAGE_CONTENT_ITEM_ID_CONTENT_ITEM_ID ON CONTENT_ITEM_MAPPING" +
                " (PUBLICATION_PAGE_CONTENT_ITEM_ID,CONTENT_ITEM_ID);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Dropping the table also drops its unique index.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CONTENT_ITEM_MAPPING'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, ContentItemMapping entity) {
        // The statement is reused, so clearing comes first. Without it, an entity with a null id
        // would be inserted with the id bound for the previous entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id stays unbound, which SQLite reads as NULL, so the database assigns the primary
        // key.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getPublicationPageContentItemID());
        stmt.bindLong(3, entity.getPublicationID());
        stmt.bindLong(4, entity.getContentItemID());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Returns null for a row whose key column is NULL. The offset lets the same code read a
        // mapping that sits after other columns in a cursor.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ContentItemMapping readEntity(Cursor cursor, int offset) {
        // Column order here must match Properties, from offset+0 for the id through offset+3 for
        // ContentItemID. Example: with offset 4, the id is read from column 4 and ContentItemID
        // from column 7.
        ContentItemMapping entity = new ContentItemMapping( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // PublicationPageContentItemID
            cursor.getLong(offset + 2), // PublicationID
            cursor.getLong(offset + 3) // ContentItemID
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ContentItemMapping entity, int offset) {
        // Refills an existing entity in place, using the same column order as the constructing
        // readEntity.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPublicationPageContentItemID(cursor.getLong(offset + 1));
        entity.setPublicationID(cursor.getLong(offset + 2));
        entity.setContentItemID(cursor.getLong(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ContentItemMapping entity, long rowId) {
        // After an insert, the database's row id becomes the entity's id, so the same object can
        // later be updated or deleted by key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ContentItemMapping entity) {
        // A null entity yields a null key rather than throwing.
        if(entity != null) {
            return entity.getId();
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
