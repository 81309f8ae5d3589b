/*
 * Checks Main's recipe screens. Switching between the brief and detail views carries the checked
 * recipe across, the two custom radio groups keep a single button checked across nested rows, and
 * the floating bar appears once the scroll view passes a threshold. returning(true) selects the
 * C300 layout, as MainTest asserts, and returning(false) the other one.
 */
package com.jaltalin.remote;

import static com.jaltalin.remote.Phone.*;
import static org.junit.Assert.*;

import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 10: brief and detail views keep the selection; the floating bar follows the scrolling. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    @Before
    public void setUp() {
        bluetooth(true);
    }

    private static boolean checked(Main main, int id) {
        return ((RadioButton) view(main, id)).isChecked();
    }

    private static void scroll(Main main, float dp) {
        // The offset is given in dp and converted with the display metrics: at a density of 2, for
        // example, 231 dp scrolls to 462 px.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, app().getResources().getDisplayMetrics());
        ((ScrollView) view(main, R.id.scrollParent)).scrollTo(0, px);
        idle(0);
    }

    @Test
    public void theClassicDetailViewKeepsTheQuickRecipe() {
        returning(false);
        Main main = launch().get();
        // After a brief recipe is chosen, the detail view must open with the matching detail
        // button checked, and the toggle must read "back".
        click(main, R.id.claypot);
        click(main, R.id.brief_detail);
        assertTrue(shown(main, R.id.details));
        assertFalse(shown(main, R.id.brief));
        assertTrue(checked(main, R.id.d_claypot));
        assertEquals(app().getString(R.string.back), text(main, R.id.brief_detail));

        // Choosing soup in the detail view sets its description and the 01:30:00 timer. Going back
        // checks soup in the brief view and unchecks claypot.
        click(main, R.id.d_soup);
        assertEquals(app().getString(R.string.i_soup), text(main, R.id.detail_text));
        assertEquals("01:30:00", text(main, R.id.timer));
        click(main, R.id.brief_detail);
        assertTrue(shown(main, R.id.brief));
        assertTrue(checked(main, R.id.soup));
        assertFalse(checked(main, R.id.claypot));

        // Natto opens the smart details directly, with its detail button checked, and clears the
        // selection in the classic group.
        click(main, R.id.natto);
        assertTrue(shown(main, R.id.smart_details));
        assertTrue(checked(main, R.id.sd_natto));
        assertEquals(app().getString(R.string.i_natto), text(main, R.id.smart_detail_text));
        assertFalse(checked(main, R.id.soup));
        assertEquals(app().getString(R.string.back), text(main, R.id.smart_brief_detail));
        click(main, R.id.smart_brief_detail);
        assertTrue(shown(main, R.id.smart_brief));
        assertTrue(checked(main, R.id.natto));
    }

    @Test
    public void theGridsKeepOneButtonCheckedAcrossRowsAndClear() {
        returning(false);
        Main main = launch().get();
        // Checking any button clears every other button, whether in another row or another group.
        // timer_cancel then clears all four.
        click(main, R.id.rice);
        click(main, R.id.porridge);
        assertTrue(checked(main, R.id.porridge));
        assertFalse(checked(main, R.id.rice));
        click(main, R.id.natto);
        click(main, R.id.rice_less);
        assertTrue(checked(main, R.id.rice_less));
        assertFalse(checked(main, R.id.natto));
        assertFalse(checked(main, R.id.porridge));
        click(main, R.id.timer_cancel);
        for (int id : new int[] {R.id.rice, R.id.porridge, R.id.natto, R.id.rice_less}) assertFalse(checked(main, id));
    }

    @Test
    public void aButtonDirectlyInTheGroupUnchecksTheRowsAndReports() {
        // Both group classes get the same layout: one button nested inside a LinearLayout row and
        // one direct child with id 7.
        for (RadioGroup group : new RadioGroup[] {new MyRadioGroup(app()), new SmartRadioGroup(app())}) {
            LinearLayout row = new LinearLayout(app());
            RadioButton nested = new RadioButton(app()), direct = new RadioButton(app());
            direct.setId(7);
            row.addView(nested);
            group.addView(row);
            group.addView(direct);
            List<Integer> reported = new ArrayList<>();
            // The nested click reports first. The click on the direct button must then report 7
            // and uncheck the nested button.
            group.setOnCheckedChangeListener((g, id) -> reported.add(id));
            nested.performClick();
            direct.performClick();
            assertTrue(direct.isChecked());
            assertFalse(nested.isChecked());
            assertEquals(7, (int) reported.get(1));
        }
    }

    @Test
    public void theC300DetailViewsKeepTheirRecipe() {
        returning(true);
        Main main = launch().get();
        // Before any connection, both the panel lamp and the floating lamp show the disconnected
        // picture.
        assertEquals("light_disconnect_c300", lamp(main, R.id.l1));
        assertEquals("light_disconnect_c300", lamp(main, R.id.floating_l5));
        click(main, R.id.brief_detail);
        assertTrue(shown(main, R.id.details));
        // The C300 detail view opens with d_s1 checked when nothing was chosen in the brief view.
        assertTrue(checked(main, R.id.d_s1));
        click(main, R.id.d_s3);
        assertEquals(app().getString(R.string.i_r21), text(main, R.id.detail_text));
        click(main, R.id.brief_detail);
        assertTrue(shown(main, R.id.brief));
        assertTrue(checked(main, R.id.s3));

        // Opening the custom details checks d_c1 and clears s3, so only one C300 group holds a
        // selection.
        click(main, R.id.custom_brief_detail);
        assertTrue(shown(main, R.id.custom_details));
        assertTrue(checked(main, R.id.d_c1));
        assertFalse(checked(main, R.id.s3));
        click(main, R.id.d_c6);
        assertEquals(app().getString(R.string.i_r77), text(main, R.id.custom_detail_text));
        assertEquals(app().getString(R.string.r77), text(main, R.id.custom_recipe_name));
        click(main, R.id.custom_brief_detail);
        assertTrue(checked(main, R.id.c6));
    }

    @Test
    public void theFloatingBarShowsPastItsThreshold() {
        returning(false);
        Main main = launch().get();
        // 220 dp leaves the bar hidden and 231 dp shows it, so the threshold lies between the two.
        // Scrolling back to 0 hides it again.
        scroll(main, 220);
        assertFalse(shown(main, R.id.floating_window));
        scroll(main, 231);
        assertTrue(shown(main, R.id.floating_window));
        scroll(main, 0);
        assertFalse(shown(main, R.id.floating_window));
    }

    @Test
    public void theC300FloatingBarShowsPastItsThresholdWithTheDeviceName() {
        // For the connected C300 layout, the threshold lies between 50 and 56 dp. When the bar
        // shows, the title switches from the app name to the device name.
        Main main = connected(new cooker.Heater("C3:00:00:00:00:01", "电磁炉", "701", "90", true), true);
        scroll(main, 50);
        assertFalse(shown(main, R.id.floating_window));
        assertEquals(app().getString(R.string.app_name), text(main, R.id.title));
        scroll(main, 56);
        assertTrue(shown(main, R.id.floating_window));
        assertEquals("电磁炉", text(main, R.id.title));
    }
}
