package com.ixtazo.twpublishing.ui.hybrid;

import android.app.Activity;
import android.content.Intent;

import com.ixtazo.twpublishing.api.model.TWContentItem;
import com.ixtazo.twpublishing.dao.ContentItem;
import com.ixtazo.twpublishing.helper.PublicationPageHelper;
import com.ixtazo.twpublishing.ui.TWImageViewerActivity;
import com.ixtazo.twpublishing.ui.TWWebviewActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens an article's extras for the article light box: the website and the video in the web view, the photos in
 * the image viewer.
 */
public class TWArticleEnrichmentOpener implements TWArticleLightBoxActivity.ArticleDialogListener {

    private final Activity mActivity;

    public TWArticleEnrichmentOpener(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void showEnrichmentForContentId(int id, String type) {
        List<ContentItem> contentItems = PublicationPageHelper.getExtraContentItemsForContentID(id, type, mActivity);
        if (contentItems == null || contentItems.isEmpty()) {
            return;
        }
        Intent intent;
        if (type.equals("image/url")) {
            ArrayList<TWContentItem> images = new ArrayList<TWContentItem>();
            for (ContentItem contentItem : contentItems) {
                TWContentItem image = new TWContentItem(contentItem.getContentItemId());
                image.setContentType("ContentItemImage");
                image.setContentItemUrl(contentItem.getContentItemUrl());
                image.setOnlineImage(true);
                image.setHtmlText(contentItem.getHtmlText());
                images.add(image);
            }
            intent = new Intent(mActivity, TWImageViewerActivity.class);
            intent.putExtra("images", images);
            intent.putExtra("from_pdf", true);
            intent.putExtra("open_index", 0);
        } else {
            intent = new Intent(mActivity, TWWebviewActivity.class);
            intent.putExtra(TWWebviewActivity.WEB_URL, contentItems.get(0).getContentItemUrl());
        }
        mActivity.startActivity(intent);
    }
}
