/*
 * Feeds a list view one row per entry, each row a caption and a value, with the type given at
 * construction choosing both the data source and the field shown. Types 0 and 2 read the orders
 * list, showing an order's number or its MAC, while type 1 reads the container id strings.
 * getCount sizes from the same list that getView indexes, and rows reuse inflated views through a
 * holder kept in each view's tag.
 */
package com.galnenor.iot.lilly.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galnenor.iot.lilly.R;
import com.galnenor.iot.lilly.data_module.ModuleOrder;

import java.util.ArrayList;

public class ContainerListAdapter extends BaseAdapter {
    private ArrayList<ModuleOrder> orders;
    private ArrayList<String> containerIds;
    private int type = 0;    //0:订单号  1:containerId  2:MAC地址

    public ContainerListAdapter(ArrayList<ModuleOrder> orders, ArrayList<String> containerIds, int type) {
        this.orders = orders;
        this.containerIds = containerIds;
        this.type = type;
    }

    @Override
    public int getCount() {
        // Type 1 counts container ids and every other type counts orders, so the orders list is
        // the one that must be present for types 0 and 2.
        return type == 1 ? containerIds.size() : orders.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContainerViewHolder holder;
        // A recycled view already carries its holder in the tag, so the findViewById lookups run
        // only once per inflated view.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_container_list_item, parent, false);
            holder = new ContainerViewHolder();
            holder.titleView = convertView.findViewById(R.id.title);
            holder.valueView = convertView.findViewById(R.id.value);
            convertView.setTag(holder);
        }else{
            holder = (ContainerViewHolder) convertView.getTag();
        }

        switch (type){
            case 0:
                holder.titleView.setText(R.string.order_id);
                holder.valueView.setText(orders.get(position).getNumber());
                break;
            case 1:
                holder.titleView.setText(R.string.container_id);
                String container_id = containerIds.get(position);
                // automatically generated container ids are masked
                if (container_id.startsWith("auto_container_id_")) {
                    // For example an id of auto_container_id_7 shows as ###, while any id without
                    // that prefix is shown unchanged.
                    holder.valueView.setText("###");
                } else {
                    holder.valueView.setText(container_id);
                }
                break;
            case 2:
                holder.titleView.setText(R.string.mac);
                holder.valueView.setText(orders.get(position).getMac());
                break;
        }
        return convertView;
    }

    private static class ContainerViewHolder {
        private TextView titleView;
        private TextView valueView;
    }
}
