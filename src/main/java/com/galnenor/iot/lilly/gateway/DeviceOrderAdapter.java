/*
 * Shows a list of order entries, one row per element of the list given to the constructor. Each
 * row displays the entry's number, and the divider is hidden under the last row. The adapter keeps
 * the caller's list rather than a copy, so any change to that list must be followed by a notify
 * call before the rows match it.
 */
package com.galnenor.iot.lilly.gateway;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galnenor.iot.lilly.R;
import com.galnenor.iot.lilly.data_module.DeviceOrderBean;

import java.util.ArrayList;

public class DeviceOrderAdapter extends RecyclerView.Adapter<DeviceOrderAdapter.OrderViewHolder>{

    /**
     * Read directly by getItemCount and onBindViewHolder, so it must not be null.
     */
    private ArrayList<DeviceOrderBean.DataBean> orders;
    private Context context;

    public interface OnOrderClickListener{

    }
    private OnOrderClickListener listener;
    public DeviceOrderAdapter(ArrayList<DeviceOrderBean.DataBean> orders , Context context){
        this.orders = orders;
        this.context = context;
    }
    @Override
    public OrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new OrderViewHolder(LayoutInflater.from(context).inflate(R.layout.device_order_item_layout, parent, false));
    }

    /**
     * 添加点击监听
     * @param listener OnOrderClickListener
     */
    public void setOnOrderClickListener(OnOrderClickListener listener){
        this.listener = listener;
    }
    @Override
    public void onBindViewHolder(OrderViewHolder holder, int position) {
        // Prefixing an empty string turns the number into text whatever its type, so the
        // CharSequence overload of setText is used and never the int resource-id one.
        holder.numberText.setText(""+orders.get(position).getNumber());
        // Holders are recycled, so visibility is set on both branches; a holder reused from a
        // middle row for the last row would otherwise keep its divider. With 3 orders, only
        // position 2 hides it.
        if (position==orders.size()-1){
            holder.divider.setVisibility(View.GONE);
        }else {
            holder.divider.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    class OrderViewHolder extends RecyclerView.ViewHolder{
        View divider;
        RelativeLayout container;
        TextView numberText;
        public OrderViewHolder(View itemView) {
            super(itemView);
            numberText = itemView.findViewById(R.id.tv_mac);
            divider = itemView.findViewById(R.id.divider);
            container = itemView.findViewById(R.id.container);
        }
    }
}
