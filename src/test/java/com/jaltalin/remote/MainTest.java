/*
 * Drives Main through launches made by Phone: the first-launch agreement, the location prompts,
 * the device list saved across launches, a configuration change, and Bluetooth state broadcasts.
 * The appliance is a cooker.Heater that setUp creates. Nothing happens on the main looper until a
 * test calls idle, so every connection check comes after idling for a few simulated seconds.
 */
package com.jaltalin.remote;

import static com.jaltalin.remote.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cooker.Heater;

/** Jobs 1, 2, 14 and 15: the agreement, the prompts, the list across launches, turning the phone, Bluetooth off and on. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * Bonded, with address 01 and hardware "701". Its constructor starts it advertising on the
     * main looper, so creating it is enough for Main to find it once it scans.
     */
    private Heater heater;

    @Before
    public void setUp() {
        bluetooth(true);
        heater = new Heater("C3:00:00:00:00:01", "电磁炉", "701", "90", true);
    }

    /**
     * Reads a TextView of the latest dialog, whichever screen of the agreement that dialog is
     * showing.
     */
    private static String dialogText(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    @Test
    public void firstLaunchShowsTheAgreementAndAgreeingConnects() {
        // Location is granted beforehand, so the agreement is the only thing holding back the
        // connection. The three idle seconds before agreeing show that nothing connects until
        // then.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Main main = launch().get();
        assertTrue(dialog().isShowing());
        assertEquals("用户协议与隐私政策", dialogText(R.id.tv_title));
        idle(3);
        assertFalse(heater.isConnected());

        dialog().findViewById(R.id.tv_agree).performClick();
        assertFalse(prefs().getBoolean("SP_IS_FIRST_ENTER_APP", true));
        idle(3);
        assertTrue(heater.isConnected());
        assertEquals("电磁炉", text(main, R.id.device_name));

        // A second launch must not open a new dialog: the latest dialog is still the first
        // agreement, because the flag was stored as false.
        android.app.Dialog agreement = dialog();
        launch();
        assertSame(agreement, dialog());
    }

    @Test
    public void theAgreementLinksShowTheTextsAndBackReturns() {
        launch();
        TextView message = (TextView) dialog().findViewById(R.id.tv_1);
        // The agreement text must carry exactly two clickable spans. The first opens the service
        // agreement and the second the privacy policy, each in the same dialog, with the cancel
        // button relabelled.
        ClickableSpan[] links = ((Spanned) message.getText()).getSpans(0, message.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        links[0].onClick(message);
        assertEquals("用户协议", dialogText(R.id.tv_title));
        assertEquals(app().getString(R.string.serviceAgreement), dialogText(R.id.tv_1));
        assertEquals("返回", dialogText(R.id.tv_cancel));

        // In a sub-page, cancel goes back to the agreement page and restores the decline label
        // instead of closing the dialog.
        dialog().findViewById(R.id.tv_cancel).performClick();
        assertEquals("用户协议与隐私政策", dialogText(R.id.tv_title));
        assertEquals("不同意", dialogText(R.id.tv_cancel));
        links[1].onClick(message);
        assertEquals("隐私政策", dialogText(R.id.tv_title));
        assertEquals(app().getString(R.string.privacyPolicy), dialogText(R.id.tv_1));
    }

    @Test
    public void disagreeFinishes() {
        Main main = launch().get();
        // Declining finishes Main and leaves the first-launch flag at its default of true, so the
        // agreement shows again next time.
        dialog().findViewById(R.id.tv_cancel).performClick();
        assertTrue(main.isFinishing());
        assertTrue(prefs().getBoolean("SP_IS_FIRST_ENTER_APP", true));
    }

    @Test
    public void locationOffOpensTheLocationSettings() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager location = (LocationManager) app().getSystemService(LocationManager.class);
        // With both the GPS and network providers off, agreeing leads to the location alert
        // instead of a scan.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Main main = launch().get();
        dialog().findViewById(R.id.tv_agree).performClick();

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.alert_title), shadowOf(alert).getTitle().toString());
        assertEquals(app().getString(R.string.location_alert), shadowOf(alert).getMessage().toString());
        // The positive button must start the system's location source settings screen.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void aDeniedPermissionIsNotAskedAgain() {
        // Setting the flag to false skips the agreement. Location is not granted here, so the
        // latest alert is the permission rationale.
        prefs().edit().putBoolean("SP_IS_FIRST_ENTER_APP", false).commit();
        ActivityController<Main> controller = launch();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        String[] asked = shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, asked);
        // The result is reported as denied, under request code 1.
        controller.get().onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_DENIED});

        // Neither a pause and resume nor a fresh launch may show a new alert: the latest alert
        // must stay the same object.
        controller.pause().resume();
        assertSame(ask, ShadowAlertDialog.getLatestAlertDialog());
        launch();
        assertSame(ask, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theDeviceListIsKeptAcrossLaunchesAndPauseDisconnects() {
        // returning(true) records the agreement, grants location and marks the C300 hardware as
        // last used, so the launch connects without any prompt.
        returning(true);
        ActivityController<Main> controller = launch();
        idle(3);
        assertTrue(heater.isConnected());

        // Within a second, pausing drops the link and writes the list. Both of the heater's marks
        // are saved as "-". Three more seconds then show that nothing reconnects while paused.
        controller.pause();
        idle(1);
        assertFalse(heater.isConnected());
        assertEquals("C3:00:00:00:00:01,-,-,电磁炉\n", prefs().getString("devices", null));
        idle(3);
        assertFalse(heater.isConnected());

        controller.resume();
        idle(3);
        assertTrue(heater.isConnected());
        controller.pause();
        idle(1);
        // After stop and destroy, a new Main must rebuild its adapter from the saved preferences.
        controller.stop().destroy();

        Main next = launch().get();
        assertEquals("电磁炉", next.getAdapter().getItem(0).name);
    }

    @Test
    public void turningThePhoneKeepsMainAndItsConnection() {
        returning(true);
        ActivityController<Main> controller = launch();
        idle(3);
        Main main = controller.get();
        Configuration turned = new Configuration(main.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // This is a landscape configuration change. assertSame requires that Main handles it
        // without being recreated, keeping its fragment and connection.
        controller.configurationChange(turned);
        idle(3);
        assertSame(main, controller.get());
        assertTrue(heater.isConnected());
        assertTrue(screen(main) instanceof C300MainFragment);
        assertEquals("电磁炉", text(main, R.id.device_name));
    }

    @Test
    public void bluetoothOffWarnsAndOnConnectsANewAppliance() {
        returning(true);
        // With the adapter off at launch, Main shows the Bluetooth-off toast.
        bluetooth(false);
        Main main = launch().get();
        assertEquals("蓝牙未开启，请打开蓝牙", ShadowToast.getTextOfLatestToast());

        bluetooth(true);
        // Phone.bluetooth changes only the shadow's state, so the test broadcasts STATE_ON itself
        // for Main to react to and connect.
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle(3);
        assertTrue(heater.isConnected());
        assertEquals("电磁炉", text(main, R.id.device_name));

        // The toast is cleared first, so the assertion sees a toast raised by the STATE_OFF
        // broadcast within 0.1 s.
        ShadowToast.reset();
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle(0.1);
        assertEquals("蓝牙未开启，请打开蓝牙", ShadowToast.getTextOfLatestToast());
    }
}
