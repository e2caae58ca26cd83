/*
 * Builds the home screen: the pregnancy day count, the baby's length and weight, an expandable
 * list of baby change, mother change and tips, and five tiles that open monitoring screens or send
 * MainActivity back to monitoring. The constructor takes a day index from
 * BabyApplication.pregnant. initData loads gestation.xml into the static
 * ReadBabyInfosUtils.babyInfoList once and reads the entry at that index. initListData then picks
 * a tip from yunzhou, fills the texts and rebuilds the list adapter. setCurrentTime repeats the
 * lookup for another date, but only once the views exist.
 */
package com.taltavel.luckbaby.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltavel.luckbaby.BabyApplication;
import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.activity.MainActivity;
import com.taltavel.luckbaby.adapter.IndicatorExpandableListAdapter;
import com.taltavel.luckbaby.bean.BabyInfo;
import com.taltavel.luckbaby.bean.Pregnant;
import com.taltavel.luckbaby.health.HealthActivity;
import com.taltavel.luckbaby.oxygen.OxygenActivity;
import com.taltavel.luckbaby.pressure.NibpMonitorActivity;
import com.taltavel.luckbaby.utils.ActivityUtils;
import com.taltavel.luckbaby.utils.ReadBabyInfosUtils;
import com.taltavel.luckbaby.utils.UpdateManager;
import com.taltavel.luckbaby.view.WaveView;
import com.taltavel.luckbaby.weight.WeightActivity;

import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

public class HomeFragment extends Fragment implements View.OnClickListener {

	private View rootView;
	private WaveView waveView = null;

	private TextView mDate;// 时间（提示怀孕多少天或宝宝出生多少天）
	private TextView mBabyLength;// 长度
	private TextView mBabyWeight;// 重量

	private Calendar currentCal;// 当前

	private String high;// 长度，普通孕期提示用的
	private String weight;// 体重，普通孕期提示用的
	private String babychange;// 宝宝变化
	private String motherchange;// 妈妈变化
	private String pregnancy_tips;// 孕期提示

	private int yunzhou;

	private LinearLayout ll_fetal_monitor;// 胎心监护
	private LinearLayout ll_postpartum;// 产后复查
	private LinearLayout ll_blood_pressure;// 无创血压
	private LinearLayout ll_blood_oxygen;// 血氧监测
	private LinearLayout ll_weight;// 体重监测
	private ImageView baby_iv;

	private static final int MSG_UPDATE = 1;

	private int currentBabyDate = -1;

	private ExpandableListView listView = null;

	private IndicatorExpandableListAdapter adapter = null;

	/**
	 * getInstance shares one instance through this static field. Because rootView is cached too,
	 * the same view tree is reused across attachments.
	 */
	private static HomeFragment mFragment;

	private String[] BOOKS1;

	private String[][] FIGURES;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE:
				UpdateManager manager = new UpdateManager(
						HomeFragment.this.getActivity());
				// 检查软件更新

				manager.checkUpdateNoToast();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * BabyApplication.pregnant must be set before the fragment is constructed, because the day
	 * index is read here.
	 */
	public HomeFragment() {
		// 默认
		currentBabyDate = BabyApplication.pregnant.getTimeInt();
	}

	public static HomeFragment getInstance() {
		if (mFragment == null) {
			mFragment = new HomeFragment();
		}
		return mFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (rootView == null) {
			// The layout is inflated without a parent, so the container passed in is not used.
			rootView = LayoutInflater.from(getActivity()).inflate(
					R.layout.fragment_home, null);

			initData();
			initView();
			// The update check is posted rather than called directly, so it runs after
			// onCreateView returns, on the handler's thread.
			handler.sendEmptyMessage(MSG_UPDATE);

		}
		if (rootView != null)
			return rootView;
		else
			return super.onCreateView(inflater, container, savedInstanceState);
	}

	private void initData() {
		try {
			// The list is static and loaded only while it is null, so the asset is parsed at most
			// once while it stays loaded.
			if (ReadBabyInfosUtils.babyInfoList == null)
				ReadBabyInfosUtils.getBabyInfoList(getActivity().getAssets()
						.open("gestation.xml"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		// currentBabyDate is used directly as a list index, so it must lie within the entries
		// parsed from gestation.xml.
		BabyInfo cur = ReadBabyInfosUtils.babyInfoList.get(currentBabyDate);
		high = cur.getHigh();
		weight = cur.getWeight();
		babychange = cur.getBabychange();
		motherchange = cur.getMotherchange();
		babychange = cur.getBabychange();
		motherchange = cur.getMotherchange();
	}

	public void initView() {
		baby_iv = (ImageView) rootView.findViewById(R.id.baby_iv);

		ll_fetal_monitor = (LinearLayout) rootView
				.findViewById(R.id.ll_fetal_monitor);// 胎心监护
		ll_postpartum = (LinearLayout) rootView.findViewById(R.id.ll_postpartum);// 产后复查
		ll_blood_pressure = (LinearLayout) rootView
				.findViewById(R.id.ll_blood_pressure);// 无创血压
		ll_blood_oxygen = (LinearLayout) rootView.findViewById(R.id.ll_blood_oxygen);// 血氧监测
		ll_weight = (LinearLayout) rootView.findViewById(R.id.ll_weight);// 体重监测

		ll_fetal_monitor.setOnClickListener(this);
		ll_postpartum.setOnClickListener(this);
		ll_blood_pressure.setOnClickListener(this);
		ll_blood_oxygen.setOnClickListener(this);
		ll_weight.setOnClickListener(this);

		waveView = (WaveView) rootView.findViewById(R.id.waveline);
		waveView.setWaveHeightListener(new WaveView.WaveHeightListener() {

			@Override
			public void currentWaveHeightMove(final float currentWavePercent) {
			}
		});
		mDate = (TextView) rootView.findViewById(R.id.info_day);
		mBabyLength = (TextView) rootView.findViewById(R.id.info_high);
		mBabyWeight = (TextView) rootView.findViewById(R.id.info_weight);

		initListData();
	}

	/**
	 * yunzhou comes from the present time, not from the calendar passed to setCurrentTime, so the
	 * tip tracks today while the stats follow currentBabyDate.
	 */
	private void initListData() {
		currentCal = Calendar.getInstance();
		Calendar birCal = BabyApplication.pregnant.getCalendar();
		int[] times = Pregnant.getTime(birCal, currentCal);
		yunzhou = times[0];
		// Each range is half-open. For example, yunzhou 20 falls in 17..20 and picks
		// pregnancy_tips4. Values of 43 or more, and negative values, reach the else and reuse
		// pregnancy_tips11.
		if (0 <= yunzhou && yunzhou < 12) {
			pregnancy_tips = getActivity().getResources().getString(
					R.string.pregnancy_tips1);
		} else if (12 <= yunzhou && yunzhou < 13) {
			pregnancy_tips = getActivity().getResources().getString(
					R.string.pregnancy_tips2);
		} else if (13 <= yunzhou && yunzhou < 17) {
			pregnancy_tips = getActivity().getResources().getString(
					R.string.pregnancy_tips3);
		} else if (17 <= yunzhou && yunzhou < 21) {
			pregnancy_tips = getActivity().getResources().getString(
					R.string.pregnancy_tips4);
		} else if (21 <= yunzhou && yunzhou < 25) {
			pregnancy_tips = getActivity().getResources().getString(
					R.string.pregnancy_tips5);
		} else if (25 <= yunzhou && yunzhou < 29) {
			pregnancy_tips = getActivity().getResources().getString(
					R.string.pregnancy_tips6);
		} else if (29 <= yunzhou && yunzhou < 33) {
			pregnancy_tips = getActivity().getResources().getString(
					R.string.pregnancy_tips7);
		} else if (33 <= yunzhou && yunzhou < 36) {
			pregnancy_tips = getActivity().getResources().getString(
					R.string.pregnancy_tips8);
		} else if (36 <= yunzhou && yunzhou < 37) {
			pregnancy_tips = getActivity().getResources().getString(
					R.string.pregnancy_tips9);
		} else if (37 <= yunzhou && yunzhou < 38) {
			pregnancy_tips = getActivity().getResources().getString(
					R.string.pregnancy_tips10);
		} else if (38 <= yunzhou && yunzhou < 43) {
			pregnancy_tips = getActivity().getResources().getString(
					R.string.pregnancy_tips11);
		} else {
			pregnancy_tips = getActivity().getResources().getString(
					R.string.pregnancy_tips11);
		}
		// The index is capped at 280, so 280 - currentBabyDate is never negative; for example, 250
		// shows 30. The cap also overwrites the field.
		if (currentBabyDate >= 280)
			currentBabyDate = 280;
		// Each language gets its own '#'-separated text. When yunzhou is 45 or more, a fixed 45+
		// prefix replaces getTimeStr.
		if (isZh()) {
			if (yunzhou >= 45) {
				mDate.setText("孕45+#宝宝" + (280 - currentBabyDate)
						+ getResources().getString(R.string.day) + "后出生#");

			} else {
				mDate.setText("孕" + BabyApplication.pregnant.getTimeStr()
						+ "#宝宝" + (280 - currentBabyDate)
						+ getResources().getString(R.string.day) + "后出生#");

			}
		} else if (isEs()) {
			if (yunzhou >= 45) {
				mDate.setText("45+#beb\u00e9 nacido " + (280 - currentBabyDate)
						+ "d\u00edas despu\u00e9s#");
			} else {
				mDate.setText(BabyApplication.pregnant.getTimeStr()
						+ "#beb\u00e9 nacido " + (280 - currentBabyDate)
						+ "d\u00edas despu\u00e9s#");
			}
		} else {
			if (yunzhou >= 45) {

				mDate.setText("45+#baby " + (280 - currentBabyDate)
						+ " days born#");

			} else {
				mDate.setText(BabyApplication.pregnant.getTimeStr() + "#baby "
						+ (280 - currentBabyDate) + " days born#");
			}
		}
		mBabyLength.setText(getResources().getString(R.string.baby_height)
				+ high + "mm");// 长
		mBabyWeight.setText(getResources().getString(R.string.baby_weight)
				+ weight + "g");// 重称
		String[] BOOKS = new String[] {
				getResources().getString(R.string.baby_change),
				getResources().getString(R.string.mom_change),
				getResources().getString(R.string.pregnancy_tips) };

		// 文字不足截取长度时显示全文
		String babyChangeStr = babychange;
		String motherchangeStr = motherchange;
		String pregnancyTipsStr = pregnancy_tips;
		// The previews are cut to 12, 12 and 14 characters before "..." is added. For example, a
		// 20-character babychange shows its first 12 characters followed by "...".
		if (babychange.length() >= 12) {
			babyChangeStr = babychange.substring(0, 12);
		}
		
		if(motherchange.length() >= 12)  {
			motherchangeStr = motherchange.substring(0, 12);
			
		}
		if(pregnancy_tips.length() >= 14){
			pregnancyTipsStr = pregnancy_tips.substring(0, 14);
		}
		
		// Only a Chinese locale gets previews and child text. Other locales get empty summaries
		// and no children, so their groups expand to nothing.
		if (isZh()) {
			BOOKS1 = new String[] { babyChangeStr + "...",
					motherchangeStr + "...",
					pregnancyTipsStr + "..." };
			FIGURES = new String[][] { new String[] { babychange },
					new String[] { motherchange }, new String[] { pregnancy_tips } };

		} else {
			BOOKS1 = new String[] { "", "",
					"" };
			FIGURES = new String[][] { new String[] {},
					new String[] {}, new String[] {} };
		}

		listView = (ExpandableListView) rootView
				.findViewById(R.id.expandable_list);
		adapter = new IndicatorExpandableListAdapter(BOOKS, BOOKS1, FIGURES);
		listView.setAdapter(adapter);

		// The default indicator is removed because the adapter draws its own. It is given the
		// expanded state from before the toggle, and returning false lets the list do the expand
		// or collapse.
		listView.setGroupIndicator(null);
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				boolean isExpanded = parent.isGroupExpanded(groupPosition);
				adapter.setIndicatorState(groupPosition, isExpanded);
				return false;
			}
		});
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// Returning true consumes child clicks, so tapping the full text does nothing.
				return true;
			}
		});
	}

	public void setCurrentTime(Calendar currentCal) {

		// Before initView has run, the call is ignored and no state changes.
		if (mDate == null || mBabyLength == null || mBabyWeight == null)
			return;
		// This date-based index replaces the constructor's default and drives the lookup below and
		// the day count in initListData.
		currentBabyDate = BabyApplication.pregnant.getTimeInt(currentCal);

		BabyInfo cur = ReadBabyInfosUtils.babyInfoList.get(currentBabyDate);
		high = cur.getHigh();
		weight = cur.getWeight();
		babychange = cur.getBabychange();
		motherchange = cur.getMotherchange();
		initListData();

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.ll_fetal_monitor:
			// 胎心监护: 与"我的"页 my_eqp 相同, 回到连接方式选择并切到监测页
			SharedPreferences sp = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE);
			// The index is committed before reSet, so MainActivity reads "0" when it rebuilds the
			// screen.
			sp.edit().putString("selectFragmentIndex", "0").commit();
			((MainActivity) getActivity()).reSet();
			break;
		case R.id.ll_postpartum:
			// 产后复查
			Intent intent = new Intent(getActivity(), HealthActivity.class);
			startActivity(intent);
			ActivityUtils.enterAnim(getActivity());
			break;
		case R.id.ll_blood_pressure:
			// 无创血压
			Intent intent1 = new Intent(getActivity(), NibpMonitorActivity.class);
			startActivity(intent1);
			ActivityUtils.enterAnim(getActivity());
			break;
		case R.id.ll_blood_oxygen:
			// 血氧监测
			Intent intent2 = new Intent(getActivity(), OxygenActivity.class);
			startActivity(intent2);
			ActivityUtils.enterAnim(getActivity());
			break;
		case R.id.ll_weight:
			// 体重监测
			Intent intent3 = new Intent(getActivity(), WeightActivity.class);
			startActivity(intent3);
			ActivityUtils.enterAnim(getActivity());
			break;
		default:
			break;
		}
	}

	/**
	 * 判断系统语言是否为中文
	 */
	public boolean isZh() {
		// Only the language code is compared, so any zh locale counts, whatever its region. Both
		// checks need the fragment to be attached to an activity.
		Locale locale = getActivity().getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		if (language.endsWith("zh"))
			return true;
		else
			return false;
	}

	/**
	 * 判断系统语言是否为西班牙语
	 */
	public boolean isEs() {
		Locale locale = getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		if (language.endsWith("es"))
			return true;
		else
			return false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
