/*
 * Connects an app to a Bluetooth LE appliance through the Stack base class and trades key/value
 * byte pairs with it over two GATT characteristics. A scan filtered on the heater service posts
 * each result to FireFound, and the listener's answer decides whether to connect. Outgoing pairs
 * and lob pieces wait in a ring, and a 100 ms Ticker drains one piece per tick once services are
 * discovered. Incoming notifications and advertisement data are parsed on the handler thread by
 * FireReciv, which mirrors values in params and reports changes to the Listener. Lob handles
 * transfers that span several pieces and reports an error when a sent transfer goes
 * unacknowledged.
 */
package kitchen.a;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;
import android.util.SparseArray;

import com.synetro.common.Ring;

import java.util.ArrayList;
import java.util.List;

public class Applianc3 extends Stack implements Stack.Listener {

	private static final String TAG = Applianc3.class.getSimpleName();
	public static final int ERROR_LOB = 8, ERROR_SCAN = 6;

	private static final int KEY_MIN = 0x22, KEY_MAX = 0x8c;
	private static final int LOB_MIN = 0x52, LOB_MAX = 0x62;
	public static final int KEY_ERROR = 0x63, KEY_CLOCK = 0x6e, KEY_HARDWARE = 0x88, KEY_PROGID = 0x59, KEY_FLAGS = 0x8a;
	private static final int FLAG_AUTO = 1, FLAG_CONN = 2, FLAG_PREP = 4;
	public static final int MODE_PLAY = 0xC0, MODE_PREP = 0xC1, MODE_OFF = 0xfe,
			MODE_WAIT = 0xc4,
			MODE_PAUSE = 0xc5,
			MODE_WAITLOAD=0xce,
			MODE_WAITUNLOAD=0xcf,
			MODE_WAITNEXT=0xc9,
			MODE_WAITPROG=0xd0,
			MODE_WAITTIME=0xca,

	MODE_APPMIN = 0xa, MODE_APPMAX = 0x3c, MODE_PAIRING = 0x84, MODE_L_0 = 2, MODE_L_1 = 0x71, MODE_L_2 = 0x72, MODE_L_3 = 0x73, MODE_L_4 = 0x74, MODE_L_5 = 0x75, MODE_L_6 = 0x76, MODE_L_7 = 0x77, MODE_L_8 = 0x78,
			MODE_L_9 = 0x79;

	/**
	 * A piece holds a key byte, a counter byte and up to 18 payload bytes, or up to 10 key/value
	 * pairs when it is built by send(int, byte).
	 */
	private static final int LEN_LOBS = 1024, LEN_PIECE = 18, LEN_BITS = LEN_PIECE + 2;
	private static final long TIMER_INTERVAL = 100;

	private Applianc3.Listener listener;
	private int flags, rssi, timeout, mode;
	/**
	 * timeScan is compared with the Ticker's millisUntilFinished, which counts down from
	 * Long.MAX_VALUE, not with wall-clock time.
	 */
	private long time, timeScan;
	private FireDisco fireDisco = new FireDisco();
	private FireError fireError = new FireError();
	private FireFound fireFound = new FireFound();
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds this object, so every
	 * Fire runnable and listener call runs there.
	 */
	private Handler handler = new Handler();
	private Lob lob = new Lob();
	/**
	 * Mirror of appliance values, indexed by key - KEY_MIN, so it covers keys 0x22 to 0x8b (106
	 * entries).
	 */
	private byte[] params = new byte[KEY_MAX - KEY_MIN];
	private Piece piece;
	private BluetoothGattCharacteristic rxCharacteristic, txCharacteristic;
	private RingEx ring = new RingEx();
	private Recipe recipe;
	private List<ScanFilter> scanFilter = new ArrayList<ScanFilter>();
	private Ticker ticker = new Ticker();

	/**
	 * Takes the context, listener, status, device and parameter mirror of the old instance, but
	 * not its queues, lob state or flags.
	 */
	public Applianc3(Applianc3 old) throws Exception {
		this(old.context, old.listener);
		status = old.status;
		device = old.device;
		System.arraycopy(old.params, 0, params, 0, params.length);
	}

	public Applianc3(Context context, Applianc3.Listener listener) throws Exception {
		super(context);
		super.setListener(this);
		this.timeout = 9000;
		this.listener = listener;
		this.scanFilter.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(Protocol.UID_HEATER)).build());
	}

	/**
	 * Starts a scan when idle, or connects directly when a device was found
	 */
	@Override
	public void connect() {
		trace("connect");
		// Below status 2 a scan starts; status 3 connects, with the ticker that sends the queued
		// pieces started anew, as a disconnect cancels it and a copy has none; other states are
		// ignored.
		if (status < STATUS_SCANNING) {
			flags |= FLAG_AUTO;
			scan();
		} else if (status == STATUS_ACTIVE){
			ticker.cancel();
			ticker.start();
			super.connect();
		}
	}

	@Override
	public void disconnect() {
		trace("disconnect");
		if (status == STATUS_SCANNING) {
			// The ticker is stopped too, so the next scan starts the only one.
			ticker.cancel();
			stopScan();
			status = STATUS_READY;
		} else if (status >= STATUS_CONNECTING){
			super.disconnect();
			disconnect(fireDisco);
		}
	}

	/**
	 * The ticker is cancelled first so no more pieces go out, then the listener is told later on
	 * the handler thread rather than inside the Bluetooth callback.
	 */
	private void disconnect(Runnable fire) {
		ticker.cancel();
		handler.post(fire);
	}

	public String getAddress() {
		return device.getAddress();
	}

	/**
	 * Keys outside KEY_MIN to KEY_MAX - 1 fall outside params and throw; for example KEY_ERROR
	 * 0x63 reads index 0x41.
	 */
	public int getByte(int key) {
		return params[key - KEY_MIN] & 0xff;
	}

	public int getMode() {
		return getByte(Protocol.CMD_MODE);
	}

	public Recipe getRecipe() {
		return recipe;
	}

	public int getRssi() {
		return rssi;
	}

	private void trace(String msg) {
		Log.i("  > " + msg, Integer.toString(status));
	}

	@Override
	public void onConnected(BluetoothDevice device) {
		trace("onConnected");
		discover();
	}

	@Override
	public void onDisconnected(BluetoothDevice device) {
		trace("onDisconnected");
		disconnect(fireDisco);
	}

	@Override
	public void onDiscovered(BluetoothGatt gatt) {
		trace("onDiscovered");
		// Notifications on the download characteristic arrive through onReceived, and the upload
		// characteristic is the one the Ticker writes pieces to.
		rxCharacteristic = setNotification(Protocol.UID_HEATER, Protocol.UID_DOWNLOAD, true);
		txCharacteristic = gattCharacteristic(Protocol.UID_HEATER, Protocol.UID_UPLOAD);
	}

	@Override
	public void onError() {
		trace("onError");
		disconnect(fireError);
	}

	@Override
	public void onReceived(BluetoothGattCharacteristic rx) {
		Log.d(TAG, "onReceived: " + this.status);
		handler.post(new FireReciv(rx.getValue()));
	}

	@Override
	public void onScan(ScanResult result) {
		Log.d(TAG, "onScan: " + this.status);
		if (status == STATUS_ACTIVE) {
			rssi = result.getRssi();
			time = System.currentTimeMillis();
			SparseArray<byte[]> array = result.getScanRecord().getManufacturerSpecificData();
			// An advertisement without manufacturer data gives an empty array.
			if(array != null && array.size() > 0) {
				this.handler.post(new FireReciv(array.valueAt(0)));
			}
			this.handler.post(this.fireFound);
		}
	}

	/**
	 * Requests MODE_PREP; the appliance echoing it switches to MODE_PLAY
	 */
	public void play() {
		trace("play");
		// Subtracting only the bit that is set clears FLAG_PREP without touching the other flags.
		flags-=(flags & FLAG_PREP);
		setMode(MODE_PREP);
	}

	/**
	 * Sends a recipe and plays it once the transfer is acknowledged
	 * @param recipe the recipe
	 */
	public void playback(Recipe recipe) {
		this.recipe = recipe;
		byte[] bits = recipe.bits;
		// The recipe is kept even when it has no bits, so getRecipe returns it although nothing is
		// sent.
		if (null == bits) return;
		trace("playback");
		flags |= FLAG_PREP;
		send(Protocol.LOB_PROGRAM, bits);
	}

	public void scan() {
		trace("scan");
		startScan(this.scanFilter);
		// With timeout 9000, the first tick at which millisUntilFinished drops below
		// Long.MAX_VALUE - 9000 comes about 9 s after the timer starts, and that tick reports
		// ERROR_SCAN.
		timeScan = Long.MAX_VALUE - timeout;
		this.ticker.start();
	}

	/**
	 * Pairs fill the current piece until it reaches LEN_BITS bytes; then piece is cleared so the
	 * next call takes a new ring entry.
	 */
	public void send(int key, byte value) {
		if (this.piece == null) {
			this.piece = this.ring.add();
			this.piece.length = 0;
		}
		this.piece.bits[this.piece.length++] = (byte) key;
		this.piece.bits[this.piece.length++] = (byte) value;
		if (piece.length >= LEN_BITS) this.piece = null;
	}

	public void send(int key, byte[] bits) { lob.send(key, bits); }

	public void send(int key, short[] data) {
		// Each short becomes two bytes, low byte first, so 0x1234 becomes 0x34, 0x12.
		byte[] bits = new byte[data.length << 1];
		int i = 0;
		for (short value : data) {
			bits[i++] = (byte) value;
			bits[i++] = (byte) (value >> 8);
		}
		lob.send(key, bits);
	}

	public void setError(int error) {
		params[KEY_ERROR - KEY_MIN] = (byte) error;
		listener.onError(this, error);
	}

	public void setMode(int newMode) {
		mode = newMode;
		send(Protocol.CMD_MODE, (byte) newMode);
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void stop() {
		trace("stop");
		stopScan();
	}

	public boolean assigned(Recipe r)
	{
		return false;
	}

	private class Ticker extends CountDownTimer {

		private byte[][] pool;

		Ticker() {
			// A duration of Long.MAX_VALUE keeps the timer ticking every 100 ms in practice, and
			// onFinish restarts it anyway.
			super(Long.MAX_VALUE, TIMER_INTERVAL);
			pool = new byte[LEN_BITS][];
			// pool[n] is a reusable array of exactly n bytes, so a short piece can be written at
			// its true length without a new allocation.
			for (int i =0;i < LEN_BITS; i++) pool[i] = new byte[i];
		}

		@Override
		public void onFinish() {
			start();
		}

		@Override
		public void onTick(long time) {
			if (status == STATUS_SCANNING) {
				if (time < timeScan) {
					trace("timeout");
					cancel();
					stopScan();
					status = STATUS_READY;
					params[KEY_ERROR - KEY_MIN] = ERROR_SCAN;
					listener.onError(Applianc3.this, ERROR_SCAN);
				}
			} else if (status == STATUS_DISCOVERED) {
				// At most one piece is written per tick, which paces the writes to one every 100
				// ms.
				Piece piece = (Piece) ring.remove();
				if (null!=piece) {
					trace("onTick："+"["+Integer.toHexString(piece.bits[0]&0xff)+","+Integer.toHexString(piece.bits[1]&0xff)+"]");
					// If the piece still being filled by send(int, byte) is removed, clearing the
					// reference keeps later pairs from being written into a piece that is already
					// gone.
					if (Applianc3.this.piece==piece) Applianc3.this.piece=null;
					if (piece.length > 0 && piece.length < LEN_BITS) {
						byte[] formated = pool[piece.length];
						System.arraycopy(piece.bits, 0, formated, 0, piece.length);
						send(txCharacteristic, formated);
					} else
						send(txCharacteristic, piece.bits);
				}
				lob.tick();
			}
		}
	}

	public interface Listener {
		public void onClock(Applianc3 a, int time);

		public void onConnected(Applianc3 a);

		public void onDisconnected(Applianc3 a);

		public void onError(Applianc3 a, int error);

		public boolean onFound(Applianc3 a);

		public void onInfo(Applianc3 a, int progid);

		public void onMode(Applianc3 a, int mode, int oldMode);

		public void onParam(Applianc3 a, int key);

		public void onSent(Applianc3 a, int key);
	}

	private static class Piece extends Ring.Entry {
		int length;
		byte[] bits = new byte[LEN_BITS];
	}

	private static class RingEx extends Ring {

		/**
		 * The spare Piece is static, so it is shared by every RingEx.
		 */
		private static Piece piece;

		static {piece = new Piece();}

		RingEx () {super(new Piece());}

		Piece add () {
			Piece p = (Piece) add(piece);
			// When Ring.add accepts the spare itself, a new spare is made for the next call; any
			// other Piece it returns is used again as it is.
			if (p == piece) piece = new Piece();
			return p;
		}

		/**
		 * The key goes in byte 0 and the counter in byte 1, and the payload, if any, follows from
		 * byte 2; with null bits only the two header bytes count.
		 */
		private Piece add (int key, int cnt, byte[] bits, int off, int len) {
			Piece p = add();
			p.bits[0] = (byte) key; p.bits[1] = (byte) cnt;
			p.length = len+2;
			if (null != bits) {
				System.arraycopy(bits, off, p.bits, 2, len);
			}
			return p;
		}
	}

	private class Lob {
		private int ack, cnt, len;
		private int thiskey;
		private byte[] bits;
		private int time;
		private boolean rf, tf;
		// maximum lob size 1024

		public Lob() {
			bits = new byte[LEN_LOBS];
		}

		/**
		 * Get the bits of a key value
		 * @param key
		 * @return bits
		 */
		byte[] getBits(int key) {
			// The buffer is copied only for the key of the current transfer, so the caller gets
			// exactly len bytes and the buffer may be reused afterwards.
			if (thiskey == key) {
				byte[] bits = new byte[len];
				System.arraycopy(this.bits, 0, bits, 0, len);
				return bits;
			} else
				return null;
		}

		/**
		 * Handles one received lob piece
		 * @param offset position of the key byte in bits
		 */
		void receive(byte[] bits, int offset) {

			// The key is read signed; lob keys 0x52 to 0x61 are below 0x80, so the value is
			// unchanged.
			int key = bits[offset++];
			int cnt = bits[offset++];
			trace("Lob.receive: " +key+","+cnt+", thiskey="+thiskey+", rf="+rf+", tf="+tf);
			int len = bits.length - offset;

			if (thiskey == key) {
				if (rf) {
					// Only the next counter is accepted, and only while it fits in the 1024-byte
					// buffer; repeated or skipped pieces are dropped without notice.
					if (this.cnt + 1 == cnt && len <= this.bits.length - this.len) {
						trace("Lob.receive: rf");
						System.arraycopy(bits, offset, this.bits, this.len, len);
						this.len += len;
						this.cnt++;
						time = (int) System.currentTimeMillis();
						// A payload shorter than LEN_PIECE ends the lob, including an empty end
						// piece after an exact multiple.
						if (len < LEN_PIECE) {
							listener.onParam(Applianc3.this, key);
						}
					}
				} else if (tf) {
					trace("Lob.receive: tf");
					// A counter at or above the last one queued acknowledges the whole transfer;
					// after a program upload flagged by playback this calls play().
					if (cnt >= this.cnt) {
						listener.onSent(Applianc3.this, thiskey);
						tf = false;
						if (thiskey == Protocol.LOB_PROGRAM && (flags &FLAG_PREP)!=0) {
							play();
						}
					}
					// ack keeps the highest counter seen, and time is refreshed on every
					// acknowledgement, which delays the timeout in tick.
					if (ack < cnt) this.ack = cnt;
					time = (int) System.currentTimeMillis();
				}
			}
		}

		void request(short key) {
			trace("Lob.request: " + thiskey);
			// request only prepares to receive key; rf makes receive append the pieces that arrive
			// with counters starting from 1.
			this.ack = this.cnt = 0;
			this.thiskey = key;
			this.len = 0;
			rf = true;
			tf = false;
			this.time = (int) System.currentTimeMillis();
			trace("tf/request: " + thiskey + ", " + cnt);
		}

		void send(int key, byte[] bits) {
			Applianc3.this.trace("Lob.send: "+key+","+bits.length);
			int len = bits.length, cnt = 0, off = 0;
			// Splits into pieces of LEN_PIECE bytes with counters from 1. An end piece with
			// counter cnt+1 and no payload is queued only when the length is an exact multiple,
			// e.g. 36 bytes gives 1, 2 and end piece 3; 40 bytes gives 1, 2, 3, where the short
			// 4-byte piece ends the lob.
			while (len > 0) {
				int seg = len > LEN_PIECE ? LEN_PIECE : len;
				ring.add(key, ++cnt, bits, off, seg);
				len -= LEN_PIECE; off+=seg;
				if (len == 0) ring.add(key, cnt+1, null, 0, 0); // indicate the end.
			}
			// cnt stores the last data counter, so the empty end piece (cnt + 1) also counts as an
			// acknowledgement.
			this.ack = 0;
			this.cnt = cnt;
			this.thiskey = key;
			this.len = bits.length;
			rf = false;
			tf = true; // a pending receive is aborted
			time = (int) System.currentTimeMillis();
			trace("tf/send: " + thiskey + "," + cnt+", tf="+tf);
		}

		void tick() {
			if (rf) {
				trace("rf/tick: " + thiskey + ", " + ack + "/" + cnt);
			} else if (tf && (int) System.currentTimeMillis()- time >1000) {
				tf = false;
				setError(ERROR_LOB);
			}
		}

	}

	private class FireReciv implements Runnable {

		// Each received value is parsed by its own runnable, so a value that arrives before the
		// handler runs cannot replace an earlier one.
		private final byte[] bits;

		FireReciv(byte[] bits) {
			this.bits = bits;
		}

		@Override
		public void run() {

			if (null == bits) return;

			int len = bits.length;
			// Bytes are read in key/value pairs, and an odd byte at the end is ignored.
			for (int i = 0; i + 1 < len;) {
				int key = bits[i++] & 0xff, val = bits[i++] & 0xff;
				switch (key) {
				case KEY_CLOCK:
					// FLAG_CONN makes onConnected fire only at the first clock value of a
					// connection; FireDisco and FireError clear flags, so the next connection
					// reports again.
					if ((flags & FLAG_CONN) == 0) {
						flags|= FLAG_CONN;
						listener.onConnected(Applianc3.this);
					}
					listener.onClock(Applianc3.this, val);
					break;
				case Protocol.CMD_MODE:
					// The appliance echoing MODE_PREP is answered with MODE_PLAY, and the stored
					// mode is left unchanged until a different value is reported.
					if (val == MODE_PREP) {
						setMode(MODE_PLAY);
					} else {
						int oval = params[Protocol.CMD_MODE - KEY_MIN] & 0xff;
						if (val != oval) {
							params[Protocol.CMD_MODE - KEY_MIN] = (byte) val;
							listener.onMode(Applianc3.this, val, oval);
						}
					}
					break;
				default:
					if (key >= LOB_MIN && key < LOB_MAX) {
						// A lob piece takes the rest of the array: receive starts at the key byte,
						// and parsing of this value stops.
						lob.receive(bits, i-2);
						return;
					} else if (key >= KEY_MIN && key < KEY_MAX) {
						int off = key - KEY_MIN;
						// Only a changed value is stored and reported, so repeated advertisements
						// don't fire onParam again.
						if (val != (params[off] & 0xff)) {
							params[off] = (byte) val;
							listener.onParam(Applianc3.this, key);
						}
					}
				}
			}
		}
	}

	private class FireFound implements Runnable {
		@Override
		public void run() {
			// Status is checked again because the runnable runs later than onScan and the state
			// may have changed in the meantime.
			if (status == STATUS_ACTIVE && listener.onFound(Applianc3.this)) {
				trace( "FireFound");
				stopScan();
				Applianc3.super.connect();
			}
		}
	}

	private class FireError implements Runnable {
		@Override
		public void run() {
			// Clearing flags drops FLAG_AUTO, FLAG_CONN and FLAG_PREP together, so a pending
			// playback does not continue on a new connection.
			flags = 0;
			listener.onParam(Applianc3.this, KEY_ERROR);
			listener.onDisconnected(Applianc3.this);
		}
	}

	private class FireDisco implements Runnable {
		@Override
		public void run() {
			flags = 0;
			listener.onDisconnected(Applianc3.this);
		}
	}

}
