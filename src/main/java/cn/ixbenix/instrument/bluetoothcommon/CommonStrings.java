package cn.ixbenix.instrument.bluetoothcommon;

import cn.ixbenix.instrument.blue.hartlinkmaxonic.R;

/**
 * Strings shared by the Bluetooth screens.
 */
public final class CommonStrings {
    public static final int buttonNO = R.string.button_no;
    public static final int buttonYES = R.string.button_yes;
    public static final int descriptionValueSet = R.string.description_value_set;
    public static final int dialogTitle = R.string.dialog_title;
    public static final int loading = R.string.loading;
    public static final int promptTitle = R.string.prompt_title;
}
