/*
 * Shows a device's identification rows (tag, description, date, write protection, revision,
 * security) in a list, fills them from the session's current DeviceReading, and picks the next
 * read page while revision, security or tag are still unknown. onCreateView must run first: it
 * loads the shared row list and creates the adapter that updateItems notifies. The navigation
 * methods treat the text "Pending" (case ignored) as not yet read and steer among pages 12, 13 and
 * 16. Tapping an editable row opens a date or text editor activity with request code 11.
 */
package cn.ixbenix.instrument.hart;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.ixbenix.instrument.hart.device.DeviceReading;
import cn.ixbenix.instrument.hart.widget.ItemAdapter;
import cn.ixbenix.instrument.hart.widget.ListItem2;
import cn.ixbenix.instrument.hart.ui.fragment.BaseFragment;
import cn.ixbenix.instrument.hart.ui.fragment.PageNavigator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FragmentPage3 extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    /**
     * Row templates in display order; description and revision each have a label row and a value
     * row with the same id, so updateItems writes the same value into both.
     */
    static ListItem2[] itemSpecs = new ListItem2[]{
            ListItem2.textItem(TextIds.tag, ItemIds.tag),
            ListItem2.labelItem(TextIds.description, ItemIds.description, true),
            ListItem2.valueItem(TextIds.description, ItemIds.description, true),
            ListItem2.textItem(TextIds.date, ItemIds.date),
            ListItem2.switchItem(TextIds.writeProtect, ItemIds.writeProtect, false),
            ListItem2.labelItem(TextIds.revision, ItemIds.revision, true),
            ListItem2.valueItem(TextIds.revision, ItemIds.revision, true),
            ListItem2.textItem(TextIds.security, ItemIds.security)
    };

    private View rootView;

    private ListView listView;

    private ItemAdapter adapter;

    String logTag = "Page3";

    // Shared by all instances of this page
    private static List<ListItem2> items = new ArrayList<>();

    /**
     * Fills the shared list only once; Arrays.asList gives a fixed-size list backed by itemSpecs,
     * so every instance shows the same ListItem2 objects and rows cannot be added or removed
     * later.
     */
    private void loadItems() {
        if (items.isEmpty()) {
            items = Arrays.asList(itemSpecs);
        }
    }

    @Override
    public void updateItems() {
        final DeviceReading deviceReading = getSession().getReading();
        String value;
        // value is reset for each row; branches that set the row themselves use continue to skip
        // the common setValue at the end, and rows whose id matches no branch are left untouched.
        for (ListItem2 item : items) {
            value = "";
            if (item.getResId() == ItemIds.tag) {
                value = deviceReading.tag;
            } else if (item.getResId() == ItemIds.typeModel) {
                value = String.format("%s %s",
                        deviceReading.typeName == null ? "" : deviceReading.typeName,
                        deviceReading.modelName == null ? "" : deviceReading.modelName);
            } else if (item.getResId() == ItemIds.date) {
                value = deviceReading.getDateText();
            } else if (item.getResId() == ItemIds.description) {
                // A null description is shown as an empty string.
                item.setValue(deviceReading.description == null ? "" : deviceReading.description);
                continue;
            } else if (item.getResId() == ItemIds.writeProtect) {
                int val = deviceReading.writeProtect;
                // A negative value means the state has not been read yet
                if (val >= 0)
                    item.setChecked(val > 0);
                continue;
            } else if (item.getResId() == ItemIds.revision) {
                // While the revision still reads "Pending" the row shows "..." as a placeholder;
                // security below works the same way.
                if ("Pending".equalsIgnoreCase(deviceReading.revision)) {
                    item.setValue("...");
                    continue;
                }
                value = deviceReading.revision;
            } else if (item.getResId() == ItemIds.security) {
                if ("Pending".equalsIgnoreCase(deviceReading.security)) {
                    item.setValue("...");
                    continue;
                }
                value = deviceReading.security;
            } else {
                continue;
            }

            item.setValue(value);

        }
        // Must follow the loop so the ListView redraws; adapter only exists after onCreateView.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void navigateNext() {
        // Only the first unread field in priority order triggers a page: pending revision goes to
        // 12, pending security to 16, a null tag to 13; when all are known nothing is shown.
        if ("Pending".equalsIgnoreCase(getSession().getReading().revision)) {
            beforeNavigate();
            mainActivity.showPage(12);
        } else if ("Pending".equalsIgnoreCase(getSession().getReading().security)) {
            beforeNavigate();
            mainActivity.showPage(16);
        } else if (getSession().getReading().tag == null) {
            beforeNavigate();
            mainActivity.showPage(13);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutIds.listPage, container, false);
        listView = rootView.findViewById(ViewIds.listView);
        super.setupFragment();
        loadItems();
        adapter = new ItemAdapter(this.getActivity(), 0, 0, items);
        listView.setAdapter(adapter);
        mainActivity.registerPage("3", this);
        listView.setOnItemClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onPageHidden() {
        super.onPageHidden();
    }

    @Override
    public int nextPageFor(int page) {
        // targetPage is static and shared, so it is cleared to -1 first; a blocked state still
        // saves and then returns -1.
        PageNavigator.targetPage = -1;
        saveState();
        final DeviceReading deviceReading = getSession().getReading();
        if (blocked)
            return -1;
        boolean needLog = false;
        // After page 12 a pending security leads to page 16; after page 15 a pending revision
        // leads to page 12. Both pages are logged whether or not a target is set.
        if (page == 12) {
            if ("Pending".equalsIgnoreCase(deviceReading.security)) {
                PageNavigator.targetPage = 16;
            }
            needLog = true;
        } else if (page == 15) {
            if ("Pending".equalsIgnoreCase(deviceReading.revision)) {
                PageNavigator.targetPage = 12;
            }
            needLog = true;
        }
        if (needLog)
            Log.i(logTag, getString(ItemIds.logPageFormat, page));
        return PageNavigator.targetPage;
    }

    @Override
    public int nextStep(int page) {
        // Refreshes the rows first so the list shows what the finished page just read.
        updateItems();
        int next = -1;
        saveState();
        DeviceReading dv = getSession().getReading();
        if (blocked)
            return -1;
        // Each finished page hands on to the next unknown field among revision (12), tag (13) and
        // security (16); e.g. after page 13 with revision known and security "Pending" the result
        // is 16. Other pages, or nothing left, give -1.
        if (page == 12) {
            if ("Pending".equalsIgnoreCase(dv.security)) {
                next = 16;
            } else if (getSession().getReading().tag == null) {
                next = 13;
            }
        } else if (page == 13) {
            if ("Pending".equalsIgnoreCase(dv.revision)) {
                next = 12;
            } else if ("Pending".equalsIgnoreCase(dv.security)) {
                next = 16;
            }
        } else if (page == 16) {
            if ("Pending".equalsIgnoreCase(dv.revision)) {
                next = 12;
            } else if (getSession().getReading().tag == null) {
                next = 13;
            }
        }
        return next;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ListItem2 item = items.get(position);
        if (item == null)
            return;
        if (!item.isEditable())
            return;
        if (item.isHeader())
            return;
        Intent intent = null;

        // The date row gets the date editor with only its id; other editable rows get the text
        // editor prefilled with their current value as plain text.
        if (item.getResId() == ItemIds.date) {
            intent = new Intent(this.getActivity(), ContentDateEditActivity.class);
            intent.putExtra("resId", item.getResId());
        } else {
            intent = new Intent(this.getActivity(), ContentTextEditActivity.class);
            intent.putExtra("resId", item.getResId());
            intent.putExtra("content", item.getValue());
            intent.putExtra("inputType", InputType.TYPE_CLASS_TEXT);
        }

        this.getActivity().startActivityForResult(intent, 11);
        this.getActivity().overridePendingTransition(ActivityAnimRes.enterAnim,
                ActivityAnimRes.exitAnim);
    }
}
