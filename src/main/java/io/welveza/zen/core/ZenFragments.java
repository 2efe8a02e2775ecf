package io.welveza.zen.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads the app's named screens into the main activity's fragment_container.
 */
public class ZenFragments {
    private final Map<String, Class<? extends ZenFragment>> classes = new HashMap<String, Class<? extends ZenFragment>>();
    private final Map<String, Integer> layouts = new HashMap<String, Integer>();
    private String current;
    private ZenFragment currentInstance;

    /**
     * Registers a screen
     * @param name The screen name
     * @param klass The fragment class showing it
     * @param layoutId The layout it inflates
     */
    public void register(String name, Class<? extends ZenFragment> klass, int layoutId) {
        classes.put(name, klass);
        layouts.put(name, layoutId);
    }

    /**
     * Replaces the screen in fragment_container with a new instance of the named one
     * @param name The screen name
     */
    public void load(String name) {
        ZenFragment fragment;
        try {
            fragment = classes.get(name).newInstance();
        } catch (Exception e) {
            ZenApplication.log.e(e);
            return;
        }
        fragment.setVariables(name, layouts.get(name));
        // Screens loaded here get their getElements and buildElements run once the view exists.
        fragment.getArguments().putBoolean(ZenFragment.BUILD_KEY, true);
        current = name;
        currentInstance = fragment;
        ZenApplication.getAppActivity().getSupportFragmentManager().beginTransaction()
                .replace(ZenResManager.getResourceId("fragment_container"), fragment)
                .commitAllowingStateLoss();
    }

    public String getCurrent() {
        return current;
    }

    public ZenFragment getCurrentInstance() {
        return currentInstance;
    }
}
