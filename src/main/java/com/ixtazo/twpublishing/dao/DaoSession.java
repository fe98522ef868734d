/*
 * Holds one DAO per entity for a single unit of work, each built on its own copy of the master's
 * configuration. The constructor clones each config, gives the clone an identity scope of the
 * requested type, builds the DAO on it with this session, and registers the DAO under its entity
 * class. Because each session clones its configs, cached entities are never shared between two
 * sessions, and clear empties only this session's caches. DAOs reach one another through the
 * getters, as ContentPackagePublicationDao does to reach ContentPackageDao for its joined loads.
 */
package com.ixtazo.twpublishing.dao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.identityscope.IdentityScopeType;

import java.util.Map;

/**
 * Session holding one DAO per entity, each with its own identity scope.
 * 
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session config copies; each holds the identity scope its DAO uses and that clear
     * empties.
     */
    private final DaoConfig contentPackageDaoConfig;
    private final DaoConfig contentPackagePublicationDaoConfig;
    private final DaoConfig publicationPageDaoConfig;
    private final DaoConfig publicationPageContentDaoConfig;
    private final DaoConfig publicationPageContentItemDaoConfig;
    private final DaoConfig contentDaoConfig;
    private final DaoConfig contentItemDaoConfig;
    private final DaoConfig contentItemMappingDaoConfig;
    private final DaoConfig advertiseDaoConfig;

    private final ContentPackageDao contentPackageDao;
    private final ContentPackagePublicationDao contentPackagePublicationDao;
    private final PublicationPageDao publicationPageDao;
    private final PublicationPageContentDao publicationPageContentDao;
    private final PublicationPageContentItemDao publicationPageContentItemDao;
    private final ContentDao contentDao;
    private final ContentItemDao contentItemDao;
    private final ContentItemMappingDao contentItemMappingDao;
    private final AdvertiseDao advertiseDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps the identity scope set up below private to this session instead of shared
        // through the master's map.
        contentPackageDaoConfig = daoConfigMap.get(ContentPackageDao.class).clone();
        // The scope type comes from the caller: DaoMaster.newSession() passes Session,
        // newSession(type) passes any type.
        contentPackageDaoConfig.initIdentityScope(type);

        contentPackagePublicationDaoConfig = daoConfigMap.get(ContentPackagePublicationDao.class).clone();
        contentPackagePublicationDaoConfig.initIdentityScope(type);

        publicationPageDaoConfig = daoConfigMap.get(PublicationPageDao.class).clone();
        publicationPageDaoConfig.initIdentityScope(type);

        publicationPageContentDaoConfig = daoConfigMap.get(PublicationPageContentDao.class).clone();
        publicationPageContentDaoConfig.initIdentityScope(type);

        publicationPageContentItemDaoConfig = daoConfigMap.get(PublicationPageContentItemDao.class).clone();
        publicationPageContentItemDaoConfig.initIdentityScope(type);

        contentDaoConfig = daoConfigMap.get(ContentDao.class).clone();
        contentDaoConfig.initIdentityScope(type);

        contentItemDaoConfig = daoConfigMap.get(ContentItemDao.class).clone();
        contentItemDaoConfig.initIdentityScope(type);

        contentItemMappingDaoConfig = daoConfigMap.get(ContentItemMappingDao.class).clone();
        contentItemMappingDaoConfig.initIdentityScope(type);

        advertiseDaoConfig = daoConfigMap.get(AdvertiseDao.class).clone();
        advertiseDaoConfig.initIdentityScope(type);

        // DAOs are built only after all configs are ready and receive this session, which
        // attachEntity hands to every entity they load.
        contentPackageDao = new ContentPackageDao(contentPackageDaoConfig, this);
        contentPackagePublicationDao = new ContentPackagePublicationDao(contentPackagePublicationDaoConfig, this);
        publicationPageDao = new PublicationPageDao(publicationPageDaoConfig, this);
        publicationPageContentDao = new PublicationPageContentDao(publicationPageContentDaoConfig, this);
        publicationPageContentItemDao = new PublicationPageContentItemDao(publicationPageContentItemDaoConfig, this);
        contentDao = new ContentDao(contentDaoConfig, this);
        contentItemDao = new ContentItemDao(contentItemDaoConfig, this);
        contentItemMappingDao = new ContentItemMappingDao(contentItemMappingDaoConfig, this);
        advertiseDao = new AdvertiseDao(advertiseDaoConfig, this);

        // Maps each entity class to its DAO so the session's generic operations can find the DAO
        // for a given entity object.
        registerDao(ContentPackage.class, contentPackageDao);
        registerDao(ContentPackagePublication.class, contentPackagePublicationDao);
        registerDao(PublicationPage.class, publicationPageDao);
        registerDao(PublicationPageContent.class, publicationPageContentDao);
        registerDao(PublicationPageContentItem.class, publicationPageContentItemDao);
        registerDao(Content.class, contentDao);
        registerDao(ContentItem.class, contentItemDao);
        registerDao(ContentItemMapping.class, contentItemMappingDao);
        registerDao(Advertise.class, advertiseDao);
    }
    
    /**
     * Empties every entity cache of this session, so later loads read from the database and return
     * new objects instead of the cached ones; rows in the database are not touched.
     */
    public void clear() {
        contentPackageDaoConfig.getIdentityScope().clear();
        contentPackagePublicationDaoConfig.getIdentityScope().clear();
        publicationPageDaoConfig.getIdentityScope().clear();
        publicationPageContentDaoConfig.getIdentityScope().clear();
        publicationPageContentItemDaoConfig.getIdentityScope().clear();
        contentDaoConfig.getIdentityScope().clear();
        contentItemDaoConfig.getIdentityScope().clear();
        contentItemMappingDaoConfig.getIdentityScope().clear();
        advertiseDaoConfig.getIdentityScope().clear();
    }

    /**
     * The getters return the same DAO instance for the life of the session.
     */
    public ContentPackageDao getContentPackageDao() {
        return contentPackageDao;
    }

    public ContentPackagePublicationDao getContentPackagePublicationDao() {
        return contentPackagePublicationDao;
    }

    public PublicationPageDao getPublicationPageDao() {
        return publicationPageDao;
    }

    public PublicationPageContentDao getPublicationPageContentDao() {
        return publicationPageContentDao;
    }

    public PublicationPageContentItemDao getPublicationPageContentItemDao() {
        return publicationPageContentItemDao;
    }

    public ContentDao getContentDao() {
        return contentDao;
    }

    public ContentItemDao getContentItemDao() {
        return contentItemDao;
    }

    public ContentItemMappingDao getContentItemMappingDao() {
        return contentItemMappingDao;
    }

    public AdvertiseDao getAdvertiseDao() {
        return advertiseDao;
    }

}
