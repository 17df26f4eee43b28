/*
 * Helpers around a HartSession: they name HART unit codes, keep the write copy in step with the
 * reading, find the pages that a vendor and model pair has of its own, and save the reading as a
 * record. Each helper calls the session's getters every time, so it acts on whatever reading and
 * write copy resetDeviceData last installed.
 */
package cn.ixbenix.instrument.hart.device;

import android.content.Context;

import cn.ixbenix.instrument.hart.data.DeviceRecord;
import cn.ixbenix.instrument.hart.data.RecordDao;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Unit names, the write copy, the pages some instruments have of their own, and saving a device.
 */
public final class HartFormatter {

    /**
     * HART unit codes and their names; 240 is the device-specific normal cubic metre per minute.
     */
    public static final Map<Integer, String> UNITS = new TreeMap<>();

    static {
        // Each entry is the code, one space, then the name; splitting with a limit of 2 keeps the
        // spaces inside names, so "121 Nor m3/h" stores key 121 with the name "Nor m3/h".
        String[] names = {"1 inH2O", "2 inHg", "3 ftH2O", "4 mmH2O", "5 mmHg", "6 psi", "7 bar",
                "8 mbar", "9 g/cm2", "10 kg/cm2", "11 Pa", "12 kPa", "13 torr", "14 atm",
                "15 ft3/min", "16 gal/min", "17 L/min", "19 m3/h", "24 L/s", "28 m3/s", "32 °C",
                "33 °F", "35 K", "39 mA", "44 ft", "45 m", "47 in", "48 cm", "49 mm", "57 %",
                "73 kg/s", "74 kg/min", "75 kg/h", "78 t/h", "121 Nor m3/h", "122 Nor L/h",
                "131 m3/min", "138 L/h", "237 MPa", "240 Nor m3/min"};
        for (String n : names) {
            String[] p = n.split(" ", 2);
            UNITS.put(Integer.valueOf(p[0]), p[1]);
        }
    }

    /**
     * Instruments with pages of their own: vendor, model, selection page, option page.
     */
    private static final int[][] OWN_PAGES = {{23, 34, 130, 150}, {23, 7, 140, -1}};

    /**
     * Fields of the write copy that only requests set, which a refresh from the reading keeps.
     */
    private static final List<String> REQUEST_FIELDS = Arrays.asList("loopStep", "loopCurrent",
            "slotIndex", "variableIndex");

    private HartFormatter() {
    }

    /**
     * A negative code, meaning not read, gives an empty text; a code missing from UNITS gives
     * "Unit " and the number, so 250 reads "Unit 250".
     */
    public static String unitName(int code, String group) {
        if (code < 0) {
            return "";
        }
        String name = UNITS.get(code);
        return name != null ? name : "Unit " + code;
    }

    /**
     * Refreshes the write copy from the reading, keeping what only requests set.
     */
    public static void applyReading(HartSession session) {
        DeviceReading r = session.getReading();
        DeviceReading w = session.getWriteData();
        // getFields lists only public fields, and statics are skipped so the LOOP_STEP constants
        // are left alone; the REQUEST_FIELDS names keep the values that requests put there.
        for (Field f : DeviceReading.class.getFields()) {
            if (!Modifier.isStatic(f.getModifiers()) && !REQUEST_FIELDS.contains(f.getName())) {
                try {
                    f.set(w, f.get(r));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /**
     * The indexes that 231 and 233 carry start from the ones the instrument last answered.
     */
    public static void applyRequest(HartSession session) {
        session.getWriteData().slotIndex = session.getReading().slotIndex;
        session.getWriteData().variableIndex = session.getReading().variableIndex;
    }

    /**
     * Takes the measurement kind from the primary variable's unit, once that is known.
     */
    public static void updateUnits(Context context, HartSession session) {
        DeviceReading r = session.getReading();
        if (r.pvUnit < 0) {
            return;
        }
        // For example, a pvUnit of 7 puts PRESSURE in all three fields, and codes HartLevel does
        // not know give OTHER.
        r.measureType = r.unitSystem = r.unitGroup = HartLevel.of(r.pvUnit).name();
    }

    private static int[] ownPages(HartSession session) {
        // The first row whose vendor and model match the codes from command 0 wins; before command
        // 0 both codes are -1, so no row matches.
        for (int[] row : OWN_PAGES) {
            if (row[0] == session.vendorCode && row[1] == session.modelCode) {
                return row;
            }
        }
        return null;
    }

    public static int selectionPage(HartSession session) {
        int[] row = ownPages(session);
        return row == null ? -1 : row[2];
    }

    public static int optionPage(HartSession session) {
        int[] row = ownPages(session);
        // An option page of -1, as in the second OWN_PAGES row, means the instrument has none.
        return row == null ? -1 : row[3];
    }

    /**
     * The option value as text: empty without an option page, "..." until it is read.
     */
    public static String optionText(HartSession session, boolean withPage) {
        if (optionPage(session) < 0) {
            return "";
        }
        int value = session.getReading().optionValue;
        // With page 150 and a value of 3, withPage gives "150: 3", and without it the result is
        // "3".
        String text = value < 0 ? "..." : String.valueOf(value);
        return withPage ? optionPage(session) + ": " + text : text;
    }

    /**
     * Stores what the session holds of the instrument as a device record.
     */
    public static long saveDevice(Context context, HartSession session) {
        // The record is built from the reading, not from the write copy, and stamped with the
        // current time; the result of the insert is returned unchanged.
        return RecordDao.getInstance(context).insert(new DeviceRecord(context, session.getReading(),
                System.currentTimeMillis()));
    }
}
