package io.welveza.zen.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides an item to populate a menu
 */
public class ZenMenuItem {

    /**
     * Element title
     */
    public String title;
    /**
     * Element layout
     */
    public String layout;
    /**
     * Element event param
     */
    public String param;
    /**
     * Element children
     */
    public List children;

    /**
     * Creates a menu Item
     * @param title Title of the item
     * @param layout Layout of the item
     * @param param Parameter of the item
     * @param children Children of the item
     */
    public ZenMenuItem(String title, String layout, String param, List children) {
        this.title = title;
        this.layout = layout;
        this.param = param;
        // The list is stored as passed, so the caller and this item share it; addChild throws
        // NullPointerException if it is null.
        this.children = children;
    }

    /**
     * Creates a menu Item
     * @param title Title of the item
     * @param layout Layout of the item
     * @param param Parameter of the item
     */
    public ZenMenuItem(String title, String layout, String param) {
        // Each item made here gets its own empty child list, so addChild works on it at once.
        this(title,layout,param,new ArrayList());

    }

    /**
     * Adds an element to this menu item children list
     * @param zenMenuItem The element to be added
     */
    public boolean addChild(ZenMenuItem zenMenuItem){
        return this.children.add(zenMenuItem);

    }
}
