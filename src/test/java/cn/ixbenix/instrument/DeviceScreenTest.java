/*
 * Covers the launcher's device list, connecting to the box from a tapped row, the runtime
 * permission answer, delivery of failures to CommandCallback listeners, and the exit dialog. Each
 * test pairs named devices through AppDriver, usually starts a box, and then builds MainActivity
 * or opens the main menu.
 */
package cn.ixbenix.instrument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.widget.ListView;

import cn.ixbenix.instrument.blue.hartlinkmaxonic.MainActivity;
import cn.ixbenix.instrument.blue.hartlinkmaxonic.R;
import cn.ixbenix.instrument.hart.CommandCallback;
import cn.ixbenix.instrument.hart.HartLinkApplication;
import cn.ixbenix.instrument.hart.MainMenuActivity;
import cn.ixbenix.instrument.hart.device.DeviceReading;
import cn.ixbenix.instrument.hart.device.HartSession;
import cn.ixbenix.instrument.stubs.AppDriver;
import cn.ixbenix.instrument.stubs.HartInstrumentStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The device screen, the link to the box and the command engine.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceScreenTest {

    @Test
    public void listsOnlySupportedBoxes() throws Exception {
        // Two names are paired, but only the first may appear in the list.
        new HartInstrumentStandIn(AppDriver.pair("HARTBOX_01", "Headset")).start();
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = launcher.findViewById(R.id.device_list);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(AppDriver.texts(launcher).contains("HARTBOX_01"));
        assertFalse(AppDriver.texts(launcher).contains("Headset"));
    }

    @Test
    public void tapOpensMainMenuWithTheInstrumentsIdentity() throws Exception {
        HartInstrumentStandIn box = new HartInstrumentStandIn(AppDriver.pair("HARTBOX_01")).start();
        // Once the menu is open, the session's reading must carry the identity the box answers
        // with, and modelCode must equal the box's deviceType.
        assertNotNull(AppDriver.openMainMenu());
        DeviceReading r = HartLinkApplication.getInstance().getHartDevice().getReading();
        assertEquals(box.deviceId, r.deviceId);
        assertEquals(box.universalRevision, r.universalRevision);
        assertEquals(box.softwareRev, r.softwareRev);
        assertEquals(box.hardwareRev, r.hardwareRev);
        assertEquals(box.deviceType, HartLinkApplication.getInstance().getHartDevice().modelCode);
    }

    @Test
    public void tapDuringPermissionRequestConnectsOnceAnswered() throws Exception {
        new HartInstrumentStandIn(AppDriver.pair("HARTBOX_01")).start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity launcher = controller.get();
        // Takes the activity started during setup, so the peek below sees only what the tap
        // starts.
        assertNotNull(shadowOf(launcher).getNextStartedActivity());
        AppDriver.tapRow((ListView) launcher.findViewById(R.id.device_list), 0);
        AppDriver.idle(300);
        // While the permission request is unanswered, the tap starts nothing.
        assertNull(shadowOf(launcher).peekNextStartedActivity());
        // Any answer, here a denial, lets the waiting tap go on to start an activity.
        launcher.onRequestPermissionsResult(101, new String[0], new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(AppDriver.idleUntil(() -> shadowOf(launcher).peekNextStartedActivity() != null, 5000));
        // once answered, coming back to the screen asks no more
        ShadowActivity.PermissionsRequest asked = shadowOf(launcher).getLastRequestedPermission();
        controller.pause().resume();
        // The same request object means the pause and resume did not ask again.
        assertSame(asked, shadowOf(launcher).getLastRequestedPermission());
    }

    @Test
    public void failuresReachTheCallbacks() throws Exception {
        HartInstrumentStandIn box = new HartInstrumentStandIn(AppDriver.pair("HARTBOX_01")).start();
        MainMenuActivity menu = AppDriver.openMainMenu();
        List<String> told = new ArrayList<>();
        HartLinkApplication.getInstance().addListener(new CommandCallback() {
            public int onStatus(int command) {
                told.add("status " + command);
                return -1;
            }

            public int onFailure(int command) {
                told.add("failure " + command);
                return -1;
            }
        });
        // Opening the info page and idling lets its reads finish; the list is then cleared so only
        // the sends below are counted.
        menu.findViewById(R.id.tab_info).performClick();
        AppDriver.idle(500);
        told.clear();
        menu.sendCommand(250);
        menu.sendCommand(-1);
        assertTrue(AppDriver.idleUntil(() -> told.size() == 2, 3000));
        // Both sends end as failures, in the order sent, and no onStatus call is recorded.
        assertEquals("[failure 250, failure -1]", told.toString());
        // no instrument at polling address 5: the reply time-out ends it
        told.clear();
        HartSession session = HartLinkApplication.getInstance().getHartDevice();
        session.setPollingAddress(5);
        menu.setPolling(true);
        AppDriver.idle(1000);
        // No callback arrives in the first 1000 ms; "failure 0" must arrive within 5 s, and the
        // box must have received commands meanwhile.
        assertTrue(told.isEmpty());
        assertTrue(AppDriver.idleUntil(() -> told.contains("failure 0"), 5000));
        assertFalse(box.commands.isEmpty());
    }

    @Test
    public void backAsksBeforeLeaving() throws Exception {
        AppDriver.pair("HARTBOX_01");
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first Back's negative button keeps the launcher open; the second Back's positive
        // button finishes it.
        launcher.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.idle(10);
        assertFalse(launcher.isFinishing());
        launcher.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle(10);
        assertTrue(launcher.isFinishing());
    }
}
