package com.ixtazo.twpublishing.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The page links sent by the HTML reader as {"sendLinksToClient":[...]}; Gson fills the fields by
 * name.
 */
public class HtmlLinks {

    @SerializedName("sendLinksToClient")
    public List<HtmlLink> htmlLinks;

    public static class HtmlLink {
        public String displayName;
        public int publicationPageId;
        /** [r, g, b], or null. */
        public List<Integer> textColor;
        public List<Integer> bgColor;
    }
}
