/*
 * Builds and shows a titled alert whose only button, labelled with the shared yes string, closes
 * it without running any action, and returns the shown dialog.
 */
package cn.ixbenix.instrument.hart.device;

import android.app.AlertDialog;
import android.content.Context;

import cn.ixbenix.instrument.bluetoothcommon.CommonStrings;

public final class DialogUtils {

    private DialogUtils() {
    }

    /**
     * A message with one button that closes it.
     */
    public static AlertDialog showMessage(int titleId, int messageId, Context context) {
        return new AlertDialog.Builder(context).setTitle(titleId).setMessage(messageId)
                .setPositiveButton(CommonStrings.buttonYES, null).show();
    }
}
