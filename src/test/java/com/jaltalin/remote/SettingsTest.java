/*
 * Exercises the settings and search screens through Main with two bonded heaters. connectFirst
 * seeds the saved list with heater two and selects heater one. The tests then check the row marks,
 * switching devices by tapping a row, removing a device through the long-press menu, the policy
 * dialogs and web pages, callbacks that arrive after the screen is left, and the search screen's
 * looping video.
 */
package com.jaltalin.remote;

import static com.jaltalin.remote.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowVideoView;

import cooker.Heater;
import kitchen.a.Appliance;
import kitchen.a.Protocol;

/** Jobs 11 and 12: the settings screen with its device list, and the search screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The hardware strings differ: connecting the "600" heater must show MainFragment, while the
     * "701" one shows the C300 screen.
     */
    private Heater first, second;

    @Before
    public void setUp() {
        bluetooth(true);
        first = new Heater("C3:00:00:00:00:01", "一号", "701", "90", true);
        second = new Heater("C3:00:00:00:00:02", "二号", "600", "90", true);
    }

    /** Both heaters have been connected before; the first is connected now. */
    private Main connectFirst() {
        returning(true);
        // The seeded list holds only heater two, neither current nor available. Heater one joins
        // after it, so row 0 is heater two and row 1 is heater one.
        prefs().edit().putString("devices", "C3:00:00:00:00:02,-,-,二号\n").commit();
        Main main = launch().get();
        // Selecting by address makes Main connect to heater one. The three idle seconds let the
        // heater's delayed connection come through.
        main.onDeviceSelected("C3:00:00:00:00:01");
        idle(3);
        assertTrue(first.isConnected());
        return main;
    }

    private static ListView list(Main main) {
        ListView list = view(main, R.id.device_list);
        // populateItems makes the shadow ListView create its child rows, so getChildAt returns
        // real rows.
        shadowOf(list).populateItems();
        return list;
    }

    private static View row(Main main, int position, int id) {
        return list(main).getChildAt(position).findViewById(id);
    }

    @Test
    public void theListMarksTheCurrentAndAvailableDevices() {
        Main main = connectFirst();
        click(main, R.id.device_name);
        assertTrue(screen(main) instanceof SettingsFragment);
        assertEquals(2, list(main).getCount());
        assertEquals("二号", ((TextView) row(main, 0, R.id.name)).getText().toString());
        // Row 0, which is not current, hides the current mark and uses the inactive colour. Row 1
        // shows the mark and has white text.
        assertEquals(View.INVISIBLE, row(main, 0, R.id.current).getVisibility());
        assertEquals(app().getColor(R.color.inactive), ((TextView) row(main, 0, R.id.name)).getCurrentTextColor());
        assertEquals(View.VISIBLE, row(main, 1, R.id.current).getVisibility());
        assertEquals(app().getColor(R.color.white), ((TextView) row(main, 1, R.id.name)).getCurrentTextColor());
        assertTrue(shown(main, R.id.support));
        assertTrue(shown(main, R.id.videos));

        click(main, R.id.panel);
        assertTrue(screen(main) instanceof C300MainFragment);
    }

    @Test
    public void tappingADeviceConnectsThatOneOnly() {
        Main main = connectFirst();
        click(main, R.id.settings);
        // Tapping row 0 chooses heater two. After four seconds, heater one is disconnected, heater
        // two is connected and current, and the classic screen is shown for hardware "600".
        shadowOf(list(main)).performItemClick(0);
        idle(4);
        assertFalse(first.isConnected());
        assertTrue(second.isConnected());
        assertEquals("二号", main.getAdapter().getCurrent().name);
        assertTrue(screen(main) instanceof MainFragment);
        // In the classic layout, the settings screen opens from timer_name and hides support and
        // infos.
        click(main, R.id.timer_name);
        assertFalse(shown(main, R.id.support));
        assertFalse(shown(main, R.id.infos));
        click(main, R.id.panel);
        assertEquals("二号", text(main, R.id.timer_name));
        // Ten more seconds must pass without Main reconnecting to the heater it left.
        idle(10);
        assertFalse(first.isConnected());
    }

    @Test
    public void callbacksReachingALeftSettingsScreenAreIgnored() throws Exception {
        Main main = connectFirst();
        click(main, R.id.settings);
        SettingsFragment left = (SettingsFragment) screen(main);
        click(main, R.id.panel);
        // Once the screen is left, the fragment has no activity. Each callback must then return
        // without throwing and without changing the screen.
        assertNull(left.getActivity());
        Appliance appliance = new Appliance(app(), main);
        left.onActive(appliance);
        left.onDisconnected(appliance);
        left.onError(appliance, Appliance.ERROR_TIMEOUT);
        left.onInfo(appliance, Protocol.ID_HDWRE);
        assertTrue(screen(main) instanceof C300MainFragment);
    }

    @Test
    public void removeUnbondsTheDeviceAndTakesItOffTheList() {
        Main main = connectFirst();
        click(main, R.id.settings);
        ListView list = list(main);
        // A long press on row 1, heater one, must be consumed and open the popup menu.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(shadowOf(popup).isShowing());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.remove));
        // 0.2 s covers at least one of the heater's 100 ms ticks, and a tick removes a device that
        // is no longer bonded from the adapter's bonded set.
        idle(0.2);
        assertEquals(1, main.getAdapter().getCount());
        assertEquals("二号", main.getAdapter().getItem(0).name);
        assertEquals(1, list(main).getCount());
        assertEquals(BluetoothDevice.BOND_NONE, first.getDevice().getBondState());
        assertFalse(BluetoothAdapter.getDefaultAdapter().getBondedDevices().contains(first.getDevice()));
    }

    @Test
    public void thePrivacyAndServiceDialogsAndThePagesOpen() {
        Main main = connectFirst();
        click(main, R.id.device_name);
        click(main, R.id.privacyLink);
        Dialog privacy = dialog();
        // Each link opens its own dialog with the full text, and its confirm button closes it.
        assertEquals(app().getString(R.string.privacyPolicy), ((TextView) privacy.findViewById(R.id.privacyTextView)).getText().toString());
        privacy.findViewById(R.id.privacyConfirm).performClick();
        assertFalse(privacy.isShowing());
        click(main, R.id.serviceLink);
        Dialog service = dialog();
        assertEquals(app().getString(R.string.serviceAgreement), ((TextView) service.findViewById(R.id.serviceTextView)).getText().toString());
        service.findViewById(R.id.serviceConfirm).performClick();
        assertFalse(service.isShowing());

        click(main, R.id.infos);
        // Both buttons open ACTION_VIEW intents, and they must point at different pages.
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        click(main, R.id.videos);
        assertNotEquals(page.getData(), shadowOf(main).getNextStartedActivity().getData());
    }

    @Test
    public void theSearchScreenLoopsItsVideoAndClosesOnAHeatersInfo() {
        // With both heaters off, neither advertises, so the search screen stays open until one is
        // powered on.
        first.setPower(false);
        second.setPower(false);
        returning(false);
        Main main = launch().get();
        Uri video = Uri.parse("android.resource://com.jaltalin.remote/" + R.raw.instruction);
        Bitmap frame = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // A 4×4 frame is registered for the raw video. The placeholder's width of 4 later proves
        // the screen shows that frame.
        ShadowMediaMetadataRetriever.addFrame(app(), video, 1, frame); // the frame that getFrameAtTime() gives
        click(main, R.id.settings);
        click(main, R.id.search);
        assertTrue(screen(main) instanceof SearchingFragment);
        VideoView player = view(main, R.id.instruction_video);
        assertEquals(video.toString(), shadowOf(player).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(player).getCurrentVideoState());
        assertEquals(4, ((BitmapDrawable) ((ImageView) view(main, R.id.placeholder)).getDrawable()).getBitmap().getWidth());
        // The media info lets MediaPlayer.create succeed for the video. The completion callback
        // must then turn on looping.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), video), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer mediaPlayer = MediaPlayer.create(app(), video);
        shadowOf(player).getOnCompletionListener().onCompletion(mediaPlayer);
        assertTrue(mediaPlayer.isLooping());

        click(main, R.id.searching_settings);
        assertTrue(screen(main) instanceof SettingsFragment);
        click(main, R.id.search);
        // Once heater two is powered on while the search screen is open, it must connect within
        // three seconds. The screen then returns to settings with heater two in row 0.
        second.setPower(true);
        idle(3);
        assertTrue(second.isConnected());
        assertTrue(screen(main) instanceof SettingsFragment);
        assertEquals("二号", ((TextView) row(main, 0, R.id.name)).getText().toString());
    }
}
