/*
 * Backs a list of DoctorReply rows: each row shows a message on one side or the other with a date,
 * and its type chooses which side and which icon. For type 2 rows, a record whose second value is
 * large enough gets a clickable link that opens AutoScoreHtmlActivity. A second path posts JSON to
 * a scoring server. It fetches the server settings, caches the raw response in the "config"
 * preferences, reads them back, and on success stores the server's reply in
 * DoctorReplyListActivity.jsonData before opening RecordDetailsActivity. Network outcomes reach
 * the UI through one Handler, which shows toasts and dismisses the shared MyProgressDialog.
 */
package com.taltavel.luckbaby.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.taltavel.luckbaby.BabyApplication;
import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.activity.AutoScoreHtmlActivity;
import com.taltavel.luckbaby.activity.DoctorReplyListActivity;
import com.taltavel.luckbaby.activity.RecordDetailsActivity;
import com.taltavel.luckbaby.bean.DoctorReply;
import com.taltavel.luckbaby.dialog.MyProgressDialog;
import com.taltavel.luckbaby.https.HttpUtils;
import com.taltavel.luckbaby.utils.ActivityUtils;
import com.taltavel.luckbaby.utils.ToastCommom;
import com.taltavel.luckbaby.utils.Utils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DoctorReplyBaseAdapter extends BaseAdapter {
	//提示
	private static final int MSG_PROGRESS_SHOW = 1;
	/**
	 * What values 1 and 2 do is fixed in the handler below: SHOW calls mpd.show() and END calls
	 * mpd.dismiss(), both only when mpd is set.
	 */
	private static final int MSG_PROGRESS_END = 2;
	//网络不好
	private static final int MSG_NET_ERR = 3;
	//uid为空
	private static final int MSG_ERRCODE_1002 = 4;
	//用户名和密码为空
	private static final int MSG_ERRCODE_1004 = 5;
	//账户不存在
	private static final int MSG_ERRCODE_2000 = 6;
	//请输入正确的手机号
	private static final int MSG_ERRCODE_2008 = 7;
	//程序发生异常
	private static final int MSG_ERRCODE_3000 = 8;

	/**
	 * Filled in the constructor from six string resources, in order advise1 to advise6.
	 */
	private String[] advise2 = null;

	private LayoutInflater mInfater;
	private ArrayList<DoctorReply> items = null;
	private Context context;
	/**
	 * These view fields are reassigned on every getView call, so they only ever point at the row
	 * most recently built.
	 */
	private TextView content;
	private TextView datetime;
	private TextView content_pregnant;
	private ImageView doctor_icon; 
	private ImageView pregnant_icon;
	private ImageView doctor_iv; 
	private ImageView pregnant_iv;
	private MyProgressDialog mpd;
	/**
	 * mid, fileName and timeLong are fixed at construction and shared by every row; the link click
	 * and the RecordDetailsActivity launch both read them from here.
	 */
	private String mid;
	private String fileName;
	private String timeLong;
	/**
	 * Compared against 1080 in getView to choose between the linked and the plain result text for
	 * type 2 rows.
	 */
	private int second=0; 

	public DoctorReplyBaseAdapter(Context context,List<DoctorReply> items,String mid,String fileName, String timeLong,int second){
		this.context = context;
		// The cast requires the caller to pass an ArrayList; any other List type throws
		// ClassCastException here.
		this.items = (ArrayList<DoctorReply>)items;
		mInfater = LayoutInflater.from(context);
		// mpd is always null at this point in a new instance, so the dialog is created once per
		// adapter with the "being loaded" text.
		if(mpd == null){
			mpd = new MyProgressDialog(context,context.getString(R.string.being_loaded));
		}
		// Field initializers run before the constructor body, so handler already exists here. The
		// Handler was made with no Looper argument, which ties it to the constructing thread's
		// looper, so the dismissal runs later on that thread.
		handler.sendEmptyMessage(MSG_PROGRESS_END);
		advise2 = new String[] { 
				context.getResources().getString(R.string.advise1), context.getResources().getString(R.string.advise2),
				context.getResources().getString(R.string.advise3),context.getResources().getString(R.string.advise4),
				context.getResources().getString(R.string.advise5),context.getResources().getString(R.string.advise6), 
		};
		this.mid = mid;
		this.fileName = fileName;
		this.timeLong = timeLong;
		this.second = second;
	}
	/**
	 * A null list is ignored, so the adapter keeps its current data and no refresh is triggered.
	 */
	public void setData(final ArrayList<DoctorReply> items) {
		if (items != null) {
			this.items = items;
			this.notifyDataSetChanged();
		}
	}
	@Override
	public int getCount() {
		// A null list counts as empty, so the list shows no rows instead of throwing.
		return (items == null) ? 0 : items.size();
	}
	@Override
	public Object getItem(int position) {
		return items.get(position);
	}
	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change whenever items are inserted or removed.
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row view is inflated on every call and convertView is never used, so nothing from
		// an earlier row carries over.
		View view = mInfater.inflate(R.layout.doctor_pregnant_content_item, parent, false);
		datetime = (TextView) view.findViewById(R.id.doctor_reply_datetime);
		content = (TextView) view.findViewById(R.id.doctor_reply_content);
		content_pregnant = (TextView) view.findViewById(R.id.pregnant_reply_content);
		pregnant_icon = (ImageView) view.findViewById(R.id.doctor_reply_pregnant_icon);
		doctor_icon = (ImageView) view.findViewById(R.id.doctor_reply_doctor_icon);
		doctor_iv = (ImageView) view.findViewById(R.id.doctor_iv);
		pregnant_iv = (ImageView) view.findViewById(R.id.pregnant_iv);
		// A null entry still returns the freshly inflated row, with its layout defaults and no
		// text set.
		DoctorReply item = items.get(position);
		if (item != null) {
			int type = item.type;
			item.getAsctype();
			item.getResult();
			item.getTotalscoreList();

			item.getTypeEntryList();
			item.getAdviseEntryList();
			// Only types 3, 1, 5 and 2 change visibility. Any other type keeps the layout's
			// default visibility and gets just the date.
			if (type == 3) {
				pregnant_iv.setVisibility(View.VISIBLE);
				pregnant_icon.setVisibility(View.VISIBLE);
				content_pregnant.setVisibility(View.VISIBLE);
				// The doctor-side content TextView is not hidden here, so its visibility in type 3
				// rows comes from the layout.
				doctor_icon.setVisibility(View.GONE);
				doctor_iv.setVisibility(View.GONE);
				content_pregnant.setText(item.content);
			} else if (type == 1) {
				pregnant_iv.setVisibility(View.GONE);
				pregnant_icon.setVisibility(View.GONE);
				doctor_iv.setVisibility(View.VISIBLE);
				content.setVisibility(View.VISIBLE);
				doctor_icon.setVisibility(View.VISIBLE);
				doctor_icon.setBackgroundResource(R.drawable.doctor_head);
				content.setText(item.content);
			} else if (type == 5) {
				pregnant_iv.setVisibility(View.GONE);
				pregnant_icon.setVisibility(View.GONE);
				doctor_iv.setVisibility(View.VISIBLE);
				content.setVisibility(View.VISIBLE);
				doctor_icon.setVisibility(View.VISIBLE);
				doctor_icon.setBackgroundResource(R.drawable.lcagent_icon);
				content.setText(item.content);
			} else if (type == 2) {
				pregnant_iv.setVisibility(View.GONE);
				pregnant_icon.setVisibility(View.GONE);
				doctor_iv.setVisibility(View.VISIBLE);
				content.setVisibility(View.VISIBLE);
				doctor_icon.setVisibility(View.VISIBLE);
				doctor_icon.setBackgroundResource(R.drawable.auto_icon);
				context.getResources().getString(R.string.scores);
				String click = context.getResources().getString(R.string.click);
				context.getResources().getString(R.string.alarm_content);
				context.getResources().getString(R.string.system_rating);
				String this_results= context.getResources().getString(R.string.this_results);

				// Example: second = 1200 gives "this_results", "click", a blue underlined
				// grade-details link, then "concrete_content". Second = 600 gives "this_results"
				// followed by "autoscore4" with no link.
				if(second >= 1080){
					content.setText(this_results);
					content.append(click);

					String pfxqStr = context.getResources().getString(R.string.grade_details); 
					SpannableString spStr = new SpannableString(pfxqStr);  
					// The span covers the whole grade-details string (0 to its length), so tapping
					// any part of it starts AutoScoreHtmlActivity with the adapter's fileName
					// under "f_name" and mid under Utils.mid.
					spStr.setSpan(new ClickableSpan(){
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context, AutoScoreHtmlActivity.class);
							intent.putExtra("f_name", fileName);
							intent.putExtra(Utils.mid, mid);
							context.startActivity(intent);
							ActivityUtils.enterAnim(context);
						}
						@Override
						public void updateDrawState(TextPaint tp) {
							super.updateDrawState(tp);
							tp.setColor(Color.BLUE);
							//设置是否显示下划线
							tp.setUnderlineText(true);
						}
					}, 0 , pfxqStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
					// Setting a transparent highlight stops the TextView from painting a selection
					// background over the link when it is pressed.
					content.setHighlightColor(Color.TRANSPARENT);
					content.append(spStr);
					content.append(context.getResources().getString(R.string.concrete_content));

					// Without LinkMovementMethod the TextView would not pass taps to the
					// ClickableSpan, so the link would draw but do nothing.
					content.setMovementMethod(LinkMovementMethod.getInstance());
				}else{
					content.setText(this_results+context.getResources().getString(R.string.autoscore4));
				}

			}
			datetime.setText(item.datetime);

		}
		return view;
	}
	public class ViewHolder {
	}

	/**
	 * Every error case shows a toast and then queues MSG_PROGRESS_END instead of dismissing
	 * directly, so the dialog closes on a later pass of the message loop.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_PROGRESS_SHOW:
				if (mpd != null) {
					mpd.show();
				}
				break;
			case MSG_PROGRESS_END:
				if (mpd != null) {
					mpd.dismiss();
				}
				break;
			case MSG_NET_ERR:
				ToastCommom.createToastConfig().ToastShow(context, null, context.getString(R.string.loading_failed));
				handler.sendEmptyMessage(MSG_PROGRESS_END);
				break;
			case MSG_ERRCODE_1002:
				ToastCommom.createToastConfig().ToastShow(context, null, context.getString(R.string.uid_error));
				handler.sendEmptyMessage(MSG_PROGRESS_END);
				break;
			case MSG_ERRCODE_1004:
				ToastCommom.createToastConfig().ToastShow(context, null, context.getString(R.string.account_password_empty));
				handler.sendEmptyMessage(MSG_PROGRESS_END);
				break;
			case MSG_ERRCODE_2000:
				ToastCommom.createToastConfig().ToastShow(context, null, context.getString(R.string.account_error));
				handler.sendEmptyMessage(MSG_PROGRESS_END);
				break;
			case MSG_ERRCODE_2008:
				ToastCommom.createToastConfig().ToastShow(context, null, context.getString(R.string.please_number));
				handler.sendEmptyMessage(MSG_PROGRESS_END);
				break;
			case MSG_ERRCODE_3000:
				ToastCommom.createToastConfig().ToastShow(context, null, context.getString(R.string.program_exception));
				handler.sendEmptyMessage(MSG_PROGRESS_END);
				break;

			}
		}
	};

	/**
	 * Runs asynchronously and returns at once. Only a success writes anything: the whole body is
	 * stored as-is, whatever its errcode. A failure leaves the cached value unchanged.
	 */
	public void getAutoScoreInfo() {
		HttpUtils.addHeader();
		BabyApplication.asyncHttpClient.get(context, HttpUtils.AUTO_SCORE_INFO, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String jsonStr;
				try {
					// UTF-8 is a charset every Java platform must support, so this catch is not
					// expected to run.
					jsonStr = new String(responseBody, "UTF-8");
					saveserviceIp(context, jsonStr);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
			}
		});
	}

	/**
	 * Mode 0 is MODE_PRIVATE. commit() writes synchronously and overwrites any earlier cached
	 * response.
	 */
	public void saveserviceIp(Context context, String value) {
		SharedPreferences sp = context.getSharedPreferences(
				"config", 0);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("serviceIp", value);
		editor.commit();
	}

	public String getserviceIp(Context context) {
		SharedPreferences sp = context.getSharedPreferences(
				"config", 0);
		// Returns null until getAutoScoreInfo has succeeded at least once, and analysisServiceIp
		// relies on that null to trigger a fetch.
		String value= sp.getString("serviceIp", null);
		return value;
	}

	//解析动态ip返回的json
	private void analysisServiceIp(String jsonDataStr){
		// The cached value is the raw server body saved by saveserviceIp, so it is parsed again on
		// every call.
		String serviceIpData = getserviceIp(context);
		if(serviceIpData != null){
			try {
				JSONObject jsonObject = new JSONObject(serviceIpData);
				// optString returns "" rather than null for a missing key, so a response with no
				// errcode falls through to the final else and shows the network error.
				String errcode = jsonObject.optString("errcode");
				if (errcode != null) {
					if (errcode.equals("1000")) {
						String data = jsonObject.optString("data");
						if (data != null) {
							// If "data" is missing, optString gives "" and this constructor throws
							// JSONException. The catch below then only logs it, and no message is
							// sent to the handler.
							JSONObject jsonData = new JSONObject(data);
							String scoreIp = jsonData.optString("scoreIp");
							String scorePort = jsonData.optString("scorePort");
							String scoreUid= jsonData.optString("scoreUid");
							String scorePwd= jsonData.optString("scorePass");
							// A null jsonDataStr skips the post silently, with no toast and no
							// progress change.
							if(jsonDataStr != null){
								// Only the server settings and the pregnancy age vary; sctype,
								// detail, selfhr and version are always sent as "1", "1", "1" and
								// "1.0".
								postAutoScoreData(scoreIp,scorePort,scoreUid,scorePwd,BabyApplication.pregnant.pregnantAge,"1","1","1","1.0",jsonDataStr);
							}
						}
					} else if (errcode.equals("1002")) {
						handler.sendEmptyMessage(MSG_ERRCODE_1002);
					} else if (errcode.equals("1004")) {
						handler.sendEmptyMessage(MSG_ERRCODE_1004);
					} else if(errcode.equals("2000")) {
						handler.sendEmptyMessage(MSG_ERRCODE_2000);
					} else if(errcode.equals("2008")) {
						handler.sendEmptyMessage(MSG_ERRCODE_2008);
					} else if(errcode.equals("3000")) {
						handler.sendEmptyMessage(MSG_ERRCODE_3000);
					} else{
						handler.sendEmptyMessage(MSG_NET_ERR);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}else{
			// With nothing cached, the user sees the network error and a fetch starts. Because
			// that fetch is asynchronous, this call does not go on to post; the next call finds
			// the cached settings.
			handler.sendEmptyMessage(MSG_NET_ERR);
			getAutoScoreInfo();
		}
	}

	private void postAutoScoreData(String scoreIp,String scorePort,String uid,String pwd,String gestage,String sctype,String detail,String selfhr,String version,String jsonData) {
		RequestParams params = new RequestParams();
		params.put("uid", uid);		
		params.put("pwd", pwd);		
		params.put("gestage", gestage);			
		params.put("sctype", sctype);				
		// Values are placed exactly as written. The "selfhr" key receives the detail argument and
		// "detail" receives selfhr, so both currently carry "1" from analysisServiceIp.
		params.put("selfhr", detail);			
		params.put("detail", selfhr);				
		params.put("version", version);				

		ByteArrayEntity entity = null;
		// A null jsonData leaves entity null, so the request goes out with the query string only.
		if(jsonData != null){
			try {
				entity = new ByteArrayEntity(jsonData.toString().getBytes("UTF-8"));
				entity.setContentType(new BasicHeader("Content-Type", "application/json"));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
		}
		String url= scoreIp+":"+scorePort+"/getScoreList?";
		// Concatenating params uses its string form, which puts uid, pwd and the other values into
		// the URL query, while the JSON payload travels as the body.
		BabyApplication.asyncHttpClient.post(context,url+params,entity, "application/json", new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
				// The response object is converted to text and parsed again. The text form is what
				// gets stored in DoctorReplyListActivity.jsonData.
				String jsonStr = new String(response.toString());;
				if (jsonStr != null) {
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(jsonStr);
						if (jsonObject != null) {
							String errmsg = jsonObject.optString("errmsg");
							// optString yields "" for a missing errmsg, which is not null, so that
							// case reaches the final else and shows score_note10.
							if (errmsg != null) {
								if (errmsg.equals("0")) {
									// The result is stored in the static field before
									// RecordDetailsActivity starts, so that screen can read it.
									// Every other outcome clears it to null, so stale scores are
									// never shown.
									DoctorReplyListActivity.jsonData = jsonStr;
									handler.sendEmptyMessage(MSG_PROGRESS_END);
									Intent intent = new Intent(context, RecordDetailsActivity.class);
									Bundle bundle=new Bundle();
									bundle.putString("f_id", mid);
									bundle.putString("f_name", fileName);
									bundle.putString("tLong", timeLong);
									intent.putExtras(bundle);
									context.startActivity(intent);
								} else if (errmsg.equals("1")) {
									ToastCommom.createToastConfig().ToastShow(context, null, 
											context.getString(R.string.score_note1));
									DoctorReplyListActivity.jsonData = null;
									handler.sendEmptyMessage(MSG_PROGRESS_END);
								} else if (errmsg.equals("2")) {
									ToastCommom.createToastConfig().ToastShow(context, null, 
											context.getString(R.string.score_note2));
									DoctorReplyListActivity.jsonData = null;
									handler.sendEmptyMessage(MSG_PROGRESS_END);
								} else if (errmsg.equals("3")) {
									ToastCommom.createToastConfig().ToastShow(context, null, 
											context.getString(R.string.score_note3));
									DoctorReplyListActivity.jsonData = null;
									handler.sendEmptyMessage(MSG_PROGRESS_END);
								} else if (errmsg.equals("4")) {
									ToastCommom.createToastConfig().ToastShow(context, null, 
											context.getString(R.string.score_note4));
									DoctorReplyListActivity.jsonData = null;
									handler.sendEmptyMessage(MSG_PROGRESS_END);
								} else if (errmsg.equals("5")) {
									ToastCommom.createToastConfig().ToastShow(context, null, 
											context.getString(R.string.score_note5));
									DoctorReplyListActivity.jsonData = null;
									handler.sendEmptyMessage(MSG_PROGRESS_END);
								} else if (errmsg.equals("6")) {
									ToastCommom.createToastConfig().ToastShow(context, null, 
											context.getString(R.string.score_note6));
									DoctorReplyListActivity.jsonData = null;
									handler.sendEmptyMessage(MSG_PROGRESS_END);
								} else if (errmsg.equals("-1")) {
									ToastCommom.createToastConfig().ToastShow(context, null, 
											context.getString(R.string.score_note6));
									DoctorReplyListActivity.jsonData = null;
									handler.sendEmptyMessage(MSG_PROGRESS_END);
								} else if (errmsg.equals("-2")) {
									ToastCommom.createToastConfig().ToastShow(context, null, 
											context.getString(R.string.score_note7));
									DoctorReplyListActivity.jsonData = null;
									handler.sendEmptyMessage(MSG_PROGRESS_END);
								} else if (errmsg.equals("-3")) {
									ToastCommom.createToastConfig().ToastShow(context, null, 
											context.getString(R.string.score_note8));
									DoctorReplyListActivity.jsonData = null;
									handler.sendEmptyMessage(MSG_PROGRESS_END);
								} else if (errmsg.equals("-4")) {
									ToastCommom.createToastConfig().ToastShow(context, null, 
											context.getString(R.string.score_note9));
									DoctorReplyListActivity.jsonData = null;
									handler.sendEmptyMessage(MSG_PROGRESS_END);
								} else {
									ToastCommom.createToastConfig().ToastShow(context, null, 
											context.getString(R.string.score_note10));
									DoctorReplyListActivity.jsonData = null;
									handler.sendEmptyMessage(MSG_PROGRESS_END);
								}
							}
						}
					} catch (JSONException e) {
						// A parse failure here only logs. It neither clears jsonData nor dismisses
						// the progress dialog.
						e.printStackTrace();
					}

				}	
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject errorResponse) {
				// A failed request shows the network-error toast, and that toast's handler case
				// then queues the dialog dismissal.
				handler.sendEmptyMessage(MSG_NET_ERR);
				DoctorReplyListActivity.jsonData = null;
			}
		});
	}
}
