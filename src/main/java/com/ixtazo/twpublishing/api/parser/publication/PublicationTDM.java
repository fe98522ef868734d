/*
 * Top of the parsed publication: an id, a date and an ordered list of Page objects, plus extra
 * named values.
 */
package com.ixtazo.twpublishing.api.parser.publication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PublicationTDM {

    private Integer PublicationId;
    /**
     * Held as a String; nothing here parses or checks its format, so callers convert it
     * themselves.
     */
    private String PublicationDate;
    /**
     * Starts empty, so getPages is non-null until setPages is given null.
     */
    private List<Page> Pages = new ArrayList<Page>();
    private final Map<String, Object> additionalProperties = new HashMap<String, Object>();

    /**
     * 
     * @return
     *     The PublicationId
     */
    public Integer getPublicationId() {
        return PublicationId;
    }

    /**
     * 
     * @param PublicationId
     *     The PublicationId
     */
    public void setPublicationId(Integer PublicationId) {
        this.PublicationId = PublicationId;
    }

    /**
     * 
     * @return
     *     The PublicationDate
     */
    public String getPublicationDate() {
        return PublicationDate;
    }

    /**
     * 
     * @param PublicationDate
     *     The PublicationDate
     */
    public void setPublicationDate(String PublicationDate) {
        this.PublicationDate = PublicationDate;
    }

    /**
     * 
     * @return
     *     The Pages
     */
    public List<Page> getPages() {
        return Pages;
    }

    /**
     * 
     * @param Pages
     *     The Pages
     */
    public void setPages(List<Page> Pages) {
        // Keeps the caller's list itself, so later changes to that list alter this publication's
        // pages.
        this.Pages = Pages;
    }

    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    public void setAdditionalProperties(String name, Object value) {
        // Replaces any existing value for the same name.
        this.additionalProperties.put(name, value);
    }

}
