/*
 * Plain data holder for one teaser list: a content package id, a status and a status message, an
 * update time, and the ordered list of TeaserPage entries. Every member is reached only through
 * its getter and setter, and no checks are made on any value.
 */
package com.ixtazo.twpublishing.ui.flanderstoday.data;

import java.util.ArrayList;
import java.util.List;

public class TeaserList {

    private Integer ContentPackageId;
    /**
     * Status and StatusMessage are typed as Object, so any value type can be stored here and is
     * returned unchanged by the getters.
     */
    private Object Status;
    private Object StatusMessage;
    /**
     * Starts as an empty ArrayList, so getTeaserPages returns a non-null list until setTeaserPages
     * replaces it with whatever reference it is given.
     */
    private List<TeaserPage> TeaserPages = new ArrayList<TeaserPage>();
    private String UpdateTime;

    /**
     * 
     * @return
     *     The ContentPackageId
     */
    public Integer getContentPackageId() {
        return ContentPackageId;
    }

    /**
     * 
     * @param ContentPackageId
     *     The ContentPackageId
     */
    public void setContentPackageId(Integer ContentPackageId) {
        this.ContentPackageId = ContentPackageId;
    }

    /**
     * 
     * @return
     *     The Status
     */
    public Object getStatus() {
        return Status;
    }

    /**
     * 
     * @param Status
     *     The Status
     */
    public void setStatus(Object Status) {
        this.Status = Status;
    }

    /**
     * 
     * @return
     *     The StatusMessage
     */
    public Object getStatusMessage() {
        return StatusMessage;
    }

    /**
     * 
     * @param StatusMessage
     *     The StatusMessage
     */
    public void setStatusMessage(Object StatusMessage) {
        this.StatusMessage = StatusMessage;
    }

    /**
     * 
     * @return
     *     The TeaserPages
     */
    public List<TeaserPage> getTeaserPages() {
        // Returns the stored list itself, so changes a caller makes to it also change this
        // TeaserList.
        return TeaserPages;
    }

    /**
     * 
     * @param TeaserPages
     *     The TeaserPages
     */
    public void setTeaserPages(List<TeaserPage> TeaserPages) {
        // Keeps the caller's list reference as is, and a null argument is stored too.
        this.TeaserPages = TeaserPages;
    }

    /**
     * 
     * @return
     *     The UpdateTime
     */
    public String getUpdateTime() {
        return UpdateTime;
    }

    /**
     * 
     * @param UpdateTime
     *     The UpdateTime
     */
    public void setUpdateTime(String UpdateTime) {
        this.UpdateTime = UpdateTime;
    }

}
