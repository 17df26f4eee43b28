package cn.ixbenix.instrument.hart;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Toast;

import cn.ixbenix.instrument.bluetooth.common.ui.EditTitleBar;
import cn.ixbenix.instrument.hart.ui.base.BaseActivity;

/**
 * Base of the text and list editors: the reply to the command they sent closes the screen with
 * the row resId and its new text as "result", a failure is told in a toast, Back closes it.
 */
public abstract class ContentEditActivity extends BaseActivity implements
		CommandCallback, EditTitleBar.Listener {

	protected int resId;

	/**
	 * The text handed back as "result".
	 */
	protected abstract String result();

	protected void finishWithResult() {
		Intent i = new Intent();
		i.putExtra("resId", resId);
		i.putExtra("result", result());
		setResult(RESULT_OK, i);
		finish();
		overridePendingTransition(ActivityAnimRes.reverseEnterAnim,
				ActivityAnimRes.reverseExitAnim);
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
		hideProgress();
		finishWithResult();
		return -1;
	}

	@Override
	public int onFailure(int command) {
		if (!pending)
			return -1;
		pending = false;
		hideProgress();
		Toast.makeText(this, getString(ItemIds.errorCommand, command), Toast.LENGTH_LONG).show();
		return -1;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
