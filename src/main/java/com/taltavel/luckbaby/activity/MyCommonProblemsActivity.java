/*
 * Shows the list of common problems through its adapter and lets the first row open or close its
 * toolbar panel with an animation. One activity-level flag remembers whether that row is open and
 * decides which arrow icon to show. The back button and the hardware back key both close the
 * screen the same way: finish() and then the shared exit animation helper.
 */
package com.taltavel.luckbaby.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.adapter.MyCommonProblemsLvBaseAdapter;
import com.taltavel.luckbaby.utils.ActivityUtils;
import com.taltavel.luckbaby.utils.SetTranslucentStatus;
import com.taltavel.luckbaby.view.ViewExpandAnimation;

public class MyCommonProblemsActivity extends Activity 
									  implements View.OnClickListener, AdapterView.OnItemClickListener
{
	private ImageButton back;
	
	private ListView mListView = null;
	private MyCommonProblemsLvBaseAdapter mAdapter = null;
	
	/**
	 * Open state of row 0 only. It lives on the activity, not on the row view, so it starts false
	 * each time the screen is created.
	 */
	private boolean item0Expanded = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		SetTranslucentStatus.setStatusBarColor(MyCommonProblemsActivity.this);
		setContentView(R.layout.activity_my_common_problems);
		initView();
	}
	
	private void initView()
	{
		back = (ImageButton) findViewById(R.id.back);
		mListView = (ListView) findViewById(R.id.listview);
		back.setOnClickListener(this);
		mAdapter = new MyCommonProblemsLvBaseAdapter(MyCommonProblemsActivity.this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
	}
	
	@Override
	public void onClick(View view)
	{
		switch(view.getId())
		{
		case R.id.back:
			this.finish();
			ActivityUtils.exitAnim(MyCommonProblemsActivity.this);
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		View toolbar = view.findViewById(R.id.toolbar);
		ImageView iv = (ImageView) view.findViewById(R.id.menu_icon);
		TextView content = (TextView) view.findViewById(R.id.tv_conent);
		switch (position)
		{
		case 0:
			ViewExpandAnimation expandAni = new ViewExpandAnimation(toolbar, 100);
			// Flips the stored state. An open row gets the up arrow and is marked closed; a closed
			// row gets the down arrow and is marked open. The animation runs in both cases.
			if (item0Expanded) {
				iv.setBackgroundResource(R.drawable.icon_arrow_up);
				item0Expanded = false;
			} else {
				iv.setBackgroundResource(R.drawable.icon_arrow_down);
				item0Expanded = true;
			}
			toolbar.startAnimation(expandAni);
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean flag;
		// 4 is KeyEvent.KEYCODE_BACK. Returning true consumes it, so default back handling does
		// not also run.
		if (keyCode == 4) {
			this.finish();
			ActivityUtils.exitAnim(MyCommonProblemsActivity.this);
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
}
