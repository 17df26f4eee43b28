package cn.ixbenix.instrument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.widget.ListView;

import cn.ixbenix.instrument.blue.hartlinkmaxonic.MainActivity;
import cn.ixbenix.instrument.blue.hartlinkmaxonic.R;
import cn.ixbenix.instrument.hart.HartDeviceListActivity;
import cn.ixbenix.instrument.hart.HartDeviceParamActivity;
import cn.ixbenix.instrument.hart.HartLinkApplication;
import cn.ixbenix.instrument.hart.PreviewActivity;
import cn.ixbenix.instrument.hart.device.DeviceReading;
import cn.ixbenix.instrument.hart.device.HartFormatter;
import cn.ixbenix.instrument.hart.device.HartSession;
import cn.ixbenix.instrument.stubs.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * The saved device records, one record's parameters and the CSV export.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h4000dp")
public class RecordsTest {
    private HartDeviceListActivity records;
    private ListView list;

    private void open(int saved) {
        HartSession session = HartLinkApplication.getInstance().getHartDevice();
        DeviceReading r = session.getReading();
        for (int i = 1; i <= saved; i++) {
            r.tag = "TAG" + i;
            r.upperRangeValue = i;
            r.universalRevision = 7;
            HartFormatter.saveDevice(RuntimeEnvironment.getApplication(), session);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity launcher = AppDriver.launch(MainActivity.class);
        shadowOf(launcher).clickMenuItem(R.id.menu_device_records);
        records = AppDriver.follow(launcher, HartDeviceListActivity.class);
        list = records.findViewById(R.id.list_view);
    }

    private boolean rows(int count, String footer) {
        boolean shown = AppDriver.idleUntil(() -> list.getAdapter().getCount() == count + 2
                && AppDriver.texts(records).contains(footer), 8000);
        assertTrue(list.getAdapter().getCount() + " " + AppDriver.texts(records), shown);
        return shown;
    }

    private void confirmExport(int button) {
        records.findViewById(R.id.title_save).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        AppDriver.idle(50);
    }

    @Test
    public void pagesOfTenUntilNoMoreData() {
        open(25);
        assertTrue(rows(10, "Load more"));
        assertTrue(AppDriver.texts(records).contains("TAG25"));
        for (int shown : new int[]{20, 25, 25}) {
            AppDriver.tapRow(list, list.getAdapter().getCount() - 1);
            assertTrue(rows(shown, shown == 25 ? "" : "Load more"));
        }
        assertTrue(rows(25, "No more data"));
    }

    @Test
    public void noRecordsSaysNoMoreData() {
        open(0);
        assertTrue(rows(0, "No more data"));
    }

    @Test
    public void tapShowsTheRecordsValues() {
        open(3);
        assertTrue(rows(3, "Load more"));
        AppDriver.tapRow(list, 2);
        HartDeviceParamActivity params = AppDriver.follow(records, HartDeviceParamActivity.class);
        assertTrue(AppDriver.idleUntil(() -> AppDriver.texts(params).contains("TAG2"), 8000));
        String shown = AppDriver.texts(params);
        assertTrue(shown, shown.contains("Upper range\n2.000"));
        assertTrue(shown, shown.contains("Revisions\nUniversal rev:7;Device rev:0;"));
        assertTrue(shown, shown.matches("(?s).*Saved\n\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d.*"));
    }

    @Test
    public void exportOnceAllowedWritesEveryRecordAndPreviewsIt() throws Exception {
        open(25);
        assertTrue(rows(10, "Load more"));
        confirmExport(DialogInterface.BUTTON_NEGATIVE);
        AppDriver.idle(300);
        assertNull(shadowOf(records).getNextStartedActivity());
        // storage refused: nothing is exported
        confirmExport(DialogInterface.BUTTON_POSITIVE);
        records.onRequestPermissionsResult(103, new String[0], new int[]{PackageManager.PERMISSION_DENIED});
        AppDriver.idle(300);
        assertFalse(shadowOf(records).getNextStartedActivity().hasExtra("path"));
        confirmExport(DialogInterface.BUTTON_POSITIVE);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        records.onRequestPermissionsResult(103, new String[0], new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(AppDriver.idleUntil(() -> shadowOf(records).peekNextStartedActivity() != null
                && shadowOf(records).peekNextStartedActivity().hasExtra("path"), 6000));
        PreviewActivity preview = AppDriver.follow(records, PreviewActivity.class);
        String path = preview.getIntent().getStringExtra("path");
        assertEquals(26, java.nio.file.Files.readAllLines(new File(path).toPath()).size());
        assertTrue(AppDriver.texts(preview).contains("Tag,Descriptor,Message"));
        assertTrue(AppDriver.texts(preview).contains("TAG13,"));
        preview.findViewById(R.id.title_save).performClick();
        AppDriver.returnTo(preview, records);
        assertTrue(records.isFinishing());
        assertFalse(preview.isDestroyed() && !preview.isFinishing());
    }
}
