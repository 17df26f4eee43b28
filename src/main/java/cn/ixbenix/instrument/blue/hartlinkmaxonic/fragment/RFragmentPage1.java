/*
 * Customizes the first device page for the custom edition. When
 * HARTLinkApplication.isCustomEdition() is false, each override defers to FragmentPage1; otherwise
 * the page shows flow, the DP/P/T variables, cumulative flow, medium, sensor code and ranges, and
 * device error text. Every update method reads the shared DeviceReading from getSession() and
 * redraws one group of views. The custom views are bound only in onCreateView, so the custom
 * update methods depend on it having run first. nextStep maps each step to the next: a one-time
 * sensor/range step, then a loop through steps 1, 2, 3, 218, 219 and 227 back to 1.
 */
package cn.ixbenix.instrument.blue.hartlinkmaxonic.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.ixbenix.instrument.blue.hartlinkmaxonic.HARTLinkApplication;
import cn.ixbenix.instrument.blue.hartlinkmaxonic.R;
import cn.ixbenix.instrument.hart.FragmentPage1;
import cn.ixbenix.instrument.hart.device.DeviceReading;
import cn.ixbenix.instrument.hart.device.HartFormatter;
import cn.ixbenix.instrument.hart.device.HartSession;

import java.util.HashMap;

//可变行
public class RFragmentPage1 extends FragmentPage1 {
    private static final String logTag = RFragmentPage1.class.getSimpleName();

    /**
     * Bound in onCreateView only in the custom edition and stay null otherwise, so the methods
     * that write them must be reached only through custom-edition paths.
     */
    private TextView cumulativeFlowValue, mediumValue, ambientTemperatureValue, mediumLabel;
    private TextView modelView, deviceIdView,  tagView, softwareRevView,  errorStatusView,
            sensorTypeView, bsqTypeView;

    //气液类型
    private final int[] mediumNames= {R.string.gas,R.string.water,
            R.string.saturated_vapor, R.string.superheated_steam, R.string.other_medium};
    //设备错误信息
    private final HashMap<Short, Integer> errorMessages = new HashMap<Short, Integer>() {{
        // Each key is a single bit, and showErrorStatus looks up the whole status value exactly,
        // so a status such as 0x0003 with two bits set matches no key.
        put((short) 0x0000, R.string.error_0);
        put((short) 0x0001, R.string.error_1);
        put((short) 0x0002, R.string.error_2);
        put((short) 0x0004, R.string.error_4);
        put((short) 0x0008, R.string.error_8);
        put((short) 0x0010, R.string.error_16);
        put((short) 0x0020, R.string.error_32);
        put((short) 0x0040, R.string.error_64);

        put((short) 0x0080, R.string.error_128);
        put((short) 0x0100, R.string.error_256);
        put((short) 0x0200, R.string.error_512);
        put((short) 0x0400, R.string.error_1024);
        put((short) 0x0800, R.string.error_2048);
    }};
    //测量量
    private final int[] measureSourceNames = { R.string.flow, R.string.dp, R.string.p};
    //组态
    private boolean configured = false;

    /**
     * 读取变量,放到text view中
     */
    private void refreshMeasurements() {//在onCreateView中调用
        // Labels here are fixed to DP, P and T with Pa, kPa and ℃ suffixes; updateVariableRows
        // later relabels and hides rows by variable count. The cumulative flow and sensor range
        // calls at the end need the views that onCreateView binds just before calling this.
        DeviceReading r = getSession().getReading();
        svLabel.setText("DP");
        svValue.setText(String.format("%.1f", r.sv) + "Pa");
        tvLabel.setText("P");
        tvValue.setText(String.format("%.0f", r.tv) + "kPa");
        qvLabel.setText("T");
        qvValue.setText(String.format("%.0f",r.qv)+ "℃");
        updateCumulativeFlow();

        //介质
        mediumValue.setText(mediumNames[r.medium]);
        // medium indexes mediumNames directly, so it must be 0 to 4. Medium 0 shows "---" instead of
        // the parameter.
        mediumLabel.setText(r.medium == 0 ? "---" : String.valueOf(r.mediumParam));
        ambientTemperatureValue.setText(String.format("%.1f°C",r.ambientTemperature));
        updatePurlInfo();
    }

    //显示设备特有错误信息
    private void showErrorStatus() {
        DeviceReading r = getSession().getReading();
        // A zero status, or a value with no entry in errorMessages, leaves the previous text in
        // errorStatusView unchanged.
        final short status = r.errorStatus;
        if (status != 0) {
            if (errorMessages.containsKey(status)) {
                errorStatusView.setText(getString(errorMessages.get(status)));
            }
        }
    }

    @Override
    protected void updateDeviceInfo() {
        // Outside the custom edition the base class handles the page, and the fields this class
        // binds stay null.
        if (!HARTLinkApplication.isCustomEdition()) {
            super.updateDeviceInfo();
            return;
        }
        DeviceReading r = getSession().getReading();
        // With no model read, the three identity lines are cleared, but the revision line below is
        // still written.
        if (r.model == null) {
            modelView.setText("");
            deviceIdView.setText("");
            tagView.setText("");
        } else {
            String modelStr = r.model, hrtVersion = r.hartVersion;
            // The prefix check ignores case: a model beginning with mfrcode: is blanked when no
            // manufacturer was read, leaving only the label.
            if (modelStr.toLowerCase().startsWith("mfrcode:") && r.manufacturer == null) {
                modelStr  = "";
            }
            // Tested on r.model rather than modelStr, so a model ending in e3 shows the fixed
            // resource string even if modelStr was blanked above.
            if (r.model.endsWith("e3")) {// 设备型号以"e3"结尾
                modelView.setText(R.string.maxonic);
            } else {
                modelView.setText(String.format("%s:  %s %s",
                    getString(R.string.model),
                        r.model == null ? "" : modelStr, hrtVersion == null ? "" : ""));
            }
            deviceIdView.setText(String.format("%s: %s", getString(R.string.deviceId), r.deviceId));
            if (r.tag != null)
                tagView.setText(String.format("%s: %s", getString(R.string.deviceTag), r.tag));
            else
                tagView.setText("");
        }

        // %2d and %3d pad the revisions to two and three columns; software 5 and hardware 12 give
        // " 5" and " 12".
        String rev = String.format("%s: %2d   %s: %3d", getString(R.string.software_rev), r.softwareRev,
                getString(R.string.hardware_rev), r.hardwareRev);
        softwareRevView.setText(rev);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The custom rows come from the base layout: the fourth row is hidden, and the other-value
        // and second revision rows are shown.
        View r = super.onCreateView(inflater, container, savedInstanceState);
        if (!HARTLinkApplication.isCustomEdition()) return r;
        //是否显示第四行
        r.findViewById(R.id.Revision_1).setVisibility(View.GONE); //把第四行变为不可见！
        r.findViewById(R.id.other_value).setVisibility(View.VISIBLE); //把第五行变为 可见！
        r.findViewById(R.id.Revision_2).setVisibility(View.VISIBLE);
        cumulativeFlowValue = r.findViewById(R.id.cumulative_flow_value);
        mediumValue = r.findViewById(R.id.medium_value);
        ambientTemperatureValue = r.findViewById(R.id.ambient_temperature_value);
        mediumLabel = r.findViewById(R.id.medium);

        modelView = r.findViewById(R.id.Model1);
        deviceIdView = r.findViewById(R.id.Devid1);
        tagView = r.findViewById(R.id.tag_text1);
        softwareRevView = r.findViewById(R.id.software_rev1);
        errorStatusView = r.findViewById(R.id.error_status);
        sensorTypeView = r.findViewById(R.id.sensor_type);
        bsqTypeView = r.findViewById(R.id.bsq_type);

        // Must follow all the findViewById calls above, since it writes to the medium, cumulative
        // flow, sensor and range views.
        refreshMeasurements();
        return r;
    }

    /**
     * 显示主变量及其单位
     */
    @Override
    protected void updateFlowDisplay() {
        if (!HARTLinkApplication.isCustomEdition()) {// 非定制版本使用上层代码，而不使用本代码
            super.updateFlowDisplay();
        } else {
            String s = null;
            //更新主要流量值
            DeviceReading r = getSession().getReading();
            // Any negative pvUnit shows ---, but only -1 also gets the warning icon below.
            if(r.pvUnit >= 0) s=  String.format("%.1f", r.primaryValue);
            else s = "---";
            if (pvValue != null && s != null) {
                pvValue.setText(s);
                // The unit is trimmed by dropping everything from the last slash, replacing "Nor "
                // with N, and then appending /h; a name like Nor m3/min becomes Nm3/h.
                s = HartFormatter.unitName(r.pvUnit, r.unitSystem);
                if (s.lastIndexOf("/") != -1) { // 删除最后的/XX
                    s = s.substring(0, s.lastIndexOf("/"));
                }
                if (s.indexOf("Nor") != -1) {
                    s = s.replace("Nor ", "N");
                }  //  将 Nor 统一化为 N
                s += "/h";
                // The root sign appears only when measureSource is 1 and sqrtFlag is 1.
                // measureSource indexes measureSourceNames, so it must be 0 to 2.
                pvLabel.setText(((r.measureSource ==  1 && r.sqrtFlag == 1) ? "√" : "")
                        + getString(R.string.flow) + " " + s + " " + getString(R.string.dlsc) + ":"
                        + getString(measureSourceNames[r.measureSource]));
            }

            if (r.pvUnit == -1) {  // 无主变量单位时显示警告图标
                if (warningIcon == null) {
                    // The icon is created once and cached in warningIcon. setBounds is required
                    // because setCompoundDrawables draws only drawables whose bounds are already
                    // set.
                    warningIcon = mainActivity.getResources()
                            .getDrawable(R.drawable.exclamation_diamond_yellow);
                    warningIcon.setBounds(0, 0, warningIcon.getMinimumWidth(), warningIcon.getMinimumHeight());
                }
                if (mainActivity.debug) {
                    Log.i(logTag, "Set exclamation_diamond_yellow to zhubianliang");
                }
                pvValue.setCompoundDrawables(null, null, warningIcon, null);
            } else {   // 没问题就取消图标
                pvValue.setCompoundDrawablesRelative(null, null, null, null);
            }
        }
    }

    // 根据变量个数显示DP、P、T行
    @Override
    @SuppressLint("SetTextI18n")
    protected void updateVariableRows() {
        // variableCount 2 shows only the SV row, 3 shows SV and TV, and 4 shows all three; any
        // other count leaves visibility unchanged. Labels read DP, P and T for models ending in
        // e3, or else the slot name with its unit, so r.model must be non-null whenever the count
        // is 2 to 4.
        DeviceReading r = getSession().getReading();
        if(r.variableCount == 2) { //单参数
            svLabel.setVisibility(View.VISIBLE); // 显示DP
            svLabel.setText(r.model.endsWith("e3") ? "DP"
                    : "SV: " + HartFormatter.unitName(r.svUnit, r.unitSystem));
            svValue.setVisibility(View.VISIBLE);
            svValue.setText(String.format("%.1f", r.sv) + "Pa");
            tvLabel.setVisibility(View.GONE); // P不显示
            tvValue.setVisibility(View.GONE);
            qvLabel.setVisibility(View.GONE);
            qvValue.setVisibility(View.GONE);
        }
        if(r.variableCount== 3){ // 双参数
            svLabel.setVisibility(View.VISIBLE);
            svLabel.setText(r.model.endsWith("e3") ? "DP"
                    : "SV: " + HartFormatter.unitName(r.svUnit, r.unitSystem));
            svValue.setVisibility(View.VISIBLE);
            svValue.setText(String.format("%.1f", r.sv) + "Pa");
            tvLabel.setVisibility(View.VISIBLE);
            tvLabel.setText(r.model.endsWith("e3") ? "P"
                    : "TV: " + HartFormatter.unitName(r.tvUnit, r.unitSystem));
            tvValue.setVisibility(View.VISIBLE);
            tvValue.setText(String.format("%.0f", r.tv) + "kPa");
            qvLabel.setVisibility(View.GONE); // T不显示
            qvValue.setVisibility(View.GONE);
        }
        if(r.variableCount == 4) { //三参数
            svLabel.setVisibility(View.VISIBLE);
            svLabel.setText(r.model.endsWith("e3") ? "DP"
                    : "SV: " + HartFormatter.unitName(r.svUnit, r.unitSystem));
            svValue.setVisibility(View.VISIBLE);
            svValue.setText(String.format("%.1f", r.sv) + "Pa");
            tvLabel.setVisibility(View.VISIBLE);
            tvLabel.setText(r.model.endsWith("e3") ? "P"
                    : "TV: " + HartFormatter.unitName(r.tvUnit, r.unitSystem));
            tvValue.setVisibility(View.VISIBLE);
            tvValue.setText(String.format("%.0f", r.tv) + "kPa");
            qvLabel.setVisibility(View.VISIBLE);
            qvLabel.setText(r.model.endsWith("e3") ? "T"
                    : "QV: " + HartFormatter.unitName(r.qvUnit, r.unitSystem));
            qvValue.setVisibility(View.VISIBLE);
            qvValue.setText(String.format("%.0f",r.qv)+ "℃");
        }
    }


    @SuppressLint("SetTextI18n")
    protected void updateCumulativeFlow(){
        DeviceReading r =getSession().getReading();
        // Uses the same trim as the flow label but without appending /h, giving a volume unit for
        // the total; a PV unit such as Nor m3/h yields Nm3.
        String s = HartFormatter.unitName(r.pvUnit, r.unitSystem);

        if(s.lastIndexOf("/")!=-1){  // 删除最后的/XX
            s=s.substring(0,s.lastIndexOf("/"));
        }
        if(s.indexOf("Nor")!=-1){ s=s.replace("Nor ","N");}  //  将 Nor 统一化为 N
        cumulativeFlowValue.setText(getString(R.string.cumulative_flow)+":" + String.format("%.1f",r.totalFlow)+s);
    }

    protected void updateMediumInfo() {
        // Repeats the medium part of refreshMeasurements; step 219 calls it on every refresh
        // cycle.
        DeviceReading r = getSession().getReading();
        mediumValue.setText(mediumNames[r.medium]);
        mediumLabel.setText(r.medium == 0 ? "---" : String.valueOf(r.mediumParam));
        ambientTemperatureValue.setText(String.format("%.1f°C",r.ambientTemperature));
    }

    // 显示传感器型号与量程
    @SuppressLint("SetTextI18n")
    protected void updatePurlInfo(){
        DeviceReading r =getSession().getReading();
        // If transmitterType is neither 0 nor 1, s stays empty and sensorTypeView keeps its
        // previous text.
        String s = "";
        if( r.transmitterType == 0) {
            // For type 0, the pressure range is pUpperRange divided by 1000, shown in MPa. The
            // sensor code comes from dpUpperRange, and any value other than the four listed ones
            // gives the FB code.
            String s1 = getString(R.string.purl)+":0-"+r.pUpperRange/1000+"MPa";
            if (r.dpUpperRange == 1000) {
                sensorTypeView.setText("MMF-BB-MA-UD-NR");
            } else if (r.dpUpperRange == 6000) {
                sensorTypeView.setText("MMF-BD-MA-UD-NR");
            } else if (r.dpUpperRange == 40000) {
                sensorTypeView.setText("MMF-DN-MA-UD-NR");
            } else if (r.dpUpperRange == 250000) {
                sensorTypeView.setText("MMF-DL-MA-UD-NR");
            } else {
                sensorTypeView.setText("MMF-FB-MA-UD-NR");
            }
            s = s1;
        } else if (r.transmitterType == 1) {
            // For type 1, 1000 and 6000 give 10MPa, 40000 and 250000 give 16MPa, and any other
            // range gives the FB code with no pressure text at all.
            String s1 = getString(R.string.bp)+":";
            if (r.dpUpperRange == 1000) {
                sensorTypeView.setText("MMF-EBB-MA-UD-NR");
                s1 += "10MPa";
            } else if (r.dpUpperRange == 6000) {
                sensorTypeView.setText("MMF-EBD-MA-UD-NR");
                s1 += "10MPa";
            } else if (r.dpUpperRange == 40000) {
                sensorTypeView.setText("MMF-EDN-MA-UD-NR");
                s1 += "16MPa";
            } else if (r.dpUpperRange == 250000) {
                sensorTypeView.setText("MMF-EDL-MA-UD-NR");
                s1 += "16MPa";
            } else {
                sensorTypeView.setText("MMF-FB-MA-UD-NR");
                s1 = "";
            }
            s=s1;
        }
        String s0 = HartFormatter.unitName(r.pvUnit, r.unitSystem);
        if (s0.lastIndexOf("/") != -1) { // 删除最后的/XX
            s0 = s0.substring(0, s0.lastIndexOf("/"));
        }
        if (s0.indexOf("Nor") != -1) {
            s0 = s0.replace("Nor ", "N");
        }
        s0 += "/h";
        // Rebuilds pvLabel the same way updateFlowDisplay does, but without its pvValue check, so
        // pvLabel must already be bound. measureSource must be 0 to 2 to index measureSourceNames.
        pvLabel.setText(((r.measureSource ==  1 && r.sqrtFlag == 1) ? "√" : "")
                + getString(R.string.flow) + " " + s0 + " " + getString(R.string.dlsc) + ":"
                + getString(measureSourceNames[r.measureSource]));
        // The DP range is divided by 1000 for the kPa suffix, so 40000 reads as 0-40kPa, followed
        // by the pressure text chosen above.
        bsqTypeView.setText(getString(R.string.dpurl)+":0-"+r.dpUpperRange/1000+"kPa "+s);
    }


    /**
     * 依次执行界面刷新任务
     *
     * @param step 当前步骤
     * @return 下一步骤，-1表示停止
     */
    @Override
    public int nextStep(int step) {
        if (!HARTLinkApplication.isCustomEdition()) {// 非定制版本使用上层代码，而不使用本代码
            return super.nextStep(step);
        } else {
            // Each step clears the status first and passes through the same guards at the end. A
            // step with no case keeps result at -1, which stops the sequence.
            clearStatus();
            HartSession session = getSession();
            int result = -1;
            switch (step) {
                case 0:
                    session.startRefresh();
                    HartFormatter.updateUnits(getActivity(), session); // 进行单位更新
                    updateDeviceInfo(); //显示设备信息
                    // configured is false only until step 235 runs, so the first cycle after
                    // creation takes the sensor/range detour once; later cycles go straight to
                    // step 1.
                    if (!configured) {
                        result = 235;
                    }  else {
                        result = 1;
                    }
                    break;
                case 1: // 显示主变量
                    updateFlowDisplay();//更新主变量
                    result = 2;
                    break;
                // A missing tag diverts to step 13 to reread device info, and a session that isn't
                // ready diverts to step 401.
                case 3:
                    updateFlowDisplay();//更新主变量
                    updateStatus();
                    updateVariableRows();
                    if (session.getReading().tag != null) {
                        result = session.isReady() ? 218 : 401;
                    } else {
                        result = 13;
                    }
                    break;
                case 2:
                    updateStatus();
                    if (session.getReading().tag != null) {
                        result = session.isReady() ? 3 : 401;
                    } else {
                        result = 13;
                    }
                    break;
                case 227:
                    showErrorStatus(); // 显示设备错误信息
                    result = 1;
                    break;
                case 235:
                    configured = true;
                    updatePurlInfo();
                    result = 1;
                    break;
                case 13:
                    updateDeviceInfo();
                    result = session.isReady() ? 1 : 401;
                    break;
                case 401:
                    // Controls are disabled. While canRetry holds, the sequence resumes at step 1;
                    // otherwise it returns to step 0, which starts a fresh refresh.
                    enableControls(false);
                    result = session.canRetry() ? 1 : 0;
                    break;
                case 218: // 显示累计流量
                    updateCumulativeFlow();
                    result = 219;
                    break;
                case 219: // 显示介质
                    updateMediumInfo();
                    result = 227;
                    break;
                // resetPending is cleared here, before the final guard, so -2 is returned unless
                // the fragment is blocked or the activity is stopped.
                case 403:
                    clearStatus();
                    Toast.makeText(mainActivity, getString(R.string.reset_box_success), Toast.LENGTH_SHORT).show();
                    result = -2;
                    resetPending = false;
                    break;
            }
            if (progressView.getVisibility() == View.VISIBLE)
                showProgress(true);
            // Any of these conditions overrides the chosen step with -1, including the 401 retry
            // path and the -2 reset result.
            if (blocked || resetPending || mainActivity.isStopped())
                result = -1;
            return result;
        }
    }
}
