/*
 * Registers a new account from a phone number or email, a verification code and a password. A tap
 * on get_code checks the account text, starts a 60-second countdown that locks that button, and
 * requests a code. A tap on next checks the fields and posts a JSON body with the profile values
 * taken from the launching intent, with the code appended to the URL. Both network callbacks turn
 * the server's errcode into a message constant for the handler, which runs on the main thread and
 * shows toasts, resets the countdown, shows or hides the progress dialog, or opens LoginActivity
 * on success. Touches outside the focused EditText hide the soft keyboard.
 */
package com.taltavel.luckbaby.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.taltavel.luckbaby.BabyApplication;
import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.dialog.MyProgressDialog;
import com.taltavel.luckbaby.https.HttpUtils;
import com.taltavel.luckbaby.utils.ActivityUtils;
import com.taltavel.luckbaby.utils.NetworkAvailableUtil;
import com.taltavel.luckbaby.utils.PhoneNumberUtils;
import com.taltavel.luckbaby.utils.SetTranslucentStatus;
import com.taltavel.luckbaby.utils.ToastCommom;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册
 */
public class RegistActivity extends Activity implements View.OnClickListener {
    private ImageButton back; //返回
    private Button next; //下一步
    private EditText etPhone,password,password_ok,inputCode; //输入手机号
    private TextView getCode; //获取验证码
    /**
     * uid, code, pwd and pwdOk are overwritten from the inputs on each click; regist() reads uid,
     * pwd and code from these fields, so next() must fill them before calling it.
     */
    private String uid, code, pwd, pwdOk;
    /**
     * Copied from the intent's userInfo bundle; they stay null when no bundle was passed, and
     * Android's JSONObject.put then leaves those keys out of the registration body.
     */
    private String trueName, expectedDate, userBirthday;
    /**
     * msg.what values for the handler; together with the static ones below they take the sixteen
     * distinct values 0 to 15, so every case label in handleMessage is unique.
     */
    private final int GET_CODE_FAILED = 6;
    private final int GET_CODE_SUCCESS = 7;
    private final int REGIST_SUCCESS = 0;
    private final int REGIST_FAILED = 1;
    private final int UID_EXIST = 5; //账号已经被注册
    private final int UID_NO_EXIST = 4; //该账号不存在
    private final int UID_CLOUD_USER = 11; //该手机号已注册为运营后台用户
    private final int UID_PWD_NULL = 12; //用户名，或密码为空
    private final int UID_INVALID = 13; //账号无效
    private final int UID_OR_PWD_ERROR = 14; //用户名/密码错误
    private final int DNC_PWD_ERROR =15;//验证码不正确

    private static final int MSG_ERRCODE_2002 = 8; //验证码不正确
    private static final int MSG_ERRCODE_3000 = 9; //程序异常
    private static final int MSG_ERRCODE_3001 = 10; //邮件或短信发送失败
    private static final int DIALOG_SHOW = 2;
    private static final int DIALOG_DISMISS = 3;
    /**
     * Created on the first DIALOG_SHOW and reused on later ones.
     */
    private MyProgressDialog mpd = null; //全局加载进度提示

    // 获取验证码后 60 秒倒计时
    private CountDownTimer countDownTimer = new CountDownTimer(60 * 1000, 1000) {
        @Override
        public void onTick(long l) {
            // Integer division truncates, so l = 59,400 shows "59".
            int s = (int) (l / 1000);
            getCode.setText(s + "");
            // Kept disabled on every tick so repeated taps cannot send another code request while
            // counting.
            getCode.setEnabled(false);
            getCode.setTextColor(getResources().getColor(R.color.white));
        }

        @Override
        public void onFinish() {
            // Restores the label and re-enables the button once the full 60 seconds pass without a
            // cancelTimer call.
            getCode.setText(getResources().getString(R.string.get_code_again));
            getCode.setTextColor(getResources().getColor(R.color.white));
            getCode.setEnabled(true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SetTranslucentStatus.setStatusBarColor(this);
        setContentView(R.layout.activity_regist);
        // Neither step depends on the other; initView must still run before any click or tick,
        // since both read the bound views.
        initData();
        initView();
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops pending ticks from writing to getCode after destruction, and dismissing
        // keeps the dialog window from staying attached to a finished activity.
        countDownTimer.cancel();
        if (mpd != null) {
            mpd.dismiss();
        }
        super.onDestroy();
    }

    private void initData() {
        // Without a "userInfo" bundle the three profile fields stay null.
        Bundle bundle = getIntent().getBundleExtra("userInfo");
        if(bundle != null){
            trueName = bundle.getString("trueName");
            expectedDate = bundle.getString("expectedDate");
            userBirthday = bundle.getString("userBirthday");
        }
    }

    private void initView() {
        back = (ImageButton) findViewById(R.id.back);
        etPhone = (EditText) findViewById(R.id.et_num);
        inputCode = (EditText) findViewById(R.id.input_code);
        getCode = (TextView) findViewById(R.id.get_code);
        password = (EditText) findViewById(R.id.password);
        password_ok = (EditText) findViewById(R.id.password_ok);
        next = (Button) findViewById(R.id.next);

        back.setOnClickListener(this);
        getCode.setOnClickListener(this);
        next.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                ActivityUtils.exitAnim(this);
                break;
            case R.id.get_code:
                // The trimmed text is accepted when either isPhone or isEmail holds, so one field
                // serves both account kinds.
                uid = etPhone.getText().toString().trim();
                if(TextUtils.isEmpty(uid)){
                    ToastCommom.createToastConfig().ToastShow(RegistActivity.this, null, getString(R.string.please_input_phone_number));
                }else if(!PhoneNumberUtils.isPhone(uid) && !PhoneNumberUtils.isEmail(uid)){
                    ToastCommom.createToastConfig().ToastShow(RegistActivity.this, null, getString(R.string.input_correct_phone));
                }else{
                    if (NetworkAvailableUtil.isNetworkAvailable(RegistActivity.this)) {
                        // The countdown starts before the request; handler cases that call
                        // cancelTimer restore the button early when the request fails.
                        countDownTimer.start();
                        getVerifyCode(uid);
                    }else{
                        ToastCommom.createToastConfig().ToastShow(this, null, getString(R.string.no_network));
                    }
                }
                break;
            case R.id.next:
                next();
                break;
        }
    }

    /**
     * 验证码接口
     *
     * @param uid 手机号或邮箱
     */
    private void getVerifyCode(String uid) {
        RequestParams params = new RequestParams();
        params.put("uid", uid);
        // GET with uid as a query parameter; the callbacks only send messages, so all view work
        // happens in handleMessage.
        BabyApplication.asyncHttpClient.get(HttpUtils.GET_CODE_REGIST_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Decoded with the platform default charset.
                String jsonStr = new String(responseBody);
                try {
                    if (jsonStr != null) {
                        JSONObject jsonObject = new JSONObject(jsonStr);
                        // optString returns "" for a missing key, so msgCode is never null here
                        // and a response without errcode falls to the final else, giving
                        // GET_CODE_FAILED.
                        String msgCode = jsonObject.optString("errcode");
                        if(msgCode != null){
                            if (msgCode.equals("1000")) {
                                handler.sendEmptyMessage(GET_CODE_SUCCESS);
                            } else if (msgCode.equals("1001")) {
                                handler.sendEmptyMessage(UID_EXIST);
                            } else if (msgCode.equals("1002")) {
                                handler.sendEmptyMessage(UID_NO_EXIST);
                            }else if (msgCode.equals("1003")) {
                                handler.sendEmptyMessage(UID_CLOUD_USER);
                            }else if (msgCode.equals("1004")) {
                                handler.sendEmptyMessage(UID_PWD_NULL);
                            }else if (msgCode.equals("2000")) {
                                handler.sendEmptyMessage(UID_INVALID);
                            } else if (msgCode.equals("2001")) {
                                handler.sendEmptyMessage(GET_CODE_FAILED);
                            }else if (msgCode.equals("2002")) {
                                handler.sendEmptyMessage(MSG_ERRCODE_2002);
                            }else if (msgCode.equals("2008")) {
                                handler.sendEmptyMessage(UID_OR_PWD_ERROR);
                            }else if (msgCode.equals("2009")) {
                                // Here "2009" maps to DNC_PWD_ERROR, whereas regist() maps the
                                // same code to UID_OR_PWD_ERROR.
                                handler.sendEmptyMessage(DNC_PWD_ERROR);
                            }else if (msgCode.equals("3000")) {
                                handler.sendEmptyMessage(MSG_ERRCODE_3000);
                            }else if (msgCode.equals("3001")) {
                                handler.sendEmptyMessage(MSG_ERRCODE_3001);
                            }else{
                                handler.sendEmptyMessage(GET_CODE_FAILED);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that is not JSON is treated as a failed code request, which resets
                    // the countdown.
                    handler.sendEmptyMessage(GET_CODE_FAILED);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Any HTTP or transport failure ends the same way as an unknown errcode.
                handler.sendEmptyMessage(GET_CODE_FAILED);
            }
        });
    }

    /**
     * Stops the countdown and restores the button immediately instead of waiting for onFinish;
     * called from the handler cases that end a request attempt.
     */
    private void cancelTimer(){
        countDownTimer.cancel();
        getCode.setTextColor(getResources().getColor(R.color.white));
        getCode.setText(getResources().getText(R.string.get_code_again));
        getCode.setEnabled(true);
        inputCode.setEnabled(true);
    }

    private void next() {
        // Re-read here so edits made after the code request are the ones registered.
        uid = etPhone.getText().toString().trim();
        code = inputCode.getText().toString().trim();
        pwd = password.getText().toString().trim();
        pwdOk = password_ok.getText().toString().trim();

        // The first failing check shows its toast and stops; for example pwd "abc" with pwdOk
        // "abd" passes the empty checks, hits the mismatch toast, and sends no request.
        if (TextUtils.isEmpty(uid)) {
            ToastCommom.createToastConfig().ToastShow(this, null, getString(R.string.input_phone));
        } else if (TextUtils.isEmpty(code)) {
            ToastCommom.createToastConfig().ToastShow(this, null, getString(R.string.input_codes));
        } else if (TextUtils.isEmpty(pwd)) {
            ToastCommom.createToastConfig().ToastShow(this, null, getString(R.string.please_type_user_password));
        } else if (TextUtils.isEmpty(pwdOk)) {
            ToastCommom.createToastConfig().ToastShow(this, null, getString(R.string.confirmation_password));
        } else if (!pwd.equals(pwdOk)) {
            ToastCommom.createToastConfig().ToastShow(this, null, getString(R.string.new_old_pwd_no));
        } else {
            // The message is queued, so the dialog appears after this click returns, by which time
            // regist() has already dispatched the request.
            handler.sendEmptyMessage(DIALOG_SHOW);
            regist();
        }
    }

    /**
     * 注册
     */
    private void regist() {
        JSONObject jsonObject=new JSONObject();
        try {
            jsonObject.put("uid", uid); //账号，手机号
            jsonObject.put("pwd", pwd); //密码
            // Fixed values sent with every registration, independent of user input.
            jsonObject.put("role", 3); //角色
            jsonObject.put("trueName", trueName); //孕妈妈名字
            jsonObject.put("userBirthday", userBirthday); //孕妈妈生日
            jsonObject.put("sex", 0); //性别
            jsonObject.put("pregnantCount", 1); //怀孕次数
            jsonObject.put("babyNum", 1); //胎儿数
            jsonObject.put("expectedDate", expectedDate); //预产期
            jsonObject.put("source", 2); //用户渠道
            jsonObject.put("addCount", "");
            // An account containing "@" is sent with an empty tel: "name@host" gives tel "", while
            // a phone number is copied into tel as is.
            if(uid.contains("@")){
                jsonObject.put("tel","");
            }else{
                jsonObject.put("tel",uid); //孕妈电话
            }
            jsonObject.put("addr",""); //现住址
            jsonObject.put("remark", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ByteArrayEntity byteArrayEntity=null;
        try {
            //以 UTF-8 编码请求体
            byteArrayEntity=new ByteArrayEntity(jsonObject.toString().getBytes("UTF-8"));
            // The body is built from explicit UTF-8 bytes, so it does not depend on the default
            // charset.
            byteArrayEntity.setContentType(new BasicHeader("Content-Type", "application/json"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The verification code is not in the JSON; it is appended to REGIST_URL, so code "123456"
        // posts to REGIST_URL + "123456".
        BabyApplication.asyncHttpClient.post(this, HttpUtils.REGIST_URL + code, byteArrayEntity, "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // The parsed response is serialised and parsed again; the result is the same
                // object content.
                String jsonStr = new String(response.toString());
                try {
                    if (jsonStr != null) {
                        JSONObject jsonObject = new JSONObject(jsonStr);
                        // As with the code request, a missing errcode becomes "" and ends in
                        // REGIST_FAILED.
                        String msgCode = jsonObject.optString("errcode");
                        if(msgCode != null){
                            if (msgCode.equals("1000")) {
                                handler.sendEmptyMessage(REGIST_SUCCESS);
                            } else if (msgCode.equals("1001")) {
                                handler.sendEmptyMessage(UID_EXIST);
                            } else if (msgCode.equals("1002")) {
                                handler.sendEmptyMessage(UID_NO_EXIST);
                            }else if (msgCode.equals("1003")) {
                                handler.sendEmptyMessage(UID_CLOUD_USER);
                            }else if (msgCode.equals("1004")) {
                                handler.sendEmptyMessage(UID_PWD_NULL);
                            }else if (msgCode.equals("2000")) {
                                handler.sendEmptyMessage(UID_INVALID);
                            }else if (msgCode.equals("2002")) {
                                handler.sendEmptyMessage(MSG_ERRCODE_2002);
                            }else if (msgCode.equals("2008")) {
                                handler.sendEmptyMessage(UID_OR_PWD_ERROR);
                            }else if (msgCode.equals("2009")) {
                                handler.sendEmptyMessage(UID_OR_PWD_ERROR);
                            }else if (msgCode.equals("3000")) {
                                handler.sendEmptyMessage(MSG_ERRCODE_3000);
                            }else if (msgCode.equals("3001")) {
                                handler.sendEmptyMessage(MSG_ERRCODE_3001);
                            }else{
                                handler.sendEmptyMessage(REGIST_FAILED);
                            }
                        }
                        // Sent after whichever result message was chosen, so the handler processes
                        // the result first and then the dismissal.
                        handler.sendEmptyMessage(DIALOG_DISMISS);
                    }
                } catch (JSONException e) {
                    // On a parse error only the stack trace is printed and no message is sent.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // Called when the error body parsed as JSON; the other overload covers non-JSON
                // bodies, and both report REGIST_FAILED, whose case also queues DIALOG_DISMISS.
                handler.sendEmptyMessage(REGIST_FAILED);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                handler.sendEmptyMessage(REGIST_FAILED);
            }
        });
    }

    /**
     * A Handler built with no Looper binds to the thread creating the activity, the main thread,
     * so handleMessage can touch views even though the HTTP callbacks send the messages.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REGIST_FAILED:
                    // Resets the countdown so the user can request a new code, then dismisses the
                    // dialog through a further queued message.
                    cancelTimer();
                    ToastCommom.createToastConfig().ToastShow(RegistActivity.this, null, getString(R.string.regist_failed));
                    handler.sendEmptyMessage(DIALOG_DISMISS);
                    break;
                case REGIST_SUCCESS:
                    ToastCommom.createToastConfig().ToastShow(RegistActivity.this, null, getString(R.string.regist_ok));
                    // This case sends no dismissal itself; the DIALOG_DISMISS sent by onSuccess
                    // arrives after finish(), its isFinishing check skips it, and onDestroy
                    // dismisses the dialog.
                    Intent intent=new Intent(RegistActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                    ActivityUtils.enterAnim(RegistActivity.this);
                    break;
                case GET_CODE_FAILED:
                    cancelTimer();
                    ToastCommom.createToastConfig().ToastShow(RegistActivity.this, null, getString(R.string.sms_failure));
                    break;
                case GET_CODE_SUCCESS:
                    // Appends the field's current text at handling time, not the uid that was
                    // sent.
                    ToastCommom.createToastConfig().ToastShow(RegistActivity.this, null, getResources().getString(R.string.message_send) + etPhone.getText().toString());
                    break;
                // 如果验证码错误
                case MSG_ERRCODE_2002:
                    // This case, and those for 3000, 3001, UID_OR_PWD_ERROR and DNC_PWD_ERROR,
                    // leave the countdown running, so the code already sent can still be entered.
                    ToastCommom.createToastConfig().ToastShow(RegistActivity.this, null, getResources().getString(R.string.code_not_correct));
                    handler.sendEmptyMessage(DIALOG_DISMISS);
                    break;
                // 系统异常
                case MSG_ERRCODE_3000:
                    ToastCommom.createToastConfig().ToastShow(RegistActivity.this, null, getResources().getString(R.string.program_exception));
                    handler.sendEmptyMessage(DIALOG_DISMISS);
                    break;
                // 邮件发送失败
                case MSG_ERRCODE_3001:
                    ToastCommom.createToastConfig().ToastShow(RegistActivity.this, null, getResources().getString(R.string.send_email_failure));
                    handler.sendEmptyMessage(DIALOG_DISMISS);
                    break;

                case UID_CLOUD_USER:
                    // Account-state errors end the attempt, so the countdown is reset before the
                    // toast.
                    cancelTimer();
                    ToastCommom.createToastConfig().ToastShow(RegistActivity.this, null, getString(R.string.uid_cloud_user));
                    handler.sendEmptyMessage(DIALOG_DISMISS);
                    break;
                case UID_EXIST:
                    cancelTimer();
                    ToastCommom.createToastConfig().ToastShow(RegistActivity.this, null, getString(R.string.account_exist));
                    handler.sendEmptyMessage(DIALOG_DISMISS);
                    break;
                case UID_NO_EXIST:
                    cancelTimer();
                    ToastCommom.createToastConfig().ToastShow(RegistActivity.this, null, getString(R.string.uid_error));
                    handler.sendEmptyMessage(DIALOG_DISMISS);
                    break;
                case UID_PWD_NULL:
                    cancelTimer();
                    ToastCommom.createToastConfig().ToastShow(RegistActivity.this, null, getString(R.string.uid_pwd_null));
                    handler.sendEmptyMessage(DIALOG_DISMISS);
                    break;
                case UID_INVALID:
                    cancelTimer();
                    ToastCommom.createToastConfig().ToastShow(RegistActivity.this, null, getString(R.string.uid_invalid));
                    handler.sendEmptyMessage(DIALOG_DISMISS);
                    break;
                case UID_OR_PWD_ERROR:
                    ToastCommom.createToastConfig().ToastShow(RegistActivity.this, null, getString(R.string.please_number));
                    handler.sendEmptyMessage(DIALOG_DISMISS);
                    break;
                case DNC_PWD_ERROR:
                    ToastCommom.createToastConfig().ToastShow(RegistActivity.this, null, getString(R.string.dnc_pwd_error));
                    handler.sendEmptyMessage(DIALOG_DISMISS);
                    break;
                case DIALOG_SHOW: //提示框
                    // Braceless if: only the construction is conditional, show() runs every time.
                    if (mpd == null)
                        mpd = new MyProgressDialog(RegistActivity.this, getString(R.string.registing));
                    mpd.show();
                    break;
                case DIALOG_DISMISS: //取消提示框
                    // Dismisses only while the activity is not finishing; once finish() has run,
                    // onDestroy does the dismissal.
                    if (this != null && RegistActivity.this != null
                            && !RegistActivity.this.isFinishing()) {
                        if (mpd != null) {
                            mpd.dismiss();
                        }
                    }
                    break;
            }
        }
    };

    /**
     * 点击输入框以外区域时隐藏软键盘
     * @param ev 触摸事件
     * @return 事件是否被消费
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is checked, and super is always called, so the touch still reaches the
        // views after the keyboard is hidden.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideKeyboard(v, ev)) {
                hideKeyboard(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * True only when the focused view is an EditText and the touch lies outside its window bounds;
     * it clears that view's focus as a side effect. An EditText at (100, 200) of size 300×80 spans
     * 100–400 by 200–280, so a touch at (50, 250) returns true.
     */
    private boolean isShouldHideKeyboard(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            int left = l[0], top = l[1], bottom = top + v.getHeight(), right = left
                    + v.getWidth();
            // Strict comparisons mean a touch exactly on an edge counts as outside.
            boolean isInEt = event.getX() > left && event.getX()
                    < right && event.getY() > top && event.getY() < bottom;
            if (!isInEt) {
                v.clearFocus();
                return true;
            }
        }
        return false;
    }

    private void hideKeyboard(IBinder token) {
        // A null token, meaning no window, does nothing; HIDE_NOT_ALWAYS lets the system keep a
        // keyboard the user opened explicitly.
        if (token != null) {
            InputMethodManager im = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
