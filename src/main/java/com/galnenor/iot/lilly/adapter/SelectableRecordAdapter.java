/*
 * Lists orders as rows with MAC, number and a labeled start time, and offers a selection mode that
 * tracks chosen orders by object rather than by position. setSelectionMode can turn the mode on
 * with one row preselected, and selectAll fills or empties the selection in one step. Each
 * check-box tap toggles that row's order and then posts message 2 with the row's position to the
 * Handler given at construction. Every change to the selection redraws the rows so check states
 * stay current.
 */
package com.galnenor.iot.lilly.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galnenor.iot.lilly.R;
import com.galnenor.iot.lilly.data_module.ModuleOrder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class SelectableRecordAdapter extends BaseAdapter {
    private final String tag = "ReceiveRecordAdapter";

    private LayoutInflater inflater;
    private Context context;
    /**
     * Starts empty so getCount works before setOrders; getCount also treats a null list as zero
     * rows.
     */
    private ArrayList<ModuleOrder> orders = new ArrayList<>();
    /**
     * Holds order objects, not positions, and stays null until the first selection, so getSelected
     * may return null.
     */
    private ArrayList<ModuleOrder> selected;
    private SimpleDateFormat dateFormat;
    private boolean selectionMode = false;
    private Handler handler;

    public SelectableRecordAdapter(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;

        dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        dateFormat.setTimeZone(Calendar.getInstance().getTimeZone());
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public ArrayList<ModuleOrder> getSelected() {
        return selected;
    }

    public ArrayList<ModuleOrder> getOrders() {
        return orders;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Only swaps the reference; rows change on the next notifyDataSetChanged, and selected orders
     * are left as they were.
     */
    public void setOrders(ArrayList<ModuleOrder> orders) {
        this.orders = orders;
    }

    /**
     * Selecting all replaces the current selection with every order. Deselecting before any
     * selection has nothing to clear.
     */
    public void selectAll(boolean select){
        if (select){
            if (selected == null){
                selected = new ArrayList<>();
            }
            selected.clear();
            // Copies each order reference in list order, so three orders give a selection of those
            // same three objects.
            for (ModuleOrder order : orders){
                selected.add(order);
            }
        }else if (selected != null){
            selected.clear();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return orders != null ? this.orders.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.view_order_id_item, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.checkBox = convertView.findViewById(R.id.checkBox_order);
            viewHolder.startTimeView = convertView.findViewById(R.id.time_start);
            viewHolder.numberView = convertView.findViewById(R.id.number);
            viewHolder.macView = convertView.findViewById(R.id.mac);
            viewHolder.checkBox.setVisibility(View.GONE);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final ModuleOrder order = orders.get(position);
        viewHolder.macView.setText(order.getMac());
        viewHolder.numberView.setText(order.getNumber() );
        // Prefixes the receive-time label and " : " to the formatted start time.
        viewHolder.startTimeView.setText(context.getResources().getString(R.string.receive_time) + " : " + dateFormat.format(order.getStart_time()));

        if (selectionMode) {
            viewHolder.checkBox.setVisibility(View.VISIBLE);
            // Membership uses the order's equals, so a row is checked when an equal order is in
            // the selection, wherever it sits in the list.
            if (selected != null && selected.contains(order)) {
                viewHolder.checkBox.setChecked(true);
            } else {
                viewHolder.checkBox.setChecked(false);
            }
            viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toggle runs before the message, so the owner reads the updated selection
                    // when it handles it.
                    toggleSelection(position);

                    // notify the owner that the selection changed
                    Message message = handler.obtainMessage();
                    // What 2 is the code the owner handles, and arg1 carries the tapped row's
                    // position.
                    message.what = 2;
                    message.arg1 = position;
                    handler.sendMessage(message);
                }
            });
        }else{
            viewHolder.checkBox.setVisibility(View.GONE);
        }
        return convertView;
    }


    /**
     * Position -1 enters the mode with nothing chosen; any other position also adds the order at
     * that row, e.g. setSelectionMode(true, 3) adds orders.get(3).
     */
    public void setSelectionMode(boolean selectionMode, int position) {
        this.selectionMode = selectionMode;
        if (!selectionMode) {
            if (selected != null) {
                selected.clear();
            }
        }else if(selectionMode && position != -1){
            if (selected == null){
                selected = new ArrayList<>();
            }
            selected.add(orders.get(position));
        }
        notifyDataSetChanged();
    }

    public void toggleSelection(int checkPosition){
        // The row's order is looked up first, so the selection follows the object even if
        // positions later shift.
        ModuleOrder order = orders.get(checkPosition);
        if (selected == null) {
            selected = new ArrayList<>();
        }
        if (selected.contains(order)) {
            selected.remove(order);
        } else {
            selected.add(order);
        }
        notifyDataSetChanged();
    }

    private class ViewHolder {
        private TextView startTimeView;
        private TextView numberView;
        private TextView macView;
        private CheckBox checkBox;
    }
}
