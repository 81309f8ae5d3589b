/*
 * Robolectric tests that drive the classic screen against a Heater with hardware "600": quick
 * recipes, smart recipes, the manual timer, cancel and the end-of-cooking alarm. Each test presses
 * buttons through Phone's helpers, lets time pass with idle, and checks what the heater holds
 * (mode, light, power, timer, program), what the screen shows, and what AlarmManager has
 * scheduled. Software "90" sets levels through the mode byte, while "70" starts with the light
 * command and a power value.
 */
package com.jaltalin.remote;

import static com.jaltalin.remote.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import cooker.Heater;
import kitchen.a.Protocol;

/** Jobs 4 to 7 and 13 on the classic screen: quick and smart recipes, the manual timer, cancel, alarm. */
@RunWith(RobolectricTestRunner.class)
public class CookingTest {
    private Heater heater;

    private Main connect(String software) {
        heater = new Heater("C3:00:00:00:00:02", "炉子", "600", software, true);
        return connected(heater, false);
    }

    /**
     * The AlarmManager on which the cooking reminder is scheduled, inspected through shadowOf.
     */
    private static AlarmManager alarms() {
        return app().getSystemService(AlarmManager.class);
    }

    @Test
    public void aQuickRecipeSetsTheLevelThenTheTimerAndTheAlarm() {
        Main main = connect("90");
        // Rice sets a 25-minute timer and shows its brief details before anything is sent.
        click(main, R.id.rice);
        assertEquals("00:25:00", text(main, R.id.timer));
        assertTrue(shown(main, R.id.brief_detail));
        // Taken before the click, so the alarm is compared with now + 1 500 000 ms within a
        // 2-second tolerance.
        long now = System.currentTimeMillis();
        click(main, R.id.timer_start);
        idle(2.5);
        assertEquals(Protocol.MODE_L_6, heater.get(Protocol.CMD_MODE));
        // Level 6 runs, and after the 2.5 s already idled the timer is still above 1490 of the
        // 1500 s.
        assertTrue(heater.getShort(Protocol.CMD_TIMER_LO) > 1490);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms()).peekNextScheduledAlarm();
        assertEquals(now + 25 * 60 * 1000, alarm.triggerAtTime, 2000);

        assertEquals("light_on", lamp(main, R.id.l6));
        assertEquals("light_off", lamp(main, R.id.l7));
        assertEquals("00:24:58", text(main, R.id.timer));
        assertEquals("27℃", text(main, R.id.cur_tmp));
        assertTrue(shown(main, R.id.timer_reset));
        // While cooking, the recipe buttons such as rice are disabled.
        assertFalse(view(main, R.id.rice).isEnabled());

        // When the 1500 s run out, the heater returns to mode 2, the alarm is cancelled, and the
        // screen goes idle with rice enabled again.
        idle(1500);
        assertEquals(2, heater.get(Protocol.CMD_MODE));
        assertNull(shadowOf(alarms()).peekNextScheduledAlarm());
        assertEquals("00:00:00", text(main, R.id.timer));
        assertEquals("light_off", lamp(main, R.id.l1));
        assertTrue(shown(main, R.id.timer_set));
        assertTrue(view(main, R.id.rice).isEnabled());
    }

    @Test
    public void oldFirmwareStartsWithTheLightCommandAndReadsTheLevelBack() {
        Main main = connect("70");
        click(main, R.id.fried_egg);
        click(main, R.id.timer_start);
        idle(2.5);
        // Software "70" gets level 9 through the light byte (0x80 with 9 in the low bits) and
        // power 90, while the mode byte stays 2.
        assertEquals(0x80 | 9, heater.get(Protocol.CMD_LIGHT));
        assertEquals(90, heater.getShort(Protocol.CMD_POWER_LO));
        assertEquals(2, heater.get(Protocol.CMD_MODE));
        assertTrue(heater.getShort(Protocol.CMD_TIMER_LO) > 200);
        assertEquals("light_on", lamp(main, R.id.l9));
        assertNotNull(shadowOf(alarms()).peekNextScheduledAlarm());

        idle(210); // the timer's end stops the heater, and the screen goes idle
        assertEquals(0x80, heater.get(Protocol.CMD_LIGHT));
        assertEquals(0, heater.getShort(Protocol.CMD_POWER_LO));
        assertNull(shadowOf(alarms()).peekNextScheduledAlarm());
        assertEquals("light_off", lamp(main, R.id.l9));
        assertTrue(shown(main, R.id.timer_set));

        // A second run, cancelled by hand, must clear the light, power and timer just as the
        // timer's end did.
        click(main, R.id.fried_egg);
        click(main, R.id.timer_start);
        idle(2.5);
        assertEquals(90, heater.getShort(Protocol.CMD_POWER_LO));
        click(main, R.id.timer_cancel);
        idle(1);
        assertEquals(0x80, heater.get(Protocol.CMD_LIGHT));
        assertEquals(0, heater.getShort(Protocol.CMD_POWER_LO));
        assertEquals(0, heater.getShort(Protocol.CMD_TIMER_LO));
        assertNull(shadowOf(alarms()).peekNextScheduledAlarm());
        assertEquals("light_off", lamp(main, R.id.l1));
        assertTrue(shown(main, R.id.timer_set));
    }

    @Test
    public void aSmartRecipeIsUploadedPlayedAndFollowed() {
        Main main = connect("90");
        click(main, R.id.butter);
        assertTrue(shown(main, R.id.smart_recipe_progress));
        click(main, R.id.timer_start);
        idle(3);
        // Butter uploads a 26-byte program and plays it.
        assertEquals(26, heater.getProgram().length);
        assertEquals(Protocol.MODE_PLAY, heater.get(Protocol.CMD_MODE));
        assertEquals(app().getString(R.string.butter), text(main, R.id.smart_recipe_name));
        assertEquals("预热调温中", text(main, R.id.smart_recipe_description));
        ProgressBar progress = view(main, R.id.progress);
        // The progress here is 6 × 100 / 11, which truncates to 54.
        assertEquals(6 * 100 / 11, progress.getProgress());
        assertFalse(view(main, R.id.coffee).isEnabled());

        // After 130 s the program waits for the next step, progress is full, and the bar switches
        // to the complete drawable.
        idle(130);
        assertEquals(Protocol.MODE_WAITNEXT, heater.get(Protocol.CMD_MODE));
        assertEquals("预热完成", text(main, R.id.smart_recipe_description));
        assertEquals(100, progress.getProgress());
        assertEquals("progress_complete_background", app().getResources().getResourceEntryName(
                shadowOf(progress.getProgressDrawable()).getCreatedFromResId()));
        click(main, R.id.smart_brief_detail);
        assertTrue(shown(main, R.id.smart_brief));

        click(main, R.id.timer_cancel);
        idle(1);
        assertEquals(2, heater.get(Protocol.CMD_MODE));
    }

    @Test
    public void aSmartRecipeIsRefusedWhileTheHeaterIsBusy() {
        Main main = connect("90");
        // Soup starts a level 5 run; tea's program is then refused, so nothing is uploaded and the
        // mode stays MODE_L_5.
        click(main, R.id.soup);
        click(main, R.id.timer_start);
        idle(2);
        click(main, R.id.tea);
        click(main, R.id.timer_start);
        idle(2);
        assertEquals(0, heater.getProgram().length);
        assertEquals(Protocol.MODE_L_5, heater.get(Protocol.CMD_MODE));
    }

    @Test
    public void theManualTimerIsSetStartedAndReset() {
        Main main = connect("90");
        click(main, R.id.timer_set);
        // A zero time hides Start, so an empty timer cannot be started.
        pickTime(0, 0);
        assertEquals("00:00:00", text(main, R.id.timer));
        assertFalse(shown(main, R.id.timer_start));
        click(main, R.id.timer_set);
        pickTime(12, 5);
        assertEquals("12:05:00", text(main, R.id.timer));
        click(main, R.id.timer_set);
        pickTime(1, 30);
        assertEquals("01:30:00", text(main, R.id.timer));
        click(main, R.id.timer_start);
        idle(2.5);
        assertEquals(Protocol.MODE_L_5, heater.get(Protocol.CMD_MODE));
        // One and a half hours is 5400 s, and after 2.5 s of idling the heater's timer is still
        // above 5390.
        assertTrue(heater.getShort(Protocol.CMD_TIMER_LO) > 5390);

        // The floating reset rewrites the running timer to ten minutes while the level stays on.
        click(main, R.id.floating_timer_reset);
        pickTime(0, 10);
        idle(1.5);
        assertTrue(heater.getShort(Protocol.CMD_TIMER_LO) <= 600);
        assertEquals(Protocol.MODE_L_5, heater.get(Protocol.CMD_MODE));
        int before = heater.received.size();
        // Resetting to zero sends nothing: the count of writes is unchanged.
        click(main, R.id.timer_reset);
        pickTime(0, 0);
        idle(1);
        assertEquals(before, heater.received.size());
    }

    @Test
    public void cancelStopsTheHeaterAndTheAlarm() {
        Main main = connect("90");
        click(main, R.id.porridge);
        // Porridge is started from the floating Start button, which schedules the alarm just as
        // timer_start does.
        click(main, R.id.floating_timer_start);
        idle(2.5);
        assertNotNull(shadowOf(alarms()).peekNextScheduledAlarm());
        // Cancel clears the mode and the alarm and brings back the set button.
        click(main, R.id.floating_timer_cancel);
        idle(1);
        assertEquals(2, heater.get(Protocol.CMD_MODE));
        assertNull(shadowOf(alarms()).peekNextScheduledAlarm());
        assertTrue(shown(main, R.id.timer_set));
        assertFalse(shown(main, R.id.timer_cancel));
    }

    @Test
    public void theAlarmPostsTheCookingReminder() {
        Main main = connect("90");
        click(main, R.id.soup);
        click(main, R.id.timer_start);
        idle(2.5);
        // The scheduled alarm is fired by hand, and idle(0) lets the resulting notification be
        // posted.
        shadowOf(alarms()).fireAlarm(shadowOf(alarms()).peekNextScheduledAlarm());
        idle(0);
        Notification notification = shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("烹饪提醒", shadowOf(notification).getContentTitle().toString());
        assertEquals("定时烹饪已完成", shadowOf(notification).getContentText().toString());
        // The reminder is posted on a channel named after the app's package.
        assertEquals("com.jaltalin.remote", notification.getChannelId());
    }
}
