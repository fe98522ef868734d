/*
 * Answers questions about the publications in a content package and about their pages, mostly by
 * querying the greenDAO session reached through the application context. It also builds the folder
 * path used for a publication's files. Supplement lists come in two forms: an in-memory filter
 * over the publications already loaded on a package, and database queries limited to the replica
 * title format that TWAppManager supplies. The navigation helpers walk the ordered replica list by
 * position, and the page helpers split a publication's pages by their PDF download flag.
 */
package com.ixtazo.twpublishing.helper;

import android.content.Context;

import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.ContentPackagePublicationDao;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.dao.PublicationPageDao;

import de.greenrobot.dao.query.QueryBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PublicationHelper {

    private static final String TAG = "PublicationHelper";

    public static File publicationFilePathForPublicationID(int publicationID, Context context) {
        File dir = FileLocationHelper.twipeBaseDirectory(context);
        // ContentHelper.contentItemsDirectory gives the same path for the same id; the folder is
        // not created here.
        File filePath = new File(dir, "publication_" + publicationID);
        return filePath;
    }

    public static ArrayList<ContentPackagePublication> supplementPublicationsForContentPackage(ContentPackage contentPackage, boolean fromTO) {

        // Works on the publications already attached to the package, not on a new query.
        List<ContentPackagePublication> publications = contentPackage.getPublications();
        ArrayList<ContentPackagePublication> supplements = new ArrayList<ContentPackagePublication>();

        for (ContentPackagePublication publication : publications) {
            // Tablet-optimized entries, matched exactly and case-sensitively, and entries without
            // a name are never supplements.
            if (!publication.getPublicationTitleFormat().equals("TabletOptimized") && publication.getPublicationName() != null) {
                // From the tablet-optimized view, three fixed names are excluded. Otherwise only
                // the first of those names is excluded, along with any publication whose type is
                // main in any letter case.
                if (fromTO) {
                    if (!publication.getPublicationName().equals("DS2") && !publication.getPublicationName().equals("De Standaard") && !publication.getPublicationName().equals("Regionaal"))
                        supplements.add(publication);
                } else {
                    if (!publication.getPublicationName().equals("DS2") && !publication.getPublicationType().equalsIgnoreCase("main"))
                        supplements.add(publication);
                }
            }
        }
        return supplements;
    }

    public static List<ContentPackagePublication> getAllPdfSupplementsForContentPackageId(long contentPackageId, Context context) {

        TWApplication application = null;
        List<ContentPackagePublication> list = null;
        if (context != null) {
            application = (TWApplication) context.getApplicationContext();
            // Position 1 is left out, so only the later replica publications count as supplements.
            // A null context returns null, not an empty list.
            list = application.daoSession.getContentPackagePublicationDao().queryBuilder().where(
                    ContentPackagePublicationDao.Properties.ContentPackageID.eq(contentPackageId),
                    ContentPackagePublicationDao.Properties.PublicationTitleFormat.like(TWAppManager.getReplicaPublicationTitleFormat(context)),
                    ContentPackagePublicationDao.Properties.PublicationPosition.notEq(1)
            ).orderAsc(ContentPackagePublicationDao.Properties.PublicationPosition).list();

        }

        return list;
    }

    public static List<ContentPackagePublication> getAllPdfPublicationsForContentPackageId(long contentPackageId, Context context) {

        TWApplication application = (TWApplication) context.getApplicationContext();
        // Uses the same filter as the supplement query but keeps position 1, so the result is the
        // full replica list in reading order that the navigation helpers walk.
        List<ContentPackagePublication> list = application.daoSession.getContentPackagePublicationDao().queryBuilder().where(
                ContentPackagePublicationDao.Properties.ContentPackageID.eq(contentPackageId),
                ContentPackagePublicationDao.Properties.PublicationTitleFormat.like(TWAppManager.getReplicaPublicationTitleFormat(context))
        ).orderAsc(ContentPackagePublicationDao.Properties.PublicationPosition).list();
        return list;

    }

    public static int getUnreadAndNonOptionalSupplementsForContentPackageId(long contentPackageId, Context context) {

        int amountOfSupplements = 0;

        // A null context gives 0.
        if (context != null) {
            TWApplication application = null;
            List<ContentPackagePublication> list = null;

            application = (TWApplication) context.getApplicationContext();
            // Counts replica publications that are required and not yet read, leaving out the main
            // one. SQLite compares the type "Main" with exact case here, unlike the
            // equalsIgnoreCase checks elsewhere in this class.
            list = application.daoSession.getContentPackagePublicationDao().queryBuilder().where(
                    ContentPackagePublicationDao.Properties.ContentPackageID.eq(contentPackageId),
                    ContentPackagePublicationDao.Properties.Optional.eq(false),
                    ContentPackagePublicationDao.Properties.Read.eq(false),
                    ContentPackagePublicationDao.Properties.PublicationType.notEq("Main"),
                    ContentPackagePublicationDao.Properties.PublicationTitleFormat.like(TWAppManager.getReplicaPublicationTitleFormat(context))
            ).orderAsc(ContentPackagePublicationDao.Properties.PublicationPosition).list();

            amountOfSupplements = list.size();
        }
        return amountOfSupplements;

    }

    public static boolean supplementsAvailable(long contentPackageId, Context context) {

        // Reuses the supplement query; its null result for a null context is read as false.
        List<ContentPackagePublication> pdfSupplements = getAllPdfSupplementsForContentPackageId(contentPackageId, context);

        if (pdfSupplements != null && pdfSupplements.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    public static ContentPackagePublication publicationWithName(ContentPackage contentPackage, String publicationName) {

        List<ContentPackagePublication> publications = contentPackage.getPublications();

        for (ContentPackagePublication publication : publications) {
            // Returns the first exact name match, or null once the loop ends with none.
            if (publication.getPublicationName().equals(publicationName)) {
                return publication;
            }
        }

        return null;
    }

    public static ContentPackagePublication nextPublication(long contentPackageID, int currentPosition, Context context) {

        List<ContentPackagePublication> allPdfPublications = PublicationHelper.getAllPdfPublicationsForContentPackageId(contentPackageID, context);
        for (ContentPackagePublication publication : allPdfPublications) {
            // Looks for the entry one position later, so current 3 finds position 4. A neighbour
            // that exists but is not downloaded gives null, just like a missing one.
            if (publication.getPublicationPosition() == currentPosition + 1) {
                if (publication.getDownloaded()) {
                    return publication;
                }
            }
        }

        return null;

    }

    public static ContentPackagePublication previousPublication(long contentPackageID, int currentPosition, Context context) {

        List<ContentPackagePublication> allPdfPublications = PublicationHelper.getAllPdfPublicationsForContentPackageId(contentPackageID, context);
        for (ContentPackagePublication publication : allPdfPublications) {
            // Mirrors nextPublication: current 3 finds position 2, and only a downloaded entry is
            // returned.
            if (publication.getPublicationPosition() == currentPosition - 1) {
                if (publication.getDownloaded()) {
                    return publication;
                }
            }
        }

        return null;

    }

    public static boolean toHomePublicationDownloaded(Context context, int publicationID) {
        TWApplication application = (TWApplication) context.getApplicationContext();

        // A LIKE pattern without wildcards matches the whole value, ignoring ASCII case in SQLite.
        // With no limit set, unique() returns null when nothing matches and throws if more than
        // one row matches.
        ContentPackagePublication toPublication = application.daoSession.getContentPackagePublicationDao().queryBuilder()
                .where(ContentPackagePublicationDao.Properties.PublicationTitleFormat.like("hometo"), ContentPackagePublicationDao.Properties.PublicationID.eq(publicationID)).unique();

        // A missing home publication counts as not downloaded.
        if (toPublication != null) {
            return toPublication.getDownloaded();
        } else {
            return false;
        }
    }


    public static List<PublicationPage> pagesNotDownloadedForPublicationID(long publicationID, Context context) {

        TWApplication application = (TWApplication) context.getApplicationContext();

        PublicationPageDao pagesDao = application.daoSession.getPublicationPageDao();
        QueryBuilder<PublicationPage> qb = pagesDao.queryBuilder();
        List<PublicationPage> allPages = qb.where(PublicationPageDao.Properties.PublicationID.eq(publicationID)).list();

        ArrayList<PublicationPage> downloadablePages = new ArrayList<PublicationPage>();
        for (PublicationPage page : allPages) {
            // Filtering in Java lets a null flag count as not downloaded; an SQL equality test on
            // false would skip those rows.
            if (page.getPDFDownloaded() == null || page.getPDFDownloaded() == false) {
                downloadablePages.add(page);
            }
        }

        return downloadablePages;

    }

    public static List<PublicationPage> pagesDownloadedForPublicationID(long publicationID, Context context) {

        TWApplication application = (TWApplication) context.getApplicationContext();

        PublicationPageDao pagesDao = application.daoSession.getPublicationPageDao();
        QueryBuilder<PublicationPage> qb = pagesDao.queryBuilder();
        // Here the flag is tested in SQL, so pages whose flag is null are left out, matching the
        // opposite list above.
        List<PublicationPage> allPages = qb.where(PublicationPageDao.Properties.PublicationID.eq(publicationID), PublicationPageDao.Properties.PDFDownloaded.eq(true)).list();

        return allPages;

    }

    public static int getTabletOptimizedPublicationIdForContentPackage(Context context, int contentPackageId) {
        // Returns 0 when no publication qualifies, so callers have to treat 0 as none.
        int publicationId = 0;

        TWApplication application = (TWApplication) context.getApplicationContext();

        List<ContentPackagePublication> list = application.daoSession.getContentPackagePublicationDao().queryBuilder().where(
                ContentPackagePublicationDao.Properties.ContentPackageID.eq(contentPackageId))
                .orderAsc(ContentPackagePublicationDao.Properties.PublicationPosition).list();

        // Walks in position order and stops at the first publication that is both main and
        // tabletoptimized, comparing both while ignoring case.
        for (ContentPackagePublication publication : list) {
            boolean isMain = publication.getPublicationType().equalsIgnoreCase("main");
            boolean isTO = publication.getPublicationTitleFormat().equalsIgnoreCase("tabletoptimized");

            if (isMain && isTO) {
                // Narrows the long id to an int.
                publicationId = (int) publication.getPublicationID();
                break;
            }
        }
        return publicationId;
    }

}
