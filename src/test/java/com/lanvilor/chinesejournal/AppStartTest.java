/*
 * Starts MainActivity through TestApp under Robolectric, then checks its status text and that the
 * first menu item is enabled.
 */
package com.lanvilor.chinesejournal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /** The screen opens, the dictionary loads, and Open is enabled. */
    @Test
    public void startsReady() {
        MainActivity a = TestApp.start(null);
        assertEquals("Ready.", TestApp.status(a));
        // The item is found by position, so reordering the menu changes what this asserts.
        assertTrue(TestApp.menu(a).getItem(0).isEnabled());
    }
}
