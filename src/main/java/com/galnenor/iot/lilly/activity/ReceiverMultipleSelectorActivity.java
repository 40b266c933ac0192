/*
 * Lists several matching orders and returns the one the user taps to the caller as
 * "extra_select_value" with RESULT_OK. Back returns RESULT_CANCELED. The intent's
 * "extra_if_scan_mmc" flag chooses the layout: either the shared MMC mac in the header with
 * courier numbers in the rows, or the courier number in the header with macs in the rows. The
 * select-all button keeps its current state as a Boolean view tag, and updateSelection keeps that
 * tag, the button label and the adapter's selection in step.
 */
package com.galnenor.iot.lilly.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnenor.iot.lilly.R;
import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.lilly.permission.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ReceiverMultipleSelectorActivity extends BaseActivity implements View.OnClickListener{

    private final String TAG = "MultipleSelector";
    /**
     * Replaced in loadData by the intent flag, which defaults to false there.
     */
    private boolean isScanMmc = true;
    private TextView selectAllButton;
    private ArrayList<ModuleOrder> orders;
    private ListView listView;
    private TextView titleView;
    private TextView labelView;
    private TextView valueView;
    /**
     * Created lazily in OrderAdapter.setSelection when a single position is first added; it stays
     * null until then.
     */
    private List<ModuleOrder> selectedOrders;
    private OrderAdapter adapter;

    /**
     * Must run before loadData, which reads these views and the button's tag. The tag starts as
     * false, meaning nothing is selected.
     */
    private void initViews() {
        TextView leftView = findViewById(R.id.leftView);
        TextView rightView = findViewById(R.id.rightView);
        leftView.setText(R.string.back);
        rightView.setText(R.string.title_selector_tips);

        leftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        titleView = findViewById(R.id.titleText);
        labelView = findViewById(R.id.labelText);
        valueView = findViewById(R.id.valueText);
        listView = findViewById(R.id.orderList);
        selectAllButton = findViewById(R.id.rightButton);
        selectAllButton.setText(R.string.select_all);
        selectAllButton.setOnClickListener(this);
        selectAllButton.setTag(false);
    }

    /**
     * The header value comes from the first order, so the list must hold at least one order.
     */
    private void loadData() {
        Bundle data = getIntent().getExtras();
        isScanMmc = data.getBoolean("extra_if_scan_mmc",false);
        orders = data.getParcelableArrayList("extra_orders_data");
        adapter = new OrderAdapter(this);
        listView.setAdapter(adapter);
        if (isScanMmc) {
            titleView.setText(R.string.title_selector_by_mac);
            labelView.setText(R.string.mmc_mac_title);
            valueView.setText(StringUtils.groupWithSpaces(orders.get(0).getMac(),4));
            valueView.getPaint().setFakeBoldText(true);
            selectAllButton.setVisibility(View.VISIBLE);
            // The tag is still false at this point, so MMC mode starts with everything selected
            // and the button offering "select none". Position -1 adds no single order.
            updateSelection(!((boolean)selectAllButton.getTag()),-1);
        } else {
            titleView.setText(R.string.title_selector_by_order);
            labelView.setText(R.string.courier_title);
            valueView.setText(orders.get(0).getNumber());
            valueView.getPaint().setFakeBoldText(true);
            selectAllButton.setVisibility(View.GONE);//don't support multiple select for scanning multiple order by courier
            // Courier mode starts with nothing selected and the button hidden.
            updateSelection(false, -1);
        }
    }


    /**
     * The label shows the opposite action: select_none while everything is selected, select_all
     * otherwise.
     */
    private void updateSelection(boolean select, int pos) {
        adapter.setSelection(select, pos);
        selectAllButton.setTag(select);
        selectAllButton.setText(select?R.string.select_none:R.string.select_all);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.rightButton:
                // Flips the state stored in the button's tag.
                updateSelection(!(boolean)selectAllButton.getTag(), -1);
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receiver_selector);

        initViews();
        loadData();

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
    private class OrderAdapter extends BaseAdapter {

        private Context context;
        private boolean allSelected = false;

        public OrderAdapter(Context c) {
            context = c;
        }

        /**
         * Clearing empties the list when it exists. Selecting with a position appends that order,
         * and the same order can be appended twice. Selecting with -1 only sets the flag. The list
         * is always redrawn.
         */
        public void setSelection(boolean selectAll, int pos) {
            allSelected = selectAll;
            if (!selectAll && selectedOrders != null) {
                selectedOrders.clear();
            } else if (selectAll && pos != -1) {
                if (selectedOrders == null) {
                    selectedOrders = new ArrayList<>();
                }
                selectedOrders.add(orders.get(pos));
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A missing order list shows as an empty list.
            return orders == null? 0 : orders.size();
        }

        @Override
        public Object getItem(int position) {
            return orders.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are reused through a ViewHolder kept in the view's tag. The checkbox is hidden when
         * a row is first created. Each row shows the field that the header does not.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView=LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_receipt_list_item, null);
                holder = new ViewHolder();
                holder.titleText = convertView.findViewById(R.id.itemTitleText);
                holder.valueText = convertView.findViewById(R.id.itemValueText);
                holder.checkBox = convertView.findViewById(R.id.checkBox);
                holder.itemLayout = convertView.findViewById(R.id.itemLayout);
                holder.checkBox.setVisibility(View.GONE);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ModuleOrder order = orders.get(position);
            if (isScanMmc) {
                holder.titleText.setText(R.string.courier_title);
                holder.valueText.setText(order.getNumber());
                holder.valueText.getPaint().setFakeBoldText(true);
            } else {
                holder.titleText.setText(R.string.mmc_mac_title);
                holder.valueText.setText(StringUtils.groupWithSpaces(order.getMac(),4));
                holder.valueText.getPaint().setFakeBoldText(true);
            }


            // The click listener is set on every bind, so a recycled row returns the order at its
            // current position.
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.putExtra("extra_select_value",orders.get(position));
                        setResult(RESULT_OK, intent);
                        finish();
                }
            });

            return convertView;
        }

        private class ViewHolder {
            private TextView titleText;
            private TextView valueText;
            private RelativeLayout itemLayout;
            private CheckBox checkBox;
        }
    }
}
