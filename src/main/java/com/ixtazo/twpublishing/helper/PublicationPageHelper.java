/*
 * Looks up stored page data through the application's shared daoSession and builds file paths for
 * publication folders and page previews. Articles on a page are found either by page id or by
 * testing a point against each article's stored rectangle. Extra content is reached by following a
 * content id to page content items, then through mapping rows, to content items. Category names
 * are rewritten per app id, either from a fixed table or from a string resource. All methods are
 * static and share no mutable state, so they can be called in any order once the daoSession
 * exists.
 */
package com.ixtazo.twpublishing.helper;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.dao.ContentItem;
import com.ixtazo.twpublishing.dao.ContentItemDao;
import com.ixtazo.twpublishing.dao.ContentItemMapping;
import com.ixtazo.twpublishing.dao.ContentItemMappingDao;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.dao.PublicationPageContent;
import com.ixtazo.twpublishing.dao.PublicationPageContentItem;
import com.ixtazo.twpublishing.dao.PublicationPageContentItemDao;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PublicationPageHelper {

    private static final String TAG = "PublicationPageHelper";

    /**
     * Only builds the path and creates no directories: publication 12, page 3 gives
     * <base>/publication_12/preview_3.png, which may not exist yet.
     */
    public static File previewFilePathForPublicationPageID(int publicationID, int publicationPageID, Context context) {
        File baseDirectory = FileLocationHelper.twipeBaseDirectory(context);

        File targetFile = new File(baseDirectory, "publication_" + publicationID + "/preview_" + publicationPageID + ".png");

        return targetFile;
    }

    /**
     * Names the same publication_<id> folder that holds the preview images.
     */
    public static File publicationPath(int publicationID, Context context) {
        File baseDirectory = FileLocationHelper.twipeBaseDirectory(context);
        File targetFile = new File(baseDirectory, "publication_" + publicationID);

        return targetFile;
    }

    public static ArrayList<PublicationPageContent> getArticlesForPage(PublicationPage page, Context context) {

        // queryRaw appends this fragment to the DAO's own select, so it must start with WHERE; the
        // page id is inserted as a plain number.
        String query = "WHERE PUBLICATION_PAGE_ID = " + page.getPublicationPageID();
        String[] selectionArgs                                           = null;

        TWApplication application = (TWApplication)context.getApplicationContext();
        List<PublicationPageContent> articles = application.daoSession.getPublicationPageContentDao().queryRaw(query, selectionArgs);

        Log.e(TAG, "articles " + articles.size() + " for page " + page.getPublicationPageID());


        // The query result is copied into a new ArrayList to match the declared return type.
        return new ArrayList<PublicationPageContent>(articles);

    }

    /**
     * Returns the article whose stored rectangle contains the point, or null when the context is
     * missing, nothing matches or the query fails.
     */
    public static PublicationPageContent getArticleAtCoordinates(double x, double y, PublicationPage page, Context context) {
        if (context == null) {
            return null;
        }

        double rescaledX = x * 1.0;
        double rescaledY = y * 1.0;
        int newspaperWidth = TWAppManager.getNewspaperWidth(context);
        int newspaperHeight = TWAppManager.getNewspaperHeight(context);

        Log.e("PublicationPageHelper", "newspaperWidth " + newspaperWidth + " rescaledX " + rescaledX);
        Log.e("PublicationPageHelper", "newspaperHeight " + newspaperHeight + " rescaledY " + rescaledY);

        TWApplication application = (TWApplication)context.getApplicationContext();

        // Bounds are strict on every side: an article with START_X 100 and WIDTH 200 matches x =
        // 150, but not x = 100 or x = 300.
        String query = "WHERE PUBLICATION_ID = " + page.getPublicationID() + " AND PUBLICATION_PAGE_ID = "
                + page.getPublicationPageID() + " AND START_X < " + rescaledX + " AND START_Y < " + rescaledY + " AND " + rescaledX
                + " < (START_X + WIDTH) AND " + rescaledY + " < (START_Y + HEIGHT)";

        List<PublicationPageContent> articles = null;

        String[] selectionArgs = null;

        try {
            articles = application.daoSession.getPublicationPageContentDao().queryRaw(query, selectionArgs);

            Log.e("PublicationPageHelper", "articles found for coordinates --> " + articles.size());


            if (articles != null) {


                for (PublicationPageContent article : articles) {

                    Log.d(TAG, "x " + article.getStartX() + " y " + article.getStartY() + " width " + article.getWidth() + " height " + article.getHeight());

                }

            }


            // The number of hits decides the result: none gives null, exactly two gives the
            // narrower one, and any other count gives the first row.
            if (articles == null || articles.size() <= 0) {
                return null;
            } else if (articles.size() == 2) {
                // Return smallest article

                PublicationPageContent article1 = articles.get(0);
                PublicationPageContent article2 = articles.get(1);

                // Only widths are compared, and a tie returns the first row; two rows of widths
                // 300 and 120 return the 120 one.
                return article1.getWidth().intValue() <= article2.getWidth().intValue() ? article1 : article2;
            } else {
                // A single hit lands here, and so does a list of three or more, which takes the
                // first row in query order.
                return articles.get(0);

            }
        } catch (SQLiteException e) {
            // After a SQLite error the message is passed to TWApiException and control falls
            // through to the null return below.
            new TWApiException(e.getMessage(), true);
        }

        return null;
    }

    // Mapping categories
    public static String mapPageCategory(Context context, String category, ContentPackage contentPackage) {

        // Any app id other than "ds" or "nrc" leaves the category unchanged.
        String pageCategory = category;
        // The "ds" table renames only three names; every other category passes through as given.
        if (TWAppManager.getAppId(context).equals("ds") == true) {
            if (category.equals("Binnen- en buitenland") == true) {
                pageCategory = "Nieuws";
            } else if (category.equals("Regionaal") == true) {
                pageCategory = "Regio";
            } else if(category.equals("Cultuur") == true && contentPackage.getContentPackageFormat().equalsIgnoreCase("daily") == true)
            {
                // The content package is read only on this branch, so it matters only for "ds" and
                // "Cultuur".
                pageCategory = "DS2";
            }
        }else if (TWAppManager.getAppId(context).equals("nrc") == true) {
            // For "nrc", "Sport & Cultuur" becomes "Sport_&_Cultuur" here and then
            // "Sport_and_Cultuur", which is looked up as the string resource "sport_and_cultuur".
            pageCategory = category.replace(" ", "_");

            if(category.contains("&"))
            {
                // Create resources, since resource names cannot contain &.
                pageCategory = pageCategory.replace("&", "and");
            }

            //create identifier from String: Context, String name, String defType, String defPackage
            int identifier = context.getResources().getIdentifier(pageCategory.toLowerCase(), "string", context.getPackageName());
            // getIdentifier returns 0 when no such resource exists, and then the underscored,
            // un-lowercased name is returned.
            if(identifier != 0)
            {
                pageCategory = context.getResources().getString(identifier);
            }
        }

        return pageCategory;
    }

    /**
     * Returns null only when the context is null; otherwise it returns every page content item
     * carrying this content id, possibly an empty list.
     */
    public static List<PublicationPageContentItem> getAllDrawableExtraContentForContentId(long contentId, Context context)
    {
        if (context == null)
            return null;

        TWApplication application = (TWApplication)context.getApplicationContext();

        PublicationPageContentItemDao publicationPageContentItemDao = application.daoSession.getPublicationPageContentItemDao();

        return publicationPageContentItemDao.queryBuilder().where(PublicationPageContentItemDao.Properties.ContentID.eq(contentId)).list();
    }

    /**
     * Follows the mapping rows of one page content item to their content items and returns an
     * empty list when none exist; the return is null only when the context is null.
     */
    public static List<ContentItem> getExtraContentItemsForPublicationPageContentItemId(long publicationPageContentItemId, Context context)
    {
        if (context == null)
            return null;

        TWApplication application = (TWApplication)context.getApplicationContext();

        ContentItemMappingDao contentItemMappingDao = application.daoSession.getContentItemMappingDao();

        ArrayList<ContentItem> contentItemsArray = new ArrayList<>();

        List<ContentItemMapping> contentItemsArrayMappingTemp = contentItemMappingDao.queryBuilder().where(ContentItemMappingDao.Properties.PublicationPageContentItemID.eq(publicationPageContentItemId)).list();

        if(contentItemsArrayMappingTemp != null)
        {
            ContentItemDao contentItemDao = application.daoSession.getContentItemDao();

            for(ContentItemMapping contentItemMapping : contentItemsArrayMappingTemp)
            {
                long contentMappingItemId = contentItemMapping.getContentItemID();
                // load fetches by primary key, and mappings whose content item row is missing are
                // skipped.
                ContentItem extracontentItem = contentItemDao.load(contentMappingItemId);

                if(extracontentItem != null)
                {
                    contentItemsArray.add(extracontentItem);
                }
            }
        }
        return contentItemsArray;
    }

    /**
     * Performs a two-step join: content id to page content items, those to mapping rows, then each
     * mapped id to a content item of the given type.
     */
    public static List<ContentItem> getExtraContentItemsForContentID(int contentId, String type, Context context)
    {
        TWApplication application = (TWApplication)context.getApplicationContext();

        PublicationPageContentItemDao publicationPageContentItemDao = application.daoSession.getPublicationPageContentItemDao();
        ContentItemMappingDao contentItemMappingDao = application.daoSession.getContentItemMappingDao();
        ContentItemDao contentItemDao = application.daoSession.getContentItemDao();


        // A content id may match several page content items, and mappings from all of them are
        // gathered into one list.
        List<PublicationPageContentItem> publicationPageContentItems = publicationPageContentItemDao.queryBuilder()
                .where(PublicationPageContentItemDao.Properties.ContentID.eq(contentId))
                .list();

        ArrayList<ContentItemMapping> extraContentItems = new ArrayList<ContentItemMapping>();
        ArrayList<ContentItem> contentItems = new ArrayList<ContentItem>();

        if(publicationPageContentItems != null)
        {
            for (PublicationPageContentItem publicationPageContentItem : publicationPageContentItems)
            {
                long publicationPageContentItemId = publicationPageContentItem.getPublicationPageContentItemID();

                // find extra content items for this publicationPageContentItem
                List<ContentItemMapping> contentItemsArray = contentItemMappingDao.queryBuilder().where(ContentItemMappingDao.Properties.PublicationPageContentItemID.eq(publicationPageContentItemId)).list();

                // Page content items without mappings add nothing, so an empty list here ends with
                // an empty result.
                if(contentItemsArray != null && contentItemsArray.size() > 0)
                {
                    extraContentItems.addAll(contentItemsArray);
                }
            }
        }

        // check if extra content items have been found

        if(extraContentItems != null && extraContentItems.size() > 0)
        {
            // Each mapping row triggers its own lookup, so a content item mapped from two page
            // content items appears twice in the result.
            for (ContentItemMapping contentItemMapping : extraContentItems)
            {
                long contentItemId = contentItemMapping.getContentItemID();

                // find content item with id and type
                ContentItem contentItem = contentItemDao.queryBuilder().where(ContentItemDao.Properties.ContentItemId.eq(contentItemId), ContentItemDao.Properties.ContentType.eq(type)).unique();

                // unique() yields null when the id exists with a different type, so such items are
                // left out rather than failing.
                if(contentItem != null)
                {
                    contentItems.add(contentItem);
                }

            }
        }


        // The result is never null; it is empty when no mapped item has the requested type.
        return contentItems;
    }

}
