/*
 * Shows an automatic score result in landscape as a grid, for the NST, Fischer or Krebs10 scheme
 * picked by the "asctype" extra. onCreate binds the views first. initData then reads the intent
 * extras, builds a total-score label and two index-paired lists of item values and item scores
 * from the "result" string, and hands all three to that scheme's adapter. The back button and the
 * hardware back key both finish the screen with the exit animation.
 */
package com.taltavel.luckbaby.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.content.pm.ActivityInfo;

import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.adapter.AutoScoreFischerAdapter;
import com.taltavel.luckbaby.adapter.AutoScoreKrebs10Adapter;
import com.taltavel.luckbaby.adapter.AutoScoreNSTAdapter;
import com.taltavel.luckbaby.utils.ActivityUtils;

import java.util.ArrayList;
import java.util.List;

public class AutoScoreActivity extends Activity implements View.OnClickListener {
	private ImageButton back = null;
	private GridView gridView = null;
	private TextView mTextView = null;
	// 传过来判断从哪个case中取值值
	private String asctype = null;
	//传过来接结算结果值
	private String result = null;
	//结果NST适配器
	private AutoScoreNSTAdapter mAutoScoreResultNSTAdapter = null;
	//结果Fischer适配器
	private AutoScoreFischerAdapter mAutoScoreResultFischerAdapter = null;
	private AutoScoreKrebs10Adapter mAutoScoreResultKrebs10Adapter = null;
	// 类型vaule值的集合
	private ArrayList<String> totalScore;
	//再一个页面结果展示的项目的名称集合
	private List<String> typeEntryList;
	//赋值一次集合
	private List<String> mList = new ArrayList<String>();
	/**
	 * Holds the score for each entry of mList at the same index, so any trimming must be done on
	 * both lists alike to keep the pairs aligned.
	 */
	private List<String> mList2 = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The no-title feature must be requested before setContentView adds content, which is why
		// it comes first; the orientation is locked to landscape for the grid.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_auto_score_nst);
		// initView has to run before initData, since initData writes the title and sets the
		// adapter on the views found there.
		initView();
		initData();
	}

	/**
	 * 我的第二个展示结果页
	 */
	private void initData() {
		asctype = getIntent().getStringExtra("asctype");
		result = getIntent().getStringExtra("result");
		totalScore = getIntent().getStringArrayListExtra("totalscoreList");
		typeEntryList = getIntent().getStringArrayListExtra("typeEntryList");
		String totalScoreResult = null;

		// Only the first two entries are read, and both are expected to be present: ["8","8"]
		// collapses to "8" while ["8","10"] gives the range "8-10". A missing or empty list leaves
		// the label null.
		if (totalScore != null &&totalScore.size()>0) {
			String totalScoreResult1 = totalScore.get(0).toString();
			String totalScoreResult2 = totalScore.get(1).toString();
			if (totalScoreResult1.equals(totalScoreResult2)) {
				totalScoreResult = totalScoreResult1;
			} else {
				totalScoreResult = totalScoreResult1+ "-" + totalScoreResult2;
			}
		}

		//分离得到后台的结果值result
			
		if (result != null) {
			// The result is expected as "values@scores", each half comma-separated; for
			// "a,b,c@1,2,3" mList gets a,b,c and mList2 gets 1,2,3. The loop runs over the value
			// count, so the score half needs at least as many entries.
			String[] resultSplit = result.split("@");
			String[] resultStr = resultSplit[0].split(",");
			String[] ScroreStr = resultSplit[1].split(",");
			
			mList2.clear();
			for (int i = 0; i < resultStr.length; i++) {
				mList.add(resultStr[i]);
				mList2.add(ScroreStr[i]);
			}
		}

		if (asctype != null) {
			switch (asctype) {
			case "2":
				// NST 不显示第 3 到第 5 项
				mList.remove(4);
				mList.remove(3);
				mList.remove(2);
				mList2.remove(4);
				mList2.remove(3);
				mList2.remove(2);
				mTextView.setText(getResources().getString(R.string.score_nst));
				// The adapter is attached to the grid before setDate hands it the total label and
				// both lists.
				mAutoScoreResultNSTAdapter = new AutoScoreNSTAdapter(this);
				gridView.setAdapter(mAutoScoreResultNSTAdapter);
				mAutoScoreResultNSTAdapter.setDate(totalScoreResult, mList,mList2);
				break;
			// Fischer and Krebs10 show every parsed pair without trimming, each with its own title
			// string and adapter.
			case "3":
				mTextView.setText(getResources().getString(R.string.score_fischer));
				mAutoScoreResultFischerAdapter = new AutoScoreFischerAdapter(this);
				gridView.setAdapter(mAutoScoreResultFischerAdapter);
				mAutoScoreResultFischerAdapter.setDate(totalScoreResult, mList,mList2);
				break;
				case "4":
					mTextView.setText(getResources().getString(R.string.score_krebs10));
					mAutoScoreResultKrebs10Adapter = new AutoScoreKrebs10Adapter(this);
					gridView.setAdapter(mAutoScoreResultKrebs10Adapter);
					mAutoScoreResultKrebs10Adapter.setDate(totalScoreResult, mList,mList2);
					break;
			// Any other asctype, or a null one, leaves the grid without an adapter and the title
			// as the layout sets it.
			default:
				break;
			}
		}
		
	}

	private void initView() {
		back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);
		mTextView = (TextView) findViewById(R.id.title_tv_nst);
		gridView = (GridView) findViewById(R.id.gv_nst);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			// Finishes first and then plays the exit animation through ActivityUtils, the same
			// pair used for the hardware back key.
			finish();
			ActivityUtils.exitAnim(this);
			break;

		}
	}
	// 返回键关闭页面并播放退出动画
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Back is consumed by returning true after finishing; every other key goes to the
			// default handling and its result is returned.
			boolean back = true;
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				finish();
				ActivityUtils.exitAnim(AutoScoreActivity.this);
				break;
			default:
				back = super.onKeyDown(keyCode, event);
				break;
			}
			return back;
		}

}
