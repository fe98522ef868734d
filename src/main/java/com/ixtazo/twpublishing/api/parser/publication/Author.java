/*
 * Carries one author entry as mutable fields with getter/setter pairs, plus a map of extra named
 * values; Content holds a list of these. Nothing is validated or derived: each setter stores its
 * argument as given and each getter returns the stored reference.
 */
package com.ixtazo.twpublishing.api.parser.publication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Author {

    private String Name;
    /**
     * Typed Object, so any value fits here and callers must check its runtime type before use.
     */
    private Object Signature;
    private String Introduction;
    /**
     * Boxed and null until set, so unboxing it to int before setAuthorPosition is called throws
     * NullPointerException.
     */
    private Integer AuthorPosition;
    private List<Object> Images = new ArrayList<>();
    private final Map<String, Object> additionalProperties = new HashMap<>();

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
     *     The Signature
     */
    public Object getSignature() {
        return Signature;
    }

    /**
     * 
     * @param Signature
     *     The Signature
     */
    public void setSignature(Object Signature) {
        this.Signature = Signature;
    }

    /**
     * 
     * @return
     *     The Introduction
     */
    public String getIntroduction() {
        return Introduction;
    }

    /**
     * 
     * @param Introduction
     *     The Introduction
     */
    public void setIntroduction(String Introduction) {
        this.Introduction = Introduction;
    }

    /**
     * 
     * @return
     *     The AuthorPosition
     */
    public Integer getAuthorPosition() {
        return AuthorPosition;
    }

    /**
     * 
     * @param AuthorPosition
     *     The AuthorPosition
     */
    public void setAuthorPosition(Integer AuthorPosition) {
        this.AuthorPosition = AuthorPosition;
    }

    /**
     * 
     * @return
     *     The Images
     */
    public List<Object> getImages() {
        return Images;
    }

    /**
     * 
     * @param Images
     *     The Images
     */
    public void setImages(List<Object> Images) {
        // Keeps the caller's list itself, not a copy, so later edits to that list show through
        // getImages; passing null makes getImages return null.
        this.Images = Images;
    }

    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    public void setAdditionalProperties(String name, Object value) {
        // A name already present has its value replaced.
        this.additionalProperties.put(name, value);
    }

}
