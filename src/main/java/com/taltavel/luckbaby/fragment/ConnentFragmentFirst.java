/*
 * Lets the user pick a wired, bluetooth or wifi connection. Each click stores "1", "2" or "3"
 * under selectFragmentIndex in the "config" preferences, calls the registered
 * OnChangeFragmentClick so the host can switch fragments, and sets the host's title text. If no
 * listener has been set through setOnChangeFragmentClick, only the preference and the title
 * change.
 */
package com.taltavel.luckbaby.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.activity.MainActivity;

public class ConnentFragmentFirst extends Fragment implements
		View.OnClickListener {
	
	private BaseConnentFragment.OnChangeFragmentClick onChangeFragmentClick = null;

	public void setOnChangeFragmentClick(BaseConnentFragment.OnChangeFragmentClick onChangeFragmentClick) {
		this.onChangeFragmentClick = onChangeFragmentClick;
	}
	
	
	private View rootView;
	private RelativeLayout connect_wired;
	private RelativeLayout connect_bluetooth;
	private RelativeLayout connect_wifi;
	private SharedPreferences sp = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// sp is reassigned on every onCreateView, even when the view is cached, so it is set
		// before any click can arrive.
		sp = getActivity().getSharedPreferences("config",getActivity().MODE_PRIVATE);
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_connect_first, container,
					false);
			connect_wired = (RelativeLayout) rootView.findViewById(R.id.connect_wired);
			connect_bluetooth = (RelativeLayout) rootView.findViewById(R.id.connect_bluetooth);
			connect_wifi = (RelativeLayout) rootView.findViewById(R.id.connect_wifi);
			
			connect_wired.setOnClickListener(this);
			connect_bluetooth.setOnClickListener(this);
			connect_wifi.setOnClickListener(this);
		}

		if (rootView != null)
			return rootView;
		else
			return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		SharedPreferences.Editor editor = sp.edit();
		// The title view is looked up in the host, so the cast requires the host to be
		// MainActivity.
		TextView tv = (TextView) ((MainActivity)getActivity()).findViewById(R.id.titleNameBT);
		switch (v.getId()) {
		case R.id.connect_bluetooth:
				editor.putString("selectFragmentIndex", "2");
				// commit writes synchronously, so a listener that reads selectFragmentIndex inside
				// change() sees the new value.
				editor.commit();
				if(onChangeFragmentClick != null)
					onChangeFragmentClick.change();
				tv.setText(R.string.bluetooth_connection);
			break;
		case R.id.connect_wired:
				editor.putString("selectFragmentIndex", "1");
				editor.commit();
				if(onChangeFragmentClick != null)
					onChangeFragmentClick.change();
				tv.setText(R.string.wired_connection);
			break;
		// Clicks with any other id create an editor but change nothing.
		case R.id.connect_wifi:
				editor.putString("selectFragmentIndex", "3");
				editor.commit();
				if(onChangeFragmentClick != null)
					onChangeFragmentClick.change();
				tv.setText(R.string.wifi_connection);
		}

	}

}
