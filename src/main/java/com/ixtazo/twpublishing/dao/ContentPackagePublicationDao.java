/*
 * Maps ContentPackagePublication entities to rows of a single SQLite table and back, and can also
 * load each one together with its owning content package. Writes go through bindValues, which
 * binds fields in column order; reads go through the two readEntity forms, which take the same
 * order from a cursor starting at an offset. The Properties ordinals, the CREATE TABLE columns,
 * the bind indexes (ordinal plus one) and the cursor offsets must therefore stay aligned. The
 * session given at construction is handed to attached entities and used to reach ContentPackageDao
 * for "deep" loads, which run one cached joined SELECT and split each row at the publication
 * column count.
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
import de.greenrobot.dao.internal.SqlUtils;

import java.util.ArrayList;
import java.util.List;

/** 
 * DAO for table "CONTENT_PACKAGE_PUBLICATION".
*/
public class ContentPackagePublicationDao extends AbstractDao<ContentPackagePublication, Long> {

    public static final String TABLENAME = "CONTENT_PACKAGE_PUBLICATION";

    /**
     * Properties of entity ContentPackagePublication.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each ordinal is the column's position in the table and in every cursor read below, so
         * PublicationID (ordinal 0) is read at offset + 0 and bound at index 1; only PublicationID
         * is flagged as the primary key.
         */
        public final static Property PublicationID = new Property(0, long.class, "PublicationID", true, "PUBLICATION_ID");
        public final static Property PublicationName = new Property(1, String.class, "PublicationName", false, "PUBLICATION_NAME");
        public final static Property PublicationThumbnail = new Property(2, int.class, "PublicationThumbnail", false, "PUBLICATION_THUMBNAIL");
        public final static Property PublicationPosition = new Property(3, int.class, "PublicationPosition", false, "PUBLICATION_POSITION");
        public final static Property PublicationType = new Property(4, String.class, "PublicationType", false, "PUBLICATION_TYPE");
        public final static Property PublicationTitleFormat = new Property(5, String.class, "PublicationTitleFormat", false, "PUBLICATION_TITLE_FORMAT");
        public final static Property TextAvailable = new Property(6, boolean.class, "TextAvailable", false, "TEXT_AVAILABLE");
        public final static Property ImagesAvailable = new Property(7, boolean.class, "ImagesAvailable", false, "IMAGES_AVAILABLE");
        public final static Property Optional = new Property(8, boolean.class, "Optional", false, "OPTIONAL");
        public final static Property NumberOfPages = new Property(9, int.class, "NumberOfPages", false, "NUMBER_OF_PAGES");
        public final static Property Timestamp = new Property(10, String.class, "Timestamp", false, "TIMESTAMP");
        /**
         * Downloaded is the only boxed Boolean and its column is nullable, so it can hold three
         * states: true, false or unknown (null).
         */
        public final static Property Downloaded = new Property(11, Boolean.class, "Downloaded", false, "DOWNLOADED");
        public final static Property Read = new Property(12, boolean.class, "Read", false, "READ");
        public final static Property ContentPackageID = new Property(13, long.class, "ContentPackageID", false, "CONTENT_PACKAGE_ID");
    };

    /**
     * Stays null when the single-argument constructor is used; getSelectDeep, loadCurrentDeep and
     * attachEntity all read it.
     */
    private DaoSession daoSession;

    /**
     * Built lazily by _queryContentPackage_Publications and then reused, with only its parameter
     * rebound on later calls.
     */
    private Query<ContentPackagePublication> contentPackage_PublicationsQuery;

    public ContentPackagePublicationDao(DaoConfig config) {
        super(config);
    }
    
    public ContentPackagePublicationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement is a no-op on an existing table; with false it fails
        // if the table is already there.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'CONTENT_PACKAGE_PUBLICATION' (" + //
                "'PUBLICATION_ID' INTEGER PRIMARY KEY NOT NULL ," + // 0: PublicationID
                "'PUBLICATION_NAME' TEXT NOT NULL ," + // 1: PublicationName
                "'PUBLICATION_THUMBNAIL' INTEGER NOT NULL ," + // 2: PublicationThumbnail
                "'PUBLICATION_POSITION' INTEGER NOT NULL ," + // 3: PublicationPosition
                "'PUBLICATION_TYPE' TEXT NOT NULL ," + // 4: PublicationType
                "'PUBLICATION_TITLE_FORMAT' TEXT," + // 5: PublicationTitleFormat
                "'TEXT_AVAILABLE' INTEGER NOT NULL ," + // 6: TextAvailable
                "'IMAGES_AVAILABLE' INTEGER NOT NULL ," + // 7: ImagesAvailable
                "'OPTIONAL' INTEGER NOT NULL ," + // 8: Optional
                "'NUMBER_OF_PAGES' INTEGER NOT NULL ," + // 9: NumberOfPages
                "'TIMESTAMP' TEXT," + // 10: Timestamp
                "'DOWNLOADED' INTEGER," + // 11: Downloaded
                "'READ' INTEGER NOT NULL ," + // 12: Read
                "'CONTENT_PACKAGE_ID' INTEGER NOT NULL );"); // 13: ContentPackageID
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CONTENT_PACKAGE_PUBLICATION'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, ContentPackagePublication entity) {
        // Clearing first matters because the nullable fields below are bound only when non-null;
        // any index left unbound is sent to SQLite as NULL rather than keeping a value from the
        // previous entity.
        stmt.clearBindings();
 
        stmt.bindLong(1, entity.getPublicationID());
        // NOT NULL text columns are bound without a null check; Android's bindString rejects a
        // null value with an IllegalArgumentException.
        stmt.bindString(2, entity.getPublicationName());
        stmt.bindLong(3, entity.getPublicationThumbnail());
        stmt.bindLong(4, entity.getPublicationPosition());
        stmt.bindString(5, entity.getPublicationType());
 
        String PublicationTitleFormat = entity.getPublicationTitleFormat();
        if (PublicationTitleFormat != null) {
            stmt.bindString(6, PublicationTitleFormat);
        }
        // Booleans are stored as 1 or 0 in INTEGER columns, matching the getShort(...) != 0 reads
        // below.
        stmt.bindLong(7, entity.getTextAvailable() ? 1L: 0L);
        stmt.bindLong(8, entity.getImagesAvailable() ? 1L: 0L);
        stmt.bindLong(9, entity.getOptional() ? 1L: 0L);
        stmt.bindLong(10, entity.getNumberOfPages());
 
        String Timestamp = entity.getTimestamp();
        if (Timestamp != null) {
            stmt.bindString(11, Timestamp);
        }
 
        // A null Downloaded leaves index 12 unbound, so the column stores NULL and reads back as
        // null, not false.
        Boolean Downloaded = entity.getDownloaded();
        if (Downloaded != null) {
            stmt.bindLong(12, Downloaded ? 1L: 0L);
        }
        stmt.bindLong(13, entity.getRead() ? 1L: 0L);
        stmt.bindLong(14, entity.getContentPackageID());
    }

    @Override
    protected void attachEntity(ContentPackagePublication entity) {
        super.attachEntity(entity);
        // Every entity the DAO attaches gets this session, letting it resolve its relations
        // through the session's DAOs.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of the row at the given offset, the same column as
        // PublicationID.
        return cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ContentPackagePublication readEntity(Cursor cursor, int offset) {
        // Nullable columns are checked with isNull first so they come back as null; NOT NULL
        // booleans are read as a short where any non-zero value means true.
        ContentPackagePublication entity = new ContentPackagePublication( //
            cursor.getLong(offset + 0), // PublicationID
            cursor.getString(offset + 1), // PublicationName
            cursor.getInt(offset + 2), // PublicationThumbnail
            cursor.getInt(offset + 3), // PublicationPosition
            cursor.getString(offset + 4), // PublicationType
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // PublicationTitleFormat
            cursor.getShort(offset + 6) != 0, // TextAvailable
            cursor.getShort(offset + 7) != 0, // ImagesAvailable
            cursor.getShort(offset + 8) != 0, // Optional
            cursor.getInt(offset + 9), // NumberOfPages
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // Timestamp
            cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0, // Downloaded
            cursor.getShort(offset + 12) != 0, // Read
            cursor.getLong(offset + 13) // ContentPackageID
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ContentPackagePublication entity, int offset) {
        entity.setPublicationID(cursor.getLong(offset + 0));
        entity.setPublicationName(cursor.getString(offset + 1));
        entity.setPublicationThumbnail(cursor.getInt(offset + 2));
        entity.setPublicationPosition(cursor.getInt(offset + 3));
        entity.setPublicationType(cursor.getString(offset + 4));
        entity.setPublicationTitleFormat(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setTextAvailable(cursor.getShort(offset + 6) != 0);
        entity.setImagesAvailable(cursor.getShort(offset + 7) != 0);
        entity.setOptional(cursor.getShort(offset + 8) != 0);
        entity.setNumberOfPages(cursor.getInt(offset + 9));
        entity.setTimestamp(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        // Mirrors the constructor read: a NULL DOWNLOADED column becomes null, 0 becomes false,
        // and any other value true.
        entity.setDownloaded(cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0);
        entity.setRead(cursor.getShort(offset + 12) != 0);
        entity.setContentPackageID(cursor.getLong(offset + 13));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ContentPackagePublication entity, long rowId) {
        // PUBLICATION_ID is declared INTEGER PRIMARY KEY, which in SQLite aliases the rowid, so
        // the rowid of the insert is the entity's ID.
        entity.setPublicationID(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ContentPackagePublication entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getPublicationID();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
    /** Internal query to resolve the "contentPackage_Publications" to-many relationship of ContentPackage. */
    public synchronized List<ContentPackagePublication> _queryContentPackage_Publications(long ContentPackageID) {
        // The first call builds the query with this ID as parameter 0; synchronized keeps two
        // threads from building it at once.
        if (contentPackage_PublicationsQuery == null) {
            QueryBuilder<ContentPackagePublication> queryBuilder = queryBuilder();
            queryBuilder.where(Properties.ContentPackageID.eq(ContentPackageID));
            contentPackage_PublicationsQuery = queryBuilder.build();
        } else {
            // forCurrentThread gives a query instance bound to the calling thread, so rebinding
            // parameter 0 does not disturb another thread's use of the cached query.
            contentPackage_PublicationsQuery = contentPackage_PublicationsQuery.forCurrentThread();
            contentPackage_PublicationsQuery.setParameter(0, ContentPackageID);
        }
        // Returns every publication whose CONTENT_PACKAGE_ID equals the given ID; an empty list
        // when none match.
        return contentPackage_PublicationsQuery.list();
    }

    /**
     * Cached SELECT ... FROM ... LEFT JOIN prefix shared by every deep load; built once on first
     * use.
     */
    private String selectDeep;

    protected String getSelectDeep() {
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            // Publication columns come first under alias T and package columns after under T0, the
            // order loadCurrentDeep relies on to split a row.
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getContentPackageDao().getAllColumns());
            builder.append(" FROM CONTENT_PACKAGE_PUBLICATION T");
            // A LEFT JOIN keeps publications whose package row is missing; those rows carry NULLs
            // in the T0 columns.
            builder.append(" LEFT JOIN CONTENT_PACKAGE T0 ON T.'CONTENT_PACKAGE_ID'=T0.'CONTENT_PACKAGE_ID'");
            // The trailing space lets callers append a clause such as "WHERE ..." directly.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected ContentPackagePublication loadCurrentDeep(Cursor cursor, boolean lock) {
        ContentPackagePublication entity = loadCurrent(cursor, 0, lock);
        // The package columns start right after this DAO's own columns, so with the 14 publication
        // columns the package is read from cursor index 14 onward.
        int offset = getAllColumns().length;

        ContentPackage contentPackage = loadCurrentOther(daoSession.getContentPackageDao(), cursor, offset);
        // The package is set only when one was read, so a row without a matching package leaves
        // the relation as it was.
        if (contentPackage != null) {
            entity.setContentPackage(contentPackage);
        }

        return entity;    
    }

    public ContentPackagePublication loadDeep(Long key) {
        // Deep loads by key need a single-column primary key.
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        String[] keyArray = new String[] { key.toString() };
        // The key is passed as a selection argument for the WHERE clause built from the primary
        // key column under alias T.
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // lock is true here because this single load does not already hold the identity-scope
            // lock.
            return loadCurrentDeep(cursor, true);
        } finally {
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new ContentPackagePublication objects. */
    public List<ContentPackagePublication> loadAllDeepFromCursor(Cursor cursor) {
        int count = cursor.getCount();
        List<ContentPackagePublication> list = new ArrayList<ContentPackagePublication>(count);
        
        if (cursor.moveToFirst()) {
            // The identity scope is locked once for the whole loop and sized for all rows up
            // front; each row is then loaded with lock false since the lock is already held.
            if (identityScope != null) {
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                // Unlocking in finally releases the scope even if reading a row throws.
                if (identityScope != null) {
                    identityScope.unlock();
                }
            }
        }
        // An empty cursor gives an empty list, not null.
        return list;
    }
    
    protected List<ContentPackagePublication> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            // The cursor is closed even when reading fails, so callers of queryDeep never have to
            // close it.
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<ContentPackagePublication> queryDeep(String where, String... selectionArg) {
        // The given text is appended straight after the joined SELECT, so it should begin with
        // "WHERE" and may refer to the aliases T and T0; the arguments fill its ? placeholders.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
