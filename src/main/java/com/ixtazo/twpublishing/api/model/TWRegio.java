/*
 * Pairs a name with a download token. Both are given to the constructor and can be replaced later
 * through setters.
 */
package com.ixtazo.twpublishing.api.model;

public class TWRegio {

    private String name;
    private String downloadToken;

    public TWRegio(String name, String downloadToken) {
        this.name = name;
        this.downloadToken = downloadToken;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDownloadToken() {
        return downloadToken;
    }

    public void setDownloadToken(String downloadToken) {
        this.downloadToken = downloadToken;
    }
}
