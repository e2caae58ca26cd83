/*
 * Builds the record screen, which shows counts fetched from the server and a count of recordings
 * stored on the device. onCreateView inflates the layout once and reads pid from the "config"
 * preferences, and initView binds the views and click targets. Each onResume starts getUserDetai,
 * whose response feeds setData and then setConsultInfo, and also rescans the local folder into the
 * static mDataItems list. A tap on the refresh button reuses getUserDetai with the flush flag set,
 * so the response closes a progress dialog and shows a result toast. Taps on the two rows open
 * list screens, gated by initPermission on API 23 and above.
 */
package com.taltavel.luckbaby.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.taltavel.luckbaby.BabyApplication;
import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.activity.LoginActivity;
import com.taltavel.luckbaby.activity.MainActivity;
import com.taltavel.luckbaby.activity.RecordLocalListActivity;
import com.taltavel.luckbaby.activity.RecordNetListActivity;
import com.taltavel.luckbaby.bean.FhrHeader;
import com.taltavel.luckbaby.bean.Pregnant;
import com.taltavel.luckbaby.bean.PregnantDetail;
import com.taltavel.luckbaby.bean.RecordListItem;
import com.taltavel.luckbaby.dialog.MyProgressDialog;
import com.taltavel.luckbaby.https.HttpUtils;
import com.taltavel.luckbaby.utils.ActivityUtils;
import com.taltavel.luckbaby.utils.NetworkAvailableUtil;
import com.taltavel.luckbaby.utils.ToastCommom;
import com.taltavel.luckbaby.utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick serves the two list rows and the host activity's refresh button, which initView
 * registers on this fragment.
 */
public class RecordFragment extends Fragment implements View.OnClickListener {

    private ImageView mImageView;
    // 免责声明文本
    private TextView mTextView;

    private LinearLayout ll_net;
    private LinearLayout ll_local;
    private TextView tv_local;
    private TextView tv_net_consult;
    private TextView tv_net_item;
    private TextView tv_net_reply;
    private TextView tv_unknown;
    private TextView tv_usableDay;
    /**
     * Cached across onCreateView calls, so the layout is inflated and bound only once and every
     * view field points into this same tree.
     */
    private View rootView;
    /**
     * Held as text made by String.valueOf, so the literal "null" is possible and setConsultInfo
     * checks for it.
     */
    private String used;
    private String reply;
    /**
     * Created on the first refresh tap and then reused; both response handlers dismiss it when it
     * exists.
     */
    private MyProgressDialog mpd = null;

    /**
     * A pid containing "lcdoctor" hides the consult and reply lines and the usable-day line, and
     * picks the first disclaimer text.
     */
    private String pid = "";
    private SharedPreferences sp = null;
    private PregnantDetail pregnDetail = null;
    /**
     * True only from a refresh tap until its response arrives, which separates a user refresh from
     * the silent fetch in onResume.
     */
    private boolean flush = false;
    /**
     * Last errcode read from a getUserDetai response; optString turns a missing key into "".
     */
    private String errcode = null;

    /**
     * 本地录音数据
     */
    public static ArrayList<RecordListItem> mDataItems = new ArrayList<>();
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call inflates and reads preferences; later calls return the existing
        // view, so pid is not re-read.
        if(rootView ==null){
            rootView = inflater.inflate(R.layout.fragment_record, container, false);
            sp = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE);
            pid = sp.getString("pid", "");
            initView();
        }
        if(rootView!=null){
            return rootView;
        }
        return super.onCreateView(inflater,container,savedInstanceState);
    }

    /**
     * Must run after rootView is set and pid is read, because it looks up views in rootView and
     * branches on pid.
     */
    private void initView() {

        mImageView = (ImageView) rootView.findViewById(R.id.imageView);

        ll_net = (LinearLayout) rootView.findViewById(R.id.list_item_net);
        ll_local = (LinearLayout) rootView.findViewById(R.id.list_item_local);
        tv_local = (TextView) rootView.findViewById(R.id.tv_local_item);
        tv_net_consult = (TextView) rootView.findViewById(R.id.tv_net_consult);
        tv_net_item = (TextView) rootView.findViewById(R.id.tv_net_item);
        tv_net_reply = (TextView) rootView.findViewById(R.id.tv_net_reply);

        if (pid!=null && pid.contains("lcdoctor")) {
            tv_net_consult.setVisibility(View.GONE);
            tv_net_reply.setVisibility(View.GONE);
        }
        tv_unknown = (TextView) rootView.findViewById(R.id.tv_local_item_no);
        tv_usableDay = (TextView) rootView.findViewById(R.id.tv_net_days);
        mTextView = (TextView) rootView.findViewById(R.id.tv);
        mTextView.setLineSpacing(2, 1.5f);
        if (pid!=null && pid.contains("lcdoctor")) {
            mTextView.setText(getResources().getString(R.string.disclaimer_content));
        } else {
            mTextView.setText(getResources().getString(R.string.disclaimer_content1));
        }


        ll_net.setOnClickListener(this);
        ll_local.setOnClickListener(this);

        // Casts the host to MainActivity because the refresh button is in the activity layout, so
        // a different host would throw ClassCastException here.
        ImageView iv = (ImageView) ((MainActivity) getActivity()).findViewById(R.id.home_select_btn);
        iv.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.home_select_btn:
                // Without a network no request is made and no dialog shown; only the no-network
                // toast appears.
                if (NetworkAvailableUtil.isNetworkAvailable(getActivity())) {
                    if (mpd == null) {
                        mpd = new MyProgressDialog(getActivity(), getString(R.string.is_refreshing));
                    }
                    mpd.show();
                    // Set before the request so the response handlers know to dismiss the dialog
                    // and show a toast.
                    flush = true;
                    getUserDetai();
                }else{
                    ToastCommom.createToastConfig().ToastShow(getActivity(), null, getResources().getString(R.string.no_network));
                }
                break;
            case R.id.list_item_net:
                // API 23 and above checks the storage permissions at run time first; older
                // versions open the list screen directly.
                if (Build.VERSION.SDK_INT >= 23) {
                    initPermission(getActivity(),0);
                } else {
                    Intent intent = new Intent(getActivity(), RecordNetListActivity.class);
                    startActivity(intent);
                    ActivityUtils.enterAnim(getActivity());
                }

                // Runs after the branch on both paths, whether or not a list screen was started.
                Utils.creatRecordDir();
                break;
            case R.id.list_item_local:
                if (Build.VERSION.SDK_INT >= 23) {
                    initPermission(getActivity(), 1);
                } else {
                    Intent intent = new Intent(getActivity(), RecordLocalListActivity.class);
                    startActivity(intent);
                    ActivityUtils.enterAnim(getActivity());
                }

                Utils.creatRecordDir();
                break;
        }
    }



    /**
     * num 0 opens the network list, and any other value opens the local list. When either storage
     * permission is missing it requests both with code 101 and starts no screen, so the list opens
     * only on a later tap once both are granted.
     */
    public void initPermission(Context context,int num) {
        String permissions[] = {
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
        List<String> mPermissionList = new ArrayList<>();
        mPermissionList.clear();//清空没有通过的权限
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(context, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permissions[i]);
            }
        }
        if (mPermissionList.size() > 0) {//有权限没有通过，需要申请
            // Requests the full array rather than only the missing entries, and casts context to
            // Activity because requestPermissions needs one.
            ActivityCompat.requestPermissions((Activity) context, permissions, 101);

        } else {
            //说明权限都已经通过
            if(num==0){
                Intent intent = new Intent(getActivity(), RecordNetListActivity.class);
                startActivity(intent);
                ActivityUtils.enterAnim(getActivity());
            }else {
                Intent intent = new Intent(getActivity(), RecordLocalListActivity.class);
                startActivity(intent);
                ActivityUtils.enterAnim(getActivity());
            }
        }

    }


    /**
     * 扫描本地录音文件
     */
    public void scanLocalFiles() {
        // If the directory is null, missing or a plain file, nothing runs and mDataItems keeps its
        // earlier contents.
        File dirFile = Utils.RecordFile;
        if (dirFile != null && dirFile.exists() && !dirFile.isFile()) {
            Calendar calendar = Calendar.getInstance();
            // The pregnant calendar is the reference from which Pregnant.getTime works out each
            // recording's week and day.
            Calendar birCal = BabyApplication.pregnant.getCalendar();
            // Cleared before listing so each onResume rebuilds the list instead of adding
            // duplicates.
            mDataItems.clear();
            File[] files = dirFile.listFiles();
            if (files != null) {
                for (File file : files) {
                    String fn = file.getName();
                    // A recording is listed only if it ends in ".mp3" and has a sibling ".fhr"
                    // file. For example "a_b_1700000000000.mp3" has base name "a_b_1700000000000"
                    // and needs "a_b_1700000000000.fhr" beside it.
                    if (fn.endsWith(".mp3")) {
                        RecordListItem item = new RecordListItem(fn, false);
                        String name = fn.substring(0, fn.length() - ".mp3".length());
                        String fhrName = name + ".fhr";
                        File fhrFile = new File(dirFile, fhrName);
                        if (fhrFile.exists() && fhrFile.isFile()) {
                            String[] dataStr = name.split("_");
                            String phone = null;
                            String mid = null;
                            long milTime = 0l;

                            FhrHeader fh = new FhrHeader();
                            fh.readFromFile(fhrFile);
                            int toatTime;
                            if (fh.getVersion() > 1) {
                                // Each unit is 24 bytes of the .fhr file. Version 2 and later skip
                                // a header of FhrHeader.LENGTH bytes, so a version 2 file of
                                // LENGTH + 2400 bytes gives 100, while a version 1 file of 2400
                                // bytes gives 100 with no header taken off.
                                toatTime = (int) ((fhrFile.length() - FhrHeader.LENGTH) / 24L);
                            } else {
                                toatTime = (int) (fhrFile.length() / 24L);
                            }
                            // The base name is split on "_". With three parts the time in
                            // milliseconds is the third part. With four parts the phone is the
                            // first part and the time is the fourth. Any other count leaves
                            // milTime at 0, so the date falls on the epoch. A record whose time
                            // part is not a number is left out.
                            if (dataStr.length == 3) {
                                try {
                                    milTime = Long.parseLong(dataStr[2]);
                                } catch (NumberFormatException e) {
                                    continue;
                                }
                            } else if (dataStr.length == 4) {
                                try {
                                    milTime = Long.parseLong(dataStr[3]);
                                } catch (NumberFormatException e) {
                                    continue;
                                }
                                phone = dataStr[0];
                                // A mid is read only from a header of version 2 or later whose
                                // midLength is not -1, taking the first midLength chars of fh.mid;
                                // otherwise mid stays null.
                                if (fh.getVersion() >= 1) {
                                    if (fh.getVersion() >= 2) {
                                        if (fh.midLength != -1) {
                                            mid = String.valueOf(fh.mid, 0, fh.midLength);
                                            if (mid != null && mid.contains("share")) {
                                            }
                                        }
                                    }
                                }
                            }
                            calendar.setTimeInMillis(milTime);
                            // times[0] is the week count, kept as yunzhou, and times[1] the day
                            // count, as the format string below shows.
                            int[] times = Pregnant.getTime(birCal, calendar);
                            int yunzhou = times[0];
                            // Weeks are zero-padded to two digits and days are not, so 5 weeks 3
                            // days prints "05", the week string, "3", then the day string.
                            String ageText = String.format("%02d" + BabyApplication.mContext.getString(R.string.week) + "%d" + BabyApplication.mContext.getString(R.string.day), times[0], times[1]);
                            // Parsed as HTML so that any markup in the week and day strings is
                            // rendered.
                            Spanned menstrualAge = Html.fromHtml(ageText);
                            String time = String.format("%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
                            String date = (String) DateFormat.format("yyyy-MM-dd", calendar.getTimeInMillis());
                            item.pAge = menstrualAge;
                            item.time = time;
                            item.date = date;
                            item.milTime = milTime;
                            item.fName = name;
                            item.name = fn;
                            item.mid = mid;
                            item.phone = phone;
                            item.toatTime = toatTime;
                            item.yunzhou = yunzhou;
                            // Items whose base name contains "_fhr.json" are built but not added
                            // to the list.
                            if (!name.contains("_fhr.json")) {
                                mDataItems.add(item);
                            }

                        }
                    }
                }
            }
            // Sorted after the scan, so callers reading mDataItems see the newest recording first.
            sort();
        }
    }

    /**
     * 根据录音时间来重排顺序
     *
     */
    private void sort() {

        // Any exception from sorting is swallowed, and the list then keeps its directory order.
        try {
            if (mDataItems.size() >= 0)
                Collections.sort(mDataItems, new ItemsCompatator());
        } catch (Exception e) {

        }
    }

    /**
     * Orders by milTime, newest first. With 200 and 100 it returns -1, so 200 comes first, and
     * records whose time was not parsed (milTime 0) sort last. It compares instead of subtracting,
     * which avoids overflow from large long differences.
     */
    public class ItemsCompatator implements Comparator<RecordListItem> {
        @Override
        public int compare(RecordListItem lhs, RecordListItem rhs) {
            long recordTime1 = lhs.milTime;
            long recordTime2 = rhs.milTime;
            return recordTime1 < recordTime2 ? 1 : (recordTime1 > recordTime2 ? -1 : 0);
        }
    }
    /**
     * 获取用户信息
     */
    public void getUserDetai() {
        // Headers are set again before each request on the shared application client.
        HttpUtils.addHeader();
        // The user is chosen by appending BabyApplication.uid to PREGNANT_URL; the callbacks may
        // run after the fragment has left its activity.
        BabyApplication.asyncHttpClient.get(getActivity(), HttpUtils.PREGNANT_URL + BabyApplication.uid, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] response) {
                try {
                    // The body is decoded as UTF-8 once; the same text is read by org.json for
                    // errcode and by fastjson for the full detail.
                    String jsonStr = new String(response, "UTF-8");
                    Log.e("TAG","jsonStr= "+jsonStr);
                    if (jsonStr != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(jsonStr);
                            errcode = jsonObject.optString("errcode");
                            if (errcode!=null){
                                // "1000" parses the full detail and shows the counts. "2015" or
                                // "2007" clears the pregnant data and returns to login. "3000"
                                // shows an exception toast. optString returns "" for a missing
                                // key, so errcode is never null here. Any other code closes a
                                // refresh's progress dialog.
                                if (errcode.equals("1000")) {
                                    // The whole body is parsed a second time into PregnantDetail,
                                    // and only a non-null result updates the screen.
                                    pregnDetail =  JSON.parseObject(jsonStr, PregnantDetail.class);
                                    if (pregnDetail != null) {
                                        setData();
                                    }
                                    if (flush) {
                                        // The response may arrive after the fragment is detached,
                                        // and getResources would then throw, so UI work needs a
                                        // live, unfinished activity.
                                        if (getActivity() != null && !getActivity().isFinishing() && this != null) {
                                            if (mpd != null) {
                                                mpd.dismiss();
                                            }
                                            ToastCommom.createToastConfig().ToastShow(getActivity(), null, getResources().getString(R.string.synchronization_success));
                                        }
                                        flush = false;
                                    }
                                } else if(errcode.equals("2015") || errcode.equals("2007")){
                                    if (getActivity() != null && !getActivity().isFinishing() && this != null) {
                                        if (mpd != null) {
                                            mpd.dismiss();
                                        }
                                        // Clears the global pregnant data before going to login
                                        // and finishing the host, so the next screen starts
                                        // without the old user.
                                        BabyApplication.pregnant.clear();
                                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                                        startActivity(intent);
                                        getActivity().finish();
                                    }
                                } else if (errcode.equals("3000")){
                                    if (getActivity() != null && !getActivity().isFinishing() && this != null) {
                                        ToastCommom.createToastConfig().ToastShow(getActivity(), null, getResources().getString(R.string.program_exception));
                                        if (mpd != null) {
                                            mpd.dismiss();
                                        }
                                    }
                                } else if (flush) {
                                    if (mpd != null) {
                                        mpd.dismiss();
                                    }
                                    flush = false;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] errorResponse, Throwable e) {
                // The failure toast shows only when a dialog exists, meaning a refresh was started
                // once; flush is reset in every case.
                if (getActivity()!=null && !getActivity().isFinishing() && this != null && mpd != null) {
                    mpd.dismiss();
                    ToastCommom.createToastConfig().ToastShow(getActivity(), null, getResources().getString(R.string.synchronization_fail));
                }
                flush = false;
            }

        });
    }

    private void setData() {
        PregnantDetail.UserBean user = pregnDetail.getUser();
        if (user != null) {
            // Stores the values in application-wide fields that other screens can read. When a
            // getter returns a null object, String.valueOf yields the text "null", which
            // setConsultInfo shows as 0 or hides.
            BabyApplication.proxyUid = String.valueOf(user.getProxyUid());
            BabyApplication.remain = String.valueOf(user.getUsableCount());
            BabyApplication.usableDay = String.valueOf(user.getUsableDay());
            used = String.valueOf(user.getUsedCount());
            reply = String.valueOf(user.getReplyCount());

            // The counts are shown only while the fragment still has its host.
            if (getActivity() != null) {
                setConsultInfo();
            }
        }
    }

    /**
     * tv_unknown is hidden as soon as any line gets a real value; it stays visible only if every
     * shown line has "null" or is hidden.
     */
    private void setConsultInfo() {
        if (pid!=null && pid.contains("lcdoctor")) {
            tv_usableDay.setVisibility(View.GONE);
        } else {
            // An empty or "null" usable-day value hides the line instead of printing it.
            if (TextUtils.isEmpty(BabyApplication.usableDay)) {
                tv_usableDay.setVisibility(View.GONE);
            } else if (BabyApplication.usableDay != null && BabyApplication.usableDay.equals("null")) {
                tv_usableDay.setVisibility(View.GONE);
            } else {
                tv_usableDay.setText(getResources().getString(R.string.remaining_days) + BabyApplication.usableDay + getResources().getString(R.string.day));
                tv_unknown.setVisibility(View.GONE);
            }
        }

        if (pid!=null && pid.contains("lcdoctor")) {
            tv_net_consult.setVisibility(View.GONE);
        } else {
            // A "null" remain shows 0 times and leaves tv_unknown as it was.
            if (BabyApplication.remain != null && BabyApplication.remain.equals("null")) {
                tv_net_consult.setText(getResources().getString(R.string.can_consulting) + "0" + getResources().getString(R.string.times));
            } else {
                tv_net_consult.setText(getResources().getString(R.string.can_consulting) + BabyApplication.remain + getResources().getString(R.string.times));
                tv_unknown.setVisibility(View.GONE);
            }
        }

        // Uploads are shown for every pid, including "lcdoctor" ones, with "null" shown as 0.
        if (used != null && used.equals("null")) {
            tv_net_item.setText(getResources().getString(R.string.already_upload) + "0" + getResources().getString(R.string.times));
        } else {
            tv_net_item.setText(getResources().getString(R.string.already_upload) + used + getResources().getString(R.string.times));
            tv_unknown.setVisibility(View.GONE);
        }

        if (pid!=null && pid.contains("lcdoctor")) {
            tv_net_reply.setVisibility(View.GONE);
        } else {
            if (reply != null && reply.equals("null")) {
                tv_net_reply.setText(getResources().getString(R.string.have_returned) + "0" + getResources().getString(R.string.times));
            } else {
                tv_net_reply.setText(getResources().getString(R.string.have_returned) + reply + getResources().getString(R.string.times));
                tv_unknown.setVisibility(View.GONE);
            }
        }

    }

    /**
     * The server fetch is asynchronous, while the local scan runs here on the main thread, so the
     * saved-records line is current at once and the server counts fill in later.
     */
    @Override
    public void onResume() {
        super.onResume();
        getUserDetai();
        scanLocalFiles();
        tv_local.setText(getString(R.string.saved)+mDataItems.size()+ getString(R.string.records));
    }


    /**
     * Fetches AUTO_SCORE_INFO and hands the raw body to saveserviceIp; a failure does nothing.
     */
    public void getAutoScoreInfo() {
        HttpUtils.addHeader();
        BabyApplication.asyncHttpClient.get(getActivity(), HttpUtils.AUTO_SCORE_INFO, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] response) {
                try {
                    String jsonStr = new String(response, "UTF-8");
                    saveserviceIp(getActivity(), jsonStr);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] errorResponse, Throwable e) {
            }

        });
    }

    /**
     * Writes the given text under "serviceIp" in the same "config" preferences that hold pid;
     * commit writes synchronously before returning.
     */
    public void saveserviceIp(Context act, String value) {
        SharedPreferences sp = act.getSharedPreferences("config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("serviceIp", value);
        editor.commit();
    }
}
