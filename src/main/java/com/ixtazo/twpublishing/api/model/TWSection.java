/*
 * Immutable dropdown entry: the constructor fixes the name and both flags. TWSectionAdapter reads
 * isDownloaded to decide whether to append the download label.
 */
package com.ixtazo.twpublishing.api.model;

/**
 * An entry of the phone's section dropdown: a category of the main publication or a supplement.
 */
public class TWSection {

    private final String name;
    private final boolean downloaded;
    private final boolean supplement;

    public TWSection(String name, boolean downloaded, boolean supplement) {
        this.name = name;
        this.downloaded = downloaded;
        this.supplement = supplement;
    }

    public String getName() {
        return name;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public boolean isSupplement() {
        return supplement;
    }
}
