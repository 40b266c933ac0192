/*
 * Renders monitored devices as rows, each showing the MAC with RSSI, the last scan time, the
 * current temperature and the allowed temperature range. A row turns red when the current
 * temperature lies outside that range, and an image appears once scans have been missed three or
 * more times. setDevices swaps in a new list and redraws every row. onBindViewHolder delegates the
 * display to bindDevice and attaches a click handler that reports the position and device to the
 * registered OnItemClickListener, if one is set.
 */
package com.galnenor.iot.lilly.gateway;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galnenor.iot.lilly.R;
import com.galnenor.iot.lilly.data_module.GatewayModuleDevice;
import com.galnenor.iot.lilly.permission.DataParser;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class GatewayDevicesAdapter extends RecyclerView.Adapter<GatewayDevicesAdapter.DevicesViewHolder> {

    private Context context;
    private List<GatewayModuleDevice> devices;

    private final String tag = "DevicesAdapter";

    public GatewayDevicesAdapter(Context context, ArrayList<GatewayModuleDevice> devices) {
        this.context = context;
        this.devices = devices;
    }


    /**
     * The list reference is replaced, not copied. notifyDataSetChanged then rebinds every visible
     * row against the new list.
     */
    public void setDevices(List<GatewayModuleDevice> devices){
        this.devices = devices;
        this.notifyDataSetChanged();
    }

    /**
     * 3)自定义Recycler用于设置事件监听的接口。
     * 如果你对RecyclerView之前使用过就知道，它没有辩法可以设置Item的点击事件的，
     * 所以需要我们自定义一个接口用于设置事件监听。
     */
    public interface OnItemClickListener {
        void onItemClick(int position, GatewayModuleDevice data);
    }


    private OnItemClickListener itemClickListener;

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public DevicesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DevicesViewHolder(LayoutInflater.from(context).inflate(R.layout.item_recycler_devices,parent,false));
    }

    @Override
    public void onBindViewHolder(DevicesViewHolder holder, int position) {

        this.bindDevice(holder,position);
        //为item设置点击事件
        holder.itemContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    // position is the value captured when the row was bound, while devices is read
                    // at click time, after any setDevices call.
                    itemClickListener.onItemClick(position,devices.get(position));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    private void bindDevice(DevicesViewHolder holder , int position){
        GatewayModuleDevice device = devices.get(position);
        holder.macText.setText(device.getDevice_mac());
        // A last scan time of 0 is treated as never scanned, so both the time and the temperature
        // show "--".
        if (device.getLast_scan_time()==0){
            holder.lastScanText.setText("--");
            holder.tempText.setText("--");
        }else {
            holder.lastScanText.setText(DataParser.formatUnixSeconds(device.getLast_scan_time()));
            holder.tempText.setText(""+device.getCurr_temperature());
        }
        String tempRange = device.getTemp_content();
        // temp_content holds the range as low=high, so "2=8" gives lowT 2.0 and highT 8.0. A
        // string without '=' or with non-numeric parts throws here.
        String[] temps = tempRange.split("=");
        float lowT = Float.parseFloat(temps[0]);
        float highT = Float.parseFloat(temps[1]);
        // Both bounds count as in range: 8.0 against "2=8" stays gray. The check runs even when
        // the last scan time is 0, using whatever curr_temperature holds.
        if (device.getCurr_temperature()>highT||device.getCurr_temperature()<lowT){
            holder.itemContainer.setBackgroundResource(R.color.md_red_500);
        }else {
            holder.itemContainer.setBackgroundResource(R.color.gray);
        }

        /**
         * 有符号浮点数的精度处理
         */
        DecimalFormat df = new DecimalFormat(".0");
        String sLow = df.format(lowT);
        String shigh = df.format(highT);
        // The localized label is placed in front of the format pattern itself, so a % inside that
        // string would be read as a specifier. With "2=8" the text ends "2.0-8.0°C".
        tempRange = String.format(this.context.getString(R.string.gateway_temp_range)+"%s-%s°C",sLow,shigh);

        int rssi = device.getCurr_rssi();
        holder.tempRangeText.setText(tempRange);
        // Overwrites the plain MAC set at the start of bindDevice with the MAC followed by "
        // RSSI:" and the value, such as " RSSI:-60".
        holder.macText.setText(device.getDevice_mac()+ " RSSI:" + rssi);

        // Three or more missed scans show the thumbnail. Both branches set visibility because
        // holders are reused.
        if (device.getScan_missed_times()>=3){
            holder.thumbnail.setVisibility(View.VISIBLE);
        }else{
            holder.thumbnail.setVisibility(View.GONE);
        }
    }


    /**
     * 1)首先自定义一个ViewHolder
     * RecyclerView的ViewHolder必须继承自RecyclerView.ViewHolder
     *
     * ViewHolder的基类，避免重复new 和 findViewById
     */
    class DevicesViewHolder extends RecyclerView.ViewHolder {
        private TextView macText;
        private TextView lastScanText;
        private TextView tempText;
        private ImageView thumbnail;
        private RelativeLayout itemContainer;
        private TextView tempRangeText;

        DevicesViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.list_avatar);
            macText = itemView.findViewById(R.id.tv_mac);
            lastScanText = itemView.findViewById(R.id.tv_last_scan_time);
            tempText = itemView.findViewById(R.id.tv_temp);
            tempRangeText = itemView.findViewById(R.id.tv_temp_range);
            itemContainer = itemView.findViewById(R.id.device_container);
        }
    }

}
