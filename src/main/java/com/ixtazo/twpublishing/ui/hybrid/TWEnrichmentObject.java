package com.ixtazo.twpublishing.ui.hybrid;

import java.util.ArrayList;

/**
 * A hotspot on a replica page: the area of a page content item and the types of its extra
 * content. Sent to the page as JSON, so the field names are the keys the page reads.
 */
public class TWEnrichmentObject {

    private Integer startX;
    private Integer startY;
    private Integer width;
    private Integer height;
    private int publicationPageContentItemId;
    private int publicationPageContentId;
    private ArrayList<String> types;

    public void setStartX(Integer startX) {
        this.startX = startX;
    }

    public void setStartY(Integer startY) {
        this.startY = startY;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public int getPublicationPageContentItemId() {
        return publicationPageContentItemId;
    }

    public void setPublicationPageContentItemId(int publicationPageContentItemId) {
        this.publicationPageContentItemId = publicationPageContentItemId;
    }

    public void setPublicationPageContentId(int publicationPageContentId) {
        this.publicationPageContentId = publicationPageContentId;
    }

    public ArrayList<String> getTypes() {
        return types;
    }

    public void setTypes(ArrayList<String> types) {
        this.types = types;
    }
}
