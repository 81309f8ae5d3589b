/*
 * Drives the main remote-control screen for a connected cooking appliance, with two ways to pick a
 * program. Quick recipes fill a grid and a detail list, and starting one sends its level and time.
 * Smart recipes send a byte program and then show progress and status text from the device. Taps
 * and radio checks set the shared selection fields, and the Start buttons pass that selection to
 * the host activity's listener. Device callbacks (onMode, onParam, onInfo) update lights,
 * temperatures, timer and progress, and the firmware version in software picks which of three
 * parameter branches runs. The main panel and a floating copy shown after scrolling always get the
 * same update.
 */
package com.jaltalin.remote;

import android.app.TimePickerDialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

import kitchen.a.Appliance;
import kitchen.a.Protocol;

public class MainFragment extends MyFragment implements Main.Listener, View.OnClickListener, RadioGroup.OnCheckedChangeListener, ScrollViewListener {
    private TextView detail_text;
    private TextView smartDetailText;
    private TextView brief_detail;
    private TextView smartBriefDetail;

    /**
     * Each timer widget comes in two copies, one in the main panel and one in the floating window;
     * the methods below update both so they stay in step.
     */
    private TextView timer, floatingTimer;
    private TextView timerDeviceName, floatingTimerDeviceName;
    private LinearLayout smartRecipeProgress, floatingSmartRecipeProgress;
    private RadioGroup detail_group, smartDetailGroup;
    private MyRadioGroup brief;
    private SmartRadioGroup smartBrief;
    private LinearLayout smartDetails;
    private SquareLinearLayout details;

    private TextView smartRecipeName, floatingRecipeName;
    private TextView smartRecipeDescription, floatingSmartRecipeDescription;

    private TextView tar_tmp, cur_tmp;
    private ScrollViewExt scrollParent;
    /**
     * Last timer value the device reported in the timer branches of onParam. setTime treats 0 as
     * not running, which shows Start, and any other value as running, which shows Reset instead.
     */
    private int runningTime = 0;

    /**
     * IDs of the nine power-level lights. onCreateView resolves them into lights in the same
     * order, and lit indexes that array from 0 to 8.
     */
    private final int[] light_ids = {R.id.l1, R.id.l2, R.id.l3, R.id.l4, R.id.l5, R.id.l6, R.id.l7, R.id.l8, R.id.l9};
    private TextView[] lights = new TextView[9];

    private Drawable lightOn, lightOff;

    private Button timer_cancel, floatingTimerCancel;
    private Button timer_reset, floatingTimerReset;
    private Button timer_set, floatingTimerSet;
    private Button timer_start, floatingTimerStart;
    private TextView settings;

    /**
     * Inclusive range of recipe ids accepted from the device, 0x0a to 0x12, or 10 to 18. These are
     * exactly the non-null slots of smartRecipes, so a checked id can be used directly as an
     * index.
     */
    private static final int IDMIN = 0x0a;
    private static final int IDMAX = 0x12;

    /**
     * True while the quick-recipe detail list is shown instead of the grid; brief_detail flips it.
     */
    private boolean isDetailed;
    /**
     * recipe_id stays 0 until the device reports a program id during a smart run, and
     * initSwitchDetail resets it. software holds the parsed firmware version, with 0 meaning
     * unknown. manual_time is in seconds, taken from the time pickers.
     */
    private int recipe_id = 0, manual_time = 0, software;
    private ProgressBar progressBar, floatingProgressBar;
    /**
     * One animation object is loaded in onCreateView and shared by both progress bars.
     */
    private Animation animation;
    // reference to activity
    private Main activity;

    // reference to listener
    private MyFragment.Listener listener;

    /**
     * At most one of the two selections is non-null: activeNormal clears the smart one,
     * activeSmart clears the quick one, and initSwitchDetail clears both. The Start handlers check
     * the smart selection first.
     */
    private QuickRecipe current_select;
    private SmartRecipe current_smart_select;
    /**
     * Lookup tables that onCheckedChanged scans to match a checked view id back to its recipe.
     */
    private QuickRecipe[] quickRecipes;
    private SmartRecipe[] smartRecipes;

    /**
     * Copy of the timer panel that onScrollChanged shows once the page is scrolled far enough.
     */
    private LinearLayout floatingWindow;

    private static final String TAG = MainFragment.class.getSimpleName();

    /**
     * With this false, log() does nothing; the two direct Log.w calls in the class still write
     * output.
     */
    private static final boolean LOGENABLE = false;

    private void log(String msg) {
        if (LOGENABLE) {
            Log.w(TAG, msg);
        }
    }

    /**
     * Status texts shown during smart runs, indexed by the prompt value the device reports. Index
     * 0 is empty, and onParam only looks a text up for a nonzero prompt or one inside the array
     * bounds.
     */
    private static final String[] description_rice_less = {"", "剩余约45分钟", "剩余约30分钟", "剩余约25分钟", "剩余约10分钟", "剩余约5分钟", "少于1分钟", "保温中"};
    private static final String[] description_rice_more = {"", "剩余约50分钟", "剩余约35分钟", "剩余约25分钟", "剩余约10分钟", "少于1分钟", "保温中"};
    private static final String[] description_coffee = {"", "预热调温中", "保温中"};
    private static final String[] description_stew = {"", "沸腾收汁中", "保温中"};
    private static final String[] description_butter = {"", "预热调温中", "预热完成"};
    private static final String[] description_tea = {"", "预热调温中", "预热完成"};
    private static final String[] description_yogurt = {"", "剩余约8小时", "剩余约7小时", "剩余约6小时", "剩余约5小时", "剩余约4小时", "剩余约3小时", "剩余约2小时", "剩余约1小时", "剩余约30分钟", "剩余约20分钟", "剩余约10分钟"};
    private static final String[] description_natto_pre = {"", "剩余3.5小时", "剩余2小时", "剩余1小时", "剩余30分钟", "剩余10分钟"};
    private static final String[] description_natto = {"", "剩余20小时", "剩余19小时", "剩余18小时", "剩余17小时", "剩余16小时", "剩余15小时", "剩余14小时", "剩余13小时", "剩余12小时", "剩余11小时", "剩余10小时", "剩余9小时", "剩余8小时", "剩余7小时", "剩余6小时", "剩余5小时", "剩余4小时", "剩余3小时", "剩余2小时", "剩余1小时", "剩余30分钟", "剩余20分钟", "剩余10分钟"};

    /**
     * Program data handed to listener.onStartClick for each smart recipe. In onParam the array
     * length also gives the progress divisor, length / 2 - 2, so changing a table's length changes
     * how many steps count as 100 percent.
     */
    private static final byte[] p_rice_less = new byte[]{
            (byte) 0x83, 0, (byte) 0x82, 1, 0x29, 3, 0x28, (byte) 0x84, 0x2b, 0x19, 0x2a, 0x64, 0x12, (byte) 0xca,
            (byte) 0x83, 0, (byte) 0x82, 2, 0x23, 0, 0x22, 0, 0x23, 0x31, 0x22, (byte) 0x92, 0x17, 0x27, 0x16, 0x10,
            (byte) 0x83, 0, (byte) 0x82, 3, 0x29, 3, 0x28, (byte) 0x84, 0x23, 0x11, 0x22, 0x62, 0x2b, 0x2a, 0x2a, 0x30, 0x12, (byte) 0xca,
            (byte) 0x83, 0, (byte) 0x82, 4, 0x29, 1, 0x28, 0x2c, 0x23, 0x11, 0x22, 0x62, 0x2b, 0x2a, 0x2a, 0x30, 0x12, (byte) 0xca,
            (byte) 0x83, 0, (byte) 0x82, 5, 0x29, 1, 0x28, 0x2c, 0x23, 0x11, 0x22, 0x62, 0x2b, 0x2a, 0x2a, 0x30, 0x12, (byte) 0xca,
            (byte) 0x83, 0, (byte) 0x82, 6, 0x29, 0, 0x28, 0x1e, 0x23, 0x31, 0x22, (byte) 0x92, 0x2b, 0x2e, 0x2a, (byte) 0xe0, 0x12, (byte) 0xca,
            (byte) 0x83, 0, (byte) 0x82, 7, 0x23, 0, 0x22, 0, 0x2b, 0x1c, 0x2a, 0x20, 0x12, (byte) 0xc9, 0, 0, 0, 0x0a,
    };
    private static final byte[] p_rice_more = new byte[]{
            (byte) 0x83, 0, (byte) 0x82, 1, 0x29, 3, 0x28, (byte) 0xe8, 0x2b, 0x19, 0x2a, 0x64, 0x12, (byte) 0xca,
            (byte) 0x83, 0, (byte) 0x82, 2, 0x23, 0, 0x22, 0, 0x23, 0x31, 0x22, (byte) 0x92, 0x17, 0x27, 0x16, 0x10,
            (byte) 0x83, 0, (byte) 0x82, 3, 0x29, 4, 0x28, (byte) 0xb0, 0x23, 0x18, 0x22, (byte) 0xa6, 0x2b, 0x2a, 0x2a, 0x30, 0x12, (byte) 0xca,
            (byte) 0x83, 0, (byte) 0x82, 4, 0x29, 2, 0x28, 0x58, 0x23, 0x18, 0x22, (byte) 0xa6, 0x2b, 0x2a, 0x2a, 0x30, 0x12, (byte) 0xca,
            (byte) 0x83, 0, (byte) 0x82, 5, 0x29, 0, 0x28, 0x37, 0x23, 0x31, 0x22, (byte) 0x92, 0x2b, 0x2e, 0x2a, (byte) 0xe0, 0x12, (byte) 0xca,
            (byte) 0x83, 0, (byte) 0x82, 6, 0x23, 0, 0x22, 0, 0x2b, 0x1c, 0x2a, 0x20, 0x12, (byte) 0xc9, 0, 0, 0, 0x0b,
    };
    private static final byte[] p_coffee = new byte[]{
            (byte) 0x83, 0, (byte) 0x82, 1, 0x23, 0x42, 0x22, 0x68, 0x17, 0x22, 0x16, 0x60, 0x23, 0, 0x22, 0,
            0x23, 0x31, 0x22, (byte) 0x92, 0x17, 0x27, 0x16, 0x10, 0x23, 0, 0x22, 0,
            (byte) 0x83, 0, (byte) 0x82, 2, 0x23, 0x11, 0x22, 0x62, 0x2b, 0x23, 0x2a, (byte) 0xf0, 0x12, (byte) 0xc9, 0, 0, 0, 0x0c,
    };
    private static final byte[] p_stew = new byte[]{
            (byte) 0x83, 0, (byte) 0x82, 1, 0x23, 0x31, 0x22, (byte) 0x92, 0x17, 0x26, 0x16, 0x48, 0x23, 0, 0x22, 0,
            0x23, 0x22, 0x22, (byte) 0xf6, 0x11, 7, 0x10, 8,
            (byte) 0x83, 0, (byte) 0x82, 2, 0x23, 0, 0x22, 0, 0x23, 0x11, 0x22, 0x62, 0x2b, 0x27, 0x2a, (byte) 0xd8, 0x12, (byte) 0xc9, 0, 0, 0, 0x0d,
    };
    private static final byte[] p_butter = new byte[]{
            (byte) 0x83, 0, (byte) 0x82, 1, 0x23, 0x22, 0x22, (byte) 0xf6, 0x17, 0x38, 0x16, (byte) 0xa4,
            (byte) 0x83, 0, (byte) 0x82, 2, 0x2b, 0x36, 0x2a, (byte) 0xb0, 0x12, (byte) 0xc9, 0, 0, 0, 0x0e,
    };
    private static final byte[] p_tea = new byte[]{
            (byte) 0x83, 0, (byte) 0x82, 1, 0x23, 0x42, 0x22, 0x68, 0x17, 0x22, 0x16, 0x60, 0x23, 0, 0x22, 0,
            0x23, 0x31, 0x22, (byte) 0x92, 0x17, 0x25, 0x16, 0x1c,
            (byte) 0x83, 0, (byte) 0x82, 2, 0x23, 0, 0x22, 0, 0x23, 0x11, 0x22, 0x62, 0x2b, 0x21, 0x2a, 0x34, 0x12, (byte) 0xc9, 0, 0, 0, 0x0f,
    };
    private static final byte[] p_yogurt = new byte[]{
            (byte) 0x83, 0, (byte) 0x82, 1, 0x29, 0xe, 0x28, 0x10, 0x2b, 0x11, 0x2a, (byte) 0x94, 0x12, (byte) 0xca,
            (byte) 0x83, 0, (byte) 0x82, 2, 0x29, 0xe, 0x28, 0x10, 0x2b, 0x11, 0x2a, (byte) 0x94, 0x12, (byte) 0xca,
            (byte) 0x83, 0, (byte) 0x82, 3, 0x29, 0xe, 0x28, 0x10, 0x2b, 0x11, 0x2a, (byte) 0x94, 0x12, (byte) 0xca,
            (byte) 0x83, 0, (byte) 0x82, 4, 0x29, 0xe, 0x28, 0x10, 0x2b, 0x11, 0x2a, (byte) 0x94, 0x12, (byte) 0xca,
            (byte) 0x83, 0, (byte) 0x82, 5, 0x29, 0xe, 0x28, 0x10, 0x2b, 0x11, 0x2a, (byte) 0x94, 0x12, (byte) 0xca,
            (byte) 0x83, 0, (byte) 0x82, 6, 0x29, 0xe, 0x28, 0x10, 0x2b, 0x11, 0x2a, (byte) 0x94, 0x12, (byte) 0xca,
            (byte) 0x83, 0, (byte) 0x82, 7, 0x29, 0xe, 0x28, 0x10, 0x2b, 0x11, 0x2a, (byte) 0x94, 0x12, (byte) 0xca,
            (byte) 0x83, 0, (byte) 0x82, 8, 0x29, 0x7, 0x28, 8, 0x2b, 0x11, 0x2a, (byte) 0x94, 0x12, (byte) 0xca,
            (byte) 0x83, 0, (byte) 0x82, 9, 0x29, 0x2, 0x28, 0x58, 0x2b, 0x11, 0x2a, (byte) 0x94, 0x12, (byte) 0xca,
            (byte) 0x83, 0, (byte) 0x82, 0xa, 0x29, 0x2, 0x28, 0x58, 0x2b, 0x11, 0x2a, (byte) 0x94, 0x12, (byte) 0xca,
            (byte) 0x83, 0, (byte) 0x82, 0xb, 0x29, 0x2, 0x28, 0x58, 0x2b, 0x11, 0x2a, (byte) 0x94, 0x12, (byte) 0xca,
            0, 0, 0, 0x10,
    };

    private static final byte[] p_natto_pre = new byte[]{
            (byte) 0x83, 0, (byte) 0x82, 1, 0x29, 0x15, 0x28, 0x18, 0x23, 0x11, 0x22, 0x62, 0x2b, 0x29, 0x2a, 0x4, 0x12, (byte) 0xca,
            (byte) 0x83, 0, (byte) 0x82, 2, 0x29, 0xe, 0x28, 0x10, 0x23, 0x11, 0x22, 0x62, 0x2b, 0x29, 0x2a, 0x4, 0x12, (byte) 0xca,
            (byte) 0x83, 0, (byte) 0x82, 3, 0x29, 0x7, 0x28, 0x8, 0x23, 0x11, 0x22, 0x62, 0x2b, 0x29, 0x2a, 0x4, 0x12, (byte) 0xca,
            (byte) 0x83, 0, (byte) 0x82, 4, 0x29, 0x4, 0x28, (byte) 0xb0, 0x23, 0x11, 0x22, 0x62, 0x2b, 0x29, 0x2a, 0x4, 0x12, (byte) 0xca,
            (byte) 0x83, 0, (byte) 0x82, 5, 0x29, 0x2, 0x28, 0x58, 0x23, 0x11, 0x22, 0x62, 0x2b, 0x29, 0x2a, 0x4, 0x12, (byte) 0xca,
            0, 0, 0, 0x11,
    };

    private static final byte[] p_natto = new byte[]{
            (byte) 0x83, 0, (byte) 0x82, 1, 0x29, (byte) 0x8c, 0x28, (byte) 0xa0, 0x2b, 0x11, 0x2a, (byte) 0x94, 0x15, 0x7e, 0x14, (byte) 0x90,
            (byte) 0x83, 0, (byte) 0x82, 2, 0x15, 0x70, 0x14, (byte) 0x80,
            (byte) 0x83, 0, (byte) 0x82, 3, 0x15, 0x62, 0x14, 0x70,
            (byte) 0x83, 0, (byte) 0x82, 4, 0x15, 0x54, 0x14, 0x60,
            (byte) 0x83, 0, (byte) 0x82, 5, 0x15, 0x46, 0x14, 0x50,
            (byte) 0x83, 0, (byte) 0x82, 6, 0x15, 0x38, 0x14, 0x40,
            (byte) 0x83, 0, (byte) 0x82, 7, 0x15, 0x2a, 0x14, 0x30,
            (byte) 0x83, 0, (byte) 0x82, 8, 0x15, 0x1c, 0x14, 0x20,
            (byte) 0x83, 0, (byte) 0x82, 9, 0x15, 0x0e, 0x14, 0x10,
            (byte) 0x83, 0, (byte) 0x82, 0xa, 0x12, (byte) 0xca,
            (byte) 0x83, 0, (byte) 0x82, 0xb, 0x29, (byte) 0x8c, 0x28, (byte) 0xa0, 0x2b, 0x11, 0x2a, (byte) 0x94, 0x15, 0x7e, 0x14, (byte) 0x90,
            (byte) 0x83, 0, (byte) 0x82, 0xc, 0x15, 0x70, 0x14, (byte) 0x80,
            (byte) 0x83, 0, (byte) 0x82, 0xd, 0x15, 0x62, 0x14, 0x70,
            (byte) 0x83, 0, (byte) 0x82, 0xe, 0x15, 0x53, 0x14, (byte) 0xfc,
            (byte) 0x83, 0, (byte) 0x82, 0xf, 0x15, 0x46, 0x14, 0x50,
            (byte) 0x83, 0, (byte) 0x82, 0x10, 0x15, 0x38, 0x14, 0x40,
            (byte) 0x83, 0, (byte) 0x82, 0x11, 0x15, 0x2a, 0x14, 0x30,
            (byte) 0x83, 0, (byte) 0x82, 0x12, 0x15, 0x1c, 0x14, 0x20,
            (byte) 0x83, 0, (byte) 0x82, 0x13, 0x15, 0x0e, 0x14, 0x10,
            (byte) 0x83, 0, (byte) 0x82, 0x14, 0x15, 0x07, 0x14, 0x08,
            (byte) 0x83, 0, (byte) 0x82, 0x15, 0x15, 0x04, 0x14, (byte) 0xb0,
            (byte) 0x83, 0, (byte) 0x82, 0x16, 0x15, 0x02, 0x14, 0x58,
            (byte) 0x83, 0, (byte) 0x82, 0x17, 0x12, (byte) 0xca,
            0, 0, 0, 0x12,
    };

    /**
     * Assumes every direct child of brief and smartBrief is a LinearLayout row of squares, or the
     * cast throws. The two detail groups hold their buttons directly. Used while the device is
     * running so the selection cannot change mid-run.
     */
    private void disableRadioGroup() {
        log("disable all");
        for (int i = 0; i < brief.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) brief.getChildAt(i);
            int rowCount = row.getChildCount();
            for (int m = 0; m < rowCount; m++) {
                View square = row.getChildAt(m);
                square.setEnabled(false);
            }
        }
        for (int i = 0; i < detail_group.getChildCount(); i++) {
            View rb = detail_group.getChildAt(i);
            rb.setEnabled(false);
        }
        for (int i = 0; i < smartBrief.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) smartBrief.getChildAt(i);
            int rowCount = row.getChildCount();
            for (int m = 0; m < rowCount; m++) {
                View square = row.getChildAt(m);
                square.setEnabled(false);
            }
        }
        for (int i = 0; i < smartDetailGroup.getChildCount(); i++) {
            View rb = smartDetailGroup.getChildAt(i);
            rb.setEnabled(false);
        }
    }

    /**
     * Mirror of disableRadioGroup with the same layout assumptions; initSwitchDetail calls it, so
     * every full reset makes the recipes selectable again.
     */
    private void enableRadioGroup() {
        log("enable all");
        for (int i = 0; i < brief.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) brief.getChildAt(i);
            int rowCount = row.getChildCount();
            for (int m = 0; m < rowCount; m++) {
                View square = row.getChildAt(m);
                square.setEnabled(true);
            }
        }
        for (int i = 0; i < detail_group.getChildCount(); i++) {
            View rb = detail_group.getChildAt(i);
            rb.setEnabled(true);
        }
        for (int i = 0; i < smartBrief.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) smartBrief.getChildAt(i);
            int rowCount = row.getChildCount();
            for (int m = 0; m < rowCount; m++) {
                View square = row.getChildAt(m);
                square.setEnabled(true);
            }
        }
        for (int i = 0; i < smartDetailGroup.getChildCount(); i++) {
            View rb = smartDetailGroup.getChildAt(i);
            rb.setEnabled(true);
        }
    }

    /**
     * Device temperatures arrive scaled by 100 and integer division drops the rest: 2356 gives
     * "23℃".
     */
    private void active(TextView text_view, int num) {
        text_view.setTextColor(ContextCompat.getColor(Objects.requireNonNull(getContext()), R.color.active));
        text_view.setText(String.format(Locale.US, "%d℃", num / 100));
    }

    /**
     * Shows both temperature readouts as inactive and turns all nine lights off through lit(0).
     */
    private void inactive() {
        cur_tmp.setText(getString(R.string.inactive_tmp));
        cur_tmp.setTextColor(ContextCompat.getColor(Objects.requireNonNull(getActivity()), R.color.inactive));
        tar_tmp.setText(getString(R.string.inactive_tmp));
        tar_tmp.setTextColor(ContextCompat.getColor(Objects.requireNonNull(getActivity()), R.color.inactive));
        lit(0);
    }

    /**
     * Full reset of both panels and both timer copies to the idle state: grid views shown, details
     * hidden, timer at 00:00:00 with only Set visible. It also clears every selection field and
     * runningTime.
     */
    private void initSwitchDetail() {
        enableRadioGroup();
        lit(0);
        brief.setVisibility(View.VISIBLE);
        details.setVisibility(View.INVISIBLE);
        brief_detail.setVisibility(View.INVISIBLE);
        brief_detail.setText(R.string.to_detail);

        smartBrief.setVisibility(View.VISIBLE);
        smartDetails.setVisibility(View.INVISIBLE);
        smartBriefDetail.setVisibility(View.INVISIBLE);

        // The progress drawable is set again because onParam swaps in a completion drawable when a
        // run reaches 100 percent.
        floatingProgressBar.setProgressDrawable(activity.getDrawable(R.drawable.custom_progressbar));

        floatingTimer.setVisibility(View.VISIBLE);
        floatingTimer.setTextColor(getResources().getColor(R.color.inactive));
        floatingTimer.setText(formatSeconds(0));

        floatingTimerSet.setVisibility(View.VISIBLE);
        floatingTimerStart.setVisibility(View.INVISIBLE);
        floatingTimerCancel.setVisibility(View.INVISIBLE);
        floatingTimerReset.setVisibility(View.INVISIBLE);
        floatingSmartRecipeProgress.setVisibility(View.INVISIBLE);
        floatingSmartRecipeDescription.setText("");

        progressBar.setProgressDrawable(activity.getDrawable(R.drawable.custom_progressbar));

        timer.setVisibility(View.VISIBLE);
        timer.setTextColor(getResources().getColor(R.color.inactive));
        timer.setText(formatSeconds(0));

        timer_set.setVisibility(View.VISIBLE);
        timer_start.setVisibility(View.INVISIBLE);
        timer_cancel.setVisibility(View.INVISIBLE);
        timer_reset.setVisibility(View.INVISIBLE);
        smartRecipeProgress.setVisibility(View.INVISIBLE);
        smartRecipeDescription.setText("");

        // Clearing these fields means a later Start press sends nothing until a new recipe or
        // manual time is chosen.
        isDetailed = false;
        manual_time = 0;
        recipe_id = 0;
        current_select = null;
        current_smart_select = null;
        runningTime = 0;
    }

    /**
     * Lighter reset that touches only the main quick-recipe panel and main timer. It leaves the
     * floating copy, the smart panel, recipe_id and runningTime as they are.
     */
    private void pauseSwitchDetail() {
        brief.setVisibility(View.VISIBLE);
        details.setVisibility(View.INVISIBLE);
        brief_detail.setVisibility(View.INVISIBLE);
        brief_detail.setText(R.string.to_detail);

        timer.setTextColor(getResources().getColor(R.color.inactive));
        timer.setText(formatSeconds(0));

        timer_set.setVisibility(View.VISIBLE);
        timer_start.setVisibility(View.INVISIBLE);
        timer_cancel.setVisibility(View.INVISIBLE);

        isDetailed = false;
        manual_time = 0;
        current_select = null;
    }

    /**
     * Splits seconds into hours, minutes and seconds, padding each to two digits: 3725 gives 1 h,
     * 125 s left, 2 min, 5 s, so "01:02:05". From 100 hours up the hour part has three digits.
     */
    private String formatSeconds(int second) {
        int hour = second / 3600, minute, bufferHour = second - hour * 3600;
        minute = bufferHour / 60;
        second = bufferHour - minute * 60;
        String result = "";
        if (hour < 10)
            result = result + "0";
        result = result + hour + ":";
        if (minute < 10)
            result = result + "0";
        result = result + minute + ":";
        if (second < 10)
            result = result + "0";
        result = result + second;
        return result;
    }

    /**
     * Turns the first num lights on and the rest off: lit(3) lights indexes 0 to 2 and darkens 3
     * to 8. lit(9) only runs the first loop. Values below 0 or above 9 change no light.
     */
    private void lit(int num) {
        if (num > 0 && num < 10) {
            for (int i = 0; i < num; i++) {
                lights[i].setCompoundDrawablesWithIntrinsicBounds(null, null, null, lightOn);
            }
        }
        if (num >= 0 && num < 9) {
            for (int i = num; i < 9; i++) {
                lights[i].setCompoundDrawablesWithIntrinsicBounds(null, null, null, lightOff);
            }
        }
        // Level 0 also blanks the target temperature, so a reset shows no stale setpoint.
        if (num == 0) {
            tar_tmp.setText(getString(R.string.inactive_tmp));
            tar_tmp.setTextColor(ContextCompat.getColor(Objects.requireNonNull(getContext()), R.color.inactive));
        }
    }

    /**
     * Switches both timer areas from the clock to the smart-recipe progress view. The clock and
     * Set are hidden, and Start and Cancel are shown so the selected program can be sent or
     * dropped.
     */
    private void setRecipe(String recipeName) {
        smartRecipeProgress.setVisibility(View.VISIBLE);
        floatingSmartRecipeProgress.setVisibility(View.VISIBLE);

        smartRecipeName.setText(recipeName);
        floatingRecipeName.setText(recipeName);

        timer.setVisibility(View.INVISIBLE);
        floatingTimer.setVisibility(View.INVISIBLE);

        floatingTimerSet.setVisibility(View.INVISIBLE);
        timer_set.setVisibility(View.INVISIBLE);

        floatingTimerStart.setVisibility(View.VISIBLE);
        timer_start.setVisibility(View.VISIBLE);

        floatingTimerCancel.setVisibility(View.VISIBLE);
        timer_cancel.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the given seconds on both timers in the active colour, and picks the buttons from
     * runningTime.
     */
    private void setTime(int time) {
        timer.setText(formatSeconds(time));
        timer.setTextColor(getResources().getColor(R.color.white));

        floatingTimer.setText(formatSeconds(time));
        floatingTimer.setTextColor(getResources().getColor(R.color.white));

        // Nothing running yet, so offer Start for the newly set time.
        if (runningTime == 0) {
            timer_cancel.setVisibility(View.VISIBLE);
            timer_start.setVisibility(View.VISIBLE);
            floatingTimerCancel.setVisibility(View.VISIBLE);
            floatingTimerStart.setVisibility(View.VISIBLE);
        } else {
            // Device is already counting down, so Start is replaced by Reset, which picks a new
            // time and sends it at once.
            timer_cancel.setVisibility(View.VISIBLE);
            floatingTimerCancel.setVisibility(View.VISIBLE);

            timer_start.setVisibility(View.INVISIBLE);
            timer_reset.setVisibility(View.VISIBLE);

            floatingTimerStart.setVisibility(View.INVISIBLE);
            floatingTimerReset.setVisibility(View.VISIBLE);
        }
        // Set is hidden in both cases because a time is already on display.
        timer_set.setVisibility(View.INVISIBLE);
        floatingTimerSet.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The hosting activity must implement MyFragment.Listener and be a Main; either cast
        // throws otherwise. Both references are kept for the fragment's lifetime.
        super.onCreate(savedInstanceState);
        listener = (MyFragment.Listener) getActivity();
        activity = (Main) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every view field is looked up here, so the other methods can only run after
        // onCreateView.
        final View view = inflater.inflate(R.layout.fragment_main, container, false);
        animation = AnimationUtils.loadAnimation(activity, R.anim.progressbar_animiation);

        floatingWindow = view.findViewById(R.id.floating_window);

        floatingTimerDeviceName = view.findViewById(R.id.floating_timer_name);
        floatingTimer = view.findViewById(R.id.floating_timer);
        floatingTimerCancel = view.findViewById(R.id.floating_timer_cancel);
        floatingTimerSet = view.findViewById(R.id.floating_timer_set);
        floatingTimerStart = view.findViewById(R.id.floating_timer_start);
        floatingTimerReset = view.findViewById(R.id.floating_timer_reset);
        floatingProgressBar = view.findViewById(R.id.floating_progress);
        floatingRecipeName = view.findViewById(R.id.floating_smart_recipe_name);
        floatingSmartRecipeProgress = view.findViewById(R.id.floating_smart_recipe_progress);
        floatingSmartRecipeDescription = view.findViewById(R.id.floating_smart_recipe_description);

        brief = view.findViewById(R.id.brief);
        cur_tmp = view.findViewById(R.id.cur_tmp);
        details = view.findViewById(R.id.details);
        detail_group = view.findViewById(R.id.detail_group);
        detail_text = view.findViewById(R.id.detail_text);
        brief_detail = view.findViewById(R.id.brief_detail);
        progressBar = view.findViewById(R.id.progress);
        scrollParent = view.findViewById(R.id.scrollParent);
        settings = view.findViewById(R.id.settings);

        smartRecipeProgress = view.findViewById(R.id.smart_recipe_progress);
        smartDetailGroup = view.findViewById(R.id.smart_detail_group);
        smartDetailText = view.findViewById(R.id.smart_detail_text);
        smartBriefDetail = view.findViewById(R.id.smart_brief_detail);
        smartBrief = view.findViewById(R.id.smart_brief);
        smartDetails = view.findViewById(R.id.smart_details);
        smartRecipeName = view.findViewById(R.id.smart_recipe_name);
        smartRecipeDescription = view.findViewById(R.id.smart_recipe_description);

        tar_tmp = view.findViewById(R.id.tar_tmp);

        timerDeviceName = view.findViewById(R.id.timer_name);
        timer = view.findViewById(R.id.timer);
        timer_cancel = view.findViewById(R.id.timer_cancel);
        timer_reset = view.findViewById(R.id.timer_reset);
        timer_set = view.findViewById(R.id.timer_set);
        timer_start = view.findViewById(R.id.timer_start);

        // Fills lights in the same order as light_ids, so lit(n) lights the first n ids.
        for (int i = 0; i < 9; i++) {
            lights[i] = view.findViewById(light_ids[i]);
        }
        // Each entry ties a square in the brief grid and a button in the detail list to its
        // instruction text and the level and time that timer_start sends.
        quickRecipes = new QuickRecipe[]
                {
                        new QuickRecipe(view.findViewById(R.id.rice), view.findViewById(R.id.d_rice), getString(R.string.i_rice), 6, 25 * 60),
                        new QuickRecipe(view.findViewById(R.id.claypot), view.findViewById(R.id.d_claypot), getString(R.string.i_claypot), 7, 23 * 60),
                        new QuickRecipe(view.findViewById(R.id.soup), view.findViewById(R.id.d_soup), getString(R.string.i_soup), 5, 90 * 60),
                        new QuickRecipe(view.findViewById(R.id.fried_egg), view.findViewById(R.id.d_fried_egg), getString(R.string.i_fried_egg), 9, 3 * 60 + 30),
                        new QuickRecipe(view.findViewById(R.id.pig_feet), view.findViewById(R.id.d_pig_feet), getString(R.string.i_pig_feet), 5, 120 * 60),
                        new QuickRecipe(view.findViewById(R.id.slow_cook), view.findViewById(R.id.d_slow_cook), getString(R.string.i_slow_cook_chicken), 5, 50 * 60),
                        new QuickRecipe(view.findViewById(R.id.fried_bun), view.findViewById(R.id.d_fried_bun), getString(R.string.i_fried_bun), 8, 10 * 60),
                        new QuickRecipe(view.findViewById(R.id.porridge), view.findViewById(R.id.d_porridge), getString(R.string.i_porridge), 5, 45 * 60),
                };

        // Slots 0 to 9 are null so that a recipe id from the device (IDMIN to IDMAX, 10 to 18)
        // indexes its entry directly. The loops in onCheckedChanged skip the nulls.
        smartRecipes = new SmartRecipe[]
                {
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        new SmartRecipe(view.findViewById(R.id.rice_less), view.findViewById(R.id.sd_rice_less), getString(R.string.i_rice_less), p_rice_less, getString(R.string.rice_less), description_rice_less),
                        new SmartRecipe(view.findViewById(R.id.rice_more), view.findViewById(R.id.sd_rice_more), getString(R.string.i_rice_more), p_rice_more, getString(R.string.rice_more), description_rice_more),
                        new SmartRecipe(view.findViewById(R.id.coffee), view.findViewById(R.id.sd_coffee), getString(R.string.i_coffee), p_coffee, getString(R.string.coffee), description_coffee),
                        new SmartRecipe(view.findViewById(R.id.stew), view.findViewById(R.id.sd_stew), getString(R.string.i_stew), p_stew, getString(R.string.stew), description_stew),
                        new SmartRecipe(view.findViewById(R.id.butter), view.findViewById(R.id.sd_butter), getString(R.string.i_butter), p_butter, getString(R.string.butter), description_butter),
                        new SmartRecipe(view.findViewById(R.id.tea), view.findViewById(R.id.sd_tea), getString(R.string.i_tea), p_tea, getString(R.string.tea), description_tea),
                        new SmartRecipe(view.findViewById(R.id.yogurt), view.findViewById(R.id.sd_yogurt), getString(R.string.i_yogurt), p_yogurt, getString(R.string.yogurt), description_yogurt),
                        new SmartRecipe(view.findViewById(R.id.natto_pre), view.findViewById(R.id.sd_natto_pre), getString(R.string.i_natto_pre), p_natto_pre, getString(R.string.natto_pre), description_natto_pre),
                        new SmartRecipe(view.findViewById(R.id.natto), view.findViewById(R.id.sd_natto), getString(R.string.i_natto), p_natto, getString(R.string.natto), description_natto)
                };

        // Lets the instruction texts scroll inside themselves; the touch listeners below settle
        // the conflict with the outer scroll view.
        detail_text.setMovementMethod(new ScrollingMovementMethod());
        smartDetailText.setMovementMethod(new ScrollingMovementMethod());

        // Shows the name of the device the adapter already holds. Later connections are handled in
        // onConnected.
        if (activity.getAdapter().getCurrent() != null) {
            floatingTimerDeviceName.setVisibility(View.VISIBLE);
            timerDeviceName.setVisibility(View.VISIBLE);
            floatingTimerDeviceName.setText(activity.getAdapter().getCurrent().name);
            timerDeviceName.setText(activity.getAdapter().getCurrent().name);
        }

        // Scroll events drive the floating window in onScrollChanged.
        scrollParent.setScrollViewListener(this);
        scrollParent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A touch on the outer page lets the page take gestures again, undoing the lock
                // set when an instruction text was touched.
                detail_text.getParent().requestDisallowInterceptTouchEvent(false);
                smartDetailText.getParent().requestDisallowInterceptTouchEvent(false);
                // Returning false keeps the normal scroll handling running for this event.
                return false;
            }
        });
        detail_text.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While an instruction text is touched, its parent may not intercept the gesture,
                // so the text scrolls instead of the page.
                detail_text.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        smartDetailText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                smartDetailText.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        // All four groups share one onCheckedChanged, which tells them apart by identity; all
        // buttons share one onClick.
        smartBrief.setOnCheckedChangeListener(this);
        smartDetailGroup.setOnCheckedChangeListener(this);
        smartBriefDetail.setOnClickListener(this);

        brief.setOnCheckedChangeListener(this);
        detail_group.setOnCheckedChangeListener(this);
        brief_detail.setOnClickListener(this);
        settings.setOnClickListener(this);

        floatingTimerCancel.setOnClickListener(this);
        floatingTimerReset.setOnClickListener(this);
        floatingTimerSet.setOnClickListener(this);
        floatingTimerStart.setOnClickListener(this);
        floatingTimerDeviceName.setOnClickListener(this);

        timerDeviceName.setOnClickListener(this);
        timer_reset.setOnClickListener(this);
        timer_set.setOnClickListener(this);
        timer_start.setOnClickListener(this);
        timer_cancel.setOnClickListener(this);

        // The light drawables must be loaded before initSwitchDetail, because it calls lit(0),
        // which assigns lightOff to every light.
        lightOff = getActivity().getDrawable(R.drawable.light_off);
        lightOn = getActivity().getDrawable(R.drawable.light_on);
        // Starts the screen in the idle state, with both panels reset and all recipes enabled.
        initSwitchDetail();
        return view;
    }

    /**
     * Dispatches on identity of the clicked view. Navigation and panel toggles come first, then
     * the timer buttons, whose main and floating copies do the same work.
     */
    @Override
    public void onClick(View v) {
        if (v == settings || v == floatingTimerDeviceName || v == timerDeviceName) {
            // Settings and both device-name labels open the settings screen in place of this one.
            // addToBackStack lets Back return here.
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.main_frame, new SettingsFragment(), "settings");
            transaction.addToBackStack(null);
            transaction.commit();
        } else if (v == smartBriefDetail) {
            // Clearing the smart grid before showing it drops the old check, so the re-check below
            // fires onCheckedChanged again and restores the recipe view.
            smartBrief.clearCheck();
            smartDetails.setVisibility(View.INVISIBLE);
            smartBrief.setVisibility(View.VISIBLE);
            smartBriefDetail.setVisibility(View.INVISIBLE);
            // current_smart_select was set by activeSmart, which shows this button, but a finished
            // run clears it while the button stays; then there is nothing to check again.
            if (current_smart_select != null)
                current_smart_select.square.setChecked(true);
            // 恢复菜谱
        } else if (v == brief_detail) {
            // Toggles between grid and detail list for the selected quick recipe. This needs
            // current_select set; the button is only made visible in the brief branch of
            // onCheckedChanged, right before activeNormal.
            isDetailed = !isDetailed;
            brief.clearCheck();
            // Checking both the square and the list row keeps the grid and the detail list showing
            // the same recipe after the clear above.
            current_select.square.setChecked(true);
            current_select.rec.setChecked(true);
            brief_detail.setText(isDetailed ? getResources().getText(R.string.back) : getResources().getText(R.string.to_detail));
            details.setVisibility(isDetailed ? View.VISIBLE : View.INVISIBLE);
            brief.setVisibility(isDetailed ? View.INVISIBLE : View.VISIBLE);
        } else {
            // Cancel tells the listener first, then clears both grids and resets everything to
            // idle, so no selection is left to start again.
            if (v == timer_cancel) {
                listener.onCancelClick();
                brief.clearCheck();
                smartBrief.clearCheck();
                initSwitchDetail();
            } else if (v == timer_start) {
                // Start sends the smart program bytes if a smart recipe is chosen, else the quick
                // recipe's level and time, else a manual time. With none of them set, nothing is
                // sent.
                if (current_smart_select != null) {
                    listener.onStartClick(0, 0, current_smart_select.data);
                } else if (current_select != null) {
                    listener.onStartClick(current_select.level, current_select.time, null);
                } else if (manual_time != 0) {
                    listener.onStartClick(0, manual_time, null);
                }
            } else if (v == timer_set) {
                // The picker opens at 0:00 in 24-hour form and only updates the display; the time
                // is sent later by Start.
                new TimePickerDialog(getContext(), TimePickerDialog.THEME_HOLO_DARK, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // Converts the picked time to seconds: 1:30 gives 3600 + 1800 = 5400.
                        // Picking 0:00 stores 0, which drops any earlier manual time, and nothing
                        // is shown.
                        manual_time = hourOfDay * 3600 + minute * 60;
                        if (manual_time > 0) {
                            setTime(manual_time);
                        }
                    }
                }, 0, 0, true).show();
            } else if (v == timer_reset) {
                // Reset is offered while a timer is already running, so the new time goes straight
                // to the device without the Start step.
                new TimePickerDialog(getContext(), TimePickerDialog.THEME_HOLO_DARK, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        manual_time = hourOfDay * 3600 + minute * 60;
                        if (manual_time > 0) {
                            listener.onStartClick(0, manual_time, null);
                        }
                    }
                }, 0, 0, true).show();
            } else if (v == floatingTimerSet) {
                new TimePickerDialog(getContext(), TimePickerDialog.THEME_HOLO_DARK, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        manual_time = hourOfDay * 3600 + minute * 60;
                        if (manual_time > 0) {
                            setTime(manual_time);
                        }
                    }
                }, 0, 0, true).show();
            } else if (v == floatingTimerCancel) {
                // Same as timer_cancel, for the floating copy.
                listener.onCancelClick();
                brief.clearCheck();
                smartBrief.clearCheck();
                initSwitchDetail();
            } else if (v == floatingTimerReset) {
                new TimePickerDialog(getContext(), TimePickerDialog.THEME_HOLO_DARK, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        manual_time = hourOfDay * 3600 + minute * 60;
                        if (manual_time > 0) {
                            listener.onStartClick(0, manual_time, null);
                        }
                    }
                }, 0, 0, true).show();
            } else if (v == floatingTimerStart) {
                // Same priority order as timer_start: smart program, then quick recipe, then
                // manual time.
                if (current_smart_select != null) {
                    listener.onStartClick(0, 0, current_smart_select.data);
                } else if (current_select != null) {
                    listener.onStartClick(current_select.level, current_select.time, null);
                } else if (manual_time != 0) {
                    listener.onStartClick(0, manual_time, null);
                }
            }
        }
    }

    /**
     * Makes the smart recipe the only selection. It clears and hides the quick-recipe side, checks
     * the recipe's row in the smart list, and swaps the smart grid for the detail view with its
     * back button.
     */
    private void activeSmart(SmartRecipe sm) {
        detail_group.clearCheck();
        brief.clearCheck();
        brief_detail.setVisibility(View.INVISIBLE);
        brief.setVisibility(View.VISIBLE);
        details.setVisibility(View.INVISIBLE);

        current_select = null;
        current_smart_select = sm;
        // Checking the row fires onCheckedChanged for smartDetailGroup, which comes back here with
        // the same recipe.
        current_smart_select.rec.setChecked(true);
        smartBriefDetail.setVisibility(View.VISIBLE);
        smartBrief.setVisibility(View.INVISIBLE);
        smartDetails.setVisibility(View.VISIBLE);
    }

    /**
     * Makes the quick recipe the only selection and returns the smart panel to its cleared grid.
     */
    private void activeNormal(QuickRecipe qr) {
        current_select = qr;
        current_smart_select = null;
        // Keeps the grid square checked even when the selection came from the detail list.
        current_select.square.setChecked(true);
        smartBrief.clearCheck();
        smartDetails.setVisibility(View.INVISIBLE);
        smartBrief.setVisibility(View.VISIBLE);
    }


    /**
     * Maps the checked id back to a recipe by scanning the matching table, then updates the timer
     * area from whichever selection is now set. clearCheck on a standard RadioGroup reports id -1,
     * which matches no recipe, so only the trailing block runs and it shows the current selection
     * again.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (group == brief) {
            for (QuickRecipe qr : quickRecipes) {
                // Only a pick from the grid reveals the detail toggle; the detail-list branch
                // below leaves its visibility as it is.
                if (qr != null && qr.square.getId() == checkedId) {
                    brief_detail.setVisibility(View.VISIBLE);
                    activeNormal(qr);
                }
            }
        } else if (group == detail_group) {
            // A row picked in the detail list also shows that recipe's instruction text beside the
            // list.
            for (QuickRecipe qr : quickRecipes) {
                if (qr != null && qr.rec.getId() == checkedId) {
                    activeNormal(qr);
                    detail_text.setText(qr.instruct);
                }
            }
        } else if (group == smartDetailGroup) {
            // Rows in the smart detail list and squares in the smart grid both lead to
            // activeSmart.
            for (SmartRecipe sr : smartRecipes) {
                if (sr != null && sr.rec.getId() == checkedId) {
                    detail_text.setText(sr.instruct);
                    activeSmart(sr);
                }
            }
        } else if (group == smartBrief) {
            for (SmartRecipe sr : smartRecipes) {
                if (sr != null && sr.square.getId() == checkedId) {
                    Log.w(TAG, "selected smart recipe: " + checkedId);
                    activeSmart(sr);
                }
            }
        }
        // A quick recipe shows its preset time on both timers through setTime. A smart recipe
        // shows its instructions, zero progress and the recipe name instead.
        if (current_select != null) {
            timer.setVisibility(View.VISIBLE);
            floatingTimer.setVisibility(View.VISIBLE);
            smartRecipeProgress.setVisibility(View.INVISIBLE);
            floatingSmartRecipeProgress.setVisibility(View.INVISIBLE);
            setTime(current_select.time);
        } else if (current_smart_select != null) {
            smartDetailText.setText(current_smart_select.instruct);
            floatingProgressBar.setProgress(0);
            progressBar.setProgress(0);
            setRecipe(current_smart_select.name);
        }
    }

    /**
     * Shows the connected device's name on both timer panels; either label opens settings through
     * onClick.
     */
    @Override
    public void onConnected(Appliance appliance) {
        log("onConnected device: " + appliance.getDevice() + appliance.getName());
        floatingTimerDeviceName.setText(appliance.getName());
        floatingTimerDeviceName.setVisibility(View.VISIBLE);
        timerDeviceName.setText(appliance.getName());
        timerDeviceName.setVisibility(View.VISIBLE);
    }

    /**
     * Always returns false; onInactive, onClock, onTick and onSent below leave the screen
     * unchanged.
     */
    @Override
    public boolean onActive(Appliance appliance) {
        return false;
    }

    @Override
    public void onInactive(Appliance appliance) {

    }

    @Override
    public void onClock(Appliance appliance, int clock) {

    }

    /**
     * Drops the known firmware version and returns the screen to idle with inactive readouts and
     * no device name.
     */
    @Override
    public void onDisconnected(Appliance appliance) {
        // With software back at 0, onMode and onParam stop using the older-firmware branches,
        // whose tests require software above 0, until a new version is reported.
        software = 0;
        floatingTimerDeviceName.setVisibility(View.INVISIBLE);
        timerDeviceName.setVisibility(View.INVISIBLE);
        initSwitchDetail();
        inactive();
    }

    /**
     * Handled like a disconnect: the firmware version is forgotten, the name is hidden and the
     * screen resets to idle.
     */
    @Override
    public void onError(Appliance appliance, int error) {
        log("onError device:" + appliance.getName() + "errcode: " + error);
        software = 0;
        floatingTimerDeviceName.setVisibility(View.INVISIBLE);
        timerDeviceName.setVisibility(View.INVISIBLE);
        initSwitchDetail();
        inactive();
    }

    @Override
    public void onTick(Appliance appliance) {

    }

    /**
     * Firmware handshake: a hardware-info reply triggers a request for the software version, and
     * that reply is stored in software, which then picks the branch in onMode and onParam.
     */
    @Override
    public void onInfo(Appliance device, int info) {
        String data = device.getInfo(info);
        switch (info) {
            case Protocol.ID_HDWRE: {
                // ask for the software version
                device.request(Protocol.UID_DEVINFO, Protocol.UID_SFWRE, 0);
                break;
            }
            case Protocol.ID_SFWRE: {
                // Integer.parseInt throws NumberFormatException if the reported text is not a
                // plain integer.
                software = Integer.parseInt(data);
                break;
            }
        }
    }

    @Override
    public void onSent(Appliance appliance, int n) {

    }

    /**
     * Handles mode changes in three ways. Modes above Protocol.MODE_LOCAL are treated as a smart
     * run. Otherwise firmware at or below Main.oldFirmVer, or inside the Main.theromix range, only
     * resets on a change to MODE_L_0, and other firmware also drives the power lights.
     */
    @Override
    public void onMode(Appliance appliance, int mode, int fromMode) {
        log("mode: " + mode);
        if (mode > Protocol.MODE_LOCAL) {
            // The program id is requested only while none is known. onParam sets recipe_id once it
            // arrives, so later mode changes in the same run do not ask again.
            if (recipe_id == 0) {
                appliance.request(Appliance.KEY_PROGID);
            }
            // The recipe choice is locked and both panels switch to progress view with only Cancel
            // offered.
            disableRadioGroup();
            floatingSmartRecipeProgress.setVisibility(View.VISIBLE);

            floatingTimer.setVisibility(View.INVISIBLE);
            floatingTimerSet.setVisibility(View.INVISIBLE);
            floatingTimerReset.setVisibility(View.INVISIBLE);
            // GONE rather than INVISIBLE, so Start also gives up its layout space during a run.
            floatingTimerStart.setVisibility(View.GONE);
            floatingTimerCancel.setVisibility(View.VISIBLE);

            smartRecipeProgress.setVisibility(View.VISIBLE);

            timer.setVisibility(View.INVISIBLE);
            timer_set.setVisibility(View.INVISIBLE);
            timer_reset.setVisibility(View.INVISIBLE);
            timer_start.setVisibility(View.GONE);
            timer_cancel.setVisibility(View.VISIBLE);
        } else if (software <= Main.oldFirmVer || software >= Main.theromixVerMin && software <= Main.theromixVerMax) {
            // Resets only on a change into MODE_L_0, not on a repeated report of the same mode.
            if (software <= Main.oldFirmVer && software > 0 && mode == Protocol.MODE_L_0 && mode != fromMode) {
                initSwitchDetail();
            }
        } else {
            // Same reset rule for other firmware. Modes from MODE_L_1 to MODE_L_9 light one lamp
            // plus the offset from MODE_L_1 and lock the recipe choice.
            if (mode == Protocol.MODE_L_0 && mode != fromMode) {
                initSwitchDetail();
            } else if (mode >= Protocol.MODE_L_1 && mode <= Protocol.MODE_L_9) {
                lit(mode - Protocol.MODE_L_1 + 1);
                disableRadioGroup();
            }
        }
    }

    /**
     * Handles parameter updates in three branches: a smart run, firmware from 1 to
     * Main.oldFirmVer, and firmware outside the theromix range. Firmware inside that range outside
     * a smart run matches no branch, so the update is ignored.
     */
    @Override
    public void onParam(Appliance appliance, int param) {
        if (appliance.getMode() > Protocol.MODE_LOCAL) {
            switch (param) {
                case Appliance.KEY_PROGID: {
                    // Byte 1 of the program-id field is taken as the recipe id. It is only used
                    // when at least two bytes came back and it lies between IDMIN and IDMAX, so
                    // smartRecipes[recipe_id] is always a non-null entry.
                    byte[] bits = appliance.getBytes(Protocol.LOB_PROGID);
                    log("received bits: " + Arrays.toString(bits));
                    if (bits.length >= 2 && bits[1] >= IDMIN && bits[1] <= IDMAX) {
                        recipe_id = bits[1];
                        floatingRecipeName.setText(smartRecipes[recipe_id].name);
                        smartRecipeName.setText(smartRecipes[recipe_id].name);
                        // The pending prompt is shown with the name when it is nonzero; this
                        // lookup has no bounds check, unlike the RSP_PROMPT case below.
                        if (appliance.getShort(Protocol.RSP_PROMPT_LO) != 0) {
                            smartRecipeDescription.setText(smartRecipes[recipe_id].description[appliance.getShort(Protocol.RSP_PROMPT_LO)]);
                            floatingSmartRecipeDescription.setText(smartRecipes[recipe_id].description[appliance.getShort(Protocol.RSP_PROMPT_LO)]);
                        }
                    }
                    log("received id: " + recipe_id);
                    // falls through to update the progress
                }
                // Entered from the KEY_PROGID case as well, so progress appears as soon as the id
                // is known.
                case Protocol.CMD_STEP_LO:
                case Protocol.CMD_STEP_HI: {
                    int step = appliance.getShort(Protocol.CMD_STEP_LO);
                    if (recipe_id >= IDMIN && recipe_id <= IDMAX) {
                        // Progress is step * 100 / (data length / 2 - 2), using integer division.
                        // A 26-byte program gives a divisor of 11, so step 5 shows 45 percent and
                        // step 11 shows 100.
                        int progress = (step * 100 / (smartRecipes[recipe_id].data.length / 2 - 2));
                        log("setProgress for id: " + recipe_id + ", step: " + appliance.getShort(Protocol.CMD_STEP_LO));
                        progressBar.setProgress(progress);
                        floatingProgressBar.setProgress(progress);
                        // At 100 percent the smart selection is cleared, so Start cannot resend
                        // the finished program. The bars switch to the completion drawable, which
                        // initSwitchDetail later replaces.
                        if (progress >= 100) {
                            current_smart_select = null;
                            progressBar.setProgressDrawable(activity.getDrawable(R.drawable.progress_complete_background));
                            floatingProgressBar.setProgressDrawable(activity.getDrawable(R.drawable.progress_complete_background));
                            progressBar.clearAnimation();
                            floatingProgressBar.clearAnimation();
                        } else {
                            // 不然就开动画
                            progressBar.startAnimation(animation);
                            // Any step below 100 percent restarts the shared animation on both
                            // bars.
                            floatingProgressBar.startAnimation(animation);
                        }
                    }
                    break;
                }
                case Protocol.RSP_PROMPT_LO:
                case Protocol.RSP_PROMPT_HI: {
                    int prompt = appliance.getShort(Protocol.RSP_PROMPT_LO);
                    // The prompt is shown only when a valid recipe id is known and the prompt
                    // indexes inside that recipe's status texts.
                    if (recipe_id >= IDMIN && recipe_id <= IDMAX && prompt < smartRecipes[recipe_id].description.length) {
                        smartRecipeDescription.setText(smartRecipes[recipe_id].description[prompt]);
                        floatingSmartRecipeDescription.setText(smartRecipes[recipe_id].description[prompt]);
                        log("changing prompt");
                    }
                    log("received prompt: " + prompt);
                    break;
                }
                case Protocol.RSP_TEMPERATURE_LO:
                case Protocol.RSP_TEMPERATURE_HI: {
                    // During a smart run a temperature report sets both readouts and all lights to
                    // inactive instead of showing a value.
                    inactive();
                    break;
                }
            }
        } else if (software <= Main.oldFirmVer && software > 0) {
            // On older firmware the timer updates only in a mode below MODE_LOCAL and not 0. A
            // countdown reaching 0 ends the run, resetting the screen and clearing the grid.
            switch (param) {
                case Protocol.CMD_TIMER_LO:
                case Protocol.CMD_TIMER_HI: {
                    if (appliance.getMode() < Protocol.MODE_LOCAL && appliance.getMode() != 0x0) {
                        runningTime = appliance.getShort(Protocol.CMD_TIMER_LO);
                        Log.w(TAG, "runningTime: " + runningTime);
                        setTime(runningTime);
                        if (runningTime == 0) {
                            initSwitchDetail();
                            brief.clearCheck();
                        }
                    }
                    break;
                }
                // Power is shown as power / 10 lights: a power of 50 lights five. Any nonzero
                // power locks the recipe choice.
                case Protocol.CMD_POWER_LO:
                case Protocol.CMD_POWER_HI: {
                    lit(appliance.getShort(Protocol.CMD_POWER_LO) / 10);
                    if (appliance.getShort(Protocol.CMD_POWER_LO) != 0) {
                        disableRadioGroup();
                    }
                    break;
                }
                // Only the current temperature is shown on this firmware.
                case Protocol.RSP_TEMPERATURE_LO:
                case Protocol.RSP_TEMPERATURE_HI: {
                    active(cur_tmp, appliance.getShort(Protocol.RSP_TEMPERATURE_LO));
                    break;
                }
            }
        } else if (software < Main.theromixVerMin || software > Main.theromixVerMax) {
            // Newer firmware handles the timer the same way as the older branch and also reports a
            // target temperature.
            switch (param) {
                case Protocol.CMD_TIMER_LO:
                case Protocol.CMD_TIMER_HI: {
                    log("onTimer, mode: " + appliance.getMode() + "，runningTime: " + runningTime);
                    if (appliance.getMode() < Protocol.MODE_LOCAL && appliance.getMode() != 0x0) {
                        runningTime = appliance.getShort(Protocol.CMD_TIMER_LO);
                        setTime(runningTime);
                        if (runningTime == 0) {
                            initSwitchDetail();
                            brief.clearCheck();
                        }
                    }
                    break;
                }
                case Protocol.RSP_TEMPERATURE_LO:
                case Protocol.RSP_TEMPERATURE_HI: {
                    active(cur_tmp, appliance.getShort(Protocol.RSP_TEMPERATURE_LO));
                    break;
                }
                // A nonzero target is shown scaled like the current temperature; 0 means no
                // setpoint and shows a placeholder in the inactive colour.
                case Protocol.CMD_TEMPERATURE_LO:
                case Protocol.CMD_TEMPERATURE_HI: {
                    int aim = appliance.getShort(Protocol.CMD_TEMPERATURE_LO);
                    if (aim != 0) {
                        active(tar_tmp, aim);
                    } else {
                        tar_tmp.setTextColor(ContextCompat.getColor(Objects.requireNonNull(getContext()), R.color.inactive));
                        tar_tmp.setText("- - -℃");
                    }
                    break;
                }
            }
        }
    }

    /**
     * Each resume reports the fragment to the host listener through the same call that
     * onHiddenChanged makes when the fragment is shown again.
     */
    @Override
    public void onResume() {
        super.onResume();
        log("onResume");
        listener.onHiddenChanged(this);
    }

    /**
     * Only acts when the fragment is shown again. The screen is reset to idle with inactive
     * readouts before the listener is told, so later device updates land on a clean screen.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            brief.clearCheck();
            initSwitchDetail();
            inactive();
            listener.onHiddenChanged(this);
            // Restores the device name after the reset, as onCreateView does.
            if (activity.getAdapter().getCurrent() != null) {
                floatingTimerDeviceName.setVisibility(View.VISIBLE);
                timerDeviceName.setVisibility(View.VISIBLE);
                floatingTimerDeviceName.setText(activity.getAdapter().getCurrent().name);
                timerDeviceName.setText(activity.getAdapter().getCurrent().name);
            }
        }
    }

    /**
     * Shows the floating timer once the page is scrolled at least 230 dp and hides it above that.
     */
    @Override
    public void onScrollChanged(ScrollViewExt scrollView, int x, int y, int oldx, int oldy) {
        // Converts 230 dp to pixels for this screen's density on every scroll event; at a density
        // of 2 this is 460 px.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 230.0F, activity.getResources().getDisplayMetrics());
        if (scrollView.getScrollY() >= px) {
            floatingWindow.setVisibility(View.VISIBLE);
        } else {
            floatingWindow.setVisibility(View.INVISIBLE);
        }
    }
}
