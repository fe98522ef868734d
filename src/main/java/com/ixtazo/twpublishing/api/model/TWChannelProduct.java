/*
 * Carries the price and reference of one channel product. It is filled either from an org.json
 * object by the constructor or by Gson through the SerializedName keys on its fields.
 */
package com.ixtazo.twpublishing.api.model;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class TWChannelProduct {

    @SerializedName("ChannelProductPrice")
    private String ChannelProductPrice;
    @SerializedName("ChannelProductReference")
    private String ChannelProductReference;

    public TWChannelProduct(JSONObject jsonObject) {
        // A missing key makes getString throw, and the exception is only printed. Any field not
        // yet read stays null, so callers may get a null reference.
        try {
            this.ChannelProductPrice = jsonObject.getString("ChannelProductPrice");
            this.ChannelProductReference = jsonObject.getString("ChannelProductReference");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public String getChannelProductReference() {
        return ChannelProductReference;
    }

    public void setChannelProductReference(String channelProductReference) {
        ChannelProductReference = channelProductReference;
    }

    public String getChannelProductPrice() {
        return ChannelProductPrice;
    }

    public void setChannelProductPrice(String channelProductPrice) {
        ChannelProductPrice = channelProductPrice;
    }
}
