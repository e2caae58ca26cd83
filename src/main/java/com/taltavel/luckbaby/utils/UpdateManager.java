package com.taltavel.luckbaby.utils;

import android.app.AlertDialog;
import android.content.Context;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.taltavel.luckbaby.BabyApplication;
import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.https.HttpUtils;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * 检查软件更新: asks the server for the newest version (APP_VERSION_URL, reply
 * {errcode, data: {versionName}}, data as an object or as JSON text) and compares it with the installed
 * versionName. A newer one is announced in a dialog; checkUpdate also says when the app is up to
 * date or the check failed, checkUpdateNoToast (Home's check at start) stays quiet then.
 */
public class UpdateManager {

	private final Context mContext;

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	public void checkUpdate() {
		check(true);
	}

	public void checkUpdateNoToast() {
		check(false);
	}

	private void check(final boolean toast) {
		BabyApplication.asyncHttpClient.get(mContext, HttpUtils.APP_VERSION_URL + mContext.getPackageName(),
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						String newest = null;
						try {
							JSONObject json = new JSONObject(new String(responseBody, "UTF-8"));
							if (HttpUtils.ERRCODE_1000.equals(json.optString(HttpUtils.ERRCODE))) {
								Object data = json.opt("data");
								JSONObject info = data instanceof JSONObject ? (JSONObject) data : new JSONObject(String.valueOf(data));
								newest = info.optString("versionName", null);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						String current = getVersionName();
						if (newest == null || current == null) {
							show(toast, mContext.getString(R.string.update_check_failed));
						} else if (compareVersion(newest, current) > 0) {
							new AlertDialog.Builder(mContext).setTitle(R.string.prompt)
									.setMessage(mContext.getString(R.string.update_found, newest, current))
									.setPositiveButton(R.string.Yes, null).show();
						} else {
							show(toast, mContext.getString(R.string.update_latest, current));
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						show(toast, mContext.getString(R.string.update_check_failed));
					}
				});
	}

	private void show(boolean toast, String text) {
		if (toast) {
			ToastCommom.createToastConfig().ToastShow(mContext, null, text);
		}
	}

	private String getVersionName() {
		try {
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return null;
		}
	}

	/** Compares dotted versions part by part as numbers: "1.1.12" is newer than "1.1.9". */
	private static int compareVersion(String a, String b) {
		String[] pa = a.trim().split("\\.");
		String[] pb = b.trim().split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			int x = i < pa.length ? parsePart(pa[i]) : 0;
			int y = i < pb.length ? parsePart(pb[i]) : 0;
			if (x != y) {
				return x < y ? -1 : 1;
			}
		}
		return 0;
	}

	private static int parsePart(String part) {
		try {
			return Integer.parseInt(part.replaceAll("\\D", ""));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
