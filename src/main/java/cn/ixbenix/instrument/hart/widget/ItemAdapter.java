/*
 * Binds each ListItem2 to a recycled or newly inflated list_item2 row. The item's kind decides
 * which of the icon, title, value text and switch are visible, and header rows get their own
 * background colour.
 */
package cn.ixbenix.instrument.hart.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixbenix.instrument.blue.hartlinkmaxonic.R;

import java.util.List;

/**
 * Shows ListItem2 rows; the list is shared, so a changed item shows after notifyDataSetChanged.
 */
public class ItemAdapter extends ArrayAdapter<ListItem2> {

    public ItemAdapter(Context context, int resource, int textViewResourceId, List<ListItem2> items) {
        super(context, resource, textViewResourceId, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItem2 item = getItem(position);
        // A recycled view keeps the last row's state, so every visibility, text and check value
        // below is set again for each position.
        View v = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.list_item2, parent, false);
        ImageView icon = v.findViewById(R.id.item_icon);
        TextView title = v.findViewById(R.id.item_title);
        TextView value = v.findViewById(R.id.item_value);
        CompoundButton check = v.findViewById(R.id.item_switch);
        int kind = item.getKind();
        // The icon shows only with a non-zero id on a row that is not a VALUE half. For example, a
        // VALUE row with an icon id still loads the image but keeps it hidden.
        icon.setVisibility(item.getIconId() != 0 && kind != ListItem2.VALUE ? View.VISIBLE : View.GONE);
        if (item.getIconId() != 0) {
            icon.setImageResource(item.getIconId());
        }
        title.setText(item.getResId());
        title.setVisibility(kind == ListItem2.VALUE ? View.GONE : View.VISIBLE);
        value.setText(item.getValue());
        // Value text shows only for ITEM and VALUE rows; for the other kinds it is set but hidden.
        value.setVisibility(kind == ListItem2.ITEM || kind == ListItem2.VALUE ? View.VISIBLE : View.GONE);
        check.setVisibility(kind == ListItem2.SWITCH ? View.VISIBLE : View.GONE);
        check.setChecked(item.isChecked());
        // Non-header rows get a transparent background, which clears a header colour left on a
        // recycled view.
        v.setBackgroundResource(kind == ListItem2.HEADER ? R.color.header : android.R.color.transparent);
        return v;
    }
}
