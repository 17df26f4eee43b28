/*
 * Shows a text file read from the path in the "path" extra, with the path itself above it. The
 * title bar offers OK and cancel and calls back onSave or onCancel.
 */
package cn.ixbenix.instrument.hart;

import android.os.Bundle;
import android.widget.TextView;

import cn.ixbenix.instrument.blue.hartlinkmaxonic.R;
import cn.ixbenix.instrument.bluetooth.common.ui.EditTitleBar;
import cn.ixbenix.instrument.hart.ui.base.BaseActivity;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Shows the exported file whose path is the "path" extra; OK closes it with RESULT_OK.
 */
public class PreviewActivity extends BaseActivity implements EditTitleBar.Listener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        EditTitleBar titleBar = findViewById(ViewIds.titleBar);
        titleBar.setListener(this);
        titleBar.setTitle(R.string.preview_title);
        titleBar.setSaveButtonTitle(ItemIds.ok);
        String path = getIntent().getStringExtra("path");
        String text;
        try {
            // The whole file is read into memory and decoded as UTF-8, with the path and a blank
            // line above the text.
            text = path + "\n\n" + new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            text = getString(R.string.export_failed);
        }
        ((TextView) findViewById(R.id.preview_text)).setText(text);
    }

    @Override
    public void onSave() {
        // Only OK sets RESULT_OK. Cancel finishes without setting a result, which the caller
        // receives as RESULT_CANCELED.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onCancel() {
        finish();
    }
}
