/*
 * Looks up articles and their text and image items in the application's greenDAO session, and
 * builds the paths where a publication's content images are stored on disk. Each query reaches the
 * session through the application context, so the context must belong to this app. Only
 * getImageContentItems accepts a null context.
 */
package com.ixtazo.twpublishing.helper;

import android.content.Context;

import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.dao.Content;
import com.ixtazo.twpublishing.dao.ContentDao;
import com.ixtazo.twpublishing.dao.ContentItem;
import com.ixtazo.twpublishing.dao.ContentItemDao;

import java.io.File;
import java.util.List;

public class ContentHelper {

    public static ContentItem getTextContentItem(int contentId, Context context) {

        TWApplication application = (TWApplication) context.getApplicationContext();
        // limit(1) keeps unique() from throwing when several text items share a content id; it
        // returns the first row SQLite yields, or null when there is none.
        ContentItem contentItem = application.daoSession.getContentItemDao().queryBuilder().where(ContentItemDao.Properties.ContentID.eq(contentId), ContentItemDao.Properties.ContentType.eq("ContentItemText")).limit(1).unique();
        return contentItem;

    }

    public static List<ContentItem> getImageContentItems(int contentId, Context context) {

        TWApplication application = null;

        List<ContentItem> list = null;
        if (context != null) {
            application = (TWApplication) context.getApplicationContext();
            // The result is unordered. A content with no images gives an empty list, while a null
            // context gives null.
            list = application.daoSession.getContentItemDao().queryBuilder().where(ContentItemDao.Properties.ContentID.eq(contentId), ContentItemDao.Properties.ContentType.eq("ContentItemImage")).list();

        }
        return list;
    }

    public static Content getContentForContentID(int contentId, Context context) {

        TWApplication application = (TWApplication) context.getApplicationContext();
        // Null when no content has this id.
        Content article = application.daoSession.getContentDao().queryBuilder().where(ContentDao.Properties.ContentID.eq(contentId)).limit(1).unique();
        return article;

    }

    public static List<Content> getAllArticlesForCategory(String category, int publicationId, Context context) {

        TWApplication application = (TWApplication) context.getApplicationContext();
        // Both category and publication must match; sorting by ascending ContentID gives a stable
        // article order.
        List<Content> allArticles = application.daoSession.getContentDao().queryBuilder().where(ContentDao.Properties.Category.eq(category), ContentDao.Properties.PublicationID.eq(publicationId)).orderAsc(ContentDao.Properties.ContentID).list();
        return allArticles;

    }

    public static File contentItemsDirectory(Context context, int publicationId) {

        File dir = FileLocationHelper.twipeBaseDirectory(context);
        // PublicationHelper.publicationFilePathForPublicationID builds this same folder for the
        // same id, and neither method creates it.
        File filePath = new File(dir, "publication_" + publicationId);
        return filePath;

    }

    public static File filePathForContentItemId(int publicationID, int contentItemId, Context context) {

        File dir = contentItemsDirectory(context, publicationID);
        // Example: publication 7 and item 42 give <base>/publication_7/contentImage_42.jpeg.
        File filePath = new File(dir, "contentImage_" + contentItemId + ".jpeg");
        return filePath;

    }
}
