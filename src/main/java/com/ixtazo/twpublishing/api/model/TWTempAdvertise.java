/*
 * Pairs an advertise's JSON object with its page number, which is read once here, so that ordering
 * by page needs no further JSON access.
 */
package com.ixtazo.twpublishing.api.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps an advertise's JSON together with its page, so the advertises can be sorted by page
 * before they are parsed.
 */
public class TWTempAdvertise {

    private final JSONObject jsonObject;
    private final int page;

    public TWTempAdvertise(JSONObject jsonObject) throws JSONException {
        this.jsonObject = jsonObject;
        // getInt throws JSONException when page is missing or cannot be read as a number. Such an
        // advertise is never built, and the caller must handle the exception.
        this.page = jsonObject.getInt("page");
    }

    public int getPage() {
        return page;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }
}
