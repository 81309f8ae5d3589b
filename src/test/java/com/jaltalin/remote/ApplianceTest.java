package com.jaltalin.remote;

import static com.jaltalin.remote.Phone.*;
import static org.junit.Assert.*;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;

import com.synetro.common.Ring;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cooker.Heater;
import kitchen.a.Appliance;
import kitchen.a.Protocol;
import kitchen.a.Stack;

/** The rules of kitchen.a that the connection rests on: parsing, Stack's status, UUIDs, the ring. */
@RunWith(RobolectricTestRunner.class)
public class ApplianceTest {
    private final List<String> events = new ArrayList<>();
    private Heater heater;
    private Appliance appliance;

    private class Recorder implements Appliance.Listener, Stack.Listener {
        public void onClock(Appliance a, int clock) { events.add("clock"); }
        public void onConnected(Appliance a) { events.add("connected"); }
        public void onDisconnected(Appliance a) { events.add("disconnected"); }
        public void onError(Appliance a, int error) { events.add("error " + error); }
        public boolean onActive(Appliance a) { return true; }
        public void onInactive(Appliance a) { events.add("inactive"); }
        public void onInfo(Appliance a, int id) { events.add("info " + id); }
        public void onMode(Appliance a, int mode, int before) { events.add("mode " + mode); }
        public void onParam(Appliance a, int key) { events.add("param " + key); }
        public void onSent(Appliance a, int key) { events.add("sent " + key); }
        public void onTick(Appliance a) { }
        public void onConnected(BluetoothDevice device) { events.add("connected"); }
        public void onDiscovered(BluetoothGatt gatt) { events.add("discovered"); }
        public void onDisconnected(BluetoothDevice device) { events.add("disconnected"); }
        public void onError() { events.add("error"); }
        public void onReceived(BluetoothGattCharacteristic characteristic) { events.add("received"); }
        public void onScan(ScanResult result) { events.add("scan"); }
    }

    @Before
    public void setUp() throws Exception {
        bluetooth(true);
        heater = new Heater("C3:00:00:00:00:01", "电磁炉", "701", "90", true);
        appliance = new Appliance(app(), new Recorder());
    }

    private void connect() {
        appliance.connect();
        idle(3);
        assertEquals(8, appliance.getStatus());
        events.clear();
    }

    /** A notification as the heater's download characteristic would bring it. */
    private void feed(int... values) {
        byte[] bits = new byte[values.length];
        for (int i = 0; i < values.length; i++) bits[i] = (byte) values[i];
        BluetoothGattCharacteristic rx = appliance.gattCharacteristic(Protocol.UID_HEATER, Protocol.UID_DOWNLOAD);
        rx.setValue(bits);
        appliance.onCharacteristicChanged(null, rx);
        idle(0);
    }

    @Test
    public void theFirstClockMarksTheLinkConnectedOnce() {
        appliance.connect();
        idle(5);
        assertEquals(1, events.stream().filter("connected"::equals).count());
        assertTrue(events.stream().filter("clock"::equals).count() >= 3);
    }

    @Test
    public void aChangeIsReportedOnceAndAnOddTrailingByteIsIgnored() {
        connect();
        feed(50, 7, 51, 3, 52);
        feed(50, 7);
        assertEquals(List.of("param 50", "param 51"), events);
        assertEquals(0, appliance.getByte(52));
        assertEquals(7 + (3 << 8), appliance.getShort(50));
    }

    @Test
    public void modePrepIsAnsweredWithPlayAndNotStored() {
        connect();
        feed(45, Protocol.MODE_PREP);
        assertEquals(2, appliance.getMode());
        assertFalse(events.contains("mode " + Protocol.MODE_PREP));
        idle(0.2);
        assertArrayEquals(new byte[] {45, (byte) Protocol.MODE_PLAY}, heater.received.get(heater.received.size() - 1));
    }

    @Test
    public void aLobKeyTakesTheRestOfTheNotification() {
        connect();
        appliance.request(Protocol.LOB_ADC);
        feed(Protocol.LOB_ADC, 1, 50, 9, 45, 121);
        assertEquals(List.of("param " + Protocol.LOB_ADC), events);
        assertArrayEquals(new byte[] {50, 9, 45, 121}, appliance.getLobBits(Protocol.LOB_ADC));
        assertEquals(0, appliance.getByte(50));
        assertEquals(2, appliance.getMode());
    }

    @Test
    public void stackStatusFollowsScanConnectAndErrors() throws Exception {
        Stack stack = new Stack(app());
        Recorder recorder = new Recorder();
        stack.setListener(recorder);
        bluetooth(false);
        stack.startScan(new ArrayList<>());
        assertEquals(Stack.STATUS_OFF, stack.getStatus());
        bluetooth(true);
        stack = new Stack(app());
        stack.setListener(recorder);
        stack.startScan(new ArrayList<>());
        assertEquals(Stack.STATUS_SCANNING, stack.getStatus());
        idle(0.2);
        assertEquals(Stack.STATUS_ACTIVE, stack.getStatus());

        stack.stopScan();
        stack.connect();
        events.clear();
        idle(0.5);
        stack.onConnectionStateChange(null, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertEquals(List.of("connected"), events);
        assertEquals(Stack.STATUS_CONNECTED, stack.getStatus());

        BluetoothGatt gatt = heater.getDevice().connectGatt(app(), false, stack);
        stack.onConnectionStateChange(gatt, BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_CONNECTED);
        assertEquals(List.of("connected", "error"), events);
        assertEquals(Stack.STATUS_READY, stack.getStatus());
    }

    @Test
    public void shortIdsExpandOntoTheBluetoothBaseUuid() {
        assertEquals(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), Protocol.UID_CCCD);
        assertEquals(UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb"), Protocol.UID_HDWRE);
        assertEquals(Protocol.ID_SFWRE, Protocol.toShort(Protocol.UID_SFWRE));
        assertEquals(0, Protocol.toShort(Protocol.UID_HEATER));
    }

    @Test
    public void theRingHandsBackEntriesInOrderAndGrowsWhenFull() {
        Ring.Entry first = new Ring.Entry(), second = new Ring.Entry(), third = new Ring.Entry();
        Ring ring = new Ring(first);
        assertNull(ring.remove());
        assertSame(second, ring.add(second));
        assertSame(third, ring.add(third));
        assertSame(second, ring.remove());
        assertSame(third, ring.remove());
        assertNull(ring.remove());
        assertSame(first, ring.add(new Ring.Entry()));
    }
}
