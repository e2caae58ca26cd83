package com.taltavel.luckbaby.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.taltavel.luckbaby.R;

/**
 * 头像选择: take a photo, pick a picture or cancel, in a panel at the bottom of the screen. Like the
 * share popup it shows itself as soon as it is built; the caller's listener gets the three buttons'
 * clicks and dismisses it. A tap outside the panel dismisses it too.
 */
public class SelectPicturePopupWindow extends PopupWindow {

	private static final int[] BUTTONS = {R.id.picture_selector_take_photo_btn,
			R.id.picture_selector_pick_picture_btn, R.id.picture_selector_cancel_btn};

	@SuppressLint("InflateParams")
	public SelectPicturePopupWindow(Activity context, OnClickListener itemsOnClick, View parent) {
		super(LayoutInflater.from(context).inflate(R.layout.select_picture_popupwindow, null),
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		for (int id : BUTTONS) {
			getContentView().findViewById(id).setOnClickListener(itemsOnClick);
		}
		setBackgroundDrawable(new ColorDrawable(0x66000000));
		setOutsideTouchable(true);
		showAtLocation(parent, Gravity.BOTTOM, 0, 0);
	}
}
