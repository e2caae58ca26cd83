/*
 * Lists two topics and opens each in ClassKnowWebView, passing an asset HTML path and a title;
 * clicks on any other position do nothing. BaseActivity tracks the screen in the application's
 * list, and back, by button or key, finishes with the exit animation.
 */
package com.taltavel.luckbaby.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.adapter.ClassKnowledgeAdapter;
import com.taltavel.luckbaby.utils.ActivityUtils;
import com.taltavel.luckbaby.utils.SetTranslucentStatus;

public class ClassKnowledgeActivity extends BaseActivity implements View.OnClickListener {
	private ImageButton imgBack;
	private ListView listView;
	private TextView titleName;
	private ClassKnowledgeAdapter adapter;
	private String nrtxjh = "file:///android_asset/ketang/nrtxjh.html";
	private String kdtxjh = "file:///android_asset/ketang/kdtxjh.html";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SetTranslucentStatus.setStatusBarColor(this);
		setContentView(R.layout.activity_classknow);
		initView();
	}

	private void initView() {
		imgBack = (ImageButton) findViewById(R.id.classknow_back_btn);
		listView = (ListView) findViewById(R.id.list_know);
		titleName = (TextView) findViewById(R.id.title_tv);
		titleName.setText("胎心知识");
		adapter = new ClassKnowledgeAdapter(this);
		listView.setAdapter(adapter);
		imgBack.setOnClickListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions 0 and 1 are matched to pages by index alone, so row order in
				// ClassKnowledgeAdapter must match this switch.
				switch (position) {
				case 0:
					Intent mIntent = new Intent(ClassKnowledgeActivity.this,ClassKnowWebView.class);
					mIntent.putExtra("path", nrtxjh);
					mIntent.putExtra("title", "孕检内容");
					startActivity(mIntent);
					ActivityUtils.enterAnim(ClassKnowledgeActivity.this);
					break;
				case 1:
					Intent mIntent2 = new Intent(ClassKnowledgeActivity.this,ClassKnowWebView.class);
					mIntent2.putExtra("path", kdtxjh);
					mIntent2.putExtra("title", "看懂胎心监图");
					startActivity(mIntent2);
					ActivityUtils.enterAnim(ClassKnowledgeActivity.this);
					break;
				default:
					break;
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.classknow_back_btn:
			// Finishing through BaseActivity removes the screen from the application's list before
			// the exit animation plays.
			finish();
			ActivityUtils.exitAnim(this);
			break;
		default:
			break;
		}
	}

	// 返回键关闭页面并播放退出动画
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns true for back so the key is consumed; other keys fall to the default handling.
		boolean back = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			ActivityUtils.exitAnim(ClassKnowledgeActivity.this);
			break;
		default:
			back = super.onKeyDown(keyCode, event);
			break;
		}
		return back;
	}
}
