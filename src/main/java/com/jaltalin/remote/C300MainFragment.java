/*
 * Drives the main screen for one appliance model. It shows a row of smart recipes and a row of
 * custom recipes, each switchable between a brief grid and a detail list, plus a manual timer,
 * five status lamps and a temperature readout. All of these are mirrored in a floating panel that
 * appears once the page scrolls down. Clicks and radio changes set the selection fields and ask
 * the host listener to start or cancel. Appliance callbacks redraw the same views, and mode
 * handling waits until onInfo has stored the firmware version. Cancel, disconnect, error, a fresh
 * MODE_L_0 and a local timer reaching zero all return to the common reset in initSwitchDetail.
 */
package com.jaltalin.remote;

import android.app.TimePickerDialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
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

/**
 * Every listener interface is served by this one object, so onClick and onCheckedChanged branch on
 * the view or group that sent the event. All screen state lives in fields shared by these
 * callbacks. The Handler is created in onCreateView, so the blink runnables run on the thread that
 * built the view.
 */
public class C300MainFragment extends MyFragment implements
        Main.Listener, View.OnClickListener, RadioGroup.OnCheckedChangeListener, ScrollViewListener {

    private static final String TAG = C300MainFragment.class.getSimpleName();
    /**
     * Compile-time switch for log(); while it is false, every log call does nothing.
     */
    private static final boolean LOGENABLE = false;
    /**
     * These are the loop bounds for the id lookups in onParam, so they must stay equal to the
     * lengths of customRecipes and smartRecipes, which hold nine entries each.
     */
    private static final int CUSTOM_NUM = 9;
    private static final int SMART_NUM = 9;
    /**
     * Recipe ids the appliance reports in 70..99 are treated as custom recipes, which show a
     * countdown timer in onParam.
     */
    private static final int REMOTE_CUSTOM_IDMIN = 70;
    private static final int REMOTE_CUSTOM_IDMAX = 99;
    /**
     * Ids in 19..39 are treated as smart recipes, which show a step progress bar and prompt text
     * instead of a timer.
     */
    private static final int REMOTE_SMART_IDMIN = 19;
    private static final int REMOTE_SMART_IDMAX = 39;

    /**
     * Passed to lit(), where any level above 5 draws every lamp with the power-off icon. The value
     * therefore marks "no appliance" rather than a lamp count.
     */
    private static final int DISCONNECT = 0x06;

    /**
     * Same host object as activity, seen through the interface that receives start, cancel and
     * hidden-change calls.
     */
    private MyFragment.Listener listener;
    private Main activity;
    private Handler handler;
    /**
     * Loaded once per view; it is restarted on both progress bars at each step below 100 percent.
     */
    private Animation animation;
    private SquareLinearLayout details;
    private ProgressBar progressBar;
    private ProgressBar floatingProgressBar;
    private LinearLayout smartRecipeProgress;
    private LinearLayout floatingSmartRecipeProgress;
    private LinearLayout floatingWindow;
    private TextView smartRecipeName;
    private TextView floatingRecipeName;
    private TextView customRecipeName;
    private TextView floatingCustomRecipeName;
    private TextView smartRecipeDescription;
    private TextView floatingSmartRecipeDescription;
    private TextView settings;
    private TextView floatingTimer;
    private TextView detailText;
    private TextView customDetailText;
    private TextView pot1;
    private TextView customPot1;
    private TextView pot2;
    private TextView customPot2;
    private TextView title;
    private TextView currentTmp;
    private TextView floatingCurrentTmp;
    private TextView timer;
    private Button floatingTimerCancel;
    private Button floatingTimerSet;
    private Button floatingTimerStart;
    private Button floatingTimerReset;
    private TextView device_name;
    private SmartRadioGroup customBrief;
    private RadioGroup customDetailGroup;
    private LinearLayout customDetails;
    private TextView customBriefDetail;
    private SmartRecipeC300[] customRecipes;
    private SmartRecipeC300[] smartRecipes;
    /**
     * Smart selection. Each path that sets one of these two fields clears the other, so at most
     * one recipe is selected at a time.
     */
    private SmartRecipeC300 current_select;
    /**
     * Custom selection. It is also cleared when a smart run reports 100 percent progress.
     */
    private SmartRecipeC300 current_custom_select;
    private MyRadioGroup brief;
    private RadioGroup detailGroup;
    private ScrollViewExt scrollParent;
    /**
     * Each flag is true while that section shows its detail list instead of the grid. The flags
     * also decide the toggle button labels.
     */
    private boolean isDetailed;
    private boolean isCustomDetailed;
    /**
     * Created fresh in each onCreateView; the custom recipe entries take their data from its
     * fields.
     */
    private RecipeC300 recipeData;
    private Button timer_set, timer_start, timer_cancel, timer_reset;
    private TextView briefDetail;
    /**
     * The five lamps in the main view and their copies in the floating panel. Every lamp update
     * writes both arrays at the same index so the two rows stay in step.
     */
    private TextView lights[] = new TextView[5];
    private TextView floatingLights[] = new TextView[5];
    private final int light_ids[] = {R.id.l1, R.id.l2, R.id.l3, R.id.l4, R.id.l5};
    private final int floating_light_ids[] = {R.id.floating_l1, R.id.floating_l2, R.id.floating_l3, R.id.floating_l4, R.id.floating_l5};
    /**
     * Seconds picked in a time dialog, for example 1 h 30 min gives 5400. A value of 0 means no
     * manual time is set, which makes Start on a custom recipe open the picker first.
     */
    private int manual_time;
    /**
     * Recipe id last read from the appliance's program-id bytes. A value of 0 means unknown, and
     * onMode requests KEY_PROGID on every remote-mode change while it stays 0.
     */
    private int recipe_id;
    /**
     * Firmware version parsed in onInfo. A value of 0 means not yet known, which makes onMode
     * request it and return without other handling.
     */
    private int software;
    /**
     * Remaining seconds reported by the appliance in a local mode. While it is nonzero, setTime
     * offers Reset instead of Start.
     */
    private int runningTime;
    private Drawable lightOn;
    private Drawable lightOff;
    private Drawable lightPowerOff;

    /**
     * Running pattern: each run flips lightState, so lamps 1, 3 and 5 alternate with lamps 2 and 4
     * every 500 ms. The runnable reposts itself, so it keeps going until removeCallbacks is
     * called.
     */
    private Runnable lightRun = new Runnable() {
        @Override
        public void run() {
            setLightsPlay();
            handler.postDelayed(this, 500);
        }
    };

    /**
     * Finish blink: all lamps alternate between on and power-off every 500 ms. onMode posts it on
     * arrival at MODE_WAITNEXT, and it reposts itself the same way as lightRun.
     */
    private Runnable lightFinish = new Runnable() {
        @Override
        public void run() {
            setLightsFinish();
            handler.postDelayed(this, 500);
        }
    };

    /**
     * Phase flag shared by both blink runnables. It is not reset when they stop, so the first
     * frame of a later blink can be either phase.
     */
    private boolean lightState = false;

    /**
     * Clears the smart detail list with its listener detached, so the clear does not call back
     * into onCheckedChanged and redraw the recipe panels. The listener is reattached straight
     * afterwards.
     */
    private void clear() {
        detailGroup.setOnCheckedChangeListener(null);
        detailGroup.clearCheck();
        detailGroup.setOnCheckedChangeListener(this);
    }
    /**
     * Same detached clear for the custom detail list.
     */
    private void customClear() {

        customDetailGroup.setOnCheckedChangeListener(null);
        customDetailGroup.clearCheck();
        customDetailGroup.setOnCheckedChangeListener(this);
    }

    /**
     * Locks every recipe button so the selection cannot change while the appliance runs. The brief
     * groups hold LinearLayout rows, hence the two-level loop over each row's children; a direct
     * child of another type would make the cast throw ClassCastException.
     */
    private void disableRadioGroup() {
        log("disable all");
        for(int i=0 ; i < brief.getChildCount() ; i++) {
            LinearLayout tmp = (LinearLayout) brief.getChildAt(i);
            for(int n=0 ; n < tmp.getChildCount() ; n++) {
                tmp.getChildAt(n).setEnabled(false);
            }
        }
        for(int i=0 ; i < detailGroup.getChildCount(); i++)
        {
            detailGroup.getChildAt(i).setEnabled(false);
        }

        for(int i=0 ; i < customBrief.getChildCount() ; i++)
        {
            LinearLayout tmp = (LinearLayout) customBrief.getChildAt(i);
            for(int n=0 ; n < tmp.getChildCount() ; n++) {
                tmp.getChildAt(n).setEnabled(false);
            }
        }

        for(int i=0 ; i < customDetailGroup.getChildCount(); i++)
        {
            customDetailGroup.getChildAt(i).setEnabled(false);
        }
    }

    /**
     * Reverse of disableRadioGroup. It is called only from initSwitchDetail, so buttons come back
     * only when the screen returns to idle.
     */
    private void enableRadioGroup() {
        log("enable all");
        for(int i=0 ; i < brief.getChildCount() ; i++) {
            LinearLayout tmp = (LinearLayout) brief.getChildAt(i);
            for(int n=0 ; n < tmp.getChildCount() ; n++) {
                tmp.getChildAt(n).setEnabled(true);
            }
        }
        for(int i=0 ; i < detailGroup.getChildCount(); i++) detailGroup.getChildAt(i).setEnabled(true);

        for(int i=0 ; i < customBrief.getChildCount() ; i++) {
            LinearLayout tmp = (LinearLayout) customBrief.getChildAt(i);
            for(int n=0 ; n < tmp.getChildCount() ; n++) {
                tmp.getChildAt(n).setEnabled(true);
            }
        }

        for(int i=0 ; i < customDetailGroup.getChildCount(); i++) customDetailGroup.getChildAt(i).setEnabled(true);
    }

    /**
     * Shows a raw temperature divided by 100 with integer truncation, so 2357 becomes "23℃".
     * Locale.US fixes the digit format regardless of the device locale.
     */
    private void active(TextView tv, int tmp) {
        tv.setTextColor(ContextCompat.getColor(Objects.requireNonNull(getContext()), R.color.active));
        tv.setText(String.format(Locale.US,"%d\u2103", tmp / 100));
    }

    /**
     * Puts the placeholder text, in the inactive colour, on both temperature readouts. It is used
     * whenever no usable reading is available.
     */
    private void inactive()
    {
        currentTmp.setText(getString(R.string.inactive_tmp));
        currentTmp.setTextColor(ContextCompat.getColor(Objects.requireNonNull(getActivity()), R.color.inactive));

        floatingCurrentTmp.setText(getString(R.string.inactive_tmp));
        floatingCurrentTmp.setTextColor(ContextCompat.getColor(Objects.requireNonNull(getActivity()), R.color.inactive));
    }

    /**
     * Returns the whole screen to idle. Lamps go off, or show the power-off icons when the adapter
     * has no current appliance. Both grids are shown, both timers read 00:00:00 with only Set
     * visible, progress bars get the plain drawable back, and the smart progress is hidden.
     * Blinking stops and the selection fields are zeroed.
     */
    private void initSwitchDetail() {
        enableRadioGroup();
        if (activity.getAdapter().getCurrent() == null) {
            lit(DISCONNECT);
        } else lit(0);

        brief.setVisibility(View.VISIBLE);
        details.setVisibility(View.INVISIBLE);
        briefDetail.setText(R.string.to_detail);

        customBrief.setVisibility(View.VISIBLE);
        customDetails.setVisibility(View.INVISIBLE);
        customBriefDetail.setText(R.string.to_detail);

        //clear floating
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


        //clear general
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

        customRecipeName.setVisibility(View.GONE);
        floatingCustomRecipeName.setVisibility(View.GONE);
        // Stopping both runnables is what ends the blinking after a cancel or a finished run. The
        // lit call above draws only one frame, which a pending blink would overwrite within 500
        // ms.
        handler.removeCallbacks(lightRun);
        handler.removeCallbacks(lightFinish);
        isDetailed = false;
        manual_time = 0;
        recipe_id = 0;
        current_select = null;
        current_custom_select = null;
        runningTime = 0;
    }

    /**
     * Formats seconds as zero-padded HH:MM:SS, so 3725 gives 01:02:05. Hours are not capped, so
     * 360000 gives 100:00:00.
     */
    private String formatSeconds(int seconds)
    {
        int hour = seconds / 3600;
        int minute = (seconds - 3600 * hour) / 60;
        seconds =  seconds - 3600 * hour - 60 * minute;
        String result = "";
        if(hour < 10)
            result += "0";
        result += hour + ":";
        if(minute < 10)
            result += "0";
        result += minute + ":";
        if(seconds < 10)
            result += "0";
        result += seconds;

        return result;
    }

    /**
     * Draws the lamp row from a level. Above 5, every lamp shows power-off. From 0 to 5, the first
     * i lamps turn on and the rest off, so 3 gives on, on, on, off, off. A negative level changes
     * nothing.
     */
    private void lit(int i) {
        log("level: " + i);
        if (i > 5) {
            for(int k = 0 ; k < 5 ; k++) {
                lights[k].setCompoundDrawablesWithIntrinsicBounds(null, null, null, lightPowerOff);
                floatingLights[k].setCompoundDrawablesWithIntrinsicBounds(null, null, null, lightPowerOff);
            }
        }

        else if (i >= 0)
        {
            int k;
            for(k = 0 ; k < i ; k++) {
                lights[k].setCompoundDrawablesWithIntrinsicBounds(null, null, null, lightOn);
                floatingLights[k].setCompoundDrawablesWithIntrinsicBounds(null, null, null, lightOn);
            }

            if (i < 5)
            {
                for(k = i ; k < 5 ; k++) {
                    lights[k].setCompoundDrawablesWithIntrinsicBounds(null, null, null, lightOff);
                    floatingLights[k].setCompoundDrawablesWithIntrinsicBounds(null, null, null, lightOff);
                }
            }
        }
    }

    /**
     * Switches both panels to the custom layout: the custom name and timer are shown, the smart
     * progress and name are hidden, and Start and Cancel replace Set.
     */
    private void setCustomRecipe(String RecipeName) {
        log("set custom recipe");
        //show
        customRecipeName.setVisibility(View.VISIBLE);
        customRecipeName.setText(RecipeName);
        floatingCustomRecipeName.setVisibility(View.VISIBLE);
        floatingCustomRecipeName.setText(RecipeName);
        timer.setVisibility(View.VISIBLE);
        floatingTimer.setVisibility(View.VISIBLE);

        smartRecipeProgress.setVisibility(View.INVISIBLE);
        floatingSmartRecipeProgress.setVisibility(View.INVISIBLE);
        smartRecipeName.setVisibility(View.INVISIBLE);
        floatingRecipeName.setVisibility(View.INVISIBLE);
        floatingTimerSet.setVisibility(View.INVISIBLE);
        timer_set.setVisibility(View.INVISIBLE);
        floatingTimerStart.setVisibility(View.VISIBLE);
        timer_start.setVisibility(View.VISIBLE);
        floatingTimerCancel.setVisibility(View.VISIBLE);
        timer_cancel.setVisibility(View.VISIBLE);
    }

    /**
     * Smart counterpart of setCustomRecipe: the name and step progress are shown, the timers are
     * hidden, and Start and Cancel are offered. The custom name uses GONE so it gives up its
     * space.
     */
    private void setRecipe(String recipeName) {
        customRecipeName.setVisibility(View.GONE);
        floatingCustomRecipeName.setVisibility(View.GONE);
        smartRecipeName.setVisibility(View.VISIBLE);
        floatingRecipeName.setVisibility(View.VISIBLE);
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
     * Draws one frame of the running pattern, then flips the flag so the next call draws the other
     * half. With lightState true, lamps 1, 3 and 5 are on; otherwise lamps 2 and 4 are on.
     */
    private void setLightsPlay() {
        int i;
        if (lightState) {
            for (i = 0; i < 5; i++) {
                if(i==0||i==2||i==4) {
                    lights[i].setCompoundDrawablesWithIntrinsicBounds(null, null, null, lightOn);
                    floatingLights[i].setCompoundDrawablesWithIntrinsicBounds(null, null, null, lightOn);
                } else
                {
                    lights[i].setCompoundDrawablesWithIntrinsicBounds(null, null, null, lightOff);
                    floatingLights[i].setCompoundDrawablesWithIntrinsicBounds(null, null, null, lightOff);
                }
            }
        } else {
            for (i = 0; i < 5; i++) {
                if(i==1||i==3) {
                    lights[i].setCompoundDrawablesWithIntrinsicBounds(null, null, null, lightOn);
                    floatingLights[i].setCompoundDrawablesWithIntrinsicBounds(null, null, null, lightOn);
                }
                else {
                    lights[i].setCompoundDrawablesWithIntrinsicBounds(null, null, null, lightOff);
                    floatingLights[i].setCompoundDrawablesWithIntrinsicBounds(null, null, null, lightOff);
                }
            }
        }
        lightState = !lightState;
    }

    /**
     * Draws one frame of the finish blink: all lamps show power-off when lightState is true and on
     * otherwise, then the flag flips.
     */
    private void setLightsFinish() {
        int i;
        if (lightState) {
            for (i = 0; i < 5; i++) {
                lights[i].setCompoundDrawablesWithIntrinsicBounds(null, null, null, lightPowerOff);
                floatingLights[i].setCompoundDrawablesWithIntrinsicBounds(null, null, null, lightPowerOff);
            }
        } else {
            for (i = 0; i < 5; i++)
            {
                lights[i].setCompoundDrawablesWithIntrinsicBounds(null, null, null, lightOn);
                floatingLights[i].setCompoundDrawablesWithIntrinsicBounds(null, null, null, lightOn);
            }
        }
        lightState = !lightState;
    }

    /**
     * Shows a time on both timers in white. With runningTime at 0 this is a new manual time, so
     * Start and Cancel are offered. Otherwise a local countdown is running, and Reset replaces
     * Start.
     */
    private void setTime(int time)
    {
        timer.setText(formatSeconds(time));
        timer.setTextColor(getResources().getColor(R.color.white));
        floatingTimer.setText(formatSeconds(time));
        floatingTimer.setTextColor(getResources().getColor(R.color.white));
        if(runningTime == 0) {
            timer_cancel.setVisibility(View.VISIBLE);
            timer_start.setVisibility(View.VISIBLE);
            floatingTimerCancel.setVisibility(View.VISIBLE);
            floatingTimerStart.setVisibility(View.VISIBLE);
        } else {
            timer_cancel.setVisibility(View.VISIBLE);
            floatingTimerCancel.setVisibility(View.VISIBLE);
            timer_start.setVisibility(View.INVISIBLE);
            timer_reset.setVisibility(View.VISIBLE);
            floatingTimerStart.setVisibility(View.INVISIBLE);
            floatingTimerReset.setVisibility(View.VISIBLE);
        }
        timer_set.setVisibility(View.INVISIBLE);
        floatingTimerSet.setVisibility(View.INVISIBLE);
    }

    /**
     * Used while a custom recipe runs remotely. Only Cancel stays, because the appliance counts
     * the time itself and a new Start or Set would not apply.
     */
    private void setCustomTime(int time)
    {
        timer.setText(formatSeconds(time));
        timer.setTextColor(getResources().getColor(R.color.white));
        floatingTimer.setText(formatSeconds(time));
        floatingTimer.setTextColor(getResources().getColor(R.color.white));

        timer_cancel.setVisibility(View.VISIBLE);
        floatingTimerCancel.setVisibility(View.VISIBLE);
        timer_start.setVisibility(View.INVISIBLE);
        timer_set.setVisibility(View.INVISIBLE);
        floatingTimerStart.setVisibility(View.INVISIBLE);
        floatingTimerSet.setVisibility(View.INVISIBLE);
    }

    /**
     * Casts the host twice: once as the listener for start and cancel requests, and once as Main
     * for the adapter. A host that is not a Main implementing MyFragment.Listener makes these
     * casts throw ClassCastException.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        listener = (MyFragment.Listener) getActivity();
        activity = (Main) getActivity();
    }

    /**
     * Builds a fresh view, recipe tables and Handler on every call. The lamp drawables are loaded
     * before initSwitchDetail because its lit call draws with them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View rootView = inflater.inflate(R.layout.fragment_main_c300, container, false);

        recipeData = new RecipeC300();
        handler = new Handler();
        animation = AnimationUtils.loadAnimation(activity, R.anim.progressbar_animiation);


        title = rootView.findViewById(R.id.title);
        device_name = rootView.findViewById(R.id.device_name);
        settings = rootView.findViewById(R.id.settings);
        scrollParent = rootView.findViewById(R.id.scrollParent);
        floatingCurrentTmp = rootView.findViewById(R.id.floating_cur_tmp);
        floatingCustomRecipeName = rootView.findViewById(R.id.floating_custom_recipe_name);

        floatingWindow = rootView.findViewById(R.id.floating_window);
        floatingTimer = rootView.findViewById(R.id.floating_timer);
        floatingTimerCancel = rootView.findViewById(R.id.floating_timer_cancel);
        floatingTimerSet = rootView.findViewById(R.id.floating_timer_set);
        floatingTimerStart = rootView.findViewById(R.id.floating_timer_start);
        floatingTimerReset = rootView.findViewById(R.id.floating_timer_reset);
        floatingProgressBar = rootView.findViewById(R.id.floating_progress);
        floatingRecipeName = rootView.findViewById(R.id.floating_smart_recipe_name);
        floatingSmartRecipeProgress = rootView.findViewById(R.id.floating_smart_recipe_progress);
        floatingSmartRecipeDescription = rootView.findViewById(R.id.floating_smart_recipe_description);

        currentTmp = rootView.findViewById(R.id.cur_tmp);
        customRecipeName = rootView.findViewById(R.id.custom_recipe_name);
        progressBar = rootView.findViewById(R.id.progress);
        smartRecipeProgress = rootView.findViewById(R.id.smart_recipe_progress);
        smartRecipeName = rootView.findViewById(R.id.smart_recipe_name);
        smartRecipeDescription = rootView.findViewById(R.id.smart_recipe_description);
        timer = rootView.findViewById(R.id.timer);
        timer_cancel = rootView.findViewById(R.id.timer_cancel);
        timer_reset = rootView.findViewById(R.id.timer_reset);
        timer_set = rootView.findViewById(R.id.timer_set);
        timer_start = rootView.findViewById(R.id.timer_start);
        brief = rootView.findViewById(R.id.brief);
        details = rootView.findViewById(R.id.details);
        detailGroup = rootView.findViewById(R.id.detail_group);
        detailText = rootView.findViewById(R.id.detail_text);
        briefDetail = rootView.findViewById(R.id.brief_detail);
        pot1 = rootView.findViewById(R.id.pot1);
        pot2 = rootView.findViewById(R.id.pot2);

        customDetailGroup = rootView.findViewById(R.id.custom_detail_group);
        customDetailText = rootView.findViewById(R.id.custom_detail_text);
        customBriefDetail = rootView.findViewById(R.id.custom_brief_detail);
        customBrief = rootView.findViewById(R.id.custom_brief);
        customDetails = rootView.findViewById(R.id.custom_details);
        customPot1 = rootView.findViewById(R.id.custom_pot1);
        customPot2 = rootView.findViewById(R.id.custom_pot2);


        for(int i = 0 ; i < 5 ; i++)
        {
            lights[i] = rootView.findViewById(light_ids[i]);
            floatingLights[i] = rootView.findViewById(floating_light_ids[i]);
        }
        // Pot labels and images shared by several recipes. The same Drawable instance is set on
        // whichever pot view shows it.
        SmartRecipeC300.Pot pot1_1 = new SmartRecipeC300.Pot(getString(R.string.soup_pot), ResourcesCompat.getDrawable(getResources(), R.drawable.souppot_resize, null));
        SmartRecipeC300.Pot pot1_2 = new SmartRecipeC300.Pot(getString(R.string.sauce_pan), ResourcesCompat.getDrawable(getResources(), R.drawable.saucepan_resize, null));
        SmartRecipeC300.Pot pot2_1 = new SmartRecipeC300.Pot(getString(R.string.frying_pan), ResourcesCompat.getDrawable(getResources(), R.drawable.fryingpan_resize, null));
        SmartRecipeC300.Pot pot4_1 = new SmartRecipeC300.Pot(getString(R.string.steamer), ResourcesCompat.getDrawable(getResources(), R.drawable.steamer_resize, null));

        // Nine smart recipes with ids 19 to 26 and 28. Each pairs a brief square button with a
        // detail radio button, texts, recipe data and up to two pots; a null pot leaves that slot
        // blank. Array order decides only the default first detail entry, because onParam finds
        // entries by id.
        smartRecipes = new SmartRecipeC300[] {
                new SmartRecipeC300(REMOTE_SMART_IDMIN,rootView.findViewById(R.id.s1), rootView.findViewById(R.id.d_s1),
                        getString(R.string.i_r19), RecipeC300.recipeId19, getString(R.string.r19), RecipeC300.description_r19, pot1_1, pot1_2),
                new SmartRecipeC300(REMOTE_SMART_IDMIN+1,rootView.findViewById(R.id.s2), rootView.findViewById(R.id.d_s2),
                        getString(R.string.i_r20), RecipeC300.recipeId20, getString(R.string.r20), RecipeC300.description_r20, pot1_1, pot1_2),
                new SmartRecipeC300(REMOTE_SMART_IDMIN+2,rootView.findViewById(R.id.s3), rootView.findViewById(R.id.d_s3),
                        getString(R.string.i_r21), RecipeC300.recipeId21, getString(R.string.r21), RecipeC300.description_r21, pot1_1, pot1_2),
                new SmartRecipeC300(REMOTE_SMART_IDMIN+3,rootView.findViewById(R.id.s4), rootView.findViewById(R.id.d_s4),
                        getString(R.string.i_r22), RecipeC300.recipeId22, getString(R.string.r22), RecipeC300.description_r22, pot2_1, null),
                new SmartRecipeC300(REMOTE_SMART_IDMIN+4,rootView.findViewById(R.id.s5), rootView.findViewById(R.id.d_s5),
                        getString(R.string.i_r23), RecipeC300.recipeId23, getString(R.string.r23), RecipeC300.description_r23, pot2_1, null),
                new SmartRecipeC300(REMOTE_SMART_IDMIN+5,rootView.findViewById(R.id.s6), rootView.findViewById(R.id.d_s6),
                        getString(R.string.i_r24), RecipeC300.recipeId24, getString(R.string.r24), RecipeC300.description_r24, pot1_2, null),
                new SmartRecipeC300(REMOTE_SMART_IDMIN+6,rootView.findViewById(R.id.s7), rootView.findViewById(R.id.d_s7),
                        getString(R.string.i_r25), RecipeC300.recipeId25, getString(R.string.r25), RecipeC300.description_r25, null, pot1_2),
                new SmartRecipeC300(REMOTE_SMART_IDMIN+7,rootView.findViewById(R.id.s8), rootView.findViewById(R.id.d_s8),
                        getString(R.string.i_r26), RecipeC300.recipeId26, getString(R.string.r26), RecipeC300.description_r26, pot2_1, null),
                new SmartRecipeC300(REMOTE_SMART_IDMIN+9,rootView.findViewById(R.id.s9), rootView.findViewById(R.id.d_s9),
                        getString(R.string.i_r28), RecipeC300.recipeId28, getString(R.string.r28), RecipeC300.description_r28, pot1_1, pot1_2),
        };

        // Custom recipes with ids 70 to 79 except 75, listed in a different order from their ids.
        // The order matters only for the default first entry chosen in onClick. They pass null
        // where the smart entries pass a description constant, and onParam reads descriptions only
        // for smart ids.
        customRecipes = new SmartRecipeC300[] {
                new SmartRecipeC300(REMOTE_CUSTOM_IDMIN,rootView.findViewById(R.id.c1), rootView.findViewById(R.id.d_c1),
                        getString(R.string.i_r70), recipeData.recipeId70, getString(R.string.r70), null, pot1_1, pot1_2),
                new SmartRecipeC300(REMOTE_CUSTOM_IDMIN+ 1,rootView.findViewById(R.id.c2), rootView.findViewById(R.id.d_c2),
                        getString(R.string.i_r71), recipeData.recipeId71, getString(R.string.r71), null, pot1_1, pot1_2),
                new SmartRecipeC300(REMOTE_CUSTOM_IDMIN+2,rootView.findViewById(R.id.c3), rootView.findViewById(R.id.d_c3),
                        getString(R.string.i_r72), recipeData.recipeId72, getString(R.string.r72), null, pot1_2, null),
                new SmartRecipeC300(REMOTE_CUSTOM_IDMIN+3,rootView.findViewById(R.id.c4), rootView.findViewById(R.id.d_c4),
                        getString(R.string.i_r73), recipeData.recipeId73, getString(R.string.r73), null, pot1_2, pot4_1),
                new SmartRecipeC300(REMOTE_CUSTOM_IDMIN+4,rootView.findViewById(R.id.c5), rootView.findViewById(R.id.d_c5),
                        getString(R.string.i_r74), recipeData.recipeId74, getString(R.string.r74), null, pot1_1, pot1_2),
                new SmartRecipeC300(REMOTE_CUSTOM_IDMIN+7,rootView.findViewById(R.id.c6), rootView.findViewById(R.id.d_c6),
                        getString(R.string.i_r77), recipeData.recipeId77, getString(R.string.r77), null, pot1_2, null),
                new SmartRecipeC300(REMOTE_CUSTOM_IDMIN+6,rootView.findViewById(R.id.c7), rootView.findViewById(R.id.d_c7),
                        getString(R.string.i_r76), recipeData.recipeId76, getString(R.string.r76), null, pot1_1, pot1_2),
                new SmartRecipeC300(REMOTE_CUSTOM_IDMIN+9,rootView.findViewById(R.id.c8), rootView.findViewById(R.id.d_c8),
                        getString(R.string.i_r79), recipeData.recipeId79, getString(R.string.r79), null, null, null),
                new SmartRecipeC300(REMOTE_CUSTOM_IDMIN+8,rootView.findViewById(R.id.c9), rootView.findViewById(R.id.d_c9),
                        getString(R.string.i_r78), recipeData.recipeId78, getString(R.string.r78), null, pot1_1, pot1_2)
        };

        // Shows an appliance already chosen in the adapter. Otherwise device_name keeps its layout
        // visibility until onConnected.
        if(activity.getAdapter().getCurrent() != null) {
            device_name.setVisibility(View.VISIBLE);
            device_name.setText(activity.getAdapter().getCurrent().name);
        }

        scrollParent.setScrollViewListener(this);

        customBrief.setOnCheckedChangeListener(this);
        customDetailGroup.setOnCheckedChangeListener(this);
        customBriefDetail.setOnClickListener(this);
        brief.setOnCheckedChangeListener(this);
        detailGroup.setOnCheckedChangeListener(this);
        briefDetail.setOnClickListener(this);
        settings.setOnClickListener(this);
        floatingTimerCancel.setOnClickListener(this);
        floatingTimerReset.setOnClickListener(this);
        floatingTimerSet.setOnClickListener(this);
        floatingTimerStart.setOnClickListener(this);
        device_name.setOnClickListener(this);
        timer_reset.setOnClickListener(this);
        timer_set.setOnClickListener(this);
        timer_start.setOnClickListener(this);
        timer_cancel.setOnClickListener(this);

        lightPowerOff = getActivity().getDrawable(R.drawable.light_disconnect_c300);
        lightOff = getActivity().getDrawable(R.drawable.light_off_c300);
        lightOn = getActivity().getDrawable(R.drawable.light_on_c300);
        initSwitchDetail();
        return rootView;
    }

    @Override
    public void onClick(View view) {
        // Settings replaces the main frame and is added to the back stack under "main", so Back
        // returns to this screen.
        if (view == settings || view == device_name) {
            FragmentTransaction trans = getFragmentManager().beginTransaction();
            trans.replace(R.id.main_frame, new SettingsFragment());
            trans.addToBackStack("main");
            trans.commit();
        }
        else if(view == customBriefDetail) {
            // Toggles the custom section between grid and list. Both grids and the smart list are
            // cleared, and current_select is dropped, so only one recipe stays selected. The
            // previous custom choice is re-checked; if there is none, the first custom entry is
            // checked by default.
            isCustomDetailed = !isCustomDetailed;
            customBrief.clearCheck();
            brief.clearCheck();
            clear();
            current_select = null;
            customBriefDetail.setText(isCustomDetailed ? getResources().getText(R.string.back) : getResources().getText(R.string.to_detail));
            customDetails.setVisibility(isCustomDetailed ? View.VISIBLE : View.INVISIBLE);
            customBrief.setVisibility(isCustomDetailed ? View.INVISIBLE : View.VISIBLE);
            if (current_custom_select != null) current_custom_select.square.setChecked(true);
            else {
                current_custom_select = customRecipes[0];
                customDetailGroup.check(current_custom_select.rec.getId());
            }
        } else if(view == briefDetail) {
            // Same toggle for the smart section, clearing the custom list and selection instead.
            isDetailed = !isDetailed;
            customBrief.clearCheck();
            brief.clearCheck();
            customClear();
            current_custom_select = null;
            briefDetail.setText(isDetailed ? getResources().getText(R.string.back) : getResources().getText(R.string.to_detail));
            details.setVisibility(isDetailed ? View.VISIBLE : View.INVISIBLE);
            brief.setVisibility(isDetailed ? View.INVISIBLE : View.VISIBLE);
            if (current_select != null) current_select.square.setChecked(true);
            else {
                current_select = smartRecipes[0];
                detailGroup.check(current_select.rec.getId());
            }
        } else if(view == timer_cancel || view == floatingTimerCancel)
        {
            // The host is asked to stop before the UI is reset. All four groups are cleared so no
            // stale selection survives initSwitchDetail.
            listener.onCancelClick();
            brief.clearCheck();
            customBrief.clearCheck();
            clear();
            customClear();
            initSwitchDetail();
        }

        else if(view == timer_start || view == floatingTimerStart) {
            if(current_custom_select != null) {
                if(manual_time == 0) {
                    TimePickerDialog picker = new TimePickerDialog(getContext(), TimePickerDialog.THEME_HOLO_DARK, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker datePicker, int hour, int minute) {
                            // Converts the picked time to seconds, so 0:45 gives 2700. A pick of
                            // 0:00 sets manual_time to 0 and leaves the display unchanged.
                            manual_time = hour * 3600 + minute * 60;
                            if (manual_time > 0) {
                                setTime(manual_time);
                            }
                        }
                    }, 0, 0, true);
                    picker.show();
                } else {
                    // The chosen time is passed to the recipe object through setManualTime before
                    // its data is handed to the host.
                    current_custom_select.setManualTime(manual_time);
                    listener.onStartClick(0, 0, current_custom_select.data);
                }
            }
            else if(current_select != null)
                listener.onStartClick(0, 0, current_select.data);
            else if( manual_time != 0)
                listener.onStartClick(0, manual_time, null);
        } else if(view == timer_set || view == floatingTimerSet)
        {
            // Set only records and displays a manual time; a later Start press sends it.
            TimePickerDialog picker = new TimePickerDialog(getContext(), TimePickerDialog.THEME_HOLO_DARK, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker datePicker, int hour, int minute) {
                    manual_time = hour * 3600 + minute * 60;
                    if(manual_time > 0) {
                        setTime(manual_time);
                    }
                }
            }, 0, 0, true);
            picker.show();
        } else if (view == timer_reset || view == floatingTimerReset)
        {
            // Reset sends the new time straight to the host without displaying it first. A 0:00
            // pick sends nothing.
            TimePickerDialog picker = new TimePickerDialog(getContext(), TimePickerDialog.THEME_HOLO_DARK, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker datePicker, int hour, int minute) {
                    manual_time = hour * 3600 + minute * 60;
                    if(manual_time > 0) {
                        listener.onStartClick(0, manual_time, null);
                    }
                }
            }, 0, 0, true);
            picker.show();
        }
    }

    /**
     * Makes a custom recipe the only selection. The smart side returns to its grid with nothing
     * checked, the custom list is shown with this recipe's detail button checked, and both toggle
     * labels are updated to match.
     */
    private void activeCustomSelect(SmartRecipeC300 customSelect){
        isCustomDetailed = true;
        customBriefDetail.setText(getResources().getText(R.string.back));
        isDetailed = false;
        briefDetail.setText(getResources().getText(R.string.to_detail));
        clear();
        brief.clearCheck();
        brief.setVisibility(View.VISIBLE);
        details.setVisibility(View.INVISIBLE);
        current_select = null;
        current_custom_select = customSelect;
        current_custom_select.rec.setChecked(true);
        customBriefDetail.setVisibility(View.VISIBLE);
        customBrief.setVisibility(View.INVISIBLE);
        customDetails.setVisibility(View.VISIBLE);
    }

    /**
     * Mirror of activeCustomSelect for a smart recipe: the custom side returns to its grid and the
     * smart list is shown.
     */
    private void activeNormalSelect(SmartRecipeC300 normalSelect) {
        isDetailed = true;
        briefDetail.setText(getResources().getText(R.string.back));
        isCustomDetailed = false;
        customBriefDetail.setText(getResources().getText(R.string.to_detail));
        customClear();
        customBrief.clearCheck();
        customBrief.setVisibility(View.VISIBLE);
        customDetails.setVisibility(View.INVISIBLE);
        current_select = normalSelect;
        current_custom_select = null;
        current_select.rec.setChecked(true);
        briefDetail.setVisibility(View.VISIBLE);
        brief.setVisibility(View.INVISIBLE);
        details.setVisibility(View.VISIBLE);
    }

    /**
     * A grid tap opens the detail list for the tapped recipe, and a list tap also fills the
     * instruction text and pot slots. Afterwards the recipe panel is redrawn from whichever
     * selection field is set. A clear reports checkedId -1, which matches no recipe, so only the
     * redraw runs.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if(group == brief ) {
            for (SmartRecipeC300 recipe:
                    smartRecipes) {
                if (recipe != null && recipe.square.getId() == checkedId) {
                    // Makes the smart toggle visible before switching, so the user can return from
                    // the list to the grid.
                    briefDetail.setVisibility(View.VISIBLE);
                    activeNormalSelect(recipe);
                }
            }
        }

        else if (group == detailGroup) {
            for (SmartRecipeC300 recipe:
                    smartRecipes) {
                if (recipe != null && recipe.rec.getId() == checkedId) {
                    detailText.setText(recipe.instruct);
                    if(recipe.pot1 != null) {
                        pot1.setText(recipe.pot1.name);
                        pot1.setCompoundDrawablesWithIntrinsicBounds(null, null, null, recipe.pot1.image);
                    } else {
                        pot1.setText("");
                        pot1.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    }
                    if(recipe.pot2 != null) {
                        pot2.setText(recipe.pot2.name);
                        pot2.setCompoundDrawablesWithIntrinsicBounds(null, null, null, recipe.pot2.image);
                    } else {
                        pot2.setText("");
                        pot2.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    }
                    activeNormalSelect(recipe);
                }
            }
        } else if (group == customDetailGroup) {
            for (SmartRecipeC300 recipe: customRecipes) {
                if (recipe != null && recipe.rec.getId() == checkedId) {
                    customDetailText.setText(recipe.instruct);
                    if(recipe.pot1 != null) {
                        customPot1.setText(recipe.pot1.name);
                        customPot1.setCompoundDrawablesWithIntrinsicBounds(null, null, null, recipe.pot1.image);
                    } else {
                        customPot1.setText("");
                        customPot1.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    }
                    if(recipe.pot2 != null) {
                        customPot2.setText(recipe.pot2.name);
                        customPot2.setCompoundDrawablesWithIntrinsicBounds(null, null, null, recipe.pot2.image);
                    } else {
                        customPot2.setText("");
                        customPot2.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    }
                    activeCustomSelect(recipe);
                }
            }
        }else if(group == customBrief) {
            for (SmartRecipeC300 recipe:
                    customRecipes) {
                if (recipe != null && recipe.square.getId() == checkedId) {
                    activeCustomSelect(recipe);
                }
            }
        }

        // A smart selection also resets both progress bars to 0, so a new choice does not show the
        // bar left from an earlier run.
        if(current_select != null) {
            floatingProgressBar.setProgress(0);
            progressBar.setProgress(0);
            setRecipe(current_select.name);

        } else if(current_custom_select != null)
            setCustomRecipe(current_custom_select.name);


    }

    @Override
    public boolean onActive(Appliance appliance) {
        return false;
    }

    /**
     * Shows the connected appliance and puts the lamps in the plain off state, replacing the
     * power-off icons.
     */
    @Override
    public void onConnected(Appliance appliance) {
        log("onConnected device: " + appliance.getDevice() + appliance.getName());
        device_name.setText(appliance.getName());
        device_name.setVisibility(View.VISIBLE);
        lit(0);
    }

    /**
     * Clears software so the next onMode requests the firmware again before acting. It then resets
     * the screen and blanks the temperature.
     */
    @Override
    public void onDisconnected(Appliance appliance) {
        log("onDisconnected");
        software = 0;
        device_name.setVisibility(View.INVISIBLE);
        initSwitchDetail();
        inactive();
    }

    /**
     * Errors are handled exactly like a disconnect.
     */
    @Override
    public void onError(Appliance appliance, int errcode) {
        log("onError device:" + appliance.getName() + "errcode: " + errcode);
        software = 0;
        device_name.setVisibility(View.INVISIBLE);
        initSwitchDetail();
        inactive();
    }

    /**
     * Only the firmware id is kept; the hardware id is read but ignored. parseInt throws
     * NumberFormatException if the firmware string is not a number.
     */
    @Override
    public void onInfo(Appliance appliance, int info) {
        String version = appliance.getInfo(info);
        switch (info) {
            case Protocol.ID_HDWRE:
                break;
            case Protocol.ID_SFWRE:
                software = Integer.parseInt(version);
                break;
            default:
                break;
        }
    }

    @Override
    public void onMode(Appliance appliance, int mode, int prev) {
        log("mode: " + mode + "prev: " + prev);
        // Until onInfo stores the firmware, each mode change only requests it. The mode that
        // triggered the request is not handled.
        if(software == 0) {
            appliance.request(Protocol.UID_DEVINFO, Protocol.UID_SFWRE, 0);
            return;
        }
        // Modes above 137 drive the blinking lights. Crossing up from 137 or below starts
        // lightRun, and first arriving at 201 swaps it for lightFinish. Both repost themselves
        // every 500 ms until initSwitchDetail or onDestroyView removes them.
        if(mode > Protocol.MODE_LOCAL) {
            if(prev <= Protocol.MODE_LOCAL)
            {
                handler.postDelayed(lightRun, 500);
            } else if (prev != Protocol.MODE_WAITNEXT && mode == Protocol.MODE_WAITNEXT)
            {
                handler.removeCallbacks(lightRun);
                handler.postDelayed(lightFinish, 500);
            }
            // While recipe_id is 0, each remote-mode change asks for the program id. The answer
            // arrives as KEY_PROGID in onParam.
            if(recipe_id == 0)
                appliance.request(Appliance.KEY_PROGID);
            // Buttons stay locked in remote mode; only initSwitchDetail unlocks them again.
            disableRadioGroup();
        } else if(software > Main.oldFirmVer && software < Main.theromixVerMin || software > Main.theromixVerMax) {
            if (mode == Protocol.MODE_L_0 && mode != prev) {
                initSwitchDetail();
            } else {
                if (mode >= Protocol.MODE_L_1 && mode <= Protocol.MODE_L_9) {
                    // The level is the offset from MODE_L_1 plus one, so MODE_L_1 lights one lamp.
                    // Any result above 5 shows the power-off icons, as lit defines.
                    lit(mode - Protocol.MODE_L_1 + 1);
                    disableRadioGroup();
                }
            }
        } else if(software <= Main.oldFirmVer && software > 0) {
            if (mode == Protocol.MODE_L_0 && mode != prev) {
                initSwitchDetail();
            }
        }

    }

    /**
     * Picks a handler by situation. Remote mode, above MODE_LOCAL, shows the recipe id, progress
     * and prompts. Otherwise old firmware shows timer, power and temperature, and other firmware
     * shows timer and temperature. The LO and HI keys of each value share one handler, which
     * always reads the value through the LO key.
     */
    @Override
    public void onParam(Appliance appliance, int param) {
        int reading;
        int value = 0;
        if(appliance.getMode() > Protocol.MODE_LOCAL) {
            switch (param) {
                case Protocol.CMD_TIMER_LO:
                case Protocol.CMD_TIMER_HI:
                    // In remote mode only custom recipes show the appliance's countdown. Zeroing
                    // runningTime and hiding Reset keeps the panel from offering a local reset
                    // during a remote run.
                    if(recipe_id >= REMOTE_CUSTOM_IDMIN && recipe_id <= REMOTE_CUSTOM_IDMAX) {
                        reading = appliance.getShort(Protocol.CMD_TIMER_LO);
                        setCustomTime(reading);
                        runningTime = 0;
                        timer_reset.setVisibility(View.INVISIBLE);
                        floatingTimerReset.setVisibility(View.INVISIBLE);
                    }
                    break;
                case Protocol.RSP_TEMPERATURE_LO:
                case Protocol.RSP_TEMPERATURE_HI:
                    // During a remote run the temperature is always shown as inactive; the reading
                    // is not used.
                    inactive();
                    break;
                case Appliance.KEY_PROGID:
                    byte[] bits = appliance.getBytes(Protocol.LOB_PROGID);
                    log("received bits: " + Arrays.toString(bits));
                    // The second byte holds the id; masking with 0xFF reads it unsigned, so a byte
                    // of -1 becomes 255. With fewer than two bytes, recipe_id keeps its previous
                    // value.
                    if(bits.length >= 2) {
                        recipe_id = bits[1] & 0xFF;
                        // For a smart run, both panels switch to progress and prompt, with Cancel
                        // as the only button. Start uses GONE rather than INVISIBLE.
                        if (recipe_id >= REMOTE_SMART_IDMIN && recipe_id <= REMOTE_SMART_IDMAX) {
                            floatingSmartRecipeProgress.setVisibility(View.VISIBLE);
                            floatingTimer.setVisibility(View.INVISIBLE);
                            floatingTimerSet.setVisibility(View.INVISIBLE);
                            floatingTimerReset.setVisibility(View.INVISIBLE);
                            floatingTimerStart.setVisibility(View.GONE);
                            floatingTimerCancel.setVisibility(View.VISIBLE);

                            smartRecipeProgress.setVisibility(View.VISIBLE);
                            timer.setVisibility(View.INVISIBLE);
                            timer_set.setVisibility(View.INVISIBLE);
                            timer_reset.setVisibility(View.INVISIBLE);
                            timer_start.setVisibility(View.GONE);
                            timer_cancel.setVisibility(View.VISIBLE);

                            for (int i = 0; i < SMART_NUM; i++) {
                                if (smartRecipes[i].id == recipe_id) {
                                    floatingRecipeName.setText(smartRecipes[i].name);
                                    smartRecipeName.setText(smartRecipes[i].name);
                                    // Prompt index from RSP_PROMPT_LO. An index of 0, or one past
                                    // the end of the description array, leaves the text unchanged.
                                    int index = appliance.getShort(Protocol.RSP_PROMPT_LO);
                                    if(index != 0 && index < smartRecipes[i].description.length) {
                                        smartRecipeDescription.setText(smartRecipes[i].description[index]);
                                        floatingSmartRecipeDescription.setText(smartRecipes[i].description[index]);

                                    }
                                    break;
                                }
                            }
                        } else if (recipe_id >= REMOTE_CUSTOM_IDMIN && recipe_id <= REMOTE_CUSTOM_IDMAX) {
                            // If no custom entry has this id, the name views keep their old text
                            // but are still made visible.
                            log("received custom id: " + recipe_id);
                            for (int i = 0; i < CUSTOM_NUM; i++) {
                                if (customRecipes[i].id == recipe_id) {
                                    floatingCustomRecipeName.setText(customRecipes[i].name);
                                    customRecipeName.setText(customRecipes[i].name);
                                    break;
                                }
                            }
                            customRecipeName.setVisibility(View.VISIBLE);
                            floatingCustomRecipeName.setVisibility(View.VISIBLE);
                            timer.setVisibility(View.VISIBLE);
                            floatingTimer.setVisibility(View.VISIBLE);
                            smartRecipeProgress.setVisibility(View.INVISIBLE);
                            floatingSmartRecipeProgress.setVisibility(View.INVISIBLE);
                        }
                    }
                    log("received id: " + recipe_id);
                    // fall through: refresh the progress for the received recipe
                case Protocol.CMD_STEP_LO:
                case Protocol.CMD_STEP_HI:

                    if((recipe_id >= REMOTE_SMART_IDMIN && recipe_id <= REMOTE_SMART_IDMAX ))
                    {
                        for(int i = 0 ; i < SMART_NUM ; i++)
                        {
                            if(smartRecipes[i].id == recipe_id)
                            {
                                int stepTime = appliance.getShort(Protocol.CMD_STEP_LO);
                                // Percent is computed from the step number, treating the recipe
                                // data as holding length/2 - 2 steps. For example, 24 entries give
                                // 10 steps, so step 5 gives 50. If no entry matches, value stays
                                // 0.
                                value = smartRecipes[i].data.length / 2 - 2;
                                value = stepTime * 100 / value;
                                break;
                            }
                        }
                        log("setProgress for id: " + recipe_id + ", step: " + appliance.getShort(Protocol.CMD_STEP_LO));
                        progressBar.setProgress(value);
                        floatingProgressBar.setProgress(value);
                        // At 100 or more the run counts as complete: both bars get the complete
                        // background and stop animating. Below that, the animation restarts on
                        // each step.
                        if(value >= 100) {
                            current_custom_select = null;
                            progressBar.setProgressDrawable(activity.getDrawable(R.drawable.progress_complete_background));
                            floatingProgressBar.setProgressDrawable(activity.getDrawable(R.drawable.progress_complete_background));
                            progressBar.clearAnimation();
                            floatingProgressBar.clearAnimation();
                        } else {
                            progressBar.startAnimation(animation);
                            floatingProgressBar.startAnimation(animation);
                        }

                    }
                    break;
                case Protocol.RSP_PROMPT_LO:
                case Protocol.RSP_PROMPT_HI:
                    // Same description update as the KEY_PROGID path, for prompt changes that
                    // arrive on their own.
                    value = appliance.getShort(Protocol.RSP_PROMPT_LO);
                    if(recipe_id >= REMOTE_SMART_IDMIN && recipe_id <= REMOTE_SMART_IDMAX) {
                        for (int i = 0; i < SMART_NUM; i++) {
                            if (smartRecipes[i].id == recipe_id) {
                                int index = appliance.getShort(Protocol.RSP_PROMPT_LO);
                                if (index != 0 && index < smartRecipes[i].description.length) {
                                    smartRecipeDescription.setText(smartRecipes[i].description[index]);
                                    floatingSmartRecipeDescription.setText(smartRecipes[i].description[index]);
                                }
                                break;
                            }
                        }
                        log("changing prompt");
                    }
                    log("received prompt: " + value);
                    break;
                default:
                    break;
            }

        }
        else if(software <= Main.oldFirmVer && software > 0){
            switch (param)
            {
                case Protocol.CMD_TIMER_LO:
                case Protocol.CMD_TIMER_HI:
                    // The timer counts only in local modes, below MODE_LOCAL and not 0. A
                    // countdown reaching 0 ends the run, so the screen is reset and both grids are
                    // cleared.
                    if(appliance.getMode() < Protocol.MODE_LOCAL && appliance.getMode() != 0)
                    {
                        runningTime = appliance.getShort(Protocol.CMD_TIMER_LO);
                        setTime(runningTime);
                        if(runningTime == 0) {
                            initSwitchDetail();
                            brief.clearCheck();
                            customBrief.clearCheck();
                        }
                    }
                    break;
                case Protocol.CMD_POWER_LO:
                case Protocol.CMD_POWER_HI:
                    // The power reading divided by 10 gives the lamp count, so 30 lights three
                    // lamps and 60 or more shows the power-off icons. Any nonzero power also locks
                    // the buttons.
                    reading = appliance.getShort(Protocol.CMD_POWER_LO) / 10;
                    lit(reading);
                    if(appliance.getShort(Protocol.CMD_POWER_LO) != 0 ) disableRadioGroup();
                    break;
                case Protocol.RSP_TEMPERATURE_LO:
                case Protocol.RSP_TEMPERATURE_HI:
                    reading = appliance.getShort(Protocol.RSP_TEMPERATURE_LO);
                    // A zero reading is shown as inactive rather than as 0℃.
                    if (reading != 0) {
                        active(floatingCurrentTmp, reading);
                        active(currentTmp, reading);
                    } else inactive();
                    break;
                default:
                    break;
            }

        } else if(software < Main.theromixVerMin || software > Main.theromixVerMax) {
            // On this firmware the lamps come from onMode, so only the timer and temperature are
            // handled here.
            switch (param) {
                case Protocol.CMD_TIMER_LO:
                case Protocol.CMD_TIMER_HI:
                    log("onTimer, mode: " + appliance.getMode() + "\uff0crunningTime: " + runningTime);
                    if(appliance.getMode() < Protocol.MODE_LOCAL && appliance.getMode() != 0)
                    {
                        runningTime = appliance.getShort(Protocol.CMD_TIMER_LO);
                        setTime(runningTime);
                        if(runningTime == 0) {
                            initSwitchDetail();
                            brief.clearCheck();
                            customBrief.clearCheck();
                        }
                    }
                    break;
                case Protocol.RSP_TEMPERATURE_LO:
                case Protocol.RSP_TEMPERATURE_HI:
                    reading = appliance.getShort(Protocol.RSP_TEMPERATURE_LO);
                    if (reading != 0) {
                        active(floatingCurrentTmp, reading);
                        active(currentTmp, reading);
                    } else inactive();
                    break;
                default:
                    break;
            }
        }

    }

    @Override
    public void onSent(Appliance appliance, int param) {

    }

    @Override
    public void onTick(Appliance appliance) {
    }

    @Override
    public void onClock(Appliance appliance, int time) {
    }

    @Override
    public void onResume()
    {
        // On every resume the fragment hands itself to the host's onHiddenChanged, as
        // onHiddenChanged does when the fragment is shown again.
        super.onResume();
        log("onResume");
        listener.onHiddenChanged(this);
    }

    /**
     * The blinking runnables repost themselves, so they are removed with the view they draw on; a
     * new view starts idle.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        handler.removeCallbacks(lightRun);
        handler.removeCallbacks(lightFinish);
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        // When the fragment is shown again, state from while it was hidden is discarded.
        // Selections are cleared, the screen is reset, and the temperature stays blank until the
        // next reading. The device name is then refreshed from the adapter.
        if(!hidden) {
            log("onHiddenChanged");
            brief.clearCheck();
            customBrief.clearCheck();
            initSwitchDetail();
            inactive();
            listener.onHiddenChanged(this);
            if (activity.getAdapter().getCurrent() != null) {
                device_name.setVisibility(View.VISIBLE);
                device_name.setText(activity.getAdapter().getCurrent().name);
            }
        }
    }

    @Override
    public void onInactive(Appliance appliance) {

    }

    @Override
    public void onScrollChanged(ScrollViewExt scrollView, int x, int y, int oldx, int oldy) {
        // The floating panel and appliance title appear once the page has scrolled at least 55 dp,
        // converted to pixels for this screen, so 110 px at density 2. Below that, the panel hides
        // and the title reverts to the app name.
        int i = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, activity.getResources().getDisplayMetrics());
        if(scrollView.getScrollY() >= i)
        {
            floatingWindow.setVisibility(View.VISIBLE);
            if(activity.getAdapter().getCurrent() != null) title.setText(activity.getAdapter().getCurrent().name);
        } else
        {
            floatingWindow.setVisibility(View.INVISIBLE);
            title.setText(getString(R.string.app_name));
        }
    }

    /**
     * Debug output under TAG, written only when LOGENABLE is true.
     */
    private void log(String msg) {
        if (LOGENABLE) Log.d(TAG, msg);
    }

}
