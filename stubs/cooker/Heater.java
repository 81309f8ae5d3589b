// Stand-in for the induction cooker, the Bluetooth LE device that the app remote-controls. It is not the
// real heater: it lives on Robolectric's Bluetooth shadows and computes every report from what the app
// sent it and from its own clock on the main looper (../shared/HEATER.md, kitchen/a/Protocol.java).
package cooker;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import kitchen.a.Protocol;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public class Heater {
  private static final int TICK = 100, SPACING = 10, PIECE = 18;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final BluetoothDevice device;
  private final BluetoothGattCharacteristic download;
  private final BluetoothGattCharacteristic upload;
  private final BluetoothGattService heaterService = new BluetoothGattService(Protocol.UID_HEATER, BluetoothGattService.SERVICE_TYPE_PRIMARY);
  private final ArrayDeque<byte[]> outbox = new ArrayDeque<>();
  private final Random advDelay;
  private final String hardware, software;
  private final byte[] regs = new byte[256];
  private final boolean[] held = new boolean[256];
  private final ByteArrayOutputStream program = new ByteArrayOutputStream();
  private final ByteArrayOutputStream changes = new ByteArrayOutputStream();

  private BluetoothGatt gatt;
  private boolean connected, on = true, sending;
  private int pieces, pc = -1, wait, waitValue, startTemperature;
  private long lastSecond;
  /** Everything the app wrote, one entry a write: a test reads it as the heater's log. */
  public final List<byte[]> received = new ArrayList<>();

  public Heater(String address, String name, String hardware, String software, boolean bonded) {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    device = adapter.getRemoteDevice(address);
    this.hardware = hardware;
    this.software = software;
    shadowOf(device).setName(name);
    download = new BluetoothGattCharacteristic(Protocol.UID_DOWNLOAD, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    download.addDescriptor(new BluetoothGattDescriptor(Protocol.UID_CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
    upload = new BluetoothGattCharacteristic(Protocol.UID_UPLOAD, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
      // Android's BluetoothGattCharacteristic.setValue only stores the bytes, but this one also
      // posts a copy to receive on the main looper, so the heater handles a write only when the
      // looper next runs.
      @Override public boolean setValue(byte[] value) {
        final byte[] bits = value.clone();
        handler.post(() -> receive(bits));
        return super.setValue(value);
      }
    };
    heaterService.addCharacteristic(download);
    heaterService.addCharacteristic(upload);
    if (bonded) bond();
    set(45, bonded ? Protocol.MODE_TEMPERATURE : Protocol.MODE_PAIRING);
    setShort(104, 2500);
    shadowOf(device).setGattConnectionInterceptor(this::onConnectGatt);
    lastSecond = SystemClock.uptimeMillis();
    advDelay = new Random(address.hashCode());
    handler.postDelayed(this::tick, TICK);
    handler.postDelayed(this::advertise, TICK);
  }

  /** The device information service of one link: its reads are answered over that link alone. */
  private BluetoothGattService infoService(BluetoothGatt gatt) {
    BluetoothGattService service = new BluetoothGattService(Protocol.UID_DEVINFO, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    service.addCharacteristic(info(gatt, Protocol.UID_HDWRE, hardware));
    service.addCharacteristic(info(gatt, Protocol.UID_SFWRE, software));
    return service;
  }

  /**
   * Readable over the air: the shadow, which would answer inside the app's readCharacteristic, asks
   * for the properties and finds it unreadable; the heater answers later, on the looper.
   */
  private BluetoothGattCharacteristic info(BluetoothGatt gatt, UUID uuid, String value) {
    BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ) {
      // Android's getProperties returns the properties given to the constructor. This one returns
      // 0 despite PROPERTY_READ, and each call also posts the characteristic's value as a read
      // answer SPACING ms later.
      @Override public int getProperties() {
        handler.postDelayed(() -> {
          if (Heater.this.gatt == gatt && connected && !shadowOf(gatt).isClosed())
            shadowOf(gatt).getGattCallback().onCharacteristicRead(gatt, this, getValue(), BluetoothGatt.GATT_SUCCESS);
        }, SPACING);
        return 0;
      }
    };
    c.setValue(value);
    return c;
  }

  public BluetoothDevice getDevice() { return device; }
  public boolean isConnected() { return connected; }
  public int get(int key) { return regs[key] & 0xFF; }
  public int getShort(int key) { return get(key) | get(key + 1) << 8; }
  public byte[] getProgram() { return program.toByteArray(); }

  /** The link drops, as when the heater is switched off or carried out of range. */
  public void drop() {
    if (gatt != null) shadowOf(gatt).notifyDisconnection(device.getAddress());
    connected = false;
    gatt = null;
  }

  /** Switched off: it stops advertising and answering; on again, it advertises. */
  public void setPower(boolean on) {
    if (!on) drop();
    this.on = on;
  }

  private void bond() {
    shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
    shadowOf(device).setCreatedBond(true);
    Set<BluetoothDevice> bonded = new HashSet<>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
    bonded.add(device);
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
  }

  private void onConnectGatt(BluetoothGatt gatt) {
    if (!on || this.gatt != null) return;
    this.gatt = gatt;
    ShadowBluetoothGatt shadow = shadowOf(gatt);
    shadow.addDiscoverableService(heaterService);
    shadow.addDiscoverableService(infoService(gatt));
    handler.postDelayed(() -> {
      if (this.gatt != gatt || shadow.isClosed()) return;
      if (get(45) == Protocol.MODE_PAIRING) {
        bond();
        set(45, Protocol.MODE_TEMPERATURE);
      }
      shadow.notifyConnection(device.getAddress());
      connected = true;
      for (int key = 0; key < regs.length; key++) if (held[key]) changes.write(new byte[] {(byte) key, regs[key]}, 0, 2);
    }, TICK);
  }

  private void tick() {
    handler.postDelayed(this::tick, TICK);
    if (gatt != null && shadowOf(gatt).isClosed()) {
      gatt = null;
      connected = false;
    }
    Set<BluetoothDevice> bonded = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
    if (device.getBondState() != BluetoothDevice.BOND_BONDED && bonded.contains(device)) {
      bonded = new HashSet<>(bonded);
      bonded.remove(device);
      shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
    }
    long now = SystemClock.uptimeMillis();
    while (now - lastSecond >= 1000) {
      lastSecond += 1000;
      if (on) second();
    }
    report();
  }

  /** Each advertising event comes up to 10 ms late, at random, as Bluetooth LE has it. */
  private void advertise() {
    handler.postDelayed(this::advertise, TICK + advDelay.nextInt(11));
    if (!on || gatt != null) return;
    ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -50, SystemClock.elapsedRealtimeNanos());
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    if (adapter.getBluetoothLeScanner() == null) return;
    for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(adapter.getBluetoothLeScanner()).getActiveScans()) {
      boolean match = scan.scanFilters().isEmpty();
      for (ScanFilter filter : scan.scanFilters()) match |= filter.matches(result);
      ScanCallback callback = scan.scanCallback();
      if (match && callback != null) callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }
  }

  private byte[] advertisement() {
    ByteBuffer b = ByteBuffer.allocate(31).order(ByteOrder.LITTLE_ENDIAN);
    b.put((byte) 2).put((byte) 1).put((byte) 6);
    b.put((byte) 17).put((byte) 7)
        .putLong(Protocol.UID_HEATER.getLeastSignificantBits())
        .putLong(Protocol.UID_HEATER.getMostSignificantBits());
    b.put((byte) 7).put((byte) 0xFF).putShort((short) 0xFFFF)
        .put((byte) 45).put(regs[45]).put((byte) 104).put(regs[104]);
    return Arrays.copyOf(b.array(), b.position());
  }

  /** What the app wrote, read the way Appliance reads what it receives. */
  private void receive(byte[] bits) {
    if (gatt == null) return;
    received.add(bits);
    for (int at = 0; at + 1 < bits.length; at += 2) {
      int key = bits[at] & 0xFF, arg = bits[at + 1] & 0xFF;
      if (key >= 82 && key <= 97) {
        lob(key, arg, Arrays.copyOfRange(bits, at + 2, bits.length));
        return;
      }
      command(key, arg);
    }
  }

  private void lob(int key, int count, byte[] data) {
    if (count == 0) {
      if (key == Protocol.LOB_PROGID) {
        byte[] p = getProgram();
        int id = 0;
        for (int at = 0; at + 3 < p.length; at += 2)
          if (p[at] == 0 && p[at + 1] == 0) {
            id = p[at + 3];
            break;
          }
        notify(new byte[] {(byte) key, 1, 0, (byte) id});
      }
      return;
    }
    if (key != Protocol.LOB_PROGRAM) return;
    if (count == 1) {
      program.reset();
      pieces = 0;
    }
    if (count != pieces + 1) return;
    program.write(data, 0, data.length);
    notify(new byte[] {(byte) key, (byte) count});
    pieces = data.length < PIECE ? -1 : count; // a short piece ends the program
  }

  private void command(int key, int arg) {
    switch (key) {
      case Protocol.CMD_MODE:
        if (arg == Protocol.MODE_TEMPERATURE) {
          pc = -1;
          setShort(Protocol.CMD_POWER_LO, 0);
          setShort(Protocol.CMD_TIMER_LO, 0);
          setShort(Protocol.CMD_TEMPERATURE_LO, 0);
          set(Protocol.CMD_LIGHT, 0);
        } else if (arg >= 134 && arg <= 137) {
          int flag = arg < 136 ? Protocol.FLAGS_LOUD : Protocol.FLAGS_REMOTE;
          set(Protocol.RSP_FLAGS_LO, arg % 2 == 0 ? get(Protocol.RSP_FLAGS_LO) | flag : get(Protocol.RSP_FLAGS_LO) & ~flag);
          return;
        } else if (arg == Protocol.MODE_PLAY) {
          pc = 0;
          setShort(Protocol.CMD_STEP_LO, 0);
          wait = 0;
        }
        set(key, arg);
        break;
      case Protocol.CMD_LIGHT:
        set(key, arg);
        int level = arg & 0x7F;
        if ((arg & 0x80) != 0) setShort(Protocol.CMD_POWER_LO, level >= 1 && level <= 9 ? level * 10 : 0);
        break;
      default:
        if (key >= 34 && key <= 79) set(key, arg);
    }
  }

  private boolean heating() {
    return getShort(Protocol.CMD_POWER_LO) != 0 || (get(45) >= Protocol.MODE_L_1 && get(45) <= Protocol.MODE_L_9);
  }

  /** One simulated second: clock, timer, temperature and the running program. */
  private void second() {
    int timer = getShort(Protocol.CMD_TIMER_LO);
    if (timer > 0 && (heating() || pc >= 0)) {
      setShort(Protocol.CMD_TIMER_LO, --timer);
      if (timer == 0 && get(45) >= Protocol.MODE_L_1 && get(45) <= Protocol.MODE_L_9) command(45, Protocol.MODE_TEMPERATURE);
      else if (timer == 0 && (get(Protocol.CMD_LIGHT) & 0x7F) != 0) command(Protocol.CMD_LIGHT, 0x80);
    }
    int temperature = getShort(Protocol.RSP_TEMPERATURE_LO);
    if (heating()) temperature += 100;
    else if (temperature > 2500) temperature = Math.max(2500, temperature - 100);
    setShort(Protocol.RSP_TEMPERATURE_LO, temperature);
    if (pc >= 0) run();
    if (connected) changes.write(new byte[] {(byte) Protocol.RSP_CLOCK_LO, (byte) (SystemClock.uptimeMillis() / 1000)}, 0, 2);
  }

  /** Steps through the program, one pair a step, until it has to wait. */
  private void run() {
    byte[] p = getProgram();
    while (pc >= 0) {
      if (waiting()) return;
      wait = 0;
      if (pc + 1 >= p.length || (p[pc] == 0 && p[pc + 1] == 0)) {
        command(45, Protocol.MODE_TEMPERATURE);
        return;
      }
      int key = p[pc] & 0xFF, arg = p[pc + 1] & 0xFF;
      pc += 2;
      setShort(Protocol.CMD_STEP_LO, getShort(Protocol.CMD_STEP_LO) + 1);
      switch (key) {
        case Protocol.PRG_WAIT:
          set(45, arg);
          if (arg == Protocol.MODE_WAITTIME || arg == Protocol.MODE_WAITNEXT) wait = arg;
          break;
        case Protocol.PRG_WAITTIMER_LO:
        case Protocol.PRG_WAITTEMPERATURE_LO:
        case Protocol.PRG_WAITRELTEMP_LO:
          wait = key;
          waitValue = arg | (get(key + 1) << 8);
          startTemperature = getShort(Protocol.RSP_TEMPERATURE_LO);
          break;
        default:
          set(key, arg);
      }
    }
  }

  private boolean waiting() {
    switch (wait) {
      case Protocol.MODE_WAITTIME: return getShort(Protocol.CMD_TIMER_LO) > 0;
      case Protocol.MODE_WAITNEXT: return true;
      case Protocol.PRG_WAITTIMER_LO: return getShort(Protocol.CMD_TIMER_LO) > waitValue;
      case Protocol.PRG_WAITTEMPERATURE_LO: return getShort(Protocol.RSP_TEMPERATURE_LO) < waitValue;
      case Protocol.PRG_WAITRELTEMP_LO: return getShort(Protocol.RSP_TEMPERATURE_LO) - startTemperature < waitValue;
      default: return false;
    }
  }

  private void set(int key, int value) {
    held[key] = true;
    if ((regs[key] & 0xFF) == (value & 0xFF)) return;
    regs[key] = (byte) value;
    changes.write(new byte[] {(byte) key, (byte) value}, 0, 2);
  }

  private void setShort(int key, int value) {
    set(key, value);
    set(key + 1, value >> 8);
  }

  /** Reports the changed registers, at most 20 bytes a notification. */
  private void report() {
    byte[] all = changes.toByteArray();
    changes.reset();
    if (!connected) return;
    for (int at = 0; at < all.length; at += 20) notify(Arrays.copyOfRange(all, at, Math.min(all.length, at + 20)));
  }

  private void notify(byte[] bits) {
    outbox.add(bits);
    if (!sending) send();
  }

  /** One notification at a time, spaced so that the app has parsed one before the next. */
  private void send() {
    byte[] bits = outbox.poll();
    sending = bits != null;
    if (bits == null) return;
    BluetoothGatt gatt = this.gatt;
    BluetoothGattDescriptor cccd = download.getDescriptor(Protocol.UID_CCCD);
    if (gatt != null && connected && Arrays.equals(cccd.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
      download.setValue(bits);
      shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, download);
    }
    handler.postDelayed(this::send, SPACING);
  }
}
