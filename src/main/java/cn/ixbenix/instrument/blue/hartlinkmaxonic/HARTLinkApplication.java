package cn.ixbenix.instrument.blue.hartlinkmaxonic;

import android.app.Activity;
import android.content.Intent;

import cn.ixbenix.instrument.hart.HartLinkApplication;
import cn.ixbenix.instrument.hart.device.HartSession;

/**
 * This app: the custom edition of the HART link, whose edition the bool resource custom_edition
 * tells.
 */
public class HARTLinkApplication extends HartLinkApplication {

    public static boolean isCustomEdition() {
        return getInstance().getResources().getBoolean(R.bool.custom_edition);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setHartDevice(new HartSession(getDefaultVersion()));
    }

    @Override
    public Intent createLaunchIntent(Activity activity) {
        return new Intent(activity, MainActivity.class);
    }
}
