/*
 * Gives the drawable resources used as list-row icons constant names. It also holds one plain
 * number, defaultVersion, which is not a resource. Several names point at the same drawable, so
 * the rows that use them show the same icon.
 */
package cn.ixbenix.instrument.hart;

import cn.ixbenix.instrument.blue.hartlinkmaxonic.R;

/**
 * Icon ids of the list rows, and the HART revision assumed before the instrument tells its own.
 */
public final class TextIds {
    /**
     * Unlike every other field this is not a resource id. Per the class comment, it is the
     * revision in use until the instrument reports its own.
     */
    public static final int defaultVersion = 5;
    public static final int alarmMode = R.drawable.ic_alarm_mode;
    public static final int countText = R.drawable.ic_count_text;
    public static final int damping = R.drawable.ic_damping;
    public static final int date = R.drawable.ic_date;
    public static final int description = R.drawable.ic_description;
    public static final int deviceVersion = R.drawable.ic_device_version;
    public static final int entryText = R.drawable.ic_entry_text;
    public static final int factorText = R.drawable.ic_factor_text;
    public static final int firstThresholdText = R.drawable.ic_first_threshold_text;
    public static final int flagText = R.drawable.ic_flag_text;
    public static final int hardwareVersion = R.drawable.ic_hardware_version;
    /**
     * Nine icon names resolve to the same drawable as a plain-named twin: iconDamping, iconDate,
     * iconDescriptor, iconLowerRange, iconPvUnit, iconTag, iconTransferFunction, iconUpperRange
     * and iconWriteProtect. Their twins are damping, date, description, lowerRange, primaryUnit,
     * tag, transferFunction, upperRange and writeProtect. Pointing one side at another resource
     * changes only that constant, so the twin keeps the old icon.
     */
    public static final int iconDamping = R.drawable.ic_damping;
    public static final int iconDate = R.drawable.ic_date;
    public static final int iconDescriptor = R.drawable.ic_description;
    public static final int iconDeviceId = R.drawable.ic_device_id;
    public static final int iconDeviceType = R.drawable.ic_device_type;
    /**
     * iconFinalAssembly uses ic_security, the same drawable as security.
     */
    public static final int iconFinalAssembly = R.drawable.ic_security;
    public static final int iconLowerRange = R.drawable.ic_lower_range;
    public static final int iconLowerSensorLimit = R.drawable.ic_lower_sensor_limit;
    public static final int iconManufacturer = R.drawable.ic_manufacturer;
    /**
     * iconMessage uses ic_revision, the same drawable as revision.
     */
    public static final int iconMessage = R.drawable.ic_revision;
    public static final int iconMinimumSpan = R.drawable.ic_minimum_span;
    public static final int iconPollingAddress = R.drawable.ic_polling_address;
    public static final int iconPvUnit = R.drawable.ic_primary_unit;
    public static final int iconSensorSerial = R.drawable.ic_sensor_serial;
    public static final int iconSensorUnit = R.drawable.ic_sensor_unit;
    public static final int iconTag = R.drawable.ic_tag;
    public static final int iconTransferFunction = R.drawable.ic_transfer_function;
    public static final int iconUpperRange = R.drawable.ic_upper_range;
    public static final int iconUpperSensorLimit = R.drawable.ic_upper_sensor_limit;
    public static final int iconWriteProtect = R.drawable.ic_write_protect;
    public static final int identifier = R.drawable.ic_identifier;
    public static final int lowerLimitText = R.drawable.ic_lower_limit_text;
    public static final int lowerRange = R.drawable.ic_lower_range;
    public static final int modeText = R.drawable.ic_mode_text;
    public static final int numberText = R.drawable.ic_number_text;
    public static final int offsetText = R.drawable.ic_offset_text;
    public static final int option = R.drawable.ic_option;
    public static final int outputText = R.drawable.ic_output_text;
    public static final int primaryUnit = R.drawable.ic_primary_unit;
    public static final int primaryValueText = R.drawable.ic_primary_value_text;
    public static final int rangeUnit = R.drawable.ic_range_unit;
    public static final int revision = R.drawable.ic_revision;
    public static final int secondThresholdText = R.drawable.ic_second_threshold_text;
    public static final int secondaryValueText = R.drawable.ic_secondary_value_text;
    public static final int security = R.drawable.ic_security;
    public static final int selection = R.drawable.ic_selection;
    public static final int softwareVersion = R.drawable.ic_software_version;
    public static final int statusText = R.drawable.ic_status_text;
    public static final int tag = R.drawable.ic_tag;
    public static final int transferFunction = R.drawable.ic_transfer_function;
    public static final int typeText = R.drawable.ic_type_text;
    public static final int upperLimitText = R.drawable.ic_upper_limit_text;
    public static final int upperRange = R.drawable.ic_upper_range;
    public static final int writeProtect = R.drawable.ic_write_protect;
}
