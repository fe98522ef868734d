package com.ixtazo.twpublishing.ui.flanderstoday;

/**
 * A category's display name, as used in the menu, with its identifier.
 */
public class FTTileCategoryMapping {

    private final String displayName;
    private final String identifier;

    public FTTileCategoryMapping(String displayName, String identifier) {
        this.displayName = displayName;
        this.identifier = identifier;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getIdentifier() {
        return identifier;
    }
}
