/*
 * Plain data holder for one entry in a TeaserList's TeaserPages: an image id, a category string, a
 * position and two publication ids. All numbers are boxed Integers, so any of them can be null
 * when unset. No ordering or validation happens here.
 */
package com.ixtazo.twpublishing.ui.flanderstoday.data;

public class TeaserPage {

    /**
     * The Integer fields default to null, so a caller that unboxes a getter result to int throws
     * NullPointerException when that value was never set.
     */
    private Integer ArticleImageID;
    private String Category;
    private Integer Position;
    private Integer PublicationId;
    private Integer PublicationPageId;

    /**
     * 
     * @return
     *     The ArticleImageID
     */
    public Integer getArticleImageID() {
        return ArticleImageID;
    }

    /**
     * 
     * @param ArticleImageID
     *     The ArticleImageID
     */
    public void setArticleImageID(Integer ArticleImageID) {
        this.ArticleImageID = ArticleImageID;
    }

    /**
     * 
     * @return
     *     The Category
     */
    public String getCategory() {
        return Category;
    }

    /**
     * 
     * @param Category
     *     The Category
     */
    public void setCategory(String Category) {
        this.Category = Category;
    }

    /**
     * 
     * @return
     *     The Position
     */
    public Integer getPosition() {
        // Returns Position exactly as stored; nothing in this class sorts or checks entries by it.
        return Position;
    }

    /**
     * 
     * @param Position
     *     The Position
     */
    public void setPosition(Integer Position) {
        this.Position = Position;
    }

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

}
