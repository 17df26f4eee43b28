/*
 * Runs the live-values page as a step machine: the host passes a step number to nextStep and gets
 * back the next step, or -1 to stop. Step 0 starts a refresh on the session, updates units and
 * draws the identity block. Steps 1 to 3 then redraw the primary value, the loop status and the
 * other variables, and loop back to 1. A missing tag sends the cycle to step 13, and a session
 * that is not ready sends it to step 401. nextPageFor reports a failed read and decides whether to
 * ask for it again. Every update reads getSession() at call time, so the page keeps no copy of the
 * values.
 */
package cn.ixbenix.instrument.hart;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.ixbenix.instrument.blue.hartlinkmaxonic.R;
import cn.ixbenix.instrument.hart.device.DeviceReading;
import cn.ixbenix.instrument.hart.device.HartFormatter;
import cn.ixbenix.instrument.hart.device.HartSession;
import cn.ixbenix.instrument.hart.ui.fragment.BaseFragment;

/**
 * Live values page: the primary variable, the other dynamic variables, the loop current and the
 * device's identity. Its cycle reads 0 once, then 1, 2, 3 over and over.
 */
public class FragmentPage1 extends BaseFragment {

    protected TextView pvLabel, pvValue, svLabel, svValue, tvLabel, tvValue, qvLabel, qvValue;
    protected View progressView;
    protected Drawable warningIcon;
    /**
     * While set, the cycle stops at the next step.
     */
    protected boolean resetPending = false;
    private TextView modelView, deviceIdView, tagView, revisionView, statusView, messageView;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each view is looked up once here. The update methods below assume onCreateView has
        // already run; before that their view fields are null.
        rootView = inflater.inflate(R.layout.fragment_page1, container, false);
        pvLabel = rootView.findViewById(R.id.pv_label);
        pvValue = rootView.findViewById(R.id.pv_value);
        svLabel = rootView.findViewById(R.id.sv_label);
        svValue = rootView.findViewById(R.id.sv_value);
        tvLabel = rootView.findViewById(R.id.tv_label);
        tvValue = rootView.findViewById(R.id.tv_value);
        qvLabel = rootView.findViewById(R.id.qv_label);
        qvValue = rootView.findViewById(R.id.qv_value);
        progressView = rootView.findViewById(R.id.progress);
        modelView = rootView.findViewById(R.id.model_text);
        deviceIdView = rootView.findViewById(R.id.devid_text);
        tagView = rootView.findViewById(R.id.tag_text);
        revisionView = rootView.findViewById(R.id.software_rev);
        statusView = rootView.findViewById(R.id.status_text);
        messageView = rootView.findViewById(R.id.message_text);
        setupFragment();
        mainActivity.registerPage("1", this);
        return rootView;
    }

    @Override
    public void navigateNext() {
        // The spinner is shown before the activity is asked for page 0. Step 3 of nextStep hides
        // it again once a full round has been drawn.
        beforeNavigate();
        showProgress(true);
        mainActivity.showPage(0);
    }

    protected void showProgress(boolean show) {
        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void clearStatus() {
        messageView.setText("");
    }

    protected void enableControls(boolean enabled) {
        // A disabled page is dimmed as a whole to half opacity. Only the PV value view also
        // changes its enabled flag.
        rootView.setAlpha(enabled ? 1f : 0.5f);
        pvValue.setEnabled(enabled);
    }

    protected void updateDeviceInfo() {
        DeviceReading r = getSession().getReading();
        // A null model or tag prints as empty text after its label, so the label shows even before
        // the instrument has answered.
        modelView.setText(getString(R.string.model) + ": " + (r.model == null ? "" : r.model));
        deviceIdView.setText(getString(R.string.deviceId) + ": " + r.deviceId);
        tagView.setText(getString(R.string.deviceTag) + ": " + (r.tag == null ? "" : r.tag));
        revisionView.setText(getString(R.string.software_rev) + ": " + r.softwareRev + "   "
                + getString(R.string.hardware_rev) + ": " + r.hardwareRev);
    }

    protected void updateFlowDisplay() {
        DeviceReading r = getSession().getReading();
        pvLabel.setText("PV: " + HartFormatter.unitName(r.pvUnit, r.unitSystem));
        // A negative PV unit code shows "---" in place of the number. Otherwise the value has
        // three decimals, so 12.5 prints as 12.500.
        pvValue.setText(r.pvUnit >= 0 ? String.format("%.3f", r.primaryValue) : "---");
    }

    /**
     * One row for each variable the instrument reports beyond the primary one.
     */
    protected void updateVariableRows() {
        DeviceReading r = getSession().getReading();
        TextView[][] rows = {{svLabel, svValue}, {tvLabel, tvValue}, {qvLabel, qvValue}};
        String[] names = {"SV", "TV", "QV"};
        int[] units = {r.svUnit, r.tvUnit, r.qvUnit};
        float[] values = {r.sv, r.tv, r.qv};
        for (int k = 0; k < 3; k++) {
            // variableCount includes PV, so row k shows only when k+1 is below it. With a count of
            // 3, SV (1<3) and TV (2<3) show and QV (3<3) is hidden. Hidden rows still get their
            // text.
            int visibility = k + 1 < r.variableCount ? View.VISIBLE : View.GONE;
            rows[k][0].setVisibility(visibility);
            rows[k][1].setVisibility(visibility);
            rows[k][0].setText(names[k] + ": " + HartFormatter.unitName(units[k], r.unitSystem));
            rows[k][1].setText(String.format("%.3f", values[k]));
        }
    }

    /**
     * The loop current; the page is enabled while the instrument is ready.
     */
    protected void updateStatus() {
        DeviceReading r = getSession().getReading();
        enableControls(getSession().isReady());
        statusView.setText(getString(R.string.loop_status, r.loopCurrent, r.percentRange));
    }

    @Override
    public int nextStep(int step) {
        clearStatus();
        HartSession session = getSession();
        int result = -1;
        // Step 2 goes to 13 when the reading has no tag yet; otherwise it goes to 3 if the session
        // is ready and to 401 if not. Step 13 redraws the identity and goes on to 1 or 401. Step
        // 401 dims the page and returns to 1 while a retry is allowed; otherwise it returns to 0,
        // which starts a new refresh. An unknown step leaves the result at -1.
        switch (step) {
            case 0:
                session.startRefresh();
                HartFormatter.updateUnits(getActivity(), session);
                updateDeviceInfo();
                result = 1;
                break;
            case 1:
                updateFlowDisplay();
                result = 2;
                break;
            case 2:
                updateStatus();
                if (session.getReading().tag == null) {
                    result = 13;
                } else {
                    result = session.isReady() ? 3 : 401;
                }
                break;
            case 3:
                updateFlowDisplay();
                updateVariableRows();
                showProgress(false);
                result = 1;
                break;
            case 13:
                updateDeviceInfo();
                result = session.isReady() ? 1 : 401;
                break;
            case 401:
                enableControls(false);
                result = session.canRetry() ? 1 : 0;
                break;
        }
        // The step's work is already done when this check overrides its result. A block, a pending
        // reset or a stopped activity therefore ends the cycle after the current step, not before
        // it.
        if (blocked || resetPending || mainActivity.isStopped())
            result = -1;
        return result;
    }

    /**
     * A failed read is shown and tried again while the session allows.
     */
    @Override
    public int nextPageFor(int page) {
        // The failed page number is shown even when no retry follows. Returning the same page asks
        // for it again; -1 ends the cycle.
        messageView.setText(getString(R.string.command_failed, page));
        if (blocked || mainActivity.isStopped() || !getSession().canRetry())
            return -1;
        return page;
    }
}
