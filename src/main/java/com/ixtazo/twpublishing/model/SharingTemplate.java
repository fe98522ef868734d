package com.ixtazo.twpublishing.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

public class SharingTemplate {

    public static String NAME_TEMLPATES = "com.ixtazo.twipepublishing.model.SHARING_TEMPLATE";
    public static String KEY_TEMPLATES = "com.ixtazo.twipepublishing.model.SHARING_TEMPLATES_KEY";

    public static String FIELD_ARTICLE_TITLE = "[!title!]";
    public static String FIELD_INTRODUCTION = "[!introduction!]";
    public static String FIELD_CONTENT_ID = "[!contentId!]";
    public static String FIELD_EXTERNAL_CONTENT_REFERENCE = "[!externalContentReference!]";
    public static String FIELD_URL = "[!url!]";
    public static String FIELD_IMAGE_ID = "[!imageId!]";
    public static String FIELD_IMAGE_FILENAME = "[!imageFilename!]";
    public static String FIELD_PAGE_THUMB = "[!pageThumb!]";
    public static String FIELD_PAGE_NUMBER = "[!pageNumber!]";
    public static String FIELD_PUBLICATION_DATE = "[!publicationDate!]";
    public static String FIELD_PUBLICATION_DATE_RAW = "[!publicationDateRaw!]";

    /**
     * ReturnMessage holds a JSON template whose fields are filled in from the shared article.
     */
    public String ReturnCode;
    public String SessionInfo;
    public String ReturnMessage;

    /**
     * Gson serialises private non-transient fields too, so toString() and store() include the last
     * parsed message.
     */
    private ReturnMessage mReturnMessage;

    /**
     * Field names must match the JSON keys in the template exactly, because Gson binds by name.
     */
    public static class ReturnMessage {
        public String site_name;
        public String title;
        public String description;
        public String image;
        public String url;
    }

    /**
     * Replaces every placeholder in the ReturnMessage template with the shared article's value,
     * using an empty string when that value is null. It then parses the result as JSON.
     */
    public ReturnMessage getReturnMessage(ShareAlert share) {
        // The substituted text is written back into ReturnMessage, so the first call uses up the
        // placeholders. A later call with another article finds none left to replace.
        ReturnMessage = ReturnMessage.replace(FIELD_ARTICLE_TITLE, (share.shareArticle.title != null) ? share.shareArticle.title : "");
        ReturnMessage = ReturnMessage.replace(FIELD_INTRODUCTION, (share.shareArticle.introduction != null) ? share.shareArticle.introduction : "");
        ReturnMessage = ReturnMessage.replace(FIELD_CONTENT_ID, (share.shareArticle.contentId != null) ? share.shareArticle.contentId : "");
        ReturnMessage = ReturnMessage.replace(FIELD_EXTERNAL_CONTENT_REFERENCE, (share.shareArticle.externalContentReference != null) ? share.shareArticle.externalContentReference : "");
        ReturnMessage = ReturnMessage.replace(FIELD_URL, (share.shareArticle.url != null) ? share.shareArticle.url : "");
        ReturnMessage = ReturnMessage.replace(FIELD_IMAGE_ID, (share.shareArticle.imageId != null) ? share.shareArticle.imageId : "");
        ReturnMessage = ReturnMessage.replace(FIELD_IMAGE_FILENAME, (share.shareArticle.imageFilename != null) ? share.shareArticle.imageFilename : "");
        ReturnMessage = ReturnMessage.replace(FIELD_PAGE_THUMB, (share.shareArticle.pageThumb != null) ? share.shareArticle.pageThumb : "");
        ReturnMessage = ReturnMessage.replace(FIELD_PAGE_NUMBER, (share.shareArticle.pageNumber != null) ? share.shareArticle.pageNumber : "");
        // The closing "!]" keeps [!publicationDate!] from matching inside [!publicationDateRaw!],
        // so these two replacements can run in either order.
        ReturnMessage = ReturnMessage.replace(FIELD_PUBLICATION_DATE, (share.shareArticle.publicationDate != null) ? share.shareArticle.publicationDate : "");
        ReturnMessage = ReturnMessage.replace(FIELD_PUBLICATION_DATE_RAW, (share.shareArticle.publicationDateRaw != null) ? share.shareArticle.publicationDateRaw : "");

        // Gson maps the keys site_name, title, description, image and url onto the matching
        // fields. Any key missing from the JSON leaves its field null.
        mReturnMessage = new Gson().fromJson(ReturnMessage, ReturnMessage.class);

        return mReturnMessage;
    }

    public void store(Context context) {
        SharedPreferences mPrefs = context.getSharedPreferences(SharingTemplate.NAME_TEMLPATES,0 );
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putString(SharingTemplate.KEY_TEMPLATES, this.toString());
        prefsEditor.commit();
    }

    /**
     * Returns a new instance parsed from the stored JSON, or null when nothing has been stored.
     * This instance is not modified.
     */
    public SharingTemplate restore(Context context){
        SharedPreferences mPrefs = context.getSharedPreferences(SharingTemplate.NAME_TEMLPATES, 0);

        return new Gson().fromJson(mPrefs.getString(SharingTemplate.KEY_TEMPLATES, null), SharingTemplate.class);
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

}
