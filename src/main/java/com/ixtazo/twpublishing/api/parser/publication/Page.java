/*
 * Describes one page of a publication: its id, page number, category string, and references to a
 * PageTemplate and a Theme, plus extra named values. PublicationTDM keeps an ordered list of
 * these, and every setter stores its argument as given.
 */
package com.ixtazo.twpublishing.api.parser.publication;

import java.util.HashMap;
import java.util.Map;

public class Page {

    private Integer PublicationPageId;
    /**
     * Boxed Integer, null until set; compare page numbers with equals, since == on Integer
     * compares references outside the small cached range.
     */
    private Integer PageNumber;
    private String PageCategory;
    /**
     * Field and type share a name; in expressions inside this class PageTemplate means the field,
     * because Java prefers a variable over a type when a simple name could be either.
     */
    private PageTemplate PageTemplate;
    private Theme Theme;
    private final Map<String, Object> additionalProperties = new HashMap<String, Object>();

    /**
     * 
     * @return
     *     The PublicationPageId
     */
    public Integer getPublicationPageId() {
        return PublicationPageId;
    }

    /**
     * 
     * @param PublicationPageId
     *     The PublicationPageId
     */
    public void setPublicationPageId(Integer PublicationPageId) {
        this.PublicationPageId = PublicationPageId;
    }

    /**
     * 
     * @return
     *     The PageNumber
     */
    public Integer getPageNumber() {
        return PageNumber;
    }

    /**
     * 
     * @param PageNumber
     *     The PageNumber
     */
    public void setPageNumber(Integer PageNumber) {
        this.PageNumber = PageNumber;
    }

    /**
     * 
     * @return
     *     The PageCategory
     */
    public String getPageCategory() {
        return PageCategory;
    }

    /**
     * 
     * @param PageCategory
     *     The PageCategory
     */
    public void setPageCategory(String PageCategory) {
        this.PageCategory = PageCategory;
    }

    /**
     * 
     * @return
     *     The PageTemplate
     */
    public PageTemplate getPageTemplate() {
        return PageTemplate;
    }

    /**
     * 
     * @param PageTemplate
     *     The PageTemplate
     */
    public void setPageTemplate(PageTemplate PageTemplate) {
        this.PageTemplate = PageTemplate;
    }

    /**
     * 
     * @return
     *     The Theme
     */
    public Theme getTheme() {
        return Theme;
    }

    /**
     * 
     * @param Theme
     *     The Theme
     */
    public void setTheme(Theme Theme) {
        this.Theme = Theme;
    }

    public Map<String, Object> getAdditionalProperties() {
        // Returns the live map rather than a copy.
        return this.additionalProperties;
    }

    public void setAdditionalProperties(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

}
