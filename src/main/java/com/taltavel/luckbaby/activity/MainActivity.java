/*
 * Runs the app's main screen: a ViewPager of five fragments driven by a bottom RadioGroup of four
 * buttons, and a title bar whose widgets change with each tab. A button check moves the pager and
 * rewrites the title bar, and a page swipe checks the matching button, so both paths end in
 * onCheckedChanged. The home title shows the day held in currentCal. The previous, next and
 * back-to-today buttons move that day, and onResume and the home tab reset it to now. The activity
 * also owns a static Handler for push payloads and asks for runtime and notification permissions
 * at start-up.
 */
package com.taltavel.luckbaby.activity;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taltavel.luckbaby.BabyApplication;
import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.bean.Pregnant;
import com.taltavel.luckbaby.fragment.BaseConnentFragment;
import com.taltavel.luckbaby.fragment.ClassKnowFragment;
import com.taltavel.luckbaby.fragment.HomeFragment;
import com.taltavel.luckbaby.fragment.MyFragment;
import com.taltavel.luckbaby.fragment.RecordFragment;
import com.taltavel.luckbaby.push.MessageUtils;
import com.taltavel.luckbaby.utils.PermisionUtils;
import com.taltavel.luckbaby.utils.SetTranslucentStatus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

/**
 * Hosts four pages in a ViewPager kept in step with the bottom RadioGroup. Checking a button
 * drives both the page and the title bar, so every page change must end in a button check.
 * A fifth page, the classes (mMoreFragment), follows My and is reached by swiping on from it.
 */
public class MainActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

	/** 主页面、记录页面、我的页面的fragment */
	private HomeFragment mHomeFragment;
	private RecordFragment mRecordFragment;
	private MyFragment mMyFragment;
	/**
	 * Same list the adapter holds; instantiateItem writes restored fragment instances back into
	 * it, so positions 0..4 stay home, connect, record, my and classes.
	 */
	private List<Fragment> fragments = new ArrayList<Fragment>();
	private MyViewPagerAdapter myViewPagerAdapter;// ViewPager适配器
	private ViewPager mViewPager;// 滑动切换页面的ViewPager
	private ClassKnowFragment mMoreFragment;
	private BaseConnentFragment mBaseBluetoothConnentFragment;
	private TextView mTitleName;
	private TextView mTitleNameBT;
	private TextView mTitleNameNameRecord, mTitleNameMy;
	private ImageButton mImageButtonOpenMenu;
	private ImageButton mIbPrev;//前一天的向左图标
	private ImageButton mIbNext;//下一天的向右图标
	private Button mBackDateBtn;//返回今天按钮
	private ImageView mSelectBtn;//选择按钮
	private RadioGroup mRadioGroup;
	private RadioButton mRadioButtonHome, mRadioButtonMonitor, mRadioButtonRecord, mRadioButtonMy;
	/**
	 * Buttons in page order 0..3; onPageSelected and setCurrentPage index into it, so its order
	 * must match the fragments list.
	 */
	private ArrayList<RadioButton> btnTitles;
	private RelativeLayout mRelativeLayout;

	/**
	 * Day shown in the home title; prev and next shift it by one day, and the home tab,
	 * back-to-today button and onResume reset it to now.
	 */
	private Calendar currentCal;

	/**
	 * First element of Pregnant.getTime for the stored date and today, computed once in initData;
	 * at 45 or more the home title shows 45+ instead of the time string.
	 */
	private int yunzhou;

	private SharedPreferences sp = null;
	/**
	 * Time of the last back press that showed the exit toast; starting at 0 makes the first press
	 * always fall outside the 2000 ms window.
	 */
	private long exitTime = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置沉浸式状态栏的颜色
		SetTranslucentStatus.setStatusBarColor(this);
		setContentView(R.layout.activity_main);
		// initData runs before initView and setCurrentPage(0) because checking the home button
		// fires onCheckedChanged, which reads yunzhou and sp.
		initData();
		initView();
		// Needs btnTitles from initView; checking index 0 also fills in the home title.
		setCurrentPage(0);

		//推送服务,接收数据消息
		handler = new DemoHandler();

		// android 6.0以上动态权限申请
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			PermisionUtils.checkSelfPermissionReadWrite(MainActivity.this); //读写权限
		}

		//检测通知权限
		boolean permissionOpen = PermisionUtils.notificationPermission(this);
		// When notifications are off, a dialog offers to open their settings page.
		if (!permissionOpen) {
			String warn = getString(R.string.prompt);
			String tips = getString(R.string.open_notification);
			this.gotoNotifcationSettingDialog(warn, tips);
		}
	}

	/**
	 * 数据初始化
	 */
	private void initData() {
		// The login properties may be absent; then uid and pwd keep whatever values they already
		// had.
		Properties pro = BabyApplication.pregnant.getProObject(this);
		if (pro != null) {
			BabyApplication.uid = pro.getProperty("username", "");
			BabyApplication.pwd = pro.getProperty("password", "");
		}
		// These preferences hold selectFragmentIndex, which the monitor tab reads on every check
		// to pick its title.
		sp = getSharedPreferences("config", MODE_PRIVATE);
		sp.getString("selectFragmentIndex", "0");

		currentCal = Calendar.getInstance();
		Calendar birCal = BabyApplication.pregnant.getCalendar();
		int[] times = Pregnant.getTime(birCal, currentCal);
		yunzhou = times[0];

	}


	/**
	 * 初始化View和当前界面
	 */
	private void initView() {
		mImageButtonOpenMenu = (ImageButton) findViewById(R.id.ibTitleBtnLeft);
		mTitleName = (TextView) findViewById(R.id.titleName);
		mTitleNameBT = (TextView) findViewById(R.id.titleNameBT);
		mTitleNameNameRecord = (TextView) findViewById(R.id.titleNameRecord);
		mTitleNameMy = (TextView) findViewById(R.id.titleNameMy);

		mIbPrev = (ImageButton) findViewById(R.id.btn_prev);
		mIbNext = (ImageButton) findViewById(R.id.btn_next);
		mBackDateBtn = (Button) findViewById(R.id.home_back_date_btn);
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mRelativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout_color_white);
		mSelectBtn = (ImageView) findViewById(R.id.home_select_btn);

		// onClick has cases for btn_prev, btn_next and home_back_date_btn; any other id falls
		// through the switch.
		mImageButtonOpenMenu.setOnClickListener(this);
		mIbPrev.setOnClickListener(this);
		mIbNext.setOnClickListener(this);
		mBackDateBtn.setOnClickListener(this);

		btnTitles = new ArrayList<RadioButton>();
		btnTitles.add((RadioButton) findViewById(R.id.radio_btn_home));
		btnTitles.add((RadioButton) findViewById(R.id.radio_btn_monitor));
		btnTitles.add((RadioButton) findViewById(R.id.radio_btn_record));
		btnTitles.add((RadioButton) findViewById(R.id.radio_btn_my));
		mRadioButtonHome = (RadioButton) findViewById(R.id.radio_btn_home);
		mRadioButtonMonitor = (RadioButton) findViewById(R.id.radio_btn_monitor);
		mRadioButtonRecord = (RadioButton) findViewById(R.id.radio_btn_record);
		mRadioButtonMy = (RadioButton) findViewById(R.id.radio_btn_my);
		pushToastView = (TextView) findViewById(R.id.push_toast_point);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) pushToastView.getLayoutParams();

		// Integer division runs first: on a 1080-pixel-wide screen 1080 / 20 = 54, and 54 * 13
		// gives a left margin of 702 pixels, about 65% of the way across.
		params.leftMargin = dm.widthPixels / 20*13;
		mRadioButtonHome.setText(getResources().getText(R.string.home));
		mRadioButtonMonitor.setText(getResources().getText(R.string.monitor));
		mRadioButtonRecord.setText(getResources().getText(R.string.record));
		mRadioButtonMy.setText(getResources().getText(R.string.my));

		mRadioGroup = (RadioGroup) findViewById(R.id.radiogroup);
		// Each branch shows its own title widget, hides the others and moves the pager; when a
		// swipe caused the check, the setCurrentItem call lands on the page already showing.
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.radio_btn_home) {
					mViewPager.setCurrentItem(0);
					mTitleName.setVisibility(View.VISIBLE);
					if (yunzhou >= 45) {
						mTitleName.setText("45+");
					} else {
						mTitleName.setText(BabyApplication.pregnant.getTimeStr());
					}
					mTitleNameBT.setVisibility(View.GONE);
					mTitleNameMy.setVisibility(View.GONE);
					mTitleNameNameRecord.setVisibility(View.GONE);
					mImageButtonOpenMenu.setVisibility(View.GONE);

					mIbPrev.setVisibility(View.GONE);
					mIbNext.setVisibility(View.GONE);
					mBackDateBtn.setVisibility(View.GONE);
					mRelativeLayout.setBackgroundColor(getResources().getColor(R.color.pink));
					// Going to home discards any day chosen with prev or next and shows today
					// again.
					currentCal = Calendar.getInstance();
					mHomeFragment.setCurrentTime(currentCal);

					mSelectBtn.setVisibility(View.GONE);
				}

				if (checkedId == R.id.radio_btn_monitor) {
					mViewPager.setCurrentItem(1);

					// Values 0 to 3 each pick a title; any other stored value leaves
					// mTitleNameBT's text and visibility as they were.
					String selectFragmentIndex = sp.getString("selectFragmentIndex", "0");
					if (null != selectFragmentIndex && selectFragmentIndex.equals("0")) {
						mTitleNameBT.setVisibility(View.VISIBLE);
						mTitleNameBT.setText(R.string.connect_mode);
					} else if (null != selectFragmentIndex && selectFragmentIndex.equals("1")) {
						mTitleNameBT.setVisibility(View.VISIBLE);
						mTitleNameBT.setText(R.string.wired_connection);
					} else if (null != selectFragmentIndex && selectFragmentIndex.equals("2")) {
						mTitleNameBT.setVisibility(View.VISIBLE);
						mTitleNameBT.setText(R.string.bluetooth_connection);
					} else if (null != selectFragmentIndex && selectFragmentIndex.equals("3")) {
						mTitleNameBT.setVisibility(View.VISIBLE);
						mTitleNameBT.setText(R.string.wifi_connection);
					}

					mTitleName.setVisibility(View.GONE);
					mTitleNameMy.setVisibility(View.GONE);
					mTitleNameNameRecord.setVisibility(View.GONE);
					mImageButtonOpenMenu.setVisibility(View.GONE);

					mIbPrev.setVisibility(View.GONE);
					mIbNext.setVisibility(View.GONE);
					mBackDateBtn.setVisibility(View.GONE);

					mRelativeLayout.setBackgroundColor(getResources().getColor(R.color.pink));
					mSelectBtn.setVisibility(View.GONE);
				}

				if (checkedId == R.id.radio_btn_record) {
					mViewPager.setCurrentItem(2);
					mTitleNameNameRecord.setVisibility(View.VISIBLE);
					// mTitleName gets the record text but is then hidden; the visible record title
					// is mTitleNameNameRecord.
					mTitleName.setText(getResources().getString(R.string.record));
					mTitleName.setVisibility(View.GONE);

					mTitleNameBT.setVisibility(View.GONE);

					mTitleNameMy.setVisibility(View.GONE);
					mImageButtonOpenMenu.setVisibility(View.GONE);

					mIbPrev.setVisibility(View.GONE);
					mIbNext.setVisibility(View.GONE);
					mRelativeLayout.setBackgroundColor(getResources().getColor(R.color.pink));
					// The select button is shown only on the record tab; the other three branches
					// hide it.
					mSelectBtn.setVisibility(View.VISIBLE);

				}

				if (checkedId == R.id.radio_btn_my) {
					mViewPager.setCurrentItem(3);
					mTitleNameMy.setVisibility(View.VISIBLE);
					mTitleNameMy.setText(R.string.my);
					mTitleName.setVisibility(View.GONE);
					mTitleNameBT.setVisibility(View.GONE);
					mTitleNameNameRecord.setVisibility(View.GONE);
					mImageButtonOpenMenu.setVisibility(View.GONE);

					mIbPrev.setVisibility(View.GONE);
					mIbNext.setVisibility(View.GONE);

					mRelativeLayout.setBackgroundColor(getResources().getColor(R.color.pink));
					mSelectBtn.setVisibility(View.GONE);
				}

			}
		});
		// The order of these adds fixes the page indexes used elsewhere: 0 home, 1 connect, 2
		// record, 3 my, 4 classes.
		mHomeFragment = new HomeFragment();
		fragments.add(mHomeFragment);

		mBaseBluetoothConnentFragment = new BaseConnentFragment();
		fragments.add(mBaseBluetoothConnentFragment);

		mRecordFragment = new RecordFragment();
		fragments.add(mRecordFragment);

		mMyFragment = new MyFragment();
		fragments.add(mMyFragment);

		mMoreFragment = new ClassKnowFragment();
		fragments.add(mMoreFragment);

		// A limit of 3 keeps the four tab pages alive whichever tab is current.
		mViewPager.setOffscreenPageLimit(3);

		myViewPagerAdapter = new MyViewPagerAdapter(getSupportFragmentManager(), fragments);

		mViewPager.setAdapter(myViewPagerAdapter);
		// Page changes reach onPageSelected, which checks the matching button.
		mViewPager.setOnPageChangeListener(this);
		mViewPager.setCurrentItem(0);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_prev:
				// getTimeInt turns currentCal into a day index, and stepping back stops at index
				// 1. With today at 100 and currentCal at 101, the step lands on today and the
				// back-to-today button is hidden; from 105 it stays visible.
				int index0 = BabyApplication.pregnant.getTimeInt(currentCal);
				if (index0 > 1) {
					currentCal.add(Calendar.DAY_OF_MONTH, -1);
					mTitleName.setText(BabyApplication.pregnant.getTimeStr(currentCal));
					if (index0 == 1 + BabyApplication.pregnant.getTimeInt(Calendar.getInstance())) {
						mBackDateBtn.setVisibility(View.INVISIBLE);
					} else {
						mBackDateBtn.setVisibility(View.VISIBLE);
					}
				}
				break;

			case R.id.btn_next:
				int index1 = BabyApplication.pregnant.getTimeInt(currentCal);
				// Stepping forward stops at index 315; with today at 100, a press from 99 lands on
				// today and hides the back-to-today button.
				if (index1 < 315) {
					if (currentCal == null) {
						currentCal = Calendar.getInstance();
					}
					currentCal.add(Calendar.DAY_OF_MONTH, 1);
					mTitleName.setText(BabyApplication.pregnant.getTimeStr(currentCal));
					// The new day also goes to HomeFragment, so its content follows the title.
					mHomeFragment.setCurrentTime(currentCal);
					if (index1 == BabyApplication.pregnant.getTimeInt(Calendar.getInstance()) - 1) {
						mBackDateBtn.setVisibility(View.INVISIBLE);
					} else {
						mBackDateBtn.setVisibility(View.VISIBLE);
					}
				}
				break;

			case R.id.home_back_date_btn:
				// Resets to now, pushes that to HomeFragment and hides the button, since the shown
				// day is now today.
				currentCal = Calendar.getInstance();
				mTitleName.setText(BabyApplication.pregnant.getTimeStr(currentCal));
				mHomeFragment.setCurrentTime(currentCal);
				mBackDateBtn.setVisibility(View.INVISIBLE);
				break;
		}
	}

	/**
	 * ViewPager滑动状态监听
	 */
	public void onPageScrollStateChanged(int index) {
	}

	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	/**
	 * ViewPager触发监听事件,当前的页面作出改变就会触发
	 */
	public void onPageSelected(int index) {
		// index 0..3 must match btnTitles. Checking the button fires onCheckedChanged, which
		// updates the title bar. Its setCurrentItem call goes to the page already selected. The
		// classes page (4) has no button: My stays checked.
		if (index < btnTitles.size())
			btnTitles.get(index).setChecked(true);
	}

	/**
	 * 切换ViewPager页面,并选中对应的底部按钮
	 */
	public void setCurrentPage(int index) {
		// index must be 0..3; btnTitles has no entry for the classes page, so 4 throws
		// IndexOutOfBoundsException.
		mViewPager.setCurrentItem(index);
		btnTitles.get(index).setChecked(true);
	}

	/**
	 * 重置连接页面,并切换到监测页面
	 */
	public void reSet() {
		// The connect fragment is reset first, then the pager and button move to page 1.
		mBaseBluetoothConnentFragment.setFragment();
		mViewPager.setCurrentItem(1);
		btnTitles.get(1).setChecked(true);
		// Set after the check because onCheckedChanged first writes a title from the stored
		// selectFragmentIndex; this line replaces it with the connect-mode text.
		mTitleNameBT.setText(R.string.connect_mode);
	}

	/**
	 * ViewPager滑动界面的适配器
	 */
	public class MyViewPagerAdapter extends FragmentPagerAdapter {
		/**
		 * The activity's own fragments list; the one-argument constructor leaves it null, so
		 * getItem and getCount rely on the two-argument form.
		 */
		private List<Fragment> fragments;

		public MyViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		public MyViewPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
			super(fm);
			this.fragments = fragments;
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// After the activity is recreated, super.instantiateItem can return a fragment that
			// FragmentManager restored by tag instead of the one from getItem. Writing it back
			// into the list and into mHomeFragment or mBaseBluetoothConnentFragment keeps later
			// calls aimed at the fragment actually on screen.
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			fragments.set(position, fragment);
			if (fragment instanceof HomeFragment) {
				mHomeFragment = (HomeFragment) fragment;
			} else if (fragment instanceof BaseConnentFragment) {
				mBaseBluetoothConnentFragment = (BaseConnentFragment) fragment;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			super.destroyItem(container, position, object);

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Two back presses within 2000 ms exit. The first stamps exitTime and shows the
				// toast; a second press inside that window finishes and ends the process. Back is
				// consumed either way.
				if ((System.currentTimeMillis() - exitTime) > 2000) {
					Toast.makeText(this, getString(R.string.exit),Toast.LENGTH_SHORT).show();
					exitTime = System.currentTimeMillis();
				} else {
					finish();
					System.exit(0); // 直接退出APP
				}
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	@Override
	protected void onResume() {
		super.onResume();

		// Each resume resets the home day to now and hides back-to-today, whichever tab is
		// showing; yunzhou is not recomputed here.
		currentCal = Calendar.getInstance();
		mHomeFragment.setCurrentTime(currentCal);

		if (yunzhou >= 45) {
			mTitleName.setText("45+");
		} else {
			mTitleName.setText(BabyApplication.pregnant.getTimeStr());
		}
		mBackDateBtn.setVisibility(View.GONE);
		// Tab labels are read again from resources on every resume.
		mRadioButtonHome.setText(getResources().getText(R.string.home));
		mRadioButtonMonitor.setText(getResources().getText(R.string.monitor));
		mRadioButtonRecord.setText(getResources().getText(R.string.record));
		mRadioButtonMy.setText(getResources().getText(R.string.my));

	}

	@Override
	protected void onDestroy() {
		// Dismissing a dialog that is still showing before the activity is destroyed avoids a
		// leaked window.
		if (notifcationDialog != null && notifcationDialog.isShowing()) {
			notifcationDialog.dismiss();
		}
		super.onDestroy();

	}

	/*********************************** 接收推送消息 *******************************************/
	public static StringBuilder payloadData = new StringBuilder();

	private static DemoHandler handler;

	public class DemoHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// Only what 0 is handled: the payload is logged and passed to MessageUtils.showMessage
			// with the app name, its text and RecordNetListActivity as target; other codes are
			// dropped.
			switch (msg.what) {

				case 0:
					Log.e("TAG", "receiver payload1 = " + msg.obj);

					MessageUtils.showMessage(getApplicationContext(), RecordNetListActivity.class, getResources().getString(R.string.app_name), msg.obj + "", 0);
					break;

				default:
					break;
			}
		}
	}
	private TextView pushToastView;

	/**
	 * Static entry point that lets code without an activity reference post push messages; handler
	 * is set only in onCreate.
	 */
	public static void sendMessage(Message msg) {
		handler.sendMessage(msg);
	}
	private AlertDialog notifcationDialog;
	private AlertDialog permissionDialog;
	private TextView titleTv;
	private TextView contentTv;

	private void gotoNotifcationSettingDialog(String title, String content){
		// One dialog is reused across calls. show() comes before the window content is set, so the
		// custom layout replaces the dialog's default view instead of being overwritten when that
		// view is first built.
		if (notifcationDialog == null)
			notifcationDialog = new AlertDialog.Builder(this).create();
		notifcationDialog.show();
		Window window = notifcationDialog.getWindow();
		View layout = LayoutInflater.from(this).inflate(R.layout.dialog_delete_choice, null);
		titleTv = (TextView) layout.findViewById(R.id.choice_dlg_title_tv);
		contentTv = (TextView) layout.findViewById(R.id.choice_dlg_content_tv);
		titleTv.setVisibility(View.VISIBLE);
		titleTv.setText(title);
		contentTv.setText(content);
		Button posiBtn = (Button) layout.findViewById(R.id.choice_dlg_posi_btn);
		Button negaBtn = (Button) layout.findViewById(R.id.choice_dlg_nega_btn);
		posiBtn.setText(this.getString(R.string.to_allow));
		negaBtn.setText(this.getString(R.string.cancel));
		posiBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				notifcationDialog.dismiss();
				// The dialog closes first, then the notification settings are opened for this app.
				PermisionUtils.openNotificationPermissionSetting(MainActivity.this);
			}
		});

		negaBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				notifcationDialog.dismiss();
			}
		});
		// Size comes from dimension resources, converted to pixels and truncated to int.
		int width = (int) getResources().getDimension(R.dimen.dialog_width);
		int height = (int) getResources().getDimension(R.dimen.dialog_height);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, height);
		window.setContentView(layout,params);
		// Touches outside the dialog do not close it.
		notifcationDialog.setCanceledOnTouchOutside(false);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		String tips = "";
		boolean hasPermissionDismiss = false;
		// Codes 101, 102 and 103 map to the read/write, camera and record-audio tips. Any -1
		// (PackageManager.PERMISSION_DENIED) in a request shows one explanation dialog. An empty
		// grantResults, as for an interrupted request, shows nothing.
		if (101 == requestCode){
			for (int i = 0; i < grantResults.length; i++) {
				if (grantResults[i] == -1){
					hasPermissionDismiss = true;
				}
			}
			//如果有禁止的权限，
			if (hasPermissionDismiss){
				tips = getString(R.string.read_write);
				PermisionUtils.showPermissionDialog(MainActivity.this , tips);
			}
		}else if (102 == requestCode){
			for (int i = 0; i < grantResults.length; i++) {
				if (grantResults[i] == -1){
					hasPermissionDismiss = true;
				}
			}
			//如果有禁止的权限，
			if (hasPermissionDismiss){
				tips = getString(R.string.camra);
				PermisionUtils.showPermissionDialog(MainActivity.this , tips);
			}
		}else if (103 == requestCode){
			for (int i = 0; i < grantResults.length; i++) {
				if (grantResults[i] == -1){
					hasPermissionDismiss = true;
				}
			}
			//如果有禁止的权限，
			if (hasPermissionDismiss){
				tips = getString(R.string.record_audio);
				PermisionUtils.showPermissionDialog(MainActivity.this , tips);
			}
		}


	}
}
