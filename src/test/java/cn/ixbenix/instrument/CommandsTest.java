/*
 * Drives the main menu's options menu through to ContentCommandActivity, then checks what the box
 * received and what the alert dialogs said. The command helper starts a box, opens the main menu
 * and sets the box's polling address. It then selects the option whose title matches a string
 * resource and follows the screen that opens. yes reads the latest alert's message and confirms
 * it, and waitFor polls until a showing alert contains a text. Each test builds its own box and
 * menu.
 */
package cn.ixbenix.instrument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixbenix.instrument.blue.hartlinkmaxonic.R;
import cn.ixbenix.instrument.hart.ContentCommandActivity;
import cn.ixbenix.instrument.hart.ContentListContrlActivity;
import cn.ixbenix.instrument.hart.ContentTextEditActivity;
import cn.ixbenix.instrument.hart.ItemIds;
import cn.ixbenix.instrument.hart.MainMenuActivity;
import cn.ixbenix.instrument.hart.data.RecordDao;
import cn.ixbenix.instrument.stubs.AppDriver;
import cn.ixbenix.instrument.stubs.HartInstrumentStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/**
 * The device commands of the main menu's options menu.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandsTest {
    private HartInstrumentStandIn box;
    private MainMenuActivity menu;

    /** Opens the command screen through the options menu item with this title. */
    private ContentCommandActivity command(int title, int pollingAddress) throws Exception {
        box = new HartInstrumentStandIn(AppDriver.pair("HARTBOX_01")).start();
        menu = AppDriver.openMainMenu();
        // Changed only after the main menu is open, so opening it is not affected; only commands
        // sent later meet the new address.
        box.pollingAddress = pollingAddress;
        RoboMenu options = new RoboMenu(menu);
        menu.onCreateOptionsMenu(options);
        // Every option whose title equals the string is selected, not only the first. The id must
        // be a string resource that appears as a menu title.
        for (int i = 0; i < options.size(); i++) {
            if (options.getItem(i).getTitle().toString().equals(menu.getString(title))) {
                menu.onOptionsItemSelected(options.getItem(i));
            }
        }
        return AppDriver.follow(menu, ContentCommandActivity.class);
    }

    private static String yes() {
        // Fails if no dialog has been shown or the latest one is not an AlertDialog. The message
        // is read before the click, so the text returned is the one that was confirmed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A short idle lets the click's work run before the caller checks anything.
        AppDriver.idle(50);
        return message;
    }

    private boolean waitFor(String message) {
        // Waits up to 12000 ms. The match is on a substring, so "20.000 mA" also matches a longer
        // message.
        boolean shown = AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().contains(message), 12000);
        return shown;
    }

    /** Chooses a row of the loop current list, typing the text into the input row, and confirms. */
    private void loopCurrent(ContentCommandActivity screen, int row, String typed) {
        // Confirming the save opens a ContentListContrlActivity that lists loop currents.
        screen.findViewById(R.id.save_button).performClick();
        yes();
        ContentListContrlActivity list = AppDriver.follow(screen, ContentListContrlActivity.class);
        ListView rows = list.findViewById(R.id.list_view);
        AppDriver.tapRow(rows, row);
        // Only given text is typed, into the input of the view the adapter builds for position 3;
        // with null, the chosen row's own value is used.
        if (typed != null) {
            ((EditText) rows.getAdapter().getView(3, null, rows).findViewById(R.id.input)).setText(typed);
        }
        list.findViewById(R.id.title_save).performClick();
        AppDriver.returnTo(list, screen);
    }

    @Test
    public void optionsMenuOpensEveryCommand() throws Exception {
        box = new HartInstrumentStandIn(AppDriver.pair("HARTBOX_01")).start();
        box.state.primaryValue = 11.5f;
        menu = AppDriver.openMainMenu();
        RoboMenu options = new RoboMenu(menu);
        menu.onCreateOptionsMenu(options);
        // The fixed indexes 7 and 2 used below depend on this count and on the item order.
        assertEquals(11, options.size());
        menu.onOptionsItemSelected(options.getItem(7));
        Intent started = shadowOf(menu).getNextStartedActivity();
        assertEquals(ItemIds.cmd42_performMasterReset_1, started.getIntExtra("resId", 0));
        // the loop current low screen names the PV the instrument reported
        assertTrue(AppDriver.idleUntil(() -> AppDriver.texts(menu).contains("\n11.5\n"), 8000));
        menu.onOptionsItemSelected(options.getItem(2));
        TextView description = AppDriver.follow(menu, ContentCommandActivity.class).findViewById(R.id.description_text);
        // The PV of 11.5 appears with three decimals as 11.500, followed by its unit.
        assertTrue(description.getText().toString(), description.getText().toString().contains("present PV 11.500 Nor m3/min"));
    }

    @Test
    public void loopCurrentFixedFromListThenReleased() throws Exception {
        // Row 1 of the list fixes 20 mA, and the box must report a fixed current of 20.
        ContentCommandActivity screen = command(ItemIds.cmd40_primaryVariableLoopCurrent, 0);
        loopCurrent(screen, 1, null);
        assertTrue(waitFor("20.000 mA"));
        assertTrue(box.fixedCurrent);
        assertEquals(20f, box.state.loopCurrent, 0f);
        // Confirming the fixed-current dialog sends the release; the success dialog follows.
        yes();
        assertTrue(AppDriver.idleUntil(() -> !box.fixedCurrent, 8000));
        assertTrue(waitFor("successfully"));
    }

    @Test
    public void loopCurrentTypedValue() throws Exception {
        ContentCommandActivity screen = command(ItemIds.cmd40_primaryVariableLoopCurrent, 0);
        loopCurrent(screen, 2, "12.5");
        assertTrue(waitFor("12.500 mA"));
        assertEquals(12.5f, box.state.loopCurrent, 0f);
        yes();
        assertTrue(AppDriver.idleUntil(() -> !box.fixedCurrent, 8000));
        // Counted after the release, so the rejected entry below can be shown to send nothing.
        int sent = box.commands.size();
        // "abc" is stopped before sending: a "must be a number" dialog appears, and 500 ms later
        // the box's command count is still the same.
        loopCurrent(screen, 2, "abc");
        assertTrue(waitFor("must be a number"));
        AppDriver.idle(500);
        assertEquals(sent, box.commands.size());
    }

    @Test
    public void fixed4mAStepsAndBackReleases() throws Exception {
        // The 4 mA command fixes the current straight from save, with no list. After confirming, a
        // ContentTextEditActivity opens, and saving it releases the current.
        ContentCommandActivity screen = command(ItemIds.cmd40_loopCurrentFixed4mA, 0);
        screen.findViewById(R.id.save_button).performClick();
        yes();
        assertTrue(waitFor("4.000 mA"));
        assertTrue(box.fixedCurrent);
        assertEquals(4f, box.state.loopCurrent, 0f);
        yes();
        ContentTextEditActivity editor = AppDriver.follow(screen, ContentTextEditActivity.class);
        editor.findViewById(R.id.title_save).performClick();
        AppDriver.returnTo(editor, screen);
        assertTrue(AppDriver.idleUntil(() -> !box.fixedCurrent, 8000));
        assertTrue(waitFor("successfully"));
        // fixed again, then Back releases the current before the screen closes
        screen.findViewById(R.id.save_button).performClick();
        yes();
        assertTrue(waitFor("4.000 mA"));
        // Back followed by cancel: the current must be released and success reported, and the
        // screen is checked as finishing only after that dialog is confirmed.
        screen.onBackPressed();
        screen.findViewById(R.id.cancel_button).performClick();
        assertTrue(AppDriver.idleUntil(() -> !box.fixedCurrent, 8000));
        assertTrue(waitFor("successfully"));
        yes();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void masterResetAsksFirst() throws Exception {
        ContentCommandActivity screen = command(ItemIds.cmd42_performMasterReset_1, 0);
        screen.findViewById(R.id.save_button).performClick();
        // Save alone resets nothing. The message of the confirmation dialog must equal
        // valueMasterResetConfirm, and the reset is counted only after it is confirmed.
        assertEquals(0, box.resets);
        assertEquals(menu.getString(ItemIds.valueMasterResetConfirm), yes());
        assertTrue(AppDriver.idleUntil(() -> box.resets == 1, 8000));
    }

    @Test
    public void selfTestAndItsFailure() throws Exception {
        ContentCommandActivity screen = command(ItemIds.cmd41_performDeviceSelfTest, 0);
        screen.findViewById(R.id.save_button).performClick();
        // Success is seen as one self test plus any toast. Adding 41 to refused makes the box
        // refuse the next attempt, which must produce the "Command 41 failed" toast and leave save
        // enabled.
        assertTrue(AppDriver.idleUntil(() -> box.selfTests == 1 && ShadowToast.getTextOfLatestToast() != null, 8000));
        box.refused.add(41);
        screen.findViewById(R.id.save_button).performClick();
        assertTrue(AppDriver.idleUntil(() -> "Command 41 failed".equals(ShadowToast.getTextOfLatestToast()), 8000));
        assertTrue(screen.findViewById(R.id.save_button).isEnabled());
    }

    @Test
    public void pollingScanFindsTheInstrumentAndSavesIt() throws Exception {
        // The box answers at address 3. The scan must report it and store exactly one record,
        // whose polling address is the string "3".
        ContentCommandActivity screen = command(ItemIds.DevicePollingAddress, 3);
        screen.findViewById(R.id.save_button).performClick();
        assertTrue(waitFor("polling address 3"));
        assertEquals(1, RecordDao.getInstance(screen).queryRecords(10, 0).size());
        assertEquals("3", RecordDao.getInstance(screen).queryRecords(10, 0).get(0).getPollingAddress());
    }

    @Test
    public void extendedScanWithoutInstrumentFails() throws Exception {
        // Allows up to 40 s. The dialog must read exactly failedToDetectDevices, and save must be
        // enabled again afterwards.
        ContentCommandActivity screen = command(ItemIds.DevicePollingAddressExtended, 0);
        screen.findViewById(R.id.save_button).performClick();
        assertTrue(AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() != null && shadowOf((AlertDialog) ShadowDialog.getLatestDialog())
                .getMessage().toString().equals(screen.getString(ItemIds.failedToDetectDevices)), 40000));
        assertTrue(screen.findViewById(R.id.save_button).isEnabled());
    }

    @Test
    public void command6ScanStartsOnOpening() throws Exception {
        // Nothing is clicked: opening the command 6 screen starts the scan by itself.
        command(ItemIds.cmd6_pollingAddress, 2);
        assertTrue(waitFor("polling address 2"));
    }
}
