/*
 * Base Bluetooth screen: it opens the main menu activity whenever data arrives, asks once for fine
 * location permission on resume, and closes the shared Bluetooth connection when destroyed. The
 * back key and onBackPressed both lead to a confirmation dialog, and its Yes button finishes the
 * activity. The answer to permission request 101 clears the inherited requestingPermission flag
 * and runs any pending action.
 */
package cn.ixbenix.instrument.hart;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;

import cn.ixbenix.instrument.bluetoothcommon.BluetoothActivity;
import cn.ixbenix.instrument.bluetoothcommon.CommonStrings;

public abstract class MainBaseActivity extends BluetoothActivity {

    private static String logTag = "actMainBase";

    /**
     * Set on the first request, so later onResume calls skip it; a new instance starts with false
     * again.
     */
    private boolean permissionAsked = false;


    private void  showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(CommonStrings.promptTitle));
        builder.setMessage(getString(ItemIds.exitMessage));
        // Back or a touch outside closes the dialog without finishing the activity, as the No
        // button does.
        builder.setCancelable(true);
        builder.setNegativeButton(CommonStrings.buttonNO, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton(CommonStrings.buttonYES, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MainBaseActivity.this.finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onConnectionStateChanged(String connectionState, String address) {
    }

    @Override
    public void onDataReceived(String data, String address) {
        // Each received message, whatever its content or address, starts another MainMenuActivity.
        this.openMainMenu();
    }

    @Override
    public void openMainMenu() {
        // Request code 6 routes the menu's result back to this activity's onActivityResult.
        this.startActivityForResult(new Intent(this, MainMenuActivity.class), 6);
    }

    @Override
    public void onBackPressed() {
        this.showExitDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates MenuRes.mainMenu before the superclass adds its own entries.
        this.getMenuInflater().inflate(MenuRes.mainMenu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(logTag, " onDestroy: Try to close BT connection.");
        // BtConnection.close is a static call, so it closes the shared connection, after
        // super.onDestroy has run.
        BtConnection.close();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back shows the same exit dialog as onBackPressed and consumes the event.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.showExitDialog();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 101 matches the request made in onResume; other codes are handled only by super.
        if (requestCode == 101) {
            requestingPermission = false;
            if (hasPendingAction) {
                // An action deferred while the request was open runs with argument false, and then
                // the flag is cleared so it runs only once.
                runPendingAction(false);
                hasPendingAction = false;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only on API 23 and later, only while it is not granted, and once per screen, so a
        // denial does not ask again on each resume. The answer arrives in onRequestPermissionsResult.
        if (!permissionAsked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 101);
            // Stays true until onRequestPermissionsResult receives code 101.
            requestingPermission = true;
            permissionAsked = true;
        }

    }
}
