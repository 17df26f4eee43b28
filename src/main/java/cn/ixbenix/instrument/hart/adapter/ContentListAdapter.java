/*
 * Draws ListItem rows of two kinds. An option row is a radio button, checked when its position
 * equals the selected index. An input row is a text field that writes every edit back into its
 * item's value. The caller sets the selection, and reads typed text from the items afterwards.
 */
package cn.ixbenix.instrument.hart.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;

import cn.ixbenix.instrument.blue.hartlinkmaxonic.R;

import java.util.List;

/**
 * Option rows with a radio mark on the selected one; an input row is a text field whose text
 * becomes the item's value.
 */
public class ContentListAdapter extends ArrayAdapter<ListItem> {
    /**
     * -1 matches no position, so no radio button is checked until setSelectedIndex is called. A
     * new index shows only when the rows are next drawn.
     */
    private int selectedIndex = -1;

    public ContentListAdapter(Context context, int resource, int textViewResourceId, List<ListItem> items) {
        super(context, resource, textViewResourceId, items);
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ListItem item = getItem(position);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Input rows always inflate a new view and ignore convertView. Each field therefore
        // carries only the one text watcher added below, bound to its own item.
        if (item.getType() == ListItem.TYPE_INPUT) {
            View v = inflater.inflate(R.layout.list_input, parent, false);
            EditText input = v.findViewById(R.id.input);
            input.setHint(item.getTitle());
            // The stored value is set before the watcher is attached, so filling the field does
            // not write back into the item.
            input.setText(item.getValue());
            input.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void afterTextChanged(Editable s) {
                    item.setValue(s.toString());
                }
            });
            return v;
        }
        // A recycled view is reused only if it contains R.id.option, meaning it was an option row.
        // An input row's view lacks that id, so a new option view is inflated instead.
        View v = convertView != null && convertView.findViewById(R.id.option) != null ? convertView
                : inflater.inflate(R.layout.list_option, parent, false);
        RadioButton option = v.findViewById(R.id.option);
        option.setText(item.getTitle());
        option.setChecked(position == selectedIndex);
        return v;
    }
}
