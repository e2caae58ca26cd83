/*
 * Lists recordings kept in the Utils.RecordFile folder and lets the user open or delete them. Each
 * resume posts MSG_SCAN_LOCAL to mHandler, which clears the shared item list, rebuilds it from
 * each .mp3 that has a matching .fhr file, sorts it newest first and refreshes the
 * LocalRecordBaseAdapter grid. A tap outside selection mode opens RecordTocoActivityLocal. A long
 * press enters multi-select mode, tracked by the static isMulChoice and checkNum, where items can
 * be checked, all selected, and deleted after a confirm dialog.
 */
package com.taltavel.luckbaby.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltavel.luckbaby.BabyApplication;
import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.adapter.LocalRecordBaseAdapter;
import com.taltavel.luckbaby.bean.FhrHeader;
import com.taltavel.luckbaby.bean.Pregnant;
import com.taltavel.luckbaby.bean.RecordListItem;
import com.taltavel.luckbaby.utils.ActivityUtils;
import com.taltavel.luckbaby.utils.OnlongClick;
import com.taltavel.luckbaby.utils.SetTranslucentStatus;
import com.taltavel.luckbaby.utils.ToastCommom;
import com.taltavel.luckbaby.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RecordLocalListActivity extends Activity implements View.OnClickListener{
	// 扫描本地文件的msg.what标识
	public static final int MSG_SCAN_LOCAL = 1;

	/**
	 * Static, so it outlives this instance; every way out of multi-select (back, cancel, delete,
	 * dialog buttons) sets it back to 0.
	 */
	public static int checkNum; // 记录选中的条目数量
	
	private ImageButton back;
	
	private SharedPreferences sp=null;
	private GridView mListView = null;
	/**
	 * Replaced in onCreate by RecordActivity.mDataItems, so both activities read and change one
	 * list object.
	 */
	public ArrayList<RecordListItem> mDataItems = new ArrayList<RecordListItem>();
	public LocalRecordBaseAdapter mHistoryAdapter = null;

	private RelativeLayout layout,selectall;
	private Button cancle,delete;
	private TextView txtcount;
	private OnlongClick onlongClick;
	private AlertDialog choiceDialog;
	/**
	 * Gets one true per checked item; only its size is read, as the count shown in the delete
	 * dialog.
	 */
	private List<Boolean> delList=new ArrayList<Boolean>();
	/**
	 * Runs on the thread that built the activity, so the scan starts after onResume returns.
	 * Clearing first keeps repeated resumes from adding duplicate entries.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SCAN_LOCAL:
				mDataItems.clear();
				scanLocalFiles();
				sort();
				mHistoryAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}

	};
	/**
	 * Static flag for multi-select mode; it decides whether a tap opens a record and whether back
	 * leaves the screen.
	 */
	public static boolean isMulChoice=false;
	private boolean isSelectAll = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SetTranslucentStatus.setStatusBarColor(this);
		setContentView(R.layout.activity_record_list_local);
		initView();
		onlongClick = new OnlongClick() {
			@Override
			public void onlongClick(View view, int position) {
				setSeclectionItem(position);
				isMulChoice=true;
				delList.clear();
				
				// Counts only items not yet checked, so long-pressing a checked item again leaves
				// checkNum unchanged.
				if(!mDataItems.get(position).isCheck){
					checkNum++;
				}
				mDataItems.get(position).setCheck(true);
				txtcount.setText("(" + checkNum+ ")");
				layout.setVisibility(View.VISIBLE);
				mHistoryAdapter.notifyDataSetChanged();
			}
			@Override
			public void onItemClick(int position) {
				// In multi-select mode a tap does nothing in this callback.
				if(!isMulChoice){
					checkNum=0;
					setSeclectionItem(position);
					RecordListItem item = (RecordListItem) RecordLocalListActivity.this.getItem(position);
					String fName = item.fName;
					String mid = item.mid;
					String details = item.details;
					byte state = item.state;
					String time = item.timeLong;
					String bdate = item.bdate;
					String pregnancy = item.pregnancy;
					// 跳转到RecordTocoActivityLocal查看记录
					if(item.state != 1){
						Intent intent = new Intent(RecordLocalListActivity.this, RecordTocoActivityLocal.class);
						intent.putExtra("f_name", fName);
						intent.putExtra("f_id", mid);
						intent.putExtra("FS",item.state);
						intent.putExtra("details", details);
						intent.putExtra("timeLong", time);
						intent.putExtra(Utils.bdate, bdate);
						intent.putExtra("pregnancy", pregnancy);
						intent.putExtra("position", position);
						startActivity(intent);
						ActivityUtils.enterAnim(RecordLocalListActivity.this);
					}
				}
			}
		};
		// Assigned before the adapter is built so the adapter binds to the shared list that
		// onResume's scan fills.
		mDataItems = RecordActivity.mDataItems;
		
		
		mHistoryAdapter = new LocalRecordBaseAdapter(RecordLocalListActivity.this, mDataItems,txtcount,onlongClick);
		mListView.setAdapter(mHistoryAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mHandler.sendEmptyMessage(MSG_SCAN_LOCAL);
		sp=getSharedPreferences("config", MODE_PRIVATE);
		SharedPreferences.Editor editor=sp.edit();
		// Clears the stored "mid" in the "config" preferences on every resume; commit writes
		// synchronously.
		editor.putString("mid", "");
		editor.commit();
	}

	private void initView() {
		back = (ImageButton) findViewById(R.id.back);
		mListView = (GridView) findViewById(R.id.frag_record_gv);
		layout=(RelativeLayout) findViewById(R.id.relative);
		selectall = (RelativeLayout) findViewById(R.id.select_all);
		cancle = (Button) findViewById(R.id.cancle);
		delete = (Button) findViewById(R.id.delete);
		txtcount = (TextView) findViewById(R.id.txtcount);
		back.setOnClickListener(this);
		selectall.setOnClickListener(this);
		cancle.setOnClickListener(this);
		delete.setOnClickListener(this);
	}
	
	/**
	 * 设置选择项
	 * @param position
	 */
	public void setSeclectionItem(int position) {
		// 更新状态
		mHistoryAdapter.setSeclection(position);
		mHistoryAdapter.notifyDataSetChanged();
	}
	
	public Object getItem(int position) {
		return mHistoryAdapter.getItem(position);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			// In multi-select, back only leaves that mode: unchecks every item, zeroes the count
			// and hides the selection bar. Otherwise it closes the screen with the exit animation.
			if(isMulChoice){
				isMulChoice=false;
				for(int i=0;i<mDataItems.size();i++){
					mDataItems.get(i).setCheck(false);
					checkNum=0;
					delList.clear();
					txtcount.setText(checkNum+"");
				}
				delList.clear();
				mHistoryAdapter.notifyDataSetChanged();
				layout.setVisibility(View.GONE);
			}else{
				finish();
				ActivityUtils.exitAnim(this);
			}
			break;
		case R.id.select_all:
			// Checks every item and sets checkNum to the list size; the selection bar's visibility
			// is not changed here.
			isMulChoice=true;
			for(int i=0;i<mDataItems.size();i++){
				mDataItems.get(i).setCheck(true);
			}
			mHistoryAdapter.notifyDataSetChanged();
			checkNum=mDataItems.size();
			txtcount.setText("(" + checkNum+ ")");
			break;
		case R.id.cancle:
			isMulChoice=false;
			for(int i=0;i<mDataItems.size();i++){
				mDataItems.get(i).setCheck(false);
				checkNum=0;
				delList.clear();
				txtcount.setText(checkNum+"");
			}
			delList.clear();
			mHistoryAdapter.notifyDataSetChanged();
			layout.setVisibility(View.GONE);
			break;
		case R.id.delete:
			// Counts the checked items into delList. If there are none, multi-select mode is
			// turned back on and a toast asks for a selection; otherwise the confirm dialog opens
			// with isMulChoice left false.
			isMulChoice=false;
			checkNum = 0;
			delList.clear();
			for (RecordListItem item : mDataItems) {
				if (item.isCheck()) {
					delList.add(true);
				}
			}
			if (delList.size() <= 0) {
				isMulChoice = true;
				ToastCommom.createToastConfig().ToastShow(
						this, null,
						getResources().getString(R.string.choose_to_delete_the_file));
			}else{
				showDeleteDialog();
			}
			break;
		}
	
	}
	public void scanLocalFiles() {
		// Returns with no change if the folder is missing or is a plain file. Example:
		// "a_b_123.mp3" gives the stem "a_b_123", needs "a_b_123.fhr" beside it, splits into three
		// parts and takes 123 as the time.
		if (Utils.RecordFile == null || !Utils.RecordFile.exists() || Utils.RecordFile.isFile()) {
			return;
		}
		Calendar calendar = Calendar.getInstance();
		// The first two values of Pregnant.getTime, from this calendar and the record's time, are
		// shown as weeks and days.
		Calendar birCal = BabyApplication.pregnant.getCalendar();
		File[] subFiles = Utils.RecordFile.listFiles();
		if (subFiles == null) {
			return;
		}
		for (File f : subFiles) {
			String fn = f.getName();
			if (fn.endsWith(".mp3")) {
				RecordListItem item = new RecordListItem(fn, false);
				int endLen = ".mp3".length();
				String name = fn.substring(0, fn.length() - endLen);
				String fhrName = name + ".fhr";
				File fhrFile = new File(Utils.RecordFile, fhrName);
				if (!fhrFile.exists() || !fhrFile.isFile()) {
					continue;
				}
				String[] dataStr = name.split("[_]");
				String phone = null;
				long milTime = 0;
				String mid = null;
				int toatTime;
				FhrHeader fh = new FhrHeader();
				fh.readFromFile(fhrFile);
				// 每帧24字节
				if (fh.getVersion() >= 1) {
					toatTime = (int) ((fhrFile.length() - FhrHeader.LENGTH)
							/ 24L);
				}else{
					toatTime = (int) (fhrFile.length() / 24L);
				}
				// A name with three parts has its time in the third part; one with four parts has
				// it in the fourth, its first part as phone, and from header version 2 a mid read
				// from the header unless midLength is -1. A non-numeric time skips the file; any
				// other part count leaves milTime at 0.
				if (dataStr.length == 3) {
					try {
						milTime = Long.parseLong(dataStr[2]);
					} catch (NumberFormatException e) {
						continue;
					}
				} else if (dataStr.length == 4) {
					try {
						milTime = Long.parseLong(dataStr[3]);
					} catch (NumberFormatException e) {
						continue;
					}
					phone = dataStr[0];
					if (fh.getVersion() >= 2) {
						if (fh.midLength != -1) {
							mid = String.valueOf(fh.mid, 0, fh.midLength);
						}
					}
				}
				calendar.setTimeInMillis(milTime);
				
				int[] times = Pregnant.getTime(birCal, calendar);
				int yunzhou = times[0];
				// Week is padded to two digits: week 5, day 3 gives "05", the week string, "3",
				// the day string. The result is parsed as HTML into a Spanned.
				String ageStr = String.format("%02d"+BabyApplication.mContext.getString(R.string.week)+"%d"+BabyApplication.mContext.getString(R.string.day),times[0],times[1]);
				Spanned menstrualAge = Html.fromHtml(ageStr);
				String time = String.format("%02d:%02d",
						calendar.get(Calendar.HOUR_OF_DAY),
						calendar.get(Calendar.MINUTE));
				String date = (String) DateFormat.format(
						"yyyy-MM-dd HH:mm:ss",
						calendar.getTimeInMillis());
				item.pAge = menstrualAge;
				item.time = time;
				item.date = date;
				item.milTime = milTime;
				item.fName = name;
				item.name = fn;
				item.mid = mid;
				item.phone = phone;
				item.toatTime = toatTime;
				item.yunzhou = yunzhou;
				// Stems containing "_fhr.json" are built but not added to the list.
				if(!name.contains("_fhr.json")){
					mDataItems.add(item); 
				}
			}
		}
	}
	/**
	 * 按记录时间倒序排序
	 */
	private void sort() {
		try {
			if (mDataItems.size() >= 0) {
				// Any exception from sorting is swallowed, leaving the list in folder order.
				Collections.sort(mDataItems, new ItemsCompatator());
			}
		} catch (Exception e) {

		}
	}
	public class ItemsCompatator implements Comparator<RecordListItem> {
		@Override
		public int compare(RecordListItem lhs, RecordListItem rhs) {
			long recordTime1 = lhs.milTime;
			long recordTime2 = rhs.milTime;
			// Larger milTime sorts first: compare(100, 200) returns 1, so the item at 200 comes
			// before the one at 100.
			return (recordTime1 < recordTime2) ? 1 : (recordTime1 > recordTime2) ? -1
					: 0;
		}
	}
	/**
	 * 显示提示弹框
	 */
	private void showDeleteDialog() {
		// The dialog object is made once and reused. show() runs before setContentView so the
		// custom inflated layout replaces the dialog's own content.
		if (choiceDialog == null) {
			choiceDialog = new AlertDialog.Builder(this).create();
		}
		choiceDialog.show();
		Window window = choiceDialog.getWindow();
		View layout1 = LayoutInflater.from(this).inflate(R.layout.dialog_delete_choice, null);
		TextView titleTv = (TextView) layout1.findViewById(R.id.choice_dlg_title_tv);
		TextView contentTv = (TextView) layout1.findViewById(R.id.choice_dlg_content_tv);
		titleTv.setText(R.string.prompt);
		int size = delList.size();
		contentTv.setText(getResources().getString(R.string.delete)+size+getResources().getString(R.string.delete_item));
		Button posiBtn = (Button) layout1.findViewById(R.id.choice_dlg_posi_btn);
		Button negaBtn = (Button) layout1.findViewById(R.id.choice_dlg_nega_btn);

		// Confirm deletes only when items were counted, then resets the count and hides the
		// selection bar.
		posiBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(delList.size()>0){
					delectFiles();
				}
				checkNum=0;
				txtcount.setText(checkNum+"");
				delList.clear();
				mHistoryAdapter.notifyDataSetChanged();
				layout.setVisibility(View.GONE);
				choiceDialog.dismiss();
			}
		});
		// Cancel leaves multi-select and unchecks every item without deleting anything.
		negaBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isMulChoice=false;
				checkNum=0;
				txtcount.setText(checkNum+"");
				delList.clear();
				int len=mDataItems.size();
				for(int i=0;i<len;i++){
					mDataItems.get(i).isCheck=false;
				}
				mHistoryAdapter.notifyDataSetChanged();
				layout.setVisibility(View.GONE);
				choiceDialog.dismiss();
			}
		});
		int width = (int) getResources().getDimension(R.dimen.dialog_width);
		int height = (int) getResources().getDimension(R.dimen.dialog_height);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width,height);
		params.gravity = Gravity.CENTER;
		window.setContentView(layout1, params);
		// Touches outside the dialog do not close it; one of its two buttons must be pressed.
		choiceDialog.setCanceledOnTouchOutside(false);
	}
	/**
	 * 删除文件
	 */
	public void delectFiles() {
		File mhFile = Utils.RecordFile;
		// Index loop with i-- after each removal: with checked items at 2 and 3, removing 2 shifts
		// 3 down to 2, i drops to 1 and the loop's ++ revisits 2.
		for (int i = 0; i < mDataItems.size(); i++) {
			RecordListItem item = mDataItems.get(i);
			if (item.isCheck) {
				// States 0 and 2 delete the .fhr, .wav and .mp3 files sharing the stem, ignoring
				// failed deletes. Other states show a toast, uncheck the item and keep it.
				if (item.state == 0) {
					// 删除本地文件 (fhr,wav,mp3)
					File fhr = new File(mhFile, item.fName + ".fhr");
					File wav = new File(mhFile, item.fName + ".wav");
					File mp3 = new File(mhFile, item.fName + ".mp3");
					fhr.delete();
					wav.delete();
					mp3.delete();
					// Removal also changes RecordActivity's list, since it is the same object.
					mDataItems.remove(i);
					i--;
				} else if (item.state == 2) {
					File fhr = new File(mhFile, item.fName + ".fhr");
					File wav = new File(mhFile, item.fName + ".wav");
					File mp3 = new File(mhFile, item.fName + ".mp3");
					fhr.delete();
					wav.delete();
					mp3.delete();
					mDataItems.remove(i);
					i--;
				} else {
					ToastCommom.createToastConfig().ToastShow(this, null, getResources().getString(R.string.network_data_deleted));
					item.isCheck = false;
				}
			}
		}
		mHistoryAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			// The hardware back key does what the on-screen back button does and returns true to
			// consume the event.
			case KeyEvent.KEYCODE_BACK: 
				if(isMulChoice){
					isMulChoice=false;
					for(int i=0;i<mDataItems.size();i++){
						mDataItems.get(i).setCheck(false);
						checkNum=0;
						delList.clear();
						txtcount.setText(checkNum+"");
					}
					delList.clear();
					mHistoryAdapter.notifyDataSetChanged();
					layout.setVisibility(View.GONE);
				}else{
					finish();
					ActivityUtils.exitAnim(this);
				}
			    return true;
		}
		return super.onKeyDown(keyCode, event);  
	}
}
