/*
 * Lists the orders stored as logs and exports a tapped one to a CSV file, which is then offered by
 * email. Orders are read in a DelayedThreadPool Runnable and passed to the main thread through
 * RecordsHandler, which fills orders, builds the list and closes the progress dialog. A tap stores
 * selectedPosition and waits for the storage permission if needed. exportOrder then writes the
 * order's details and temperature readings on the executor and hands the file to sendEmail. The
 * load and every export show the same progressDialog, which is posted through handler before the
 * work starts.
 */
package com.galnenor.iot.lilly.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galnenor.iot.lilly.R;
import com.galnenor.iot.lilly.adapter.LogRecordsAdapter;
import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.lilly.data_module.ModuleTemperature;
import com.galnenor.iot.lilly.database.OrderDatabase;
import com.galnenor.iot.lilly.permission.CsvWriter;
import com.galnenor.iot.lilly.permission.DelayedThreadPool;
import com.galnenor.iot.lilly.widget.ConfirmDialog;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class LogActivity extends BaseActivity {

    private final String tag = "LogActivity";

    private DelayedThreadPool executor;

    /**
     * fileNameFormat puts minute precision into the export file name. dateFormat and timeFormat
     * split each reading's time into two CSV columns.
     */
    private SimpleDateFormat fileNameFormat, dateFormat, timeFormat;

    private ArrayList<ModuleOrder> orders;
    private RecyclerView recyclerView;
    private RecordsHandler handler;
    private ConfirmDialog progressDialog;
    /**
     * The row tapped before a permission request, read back when the result arrives.
     */
    private int selectedPosition;
    private OrderDatabase orderDatabase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);

        TextView backView = findViewById(R.id.tv_ysyz_backview);
        TextView titleView = findViewById(R.id.tv_ysyz_top_title_main);
        recyclerView = findViewById(R.id.rv_saved_logs_list);

        backView.setText(R.string.report);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        titleView.setText(R.string.saved_logs);

        handler = new RecordsHandler(this);
        fileNameFormat = new SimpleDateFormat("yyyyMMddHHmm");
        dateFormat = new SimpleDateFormat("yyyy/MM/dd");
        timeFormat = new SimpleDateFormat("HH:mm:ss");
        orderDatabase = OrderDatabase.getInstance(getApplicationContext());
        loadOrders();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    private void loadOrders() {
        // Posted before the worker starts, so showing the dialog is queued ahead of the result
        // message.
        handler.post(showProgressRunnable);
        new DelayedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                Message msg = handler.obtainMessage();
                try {
                    // what 1 carries the order list. -1 marks a failed read, after which orders
                    // stays unset and only the progress dialog is closed.
                    msg.what = 1;
                    msg.obj = orderDatabase.getLogOrders();
                } catch (Exception e) {
                    e.printStackTrace();
                    msg.what = -1;
                }
                handler.sendMessage(msg);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 is the one setupList passes to requestPermissionIfNeeded. A denial
        // exports nothing.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                exportOrder(selectedPosition);
            }
        }
    }

    /**
     * Static and holding only a WeakReference, so a queued message does not keep a closed activity
     * in memory.
     */
    private static class RecordsHandler extends Handler {
        private WeakReference<LogActivity> activityRef;
        public RecordsHandler(LogActivity activity) {
            activityRef = new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The list can arrive after the screen was closed.
            if (activityRef.get() == null || activityRef.get().isDestroyed()) {
                return;
            }
            if (msg.what == 1) {
                activityRef.get().orders = (ArrayList<ModuleOrder>) msg.obj;
                activityRef.get().setupList();
            }
            // Clears anything still queued on this handler before the dialog is closed.
            activityRef.get().handler.removeCallbacksAndMessages(null);
            activityRef.get().dismissProgress();
        }
    }

    private Runnable showProgressRunnable = new Runnable() {
        @Override
        public void run() {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // One dialog serves both the load and the exports, each time with the exporting_data
            // message.
            if (progressDialog == null) {
                progressDialog = new ConfirmDialog();
            }
            progressDialog.setMessage(getResources().getString(R.string.exporting_data));
            progressDialog.setShowProgress(true);

            // The isAdded check keeps a dialog already on screen from being added a second time,
            // which the fragment manager rejects.
            if (progressDialog != null && !progressDialog.isAdded()) {
                ft.add(progressDialog, "doing");
                // Added at once, so a dismiss posted after this runnable finds the dialog shown.
                ft.commitNow();
            }

        }
    };

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void exportOrder(final int position) {
        handler.post(showProgressRunnable);
        // Created on the first export and reused by later ones.
        if (executor == null) {
            executor = new DelayedThreadPool();
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ModuleOrder order = orders.get(position);
                String macAddress = order.getMac();
                String orderNumber = order.getNumber();
                // Readings are fetched for this order's MAC and number, between its start and end
                // times in milliseconds.
                ArrayList<ModuleTemperature> temperatures = orderDatabase.getTemperatures(macAddress,orderNumber, order.getStart_time().getTime(), order.getEnd_time().getTime());
                // The name given to CsvWriter joins the order number, MAC, start time and end time
                // with underscores.
                CsvWriter csvWriter = new CsvWriter(orderNumber + "_" + macAddress + "_" + fileNameFormat.format(order.getStart_time()) + "_" + fileNameFormat.format(order.getEnd_time()));
                File file = csvWriter.open();
                Resources resources = getResources();
                // The label row and the value row line up column by column: MAC, order, model
                // number, software version and battery level.
                String[] headerTitle = {
                        resources.getString(R.string.mac_address, ""),
                        resources.getString(R.string.order_title, ""),
                        resources.getString(R.string.product_no,""),
                        resources.getString(R.string.version_num,""),
                        resources.getString(R.string.battery_level)};
                String[] headerContent = {
                        order.getMac(), order.getNumber(), order.getModel_num(),order.getSoftware_ver(), order.getBattery_level() + ""};
                try {
                    csvWriter.writeRow(headerTitle);
                    csvWriter.writeRow(headerContent);
                    // An empty row separates the header from the readings. Each reading is written
                    // as one row of sequence number, date, time and temperature.
                    csvWriter.writeRow(new String[0]);
                    for (ModuleTemperature temperature : temperatures) {
                        csvWriter.writeRow(new String[]{temperature.getSeq_no() + "", dateFormat.format(temperature.getTime()), timeFormat.format(temperature.getTime()), temperature.getTemperature() + ""});
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // A file that was not written in full is not offered by email.
                    file = null;
                }

                csvWriter.close();
                // Posted after showProgressRunnable, so the dialog is dismissed on the main thread
                // once it is shown, even when the export ends first.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgress();
                    }
                });
                // Email is offered only when open() returned a file that exists and every row was
                // written.
                if (file != null && file.exists()) {
                    sendEmail(file);
                }
            }
        });
    }

    private void sendEmail(File file) {
        Intent email = new Intent();
        email.setAction(Intent.ACTION_SEND);
        String fileName = file.getName();
        // Drops the extension for the subject; for example "A1_B2.csv" gives "A1_B2".
        fileName = fileName.substring(0, fileName.lastIndexOf("."));
        email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.record_email_subject, fileName));
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
        // The authority must match the FileProvider declared for the app, or getUriForFile throws.
        Uri attachment =  FileProvider.getUriForFile(this,"com.galnenor.iot.lilly.fileProvider", file);
        Log.i(tag, "sendEmail: fileUri= " + attachment.toString());
        email.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        email.putExtra(Intent.EXTRA_STREAM, attachment);
        // message/rfc822 asks the chooser for apps that handle email messages.
        email.setType("message/rfc822");
        startActivity(Intent.createChooser(email, getString(R.string.send_record_by_email)));
    }


    private void setupList() {
        recyclerView.setLayoutManager(new LinearLayoutManager(LogActivity.this));
        recyclerView.addItemDecoration(new DividerItemDecoration(LogActivity.this, DividerItemDecoration.VERTICAL));
        LogRecordsAdapter adapter = new LogRecordsAdapter(LogActivity.this, orders);
        adapter.setOnItemClickListener(new LogRecordsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                selectedPosition = position;
                // When permission still has to be asked, the export waits for
                // onRequestPermissionsResult, which reads selectedPosition.
                if (requestPermissionIfNeeded(1, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    exportOrder(position);
                }
            }
        });
        recyclerView.setAdapter(adapter);
    }
}
