package cn.ixbenix.instrument.blue.hartlinkmaxonic;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.Toast;

import cn.ixbenix.instrument.hart.BtConnection;
import cn.ixbenix.instrument.hart.HartDeviceListActivity;
import cn.ixbenix.instrument.hart.HartLinkApplication;
import cn.ixbenix.instrument.hart.MainBaseActivity;
import cn.ixbenix.instrument.hart.device.HartSession;

/**
 * The launcher: connects to the tapped box and sends the identify request; the reply opens the
 * main menu.
 */
public class MainActivity extends MainBaseActivity implements BtConnection.Listener {

    @Override
    protected void connect(BluetoothDevice device) {
        BtConnection.connect(device, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BtConnection.setListener(this);
    }

    @Override
    public void onConnectionStateChanged(String connectionState, String address) {
        super.onConnectionStateChanged(connectionState, address);
        if (BtConnection.CONNECTED.equals(connectionState)) {
            BtConnection.send(HartLinkApplication.getInstance().getHartDevice().buildRequest(0));
        } else {
            Toast.makeText(this, getString(R.string.connection_state, connectionState), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onFrame(byte[] frame, String address) {
        HartSession session = HartLinkApplication.getInstance().getHartDevice();
        if (session.decode(frame) == 0 && !HartSession.isError(session.getResponseCode())) {
            StringBuilder hex = new StringBuilder();
            for (byte b : frame) {
                hex.append(String.format("%02X", b));
            }
            onDataReceived(hex.toString(), address);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_device_records) {
            startActivity(new Intent(this, HartDeviceListActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
