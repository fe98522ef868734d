/*
 * Describes one layout block: an id, a position, a colspan flag, an image format, a content limit,
 * a name and an ordered list of Content items, plus extra named values. The fields are plain
 * storage: each setter stores its argument unchanged and each getter returns the stored reference.
 */
package com.ixtazo.twpublishing.api.parser.publication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Block {

    private Integer BlockId;
    private Integer BlockPosition;
    /**
     * Boolean that starts null, so an unguarded if (getColspan()) throws NullPointerException;
     * Boolean.TRUE.equals(getColspan()) treats null as false.
     */
    private Boolean Colspan;
    private Object ImageFormat;
    /**
     * Only stored: no code here compares it with the size of Contents, so setContents accepts a
     * list of any length.
     */
    private Integer MaxContent;
    private String Name;
    /**
     * Starts as an empty list, so getContents is non-null until setContents replaces it, possibly
     * with null.
     */
    private List<Content> Contents = new ArrayList<Content>();
    private final Map<String, Object> additionalProperties = new HashMap<String, Object>();

    /**
     * 
     * @return
     *     The BlockId
     */
    public Integer getBlockId() {
        return BlockId;
    }

    /**
     * 
     * @param BlockId
     *     The BlockId
     */
    public void setBlockId(Integer BlockId) {
        this.BlockId = BlockId;
    }

    /**
     * 
     * @return
     *     The BlockPosition
     */
    public Integer getBlockPosition() {
        return BlockPosition;
    }

    /**
     * 
     * @param BlockPosition
     *     The BlockPosition
     */
    public void setBlockPosition(Integer BlockPosition) {
        this.BlockPosition = BlockPosition;
    }

    /**
     * 
     * @return
     *     The Colspan
     */
    public Boolean getColspan() {
        return Colspan;
    }

    /**
     * 
     * @param Colspan
     *     The Colspan
     */
    public void setColspan(Boolean Colspan) {
        this.Colspan = Colspan;
    }

    /**
     * 
     * @return
     *     The ImageFormat
     */
    public Object getImageFormat() {
        return ImageFormat;
    }

    /**
     * 
     * @param ImageFormat
     *     The ImageFormat
     */
    public void setImageFormat(Object ImageFormat) {
        this.ImageFormat = ImageFormat;
    }

    /**
     * 
     * @return
     *     The MaxContent
     */
    public Integer getMaxContent() {
        return MaxContent;
    }

    /**
     * 
     * @param MaxContent
     *     The MaxContent
     */
    public void setMaxContent(Integer MaxContent) {
        this.MaxContent = MaxContent;
    }

    /**
     * 
     * @return
     *     The Name
     */
    public String getName() {
        return Name;
    }

    /**
     * 
     * @param Name
     *     The Name
     */
    public void setName(String Name) {
        this.Name = Name;
    }

    /**
     * 
     * @return
     *     The Contents
     */
    public List<Content> getContents() {
        return Contents;
    }

    /**
     * 
     * @param Contents
     *     The Contents
     */
    public void setContents(List<Content> Contents) {
        // Keeps the caller's list itself, so adding to that list later also changes this block's
        // contents.
        this.Contents = Contents;
    }

    public Map<String, Object> getAdditionalProperties() {
        // Returns the live map, not a copy; edits through it change this block.
        return this.additionalProperties;
    }

    public void setAdditionalProperties(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

}
