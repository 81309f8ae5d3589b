/*
 * Robolectric tests that connect Main to a Heater with hardware "701" on the C300 screen, press
 * its buttons and check both sides: the mode, program, light and timer values the heater ends up
 * with, and the texts, lamps and progress the screen shows. The software version passed to
 * connect() picks the path: with "90", levels and recipes go through the mode byte, while with
 * "60" the manual timer drives the light byte.
 */
package com.jaltalin.remote;

import static com.jaltalin.remote.Phone.*;
import static org.junit.Assert.*;

import android.graphics.drawable.Drawable;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import cooker.Heater;
import kitchen.a.Protocol;

/** Jobs 6 to 9 on the C300 screen: smart and custom recipes, the manual timer, cancel. */
@RunWith(RobolectricTestRunner.class)
public class C300Test {
    private Heater heater;

    /**
     * The heater is kept in the field so that tests can read back what it received.
     */
    private Main connect(String software) {
        heater = new Heater("C3:00:00:00:00:01", "电磁炉", "701", software, true);
        return connected(heater, true);
    }

    @Test
    public void aSmartRecipeShowsItsPotsRunsAndBlinks() {
        Main main = connect("90");
        // Choosing recipe s5 checks its radio button and fills in one pot and the recipe name
        // before anything is sent.
        click(main, R.id.s5);
        assertTrue(((RadioButton) view(main, R.id.d_s5)).isChecked());
        assertEquals(app().getString(R.string.frying_pan), text(main, R.id.pot1));
        assertEquals("", text(main, R.id.pot2));
        assertEquals(app().getString(R.string.r23), text(main, R.id.smart_recipe_name));
        click(main, R.id.timer_start);
        idle(3);
        assertEquals(Protocol.MODE_PLAY, heater.get(Protocol.CMD_MODE));
        // The uploaded program ends with 23, and the mode becomes MODE_PLAY.
        assertEquals(23, heater.getProgram()[heater.getProgram().length - 1]);
        assertEquals("烹饪中...", text(main, R.id.smart_recipe_description));
        assertFalse(shown(main, R.id.timer));

        // While cooking, lamp l1 changes every half second and shows a different drawable from l2,
        // so neighbouring lamps alternate.
        String first = lamp(main, R.id.l1);
        idle(0.5);
        assertNotEquals(first, lamp(main, R.id.l1));
        assertNotEquals(lamp(main, R.id.l1), lamp(main, R.id.l2));

        // After 180 s the recipe has finished: the heater waits for the next step and progress
        // reads 100.
        idle(180);
        assertEquals(Protocol.MODE_WAITNEXT, heater.get(Protocol.CMD_MODE));
        assertEquals("烹饪完成", text(main, R.id.smart_recipe_description));
        assertEquals(100, ((ProgressBar) view(main, R.id.progress)).getProgress());
        // At the finish all the lamps blink together: l1 and l2 match, and half a second later l1
        // matches l5 and has changed.
        String[] finish = {lamp(main, R.id.l1), lamp(main, R.id.l2)};
        assertEquals(finish[0], finish[1]);
        idle(0.5);
        assertEquals(lamp(main, R.id.l1), lamp(main, R.id.l5));
        assertNotEquals(finish[0], lamp(main, R.id.l1));

        // Cancel puts the mode back to 2, and the lamp is still off a second later, so the
        // blinking has stopped.
        click(main, R.id.timer_cancel);
        idle(1);
        assertEquals(2, heater.get(Protocol.CMD_MODE));
        assertEquals("light_off_c300", lamp(main, R.id.l1));
        idle(1);
        assertEquals("light_off_c300", lamp(main, R.id.l1));
    }

    @Test
    public void theBlinkingStopsWhenTheScreenIsLeft() {
        Main main = connect("90");
        click(main, R.id.s1);
        click(main, R.id.timer_start);
        idle(3);
        TextView lamp = view(main, R.id.l1);
        click(main, R.id.settings);
        // Index 3 is the bottom compound drawable; finding the same object 1.2 s later shows that
        // the blinking stopped once settings opened.
        Drawable left = lamp.getCompoundDrawables()[3];
        idle(1.2);
        assertSame(left, lamp.getCompoundDrawables()[3]);
    }

    @Test
    public void aCustomRecipeAsksForATimeThenPlaysIt() {
        Main main = connect("90");
        click(main, R.id.c1);
        assertEquals(app().getString(R.string.r70), text(main, R.id.custom_recipe_name));
        // For a custom recipe, Start first asks for a time; picking 0 h 5 min only sets the
        // display and uploads nothing.
        click(main, R.id.timer_start);
        pickTime(0, 5);
        assertEquals("00:05:00", text(main, R.id.timer));
        assertEquals(0, heater.getProgram().length);
        // The floating Start uploads the program, which ends with 70, and the heater counts down
        // the chosen time, so the timer is already below 00:05:00.
        click(main, R.id.floating_timer_start);
        idle(3);
        byte[] program = heater.getProgram();
        assertEquals(70, program[program.length - 1]);
        assertEquals(1, program[9]);
        assertEquals(44, program[11]);
        assertEquals(Protocol.MODE_WAITTIME, heater.get(Protocol.CMD_MODE));
        assertTrue(text(main, R.id.timer).startsWith("00:04:5"));
        assertTrue(shown(main, R.id.custom_recipe_name));

        // After the full 300 s the heater moves on to MODE_WAITNEXT and the timer reads zero.
        idle(300);
        assertEquals(Protocol.MODE_WAITNEXT, heater.get(Protocol.CMD_MODE));
        assertEquals("00:00:00", text(main, R.id.timer));
    }

    @Test
    public void aCustomRecipeRunningAtLaunchIsNamedWhenItsIdArrives() {
        heater = new Heater("C3:00:00:00:00:01", "电磁炉", "701", "90", true);
        bluetooth(true);
        returning(true);
        ActivityController<Main> first = launch();
        idle(3);
        click(first.get(), R.id.c1);
        click(first.get(), R.id.timer_start);
        pickTime(0, 5);
        // Here the second press of timer_start, after the time is picked, starts the recipe.
        click(first.get(), R.id.timer_start);
        idle(3);
        // The recipe is started in one activity, which is then paused, stopped and destroyed while
        // the heater keeps running it.
        first.pause();
        idle(1);
        first.stop().destroy();
        // A second Main is launched and, once the heater reports the running recipe's id, shows
        // its name r70.
        Main main = launch().get();
        idle(300);
        assertTrue(shown(main, R.id.custom_recipe_name));
        assertEquals(app().getString(R.string.r70), text(main, R.id.custom_recipe_name));
    }

    @Test
    public void theManualTimerRunsInALevelOnOldFirmwareAndCancels() {
        // Software "60" takes the old-firmware path for the manual timer.
        Main main = connect("60");
        click(main, R.id.floating_timer_set);
        pickTime(0, 2);
        assertEquals("00:02:00", text(main, R.id.floating_timer));
        click(main, R.id.timer_start);
        idle(2.5);
        // Old firmware gets level 5 through the light byte, 0x80 with 5 in the low bits, and after
        // 2.5 s the timer is still above 110 of the 120 s.
        assertEquals(0x80 | 5, heater.get(Protocol.CMD_LIGHT));
        assertEquals("light_on_c300", lamp(main, R.id.l5));
        assertTrue(shown(main, R.id.timer_reset));
        assertTrue(heater.getShort(Protocol.CMD_TIMER_LO) > 110);

        // Resetting to one minute rewrites the running timer to 60 s or less.
        click(main, R.id.timer_reset);
        pickTime(0, 1);
        idle(1.5);
        assertTrue(heater.getShort(Protocol.CMD_TIMER_LO) <= 60);

        // Cancel leaves only 0x80 in the light byte, clears the timer and the lamps, and brings
        // the set button back.
        click(main, R.id.floating_timer_cancel);
        idle(1);
        assertEquals(0x80, heater.get(Protocol.CMD_LIGHT));
        assertEquals(0, heater.getShort(Protocol.CMD_TIMER_LO));
        assertEquals("light_off_c300", lamp(main, R.id.l1));
        assertTrue(shown(main, R.id.timer_set));
    }

    @Test
    public void aLevelLightsTheLampsAndCancelReturnsToIdle() {
        Main main = connect("90");
        click(main, R.id.timer_set);
        pickTime(0, 30);
        click(main, R.id.timer_start);
        idle(2.5);
        // On software "90" the same level goes through the mode byte as MODE_L_5, and after 2.5 s
        // the display has counted down two seconds to 00:29:58.
        assertEquals(Protocol.MODE_L_5, heater.get(Protocol.CMD_MODE));
        assertEquals("light_on_c300", lamp(main, R.id.l5));
        assertEquals("00:29:58", text(main, R.id.timer));
        click(main, R.id.timer_cancel);
        idle(1);
        assertEquals(2, heater.get(Protocol.CMD_MODE));
        assertEquals("light_off_c300", lamp(main, R.id.l5));
        assertEquals("00:00:00", text(main, R.id.timer));
    }
}
