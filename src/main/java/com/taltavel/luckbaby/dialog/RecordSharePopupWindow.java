/*
 * Displays the select_popupwindow share layout as a full-screen, dimmed popup, centred on parent,
 * as soon as it is built. All four share rows call the single itemsOnClick listener, which must
 * tell them apart by the view it receives. Lifting a finger on the backdrop above the pop_layout
 * panel closes the window.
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
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.taltavel.luckbaby.R;

public class RecordSharePopupWindow extends PopupWindow {

	private View mMenuView;
	private LinearLayout ib_sinaweibo;
	private LinearLayout ib_qq;
	private LinearLayout ib_wechat;
	private LinearLayout ib_wechatmoments;

	@SuppressLint("InflateParams")
	public RecordSharePopupWindow(Context context, OnClickListener itemsOnClick,
			View parent) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.select_popupwindow, null);
		ib_sinaweibo = (LinearLayout) mMenuView.findViewById(R.id.ll_sinaweibo);
		ib_qq = (LinearLayout) mMenuView.findViewById(R.id.ll_qq);
		// All four rows must exist in the layout, since the listener wiring below calls through
		// these references without checks.
		ib_wechat = (LinearLayout) mMenuView.findViewById(R.id.ll_wechat);
		ib_wechatmoments = (LinearLayout) mMenuView.findViewById(R.id.ll_wechatmoments);

		ib_sinaweibo.setOnClickListener(itemsOnClick);
		ib_qq.setOnClickListener(itemsOnClick);
		ib_wechat.setOnClickListener(itemsOnClick);
		ib_wechatmoments.setOnClickListener(itemsOnClick);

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

		// The backdrop colour 0x66000000 is black at alpha 0x66, about 40% opaque, and turning
		// clipping off lets it spread past the screen bounds.
		this.setClippingEnabled(false);
		this.showAtLocation(parent, Gravity.CENTER, 0, 0);

		// A release at y 250 with pop_layout's top at 500 dismisses; a release at y 520 falls on
		// the panel and is ignored.
		mMenuView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				int height = mMenuView.findViewById(R.id.pop_layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				// Returning true consumes the touch, so it does not pass on to anything below the
				// content view.
				return true;
			}
		});
	}
}
