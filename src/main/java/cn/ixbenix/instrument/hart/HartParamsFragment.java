/*
 * Lists device parameters and steps the host activity through a fixed chain of numbered pages that
 * fetch them. onCreateView builds the list over the shared items array. After each step, nextStep
 * copies the session's latest reading into those rows through updateItems and picks the next page.
 * nextPageFor decides repeats between pages 14 and 15. retryCount and the session's write-data
 * indices carry state from one call to the next, and PageNavigator.targetPage keeps nextPageFor's
 * answer. Tapping an editable row opens a list or text editor activity, whose result goes back to
 * the host activity.
 */
package cn.ixbenix.instrument.hart;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;

import cn.ixbenix.instrument.hart.device.DeviceReading;
import cn.ixbenix.instrument.hart.device.HartFormatter;
import cn.ixbenix.instrument.hart.device.HartLevel;
import cn.ixbenix.instrument.hart.device.HartSession;
import cn.ixbenix.instrument.hart.widget.ItemAdapter;
import cn.ixbenix.instrument.hart.widget.ListItem2;
import cn.ixbenix.instrument.hart.ui.fragment.BaseFragment;
import cn.ixbenix.instrument.hart.ui.fragment.PageNavigator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * List page of device parameters. Rows are filled from the session's reading in updateItems, and
 * nextPageFor and nextStep drive the page sequence that fetches them.
 */
public class HartParamsFragment extends BaseFragment implements
        View.OnClickListener, AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {

    private static final String logTag = HartParamsFragment.class.getSimpleName();
    /**
     * Caps repeats of pages 14 and 15 at two per cycle. Both pages share this one counter, which
     * navigateNext and nextStep set back to 0.
     */
    protected int retryCount = 0;
    /**
     * Null until onCreateView sets it, and updateItems calls notifyDataSetChanged on it, so
     * updateItems must not run before then.
     */
    private ItemAdapter adapter;
    private View rootView;
    /**
     * Holds 37 rows: 15 parameter rows, then a slot header with ten slot rows, then a variable
     * header with ten variable rows. onItemClick reads getItems().get(position), so this order
     * decides which row a tap reaches.
     */
    private final ListItem2[] items = new ListItem2[]{
            ListItem2.createInfo(TextIds.primaryValueText, ItemIds.primaryValueTitle),
            ListItem2.createInfo(TextIds.secondaryValueText, ItemIds.secondaryValueTitle),
            ListItem2.createItem(TextIds.modeText, ItemIds.modeTitle),
            ListItem2.createInfo(TextIds.outputText, ItemIds.outputTitle),
            ListItem2.createItem(TextIds.offsetText, ItemIds.offsetTitle),
            ListItem2.createItem(TextIds.upperLimitText, ItemIds.upperLimitTitle),
            ListItem2.createItem(TextIds.lowerLimitText, ItemIds.lowerLimitTitle),
            ListItem2.createItem(TextIds.factorText, ItemIds.factorTitle),
            ListItem2.createItem(TextIds.countText, ItemIds.countTitle),
            ListItem2.createItem(TextIds.typeText, ItemIds.typeTitle),
            ListItem2.createItem(TextIds.flagText, ItemIds.flagTitle),
            ListItem2.createInfo(TextIds.firstThresholdText, ItemIds.firstThresholdTitle),
            ListItem2.createInfo(TextIds.secondThresholdText, ItemIds.secondThresholdTitle),
            ListItem2.createItem(TextIds.numberText, ItemIds.numberTitle),
            ListItem2.createInfo(TextIds.statusText, ItemIds.statusTitle),
            ListItem2.createHeader(ItemIds.slotHeader),
            ListItem2.createItem(TextIds.entryText, ItemIds.slot0Title),
            ListItem2.createItem(TextIds.entryText, ItemIds.slot1Title),
            ListItem2.createItem(TextIds.entryText, ItemIds.slot2Title),
            ListItem2.createItem(TextIds.entryText, ItemIds.slot3Title),
            ListItem2.createItem(TextIds.entryText, ItemIds.slot4Title),
            ListItem2.createItem(TextIds.entryText, ItemIds.slot5Title),
            ListItem2.createItem(TextIds.entryText, ItemIds.slot6Title),
            ListItem2.createItem(TextIds.entryText, ItemIds.slot7Title),
            ListItem2.createItem(TextIds.entryText, ItemIds.slot8Title),
            ListItem2.createItem(TextIds.entryText, ItemIds.slot9Title),
            ListItem2.createHeader(ItemIds.variableHeader),
            ListItem2.createItem(TextIds.entryText, ItemIds.variable0Title),
            ListItem2.createItem(TextIds.entryText, ItemIds.variable1Title),
            ListItem2.createItem(TextIds.entryText, ItemIds.variable2Title),
            ListItem2.createItem(TextIds.entryText, ItemIds.variable3Title),
            ListItem2.createItem(TextIds.entryText, ItemIds.variable4Title),
            ListItem2.createItem(TextIds.entryText, ItemIds.variable5Title),
            ListItem2.createItem(TextIds.entryText, ItemIds.variable6Title),
            ListItem2.createItem(TextIds.entryText, ItemIds.variable7Title),
            ListItem2.createItem(TextIds.entryText, ItemIds.variable8Title),
            ListItem2.createItem(TextIds.entryText, ItemIds.variable9Title),
    };
    private ListView listView;
    /**
     * Indexed by reading.modeIndex in updateItems, so that index must lie in 0 to 4; any other
     * value throws ArrayIndexOutOfBoundsException.
     */
    private final int[] modeOptionIds = new int[]{
            ItemIds.modeOption0,
            ItemIds.modeOption1,
            ItemIds.modeOption2,
            ItemIds.modeOption3,
            ItemIds.modeOption4
    };
    /**
     * Indexed by reading.typeIndex, so that index must lie in 0 to 3.
     */
    private final int[] typeOptionIds = new int[]{
            ItemIds.typeOption0,
            ItemIds.typeOption1,
            ItemIds.typeOption2,
            ItemIds.typeOption3,
    };

    /**
     * The double-brace initializer makes an anonymous HashMap subclass, which is Serializable
     * without a serialVersionUID; the annotation silences that warning.
     */
    @SuppressWarnings("serial")
    private final HashMap<Short, Integer> stateLabels = new HashMap<Short, Integer>() {

        {
            // Keys are 0 and the single-bit values 1 to 2048 (bits 0 to 11); updateItems looks up
            // reading.status here to pick the status label.
            put((short) 0, ItemIds.statusNone);
            put((short) 1, ItemIds.statusBit0);
            put((short) 2, ItemIds.statusBit1);
            put((short) 4, ItemIds.statusBit2);
            put((short) 8, ItemIds.statusBit3);
            put((short) 16, ItemIds.statusBit4);
            put((short) 32, ItemIds.statusBit5);
            put((short) 64, ItemIds.statusBit6);
            put((short) 128, ItemIds.statusBit7);
            put((short) 256, ItemIds.statusBit8);
            put((short) 512, ItemIds.statusBit9);
            put((short) 1024, ItemIds.statusBit10);
            put((short) 2048, ItemIds.statusBit11);
        }
    };

    /**
     * Arrays.asList gives a fixed-size view that writes through to items. The adapter, updateItems
     * and onItemClick all go through this method, so a subclass override changes the rows for all
     * three.
     */
    protected List<ListItem2> getItems() {
        return Arrays.asList(items);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list view must be looked up before setupFragment and before the adapter is attached.
        rootView = inflater.inflate(LayoutIds.paramsList, container, false);
        listView = rootView.findViewById(ViewIds.itemList);
        super.setupFragment();
        // refreshState only calls getSession. The adapter is still null at this point, so this
        // step must not reach updateItems.
        refreshState();
        // The adapter shares the same ListItem2 objects, so updateItems only needs
        // notifyDataSetChanged to show new values.
        adapter = new ItemAdapter(getActivity(), 0, 0, getItems());
        listView.setAdapter(adapter);

        mainActivity.registerPage("5", this);
        listView.setOnItemClickListener(this);
        return rootView;
    }

    @Override
    public void onPageShown() {
        super.onPageShown();
    }

    @Override
    public void onPageHidden() {
        super.onPageHidden();
    }

    private void refreshState() {
        // The returned session is discarded.
        getSession();
    }

    @Override
    public void updateItems() {
        HartSession hartDevice = getSession();
        DeviceReading reading = hartDevice.getReading();
        // Loops over a copied array, but it holds the same ListItem2 objects, so setValue still
        // changes what the adapter shows.
        for (ListItem2 item : getItems().toArray(new ListItem2[0])) {
            String valueText = null;
            if (item.getResId() == ItemIds.primaryValueTitle) {
                // The value is followed by the unit name in parentheses, e.g. 12.5 plus the name
                // HartFormatter.unitName gives for primaryUnit at the FLOW level.
                valueText = reading.primaryValue + "(" + HartFormatter.unitName(reading.primaryUnit, HartLevel.FLOW.toString()) + ")";
            } else if (item.getResId() == ItemIds.secondaryValueTitle) {
                valueText = reading.sv + "(" + HartFormatter.unitName(reading.svUnit, HartLevel.FLOW.toString()) + ")";
            } else if (item.getResId() == ItemIds.modeTitle) {
                valueText = getString(modeOptionIds[reading.modeIndex]);
            } else if (item.getResId() == ItemIds.outputTitle) {
                valueText = reading.outputValue + "";
            } else if (item.getResId() == ItemIds.upperLimitTitle) {
                valueText = reading.upperLimit + "";
            } else if (item.getResId() == ItemIds.lowerLimitTitle) {
                valueText = reading.lowerLimit + "";
            } else if (item.getResId() == ItemIds.factorTitle) {
                valueText = reading.factor + "";
            } else if (item.getResId() == ItemIds.countTitle) {
                // %.0f rounds to a whole number, e.g. 41.6 gives "42"; String.format uses the
                // default locale.
                valueText = String.format("%.0f", reading.count > 999 ? 3.0f : reading.count);
            } else if (item.getResId() == ItemIds.offsetTitle) {
                valueText = reading.offset + "";
            } else if (item.getResId() == ItemIds.typeTitle) {
                valueText = getString(typeOptionIds[reading.typeIndex]);
            } else if (item.getResId() == ItemIds.flagTitle) {
                // Only a flag of 1 shows stateOn; 0 or any other value shows stateOff.
                int valueResId = reading.flag == 1 ? ItemIds.stateOn : ItemIds.stateOff;
                valueText = getString(valueResId);
            } else if (item.getResId() == ItemIds.firstThresholdTitle) {
                // An enabled threshold shows its rounded value and becomes editable. A disabled
                // one shows stateOff and becomes non-editable, so onItemClick ignores it. continue
                // skips the shared setValue below.
                item.setValue(reading.firstThresholdEnabled == 1 ? String.format("%.0f", reading.firstThreshold) : getString(ItemIds.stateOff));
                item.setEditable(reading.firstThresholdEnabled == 1);
                continue;
            } else if (item.getResId() == ItemIds.secondThresholdTitle) {
                item.setValue(reading.secondThresholdEnabled == 1 ? String.format("%.0f", reading.secondThreshold) : getString(ItemIds.stateOff));
                item.setEditable(reading.secondThresholdEnabled == 1);
                continue;
            } else if (item.getResId() == ItemIds.numberTitle) {
                valueText = reading.number + "";
            } else if (item.getResId() == ItemIds.statusTitle) {
                // Only status values 0 and 1 to 2048 in powers of two have a label in stateLabels.
                valueText = getString(stateLabels.get(reading.status));
            } else if (item.getResId() == ItemIds.slot0Title && reading.slotIndex == 0
                    || item.getResId() == ItemIds.slot1Title && reading.slotIndex == 1
                    || item.getResId() == ItemIds.slot2Title && reading.slotIndex == 2
                    || item.getResId() == ItemIds.slot3Title && reading.slotIndex == 3
                    || item.getResId() == ItemIds.slot4Title && reading.slotIndex == 4
                    || item.getResId() == ItemIds.slot5Title && reading.slotIndex == 5
                    || item.getResId() == ItemIds.slot6Title && reading.slotIndex == 6
                    || item.getResId() == ItemIds.slot7Title && reading.slotIndex == 7) {
                // Only the slot row matching reading.slotIndex is updated, e.g. slotIndex 3
                // changes just the slot3 row. The other slot rows keep earlier values, so the rows
                // fill in as later reads report other indices.
                valueText = reading.slotValue + "";
            } else if (item.getResId() == ItemIds.slot8Title && reading.slotIndex == 8
                    || item.getResId() == ItemIds.slot9Title && reading.slotIndex == 9) {
                // Slots 8 and 9 follow the same rule in a separate branch.
                valueText = reading.slotValue + "";
            } else if (item.getResId() == ItemIds.variable0Title && reading.variableIndex == 0
                    || item.getResId() == ItemIds.variable1Title && reading.variableIndex == 1
                    || item.getResId() == ItemIds.variable2Title && reading.variableIndex == 2
                    || item.getResId() == ItemIds.variable3Title && reading.variableIndex == 3
                    || item.getResId() == ItemIds.variable4Title && reading.variableIndex == 4
                    || item.getResId() == ItemIds.variable5Title && reading.variableIndex == 5
                    || item.getResId() == ItemIds.variable6Title && reading.variableIndex == 6
                    || item.getResId() == ItemIds.variable7Title && reading.variableIndex == 7
                    || item.getResId() == ItemIds.variable8Title && reading.variableIndex == 8
                    || item.getResId() == ItemIds.variable9Title && reading.variableIndex == 9) {
                // Variable rows follow the same one-row-per-read rule, keyed by
                // reading.variableIndex.
                valueText = reading.variableValue + "";
            } else {
                // Headers and slots other than the one just read keep their value.
                continue;
            }
            item.setValue(valueText);
        }
        // A single refresh after every row has been set.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void navigateNext() {
        HartSession session = getSession();
        // Starts a fresh cycle: the retry count is cleared and the request is re-applied before
        // page 217 starts the sequence in nextStep.
        retryCount = 0;
        HartFormatter.applyReading(session);
        HartFormatter.applyRequest(session);
        beforeNavigate();
        mainActivity.showPage(217);
    }

    @Override
    public int nextPageFor(int page) {
        // Cleared first, so any page or branch not handled below returns -1.
        PageNavigator.targetPage = -1;
        // State is saved before the blocked check, so it is saved even when the method returns -1.
        saveState();
        HartSession session = getSession();
        DeviceReading data = session.getReading();
        if(blocked) {
            return -1;
        }
        boolean pageHandled = false;
        switch (page) {
            case 14:
                // Page 14 hands off to 15 when primaryResult is negative; otherwise it repeats
                // while retryCount is below 2. With non-negative results from a count of 0, calls
                // return 14 (count 1), then 14 (count 2), then -1.
                if (data.primaryResult < 0) {
                    PageNavigator.targetPage = 15;
                } else if (retryCount < 2) {
                    PageNavigator.targetPage = 14;
                    retryCount++;
                }
                pageHandled = true;
                break;
            case 15:
                // Mirrors page 14 using secondaryResult. The two pages share one counter, so
                // repeats spent on page 14 leave fewer for page 15 until nextStep or navigateNext
                // resets it.
                if (data.secondaryResult < 0) {
                    PageNavigator.targetPage = 14;
                } else if (retryCount < 2) {
                    PageNavigator.targetPage = 15;
                    retryCount++;
                }
                pageHandled = true;
                break;
        }
        if (pageHandled) {
            // Logged for pages 14 and 15 even when the answer is -1.
            Log.i(logTag, getString(ItemIds.keyLogFormat, page));
        }
        // The answer is both returned and left in the static PageNavigator.targetPage.
        return PageNavigator.targetPage;
    }

    @Override
    public int nextStep(int page) {
        // Runs first, so the rows show the reading from the page that just finished.
        updateItems();
        // Gives pages 14 and 15 a fresh shared budget of two repeats.
        retryCount = 0;
        saveState();
        HartSession session = getSession();
        HartFormatter.applyReading(session);
        HartFormatter.applyRequest(session);
        // Blocked is checked only after the rows are updated, state is saved, and the reading and
        // request are applied.
        if(blocked) {
            return -1;
        }
        int nextPage = -1;
        // Sequence: 217, 218, 219, 221, 223, 225, 15, 227, 231 (repeated), 233 (repeated), then
        // back to 217. Any other page gives -1.
        switch (page) {
            case 217:
                nextPage = 218;
                break;
            case 218:
                nextPage = 219;
                break;
            case 219:
                nextPage = 221;
                break;
            case 221:
                nextPage = 223;
                break;
            case 223:
                nextPage = 225;
                break;
            case 225:
                nextPage = 15;
                break;
            case 15:
                nextPage = 227;
                break;
            case 227:
                nextPage = 231;
                break;
            // Pages 231 and 233 repeat until all ten slots have been read.
            case 233:
                // Starting from variableIndex 0, page 233 comes back nine more times, with indices
                // 1 to 9, and then page 217 follows; the index is not reset here.
                if (session.getWriteData().variableIndex < 9) {
                    try {
                        // Sleeps 200 ms on the calling thread before each repeat; an interrupt is
                        // rethrown as a RuntimeException.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    session.getWriteData().variableIndex++;
                    nextPage = 233;
                } else {
                    nextPage = 217;
                }
                break;
            case 231:
                // Slots advance the same way; after index 9 the sequence moves on to the variable
                // page 233.
                if (session.getWriteData().slotIndex < 9) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    session.getWriteData().slotIndex++;
                    nextPage = 231;
                } else {
                    nextPage = 233;
                }
                break;
        }

        return nextPage;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The click position is used directly as the index into getItems.
        ListItem2 item = getItems().get(position);
        if (item == null) {
            return;
        }
        if (!item.isEditable()) {
            return;
        }
        if (item.isHeader()) {
            return;
        }
        Intent intent;
        // Mode, flag and type pick from fixed options, so they open the list editor; every other
        // editable row opens the text editor.
        if (item.getResId() == ItemIds.modeTitle
                || item.getResId() == ItemIds.flagTitle
                || item.getResId() == ItemIds.typeTitle) {
            intent = new Intent(getActivity(),
                    ContentListEditActivity.class);
            intent.putExtra("resId", item.getResId());
        } else {
            // When sessionState is 0, command 235 goes out through the main menu, and the UI
            // thread waits one second before the editor opens.
            if (getSession().getReading().sessionState == 0) {
                beforeNavigate();
                HartLinkApplication.getInstance().getMainMenu().sendCommand(235);
                SystemClock.sleep(1000);
            }
            intent = new Intent(getActivity(),
                    ContentTextEditActivity.class);
            intent.putExtra("resId", item.getResId());
            // For the description row the text comes from reading.getDescription() instead of the
            // row's shown value.
            intent.putExtra("content", item.getResId() == ItemIds.descriptionTitle ? getSession().getReading().getDescription() : item.getValue());
            intent.putExtra("inputType", InputType.TYPE_CLASS_TEXT);
        }
        // Started on the activity, so the result with request code 11 reaches the activity's
        // onActivityResult, not this fragment's.
        getActivity().startActivityForResult(intent,
                11);
        getActivity().overridePendingTransition(ActivityAnimRes.enterAnim, ActivityAnimRes.exitAnim);
    }

}
