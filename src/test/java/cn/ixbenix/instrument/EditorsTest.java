/*
 * Opens a main-menu page, taps a row to start its editor, changes and saves the value, then checks
 * the box's state and the page's refreshed text. open starts a box of the given device type and
 * waits for the page to show an expected text. tap starts the editor for a row, and save and
 * choose type or pick a value, save, and wait for the editor to finish before going back to the
 * menu. Device types 0xE3 and 0x21 decide which setting rows can be edited.
 */
package cn.ixbenix.instrument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixbenix.instrument.blue.hartlinkmaxonic.R;
import cn.ixbenix.instrument.hart.ContentDateEditActivity;
import cn.ixbenix.instrument.hart.ContentListEditActivity;
import cn.ixbenix.instrument.hart.ContentTextEditActivity;
import cn.ixbenix.instrument.hart.HartLinkApplication;
import cn.ixbenix.instrument.hart.MainMenuActivity;
import cn.ixbenix.instrument.hart.ViewIds;
import cn.ixbenix.instrument.stubs.AppDriver;
import cn.ixbenix.instrument.stubs.HartInstrumentStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Editors opened from the page rows write their value to the instrument.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class EditorsTest {
    private HartInstrumentStandIn box;
    private MainMenuActivity menu;

    private void open(int deviceType, int tab, String shown) throws Exception {
        box = new HartInstrumentStandIn(AppDriver.pair("HARTBOX_01"));
        // Set between construction and start, so the type is in place before the box runs.
        box.deviceType = deviceType;
        box.start();
        menu = AppDriver.openMainMenu();
        menu.findViewById(tab).performClick();
        // The information page's rows are shared by every instance and keep an earlier test's
        // values, so it is ready once command 13 has brought this instrument's tag.
        assertTrue(AppDriver.idleUntil(() -> AppDriver.texts(menu).contains(shown) && (tab != R.id.tab_info
                || HartLinkApplication.getInstance().getHartDevice().getReading().tag != null), 8000));
    }

    private <T extends Activity> T tap(int listId, int row, Class<T> editor) {
        // shown finds the visible list with this id under the menu's decor view; follow then picks
        // up the editor the menu started, as the given class.
        AppDriver.tapRow(AppDriver.shown(menu.getWindow().getDecorView(), listId), row);
        return AppDriver.follow(menu, editor);
    }

    /** Types the text, saves and returns to the main menu once the instrument answered. */
    private void save(Activity editor, String text) {
        if (text != null) {
            ((EditText) editor.findViewById(R.id.edit_text)).setText(text);
        }
        editor.findViewById(R.id.title_save).performClick();
        // Waits up to 8 s for the editor to finish. Going on sooner would let the next tap run
        // while the write is still pending.
        assertTrue(AppDriver.idleUntil(editor::isFinishing, 8000));
        AppDriver.returnTo(editor, menu);
    }

    private void choose(ContentListEditActivity editor, String choice) {
        ListView list = editor.findViewById(ViewIds.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh and cast to TextView, so the row layout must be a bare
            // TextView. Every row whose text matches is tapped.
            if (((TextView) list.getAdapter().getView(i, null, list)).getText().toString().equals(choice)) {
                AppDriver.tapRow(list, i);
            }
        }
        // null skips typing, so the list editor saves the tapped choice.
        save(editor, null);
    }

    @Test
    public void textEditorWritesTagAndPageShowsIt() throws Exception {
        open(0xE3, R.id.tab_info, "FT-101");
        ContentTextEditActivity editor = tap(R.id.list_view, 0, ContentTextEditActivity.class);
        assertEquals("FT-101", ((EditText) editor.findViewById(R.id.edit_text)).getText().toString());
        save(editor, "FT-202");
        assertEquals("FT-202", box.state.tag);
        // Writing the tag must leave the description as it was, and the page must then show the
        // new tag.
        assertEquals("FLOW METER", box.state.description);
        assertTrue(AppDriver.idleUntil(() -> AppDriver.texts(menu).contains("Tag\nFT-202"), 8000));
    }

    @Test
    public void textEditorWritesMessageAssemblyAndDescription() throws Exception {
        open(0xE3, R.id.tab_info, "LINE 4 STEAM");
        // Rows 6, 7 and 1 are written in turn. Their values land in the box's revision, security
        // and description fields.
        save(tap(R.id.list_view, 6, ContentTextEditActivity.class), "BOILER 2");
        save(tap(R.id.list_view, 7, ContentTextEditActivity.class), "815");
        save(tap(R.id.list_view, 1, ContentTextEditActivity.class), "STEAM LINE");
        assertEquals("BOILER 2", box.state.revision);
        assertEquals("815", box.state.security);
        assertEquals("STEAM LINE", box.state.description);
        assertTrue(AppDriver.idleUntil(() -> AppDriver.texts(menu).contains("BOILER 2\nFinal assembly number\n815"), 8000));
    }

    @Test
    public void backFromEditorWritesNothing() throws Exception {
        open(0xE3, R.id.tab_info, "FT-101");
        ContentTextEditActivity editor = tap(R.id.list_view, 0, ContentTextEditActivity.class);
        ((EditText) editor.findViewById(R.id.edit_text)).setText("FT-999");
        // Back through onKeyDown finishes the editor without writing: command 18 never arrives and
        // the tag is unchanged.
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(editor.isFinishing());
        AppDriver.idle(500);
        assertFalse(box.commands.contains(18));
        assertEquals("FT-101", box.state.tag);
    }

    @Test
    public void dateEditorOpensOnTheInstrumentsDateAndWritesANewOne() throws Exception {
        open(0xE3, R.id.tab_info, "2024-03-15");
        ContentDateEditActivity editor = tap(R.id.list_view, 3, ContentDateEditActivity.class);
        AppDriver.idle(100);
        DatePicker picker = editor.findViewById(ViewIds.datePicker);
        assertEquals(2024, picker.getYear());
        // DatePicker months count from 0, so 2 is March of 2024-03-15; likewise updateDate's 10
        // reaches the box as month 11.
        assertEquals(2, picker.getMonth());
        assertEquals(15, picker.getDayOfMonth());
        picker.updateDate(2025, 10, 30);
        editor.findViewById(ViewIds.confirmButton).performClick();
        assertTrue(AppDriver.idleUntil(editor::isFinishing, 8000));
        assertEquals(2025, box.state.year);
        assertEquals(11, box.state.month);
        assertEquals(30, box.state.day);
        // The tag is checked to show that the date write left it alone.
        assertEquals("FT-101", box.state.tag);
    }

    @Test
    public void settingsEditorsWriteRangeUnitTransferFunctionRangeAndDamping() throws Exception {
        open(0x21, R.id.tab_settings, "Square root");
        // With type 0x21, picking m3/h stores range unit 19 and Linear stores transfer function 0.
        // The damping typed as 1.5 lands in the box's cutoff field, and the page shows it as "1.5
        // s".
        choose(tap(R.id.list_view, 7, ContentListEditActivity.class), "m3/h");
        assertEquals(19, box.state.rangeUnit);
        choose(tap(R.id.list_view, 11, ContentListEditActivity.class), "Linear");
        assertEquals(0, box.state.transferFunction);
        save(tap(R.id.list_view, 8, ContentTextEditActivity.class), "30");
        assertEquals(30f, box.state.upperRangeValue, 0f);
        save(tap(R.id.list_view, 10, ContentTextEditActivity.class), "1.5");
        assertEquals(1.5f, box.state.cutoff, 0f);
        assertTrue(AppDriver.idleUntil(() -> AppDriver.texts(menu).contains(
                "Range unit\nm3/h\nUpper range\n30.0\nLower range\n0.0\nDamping\n1.5 s\nTransfer function\nLinear"), 8000));
    }

    @Test
    public void readOnlyRowsOpenNothing() throws Exception {
        open(0xE3, R.id.tab_settings, "Square root");
        // With type 0xE3, taps on rows 7 and 1 start nothing.
        AppDriver.tapRow(AppDriver.shown(menu.getWindow().getDecorView(), R.id.list_view), 7);
        AppDriver.tapRow(AppDriver.shown(menu.getWindow().getDecorView(), R.id.list_view), 1);
        assertNull(shadowOf(menu).getNextStartedActivity());
        // identified anew as another type, the instrument's range unit is editable again
        box.deviceType = 0x21;
        menu.setPolling(true);
        // Polling identifies the box again; reading the type name as "21" shows the new type took
        // effect before row 7 is tapped.
        assertTrue(AppDriver.idleUntil(() -> "21".equals(HartLinkApplication.getInstance().getHartDevice().getReading().typeName), 8000));
        assertNotNull(tap(R.id.list_view, 7, ContentListEditActivity.class));
    }

    @Test
    public void customParameterIsWritten() throws Exception {
        open(0xE3, R.id.tab_params, "Superheated steam");
        // The parameters page uses item_list, not list_view. Choosing Water stores medium 1.
        choose(tap(R.id.item_list, 0, ContentListEditActivity.class), "Water");
        assertEquals(1, box.state.medium);
        assertTrue(AppDriver.idleUntil(() -> AppDriver.texts(menu).contains("Medium\nWater"), 8000));
    }
}
