package io.welveza.zen.utils;

import io.welveza.zen.core.ZenApplication;

/**
 * Provides facts about the device screen.
 */
public class Screen {
    /**
     * @return true when the smallest screen side is at least 600dp
     */
    public static boolean isTablet() {
        return ZenApplication.resources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
