/*
 * Builds a full-screen share menu over a dimmed background and shows it as soon as it is
 * constructed, centred on the given parent view. Its four share rows all report to the one
 * itemsOnClick listener supplied by the caller. A touch listener closes the window when a finger
 * lifts above the inner pop_layout panel.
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

public class MySharePopupWindow extends PopupWindow {

	private View mMenuView;
	private LinearLayout ib_sinaweibo;
	private LinearLayout ib_qq;
	private LinearLayout ib_wechat;
	private LinearLayout ib_wechatmoments;

	@SuppressLint("InflateParams")
	public MySharePopupWindow(Context context, OnClickListener itemsOnClick,
			View parent) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.select_popupwindow, null);
		// If select_popupwindow lacks any of these ids, findViewById returns null and the
		// setOnClickListener calls below throw.
		ib_sinaweibo = (LinearLayout) mMenuView.findViewById(R.id.ll_sinaweibo);
		ib_qq = (LinearLayout) mMenuView.findViewById(R.id.ll_qq);
		ib_wechat = (LinearLayout) mMenuView.findViewById(R.id.ll_wechat);
		ib_wechatmoments = (LinearLayout) mMenuView.findViewById(R.id.ll_wechatmoments);

		// 设置按钮监听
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

		// With clipping off, the match-parent window may extend past the screen bounds, so the
		// dimmed backdrop reaches the edges.
		this.setClippingEnabled(false);
		this.showAtLocation(parent, Gravity.CENTER, 0, 0);
		mMenuView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// getTop gives pop_layout's offset within its parent, so with a top of 600 a
				// release at y 300 dismisses, while one at y 700 lands on the panel and the window
				// stays open.
				int height = mMenuView.findViewById(R.id.pop_layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				// Every touch on the content view is consumed, including down and move events that
				// are otherwise ignored.
				return true;
			}
		});
	}
}
