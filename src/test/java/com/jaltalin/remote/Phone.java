/*
 * Static helpers that the test classes import. They reach the application and its "remote"
 * preferences, set the adapter state, launch Main with the package's launch intent, advance the
 * main looper's clock, and find views inside the fragment held in R.id.main_frame. Posted work,
 * including every step of the Heater, runs only inside idle, so a test must idle past a delay
 * before checking its result.
 */
package com.jaltalin.remote;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import cooker.Heater;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The phone's side of a test: Bluetooth, launches as Android does them, and simulated time. */
class Phone {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences("remote", Context.MODE_PRIVATE);
    }

    /**
     * Sets only the shadow adapter's state and sends no ACTION_STATE_CHANGED broadcast; a test
     * that needs Main to notice the change sends one itself.
     */
    static void bluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
    }

    /** A returning user: agreed and allowed location on an earlier launch. */
    static void returning(boolean c300) {
        // commit() writes synchronously, so the values are in place before launch() reads them.
        prefs().edit().putBoolean("SP_IS_FIRST_ENTER_APP", false).putBoolean("HARDWARE_LAST_USED_ISC300", c300).commit();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** A returning user's launch with the heater in reach: it connects. */
    static Main connected(Heater heater, boolean c300) {
        bluetooth(true);
        returning(c300);
        Main main = launch().get();
        // Three simulated seconds give the scan, the connection request and the heater's delayed
        // connection time to complete.
        idle(3);
        assertTrue(heater.isConnected());
        return main;
    }

    static ActivityController<Main> launch() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // setup() carries the activity through create, start and resume, so the first fragment and
        // its views exist when this returns.
        return Robolectric.buildActivity(Main.class, intent).setup();
    }

    static void idle(double seconds) {
        // Seconds are converted to milliseconds and truncated: idle(0.1) is 100 ms, and idle(0)
        // runs only the tasks that are already due.
        ShadowLooper.idleMainLooper((long) (seconds * 1000), TimeUnit.MILLISECONDS);
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static Fragment screen(Main main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_frame);
    }

    static <T extends View> T view(Main main, int id) {
        return screen(main).getView().findViewById(id);
    }

    static void click(Main main, int id) {
        view(main, id).performClick();
        // idle(0) runs the work that the click posted, so the screen has settled before the caller
        // asserts.
        idle(0);
    }

    static boolean shown(Main main, int id) {
        return view(main, id).getVisibility() == View.VISIBLE;
    }

    /** Answers the time picker that a tap opened. */
    static void pickTime(int hour, int minute) {
        TimePickerDialog picker = (TimePickerDialog) dialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    /** The name of the lamp picture below a lamp's number. */
    static String lamp(Main main, int id) {
        // Compound drawables come in the order left, top, right, bottom, so index 3 is the picture
        // below the text.
        Drawable below = ((TextView) view(main, id)).getCompoundDrawables()[3];
        // The shadow remembers the resource id the drawable was created from, and that id is
        // turned back into its entry name.
        return app().getResources().getResourceEntryName(shadowOf(below).getCreatedFromResId());
    }

    static String text(Main main, int id) {
        return ((TextView) view(main, id)).getText().toString();
    }
}
