/*
 * Robolectric tests that drive kitchen.a's Appliance and Stack against a Heater on the shadowed
 * Bluetooth adapter, and that check Protocol's UUID helpers and the Ring from com.synetro.common.
 * A Recorder, registered as the listener, turns callbacks into strings in events and counts clocks
 * and ticks, so each test checks what was reported and in what order. Incoming data is pushed
 * straight into Appliance.onCharacteristicChanged, and outgoing data is read back from
 * heater.received. Tests that need a live link call connect() first.
 */
package com.jaltalin.remote;

import static com.jaltalin.remote.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.synetro.common.Ring;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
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
    /**
     * Each Recorder callback appends a short string here; tests compare the whole list, so order
     * and duplicates count.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Counters for onClock and onTick, which fire too often to record as strings.
     */
    private int clocks, ticks;
    private Heater heater;
    private Appliance appliance;

    /**
     * Serves as both Appliance.Listener and Stack.Listener; both onConnected methods and both
     * onDisconnected methods write the same string, so a test cannot tell which layer reported the
     * link.
     */
    private class Recorder implements Appliance.Listener, Stack.Listener {
        public void onClock(Appliance a, int clock) { clocks++; }
        public void onConnected(Appliance a) { events.add("connected"); }
        public void onDisconnected(Appliance a) { events.add("disconnected"); }
        public void onError(Appliance a, int error) { events.add("error " + error); }
        /**
         * Always answers true; nothing is recorded for it.
         */
        public boolean onActive(Appliance a) { return true; }
        public void onInactive(Appliance a) { events.add("inactive"); }
        public void onInfo(Appliance a, int id) { events.add("info " + id); }
        public void onMode(Appliance a, int mode, int before) { events.add("mode " + mode); }
        public void onParam(Appliance a, int key) { events.add("param " + key); }
        public void onSent(Appliance a, int key) { events.add("sent " + key); }
        public void onTick(Appliance a) { ticks++; }
        public void onConnected(BluetoothDevice device) { events.add("connected"); }
        public void onDiscovered(BluetoothGatt gatt) { events.add("discovered"); }
        public void onDisconnected(BluetoothDevice device) { events.add("disconnected"); }
        public void onError() { events.add("error"); }
        public void onReceived(BluetoothGattCharacteristic characteristic) { events.add("received"); }
        public void onScan(ScanResult result) { events.add("scan"); }
    }

    @Before
    public void setUp() throws Exception {
        // Bluetooth is turned on before the Heater and Appliance are built;
        // stackStatusFollowsScanConnectAndErrors shows that a Stack started with it off stays at
        // STATUS_OFF.
        bluetooth(true);
        // The fourth argument is the software version, as C300Test's connect() passes it; the last
        // is true here, while ConnectTest passes false for a heater that starts unbonded.
        heater = new Heater("C3:00:00:00:00:01", "电磁炉", "701", "90", true);
        appliance = new Appliance(app(), new Recorder());
    }

    /**
     * Connects and waits until getStatus() reads 8, then clears events so that a test sees only
     * what it triggers; clocks and ticks are not reset.
     */
    private void connect() {
        appliance.connect();
        idle(3);
        assertEquals(8, appliance.getStatus());
        events.clear();
    }

    /** A notification as the heater's download characteristic would bring it. */
    private void feed(int... values) {
        // Each int is narrowed to a byte, so values above 127 wrap (200 becomes -56); taking ints
        // lets tests write bytes without casts.
        byte[] bits = new byte[values.length];
        for (int i = 0; i < values.length; i++) bits[i] = (byte) values[i];
        BluetoothGattCharacteristic rx = appliance.gattCharacteristic(Protocol.UID_HEATER, Protocol.UID_DOWNLOAD);
        rx.setValue(bits);
        // The notification is delivered directly with a null gatt, and the idle(0) after it lets
        // the parsing that the call leads to run.
        appliance.onCharacteristicChanged(null, rx);
        idle(0);
    }

    @Test
    public void theFirstClockMarksTheLinkConnectedOnce() {
        // Five idle seconds bring at least three clocks but only one "connected": the first clock
        // marks the link up, and later clocks don't repeat it.
        appliance.connect();
        idle(5);
        assertEquals(1, events.stream().filter("connected"::equals).count());
        assertTrue(clocks >= 3);
    }

    @Test
    public void turningNotificationsOffStopsTheReports() {
        connect();
        // Turning off notifications on the download characteristic stops the clock reports that
        // arrive through it.
        appliance.setNotification(Protocol.UID_HEATER, Protocol.UID_DOWNLOAD, false);
        int before = clocks;
        idle(2);
        assertEquals(before, clocks);
    }

    @Test
    public void twoNotificationsBeforeTheParserRunsAreBothParsed() {
        connect();
        BluetoothGattCharacteristic rx = appliance.gattCharacteristic(Protocol.UID_HEATER, Protocol.UID_DOWNLOAD);
        // The same characteristic object is rewritten before the parser runs, yet both pairs are
        // reported, so each notification's bytes must be taken at the time of the call.
        rx.setValue(new byte[] {50, 7});
        appliance.onCharacteristicChanged(null, rx);
        rx.setValue(new byte[] {51, 3});
        appliance.onCharacteristicChanged(null, rx);
        idle(0);
        assertEquals(List.of("param 50", "param 51"), events);
    }

    @Test
    public void aChangeIsReportedOnceAndAnOddTrailingByteIsIgnored() {
        connect();
        // Bytes are read as key-value pairs: (50,7) and (51,3) are stored, and the lone 52 has no
        // value, so it is dropped and byte 52 stays 0.
        feed(50, 7, 51, 3, 52);
        // Repeating a pair with an unchanged value raises no second "param 50".
        feed(50, 7);
        assertEquals(List.of("param 50", "param 51"), events);
        assertEquals(0, appliance.getByte(52));
        // getShort reads key 50 as the low byte and key 51 as the high byte: 7 + 3×256 = 775.
        assertEquals(7 + (3 << 8), appliance.getShort(50));
    }

    @Test
    public void modePrepIsAnsweredWithPlayAndNotStored() {
        connect();
        // Key 45 carries the mode; a MODE_PREP report leaves getMode() at 2 and fires no mode
        // event.
        feed(45, Protocol.MODE_PREP);
        assertEquals(2, appliance.getMode());
        assertFalse(events.contains("mode " + Protocol.MODE_PREP));
        // Within 0.2 s the Appliance writes back the pair (45, MODE_PLAY), which is the last thing
        // the heater received.
        idle(0.2);
        assertArrayEquals(new byte[] {45, (byte) Protocol.MODE_PLAY}, heater.received.get(heater.received.size() - 1));
    }

    @Test
    public void aLobKeyTakesTheRestOfTheNotification() {
        connect();
        // After request(), a notification opening with this key reads as key, piece number 1, and
        // then payload.
        appliance.request(Protocol.LOB_ADC);
        // After the header, the bytes 50, 9, 45 and 121 are payload and not pairs, so byte 50 and
        // the mode stay unchanged; with only four payload bytes the piece is short and completes
        // the LOB at once.
        feed(Protocol.LOB_ADC, 1, 50, 9, 45, 121);
        assertEquals(List.of("param " + Protocol.LOB_ADC), events);
        assertArrayEquals(new byte[] {50, 9, 45, 121}, appliance.getLobBits(Protocol.LOB_ADC));
        assertEquals(0, appliance.getByte(50));
        assertEquals(2, appliance.getMode());
    }

    /**
     * Returns the heater writes made while sending runs plus one idle second, as a subList view of
     * heater.received.
     */
    private List<byte[]> writesAfter(Runnable sending) {
        int before = heater.received.size();
        sending.run();
        idle(1);
        return heater.received.subList(before, heater.received.size());
    }

    @Test
    public void pairsArePackedTenToAPiece() {
        connect();
        List<byte[]> writes = writesAfter(() -> {
            // Twelve pairs, keys 60 to 71, each with its own key as the value.
            for (int key = 60; key < 72; key++) appliance.send(key, (byte) key);
        });
        // Ten pairs fill a 20-byte write, so twelve pairs become one 20-byte write and one 4-byte
        // write that holds 70 and 71.
        assertEquals(2, writes.size());
        assertEquals(20, writes.get(0).length);
        assertArrayEquals(new byte[] {70, 70, 71, 71}, writes.get(1));
        assertEquals(71, heater.get(71));
    }

    @Test
    public void aLobIsSplitIntoNumberedPiecesAndAcknowledged() {
        connect();
        // Twenty bytes: a piece holds a 2-byte header (key, piece number) and 18 data bytes, so
        // this program needs two pieces.
        byte[] program = new byte[20];
        program[19] = 5;
        List<byte[]> writes = writesAfter(() -> appliance.send(Protocol.LOB_PROGRAM, program));
        assertEquals(2, writes.size());
        assertEquals(20, writes.get(0).length);
        assertEquals(1, writes.get(0)[1]);
        // Piece 2 carries data bytes 18 and 19, the 0 and the 5; being shorter than 18 bytes it
        // ends the LOB, and "sent" is reported once the heater has taken the whole program.
        assertArrayEquals(new byte[] {Protocol.LOB_PROGRAM, 2, 0, 5}, writes.get(1));
        assertEquals(List.of("sent " + Protocol.LOB_PROGRAM), events);
        assertArrayEquals(program, heater.getProgram());
    }

    @Test
    public void aLobOfWholePiecesEndsWithAnEndPiece() {
        connect();
        // 36 bytes is exactly two full pieces of 18, so no piece is short, and a third,
        // header-only write {key, 3} marks the end.
        List<byte[]> writes = writesAfter(() -> appliance.send(Protocol.LOB_PROGRAM, new byte[36]));
        assertEquals(3, writes.size());
        assertArrayEquals(new byte[] {Protocol.LOB_PROGRAM, 3}, writes.get(2));
        assertEquals(List.of("sent " + Protocol.LOB_PROGRAM), events);
        assertEquals(36, heater.getProgram().length);
    }

    @Test
    public void anUnansweredLobIsSentFourTimesThenTimesOut() throws InterruptedException {
        connect();
        // Three bytes fit in one short piece, so each attempt shows up as one write starting with
        // LOB_LEVEL.
        appliance.send(Protocol.LOB_LEVEL, new byte[] {1, 2, 3});
        // Five rounds of a short idle and a 420 ms sleep; by the end the piece has gone out four
        // times, and the timeout has been reported exactly once and is held by getError().
        for (int i = 0; i < 5; i++) {
            idle(0.2);
            Thread.sleep(420); // Appliance times the acknowledgement by the wall clock
        }
        idle(0.2);
        assertEquals(4, heater.received.stream().filter(bits -> bits[0] == Protocol.LOB_LEVEL).count());
        assertEquals(List.of("error " + Appliance.ERROR_TIMEOUT), events);
        assertEquals(Appliance.ERROR_TIMEOUT, appliance.getError());
    }

    @Test
    public void aReceivedLobTakesPiecesInOrderUntilAShortOne() {
        connect();
        appliance.request(Protocol.LOB_ADC);
        // A full piece 1: the header and 18 data bytes, the last of them 9, which lands at index
        // 17 of the result.
        int[] whole = new int[20];
        whole[0] = Protocol.LOB_ADC;
        whole[1] = 1;
        whole[19] = 9;
        // Piece 2 arrives before piece 1, so it does not complete the LOB even though it is short.
        feed(Protocol.LOB_ADC, 2, 7, 7);
        feed(whole);
        // A full piece leaves the LOB open, so nothing is reported yet.
        assertEquals(List.of(), events);
        // Piece 3 skips piece 2 and likewise ends nothing.
        feed(Protocol.LOB_ADC, 3, 6);
        // The expected piece 2, short with two bytes, completes the LOB: 18 + 2 = 20 bytes, with
        // its 8s at indexes 18 and 19.
        feed(Protocol.LOB_ADC, 2, 8, 8);
        assertEquals(List.of("param " + Protocol.LOB_ADC), events);
        byte[] bits = appliance.getLobBits(Protocol.LOB_ADC);
        assertEquals(20, bits.length);
        assertEquals(9, bits[17]);
        assertEquals(8, bits[19]);
    }

    @Test
    public void aReceivedLobStopsAtItsBufferOf1024Bytes() {
        connect();
        appliance.request(Protocol.LOB_ADC);
        int[] piece = new int[20];
        piece[0] = Protocol.LOB_ADC;
        // Fifty-seven full pieces of zeros, numbered 1 to 57.
        for (int count = 1; count <= 57; count++) {
            piece[1] = count;
            feed(piece);
        }
        assertEquals(List.of(), events);
        // Only 56 pieces are kept, 1008 bytes: a 57th full piece would make 1026, past the
        // 1024-byte buffer, so it is dropped and the LOB stays open.
        assertEquals(56 * 18, appliance.getLobBits(Protocol.LOB_ADC).length);
        // Piece 57 is sent again, cut to 18 values; its 16 data bytes fill the buffer to exactly
        // 1024, and being short it completes the LOB.
        feed(java.util.Arrays.copyOf(piece, 18));
        assertEquals(List.of("param " + Protocol.LOB_ADC), events);
        assertEquals(1024, appliance.getLobBits(Protocol.LOB_ADC).length);
    }

    @Test
    public void stackStatusFollowsScanConnectAndErrors() throws Exception {
        // A Stack built while the adapter is off stays at STATUS_OFF after startScan.
        Stack stack = new Stack(app());
        Recorder recorder = new Recorder();
        stack.setListener(recorder);
        bluetooth(false);
        stack.startScan(new ArrayList<>());
        assertEquals(Stack.STATUS_OFF, stack.getStatus());
        bluetooth(true);
        // A fresh Stack is built once the adapter is on; it reports STATUS_SCANNING at once and
        // STATUS_ACTIVE within 0.2 s.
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
        // The connection callback is invoked by hand; success with STATE_CONNECTED gives
        // "connected" and STATUS_CONNECTED.
        stack.onConnectionStateChange(null, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertEquals(List.of("connected"), events);
        assertEquals(Stack.STATUS_CONNECTED, stack.getStatus());

        BluetoothGatt gatt = heater.getDevice().connectGatt(app(), false, stack);
        // A failure status outweighs the connected state: the Stack reports "error" and drops back
        // to STATUS_READY.
        stack.onConnectionStateChange(gatt, BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_CONNECTED);
        assertEquals(List.of("connected", "error"), events);
        assertEquals(Stack.STATUS_READY, stack.getStatus());
    }

    @Test
    public void aScanStoppedByDisconnectStopsTicking() {
        // With the heater powered off, connect() finds nothing to join and keeps scanning and
        // ticking.
        heater.setPower(false);
        appliance.connect();
        idle(0.5);
        appliance.disconnect();
        // Ticks are counted afresh after disconnect(), and none may arrive in the following
        // second.
        ticks = 0;
        idle(1);
        assertEquals(0, ticks);
        appliance.connect();
        idle(1);
        // A new connect() restarts the ticks: between 1 and 21 of them in one idle second.
        assertTrue(ticks > 0 && ticks <= 21);
    }

    @Test
    public void aHeaterAdvertisingWithoutManufacturerDataIsConnected() {
        heater.setPower(false);
        appliance.connect();
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C3:00:00:00:00:09");
        // An 18-byte advertisement that holds one structure: a length of 17 (the type byte plus a
        // 16-byte UUID), the type, then the heater service UUID with its low half first and each
        // half little-endian.
        ByteBuffer service = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).put((byte) 17).put((byte) 7)
                .putLong(Protocol.UID_HEATER.getLeastSignificantBits()).putLong(Protocol.UID_HEATER.getMostSignificantBits());
        ScanRecord record = ScanRecord.parseFromBytes(service.array());
        // The result comes from a device other than the powered-off heater and goes to every scan
        // callback registered on the scanner.
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(other, record, -50, 0));
        idle(0.1);
        // The service UUID alone, with no manufacturer data, is enough for the Appliance to start
        // connecting.
        assertEquals(Stack.STATUS_CONNECTING, appliance.getStatus());
    }

    @Test
    public void shortIdsExpandOntoTheBluetoothBaseUuid() {
        // Short ids expand onto the Bluetooth base UUID, 0000xxxx-0000-1000-8000-00805f9b34fb.
        assertEquals(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), Protocol.UID_CCCD);
        assertEquals(UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb"), Protocol.UID_HDWRE);
        assertEquals(Protocol.ID_SFWRE, Protocol.toShort(Protocol.UID_SFWRE));
        // toShort gives the 16-bit id back, and gives 0 for the heater's service UUID.
        assertEquals(0, Protocol.toShort(Protocol.UID_HEATER));
    }

    @Test
    public void theRingHandsBackEntriesInOrderAndGrowsWhenFull() {
        Ring.Entry first = new Ring.Entry(), second = new Ring.Entry(), third = new Ring.Entry();
        // The ring is built around the entry first; remove() on an empty ring returns null.
        Ring ring = new Ring(first);
        assertNull(ring.remove());
        // While there is room, add() hands back the entry it was given.
        assertSame(second, ring.add(second));
        assertSame(third, ring.add(third));
        assertSame(second, ring.remove());
        assertSame(third, ring.remove());
        assertNull(ring.remove());
        // After second and third have been drained, add() returns first, the entry the ring was
        // built with, and not the new one passed in.
        assertSame(first, ring.add(new Ring.Entry()));
    }
}
