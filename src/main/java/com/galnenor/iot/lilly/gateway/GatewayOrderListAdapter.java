/*
 * Lists orders found by number. Each row shows the order number, MAC and creation time, with a
 * button that deletes that row's entry. Rows act directly on the list given to the constructor,
 * and getItemCount follows its size. The divider under the last row is hidden, which is why the
 * other rows are rebound after a delete.
 */
package com.galnenor.iot.lilly.gateway;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galnenor.iot.lilly.R;
import com.galnenor.iot.lilly.data_module.ModuleOrderByNumberResponse;

import java.util.ArrayList;

public class GatewayOrderListAdapter extends RecyclerView.Adapter<GatewayOrderListAdapter.OrderListViewHolder>{

    private ArrayList<ModuleOrderByNumberResponse.DataDTO> dataList;
    private Context context;
    public GatewayOrderListAdapter(ArrayList<ModuleOrderByNumberResponse.DataDTO> dataList,Context context){
        this.dataList = dataList;
        this.context = context;
    }

    @Override
    public OrderListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new OrderListViewHolder(LayoutInflater.from(context).inflate(R.layout.gateway_order_list_item_layout,parent,false));
    }

    @Override
    public void onBindViewHolder(OrderListViewHolder holder,@SuppressLint("RecyclerView") final int position) {
        holder.numberText.setText(""+dataList.get(position).getNumber());
        holder.macText.setText(""+dataList.get(position).getMac());
        holder.timeText.setText(""+dataList.get(position).getCreateTime());
        // Visibility is set on both branches because holders are recycled.
        if (position == dataList.size()-1){
            holder.divider.setVisibility(View.GONE);
        }else {
            holder.divider.setVisibility(View.VISIBLE);
        }
        holder.deleteButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // The entry is removed from the list the caller passed in, so the caller sees the
                // removal too. The row's current position is taken, not the one it was bound at: a
                // row already removed has none.
                int current = holder.getBindingAdapterPosition();
                if (current == RecyclerView.NO_POSITION) {
                    return;
                }
                dataList.remove(current);
                notifyItemRemoved(current);
                // Rebinds every remaining row so the divider rule is applied again. Deleting the
                // last of 3 entries leaves 2, and the row now at position 1 must hide its divider.
                notifyItemRangeChanged(0,dataList.size());
            }
        });
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    class OrderListViewHolder extends RecyclerView.ViewHolder{
        TextView numberText;
        TextView macText;
        TextView timeText;
        View divider;
        RelativeLayout container;
        Button deleteButton;

        public OrderListViewHolder(View itemView) {
            super(itemView);
            numberText = itemView.findViewById(R.id.number);
            macText = itemView.findViewById(R.id.tv_mac);
            timeText = itemView.findViewById(R.id.tv_create_time);
            divider = itemView.findViewById(R.id.divider);
            container = itemView.findViewById(R.id.container);
            deleteButton = itemView.findViewById(R.id.btn_start_measure);
        }
    }
}
