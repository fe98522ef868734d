/*
 * Ties together the database tables of nine entity DAOs: creating and dropping them all, opening
 * the database at schema version 17, and starting sessions. OpenHelper creates every table when a
 * database file is first made, while DevOpenHelper handles an older version by adding known
 * columns and two tables in place instead of dropping data. The constructor registers each DAO
 * class so AbstractDaoMaster can build its shared configuration map, which each newSession call
 * passes to a fresh DaoSession.
 */
package com.ixtazo.twpublishing.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 17): knows all DAOs.
*/
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to SQLiteOpenHelper as the database version; a stored version lower than this
     * triggers onUpgrade.
     */
    public static final int SCHEMA_VERSION = 17;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        // Creates the tables one after another with the same ifNotExists flag; a failure stops the
        // remaining ones from being created.
        ContentPackageDao.createTable(db, ifNotExists);
        ContentPackagePublicationDao.createTable(db, ifNotExists);
        PublicationPageDao.createTable(db, ifNotExists);
        PublicationPageContentDao.createTable(db, ifNotExists);
        PublicationPageContentItemDao.createTable(db, ifNotExists);
        ContentDao.createTable(db, ifNotExists);
        ContentItemDao.createTable(db, ifNotExists);
        ContentItemMappingDao.createTable(db, ifNotExists);
        AdvertiseDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        ContentPackageDao.dropTable(db, ifExists);
        ContentPackagePublicationDao.dropTable(db, ifExists);
        PublicationPageDao.dropTable(db, ifExists);
        PublicationPageContentDao.dropTable(db, ifExists);
        PublicationPageContentItemDao.dropTable(db, ifExists);
        ContentDao.dropTable(db, ifExists);
        ContentItemDao.dropTable(db, ifExists);
        ContentItemMappingDao.dropTable(db, ifExists);
        AdvertiseDao.dropTable(db, ifExists);
    }
    
    /**
     * Abstract because it leaves onUpgrade to subclasses.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // ifNotExists is false here, since onCreate runs only for a database that has no
            // schema yet.
            createAllTables(db, false);
        }
    }
    
    /** On upgrade, adds missing columns and creates missing tables, keeping existing data. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion);

            // Each ALTER runs in its own try so that a column which already exists, which makes
            // SQLite raise an error, only logs a message and the remaining steps still run.
            try {
                db.execSQL("ALTER TABLE CONTENT_ITEM ADD COLUMN INTRO_TEXT text;");
            }
            catch (android.database.SQLException e) {
                Log.e("DaoMaster", "INTRO_TEXT exists");
            }

            try {
                db.execSQL("ALTER TABLE CONTENT_ITEM ADD COLUMN CONTENT_ITEM_URL text;");
            }
            catch (android.database.SQLException e) {
                Log.e("DaoMaster", "CONTENT_ITEM_URL exists");
            }

            try {
                // Added without NOT NULL or a default, so rows already in the table get NULL for
                // READ.
                db.execSQL("ALTER TABLE CONTENT_PACKAGE_PUBLICATION ADD COLUMN READ integer;");
            }
            catch (android.database.SQLException e) {
                Log.e("DaoMaster", "READ exists");
            }

            try {
                db.execSQL("ALTER TABLE ADVERTISE ADD COLUMN TRACKER_URL integer;");
            }
            catch (android.database.SQLException e) {
                Log.e("DaoMaster", "TRACKER_URL exists");
            }

            try {
                db.execSQL("ALTER TABLE ADVERTISE ADD COLUMN CAMPAIGN_NAME text;");
            }
            catch (android.database.SQLException e) {
                Log.e("DaoMaster", "CAMPAIGN_NAME exists");
            }

            // ifNotExists is true so these two tables are created only when missing and existing
            // ones keep their data.
            ContentItemMappingDao.createTable(db, true);
            PublicationPageContentItemDao.createTable(db, true);
        }
    }
    
    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        // Each registered class gets an entry in daoConfigMap, which every session is built from;
        // an unregistered DAO would have no config to look up.
        registerDaoClass(ContentPackageDao.class);
        registerDaoClass(ContentPackagePublicationDao.class);
        registerDaoClass(PublicationPageDao.class);
        registerDaoClass(PublicationPageContentDao.class);
        registerDaoClass(PublicationPageContentItemDao.class);
        registerDaoClass(ContentDao.class);
        registerDaoClass(ContentItemDao.class);
        registerDaoClass(ContentItemMappingDao.class);
        registerDaoClass(AdvertiseDao.class);
    }
    
    @Override
    public DaoSession newSession() {
        // Uses the Session identity scope, so within one session the same key maps to the same
        // entity object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
