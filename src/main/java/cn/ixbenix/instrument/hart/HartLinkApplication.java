/*
 * Application base that keeps one process-wide instance, set in onCreate and read through
 * getInstance. Other code uses that instance to reach the current HartSession, the main menu
 * activity and the CommandCallback list. Only Bluetooth names starting with hartbox_ or dualspp_,
 * in any letter case, count as supported devices.
 */
package cn.ixbenix.instrument.hart;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import cn.ixbenix.instrument.bluetoothcommon.BluetoothApplication;
import cn.ixbenix.instrument.hart.device.DeviceReading;
import cn.ixbenix.instrument.hart.device.HartSession;

import java.util.ArrayList;
import java.util.List;

public abstract class HartLinkApplication extends BluetoothApplication {
    /**
     * A plain ArrayList: duplicates are kept, removeListener drops only the first match, and
     * getListeners returns this same list rather than a copy.
     */
    private List<CommandCallback> listeners = new ArrayList<>();
    private static String logTag = "HARTLinkApplication";
    private HartSession hartDevice;
    private BaseMainMenuActivity mainMenu;
    /**
     * Null until onCreate runs, and each onCreate call replaces it.
     */
    protected static HartLinkApplication instance;

    public static HartLinkApplication getInstance() {
        return instance;
    }

    public HartSession getHartDevice() {
        return hartDevice;
    }

    public boolean isEnabled() {
        return true;
    }

    public void removeListener(CommandCallback listener) {
        listeners.remove(listener);
    }

    public void onDataUpdated(DeviceReading data) {
    }

    public void setMainMenu(BaseMainMenuActivity mainMenu) {
        this.mainMenu = mainMenu;
    }

    public void setHartDevice(HartSession hartDevice) {
        this.hartDevice = hartDevice;
    }


    public int getDefaultVersion() {
        return TextIds.defaultVersion;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public abstract Intent createLaunchIntent(Activity activity);

    @Override
    public void onTerminate() {
        Log.i(logTag, "====Try to terminate=====");
        // release from BluetoothApplication runs before super.onTerminate.
        this.release();
        super.onTerminate();
    }

    @Override
    public boolean isSupportedDevice(String name) {
        if (name == null) {
            return false;
        } else {
            // Both prefixes are tested on the lower-cased name, e.g. "HARTBOX_01" becomes
            // "hartbox_01" and matches, while "hart_01" does not.
            return name.toLowerCase().startsWith("hartbox_") || name.toLowerCase().startsWith("dualspp_");
        }
    }

    public void addListener(CommandCallback listener) {
        listeners.add(listener);
    }

    public BaseMainMenuActivity getMainMenu() {
        return mainMenu;
    }

    public List<CommandCallback> getListeners() {
        return listeners;
    }
}
