/*
 * Maps HART codes to string resources by array index: a transfer-function or alarm code read from
 * the instrument selects the label at that position.
 */
package cn.ixbenix.instrument.hart;

import cn.ixbenix.instrument.blue.hartlinkmaxonic.R;

/**
 * Labels of the HART transfer function and alarm codes, indexed by code.
 */
public final class LabelTables {
    public static final int[] transferLabels = {R.string.transfer_linear, R.string.transfer_sqrt,
            R.string.transfer_sqrt3};
    /**
     * The first three entries match transferLabels, so both tables agree on codes 0 to 2.
     * DeviceRecord checks a code against this table's length before indexing it.
     */
    public static final int[] levelTransferLabels = {R.string.transfer_linear, R.string.transfer_sqrt,
            R.string.transfer_sqrt3, R.string.transfer_sqrt5, R.string.transfer_special,
            R.string.transfer_square};
    /**
     * High, low, hold, none: HART codes 0, 1, 239 and any other.
     */
    public static final int[] alarmLabels = {R.string.alarm_high, R.string.alarm_low,
            R.string.alarm_hold, R.string.alarm_none};
}
