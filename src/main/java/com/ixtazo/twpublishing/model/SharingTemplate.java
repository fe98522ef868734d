/*
 * Gson maps a sharing template to this class: ReturnCode, SessionInfo and a ReturnMessage string
 * that holds [!field!] placeholders. For one ShareAlert, getReturnMessage swaps each placeholder
 * for the matching article value, escaped so it stays valid inside a JSON string. It then parses
 * the filled text into a ReturnMessage object. store and restore save the whole template as one
 * JSON string in a private SharedPreferences file, and that string includes the last parsed
 * message.
 */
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
     * Holds the last message that getReturnMessage built, and each call overwrites it. Gson
     * serialises non-transient fields, so toString and store include it.
     */
    private ReturnMessage mReturnMessage;

    /**
     * Gson fills these fields from JSON keys with the same names. Any key the filled template
     * lacks stays null.
     */
    public static class ReturnMessage {
        public String site_name;
        public String title;
        public String description;
        public String image;
        public String url;
    }

    public ReturnMessage getReturnMessage(ShareAlert share) {
        // The substituted text is kept in a local copy, so the ReturnMessage template keeps its
        // placeholders for later calls with other articles.
        String message = ReturnMessage;
        // A null article value is replaced by an empty string, so its placeholder is removed
        // instead of being left in place.
        message = message.replace(FIELD_ARTICLE_TITLE, escapeJson((share.shareArticle.title != null) ? share.shareArticle.title : ""));
        message = message.replace(FIELD_INTRODUCTION, escapeJson((share.shareArticle.introduction != null) ? share.shareArticle.introduction : ""));
        message = message.replace(FIELD_CONTENT_ID, escapeJson((share.shareArticle.contentId != null) ? share.shareArticle.contentId : ""));
        message = message.replace(FIELD_EXTERNAL_CONTENT_REFERENCE, escapeJson((share.shareArticle.externalContentReference != null) ? share.shareArticle.externalContentReference : ""));
        message = message.replace(FIELD_URL, escapeJson((share.shareArticle.url != null) ? share.shareArticle.url : ""));
        message = message.replace(FIELD_IMAGE_ID, escapeJson((share.shareArticle.imageId != null) ? share.shareArticle.imageId : ""));
        message = message.replace(FIELD_IMAGE_FILENAME, escapeJson((share.shareArticle.imageFilename != null) ? share.shareArticle.imageFilename : ""));
        message = message.replace(FIELD_PAGE_THUMB, escapeJson((share.shareArticle.pageThumb != null) ? share.shareArticle.pageThumb : ""));
        message = message.replace(FIELD_PAGE_NUMBER, escapeJson((share.shareArticle.pageNumber != null) ? share.shareArticle.pageNumber : ""));
        // The closing !] keeps [!publicationDate!] from being a prefix of [!publicationDateRaw!],
        // so this step leaves the raw placeholder for the next line.
        message = message.replace(FIELD_PUBLICATION_DATE, escapeJson((share.shareArticle.publicationDate != null) ? share.shareArticle.publicationDate : ""));
        message = message.replace(FIELD_PUBLICATION_DATE_RAW, escapeJson((share.shareArticle.publicationDateRaw != null) ? share.shareArticle.publicationDateRaw : ""));

        // Parsing runs only after every substitution, so the template must be valid JSON once its
        // placeholders are filled.
        mReturnMessage = new Gson().fromJson(message, ReturnMessage.class);

        return mReturnMessage;
    }

    public void store(Context context) {
        // Mode 0 is MODE_PRIVATE. commit writes synchronously, and its boolean result is ignored.
        SharedPreferences mPrefs = context.getSharedPreferences(SharingTemplate.NAME_TEMLPATES,0 );
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putString(SharingTemplate.KEY_TEMPLATES, this.toString());
        prefsEditor.commit();
    }

    public SharingTemplate restore(Context context){
        SharedPreferences mPrefs = context.getSharedPreferences(SharingTemplate.NAME_TEMLPATES, 0);

        // Builds a new instance instead of filling this one. Returns null when the key was never
        // written.
        return new Gson().fromJson(mPrefs.getString(SharingTemplate.KEY_TEMPLATES, null), SharingTemplate.class);
    }

    /**
     * Gson writes a string as a quoted, escaped JSON literal, and the substring drops the two
     * quotes. For example, She said "hi" becomes "She said \"hi\"" and then She said \"hi\", while
     * an empty string becomes "" and then stays empty.
     */
    private static String escapeJson(String value) {
        String json = new Gson().toJson(value);
        return json.substring(1, json.length() - 1);
    }

    @Override
    public String toString() {
        // store writes exactly this JSON, and restore reads it back.
        return new Gson().toJson(this);
    }

}
