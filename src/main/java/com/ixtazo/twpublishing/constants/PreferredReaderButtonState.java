/*
 * Two reader choices. Renaming a constant changes the name string that toString and valueOf pass
 * around.
 */
package com.ixtazo.twpublishing.constants;

/**
 * The reader preference shown to the HTML reader; passed around by name (toString/valueOf).
 */
public enum PreferredReaderButtonState {
    REPLICA,
    NEXTGEN
}
