/*
 * Shows a list of strings, one per row, using the bluetooth_lv_item layout. The strings come from
 * the two-argument constructor; otherwise an empty list is used. Each row's TextView is cached in
 * a ViewHolder stored in the view's tag, so reused rows skip findViewById.
 */
package com.taltavel.luckbaby.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taltavel.luckbaby.R;

import java.util.ArrayList;

/**
 * 蓝牙设备ListView
 */
public class BluetoothsListBaseAdapter extends BaseAdapter {
    public LayoutInflater inflater = null;
    /**
     * Starts empty, so the one-argument constructor gives an adapter with zero rows.
     */
    private ArrayList<String> bluetoothsList = new ArrayList<>();

    public BluetoothsListBaseAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public BluetoothsListBaseAdapter(Context context, ArrayList<String> bluetoothsList) {
        this(context);
        // Keeps the caller's list object itself, so the adapter reads whatever that list holds
        // when the view asks.
        this.bluetoothsList = bluetoothsList;
    }

    /**
     * 适配器的项数量
     */
    public int getCount() {
        // A null list, which the second constructor can set, counts as zero rows.
        return bluetoothsList == null ? 0 : bluetoothsList.size();
    }

    public Object getItem(int position) {
        return bluetoothsList.get(position);
    }

    /**
     * 适配器的项ID
     */
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when entries are inserted or removed.
        return position;
    }

    /**
     * 适配器每一项的内容
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.bluetooth_lv_item, parent, false);
            holder.bluetoothListTv = (TextView) convertView.findViewById(R.id.bluetooth_list_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A reused row gets its text replaced here, so no stale name remains.
        holder.bluetoothListTv.setText(bluetoothsList.get(position));

        return convertView;
    }

    /**
     * 项集合
     */
    public class ViewHolder {
        private TextView bluetoothListTv;
    }
}
