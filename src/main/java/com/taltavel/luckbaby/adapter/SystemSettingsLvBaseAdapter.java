/*
 * Supplies the nine fixed rows of the system settings list, each with a string resource title and
 * an arrow icon from the parallel array. getView inflates a row once and keeps its views and
 * original background in a ViewHolder tag. On each bind it sets the title, icon and background.
 */
package com.taltavel.luckbaby.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltavel.luckbaby.R;

public class SystemSettingsLvBaseAdapter extends BaseAdapter {

	private Context mContext;

	private int[] menuStr = new int[] { R.string.change_password,
			R.string.clear_data, R.string.about, R.string.scene,R.string.bluetooth_mode,R.string.manufacturer_maintenance,
			R.string.blood_pressure_set,R.string.check_update, R.string.each_number};

	/**
	 * Indexed by the same position as menuStr, which alone sets getCount, so this array needs at
	 * least as many entries or binding throws ArrayIndexOutOfBoundsException.
	 */
	private int[] menuIcon = new int[] {R.drawable.icon_arrow_up, R.drawable.icon_arrow_up,
			R.drawable.icon_arrow_up, R.drawable.icon_arrow_up, R.drawable.icon_arrow_up,
			R.drawable.icon_arrow_up, R.drawable.icon_arrow_up, R.drawable.icon_arrow_up,
			R.drawable.icon_arrow_up};

	private LayoutInflater inflater = null;

	private int index = 0;

	public SystemSettingsLvBaseAdapter(Context context) {

		this.mContext = context;
		inflater = LayoutInflater.from(mContext);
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
		// Returns the row's string resource id as an Integer, not the text.
		return menuStr[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		SystemSettingsLvBaseAdapter.ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = inflater.inflate(R.layout.system_settings_lv_item,
					parent, false);
			holder.iv = (ImageView) convertView.findViewById(R.id.menu_icon);
			holder.tv = (TextView) convertView.findViewById(R.id.menu_text);

			holder.toolbar = convertView.findViewById(R.id.toolbar);
			holder.rl = (RelativeLayout) convertView.findViewById(R.id.rl);
			// The original background is kept so binds of rows other than 0 can put it back.
			holder.defaultBg = holder.rl.getBackground();
			convertView.setTag(holder);
		} else {
			holder = (SystemSettingsLvBaseAdapter.ViewHolder) convertView.getTag();
		}
		// Row 0 gets rounded top corners. Every other row restores the background saved at
		// inflation, so a recycled view that once showed row 0 doesn't keep those corners.
		if (position == 0) {
			holder.rl.setBackgroundResource(R.drawable.bg_view_rounded_top);
		} else {
			holder.rl.setBackgroundDrawable(holder.defaultBg);
		}

		holder.toolbar.setVisibility(View.GONE);
		holder.iv.setBackgroundResource(menuIcon[position]);
		holder.tv.setText(menuStr[position]);

		return convertView;
	}

	public class ViewHolder {
		ImageView iv;
		TextView tv;
		RelativeLayout rl;
		View toolbar;
		android.graphics.drawable.Drawable defaultBg;
	}

}
