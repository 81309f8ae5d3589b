/*
 * Hosts the remote-control screen. On first launch it shows an agreement dialog, then checks
 * location and Bluetooth and connects through the Appliance object, which reports back through the
 * Appliance.Listener callbacks implemented here. After connecting, the code reads a hardware id,
 * which picks between two main fragments. It then reads a software version, which picks between a
 * mode-based command path and an older power/light register path; versions 80 to 88 are
 * disconnected. Connection, info, mode and parameter events are forwarded to the current fragment
 * through the local Listener, and fragment clicks come back through MyFragment.Listener. The
 * status field moves from IDLE to LEVEL_SET to TIMER_SET as a start request first sets a level,
 * then sends the timer and schedules a matching alarm once the device confirms the level.
 */
package com.jaltalin.remote;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

import kitchen.a.Appliance;
import kitchen.a.Protocol;
import kitchen.a.Recipe;

public class Main extends AppCompatActivity implements Appliance.Listener, MyFragment.Listener {
    public static final int BETA = 96;

    private static final String TAG = Main.class.getSimpleName();
    private static final boolean LOGENABLE = true;

    private static final String SP_IS_FIRST_ENTER_APP = "SP_IS_FIRST_ENTER_APP";
    private static final String DID_USER_GRANT_PERMISSION_DENY = "DID_USER_GRANT_PERMISSION_DENY";
    private static final String HARDWARE_LAST_USED_ISC300 = "HARDWARE_LAST_USED_ISC300";

    /**
     * Versions 1 to 73 take the old power/light path, 74 to 79 and anything above 88 take the mode
     * path, and 80 to 88 are disconnected in onInfo. softwareV 0 means the version is not read
     * yet, so neither path runs.
     */
    public static final int oldFirmVer = 73;
    public static final int theromixVerMin = 80, theromixVerMax = 88;

    /**
     * Values for status. OFF is set in onPause, and only a status above OFF lets onDisconnected
     * and onError reconnect.
     */
    public static final int OFF = 0, IDLE = 1, LEVEL_SET = 2, TIMER_SET = 3;

    /**
     * Request code shared by setAlarm and cancelAlarm, so that the cancel matches the
     * PendingIntent the set created.
     */
    public static final int ALARM_ID = 0;

    private Adapter adapter;

    private MainFragment mainFragment;
    private C300MainFragment c300MainFragment;

    // after disconnect, connect again with this device, or null when need to scan.
    private String selectedDevice;

    /**
     * Last value read back from the device's timer registers. Zero sends status back to IDLE in
     * onParam.
     */
    private int runningTime;
    /**
     * Level 1 to 9, starting at 5. It maps to a mode by offset: level n becomes MODE_L_1 + n - 1.
     */
    private int levelStored;
    /**
     * Timer in seconds from the last start click. It is sent to the device as a low and a high
     * byte, and it drives setAlarm.
     */
    private int timer;
    private int status;
    /**
     * Software version from the device, or 0 until onInfo reads it. It is reset to 0 on disconnect
     * or error.
     */
    private int softwareV;
    /**
     * Fragment that receives forwarded events. It is set from onAttachFragment and
     * onHiddenChanged.
     */
    private Listener listener;

    private Appliance appliance;

    private AlertDialog dialog;

    public interface Listener {
        boolean onActive(Appliance appliance);
        void onInactive(Appliance appliance);
        void onConnected(Appliance appliance);
        void onTick(Appliance appliance);
        void onClock(Appliance appliance, int second);
        void onMode(Appliance appliance, int newMode, int oldMode);
        void onParam(Appliance appliance, int addr);
        void onInfo(Appliance appliance, int uid);
        void onDisconnected(Appliance appliance);
        void onError(Appliance appliance, int message);
        void onSent(Appliance appliance, int errCode);
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public int getStatus() {
        return status;
    }

    public int getBluetoothStatus() {
        return appliance.getStatus();
    }

    public void setStatus(int st) {
        status = st;
    }

    /**
     * Defaults to true, so the agreement dialog shows on every launch until enterApp stores false.
     */
    public boolean isFirstEnterApp() {
        return getSharedPreferences("remote", MODE_PRIVATE).getBoolean(SP_IS_FIRST_ENTER_APP, true);
    }

    /**
     * Defaults to false. onRequestPermissionsResult sets it to true, and once it is true, enterApp
     * and onResume never show the location prompt again.
     */
    public boolean isUserDeny() {
        return getSharedPreferences("remote", MODE_PRIVATE).getBoolean(DID_USER_GRANT_PERMISSION_DENY, false);
    }

    /**
     * Defaults to true, so a fresh install starts on the C300 fragment until onInfo stores the
     * real hardware type.
     */
    public boolean lastUsedIsc300() {
        SharedPreferences prefs = getSharedPreferences("remote", MODE_PRIVATE);
        boolean isc300 = prefs.getBoolean(HARDWARE_LAST_USED_ISC300, true);
        logMessage("HARDWARE_LAST_USED_ISC300: " + isc300);
        return isc300;
    }

    private void logMessage(String message) {
        if (LOGENABLE) Log.e(TAG, message);
    }

    /**
     * 用户未点击 拒绝 时，才会询问授权地理位置
     */
    private void askPermissionDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("小白炉遥控器将使用到地理位置权限");
        dialog.setMessage("由于小白炉遥控器app使用到蓝牙功能，需要您同意应用获取地理位置权限才能使用相关功能");
        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setPositiveButton("同意", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Request code 1 is the only one onRequestPermissionsResult handles.
                ActivityCompat.requestPermissions(Main.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
    }

    /**
     * Keeps the spanned summary text so the cancel button can restore it after a full agreement
     * has been shown.
     */
    SpannableStringBuilder ssb;// 富文本
    /**
     * True while the full agreement or privacy text is shown. It decides whether the cancel button
     * goes back or quits.
     */
    boolean isDetail;

    private void startDialog() {
        dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        // Not cancelable, so the dialog closes only through its two buttons and the app is not
        // entered without a choice.
        dialog.setCancelable(false);
        isDetail = false;
        Window window = dialog.getWindow();
        if (window != null) {
            window.setContentView(R.layout.dialog);
            window.setGravity(Gravity.CENTER);
            window.setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            params.dimAmount = 0.5f;
            window.setAttributes(params);

            final TextView title = window.findViewById(R.id.tv_title);
            final TextView textView = window.findViewById(R.id.tv_1);
            final TextView tvCancel = window.findViewById(R.id.tv_cancel);
            TextView tvAgree = window.findViewById(R.id.tv_agree);

            final String privatePrivacy = getString(R.string.privacyPolicy);
            final String userAgreement = getString(R.string.serviceAgreement);
            String msg = getString(R.string.privacyDialog);

            ssb = new SpannableStringBuilder();
            textView.setText(msg);
            ssb.append(msg);

            //设置6个字体的点击
            int firstStart = msg.indexOf("《");
            ClickableSpan clickableSpan1 = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    textView.setText(userAgreement);
                    title.setText("用户协议");
                    isDetail = true;
                    tvCancel.setText("返回");
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(Color.parseColor("#2E8FFF"));//设置文本颜色
                }
            };
            // The span covers six characters from the first "《", so each bracketed name in the
            // resource text must be six characters long. If the text has no "《", indexOf gives -1
            // and setSpan gets an invalid range.
            ssb.setSpan(clickableSpan1, firstStart, firstStart + 6, 0);

            // lastIndexOf picks the second bracketed name, so the first span opens the user
            // agreement and the second opens the privacy policy.
            int lastStart = msg.lastIndexOf("《");
            ClickableSpan clickableSpan2 = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    textView.setText(privatePrivacy);
                    title.setText("隐私政策");
                    isDetail = true;
                    tvCancel.setText("返回");
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(Color.parseColor("#2E8FFF"));//设置文本颜色
                }
            };
            ssb.setSpan(clickableSpan2, lastStart, lastStart + 6, 0);

            //不同意/返回 按钮
            tvCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In detail mode the button reads 返回. It restores the title, the summary text
                    // with its spans and the scroll position. Otherwise it reads 不同意 and closes
                    // the activity.
                    if (isDetail) {
                        title.setText("用户协议与隐私政策");
                        tvCancel.setText("不同意");
                        isDetail = false;
                        textView.scrollTo(0, 0);
                        textView.setText(ssb, TextView.BufferType.SPANNABLE);
                    } else {
                        Main.this.startFinish();
                    }
                }
            });
            tvAgree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Main.this.enterApp();
                }
            });
            //允许点击
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setText(ssb, TextView.BufferType.SPANNABLE);
        }

    }

    /**
     * Runs only from the agree button. On the first run onResume returned before its permission
     * check and connect, so those steps run here instead. commit writes synchronously, so later
     * calls to isFirstEnterApp already see false.
     */
    private void enterApp() {
        SharedPreferences sharedPreferences = getSharedPreferences("remote", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(SP_IS_FIRST_ENTER_APP, false);
        editor.commit();
        dialog.cancel();

        // 检查GPS是否打开，因为搜索蓝牙使用到GPS权限
        // 若无开启相关权限，则弹出对话框让用户去授权GPS
        checkLocationEnabled();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (isUserDeny() == false) {
                // 如果用户未选择 拒绝，则检查是否有地理位置权限
                int ret = ContextCompat.checkSelfPermission(Main.this, Manifest.permission.ACCESS_FINE_LOCATION);
                //如果没有获取权限，那么可以提示用户去设置界面--->应用权限开启权限
                if (ret != PackageManager.PERMISSION_GRANTED) {
                    askPermissionDialog();
                }
            }
        }
        // Connects only if the adapter is enabled. If it is off, a toast asks the user to turn it
        // on, and mReceiver connects on STATE_ON.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (null != mBluetoothAdapter){
            if (!mBluetoothAdapter.isEnabled()) {
                Toast.makeText(this, "蓝牙未开启，请打开蓝牙", Toast.LENGTH_SHORT).show();
            }else{
                appliance.connect();
            }
        }
    }

    private void startFinish() {
        dialog.cancel();
        finish();
    }

    /*
    检查手机GPS是否已打开，若无，则弹出对话框，进入相应界面打开GPS
     */
    private void checkLocationEnabled() {
        // Runs only on M and above. The dialog appears when both the GPS and network providers are
        // off and offers the location settings screen. The caller continues either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final LocationManager lm = (LocationManager) this.getSystemService(LOCATION_SERVICE);
            if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle(R.string.alert_title)
                        .setMessage(R.string.location_alert)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int id) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    Main.this.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int id) {
                                d.cancel();
                            }
                        });
                dialog.show();
            }
        }
    }

    // remove unbonded
    public void removeDevice(int position) {
        // The address is read before removeItem shifts the positions. The list refresh is posted
        // to the UI thread, so this method works from any thread.
        appliance.removeBond(adapter.getItem(position).addr);
        adapter.removeItem(position);
        Log.w(TAG, "removed, devices: " + adapter.toString());
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Receives only ACTION_STATE_CHANGED, per makeFilter. On STATE_ON it replaces the appliance
     * field with a new Appliance and connects. Any exception is ignored: if the constructor
     * throws, the old appliance stays. A missing EXTRA_STATE reads as 0, which matches no case.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)) {
                        case BluetoothAdapter.STATE_OFF:
                            Log.e("TAG", "STATE_OFF");
                            Toast.makeText(Main.this, "蓝牙未开启，请打开蓝牙", Toast.LENGTH_LONG).show();
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            Log.e("TAG", "STATE_TURNING_OFF");
                            break;
                        case BluetoothAdapter.STATE_ON:
                            Log.e("TAG", "STATE_ON");
                            try{
                                appliance = new Appliance(getApplication(), Main.this);
                                appliance.connect();
                            }catch(Exception ex){

                            }

                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            Log.e("TAG", "TURNING_ON");
                            break;
                    }
                    break;
            }
        }
    };

    @Override public void onHiddenChanged(MyFragment myFragment) {
        try {
            // A fragment that does not implement Listener throws ClassCastException, which is
            // ignored, so listener keeps the previous fragment.
            listener = (Listener) myFragment;
        } catch (Exception ignore) {
        }
    }

    private IntentFilter makeFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        return intentFilter;
    }

    public void setAlarm() {
        Log.w(TAG, "set alarm");

        Context context = getApplicationContext();
        // Splits timer seconds into hours and whole minutes, dropping the leftover seconds. For
        // example, 5430 gives hours 1 and minutes (5430 - 3600) / 60 = 30, with 30 seconds
        // dropped.
        int hours = timer / 3600, minutes = (timer - hours * 3600) / 60;
        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY), minute = calendar.get(Calendar.MINUTE), second = calendar.get(Calendar.SECOND);

        // lenient calendar rolls hours past midnight over to the next day
        calendar.set(Calendar.HOUR_OF_DAY, hour + hours);
        calendar.set(Calendar.MINUTE, minute + minutes);
        // Keeps the current second. At 23:50:10, adding 1 h 30 min sets hour 24 and minute 80,
        // which the calendar rolls to 01:20:10 the next day.
        calendar.set(Calendar.SECOND, second);

        Intent intent = new Intent(context, AlarmReceiver.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Names the receiver as the package name plus ".AlarmReceiver". cancelAlarm must build
            // the intent the same way, or the cancel will not match.
            intent.setComponent(new ComponentName(context.getPackageName(), context.getPackageName() + ".AlarmReceiver"));
        }
        // The same request code with FLAG_UPDATE_CURRENT yields one PendingIntent, so each new
        // setAlarm replaces the earlier alarm instead of adding another.
        PendingIntent sender = PendingIntent.getBroadcast(context, ALARM_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Picks the most exact wake-up alarm each API level offers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarm.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
        } else {
            alarm.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
        }
    }

    /**
     * Rebuilds the exact intent and request code from setAlarm so AlarmManager finds the matching
     * alarm. With no alarm set, the cancel has no effect.
     */
    public void cancelAlarm() {
        Context context = getApplicationContext();
        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setComponent(new ComponentName(context.getPackageName(), context.getPackageName() + ".AlarmReceiver"));
        }
        PendingIntent sender = PendingIntent.getBroadcast(context, ALARM_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarm.cancel(sender);
    }

    @Override public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        Log.w(TAG, "onAttached()" + fragment);
        try {
            // Only fragments that implement Listener become the event target. For any other
            // fragment the cast fails silently and the current target stays.
            listener = (Listener) fragment;
        } catch (Exception ignore) {
        }
        super.onAttachFragment(fragment);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);
        // The dialog only covers the screen. onCreate still builds the appliance, the device list
        // and the fragment behind it.
        if (isFirstEnterApp()) {
            startDialog();
        }
        // prepare for BLE
        try {
            appliance = new Appliance(getApplication(), this);

            // The device list is restored from the string onPause saved. On the first run there is
            // no saved list, so null is passed.
            adapter = new Adapter(this, new DeviceList(getSharedPreferences("remote", MODE_PRIVATE).getString("devices", null)));

            // With no selected device, onActive accepts any device that is pairing or already
            // bonded.
            selectedDevice = null;

            levelStored = 5;

            SharedPreferences prefs = getSharedPreferences("remote", MODE_PRIVATE);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            // make sure the fragment is proper
            if (prefs.getBoolean(HARDWARE_LAST_USED_ISC300, true)) {
                c300MainFragment = new C300MainFragment();
                transaction.replace(R.id.main_frame, c300MainFragment).commit();
            } else {
                mainFragment = new MainFragment();
                transaction.replace(R.id.main_frame, mainFragment).commit();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override public boolean onActive(Appliance appliance) {
        // Returning true accepts the connection. If selectedDevice is null, any address qualifies;
        // otherwise only an address equal to it does.
        if (selectedDevice == null || appliance.getAddress().equals(selectedDevice)) {
            // In pairing mode the device is bonded on the spot. Otherwise only an already bonded
            // device is accepted.
            if (appliance.getMode() == Protocol.MODE_PAIRING) {
                appliance.createBond();

                return true;
            } else if (appliance.getBondState() == BluetoothDevice.BOND_BONDED) {
                return true;
            }
        }

        // doesn't connect if devices not match or has't bond
        return false;
    }

    // read product info firstly when connected
    @Override public void onConnected(Appliance appliance) {
        listener.onConnected(appliance);
        // Starts the info chain: the hardware reply in onInfo requests the software version, which
        // then sets softwareV for every later mode and param decision.
        appliance.request(Protocol.UID_DEVINFO, Protocol.UID_HDWRE, 0);
    }

    @Override public void onDisconnected(Appliance appliance) {
        Log.w(TAG, "onDisconnected");
        // Marks the device that was current as unavailable in the list, then clears the current
        // device.
        adapter.setUnavailable(adapter.getCurrent());
        adapter.setCurrent(null);

        listener.onDisconnected(appliance);

        // when disconnected, just reset the value
        timer = 0;
        softwareV = 0;

        // After onPause the status is OFF, so the disconnect caused by shutdown does not
        // reconnect. The reconnect uses the appliance field, not the callback's parameter.
        if (status > OFF) {
            status = IDLE;

            // try connect again
            this.appliance.connect();
        }
    }

    @Override public void onError(Appliance appliance, int error) {
        Log.w(TAG, "onError");
        // Handles errors the same way as a disconnect: it clears the list state, resets the timer
        // and version, and reconnects while the activity is resumed.
        adapter.setUnavailable(adapter.getCurrent());
        adapter.setCurrent(null);

        listener.onError(appliance, error);

        // when disconnected, just reset the value
        timer = 0;
        softwareV = 0;

        if (status > OFF) {
            status = IDLE;

            // try connect again
            this.appliance.connect();
        }
    }

    @Override public void onInfo(Appliance appliance, int addr) {
        String info = appliance.getInfo(addr);

        listener.onInfo(appliance, addr);
        if (addr == Protocol.ID_HDWRE) {
            Log.w(TAG, "read hardwareid: " + info);
            Log.w(TAG, "devices: " + adapter.toString());
            SharedPreferences prefs = getSharedPreferences("remote", MODE_PRIVATE);
            boolean lastUsedIsc300 = lastUsedIsc300();
            // parseInt throws NumberFormatException if the hardware info is not a plain number.
            int hardware = Integer.parseInt(info);
            // Hardware id 701 or 702 selects the C300 fragment; any other id selects MainFragment.
            boolean isc300 = hardware == 701 || hardware == 702;

            // The fragment is swapped only when the reported hardware differs from the stored
            // choice. The new choice is saved, so the next onCreate starts on the right fragment.
            if (lastUsedIsc300 != isc300) {
                Log.w(TAG, "changing fragment: "  + lastUsedIsc300);
                prefs.edit().putBoolean(Main.HARDWARE_LAST_USED_ISC300, isc300).apply();
                if (isc300) {
                    if (c300MainFragment == null) {
                        c300MainFragment = new C300MainFragment();
                    }
                    // remove the top sub fragment before add a new one
                    getSupportFragmentManager().popBackStack();
                    getSupportFragmentManager().beginTransaction().replace(R.id.main_frame, c300MainFragment).commit();
                } else {
                    if (mainFragment == null) {
                        mainFragment = new MainFragment();
                    }
                    // remove the top sub fragment before add a new one
                    getSupportFragmentManager().popBackStack();
                    getSupportFragmentManager().beginTransaction().replace(R.id.main_frame, mainFragment).commit();
                }
            }

            // The software version is requested only after the hardware reply is handled, which
            // keeps the two reads in order.
            appliance.request(Protocol.UID_DEVINFO, Protocol.UID_SFWRE, 0);
        } else if (addr == Protocol.ID_SFWRE) {
            softwareV = Integer.parseInt(info);
            Log.w(TAG, "read software: " + info);

            // current not support theromix
            if (softwareV >= theromixVerMin && softwareV <= theromixVerMax) {
                // The device is neither listed nor made current.
                appliance.disconnect();
            } else {
                adapter.addItem(new DeviceList.Item(appliance.getAddress(), appliance.getName(), true, true));
                adapter.setCurrent(appliance.getAddress());
                // The fragment gets this address twice: once above, before the version check, and
                // again here after the device is listed and current.
                listener.onInfo(appliance, addr);
                // Modes from 1 up to MODE_LOCAL are switched to 0x86. Mode 0 is left as it is.
                if (appliance.getMode() <= Protocol.MODE_LOCAL && appliance.getMode() != 0) {
                    appliance.setMode(0x86);
                }
            }
        }
    }

    // keep sync between param and mode
    @Override public void onMode(Appliance appliance, int mode, int previous) {
        listener.onMode(appliance, mode, previous);
        // Runs only on the mode path. Old firmware and an unknown version (0) skip it, and onParam
        // handles the old firmware.
        if ((softwareV > oldFirmVer && softwareV < theromixVerMin) || softwareV > theromixVerMax) {
            // level modes
            if (mode >= Protocol.MODE_L_1 && mode <= Protocol.MODE_L_9) {
                // Completes a start request: onStartClick set the level and left status at
                // LEVEL_SET. Now the timer goes out as two bytes. For example, 5430 (0x1536) sends
                // 54 (0x36) as the low byte and 21 (0x15) as the high byte. Bits above 16 are
                // lost.
                if (status == LEVEL_SET) {
                    Log.w(TAG, "set timer: " + timer);
                    appliance.send(Protocol.CMD_TIMER_LO, (byte) timer);
                    appliance.send(Protocol.CMD_TIMER_HI, (byte) (timer >> 8));
                    setAlarm();

                    status = TIMER_SET;
                } else if (status == TIMER_SET) {
                    // A running timer is resent only when the level actually changed.
                    if (runningTime != 0 && timer > 0) {
                        // if currently running the timer
                        // when change mode, also need to change time
                        if (mode != previous) {
                            Log.w(TAG, "reset level, timer: " + timer);
                            appliance.send(Protocol.CMD_TIMER_LO, (byte) timer);
                            appliance.send(Protocol.CMD_TIMER_HI, (byte) (timer >> 8));
                            setAlarm();
                        }
                    }
                }
                // Inverse of the offset used in onStartClick: MODE_L_1 + 4 gives level 5.
                levelStored = mode - Protocol.MODE_L_1 + 1;
                // Tells the fragment to refresh its temperature display after the level changes.
                listener.onParam(appliance, Protocol.CMD_TEMPERATURE_LO);
            } else if (mode == Protocol.MODE_L_0 && previous != Protocol.MODE_L_0) {
                // back to idle: clear the timer and its alarm
                Log.w(TAG, "set timer to 0");
                timer = 0;
                appliance.send(Protocol.CMD_TIMER_LO, (byte) timer);
                appliance.send(Protocol.CMD_TIMER_HI, (byte) (timer >> 8));
                cancelAlarm();
            } else if (mode == Protocol.MODE_L_0) {
                cancelAlarm();
            }
        }
    }

    // keep sync between param and mode
    @Override public void onParam(Appliance appliance, int addr) {
        listener.onParam(appliance, addr);
        if (addr == Protocol.CMD_TIMER_LO || addr == Protocol.CMD_TIMER_HI) {
            // Reread after either timer byte changes, so runningTime always reflects both bytes.
            runningTime = appliance.getShort(Protocol.CMD_TIMER_LO);
            if (runningTime == 0) {
                status = IDLE;
            }
        }
        // keep old firmware working well
        if (softwareV <= oldFirmVer && softwareV > 0 && (addr == Protocol.CMD_POWER_LO || addr == Protocol.CMD_POWER_HI)) {
            // Power divided by 10 gives the level: 50 gives 5, and any power from 0 to 9 gives 0,
            // which counts as idle.
            int temp = appliance.getShort(Protocol.CMD_POWER_LO) / 10;
            Log.e(TAG, "cmd_light: " + temp);
            if (temp == 0) {
                timer = 0;
                appliance.send(Protocol.CMD_TIMER_LO, (byte) timer);
                appliance.send(Protocol.CMD_TIMER_HI, (byte) (timer >> 8));

                cancelAlarm();
                status = IDLE;
            } else if (temp >= 1 && temp <= 9) {
                // level mode
                levelStored = temp;
                // This mirrors onMode for old firmware: the power report that confirms a level
                // finishes a pending LEVEL_SET by sending the timer.
                if (status == LEVEL_SET) {
                    Log.w(TAG, "set timer: " + timer);
                    appliance.send(Protocol.CMD_TIMER_LO, (byte) timer);
                    appliance.send(Protocol.CMD_TIMER_HI, (byte) (timer >> 8));
                    setAlarm();

                    status = TIMER_SET;
                } else if (status == TIMER_SET) {
                    if (runningTime != 0 && timer > 0) {
                        // if currently running the timer
                        // when change mode, also need to change time
                        Log.w(TAG, "reset level, timer: " + timer);
                        appliance.send(Protocol.CMD_TIMER_LO, (byte) timer);
                        appliance.send(Protocol.CMD_TIMER_HI, (byte) (timer >> 8));
                        setAlarm();
                    }
                }
            }
        }
    }

    /**
     * Send results, ticks, clock and inactive events are not used here and are not forwarded.
     */
    @Override public void onSent(Appliance appliance, int errors) {
    }

    @Override public void onTick(Appliance appliance) {
    }

    @Override public void onClock(Appliance appliance, int second) {
    }

    @Override public void onInactive(Appliance appliance) {
    }

    @Override public void onPause() {
        Log.e(TAG, "stop bluetooth, save devices: " + adapter.toString());
        // OFF is set before shutdown, so the disconnect that follows does not trigger a reconnect
        // in onDisconnected.
        status = OFF;

        super.onPause();

        adapter.setPause();

        // need to unregister receiver
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }

        // record devices which has bond
        SharedPreferences prefs = getSharedPreferences("remote", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Saves the list in the form onCreate passes back to DeviceList.
        editor.putString("devices", adapter.toString());
        editor.commit();

        appliance.shutdown();

        appliance.stopScan();
    }

    @Override protected void onResume() {
        logMessage("onResume()");
        super.onResume();

        // IDLE lets disconnects and errors reconnect again while the activity is resumed.
        status = IDLE;

        // register bluetooth state listener
        registerReceiver(mReceiver, makeFilter());

        if (isFirstEnterApp() == false) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (isUserDeny() == false) {
                    // 如果用户未选择 拒绝，则检查是否有地理位置权限
                    int ret = ContextCompat.checkSelfPermission(Main.this, Manifest.permission.ACCESS_FINE_LOCATION);
                    //如果没有获取权限，那么可以提示用户去设置界面--->应用权限开启权限
                    if (ret != PackageManager.PERMISSION_GRANTED) {
                        askPermissionDialog();
                    }
                }
            }
        } else {
            // On the first run, nothing more happens until the user agrees; enterApp then does the
            // connect. The receiver is registered before this return, so it is already active on
            // the first run.
            return ;
        }

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (null != mBluetoothAdapter) {
            if (!mBluetoothAdapter.isEnabled()) {
                Toast.makeText(this, "蓝牙未开启，请打开蓝牙", Toast.LENGTH_SHORT).show();
            } else {
                appliance.connect();
                logMessage("connect");
            }
        }
    }

    // remember a denied location permission so it is not asked again
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 1) {
            return;
        }
        // An empty result, as when the request is cancelled, counts as a denial too, so the prompt
        // is not shown again.
        if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            SharedPreferences.Editor editor = getSharedPreferences("remote", MODE_PRIVATE).edit();
            editor.putBoolean(DID_USER_GRANT_PERMISSION_DENY, true);
            editor.commit();
        }
    }

    @Override public void onStartClick(int mode, int timer, byte[] recipe) {
        if (recipe != null) {
            // A recipe is played back only when the device is at MODE_L_0. Otherwise the click is
            // ignored.
            if (appliance.getMode() == Protocol.MODE_L_0) {
                appliance.playback(new Recipe(recipe));
            }
        } else {
            if ((softwareV > oldFirmVer && softwareV < theromixVerMin) || softwareV > theromixVerMax) {
                // The click is ignored unless the appliance status is at least STATUS_NOTIFIED and
                // the mode is below MODE_LOCAL. A mode argument of 0 keeps the stored level.
                if (appliance.getStatus() >= Appliance.STATUS_NOTIFIED && appliance.getMode() < Protocol.MODE_LOCAL) {
                    int currentMode = appliance.getMode();
                    this.timer = timer;
                    if (mode != 0) {
                        this.levelStored = mode;
                    }

                    if (currentMode >= Protocol.MODE_L_1 && currentMode <= Protocol.MODE_L_9) {
                        // already in a level mode, only set the timer
                        Log.w(TAG, "reset time: " + timer + ", mode: " + currentMode);
                        appliance.send(Protocol.CMD_TIMER_LO, (byte) this.timer);
                        appliance.send(Protocol.CMD_TIMER_HI, (byte) (this.timer >> 8));
                        setAlarm();
                        status = TIMER_SET;
                    } else {
                        // idle mode, directly set mode
                        Log.w(TAG, "set time: " + timer + ", mode: " + currentMode);
                        // Only the level is sent now. The timer follows in onMode once the device
                        // reports a level mode while status is LEVEL_SET.
                        appliance.setMode(levelStored + Protocol.MODE_L_1 - 1);
                        status = LEVEL_SET;
                    }
                }
            } else if (softwareV <= oldFirmVer && softwareV > 0) {
                if (appliance.getStatus() >= Appliance.STATUS_NOTIFIED && appliance.getMode() < Protocol.MODE_LOCAL) {
                    // Old firmware has no level modes to check, so the current level is read from
                    // the power register, as in onParam.
                    int temp = appliance.getShort(Protocol.CMD_POWER_LO) / 10;
                    this.timer = timer;
                    if (mode != 0) {
                        this.levelStored = mode;
                    }

                    if (temp >= 1 && temp <= 9) {
                        // already in a level, only set the timer
                        Log.w(TAG, "reset time: " + timer + ", mode: " + mode);
                        appliance.send(Protocol.CMD_TIMER_LO, (byte) this.timer);
                        appliance.send(Protocol.CMD_TIMER_HI, (byte) (this.timer >> 8));
                        setAlarm();
                        status = TIMER_SET;
                    } else {
                        // idle mode, directly set level
                        Log.w(TAG, "set time: " + timer + ", mode: " + mode);
                        // The top bit is set over the level: level 5 becomes 0x85. The power
                        // report that follows lets onParam send the timer.
                        appliance.send(Protocol.CMD_LIGHT, (byte) (levelStored | 0x80));
                        status = LEVEL_SET;
                    }
                }
            }
        }
    }

    @Override public void onCancelClick() {
        // The alarm is cancelled first, on every firmware, including an unknown version.
        cancelAlarm();

        // when click this, it mean we want to cancel the timer set
        if ((softwareV > oldFirmVer && softwareV < theromixVerMin) || softwareV > theromixVerMax) {
            if (appliance.getMode() != Protocol.MODE_L_0) {
                // onMode then sees the move to MODE_L_0, zeroes the timer on the device and
                // cancels the alarm.
                appliance.setMode(Protocol.MODE_L_0);
            }
        } else if (softwareV <= oldFirmVer && softwareV > 0) {
            // keep old firmware working well; with the version still unknown nothing is sent
            if ((appliance.getMode() != Protocol.MODE_L_0 || appliance.getByte(Protocol.CMD_LIGHT) != 128)) {
                Log.e(TAG, "onCancel");

                // Writes the idle mode, then zeroes temperature, power and timer, and finally sets
                // the light byte. (byte) -128 is the bit pattern 0x80.
                appliance.send(Protocol.CMD_MODE, (byte) Protocol.MODE_L_0);
                appliance.send(Protocol.CMD_TEMPERATURE_LO, (byte) 0);
                appliance.send(Protocol.CMD_TEMPERATURE_HI, (byte) 0);
                appliance.send(Protocol.CMD_POWER_LO, (byte) 0);
                appliance.send(Protocol.CMD_POWER_HI, (byte) 0);
                appliance.send(Protocol.CMD_TIMER_LO, (byte) 0);
                appliance.send(Protocol.CMD_TIMER_HI, (byte) 0);
                appliance.send(Protocol.CMD_LIGHT, (byte) -128);
            }
        }
    }

    @Override
    public void onDeviceSelected(String address) {
        selectedDevice = address;
        // Disconnecting triggers onDisconnected, which reconnects while the activity is resumed.
        // onActive then accepts only the newly selected address.
        if (appliance.getStatus() >= Appliance.STATUS_CONNECTING) {
            appliance.disconnect();
        }
    }

}
