/*
 * Drives one Bluetooth LE appliance. It scans for the heater service and reads parameters from
 * advertisements. It connects once the listener accepts the device in onActive, then exchanges
 * key/value bytes over an upload and a download characteristic. Incoming values are parsed on a
 * shared handler into a params table indexed by key, and changes, mode and clock are reported to
 * the Listener. Outgoing short commands are batched into 20-byte pieces and large objects are
 * split into numbered pieces; a 50 ms Ticker writes at most one piece per tick, large objects
 * first, and also times out scans and inactivity.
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

public class Appliance extends Stack implements Stack.Listener {

	/**
	 * Parameter keys from KEY_MIN up to but not including KEY_MAX map onto params at index key -
	 * KEY_MIN; for example KEY_ERROR is stored at index 65.
	 */
	private static final int KEY_MIN = 34;
	public static final int KEY_CLOCK = 110;
	public static final int KEY_HARDWARE = 136;
	public static final int KEY_FLAGS = 138;
	public static final int KEY_PROGID = 89;
	public static final int KEY_ERROR = 99;
	private static final int KEY_MAX = 140;

	/**
	 * Keys in this half-open range carry large-object pieces while a Lob exists; otherwise they
	 * fall inside KEY_MIN..KEY_MAX and are stored like ordinary parameters.
	 */
	private static final int LOB_MIN = 82;
	private static final int LOB_MAX = 98;

	public static final int MODE_APPMIN = 10;
	public static final int MODE_L_0 = 2;
	public static final int MODE_L_1 = 113;
	public static final int MODE_L_2 = 114;
	public static final int MODE_L_3 = 115;
	public static final int MODE_L_4 = 116;
	public static final int MODE_L_5 = 117;
	public static final int MODE_L_6 = 118;
	public static final int MODE_L_7 = 119;
	public static final int MODE_L_8 = 120;
	public static final int MODE_L_9 = 121;
	public static final int MODE_APPMAX = 60;
	public static final int MODE_WAIT = 196;
	public static final int MODE_PAUSE = 197;
	public static final int MODE_PREP = 193;
	public static final int MODE_PLAY = 192;
	public static final int MODE_WAITNEXT = 201;
	public static final int MODE_WAITTIME = 202;
	public static final int MODE_WAITLOAD = 206;
	public static final int MODE_WAITUNLOAD = 207;
	public static final int MODE_WAITPROG = 208;
	public static final int MODE_OFF = 254;
	public static final int MODE_PAIRING = 132;

	public static final int ERROR_SCAN = 6;
	public static final int ERROR_TIMEOUT = 8;

	/**
	 * Each write is at most LEN_BITS bytes: a key and count header plus up to LEN_PIECE payload
	 * bytes for large objects, or up to ten key/value pairs for short commands.
	 */
	private static final int LEN_PIECE = 18;
	private static final int LEN_BITS = LEN_PIECE + 2;
	private static final int LEN_LOBS = 1024;

	/**
	 * FLAG_CONN is set by the first clock value after connecting and FLAG_PREP lasts from
	 * playback() to play(); fireDisco and fireError clear all flags.
	 */
	private static final int FLAG_AUTO = 1;
	private static final int FLAG_CONN = 2;
	private static final int FLAG_PREP = 4;

	private static final long TIMER_INTERVAL = 50;

	private static Handler handler = new Handler();
	private static final String TAG = Appliance.class.getSimpleName();

	public interface Listener {
		void onClock(Appliance appliance, int clock);
		void onConnected(Appliance appliance);
		void onDisconnected(Appliance appliance);
		void onError(Appliance appliance, int error);
		boolean onActive(Appliance appliance);
		void onInactive(Appliance appliance);
		void onInfo(Appliance appliance, int id);
		void onMode(Appliance appliance, int mode, int before);
		void onParam(Appliance appliance, int key);
		void onSent(Appliance appliance, int key);
		void onTick(Appliance appliance);
	}

	/**
	 * Counts down from Long.MAX_VALUE, so the elapsed time since start() is Long.MAX_VALUE minus
	 * the millisUntilFinished value passed to onTick.
	 */
	private class Ticker extends CountDownTimer {
		Ticker() {
			super(Long.MAX_VALUE, TIMER_INTERVAL);
		}

		@Override
		public void onFinish() {
			start();
		}

		@Override
		public void onTick( long distance ) {
			if (status == STATUS_SCANNING) {
				// With the default timeout of 9000, timeScan is Long.MAX_VALUE - 9000, so this
				// holds once more than 9 seconds have passed since scan() started the ticker;
				// scan() then restarts both the scan and the ticker.
				if ((distance < timeScan)) {
					trace("timeout");
					cancel();
					stopScan();
					scan();
				}
			}
			else if (status == STATUS_NOTIFIED) {
				// The large-object queue has priority: the command ring is served only when
				// Lob.tick sent nothing.
				if ((lob == null) || !lob.tick()) {
					if (ring != null) {
						Piece piece = (Piece)ring.remove();
						if (piece != null) {
							trace("onTick：[0x" + Integer.toHexString(piece.bits[0] & 0xFF) + ",0x" + Integer.toHexString(piece.bits[1] & 0xFF) + "]");
							// If the removed piece is the one send(int, byte) is still filling,
							// the open reference is dropped so later pairs start a new piece
							// instead of writing into one already sent.
							if (Appliance.this.piece == piece)
								Appliance.this.piece = null;
							send(piece);
						}
					}
				}
			}

			listener.onTick(Appliance.this);

			// time is refreshed by scan results and received values; 15 seconds without either, in
			// active or any later status, returns status to scanning and reports onInactive.
			long now = System.currentTimeMillis();
			if ((status >= STATUS_ACTIVE) && ((now - time) > 15000)) {
				status = STATUS_SCANNING;
				listener.onInactive(Appliance.this);
			}
		}
	}

	private class FireActiv implements Runnable {
		@Override
		public void run() {
			// Status is checked again because it may have changed between the post and this run.
			if ((status == STATUS_ACTIVE) && listener.onActive(Appliance.this)) {
				trace("FireActiv");
				stopScan();
				Appliance.super.connect();
			}
		}
	};

	private class FireDisco implements Runnable {
		@Override
		public void run() {
			// Clearing flags drops FLAG_CONN, so the first clock value after a reconnect reports
			// onConnected again.
			flags = 0;
			listener.onDisconnected(Appliance.this);
		}
	};

	private class FireError implements Runnable {
		@Override
		public void run() {
			flags = 0;
			// Reports the error parameter last stored in params, not a code passed in.
			listener.onError(Appliance.this, getError());
		}
	};

	private class FireReciv implements Runnable {
		// Each received value is parsed by its own runnable, so a value that arrives before the
		// handler runs cannot replace an earlier one.
		private final byte[] bits;

		FireReciv(byte[] bits) {
			this.bits = bits;
		}

		@Override
		public void run() {
			byte[] bits = this.bits;
			if (bits == null) {
				return;
			}

			// Reads the value as key/argument byte pairs; a trailing odd byte is ignored.
			for (int at = 0, end = bits.length; at + 1 < end;) {
				int key = 0xFF & bits[at++];
				int arg = 0xFF & bits[at++];

				switch (key) {
					case KEY_CLOCK:
						// The first clock after connecting sets status to notified, which lets the
						// Ticker start writing queued pieces.
						if ((flags & FLAG_CONN) == 0) {
							flags |= FLAG_CONN;
							status = STATUS_NOTIFIED;
							listener.onConnected(Appliance.this);
						}

						listener.onClock(Appliance.this, arg);
						continue;

					case Protocol.CMD_MODE:
						// A device reporting MODE_PREP is answered with MODE_PLAY and params is
						// left unchanged; any other mode is stored and reported with the previous
						// value, even when it is the same.
						if (arg == MODE_PREP)
							setMode(MODE_PLAY);
						else {
							int last = getByte(Protocol.CMD_MODE);
							if (arg != last)
								params[Protocol.CMD_MODE - KEY_MIN] = (byte)arg;

							listener.onMode(Appliance.this, arg, last);
						}

						continue;

					default:
						// A large-object header hands the value, starting at this pair, to the Lob
						// and ends parsing, since the remaining bytes are its payload.
						if ((key >= LOB_MIN) && (key < LOB_MAX) && (lob != null)) {
							lob.receive(bits, at - 2);
							return;
						}

						if ((key >= KEY_MIN) && (key < KEY_MAX)) {
							int index = key - KEY_MIN;
							// Ordinary parameters are reported only when their value changes; keys
							// outside the table are skipped.
							if (arg != (0xFF & params[index])) {
								params[index] = (byte)arg;
								listener.onParam(Appliance.this, key);
							}
						}
				}
			}
		}
	};

	/**
	 * bits holds up to LEN_BITS bytes and length counts its valid prefix.
	 */
	private static class Piece extends Ring.Entry {
		byte[] bits = new byte[LEN_BITS];
		int length;
	}

	private static class RingEx extends Ring {
		/**
		 * One spare shared by all RingEx instances is offered to Ring.add; when the ring returns
		 * it, a new spare replaces it so the kept object is not offered again.
		 */
		private static Piece piece = new Piece();

		RingEx() { super(new Piece()); }

		Piece add() {
			Piece p = (Piece)add(piece);
			if (p == piece)
				piece = new Piece();
			return p;
		}

		/**
		 * Byte 0 is the key, byte 1 the piece count starting at 1, then len payload bytes; null
		 * bits gives a header-only piece.
		 */
		private Piece add(int key, int cnt, byte[] bits, int at, int len) {
			Piece p = add();
			p.bits[0] = (byte)key;
			p.bits[1] = (byte)cnt;
			p.length  = len + 2;

			if (bits != null)
				System.arraycopy(bits, at, p.bits, 2, len);

			return p;
		}
	}

	/**
	 * Holds one large-object transfer at a time, either receiving into buff while MASK_RX is set
	 * or sending from bits while MASK_TX is set, with its own queue of pieces.
	 */
	private class Lob {
		private static final int MASK_RX = 0x100;
		private static final int MASK_TX = 0x200;

		private byte[] buff = new byte[LEN_LOBS];
		private byte[] bits;
		private RingEx ring = new RingEx();

		private int cnt;
		private int ack;
		private int key;
		private int len;
		private int mask;
		private int errc;
		private int time;

		/**
		 * Returns a copy of the bytes received so far, and only for the key of the current
		 * transfer.
		 */
		byte[] getBits(int key) {
			if (this.key == key) {
				byte[] bits = new byte[len];
				System.arraycopy(buff, 0, bits, 0, len);
				return bits;
			}

			return null;
		}

		void receive(byte[] bits, int at) {
			// Key and count are read as signed bytes here, unlike the masked reads in FireReciv.
			int key = bits[at++];
			int cnt = bits[at++];
			trace("Lob.receive: 0x" + Integer.toHexString(key) + "," + cnt + ",mask=0x" + Integer.toHexString(mask));
			int len = bits.length - at;
			if ((this.key == key) && ((mask & MASK_RX) != 0)) {
				// Pieces are accepted only in order and while they fit in the 1024-byte buffer, so
				// a repeated or skipped count is dropped. A payload shorter than LEN_PIECE marks
				// the last piece and reports the key through onParam.
				if (((this.cnt + 1) == cnt) && (len <= buff.length - this.len)) {
					System.arraycopy(bits, at, buff, this.len, len);
					this.len += len;
					this.cnt++;
					time = (int)System.currentTimeMillis();
					if (len < LEN_PIECE)
						listener.onParam(Appliance.this, key);
				}
			} else if (((mask & MASK_TX) != 0) && (this.key == key)) {
				// The device echoes counts; once the echo reaches the number of pieces queued, the
				// transfer ends, and a program sent by playback() is started with play().
				if (cnt >= this.cnt) {
					listener.onSent(Appliance.this, this.key);
					mask = 0;
					if ((this.key == Protocol.LOB_PROGRAM) && ((flags & FLAG_PREP) != 0))
						play();
				}

				if (ack < cnt)
					ack = cnt;

				time = (int)System.currentTimeMillis();
			}
		}

		/**
		 * Prepares to receive key from count 0, discarding earlier buffered data.
		 */
		void request(short key) {
			trace("Lob.request: " + this.key);
			ack = 0;
			cnt = 0;
			this.key = key;
			len = 0;
			mask = MASK_RX;
			time = (int)System.currentTimeMillis();
			trace("tf/request: " + key + ", " + cnt);
		}

		void send(int key, byte[] bits) {
			errc = 0;
			send(key, bits, 0);
		}

		// Splits the payload into numbered pieces of at most LEN_PIECE bytes
		void send(int key, byte[] bits, int skip) {
			trace("Lob.send: 0x" + Integer.toHexString(key) + "," + bits.length);
			int at = 0;
			int cnt = 1;
			int len = bits.length;

			// For 40 bytes this queues counts 1 and 2 with 18 bytes each and count 3 with 4 bytes.
			// For 36 bytes it queues counts 1 and 2 and then an empty count 3, so this.cnt ends as
			// 3 in both cases.
			while (len > 0) {
				int add = (len > LEN_PIECE) ? LEN_PIECE : len;
				ring.add(key, cnt, bits, at, add);
				len -= LEN_PIECE;
				at  += add;
				cnt ++;

				// A payload of whole pieces ends with a piece of just key and count.
				if (len == 0)
					ring.add(key, cnt, null, 0, 0);
			}

			ack = 0;
			this.bits = bits;
			// this.cnt is the last count queued, which receive() compares with the device's echo.
			this.cnt  = cnt - 1;
			mask = MASK_TX;
			this.key = key;
			this.len = bits.length;
			time = (int)System.currentTimeMillis();
		}

		/**
		 * Sends at most one queued piece and returns whether it did.
		 */
		boolean tick() {
			Piece one = (Piece)ring.remove();
			boolean ret = (one != null);
			if (ret)
				Appliance.this.send(one);

			if ((mask & MASK_RX) != 0)
				trace("rf/tick: " + key + ", " + ack + "/" + cnt);
			else if (((mask & MASK_TX) != 0) && (((int)System.currentTimeMillis() - time) > 400)) {
				errc++;
				mask = 0;
				if (errc < 4)
					send(key, bits, 0);
				else
					setError(ERROR_TIMEOUT);
			}

			return ret;
		}
	}

	private BluetoothGattCharacteristic rxCharacteristic;
	private BluetoothGattCharacteristic txCharacteristic;
	private List<ScanFilter> filter;
	private FireActiv fireFound = new FireActiv();
	private FireDisco fireDisco = new FireDisco();
	private FireError fireError = new FireError();
	private Listener listener;
	private Lob lob;
	/**
	 * Open command piece being filled by send(int, byte), or null when the next pair needs a new
	 * piece.
	 */
	private Piece piece;
	private Recipe recipe;
	private RingEx ring;
	private Ticker ticker = new Ticker();
	/**
	 * Parameter table indexed by key - KEY_MIN.
	 */
	private byte[] params = new byte[KEY_MAX - KEY_MIN];
	/**
	 * pool[n] is a reused array of exactly n bytes for partial writes.
	 */
	private byte[][] pool;

	private int flags;
	private int mode;
	private int rssi;
	private int timeout = 9000;
	private long time;
	private long timeScan;

	public Appliance(Context context, Listener listener) throws Exception {
		super(context);
		super.setListener(this);
		this.listener = listener;
	}

	/**
	 * Copies the device, the status and a snapshot of params, but no queues, flags or
	 * characteristics.
	 */
	public Appliance(Appliance that) throws Exception {
		this(that.context, that.listener);
		device = that.device;
		status = that.status;
		System.arraycopy(that.params, 0, params, 0, params.length);
	}

	public boolean assigned(Recipe recipe) {
		return false;
	}

	@Override
	public void connect() {
		trace("connect");
		if (status < STATUS_SCANNING) {
			flags |= FLAG_AUTO;
			scan();
		} else if (status == STATUS_ACTIVE) {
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
		} else if (status >= STATUS_CONNECTING) {
			super.disconnect();
			disconnect(fireDisco);
		}
	}

	public void shutdown() {
		trace("shutdown");
		if (status >= STATUS_CONNECTING) {
			super.disconnect();
			disconnect(fireDisco);
		}

		// Unlike disconnect(), this always resets status to STATUS_OFF.
		status = STATUS_OFF;
	}

	/**
	 * Cancelling the ticker stops queued writes and timeouts before the listener is told.
	 */
	private void disconnect(Runnable run) {
		ticker.cancel();
		handler.post(run);
	}

	public String getAddress() {
		return device.getAddress();
	}

	public int getBondState()
	{
		return device.getBondState();
	}

	/**
	 * Returns the unsigned value; key must lie from KEY_MIN to KEY_MAX - 1 or the index is out of
	 * range.
	 */
	public int getByte(int key) {
		return 0xFF & params[key - KEY_MIN];
	}

	public BluetoothDevice getDevice()
	{
		return device;
	}

	/**
	 * Expects a Lob made earlier by request, send or getLobBits.
	 */
	public byte[] getBytes(byte key) {
		return lob.getBits(key);
	}

	public int getError() {
		return getByte(KEY_ERROR);
	}

	public int getMode() {
		return getByte(Protocol.CMD_MODE);
	}

	public String getName() {
		return device.getName();
	}

	public Recipe getRecipe() {
		return recipe;
	}

	public int getRssi() {
		return rssi;
	}

	/**
	 * Little-endian: key holds the low byte and key + 1 the high byte, so 0x34 then 0x12 give
	 * 0x1234.
	 */
	public int getShort(int key) {
		key -= KEY_MIN;
		return (0xFF & params[key]) + ((0xFF & params[key + 1]) << 8);
	}

	/**
	 * Decodes the cached value of a device-information characteristic as UTF-8 and cuts it at the
	 * first NUL; any exception yields null.
	 */
	public String getInfo(int id) {
		try {
			BluetoothGattCharacteristic info = gattCharacteristic(Protocol.UID_DEVINFO, Protocol.fromShort((short)id));
			String str = new String(info.getValue(), "UTF-8");
			int at = str.indexOf(0);
			Log.v(TAG, "getString: " + at);
			if (at != -1)
				return str.substring(0, at);
			return str;
		}catch (Exception e){
			e.printStackTrace();
		}
		return null;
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
		// Notifications on the download characteristic feed onReceived, and writes go to the
		// upload characteristic.
		rxCharacteristic = setNotification(Protocol.UID_HEATER, Protocol.UID_DOWNLOAD, true);
		txCharacteristic = gattCharacteristic(Protocol.UID_HEATER, Protocol.UID_UPLOAD);
	}

	@Override
	public void onError() {
		trace("onError");
		disconnect(fireError);
	}

	@Override
	public void onReceived(BluetoothGattCharacteristic gattCharacteristic) {
		Log.d(TAG, "onReceived: "+status);
		// Device-information values only notify onInfo; every other value refreshes the inactivity
		// time and is parsed on the handler in arrival order.
		if (Protocol.toShort(gattCharacteristic.getService().getUuid()) == Protocol.ID_DEVINFO){
			listener.onInfo(this, Protocol.toShort(gattCharacteristic.getUuid()));
			return;
		}
		time = System.currentTimeMillis();
		handler.post(new FireReciv(gattCharacteristic.getValue()));
	}

	@Override
	public void onScan(ScanResult result) {
		Log.d(TAG, "onScan: "+status);
		if (status == STATUS_ACTIVE) {
			rssi = result.getRssi();
			time = System.currentTimeMillis();
			SparseArray<byte[]> sa = result.getScanRecord().getManufacturerSpecificData();
			// An advertisement without manufacturer data gives an empty array.
			if (sa != null && sa.size() > 0) {
				handler.post(new FireReciv(sa.valueAt(0)));
			}

			// Posted after the parser, so the advertised parameters are stored before onActive is
			// asked.
			handler.post(fireFound);
		}
	}

    /**
     * Clears FLAG_PREP and asks for MODE_PREP; FireReciv answers the device's MODE_PREP report
     * with MODE_PLAY.
     */
    public void play()
    {
	    trace("play");
	    flags &= ~FLAG_PREP;
	    setMode(MODE_PREP);
    }

	/**
	 * Sends the recipe's bytes as LOB_PROGRAM, and FLAG_PREP makes the completed transfer call
	 * play(). A recipe without bytes is stored, but nothing is sent.
	 */
	public void playback(Recipe recipe) {
		this.recipe = recipe;
		byte[] bits = recipe.bits;
		if (bits == null)
			return;

		trace("playback");
		flags |= FLAG_PREP;
		send(Protocol.LOB_PROGRAM, bits);
	}

	/**
	 * Arms the Lob to receive key, then queues key with argument 0 as the request.
	 */
	public void request(int key) {
		if (lob == null)
			lob = new Lob();

		lob.request((short)key);
		send(key, (byte)0);
	}

	public byte[] getLobBits(int key) {
		if (lob == null)
			lob = new Lob();

		return lob.getBits(key);
	}

	/**
	 * The filter is built once, but timeout is read at each call, so setTimeout applies from the
	 * next scan.
	 */
	public void scan() {
		trace("scan");
		if (filter == null) {
			filter = new ArrayList<>();
			filter.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(Protocol.UID_HEATER)).build());
		}

		startScan(filter);
		timeScan = (Long.MAX_VALUE - timeout);
		ticker.start();
	}

	/**
	 * Appends one key/value pair to the open piece, so pairs queued between ticks share one write;
	 * after ten pairs, which is 20 bytes, the piece is closed.
	 */
	public void send(int key, byte value) {
		if (piece == null) {
			if (ring == null)
				ring = new RingEx();
			piece = ring.add();
			piece.length = 0;
		}

		piece.bits[piece.length++] = (byte)key;
		piece.bits[piece.length++] = value;

		if (piece.length >= LEN_BITS)
			piece = null;
	}

	public void send(int key, byte[] bits) {
		if (lob == null)
			lob = new Lob();

		lob.send(key, bits);
	}

	/**
	 * Each value is written low byte first, so {0x1234} becomes 0x34, 0x12.
	 */
	public void send(int key, short[] vals) {
		int len = vals.length;
		byte[] bits = new byte[len << 1];
		int at = 0;
		for (short val : vals) {
			bits[at++] = (byte)val;
			bits[at++] = (byte)(val >> 8);
		}

		send(key, bits);
	}

	/**
	 * A partial piece is copied into a pooled array of its exact length so only valid bytes are
	 * written; a full piece is written from its own array.
	 */
	private void send(Piece piece) {
		trace("send");
		if (pool == null) {
			pool = new byte[LEN_BITS][];
			for (int at = 0; at < LEN_BITS; at ++)
				pool[at] = new byte[at];
		}

		if ((piece.length > 0) && (piece.length < LEN_BITS)) {
			byte[] bits = pool[piece.length];
			System.arraycopy(piece.bits, 0, bits, 0, piece.length);
			send(txCharacteristic, bits);
		} else
			send(txCharacteristic, piece.bits);
	}

	/**
	 * Stores the code where getError() reads it, then reports it.
	 */
	public void setError(int error) {
		params[KEY_ERROR - KEY_MIN] = (byte)error;
		listener.onError(this, error);
	}

	public void setMode(int mode) {
		this.mode = mode;
		send(Protocol.CMD_MODE, (byte)mode);
	}

	public void setTimeout(int tick) {
		timeout = tick;
	}

	/**
	 * Only stops scanning; status and the ticker are left as they are, so while scanning the
	 * ticker's timeout can still restart the scan.
	 */
	public void stop() {
		trace("stop");
		stopScan();
	}
}
