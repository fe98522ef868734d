/*
 * Groups the media attached to a Content item into four lists, one of Image objects and untyped
 * ones for sounds, videos and externals, plus extra named values. Every list starts empty and is
 * replaced only through its setter.
 */
package com.ixtazo.twpublishing.api.parser.publication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Media {

    private List<Image> Images = new ArrayList<Image>();
    /**
     * Element type is Object, so items need a runtime type check or cast when read.
     */
    private List<Object> Sounds = new ArrayList<Object>();
    private List<Object> Videos = new ArrayList<Object>();
    private List<Object> Externals = new ArrayList<Object>();
    private final Map<String, Object> additionalProperties = new HashMap<String, Object>();

    /**
     * 
     * @return
     *     The Images
     */
    public List<Image> getImages() {
        return Images;
    }

    /**
     * 
     * @param Images
     *     The Images
     */
    public void setImages(List<Image> Images) {
        this.Images = Images;
    }

    /**
     * 
     * @return
     *     The Sounds
     */
    public List<Object> getSounds() {
        return Sounds;
    }

    /**
     * 
     * @param Sounds
     *     The Sounds
     */
    public void setSounds(List<Object> Sounds) {
        this.Sounds = Sounds;
    }

    /**
     * 
     * @return
     *     The Videos
     */
    public List<Object> getVideos() {
        return Videos;
    }

    /**
     * 
     * @param Videos
     *     The Videos
     */
    public void setVideos(List<Object> Videos) {
        this.Videos = Videos;
    }

    /**
     * 
     * @return
     *     The Externals
     */
    public List<Object> getExternals() {
        return Externals;
    }

    /**
     * 
     * @param Externals
     *     The Externals
     */
    public void setExternals(List<Object> Externals) {
        // Stores the given reference, so null here makes getExternals return null.
        this.Externals = Externals;
    }

    /**
     * Returns the map itself, so callers can add or remove entries directly.
     */
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    public void setAdditionalProperties(String name, Object value) {
        // put replaces any value already stored under the same name.
        this.additionalProperties.put(name, value);
    }

}
