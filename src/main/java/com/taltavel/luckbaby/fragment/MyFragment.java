/*
 * A fragment that shows the user's name and a pregnancy-progress label, sends taps on its menu
 * rows to other screens, shares a web page through the WeChat SDK, and lets the user set a
 * background picture from the camera or the gallery. onCreateView inflates the layout once per
 * host and runs initData, initView and initImg in that order, because initView shows the name that
 * initData reads and initImg needs the background view that initView binds. Each onResume redraws
 * the label from BabyApplication.pregnant, starts an HTTP fetch of user details, and checks the
 * "finish" and "forgetpwd" flags, which send the user to LoginActivity. When the fetch succeeds,
 * setData writes the user fields into BabyApplication and stored preferences and redraws the
 * label. For pictures, a popup leads to takePhoto or pickPhoto, then onActivityResult and
 * savePhotoToSDCard, which write /sdcard/photos/image.jpg, the same path as filepath, so the
 * background is then reloaded from that file.
 */
package com.taltavel.luckbaby.fragment;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.taltavel.luckbaby.BabyApplication;
import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.activity.AgreementActivity;
import com.taltavel.luckbaby.activity.LoginActivity;
import com.taltavel.luckbaby.activity.MainActivity;
import com.taltavel.luckbaby.activity.MyCommonProblemsActivity;
import com.taltavel.luckbaby.activity.MyMonitorSettingsActivity;
import com.taltavel.luckbaby.activity.MySystemSettingsActivity;
import com.taltavel.luckbaby.activity.MyUserInfoActivity;
import com.taltavel.luckbaby.activity.PrivateActivity;
import com.taltavel.luckbaby.bean.Pregnant;
import com.taltavel.luckbaby.bean.PregnantDetail;
import com.taltavel.luckbaby.dialog.MySharePopupWindow;
import com.taltavel.luckbaby.dialog.SelectPicturePopupWindow;
import com.taltavel.luckbaby.https.HttpUtils;
import com.taltavel.luckbaby.pressure.NibpMonitorActivity;
import com.taltavel.luckbaby.utils.ActivityUtils;
import com.taltavel.luckbaby.utils.PermisionUtils;
import com.taltavel.luckbaby.utils.ToastCommom;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我
 */
public class MyFragment extends Fragment implements OnClickListener {
	/**
	 * Set from createPhotoFileName, so after any picture result it holds "image.jpg".
	 */
	private String imgName = "";
	private RelativeLayout rl_photo;
	private ImageView iv_photo;
	private View rootView;
	private RelativeLayout my_information;
	private RelativeLayout my_share;
	private RelativeLayout my_personality;
	private RelativeLayout my_guardianship;
	private RelativeLayout my_settings;
	private RelativeLayout my_eqp;
	private RelativeLayout my_common_problems;
	private RelativeLayout nbp_test;

	private TextView btn_agreement;
	private TextView btn_private;

	/**
	 * Static cache behind getInstance; it is never cleared here.
	 */
	private static MyFragment mFragment;

	private TextView mDate;
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	private static final int PHOTO_WITH_CAMERA = 0;// 拍摄照片
	private static final int PHOTO_WITH_DATA = 1;// 从图库中选择图片

	private TextView momName;
	private TextView withHospital;

	private String trueName;
	private String hospitalName;
	/**
	 * A new popup is built on each share tap; it is kept so that shareItemsOnClick can dismiss it.
	 */
	private MySharePopupWindow mMySharePopupWindow;
	private IWXAPI wxApi;
	/**
	 * Holds the last successfully parsed user-detail response, which setData reads.
	 */
	private PregnantDetail pregnDetail = null;
	/**
	 * Created lazily on the first showPermissionDialog call and reused by later calls.
	 */
	private AlertDialog permissionDialog;
	/**
	 * Rebound to a freshly inflated dialog layout on each showPermissionDialog call.
	 */
	private TextView titleTv;
	private TextView contentTv;

	/**
	 * Returns one shared instance for every caller, so its fields outlive a single attachment to
	 * the host. The cached rootView and wxApi are dropped when a host is destroyed.
	 */
	public static MyFragment getInstance() {
		if (mFragment == null) {
			mFragment = new MyFragment();
		}
		return mFragment;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is kept, so data loading, view binding and listener setup run once per
		// host; later calls return the same view.
		if (rootView == null) {
			rootView = LayoutInflater.from(getActivity()).inflate(R.layout.growup_fragment, null);
			initData();
			initView();
			initImg();
		}
		return rootView != null ? rootView : super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Both hold the destroyed host; the next host inflates and sets up its own.
		rootView = null;
		wxApi = null;
	}

	/**
	 * Called after initView because it sets the background of rl_photo. If no file exists at
	 * filepath, the layout keeps its default background.
	 */
	public void initImg(){
		if(filepath != null){
			File file = new File(filepath);
			if(file.exists()){
				BitmapFactory.decodeFile(filepath);
				rl_photo.setBackground(Drawable.createFromPath(filepath));
			}
		}
	}
	private void initData() {
		// Missing keys give "", so the name view shows empty text rather than being skipped.
		trueName = Pregnant.getStringValue(getActivity(), "trueName", "");
		hospitalName = Pregnant.getStringValue(getActivity(), "hospitalName", "");

		// The API object is created and registered once per host; wechatShare depends on it, and
		// onDestroy clears it.
		wxApi = WXAPIFactory.createWXAPI(getActivity(), "YOUR_WX_APP_ID");
		wxApi.registerApp("YOUR_WX_APP_ID");

	}

	/**
	 * Needs rootView to be inflated and initData to have run, since it reads trueName.
	 */
	public void initView() {
		rl_photo = (RelativeLayout) rootView.findViewById(R.id.relativeLayout_bg);
		momName = (TextView) rootView.findViewById(R.id.mom_name);
		withHospital = (TextView) rootView.findViewById(R.id.with_hospital);
		mDate = (TextView) rootView.findViewById(R.id.data);
		my_information = (RelativeLayout) rootView.findViewById(R.id.my_information);
		my_share = (RelativeLayout) rootView.findViewById(R.id.my_share);
		my_personality = (RelativeLayout) rootView.findViewById(R.id.my_personality);
		my_guardianship = (RelativeLayout) rootView.findViewById(R.id.my_guardianship);
		my_settings = (RelativeLayout) rootView.findViewById(R.id.my_settings);
		my_eqp = (RelativeLayout) rootView.findViewById(R.id.my_eqp);
		my_common_problems = (RelativeLayout) rootView.findViewById(R.id.my_common_problems);
		nbp_test = (RelativeLayout) rootView.findViewById(R.id.nbp_test);
		my_information.setOnClickListener(this);
		my_share.setOnClickListener(this);
		my_personality.setOnClickListener(this);
		my_guardianship.setOnClickListener(this);
		my_settings.setOnClickListener(this);
		my_eqp.setOnClickListener(this);
		my_common_problems.setOnClickListener(this);
		nbp_test.setOnClickListener(this);
		if (trueName != null) {
			momName.setText(trueName);
		}
		if (hospitalName != null) {
		}
		btn_agreement = (TextView) rootView.findViewById(R.id.btn_agreement);
		btn_private = (TextView) rootView.findViewById(R.id.btn_private);
		btn_agreement.setOnClickListener(this);
		btn_private.setOnClickListener(this);
	}



	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_agreement:
				ActivityUtils.startActivity(getActivity(), AgreementActivity.class);
				ActivityUtils.enterAnim(getActivity());
				break;
			case R.id.btn_private:
				ActivityUtils.startActivity(getActivity(), PrivateActivity.class);
				ActivityUtils.enterAnim(getActivity());
				break;
			case R.id.my_information:
				ActivityUtils.startActivity(getActivity(), MyUserInfoActivity.class);
				ActivityUtils.enterAnim(getActivity());
				break;
			case R.id.my_share:
				// The popup gets shareItemsOnClick and uses the tapped row as its anchor.
				mMySharePopupWindow = new MySharePopupWindow(getActivity(), shareItemsOnClick, v);
				break;
			case R.id.my_personality:
				// On API 23 and up a camera permission check runs first. The picture popup opens
				// whatever that check returns.
				if( Build.VERSION.SDK_INT>=Build.VERSION_CODES.M ){
					PermisionUtils.checkSelfPermissionCamra(getActivity());
				}
				mSelectPicturePopupWindow = new SelectPicturePopupWindow(getActivity(), itemsOnClick, v);
				break;
			case R.id.my_guardianship:
				ActivityUtils.startActivity(getActivity(), MyMonitorSettingsActivity.class);
				ActivityUtils.enterAnim(getActivity());
				break;
			case R.id.my_settings:
				ActivityUtils.startActivity(getActivity(), MySystemSettingsActivity.class);
				ActivityUtils.enterAnim(getActivity());
				break;
			case R.id.my_eqp:
				// commit writes synchronously, so "selectFragmentIndex" is already stored as "0"
				// when reSet runs. The cast below requires the host to be MainActivity, or it
				// throws ClassCastException.
				SharedPreferences sp = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("selectFragmentIndex", "0");
				editor.commit();
				MainActivity mainActivity = (MainActivity) getActivity();
				mainActivity.reSet();
				break;
			case R.id.my_common_problems:
				ActivityUtils.startActivity(getActivity(), MyCommonProblemsActivity.class);
				ActivityUtils.enterAnim(getActivity());
				break;
			//血压
			case R.id.nbp_test:
				// Passes the extra "nibp" with the same string as its value to the monitor screen.
				Intent intent = new Intent(getActivity(),NibpMonitorActivity.class);
				intent.putExtra("nibp", "nibp");
				startActivity(intent);
				ActivityUtils.enterAnim(getActivity());
				break;
			default:
				break;
		}

	}

	private SelectPicturePopupWindow mSelectPicturePopupWindow;
	// 为弹出窗口实现监听类
	private OnClickListener itemsOnClick = new OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.picture_selector_take_photo_btn:
					//拍照
					takePhoto();
					if (mSelectPicturePopupWindow != null) {
						mSelectPicturePopupWindow.dismiss();
					}
					break;
				case R.id.picture_selector_pick_picture_btn:
					//相册
					pickPhoto();
					if (mSelectPicturePopupWindow != null) {
						mSelectPicturePopupWindow.dismiss();
					}
					break;
				case R.id.picture_selector_cancel_btn:
					if (mSelectPicturePopupWindow != null) {
						mSelectPicturePopupWindow.dismiss();
					}
					break;
				default:
					break;
			}

		}
	};
	/**
	 * The friends button passes 0 and the moments button passes 1 to wechatShare; after either,
	 * the share popup is dismissed.
	 */
	private OnClickListener shareItemsOnClick = new OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.ll_wechat:
					//微信好友
					wechatShare(0);
					if (mMySharePopupWindow != null) {
						mMySharePopupWindow.dismiss();
					}
					break;
				case R.id.ll_wechatmoments:
					//微信朋友圈
					wechatShare(1);
					if (mMySharePopupWindow != null) {
						mMySharePopupWindow.dismiss();
					}
					break;
				default:
					break;
			}

		}
	};

	/**
	 * 微信好友和微信朋友圈
	 *
	 * @param flag 0好友 其他朋友圈
	 */
	private void wechatShare(int flag) {
		// If the client app is missing, the user only sees a toast and no request is sent.
		if (!wxApi.isWXAppInstalled()) {
			ToastCommom.createToastConfig().ToastShow(getActivity(), null, getString(R.string.share_no_weChat_client_installed));
		} else {
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = "http://app.example/downloads";
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = getString(R.string.msgTitle);
			msg.description = getString(R.string.msgText);
			// The share card's thumbnail is decoded from a bundled drawable on each share.
			Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.share_icon);
			msg.setThumbImage(thumb);
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			// The current time in milliseconds gives each request its own transaction id.
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = msg;
			// flag 0 sends to a chat session; any other value, such as the 1 from the moments
			// button, posts to the timeline.
			req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
			wxApi.sendReq(req);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		getUserDetai();
		Calendar currentCal = Calendar.getInstance();
		Calendar birCal = BabyApplication.pregnant.getCalendar();
		// If the first element returned by getTime is 45 or more, for example 47, the label shows
		// the pregnancy string followed by "45+". Below that, for example at 20, it shows
		// getTimeStrMy, with a "孕" prefix only when isZh is true.
		if (Pregnant.getTime(birCal, currentCal)[0] >= 45) {
			mDate.setText(getResources().getString(R.string.pregnancy) +"45+");
		}else {
			if(ActivityUtils.isZh(getActivity())) {
				mDate.setText("孕"+BabyApplication.pregnant.getTimeStrMy());
			}else{
				mDate.setText(BabyApplication.pregnant.getTimeStrMy());
			}
		}

		// The flag is cleared before navigating, so a later resume does not send the user to login
		// again. Finishing the host removes this screen from the back stack.
		String stringValue = Pregnant.getStringValue(getActivity(), "finish", "");
		if (stringValue != null) {
			if (stringValue.equals("yes")) {
				Pregnant.putStringValue(getActivity(), "finish", "");
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				startActivity(intent);
				getActivity().finish();
			}
		}
		// This path also clears the "forget" value, then takes the same login-and-finish route.
		String stringValuePwd = Pregnant.getStringValue(getActivity(), "forgetpwd", "");
		if (stringValuePwd != null) {
			if (stringValuePwd.equals("yes")) {
				Pregnant.putStringValue(getActivity(), "forgetpwd", "");
				Pregnant.putStringValue(getActivity(), "forget", "");
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				startActivity(intent);
				getActivity().finish();
			}
		}
	}


	/**
	 * 获取用户详情
	 */
	private void getUserDetai() {
		//用户详情
		HttpUtils.addHeader();
		// The request URL is PREGNANT_URL followed by the current BabyApplication.uid.
		BabyApplication.asyncHttpClient.get(getActivity(), HttpUtils.PREGNANT_URL+BabyApplication.uid, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					String jsonStr = new String(responseBody, "UTF-8");
					if (jsonStr != null) {
						try {

							JSONObject jsonObject = new JSONObject(jsonStr);
							// optString returns "" for a missing key, so only an explicit errcode
							// "1000" reaches parsing.
							String errcode = jsonObject.optString("errcode");
							if (errcode != null) {
								if (errcode.equals("1000")) {
									//获取成功
									pregnDetail = JSON.parseObject(jsonStr, PregnantDetail.class);
									if (pregnDetail != null) {//保存到本地
										setData();
									}
								}
							}
						} catch (JSONException e) {
							// A malformed body is logged, and the label keeps the values it
							// already shows.
							e.printStackTrace();
						}
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			}
		});
	}

	/**
	 * Called only from the success path of getUserDetai, after pregnDetail has been set.
	 */
	private void setData() {
		if (pregnDetail != null) {
			PregnantDetail.UserBean user = pregnDetail.getUser();
			if (user != null) {
				// These three fields are set whenever a user object is present, even when the
				// expected date is missing.
				BabyApplication.remain = String.valueOf(user.getUsableCount());
				BabyApplication.usableDay = String.valueOf(user.getUsableDay());
				BabyApplication.proxyUid = String.valueOf(user.getProxyUid());
				// Without an expected date, or once the host is gone, nothing is stored, including
				// uid and trueName.
				if (user.getExpectedDate() != null && getActivity() != null) {
					// dateToStamp gives a millisecond timestamp as a string. Long.valueOf throws
					// NumberFormatException if that string is not numeric.
					String expectedDate = BabyApplication.pregnant.dateToStamp(user.getExpectedDate());
					Calendar calendar = BabyApplication.pregnant.getCalendar();
					calendar.setTime(new Date());
					calendar.setTimeInMillis(Long.valueOf(expectedDate));
					// Calendar.MONTH is zero-based, so an expected date in March gives 2, which is
					// passed to setDate unchanged.
					int year = calendar.get(Calendar.YEAR);
					int month = calendar.get(Calendar.MONTH);
					int day = calendar.get(Calendar.DAY_OF_MONTH);
					BabyApplication.pregnant.setDate(year, month, day);
					int pregnantAge = BabyApplication.pregnant.getPregnantAge(user.getExpectedDate());
					BabyApplication.pregnant.pregnantAge = String.valueOf(pregnantAge);
					// save runs after both the date and pregnantAge are set, so both are stored
					// together.
					BabyApplication.pregnant.save();
					Pregnant.putStringValue(getActivity(), "uid", user.getUid());
					Pregnant.putStringValue(getActivity(), "expectedDate", user.getExpectedDate());
					Pregnant.putStringValue(getActivity(), "trueName", user.getTrueName());
					Calendar currentCal = Calendar.getInstance();
					Calendar birCal = BabyApplication.pregnant.getCalendar();
					// Same 45-or-more label rule as onResume, run again with the expected date
					// just fetched.
					if (Pregnant.getTime(birCal, currentCal)[0] >= 45) {
						mDate.setText(getResources().getString(R.string.pregnancy) + "45+");
					}else {
						if(ActivityUtils.isZh(getActivity())) {
							mDate.setText("孕"+BabyApplication.pregnant.getTimeStrMy());
						}else{
							mDate.setText(BabyApplication.pregnant.getTimeStrMy());
						}
					}
				}
			}
		}
	}

	/*
  * 拍照获取图片
  */
	private void takePhoto() {
		// The camera writes image.jpg at the root of external storage, and the camera branch of
		// onActivityResult reads it back from that path.
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		// 执行拍照前，应该先判断SD卡是否存在
		if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
			String saveDir = Environment.getExternalStorageDirectory().getPath();

			// 输出文件夹
			File dirFile = new File(saveDir);
			if (!dirFile.exists()) {
				dirFile.mkdirs();
			}

			// 输出文件
			File saveFile = new File(dirFile, "image.jpg");

			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// Below API 24 the camera gets a file Uri. From API 24 a file Uri passed to another
			// app throws FileUriExposedException, so a MediaStore row whose DATA column points at
			// the same file is inserted and its content Uri is passed instead.
			if (currentapiVersion < 24) {
				Uri imageUri = Uri.fromFile(saveFile);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

			} else {
				ContentValues contentValues = new ContentValues(1);
				contentValues.put(MediaStore.Images.Media.DATA, saveFile.getAbsolutePath());
				Uri uri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			}

			startActivityForResult(intent, PHOTO_WITH_CAMERA);
		} else {
			// If external storage is not mounted, no camera is opened. The dialog offers the app
			// settings screen instead.
			String warn = getString(R.string.prompt);
			String tips = getString(R.string.read_write);
			showPermissionDialog(warn, tips);
		}
	}

	/**
	 * Equal to the file that savePhotoToSDCard writes from the "/sdcard/photos" directory and the
	 * name "image.jpg", so reading it right after a save shows the new picture.
	 */
	private String filepath = "/sdcard/photos/image.jpg";

	/*
	 * 从相册获取图片
	 */
	public void pickPhoto() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent, PHOTO_WITH_DATA);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Bitmap photo = null;
		// Only RESULT_OK is handled; a cancelled capture or pick changes nothing here.
		if (getActivity().RESULT_OK == resultCode) {
			switch (requestCode) {
				case PHOTO_WITH_CAMERA:
					if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
						// The photo is decoded from the capture file and re-encoded into
						// /sdcard/photos, and the background is then reloaded from filepath.
						String env = Environment.getExternalStorageDirectory() + "/image.jpg";
						Bitmap bt = BitmapFactory.decodeFile(env);
						imgName = createPhotoFileName();
						savePhotoToSDCard("/sdcard/photos", imgName, bt);
						rl_photo.setBackground(Drawable.createFromPath(filepath));
					} else {
						String warn = getString(R.string.prompt);
						String tips = getString(R.string.read_write);
						showPermissionDialog(warn, tips);
					}
					break;
				case PHOTO_WITH_DATA:
					ContentResolver resolver = getActivity().getContentResolver();
					// 照片的原始资源地址
					Uri originalUri = data.getData();
					try {
						// 使用ContentProvider通过URI获取原始图片
						photo = MediaStore.Images.Media.getBitmap(resolver, originalUri);
						imgName = createPhotoFileName();
						savePhotoToSDCard("/sdcard/photos", imgName, photo);
						rl_photo.setBackground(Drawable.createFromPath(filepath));
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns the same fixed name every time, so each new picture replaces the previous file.
	 */
	private String createPhotoFileName() {

		String fileName = "image.jpg";// 照片命名

		return fileName;
	}

	/**
	 * Writes the bitmap as a JPEG at quality 100 and does nothing if storage is not mounted.
	 * Opening the stream creates or truncates the file, so a null bitmap leaves an empty file.
	 */
	private void savePhotoToSDCard(String path, String photoName, Bitmap photoBitmap) {
		FileOutputStream fileOutputStream = null;
		// 判断SD存在
		if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
			File dir = new File(path);
			// 目录若无，则创建
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File photoFile = new File(path, photoName); // 在指定路径下创建文件
			try {
				fileOutputStream = new FileOutputStream(photoFile);
				if (photoBitmap != null) {
					if (photoBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)) {
						// 转换完成
						fileOutputStream.flush();
						fileOutputStream.close();
					}
				}

			} catch (FileNotFoundException e) {
				// If writing fails, the partly written file is deleted.
				photoFile.delete();
				e.printStackTrace();
			} catch (IOException e) {
				photoFile.delete();
			} finally {
				try {
					// This close also runs after the close in the success path, where closing an
					// already closed FileOutputStream has no effect.
					if (fileOutputStream != null) {
						fileOutputStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The dialog is shown before its content view is set, and the content is rebuilt on every
	 * call. Only the content text is displayed, since the title view is hidden.
	 */
	private void showPermissionDialog(String title, String content) {
		if (permissionDialog == null) {
			permissionDialog = new AlertDialog.Builder(getActivity()).create();
		}
		permissionDialog.show();

		Window window = permissionDialog.getWindow();
		View dlgView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_delete_choice, null);
		titleTv = (TextView) dlgView.findViewById(R.id.choice_dlg_title_tv);
		contentTv = (TextView) dlgView.findViewById(R.id.choice_dlg_content_tv);
		titleTv.setVisibility(View.GONE);
		contentTv.setText(content);

		Button posiBtn = (Button) dlgView.findViewById(R.id.choice_dlg_posi_btn);
		Button negaBtn = (Button) dlgView.findViewById(R.id.choice_dlg_nega_btn);

		posiBtn.setText(getString(R.string.to_allow));
		negaBtn.setText(getString(R.string.cancel));

		posiBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelPermissionDialog();
				 // Opens the system details screen for this app's own package, where the user can
				 // change its permissions.
				 Uri packageURI = Uri.parse("package:"+getActivity().getPackageName());
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,packageURI);
                startActivity(intent);
			}
		});

		negaBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelPermissionDialog();

			}
		});

		// The dialog's size comes from the dialog_width and dialog_height dimension resources.
		int dialogWidth = (int) getResources().getDimension(R.dimen.dialog_width);
		int dialogHeight = (int) getResources().getDimension(R.dimen.dialog_height);
		android.view.ViewGroup.LayoutParams params = new android.view.ViewGroup.LayoutParams(dialogWidth, dialogHeight);
		window.setContentView(dlgView, params);

		// Taps outside the dialog do not close it; only its two buttons do.
		permissionDialog.setCanceledOnTouchOutside(false);
	}
	/**
	 * 取消权限提示对话框
	 */
	private void cancelPermissionDialog() {
		// Reached only from the dialog's own buttons, so permissionDialog has already been created
		// at that point.
		permissionDialog.cancel();
	}
}
