/*
 * Lets the user open WiredMonitorActivity once a wired headset or microphone is plugged in. A
 * headset-plug receiver is registered the first time the view is created and unregistered in
 * onDestroy. It keeps the microphone flag in step with the plug state and shows a short dialog on
 * each later change. Tapping the load image with the flag set checks the record-audio permission
 * on Android M and above before launching the activity; otherwise a toast asks the user to connect
 * the device. A rotating loading image is built with the view and cancelled whenever the fragment
 * stops.
 */
package com.taltavel.luckbaby.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.activity.WiredMonitorActivity;
import com.taltavel.luckbaby.utils.ActivityUtils;
import com.taltavel.luckbaby.utils.CheckAudioPermission;
import com.taltavel.luckbaby.utils.PermisionUtils;
import com.taltavel.luckbaby.utils.ToastCommom;

import java.util.Timer;
import java.util.TimerTask;

public class WiredConnentFragment extends Fragment implements View.OnClickListener {

	private ImageView myImageView;
	private ImageView myImageViewload;
	private Animation myAlphaAnimation;
	private View rootView;
	/**
	 * Registered in registerHeadsetPlugReceiver and unregistered in onDestroy.
	 */
	BroadcastReceiver INSTANCE = null;
	/**
	 * True while the last plug broadcast reported state 1; it gates the tap on the load image.
	 */
	private boolean microphone = false;
	/**
	 * Stays false until the first plug broadcast arrives. That first broadcast updates only the
	 * flags, so no dialog appears for the state already present at registration.
	 */
	private boolean wiredHeadsetOn = false;
	private AlertDialog dialog;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Registration sits inside this check so it happens once per inflated view, matching the
		// single unregister in onDestroy.
		if (rootView == null) {
			registerHeadsetPlugReceiver();
			rootView = inflater.inflate(R.layout.fragment_wired_connect, container,
					false);
			initAnimation();
		}
		if (rootView != null) {
			return rootView;
		}
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	private void initAnimation() {
		myImageView = (ImageView) rootView.findViewById(R.id.img_loading);
		myImageViewload = (ImageView) rootView.findViewById(R.id.img_load);
		// Both images take taps, but onClick only acts on img_load.
		myImageView.setOnClickListener(this);
		myImageViewload.setOnClickListener(this);
		myImageView.setImageResource(R.drawable.loading);
		myAlphaAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		// Gives 11 runs of 2400 ms each, about 26.4 s, unless stopAnimation cancels it first.
		myAlphaAnimation.setRepeatCount(10);
		myAlphaAnimation.setDuration(2400);
		myAlphaAnimation.setInterpolator(new LinearInterpolator());
		myAlphaAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.img_load:
				if(microphone){
					// On M and above the permission is requested and then checked at once. If it
					// is not yet granted, the tap ends at the return below and must be repeated
					// after the user answers.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						PermisionUtils.checkSelfPermissionRecoedAudio(getActivity());
					}
					//判断是否获取相关权限
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						boolean b = CheckAudioPermission.isHasPermission(getActivity());
						if (b) {
							ActivityUtils.startActivity(getActivity(), WiredMonitorActivity.class);
							ActivityUtils.enterAnim(getActivity());
						} else {
							return;
						}
					} else {
						// Below M the permission comes with installation, so the spinner starts
						// and the activity opens directly. The M and above path launches without
						// starting the spinner.
						startAnimation();
						ActivityUtils.startActivity(getActivity(), WiredMonitorActivity.class);
						ActivityUtils.enterAnim(getActivity());
					}
				}else{
					String txt = getResources().getString(R.string.connect_device);
					ToastCommom.createToastConfig().ToastShow(getActivity(),null,txt);
				}
				break;
			default:
				break;
		}
	}
	
	public void startAnimation() {
		myImageView.setAnimation(myAlphaAnimation);
		myImageView.startAnimation(myAlphaAnimation);
	}

	public void stopAnimation() {
		myAlphaAnimation.cancel();
	}

	@Override
	public void onStop(){
		super.onStop();
		// Cancels the spin so it does not keep running while the fragment is stopped.
		stopAnimation();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(INSTANCE);
	}
	private void registerHeadsetPlugReceiver() {
		INSTANCE = new HeadSetPlugListenner();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		getActivity().registerReceiver(INSTANCE, filter);
	}
	class HeadSetPlugListenner extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts without a state extra are ignored. The default 2 matches neither branch.
			if (intent.hasExtra("state")) {
				// Per ACTION_HEADSET_PLUG, state 0 means unplugged and 1 means plugged.
				if (intent.getIntExtra("state", 2) == 0) {
					microphone = false;
					if(wiredHeadsetOn){
						String tex1 = getResources().getString(R.string.disconnected);
						showCustomToast(tex1);
					}else{
						wiredHeadsetOn = true;
					}
				} else if (intent.getIntExtra("state", 2) == 1) {
					microphone = true;
					if(wiredHeadsetOn){
						String tex2 = getResources().getString(R.string.connected);
						showCustomToast(tex2);
					}else{
						wiredHeadsetOn = true;
					}
				}
			}
		}
	}
	private void showCustomToast(String txt) {
		// Each call creates a fresh AlertDialog. The field keeps only the latest one, while the
		// timer closes the one captured as shown.
		dialog = new AlertDialog.Builder(getActivity()).create();
		if (dialog != null) {
			dialog.show();
		}
		Window window = dialog.getWindow();
		View view = View.inflate(getActivity(), R.layout.dialog_toast, null);
		TextView tv = (TextView) view.findViewById(R.id.toast_content_tv);
		tv.setText(txt);
		int width = (int) getResources().getDimension(R.dimen.dialog_toast_width);
		int height = (int) getResources().getDimension(R.dimen.dialog_toast_height);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
		params.gravity = Gravity.CENTER;
		// Content is set after show, replacing the default dialog layout with the toast view. The
		// view is centered at the width and height read from dimens.
		window.setContentView(view, params);
		dialog.setCanceledOnTouchOutside(true);
		final AlertDialog shown = dialog;
		Timer t = new Timer();
		// Dismisses the dialog 1200 ms after it appears, then cancels the timer so its thread
		// ends.
		t.schedule(new TimerTask() {
			@Override
			public void run() {
				if (shown != null || shown.isShowing()) {
					shown.dismiss();
				}
				t.cancel();
			}
		}, 1200);
	}
}
