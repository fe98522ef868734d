/*
 * Maps the six live news categories both ways between their upper-case display names and short
 * identifiers. The list is built lazily on the first lookup and kept in a static field. Each
 * lookup is a linear, case-insensitive scan that returns null when nothing matches.
 */
package com.ixtazo.twpublishing.ui.flanderstoday;

import java.util.ArrayList;

public class FTTileCategoryMapper {

    private static ArrayList<FTTileCategoryMapping> categoryMappings;

    private static void initialize() {
        // The list is built once; later calls find it non-null and return.
        if(categoryMappings==null) {

            FTTileCategoryMapping mapping1 = new FTTileCategoryMapping("POLITICS","politics");
            FTTileCategoryMapping mapping2 = new FTTileCategoryMapping("BUSINESS", "business");
            FTTileCategoryMapping mapping3 = new FTTileCategoryMapping("CURRENT AFFAIRS","curAffairs");
            FTTileCategoryMapping mapping4 = new FTTileCategoryMapping("ART & LIVING", "artLiving");
            FTTileCategoryMapping mapping5 = new FTTileCategoryMapping("INNOVATION", "innovation");
            FTTileCategoryMapping mapping6 = new FTTileCategoryMapping("EDUCATION","education");

            categoryMappings = new ArrayList<FTTileCategoryMapping>();
            categoryMappings.add(mapping1);
            categoryMappings.add(mapping2);
            categoryMappings.add(mapping3);
            categoryMappings.add(mapping4);
            categoryMappings.add(mapping5);
            categoryMappings.add(mapping6);

        }
    }

    public static String getDisplayNameForIdentifier(String identifier) {
        initialize();

        for(FTTileCategoryMapping mapping : categoryMappings) {
            // The identifier must not be null, since toLowerCase is called on it; "CURAFFAIRS"
            // returns "CURRENT AFFAIRS".
            if(mapping.getIdentifier().equalsIgnoreCase(identifier.toLowerCase())) {
                return mapping.getDisplayName();
            }
        }

        return null;
    }

    public static String getIdentiferForDisplayName(String displayName) {
        initialize();

        for(FTTileCategoryMapping mapping : categoryMappings) {
            // "Art & Living" returns "artLiving"; an unknown name such as "SPORT" returns null.
            if(mapping.getDisplayName().equalsIgnoreCase(displayName.toLowerCase())) {
                return mapping.getIdentifier();
            }
        }

        return null;
    }

}
