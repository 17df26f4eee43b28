/*
 * Shows every parameter of one stored HART device record as a fixed list of labelled rows.
 * onCreate reads the record id from the launching intent, builds the row list from the four static
 * arrays and binds it to an ItemAdapter. LoadRecordTask then reads the record through RecordDao
 * off the UI thread. fillValues writes each value into the row whose label id matches and
 * refreshes the adapter. The screen is read-only: the save button is hidden, and onSave and
 * onItemClick do nothing.
 */
package cn.ixbenix.instrument.hart;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.ixbenix.instrument.bluetooth.common.ui.EditTitleBar;
import cn.ixbenix.instrument.hart.widget.ListItem2;
import cn.ixbenix.instrument.hart.widget.ItemAdapter;
import cn.ixbenix.instrument.hart.data.DeviceRecord;
import cn.ixbenix.instrument.hart.data.RecordDao;
import cn.ixbenix.instrument.hart.ui.base.BaseActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class HartDeviceParamActivity extends BaseActivity
        implements EditTitleBar.Listener,
        AdapterView.OnItemClickListener {
    /**
     * Row templates in display order, and each row's label id is also the key fillValues matches
     * on. The items are static, so values fillValues stores on them stay on the same objects for
     * every instance of this screen.
     */
    static ListItem2[] HEADER_FIELDS = new ListItem2[]{
            ListItem2.create(TextIds.iconTag, ItemIds.labelTag),
            ListItem2.create(TextIds.iconDescriptor, ItemIds.labelDescriptor),
            ListItem2.create(TextIds.iconMessage, ItemIds.labelMessage),
            ListItem2.create(TextIds.iconDeviceId, ItemIds.labelDeviceId),
            ListItem2.create(TextIds.iconDate, ItemIds.labelDate),
            ListItem2.createCheckable(TextIds.iconWriteProtect, ItemIds.labelWriteProtect, false),
            ListItem2.create(TextIds.iconManufacturer, ItemIds.labelManufacturer),
            ListItem2.create(TextIds.iconDeviceType, ItemIds.labelDeviceType)
    };

    /**
     * Begins with a section row, which fillValues leaves unchanged.
     */
    static ListItem2[] MEASUREMENT_FIELDS = new ListItem2[]{
            ListItem2.createSection(ItemIds.labelMeasurementSection),
            ListItem2.create(TextIds.iconPvUnit, ItemIds.labelPvUnit),
            ListItem2.create(TextIds.iconTransferFunction, ItemIds.labelTransferFunction),
            ListItem2.create(TextIds.iconUpperRange, ItemIds.labelUpperRange),
            ListItem2.create(TextIds.iconLowerRange, ItemIds.labelLowerRange),
            ListItem2.create(TextIds.iconDamping, ItemIds.labelDamping),
            ListItem2.create(TextIds.iconTag, ItemIds.labelAlarmMode)
    };

    static ListItem2[] DEVICE_FIELDS = new ListItem2[]{
            ListItem2.createSection(ItemIds.labelSensorSection),
            ListItem2.create(TextIds.iconMessage, ItemIds.labelSensorValue),
            ListItem2.create(TextIds.iconSensorUnit, ItemIds.labelSensorUnit),
            ListItem2.create(TextIds.iconUpperSensorLimit, ItemIds.labelUpperSensorLimit),
            ListItem2.create(TextIds.iconLowerSensorLimit, ItemIds.labelLowerSensorLimit),
            ListItem2.create(TextIds.iconMinimumSpan, ItemIds.labelMinimumSpan),
            ListItem2.create(TextIds.iconSensorSerial, ItemIds.labelSensorSerial),
            ListItem2.create(TextIds.iconFinalAssembly, ItemIds.labelFinalAssembly)
    };

    static ListItem2[] EXTRA_FIELDS= new ListItem2[]{
        ListItem2.create(TextIds.iconPollingAddress, ItemIds.labelPollingAddress),
        ListItem2.create(TextIds.iconDeviceId, ItemIds.labelRevisions),
        ListItem2.create(TextIds.iconDate, ItemIds.labelRecordTime)
    };
    /**
     * Holds references to the static items above, not copies, and the adapter displays this list.
     */
    private List<ListItem2> fields = new ArrayList<ListItem2>();

    private ListView listView;

    ItemAdapter adapter;

    private EditTitleBar titleBar;

    /**
     * Replaced in onCreate by the intent extra before the load task starts.
     */
    private int recordId = -1;

    @Override
    public void onSave() {
    }

    @Override
    public void onCancel() {
        finish();
        overridePendingTransition(ActivityAnimRes.reverseEnterAnim, ActivityAnimRes.reverseExitAnim);
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Concatenates the four arrays in the order header, measurement, sensor, extra, giving 8 + 7 +
     * 8 + 3 = 26 rows, two of them section rows. It returns at once if rows already exist, so a
     * second call adds no duplicates.
     */
    private void buildFieldList() {
        if (!fields.isEmpty()) return;

        for (int i = 0; i < HEADER_FIELDS.length; i++) {
            fields.add(HEADER_FIELDS[i]);
        }

        for (int i = 0; i < MEASUREMENT_FIELDS.length; i++) {
            fields.add(MEASUREMENT_FIELDS[i]);
        }

        for (int i = 0; i < DEVICE_FIELDS.length; i++) {
            fields.add(DEVICE_FIELDS[i]);
        }
        for (int i = 0; i < EXTRA_FIELDS.length; i++) {
            fields.add(EXTRA_FIELDS[i]);
        }
    }


    /**
     * Called from LoadRecordTask.onPostExecute on the UI thread. It must come after buildFieldList
     * and after the adapter is created, because it updates those rows and then notifies the
     * adapter. Decimal values use three places in the default locale, so 12.5 becomes 12.500.
     */
    public void fillValues(DeviceRecord record) {
        for (ListItem2 field : fields) {
            String value = null;
            if (field.getResId() == ItemIds.labelPvUnit) {
                value = record.getPvUnit();
            } else if (field.getResId() == ItemIds.labelTransferFunction) {
                value = record.getTransferFunction();
            } else if (field.getResId() == ItemIds.labelUpperRange) {
                value = String.format("%.3f", record.getUpperRange());
            }  else if (field.getResId() == ItemIds.labelLowerRange) {
                value = String.format("%.3f", record.getLowerRange());
            } else if (field.getResId() == ItemIds.labelDamping) {
                value = String.format("%.3f", record.getDamping());
            } else if (field.getResId() == ItemIds.labelSensorUnit) {
                value = record.getSensorUnit();
            } else if (field.getResId() == ItemIds.labelUpperSensorLimit) {
                value = String.format("%.3f", record.getUpperSensorLimit());
            } else if (field.getResId() == ItemIds.labelLowerSensorLimit) {
                value = String.format("%.3f", record.getLowerSensorLimit());
            } else if (field.getResId() == ItemIds.labelMinimumSpan) {
                value = String.format("%.3f", record.getMinimumSpan());
            } else if (field.getResId() == ItemIds.labelSensorSerial) {
                value = record.getSensorSerial();
            } else if (field.getResId() == ItemIds.labelFinalAssembly) {
                value = record.getFinalAssemblyNumber();
            } else if (field.getResId() == ItemIds.labelPollingAddress) {
                value = record.getPollingAddress();
            } else if (field.getResId() == ItemIds.labelAlarmMode) {
                value = record.getAlarmMode();
            } else if (field.getResId() == ItemIds.labelMessage) {
                value = record.getMessage();
            } else if (field.getResId() == ItemIds.labelTag) {
                value = record.getTag();
            }else if (field.getResId() == ItemIds.labelDescriptor) {
                value = record.getDescriptor();
            }else if (field.getResId() == ItemIds.labelDate) {
                value = record.getDate();
            }else if (field.getResId() == ItemIds.labelDeviceId) {
                value = record.getDeviceId();
            } else if (field.getResId() == ItemIds.labelWriteProtect) {
                // a checkable row carries no text value
                field.setChecked(record.getWriteProtect() > 0);
                continue;
            }
            else if (field.getResId() == ItemIds.labelManufacturer) {
                value = record.getManufacturer();
            } else if (field.getResId() == ItemIds.labelDeviceType) {
                value = record.getDeviceType();
            } else if (field.getResId() == ItemIds.labelSensorValue) {
                value = String.format("%.3f", record.getSensorValue());
            } else if (field.getResId() == ItemIds.labelRevisions) {
                // Joins five revision values as label:value pairs, each followed by a semicolon,
                // including the last pair.
                StringBuffer buffer = new StringBuffer();
                buffer.append(getString(ItemIds.labelUniversalRevision) + ":")
                        .append(record.getUniversalRevision())
                        .append(";");
                buffer.append(getString(ItemIds.labelDeviceRevision) + ":")
                        .append(record.getDeviceRevision())
                        .append(";");
                buffer.append(getString(ItemIds.labelSoftwareRevision) + ":")
                        .append(record.getSoftwareRevision())
                        .append(";");
                buffer.append(getString(ItemIds.labelHardwareRevision) + ":")
                        .append(record.getHardwareRevision())
                        .append(";");
                buffer.append(getString(ItemIds.labelPreambleCount) + ":")
                        .append(record.getPreambleCount())
                        .append(";");

                value = buffer.toString();
            } else if (field.getResId() == ItemIds.labelRecordTime) {
                // A new formatter is made on each call and uses the device's default time zone.
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                value = dateFormat.format(record.getRecordTime());
            } else {
                // section rows keep their value untouched
                continue;
            }

            // Only text rows reach this point; the write-protect row and section rows have already
            // continued.
            field.setValue(value);
        }

        // One refresh after the loop redraws every changed row.
        adapter.notifyDataSetChanged();
    }
    /**
     * Called on LoadRecordTask's background thread.
     */
    public DeviceRecord loadRecord(int id) {

        return RecordDao.getInstance(this).queryParams(id);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityList);

        titleBar = findViewById(ViewIds.titleBar);
        titleBar.setListener(this);
        titleBar.hideSaveButton();


        // getInt returns 0 when the bundle lacks the key.
        recordId = getIntent().getExtras().getInt("recordId");

        listView = findViewById(ViewIds.listView);

        buildFieldList();
        // The adapter is bound before the record loads, so fillValues only has to notify it.
        adapter = new ItemAdapter(this, 0, 0, this.fields);

        listView.setAdapter(adapter);

        LoadRecordTask task = new LoadRecordTask(this);
        task.execute();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen with the same reverse animation as the title bar cancel.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            finish();
            overridePendingTransition(ActivityAnimRes.reverseEnterAnim, ActivityAnimRes.reverseExitAnim);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }


    private class LoadRecordTask extends AsyncTask<Void, Void, DeviceRecord> {
        private Activity activity;

        private LoadRecordTask(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected DeviceRecord doInBackground(Void... args) {

            // Reads recordId, which onCreate sets before execute.
            return loadRecord(recordId);
        }

        @Override
        protected void onPostExecute(DeviceRecord data) {


            // Runs on the UI thread, so fillValues can update the rows and the adapter directly.
            fillValues(data);

            super.onPostExecute(data);
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }
    }
}
