/*
 * Supplies list rows for NibpBean records to a ListView. Each new row inflates nibp_lv_item, and
 * its child views are looked up once into a ViewHolder stored as the row's tag. Recycled rows then
 * read the holder back instead of searching their views again.
 */
package com.taltavel.luckbaby.pressure;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltavel.luckbaby.R;

import java.util.ArrayList;

public class NibpBaseAdapter extends BaseAdapter {

    public LayoutInflater inflater = null;
    private ArrayList<NibpBean> mList = new ArrayList<>();
    private int index = -1;

    public NibpBaseAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * The list is kept by reference rather than copied, so later changes to it are what getCount
     * and getView see.
     */
    public NibpBaseAdapter(Context ontext, ArrayList<NibpBean> list) {
        this(ontext);
        this.mList = list;
    }

    @Override
    public int getCount() {
        // A null list, which the two-argument constructor can store, counts as empty.
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so an item's id shifts when rows before it are added or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 显示条目布局
        ViewHolder holder = null;

        // A row is inflated only when the ListView offers no recycled view; otherwise the holder
        // saved in the view's tag is reused.
        if (convertView == null) {
            holder = new ViewHolder();// 创建holder作为视图的临时容器
            convertView = inflater.inflate(R.layout.nibp_lv_item, parent, false);

            holder.tv_time = (TextView) convertView.findViewById(R.id.nibp_lv_time);
            holder.tv_sys = (TextView) convertView.findViewById(R.id.nibp_lv_sys);
            holder.tv_dia = (TextView) convertView.findViewById(R.id.nibp_lv_dia);
            holder.tv_hr = (TextView) convertView.findViewById(R.id.nibp_lv_hr);
            holder.nibp_ll = (LinearLayout) convertView.findViewById(R.id.nibp_ll);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        NibpBean bean = mList.get(position);
        // Even and odd rows both get the white background.
        if (position % 2 == 0) {
            holder.nibp_ll.setBackgroundResource(R.color.white);
        } else {
            holder.nibp_ll.setBackgroundResource(R.color.white);
        }

        return convertView;
    }

    /**
     * Caches one row's views; setTag attaches it to the row and getTag reads it back when the row
     * is recycled.
     */
    public class ViewHolder {
        private TextView tv_time;
        private TextView tv_sys;
        private TextView tv_dia;
        private TextView tv_hr;
        private LinearLayout nibp_ll;

    }
}
