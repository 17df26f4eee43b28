package cn.ixbenix.instrument.bluetooth.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixbenix.instrument.blue.hartlinkmaxonic.R;

/**
 * Title bar of the editor screens: a back button, a title and a save button, reported to a
 * {@link Listener}.
 */
public class EditTitleBar extends LinearLayout implements View.OnClickListener {

    /**
     * Save reaches onSave, back reaches onCancel; by default these are onConfirm and onBack.
     */
    public interface Listener {
        default void onSave() {
            onConfirm();
        }

        default void onCancel() {
            onBack();
        }

        default void onConfirm() {
        }

        default void onBack() {
        }

        /**
         * While busy, save is ignored.
         */
        default boolean isBusy() {
            return false;
        }

        /**
         * Whether back may leave the screen.
         */
        default boolean canExit() {
            return true;
        }
    }

    private Listener listener;
    private final Button backButton;
    private final Button saveButton;
    private final TextView titleView;

    public EditTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.edit_title_bar, this);
        backButton = findViewById(R.id.title_back);
        saveButton = findViewById(R.id.title_save);
        titleView = findViewById(R.id.title_text);
        backButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setSaveButtonTitle(int resId) {
        saveButton.setText(resId);
    }

    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    public void hideSaveButton() {
        saveButton.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (listener == null) {
            return;
        }
        if (v == saveButton && !listener.isBusy()) {
            listener.onSave();
        } else if (v == backButton && listener.canExit()) {
            listener.onCancel();
        }
    }
}
