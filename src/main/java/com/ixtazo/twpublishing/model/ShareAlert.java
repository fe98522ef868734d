package com.ixtazo.twpublishing.model;

/**
 * The article shared from the HTML reader as {"shareArticle":{...}}; Gson fills the fields by
 * name.
 */
public class ShareAlert {

    public ShareArticle shareArticle;

    public static class ShareArticle {
        public String title;
        public String introduction;
        public String contentId;
        public String externalContentReference;
        public String url;
        public String imageId;
        public String imageFilename;
        public String pageThumb;
        public String pageNumber;
        public String publicationDate;
        public String publicationDateRaw;
    }
}
