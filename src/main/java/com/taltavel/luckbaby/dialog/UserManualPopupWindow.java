/*
 * Shows a full-screen popup whose WebView loads a bundled HTML user manual picked from the device
 * language: Chinese, then Spanish, otherwise English. The constructor inflates the layout, loads
 * the page, then sizes, dims and shows the window centred on parent, so building the object
 * displays it. Lifting a finger above the top of pop_layout dismisses the window.
 */
package com.taltavel.luckbaby.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.taltavel.luckbaby.R;

import java.util.Locale;

public class UserManualPopupWindow extends PopupWindow {
	private WebView webView;
	private String user_manual_zh_file = "file:///android_asset/instructions/user_manual_zh.html";
	private String user_manual_en_file = "file:///android_asset/instructions/user_manual_en.html";
	private String user_manual_es_file = "file:///android_asset/instructions/user_manual_es.html";
	private View mMenuView;

	@SuppressLint("InflateParams")
	public UserManualPopupWindow(Context context, OnClickListener itemsOnClick,
			View parent) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.fragment_user_manual, null);
		// This call must follow the inflate above, because initView looks the WebView up inside
		// mMenuView.
		initView(context);
		// 设置SelectPicPopupWindow的View
		this.setContentView(mMenuView);
		// 设置SelectPicPopupWindow弹出窗体的宽
		this.setWidth(LayoutParams.MATCH_PARENT);
		// 设置SelectPicPopupWindow弹出窗体的高
		this.setHeight(LayoutParams.MATCH_PARENT);
		// 设置SelectPicPopupWindow弹出窗体可点击
		this.setFocusable(true);
		// 实例化一个ColorDrawable颜色为半透明
		ColorDrawable dw = new ColorDrawable(0x66000000);
		// 设置SelectPicPopupWindow弹出窗体的背景
		this.setBackgroundDrawable(dw);
		this.setClippingEnabled(false);
		this.showAtLocation(parent, Gravity.CENTER, 0, 0);
		mMenuView.setOnTouchListener(new View.OnTouchListener() {// 点击空色退出
			public boolean onTouch(View v, MotionEvent event) {
				// The release y within the content view is compared with pop_layout's top offset;
				// a release above it dismisses the window, and every touch is consumed.
				int height = mMenuView.findViewById(R.id.pop_layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				return true;
			}
		});
	}

	private void initView(Context context) {
		webView = (WebView) mMenuView.findViewById(R.id.user_manual_web);
		// Chinese is tested before Spanish, and any other language falls through to the English
		// page.
		if (isZh(context)) {
			webView.loadUrl(user_manual_zh_file);
		} else if (isEs(context)) {
			webView.loadUrl(user_manual_es_file);
		} else {
			webView.loadUrl(user_manual_en_file);
		}
	}

	/**
	 * Only the language part of the configuration locale is read, e.g. "zh" for zh_CN, so the
	 * region has no effect.
	 */
	public boolean isZh(Context context) {
		Locale locale = context.getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		if (language.endsWith("zh"))
			return true;
		else
			return false;
	}

	public boolean isEs(Context context) {
		Locale locale = context.getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		if (language.endsWith("es"))
			return true;
		else
			return false;
	}
}
