/*
 * Runs one device-command screen chosen by the resId extra. It shows a title and description, and
 * the save button starts that item's action through startEditing. Depending on the id, the action
 * is a confirm dialog followed by a command sent through the main menu, a sub-screen whose result
 * comes back in onActivityResult, or a scan of polling addresses. Dialog buttons and activity
 * results post messages to handler, which opens sub-screens, sends commands, finishes or
 * re-enables saving. Replies arrive in onStatus and onFailure, which act only while pending is
 * set; command 40 replies advance the loop step kept in the session's write data.
 */
package cn.ixbenix.instrument.hart;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.ixbenix.instrument.bluetooth.common.ui.EditTitleBar;
import cn.ixbenix.instrument.bluetoothcommon.CommonStrings;
import cn.ixbenix.instrument.hart.device.DeviceReading;
import cn.ixbenix.instrument.hart.device.DialogUtils;
import cn.ixbenix.instrument.hart.device.HartFormatter;
import cn.ixbenix.instrument.hart.device.HartSession;
import cn.ixbenix.instrument.hart.ui.base.BaseActivity;

import java.util.HashMap;

public class ContentCommandActivity extends BaseActivity implements
		CommandCallback, EditTitleBar.Listener,
		View.OnClickListener {

	/**
	 * Message codes for handler. msgEditText opens the text editor with request code 11, while
	 * msgListEdit and msgListContrl both use request code 12, so their results are parsed the same
	 * way in onActivityResult.
	 */
	private final static int msgEditText = 0;// 编辑文本
	private final static int msgListEdit = 1;// 编辑列表
	private final static int msgSendCommand = 2;
	private final static int msgFinish = 4;
	private final static int msgEnableSave = 5;
	private final static int msgListContrl = 6;

	private static String TAG = "ContentCommandActivity";

	private TextView titleView;
	private TextView descriptionView;
	private Button saveButton = null;
	private Button cancelButton = null;

	private EditTitleBar titleBar;

	private int resId;
	/**
	 * Set by updateDescription to the item title plus the value-set suffix, and shown as a toast
	 * when onStatus gets a reply that none of its other branches handle.
	 */
	private String statusText = "";
	private String detailText = "";
	/**
	 * Set only by onBack when it has to release a fixed loop current. It makes the final command
	 * 40 result dialog finish the screen instead of re-enabling save.
	 */
	private boolean exitRequested = false;

	/**
	 * Address being probed. onFailure advances it, and it appears in the progress and
	 * found-address messages.
	 */
	int pollAddress = 0;
	/**
	 * Last address of the current scan, inclusive: onFailure stops the scan once pollAddress
	 * passes it.
	 */
	private int maxPollCount = 0;
	private int startAddress = 0;

	/**
	 * Created with the activity on the UI thread, so dialog callbacks and onActivityResult route
	 * their actions through it in order. For msgSendCommand, obj must be a map holding an Integer
	 * under commandId, because unboxing a missing entry fails.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int index = msg.what;
			Object content = msg.obj;
			if (index == msgEditText) {
				Intent i = new Intent(ContentCommandActivity.this,
						ContentTextEditActivity.class);
				i.putExtra("resId", resId);
				i.putExtra("inputType", InputType.TYPE_CLASS_TEXT);
				startActivityForResult(i, 11);
			} else if (index == msgListEdit) {
				Intent i = new Intent(ContentCommandActivity.this,
						ContentListEditActivity.class);
				i.putExtra("resId", resId);
				i.putExtra("inputType", InputType.TYPE_CLASS_TEXT);
				startActivityForResult(i, 12);
			} else if (index == msgListContrl) {
				Intent i = new Intent(ContentCommandActivity.this,
						ContentListContrlActivity.class);
				i.putExtra("resId", resId);
				i.putExtra("inputType", InputType.TYPE_CLASS_TEXT);
				startActivityForResult(i, 12);
			} else if (index == msgFinish) {
				finishWithResult();
			} else if (index == msgSendCommand) {
				HashMap<?, ?> map = (HashMap<?, ?>) content;
				int command = (Integer) map.get("commandId");
				showProgress();
				// Set before sending so that the reply is accepted, since onStatus and onFailure
				// ignore everything while pending is false.
				pending = true;
				HartLinkApplication.getInstance().getMainMenu()
						.sendCommand(command);
			} else if (index == msgEnableSave) {
				saveButton.setEnabled(true);
			}
		}
	};

	/**
	 * Builds statusText and fills the description view for the item. For the low and high loop
	 * current items, the text is formatted with the session's current primary value and its unit
	 * name. The self-test item and any unlisted id leave the description as laid out.
	 */
	private void updateDescription(int resId) {
		statusText = getString(resId) + " "
				+ getString(CommonStrings.descriptionValueSet);
		detailText = "";
		HartSession session = HartLinkApplication.getInstance()
				.getHartDevice();
		if (resId == ItemIds.cmd41_performDeviceSelfTest) {
			;
		} else if (resId == ItemIds.cmd40_primaryVariableLoopCurrent) {
			detailText = getString(ItemIds.valueLoopCurrentDetailFixedLow);
			descriptionView.setText(getString(ItemIds.valueLoopCurrentDetailFixedLow));
		} else if (resId == ItemIds.cmd40_primaryVariableLoopCurrent_Low) {
			detailText = getString(
					ItemIds.valueLoopCurrentDetailFixed,
					session.getReading().primaryValue,
					HartFormatter.unitName(session.getReading().unitCode,
							session.getReading().unitGroup));
			descriptionView.setText(detailText);
		} else if (resId == ItemIds.cmd40_primaryVariableLoopCurrent_High) {
			detailText = getString(ItemIds.valueLoopCurrentDetailFixedHigh,
					session.getReading().primaryValue, HartFormatter.unitName(session.getReading().unitCode,
							session.getReading().unitGroup));
			descriptionView.setText(detailText);
		} else if (resId == ItemIds.cmd40_loopCurrentFixed4mA) {
			detailText = getString(ItemIds.valueLoopCurrentFixed4mADetail);
			descriptionView.setText(detailText);
		} else if (resId == ItemIds.cmd40_loopCurrentFixed20mA) {
			detailText = getString(ItemIds.valueLoopCurrentFixed20mADetail);
			descriptionView.setText(detailText);
		} else if (resId == ItemIds.cmd43_performSelectedSelfTest) {
			detailText = getString(ItemIds.valueFastKeysSelftestDetail);
			descriptionView.setText(detailText + "\n"
					+ getString(ItemIds.valueFastKeysSelftestDetail1));
		} else if (resId == ItemIds.cmd42_performMasterReset_1) {
			detailText = getString(ItemIds.valueMasterResetDetail_1);
			descriptionView.setText(detailText);
		} else if (resId == ItemIds.DevicePollingAddress) {
			detailText = getString(ItemIds.valuePollingAddressDeatil);
			descriptionView.setText(detailText);
		} else if (resId == ItemIds.DevicePollingAddressExtended) {
			detailText = getString(ItemIds.valuePollingAddressExtendedDetail);
			descriptionView.setText(detailText);
		} else if (resId == ItemIds.cmd6_pollingAddress) {
			detailText = getString(ItemIds.valuePollingAddressCmd6Detail);
			descriptionView.setText(detailText);
		}
	}

	/**
	 * Maps the self-test item to command 41 and the three loop current items to 40. Every other id
	 * gives -1; startEditing sets its own command number for the items it handles itself.
	 */
	private int commandIdFor(int resId) {
		int command = -1;
		if (resId == ItemIds.cmd41_performDeviceSelfTest) {
			command = 41;
		} else if (resId == ItemIds.cmd40_primaryVariableLoopCurrent
				|| resId == ItemIds.cmd40_loopCurrentFixed20mA
				|| resId == ItemIds.cmd40_loopCurrentFixed4mA) {
			command = 40;
		}
		return command;
	}

	/**
	 * Returns resId to the caller with RESULT_OK. It runs when the final loop current dialog is
	 * confirmed after a back request.
	 */
	private void finishWithResult() {
		Intent i = new Intent();
		i.putExtra("resId", resId);
		setResult(RESULT_OK, i);
		finish();
		overridePendingTransition(ActivityAnimRes.reverseEnterAnim,
				ActivityAnimRes.reverseExitAnim);
	}

	/**
	 * Unlike showCancelableDialog, this dialog has only a YES button and cannot be dismissed, so
	 * the flow always goes on with what. commandId is used only when what is msgSendCommand.
	 */
	private void showConfirmDialog(String text, final int what,
			final int commandId) {
		// 不可取消的对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(CommonStrings.dialogTitle)
				.setMessage(text).setCancelable(false)
				.setPositiveButton(CommonStrings.buttonYES, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (what == msgSendCommand) {
							HashMap<String, Integer> map = new HashMap<String, Integer>();
							map.put("commandId", commandId);
							Message msg = new Message();
							msg.what = what;
							msg.obj = map;
							handler.sendMessage(msg);
						} else {
							handler.sendEmptyMessage(what);
						}
					}
				});
		builder.show();
	}

	/**
	 * NO or dismissing the dialog re-enables saving, because startEditing disabled it before showing
	 * this dialog.
	 */
	private void showCancelableDialog(String text, final int what,
			final int commandId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(CommonStrings.dialogTitle)
				.setMessage(text)
				.setCancelable(true)
				.setNegativeButton(CommonStrings.buttonNO,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								saveButton.setEnabled(true);
							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						saveButton.setEnabled(true);
					}
				})
				.setPositiveButton(CommonStrings.buttonYES,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (what == msgSendCommand) {
									HashMap<String, Integer> map = new HashMap<String, Integer>();
									map.put("commandId", commandId);
									Message msg = new Message();
									msg.what = what;
									msg.obj = map;
									handler.sendMessage(msg);
								} else {
									handler.sendEmptyMessage(what);
								}
							}
						});
		builder.show();
	}

	/**
	 * The save button is disabled first. It is enabled again by NO in the cancelable dialog or by
	 * dismissing it, by msgEnableSave, by the fallback branch of onStatus, or by onFailure.
	 */
	public void startEditing() {
		String text = "";
		int commandId = 0;
		int what = -1;
		saveButton.setEnabled(false);
		commandId = commandIdFor(resId);
		// Plain loop current item: YES opens ContentListContrlActivity to choose 4 mA, 20 mA or a
		// custom value, and the choice comes back as request 12.
		if (resId == ItemIds.cmd40_primaryVariableLoopCurrent) {
			text = getString(ItemIds.valueLoopCurrentSelfTestDetail);
			what = msgListContrl;
			commandId = -1;
		} else if (resId == ItemIds.cmd40_primaryVariableLoopCurrent_Low) {
			text = getString(ItemIds.valueLoopCurrentConfirm);
			what = msgSendCommand;
			commandId = 37;
		} else if (resId == ItemIds.cmd40_primaryVariableLoopCurrent_High) {
			text = getString(ItemIds.valueLoopCurrentConfirm);
			what = msgSendCommand;
			commandId = 36;
		} else if (resId == ItemIds.cmd40_loopCurrentFixed4mA
				|| resId == ItemIds.cmd40_loopCurrentFixed20mA) {
			// Fixed 4 mA or 20 mA: the first command 40 goes out with step START and current 0.
			// Its reply moves the step to FIXED and stores 4 or 20. The next reply moves the step
			// to RELEASE and asks for confirmation, and the text editor result then sends the
			// releasing command 40.
			HartSession session = HartLinkApplication.getInstance()
					.getHartDevice();
			session.getWriteData().loopCurrent = 0.0f;
			session.getWriteData().loopStep = DeviceReading.LOOP_STEP_START;
			showCancelableDialog(getString(ItemIds.valueLoopCurrentSelfTestDetail),
					msgSendCommand, 40);
			return;
		} else if (resId == ItemIds.cmd43_performSelectedSelfTest) {
			text = getString(ItemIds.valueFastKeysSelftestConfirm);
			what = msgSendCommand;
			commandId = 43;
		} else if (resId == ItemIds.cmd42_performMasterReset_1) {
			text = getString(ItemIds.valueMasterResetConfirm);
			what = msgSendCommand;
			commandId = 42;
		} else if (resId == ItemIds.DevicePollingAddress) {
			// scan polling addresses 0..15
			startAddress = 0;
			maxPollCount = 15;
			pollAddress = 0;
			startPolling();
			return;
		} else if (resId == ItemIds.DevicePollingAddressExtended) {
			// scan polling addresses 16..31
			startAddress = 16;
			maxPollCount = 31;
			pollAddress = 16;
			startPolling();
			return;
		} else if (resId == ItemIds.cmd6_pollingAddress) {
			// scan polling addresses 2..15
			startAddress = 2;
			maxPollCount = 15;
			pollAddress = 2;
			startPolling();
			return;
		} else {
			// Any other id, the device self-test included, sends its command at once without a
			// dialog.
			showProgress();
			pending = true;
			HartLinkApplication.getInstance().getMainMenu()
					.sendCommand(commandId);
			return;
		}

		// Only reached by the branches above that set text, what and commandId.
		showCancelableDialog(text, what, commandId);
	}

	@Override
	public void onConfirm() {

	}

	@Override
	public boolean isBusy() {
		return pending;
	}

	@Override
	public void onBack() {
		HartSession session = HartLinkApplication.getInstance()
				.getHartDevice();
		// Once a loop current has been fixed, closing first sends command 40 with step RELEASE and
		// current 0. The reply reaches the RELEASE branch of onStatus, whose dialog finishes the
		// screen because exitRequested is set.
		if (session.getWriteData().loopStep > DeviceReading.LOOP_STEP_START) {
			// leave the fixed current mode before closing
			session.getWriteData().loopStep = DeviceReading.LOOP_STEP_RELEASE;
			session.getWriteData().loopCurrent = 0.0f;
			exitRequested = true;
			HashMap<String, Integer> map = new HashMap<String, Integer>();
			map.put("commandId", 40);
			Message msg = new Message();
			msg.what = msgSendCommand;
			msg.obj = map;
			handler.sendMessage(msg);
		} else {
			finish();
			overridePendingTransition(ActivityAnimRes.reverseEnterAnim,
					ActivityAnimRes.reverseExitAnim);
		}

	}

	@Override
	public boolean canExit() {
		return true;
	}

	@Override
	public void finish() {
		// Clearing pending and removing the listener here covers every way the screen closes, so
		// replies that arrive later are not acted on by this screen.
		pending = false;
		HartLinkApplication.getInstance().removeListener(this);
		super.finish();
	}

	/**
	 * Failures are ignored unless a command is pending. On a polling screen, a failed command 0
	 * means no device at pollAddress, so the next address is tried. After maxPollCount the scan
	 * stops: the extended scan tries 16 to 31, 16 attempts in all. A failure that ends the command
	 * or the scan enables the save button again, so that it can be retried.
	 */
	@Override
	public int onFailure(int commandNumber) {
		if (!pending)
			return -1;
		pending = false;
		if (commandNumber == 0) {
			if ((resId == ItemIds.DevicePollingAddress)
					|| (resId == ItemIds.DevicePollingAddressExtended)
					|| (resId == ItemIds.cmd6_pollingAddress)) {
				// Example: on the cmd6 screen the scan starts at 2 and maxPollCount is 15, so
				// fourteen addresses are tried before the not-found message appears.
				if (++pollAddress > maxPollCount) {
					hideProgress();
					saveButton.setEnabled(true);
					DialogUtils.showMessage(CommonStrings.dialogTitle,
							ItemIds.failedToDetectDevices, this);
				} else {
					hideProgress();
					Log.i(TAG, "Start polling address:" + pollAddress);
					startPolling();
				}
				return -1;
			}
		}
		// Any other failed command ends the attempt with a toast that names the command number.
		hideProgress();
		saveButton.setEnabled(true);
		Toast.makeText(this, getString(ItemIds.errorCommand, commandNumber),
				Toast.LENGTH_LONG).show();
		return -1;
	}

	@Override
	public int onStatus(int status) {
		if (!pending)
			return -1;
		pending = false;
		int result = -1;
		if (status == 40) {
			HartSession session = HartLinkApplication.getInstance()
					.getHartDevice();
			// The value shown is the requested current from write data whenever it differs from
			// the device reading.
			float value = session.getReading().loopCurrent;
			if (value != session.getWriteData().loopCurrent)
				value = session.getWriteData().loopCurrent;
			String text;
			// START is the first reply to command 40. For the fixed 4 mA and 20 mA items, the
			// target current is stored and 40 is returned instead of -1, with pending kept true so
			// the following reply is also handled.
			if (session.getWriteData().loopStep == DeviceReading.LOOP_STEP_START) {
				session.getWriteData().loopStep = DeviceReading.LOOP_STEP_FIXED;
				hideProgress();
				if (resId == ItemIds.cmd40_loopCurrentFixed4mA) {
					session.getWriteData().loopCurrent = 4.0f;
					pending = true;
					return 40;
				} else if (resId == ItemIds.cmd40_loopCurrentFixed20mA) {
					session.getWriteData().loopCurrent = 20.0f;
					pending = true;
					return 40;
				} else if (resId == ItemIds.cmd40_primaryVariableLoopCurrent) {
					// The chosen current was just applied, so the next command is prepared to
					// release it. Example: a list choice of 20 gives value 20.0, shown as 20.000,
					// and YES sends 40 with current 0.
					session.getWriteData().loopStep = DeviceReading.LOOP_STEP_RELEASE;
					session.getWriteData().loopCurrent = 0.0f;
					text = getString(ItemIds.valueLoopCurrentSetConfirm,
							String.format("%.3f", value));
					showConfirmDialog(text, msgSendCommand, 40);
					return -1;
				} else {
					text = getString(ItemIds.valueLoopCurrentSetConfirm,
							String.format("%.3f", value));
					result = msgEditText;
				}
			} else if (session.getWriteData().loopStep == DeviceReading.LOOP_STEP_FIXED) {
				// FIXED is the reply to the command that set 4 or 20 mA. Confirming opens the text
				// editor, and its result sends the releasing command from onActivityResult.
				session.getWriteData().loopStep = DeviceReading.LOOP_STEP_RELEASE;
				hideProgress();
				if (resId == ItemIds.cmd40_primaryVariableLoopCurrent) {
					session.getWriteData().loopCurrent = 0.0f;
					text = getString(ItemIds.valueLoopCurrentSetConfirm,
							String.format("%.3f", value));
					showConfirmDialog(text, msgSendCommand, 40);
					return -1;
				} else if (resId == ItemIds.cmd40_loopCurrentFixed4mA
						|| resId == ItemIds.cmd40_loopCurrentFixed20mA) {
					text = getString(ItemIds.valueLoopCurrentSetConfirm,
							String.format("%.3f", value));
					result = msgEditText;
				} else {
					return -1;
				}
			} else if (session.getWriteData().loopStep == DeviceReading.LOOP_STEP_RELEASE) {
				// RELEASE means the fixed current has been released. The result dialog either
				// finishes the screen after a back request or re-enables save.
				session.getWriteData().loopStep = DeviceReading.LOOP_STEP_DONE;
				hideProgress();
				if (exitRequested) {
					text = getString(ItemIds.valueLoopCurrentSetResult)
							+ getString(resId)
							+ getString(CommonStrings.descriptionValueSet)
							+ getString(ItemIds.valueResultSuccess);
					result = msgFinish;
				} else {
					text = getString(ItemIds.valueLoopCurrentSetResult)
							+ getString(resId)
							+ getString(CommonStrings.descriptionValueSet)
							+ getString(ItemIds.valueResultSuccess);
					result = msgEnableSave;
				}
			} else {
				hideProgress();
				if (exitRequested) {
					text = getString(ItemIds.valueLoopCurrentSetResult)
							+ getString(resId)
							+ getString(CommonStrings.descriptionValueSet)
							+ getString(ItemIds.valueResultSuccess);
					result = msgFinish;
				} else {
					text = getString(ItemIds.valueLoopCurrentSetResult)
							+ getString(resId)
							+ getString(CommonStrings.descriptionValueSet)
							+ getString(ItemIds.valueResultSuccess);
					result = msgEnableSave;
				}
			}
			// what is msgEditText, msgFinish or msgEnableSave here, so the commandId of -1 is not
			// used.
			showConfirmDialog(text, result, -1);
		} else if (status == 0
				&& (resId == ItemIds.DevicePollingAddress
						|| resId == ItemIds.DevicePollingAddressExtended || resId == ItemIds.cmd6_pollingAddress)) {
			// Status 0 on a polling screen means a device answered at pollAddress. The session's
			// device data is reset and saved, and YES closes the screen with RESULT_OK and no
			// extras.
			hideProgress();
			HartSession session = HartLinkApplication.getInstance()
					.getHartDevice();
			session.resetDeviceData();
			HartFormatter.saveDevice(this, session);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(CommonStrings.dialogTitle));
			builder.setMessage(getString(ItemIds.addressFoundStatus, pollAddress));
			builder.setPositiveButton(CommonStrings.buttonYES,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							setResult(RESULT_OK);
							finish();
							overridePendingTransition(
									ActivityAnimRes.reverseEnterAnim,
									ActivityAnimRes.reverseExitAnim);
						}
					});
			builder.create().show();
		} else {
			// For any other reply, the toast reports statusText and save becomes available again.
			hideProgress();
			Toast.makeText(this, statusText, Toast.LENGTH_SHORT).show();
			saveButton.setEnabled(true);
		}
		return -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		int command = 40;
		HartSession session = HartLinkApplication.getInstance()
				.getHartDevice();
		// Request 11 comes from the text editor opened by msgEditText.
		if (resultCode == RESULT_OK && requestCode == 11) {
			// For the fixed 4 mA and 20 mA items the editor only serves as a confirmation. Its
			// text is not read, and command 40 is sent with current 0 while the step is RELEASE.
			if (resId == ItemIds.cmd40_loopCurrentFixed20mA
					|| resId == ItemIds.cmd40_loopCurrentFixed4mA) {
				session.getWriteData().loopCurrent = 0.0f;
				HashMap<String, Integer> map = new HashMap<String, Integer>();
				map.put("commandId", command);
				Message msg = new Message();
				msg.what = msgSendCommand;
				msg.obj = map;
				handler.sendMessage(msg);
				return;
			}
			Bundle b = data.getExtras();
			String content = b.getString("result");
			// Other items show the returned text in a confirmation whose YES sends command 40 with
			// current 0.
			if (content != null) {
				session.getWriteData().loopCurrent = 0.0f;
				showConfirmDialog(getString(ItemIds.valueLoopCurrentSetConfirm,
						content), msgSendCommand, command);
			}
		} else if (resultCode == RESULT_OK && requestCode == 12) {
			// Request 12 comes from the list screens, and their result must parse as a float.
			Bundle b = data.getExtras();
			String content = b.getString("result");
			float value = 0.0f;
			// A null or non-numeric result throws, shows the format warning and leaves value at 0,
			// so nothing is sent.
			try {
				value = Float.valueOf(content);
			} catch (Throwable e) {
				// 警告
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle(CommonStrings.dialogTitle)
						.setMessage(ItemIds.valueLoopCurrentFormatError)
						.setCancelable(false)
						.setPositiveButton(CommonStrings.buttonYES,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								});
				builder.show();
			}
			// Only a positive current starts a new sequence. For example, "4" sends command 40
			// with current 4.0 and step START, while "0" or a negative value is dropped without a
			// message.
			if (value > 0.0f) {
				session.getWriteData().loopCurrent = value;
				session.getWriteData().loopStep = DeviceReading.LOOP_STEP_START;
				HashMap<String, Integer> map = new HashMap<String, Integer>();
				map.put("commandId", command);
				Message msg = new Message();
				msg.what = msgSendCommand;
				msg.obj = map;
				handler.sendMessage(msg);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == ViewIds.saveButton) {
			startEditing();
		} else if (v.getId() == ViewIds.cancelButton) {
			onBack();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.content_command);
		Bundle b = getIntent().getExtras();
		// resId must name a string resource, since it also serves as the title text and as part of
		// later messages.
		resId = b.getInt("resId");
		String titleString = getResources().getString(resId);

		titleView = findViewById(ViewIds.title);
		descriptionView = findViewById(ViewIds.descriptionText);

		saveButton = findViewById(ViewIds.saveButton);
		cancelButton = findViewById(ViewIds.cancelButton);
		saveButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		titleBar = findViewById(ViewIds.titleBar);
		titleBar.setListener(this);
		titleBar.hideSaveButton();

		titleView.setText(titleString);
		updateDescription(resId);
		HartLinkApplication.getInstance().addListener(this);
		
		// The cmd6 item starts its scan of addresses 2 to 15 as soon as the screen opens, without
		// waiting for the save button.
		if(resId == ItemIds.cmd6_pollingAddress){
			startEditing();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key goes through onBack, so a fixed loop current is released before
		// closing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Starts one probe at pollAddress. pending is set before polling is switched on so the reply
	 * is accepted. The outcome comes back as status 0 in onStatus or as a command 0 failure in
	 * onFailure.
	 */
	public void startPolling() {
		showProgressMessage(getString(ItemIds.addressPollingStatus, pollAddress));
		HartSession session = HartLinkApplication.getInstance()
				.getHartDevice();
		pending = true;
		session.setPollingAddress(pollAddress);
		HartLinkApplication.getInstance().getMainMenu().setPolling(true);
	}

}
