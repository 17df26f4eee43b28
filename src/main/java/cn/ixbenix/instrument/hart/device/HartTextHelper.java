/*
 * Turns a reading's selectionValue into display text, either through one of two string-array
 * resources or as the bare number.
 */
package cn.ixbenix.instrument.hart.device;

import android.content.Context;

import cn.ixbenix.instrument.blue.hartlinkmaxonic.R;

/**
 * Texts of the selection value that some instruments report on a page of their own.
 */
public final class HartTextHelper {

    private HartTextHelper() {
    }

    public static String primaryText(DeviceReading r, Context context) {
        return label(r, context, R.array.primary_selections);
    }

    public static String secondaryText(DeviceReading r, Context context) {
        return label(r, context, R.array.secondary_selections);
    }

    public static String generalText(DeviceReading r, Context context) {
        return r.selectionValue < 0 ? "" : String.valueOf(r.selectionValue);
    }

    /**
     * A negative value, meaning not read, gives an empty text; a value past the end of the array
     * falls back to the number, so 5 with three labels reads "5".
     */
    private static String label(DeviceReading r, Context context, int arrayId) {
        String[] labels = context.getResources().getStringArray(arrayId);
        return r.selectionValue < 0 ? "" : r.selectionValue < labels.length ? labels[r.selectionValue]
                : String.valueOf(r.selectionValue);
    }
}
