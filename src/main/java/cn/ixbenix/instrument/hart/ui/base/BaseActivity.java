/*
 * Gives HART screens one reusable progress dialog and a flag for an outstanding command. When a
 * screen is destroyed, it hides the dialog and unregisters the screen if it receives command
 * replies.
 */
package cn.ixbenix.instrument.hart.ui.base;

import android.app.Activity;
import android.app.ProgressDialog;

import cn.ixbenix.instrument.bluetoothcommon.CommonStrings;
import cn.ixbenix.instrument.hart.CommandCallback;
import cn.ixbenix.instrument.hart.HartLinkApplication;

/**
 * Base of the HART screens: a progress dialog, and the flag of a command waiting for its reply.
 */
public class BaseActivity extends Activity {

    /**
     * Set while a command this screen sent waits for its reply.
     */
    protected boolean pending = false;

    private ProgressDialog progressDialog;

    public void showProgress() {
        showProgressMessage(getString(CommonStrings.loading));
    }

    public void showProgressMessage(String message) {
        // One dialog per screen is created on first use and reused after that; it cannot be
        // cancelled, so only hideProgress closes it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    public void hideProgress() {
        // Calling this when no dialog was ever created does nothing.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * A screen destroyed without finish (recreated by the system) stops listening to replies too.
     */
    @Override
    protected void onDestroy() {
        hideProgress();
        // The cast is attempted only on screens that implement CommandCallback.
        if (this instanceof CommandCallback) {
            HartLinkApplication.getInstance().removeListener((CommandCallback) this);
        }
        super.onDestroy();
    }
}
