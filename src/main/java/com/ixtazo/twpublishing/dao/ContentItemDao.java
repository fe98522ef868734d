/*
 * Maps ContentItem entities to the CONTENT_ITEM table through greenDAO's AbstractDao, keyed by the
 * long ContentItemId. Property ordinals 0 to 8 give each column's position: cursor reads use
 * offset plus the ordinal, and bindValues binds at the ordinal plus one. bindValues feeds inserts
 * and updates, the readEntity overloads and readKey rebuild entities from cursor rows, and
 * updateKeyAfterInsert stores the new row id. _queryContent_Contentitems lists the items whose
 * CONTENT_ID equals a given Content key, reusing one compiled query across calls.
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
 * DAO for table "CONTENT_ITEM".
*/
public class ContentItemDao extends AbstractDao<ContentItem, Long> {

    public static final String TABLENAME = "CONTENT_ITEM";

    /**
     * Properties of entity ContentItem.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * This order must match createTable's column order, since every cursor read and bind index
         * is derived from these ordinals.
         */
        public final static Property ContentItemId = new Property(0, long.class, "ContentItemId", true, "CONTENT_ITEM_ID");
        public final static Property ContentType = new Property(1, String.class, "ContentType", false, "CONTENT_TYPE");
        public final static Property Title = new Property(2, String.class, "Title", false, "TITLE");
        public final static Property ShortText = new Property(3, String.class, "ShortText", false, "SHORT_TEXT");
        public final static Property IntroText = new Property(4, String.class, "IntroText", false, "INTRO_TEXT");
        public final static Property HtmlText = new Property(5, String.class, "HtmlText", false, "HTML_TEXT");
        public final static Property Author = new Property(6, String.class, "Author", false, "AUTHOR");
        public final static Property ContentItemUrl = new Property(7, String.class, "ContentItemUrl", false, "CONTENT_ITEM_URL");
        /**
         * Long rather than long, so the column may be NULL for items without an owning Content.
         */
        public final static Property ContentID = new Property(8, Long.class, "ContentID", false, "CONTENT_ID");
    };

    /**
     * Built on the first call of _queryContent_Contentitems and reused after that; it is only
     * touched inside that synchronized method.
     */
    private Query<ContentItem> content_ContentitemsQuery;

    public ContentItemDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * No session reference is kept here, and this DAO does not override attachEntity, so loaded
     * items are not given a session.
     */
    public ContentItemDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Besides the key, CONTENT_TYPE is the only column declared NOT NULL, and no REFERENCES
        // clause ties CONTENT_ID to the CONTENT table.
        db.execSQL("CREATE TABLE " + constraint + "'CONTENT_ITEM' (" + //
                "'CONTENT_ITEM_ID' INTEGER PRIMARY KEY NOT NULL ," + // 0: ContentItemId
                "'CONTENT_TYPE' TEXT NOT NULL ," + // 1: ContentType
                "'TITLE' TEXT," + // 2: Title
                "'SHORT_TEXT' TEXT," + // 3: ShortText
                "'INTRO_TEXT' TEXT," + // 4: IntroText
                "'HTML_TEXT' TEXT," + // 5: HtmlText
                "'AUTHOR' TEXT," + // 6: Author
                "'CONTENT_ITEM_URL' TEXT," + // 7: ContentItemUrl
                "'CONTENT_ID' INTEGER);"); // 8: ContentID
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CONTENT_ITEM'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, ContentItem entity) {
        // Clearing is what makes each skipped null field below store NULL; without it, a reused
        // statement would keep the prior entity's value at that index.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getContentItemId());
        // Bound without a null check, so a null ContentType fails here, because
        // SQLiteStatement.bindString rejects null.
        stmt.bindString(2, entity.getContentType());
 
        String Title = entity.getTitle();
        if (Title != null) {
            stmt.bindString(3, Title);
        }
 
        String ShortText = entity.getShortText();
        if (ShortText != null) {
            stmt.bindString(4, ShortText);
        }
 
        String IntroText = entity.getIntroText();
        if (IntroText != null) {
            stmt.bindString(5, IntroText);
        }
 
        String HtmlText = entity.getHtmlText();
        if (HtmlText != null) {
            stmt.bindString(6, HtmlText);
        }
 
        String Author = entity.getAuthor();
        if (Author != null) {
            stmt.bindString(7, Author);
        }
 
        String ContentItemUrl = entity.getContentItemUrl();
        if (ContentItemUrl != null) {
            stmt.bindString(8, ContentItemUrl);
        }
 
        // Bound at index 9, one past ContentID's ordinal 8; a null leaves the column NULL.
        Long ContentID = entity.getContentID();
        if (ContentID != null) {
            stmt.bindLong(9, ContentID);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ContentItem readEntity(Cursor cursor, int offset) {
        // ContentType at offset+1 is read without an isNull check, relying on the NOT NULL column,
        // while each other nullable column maps SQL NULL to Java null. With offset 3, for example,
        // Title comes from column 5.
        ContentItem entity = new ContentItem( //
            cursor.getLong(offset + 0), // ContentItemId
            cursor.getString(offset + 1), // ContentType
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // Title
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // ShortText
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // IntroText
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // HtmlText
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // Author
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // ContentItemUrl
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8) // ContentID
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ContentItem entity, int offset) {
        entity.setContentItemId(cursor.getLong(offset + 0));
        entity.setContentType(cursor.getString(offset + 1));
        entity.setTitle(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setShortText(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setIntroText(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setHtmlText(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setAuthor(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setContentItemUrl(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        // Overwrites every field of the given instance and sets absent values to null, so the
        // refreshed entity matches the row exactly.
        entity.setContentID(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ContentItem entity, long rowId) {
        // CONTENT_ITEM_ID is INTEGER PRIMARY KEY, so the row id is that key; an entity inserted
        // with id 7 gets rowId 7, and the same value is returned as the key.
        entity.setContentItemId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ContentItem entity) {
        // Any non-null entity has a key, since ContentItemId is a primitive; one that was never
        // given an id reports 0.
        if(entity != null) {
            return entity.getContentItemId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
    /** Internal query to resolve the "Contentitems" to-many relationship of Content. */
    public synchronized List<ContentItem> _queryContent_Contentitems(Long ContentID) {
        // On the first call the query is built with this ContentID as its parameter 0 and kept in
        // the field.
        if (content_ContentitemsQuery == null) {
            QueryBuilder<ContentItem> queryBuilder = queryBuilder();
            queryBuilder.where(Properties.ContentID.eq(ContentID));
            content_ContentitemsQuery = queryBuilder.build();
        } else {
            // On later calls, forCurrentThread gives an instance usable on the calling thread, and
            // then parameter 0, the only one, is replaced. For example, a call for 5 followed by
            // one for 9 runs the same SQL, bound first to 5 and then to 9.
            content_ContentitemsQuery = content_ContentitemsQuery.forCurrentThread();
            content_ContentitemsQuery.setParameter(0, ContentID);
        }
        // The query runs on every call, so each call returns a new list of the current rows.
        return content_ContentitemsQuery.list();
    }

}
