/*
 * Robolectric tests of finding and connecting a heater as Main starts: which screen is chosen,
 * what joins the device list, bonding, refusing firmware 80 to 88, switching the selected device,
 * and reconnecting after the heater loses power. Each test builds a Heater, then uses
 * Phone.connected or launches Main and idles, and checks both the heater's side and Main's
 * adapter.
 */
package com.jaltalin.remote;

import static com.jaltalin.remote.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cooker.Heater;
import kitchen.a.Protocol;

/** Job 3: find and connect a heater, through Main as it starts. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    @Before
    public void setUp() {
        bluetooth(true);
    }

    @Test
    public void aClassicHeaterConnectsJoinsTheListAndGoesRemote() {
        // Hardware "600" stays on MainFragment, records in prefs that the last heater was not a
        // C300, and lists it as the current and only device.
        Heater heater = new Heater("C3:00:00:00:00:02", "炉子", "600", "90", true);
        Main main = connected(heater, false);
        assertTrue(screen(main) instanceof MainFragment);
        assertFalse(prefs().getBoolean("HARDWARE_LAST_USED_ISC300", true));
        assertEquals("炉子", text(main, R.id.timer_name));
        assertEquals("C3:00:00:00:00:02", main.getAdapter().getCurrent().addr);
        assertEquals(1, main.getAdapter().getCount());
        // Connecting writes FLAGS_LOUD into the heater's flags.
        assertEquals(Protocol.FLAGS_LOUD, heater.get(Protocol.RSP_FLAGS_LO));
    }

    @Test
    public void aC300HeaterPicksTheC300Screen() {
        returning(false);
        // Hardware "702" first shows MainFragment and switches to C300MainFragment once the link
        // is up, three idle seconds later.
        Heater heater = new Heater("C3:00:00:00:00:01", "电磁炉", "702", "75", true);
        Main main = launch().get();
        assertTrue(screen(main) instanceof MainFragment);
        idle(3);
        assertTrue(heater.isConnected());
        assertTrue(screen(main) instanceof C300MainFragment);
        assertTrue(prefs().getBoolean("HARDWARE_LAST_USED_ISC300", false));
        assertEquals("电磁炉", main.getAdapter().getCurrent().name);
    }

    @Test
    public void aHeaterInPairingModeIsBonded() {
        returning(true);
        // A last argument of false gives a heater that starts unbonded; connecting to it bonds it
        // with the adapter.
        Heater heater = new Heater("C3:00:00:00:00:03", "新炉", "701", "90", false);
        assertEquals(BluetoothDevice.BOND_NONE, heater.getDevice().getBondState());
        launch();
        idle(3);
        assertTrue(heater.isConnected());
        assertEquals(BluetoothDevice.BOND_BONDED, heater.getDevice().getBondState());
        assertTrue(BluetoothAdapter.getDefaultAdapter().getBondedDevices().contains(heater.getDevice()));
    }

    @Test
    public void anUnbondedHeaterOutOfPairingModeNeverJoinsTheList() {
        Heater first = new Heater("C3:00:00:00:00:01", "电磁炉", "701", "90", true);
        Main main = connected(first, true);
        Heater stranger = new Heater("C3:00:00:00:00:04", "别人的", "701", "90", true);
        // Unlike the pairing-mode heater, this one is built like a bonded heater and then marked
        // unbonded.
        shadowOf(stranger.getDevice()).setBondState(BluetoothDevice.BOND_NONE); // idle, bonded to another phone
        // Powering the first heater off leaves the stranger as the only one in range; ten seconds
        // later it is still not connected, and the list holds only the first heater.
        first.setPower(false);
        idle(10);
        assertFalse(stranger.isConnected());
        assertNull(main.getAdapter().getCurrent());
        assertEquals(1, main.getAdapter().getCount());
    }

    @Test
    public void firmware80To88IsRefused() {
        returning(true);
        Heater heater = new Heater("C3:00:00:00:00:06", "旧炉", "701", "85", true);
        Main main = launch().get();
        idle(10);
        // Software "85" is rejected: the device never enters the list and its flags stay 0.
        assertEquals(0, main.getAdapter().getCount());
        assertEquals(0, heater.get(Protocol.RSP_FLAGS_LO));
    }

    @Test
    public void aSelectedDeviceIsTheOnlyOneConnected() {
        Heater first = new Heater("C3:00:00:00:00:01", "一号", "701", "90", true);
        Main main = connected(first, true);
        Heater second = new Heater("C3:00:00:00:00:02", "二号", "701", "90", true);

        // Selecting the second address drops the first link, and both devices stay in the list.
        main.onDeviceSelected("C3:00:00:00:00:02");
        idle(5);
        assertFalse(first.isConnected());
        assertTrue(second.isConnected());
        assertEquals("二号", main.getAdapter().getCurrent().name);
        assertEquals(2, main.getAdapter().getCount());
    }

    @Test
    public void aDroppedLinkReconnects() {
        Heater heater = new Heater("C3:00:00:00:00:01", "电磁炉", "701", "90", true);
        Main main = connected(heater, true);
        // Losing power clears the current device and marks its list entry unavailable; restoring
        // power reconnects with no further call.
        heater.setPower(false);
        idle(3);
        assertNull(main.getAdapter().getCurrent());
        assertFalse(main.getAdapter().getItem(0).available);
        heater.setPower(true);
        idle(3);
        assertTrue(heater.isConnected());
        assertEquals("电磁炉", main.getAdapter().getCurrent().name);
    }
}
