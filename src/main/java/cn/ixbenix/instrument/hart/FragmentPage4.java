/*
 * Lists a device's general, measurement, selection and option settings, fills the rows from the
 * session's DeviceReading, and chooses which read page runs next until primary unit, range unit,
 * selection and option values are known. onCreateView builds the row list from the static
 * templates, adding selection and option rows only when HartFormatter reports a page for them,
 * then creates the adapter that updateItems refreshes. A negative reading field means not yet
 * read: the navigation methods route to page 14 for the primary unit, 15 for the range unit, or
 * the selection and option pages, and retryCount limits repeats of 14 and 15. Editable rows open a
 * list or text editor with request code 11.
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
import cn.ixbenix.instrument.hart.device.HartFormatter;
import cn.ixbenix.instrument.hart.device.HartLevel;
import cn.ixbenix.instrument.hart.device.HartSession;
import cn.ixbenix.instrument.hart.device.HartTextHelper;
import cn.ixbenix.instrument.hart.widget.ItemAdapter;
import cn.ixbenix.instrument.hart.widget.ListItem2;
import cn.ixbenix.instrument.hart.ui.fragment.BaseFragment;
import cn.ixbenix.instrument.hart.ui.fragment.PageNavigator;

import java.util.ArrayList;
import java.util.List;

public class FragmentPage4 extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    /**
     * Static row templates: the ListItem2 objects are shared by every instance, so editable flags
     * set by updateItems carry over between instances.
     */
    static ListItem2[] baseItems = new ListItem2[]{

            ListItem2.headerItem(ItemIds.generalHeader),
            ListItem2.infoItem(TextIds.identifier, ItemIds.identifier),
            ListItem2.infoItem(TextIds.primaryUnit, ItemIds.primaryUnit),
            ListItem2.infoItem(TextIds.hardwareVersion, ItemIds.hardwareVersion),
            ListItem2.infoItem(TextIds.softwareVersion, ItemIds.softwareVersion),
            ListItem2.infoItem(TextIds.deviceVersion, ItemIds.deviceVersion),

    };

    static ListItem2[] detailItems = {
            ListItem2.headerItem(ItemIds.measureHeader),
            ListItem2.textItem(TextIds.rangeUnit, ItemIds.rangeUnit),
            ListItem2.textItem(TextIds.upperRange, ItemIds.upperRange),
            ListItem2.textItem(TextIds.lowerRange, ItemIds.lowerRange),
            ListItem2.textItem(TextIds.damping, ItemIds.damping),
            ListItem2.textItem(TextIds.transferFunction, ItemIds.transferFunction),
            ListItem2.infoItem(TextIds.alarmMode, ItemIds.alarmMode),
    };

    static ListItem2[] optionItems = {
            ListItem2.textItem(TextIds.option, ItemIds.option)
    };

    static ListItem2[] selectionItems = {
            ListItem2.textItem(TextIds.selection, ItemIds.selection)
    };

    private View rootView;

    private ListView listView;

    private ItemAdapter adapter;

    String logTag = "Page4";

    /**
     * Counts how often nextPageFor has repeated page 14 or 15, both in one counter; navigateNext
     * and nextStep reset it to 0.
     */
    private int retryCount = 0;

    /**
     * Per-instance list, but its elements are the shared objects from the static template arrays.
     */
    private List<ListItem2> items = new ArrayList<ListItem2>();

    private void buildItems() {
        HartSession hartSession = getSession();

        // Built only once per instance, so selection and option rows reflect the session at first
        // build. Order is base rows, selection row, measurement rows, option row; e.g. with a
        // selection page but no option page the list holds 6 + 1 + 7 = 14 rows.
        if (items.isEmpty()) {
            for (int i = 0; i < baseItems.length; i++) {
                items.add(baseItems[i]);
            }
            int selectionPage = HartFormatter.selectionPage(hartSession);
            if (selectionPage > 0)
                for (int i = 0; i < selectionItems.length; i++) {
                    items.add(selectionItems[i]);
                }
            for (int i = 0; i < detailItems.length; i++) {
                items.add(detailItems[i]);
            }

            int optionPage = HartFormatter.optionPage(hartSession);
            if (optionPage > 0)
                for (int i = 0; i < optionItems.length; i++) {
                    items.add(optionItems[i]);
                }
        }
    }

    @Override
    public void updateItems() {
        final DeviceReading deviceReading = getSession().getReading();
        String value;
        for (ListItem2 item : items) {
            value = "";
            if (item.getResId() == ItemIds.identifier) {
                value = deviceReading.identifier;
            } else if (item.getResId() == ItemIds.primaryUnit) {
                int val = deviceReading.primaryUnit;
                // Types ending in "e3" keep their unit in a separate field
                if (deviceReading.typeName != null)
                    if (deviceReading.typeName.endsWith("e3")) {
                        val = deviceReading.altUnit;
                    }
                value = HartFormatter.unitName(val, deviceReading.measureType);
            } else if (item.getResId() == ItemIds.hardwareVersion) {
                value = deviceReading.getHardwareVersion();
            } else if (item.getResId() == ItemIds.softwareVersion) {
                value = deviceReading.getSoftwareVersion();
            } else if (item.getResId() == ItemIds.deviceVersion) {
                value = deviceReading.getDeviceVersion();
            } else if (item.getResId() == ItemIds.rangeUnit) {
                // For "e3" types the range unit row shows altUnit and is made read-only. Other
                // types make it editable again, since the row is shared by every instance.
                if (deviceReading.typeName != null && deviceReading.typeName.endsWith("e3")) {
                    int val = deviceReading.altUnit;
                    item.setValue(HartFormatter.unitName(val, deviceReading.measureType));
                    item.setEditable(false);
                    continue;
                } else {
                    int val = deviceReading.rangeUnit;
                    value = HartFormatter.unitName(val, deviceReading.measureType);
                    item.setEditable(true);
                }
            } else if (item.getResId() == ItemIds.upperRange) {
                // Range limits show "..." until the range unit has been read, since rangeUnit
                // stays negative before that.
                if (deviceReading.rangeUnit < 0) {
                    item.setValue("...");
                    continue;
                }
                value = deviceReading.getUpperRange();
            } else if (item.getResId() == ItemIds.lowerRange) {
                if (deviceReading.rangeUnit < 0) {
                    item.setValue("...");
                    continue;
                }
                value = deviceReading.getLowerRange();
            } else if (item.getResId() == ItemIds.damping) {
                // The displayed damping has a suffix string appended.
                value = deviceReading.getDamping() + getString(ItemIds.dampingSuffix);
            } else if (item.getResId() == ItemIds.transferFunction) {
                int val = deviceReading.transferFunction;
                // A negative code means not read and leaves the row blank.
                if (val < 0) {
                    item.setValue("");
                    continue;
                }
                // Codes above 2, or any code when the measure type is LEVEL, index
                // levelTransferLabels; otherwise transferLabels. E.g. code 1 on a non-level device
                // shows transferLabels[1], code 3 shows levelTransferLabels[3].
                int labelId = (val > 2 || deviceReading.measureType.equals(HartLevel.LEVEL.name()))
                        ? LabelTables.levelTransferLabels[deviceReading.transferFunction]
                        : LabelTables.transferLabels[deviceReading.transferFunction];
                value = getString(labelId);
            } else if (item.getResId() == ItemIds.alarmMode) {
                int val = deviceReading.alarmMode;
                if (val < 0) {
                    item.setValue("");
                    continue;
                }
                // alarmMode is used directly as the index into alarmLabels once it is known to be
                // non-negative.
                int labelId = LabelTables.alarmLabels[deviceReading.alarmMode];
                value = getString(labelId);
            } else if (item.getResId() == ItemIds.option) {
                value = HartFormatter.optionText(getSession(), false);
                item.setValue(value);
                // The option row becomes editable only when its text is non-null, non-empty and
                // not the "..." placeholder.
                if (value != null && !value.equalsIgnoreCase("") && !value.equals("...")) {
                    item.setEditable(true);
                } else
                    item.setEditable(false);
                continue;
            } else if (item.getResId() == ItemIds.selection) {
                value = null;
                // Vendor 23 uses model-specific text: model 34 primary, model 7 secondary; its
                // other models leave value null, which makes the row read-only.
                if (getSession().vendorCode == 23) {
                    if (getSession().modelCode == 34)
                        value = HartTextHelper.primaryText(deviceReading, getActivity());
                    else if (getSession().modelCode == 7)
                        value = HartTextHelper.secondaryText(deviceReading, getActivity());
                } else {
                    value = HartTextHelper.generalText(deviceReading, getActivity());
                }
                if (value != null && !value.equalsIgnoreCase("") && !value.equals("...")) {
                    item.setEditable(true);
                } else
                    item.setEditable(false);
                // Editability is decided before this, so an empty text shown as "..." stays
                // read-only.
                if ("".equalsIgnoreCase(value)) {
                    value = "...";
                }
                item.setValue(value);
                continue;
            } else {
                continue;
            }

            item.setValue(value);

        }
        // Redraws the ListView after every row is updated; adapter exists only after onCreateView.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void navigateNext() {
        HartSession hartSession = getSession();
        DeviceReading dv = getSession().getReading();
        // Manual navigation starts a fresh retry budget for nextPageFor.
        retryCount = 0;
        int next = -1;
        int optionPage = HartFormatter.optionPage(hartSession);
        int selectionPage = HartFormatter.selectionPage(hartSession);
        // Priority is primary unit (14), then range unit (15). After that an unread option with an
        // existing option page wins; only when the option is read or has no page is an unread
        // selection sent to its page. E.g. optionValue -1 with optionPage 5 gives next = 5 even if
        // the selection is also unread.
        if (dv.primaryUnit < 0) {
            next = 14;
        } else if (dv.rangeUnit < 0) {
            next = 15;
        } else {
            if (dv.optionValue >= 0 || optionPage <= 0) {
                if (dv.selectionValue < 0 && selectionPage > 0)
                    next = selectionPage;
            } else {
                next = optionPage;
            }
        }
        // With every value known next stays -1 and no page is shown.
        if (next > -1) {
            beforeNavigate();
            mainActivity.showPage(next);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutIds.listPage, container, false);
        listView = rootView.findViewById(ViewIds.listView);
        super.setupFragment();
        buildItems();
        adapter = new ItemAdapter(this.getActivity(), 0, 0, items);
        listView.setAdapter(adapter);
        mainActivity.registerPage("4", this);
        listView.setOnItemClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onPageShown() {
        super.onPageShown();
    }

    @Override
    public void onPageHidden() {
        super.onPageHidden();
    }

    @Override
    public int nextPageFor(int page) {
        // targetPage is static and shared, so it is cleared first; saving happens before the
        // blocked check.
        PageNavigator.targetPage = -1;
        saveState();
        DeviceReading deviceReading = getSession().getReading();
        if (blocked)
            return -1;
        boolean needLog = false;
        // After page 14 an unread range unit leads to 15; otherwise page 14 repeats while
        // retryCount is below 2, so at most two repeats before -1. Page 15 mirrors this with the
        // primary unit, using the same counter.
        if (page == 14) {
            if (deviceReading.rangeUnit < 0) {
                PageNavigator.targetPage = 15;
            } else {
                if (retryCount < 2) {
                    PageNavigator.targetPage = 14;
                    retryCount++;
                }
            }
            needLog = true;
        } else if (page == 15) {
            if (deviceReading.primaryUnit < 0) {
                PageNavigator.targetPage = 14;
            } else {
                if (retryCount < 2) {
                    PageNavigator.targetPage = 15;
                    retryCount++;
                }
            }
            needLog = true;
        }
        if (needLog)
            Log.i(logTag, getString(ItemIds.logPageFormat, page));
        return PageNavigator.targetPage;
    }

    @Override
    public int nextStep(int page) {
        // Rows are refreshed and retryCount cleared before deciding, so the finished step shows
        // its results and later repeats start from zero.
        updateItems();
        retryCount = 0;
        saveState();
        HartSession hartSession = getSession();
        DeviceReading dv = getSession().getReading();
        int next = -1;
        int optionPage = HartFormatter.optionPage(hartSession);
        int selectionPage = HartFormatter.selectionPage(hartSession);
        if (blocked)
            return -1;

        // After 14 or 15 an unread selection takes precedence over an unread option; if neither
        // applies the other unit page runs, e.g. page 14 with both values read returns 15.
        if (page == 14) {
            if (dv.selectionValue < 0 && selectionPage > 0) {
                next = selectionPage;
            } else if (dv.optionValue < 0 && optionPage > 0) {
                next = optionPage;
            } else {
                next = 15;
            }
        } else if (page == 15) {
            if (dv.selectionValue < 0 && selectionPage > 0) {
                next = selectionPage;
            } else if (dv.optionValue < 0 && optionPage > 0) {
                next = optionPage;
            } else {
                next = 14;
            }
        } else if (page == 130 || page == 140 || page == 150 || page == 99988 || page == 99996) {
            if (dv.primaryUnit < 0) {
                next = 14;
            } else if (dv.rangeUnit < 0) {
                next = 15;
            } else if (dv.selectionValue < 0 && selectionPage > 0) {
                next = selectionPage;
            } else if (dv.optionValue < 0 && optionPage > 0) {
                next = optionPage;
            }
        } else if (page == 206) {
            if (dv.primaryUnit < 0) {
                next = 14;
            } else if (dv.rangeUnit < 0) {
                next = 15;
            } else if (dv.extendedValue < 0) {
                next = 209;
            }
        } else if (page == 64768) {
            if (dv.primaryUnit < 0) {
                next = 14;
            } else if (dv.rangeUnit < 0) {
                next = 15;
            } else if (dv.optionValue < 0 || dv.extraOptionValue < 0) {
                next = 64770;
            }
        } else if (page == 99989) {
            next = 99988;
        } else if (page == 99993) {
            next = 99989;
        } else if (page == 99997) {
            next = 99996;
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


        // Unit, transfer function and option rows are chosen from a list editor keyed by the row
        // id.
        if (item.getResId() == ItemIds.rangeUnit || item.getResId() == ItemIds.transferFunction
                || item.getResId() == ItemIds.option) {
            intent = new Intent(this.getActivity(), ContentListEditActivity.class);
            intent.putExtra("resId", item.getResId());
        } else if (item.getResId() == ItemIds.selection) {
            intent = new Intent(this.getActivity(), ContentListEditActivity.class);

            // Vendor 23 swaps in a model-specific id (7 secondary, 34 primary); for its other
            // models no resId extra is added.
            if (getSession().vendorCode == 23) {
                if (getSession().modelCode == 7)
                    intent.putExtra("resId", ItemIds.secondarySelection);
                else if (getSession().modelCode == 34)
                    intent.putExtra("resId", ItemIds.primarySelection);
            } else {
                intent.putExtra("resId", item.getResId());
            }
        } else {
            intent = new Intent(this.getActivity(), ContentTextEditActivity.class);
            intent.putExtra("resId", item.getResId());
            // Damping sends the raw reading value, not the suffixed text shown in the row; other
            // rows send their displayed value.
            intent.putExtra("content", item.getResId() == ItemIds.damping
                    ? getSession().getReading().getDamping() : item.getValue());
            intent.putExtra("inputType", InputType.TYPE_CLASS_TEXT);
        }

        this.getActivity().startActivityForResult(intent, 11);
        this.getActivity().overridePendingTransition(ActivityAnimRes.enterAnim,
                ActivityAnimRes.exitAnim);
    }
}
