/*
 * Runs the system settings screen, a list whose row position decides the action: opening other
 * screens, showing dialogs or saving choices. Values in the private "config" preferences (scene,
 * bluetoothMode, pid, cid) are read at creation. Scene and Bluetooth mode are read again on every
 * row click and written back by listeners on the sub-options inside the expanding rows. Dialogs
 * are built once and reused, with a fresh layout inflated into their window each time they open.
 * Clearing data, the maintenance password check and the redirect in onResume can each end or leave
 * this screen.
 */
package com.taltavel.luckbaby.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.taltavel.luckbaby.BabyApplication;
import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.adapter.SystemSettingsLvBaseAdapter;
import com.taltavel.luckbaby.bean.Pregnant;
import com.taltavel.luckbaby.https.HttpUtils;
import com.taltavel.luckbaby.pressure.NibpMaintenanceActivity;
import com.taltavel.luckbaby.pressure.NibpSettingActivity;
import com.taltavel.luckbaby.utils.ActivityUtils;
import com.taltavel.luckbaby.utils.NetworkAvailableUtil;
import com.taltavel.luckbaby.utils.SetTranslucentStatus;
import com.taltavel.luckbaby.utils.ToastCommom;
import com.taltavel.luckbaby.utils.UpdateManager;
import com.taltavel.luckbaby.utils.Utils;
import com.taltavel.luckbaby.view.ViewExpandAnimation;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class MySystemSettingsActivity extends Activity 
								  	  implements View.OnClickListener, AdapterView.OnItemClickListener
{
	private ImageButton back;
	/**
	 * Test scene as stored under "scene": 0 matches the for_mother option and 1 matches
	 * for_hospital.
	 */
	private int scene = 0;
	private SharedPreferences sp = null;
	
	private ListView mListView = null;
	private SystemSettingsLvBaseAdapter mAdapter = null;
	
	/**
	 * Open states of the scene row and the Bluetooth row, kept apart so each row's arrow toggles
	 * on its own.
	 */
	private boolean sceneRowExpanded = false;
	private boolean bluetoothRowExpanded = false;
	
	/**
	 * 0 selects the option labelled bluetooth_mode_ble and 1 the one labelled bluetooth_mode_spp,
	 * matching the values the row listeners save.
	 */
	private int bluetoothMode = 0;
	
	/**
	 * Read once in onCreate and never refreshed. pid gates the hospital option and cid is sent
	 * with the logout request.
	 */
	private String pid;
	private String cid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		SetTranslucentStatus.setStatusBarColor(MySystemSettingsActivity.this);
		setContentView(R.layout.activity_my_settings);
		sp = getSharedPreferences("config", Context.MODE_PRIVATE);
		scene = sp.getInt("scene", 0);
		bluetoothMode = sp.getInt("bluetoothMode", 0);
		pid = sp.getString("pid", "");
		cid = sp.getString("cid", "");
		initView();
	}
	
	private void initView()
	{
		back = (ImageButton) findViewById(R.id.back);
		mListView = (ListView) findViewById(R.id.listview);
		back.setOnClickListener(this);
		mAdapter = new SystemSettingsLvBaseAdapter(MySystemSettingsActivity.this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
	}
	
	@Override
	public void onClick(View view)
	{
		switch(view.getId())
		{
		case R.id.back:
			this.finish();
			ActivityUtils.exitAnim(MySystemSettingsActivity.this);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Last values typed into the maintenance dialog, set when its confirm button is pressed.
	 */
	private String id;
	private String pwd;
	/**
	 * Each dialog is created on first use and then reused for the life of the activity.
	 */
	private AlertDialog noteDialog;
	private AlertDialog choiceDialog;
	private AlertDialog intputIdAndPwdDialog;
	private TextView titleTv;
	private TextView contentTv;
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		ImageView iv = (ImageView) view.findViewById(R.id.menu_icon);
		View toolbar = view.findViewById(R.id.toolbar);
		RelativeLayout rl_item0 = (RelativeLayout) view.findViewById(R.id.rl_item0);
		RelativeLayout rl_item1 = (RelativeLayout) view.findViewById(R.id.rl_item1);
		final ImageView iv_item0 = (ImageView) view.findViewById(R.id.iv0);
		final ImageView iv_item1 = (ImageView) view.findViewById(R.id.iv1);
		final TextView tv_item0 = (TextView) view.findViewById(R.id.tv0);
		final TextView tv_item1 = (TextView) view.findViewById(R.id.tv1);
		// Read again on every click because the sub-option listeners commit new values straight to
		// the preferences. Without this, the fields would still hold the values from onCreate or
		// from the previous click.
		scene = sp.getInt("scene", 0);
		bluetoothMode = sp.getInt("bluetoothMode", 0);
		// Final so the anonymous listeners below can capture it. They all share this one editor
		// and commit each change at once.
		final SharedPreferences.Editor editor = sp.edit();
		switch (position)
		{
		case 0:
			Pregnant.putStringValue(MySystemSettingsActivity.this, "forget", "yes");
			ActivityUtils.startActivity(MySystemSettingsActivity.this, ForgetPasswordActivity.class);
			ActivityUtils.enterAnim(MySystemSettingsActivity.this);
			break;
		case 1:
			String warn = getString(R.string.prompt);
			String tips = getString(R.string.is_delete_all);
			showClearDataDialog(warn, tips);
			break;
		case 2:
			ActivityUtils.startActivity(MySystemSettingsActivity.this, MyAboutActivity.class);
			ActivityUtils.enterAnim(MySystemSettingsActivity.this);
			break;
		case 3://Testing scene
			ViewExpandAnimation expandAni = new ViewExpandAnimation(toolbar, 100);
			tv_item0.setText(getString(R.string.for_mother));
			tv_item1.setText(getString(R.string.for_hospital));
			// Marks the saved choice. Scene 1 with a pid containing "lcdoctor" is still shown as
			// option 0, because such users cannot select option 1. Any value other than 0 or 1
			// leaves both icons as they were.
			if (scene == 0) {
				iv_item0.setBackgroundResource(R.drawable.select_list_btn_s);
				iv_item1.setBackgroundResource(R.drawable.select_list_btn_n);
			} else if (scene == 1) {
				if (pid != null && pid.contains("lcdoctor")) {
					iv_item0.setBackgroundResource(R.drawable.select_list_btn_s);
					iv_item1.setBackgroundResource(R.drawable.select_list_btn_n);
				} else {
					iv_item0.setBackgroundResource(R.drawable.select_list_btn_n);
					iv_item1.setBackgroundResource(R.drawable.select_list_btn_s);
				}
			}
			// Listeners are attached again on every click of this row. They replace whatever the
			// same sub-views held before, so the sub-options always write the key of the row
			// clicked last.
			rl_item0.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					editor.putInt("scene", 0);
					editor.commit();
					iv_item0.setBackgroundResource(R.drawable.select_list_btn_s);
					iv_item1.setBackgroundResource(R.drawable.select_list_btn_n);
				}
			});
			rl_item1.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Users whose pid contains "lcdoctor" get the online_users toast, and the
					// stored scene stays unchanged.
					if (pid != null && pid.contains("lcdoctor")) {
						ToastCommom.createToastConfig().ToastShow(MySystemSettingsActivity.this, null, 
								getResources().getString(R.string.online_users));
					} else {
						editor.putInt("scene", 1);
						editor.commit();	
						iv_item0.setBackgroundResource(R.drawable.select_list_btn_n);
						iv_item1.setBackgroundResource(R.drawable.select_list_btn_s);
					}
				}
			});
			// Toggles the arrow and the open state before the animation starts. The up arrow means
			// the row is being closed.
			if (sceneRowExpanded) {
				iv.setBackgroundResource(R.drawable.icon_arrow_up);
				sceneRowExpanded = false;
			} else {
				iv.setBackgroundResource(R.drawable.icon_arrow_down);
				sceneRowExpanded = true;
			}
			toolbar.startAnimation(expandAni);
			break;
		case 4://Bluetooth Mode
			ViewExpandAnimation expandAni1 = new ViewExpandAnimation(toolbar, 100);
			tv_item0.setText(getString(R.string.bluetooth_mode_ble));
			tv_item1.setText(getString(R.string.bluetooth_mode_spp));
			// Same marking as the scene row, but with no pid exception. Values other than 0 or 1
			// leave the icons untouched.
			if (bluetoothMode == 0) {
				iv_item0.setBackgroundResource(R.drawable.select_list_btn_s);
				iv_item1.setBackgroundResource(R.drawable.select_list_btn_n);
			} else if (bluetoothMode == 1) {
				iv_item0.setBackgroundResource(R.drawable.select_list_btn_n);
				iv_item1.setBackgroundResource(R.drawable.select_list_btn_s);
			}
			rl_item0.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					editor.putInt("bluetoothMode", 0);
					editor.commit();
					iv_item0.setBackgroundResource(R.drawable.select_list_btn_s);
					iv_item1.setBackgroundResource(R.drawable.select_list_btn_n);
				}
			});
			rl_item1.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					editor.putInt("bluetoothMode", 1);
					editor.commit();
					iv_item0.setBackgroundResource(R.drawable.select_list_btn_n);
					iv_item1.setBackgroundResource(R.drawable.select_list_btn_s);
				}
			});
			if (bluetoothRowExpanded) {
				iv.setBackgroundResource(R.drawable.icon_arrow_up);
				bluetoothRowExpanded = false;
			} else {
				iv.setBackgroundResource(R.drawable.icon_arrow_down);
				bluetoothRowExpanded = true;
			}
			toolbar.startAnimation(expandAni1);
			break;
		case 5://NIBP Maintenance
			// Opens the password prompt. The maintenance screen is started only from that dialog's
			// confirm button.
			showIntputIdAndPwdDialog();
			break;
		case 6:
			ActivityUtils.startActivity(MySystemSettingsActivity.this, NibpSettingActivity.class);
			ActivityUtils.enterAnim(MySystemSettingsActivity.this);
			break;
		case 7:
			// The update check starts only when a network is available. Otherwise a no_network
			// toast is shown and nothing else happens.
			if (NetworkAvailableUtil.isNetworkAvailable(MySystemSettingsActivity.this)) {
				UpdateManager manager = new UpdateManager(MySystemSettingsActivity.this);
				manager.checkUpdate();
			} else {
				String noNetWork = getResources().getString(R.string.no_network);
				ToastCommom.createToastConfig().ToastShow(MySystemSettingsActivity.this, null, noNetWork);
			}	
			break;
		case 8:
			// getVersion() returns null when the package lookup fails; the note dialog then shows
			// an empty message.
			String version = getVersion();
			showNoteDialog(version);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Shows a one-message dialog titled with the prompt string. Both buttons just dismiss it, and
	 * a touch outside also cancels it.
	 */
	private void showNoteDialog(String txt) {
		if (noteDialog == null) {
			noteDialog = new AlertDialog.Builder(this).create();
		}
		// show() is skipped while the activity is finishing, but the layout below is still set on
		// the dialog's window.
		if (this != null && !MySystemSettingsActivity.this.isFinishing()) {
			noteDialog.show();
		}
		// The layout is set on the window after show(), so the inflated view replaces the dialog's
		// standard layout. Its size comes from the dialog_width and dialog_height dimensions,
		// centred both ways.
		Window window = noteDialog.getWindow();
		View noteLayout = LayoutInflater.from(this).inflate(R.layout.dialog_note, 
				null);
		TextView titleTv = (TextView) noteLayout.findViewById(R.id.choice_dlg_title_tv);
		TextView contentTv = (TextView) noteLayout.findViewById(R.id.choice_dlg_content_tv);
		titleTv.setText(R.string.prompt);
		contentTv.setText(txt);
		Button posiBtn = (Button) noteLayout.findViewById(
				R.id.choice_dlg_posi_btn);
		Button negaBtn = (Button) noteLayout.findViewById(
				R.id.choice_dlg_nega_btn);
		posiBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				noteDialog.dismiss();
			}
		});
		negaBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				noteDialog.dismiss();
			}
		});
		int width = (int) this.getResources().getDimension(R.dimen.dialog_width);
		int height = (int) this.getResources().getDimension(R.dimen.dialog_height);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
		params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
		window.setContentView(noteLayout, params);
		noteDialog.setCanceledOnTouchOutside(true);
	}
	
	/**
	 * Returns the versionName of this package, or null if the lookup throws. The exception is only
	 * printed.
	 */
	public String getVersion()
	{
		String version = null;
		try
		{
			PackageManager manager = this.getPackageManager();
			PackageInfo info;
			info = manager.getPackageInfo(this.getPackageName(), 0);
			version = info.versionName;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return version;
	}
	
	/**
	 * Confirm dialog for deleting all local data, using the title and message passed in. Cancel
	 * only dismisses it.
	 */
	private void showClearDataDialog(String title, String content)
	{
		if (choiceDialog == null) {
			choiceDialog = new AlertDialog.Builder(this).create();
		}
		choiceDialog.show();
		Window window = choiceDialog.getWindow();
		View layout = LayoutInflater.from(this).inflate(
				R.layout.dialog_delete_choice, null);
		// These are activity fields, so after this call they point at the views of the clear-data
		// dialog opened most recently.
		titleTv = (TextView) layout.findViewById(R.id.choice_dlg_title_tv);
		contentTv = (TextView) layout.findViewById(R.id.choice_dlg_content_tv);
		titleTv.setText(title);
		contentTv.setText(content);
		Button posiBtn = (Button) layout.findViewById(R.id.choice_dlg_posi_btn);
		Button negaBtn = (Button) layout.findViewById(R.id.choice_dlg_nega_btn);
		negaBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						choiceDialog.dismiss();
					}
				});
		posiBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// On confirm the steps run in this order: close the dialog, delete the
						// files, send the logout request, clear the shared pregnant data, set
						// "finish" to "yes" and close this screen. The logout call is
						// asynchronous, so finish() runs without waiting for its reply.
						choiceDialog.dismiss();
						Utils.deleteAllFiles();
						/*之前其他相关内容清空*/
						logout();
						BabyApplication.pregnant.clear();
						Pregnant.putStringValue(MySystemSettingsActivity.this, "finish", "yes");
						finish();
					}
				});
		int width = (int) this.getResources().getDimension(R.dimen.dialog_width);
		int height = (int) this.getResources().getDimension(R.dimen.dialog_height);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, height);
		window.setContentView(layout, params);
	}
	
	/**
	 * Sends uid and the stored cid to the logout endpoint with the headers set by
	 * HttpUtils.addHeader(). The result is only logged.
	 */
	private void logout() {
		RequestParams params = new RequestParams();
		params.put("uid", BabyApplication.uid);
		params.put("cid", cid);
		HttpUtils.addHeader();
		BabyApplication.asyncHttpClient.post(HttpUtils.LOGOUT_URL, params, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						String responseStr = new String(responseBody);
						if(responseStr != null) {
							try {
								JSONObject json = new JSONObject(responseStr);
								// optString returns an empty string, not null, for a missing key.
								// So a reply without errcode is logged as a failed logout; only
								// "1000" counts as success.
								String errcode = json.optString("errcode");
								if(errcode != null) {
									if(errcode.equals("1000")) {
										Log.e("TAG", "Logout success");
									} else {
										Log.e("TAG", "Logout failed");
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}

					// Network and HTTP failures get no handling here.
					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
							
					}
				});
	}
	
	/**
	 * Asks for an ID and password before opening NIBP maintenance. The dialog object is reused,
	 * but a fresh layout is inflated each time, so both fields start empty.
	 */
	private void showIntputIdAndPwdDialog() {
		if (intputIdAndPwdDialog == null)
			intputIdAndPwdDialog = new AlertDialog.Builder(this).create();
		Window window = intputIdAndPwdDialog.getWindow();
		// Returns without setting any content when the activity is finishing.
		if (this != null && !MySystemSettingsActivity.this.isFinishing()) 
			intputIdAndPwdDialog.show();
		else
			return;
		// set then clear FLAG_ALT_FOCUSABLE_IM so the soft keyboard can open in the dialog
		window.setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
				WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM); 
		int width = (int) this.getResources().getDimension(R.dimen.dialog_width);
		int height = (int) this.getResources().getDimension(R.dimen.dialog_height);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
		View layout = LayoutInflater.from(this).inflate(
				R.layout.dialog_input_id_password, null);
		window.setContentView(layout, params);
		Button posiBtn = (Button) layout.findViewById(R.id.cnd_posi_btn);
		Button negaBtn = (Button) layout.findViewById(R.id.cnd_nega_btn);
		final EditText editTextId = (EditText) layout.findViewById(R.id.et_id);
		final EditText editTextPwd = (EditText) layout.findViewById(R.id.et_pwd);
		posiBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both fields are trimmed and only the password is checked, so a password of
				// spaces alone counts as empty.
				id = editTextId.getText().toString().trim();
				pwd = editTextPwd.getText().toString().trim();
				// An empty password shows a toast and leaves the dialog open for another try.
				if(TextUtils.isEmpty(pwd)){
					ToastCommom.createToastConfig().ToastShow(MySystemSettingsActivity.this, null, 
							getResources().getString(R.string.please_type_user_password));
				}else{
					//验证密码
					intputIdAndPwdDialog.dismiss();
					// A non-empty password closes the dialog first. It then opens
					// NibpMaintenanceActivity only if it equals the fixed string; otherwise a
					// pwd_error toast is shown.
					if(pwd != null && pwd.equals("11223344")) {
						ActivityUtils.startActivity(MySystemSettingsActivity.this, NibpMaintenanceActivity.class);
						ActivityUtils.enterAnim(MySystemSettingsActivity.this);
					} else {
						ToastCommom.createToastConfig().ToastShow(MySystemSettingsActivity.this, null, 
								getResources().getString(R.string.pwd_error));
					}
				}
			}
		});
		negaBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				intputIdAndPwdDialog.dismiss();
				// Cancel dismisses the dialog and clears any pending input-method composition in
				// the password field.
				editTextPwd.clearComposingText();
			}
		});
		intputIdAndPwdDialog.setCanceledOnTouchOutside(true);
	}
	
	/**
	 * Runs on every resume, including the first one right after onCreate. When the "forgetpwd"
	 * value is "yes", it starts MainActivity and finishes this screen.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		String fordpwd = Pregnant.getStringValue(MySystemSettingsActivity.this, "forgetpwd", "yes");
		if (fordpwd != null && fordpwd.equals("yes")) {
			Intent intent = new Intent(MySystemSettingsActivity.this, MainActivity.class);
			startActivity(intent);
			finish();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean flag;
		// 4 is KeyEvent.KEYCODE_BACK. It is consumed with the same finish and exit animation as
		// the back button, while other keys go to the superclass.
		if (keyCode == 4) {
			this.finish();
			ActivityUtils.exitAnim(MySystemSettingsActivity.this);
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
}
