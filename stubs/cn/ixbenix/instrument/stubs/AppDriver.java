package cn.ixbenix.instrument.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixbenix.instrument.blue.hartlinkmaxonic.MainActivity;
import cn.ixbenix.instrument.blue.hartlinkmaxonic.R;
import cn.ixbenix.instrument.hart.MainMenuActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Drives the app under Robolectric as a user would: pairs boxes, lets time pass while the
 * stand-in answers, taps rows, follows started activities, reads and saves what a screen shows.
 */
public final class AppDriver {

    private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();
    private static int paired;

    private AppDriver() {
    }

    /**
     * Pairs devices with these names with Robolectric's Bluetooth adapter; returns the first.
     */
    public static BluetoothDevice pair(String... names) {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        Set<BluetoothDevice> bonded = new HashSet<>();
        BluetoothDevice first = null;
        for (int i = 0; i < names.length; i++) {
            BluetoothDevice device = adapter.getRemoteDevice(String.format("00:11:22:33:%02X:%02X", ++paired % 256, i));
            shadowOf(device).setName(names[i]);
            bonded.add(device);
            first = first == null ? device : first;
        }
        shadowOf(adapter).setBondedDevices(bonded);
        return first;
    }

    /**
     * Launches the device screen with location allowed, taps the first box listed and returns
     * the main menu that the instrument's first reply opened, or null when none opened.
     */
    public static MainMenuActivity openMainMenu() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity launcher = launch(MainActivity.class);
        tapRow((ListView) launcher.findViewById(R.id.device_list), 0);
        idleUntil(() -> shadowOf(launcher).peekNextStartedActivity() != null, 5000);
        return follow(launcher, MainMenuActivity.class);
    }

    /**
     * Lets real and looper time pass until the condition holds, at most the given milliseconds.
     */
    public static boolean idleUntil(BooleanSupplier condition, long millis) {
        long start = System.currentTimeMillis();
        long passed = 0;
        while (passed < millis) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(System.currentTimeMillis() - start - passed, 1)));
            passed = System.currentTimeMillis() - start;
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return condition.getAsBoolean();
    }

    public static void idle(long millis) {
        idleUntil(() -> false, millis);
    }

    /**
     * The view with this id that is on screen (hidden pages hold views with the same ids).
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T shown(View root, int id) {
        if (root.getId() == id && root.isShown()) {
            return (T) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = shown(((ViewGroup) root).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static void tapRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    public static <T extends Activity> T launch(Class<T> type) {
        return start(type, null);
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /**
     * Starts the activity the given one started last, pausing the given one, or returns null
     * when it started none of that type.
     */
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            return null;
        }
        if (controllers.containsKey(from)) {
            controllers.get(from).pause();
        }
        return start(type, intent);
    }

    /**
     * The finished activity's result reaches the one that started it, which is resumed.
     */
    public static void returnTo(Activity from, Activity to) {
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        controllers.get(to).resume();
    }

    /**
     * The texts of the visible text views, in screen order, one a line.
     */
    public static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /**
     * Draws the screen into target/NAME.png.
     */
    public static File screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
