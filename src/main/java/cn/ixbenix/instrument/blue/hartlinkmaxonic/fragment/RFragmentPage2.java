/*
 * Supplies the custom edition's parameter list and screen order; outside the custom edition,
 * getItems and nextStep both defer to HartParamsFragment. In the custom edition, nextStep
 * refreshes the items and the session formatting on every call. It then walks through screens 219,
 * 221, 223, 225 and 15, optionally 34, then 227 and 240, and stops with -1.
 */
package cn.ixbenix.instrument.blue.hartlinkmaxonic.fragment;

import cn.ixbenix.instrument.blue.hartlinkmaxonic.HARTLinkApplication;
import cn.ixbenix.instrument.blue.hartlinkmaxonic.R;
import cn.ixbenix.instrument.hart.HartParamsFragment;
import cn.ixbenix.instrument.hart.device.DeviceReading;
import cn.ixbenix.instrument.hart.device.HartFormatter;
import cn.ixbenix.instrument.hart.device.HartSession;
import cn.ixbenix.instrument.hart.widget.ListItem2;

import java.util.Arrays;
import java.util.List;

public class RFragmentPage2 extends HartParamsFragment {

    /**
     * The array order is the order of the displayed list; the two switchItem entries are created
     * with ListItem2.switchItem instead of ListItem2.item.
     */
    private final ListItem2[] customItems = {
                ListItem2.item(R.drawable.medium, R.string.medium),
                ListItem2.item(R.drawable.pvurl, R.string.pvurl),
                ListItem2.item(R.drawable.meter_factor, R.string.meter_factor),
                ListItem2.item(R.drawable.expansion_factor, R.string.expansion_factor),
                ListItem2.item(R.drawable.linear_gain, R.string.linear_gain),
                ListItem2.item(R.drawable.damp, R.string.damp),
                ListItem2.item(R.drawable.alarm, R.string.alarm_type),
                ListItem2.switchItem(R.drawable.fixed_pressure_mode, R.string.fixed_pressure_mode),
                ListItem2.switchItem(R.drawable.fixed_temperature_mode, R.string.fixed_temperature_mode),
                ListItem2.item(R.drawable.cut, R.string.small_excision)
    };

    @Override
    public List<ListItem2> getItems() {
        if (!HARTLinkApplication.isCustomEdition()) return super.getItems();
        // Arrays.asList returns a fixed-size list backed by customItems, so callers can't add or
        // remove entries.
        return Arrays.asList(customItems);
    }

    @Override
    public int nextStep(int currentScreen) {
        if (!HARTLinkApplication.isCustomEdition()) return super.nextStep(currentScreen);

        // These calls run before the blocked check, so items and session data are refreshed even
        // when the result is -1.
        updateItems();
        clearStatus();
        retryCount = 0;
        HartSession session = getSession();
        HartFormatter.applyReading(session);
        HartFormatter.applyRequest(session);
        int nextScreen = -1;
        if (blocked) return nextScreen;
        switch (currentScreen) {
            case 15:
                DeviceReading r = session.getReading();
                // A cutoff above 999 is treated as out of range: 3.0 is written into the write
                // data, and screen 34 runs before 227. Otherwise 34 is skipped.
                if (r.cutoff > 999F) { // 超出范围时恢复为3.0
                    DeviceReading w = session.getWriteData();
                    w.cutoff = 3.0F;
                    nextScreen = 34;
                } else {
                    nextScreen = 227;
                }
            break;
            case 34:
                nextScreen = 227;
                break;
            case 225:
                nextScreen = 15;
                break;
            case 223:
                nextScreen = 225;
                break;
            case 221:
                nextScreen = 223;
                break;
            case 219://介质类型
                nextScreen = 221;
                break;
            case 240:
                nextScreen = -1;
                break;
            case 227:
                nextScreen = 240;
                break;
            // Any screen not listed here starts the sequence at 219.
            default:
                nextScreen = 219;
                break;
            }
        return nextScreen;
    }
}
