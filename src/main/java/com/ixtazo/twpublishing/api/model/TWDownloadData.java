/*
 * Serializable pair of a download id and its state string, so both can travel together in one
 * object. The constructor sets both, and the setters replace either.
 */
package com.ixtazo.twpublishing.api.model;

import java.io.Serializable;

public class TWDownloadData implements Serializable {

    private static final long serialVersionUID = -1631217908144201665L;
    private int downloadId;
    private String downloadState;

    public TWDownloadData(int downloadId, String downloadState) {
        this.downloadId = downloadId;
        this.downloadState = downloadState;
    }

    public int getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(int downloadId) {
        this.downloadId = downloadId;
    }

    public String getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(String downloadState) {
        this.downloadState = downloadState;
    }
}
