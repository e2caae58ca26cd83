/*
 * Builds the rows of the monitor settings list from two parallel arrays of string and drawable
 * resource ids, one row per entry. The constructor reads the stored switch states, the "pid" and
 * the "scene" from the "config" preferences once. getView turns those snapshots into the checked
 * state of the five switch buttons shown on rows 4 to 8. Only the constructor writes these private
 * fields, so a preference change appears only in a newly built adapter.
 */
package com.taltavel.luckbaby.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.view.SwitchButton;

public class MonitorSettingsLvBaseAdapter extends BaseAdapter {

	private Context mContext;
	private int toco_status = 0;
	private int afm_status = 0;
	private int alarm_status = 0;
	private String online_status;
	private int single_double_status;

	/**
	 * Titles of the fourteen rows. getCount and getItem use this array, so its length sets the row
	 * count, and getItem returns a string resource id, not text.
	 */
	private int[] menuStr = new int[] {
			R.string.toco_reset, R.string.fm_count,R.string.aotu_monitor,R.string.interface_settings,
			R.string.single_double,
			R.string.toco_curve, R.string.afm_curve, R.string.online,
			R.string.alarm, R.string.alarm_level, R.string.alarm_high,
			R.string.alarm_lower, R.string.alarm_delay,
			R.string.alarm_volume };

	/**
	 * Parallel to menuStr and indexed by the same position in getView, so it needs at least as
	 * many entries as menuStr or binding the last rows throws ArrayIndexOutOfBoundsException.
	 */
	private int[] menuIcon = new int[] { R.drawable.icon_arrow_up,
			R.drawable.icon_arrow_up,
			R.drawable.icon_arrow_up, R.drawable.icon_arrow_up
			, R.drawable.icon_arrow_up
			, R.drawable.icon_arrow_up, R.drawable.icon_arrow_up,
			R.drawable.icon_arrow_up, R.drawable.icon_arrow_up,
			R.drawable.icon_arrow_up, R.drawable.icon_arrow_up,
			R.drawable.icon_arrow_up, R.drawable.icon_arrow_up,
			R.drawable.icon_arrow_up };

	private LayoutInflater inflater = null;

	private int index = 0;
	private String pid=null;
	private int scene=0;
	private SharedPreferences sp=null;
	public MonitorSettingsLvBaseAdapter(Context context) {

		this.mContext = context;
		inflater = LayoutInflater.from(mContext);
		single_double_status=getSingleDoubleStatus(mContext);
		toco_status = getTocoStatus(mContext);
		afm_status = getAfmStatus(mContext);
		alarm_status = getAlarmStatus(mContext);
		online_status = getOnlineStatus(mContext);
		// pid falls back to "" and scene to 0 when nothing is stored, which sends getView down the
		// branch that keeps the online switch visible.
		sp=context.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		pid=sp.getString("pid", "");
		scene=sp.getInt("scene", 0);
	}

	public void setIndex(int index) {
		this.index = index;
	}

	@Override
	public int getCount() {
		return menuStr.length;
	}

	@Override
	public Object getItem(int position) {
		return menuStr[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = inflater.inflate(
					R.layout.monitor_settings_lv_item, parent,
					false);
			holder.iv = (ImageView) convertView.findViewById(R.id.menu_icon);
			holder.tv = (TextView) convertView.findViewById(R.id.menu_text);
			holder.mSwitchButton = (SwitchButton) convertView
					.findViewById(R.id.switch_button);// 开关按钮单胎双胎模式
			holder.mSwitchButton1 = (SwitchButton) convertView
					.findViewById(R.id.switch_button1);// 开关按钮宫缩状态
			holder.switch_afm = (SwitchButton) convertView
					.findViewById(R.id.switch_afm);// 开关按钮胎动模式
			holder.mSwitchButton2 = (SwitchButton) convertView
					.findViewById(R.id.switch_button2);// 开关按钮是否在线状态
			holder.switch_alarm = (SwitchButton) convertView
					.findViewById(R.id.switch_alarm);// 开关按钮报警状态

			holder.toolbar = convertView.findViewById(R.id.toolbar);
			holder.rl = (RelativeLayout) convertView.findViewById(R.id.rl);
			// The layout's own background is saved once, so later binds can restore it after row 0
			// has replaced it.
			holder.rlBackground = holder.rl.getBackground();
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView
					.getTag();
		}

		// Recycled rows can come back in any earlier state, so the toolbar is hidden, the arrow
		// shown and every switch hidden on every bind; the rows below show their own switch again.
		holder.toolbar.setVisibility(View.GONE);
		holder.iv.setVisibility(View.VISIBLE);
		holder.mSwitchButton.setVisibility(View.GONE);
		holder.mSwitchButton1.setVisibility(View.GONE);
		holder.switch_afm.setVisibility(View.GONE);
		holder.mSwitchButton2.setVisibility(View.GONE);
		holder.switch_alarm.setVisibility(View.GONE);
		// The two-option rows hide the third and fourth choices and their dividers when opened.
		for (int id : new int[] { R.id.rl_item2, R.id.rl_item3, R.id.view1, R.id.view2 }) {
			convertView.findViewById(id).setVisibility(View.VISIBLE);
		}
		holder.iv.setBackgroundResource(menuIcon[position]);
		holder.tv.setText(menuStr[position]);
		// Restores the saved background first, so a recycled view that was row 0 loses its rounded
		// top. Row 0 then overrides it just below.
		holder.rl.setBackgroundDrawable(holder.rlBackground);
		if (position == 0) {
			holder.rl.setBackgroundResource(R.drawable.bg_view_rounded_top);
		} else if (position == 4) {
			// 模式switchbutton
			holder.mSwitchButton.setVisibility(View.VISIBLE);
			holder.iv.setVisibility(View.GONE);
			// The switch is neither focusable nor clickable, so a tap reaches the list row instead
			// of toggling the switch. Its checked state comes only from the stored values set
			// further down; rows 5 to 8 do the same with their own switch.
			holder.mSwitchButton.setFocusable(false);
			holder.mSwitchButton.setClickable(false);
		} else if (position == 5) {
			// 宫缩switchbutton
			holder.mSwitchButton1.setVisibility(View.VISIBLE);
			holder.iv.setVisibility(View.GONE);
			holder.mSwitchButton1.setFocusable(false);
			holder.mSwitchButton1.setClickable(false);
		} else if (position == 6) {
			// 胎动switchbutton
			holder.switch_afm.setVisibility(View.VISIBLE);
			holder.iv.setVisibility(View.GONE);
			holder.switch_afm.setFocusable(false);
			holder.switch_afm.setClickable(false);
		} else if (position == 7) {
			// 是否在线switchbutton
			holder.mSwitchButton2.setVisibility(View.VISIBLE);
			holder.iv.setVisibility(View.GONE);
			holder.mSwitchButton2.setFocusable(false);
			holder.mSwitchButton2.setClickable(false);
		} else if (position == 8) {
			// 报警开关switchbutton
			holder.switch_alarm.setVisibility(View.VISIBLE);
			holder.iv.setVisibility(View.GONE);
			holder.switch_alarm.setFocusable(false);
			holder.switch_alarm.setClickable(false);
		}

		// Every switch gets its checked state on every bind, even where hidden, since a recycled
		// view may carry any earlier state. A stored value of 1 means checked and any other value
		// means unchecked.
		if (single_double_status == 1) {
			holder.mSwitchButton.setChecked(true);
		}else{
			holder.mSwitchButton.setChecked(false);
		}

		if (toco_status == 1) {
			holder.mSwitchButton1.setChecked(true);
		} else {
			holder.mSwitchButton1.setChecked(false);
		}

		if (afm_status == 1) {
			holder.switch_afm.setChecked(true);
		} else {
			holder.switch_afm.setChecked(false);
		}

		// With no stored online_status the switch is left as it was, so a recycled view keeps its
		// previous checked state. Only the exact string "true" checks it.
		if(online_status!=null) {
			if (online_status.equals("true")) {
				holder.mSwitchButton2.setChecked(true);
			} else {
				holder.mSwitchButton2.setChecked(false);
			}
		}

		if (alarm_status==1){
			holder.switch_alarm.setChecked(true);
		}else{
			holder.switch_alarm.setChecked(false);
		}
		// A pid containing "lcdoctor" or a scene of 1 hides the online switch. Because row 7
		// already hid its arrow, that row then shows neither. The other branch shows the row's own
		// switch for rows 4 to 8.
		if((pid!=null&&pid.contains("lcdoctor"))|| scene ==1){
			holder.mSwitchButton2.setVisibility(View.GONE);
		}else{
			if(position==4){
				holder.mSwitchButton.setVisibility(View.VISIBLE);
			}else if(position==5){
				holder.mSwitchButton1.setVisibility(View.VISIBLE);
			}else if(position==6){
				holder.switch_afm.setVisibility(View.VISIBLE);
			}else if(position==7){
				holder.mSwitchButton2.setVisibility(View.VISIBLE);
			}else if(position==8){
				holder.switch_alarm.setVisibility(View.VISIBLE);
			}
		}
		return convertView;
	}

	/**
	 * Reads the "single_double" int from the "config" preferences, 0 when absent. The getters
	 * below read their own keys the same way.
	 */
	public int getSingleDoubleStatus(Context context){
		SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		int single_double_status = sp.getInt("single_double", 0);
		return single_double_status;
	}

	public int getTocoStatus(Context context) {
		SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		// Unlike the other flags, toco defaults to 1, so the contraction switch starts checked
		// when nothing is stored.
		int toco_status = sp.getInt("toco", 1);
		return toco_status;
	}

	public int getAfmStatus(Context context){
		SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		int afm_status = sp.getInt("afm", 0);
		return afm_status;
	}

	public String getOnlineStatus(Context context){
		SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		// Returns null when the key is absent, which getView treats as leaving the online switch
		// untouched.
		String online_status = sp.getString("online_status", null);
		return online_status;
	}

	public int getAlarmStatus(Context context){
		SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		int alarm_status = sp.getInt("alarm", 0);
		return alarm_status;
	}

	/**
	 * Holds the views found once per inflated row, plus the row's original background.
	 */
	public class ViewHolder {
		ImageView iv;
		TextView tv;
		SwitchButton mSwitchButton;
		SwitchButton mSwitchButton1;
		SwitchButton switch_afm;
		SwitchButton mSwitchButton2;
		SwitchButton switch_alarm;
		RelativeLayout rl;
		Drawable rlBackground;
		View toolbar;
	}

}
