/*
 * Hosts four page fragments in one container and switches between them by hiding and showing, so
 * each page keeps its state while it is off screen. A tab click is mapped to an index through
 * TABS. showTab tells the old page it is hidden, swaps the visible fragment and tells the new page
 * it is shown; onResume repeats that notice for the page on screen. An options-menu item whose
 * title matches one of COMMAND_TITLES starts ContentCommandActivity with that resource id.
 */
package cn.ixbenix.instrument.hart;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import cn.ixbenix.instrument.blue.hartlinkmaxonic.R;
import cn.ixbenix.instrument.blue.hartlinkmaxonic.fragment.RFragmentPage1;
import cn.ixbenix.instrument.blue.hartlinkmaxonic.fragment.RFragmentPage2;
import cn.ixbenix.instrument.blue.hartlinkmaxonic.fragment.RFragmentPage4;
import cn.ixbenix.instrument.hart.ui.fragment.BaseFragment;

/**
 * The main menu: four pages under four tabs, one on screen at a time, and the device commands in
 * the options menu.
 */
public class MainMenuActivity extends BaseMainMenuActivity implements View.OnClickListener {

    /**
     * The command titles that ContentCommandActivity handles, in the order of the options menu.
     */
    static final int[] COMMAND_TITLES = {ItemIds.cmd41_performDeviceSelfTest,
            ItemIds.cmd40_primaryVariableLoopCurrent, ItemIds.cmd40_primaryVariableLoopCurrent_Low,
            ItemIds.cmd40_primaryVariableLoopCurrent_High, ItemIds.cmd40_loopCurrentFixed4mA,
            ItemIds.cmd40_loopCurrentFixed20mA, ItemIds.cmd43_performSelectedSelfTest,
            ItemIds.cmd42_performMasterReset_1, ItemIds.DevicePollingAddress,
            ItemIds.DevicePollingAddressExtended, ItemIds.cmd6_pollingAddress};

    /**
     * The view TABS[i] shows tabPages[i], so both arrays must keep the same length and order.
     */
    private static final int[] TABS = {R.id.tab_values, R.id.tab_params, R.id.tab_settings, R.id.tab_info};
    private final BaseFragment[] tabPages = new BaseFragment[4];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);
        tabPages[0] = new RFragmentPage1();
        tabPages[1] = new RFragmentPage2();
        tabPages[2] = new FragmentPage4();
        tabPages[3] = new RFragmentPage4();
        FragmentTransaction t = getFragmentManager().beginTransaction();
        // All pages are added in one transaction, and every page but the first is hidden in it, so
        // only page 0 is visible after the commit.
        for (int i = 0; i < tabPages.length; i++) {
            t.add(R.id.page_container, tabPages[i]);
            if (i > 0) {
                t.hide(tabPages[i]);
            }
            findViewById(TABS[i]).setOnClickListener(this);
        }
        t.commit();
        // currentPage must be set here, before onResume calls onPageShown on it.
        currentPage = tabPages[0];
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shown again (also after an editor returned): the page on screen reads its values anew.
        currentPage.onPageShown();
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < TABS.length; i++) {
            if (v.getId() == TABS[i]) {
                showTab(i);
            }
        }
    }

    public void showTab(int index) {
        BaseFragment page = tabPages[index];
        // Clicking the tab already on screen does nothing, so the same page never receives
        // onPageHidden and onPageShown back to back.
        if (page == currentPage) {
            return;
        }
        currentPage.onPageHidden();
        // commitNow applies the swap at once, so the new page is already visible when currentPage
        // changes and onPageShown runs.
        getFragmentManager().beginTransaction().hide(currentPage).show(page).commitNow();
        currentPage = page;
        page.onPageShown();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuRes.secondMenu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        for (int title : COMMAND_TITLES) {
            // Menu items are matched by title text against each command's string, not by item id,
            // and the first match wins. Its string resource id goes to the editor under "resId",
            // with request code 13.
            if (getString(title).contentEquals(item.getTitle())) {
                Intent intent = new Intent(this, ContentCommandActivity.class);
                intent.putExtra("resId", title);
                startActivityForResult(intent, 13);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
