/*
 * Shows the blood pressure settings list, whose first row expands to choose between kPa and mmHg.
 * The choice is written as 0 or 1 under "unit" in the "config" preferences, which
 * NibpManagementActivity reads on each resume. Both activities use 1, mmHg, as the default. A
 * second row is handled in the click switch but does nothing.
 */
package com.taltavel.luckbaby.pressure;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.utils.ActivityUtils;
import com.taltavel.luckbaby.utils.SetTranslucentStatus;
import com.taltavel.luckbaby.view.ViewExpandAnimation;

public class NibpSettingActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private ImageButton back;
    private int unit = 0;
    private SharedPreferences sp = null;
    private ListView mListView = null;
    private NibpSettingsLvBaseAdapter mAdapter = null;
    /**
     * Flips on each tap of the first row and only decides which arrow icon is shown.
     */
    private boolean unitRowExpanded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置状态栏 沉浸式
        SetTranslucentStatus.setStatusBarColor(this);

        setContentView(R.layout.activity_nibp_settings);
        sp = getSharedPreferences("config", Context.MODE_PRIVATE);
        initView();
    }

    private void initView() {
        back = (ImageButton) findViewById(R.id.back);
        mListView = (ListView) findViewById(R.id.listview);
        back.setOnClickListener(NibpSettingActivity.this);
        mAdapter = new NibpSettingsLvBaseAdapter(NibpSettingActivity.this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(NibpSettingActivity.this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                ActivityUtils.exitAnim(NibpSettingActivity.this);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ImageView iv = (ImageView) view.findViewById(R.id.menu_icon);
        View toolbar = view.findViewById(R.id.toolbar);
        RelativeLayout rl_item0 = (RelativeLayout)view.findViewById(R.id.rl_item0);
        RelativeLayout rl_item1 = (RelativeLayout)view.findViewById(R.id.rl_item1);
        ImageView iv_item0 = (ImageView)view.findViewById(R.id.iv0);
        ImageView iv_item1 = (ImageView)view.findViewById(R.id.iv1);
        TextView tv_item0 = (TextView)view.findViewById(R.id.tv0);
        TextView tv_item1 = (TextView)view.findViewById(R.id.tv1);
        // The unit is re-read on each tap, so the marks reflect the latest saved choice.
        unit = sp.getInt("unit", 1);
        final SharedPreferences.Editor editor = sp.edit();
        switch (position) {
            case 0:
                // 设置单位
                ViewExpandAnimation expandAni = new ViewExpandAnimation(toolbar, 100);
                // Labels and marks are set before the row opens: the selected icon goes to kPa
                // when the unit is 0 and to mmHg when it is 1.
                tv_item0.setText(getString(R.string.kPa));
                tv_item1.setText(getString(R.string.mmHg));
                if (unit == 0) {
                    iv_item0.setBackgroundResource(R.drawable.select_list_btn_s);
                    iv_item1.setBackgroundResource(R.drawable.select_list_btn_n);
                } else if (unit ==1) {
                    iv_item0.setBackgroundResource(R.drawable.select_list_btn_n);
                    iv_item1.setBackgroundResource(R.drawable.select_list_btn_s);
                }
                // Each tap replaces both option listeners. They commit the choice at once and move
                // the mark, without collapsing the row.
                rl_item0.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editor.putInt("unit", 0);
                        editor.commit();
                        iv_item0.setBackgroundResource(R.drawable.select_list_btn_s);
                        iv_item1.setBackgroundResource(R.drawable.select_list_btn_n);
                    }
                });

                rl_item1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editor.putInt("unit", 1);
                        editor.commit();
                        iv_item0.setBackgroundResource(R.drawable.select_list_btn_n);
                        iv_item1.setBackgroundResource(R.drawable.select_list_btn_s);
                    }
                });
                // The arrow turns down when the flag was false and up when it was true; the
                // animation starts on every tap either way.
                if (unitRowExpanded) {
                    iv.setBackgroundResource(R.drawable.icon_arrow_up);
                    unitRowExpanded = false;
                }else {
                    iv.setBackgroundResource(R.drawable.icon_arrow_down);
                    unitRowExpanded = true;
                }
                toolbar.startAnimation(expandAni);
                break;
            // Row 1 has no action.
            case 1:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            ActivityUtils.exitAnim(NibpSettingActivity.this);
            return true;
        }else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
