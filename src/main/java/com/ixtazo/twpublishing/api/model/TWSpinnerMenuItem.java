/*
 * Immutable holder for one menu name, set once in the constructor and read through its getter.
 */
package com.ixtazo.twpublishing.api.model;

/**
 * An entry of the header's overflow category spinner.
 */
public class TWSpinnerMenuItem {

    private final String menuName;

    public TWSpinnerMenuItem(String menuName) {
        this.menuName = menuName;
    }

    public String getMenuName() {
        return menuName;
    }
}
