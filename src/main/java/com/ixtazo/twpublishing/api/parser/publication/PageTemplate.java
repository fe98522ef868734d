/*
 * Gson-backed holder whose field names mirror the JSON keys. getName returns the template name
 * exactly as Gson set it, or null when the JSON had no Name.
 */
package com.ixtazo.twpublishing.api.parser.publication;

import java.util.ArrayList;
import java.util.List;

/**
 * Holder for a page's template: its name and its blocks. The fields are filled and written by
 * Gson, so they keep the JSON names.
 */
public class PageTemplate {

    private Integer PageTemplateId;
    private String Name;
    /**
     * Starts as an empty list, so the field is not null when Gson finds no Blocks key.
     */
    private List<Block> Blocks = new ArrayList<Block>();

    /**
     * 
     * @return
     *     The Name
     */
    public String getName() {
        return Name;
    }

}
