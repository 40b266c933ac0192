/*
 * Binds each order to a recycler row showing its order id, MAC, number and start time, the last
 * formatted with a year/month/day hour:minute pattern. A listener given to setOnItemClickListener
 * is attached to each row when it is bound and receives that row's position when the row is
 * tapped.
 */
package com.galnenor.iot.lilly.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galnenor.iot.lilly.R;
import com.galnenor.iot.lilly.data_module.ModuleOrder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class LogRecordsAdapter extends RecyclerView.Adapter<LogRecordsAdapter.LogViewHolder> {
    private final String tag = "LogRecordsAdapter";

    private Context context;
    private ArrayList<ModuleOrder> orders;
    private OnItemClickListener listener;
    private SimpleDateFormat dateFormat;

    protected class LogViewHolder extends RecyclerView.ViewHolder{
        protected TextView orderId;
        protected TextView mac;
        protected TextView number;
        protected TextView startTime;
        public LogViewHolder(View itemView){
            super(itemView);
            orderId = itemView.findViewById(R.id.log_order_id);
            mac = itemView.findViewById(R.id.mac);
            number = itemView.findViewById(R.id.log_number);
            startTime = itemView.findViewById(R.id.time_start);
        }
    }

    public LogRecordsAdapter(Context context, ArrayList<ModuleOrder> orders) {
        this.context = context;
        this.orders = orders;

        // The formatter uses the default locale and time zone and is shared by every bind.
        dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
    }

    @Override
    public int getItemCount() {
        return this.orders.size();
    }

    @Override
    public void onBindViewHolder(LogViewHolder holder, final int position) {
        final ModuleOrder order = orders.get(position);
        // The listener is read when a row is bound, so one set later reaches only rows bound after
        // that.
        if (listener != null){
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the position captured when the row was bound; it changes only when
                    // the row is bound again.
                    listener.onItemClick(position);
                }
            });
        }

        holder.orderId.setText(order.getOrder_id());
        holder.mac.setText(order.getMac());
        holder.number.setText(order.getNumber());
        holder.startTime.setText(dateFormat.format(order.getStart_time()));
    }

    @Override
    public LogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent supplies layout parameters while attachToRoot stays false, since the recycler
        // view adds the row itself.
        View view = LayoutInflater.from(context).inflate(R.layout.view_log_item, parent, false);
        return new LogViewHolder(view);
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        this.listener = listener;
    }

    public interface OnItemClickListener{
        void onItemClick(int position);
    }
}
