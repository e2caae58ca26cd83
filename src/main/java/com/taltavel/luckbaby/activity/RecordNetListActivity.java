/*
 * Shows a paginated list of records fetched from a server and opens a detail screen for the record
 * tapped. A refresh or load-more gesture, or the first setup, posts MSG_FLUSH_START to the
 * handler, which checks the network and calls getNetFilesList. The response callback either
 * replaces or extends preList, rebuilds mDataItems through addItemsToView, and then posts a
 * handler message that stops the list animations, clears isLoading and dismisses the progress
 * dialog. isLoading, isLoad, pageNum, mPages and mTotal are shared between the gesture callbacks
 * and the response callback, and decide whether a new request is made and whether its results are
 * appended.
 */
package com.taltavel.luckbaby.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.taltavel.luckbaby.BabyApplication;
import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.adapter.NetRecordBaseAdapter;
import com.taltavel.luckbaby.bean.PreList;
import com.taltavel.luckbaby.dialog.MyProgressDialog;
import com.taltavel.luckbaby.https.HttpUtils;
import com.taltavel.luckbaby.utils.ActivityUtils;
import com.taltavel.luckbaby.utils.NetworkAvailableUtil;
import com.taltavel.luckbaby.utils.SetTranslucentStatus;
import com.taltavel.luckbaby.utils.ToastCommom;
import com.taltavel.luckbaby.utils.Utils;
import com.taltavel.luckbaby.view.XListView;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecordNetListActivity extends Activity implements View.OnClickListener,XListView.IXListViewListener {

    public XListView mListView = null;
    private ImageButton back;
    private NetRecordBaseAdapter mNetRecordBaseAdapter;
    private MyProgressDialog mpd = null;

    /**
     * One-based page requested next; pageSize is the page length sent with every request and the
     * threshold for enabling pull-to-load.
     */
    private int pageNum = 1;
    private int pageSize = 20;
    private String pageNumCount = null;
    private String pageSizeCount = null;
    private int mTotal;
    private int mPages;
    /**
     * Set by onRefresh and onLoadMore, and cleared by every outcome the handler reports (data,
     * parse error, request failure, no network), so a second gesture cannot start a request while
     * one is in flight.
     */
    private boolean isLoading = false;
    /**
     * True means the next response is appended to preList, false means it replaces it; onRefresh
     * sets it false and onLoadMore sets it true.
     */
    private boolean isLoad = false;

    /**
     * Backing list given to the adapter; addItemsToView refills it with one preList reference per
     * record, so its size tracks the number of records shown.
     */
    private ArrayList<PreList> mDataItems = new ArrayList<>();
    private PreList preList = null;
    private List<PreList.ListBean> lists = null;

    public static final int DIALOG_DISMISS = 3;
    public static final int MSG_REQUEST_FAILED = 4;

    private static final int MSG_FLUSH_START = 0;
    private static final int MSG_FLUSH_DATA = 1;
    private static final int MSG_FLUSH_ERROR = 2;


    /**
     * Ends every request path on one thread: each branch that finishes a request stops the refresh
     * and load-more animations and resets isLoading before showing a toast or new data.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_FLUSH_START:
                    // Only this branch starts a request; without a network it unwinds the same
                    // state a finished request would, so the list does not stay in its loading
                    // state.
                    if (NetworkAvailableUtil.isNetworkAvailable(RecordNetListActivity.this)) {
                        //有网络刷新
                        getNetFilesList();
                    } else {
                        if (this != null && !RecordNetListActivity.this.isFinishing()) {
                            if (mpd != null) {
                                mpd.dismiss();
                            }
                        }
                        mListView.stopRefresh();
                        mListView.stopLoadMore();
                        isLoading = false;
                        ToastCommom.createToastConfig().ToastShow(RecordNetListActivity.this, null, getResources().getString(R.string.no_network));
                    }
                    break;
                case MSG_FLUSH_DATA:
                    if (this != null && !RecordNetListActivity.this.isFinishing()) {
                        mListView.stopRefresh();
                        mListView.stopLoadMore();

                        isLoading = false;
                        mNetRecordBaseAdapter.notifyDataSetChanged();
                        if (mpd != null) {
                            mpd.dismiss();
                        }
                    }
                    break;
                case MSG_FLUSH_ERROR:
                    if (this != null && !RecordNetListActivity.this.isFinishing()) {
                        mListView.stopRefresh();
                        mListView.stopLoadMore();
                        isLoading = false;
                        String text=getResources().getString(R.string.loading_failed);
                        ToastCommom.createToastConfig().ToastShow(RecordNetListActivity.this,null,text);

                        if (mpd != null) {
                            mpd.dismiss();
                        }
                    }
                    break;
                case DIALOG_DISMISS:
                    if (this != null && !RecordNetListActivity.this.isFinishing()) {
                        if (mpd != null) {
                            mpd.dismiss();
                        }
                    }
                    break;
                case MSG_REQUEST_FAILED:
                    mListView.stopRefresh();
                    mListView.stopLoadMore();
                    isLoading = false;
                    ToastCommom.createToastConfig().ToastShow(RecordNetListActivity.this, null, getResources().getString(R.string.request_fail));
                    // The dialog is dismissed through the DIALOG_DISMISS branch, which skips the
                    // dismiss if the activity is finishing.
                    handler.sendEmptyMessage(DIALOG_DISMISS);
                    break;
            }
        }
    };

    /**
     * on item click
     */
    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {

            // Position 1 maps to record 0 of preList's list, and the same shifted index is used
            // for the highlighted row.
            RecordNetListActivity.this.setSeclectionItem(position - 1);
            PreList.ListBean fhrDataBean = preList.getList().get(position - 1);
            String fName = fhrDataBean.getFhrpath();
            String f_name = null;
            if (fName != null && fName.contains("_") && fName.lastIndexOf("_fhr.json") >= 0) {
                // The file name is the path with everything from the last "_fhr.json" removed,
                // e.g. "rec_01_fhr.json" becomes "rec_01"; with a null path or no "_fhr.json" it
                // stays null.
                f_name = fName.substring(0, fName.lastIndexOf("_fhr.json"));
            }

            // The detail screen receives the trimmed file name (possibly null), the record's mid
            // as f_id, and its duration as a string under the Utils.tlong key.
            String f_id = fhrDataBean.getMid();
            String timeLong = String.valueOf(fhrDataBean.getTimeLong());
            Intent intent = new Intent(RecordNetListActivity.this, RecordTocoActivityNet.class);
            intent.putExtra("f_name", f_name);
            intent.putExtra("f_id", f_id);
            intent.putExtra(Utils.tlong,timeLong);
            startActivity(intent);
            ActivityUtils.enterAnim(RecordNetListActivity.this);
        }
    };

    /**
     * 当activity第一次创建的时候会调用此方法，一般情况下要重写此方法，用于处理视图的显示，甚至是一些变量的初始化
     *
     * @param savedInstanceState 上次销毁时，保存在bundle中的临时数据
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置状态栏颜色
        SetTranslucentStatus.setStatusBarColor(this);
        setContentView(R.layout.activity_record_list_net);
        //init dialog
        if (mpd == null) {
            mpd = new MyProgressDialog(this, getResources().getString(R.string.being_loaded));
        }
        // The dialog is shown before any request; the delayed DIALOG_DISMISS closes it after 10
        // seconds even if no response arrives.
        mpd.show();
        handler.sendEmptyMessageDelayed(DIALOG_DISMISS, 10 * 1000);

        // initView must run before initData, because initData uses mListView, which initView looks
        // up.
        initView();
        initData();
    }

    /**
     * 初始化view视图
     */
    private void initView() {
        //init listview
        mListView = (XListView) findViewById(R.id.xListview);
        //setting OnItemClickListener
        mListView.setOnItemClickListener(mItemClickListener);

        back = (ImageButton) findViewById(R.id.back);
        back.setOnClickListener(this);
    }

    /**
     * 初始化数据适配器
     */
    private void initData() {
        //init adapter
        mNetRecordBaseAdapter = new NetRecordBaseAdapter(RecordNetListActivity.this, mDataItems);
        mListView.setAdapter(mNetRecordBaseAdapter);
        // Pull-to-refresh is on from the start, while pull-to-load stays off until a response
        // reports a total of at least pageSize records.
        mListView.setPullRefreshEnable(true);
        mListView.setXListViewListener(this);
        //setting OnItemClickListener
        mListView.setOnItemClickListener(mItemClickListener);
        mListView.setRefreshTime(getResources().getString(R.string.updated_just_now));
        //request data,and notify ui update
        handler.sendEmptyMessage(MSG_FLUSH_START);
        mListView.setHeaderDividersEnabled(false);
        mListView.setFooterDividersEnabled(false);
        mListView.setPullLoadEnable(false);
    }

    /**
     * 设置选择属性
     */
    public void setSeclectionItem(int position) {
        // Marks the row in the adapter and redraws the list so the highlight appears before the
        // detail screen opens.
        mNetRecordBaseAdapter.setSeclection(position);
        mNetRecordBaseAdapter.notifyDataSetChanged();
    }

    /**
     * 获取选择条目的值...
     */
    public Object getItem(int position) {
        return mNetRecordBaseAdapter.getItem(position);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The back button and the hardware back key both finish with the same exit animation.
            case R.id.back:
                RecordNetListActivity.this.finish();
                ActivityUtils.exitAnim(RecordNetListActivity.this);
                break;
            default:
                break;
        }
    }

    /**
     * get net files list
     */

    public void getNetFilesList() {
        // Page number and size are sent as strings; pageNumCount and pageSizeCount keep the values
        // of the last request.
        RequestParams params = new RequestParams();
        params.put("uid", BabyApplication.uid);
        pageNumCount = String.valueOf(pageNum);
        pageSizeCount = String.valueOf(pageSize);
        params.put("pageNum", pageNumCount);
        params.put("pageSize", pageSizeCount);

        HttpUtils.addHeader();

        // The callback below is the only place where preList, mPages and mTotal are updated.
        BabyApplication.asyncHttpClient.get(HttpUtils.GET_RECORD_LIST_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                PreList mPreList = null;
                // A body that is not valid JSON for PreList leaves mPreList null, which is
                // reported as MSG_FLUSH_ERROR rather than as an exception.
                try {
                    String jsonStr = new String(responseBody);
                    mPreList = JSON.parseObject(jsonStr, PreList.class);
                } catch (Exception e) {
                    mPreList = null;
                }
                if (mPreList != null) {
                    mPages = mPreList.getPages();
                    mTotal = mPreList.getTotal();
                    // For example, a total of 35 with pageSize 20 turns on pull-to-load; a total
                    // of 12 leaves it as it was.
                    if (mTotal >= pageSize) {
                        mListView.setPullLoadEnable(true);
                    }

                    lists = mPreList.getList();
                    // When appending, the new page is added to the existing preList and the
                    // response object is dropped; when replacing, the old items are cleared and
                    // the response becomes preList.
                    if (isLoad) {
                        if (lists != null) {
                            preList.addItem(lists);
                        }
                    } else {
                        mDataItems.clear();
                        preList = mPreList;
                    }

                    // Runs before MSG_FLUSH_DATA so the adapter is notified only after mDataItems
                    // has been rebuilt.
                    addItemsToView();
                    //update ui
                    handler.sendEmptyMessage(MSG_FLUSH_DATA);
                } else {
                    handler.sendEmptyMessage(MSG_FLUSH_ERROR);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Network or HTTP failures go through MSG_REQUEST_FAILED, which shows a different
                // toast from a parse failure.
                handler.sendEmptyMessage(MSG_REQUEST_FAILED);

            }
        });

    }


    /**
     * 添加item到view
     */
    private void addItemsToView() {

        // Each record's first score remark is copied onto the record as its scoreRemark, with a
        // null remark stored as an empty string, and a record with no scores keeps its current
        // scoreRemark.
        if (preList != null) {
            //外层遍历
            lists = preList.getList();
            if (lists != null && lists.size() > 0) {
                // In append mode preList already holds every page, so mDataItems is cleared and
                // rebuilt from the whole list; in replace mode onSuccess has already cleared it.
                if (isLoad) {
                    mDataItems.clear();
                }

                for (PreList.ListBean listBean : lists) {
                    //内层遍历
                    List<PreList.ListBean.RecordScoreBean> listScore;
                    listScore = listBean.getRecordScore();

                    //把内层的remark设置到外层的列表中，以便在适配器中使用
                    if (listScore != null && listScore.size() > 0) {
                        PreList.ListBean.RecordScoreBean recordBean = listScore.get(0);
                        String remark = recordBean.getRemark();
                        if (remark == null) {
                            remark = "";
                        }

                        listBean.setScoreRemark(remark);
                    }

                    // The same preList object is added once per record, so for 25 records
                    // mDataItems holds 25 entries that all refer to preList.
                    mDataItems.add(preList);
                }
            } else {
                // An empty or missing list only shows a toast; MSG_FLUSH_DATA still follows, so
                // the loading state is reset.
                ToastCommom.createToastConfig().ToastShow(RecordNetListActivity.this, null, getResources().getString(R.string.no_data));
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed (returns true) after finishing; every other key goes to the
        // default handling.
        boolean returnValue = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                returnValue = true;
                RecordNetListActivity.this.finish();
                ActivityUtils.exitAnim(RecordNetListActivity.this);
                break;
            default:
                returnValue = super.onKeyDown(keyCode, event);
                break;
        }

        return returnValue;
    }


    @Override
    public void onRefresh() {
        // After a 1.5 second delay, a refresh that finds a request in flight only stops the pull
        // animation; otherwise it resets to page 1 in replace mode, starts the request and stamps
        // the header time.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (isLoading) {
                    mListView.stopRefresh();
                } else {
                    // Pull-to-load is turned on again here because a refresh returns to page 1,
                    // using the total from the last response.
                    if (mTotal >= pageSize) {
                        mListView.setPullLoadEnable(true);
                    }
                    isLoading = true;

                    isLoad = false;
                    pageNum = 1;
                    handler.sendEmptyMessage(MSG_FLUSH_START);
                    onLoad();
                }
            }
        }, 1500);
    }

    @Override
    public void onLoadMore() {


        // After a one-second delay, load-more is ignored while a request is in flight, so a
        // refresh and a load-more never overlap.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                //判定是否处于刷新时，处于刷新禁止该操作，防止发生刷新时加载更多
                if (isLoading) {
                    mListView.stopLoadMore();
                } else {
                    //禁止下拉刷新
                    isLoading = true;
                    isLoad = true;
                    // Another page is requested only while pageNum is below mPages; for example,
                    // with mPages 3 and pageNum 3 no request is sent and the user is told that
                    // everything is loaded.
                    if (pageNum < mPages) {

                        pageNum++;
                        // MSG_FLUSH_START checks the network before requesting the next page.
                        handler.sendEmptyMessage(MSG_FLUSH_START);
                    } else {
                        // With no further page, isLoading is cleared here because no handler
                        // message will arrive to clear it.
                        if (NetworkAvailableUtil.isNetworkAvailable(RecordNetListActivity.this)) {
                            //有网络请求正常结果
                            isLoading = false;
                            mListView.stopLoadMore();
                            ToastCommom.createToastConfig().ToastShow(RecordNetListActivity.this, null, getResources().getString(R.string.data_loaded));
                        } else {
                            //无网络
                            isLoading = false;
                            mListView.stopLoadMore();
                            ToastCommom.createToastConfig().ToastShow(RecordNetListActivity.this, null, getResources().getString(R.string.io_exception));
                        }
                    }
                }
            }
        }, 1000);


    }

    private void onLoad() {
        //设置listview刷新头部的刷新时间为系统当前时间
        long currentTime = System.currentTimeMillis();
        // The header shows today's prefix string followed by the current hour and minute, e.g.
        // 14:05.
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
        Date date = new Date(currentTime);
        String refreshTime = formatter.format(date);
        mListView.setRefreshTime(getResources().getString(R.string.today) + refreshTime);

    }

}
