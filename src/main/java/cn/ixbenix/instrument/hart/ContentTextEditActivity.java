package cn.ixbenix.instrument.hart;

import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.ixbenix.instrument.blue.hartlinkmaxonic.R;
import cn.ixbenix.instrument.bluetooth.common.ui.EditTitleBar;
import cn.ixbenix.instrument.hart.device.DeviceReading;
import cn.ixbenix.instrument.hart.device.HartFormatter;
import cn.ixbenix.instrument.hart.device.HartSession;

/**
 * Edits the text of the row resId and writes it to the instrument. For a resId with no write
 * command (the device commands' own prompts) the typed text is only handed back as "result".
 */
public class ContentTextEditActivity extends ContentEditActivity {

	private EditText editText;

	/**
	 * Stores the value into the write copy; returns the write command, -1 for none, or -2 when
	 * the text is not a number the row needs.
	 */
	private int storeValue(int resId, String text) {
		HartSession session = HartLinkApplication.getInstance().getHartDevice();
		HartFormatter.applyReading(session);
		DeviceReading w = session.getWriteData();
		try {
			if (resId == ItemIds.tag) {
				w.tag = text;
				return 18;
			} else if (resId == ItemIds.description) {
				w.description = text;
				return 18;
			} else if (resId == ItemIds.revision) {
				w.revision = text;
				return 17;
			} else if (resId == ItemIds.security) {
				w.security = String.valueOf(Integer.parseInt(text.trim()));
				return 19;
			} else if (resId == ItemIds.upperRange) {
				w.upperRangeValue = Float.parseFloat(text);
				return 35;
			} else if (resId == ItemIds.lowerRange) {
				w.lowerRangeValue = Float.parseFloat(text);
				return 35;
			} else if (resId == ItemIds.damping || resId == ItemIds.countTitle) {
				w.cutoff = w.count = Float.parseFloat(text);
				return 34;
			} else if (resId == ItemIds.outputTitle || resId == ItemIds.upperLimitTitle) {
				if (resId == ItemIds.outputTitle)
					w.outputValue = Float.parseFloat(text);
				else
					w.upperLimit = Float.parseFloat(text);
				return 222;
			} else if (resId == ItemIds.lowerLimitTitle) {
				w.lowerLimit = Float.parseFloat(text);
				return 224;
			} else if (resId == ItemIds.factorTitle) {
				w.factor = Float.parseFloat(text);
				return 224;
			} else if (resId == ItemIds.offsetTitle) {
				w.offset = Float.parseFloat(text);
				return 224;
			} else if (resId == ItemIds.firstThresholdTitle) {
				w.firstThreshold = Float.parseFloat(text);
				return 226;
			} else if (resId == ItemIds.secondThresholdTitle) {
				w.secondThreshold = Float.parseFloat(text);
				return 226;
			}
			int[] slots = {ItemIds.slot0Title, ItemIds.slot1Title, ItemIds.slot2Title, ItemIds.slot3Title,
					ItemIds.slot4Title, ItemIds.slot5Title, ItemIds.slot6Title, ItemIds.slot7Title,
					ItemIds.slot8Title, ItemIds.slot9Title};
			int[] variables = {ItemIds.variable0Title, ItemIds.variable1Title, ItemIds.variable2Title,
					ItemIds.variable3Title, ItemIds.variable4Title, ItemIds.variable5Title,
					ItemIds.variable6Title, ItemIds.variable7Title, ItemIds.variable8Title,
					ItemIds.variable9Title};
			for (int i = 0; i < 10; i++) {
				if (resId == slots[i]) {
					w.slotIndex = i;
					w.slotValue = Float.parseFloat(text);
					return 232;
				} else if (resId == variables[i]) {
					w.variableIndex = i;
					w.variableValue = Float.parseFloat(text);
					return 234;
				}
			}
		} catch (NumberFormatException e) {
			return -2;
		}
		return -1;
	}

	@Override
	public void onConfirm() {
		int command = storeValue(resId, editText.getText().toString());
		if (command == -2) {
			Toast.makeText(this, R.string.number_format_error, Toast.LENGTH_SHORT).show();
		} else if (command < 0) {
			finishWithResult();
		} else {
			showProgress();
			pending = true;
			HartLinkApplication.getInstance().getMainMenu().sendCommand(command);
		}
	}

	@Override
	protected String result() {
		return editText.getText().toString();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_text_editor);
		Bundle b = getIntent().getExtras();
		resId = b.getInt("resId");
		((TextView) findViewById(ViewIds.title)).setText(resId);
		editText = findViewById(R.id.edit_text);
		editText.setInputType(b.getInt("inputType", InputType.TYPE_CLASS_TEXT));
		if (b.get("content") != null)
			editText.setText(String.valueOf(b.get("content")));
		EditTitleBar titleBar = findViewById(ViewIds.titleBar);
		titleBar.setListener(this);
		titleBar.setSaveButtonTitle(ItemIds.buttonSave);
		HartLinkApplication.getInstance().addListener(this);
	}
}
