/*
 * Drives one Bluetooth LE appliance through ordered states: scanning for advertisements of one
 * service, connecting over GATT, discovering services, subscribing to one characteristic and
 * keeping another for writes. Bytes from scan records, reads and notifications are parsed as
 * key/value pairs into a byte table, and each changed key goes to the Listener. A CountDownTimer,
 * started in doConnect and cancelled in doDisconnect, ticks every 50 ms to drain queued Piece
 * entries from a RingEx and to advance a Lob that tracks a chunked transfer for one key. GATT
 * callbacks hand connection handling and parsing to the main thread through runOnUiThread.
 */
package kitchen.a;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;
import android.util.SparseArray;

import com.synetro.common.Ring;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Applianc2 extends BluetoothGattCallback {
    private static final String TAG = Applianc2.class.getSimpleName();

    /**
     * Tick period of the timer in milliseconds, so about 20 queued pieces at most are drained per
     * second.
     */
    private static final int TICK_INTERVAL = 50;

    private static BluetoothLeScanner scanner;
    private static BluetoothAdapter adapter;

    /**
     * Only advertisements listing this service UUID pass the scan filter built in scan().
     */
    private static final ParcelUuid SVR_HEATER = new ParcelUuid(Protocol.UID_HEATER);

    /**
     * request() acts on REQ_READ and REQ_ENABLENOTIFICATION; any other id, including REQ_WRITE,
     * only looks up and returns the characteristic.
     */
    private static final int REQ_READ = 0;
    private static final int REQ_WRITE = 1;
    private static final int REQ_ENABLENOTIFICATION = 2;
    private static final int REQ_DISABLENOTIFICATION = 3;

    /**
     * The states are compared with < and >=, so their order matters: connect() treats anything
     * below SCANNING as idle, and doDisconnect() reports onDisconnected only from CONNECTED
     * onward.
     */
    private static final int STT_READY = 1;
    private static final int STT_SCANNING = 2;
    private static final int STT_SCANNED = 3;
    private static final int STT_CONNECTING = 4;
    private static final int STT_CONNECTED = 5;
    private static final int STT_DISCOVERING = 6;
    private static final int STT_DISCOVERED = 7;

    /**
     * Keys from KEY_MIN up to KEY_MAX - 1 index vals at key - KEY_MIN, giving 106 slots; KEY_MODE
     * 45, for example, sits at index 11.
     */
    private static final int KEY_MIN = 34;
    private static final int KEY_MAX = 140;

    /**
     * setBits treats incoming keys from LOB_MIN to LOB_MAX - 1 as the start of a block, while
     * requestParam and onTick use LOB_MIN to LOB_MIN + 13, that is 82 to 95.
     */
    private static final int LOB_MIN = 82;
    private static final int LOB_MAX = 98;

    /**
     * A Lob chunk shorter than LEN_PIECE ends a receive, and send() counts pieces of this size;
     * LEN_BITS sizes each Piece buffer and LEN_LOBITS the Lob buffer.
     */
    private static final int LEN_PIECE = 18;
    private static final int LEN_BITS = 20;
    private static final int LEN_LOBITS = 1024;

    public  static final int KEY_HARDWARE = 136;
    public  static final int KEY_MODE = 45;
    public  static final int KEY_ERRCODE = 99;
    public  static final int KEY_PROGID = 89;
    public  static final int KEY_FLAGS = 138;

    public static final int MOD_OFF = 254;

    public static final int MOD_PAIRING = 132;

    public static final int MOD_APPMIN = 10;
    public static final int MOD_APPMAX = 60;

    public static final int MOD_PLAY = 192;
    public static final int MOD_PREP = 193;

    public static final int MOD_WAIT = 196;
    public static final int MOD_PAUSE = 197;

    public static final int MOD_L_0 = 2;
    public static final int MOD_L_1 = 113;
    public static final int MOD_L_2 = 114;
    public static final int MOD_L_3 = 115;
    public static final int MOD_L_4 = 116;
    public static final int MOD_L_5 = 117;
    public static final int MOD_L_6 = 118;
    public static final int MOD_L_7 = 119;
    public static final int MOD_L_8 = 120;
    public static final int MOD_L_9 = 121;

    public static final int MOD_WAITUNLOAD = 207;
    public static final int MOD_WAITLOAD = 206;

    public static final int MOD_WAITTIME = 202;
    public static final int MOD_WAITNEXT = 201;

    public static final int FLG_KEEP = 1;

    private int state;
    private BluetoothDevice device;
    private int rssi;
    private long time;
    /**
     * Set by connect() from idle so an accepted scan result connects at once; nothing here clears
     * it, so later scans also auto-connect.
     */
    private boolean auto;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic readCharacteristic;
    private BluetoothGattCharacteristic writeCharacteristic;
    private Callback callback = new Callback();
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so runOnUiThread posts
     * reach the main thread only when the object is built there.
     */
    private Handler handler = new Handler();
    private CountDownTimer timer;
    private Context context;
    private Piece buffer;
    private Listener listener;
    private Lob lob = new Lob();
    private RingEx ring = new RingEx();
    /**
     * One byte per key, all zero at start, so a first value of 0 for a key is not reported as a
     * change.
     */
    private byte[] vals = new byte[KEY_MAX - KEY_MIN];

    /**
     * Tracks one transfer for a single key, either receiving numbered chunks (rex) or sending
     * pieces whose acknowledgements are counted in ack against ord (trx); key 0 means idle.
     */
    private class Lob {
        private short key;
        private byte ord;
        private byte rep;
        private byte ack;
        private short len;
        private byte[] bits = new byte[LEN_LOBITS];
        private int time;
        private boolean trx;
        private boolean rex;

        public Lob() {
        }

        byte[] bits(short key) {
            if (this.key == key) {
                byte[] unit = new byte[len];
                System.arraycopy(bits, 0, unit, 0, len);
                return unit;
            }
            return null;
        }

        /**
         * Accepts a chunk only if its receipt number is ord + 1, so a repeated or skipped chunk is
         * dropped. E.g. after request, chunk 1 of 18 bytes lands at 0 and chunk 2 of 5 bytes at
         * 18; being shorter than LEN_PIECE, chunk 2 completes the transfer.
         */
        void receive(short key, byte receipt, byte[] data, int offset) {
            Log.e(TAG, "Lob.receive: " + this.key + ", " + key + ", " + receipt);
            int len = data.length - offset;
            if (this.key == key) {
                if (rex) {
                    if (receipt == ord + 1) {
                        Log.w(TAG, "rex/receive: "+key+", "+receipt+", "+len);
                        // A negative length, from an offset past the end, or a chunk that would
                        // overrun the 1024-byte buffer is dropped without touching the transfer
                        // state.
                        if (len < 0 || len > bits.length - this.len) {
                            Log.w(TAG, "rex/receive: chunk exceeds buffer: " + key + ", " + len);
                            return;
                        }
                        System.arraycopy(data, offset, bits, this.len, len);
                        this.len += len;
                        ord = receipt;
                        time = (int) System.currentTimeMillis();
                        if (len < LEN_PIECE) {
                            listener.onParam(Applianc2.this, key, true);
                        }
                    }
                } else if (trx ) {
                    // Acknowledgement numbers only move forward; a lower or repeated receipt
                    // leaves ack and the timeout stamp as they were.
                    if ( receipt > ack) {
                        Log.w(TAG, "trx/receive: "+key+", "+receipt+", "+len);
                        ack = receipt;
                        time = (int) System.currentTimeMillis();
                    }
                }
            } else
                Log.e(TAG, "else");
        }

        void request(int key) {
            ack = 0;
            this.key = (short) key;
            len = 0;
            ord = 0;
            rep = 0;
            trx = false;
            rex = true;
            time = (int) System.currentTimeMillis();
            Log.i(TAG, "trx/request: " + this.key + ", " + ord);
        }

        void send(short key, byte[] data) {
            ack = 0;
            this.key = key;
            len = (short) data.length;
            // Piece count is len / 18 + 1: 36 bytes gives 3, 35 gives 2.
            ord = (byte) (len / LEN_PIECE + 1);
            rep = 0;
            trx = true;
            rex = false;
            time = (int) System.currentTimeMillis();
            System.arraycopy(data, 0, bits, 0, len);
            Log.i(TAG, "trx/send: " + this.key + ", " + ord);
        }

        /**
         * Runs every timer tick. A send reports onSent once ack reaches ord, clearing key first so
         * it fires once; after 1000 ms without a new acknowledgement, key is cleared with no
         * callback. A receive is only logged.
         */
        void tick() {
            if (key != 0) {
                if (rex) {
                    Log.d(TAG, "rex/tick: "+key+", "+ack+"/"+ord);
                } else
                if (trx) {
                    if (ack >= ord) {
                        Log.d(TAG, "trx/tick: " + key + ", " + ack + "/" + ord + " - sent");
                        short k = key;
                        key = 0;
                        listener.onSent(Applianc2.this, k);
                    } else {
                        Log.d(TAG, "trx/tick: " + key + ", " + ack + "/" + ord);
                        // Times are stored as truncated ints; their difference is still right
                        // across a wrap because both sides are truncated alike.
                        if (((int) System.currentTimeMillis()) - time > 1000) {
                            short k = key;
                            key = 0;
                        }
                    }
                }
            }
        }

    }

    private static class Piece extends Ring.Entry {
        byte[] bits = new byte[LEN_BITS];
        short charId;
        short servId;
        short length;
    }

    /**
     * Ring.add returns the spare Piece when the ring had to grow, or a recycled slot otherwise;
     * the static spare is replaced only when taken, and is shared by every RingEx.
     */
    private static class RingEx extends Ring {
        private static Piece piece = new Piece();

        RingEx() {
            super(new Piece());
        }

        /**
         * A recycled slot keeps its old bits and length, so callers must set them.
         */
        Piece add(short servId, short charId) {
            Piece piece = (Piece) add(RingEx.piece);
            if (piece == RingEx.piece)
                RingEx.piece = new Piece();

            piece.charId = charId;
            piece.servId = servId;
            return piece;
        }

        private Piece add(short servId, short charId, byte b, int len) {
            Piece piece = add(servId, charId);
            piece.bits[0] = (byte) charId;
            piece.bits[1] = b;
            piece.length = (short) len;
            return piece;
        }
    }

    /**
     * onFound's result decides whether an auto-connect proceeds. onParam comes from setBits for
     * each changed key, from a completed Lob receive, and with KEY_ERRCODE when doDisconnect
     * retries; onSent comes from Lob.tick and onTick.
     */
    public interface Listener {
        void onConnected(Applianc2 appliance);

        void onDisconnected(Applianc2 appliance);

        boolean onFound(Applianc2 appliance);

        void onInfo(Applianc2 appliance, int key);

        void onParam(Applianc2 appliance, int key, boolean changed);

        void onSent(Applianc2 appliance, int key);
    }

    /**
     * Each result overwrites device, rssi and time of this one appliance, and state becomes
     * SCANNED before the listener is asked.
     */
    public class Callback extends ScanCallback {
        @Override
        public void onScanFailed(int i) {
            Log.i(TAG, "onScanFailed: " + i);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult scanResult) {
            super.onScanResult(callbackType, scanResult);
            device = scanResult.getDevice();
            rssi = scanResult.getRssi();
            time = System.currentTimeMillis();
            SparseArray<byte[]> bits =
                    scanResult.getScanRecord().getManufacturerSpecificData();
            // An advertisement without manufacturer data gives an empty array.
            if (bits != null && bits.size() > 0) {
                byte[] b = bits.valueAt(0);
                if (b != null)
                    Applianc2.this.setBits(b);
            }
            Log.i(TAG, "onScanResult: " + device.getAddress());
            state = STT_SCANNED;
            // onFound runs for every result; connecting also needs auto, set only by connect().
            boolean b = listener.onFound(Applianc2.this);
            if (auto && b) {
                stop();
                doConnect();
            }
        }
    }

    public static class Levels {
    }

    // ° Lifecycle
    public Applianc2(Context context, Listener listener) throws Exception {
        // The adapter and scanner are looked up once per process and kept for later instances,
        // whatever context those get. The scanner is null while Bluetooth is off, so a scan or
        // stop looks it up again until it is found.
        if (adapter == null) {
            BluetoothManager manager =
                    (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (manager == null) {
                throw new Exception("Unable to initialize BluetoothManager.");
            }
            adapter = manager.getAdapter();
            if (adapter == null) {
                throw new Exception("Unable to obtain a BluetoothAdapter.");
            }
            scanner = adapter.getBluetoothLeScanner();
        }
        this.context = context;
        this.listener = listener;
        state = STT_READY;
        // Long.MAX_VALUE makes the countdown effectively endless, and onFinish restarts it anyway.
        timer = new CountDownTimer(Long.MAX_VALUE, TICK_INTERVAL) {

            private byte[][] pieces = new byte[LEN_PIECE + 1][];
            {
                for (int i = 0; i < pieces.length; i++)
                    pieces[i] = new byte[i];
            }

            @Override
            public void onTick(long l) {
                Piece p = (Piece) ring.remove();
                if ( p != null) {
                    Log.d(TAG, "onTick："+p.bits[0]+", "+p.bits[1]);
                    // Walks the piece as key/value pairs, reporting each key through onSent until
                    // a key from LOB_MIN to LOB_MIN + 13 is met. Bytes are signed, so a key of 128
                    // or more arrives as a negative number.
                    for ( int i = 0; i < p.length; i += 2)
                        if  ( p.bits[i] >= LOB_MIN && p.bits[i] <= LOB_MIN+13)
                            break;
                        else
                            listener.onSent(Applianc2.this, p.bits[i]);
                    buffer = null;
                    if ( p.length > 0 && p.length < LEN_BITS) {
                        byte[] a = pieces[p.length];
                        System.arraycopy(p.bits, 0, a, 0, p.length);
                    }
                }
                lob.tick();
            }

            @Override
            public void onFinish() {
                start();
            }
        };
    }

    // ° Hooks
    public void setAddress(String address) {
    }

    // ° Tracking
    private UUID clientConfigUuid(BluetoothGattCharacteristic c) {
        // Use the following fugly code to get Client Characteristic Configuration.
        UUID u = c.getUuid();
        // Keeps the low 16 bits of the most significant half and puts 0x2902 above them. E.g.
        // 0000abcd-0000-1000-8000-00805f9b34fb gives 00002902-0000-1000-8000-00805f9b34fb; since
        // the lower half is kept, this matches only characteristics on the Bluetooth base UUID.
        long m = u.getMostSignificantBits() & 0x000000000000FFFFL
                | 0x0000290200000000L;
        UUID uuid = new UUID(m, u.getLeastSignificantBits());
        return uuid;
    }

    public void connect() {
        Log.w(TAG, ">>connect: " + state);
        // From READY, a scan starts and connects on the first accepted result. From SCANNED, the
        // scan stops and it connects at once. Other states ignore the call.
        if (state < STT_SCANNING) {
            auto = true;
            scan();
        } else if (state == STT_SCANNED) {
            stop();
            doConnect();
        }
    }

    /**
     * Needs device, which is set only by a scan result or move(); the same holds for getAddress
     * and getName.
     */
    public void createBond() {
        device.createBond();
    }

    public void disconnect() {
        Log.w(TAG, ">>disconnect: " + state);
        // While scanning, and after a scan result, there is no link yet, so stopping the scan is
        // enough. A connect in progress is closed without the reconnect that doDisconnect gives a
        // link dropped while connecting.
        if (state == STT_SCANNING || state == STT_SCANNED) {
            stop();
            state = STT_READY;
        } else {
            // Moving CONNECTING to CONNECTED sends doDisconnect down its plain path: state resets
            // to READY and onDisconnected is reported.
            if (state == STT_CONNECTING)
                state = STT_CONNECTED;
            doDisconnect();
        }
    }

    /**
     * Any earlier client is closed so only one stays open; autoConnect false asks for a direct
     * connection. The tick timer starts before the link is up.
     */
    private void doConnect() {
        Log.w(TAG, "> doConnect");
        state = STT_CONNECTING;
        if (gatt != null)
            gatt.close();
        gatt = device.connectGatt(context, false, this);
        timer.start();
    }

    /**
     * From CONNECTING it reports KEY_ERRCODE and connects again, so a link that keeps dropping
     * while connecting keeps retrying; otherwise it resets to READY.
     */
    private void doDisconnect() {
        Log.w(TAG, "> doDisconnect: " + state);
        timer.cancel();
        if (gatt != null)
            gatt.close();
        if (state == STT_CONNECTING) { // Reconnect when the link drops while connecting.
            listener.onParam(this, KEY_ERRCODE, true);
            doConnect();
        } else {
            boolean ex = (state >= STT_CONNECTING);
            state = STT_READY;
            if (ex)
                listener.onDisconnected(this);
        }
    }

    private void doDiscover() {
        Log.w(TAG, "> doDiscover");
        state = STT_DISCOVERING;
        gatt.discoverServices();
    }

    public String getAddress() {
        return device.getAddress();
    }

    public int getByte(int key) {
        return vals[key - KEY_MIN] & 255;
    }

    public int getFlags() {
        return getShort(KEY_FLAGS);
    }

    public int getHardware() {
        return getShort(KEY_HARDWARE);
    }

    public Levels getLevels() {
        return null;
    }

    public int getMode() {
        return getByte(KEY_MODE);
    }

    public String getName() {
        return device.getName();
    }

    public byte[] getProgramId() {
        return null;
    }

    public int getRssi() {
        return rssi;
    }

    // ° Bits
    public int getShort(int key) {
        key -= KEY_MIN;
        return (vals[key] & 255) + ((vals[key + 1] << 8) & 65535);
    }

    // ° Utilities
    public Applianc2 move() {
        try {
            Applianc2 f = new Applianc2(context, listener);
            f.device = device;
            f.gatt = gatt;
            f.state = state;
            gatt = null;
            state = STT_READY;
            return f;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic c,
                                     int status) {
        Log.v(TAG, "onCharacteristicRead: " + status);
        switch (status) {
            case BluetoothGatt.GATT_SUCCESS:
                setBits(c);
                break;
            case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
            case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
                Log.w(TAG, "GATT_INSUFFICIENT_AUTHENTICATION / GATT_INSUFFICIENT_ENCRYPTION: "
                        + c.getUuid());
                break;
            default:
                Log.w(TAG, "default");
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic c) {
        Log.v(TAG, "onCharacteristicChanged");
        setBits(c);
    }

    /**
     * status is not checked; the new connection state alone decides. CONNECTED is set on the
     * callback's thread, while discovery and teardown run on the main thread.
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int connState) {
        Log.w(TAG, "onConnectionStateChange: " + connState);
        switch (connState) {
            case (BluetoothProfile.STATE_CONNECTED):
                state = STT_CONNECTED;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        doDiscover();
                    }
                });
                break;
            case (BluetoothProfile.STATE_DISCONNECTED):
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        doDisconnect();
                    }
                });
                break;
            default:
                Log.w(TAG, "onConnectionStateChange / default: " + connState);
        }
    }

    /**
     * status is not checked. request returns null if the service, characteristic or descriptor is
     * missing, and state becomes DISCOVERED regardless.
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Log.w(TAG, "onServicesDiscovered");
        readCharacteristic = request(Protocol.UID_HEATER, Protocol.UID_DOWNLOAD, REQ_ENABLENOTIFICATION);
        writeCharacteristic = request(Protocol.UID_HEATER, Protocol.UID_UPLOAD, REQ_WRITE);
        state = STT_DISCOVERED;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onConnected(Applianc2.this);
            }
        });
    }

    public void playback(Recipe r) {
        if (r.bits == null) {

        }
    }

    /**
     * removeBond is hidden from the public BluetoothDevice API, so it is called by reflection; any
     * failure is printed and ignored.
     */
    public void removeBond() {
        try {
            device.getClass().getMethod("removeBond", (Class[]) null)
                    .invoke(device, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

// ° Payload

    public void requestInfo(int key) {

    }

    /**
     * A new request replaces any transfer in progress, including a send.
     */
    public void requestParam(int key) {
        if ( key >= LOB_MIN && key <= LOB_MIN + 13) {
            lob.request(key);
        }
    }

    /**
     * Works on the gatt field, not the callback's argument; enabling notification turns it on
     * locally and then writes the client configuration descriptor.
     */
    private BluetoothGattCharacteristic request(UUID serviceUuid,
                                                UUID charUuid,
                                                int requestId) {

        BluetoothGattService s = gatt.getService(serviceUuid);
        if (s != null) {
            BluetoothGattCharacteristic c = s.getCharacteristic(charUuid);
            if (c != null) {
                switch (requestId) {
                    case REQ_READ:
                        Log.v(TAG, "request read: " + charUuid);
                        gatt.readCharacteristic(c);
                        break;
                    case REQ_ENABLENOTIFICATION:
                        gatt.setCharacteristicNotification(c, true);
                        BluetoothGattDescriptor d = c.getDescriptor(clientConfigUuid(c));
                        if (d == null)
                            return null;
                        d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        // Android runs one GATT operation at a time; the next request in
                        // onServicesDiscovered is REQ_WRITE, which issues none, so it does not
                        // collide with this write.
                        gatt.writeDescriptor(d);
                        Log.v(TAG, "request notify: " + charUuid);
                        break;
                    default:
                }
            }
            return c;
        }
        return null;
    }

    public void runOnUiThread(Runnable r) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            r.run();
        } else {
            handler.post(r);
        }
    }

    public boolean assigned(Recipe r) {
        return false;
    }

    // ° Scan
    public void scan() {
        Log.w(TAG, ">>scan: " + state);
        state = STT_SCANNING;

        ScanSettings ss = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();

        List<ScanFilter> fs = new ArrayList< >();
        fs.add(new ScanFilter.Builder().setServiceUuid(SVR_HEATER).build());

        if (scanner == null)
            scanner = adapter.getBluetoothLeScanner();
        scanner.startScan(fs, ss, callback);
    }

    public void send(byte[] bits) {
    }

    public void send(Levels l) {

    }

    public void send(int key, byte val) {
    }

    public void send(int key, short val) {
    }

    public void setMode(byte mode) {
    }

    /**
     * Leaves state unchanged; the callers that stop a scan set it afterwards.
     */
    public void stop() {
        Log.w(TAG, ">>stop");
        if (scanner == null)
            scanner = adapter.getBluetoothLeScanner();
        scanner.stopScan(callback);
    }

    /**
     * Reads key/value byte pairs; bits.length & 65534 drops an odd last byte. E.g. {45, 3, 200,
     * 9}: key 45 stores 3 at index 11, and key 200, out of range, skips its value 9.
     */
    private void setBits(byte[] bits) {

        for (int i = 0; i < (bits.length & 65534); ) {
            int key = bits[i++] & 255;
            // The Lob range lies inside the key range, so it is checked first and those keys never
            // reach vals; setLob gets the array from the key on, and parsing stops.
            if (key >= LOB_MIN && key < LOB_MAX) {
                setLob(bits, i - 1);
                break;
            } else if (key >= KEY_MIN && key < KEY_MAX) {
                int b = vals[key - KEY_MIN];
                int v = bits[i++];
                if (v != b) {
                    vals[key - KEY_MIN] = (byte) v;
                    if (listener != null)
                        listener.onParam(this, key, true);
                }
                continue;
            }
            // A key outside the range skips its value too, keeping the pairs in step.
            i++;
        }
    }

    private void setBits(final BluetoothGattCharacteristic c) {
        // The time is stamped and the value read on the callback thread, so a later value cannot
        // replace it before it is parsed on the main thread.
        time = System.currentTimeMillis();
        final byte[] bits = c.getValue();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Applianc2.this.setBits(bits);
            }
        });
    }

    private void setLob(byte[] bits, int i) {
    }
}
