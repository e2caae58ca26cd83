/*
 * Shows blood-pressure readings in a list: a caller passes parallel arrays of timestamps,
 * systolic, diastolic and heart-rate values to setDatas, which turns each index into one row map
 * and binds the rows to the list through a SimpleAdapter. The root view is inflated once and kept
 * in a field, so later onCreateView calls reuse it along with the ListView found in initView.
 * setDatas uses that ListView, so it must run after the view has been created.
 */
package com.taltavel.luckbaby.pressure;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.taltavel.luckbaby.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NibpListFragment extends Fragment {

    private View rootView;
    private ListView listView;

    private SimpleAdapter adapter = null;
    private List<Map<String, String>> data = null;

    /**
     * 数据库开启
     */
    private DBOpenHelper db;
    private SQLiteDatabase sd;

    private ArrayList<NibpBean> mList;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated only on the first call; after that the cached rootView, with its
        // existing adapter and rows, is returned again.
        if (rootView == null) {
            rootView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_nibp_list, null);
            initView();
        }
        if (rootView != null) {
            return rootView;
        }

        // Reached only if inflation produced no view.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * 初始化控件
     */
    private void initView() {
        listView = (ListView) rootView.findViewById(R.id.listview);
        mList = new ArrayList<NibpBean>();
    }

    /**
     * @param date 时间
     * @param dataSys 收缩压
     * @param dataDia 舒张压
     * @param dataHr 心率
     */

    public void setDatas(String[] date, String[] dataSys, String[] dataDia, String[] dataHr) {
        // Each call builds a new row list and adapter, replacing whatever was shown before.
        data = new ArrayList<Map<String, String>>();
        // The loop runs over date.length, so dataSys, dataDia and dataHr must have at least that
        // many entries or indexing throws.
        for (int i = 0; i < date.length; i++) {
            Map<String, String> item = new HashMap<String, String>();
            // The id is the index before the reversal below, so after reversing, the top row of n
            // rows carries id n-1; it is not bound to any view.
            item.put("id", i + "");
            // One "yyyy-MM-dd HH:mm:ss" timestamp gives two display lines: its month/day part, and
            // on the next line its hour:minute part, e.g. a reading at 08:30:00 shows "08:30"
            // under the day.
            String startClock = TimeUtil.getTimeLocalString("yyyy-MM-dd HH:mm:ss", date[i], "MM/dd");
            String startClock1 = TimeUtil.getTimeLocalString("yyyy-MM-dd HH:mm:ss", date[i], "HH:mm");
            item.put("date", startClock + "\n" + startClock1);
            item.put("dataSys", dataSys[i]);
            item.put("dataDia", dataDia[i]);
            item.put("dataHr", dataHr[i]);
            data.add(item);
        }
        // Reversed so the last array element appears at the top of the list.
        Collections.reverse(data);
        adapter = new SimpleAdapter(getActivity(), data, R.layout.nibp_lv_item,
                new String[]{"date", "dataSys", "dataDia", "dataHr"},
                new int[]{R.id.nibp_lv_time, R.id.nibp_lv_sys, R.id.nibp_lv_dia, R.id.nibp_lv_hr});
        listView.setAdapter(adapter);
    }

    /**
     * 从数据库读取血压记录
     */
    private void initDataBase() {
        // Opens the database for reading and walks every row of MY_NIBP, taking the time,
        // systolic, diastolic and heart-rate columns as strings.
        db = new DBOpenHelper(getActivity());
        sd = db.getReadableDatabase();
        Cursor cursor = sd.rawQuery("select * from MY_NIBP", null);
        while (cursor.moveToNext()) {
            String date = cursor.getString(cursor.getColumnIndex("MY_TIME"));
            String dataSys = cursor.getString(cursor.getColumnIndex("MY_SYS"));
            String dataDia = cursor.getString(cursor.getColumnIndex("MY_DIA"));
            String dataHr = cursor.getString(cursor.getColumnIndex("MY_HR"));
        }
        Collections.reverse(mList);

        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NibpBean nibpBean = mList.get(position);

            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
