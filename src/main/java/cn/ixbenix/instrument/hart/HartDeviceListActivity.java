/*
 * Shows stored HART device records in a paged list and exports them to CSV. LoadMoreTask fetches
 * each page through queryRecords off the UI thread and appends it to the adapter, which is trimmed
 * from the front to maxItems. isLoading and isLoadComplete gate new fetches, and loadedCount is
 * the offset of the next page. A fetch starts from onCreate, when the list comes to rest at its
 * bottom, or on a tap on the footer row. Tapping a record opens its parameter screen, and the
 * title bar save button checks storage permission before ExportCsvTask hands the file path to a
 * preview screen.
 */
package cn.ixbenix.instrument.hart;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixbenix.instrument.bluetooth.common.ui.EditTitleBar;
import cn.ixbenix.instrument.bluetoothcommon.CommonStrings;
import cn.ixbenix.instrument.hart.adapter.DeviceRecordAdapter;
import cn.ixbenix.instrument.hart.data.DeviceRecord;
import cn.ixbenix.instrument.hart.data.RecordDao;
import cn.ixbenix.instrument.hart.export.CsvExporter;
import cn.ixbenix.instrument.hart.ui.base.BaseActivity;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class HartDeviceListActivity extends BaseActivity
        implements EditTitleBar.Listener,
        AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

    private static String TAG = "HartDeviceListActivity";

    private ListView listView;

    private EditTitleBar titleBar;

    DeviceRecordAdapter adapter;

    /**
     * Set while a page fetch is running or about to start, and cleared only in
     * LoadMoreTask.onPostExecute.
     */
    AtomicBoolean isLoading = new AtomicBoolean(false);

    /**
     * Set once a fetch returns no rows; no page task is started after that.
     */
    AtomicBoolean isLoadComplete = new AtomicBoolean(false);

    int selectedIndex = -1;

    /**
     * True from the storage permission request in onSave until onRequestPermissionsResult receives
     * the answer.
     */
    protected boolean permissionPending = false;

    View footerView;
    View loadingView;

    TextView statusText;

    /**
     * Latest values from onScroll, read by checkLoadMore when the scroll state changes.
     */
    int firstVisibleItem = 0;
    int visibleItemCount = 0;
    int totalItemCount = 0;
    int scrollState = SCROLL_STATE_IDLE;

    /**
     * Number of records fetched so far, used as the next query offset. It only grows, even when
     * old rows are trimmed from the adapter, so paging continues after the last fetched row.
     * Example: after five pages of 10, loadedCount is 50, the adapter holds records 10 to 49, and
     * the next query starts at offset 50.
     */
    int loadedCount = 0;
    int pageSize = 10;
    // upper bound of rows kept in the adapter; oldest rows are dropped beyond it
    int maxItems = 4 * pageSize;


    /**
     * Starts a fetch only when the list is idle, something is visible and the last visible
     * position is the last list position, which is the footer because totalItemCount counts the
     * header and footer. Example: with 12 positions, first visible 4 and 8 visible, 4 + 8 = 12, so
     * a fetch starts. isLoading is set before isLoadComplete is checked, so after the end is
     * reached the flag stays set and neither this check nor a footer tap starts another task.
     */
    private void checkLoadMore() {

        Log.i(TAG, "isScrollCompleted currentVisibleItemCount: " + visibleItemCount + " currentFirstVisibleItem:" + firstVisibleItem);
        Log.i(TAG, "isScrollCompleted totalItemCount: " + totalItemCount);

        if (visibleItemCount > 0 && scrollState == SCROLL_STATE_IDLE && totalItemCount == (firstVisibleItem + visibleItemCount) && !isLoading.get()) {
            isLoading.set(true);
            if (!isLoadComplete.get()) {
                LoadMoreTask task = new LoadMoreTask(this);
                task.execute();
            }
        }
    }

    /**
     * Asks for confirmation first. The export runs at once only if write permission is already
     * held; otherwise permission is requested with code 103 and the export continues in
     * onRequestPermissionsResult.
     */
    @Override
    public void onSave() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(CommonStrings.promptTitle));
        builder.setMessage(getString(ItemIds.exportConfirmMessage));
        builder.setCancelable(true);
        builder.setNegativeButton(ItemIds.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

        builder.setPositiveButton(ItemIds.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                int permissionCheck = ContextCompat.checkSelfPermission(HartDeviceListActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

                if (permissionCheck != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    permissionPending = true;
                    ActivityCompat.requestPermissions(HartDeviceListActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            103);
                } else  {
                    ExportCsvTask exportCsvTask = new ExportCsvTask();
                    exportCsvTask.execute();
                }
            }
        });
        AlertDialog alertDialog = builder.create();

        alertDialog.show();
    }

    @Override
    public void onCancel() {
        finish();
        overridePendingTransition(ActivityAnimRes.reverseEnterAnim, ActivityAnimRes.reverseExitAnim);
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Any OK result also closes this list, since the request code is not checked. The only screen
     * started for a result here is the CSV preview, opened with code 11.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Activity.RESULT_OK == resultCode) {

            finish();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activityList);

        listView = findViewById(ViewIds.listView);


        titleBar = findViewById(ViewIds.titleBar);
        titleBar.setListener(this);
        titleBar.setSaveButtonTitle(ItemIds.exportButton);
        titleBar.setTitle(ItemIds.deviceListTitle);


        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);


        // Header and footer are added before setAdapter, which older Android versions require for
        // a ListView.
        View listHeaderView = LayoutInflater.from(this).inflate(LayoutIds.listHeader, null);
        listView.addHeaderView(listHeaderView);

        footerView = LayoutInflater.from(this).inflate(LayoutIds.listFooter, null);
        listView.addFooterView(footerView);


        // The adapter starts empty, and the first page comes from the LoadMoreTask started at the
        // end of onCreate.
        adapter  = new DeviceRecordAdapter(HartDeviceListActivity.this, 0,
                0, new ArrayList<DeviceRecord>());

        listView.setAdapter(adapter);

        loadingView = footerView.findViewById(ViewIds.loadingProgress);

        statusText = footerView.findViewById(ViewIds.footerText);

        // The footer shows its label with the progress view hidden until a task's onPreExecute
        // shows it.
        statusText.setText(ItemIds.loadMore);
        loadingView.setVisibility(View.GONE);

        LoadMoreTask task = new LoadMoreTask(this);
        task.execute();
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        // the last row is the "load more" footer, row 0 is the list header
        if (position == adapterView.getCount()-1) {
            // Uses the same gate as checkLoadMore but without the scroll conditions. Example: a
            // header, 10 rows and the footer give a count of 12, so position 11 is the footer.
            if (!isLoading.get()) {
                isLoading.set(true);
                if (!isLoadComplete.get()) {
                    LoadMoreTask task = new LoadMoreTask(this);
                    task.execute();
                }
            }
            return;
        }
        // Positions include the header row, so position p maps to adapter index p-1; position 0 is
        // ignored.
        if (position > 0) {
            DeviceRecord record = adapter.getItem(position-1);

            // Only the record id is passed, and the parameter screen loads the record itself.
            Intent intent = new Intent(this, HartDeviceParamActivity.class);
            intent.putExtra("recordId", record.getId());
            startActivity(intent);
            overridePendingTransition(ActivityAnimRes.enterAnim, ActivityAnimRes.exitAnim);

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen with the same reverse animation as the title bar cancel.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            finish();
            overridePendingTransition(ActivityAnimRes.reverseEnterAnim, ActivityAnimRes.reverseExitAnim);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the export request from onSave is handled here. The pending flag is cleared, and
        // the export starts only when the permission was granted.
        if(requestCode == 103) {
            permissionPending = false;
            if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
                new ExportCsvTask().execute();
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Only caches the positions, so a fetch is decided when the scroll state changes and never
        // starts while the list is still moving.
        this.firstVisibleItem = firstVisibleItem;
        this.visibleItemCount = visibleItemCount;
        this.totalItemCount = totalItemCount;
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        this.scrollState = scrollState;

        checkLoadMore();
    }


    /**
     * Runs on LoadMoreTask's background thread. The DAO call takes limit first and offset second.
     */
    public List<DeviceRecord> queryRecords(int offset, int limit) {

        return RecordDao.getInstance(this).queryRecords(limit, offset);
    }

    private class LoadMoreTask extends AsyncTask<Void, Void, List<DeviceRecord>> {
        private Activity context;

        /**
         * Marks a load as running before execute, which covers the start from onCreate where no
         * other code sets the flag.
         */
        private LoadMoreTask(Activity context) {
            this.context = context;
            isLoading.set(true);
        }

        @Override
        protected List<DeviceRecord> doInBackground(Void... args) {

            return queryRecords(loadedCount, pageSize);
        }

        @Override
        protected void onPostExecute(List<DeviceRecord> data) {
            isLoading.set(false);
            if (data.size() <= 0) {
                isLoadComplete.set(true);
            }
            statusText.setText(data.size()>0?ItemIds.loadMore:ItemIds.noMoreData);
            loadingView.setVisibility(View.GONE);
            Log.i(TAG, "LoadMoreItemsTask onPostExecute data list size is " + data.size());
            if (data.size() > 0) {
                Log.i(TAG, "data list size is " + data.size());

                loadedCount += data.size();

                adapter.addAll(data);
                Log.i(TAG, "whole list size is " + adapter.getCount());

                while (adapter.getCount() > maxItems) {
                    adapter.remove(adapter.getItem(0));
                }

                Log.i(TAG, "finally whole list size is " + adapter.getCount());
                adapter.notifyDataSetChanged();
            }

            super.onPostExecute(data);
        }

        @Override
        protected void onPreExecute() {
            statusText.setText(CommonStrings.loading);
            loadingView.setVisibility(View.VISIBLE);

            Log.i(TAG, "try to LoadMoreItemsTask ");
            super.onPreExecute();
        }
    }

    private class ExportCsvTask extends AsyncTask<Void, Void, String> {

        /**
         * Writes the export off the UI thread and returns the file path that is passed to the
         * preview screen.
         */
        @Override
        protected String doInBackground(Void... args) {
            return CsvExporter.export(HartDeviceListActivity.this);
        }

        @Override
        protected void onPostExecute(String path) {
            // Hides the progress shown in onPreExecute, then opens the preview with code 11; an OK
            // result from it closes this list in onActivityResult.
            hideProgress();

            Intent intent = new Intent(HartDeviceListActivity.this, PreviewActivity.class);
            intent.putExtra("path", path);
            startActivityForResult(intent, 11);
            overridePendingTransition(ActivityAnimRes.enterAnim, ActivityAnimRes.exitAnim);

            super.onPostExecute(path);
        }

        @Override
        protected void onPreExecute() {

            Log.i(TAG, "try to ExportToCSVTask ");

            showProgress();
            super.onPreExecute();
        }
    }
}
