/*
 * Exception raised by the API client whose constructors also report it to ACRA as a silent
 * exception when it is created, so each throw site is logged without crashing the app. The
 * message-only constructor always reports, the flagged one only when asked, and the HTTP one only
 * when TWUtils reports a network connection, which keeps offline failures out of the reports.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;

import com.ixtazo.twpublishing.utils.TWUtils;

import org.acra.ACRA;

/**
 * Exception thrown when an API call of the client fails; it is reported silently through ACRA.
 */
public class TWApiException extends Exception {

    private static final long serialVersionUID = 303720087447526869L;

    int TIMEOUT_MILLISEC = 10000;

    /**
     * Stays -1 unless the HTTP status constructor set it.
     */
    private int statusCode = -1;


    /**
     * Gets the status code from this response.
     *
     * @return the status code
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Create a new API exception
     *
     * @param aMessage the message for this exception
     */
    public TWApiException(String aMessage) {
        super(aMessage);
        ACRA.getErrorReporter().handleSilentException(this);
    }


    public TWApiException(String aMessage, boolean reportError) {
        super(aMessage);
        if (reportError)
            ACRA.getErrorReporter().handleSilentException(this);
    }

    /**
     * Create a new API Exception for an invalid HTTP operation; it is only reported when a network connection is available.
     *
     * @param httpStatusCode The HTTP status code
     * @param statusText     The error message
     * @param aContext       The context being a activity or application controller has to be given.
     */
    public TWApiException(int httpStatusCode, String statusText, Context aContext)
    {
        // The message is the code and text joined by a space; for example, 404 and "Not Found"
        // give "404 Not Found".
        super(httpStatusCode + " " + statusText);
        statusCode = httpStatusCode;
        if (TWUtils.haveNetworkConnection(aContext)) ACRA.getErrorReporter().handleSilentException(this);
    }
}
