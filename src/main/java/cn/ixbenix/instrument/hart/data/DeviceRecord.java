/*
 * Holds one saved device as a ContentValues keyed by the names in COLUMNS. It is built from a live
 * DeviceReading when saving, or from a cursor row when loading. Saving first turns codes into
 * display text (unit names, transfer and alarm labels), so a loaded record holds text, not codes.
 * The getters read through two helpers that turn a missing value into "" or 0. RecordDao creates
 * its table from COLUMNS and inserts getValues() as is.
 */
package cn.ixbenix.instrument.hart.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import cn.ixbenix.instrument.hart.LabelTables;
import cn.ixbenix.instrument.hart.device.DeviceReading;
import cn.ixbenix.instrument.hart.device.HartFormatter;

import java.util.Date;

/**
 * One saved device: what the session held of it when it was saved. The column names are the
 * field names of RecordDao's table.
 */
public class DeviceRecord {
    /**
     * These names define the table: RecordDao makes one TEXT column per entry when the database is
     * first created, and the cursor constructor reads each column by name. A column added here
     * later is absent from an existing database file, so getColumnIndexOrThrow throws when a
     * record is read.
     */
    static final String[] COLUMNS = {"tag", "descriptor", "message", "deviceId", "date",
            "writeProtect", "manufacturer", "deviceType", "pvUnit", "transferFunction", "upperRange",
            "lowerRange", "damping", "alarmMode", "sensorValue", "sensorUnit", "upperSensorLimit",
            "lowerSensorLimit", "minimumSpan", "sensorSerial", "finalAssemblyNumber", "pollingAddress",
            "universalRevision", "deviceRevision", "softwareRevision", "hardwareRevision",
            "preambleCount", "recordTime"};

    private final ContentValues values;
    /**
     * Set only by the cursor constructor. A record built from a reading keeps 0 even after insert,
     * because insert's row id is not stored here.
     */
    private int id;

    DeviceRecord(Cursor c) {
        values = new ContentValues();
        id = c.getInt(c.getColumnIndexOrThrow("_id"));
        for (String column : COLUMNS) {
            // Every column is read as a string, whatever was stored. number() parses it back
            // through getAsFloat, so "12.5" reads as 12.5f.
            values.put(column, c.getString(c.getColumnIndexOrThrow(column)));
        }
    }

    public DeviceRecord(Context context, DeviceReading r, long recordTime) {
        values = new ContentValues();
        values.put("tag", r.tag);
        values.put("descriptor", r.description);
        // Several columns take a reading field with a different name: message from revision,
        // deviceId from identifier, damping from cutoff, sensorValue from primaryValue and
        // finalAssemblyNumber from security. The text "Pending" is stored as empty.
        values.put("message", "Pending".equals(r.revision) ? "" : r.revision);
        values.put("deviceId", r.identifier);
        values.put("date", r.getDateText());
        values.put("writeProtect", r.writeProtect);
        values.put("manufacturer", r.manufacturer);
        values.put("deviceType", r.typeName);
        values.put("pvUnit", HartFormatter.unitName(r.pvUnit, r.unitGroup));
        // A code outside 0 to 5 stores an empty label. Code 4, for example, stores the
        // transfer_special text.
        values.put("transferFunction", r.transferFunction >= 0 && r.transferFunction < LabelTables.levelTransferLabels.length
                ? context.getString(LabelTables.levelTransferLabels[r.transferFunction]) : "");
        values.put("upperRange", r.upperRangeValue);
        values.put("lowerRange", r.lowerRangeValue);
        values.put("damping", r.cutoff);
        // A negative alarm code stores "". Any other code is used directly as the index into
        // alarmLabels.
        values.put("alarmMode", r.alarmMode >= 0 ? context.getString(LabelTables.alarmLabels[r.alarmMode]) : "");
        values.put("sensorValue", r.primaryValue);
        values.put("sensorUnit", HartFormatter.unitName(r.primaryUnit, r.unitGroup));
        values.put("upperSensorLimit", r.upperSensorLimit);
        values.put("lowerSensorLimit", r.lowerSensorLimit);
        values.put("minimumSpan", r.minimumSpan);
        values.put("sensorSerial", String.valueOf(r.sensorSerial));
        values.put("finalAssemblyNumber", "Pending".equals(r.security) ? "" : r.security);
        values.put("pollingAddress", String.valueOf(r.pollingAddress));
        values.put("universalRevision", r.universalRevision);
        values.put("deviceRevision", r.deviceRevision);
        values.put("softwareRevision", r.softwareRev);
        values.put("hardwareRevision", r.hardwareRev);
        values.put("preambleCount", r.preambleCount);
        values.put("recordTime", recordTime);
    }

    ContentValues getValues() {
        return values;
    }

    private String text(String column) {
        String s = values.getAsString(column);
        return s == null ? "" : s;
    }

    private float number(String column) {
        Float f = values.getAsFloat(column);
        // getAsFloat gives null for a missing column or for text that does not parse, so such
        // values read as 0.
        return f == null ? 0f : f;
    }

    public int getId() { return id; }
    public String getTag() { return text("tag"); }
    public String getDescriptor() { return text("descriptor"); }
    public String getMessage() { return text("message"); }
    public String getDeviceId() { return text("deviceId"); }
    public String getDate() { return text("date"); }
    /**
     * The stored value passes through float and is truncated to int, so "1" gives 1.
     */
    public int getWriteProtect() { return (int) number("writeProtect"); }
    public String getManufacturer() { return text("manufacturer"); }
    public String getDeviceType() { return text("deviceType"); }
    public String getPvUnit() { return text("pvUnit"); }
    public String getTransferFunction() { return text("transferFunction"); }
    public float getUpperRange() { return number("upperRange"); }
    public float getLowerRange() { return number("lowerRange"); }
    public float getDamping() { return number("damping"); }
    public String getAlarmMode() { return text("alarmMode"); }
    public float getSensorValue() { return number("sensorValue"); }
    public String getSensorUnit() { return text("sensorUnit"); }
    public float getUpperSensorLimit() { return number("upperSensorLimit"); }
    public float getLowerSensorLimit() { return number("lowerSensorLimit"); }
    public float getMinimumSpan() { return number("minimumSpan"); }
    public String getSensorSerial() { return text("sensorSerial"); }
    public String getFinalAssemblyNumber() { return text("finalAssemblyNumber"); }
    public String getPollingAddress() { return text("pollingAddress"); }
    public String getUniversalRevision() { return text("universalRevision"); }
    public String getDeviceRevision() { return text("deviceRevision"); }
    public String getSoftwareRevision() { return text("softwareRevision"); }
    public String getHardwareRevision() { return text("hardwareRevision"); }
    public String getPreambleCount() { return text("preambleCount"); }
    /**
     * recordTime is a count of milliseconds. From a cursor it is text, which getAsLong parses.
     */
    public Date getRecordTime() { return new Date(values.getAsLong("recordTime")); }
}
