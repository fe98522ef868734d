/*
 * Groups the enrichments of one publication page, identified by pubPageId. The getter and setter
 * hand over the same list reference without copying it.
 */
package com.ixtazo.twpublishing.ui.hybrid;

import java.util.ArrayList;

public class TWEnrichmentObjects {

    private int pubPageId;

    private ArrayList<TWEnrichmentObject> enrichments;

    public ArrayList<TWEnrichmentObject> getEnrichments() {
        return enrichments;
    }

    public void setEnrichments(ArrayList<TWEnrichmentObject> enrichments) {
        this.enrichments = enrichments;
    }

    public int getPubPageId() {
        return pubPageId;
    }

    public void setPubPageId(int pubPageId) {
        this.pubPageId = pubPageId;
    }
}
