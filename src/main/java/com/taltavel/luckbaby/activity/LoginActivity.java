/*
 * Runs the phone-number login screen: it reads the stored push cid, posts uid, pwd and cid to the
 * login URL, and maps the server's errcode to handler messages that show toasts and hide the
 * progress dialog. On code 1000 the response body is parsed into a PregnantDetail, and toNext
 * writes the token and profile fields and opens the main screen. Roles 2 and 4 are refused a
 * session. The activity also opens the register dialog, the forgot-password, agreement and privacy
 * screens, and passes activity results on to the QQ login helper. Touches outside a focused
 * EditText hide the soft keyboard.
 */
package com.taltavel.luckbaby.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.taltavel.luckbaby.BabyApplication;
import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.bean.Pregnant;
import com.taltavel.luckbaby.bean.PregnantDetail;
import com.taltavel.luckbaby.dialog.MyProgressDialog;
import com.taltavel.luckbaby.https.HttpUtils;
import com.taltavel.luckbaby.utils.ActivityUtils;
import com.taltavel.luckbaby.utils.NetworkAvailableUtil;
import com.taltavel.luckbaby.utils.SetTranslucentStatus;
import com.taltavel.luckbaby.utils.ToastCommom;
import com.taltavel.luckbaby.wxapi.QQLoginHelper;

import cz.msebera.android.httpclient.Header;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录界面
 *
 */
public class LoginActivity extends BaseActivity implements
        View.OnClickListener {

    /**
     * dialog显示
     */
    private static final int DIALOG_SHOW = 1;
    /**
     * dialog消失
     */
    private static final int DIALOG_DISMISS = 2;
    /**
     * 用户名或密码错误
     */
    private static final int UID_OR_PWD_ERROR = 3;
    /**
     * 登录异常
     */
    private static final int LOGIN_ERROR = 4;
    /**
     * 此手机号已注册
     */
    private static final int UID_EXISTED = 5;
    /**
     * 用户不存在
     */
    private static final int UID_NO_EXIST = 6;
    /**
     * 云端用户
     */
    private static final int UID_CLOUD_USER = 7;
    /**
     * 手机号或密码为空
     */
    private static final int UID_PWD_NULL = 8;
    /**
     * 账号无效
     */
    private static final int UID_INVALID = 9;
    /**
     * 程序异常
     */
    private static final int MSG_ERRCODE_3000 = 10;
    // UID
    private EditText userIdEt;
    // 密码
    private EditText passwordEt;
    // 注册按钮
    private TextView regist;
    // 忘记密码按钮
    private TextView forgetPassword;
    // 登录按钮
    private Button nextBtn;

    /**
     * These two buttons get this activity as their listener, but onClick has no action for either
     * of them.
     */
    private Button login_wechat, login_qq; // 微信登录,QQ登录
    /* 进度框 */
    private MyProgressDialog mpd = null;
    /* 用户id密码 */
    private String uid, pwd;
    /* 个人信息的实体类 */
    private PregnantDetail pregnDetail = null;
    /* 获取配置数据 */
    private SharedPreferences sp = null;
    /**
     * Push client id read from the "config" preferences, or "" when none has been stored. It is
     * sent as the cid login parameter.
     */
    private String cid;

    private TextView btn_agreement, btn_private; // 用户协议

    /**
     * The cid must be read before initView, because listeners attached there can start a login
     * that sends it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SetTranslucentStatus.setStatusBarColor(this);
        setContentView(R.layout.activity_login);
        initCid(); // 读取推送cid
        initView();
    }

    /**
     * 读取推送cid
     */
    private void initCid() {
        // The same "config" file is written again in toNext, with the First and netLogin flags.
        sp = getSharedPreferences("config", MODE_PRIVATE);
        cid = sp.getString("cid", ""); // 推送cid
    }

    // 初始化界面元素

    private void initView() {
        userIdEt = (EditText) findViewById(R.id.login_uid_et);
        passwordEt = (EditText) findViewById(R.id.login_password_et);
        regist = (TextView) findViewById(R.id.login_regist);
        forgetPassword = (TextView) findViewById(R.id.forget_password);
        nextBtn = (Button) findViewById(R.id.login_next_btn);
        login_wechat = ((Button) findViewById(R.id.login_wechat)); // 微信登录
        login_qq = ((Button) findViewById(R.id.login_qq)); // QQ登录

        btn_agreement = (TextView) findViewById(R.id.btn_agreement);
        btn_private = (TextView) findViewById(R.id.btn_private);

        regist.setOnClickListener(this);
        forgetPassword.setOnClickListener(this);
        nextBtn.setOnClickListener(this);

        login_wechat.setOnClickListener(this); // 微信登录

        login_qq.setOnClickListener(this); // qq登录

        btn_agreement.setOnClickListener(this); // 孕妈用户协议
        btn_private.setOnClickListener(this); // 孕妈隐私协议


    }

    /**
     * Dispatches by comparing the clicked view with the stored fields by identity. Only the login
     * button can reach the network, and only after a connectivity check.
     */
    @Override
    public void onClick(View v) {
        if (v == nextBtn) {
            // The cid is read again on each login tap, so a value stored after onCreate is still
            // sent.
            initCid();
            if (NetworkAvailableUtil.isNetworkAvailable(LoginActivity.this)) {
                login();
            } else {
                ToastCommom.createToastConfig().ToastShow(LoginActivity.this,
                        null, getResources().getString(R.string.net_err));
            }
        } else if (v == login_wechat || v == login_qq) {
            // 微信、QQ登录点击不做处理
        } else if (v == regist) {

            // Registration goes through a confirm dialog first. PerfectUserInfoActivity opens only
            // when its positive button is pressed.
            String txtString = getResources().getString(R.string.regist_note);
            showRegistDialog(txtString);
        } else if (v == forgetPassword) {

            // This activity stays on the back stack, so the user can come back to log in after
            // resetting the password.
            Intent intent = new Intent(LoginActivity.this,
                    ForgetPasswordActivity.class);
            startActivity(intent);
            ActivityUtils.enterAnim(LoginActivity.this);
        } else if (v == btn_agreement) { // 进入孕妈用户协议界面

            Intent intent = new Intent(LoginActivity.this,
                    AgreementActivity.class);
            startActivity(intent);
            ActivityUtils.enterAnim(LoginActivity.this);
        } else if (v == btn_private) { // 进入孕妈用户隐私政策界面

            Intent intent = new Intent(LoginActivity.this,
                    PrivateActivity.class);
            startActivity(intent);
            ActivityUtils.enterAnim(LoginActivity.this);
        }
    }

    /**
     * Each result is passed on to the QQLoginHelper singleton, which decides whether the result
     * belongs to it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { // QQ登录回调
        super.onActivityResult(requestCode, resultCode, data);
        QQLoginHelper.getInstance().onActivityResult(requestCode, resultCode, data);
    }


    // 登录功能的实现
    private void login() {
        // Both inputs are trimmed, so a value made only of spaces counts as empty. The uid is
        // checked before the password, so only one toast shows per tap.
        uid = userIdEt.getText().toString().trim();
        pwd = passwordEt.getText().toString().trim();
        if ("".equals(uid)) {
            ToastCommom.createToastConfig().ToastShow(LoginActivity.this, null,
                    getString(R.string.please_input_phone_number));
        } else if ("".equals(pwd)) {
            ToastCommom.createToastConfig().ToastShow(LoginActivity.this, null,
                    getString(R.string.please_type_user_password));
        } else {

            // The progress dialog is requested before the post. Every path in the response handler
            // sends DIALOG_DISMISS again, either directly or through onFailure.
            handler.sendEmptyMessage(DIALOG_SHOW);
            RequestParams params = new RequestParams();
            params.put("uid", uid);
            params.put("pwd", pwd);
            // If no push id has been stored yet, an empty cid is sent.
            params.put("cid", cid); // 推送cid
            // The callback methods use the activity fields uid, pwd, pregnDetail and errcode. A
            // second tap during a request overwrites uid and pwd before the first response
            // arrives.
            BabyApplication.asyncHttpClient.post(HttpUtils.LOGIN_URL, params,
                    new AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode,
                                              Header[] headers, byte[] responseBody) {
                            // The body is decoded with the platform default charset. A body that
                            // is not a JSON object throws JSONException, which is sent on to
                            // onFailure.
                            String jsonStr = new String(responseBody);
                            try {
                                if (jsonStr != null) {
                                    JSONObject jsonObject = new JSONObject(
                                            jsonStr);
                                    if (jsonObject != null) {
                                        // optString returns "" for a missing key, never null. A
                                        // response without errcode therefore falls through to
                                        // LOGIN_ERROR.
                                        errcode = jsonObject
                                                .optString("errcode");
                                        if (errcode != null) {
                                            // Credentials are saved after the body is mapped to
                                            // PregnantDetail and only for a permitted role, so they
                                            // persist even if toNext stores nothing further.
                                            if (errcode.equals("1000")) {
                                                // 返回用户基本信息
                                                pregnDetail = JSON
                                                        .parseObject(
                                                                jsonStr,
                                                                PregnantDetail.class);
                                                // 保存登录成功的uid和pwd
                                                if (!isRefusedRole())
                                                    BabyApplication.pregnant
                                                            .saveProUserInfo(
                                                                    LoginActivity.this,
                                                                    uid, pwd);
                                                // 获取用户基本信息成功，进入下一步
                                                toNext();
                                            } else if (errcode.equals("1001")) { // 账号已有,返回
                                                // Error codes map to messages as follows: 1001
                                                // UID_EXISTED, 1002 UID_NO_EXIST, 1003
                                                // UID_CLOUD_USER, 1004 UID_PWD_NULL, 2000
                                                // UID_INVALID, 2008 UID_OR_PWD_ERROR, 3000
                                                // MSG_ERRCODE_3000. Any other code gives
                                                // LOGIN_ERROR, whose toast appends the raw errcode.
                                                handler.sendEmptyMessage(UID_EXISTED);
                                            } else if (errcode.equals("1002")) { // 用户不存在
                                                handler.sendEmptyMessage(UID_NO_EXIST);
                                            } else if (errcode.equals("1003")) {
                                                handler.sendEmptyMessage(UID_CLOUD_USER);
                                            } else if (errcode.equals("1004")) {
                                                handler.sendEmptyMessage(UID_PWD_NULL);
                                            } else if (errcode.equals("2000")) {
                                                handler.sendEmptyMessage(UID_INVALID);
                                            } else if (errcode.equals("2008")) {
                                                handler.sendEmptyMessage(UID_OR_PWD_ERROR);
                                            } else if (errcode.equals("3000")) {
                                                handler.sendEmptyMessage(MSG_ERRCODE_3000);
                                            } else {
                                                handler.sendEmptyMessage(LOGIN_ERROR);
                                            }
                                        }
                                    }
                                    // Sent after every branch, including success. A failure
                                    // message's own handler case also queues a dismiss, so the
                                    // dialog can receive two dismiss calls.
                                    handler.sendEmptyMessage(DIALOG_DISMISS);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // Parse errors reuse the network-failure path, so the user sees
                                // the generic login_fail toast and the dialog is hidden.
                                onFailure(statusCode, headers, responseBody, e);
                            }

                        }

                        // Runs for HTTP or transport failures and for JSON errors forwarded from
                        // onSuccess. It always shows login_fail and never shows the server's
                        // errcode.
                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              byte[] responseBody, Throwable error) {
                            ToastCommom.createToastConfig().ToastShow(
                                    LoginActivity.this,
                                    null,
                                    getResources().getString(
                                            R.string.login_fail));
                            handler.sendEmptyMessage(DIALOG_DISMISS);

                        }
                    });
        }
    }

    /**
     * 获取用户基本信息成功，进入下一步
     */
    private void toNext() {
        // Both stay null when the user has no parent entries. They are then written as null under
        // "pid" and "doctorName".
        String parentPid = null;
        String parentTureName = null;
        if (pregnDetail != null) {
            PregnantDetail.UserBean userBean = pregnDetail.getUser();
            // The check runs before anything is written, so a refused role leaves the token and
            // profile keys as they were, and no main screen opens.
            if (isRefusedRole()) {
                ToastCommom.createToastConfig().ToastShow(LoginActivity.this, null,
                        getResources().getString(R.string.power_error));
                return;
            }

            // The token is stored even when the user object is missing. In that case nothing else
            // is saved and no navigation happens.
            Pregnant.putStringValue(LoginActivity.this, "token", pregnDetail.getToken());
            if (userBean != null) {
                if(userBean.getParent()!=null&&userBean.getParent().size()>0){
                    // Each iteration overwrites both values, so only the last parent in the list
                    // is kept. For example, parents [A, B] leave B's pid and trueName.
                    for (Iterator<PregnantDetail.UserBean.ParentBean> iterator = userBean.getParent().iterator(); iterator.hasNext(); ) {
                        PregnantDetail.UserBean.ParentBean next = iterator.next();
                        parentPid = next.getPid();
                        parentTureName = next.getTrueName();
                    }
                }

                // All profile keys below are written only when an expected date exists. Without
                // one, the keys keep whatever an earlier login stored.
                if (userBean.getExpectedDate() != null) {
                    // 预产期转为时间戳
                    String date = BabyApplication.pregnant
                            .dateToStamp(userBean.getExpectedDate());
                    // 创建calendar
                    Calendar calendar = BabyApplication.pregnant
                            .getCalendar();
                    // 设置当前日期为系统日期
                    calendar.setTime(new Date());
                    // 设置日历为为预产期
                    calendar.setTimeInMillis(Long.valueOf(date));
                    // 获取年月日
                    int year = calendar.get(Calendar.YEAR);
                    // Calendar.MONTH is zero-based: a due date in March gives 2, and that value is
                    // passed unchanged to setDate.
                    int month = calendar.get(Calendar.MONTH);
                    int day = calendar.get(Calendar.DATE);
                    // 预产期对应的年月日
                    BabyApplication.pregnant.setDate(year, month, day);
                    // The pregnancy age is computed from the raw expected-date string and stored
                    // as text on the shared Pregnant object before save() persists it.
                    int pregnantAge = BabyApplication.pregnant.getPregnantAge(userBean
                            .getExpectedDate());
                    BabyApplication.pregnant.pregnantAge = String.valueOf(pregnantAge);
                    BabyApplication.pregnant.save();

                    //保存用户信息
                    Pregnant.putStringValue(LoginActivity.this, "uid", userBean.getUid());
                    // The tel value goes through String.valueOf, so a numeric tel is stored as its
                    // decimal text.
                    Pregnant.putStringValue(LoginActivity.this, "trueName", userBean.getTrueName());
                    Pregnant.putStringValue(LoginActivity.this, "tel", String.valueOf(userBean.getTel()));
                    Pregnant.putStringValue(LoginActivity.this, "expectedDate", userBean.getExpectedDate());
                    Pregnant.putStringValue(LoginActivity.this, "userBirthday", userBean.getUserBirthday());
                    Pregnant.putStringValue(LoginActivity.this, "pid", parentPid);
                    Pregnant.putStringValue(LoginActivity.this, "doctorName", parentTureName);
                    Pregnant.putStringValue(LoginActivity.this, "hospitalName", userBean.getHospitalName());
                }

                // The role is read again from the same userBean that isRefusedRole inspected.
                int role = userBean.getRole();
                // Roles 2 and 4 are refused here. They are already refused at the top of this
                // method, before the token, the uid and pwd, or the profile fields are written.
                if (role != 2 && role != 4) {
                    // 首次登陆标识
                    sp = getSharedPreferences("config", MODE_PRIVATE);
                    // Marks that first launch is done and that the session came from a network
                    // login. commit() writes synchronously before the main screen starts.
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putBoolean("First", false);
                    editor.putBoolean("netLogin", true);
                    editor.commit();           //提交修改


                    // 清除三个关键字
                    Pregnant.putStringValue(LoginActivity.this, "finish", "");
                    // The "finish", "forgetpwd" and "forget" keys are reset to empty strings each
                    // time a login completes.
                    Pregnant.putStringValue(LoginActivity.this, "forgetpwd", "");
                    Pregnant.putStringValue(LoginActivity.this, "forget", "");

                    // 进入主页面
                    Intent intent = new Intent(LoginActivity.this,
                            MainActivity.class);
                    // finish() removes the login screen from the back stack, so Back from
                    // MainActivity does not return here.
                    startActivity(intent);
                    finish();
                    ActivityUtils.enterAnim(LoginActivity.this);
                } else {
                    ToastCommom.createToastConfig().ToastShow(LoginActivity.this, null,
                            getResources().getString(R.string.power_error));
                }
            }
        }
    }

    /**
     * Written by the response callback and read by the LOGIN_ERROR handler case. It holds the code
     * of the latest response.
     */
    public String errcode = null;

    /**
     * Returns true only for a parsed user whose role is 2 or 4. A missing detail or user counts as
     * not refused, so the save and toNext paths go on.
     */
    private boolean isRefusedRole() {
        if (pregnDetail == null || pregnDetail.getUser() == null)
            return false;
        int role = pregnDetail.getUser().getRole();
        return role == 2 || role == 4;
    }


    /**
     * 注册提示对话框
     */
    private AlertDialog isRegistDialog;

    /**
     * The AlertDialog is created once and then reused. Each call inflates a fresh layout and
     * attaches new listeners, so the text always matches the argument.
     */
    private void showRegistDialog(String txt) {
        if (isRegistDialog == null)
            isRegistDialog = new AlertDialog.Builder(this).create();

        // The window content is replaced after show(), so the custom layout takes the place of the
        // dialog's default view.
        isRegistDialog.show();
        Window window = isRegistDialog.getWindow();
        View layout = LayoutInflater.from(this).inflate(R.layout.dialog_regist,
                null);

        TextView tv = (TextView) layout.findViewById(R.id.tv);
        Button posi_btn = (Button) layout.findViewById(R.id.choice_dlg_posi_btn);
        Button nega_btn = (Button) layout.findViewById(R.id.choice_dlg_nega_btn);
        tv.setText(txt);
        posi_btn.setText(getResources().getString(R.string.continue_regist));
        nega_btn.setText(getResources().getString(R.string.exit_regist));

        posi_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isRegistDialog.dismiss();
                Intent intent = new Intent(LoginActivity.this,
                        PerfectUserInfoActivity.class);
                startActivity(intent);
                ActivityUtils.enterAnim(LoginActivity.this);
            }
        });
        nega_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isRegistDialog.dismiss();
            }
        });
        // The width is the same for both languages. Chinese uses dialog_height_scene and every
        // other language uses dialog_height_score.
        if (isZh()) {
            int dialog_width = (int) this.getResources().getDimension(R.dimen.dialog_width);
            int dialog_height_scene = (int) this.getResources().getDimension(R.dimen.dialog_height_scene);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dialog_width, dialog_height_scene);
            params.gravity = Gravity.CENTER;
            window.setContentView(layout, params);
        } else {
            int dialog_width = (int) this.getResources().getDimension(R.dimen.dialog_width);
            int dialog_height_score = (int) this.getResources().getDimension(R.dimen.dialog_height_score);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dialog_width, dialog_height_score);
            params.gravity = Gravity.CENTER;
            window.setContentView(layout, params);
        }
        // A tap outside the dialog closes it the same way as the negative button, without starting
        // registration.
        isRegistDialog.setCanceledOnTouchOutside(true);
    }

    /**
     * 判断当前语言
     *
     * @return
     */
    public boolean isZh() {
        Locale locale = getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        // Compares only the language code, so every Chinese region variant returns true.
        if (language.endsWith("zh"))
            return true;
        else
            return false;
    }






    /**
     * Every login outcome is routed through this handler, which runs its cases on the thread that
     * created it.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The dialog is not shown once the activity is finishing, because showing a dialog
                // for a finishing window can fail.
                case DIALOG_SHOW:
                    if (null != LoginActivity.this && null != this
                            && !LoginActivity.this.isFinishing()) {
                        // The progress dialog is built lazily, only once, and kept in mpd for
                        // later shows and dismisses.
                        if (mpd == null)
                            mpd = new MyProgressDialog(LoginActivity.this,
                                    getResources().getString(R.string.logining));
                        mpd.show();
                    }
                    break;
                // There is no isFinishing check here, so a dismiss that arrives after toNext has
                // called finish() still reaches the dialog.
                case DIALOG_DISMISS:
                    if (null != LoginActivity.this && null != this) {
                        if (mpd != null)
                            mpd.dismiss();
                    }
                    break;
                case UID_OR_PWD_ERROR:
                    ToastCommom.createToastConfig().ToastShow(LoginActivity.this, null,
                            getString(R.string.please_number));
                    // Each error case shows its toast and then queues its own dismiss, separate
                    // from the one onSuccess sends.
                    handler.sendEmptyMessage(DIALOG_DISMISS);
                    break;
                // The text is the login_error string joined directly to the stored errcode. For
                // example, code 4005 is shown with "4005" appended.
                case LOGIN_ERROR:
                    ToastCommom.createToastConfig().ToastShow(LoginActivity.this, null,
                            getString(R.string.login_error) + errcode);
                    handler.sendEmptyMessage(DIALOG_DISMISS);
                    break;
                case UID_EXISTED:
                    ToastCommom.createToastConfig().ToastShow(LoginActivity.this, null,
                            getString(R.string.uid_existed));
                    handler.sendEmptyMessage(DIALOG_DISMISS);
                    break;
                case UID_NO_EXIST:
                    ToastCommom.createToastConfig().ToastShow(LoginActivity.this, null,
                            getString(R.string.uid_error));
                    handler.sendEmptyMessage(DIALOG_DISMISS);
                    break;
                case UID_CLOUD_USER:
                    ToastCommom.createToastConfig().ToastShow(LoginActivity.this, null,
                            getString(R.string.uid_cloud_user));
                    handler.sendEmptyMessage(DIALOG_DISMISS);
                    break;
                case UID_PWD_NULL:
                    ToastCommom.createToastConfig().ToastShow(LoginActivity.this, null,
                            getString(R.string.uid_pwd_null));
                    handler.sendEmptyMessage(DIALOG_DISMISS);
                    break;
                case UID_INVALID:
                    ToastCommom.createToastConfig().ToastShow(LoginActivity.this, null,
                            getString(R.string.uid_invalid));
                    handler.sendEmptyMessage(DIALOG_DISMISS);
                    break;
                case MSG_ERRCODE_3000:
                    String info = getResources().getString(R.string.program_exception);
                    ToastCommom.createToastConfig().ToastShow(LoginActivity.this, null,
                            info);
                    handler.sendEmptyMessage(DIALOG_DISMISS);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 点击空白处隐藏键盘
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is examined, so a drag that starts inside the field and ends outside it
        // does not hide the keyboard.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // 获得当前得到焦点的View，一般情况下就是EditText（特殊情况就是轨迹求或者实体案件会移动焦点）
            View v = getCurrentFocus();
            // The check clears focus as a side effect when it returns true. The keyboard is then
            // hidden through the same view's window token.
            if (isShouldHideKeyboard(v, ev)) {
                hideKeyboard(v.getWindowToken());
            }
        }
        // The event is always passed on, so the touched view still gets its click after the
        // keyboard is hidden.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 根据EditText所在坐标和用户点击的坐标相对比，来判断是否隐藏键盘，因为当用户点击EditText时没必要隐藏
     *
     * @param v
     * @param event
     * @return
     */
    private boolean isShouldHideKeyboard(View v, MotionEvent event) {
        // Only an EditText that has focus can lead to hiding. A null or non-text focused view
        // returns false.
        if (v != null && (v instanceof EditText)) {
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            // The bounds are in window coordinates, which is the space the activity-level touch
            // coordinates use. For example, left 40, top 200, width 300 and height 50 give right
            // 340 and bottom 250.
            int left = l[0], top = l[1], bottom = top + v.getHeight(), right = left
                    + v.getWidth();
            // The comparisons are strict, so a touch exactly on an edge counts as outside. With
            // the example bounds, (100,220) is inside and returns false, and (100,300) clears
            // focus and returns true.
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                // 点击EditText的事件，忽略它。
                return false;
            } else {
                // Clearing focus stops the field from reopening the keyboard when the touched view
                // takes input.
                v.clearFocus();
                return true;
            }
        }
        return false;
    }

    /**
     * 多种隐藏软件盘方法的其中一种
     *
     * @param token
     */
    private void hideKeyboard(IBinder token) {
        // A view that is not attached has no window token. In that case nothing is hidden.
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token,
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * No cleanup is done here, so any pending handler messages or open dialogs are not handled at
     * destroy time.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
}
