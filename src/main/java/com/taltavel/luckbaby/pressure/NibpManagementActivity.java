/*
 * Shows a user's blood pressure and pulse history as a line chart, a bar chart and a list, each on
 * one page of a pager switched by a radio group. getBPList fetches readings for the past week, the
 * past month or a chosen date range from the server. It converts the pressures to the unit stored
 * in the "config" preferences and pushes the same parallel arrays into all three fragments. The
 * last query's parameters are kept in fields, so onResume, through the handler, can repeat it with
 * a freshly read unit. initView must run before any fetch, because the response handler writes to
 * the fragment fields it creates.
 */
package com.taltavel.luckbaby.pressure;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bigkoo.pickerview.TimePickerView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.taltavel.luckbaby.BabyApplication;
import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.dialog.MyProgressDialog;
import com.taltavel.luckbaby.https.HttpUtils;
import com.taltavel.luckbaby.utils.ActivityUtils;
import com.taltavel.luckbaby.utils.NetworkAvailableUtil;
import com.taltavel.luckbaby.utils.SetTranslucentStatus;
import com.taltavel.luckbaby.utils.ToastCommom;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Implements the page listener only to keep the radio buttons in step with the pager, and the
 * click listener for the back button, the week and month tabs, both date fields and the confirm
 * button.
 */
public class NibpManagementActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private ImageButton mBack;
    private TextView mTitleName;

    private RadioGroup mRadioGroup;
    private ViewPagerSlide mViewPager;
    private MyViewPagerAdapter myViewPagerAdapter;

    /**
     * Radio buttons in pager order: index 0 line, 1 column, 2 list. onPageSelected and
     * setCurrentPage index into it with the page position, so its order must match the order of
     * fragments.
     */
    private ArrayList<RadioButton> btnTitles;

    private NibpLineFragment mNibpLineFragment;/**< 线图 */
    private NibpColumnFragment mNibpColumnFragment;/**< 柱状图 */
    private NibpListFragment mNibpListFragment;/**< 列表 */

    private TextView tv_week;
    private TextView tv_month;
    private TextView tv_StartDate;
    private TextView tv_EndDate;
    private Button btn_ok;

    /**
     * date holds MM-dd labels for the charts and dateL the full upload times for the list. Both,
     * like dataSys, dataDia and dataHr, are rebuilt as a whole from the scratch lists on each
     * successful response that has at least one reading.
     */
    public String[] date;
    public String[] dateL;

    private ArrayList<String> stringArrayListDate = null;
    private ArrayList<String> stringArrayListDateL = null;
    private ArrayList<String> stringArrayListDataSys = null;
    private ArrayList<String> stringArrayListDataDia = null;
    private ArrayList<String> stringArrayListDataHr = null;


    public String[] dataSys;
    public String[] dataDia;
    public String[] dataHr;

    /**
     * Created on the first fetch and reused after that; it is shown before each request and
     * dismissed in every response path while the activity is not finishing.
     */
    private MyProgressDialog mpd = null;
    /**
     * yyyy-MM-dd strings from the date pickers; they stay null until a date is picked, which
     * btn_ok checks before it runs a range query.
     */
    private String dateStart = null;
    private String dateEnd = null;

    private static final int GET_BPLIST = 0;
    /**
     * Filled in initView in page order and shared with the adapter, which replaces entries with
     * the instances the fragment manager actually shows.
     */
    private List<Fragment> fragments = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置状态栏 沉浸式
        SetTranslucentStatus.setStatusBarColor(this);
        setContentView(R.layout.activity_nibp_management);

        initView();
        // Selecting page 0 also checks the line radio button, so the tab and the page agree from
        // the start.
        setCurrentPage(0);
    }

    private SharedPreferences sp = null;
    private int unit = 0;

    /**
     * The unit is re-read and the current query reloaded on every resume. A unit change made in
     * NibpSettingActivity thus shows up on return.
     */
    @Override
    protected void onResume() {
        super.onResume();
        sp = getSharedPreferences("config", Context.MODE_PRIVATE);
        // The default of 1 keeps mmHg when no unit was ever saved; 0 switches getBPList to kPa.
        unit = sp.getInt("unit", 1);
        // The fetch is posted rather than called directly, so it runs after onResume has returned.
        handler.sendEmptyMessage(GET_BPLIST);
    }

    /**
     * These start as a week query with empty dates, so the first resume fetches the last week;
     * getBPList overwrites them on every call.
     */
    private String lastQueryType = "w";
    private String lastStartDate = "";
    private String lastEndDate = "";

    private Handler handler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {

                // Reloads the last query, the week by default, which matches the pressed state
                // of tv_week.
                case GET_BPLIST:
                    // 默认获取一周内数据
                    getBPList(lastQueryType, lastStartDate, lastEndDate);
                    break;

                default:
                    break;
            }

        };
    };

    /**
     * queryTypes "w" or "m" with empty dates selects a week or a month, and an empty type with two
     * yyyy-MM-dd dates selects a range. The parameters are saved before the network check, so even
     * an offline request becomes the one repeated on the next resume.
     */
    public void getBPList(String queryTypes, String startDates, String endDates) {
        lastQueryType = queryTypes;
        lastStartDate = startDates;
        lastEndDate = endDates;
        final boolean isNetAvaiable = NetworkAvailableUtil.isNetworkAvailable(NibpManagementActivity.this);
        if (isNetAvaiable) {
            // 显示正在加载
            if (mpd == null) {
                mpd = new MyProgressDialog(NibpManagementActivity.this, getString(R.string.being_loaded));
            }
            mpd.show();
            RequestParams params = new RequestParams();
            params.put("uid", BabyApplication.uid);
            params.put("queryType", queryTypes);
            params.put("startDate", startDates);
            params.put("endDate", endDates);
            HttpUtils.addHeader();
            BabyApplication.asyncHttpClient.get(HttpUtils.BP_LIST, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String string = new String(responseBody, "UTF-8");
                        if (string != null) {
                            // errcode "1000" carries readings and "3000" shows a program-exception
                            // toast; any other code, or a null result, only dismisses the dialog
                            // below.
                            NibpBean nb = JSON.parseObject(string, NibpBean.class);
                            // 取出errCode
                            String errcode = nb != null ? nb.getErrcode() : null;
                            if (errcode != null) {
                                if (errcode.equals("1000")) {
                                    // 表示获取到数据
                                    if (nb != null) {
                                        // 信息列表对象
                                        List<NibpBean.ListBean> list = nb.getList();
                                        if (list != null && list.size() > 0) {
                                            // 收缩压
                                            String sys = null;
                                            // 扩张压
                                            String dia = null;

                                            stringArrayListDate = new ArrayList<String>();
                                            stringArrayListDateL = new ArrayList<String>();
                                            stringArrayListDataSys = new ArrayList<String>();
                                            stringArrayListDataDia = new ArrayList<String>();
                                            stringArrayListDataHr = new ArrayList<String>();

                                            // Each reading adds one entry to every list whose
                                            // value for it is non-null, which keeps the lists in
                                            // reading order.
                                            for (int i = 0; i < list.size(); i++) {
                                                // 获取每条数据
                                                NibpBean.ListBean listBean = list.get(i);

                                                // 时间
                                                String uploadTm = listBean.getUploadTm();
                                                // The kPa path shifts left by two, divides by three
                                                // in integer math, then divides by ten, about 0.133
                                                // kPa per mmHg. For example, 120 gives 480 / 3 = 160
                                                // and then 16.0. A non-numeric pressure throws and
                                                // lands in the catch, which dismisses the dialog and
                                                // leaves the fragments with their previous data.
                                                if (unit == 0) {
                                                    // kpa
                                                    float sys1 = Float.parseFloat(String.valueOf((Integer.valueOf(listBean.getSbp()) << 2) / 3)) / 10;
                                                    sys = String.valueOf(sys1);
                                                    float dia1 = Float.parseFloat(String.valueOf((Integer.valueOf(listBean.getDbp()) << 2) / 3)) / 10;
                                                    dia = String.valueOf(dia1);
                                                } else if (unit == 1) {
                                                    // mmHg
                                                    sys = listBean.getSbp();
                                                    dia = listBean.getDbp();
                                                }
                                                // 脉搏
                                                String hr = listBean.getPulse();
                                                if (uploadTm != null) {
                                                    stringArrayListDateL.add(uploadTm);
                                                }
                                                // Charts get a short MM-dd label converted from the
                                                // upload time, while the list keeps the full
                                                // timestamp in dateL.
                                                String sysOne = TimeUtil.getTimeLocalString("yyyy-MM-dd HH:mm:ss", uploadTm, "MM-dd");
                                                if (sysOne != null) {
                                                    stringArrayListDate.add(sysOne);
                                                }
                                                if (sys != null) {
                                                    stringArrayListDataSys.add(sys);
                                                }
                                                if (dia != null) {
                                                    stringArrayListDataDia.add(dia);
                                                }
                                                if (hr != null) {
                                                    stringArrayListDataHr.add(hr);
                                                }

                                            }
                                            // The lists become arrays because the fragment setters
                                            // take String arrays; the same date array labels both
                                            // the pulse series and the pressure series.
                                            dateL = stringArrayListDateL.toArray(new String[stringArrayListDateL.size()]);
                                            date = stringArrayListDate.toArray(new String[stringArrayListDate.size()]);
                                            dataSys = stringArrayListDataSys.toArray(new String[stringArrayListDataSys.size()]);
                                            dataDia = stringArrayListDataDia.toArray(new String[stringArrayListDataDia.size()]);
                                            dataHr = stringArrayListDataHr.toArray(new String[stringArrayListDataHr.size()]);

                                            // 当Activity中对象不为空时，更新UI，否则不更新
                                            if (this != null && NibpManagementActivity.this != null && !NibpManagementActivity.this.isFinishing()) {
                                                // 线图
                                                mNibpLineFragment.setDataHr(date, dataHr);
                                                mNibpLineFragment.setDataSysDia(date, dataSys, dataDia);

                                                // 柱状图
                                                mNibpColumnFragment.setDataHr(date, dataHr);
                                                mNibpColumnFragment.setDataSysDia(date, dataSys, dataDia);

                                                // 列表
                                                mNibpListFragment.setDatas(dateL, dataSys, dataDia, dataHr);
                                            }
                                        } else {
                                            // 当Activity中对象不为空时，更新UI，否则不更新
                                            if (this != null && NibpManagementActivity.this != null && !NibpManagementActivity.this.isFinishing()) {
                                                // 线图
                                                mNibpLineFragment.setDataHr(new String[0], new String[0]);
                                                mNibpLineFragment.setDataSysDia(new String[0], new String[0], new String[0]);

                                                // 柱状图
                                                mNibpColumnFragment.setDataHr(new String[0], new String[0]);
                                                mNibpColumnFragment.setDataSysDia(new String[0], new String[0], new String[0]);

                                                // 列表
                                                mNibpListFragment.setDatas(new String[0], new String[0], new String[0], new String[0]);
                                            }
                                            ToastCommom.createToastConfig().ToastShow(NibpManagementActivity.this, null, getResources().getString(R.string.no_data));
                                        }
                                    }
                                } else if (errcode.equals("3000")) {
                                    // 当前Activity对象不为空，弹出
                                    if (this != null && !NibpManagementActivity.this.isFinishing()) {
                                        ToastCommom.createToastConfig().ToastShow(NibpManagementActivity.this, null, getResources().getString(R.string.program_exception));
                                    }
                                }
                            }
                            // This is reached for every parsed response whatever the errcode, so
                            // the dialog closes after readings, no data and error codes alike.
                            if (this != null && !NibpManagementActivity.this.isFinishing()) {
                                if (mpd != null) {
                                    mpd.dismiss();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (this != null && !NibpManagementActivity.this.isFinishing()) {
                            if (mpd != null) {
                                mpd.dismiss();
                            }
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if (this != null && !NibpManagementActivity.this.isFinishing()) {
                        ToastCommom.createToastConfig().ToastShow(NibpManagementActivity.this, null, getResources().getString(R.string.loading_failed));
                        if (mpd != null) {
                            mpd.dismiss();
                        }
                    }
                }
            });
        } else {
            // Without a network no dialog is shown and nothing is requested.
            ToastCommom.createToastConfig().ToastShow(NibpManagementActivity.this, null, getResources().getString(R.string.no_network));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                ActivityUtils.exitAnim(NibpManagementActivity.this);
                break;
            // Week and month swap the pressed background between the two tabs, and the range query
            // clears both, so at most one tab looks pressed.
            case R.id.tv_week:
                tv_week.setBackgroundResource(R.drawable.bg_nibp_date_pressed);
                tv_month.setBackgroundResource(R.drawable.bg_nibp_date_normal);
                // 获取一周内的数据
                getBPList("w", "", "");
                break;
            case R.id.tv_month:
                tv_week.setBackgroundResource(R.drawable.bg_nibp_date_normal);
                tv_month.setBackgroundResource(R.drawable.bg_nibp_date_pressed);
                // 获取一个月内的数据
                getBPList("m", "", "");
                break;
            // Each tap builds a new year-month-day picker opened on today. Picking a date only
            // stores and shows it; no query runs until btn_ok.
            case R.id.tv_StartDate:
                TimePickerView pvStartTime = new TimePickerView.Builder(this, new TimePickerView.OnTimeSelectListener() {
                    @Override
                    public void onTimeSelect(Date date, View v) {//选中事件回调
                        dateStart = getTime(date);
                        tv_StartDate.setText(dateStart);
                    }
                }).setLineSpacingMultiplier(2.0f).setType(TimePickerView.Type.YEAR_MONTH_DAY).setTitleText(getResources().getString(R.string.select_start_date)).setCancelText(getResources().getString(R.string.No)).setSubmitText(getResources().getString(R.string.Yes)).setTitleSize(13).setSubCalSize(13).setContentSize(14).setOutSideCancelable(true).isCyclic(true).setTextColorCenter(Color.BLACK).setTitleColor(Color.BLACK).setSubmitColor(getResources().getColor(R.color.pink)).setCancelColor(getResources().getColor(R.color.pink)).setLabel(getResources().getString(R.string.choose_year), getResources().getString(R.string.choose_month), getResources().getString(R.string.choose_day), "", "", "").isCenterLabel(false).build();
                pvStartTime.setDate(Calendar.getInstance());
                pvStartTime.show();
                break;
            case R.id.tv_EndDate:
                TimePickerView pvEndTime = new TimePickerView.Builder(this, new TimePickerView.OnTimeSelectListener() {
                    @Override
                    public void onTimeSelect(Date date, View v) {//选中事件回调
                        dateEnd = getTime(date);
                        tv_EndDate.setText(dateEnd);
                    }
                }).setLineSpacingMultiplier(2.0f).setType(TimePickerView.Type.YEAR_MONTH_DAY).setTitleText(getResources().getString(R.string.select_end_date)).setCancelText(getResources().getString(R.string.No)).setSubmitText(getResources().getString(R.string.Yes)).setTitleSize(13).setSubCalSize(13).setContentSize(14).setOutSideCancelable(true).isCyclic(true).setTextColorCenter(Color.BLACK).setTitleColor(Color.BLACK).setSubmitColor(getResources().getColor(R.color.pink)).setCancelColor(getResources().getColor(R.color.pink)).setLabel(getResources().getString(R.string.choose_year), getResources().getString(R.string.choose_month), getResources().getString(R.string.choose_day), "", "", "").isCenterLabel(false).build();
                pvEndTime.setDate(Calendar.getInstance());
                pvEndTime.show();
                break;
            // Both dates must have been picked in this activity instance before a range query is
            // sent.
            case R.id.btn_ok:
                if (dateStart == null) {
                    ToastCommom.createToastConfig().ToastShow(NibpManagementActivity.this, null, getResources().getString(R.string.select_start_date));
                } else if (dateEnd == null) {
                    ToastCommom.createToastConfig().ToastShow(NibpManagementActivity.this, null, getResources().getString(R.string.select_end_date));
                } else {
                    tv_week.setBackgroundResource(R.drawable.bg_nibp_date_normal);
                    tv_month.setBackgroundResource(R.drawable.bg_nibp_date_normal);
                    // 根据选择的日期查找数据
                    getBPList("", dateStart, dateEnd);
                }
                break;
        }
    }

    /**
     * Uses a SimpleDateFormat with the default locale to produce a four-digit year, two-digit
     * month and two-digit day joined by hyphens, the form the range query sends.
     */
    public String getTime(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return format.format(date);
    }

    private void initView() {
        mBack = (ImageButton) findViewById(R.id.back);
        mTitleName = (TextView) findViewById(R.id.titleName);
        mViewPager = (ViewPagerSlide) findViewById(R.id.pager);

        mBack.setOnClickListener(this);

        tv_week = (TextView) findViewById(R.id.tv_week);
        tv_month = (TextView) findViewById(R.id.tv_month);
        tv_StartDate = (TextView) findViewById(R.id.tv_StartDate);
        tv_EndDate = (TextView) findViewById(R.id.tv_EndDate);
        btn_ok = (Button) findViewById(R.id.btn_ok);

        tv_week.setOnClickListener(this);
        tv_month.setOnClickListener(this);
        btn_ok.setOnClickListener(this);
        tv_StartDate.setOnClickListener(this);
        tv_EndDate.setOnClickListener(this);

        btnTitles = new ArrayList<>();
        btnTitles.add((RadioButton) findViewById(R.id.radio_btn_line));
        btnTitles.add((RadioButton) findViewById(R.id.radio_btn_coulmn));
        btnTitles.add((RadioButton) findViewById(R.id.radio_btn_list));

        mRadioGroup = (RadioGroup) findViewById(R.id.radiogroup);
        // Maps each radio button to its page index; together with onPageSelected, the buttons and
        // the pages mirror each other.
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.radio_btn_line) {
                    mViewPager.setCurrentItem(0);
                }
                if (checkedId == R.id.radio_btn_coulmn) {
                    mViewPager.setCurrentItem(1);
                }
                if (checkedId == R.id.radio_btn_list) {
                    mViewPager.setCurrentItem(2);
                }
            }
        });

        mNibpLineFragment = new NibpLineFragment();
        fragments.add(mNibpLineFragment);

        mNibpColumnFragment = new NibpColumnFragment();
        fragments.add(mNibpColumnFragment);

        mNibpListFragment = new NibpListFragment();
        fragments.add(mNibpListFragment);

        // A limit of two keeps both other pages alive from any of the three, so every fragment
        // stays attached and receives each data update.
        mViewPager.setOffscreenPageLimit(2);
        myViewPagerAdapter = new MyViewPagerAdapter(getSupportFragmentManager(), fragments);
        mViewPager.setAdapter(myViewPagerAdapter);
        mViewPager.setOnPageChangeListener(this);

        mViewPager.setCurrentItem(0);
        mViewPager.setNoScroll(true);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Checking the button fires onCheckedChanged, which sets the same item again.
        btnTitles.get(position).setChecked(true);
    }

    public void setCurrentPage(int currentId) {
        mViewPager.setCurrentItem(currentId);
        btnTitles.get(currentId).setChecked(true);
    }

    /**
     * Holds the fragment list by reference, so the entries it swaps in during instantiateItem are
     * the ones getItem later returns.
     */
    public class MyViewPagerAdapter extends FragmentPagerAdapter {
        private List<Fragment> fragments;

        public MyViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public MyViewPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.set(position, fragment);
            if (fragment instanceof NibpLineFragment) {
                mNibpLineFragment = (NibpLineFragment) fragment;
            } else if (fragment instanceof NibpColumnFragment) {
                mNibpColumnFragment = (NibpColumnFragment) fragment;
            } else if (fragment instanceof NibpListFragment) {
                mNibpListFragment = (NibpListFragment) fragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            super.destroyItem(container, position, object);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key closes with the same exit animation as the back button and consumes the
        // event.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            ActivityUtils.exitAnim(NibpManagementActivity.this);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
