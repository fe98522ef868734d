/*
 * Maps Content entities to and from the CONTENT table through greenDAO's AbstractDao, keyed by the
 * long ContentID. createTable and dropTable issue the schema SQL. bindValues writes an entity into
 * an insert or update statement, readEntity and readKey rebuild one from a cursor row, and
 * updateKeyAfterInsert copies the new row id back. All of these share one column layout:
 * CONTENT_ID, PUBLICATION_ID and CATEGORY sit at 0, 1 and 2 from the cursor offset and at 1, 2 and
 * 3 as statement bind indexes. Entities loaded through this DAO are handed the DaoSession it was
 * built with.
 */
package com.ixtazo.twpublishing.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.Property;

/** 
 * DAO for table "CONTENT".
*/
public class ContentDao extends AbstractDao<Content, Long> {

    public static final String TABLENAME = "CONTENT";

    /**
     * Properties of entity Content.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals 0 to 2 match the column order in createTable, and the true flag marks ContentID
         * as the primary key.
         */
        public final static Property ContentID = new Property(0, long.class, "ContentID", true, "CONTENT_ID");
        public final static Property PublicationID = new Property(1, int.class, "PublicationID", false, "PUBLICATION_ID");
        public final static Property Category = new Property(2, String.class, "Category", false, "CATEGORY");
    };

    /**
     * Set only by the two-argument constructor; with the one-argument constructor it stays null,
     * and attachEntity then passes null to each entity.
     */
    private DaoSession daoSession;


    public ContentDao(DaoConfig config) {
        super(config);
    }
    
    public ContentDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS 'CONTENT' (...),
        // so an existing table is left alone instead of the call failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'CONTENT' (" + //
                "'CONTENT_ID' INTEGER PRIMARY KEY NOT NULL ," + // 0: ContentID
                "'PUBLICATION_ID' INTEGER NOT NULL ," + // 1: PublicationID
                "'CATEGORY' TEXT);"); // 2: Category
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CONTENT'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Content entity) {
        // The statement is reused across entities, so clearing first makes a skipped nullable
        // column bind as NULL rather than keep the previous entity's value.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getContentID());
        stmt.bindLong(2, entity.getPublicationID());
 
        String Category = entity.getCategory();
        // A null Category is left unbound and so stored as NULL, which matches the nullable
        // CATEGORY column.
        if (Category != null) {
            stmt.bindString(3, Category);
        }
    }

    @Override
	protected void attachEntity(Content entity) {
		super.attachEntity(entity);
		// Passes this DAO's session to the entity after the base class has attached it.
		entity.__setDaoSession(daoSession);
	}

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Content readEntity(Cursor cursor, int offset) {
        // Columns are read relative to offset so the row can sit inside a wider joined cursor; for
        // offset 0, CATEGORY is column 2, and a SQL NULL there becomes a null Category.
        Content entity = new Content( //
            cursor.getLong(offset + 0), // ContentID
            cursor.getInt(offset + 1), // PublicationID
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // Category
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Content entity, int offset) {
        entity.setContentID(cursor.getLong(offset + 0));
        entity.setPublicationID(cursor.getInt(offset + 1));
        entity.setCategory(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Content entity, long rowId) {
        // CONTENT_ID is declared INTEGER PRIMARY KEY, so SQLite uses it as the row id; an insert
        // with ContentID 42 returns rowId 42, and the entity keeps 42.
        entity.setContentID(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Content entity) {
        // ContentID is a primitive, so any non-null entity yields a key, even the default 0 of one
        // never given an id.
        if(entity != null) {
            return entity.getContentID();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets the base class refresh an existing instance through the
        // three-argument readEntity.
        return true;
    }
    
}
