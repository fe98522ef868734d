/*
 * Gson-filled pair of a theme id and a theme name with no accessors; Gson reads and writes the
 * fields directly.
 */
package com.ixtazo.twpublishing.api.parser.publication;

/**
 * Holder for a page's theme. The fields are filled and written by Gson, so they keep the JSON
 * names.
 */
public class Theme {

    private Integer ThemeId;
    private String Name;

}
