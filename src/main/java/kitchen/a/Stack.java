/*
 * Wraps Android's Bluetooth LE API for one peripheral at a time: scanning, connecting, service
 * discovery, reads, writes and notification switching, with every outcome reported to a single
 * Listener. The usual order is startScan, during which the inner Callback records each result's
 * device, then connect, then discover once onConnected has been called, and finally request,
 * setNotification or send after onDiscovered. The int status field is shared by the public calls,
 * the scan callback and the GATT callbacks, and it alone records how far along that order the
 * object is. move hands an open connection over to a fresh Stack.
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
import android.util.Log;

import java.util.List;
import java.util.Set;
import java.util.UUID;

public class Stack extends BluetoothGattCallback {

  private final static String TAG = Stack.class.getSimpleName();

  /**
   * Status values are compared numerically, so their order matters. disconnect closes the GATT
   * only from CONNECTING upward, a scan result raises READY or SCANNING to ACTIVE, and the scanned
   * device is replaced only while status is below CONNECTING.
   */
  public final static int STATUS_OFF = 0;
  public final static int STATUS_READY = 1;
  public final static int STATUS_SCANNING = 2;
  public final static int STATUS_ACTIVE = 3;
  public final static int STATUS_CONNECTING = 4;
  public final static int STATUS_CONNECTED = 5;
  public final static int STATUS_DISCOVERING = 6;
  public final static int STATUS_DISCOVERED = 7;
  public final static int STATUS_NOTIFIED = 8;


  /**
   * In request, only REQUEST_READ and REQUEST_ENABLENOTIFICATION start a GATT operation. To turn
   * notifications off, use setNotification.
   */
  public final static int REQUEST_READ = 0;
  public final static int REQUEST_WRITE = 1;
  public final static int REQUEST_ENABLENOTIFICATION = 2;
  public final static int REQUEST_DISABLENOTIFICATION = 3;
  private BluetoothAdapter adapter;
  private BluetoothLeScanner scanner;
  private Listener listener;
  /**
   * A single instance is kept because stopScan and onScanFailed must pass the same callback object
   * that started the scan.
   */
  private Callback callback = new Callback();
  /**
   * Set by scan results while status is below CONNECTING, or copied in by move. connect,
   * createBond and removeBond() dereference it.
   */
  protected BluetoothDevice device;
  private BluetoothGatt gatt;
  protected Context context;
  /**
   * Read and written by the public calls and by both callback classes. onConnectionStateChange
   * must use this.status, because its parameter of the same name shadows this field.
   */
  protected int status;

  public int extra;

  /**
   * Throws when no manager or adapter exists. The scanner can be null while Bluetooth is off; a
   * scan looks it up again.
   */
  public Stack(Context context) throws Exception{
    BluetoothManager manager = (BluetoothManager) context.getSystemService(
        Context.BLUETOOTH_SERVICE);
    if (manager==null)
      throw new Exception("Unable to initialize BluetoothManager.");
    adapter = manager.getAdapter();
    if (adapter == null)
      throw new Exception("Unable to obtain a BluetoothAdapter.");
    scanner = adapter.getBluetoothLeScanner();
    this.context = context;
  }

  public void setListener(Listener listener) {
    this.listener = listener;
  }

  /**
   * Keeps the characteristic UUID's low 64 bits and the lowest 16 bits of its high half, zeroes
   * the top 32 bits and puts 0x2902 in bits 32–47. For example,
   * 00002a00-0000-1000-8000-00805f9b34fb becomes 00002902-0000-1000-8000-00805f9b34fb, the same
   * value as Protocol.UID_CCCD.
   */
  private UUID cccd(BluetoothGattCharacteristic characteristic) {
    UUID uuid = characteristic.getUuid();
    long mostSignificantBits = uuid.getMostSignificantBits();
    mostSignificantBits = mostSignificantBits & 0x00000000ffffL;
    mostSignificantBits = mostSignificantBits | 0x290200000000L;
    return new UUID(mostSignificantBits, uuid.getLeastSignificantBits());
  }

  public void connect() {
    trace("connect");
    status = STATUS_CONNECTING;
    // autoConnect is false, so this is a direct connection attempt. This object receives every
    // GATT callback for the returned handle, and device must already be set.
    gatt = device.connectGatt(
        context,
        false,
        this);
  }

  public boolean createBond() {
    trace("createBond");
    return device.createBond();
  }

  public void disconnect() {
    trace("disconnect");
    // Below CONNECTING this object has opened no GATT, so there is nothing to close. Status
    // becomes READY in both cases.
    if (status>=STATUS_CONNECTING)
      gatt.close();
    status = STATUS_READY;
  }

  public void discover() {
    trace("discover");
    status = STATUS_DISCOVERING;
    // The result arrives in onServicesDiscovered. Service and characteristic lookups succeed only
    // after that.
    gatt.discoverServices();
  }

  public BluetoothGattCharacteristic gattCharacteristic(
      UUID service,
      UUID characteristic) {
    try {
      // A missing service makes getService return null and the chained call throw; that case and a
      // null gatt both end in a null return.
      return gatt.getService(service).getCharacteristic(characteristic);
    }catch (Exception e) {
      return null;
    }
  }

  public int getStatus() {
    return status;
  }

  private void trace(String msg) {
    // The message is used as the log tag and the current status number as the log text.
    Log.w("  >>" + msg, Integer.toString(status));
  }

  /**
   * The new Stack takes over device, gatt, status and listener, and this one is left READY with no
   * gatt. The gatt was opened with this object as its callback, so its events keep arriving here.
   * The method returns null if the constructor throws.
   */
  public Stack move() {
    try {
      Stack stack = new Stack(context);
      stack.setListener(listener);
      stack.device = device;
      stack.gatt = gatt;
      stack.status = status;
      gatt = null;
      status = STATUS_READY;
      return stack;
    }catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  @Override
  public void onCharacteristicRead(
      BluetoothGatt gatt,
      final BluetoothGattCharacteristic characteristic,
      int status) {
    trace("onCharacteristicRead");
    // Only a successful read reaches the listener. The two security failures are logged, and any
    // other status is dropped.
    switch (status) {
      case BluetoothGatt.GATT_SUCCESS:
        listener.onReceived(characteristic);
        break;
      case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
        Log.e(TAG, "GATT_INSUFFICIENT_AUTHENTICATION");
        break;
      case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
        Log.e(TAG, "GATT_INSUFFICIENT_ENCRYPTION");
        break;
    }
  }

  @Override
  public void onCharacteristicChanged(
      BluetoothGatt gatt,
      BluetoothGattCharacteristic characteristic) {
    // This callback has no status parameter, so this logs the field.
    Log.d(TAG, "onCharacteristicChanged: " + status);
    listener.onReceived(characteristic);
  }

  @Override
  public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
    trace("onConnectionStateChange:" + status + "," + newState);
    switch (status) {
      case BluetoothGatt.GATT_SUCCESS:
        switch (newState) {
          case BluetoothProfile.STATE_CONNECTED:
            // onConnected fires only when this object itself was CONNECTING, so a repeated
            // connected event does not report twice.
            if (this.status==STATUS_CONNECTING) {
              this.status=STATUS_CONNECTED;
              listener.onConnected(device);
            }
            break;
          case BluetoothProfile.STATE_DISCONNECTED:
            this.status=STATUS_READY;
            // This closes the handle passed in by Android, not the field.
            gatt.close();
            listener.onDisconnected(device);
            break;
        }
        break;
      default:
        // Any non-success status, whatever newState is, drops to READY, closes the handle and
        // reports onError instead of onDisconnected.
        this.status=STATUS_READY;
        gatt.close();
        listener.onError();
        break;
    }
  }

  @Override
  public void onServicesDiscovered(BluetoothGatt gatt, int status){
    trace("onServicesDiscovered");
    // The status argument is not checked, so a failed discovery also sets DISCOVERED and passes
    // the gatt to the listener.
    this.status=STATUS_DISCOVERED;
    listener.onDiscovered(gatt);
  }

  public void removeBond() {
    try {
      // removeBond is invoked by reflection because BluetoothDevice does not expose it publicly.
      // Every failure is swallowed, so the caller gets no result.
      device.getClass()
          .getMethod("removeBond", (Class[]) null)
          .invoke(device, (Object[]) null);
    }catch (Exception e){}
  }

  public boolean removeBond(String address) {
    try {
      // Any exception, whether from the set or from the reflective call, makes the method return
      // false.
      Set<BluetoothDevice> set = adapter.getBondedDevices();
      if (set.size()>0) {
        for (BluetoothDevice device: set) {
          Log.w(TAG, "bonded device: " + device.getAddress());
          // Addresses are compared with equals, so letter case must match. The first match is
          // unbonded and true is returned without checking the rest.
          if (device.getAddress().equals(address)) {
            Log.w(TAG, "found bonded device: " + device.getAddress());
            device.getClass()
                .getMethod("removeBond", (Class[]) null)
                .invoke(device, (Object[]) null);
            return true;
          }
        }
      }
    }catch (Exception e){
    }
    return false;
  }

  public BluetoothGattCharacteristic request(UUID uuidService, UUID uuidCharacteristic, int type) {
    // Returns null, without sending anything, when there is no adapter or gatt, when the service
    // or characteristic is missing, or when enabling notification finds no descriptor. Otherwise
    // it returns the characteristic; a read's value arrives later through onReceived.
    if (adapter==null||gatt==null)
      return null;
    BluetoothGattCharacteristic characteristic;
    BluetoothGattService service;
    service = gatt.getService(uuidService);
    if (service!=null) {
      characteristic = service.getCharacteristic(uuidCharacteristic);
      if (characteristic!=null) {
        switch (type) {
          case REQUEST_READ:
            trace("request read " + uuidCharacteristic);
            gatt.readCharacteristic(characteristic);
            break;
          case REQUEST_ENABLENOTIFICATION:
            // Local notification delivery is switched on before the descriptor lookup, so it stays
            // on even when that lookup fails and null is returned.
            gatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(cccd(characteristic));
            if (descriptor==null)
              return null;
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
            trace("request notify " + uuidCharacteristic);
            break;
        }
      }
    }else
      characteristic = null;
    return characteristic;
  }

  public BluetoothGattCharacteristic setNotification(
      UUID serviceUuid,
      UUID characteristicUuid,
      boolean on) {
    try {
      // A missing gatt, service, characteristic or descriptor throws a NullPointerException, which
      // is caught and turned into a null return.
      BluetoothGattCharacteristic characteristic =
          gatt.getService(serviceUuid).getCharacteristic(characteristicUuid);
      gatt.setCharacteristicNotification(characteristic, on);
      BluetoothGattDescriptor descriptor =
          characteristic.getDescriptor(cccd(characteristic));
      // on selects the enable or disable value, so unlike request this can also turn notifications
      // off.
      descriptor.setValue(on ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
          : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
      gatt.writeDescriptor(descriptor);
      return characteristic;
    }catch (Exception e) {
      return null;
    }
  }

  public void send(BluetoothGattCharacteristic characteristic, byte[] bytes) {
    // bytes[0] is read for the trace, so an empty array throws before anything is sent. A negative
    // first byte prints sign-extended; for example, -126 shows as 0xffffff82.
    trace("send: 0x" + Integer.toHexString(bytes[0]) + "/"+bytes.length);
    characteristic.setValue(bytes);
    gatt.writeCharacteristic(characteristic);
  }

  public void startScan(List<ScanFilter> filterList) {
    // If the adapter is not on, the call does nothing and status keeps its value.
    if (adapter.getState()!=BluetoothAdapter.STATE_ON)
      return;
    trace("startScan");
    status = STATUS_SCANNING;
    if (scanner == null)
      scanner = adapter.getBluetoothLeScanner();
    // Low-latency mode scans at the highest duty cycle. Results go to the shared callback.
    scanner.startScan(
        filterList,
        new ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build(),
        callback);
  }

  public void stopScan() {
    if (adapter.getState()!=BluetoothAdapter.STATE_ON)
      return;
    trace("stopScan");
    if (scanner == null)
      scanner = adapter.getBluetoothLeScanner();
    // stopScan does not touch status, so ACTIVE stays ACTIVE until connect changes it.
    scanner.stopScan(callback);
  }

  /**
   * Every callback calls these methods without a null check, so a listener must be set before
   * scanning or connecting.
   */
  public interface Listener {
    public void onConnected(BluetoothDevice device);
    public void onDiscovered(BluetoothGatt gatt);
    public void onDisconnected(BluetoothDevice device);
    public void onError();
    public void onReceived(BluetoothGattCharacteristic characteristic);
    public void onScan(ScanResult result);
  }

  private class Callback extends ScanCallback {

    @Override
    public void onScanFailed(int errorCode) {
      trace("onScanFailed " + errorCode);
      // The scan is stopped with the same callback object, and status is not changed.
      scanner.stopScan(callback);
      listener.onError();
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
      Log.d(TAG, "onScanResult," + result.getDevice().getAddress());
      // The first result raises READY or SCANNING to ACTIVE. OFF is not raised.
      if (status < STATUS_ACTIVE && status > STATUS_OFF) {
        trace("active");
        status = STATUS_ACTIVE;
      }
      // Until connect sets CONNECTING, each result replaces device, so connect uses the latest
      // one. For example, at ACTIVE (3) a new device is taken, while at CONNECTING (4) device is
      // kept and the listener still receives the result.
      if (status<STATUS_CONNECTING)
        device = result.getDevice();
      listener.onScan(result);
    }
  }

}
