/*
 * A stand-in for the Google Analytics v2 library's Fields (an analytics service no registry
 * serves): just the members the app calls.
 */
package com.google.analytics.tracking.android;

public class Fields {

    public static String customDimension(int index) {
        return "&cd" + index;
    }
}
