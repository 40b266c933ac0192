/*
 * Shows receive records as list rows with MAC, number, connection temperature, goods type with its
 * temperature range, start and end times, and a status tinted green, red or gray from the order's
 * operate value, commit state and abnormal flag. The type fixed at construction selects the range
 * format, Fahrenheit when it is 1, and is also handed to the connection-temperature formatter. The
 * end-time view doubles as a button: an order whose commit state is neither 1 nor 2 shows an add
 * label that starts CommitService. In selection mode, check-box taps go to toggleSelection, which
 * records row positions and redraws; leaving the mode clears them.
 */
package com.galnenor.iot.lilly.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnenor.iot.lilly.R;
import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.lilly.permission.StringUtils;
import com.galnenor.iot.lilly.service.CommitService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class ReceiveRecordAdapter extends BaseAdapter {
    private final String tag = "ReceiveRecordAdapter";

    private LayoutInflater inflater;
    private Context context;
    private Resources resources;
    private ArrayList<ModuleOrder> orders;
    /**
     * Stays null until the first toggleSelection creates it, so getSelectedPositions can return
     * null; entries are row positions as boxed integers.
     */
    private ArrayList<Integer> selectedPositions;
    private SimpleDateFormat dateFormat;
    private boolean selectionMode = false;
    /**
     * Passed to StringUtils.formatTemperature and compared with 1 to pick the Fahrenheit range
     * text.
     */
    private int type;

    public ReceiveRecordAdapter(Context context, int type, ArrayList<ModuleOrder> orders) {
        this.context = context;
        this.type = type;
        this.orders = orders;

        this.resources = context.getResources();
        dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        // The formatter takes the time zone of a Calendar built for the device's defaults.
        dateFormat.setTimeZone(Calendar.getInstance().getTimeZone());
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Both branches set text, color and background together, so a recycled row never keeps the
     * other state's tint.
     */
    private void updateStatus(RelativeLayout layout, TextView statusView, boolean is_abnormal) {
        if(is_abnormal) {
            statusView.setText(R.string.module_temp_abnormal);
            statusView.setTextColor(context.getResources().getColor(R.color.red_dark));
            layout.setBackgroundResource(R.drawable.round_corners_red);
        }else{
            statusView.setText(R.string.module_temp_normal);
            statusView.setTextColor(context.getResources().getColor(R.color.green_dark));
            layout.setBackgroundResource(R.drawable.round_corners_green);
        }
    }

    public ArrayList<Integer> getSelectedPositions() {
        return selectedPositions;
    }

    public ArrayList<ModuleOrder> getOrders() {
        return orders;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Swaps the list and redraws; selected positions are kept as they are and now index into the
     * new list.
     */
    public void setOrders(ArrayList<ModuleOrder> orders) {
        this.orders = orders;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.orders.size();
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
            convertView = inflater.inflate(R.layout.view_container_item, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.checkBox = convertView.findViewById(R.id.checkBox);
            viewHolder.layout = convertView.findViewById(R.id.item_layout);
            viewHolder.statusView = convertView.findViewById(R.id.receiving_status);
            viewHolder.typeView = convertView.findViewById(R.id.type);
            viewHolder.startTimeView = convertView.findViewById(R.id.time_start);
            viewHolder.endTimeView = convertView.findViewById(R.id.time_end);
            viewHolder.numberView = convertView.findViewById(R.id.number);
            viewHolder.macView = convertView.findViewById(R.id.mac);
            viewHolder.tempView = convertView.findViewById(R.id.temp);
            viewHolder.divider = convertView.findViewById(R.id.divider);
            // Set once at inflation, since the divider drawable is the same for every row.
            viewHolder.divider.setBackground(context.getResources().getDrawable(R.drawable.divider_diatance_left));
            viewHolder.checkBox.setVisibility(View.GONE);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final ModuleOrder order = orders.get(position);
        viewHolder.macView.setText(order.getMac());
        viewHolder.tempView.setText(StringUtils.formatTemperature(context, type, order.getConn_temp()));
        viewHolder.numberView.setText(order.getNumber());
        float min = order.getLow_temp();
        float max = order.getHigh_temp();
        // Type 1 shows the range in Fahrenheit; any other type uses the Celsius string, to one
        // decimal. The same type also drives the connection temperature format.
        if (type == 1) {
            // Joins the good type, two spaces, the low bound, " ~ " and the high bound, then fills
            // that text into the Fahrenheit string resource.
            viewHolder.typeView.setText(resources.getString(R.string.list_fahrenheit_content, order.getGood_type() + "  " + StringUtils.formatFahrenheit(min) + " ~ " + StringUtils.formatFahrenheit(max)));
        } else {
            viewHolder.typeView.setText(resources.getString(R.string.list_celcius_content, order.getGood_type() + "  " + StringUtils.formatOneDecimal(min) + " ~ " + StringUtils.formatOneDecimal(max)));
        }

        // Operate 2 shows the normal or abnormal status at once. Operate 1 clears the status text
        // and keys on the commit state: uncommitted rows turn gray, committed rows with a positive
        // end time show that time and their status, and committed rows without one turn gray with
        // the committing text.
        if (order.getOperate() == 2){
            updateStatus(viewHolder.layout, viewHolder.statusView, order.is_abnormal());
        }else if (order.getOperate() == 1) {
            viewHolder.statusView.setText(null);
            if (order.getCommit_state() != 1) {
                viewHolder.statusView.setTextColor(context.getResources().getColor(R.color.gray_dark));
                viewHolder.layout.setBackgroundResource(R.drawable.round_corners_gray);
            } else if(order.getCommit_state() == 1 && order.getEnd_time() != null && order.getEnd_time().getTime() > 0){
                viewHolder.endTimeView.setText(dateFormat.format(order.getEnd_time()));
                updateStatus(viewHolder.layout, viewHolder.statusView, order.is_abnormal());
            }else {
                viewHolder.statusView.setTextColor(context.getResources().getColor(R.color.gray_dark));
                viewHolder.layout.setBackgroundResource(R.drawable.round_corners_gray);
                viewHolder.endTimeView.setText(R.string.commiting);
            }
        }

        viewHolder.startTimeView.setText(dateFormat.format(order.getStart_time()));
        // Commit state 2 shows the failed text. Any other uncommitted state shows an add label
        // whose tap starts CommitService and at once shows the end time (operate 2) or the
        // committing text. A recycled row drops the add label's listener of its former order.
        viewHolder.endTimeView.setOnClickListener(null);
        viewHolder.endTimeView.setClickable(false);
        // Committed rows keep the end-time text set above, except operate 2, which shows its end
        // time here.
        if (order.getCommit_state() != 1) {
            if (order.getCommit_state() == 2) {
                viewHolder.endTimeView.setText(R.string.failed);
            }else {
                viewHolder.endTimeView.setText(R.string.add);

                final ViewHolder clickHolder = viewHolder;
                viewHolder.endTimeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The service is started without extras, and the row then shows its new
                        // text at once instead of waiting for a result; a later rebind redraws it
                        // from the order's own state.
                        context.startService(new Intent(context, CommitService.class));

                        if (order.getOperate() == 2) {
                            clickHolder.endTimeView.setText(dateFormat.format(order.getEnd_time()));
                        }else{
                            clickHolder.endTimeView.setText(R.string.commiting);
                        }
                    }
                });
            }
        }else if(order.getOperate() == 2){
            viewHolder.endTimeView.setText(dateFormat.format(order.getEnd_time()));
        }

        // Check boxes also stay hidden in selection mode until toggleSelection has created the
        // list.
        if (selectionMode && selectedPositions != null) {
            viewHolder.checkBox.setVisibility(View.VISIBLE);
            // contains boxes position to an Integer, so it matches by value.
            if (selectedPositions.contains(position)) {
                viewHolder.checkBox.setChecked(true);
            } else {
                viewHolder.checkBox.setChecked(false);
            }
            // Each bind replaces the listener, so a tap toggles the position this row shows now.
            viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleSelection(position);
                }
            });
        }else{
            viewHolder.checkBox.setVisibility(View.GONE);
        }

        return convertView;
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        // Leaving selection mode clears the list but keeps the object, so a later
        // getSelectedPositions returns an empty list rather than null.
        if (!selectionMode){
            if (selectedPositions != null) {
                selectedPositions.clear();
            }
        }
        notifyDataSetChanged();
    }

    public void toggleSelection(int position) {
        if (selectedPositions == null) {
            selectedPositions = new ArrayList<>();
        }
        if (selectedPositions.contains(position)) {
            // Removes by value: with selected holding [5, 2], toggling 2 leaves [5], whereas
            // remove(int) would treat 2 as an index.
            selectedPositions.remove(Integer.valueOf(position));
        } else {
            selectedPositions.add(position);
        }
        // Redraws so each visible check box reflects the new selection.
        notifyDataSetChanged();
    }

    private class ViewHolder {
        private TextView typeView;
        private TextView startTimeView;
        private TextView endTimeView;
        private TextView numberView;
        private TextView macView;
        private TextView statusView;
        private TextView tempView;
        private CheckBox checkBox;
        private RelativeLayout layout;
        private View divider;
    }
}
