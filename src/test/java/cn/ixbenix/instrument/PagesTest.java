/*
 * Opens each main-menu page against a started box and checks both the page's joined text and the
 * box's command log. shows waits up to 8 s for a text and fails with the whole page text as the
 * message. count tallies how often the box received a command number. standardEdition adds the
 * mcc999 qualifier so the other set of resources applies.
 */
package cn.ixbenix.instrument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import cn.ixbenix.instrument.blue.hartlinkmaxonic.R;
import cn.ixbenix.instrument.hart.MainMenuActivity;
import cn.ixbenix.instrument.stubs.AppDriver;
import cn.ixbenix.instrument.stubs.HartInstrumentStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

/**
 * The four pages of the main menu, in both editions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class PagesTest {
    private HartInstrumentStandIn box;
    private MainMenuActivity menu;

    private void open(int tab) throws Exception {
        box = new HartInstrumentStandIn(AppDriver.pair("HARTBOX_01")).start();
        menu = AppDriver.openMainMenu();
        menu.findViewById(tab).performClick();
    }

    private boolean shows(String text) {
        boolean shown = AppDriver.idleUntil(() -> AppDriver.texts(menu).contains(text), 8000);
        assertTrue(AppDriver.texts(menu), shown);
        return shown;
    }

    private int count(int command) {
        return Collections.frequency(box.commands, command);
    }

    @Test
    public void liveValuesPage() throws Exception {
        open(R.id.tab_values);
        assertTrue(shows("Pressure sensor over range"));
        String page = AppDriver.texts(menu);
        assertTrue(page, page.contains("Flow Nm3/h Measured:Flow\n12.5\nDP\n1520.4Pa\nP\n301kPa\nT\n86℃"));
        assertTrue(page, page.contains("Cumulative flow:1234.5Nm3"));
        assertTrue(page, page.contains("21.5°C"));
        assertTrue(page, page.contains("Differential pressure flow meter\nID: 1193046\nTag: FT-101\nSoftware rev:  5   Hardware rev:  12"));
        assertTrue(page, page.contains("Pressure sensor over range\nMMF-DN-MA-UD-NR\nDP range:0-40kPa Pressure range:0-16MPa"));
        // Command 235 is sent only once over the page's reads.
        assertEquals(1, count(235));
        // the first pass reads the tag (13) before the variables (3)
        assertTrue(box.commands.indexOf(13) < box.commands.indexOf(3));
    }

    @Test
    public void liveValuesRules() throws Exception {
        box = new HartInstrumentStandIn(AppDriver.pair("HARTBOX_01")).start();
        box.state.pvUnit = 252;
        // With pvUnit 252, the PV reads "---" and has a right-hand drawable; with two variables,
        // the third value 301kPa is absent.
        box.state.variableCount = 2;
        menu = AppDriver.openMainMenu();
        assertTrue(shows("DP\n1520.4Pa"));
        TextView pv = menu.findViewById(R.id.pv_value);
        assertEquals("---", pv.getText().toString());
        assertNotNull(pv.getCompoundDrawables()[2]);
        assertFalse(AppDriver.texts(menu).contains("301kPa"));
        // a malfunctioning instrument is not ready: step 401 disables the page
        box.deviceStatus = 0x80;
        assertTrue(AppDriver.idleUntil(() -> !pv.isEnabled(), 8000));
        box.deviceStatus = 0;
        // Clearing the status re-enables the page on a later pass.
        assertTrue(AppDriver.idleUntil(pv::isEnabled, 8000));
    }

    @Test
    public void parametersPage() throws Exception {
        box = new HartInstrumentStandIn(AppDriver.pair("HARTBOX_01")).start();
        box.state.cutoff = 1500f;
        menu = AppDriver.openMainMenu();
        menu.findViewById(R.id.tab_params).performClick();
        assertTrue(shows("Medium\nSuperheated steam\nPV upper range\n30.0\nMeter factor\n0.98\nExpansion factor\n1.01"
                + "\nLinear gain\n1.02\nDamping\n2.0\nAlarm type\nHigh"));
        // a small flow cut-off above 999 is written back as 3.0
        assertTrue(AppDriver.idleUntil(() -> box.state.cutoff == 3f, 8000));
        // Command 34 is sent once, and after 500 ms more the last 240 still comes after the last
        // 227.
        assertEquals(box.commands.toString(), 1, count(34));
        AppDriver.idle(500);
        assertTrue(box.commands.lastIndexOf(240) > box.commands.lastIndexOf(227));
    }

    @Test
    public void informationPage() throws Exception {
        open(R.id.tab_info);
        assertTrue(shows("Tag\nFT-101\nDescription\nFLOW METER\nDate\n2024-03-15\nWrite protect\nMessage\nLINE 4 STEAM"
                + "\nFinal assembly number\n4711"));
        menu.findViewById(R.id.tab_values).performClick();
        // Leaving the info page and coming back re-reads nothing: commands 12 and 16 are each
        // still counted once.
        menu.findViewById(R.id.tab_info).performClick();
        AppDriver.idle(500);
        assertEquals(1, count(12));
        assertEquals(1, count(16));
    }

    @Test
    public void settingsPage() throws Exception {
        open(R.id.tab_settings);
        assertTrue(shows("Device ID\n123456\nPV unit\nNor m3/min\nHardware revision\n12\nSoftware revision\n5"
                + "\nDevice revision\n2\nMeasurement\nRange unit\nNor m3/min\nUpper range\n25.0\nLower range\n0.0"
                + "\nDamping\n2.5 s\nTransfer function\nSquare root"));
    }

    @Test
    public void failedUnitReadIsRetriedTwice() throws Exception {
        box = new HartInstrumentStandIn(AppDriver.pair("HARTBOX_01")).start();
        // The box refuses 14. Its count must reach 4 and stay there after 500 ms more, while 15 is
        // sent once.
        box.refused.add(14);
        menu = AppDriver.openMainMenu();
        menu.findViewById(R.id.tab_settings).performClick();
        assertTrue(AppDriver.idleUntil(() -> count(14) == 4, 8000));
        AppDriver.idle(500);
        assertEquals(4, count(14));
        assertEquals(1, count(15));
    }

    @Test
    public void standardEdition() throws Exception {
        // Adds the qualifier for the rest of this test, so the other edition's layout and strings
        // are used.
        RuntimeEnvironment.setQualifiers("+mcc999");
        open(R.id.tab_values);
        assertTrue(shows("PV: Nor m3/min\n12.500\nDP\n1520.4Pa\nP\n301kPa\nT\n86℃\nLoop current 12.000 mA, 50.0 %\nModel: mfrcode:3e-e3"));
        menu.findViewById(R.id.tab_params).performClick();
        // In this edition the parameters page sends 233 again and again, at least 10 times within
        // 12 s, after the listed reads.
        assertTrue(AppDriver.idleUntil(() -> count(233) >= 10, 12000));
        assertTrue(box.commands.containsAll(java.util.Arrays.asList(217, 218, 219, 221, 223, 225, 15, 227, 231)));
        assertTrue(shows("Primary value"));
    }
}
