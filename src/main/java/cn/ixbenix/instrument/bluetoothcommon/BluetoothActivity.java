package cn.ixbenix.instrument.bluetoothcommon;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.ixbenix.instrument.blue.hartlinkmaxonic.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The device screen: the paired devices that the application supports, one row each. A tap
 * connects; a tap made while a permission request is open is kept and run when it is answered.
 */
public abstract class BluetoothActivity extends Activity implements AdapterView.OnItemClickListener {

    protected boolean requestingPermission = false;
    protected boolean hasPendingAction = false;
    private BluetoothDevice pendingDevice;
    private final List<BluetoothDevice> devices = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth);
        ListView list = findViewById(R.id.device_list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setEmptyView(findViewById(R.id.device_empty));
        list.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        listDevices();
    }

    private void listDevices() {
        devices.clear();
        adapter.clear();
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        BluetoothAdapter bluetooth = manager == null ? null : manager.getAdapter();
        if (bluetooth != null && bluetooth.getBondedDevices() != null) {
            BluetoothApplication app = (BluetoothApplication) getApplication();
            for (BluetoothDevice device : bluetooth.getBondedDevices()) {
                if (app.isSupportedDevice(device.getName())) {
                    devices.add(device);
                    adapter.add(device.getName() + "\n" + device.getAddress());
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BluetoothDevice device = devices.get(position);
        if (requestingPermission) {
            pendingDevice = device;
            hasPendingAction = true;
        } else {
            connect(device);
        }
    }

    /**
     * Runs the tap kept while a permission request was open, unless it is cancelled.
     */
    protected void runPendingAction(boolean cancel) {
        BluetoothDevice device = pendingDevice;
        pendingDevice = null;
        if (!cancel && device != null) {
            connect(device);
        }
    }

    protected abstract void connect(BluetoothDevice device);

    public abstract void onConnectionStateChanged(String connectionState, String address);

    public abstract void onDataReceived(String data, String address);

    public abstract void openMainMenu();
}
