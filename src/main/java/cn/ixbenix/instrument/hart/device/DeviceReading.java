/*
 * Holds an instrument's identity, process values, texts, range and device-specific settings as
 * public fields. HartSession fills these fields from replies and reads them when it builds
 * requests. A session keeps two instances, the reading and the write copy.
 * HartFormatter.applyReading copies between them by reflection, so the field names and types are
 * part of how the protocol is handled.
 */
package cn.ixbenix.instrument.hart.device;

import java.util.Locale;

/**
 * What the instrument reported, or (as the session's write copy) what is to be written to it.
 * A negative unit, code or state means "not read yet"; "Pending" marks a text not read yet.
 */
public class DeviceReading implements Cloneable {
    /**
     * Steps of a fixed loop current (command 40); each later step is greater than START.
     */
    public static final int LOOP_STEP_START = 0;
    public static final int LOOP_STEP_FIXED = 1;
    public static final int LOOP_STEP_RELEASE = 2;
    public static final int LOOP_STEP_DONE = 3;

    // identity, command 0
    public String manufacturer;
    public String model;
    public String typeName;
    public String modelName;
    public String identifier;
    public String hartVersion;
    public int deviceId;
    public int universalRevision;
    public int deviceRevision;
    public int softwareRev;
    public int hardwareRev;
    public int preambleCount;
    public int pollingAddress;

    // process values, commands 1, 2, 3
    public float primaryValue, sv, tv, qv;
    /**
     * pvUnit is set by command 1 or 3, and the other three only by command 3, which leaves 0 for
     * any variable a short reply lacks.
     */
    public int pvUnit = -1, svUnit = -1, tvUnit = -1, qvUnit = -1;
    public int variableCount;
    public float loopCurrent;
    public float percentRange;
    /**
     * applyReading never overwrites this field in the write copy.
     */
    public int loopStep = -1;

    // texts, commands 12, 13, 16
    public String revision = "Pending";
    public String tag;
    public String description;
    public int day, month, year;
    public String security = "Pending";

    // sensor and range, commands 14, 15
    public int primaryUnit = -1;
    /**
     * These hold the response codes that came with commands 14 and 15.
     */
    public int primaryResult = -1;
    public int sensorSerial;
    public float upperSensorLimit, lowerSensorLimit, minimumSpan;
    public int alarmMode = -1;
    public int transferFunction = -1;
    public int rangeUnit = -1;
    public int secondaryResult = -1;
    public float upperRangeValue, lowerRangeValue;
    /**
     * Both take the same damping float from command 15 or 34.
     */
    public float count, cutoff;
    public int writeProtect = -1;

    // unit handling
    public int altUnit = -1;
    public int unitCode;
    public int unitIndex = -1;
    public int unitSelection = -1;
    /**
     * updateUnits sets all three to the same HartLevel name; "FLOW" is only the starting value.
     */
    public String unitGroup = "FLOW";
    public String unitSystem = "FLOW";
    public String measureType = "FLOW";

    // device-specific values, see HartSession
    public float totalFlow;
    public int medium, modeIndex;
    public float mediumParam, ambientTemperature;
    public float outputValue, upperLimit, lowerLimit, factor, offset;
    public int typeIndex, flag;
    public int firstThresholdEnabled, secondThresholdEnabled;
    public float firstThreshold, secondThreshold;
    public short errorStatus, status;
    public int number;
    public int slotIndex, variableIndex;
    public float slotValue, variableValue;
    public int transmitterType, dpUpperRange, pUpperRange, measureSource, sqrtFlag;
    public int sessionState;
    public int optionValue = -1, selectionValue = -1, extendedValue = -1, extraOptionValue = -1;

    /**
     * Every field is a primitive or an immutable String, so the field-by-field copy that clone
     * makes shares nothing that can change.
     */
    public DeviceReading copy() {
        try {
            return (DeviceReading) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getDescription() {
        return description;
    }

    public String getDateText() {
        // Year 0 means no date was read, because a stored reply always adds 1900 to the year byte.
        if (year == 0) {
            return "";
        }
        return String.format(Locale.US, "%04d-%02d-%02d", year, month, day);
    }

    public String getHardwareVersion() {
        return String.valueOf(hardwareRev);
    }

    public String getSoftwareVersion() {
        return String.valueOf(softwareRev);
    }

    public String getDeviceVersion() {
        return String.valueOf(deviceRevision);
    }

    public String getUpperRange() {
        return String.valueOf(upperRangeValue);
    }

    public String getLowerRange() {
        return String.valueOf(lowerRangeValue);
    }

    /**
     * The damping value of command 15, which this instrument also uses as its small excision.
     */
    public String getDamping() {
        return String.valueOf(cutoff);
    }
}
