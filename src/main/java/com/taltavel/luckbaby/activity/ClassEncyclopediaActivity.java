/*
 * Lists six pregnancy topics and opens each as a local HTML page. Tapping rows 0 to 5 starts
 * ClassKnowWebView with that row's asset path and title in the "path" and "title" extras, then
 * plays the enter animation; other rows do nothing. Through BaseActivity the screen is added to
 * the application's list on create and removed on finish or destroy. Back, by button or key,
 * finishes with the exit animation.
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
import com.taltavel.luckbaby.adapter.ClassEncyclopediaAdapter;
import com.taltavel.luckbaby.utils.ActivityUtils;
import com.taltavel.luckbaby.utils.SetTranslucentStatus;

public class ClassEncyclopediaActivity extends BaseActivity implements View.OnClickListener {
	private ImageButton imgBack;
	private ListView listView;
	private TextView titleName;
	private String yqjchc = "file:///android_asset/ketang/yqbk-yqjhhc.html";
	private String yjwq = "file:///android_asset/ketang/yqbk-yjwq.html";
	private String yjsj = "file:///android_asset/ketang/yqbk-yjsj.html";
	private String yqsp = "file:///android_asset/ketang/yqbk-yqsp.html";
	private String yqc = "file:///android_asset/ketang/yqbk-yqc.html";
	private String tj = "file:///android_asset/ketang/yqbk-tj.html";
    private ClassEncyclopediaAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SetTranslucentStatus.setStatusBarColor(this);
		setContentView(R.layout.activity_classknow);
		initView();
	}

	private void initView() {
		imgBack = (ImageButton) findViewById(R.id.classknow_back_btn);
		titleName = (TextView) findViewById(R.id.title_tv);
		// The title text is fixed here rather than taken from a string resource.
		titleName.setText("孕期百科");
		listView = (ListView) findViewById(R.id.list_know);
		adapter = new ClassEncyclopediaAdapter(this);
		listView.setAdapter(adapter);
		imgBack.setOnClickListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row position alone picks the page; the handler never reads the clicked item
				// from the adapter, so the adapter's rows must stay in this order.
				switch (position) {
				// ClassKnowWebView loads the page named by "path" and shows "title" in its header.
				case 0:
					Intent mIntent = new Intent(ClassEncyclopediaActivity.this,ClassKnowWebView.class);
					mIntent.putExtra("path", yqjchc);
					mIntent.putExtra("title", "孕期检查的好处");
					startActivity(mIntent);
					ActivityUtils.enterAnim(ClassEncyclopediaActivity.this);
					break;
				case 1:
					Intent mIntent2 = new Intent(ClassEncyclopediaActivity.this,ClassKnowWebView.class);
					mIntent2.putExtra("path", yjwq);
					mIntent2.putExtra("title", "孕期误区");
					startActivity(mIntent2);
					ActivityUtils.enterAnim(ClassEncyclopediaActivity.this);
					break;
                case 2:
                    Intent mIntent3 = new Intent(ClassEncyclopediaActivity.this,ClassKnowWebView.class);
                    mIntent3.putExtra("path", yjsj);
                    mIntent3.putExtra("title", "孕期时间");
                    startActivity(mIntent3);
                    ActivityUtils.enterAnim(ClassEncyclopediaActivity.this);
                    break;
                case 3:
                    Intent mIntent4 = new Intent(ClassEncyclopediaActivity.this,ClassKnowWebView.class);
                    mIntent4.putExtra("path", yqsp);
                    mIntent4.putExtra("title", "孕期食谱");
                    startActivity(mIntent4);
                    ActivityUtils.enterAnim(ClassEncyclopediaActivity.this);
                    break;
                case 4:
                    Intent mIntent5 = new Intent(ClassEncyclopediaActivity.this,ClassKnowWebView.class);
                    mIntent5.putExtra("path", yqc);
                    mIntent5.putExtra("title", "孕期操");
                    startActivity(mIntent5);
                    ActivityUtils.enterAnim(ClassEncyclopediaActivity.this);
                    break;
                case 5:
                    Intent mIntent6 = new Intent(ClassEncyclopediaActivity.this,ClassKnowWebView.class);
                    mIntent6.putExtra("path", tj);
                    mIntent6.putExtra("title", "孕早期如何进行胎教");
                    startActivity(mIntent6);
                    ActivityUtils.enterAnim(ClassEncyclopediaActivity.this);
                    break;
				// Positions past 5 open nothing.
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
			// finish also removes the screen from the application's list through BaseActivity
			// before the exit animation plays.
			finish();
			ActivityUtils.exitAnim(this);
			break;
		default:
			break;
		}
	}

	// 返回键关闭页面并播放退出动画
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns true once handled; other keys return whatever the default handling gives.
		boolean back = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			ActivityUtils.exitAnim(ClassEncyclopediaActivity.this);
			break;
		default:
			back = super.onKeyDown(keyCode, event);
			break;
		}
		return back;
	}
}
