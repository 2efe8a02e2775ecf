package io.welveza.zen.core;

import android.graphics.drawable.Drawable;

/**
 * Finds the app's resources by name.
 */
public class ZenResManager {

    /**
     * @param name The resource name
     * @param type The resource type, e.g. "string" or "drawable"
     * @return The resource id, 0 when there is none
     */
    public static int getIdentifier(String name, String type) {
        return ZenApplication.resources().getIdentifier(name, type, ZenApplication.context().getPackageName());
    }

    /**
     * @return The string in the current language, or the name itself when there is no such string
     */
    public static String getString(String name) {
        int id = getIdentifier(name, "string");
        return id == 0 ? name : ZenApplication.resources().getString(id);
    }

    /**
     * @return The drawable, null when there is none
     */
    public static Drawable getDrawable(String name) {
        int id = getDrawableId(name);
        return id == 0 ? null : ZenApplication.resources().getDrawable(id);
    }

    public static int getDrawableId(String name) {
        return getIdentifier(name, "drawable");
    }

    /**
     * @return The id of the view of that name
     */
    public static int getResourceId(String name) {
        return getIdentifier(name, "id");
    }

    public static int getLayoutId(String name) {
        return getIdentifier(name, "layout");
    }
}
