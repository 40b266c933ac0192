/*
 * Shows the outcome of sending an order: a success or failure banner, the order's details and a
 * list under them. All data comes from the launching Intent: isSucceed, unit_type, type and a
 * parcelable baseOrder. Type 0 shows temperature and goods fields with a list of ModuleOrder
 * items. Any other type shows order-number and contact fields with a list of container ID strings,
 * and hides the other block. onCreate must look up the views for the chosen type before
 * bindOrderDetails runs, because that method writes only to the fields of its own branch.
 */
package com.galnenor.iot.lilly.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galnenor.iot.lilly.R;
import com.galnenor.iot.lilly.adapter.ContainerListAdapter;
import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.lilly.permission.StringUtils;
import com.galnenor.iot.lilly.widget.CustomListView4ScrollView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class SenderResultActivity extends BaseActivity implements View.OnClickListener {

    private final String TAG = "SenderResultActivity";

    private ImageView statusImage;
    private ScrollView scrollView;
    private TextView statusTitleText;
    private TextView statusMessageText;
    private TextView timeText;
    /**
     * Looked up only when type is 0, so they stay null for other types.
     */
    private TextView macText, connTempText, goodTypeText, tempRangeText;
    /**
     * Looked up only when type is not 0.
     */
    private TextView numberText, clientIdText, addressText, contactIdText, contactNumberText;
    private CustomListView4ScrollView itemsList;
    private Button doneButton;

    /**
     * On success it hides the done button and stamps the current local time as yyyy-MM-dd
     * HH:mm:ss. On failure it keeps the done button and hides the time row instead.
     */
    private void updateStatusView(boolean status) {
        if (status) {
            doneButton.setVisibility(View.GONE);
            statusImage.setImageResource(R.mipmap.ic_success);
            statusTitleText.setText(R.string.transfer_success);
            statusMessageText.setText(R.string.order_info_is_transferred);
            SimpleDateFormat dtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String time = dtFormat.format(System.currentTimeMillis());
            timeText.setText(time);
        } else {
            statusImage.setImageResource(R.mipmap.ic_fail);
            statusTitleText.setText(R.string.transfer_failure);
            statusMessageText.setText(R.string.transfer_failure_message);
            timeText.setVisibility(View.GONE);
        }
    }

    /**
     * Lists container IDs from the containerIds extra using adapter mode 1. If the extra is
     * absent, no adapter is set and the list stays empty.
     */
    private void showContainerList() {
        ArrayList<String> containerIds = getIntent().getStringArrayListExtra("containerIds");
        if (containerIds != null) {
            ContainerListAdapter listAdapter = new ContainerListAdapter(null, containerIds, 1);
            itemsList.setAdapter(listAdapter);
        }
    }

    /**
     * The type branch here must match the one in onCreate, since each branch writes only to views
     * looked up there. For type 0 the range starts as one-decimal values under the Celsius string,
     * and unitType 1 swaps in Fahrenheit formatting and the Fahrenheit string. The two values,
     * joined as low~high, become the single format argument of the chosen string.
     */
    private void bindOrderDetails(int type, int unitType, ModuleOrder baseOrder) {
        if (type == 0) {
            macText.setText(baseOrder.getMac());
            goodTypeText.setText(baseOrder.getGood_type());
            int stringId = R.string.temp_range_celsius;
            String lowTemp = StringUtils.formatOneDecimal(baseOrder.getLow_temp());
            String highTemp = StringUtils.formatOneDecimal(baseOrder.getHigh_temp());
            if (unitType == 1) {
                stringId = R.string.temp_range_fahrenheit;
                lowTemp = StringUtils.formatFahrenheit(baseOrder.getLow_temp());
                highTemp = StringUtils.formatFahrenheit(baseOrder.getHigh_temp());
            }
            tempRangeText.setText(getResources().getString(stringId, lowTemp + "~" + highTemp));
            // The connection temperature formatter is given unitType itself, so it follows the
            // same unit choice as the range.
            connTempText.setText(StringUtils.formatTemperature(this, unitType, baseOrder.getConn_temp()));
        } else {
            numberText.setText(baseOrder.getNumber());
            clientIdText.setText(baseOrder.getClient_id());
            addressText.setText(baseOrder.getCompany_address());
            contactIdText.setText(baseOrder.getContact_id());
            contactNumberText.setText(baseOrder.getContact_number());
        }
    }

    /**
     * Lists ModuleOrder items using adapter mode 0. Unlike showContainerList, it sets the adapter
     * even when the orderItems extra is missing.
     */
    private void showOrderItems() {
        ArrayList<ModuleOrder> orderItems = getIntent().getParcelableArrayListExtra("orderItems");
        ContainerListAdapter listAdapter = new ContainerListAdapter(orderItems, null, 0);
        itemsList.setAdapter(listAdapter);
    }

    @Override
    public void onClick(View view) {
        // Back, close and done all just finish this screen.
        switch (view.getId()) {
            case R.id.btn_close:
            case R.id.btn_done:
            case R.id.btn_left:
                finish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the extras are absent, the screen falls back to failure, unit 0 and type 0.
        boolean isSucceed = getIntent().getBooleanExtra("isSucceed", false);
        int unitType = getIntent().getIntExtra("unit_type", 0);
        int type = getIntent().getIntExtra("type", 0);
        // The caller must supply baseOrder, because both branches below read from it without a
        // null check.
        ModuleOrder baseOrder = getIntent().getParcelableExtra("baseOrder");

        setContentView(R.layout.activity_sender_result);

        TextView leftButton = findViewById(R.id.btn_left);
        TextView titleText = findViewById(R.id.txt_title);
        statusImage = findViewById(R.id.iv_status);
        scrollView = findViewById(R.id.scroll_view);
        statusTitleText = findViewById(R.id.txt_status_title);
        statusMessageText = findViewById(R.id.txt_status_message);
        timeText = findViewById(R.id.txt_time);
        itemsList = findViewById(R.id.lv_containers);

        // Type 0 hides the order-number and container blocks, binds the info views, and hides the
        // tray row when traynumber is empty.
        if (type == 0) {
            findViewById(R.id.layout_numbers).setVisibility(View.GONE);
            macText = findViewById(R.id.txt_mac);
            connTempText = findViewById(R.id.txt_conn_temp);
            goodTypeText = findViewById(R.id.txt_good);
            tempRangeText = findViewById(R.id.txt_temp_range);
            TextView trayText = findViewById(R.id.txt_tray);
            LinearLayout trayLayout = findViewById(R.id.layout_tray);
            if (TextUtils.isEmpty(baseOrder.getTraynumber())) {
                trayLayout.setVisibility(View.GONE);
            } else {
                trayText.setText(baseOrder.getTraynumber());
            }
            findViewById(R.id.layout_containers).setVisibility(View.GONE);
            showOrderItems();

        } else {
            // Other types hide the info block and bind the order-number and contact views.
            findViewById(R.id.layout_info).setVisibility(View.GONE);

            numberText = findViewById(R.id.txt_order_number);
            clientIdText = findViewById(R.id.txt_client_id);
            addressText = findViewById(R.id.txt_company_address);
            contactIdText = findViewById(R.id.txt_contact);
            contactNumberText = findViewById(R.id.txt_contact_number);

            showContainerList();
        }

        Button closeButton = findViewById(R.id.btn_close);
        doneButton = findViewById(R.id.btn_done);

        leftButton.setText(R.string.back);
        titleText.setText(R.string.send_result);

        leftButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);

        // Both calls depend on the view fields assigned above. updateStatusView also needs
        // doneButton, so it has to run after that lookup.
        updateStatusView(isSucceed);
        bindOrderDetails(type, unitType, baseOrder);

        // keep the page scrolled to the top after every layout pass
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Posting delays fullScroll until the current layout pass finishes, so the
                        // scroll is measured against the final content height.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.fullScroll(View.FOCUS_UP);
                            }
                        });
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
