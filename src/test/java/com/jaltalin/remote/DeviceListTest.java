/*
 * Checks DeviceList, the saved list of known devices. Each test builds a fresh two-item list with
 * two() and then asserts one of four things: the text form, the rule of one entry per address, the
 * availability marks or the choice of the current item.
 */
package com.jaltalin.remote;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
    /**
     * From the text form asserted below, an Item's arguments are address, name, current and
     * available. Item one is therefore available and not current, and item two is current and not
     * available.
     */
    private static DeviceList two() {
        DeviceList list = new DeviceList();
        list.add(new DeviceList.Item("C3:00:00:00:00:01", "一号", false, true));
        list.add(new DeviceList.Item("C3:00:00:00:00:02", "二号", true, false));
        return list;
    }

    @Test
    public void theTextFormReadsBackWithItsCurrentItem() {
        DeviceList list = two();
        // Each line holds the address, a current mark, an available mark and the name, with +
        // meaning true.
        assertEquals("C3:00:00:00:00:01,-,+,一号\nC3:00:00:00:00:02,+,-,二号\n", list.toString());
        // The parser must skip the unparsable line and keep two items. It keeps the current mark,
        // but the last assertion shows every entry coming back with its available mark as "-".
        DeviceList read = new DeviceList(list.toString() + "broken line\n");
        assertEquals(2, read.size());
        assertEquals("二号", read.getCurrent().name);
        assertFalse(read.get(0).available);
        assertEquals("C3:00:00:00:00:01,-,-,一号\nC3:00:00:00:00:02,+,-,二号\n", read.toString());
    }

    @Test
    public void anAddressIsListedOnceAndRemovedFromBothIndexes() {
        DeviceList list = two();
        // Adding an address that is already listed returns false and replaces the entry in place:
        // the size stays 2 and index 0 takes the new name.
        assertFalse(list.add(new DeviceList.Item("C3:00:00:00:00:01", "改名", true, true)));
        assertEquals(2, list.size());
        assertEquals("改名", list.get(0).name);
        // remove(int) returns the removed item. Adding the address again then succeeds, so the
        // address has also left the address lookup.
        assertEquals("改名", list.remove(0).name);
        assertEquals(1, list.size());
        assertTrue(list.add(new DeviceList.Item("C3:00:00:00:00:01", "一号", false, false)));
        assertEquals(2, list.size());

        // Removing by item frees the address too, and clear() empties the lookup as well, so each
        // later add returns true.
        assertTrue(list.remove(list.get(1)));
        assertTrue(list.add(new DeviceList.Item("C3:00:00:00:00:01", "一号", false, false)));
        list.clear();
        assertTrue(list.add(new DeviceList.Item("C3:00:00:00:00:02", "二号", false, false)));
        assertEquals(1, list.size());
    }

    @Test
    public void marksOfAvailabilityKeepTheCurrentDevice() {
        DeviceList list = two();
        list.setCurrent("C3:00:00:00:00:02");
        // The passed item has both flags false, yet the listed entry becomes available and keeps
        // its current mark, so only the address is taken from the argument.
        list.setAvailable(new DeviceList.Item("C3:00:00:00:00:02", "二号", false, false));
        assertTrue(list.get(1).available);
        assertTrue(list.getCurrent().current);
        // Only the matching entry loses its available mark, which brings back exactly the text
        // that two() produced.
        list.setUnavailable(new DeviceList.Item("C3:00:00:00:00:02", "二号", false, true));
        assertEquals("C3:00:00:00:00:01,-,+,一号\nC3:00:00:00:00:02,+,-,二号\n", list.toString());
    }

    @Test
    public void setCurrentMarksOneItemOrNone() {
        DeviceList list = two();
        list.setCurrent("C3:00:00:00:00:01");
        assertTrue(list.get(0).current);
        assertFalse(list.get(1).current);
        // An unknown address clears the current item instead of leaving the old one.
        list.setCurrent("C3:00:00:00:00:09");
        assertNull(list.getCurrent());
        list.setCurrent(1);
        assertEquals("二号", list.getCurrent().name);
        // An index out of range also clears the current item and the flag of the item that held
        // it.
        list.setCurrent(5);
        assertNull(list.getCurrent());
        assertFalse(list.get(1).current);
    }
}
