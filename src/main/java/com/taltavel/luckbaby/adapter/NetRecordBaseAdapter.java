/*
 * Binds a list of PreList records to rows showing a begin date, a gestational age, a duration and
 * a reply indicator. For each row, getView reads the entry at the same position inside that
 * record's own list. It derives the age from a timestamp parsed out of the stored file path.
 * Tapping the reply indicator opens DoctorReplyListActivity with the row's values when a network
 * is available, and otherwise shows a no-network toast.
 */
package com.taltavel.luckbaby.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taltavel.luckbaby.BabyApplication;
import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.activity.DoctorReplyListActivity;
import com.taltavel.luckbaby.bean.PreList;
import com.taltavel.luckbaby.bean.Pregnant;
import com.taltavel.luckbaby.utils.ActivityUtils;
import com.taltavel.luckbaby.utils.NetworkAvailableUtil;
import com.taltavel.luckbaby.utils.ToastCommom;

import java.util.ArrayList;
import java.util.Locale;

public class NetRecordBaseAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater mInfater;
	private ArrayList<PreList> mDataItems = new ArrayList<PreList>();

	/**
	 * The row drawn with the pressed background, set through setSeclection. The starting value -1
	 * matches no row.
	 */
	private int index = -1;

	public NetRecordBaseAdapter(Context context, ArrayList<PreList> mDataItems) {
		this.context = context;
		this.mDataItems = mDataItems;
		mInfater = LayoutInflater.from(context);
	}

	public void setSeclection(int position) {
		index = position;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list asks for no rows.
		return mDataItems == null ? 0 : mDataItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mDataItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInfater.inflate(
					R.layout.activity_record_item_net, parent, false);
			holder.week = (TextView) convertView.findViewById(R.id.item_record_week);
			holder.time = (TextView) convertView.findViewById(R.id.item_record_time);
			holder.calen = (TextView) convertView.findViewById(R.id.item_record_calen);
			holder.toatTime = (TextView) convertView.findViewById(R.id.item_record_toatTime);
			holder.tvReply = (TextView) convertView.findViewById(R.id.item_reply_tv);
			holder.phone = (TextView) convertView.findViewById(R.id.item_record_phone);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (index == position) {
			convertView
					.setBackgroundResource(R.drawable.bg_view_rounded_list_item_pressed);
		} else {
			convertView
					.setBackgroundResource(R.drawable.bg_view_rounded_list_item_normal);
		}
		holder.phone.setVisibility(View.INVISIBLE);

		// The record at position, and then entry number position in its inner list, supply every
		// value. The inner list needs more than position entries, or get throws
		// IndexOutOfBoundsException.
		final PreList item = mDataItems.get(position);
     final String  mid =item.getList().get(position).getMid();
		final String bDate =item.getList().get(position).getBeginDate();
		item.getList().get(position).getUploadTime();
		final String advice =item.getList().get(position).getScoreRemark();
		final String enquire =item.getList().get(position).getEnquire();

		String fName=null;
		  fName= item.getList().get(position).getFhrpath();
		if (bDate != null) {
			// Date formatting goes through the shared BabyApplication.pregnant object, which has
			// to exist before any row with a begin date binds.
			String beginDate= BabyApplication.pregnant.stampToDate(bDate);
			holder.calen.setText(beginDate);
		}
		String name=null;
		// Picks a timestamp token by the number of underscore parts. For "p_123_fhr.json" the
		// split gives three parts and name becomes "123". A path containing "files" is first cut
		// at its last underscore, and the same rule is applied to the rest. Any other part count
		// leaves name null.
		if (fName != null &&fName.contains("_")) {
			String fNameStr2 =null;
			if(fName.contains("files")) {
				  fNameStr2 = fName.substring(0,fName.lastIndexOf("_"));
				if(fNameStr2.split("_").length==3){
					name=fNameStr2.split("_")[1];
				}else if(fNameStr2.split("_").length==4){
					name=fNameStr2.split("_")[2];
				}else if(fNameStr2.split("_").length==5){
					name=fNameStr2.split("_")[3];
				}
			}else{
				if(fName.split("_").length==3){
					name=fName.split("_")[1];
				}else if(fName.split("_").length==4){
					name=fName.split("_")[2];
				}else if(fName.split("_").length==5){
					name=fName.split("_")[3];
				}
			}
			//胎周
			long birthday = BabyApplication.pregnant.getCalendar().getTimeInMillis();
			long cutime = 0;
			// An empty or null name gives 0, while a non-numeric token makes Long.parseLong throw
			// NumberFormatException.
			if (!TextUtils.isEmpty(name)) {
				cutime = Long.parseLong(name);
			}
			int[] times = Pregnant.getTime(birthday, cutime);
			String titleName = null;
			// Ages of 45 weeks or more collapse to "45+". Otherwise the weeks and days from
			// Pregnant.getTime are joined with the localized unit words.
			if (times[0] >= 45) {
				titleName = "45+";
			} else {
				titleName = times[0] + context.getString(R.string.week) + times[1] + context.getString(R.string.day);
			}
			if (titleName != null) {
				if (isZh()){
					holder.week.setText(context.getResources().getString(R.string.gestational_age) + titleName);
				}else{
					holder.week.setText(titleName);
				}
			}
		}

		final int tLong = item.getList().get(position).getTimeLong();
		 // Splits the stored count by 60 into two zero-padded groups, so 125 becomes "02:05".
		 final String timeLong=String.format("%02d:%02d",
                 tLong / 60, tLong%60);
		if (timeLong != null) {
			holder.toatTime.setText(timeLong);
		}
		int replyCount = item.getList().get(position).getReplyCount();//获取到该条回复的个数
		if (replyCount > 0) {
			holder.tvReply.setVisibility(View.VISIBLE);
		} else {
			holder.tvReply.setVisibility(View.GONE);
		}
		holder.tvReply.setTag(replyCount);
		String str=null;
		// Removes every "_fhr.json" occurrence to get the name passed to the reply screen, so
		// "p_123_fhr.json" becomes "p_123". Without that suffix, fileName stays null.
		if (fName != null &&fName.contains("_fhr.json")) {
			str = fName.replace("_fhr.json", "");
		}
		final String fileName = str;
		// The listener captures this bind's final values, and each bind replaces it, so a recycled
		// view always opens the reply list of the row it currently shows.
		holder.tvReply.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
              String toatTLong=String.valueOf(tLong);
				if(NetworkAvailableUtil.isNetworkAvailable(context)){
					Intent intent = new Intent(context, DoctorReplyListActivity.class);
					intent.putExtra("position",position);
					intent.putExtra("f_id",mid);
					intent.putExtra("date", bDate);
					intent.putExtra("advice",advice);
					intent.putExtra("enquire",enquire);
					intent.putExtra("fName", fileName);
					intent.putExtra("tLong",timeLong);
					intent.putExtra("toatTLong",toatTLong);
					context.startActivity(intent);
					ActivityUtils.enterAnim(context);
				}else{
					String str=context.getResources().getString(R.string.no_network);
					ToastCommom.createToastConfig().ToastShow(context,null,str);
				}
			}
		});
		return convertView;
	}

	/**
	 * True when the configured locale's language code ends with "zh". In that case getView puts
	 * the gestational-age label before the age.
	 */
	public boolean isZh() {
		Locale locale = context.getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		if (language.endsWith("zh"))
			return true;
		else
			return false;
	}

	private class ViewHolder {
		TextView week;
		TextView time;
		TextView calen;
		TextView toatTime;
		TextView tvReply;
		TextView phone;
	}

	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}

	};

}
