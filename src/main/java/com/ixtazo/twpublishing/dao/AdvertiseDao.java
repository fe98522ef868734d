/*
 * Maps Advertise objects to the ADVERTISE SQLite table for greenDAO. Properties, createTable,
 * bindValues and both readEntity methods use the same ten columns in the same order, ADVERTISE_ID
 * first and CAMPAIGN_NAME last, so a column change has to be made in all of them. The AbstractDao
 * base class drives persistence by calling bindValues to write a row, readKey and readEntity to
 * load one, and updateKeyAfterInsert and getKey to track the primary key.
 */
package com.ixtazo.twpublishing.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.Property;

/**
 * DAO for table "ADVERTISE".
*/
public class AdvertiseDao extends AbstractDao<Advertise, Long> {

    public static final String TABLENAME = "ADVERTISE";

    /**
     * Properties of entity Advertise.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first Property argument is the column position, which readEntity also uses as the
         * cursor offset; the true flag marks the primary key.
         */
        public final static Property AdvertiseID = new Property(0, long.class, "AdvertiseID", true, "ADVERTISE_ID");
        public final static Property Duration = new Property(1, Integer.class, "Duration", false, "DURATION");
        public final static Property UrlPortrait = new Property(2, String.class, "UrlPortrait", false, "URL_PORTRAIT");
        public final static Property UrlLandscape = new Property(3, String.class, "UrlLandscape", false, "URL_LANDSCAPE");
        public final static Property Type = new Property(4, String.class, "Type", false, "TYPE");
        public final static Property Url = new Property(5, String.class, "Url", false, "URL");
        public final static Property BodyXhtml = new Property(6, String.class, "BodyXhtml", false, "BODY_XHTML");
        public final static Property BodyXhtmlPortrait = new Property(7, String.class, "BodyXhtmlPortrait", false, "BODY_XHTML_PORTRAIT");
        public final static Property TrackerUrl = new Property(8, String.class, "TrackerUrl", false, "TRACKER_URL");
        public final static Property CampaignName = new Property(9, String.class, "CampaignName", false, "CAMPAIGN_NAME");
    };


    public AdvertiseDao(DaoConfig config) {
        super(config);
    }
    
    public AdvertiseDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so running it
        // against an existing table does not fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // ADVERTISE_ID is INTEGER PRIMARY KEY, which SQLite treats as an alias of the row id; no
        // other column is NOT NULL, matching the nullable fields of Advertise.
        db.execSQL("CREATE TABLE " + constraint + "'ADVERTISE' (" + //
                "'ADVERTISE_ID' INTEGER PRIMARY KEY NOT NULL ," + // 0: AdvertiseID
                "'DURATION' INTEGER," + // 1: Duration
                "'URL_PORTRAIT' TEXT," + // 2: UrlPortrait
                "'URL_LANDSCAPE' TEXT," + // 3: UrlLandscape
                "'TYPE' TEXT," + // 4: Type
                "'URL' TEXT," + // 5: Url
                "'BODY_XHTML' TEXT," + // 6: BodyXhtml
                "'BODY_XHTML_PORTRAIT' TEXT," + // 7: BodyXhtmlPortrait
                "'TRACKER_URL' TEXT," + // 8: TrackerUrl
                "'CAMPAIGN_NAME' TEXT);"); // 9: CampaignName
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that does not exist makes execSQL throw an
        // SQLException.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'ADVERTISE'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Advertise entity) {
        // Clearing first resets every parameter to NULL, so a null field skipped below is stored
        // as NULL rather than a value left from an earlier binding of the same statement.
        stmt.clearBindings();
        // SQLite parameters are 1-based, so the column at position n is bound at n + 1; the id is
        // always bound because it is a primitive.
        stmt.bindLong(1, entity.getAdvertiseID());
 
        Integer Duration = entity.getDuration();
        if (Duration != null) {
            stmt.bindLong(2, Duration);
        }
 
        String UrlPortrait = entity.getUrlPortrait();
        if (UrlPortrait != null) {
            stmt.bindString(3, UrlPortrait);
        }
 
        String UrlLandscape = entity.getUrlLandscape();
        if (UrlLandscape != null) {
            stmt.bindString(4, UrlLandscape);
        }
 
        String Type = entity.getType();
        if (Type != null) {
            stmt.bindString(5, Type);
        }
 
        String Url = entity.getUrl();
        if (Url != null) {
            stmt.bindString(6, Url);
        }
 
        String BodyXhtml = entity.getBodyXhtml();
        if (BodyXhtml != null) {
            stmt.bindString(7, BodyXhtml);
        }
 
        String BodyXhtmlPortrait = entity.getBodyXhtmlPortrait();
        if (BodyXhtmlPortrait != null) {
            stmt.bindString(8, BodyXhtmlPortrait);
        }
 
        String TrackerUrl = entity.getTrackerUrl();
        if (TrackerUrl != null) {
            stmt.bindString(9, TrackerUrl);
        }
 
        String CampaignName = entity.getCampaignName();
        if (CampaignName != null) {
            stmt.bindString(10, CampaignName);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key sits in the first column of the row window that starts at offset.
        return cursor.getLong(offset + 0);
    }    

    @Override
    public Advertise readEntity(Cursor cursor, int offset) {
        // Each nullable column is checked with isNull first so that a NULL becomes a Java null
        // rather than whatever the getter returns for it; the id needs no check because its column
        // is NOT NULL.
        Advertise entity = new Advertise( //
            cursor.getLong(offset + 0), // AdvertiseID
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // Duration
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // UrlPortrait
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // UrlLandscape
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // Type
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // Url
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // BodyXhtml
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // BodyXhtmlPortrait
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // TrackerUrl
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9) // CampaignName
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Advertise entity, int offset) {
        // Fills an existing instance in place using the same layout as the other readEntity; with
        // offset 3, the id comes from cursor column 3 and the campaign name from column 12.
        entity.setAdvertiseID(cursor.getLong(offset + 0));
        entity.setDuration(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setUrlPortrait(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setUrlLandscape(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setType(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setUrl(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setBodyXhtml(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setBodyXhtmlPortrait(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setTrackerUrl(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setCampaignName(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
     }
    
    @Override
    protected Long updateKeyAfterInsert(Advertise entity, long rowId) {
        // Because ADVERTISE_ID aliases the row id, the value written back equals the key under
        // which the row was stored.
        entity.setAdvertiseID(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Advertise entity) {
        // A null entity has no key; otherwise the primitive id is boxed, so an unsaved entity
        // reports 0 rather than null.
        if(entity != null) {
            return entity.getAdvertiseID();
        } else {
            return null;
        }
    }

    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true tells the base class that rows of this entity may be updated in place.
        return true;
    }
    
}
