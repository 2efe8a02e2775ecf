package io.welveza.zen.utils;

import java.util.ArrayList;

/**
 * Provides a menu (used to store stuff we want in menus)
 */
public class ZenMenu extends ArrayList {

    /**
     * Add an element to the menu
     * @param title Element title
     * @param layout Element layout
     * @param param Element event param
     */
    public boolean addEl(String title, String layout, String param) {
        // Returns the result of ArrayList.add, which is always true.
        return super.add(new ZenMenuItem(title, layout, param));
    }

    /**
     * Add an element to the menu
     * @param title Element title
     * @param layout Element layout
     */
    public boolean addEl(String title, String layout) {
        // A missing layout or param becomes an empty string, never null.
        return this.addEl(title, layout, "");
    }

    /**
     * Add an element to the menu
     * @param title Element title
     */
    public boolean addEl(String title) {
        return this.addEl(title,"","");
    }


    /**
     * Add a child to the menu
     * @param title Element title
     * @param layout Element layout
     * @param param Element event param
     */
    public boolean addCh(String title, String layout, String param) {
        // Children always attach to the most recently added element. On an empty menu size()-1 is
        // -1, so get throws IndexOutOfBoundsException.
        return ((ZenMenuItem) super.get(super.size()-1)).addChild(new ZenMenuItem(title, layout, param));
    }

    /**
     * Add a child to the menu
     * @param title Element title
     * @param layout Element layout
     */
    public boolean addCh(String title, String layout) {
        return this.addCh(title,layout, "");
    }

    /**
     * Add a child to the menu
     * @param title Element title
     */
    public boolean addCh(String title) {
        return this.addCh(title,"","");
    }


}
