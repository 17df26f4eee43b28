/*
 * Edits the device date. The picker is loaded from the session's last reading, and saving copies
 * the picked date into the session's write data and sends command 18 through the main menu. The
 * first reply that arrives while saving closes the screen with RESULT_OK and the resId, and the
 * back key closes it without saving.
 */
package cn.ixbenix.instrument.hart;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import cn.ixbenix.instrument.bluetooth.common.ui.EditTitleBar;
import cn.ixbenix.instrument.hart.device.HartSession;
import cn.ixbenix.instrument.hart.ui.base.BaseActivity;

public class ContentDateEditActivity extends BaseActivity implements
		CommandCallback, EditTitleBar.Listener {

	private TextView titleView;
	private TextView descriptionView;
	private Button saveButton = null;

	private DatePicker datePicker = null;

	private EditTitleBar titleBar;

	private int resId;
	private boolean saving = false;

	/**
	 * The picker counts months from 0 and the reading from 1, so a reading of month 3 opens on
	 * picker month 2.
	 */
	private void initDatePicker(int resId) {
		HartSession sess = HartLinkApplication.getInstance().getHartDevice();
		int year = sess.getReading().year;
		int month = sess.getReading().month;
		int day = sess.getReading().day;
		datePicker.init(year, month - 1, day, null);
	}

	/**
	 * Besides the picked date, tag and description are copied from the last reading into write
	 * data. Picker month 2 is stored as 3. Any id other than the date item writes nothing and
	 * returns -1.
	 */
	private int storeDate(int resId) {
		int result = -1;
		HartSession session = HartLinkApplication.getInstance()
				.getHartDevice();

		if (resId == ItemIds.date) {
			session.getWriteData().tag = session.getReading().tag;
			session.getWriteData().description = session.getReading().description;
			session.getWriteData().year = datePicker.getYear();
			session.getWriteData().month = datePicker.getMonth() + 1;
			session.getWriteData().day = datePicker.getDayOfMonth();
			result = 18;
		}
		return result;
	}

	@Override
	public void onConfirm() {
		showProgress();
		int command = storeDate(resId);
		// saving is set before the command goes out, because onStatus ignores replies while it is
		// false.
		saving = true;
		HartLinkApplication.getInstance().getMainMenu().sendCommand(command);
	}

	@Override
	public boolean isBusy() {
		return saving;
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
		saving = false;
		HartLinkApplication.getInstance().removeListener(this);
		super.finish();
	}

	@Override
	public int onStatus(int status) {
		// Once a save is in progress, any status closes the screen, not only success.
		if (!saving)
			return -1;
		hideProgress();
		Intent i = new Intent();
		i.putExtra("resId", resId);
		setResult(RESULT_OK, i);
		finish();
		overridePendingTransition(ActivityAnimRes.reverseEnterAnim,
				ActivityAnimRes.reverseExitAnim);
		return -1;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.content_date_editor);

		saveButton = findViewById(ViewIds.confirmButton);
		saveButton.setVisibility(View.VISIBLE);
		saveButton.setText(ItemIds.buttonSave);

		datePicker = findViewById(ViewIds.datePicker);
		datePicker.setVisibility(View.VISIBLE);
		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onConfirm();
			}
		});
		Bundle b = getIntent().getExtras();
		resId = b.getInt("resId");
		String titleString = getResources().getString(resId);

		titleView = findViewById(ViewIds.title);
		descriptionView = findViewById(ViewIds.txtDateHint);

		titleBar = findViewById(ViewIds.dateTitleBar);
		titleBar.setListener(this);
		titleBar.setSaveButtonTitle(ItemIds.buttonSave);

		titleView.setText(titleString);
		HartLinkApplication.getInstance().addListener(this);
		// Posting defers loading the picker until onCreate has returned, still on the main thread.
		new Handler().post(new Runnable() {

			@Override
			public void run() {
				initDatePicker(resId);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes without calling setResult, so the caller receives RESULT_CANCELED.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(ActivityAnimRes.reverseEnterAnim,
					ActivityAnimRes.reverseExitAnim);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
