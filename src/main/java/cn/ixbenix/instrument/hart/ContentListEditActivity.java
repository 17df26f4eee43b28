package cn.ixbenix.instrument.hart;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.ixbenix.instrument.blue.hartlinkmaxonic.R;
import cn.ixbenix.instrument.bluetooth.common.ui.EditTitleBar;
import cn.ixbenix.instrument.hart.adapter.ContentListAdapter;
import cn.ixbenix.instrument.hart.adapter.ListItem;
import cn.ixbenix.instrument.hart.device.DeviceReading;
import cn.ixbenix.instrument.hart.device.HartFormatter;
import cn.ixbenix.instrument.hart.device.HartSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Chooses the value of the row resId from its choices and writes it to the instrument.
 */
public class ContentListEditActivity extends ContentEditActivity implements
		AdapterView.OnItemClickListener {

	private ContentListAdapter adapter;
	private final List<ListItem> items = new ArrayList<ListItem>();
	/**
	 * The value each row stands for; the row's index where the value is the index itself.
	 */
	private final List<Integer> values = new ArrayList<Integer>();
	private int selectedIndex = -1;

	private void add(String title, int value) {
		items.add(new ListItem(title, ListItem.TYPE_OPTION));
		values.add(value);
	}

	/**
	 * Fills the choices and returns the value the instrument holds now.
	 */
	private int buildItems(DeviceReading r) {
		int[] labels = null;
		String[] texts = null;
		int current = -1;
		if (resId == ItemIds.rangeUnit) {
			for (Map.Entry<Integer, String> unit : HartFormatter.UNITS.entrySet())
				add(unit.getValue(), unit.getKey());
			return r.rangeUnit;
		} else if (resId == ItemIds.transferFunction) {
			labels = LabelTables.transferLabels;
			current = r.transferFunction;
		} else if (resId == ItemIds.modeTitle) {
			labels = new int[]{ItemIds.modeOption0, ItemIds.modeOption1, ItemIds.modeOption2,
					ItemIds.modeOption3, ItemIds.modeOption4};
			current = r.medium;
		} else if (resId == ItemIds.typeTitle) {
			labels = new int[]{ItemIds.typeOption0, ItemIds.typeOption1, ItemIds.typeOption2,
					ItemIds.typeOption3};
			current = r.typeIndex;
		} else if (resId == ItemIds.flagTitle) {
			labels = new int[]{ItemIds.stateOff, ItemIds.stateOn};
			current = r.flag;
		} else if (resId == ItemIds.primarySelection || resId == ItemIds.selection) {
			texts = getResources().getStringArray(R.array.primary_selections);
			current = r.selectionValue;
		} else if (resId == ItemIds.secondarySelection) {
			texts = getResources().getStringArray(R.array.secondary_selections);
			current = r.selectionValue;
		} else if (resId == ItemIds.option) {
			texts = getResources().getStringArray(R.array.options);
			current = r.optionValue;
		}
		for (int i = 0; labels != null && i < labels.length; i++)
			add(getString(labels[i]), i);
		for (int i = 0; texts != null && i < texts.length; i++)
			add(texts[i], i);
		return current;
	}

	/**
	 * Stores the chosen value into the write copy and returns its write command, -1 for none.
	 */
	private int storeSelection(int value) {
		HartSession session = HartLinkApplication.getInstance().getHartDevice();
		HartFormatter.applyReading(session);
		DeviceReading w = session.getWriteData();
		if (resId == ItemIds.rangeUnit) {
			w.rangeUnit = value;
			return 35;
		} else if (resId == ItemIds.transferFunction) {
			w.transferFunction = value;
			return 47;
		} else if (resId == ItemIds.modeTitle) {
			w.medium = value;
			return 220;
		} else if (resId == ItemIds.typeTitle) {
			w.typeIndex = value;
			return 226;
		} else if (resId == ItemIds.flagTitle) {
			w.flag = value;
			return 226;
		} else if (resId == ItemIds.option) {
			w.optionValue = value;
			return HartFormatter.optionPage(session) + 1;
		} else if (resId == ItemIds.primarySelection || resId == ItemIds.secondarySelection
				|| resId == ItemIds.selection) {
			w.selectionValue = value;
			return HartFormatter.selectionPage(session) + 1;
		}
		return -1;
	}

	@Override
	public void onConfirm() {
		if (selectedIndex < 0)
			return;
		showProgress();
		pending = true;
		HartLinkApplication.getInstance().getMainMenu()
				.sendCommand(storeSelection(values.get(selectedIndex)));
	}

	@Override
	protected String result() {
		return items.get(selectedIndex).getTitle();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.content_listcontrl);
		resId = getIntent().getExtras().getInt("resId");
		EditTitleBar titleBar = findViewById(ViewIds.titleBar);
		titleBar.setListener(this);
		titleBar.setSaveButtonTitle(ItemIds.buttonSave);
		titleBar.setTitle(resId);
		selectedIndex = values.indexOf(buildItems(
				HartLinkApplication.getInstance().getHartDevice().getReading()));
		ListView listView = findViewById(ViewIds.listView);
		adapter = new ContentListAdapter(this, 0, 0, items);
		adapter.setSelectedIndex(selectedIndex);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		HartLinkApplication.getInstance().addListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		selectedIndex = position;
		adapter.setSelectedIndex(selectedIndex);
		adapter.notifyDataSetChanged();
	}
}
