package cn.ixbenix.instrument.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.widget.ListView;

import cn.ixbenix.instrument.blue.hartlinkmaxonic.MainActivity;
import cn.ixbenix.instrument.blue.hartlinkmaxonic.R;
import cn.ixbenix.instrument.hart.MainMenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric is the host. Pairs a box named HARTBOX_01, attaches the HART stand-in to
 * it, launches the device screen, taps the box and prints what each screen it reaches shows,
 * saving a PNG of each under target/. Run it with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h1200dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        new HartInstrumentStandIn(AppDriver.pair("HARTBOX_01")).start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity launcher = AppDriver.launch(MainActivity.class);
        show(launcher, "device-screen");
        AppDriver.tapRow((ListView) launcher.findViewById(R.id.device_list), 0);
        AppDriver.idleUntil(() -> shadowOf(launcher).peekNextStartedActivity() != null, 5000);
        MainMenuActivity menu = AppDriver.follow(launcher, MainMenuActivity.class);
        if (menu == null) {
            System.out.println("The box did not answer.");
            return;
        }
        int[] tabs = {R.id.tab_values, R.id.tab_params, R.id.tab_settings, R.id.tab_info};
        String[] names = {"values", "parameters", "settings", "info"};
        for (int i = 0; i < tabs.length; i++) {
            menu.findViewById(tabs[i]).performClick();
            AppDriver.idle(1500);
            show(menu, "main-menu-" + names[i]);
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        System.out.println("==== " + activity.getTitle() + " (" + name + ")");
        System.out.print(AppDriver.texts(activity));
        System.out.println("---- saved " + AppDriver.screenshot(activity, name));
    }
}
