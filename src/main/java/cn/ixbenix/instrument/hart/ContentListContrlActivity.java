/*
 * Shows a single-choice list for an item id. For the plain loop current item it offers 4 mA, 20 mA
 * and a custom value, and confirming returns the choice as a text result to the screen that opened
 * it. For the ids handled by storeSelection, confirming writes the selected index into the
 * session's write data and sends a command, and the reply closes the screen with RESULT_OK.
 */
package cn.ixbenix.instrument.hart;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.ixbenix.instrument.bluetooth.common.ui.EditTitleBar;
import cn.ixbenix.instrument.bluetoothcommon.CommonStrings;
import cn.ixbenix.instrument.hart.adapter.ContentListAdapter;
import cn.ixbenix.instrument.hart.adapter.ListItem;
import cn.ixbenix.instrument.hart.device.HartSession;
import cn.ixbenix.instrument.hart.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class ContentListContrlActivity extends BaseActivity implements CommandCallback,
		EditTitleBar.Listener, AdapterView.OnItemClickListener {

	private ListView listView;

	private EditTitleBar titleBar;

	private int resId;
	ContentListAdapter adapter;
	List<ListItem> items = new ArrayList<ListItem>();
	/**
	 * Row chosen in the list; it stays -1 until initSelection or a click sets it.
	 */
	int selectedIndex = -1;

	/**
	 * Only the loop current item gets rows. The custom option at index 2 and the input row at
	 * index 3 share one label, and onConfirm reads the typed value from index 3.
	 */
	private void buildItems() {
		items.clear();

		if (resId == ItemIds.cmd40_primaryVariableLoopCurrent) {
			// 固定为4mA
			items.add(new ListItem("4mA", ListItem.TYPE_OPTION));
			// 固定为20mA
			items.add(new ListItem("20mA", ListItem.TYPE_OPTION));
			// 自定义
			items.add(new ListItem(getString(ItemIds.otherCustomLoopCurrent),
					ListItem.TYPE_OPTION));
			// 编辑电流值
			items.add(new ListItem(
					getString(ItemIds.otherCustomLoopCurrent),
					ListItem.TYPE_INPUT));
		}
	}

	private void initSelection(int resId) {
		if (resId == ItemIds.cmd40_primaryVariableLoopCurrent) {
			selectedIndex = 0;
			// Runs after onCreate has given the title bar its save title, so this replaces that
			// title with YES for the loop current item.
			titleBar.setSaveButtonTitle(CommonStrings.buttonYES);
		}
	}

	/**
	 * Example: index 0 on the long tag item stores unit selection 1 and returns command 44. The
	 * message content item stores the index itself and returns 47. Other ids write nothing and
	 * return -1.
	 */
	private int storeSelection(int resId, int index) {
		HartSession session = HartLinkApplication
				.getInstance().getHartDevice();
		int result = -1;

		if (resId == ItemIds.cmd16_longTag) {
			session.getWriteData().unitSelection = index + 1;
			result = 44;
		} else if (resId == ItemIds.cmd20_MessageContent) {
			session.getWriteData().transferFunction = index;
			result = 47;
		}
		return result;
	}

	@Override
	public void onConfirm() {
		if (resId == ItemIds.cmd40_primaryVariableLoopCurrent) {
			Intent i = new Intent();
			String content = "";
			// Rows 0 and 1 map to the fixed values 4 and 20, and rows 2 and 3 both take the text
			// typed in row 3. ContentCommandActivity parses this string as a float and sends
			// nothing unless it is positive.
			if (selectedIndex == 1)
				content = "20";
			else if (selectedIndex >= 2) {
				ListItem item = adapter.getItem(3);
				content = item.getValue();
			} else {
				content = "4";
			}
			i.putExtra("result", content);
			i.putExtra("resId", resId);
			setResult(RESULT_OK, i);
			finish();
			overridePendingTransition(
					ActivityAnimRes.reverseEnterAnim,
					ActivityAnimRes.reverseExitAnim);
		} else {
			showProgress();
			int command = storeSelection(resId, selectedIndex);
			// pending is set after the write data is filled and before sending, so only a reply to
			// this command closes the screen.
			pending = true;
			HartLinkApplication.getInstance().getMainMenu()
					.sendCommand(command);
		}
	}

	@Override
	public boolean isBusy() {
		return pending;
	}

	@Override
	public void onBack() {
		finish();
		overridePendingTransition(ActivityAnimRes.reverseEnterAnim,
				ActivityAnimRes.reverseExitAnim);
	}

	@Override
	public boolean canExit() {
		return true;
	}

	@Override
	public void finish() {
		pending = false;
		HartLinkApplication.getInstance().removeListener(this);
		super.finish();
	}

	@Override
	public int onStatus(int status) {
		if (!pending)
			return -1;
		pending = false;
		Intent i = new Intent();
		i.putExtra("resId", resId);
		setResult(RESULT_OK, i);
		// After a long tag write, the cached unit fields of the reading are cleared.
		if (resId == ItemIds.cmd16_longTag) {
			HartSession session = HartLinkApplication.getInstance()
					.getHartDevice();
			session.getReading().unitSelection = -1;
			session.getReading().unitCode = 0;
			session.getReading().unitIndex = -1;
		}
		hideProgress();
		finish();
		overridePendingTransition(ActivityAnimRes.reverseEnterAnim,
				ActivityAnimRes.reverseExitAnim);
		return -1;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.content_listcontrl);
		Bundle b = getIntent().getExtras();
		resId = b.getInt("resId");

		listView = findViewById(ViewIds.listView);
		LayoutInflater inflater = LayoutInflater.from(this);
		View footerView = inflater.inflate(LayoutIds.listFooter, null);
		listView.addFooterView(footerView);

		titleBar = findViewById(ViewIds.titleBar);
		titleBar.setListener(this);
		titleBar.setSaveButtonTitle(ItemIds.buttonSave);
		buildItems();
		// Must follow the title bar setup, since it calls titleBar.
		initSelection(resId);
		adapter = new ContentListAdapter(this, 0, 0, items);
		adapter.setSelectedIndex(selectedIndex);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		HartLinkApplication.getInstance().addListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		selectedIndex = position;
		// The keyboard is hidden for the two fixed rows and shown for the others, where a value is
		// typed.
		if (position == 0 || position == 1)
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		else
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		adapter.setSelectedIndex(selectedIndex);
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back closes without a result, so ContentCommandActivity takes no action in
			// onActivityResult.
			finish();
			overridePendingTransition(
					ActivityAnimRes.reverseEnterAnim,
					ActivityAnimRes.reverseExitAnim);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
