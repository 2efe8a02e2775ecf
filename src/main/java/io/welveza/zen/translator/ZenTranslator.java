package io.welveza.zen.translator;

import io.welveza.zen.core.ZenResManager;

/**
 * Provides functions to translate dynamic strings to the current locale.
 */
public class ZenTranslator {
    /**
     * Translates dynamic strings to the current locale.
     * @param key The strings to be translated
     * @return The translated string
     */
    public static String T(String key) {
        // Lookup is delegated entirely to ZenResManager; this class adds no fallback of its own.
        return ZenResManager.getString(key);
    }
}
