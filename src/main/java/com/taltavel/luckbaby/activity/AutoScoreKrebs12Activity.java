/*
 * Shows a Krebs12 automatic score result in landscape as a grid. It reads the same intent extras
 * as the other auto-score screen and builds a total-score label and the first six value and score
 * pairs. The grid is filled only when asctype is "5". The back button finishes the screen with no
 * exit animation.
 */
package com.taltavel.luckbaby.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.content.pm.ActivityInfo;

import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.adapter.AutoScoreKrebs12Adapter;

import java.util.ArrayList;
import java.util.List;

public class AutoScoreKrebs12Activity extends Activity implements
		View.OnClickListener {
	private ImageButton back = null;
	private GridView gridView = null;
	private TextView mTextView = null;
	// 传过来判断从哪个case中取值值
	private String asctype = null;
	// 传过来接结算结果值
	private String result = null;
	private AutoScoreKrebs12Adapter mAutoScoreResultKrebs12Adapter = null;

	// 类型vaule值的集合
	private ArrayList<String> totalScore;
	// 再一个页面结果展示的项目的名称集合
	private List<String> typeEntryList;
	// 赋值一次集合
	private List<String> mList = new ArrayList<String>();
	private List<String> mList2 = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The no-title feature is requested before setContentView, as it must be, and initView
		// runs before initData so the title and grid exist when they are filled.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_krebs12_auto_score_result);
		initView();
		initData();
	}

	/*
	 * 获得传过来的值，进行显示
	 */
	private void initData() {

		asctype = getIntent().getStringExtra("asctype");
		result = getIntent().getStringExtra("result");
		totalScore = getIntent().getStringArrayListExtra("totalscoreList");
		typeEntryList = getIntent().getStringArrayListExtra("typeEntryList");
		String totalScoreResult = null;

		// A non-null list must hold at least two entries; equal values give one number, such as
		// "7", and different ones a range, such as "7-9".
		if (totalScore != null) {
			String totalScoreResult1 = totalScore.get(0).toString();
			String totalScoreResult2 = totalScore.get(1).toString();
			if (totalScoreResult1.equals(totalScoreResult2)) {
				totalScoreResult = totalScoreResult1;
			} else {
				totalScoreResult = totalScoreResult1 + "-" + totalScoreResult2;
			}
		}

		// 分离得到后台的结果值result

		if (result != null) {
			// Values before the "@" and scores after it are split on commas into two lists paired
			// by index.
			String[] resultSplit = result.split("@");
			String[] resultStr = resultSplit[0].split(",");
			String[] ScroreStr = resultSplit[1].split(",");

			mList2.clear();
			// 只取前 6 项
			for (int i = 0; i < 6; i++) {
				// Each half must have at least six entries; for "a,b,c,d,e,f,g@..." the seventh
				// value g is dropped.
				mList.add(resultStr[i]);
				mList2.add(ScroreStr[i]);
			}
		}

		if (asctype != null) {
			switch (asctype) {

			// Only type "5" sets the Krebs12 title and adapter; any other value leaves the grid
			// empty and the layout's own title.
			case "5":
				mTextView.setText(getResources().getString(R.string.score_krebs12));
				mAutoScoreResultKrebs12Adapter = new AutoScoreKrebs12Adapter(this);
				gridView.setAdapter(mAutoScoreResultKrebs12Adapter);
				mAutoScoreResultKrebs12Adapter.setDate(totalScoreResult, mList,
						mList2);
				break;
			default:
				break;
			}
		}
	}

	private void initView() {
		back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);
		mTextView = (TextView) findViewById(R.id.auto_score_title_tv);
		gridView = (GridView) findViewById(R.id.gv_krebs12);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			// Closes without ActivityUtils.exitAnim, and the hardware back key gets the default
			// handling since onKeyDown is not overridden here.
			finish();
			break;
		}
	}

}
