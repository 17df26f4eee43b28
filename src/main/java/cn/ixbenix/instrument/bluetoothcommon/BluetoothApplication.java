package cn.ixbenix.instrument.bluetoothcommon;

import android.app.Application;

/**
 * Application base of the Bluetooth apps: it decides which paired devices the device screen lists
 * and releases what the app holds when it terminates.
 */
public abstract class BluetoothApplication extends Application {

    /**
     * Whether a paired device with this name is listed on the device screen.
     */
    public abstract boolean isSupportedDevice(String name);

    /**
     * Releases what the app holds: the Bluetooth link is closed by the device screen, so nothing
     * is left here.
     */
    public void release() {
    }
}
