/*
 * Holds the channel products of a Gson-mapped "channelproducts" list and hands out only those
 * whose reference carries this app's in-app subscription prefix.
 */
package com.ixtazo.twpublishing.api.model;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.ixtazo.twpublishing.api.TWAppManager;

import java.util.ArrayList;
import java.util.List;

public class TWChannelProducts {

    @SerializedName("channelproducts")
    private List<TWChannelProduct> channelProducts = new ArrayList<TWChannelProduct>();

    public void setChannelProducts(List<TWChannelProduct> channelProducts) {
        this.channelProducts = channelProducts;
    }

    /**
     * Builds a new list on each call. It keeps products whose reference contains the prefix
     * anywhere, not only at the start. An empty source list gives an empty result.
     */
    public ArrayList<TWChannelProduct> getChannelProducts(Context context) {
        ArrayList<TWChannelProduct> channelProductArrayList = new ArrayList<TWChannelProduct>();
        for (TWChannelProduct channelProduct : channelProducts) {
            if (channelProduct.getChannelProductReference().contains(TWAppManager.inAppSubscriptionPrefix(context))) {
                channelProductArrayList.add(channelProduct);
            }
        }
        return channelProductArrayList;
    }
}
