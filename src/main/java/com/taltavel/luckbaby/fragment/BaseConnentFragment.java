/*
 * Hosts one of four connection screens inside framelayout_content, picking which one from the
 * "selectFragmentIndex" string in the "config" preferences. setFragment hides the screen last
 * shown, creates and adds the wanted screen on first use, then shows it and commits the
 * transaction. Instances are kept in fields and reused on later switches. The first screen gets a
 * callback that reruns setFragment, so it can change the stored index and trigger a switch.
 */
package com.taltavel.luckbaby.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.taltavel.luckbaby.R;

public class BaseConnentFragment extends Fragment implements OnClickListener {

	/**
	 * Kept across onCreateView calls, so the layout is inflated only once per fragment instance.
	 */
	private View rootView = null;// 缓存Fragment view
	private BluetoothConnentFragment mBluetoothOpenFragment;
	private WiFiConnentFragment mWiFiConnentFragment;
	private WiredConnentFragment mWiredConnentFragment;
	private ConnentFragmentFirst mBluetoothOpenFragmentFirst;
	private SharedPreferences sp = null;
	private SharedPreferences.Editor editor;

	interface OnChangeFragmentClick {
		void change();
	}

	private OnChangeFragmentClick onChangeFragmentClick;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		FragmentActivity activity = getActivity();
		sp = activity.getSharedPreferences("config", FragmentActivity.MODE_PRIVATE);
		editor = sp.edit();
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_base_bluetooth,
					container, false);
		}

		onChangeFragmentClick = new OnChangeFragmentClick() {
			@Override
			public void change() {
				setFragment();
			}
		};
		setFragment();
		return rootView != null ? rootView : super.onCreateView(inflater,
				container, savedInstanceState);
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Index of the screen now shown; it is -1 until the first setFragment call, so that call hides
	 * nothing.
	 */
	int selected = -1;

	public void setFragment() {
		if (getActivity() == null || getActivity().isFinishing() || this == null) {
			return;
		}
		FragmentTransaction ft = getActivity().getSupportFragmentManager()
				.beginTransaction();
		String selectFragmentIndex = sp.getString("selectFragmentIndex", "0");
		if (selected == 0) {
			ft.hide(mBluetoothOpenFragmentFirst);
		} else if (selected == 1) {
			ft.hide(mWiredConnentFragment);
		} else if (selected == 2) {
			ft.hide(mBluetoothOpenFragment);
			// Leaving the Bluetooth screen also stops both BLE and SPP scans and clears its list,
			// so no scan keeps running while it is hidden.
			mBluetoothOpenFragment.stopScanBLE();
			mBluetoothOpenFragment.stopScanSPP();
			mBluetoothOpenFragment.clearList();
		} else if (selected == 3) {
			ft.hide(mWiFiConnentFragment);
		}
		if (selectFragmentIndex.equals("0")) {
			// Each screen is created and added only once; later selections just show the kept
			// instance, e.g. indexes 2, then 0, then 2 reuse the same BluetoothConnentFragment.
			if (mBluetoothOpenFragmentFirst == null) {
				mBluetoothOpenFragmentFirst = new ConnentFragmentFirst();
				mBluetoothOpenFragmentFirst.setOnChangeFragmentClick(onChangeFragmentClick);
				ft.add(R.id.framelayout_content, mBluetoothOpenFragmentFirst);
			}
			selected = 0;
			ft.show(mBluetoothOpenFragmentFirst).commit();
		} else if (selectFragmentIndex.equals("1")) {
			if (mWiredConnentFragment == null) {
				mWiredConnentFragment = new WiredConnentFragment();
				ft.add(R.id.framelayout_content, mWiredConnentFragment);
			}
			selected = 1;
			ft.show(mWiredConnentFragment).commit();
		} else if (selectFragmentIndex.equals("2")) {
			if (mBluetoothOpenFragment == null) {
				mBluetoothOpenFragment = new BluetoothConnentFragment();
				ft.add(R.id.framelayout_content, mBluetoothOpenFragment);
			}
			selected = 2;
			ft.show(mBluetoothOpenFragment).commit();
		} else if (selectFragmentIndex.equals("3")) {
			if (mWiFiConnentFragment == null) {
				mWiFiConnentFragment = new WiFiConnentFragment();
				ft.add(R.id.framelayout_content, mWiFiConnentFragment);
			}
			selected = 3;
			ft.show(mWiFiConnentFragment).commit();
		}
		// This writes back the value just read, which stores "0" when the key was absent.
		editor.putString("selectFragmentIndex", selectFragmentIndex);
		editor.commit();
	}
}
