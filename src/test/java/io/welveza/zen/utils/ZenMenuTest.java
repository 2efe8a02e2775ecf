/*
 * Checks that ZenMenu's addEl adds top-level items and addCh attaches children to the element
 * added last. Trailing arguments that are left out come back as empty strings, and a child added
 * before any element throws IndexOutOfBoundsException.
 */
package io.welveza.zen.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class ZenMenuTest {

    @Test
    public void childrenGoUnderTheLastElement() {
        ZenMenu menu = new ZenMenu();
        // Map, given one argument, has an empty layout; Radar, given two, has an empty param. So
        // the third argument is the param.
        menu.addEl("Forecasts", "previsioni", "today");
        menu.addCh("Map");
        menu.addEl("Radar", "radar");
        menu.addCh("Loop", "radar_loop");
        menu.addCh("Last", "radar_last", "9");

        assertEquals(2, menu.size());
        ZenMenuItem forecasts = (ZenMenuItem) menu.get(0);
        assertEquals("today", forecasts.param);
        assertEquals(1, forecasts.children.size());
        assertEquals("", ((ZenMenuItem) forecasts.children.get(0)).layout);
        ZenMenuItem radar = (ZenMenuItem) menu.get(1);
        assertEquals("", radar.param);
        assertEquals(2, radar.children.size());
        assertEquals("9", ((ZenMenuItem) radar.children.get(1)).param);
    }

    @Test
    public void aChildNeedsAnElement() {
        assertThrows(IndexOutOfBoundsException.class, () -> new ZenMenu().addCh("orphan"));
    }
}
