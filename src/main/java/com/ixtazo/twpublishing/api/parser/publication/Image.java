package com.ixtazo.twpublishing.api.parser.publication;

import java.util.HashMap;
import java.util.Map;

/**
 * Holder for one image entry. Setters store values as given with no checks.
 */
public class Image {

    private Integer Id;
    /**
     * Caption is typed Object, so any value, including a non-string, can be stored.
     */
    private Object Caption;
    private String FileName;
    /**
     * Width and Height are independent boxed values. Either may be null, and nothing here requires
     * them to be positive or derives one from the other.
     */
    private Integer Width;
    private Integer Height;
    private Integer ImagePosition;
    private final Map<String, Object> additionalProperties = new HashMap<String, Object>();

    /**
     * 
     * @return
     *     The Id
     */
    public Integer getId() {
        return Id;
    }

    /**
     * 
     * @param Id
     *     The Id
     */
    public void setId(Integer Id) {
        this.Id = Id;
    }

    /**
     * 
     * @return
     *     The Caption
     */
    public Object getCaption() {
        return Caption;
    }

    /**
     * 
     * @param Caption
     *     The Caption
     */
    public void setCaption(Object Caption) {
        this.Caption = Caption;
    }

    /**
     * 
     * @return
     *     The FileName
     */
    public String getFileName() {
        return FileName;
    }

    /**
     * 
     * @param FileName
     *     The FileName
     */
    public void setFileName(String FileName) {
        this.FileName = FileName;
    }

    /**
     * 
     * @return
     *     The Width
     */
    public Integer getWidth() {
        return Width;
    }

    /**
     * 
     * @param Width
     *     The Width
     */
    public void setWidth(Integer Width) {
        this.Width = Width;
    }

    /**
     * 
     * @return
     *     The Height
     */
    public Integer getHeight() {
        return Height;
    }

    /**
     * 
     * @param Height
     *     The Height
     */
    public void setHeight(Integer Height) {
        this.Height = Height;
    }

    /**
     * 
     * @return
     *     The ImagePosition
     */
    public Integer getImagePosition() {
        return ImagePosition;
    }

    /**
     * 
     * @param ImagePosition
     *     The ImagePosition
     */
    public void setImagePosition(Integer ImagePosition) {
        this.ImagePosition = ImagePosition;
    }

    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    public void setAdditionalProperties(String name, Object value) {
        // One entry per call. Putting a name that already exists replaces its value.
        this.additionalProperties.put(name, value);
    }

}
