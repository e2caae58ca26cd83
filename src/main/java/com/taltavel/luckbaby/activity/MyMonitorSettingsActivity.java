/*
 * Shows the monitoring settings as a list and writes each choice to the private "config" shared
 * preferences as soon as the user makes it. onCreate opens the preferences, seeds the online and
 * alarm flags from stored values and attaches MonitorSettingsLvBaseAdapter to the list. Every
 * later change goes through onItemClick, which switches on the tapped row's position. Rows 0 to 4
 * and 9 to 13 fill the tapped row's toolbar with two to four options, mark the stored one, attach
 * option listeners and run an expand animation, while rows 4 to 8 flip a stored switch value. The
 * save and get helpers at the end use the same preference file and keys, and both the back button
 * and the back key close the screen with finish() followed by ActivityUtils.exitAnim.
 */
package com.taltavel.luckbaby.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.adapter.MonitorSettingsLvBaseAdapter;
import com.taltavel.luckbaby.utils.ActivityUtils;
import com.taltavel.luckbaby.utils.SetTranslucentStatus;
import com.taltavel.luckbaby.view.SwitchButton;
import com.taltavel.luckbaby.view.ViewExpandAnimation;

/**
 * Acts as its own click listener for the back button and its own item listener for the list, so
 * both kinds of tap arrive at methods of this class. Setting values live in the shared
 * preferences; the fields below only cache them or track per-row toggles.
 */
public class MyMonitorSettingsActivity extends Activity implements OnClickListener, OnItemClickListener
{
	private ImageButton back;
	/**
	 * Handle to the "config" file opened in onCreate. onItemClick reads every stored choice from
	 * it on each tap and builds its editor from it, so it must be set before the list can be
	 * tapped.
	 */
	private SharedPreferences sp;
	/**
	 * Working copies of the stored choices. onItemClick overwrites all of them from sp at the
	 * start of every tap, and the option listeners write straight to the preferences without
	 * touching them, so between taps they can lag behind what is stored. Each holds an option
	 * index, except monitorMaxTime, which holds the stored literal value itself.
	 */
	private int toco = 0, fmCount = 0, monitorMaxTime = 0, interfaceSettings = 0, curve_interval = 0,alarm_level = 0,alarm_high = 0,alarm_lower = 0,alarm_delay = 0,alarm_volume = 0;
	/**
	 * Built in initView; the adapter supplies the rows whose child views onItemClick looks up by
	 * id.
	 */
	private ListView mListView = null;
	private MonitorSettingsLvBaseAdapter mAdapter = null;
	/**
	 * Each row keeps its own open/closed flag (the switch rows a toggled flag, the online and alarm
	 * rows their switch state). They are plain fields, so they start false whenever the activity is
	 * created (onlineOn and alarmOn start from the stored switch state) and are never saved.
	 */
	private boolean tocoResetExpanded = false,monitorLengthExpanded = false,fhrRangeExpanded = false,curveIntervalExpanded = false,tocoToggled = false, afmToggled = false ,onlineOn = false,alarmOn = false,alarmLevelExpanded = false,alarmHighExpanded = false,alarmLowerExpanded = false,alarmDelayExpanded = false,fmCountExpanded = false,alarmVolumeExpanded = false;
	/**
	 * Replaced by a new ViewExpandAnimation on every tap of an expandable row, so it only refers
	 * to the toolbar of the row tapped last.
	 */
	private ViewExpandAnimation expandAni = null;

	/**
	 * Order matters here: sp must be opened before onlineOn is read from it, and both switch flags
	 * are set before initView wires the list, so the first tap on row 7 or 8 starts from the
	 * stored state.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		SetTranslucentStatus.setStatusBarColor(this);// 状态栏设置颜色
		// The layout must contain the back and listview ids that initView looks up.
		setContentView(R.layout.activity_my_guardianship);
		// Every helper below also opens "config" in MODE_PRIVATE by name, so reads through sp and
		// writes through the helpers refer to the same stored values.
		sp = getSharedPreferences("config", Context.MODE_PRIVATE);
		// The online and alarm switches flip from these flags, so they start from the stored state.
		onlineOn = "true".equals(sp.getString("online_status", null));
		// getAlarmStatus reopens the same file through this context; with no stored alarm value it
		// returns 0, so alarmOn starts false.
		alarmOn = getAlarmStatus(this) == 1;
		initView();
	}

	/**
	 * Wires the back button to onClick and the list to onItemClick. It relies on setContentView
	 * having run first, since both views are looked up in that layout.
	 */
	private void initView()
	{
		back = (ImageButton) this.findViewById(R.id.back);
		back.setOnClickListener(this);

		mListView = (ListView) this.findViewById(R.id.listview);
		mAdapter = new MonitorSettingsLvBaseAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
	}

	/**
	 * Only the back button is routed here; it closes the screen the same way as the hardware back
	 * key in onKeyDown, with finish() first and then ActivityUtils.exitAnim. Any other id falls
	 * through and does nothing.
	 */
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.back:
			finish();
			ActivityUtils.exitAnim(MyMonitorSettingsActivity.this);
			break;
		default:
			break;
		}

	}

	/**
	 * Handles a tap on the row at position, using view (the tapped row) to find its toolbar, arrow
	 * icon, switches, option rows, extra views and option images. Before branching it reloads all
	 * ten stored choices, so the marks it draws start from the preferences rather than from an
	 * earlier tap. Positions outside 0 to 13 do nothing.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The row is searched for every id here even though each case uses only some of them; a
		// case only touches the views that belong to its own kind of row.
		View toolbar = view.findViewById(R.id.toolbar);
		ImageView iv = (ImageView) view.findViewById(R.id.menu_icon);
		SwitchButton mSwitchButton = (SwitchButton) view.findViewById(R.id.switch_button);
		SwitchButton mSwitchButton1 = (SwitchButton) view.findViewById(R.id.switch_button1);
		SwitchButton switch_afm = (SwitchButton) view.findViewById(R.id.switch_afm);
		SwitchButton mSwitchButton2 = (SwitchButton) view.findViewById(R.id.switch_button2);
		SwitchButton switch_alarm = (SwitchButton) view.findViewById(R.id.switch_alarm);

		// The four option rows rl_item0 to rl_item3 line up with the images iv0 to iv3 and the
		// labels tv0 to tv3; view1 and view2 are hidden together with the third and fourth options
		// respectively.
		RelativeLayout rl_item0 = (RelativeLayout) view.findViewById(R.id.rl_item0);
		RelativeLayout rl_item1 = (RelativeLayout) view.findViewById(R.id.rl_item1);
		RelativeLayout rl_item2 = (RelativeLayout) view.findViewById(R.id.rl_item2);
		RelativeLayout rl_item3 = (RelativeLayout) view.findViewById(R.id.rl_item3);
		View view1 = view.findViewById(R.id.view1);
		View view2 = view.findViewById(R.id.view2);
		// Declared final so the option listeners created below can capture them and redraw the
		// marks when an option is clicked later.
		final ImageView iv_item0 = (ImageView) view.findViewById(R.id.iv0);
		final ImageView iv_item1 = (ImageView) view.findViewById(R.id.iv1);
		final ImageView iv_item2 = (ImageView) view.findViewById(R.id.iv2);
		final ImageView iv_item3 = (ImageView) view.findViewById(R.id.iv3);

		TextView tv_item0 = (TextView) view.findViewById(R.id.tv0);
		TextView tv_item1 = (TextView) view.findViewById(R.id.tv1);
		TextView tv_item2 = (TextView) view.findViewById(R.id.tv2);
		TextView tv_item3 = (TextView) view.findViewById(R.id.tv3);

		// Defaults when nothing is stored: toco_reset starts at option 1 and alarm_lower at option
		// 2; every other choice starts at 0.
		toco = sp.getInt("toco_reset", 1);
		fmCount = sp.getInt("fm_count", 0);
		monitorMaxTime = sp.getInt("monitoring_the_length", 0);
		interfaceSettings = sp.getInt("interfaceSettings", 0);
		curve_interval =sp.getInt("curve_interval", 0);
		alarm_level =sp.getInt("alarm_level", 0);
		alarm_high =sp.getInt("alarm_high", 0);
		alarm_lower =sp.getInt("alarm_lower", 2);
		alarm_delay =sp.getInt("alarm_delay", 0);
		alarm_volume =sp.getInt("alarm_volume", 0);
		// One editor for this tap, captured by all option listeners created below. Each listener
		// puts its value and calls commit, which writes synchronously, so a choice is stored the
		// moment it is clicked.
		final SharedPreferences.Editor editor = sp.edit();
		
		// Position picks the setting: 0 toco_reset, 1 fm_count, 2 monitoring_the_length, 3
		// interfaceSettings, 4 curve_interval plus the single_double switch, 5 toco, 6 afm, 7
		// online_status, 8 alarm, 9 alarm_level, 10 alarm_high, 11 alarm_lower, 12 alarm_delay and
		// 13 alarm_volume.
		switch (position)
		{
		case 0:
			// A fresh animation is built for this row's toolbar on each tap and started at the end
			// of the case, after the options and arrow are set.
			expandAni = new ViewExpandAnimation(toolbar, 100);
			tv_item0.setText(getResources().getString(R.string.toco_reset) + " 0");
			tv_item1.setText(getResources().getString(R.string.toco_reset) + " 10");
			tv_item2.setText(getResources().getString(R.string.toco_reset) + " 15");
			tv_item3.setText(getResources().getString(R.string.toco_reset) + " 20");

			// Marks the stored option with select_list_btn_s and clears the rest. Values are
			// matched exactly, so a stored value outside 0 to 3 leaves all four images as they
			// were.
			if (toco == 0)
			{
				iv_item0.setBackgroundResource(R.drawable.select_list_btn_s);
				iv_item1.setBackgroundResource(R.drawable.select_list_btn_n);
				iv_item2.setBackgroundResource(R.drawable.select_list_btn_n);
				iv_item3.setBackgroundResource(R.drawable.select_list_btn_n);
			}
			else if (toco == 1)
			{
				iv_item0.setBackgroundResource(R.drawable.select_list_btn_n);
				iv_item1.setBackgroundResource(R.drawable.select_list_btn_s);
				iv_item2.setBackgroundResource(R.drawable.select_list_btn_n);
				iv_item3.setBackgroundResource(R.drawable.select_list_btn_n);
			}
			else if (toco == 2)
			{
				iv_item0.setBackgroundResource(R.drawable.select_list_btn_n);
				iv_item1.setBackgroundResource(R.drawable.select_list_btn_n);
				iv_item2.setBackgroundResource(R.drawable.select_list_btn_s);
				iv_item3.setBackgroundResource(R.drawable.select_list_btn_n);
			}
			else if (toco == 3)
			{
				iv_item0.setBackgroundResource(R.drawable.select_list_btn_n);
				iv_item1.setBackgroundResource(R.drawable.select_list_btn_n);
				iv_item2.setBackgroundResource(R.drawable.select_list_btn_n);
				iv_item3.setBackgroundResource(R.drawable.select_list_btn_s);
			}

			// setOnClickListener replaces any listener from an earlier tap, so each option row
			// holds the listener for the setting last opened in it. A click stores the option's
			// index, here 0 for the first option, and redraws the four marks; the toco field
			// itself is not changed until the next row tap reloads it.
			rl_item0.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					editor.putInt("toco_reset", 0);
					editor.commit();
					iv_item0.setBackgroundResource(R.drawable.select_list_btn_s);
					iv_item1.setBackgroundResource(R.drawable.select_list_btn_n);
					iv_item2.setBackgroundResource(R.drawable.select_list_btn_n);
					iv_item3.setBackgroundResource(R.drawable.select_list_btn_n);
				}
			});
			rl_item1.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					editor.putInt("toco_reset", 1);
					editor.commit();
					iv_item0.setBackgroundResource(R.drawable.select_list_btn_n);
					iv_item1.setBackgroundResource(R.drawable.select_list_btn_s);
					iv_item2.setBackgroundResource(R.drawable.select_list_btn_n);
					iv_item3.setBackgroundResource(R.drawable.select_list_btn_n);
				}
			});
			rl_item2.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					editor.putInt("toco_reset", 2);
					editor.commit();
					iv_item0.setBackgroundResource(R.drawable.select_list_btn_n);
					iv_item1.setBackgroundResource(R.drawable.select_list_btn_n);
					iv_item2.setBackgroundResource(R.drawable.select_list_btn_s);
					iv_item3.setBackgroundResource(R.drawable.select_list_btn_n);
				}
			});
			rl_item3.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					editor.putInt("toco_reset", 3);
					editor.commit();
					iv_item0.setBackgroundResource(R.drawable.select_list_btn_n);
					iv_item1.setBackgroundResource(R.drawable.select_list_btn_n);
					iv_item2.setBackgroundResource(R.drawable.select_list_btn_n);
					iv_item3.setBackgroundResource(R.drawable.select_list_btn_s);
				}
			});

			// The arrow and flag swap on every tap: with the flag false, its start value, the
			// arrow becomes icon_arrow_down and the flag turns true, and the next tap sets
			// icon_arrow_up and false again. The flag belongs to the activity, not to the row
			// view.
			if (tocoResetExpanded)
			{
				iv.setBackgroundResource(R.drawable.icon_arrow_up);
				tocoResetExpanded = false;
			}
			else
			{
				iv.setBackgroundResource(R.drawable.icon_arrow_down);
				tocoResetExpanded = true;
			}
			toolbar.startAnimation(expandAni);

			break;
		case 1:
			expandAni = new ViewExpandAnimation(toolbar, 100);
			tv_item0.setText(getResources().getString(R.string.fm));
			tv_item1.setText(getResources().getString(R.string.afm));
			// This setting has two options, so the third and fourth option rows and view1 and
			// view2 are hidden, leaving only the first two options clickable.
			rl_item2.setVisibility(View.GONE);
			rl_item3.setVisibility(View.GONE);
			view1.setVisibility(View.GONE);
			view2.setVisibility(View.GONE);
			
			// With fm_count stored as neither 0 nor 1, neither image is changed.
			if (fmCount == 0)
			{
				iv_item0.setBackgroundResource(R.drawable.select_list_btn_s);
				iv_item1.setBackgroundResource(R.drawable.select_list_btn_n);
			}
			else if (fmCount == 1)
			{
				iv_item0.setBackgroundResource(R.drawable.select_list_btn_n);
				iv_item1.setBackgroundResource(R.drawable.select_list_btn_s);
			}

			rl_item0.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					editor.putInt("fm_count", 0);
					editor.commit();
					iv_item0.setBackgroundResource(R.drawable.select_list_btn_s);
					iv_item1.setBackgroundResource(R.drawable.select_list_btn_n);
				}
			});
			rl_item1.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					editor.putInt("fm_count", 1);
					editor.commit();
					iv_item0.setBackgroundResource(R.drawable.select_list_btn_n);
					iv_item1.setBackgroundResource(R.drawable.select_list_btn_s);
				}
			});
			// Same arrow toggle as row 0, kept in its own fmCountExpanded flag so each row's arrow
			// alternates independently of the others.
			if (fmCountExpanded)
			{
				iv.setBackgroundResource(R.drawable.icon_arrow_up);
				fmCountExpanded = false;
			}
			else
			{
				iv.setBackgroundResource(R.drawable.icon_arrow_down);
				fmCountExpanded = true;
			}
			toolbar.startAnimation(expandAni);
			break;
		case 2:

			expandAni = new ViewExpandAnimation(toolbar, 100);
			// The first label pairs the setting name with R.string.no; the other three append 20,
			// 30 and 40 followed by R.string.minutes.
			tv_item0.setText(getResources().getString(R.string.auto_monitor_length) + getResources().getString(R.string.no));
			tv_item1.setText(getResources().getString(R.string.auto_monitor_length) + " 20" + getResources().getString(R.string.minutes));
			tv_item2.setText(getResources().getString(R.string.auto_monitor_length) + " 30" + getResources().getString(R.string.minutes));
			tv_item3.setText(getResources().getString(R.string.auto_monitor_length) + " 40" + getResources().getString(R.string.minutes));

			// Unlike the other rows, this key stores one of the literal values 0, 1208, 1810 or
			// 2410 rather than an option index, and the mark is picked by exact match against
			// those literals. For example, a stored 1810 marks the third option; any other number
			// marks none.
			if (monitorMaxTime == 0)
			{
				iv_item0.setBackgroundResource(R.drawable.select_list_btn_s);
				iv_item1.setBackgroundResource(R.drawable.select_list_btn_n);
				iv_item2.setBackgroundResource(R.drawable.select_list_btn_n);
				iv_item3.setBackgroundResource(R.drawable.select_list_btn_n);
			}
			else if (monitorMaxTime == 1208)
			{
				iv_item0.setBackgroundResource(R.drawable.select_list_btn_n);
				iv_item1.setBackgroundResource(R.drawable.select_list_btn_s);
				iv_item2.setBackgroundResource(R.drawable.select_list_btn_n);
				iv_item3.setBackgroundResource(R.drawable.select_list_btn_n);
			}
			else if (monitorMaxTime == 1810)
			{
				iv_item0.setBackgroundResource(R.drawable.select_list_btn_n);
				iv_item1.setBackgroundResource(R.drawable.select_list_btn_n);
				iv_item2.setBackgroundResource(R.drawable.select_list_btn_s);
				iv_item3.setBackgroundResource(R.drawable.select_list_btn_n);
			}
			else if (monitorMaxTime == 2410)
			{
				iv_item0.setBackgroundResource(R.drawable.select_list_btn_n);
				iv_item1.setBackgroundResource(R.drawable.select_list_btn_n);
				iv_item2.setBackgroundResource(R.drawable.select_list_btn_n);
				iv_item3.setBackgroundResource(R.drawable.select_list_btn_s);
			}

			rl_item0.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					editor.putInt("monitoring_the_length", 0);
					editor.commit();
					iv_item0.setBackgroundResource(R.drawable.select_list_btn_s);
					iv_item1.setBackgroundResource(R.drawable.select_list_btn_n);
					iv_item2.setBackgroundResource(R.drawable.select_list_btn_n);
					iv_item3.setBackgroundResource(R.drawable.select_list_btn_n);
				}
			});
			rl_item1.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// Each option writes its own literal, here 1208 for the second option, so the
					// listeners and the checks above must keep using the same four numbers.
					editor.putInt("monitoring_the_length", 1208);
					editor.commit();
					iv_item0.setBackgroundResource(R.drawable.select_list_btn_n);
					iv_item1.setBackgroundResource(R.drawable.select_list_btn_s);
					iv_item2.setBackgroundResource(R.drawable.select_list_btn_n);
					iv_item3.setBackgroundResource(R.drawable.select_list_btn_n);
				}
			});
			rl_item2.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					editor.putInt("monitoring_the_length", 1810);
					editor.commit();
					iv_item0.setBackgroundResource(R.drawable.select_list_btn_n);
					iv_item1.setBackgroundResource(R.drawable.select_list_btn_n);
					iv_item2.setBackgroundResource(R.drawable.select_list_btn_s);
					iv_item3.setBackgroundResource(R.drawable.select_list_btn_n);
				}
			});
			rl_item3.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					editor.putInt("monitoring_the_length", 2410);
					editor.commit();
					iv_item0.setBackgroundResource(R.drawable.select_list_btn_n);
					iv_item1.setBackgroundResource(R.drawable.select_list_btn_n);
					iv_item2.setBackgroundResource(R.drawable.select_list_btn_n);
					iv_item3.setBackgroundResource(R.drawable.select_list_btn_s);
				}
			});

			if (monitorLengthExpanded)
			{
				iv.setBackgroundResource(R.drawable.icon_arrow_up);
				monitorLengthExpanded = false;
			}
			else
			{
				iv.setBackgroundResource(R.drawable.icon_arrow_down);
				monitorLengthExpanded = true;
			}

			toolbar.startAnimation(expandAni);
			break;
		case 3:
			expandAni = new ViewExpandAnimation(toolbar, 100);
			// Two fixed bpm ranges are offered, stored as index 0 or 1 under interfaceSettings; as
			// in row 1, the third and fourth options and both extra views are hidden.
			tv_item0.setText(getResources().getString(R.string.fhr_range)+" 50-210bpm");
			tv_item1.setText(getResources().getString(R.string.fhr_range)+" 30-240bpm");
			rl_item2.setVisibility(View.GONE);
			rl_item3.setVisibility(View.GONE);
			view1.setVisibility(View.GONE);
			view2.setVisibility(View.GONE);
			if (interfaceSettings == 0)
			{
				iv_item0.setBackgroundResource(R.drawable.select_list_btn_s);
				iv_item1.setBackgroundResource(R.drawable.select_list_btn_n);
			}
			else if (interfaceSettings == 1)
			{
				iv_item0.setBackgroundResource(R.drawable.select_list_btn_n);
				iv_item1.setBackgroundResource(R.drawable.select_list_btn_s);
			}

			rl_item0.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					editor.putInt("interfaceSettings", 0);
					editor.commit();
					iv_item0.setBackgroundResource(R.drawable.select_list_btn_s);
					iv_item1.setBackgroundResource(R.drawable.select_list_btn_n);
				}
			});
			rl_item1.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					editor.putInt("interfaceSettings", 1);
					editor.commit();
					iv_item0.setBackgroundResource(R.drawable.select_list_btn_n);
					iv_item1.setBackgroundResource(R.drawable.select_list_btn_s);
				}
			});
			// Arrow toggle as in row 0, tracked by fhrRangeExpanded.
			if (fhrRangeExpanded)
			{
				iv.setBackgroundResource(R.drawable.icon_arrow_up);
				fhrRangeExpanded = false;
			}
			else
			{
				iv.setBackgroundResource(R.drawable.icon_arrow_down);
				fhrRangeExpanded = true;
			}
			toolbar.startAnimation(expandAni);
			break;
		case 4:
			expandAni = new ViewExpandAnimation(toolbar, 100);
			// Three options, stored as 0, 1 or 2 under curve_interval; only the fourth option and
			// view2 are hidden, so view1 stays visible.
			tv_item0.setText(getResources().getString(R.string.curve_interval)+"  0bpm");
			tv_item1.setText(getResources().getString(R.string.curve_interval)+"  20bpm");
			tv_item2.setText(getResources().getString(R.string.curve_interval)+"  30bpm");
			rl_item3.setVisibility(View.GONE);
			view2.setVisibility(View.GONE);
			if (curve_interval== 0)
			{
				iv_item0.setBackgroundResource(R.drawable.select_list_btn_s);
				iv_item1.setBackgroundResource(R.drawable.select_list_btn_n);
				iv_item2.setBackgroundResource(R.drawable.select_list_btn_n);
			}
			else if (curve_interval == 1)
			{
				iv_item0.setBackgroundResource(R.drawable.select_list_btn_n);
				iv_item1.setBackgroundResource(R.drawable.select_list_btn_s);
				iv_item2.setBackgroundResource(R.drawable.select_list_btn_n);
			}
			else if (curve_interval == 2)
			{
				iv_item0.setBackgroundResource(R.drawable.select_list_btn_n);
				iv_item1.setBackgroundResource(R.drawable.select_list_btn_n);
				iv_item2.setBackgroundResource(R.drawable.select_list_btn_s);
			}

			rl_item0.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					editor.putInt("curve_interval", 0);
					editor.commit();
					iv_item0.setBackgroundResource(R.drawable.select_list_btn_s);
					iv_item1.setBackgroundResource(R.drawable.select_list_btn_n);
					iv_item2.setBackgroundResource(R.drawable.select_list_btn_n);
				}
			});
			rl_item1.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					editor.putInt("curve_interval", 1);
					editor.commit();
					iv_item0.setBackgroundResource(R.drawable.select_list_btn_n);
					iv_item1.setBackgroundResource(R.drawable.select_list_btn_s);
					iv_item2.setBackgroundResource(R.drawable.select_list_btn_n);
				}
			});
			rl_item2.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					editor.putInt("curve_interval", 2);
					editor.commit();
					iv_item0.setBackgroundResource(R.drawable.select_list_btn_n);
					iv_item1.setBackgroundResource(R.drawable.select_list_btn_n);
					iv_item2.setBackgroundResource(R.drawable.select_list_btn_s);
				}
			});

			// Read once here, before either branch, so both branches invert the same stored value
			// even though the save happens inside them.
			int single_double_status = getSingleDoubleStatus(MyMonitorSettingsActivity.this);
			// Whatever curveIntervalExpanded holds, a tap inverts single_double. A stored 1
			// becomes 0 and unchecks the switch, and any other value becomes 1 and checks it. The
			// flag only decides whether the toolbar is also hidden.
			if (!curveIntervalExpanded)
			{
				curveIntervalExpanded = true;
				if (single_double_status == 1)
				{
					mSwitchButton.setChecked(false);
					saveSingleDoubleStatus(MyMonitorSettingsActivity.this, 0);

					// Hidden only in the first branch, when the stored value was 1; the expand
					// animation below still starts on this toolbar afterwards.
					toolbar.setVisibility(View.GONE);
				}
				else
				{
					mSwitchButton.setChecked(true);
					saveSingleDoubleStatus(MyMonitorSettingsActivity.this, 1);
				}
			}
			else
			{
				curveIntervalExpanded = false;
				if (single_double_status== 1)
				{
					mSwitchButton.setChecked(false);
					saveSingleDoubleStatus(MyMonitorSettingsActivity.this, 0);
				}
				else
				{
					mSwitchButton.setChecked(true);
					saveSingleDoubleStatus(MyMonitorSettingsActivity.this, 1);
				}
			}
			// Runs on every tap of row 4, whichever branch ran above.
			toolbar.startAnimation(expandAni);
			break;
		case 5:
			// getTocoStatus defaults to 1, so with nothing stored the first tap unchecks
			// switch_button1 and saves 0.
			int toco_status = getTocoStatus(MyMonitorSettingsActivity.this);
			// Both branches of tocoToggled do the same thing: a stored 1 becomes 0 with the switch
			// unchecked, and any other value becomes 1 with it checked. The flag only alternates
			// between taps, and this row starts no animation.
			if (!tocoToggled)
			{
				tocoToggled = true;
				if (toco_status == 1)
				{
					mSwitchButton1.setChecked(false);
					saveTocoStatus(MyMonitorSettingsActivity.this, 0);
				}
				else
				{
					mSwitchButton1.setChecked(true);
					saveTocoStatus(MyMonitorSettingsActivity.this, 1);
				}
			}
			else
			{
				tocoToggled = false;
				if (toco_status == 1)
				{
					mSwitchButton1.setChecked(false);
					saveTocoStatus(MyMonitorSettingsActivity.this, 0);
				}
				else
				{
					mSwitchButton1.setChecked(true);
					saveTocoStatus(MyMonitorSettingsActivity.this, 1);
				}
			}

			break;
		case 6:
			// getAfmStatus defaults to 0, the opposite of the toco default, so with nothing stored
			// the first tap checks switch_afm and saves 1. As in row 5, both branches below invert
			// the stored value and afmToggled only alternates.
			int afm_status = getAfmStatus(MyMonitorSettingsActivity.this);
			if (!afmToggled)
			{
				afmToggled = true;
				if (afm_status == 1)
				{
					switch_afm.setChecked(false);
					saveAfmStatus(MyMonitorSettingsActivity.this, 0);
				}
				else
				{
					switch_afm.setChecked(true);
					saveAfmStatus(MyMonitorSettingsActivity.this, 1);
				}
			}
			else
			{
				afmToggled = false;
				if (afm_status == 1)
				{
					switch_afm.setChecked(false);
					saveAfmStatus(MyMonitorSettingsActivity.this, 0);
				}
				else
				{
					switch_afm.setChecked(true);
					saveAfmStatus(MyMonitorSettingsActivity.this, 1);
				}
			}

			break;
		case 7:
			// The online switch follows the onlineOn field, which onCreate set from the stored
			// online_status, so each tap writes the opposite of what the switch shows.
			if (onlineOn)
			{
				// The string "false" or "true" is stored, matching the "true".equals check in
				// onCreate; the field is updated along with the save so the next tap flips back.
				mSwitchButton2.setChecked(false);
				onlineOn = false;
				saveOnlineStatus(MyMonitorSettingsActivity.this, "false");
			}
			else
			{
				mSwitchButton2.setChecked(true);
				onlineOn = true;
				saveOnlineStatus(MyMonitorSettingsActivity.this, "true");
			}
			break;
		case 8:
			// As with the online switch, alarmOn starts from the stored alarm value.
			if (alarmOn)
			{
				// Stored as the int 0 or 1 under alarm, which getAlarmStatus reads back with 0 as
				// its default.
				switch_alarm.setChecked(false);
				alarmOn = false;
				saveAlarmStatus(MyMonitorSettingsActivity.this, 0);
			}
			else
			{
				switch_alarm.setChecked(true);
				alarmOn = true;
				saveAlarmStatus(MyMonitorSettingsActivity.this, 1);
			}
			break;
		case 9:
			// Three alarm levels from string resources, stored as indexes 0 to 2; the fourth
			// option and view2 are hidden.
			expandAni = new ViewExpandAnimation(toolbar, 100);
			tv_item0.setText(getResources().getString(R.string.alarm_level)+"  "+getResources().getString(R.string.alarm_level_low));
			tv_item1.setText(getResources().getString(R.string.alarm_level)+"  "+getResources().getString(R.string.alarm_level_middle));
			tv_item2.setText(getResources().getString(R.string.alarm_level)+"  "+getResources().getString(R.string.alarm_level_high));
			rl_item3.setVisibility(View.GONE);
			view2.setVisibility(View.GONE);
			// Exact matches again; a stored alarm_level above 2 marks nothing.
			if (alarm_level== 0)
			{
				iv_item0.setBackgroundResource(R.drawable.select_list_btn_s);
				iv_item1.setBackgroundResource(R.drawable.select_list_btn_n);
				iv_item2.setBackgroundResource(R.drawable.select_list_btn_n);
			}
			else if (alarm_level == 1)
			{
				iv_item0.setBackgroundResource(R.drawable.select_list_btn_n);
				iv_item1.setBackgroundResource(R.drawable.select_list_btn_s);
				iv_item2.setBackgroundResource(R.drawable.select_list_btn_n);
			}
			else if (alarm_level == 2)
			{
				iv_item0.setBackgroundResource(R.drawable.select_list_btn_n);
				iv_item1.setBackgroundResource(R.drawable.select_list_btn_n);
				iv_item2.setBackgroundResource(R.drawable.select_list_btn_s);
			}

			rl_item0.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					editor.putInt("alarm_level", 0);
					editor.commit();
					iv_item0.setBackgroundResource(R.drawable.select_list_btn_s);
					iv_item1.setBackgroundResource(R.drawable.select_list_btn_n);
					iv_item2.setBackgroundResource(R.drawable.select_list_btn_n);
				}
			});
			rl_item1.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					editor.putInt("alarm_level", 1);
					editor.commit();
					iv_item0.setBackgroundResource(R.drawable.select_list_btn_n);
					iv_item1.setBackgroundResource(R.drawable.select_list_btn_s);
					iv_item2.setBackgroundResource(R.drawable.select_list_btn_n);
				}
			});
			rl_item2.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					editor.putInt("alarm_level", 2);
					editor.commit();
					iv_item0.setBackgroundResource(R.drawable.select_list_btn_n);
					iv_item1.setBackgroundResource(R.drawable.select_list_btn_n);
					iv_item2.setBackgroundResource(R.drawable.select_list_btn_s);
				}
			});
			if (alarmLevelExpanded)
			{
				iv.setBackgroundResource(R.drawable.icon_arrow_up);
				alarmLevelExpanded = false;
			}
			else
			{
				iv.setBackgroundResource(R.drawable.icon_arrow_down);
				alarmLevelExpanded = true;
			}
			toolbar.startAnimation(expandAni);
			break;
		case 10:
			expandAni = new ViewExpandAnimation(toolbar, 100);
			// The labels are fixed text, but the stored value is the index, so choosing 170 bpm
			// saves alarm_high as 1 and 190 bpm saves 3.
			tv_item0.setText("160 bpm");
			tv_item1.setText("170 bpm");
			tv_item2.setText("180 bpm");
			tv_item3.setText("190 bpm");
			if (alarm_high== 0)
			{
				iv_item0.setBackgroundResource(R.drawable.select_list_btn_s);
				iv_item1.setBackgroundResource(R.drawable.select_list_btn_n);
				iv_item2.setBackgroundResource(R.drawable.select_list_btn_n);
				iv_item3.setBackgroundResource(R.drawable.select_list_btn_n);
			}
			else if (alarm_high == 1)
			{
				iv_item0.setBackgroundResource(R.drawable.select_list_btn_n);
				iv_item1.setBackgroundResource(R.drawable.select_list_btn_s);
				iv_item2.setBackgroundResource(R.drawable.select_list_btn_n);
				iv_item3.setBackgroundResource(R.drawable.select_list_btn_n);
			}
			else if (alarm_high == 2)
			{
				iv_item0.setBackgroundResource(R.drawable.select_list_btn_n);
				iv_item1.setBackgroundResource(R.drawable.select_list_btn_n);
				iv_item2.setBackgroundResource(R.drawable.select_list_btn_s);
				iv_item3.setBackgroundResource(R.drawable.select_list_btn_n);
			}else if (alarm_high == 3)
			{
				iv_item0.setBackgroundResource(R.drawable.select_list_btn_n);
				iv_item1.setBackgroundResource(R.drawable.select_list_btn_n);
				iv_item2.setBackgroundResource(R.drawable.select_list_btn_n);
				iv_item3.setBackgroundResource(R.drawable.select_list_btn_s);
			}

			rl_item0.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					editor.putInt("alarm_high", 0);
					editor.commit();
					iv_item0.setBackgroundResource(R.drawable.select_list_btn_s);
					iv_item1.setBackgroundResource(R.drawable.select_list_btn_n);
					iv_item2.setBackgroundResource(R.drawable.select_list_btn_n);
					iv_item3.setBackgroundResource(R.drawable.select_list_btn_n);
				}
			});
			rl_item1.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					editor.putInt("alarm_high", 1);
					editor.commit();
					iv_item0.setBackgroundResource(R.drawable.select_list_btn_n);
					iv_item1.setBackgroundResource(R.drawable.select_list_btn_s);
					iv_item2.setBackgroundResource(R.drawable.select_list_btn_n);
					iv_item3.setBackgroundResource(R.drawable.select_list_btn_n);
				}
			});
			rl_item2.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					editor.putInt("alarm_high", 2);
					editor.commit();
					iv_item0.setBackgroundResource(R.drawable.select_list_btn_n);
					iv_item1.setBackgroundResource(R.drawable.select_list_btn_n);
					iv_item2.setBackgroundResource(R.drawable.select_list_btn_s);
					iv_item3.setBackgroundResource(R.drawable.select_list_btn_n);
				}
			});
			
			rl_item3.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					editor.putInt("alarm_high", 3);
					editor.commit();
					iv_item0.setBackgroundResource(R.drawable.select_list_btn_n);
					iv_item1.setBackgroundResource(R.drawable.select_list_btn_n);
					iv_item2.setBackgroundResource(R.drawable.select_list_btn_n);
					iv_item3.setBackgroundResource(R.drawable.select_list_btn_s);
				}
			});
			
			if (alarmHighExpanded)
			{
				iv.setBackgroundResource(R.drawable.icon_arrow_up);
				alarmHighExpanded = false;
			}
			else
			{
				iv.setBackgroundResource(R.drawable.icon_arrow_down);
				alarmHighExpanded = true;
			}
			toolbar.startAnimation(expandAni);
			break;
		case 11:
			expandAni = new ViewExpandAnimation(toolbar, 100);
			// alarm_lower defaults to 2, so with nothing stored the third option, labelled 110
			// bpm, is marked; a click saves the index 0 to 3, not the bpm number.
			tv_item0.setText("90 bpm");
			tv_item1.setText("100 bpm");
			tv_item2.setText("110 bpm");
			tv_item3.setText("120 bpm");
			if (alarm_lower== 0)
			{
				iv_item0.setBackgroundResource(R.drawable.select_list_btn_s);
				iv_item1.setBackgroundResource(R.drawable.select_list_btn_n);
				iv_item2.setBackgroundResource(R.drawable.select_list_btn_n);
				iv_item3.setBackgroundResource(R.drawable.select_list_btn_n);
			}
			else if (alarm_lower == 1)
			{
				iv_item0.setBackgroundResource(R.drawable.select_list_btn_n);
				iv_item1.setBackgroundResource(R.drawable.select_list_btn_s);
				iv_item2.setBackgroundResource(R.drawable.select_list_btn_n);
				iv_item3.setBackgroundResource(R.drawable.select_list_btn_n);
			}
			else if (alarm_lower == 2)
			{
				iv_item0.setBackgroundResource(R.drawable.select_list_btn_n);
				iv_item1.setBackgroundResource(R.drawable.select_list_btn_n);
				iv_item2.setBackgroundResource(R.drawable.select_list_btn_s);
				iv_item3.setBackgroundResource(R.drawable.select_list_btn_n);
			}else if (alarm_lower == 3)
			{
				iv_item0.setBackgroundResource(R.drawable.select_list_btn_n);
				iv_item1.setBackgroundResource(R.drawable.select_list_btn_n);
				iv_item2.setBackgroundResource(R.drawable.select_list_btn_n);
				iv_item3.setBackgroundResource(R.drawable.select_list_btn_s);
			}

			rl_item0.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					editor.putInt("alarm_lower", 0);
					editor.commit();
					iv_item0.setBackgroundResource(R.drawable.select_list_btn_s);
					iv_item1.setBackgroundResource(R.drawable.select_list_btn_n);
					iv_item2.setBackgroundResource(R.drawable.select_list_btn_n);
					iv_item3.setBackgroundResource(R.drawable.select_list_btn_n);
				}
			});
			rl_item1.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					editor.putInt("alarm_lower", 1);
					editor.commit();
					iv_item0.setBackgroundResource(R.drawable.select_list_btn_n);
					iv_item1.setBackgroundResource(R.drawable.select_list_btn_s);
					iv_item2.setBackgroundResource(R.drawable.select_list_btn_n);
					iv_item3.setBackgroundResource(R.drawable.select_list_btn_n);
				}
			});
			rl_item2.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					editor.putInt("alarm_lower", 2);
					editor.commit();
					iv_item0.setBackgroundResource(R.drawable.select_list_btn_n);
					iv_item1.setBackgroundResource(R.drawable.select_list_btn_n);
					iv_item2.setBackgroundResource(R.drawable.select_list_btn_s);
					iv_item3.setBackgroundResource(R.drawable.select_list_btn_n);
				}
			});
			
			rl_item3.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					editor.putInt("alarm_lower", 3);
					editor.commit();
					iv_item0.setBackgroundResource(R.drawable.select_list_btn_n);
					iv_item1.setBackgroundResource(R.drawable.select_list_btn_n);
					iv_item2.setBackgroundResource(R.drawable.select_list_btn_n);
					iv_item3.setBackgroundResource(R.drawable.select_list_btn_s);
				}
			});
			if (alarmLowerExpanded)
			{
				iv.setBackgroundResource(R.drawable.icon_arrow_up);
				alarmLowerExpanded = false;
			}
			else
			{
				iv.setBackgroundResource(R.drawable.icon_arrow_down);
				alarmLowerExpanded = true;
			}
			toolbar.startAnimation(expandAni);
			break;
		case 12:
			expandAni = new ViewExpandAnimation(toolbar, 100);
			// Two delays, 15s and 30s, saved as 0 or 1 under alarm_delay; with nothing stored the
			// 15s option is marked.
			tv_item0.setText(getResources().getString(R.string.alarm_delay)+"  15s");
			tv_item1.setText(getResources().getString(R.string.alarm_delay)+"  30s");
			rl_item2.setVisibility(View.GONE);
			rl_item3.setVisibility(View.GONE);
			view1.setVisibility(View.GONE);
			view2.setVisibility(View.GONE);
			if (alarm_delay == 0)
			{
				iv_item0.setBackgroundResource(R.drawable.select_list_btn_s);
				iv_item1.setBackgroundResource(R.drawable.select_list_btn_n);
			}
			else if (alarm_delay == 1)
			{
				iv_item0.setBackgroundResource(R.drawable.select_list_btn_n);
				iv_item1.setBackgroundResource(R.drawable.select_list_btn_s);
			}

			rl_item0.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					editor.putInt("alarm_delay", 0);
					editor.commit();
					iv_item0.setBackgroundResource(R.drawable.select_list_btn_s);
					iv_item1.setBackgroundResource(R.drawable.select_list_btn_n);
				}
			});
			rl_item1.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					editor.putInt("alarm_delay", 1);
					editor.commit();
					iv_item0.setBackgroundResource(R.drawable.select_list_btn_n);
					iv_item1.setBackgroundResource(R.drawable.select_list_btn_s);
				}
			});
			if (alarmDelayExpanded)
			{
				iv.setBackgroundResource(R.drawable.icon_arrow_up);
				alarmDelayExpanded = false;
			}
			else
			{
				iv.setBackgroundResource(R.drawable.icon_arrow_down);
				alarmDelayExpanded = true;
			}
			toolbar.startAnimation(expandAni);
			break;
		case 13:
			expandAni = new ViewExpandAnimation(toolbar, 100);
			// The labels read 1 to 3 while the stored alarm_volume is 0 to 2, so volume 2 is saved
			// as 1.
			tv_item0.setText(getResources().getString(R.string.alarm_volume)+"  1");
			tv_item1.setText(getResources().getString(R.string.alarm_volume)+"  2");
			tv_item2.setText(getResources().getString(R.string.alarm_volume)+"  3");
			rl_item3.setVisibility(View.GONE);
			view2.setVisibility(View.GONE);
			if (alarm_volume== 0)
			{
				iv_item0.setBackgroundResource(R.drawable.select_list_btn_s);
				iv_item1.setBackgroundResource(R.drawable.select_list_btn_n);
				iv_item2.setBackgroundResource(R.drawable.select_list_btn_n);
			}
			else if (alarm_volume == 1)
			{
				iv_item0.setBackgroundResource(R.drawable.select_list_btn_n);
				iv_item1.setBackgroundResource(R.drawable.select_list_btn_s);
				iv_item2.setBackgroundResource(R.drawable.select_list_btn_n);
			}
			else if (alarm_volume == 2)
			{
				iv_item0.setBackgroundResource(R.drawable.select_list_btn_n);
				iv_item1.setBackgroundResource(R.drawable.select_list_btn_n);
				iv_item2.setBackgroundResource(R.drawable.select_list_btn_s);
			}

			// Each listener saves its index into alarm_volume and redraws the marks directly,
			// because the alarm_volume field is only reloaded on the next row tap.
			rl_item0.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					editor.putInt("alarm_volume", 0);
					editor.commit();
					iv_item0.setBackgroundResource(R.drawable.select_list_btn_s);
					iv_item1.setBackgroundResource(R.drawable.select_list_btn_n);
					iv_item2.setBackgroundResource(R.drawable.select_list_btn_n);
				}
			});
			rl_item1.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					editor.putInt("alarm_volume", 1);
					editor.commit();
					iv_item0.setBackgroundResource(R.drawable.select_list_btn_n);
					iv_item1.setBackgroundResource(R.drawable.select_list_btn_s);
					iv_item2.setBackgroundResource(R.drawable.select_list_btn_n);
				}
			});
			rl_item2.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					editor.putInt("alarm_volume", 2);
					editor.commit();
					iv_item0.setBackgroundResource(R.drawable.select_list_btn_n);
					iv_item1.setBackgroundResource(R.drawable.select_list_btn_n);
					iv_item2.setBackgroundResource(R.drawable.select_list_btn_s);
				}
			});
			// Arrow toggle as in row 0, tracked by alarmVolumeExpanded.
			if (alarmVolumeExpanded)
			{
				iv.setBackgroundResource(R.drawable.icon_arrow_up);
				alarmVolumeExpanded = false;
			}
			else
			{
				iv.setBackgroundResource(R.drawable.icon_arrow_down);
				alarmVolumeExpanded = true;
			}
			toolbar.startAnimation(expandAni);
			break;
		default:
			break;
		}
	}

	// 曲线模式状态
	public void saveSingleDoubleStatus(Context context, int value)
	{
		// Opens the "config" file through the given context, the same file sp points to, and
		// commits single_double at once so that getSingleDoubleStatus on a later tap sees it. The
		// boolean that commit returns is not checked.
		SharedPreferences setting = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = setting.edit();
		editor.putInt("single_double", value);
		editor.commit();
	}

	/**
	 * Returns the stored single_double value, or 0 when none is stored; row 4 treats 1 as on and
	 * every other value as off.
	 */
	public int getSingleDoubleStatus(Context context)
	{
		SharedPreferences setting = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		int value = setting.getInt("single_double", 0);
		return value;
	}

	// TOCO状态
	public void saveTocoStatus(Context context, int value)
	{
		// Commits the toco switch value; this is a separate key from toco_reset, which row 0
		// writes through the shared editor.
		SharedPreferences setting = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = setting.edit();
		editor.putInt("toco", value);
		editor.commit();
	}

	/**
	 * Returns the toco switch value with 1 as its default, so an unset toco counts as on in row 5.
	 */
	public int getTocoStatus(Context context)
	{
		SharedPreferences setting = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		int value = setting.getInt("toco", 1);
		return value;
	}
	
	// AFM状态
		public void saveAfmStatus(Context context, int value)
		{
			// Commits afm the same way as the other helpers, into the same config file.
			SharedPreferences setting = context.getSharedPreferences("config", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = setting.edit();
			editor.putInt("afm", value);
			editor.commit();
		}

		/**
		 * Returns afm, or 0 when unset, so an unset value counts as off in row 6.
		 */
		public int getAfmStatus(Context context)
		{
			SharedPreferences setting = context.getSharedPreferences("config", Context.MODE_PRIVATE);
			int value = setting.getInt("afm", 0);
			return value;
		}

	// Online状态
	public void saveOnlineStatus(Context context, String value)
	{
		// Stores the online state as a string rather than an int; onCreate treats any value other
		// than exactly "true", including a missing one, as off.
		SharedPreferences setting = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = setting.edit();
		editor.putString("online_status", value);
		editor.commit();
	}

	// Alarm状态
	public void saveAlarmStatus(Context context, int value)
	{
		// Commits the alarm switch as 0 or 1; row 8 updates alarmOn alongside each save so the
		// field and the stored value stay in step.
		SharedPreferences setting = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = setting.edit();
		editor.putInt("alarm", value);
		editor.commit();
	}

	/**
	 * Read in onCreate to seed alarmOn; a missing value gives 0, so the alarm starts off.
	 */
	public int getAlarmStatus(Context context)
	{
		SharedPreferences setting = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		int value = setting.getInt("alarm", 0);
		return value;
	}

	/**
	 * Only calls through to the framework; nothing on this screen is refreshed on resume, since
	 * the stored choices are read on each row tap instead.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Consumes the back key by returning true after finish() and ActivityUtils.exitAnim, matching
	 * the back button in onClick; every other key goes to the framework.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			ActivityUtils.exitAnim(MyMonitorSettingsActivity.this);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
