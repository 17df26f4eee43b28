/*
 * Binds saved DeviceRecord objects to list_item2 rows and reuses recycled row views. The title
 * shows the tag and device id, and the value shows the save time.
 */
package cn.ixbenix.instrument.hart.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.ixbenix.instrument.blue.hartlinkmaxonic.R;
import cn.ixbenix.instrument.hart.data.DeviceRecord;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * A row a saved device: tag and device id, then the time it was saved.
 */
public class DeviceRecordAdapter extends ArrayAdapter<DeviceRecord> {

    public DeviceRecordAdapter(Context context, int resource, int textViewResourceId, List<DeviceRecord> records) {
        super(context, resource, textViewResourceId, records);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DeviceRecord r = getItem(position);
        View v = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.list_item2, parent, false);
        // The icon and switch of list_item2 are hidden on every bind, recycled views included. The
        // time below is formatted as yyyy-MM-dd HH:mm:ss with Locale.US.
        v.findViewById(R.id.item_icon).setVisibility(View.GONE);
        v.findViewById(R.id.item_switch).setVisibility(View.GONE);
        ((TextView) v.findViewById(R.id.item_title)).setText(r.getTag() + "  " + r.getDeviceId());
        ((TextView) v.findViewById(R.id.item_value)).setText(
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(r.getRecordTime()));
        return v;
    }
}
