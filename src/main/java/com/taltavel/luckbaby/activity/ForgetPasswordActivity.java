/*
 * Runs a password reset by verification code: the user enters a phone number or email, asks for a
 * code, then submits the code with a new password typed twice. The code request is a GET and the
 * reset is a POST through the shared asyncHttpClient, and each reply's errcode string is turned
 * into one of the int message codes below. The handler does every screen update for those codes:
 * it shows toasts, shows or closes the progress dialog, stops the countdown and closes the screen.
 * The 60-second countdown is started by the get-code tap, cancelled by failure cases and in
 * onDestroy, and while it runs it keeps the get-code button disabled.
 */
package com.taltavel.luckbaby.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.taltavel.luckbaby.BabyApplication;
import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.bean.Pregnant;
import com.taltavel.luckbaby.dialog.MyProgressDialog;
import com.taltavel.luckbaby.https.HttpUtils;
import com.taltavel.luckbaby.utils.ActivityUtils;
import com.taltavel.luckbaby.utils.NetworkAvailableUtil;
import com.taltavel.luckbaby.utils.PhoneNumberUtils;
import com.taltavel.luckbaby.utils.SetTranslucentStatus;
import com.taltavel.luckbaby.utils.ToastCommom;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPasswordActivity extends Activity implements View.OnClickListener {
    private ImageButton back;
    private EditText etPhone;
    private EditText inputCode;
    private TextView getCode;
    private EditText newPassword;
    private EditText newPasswordOk;
    private Button submit;
    /**
     * Created on the first DIALOG_SHOW and reused after that, so later dismiss calls and the
     * reset-success case must check it for null.
     */
    private MyProgressDialog mpd = null;
    /**
     * Holds the trimmed account typed when the code was requested; changePassword reads the phone
     * field again and does not use this value.
     */
    private String uid;
    /**
     * Message codes for the handler. Each value from 0 to 16 is used once, so the handler switch
     * can tell them apart. CODE_OR_PWD_ERROR is sent only by the reset request, for errcode 2009.
     */
    private static final int CODE_OR_PWD_ERROR = 12;//密码验证码都是错的

    private static final int CHANGE_SUCCESS = 0;//重置密码成功
    private static final int CHANGE_FAILED = 1;//重置密码失败
    private static final int DIALOG_SHOW = 2;//显示dialog
    private static final int DIALOG_DISMISS = 3;//取消dialog
    private static final int UID_NO_EXIST = 4;//用户不存在
    private static final int UID_EXIST = 5;//用户已注册
    private static final int GET_CODE_FAILED = 6;//获取验证码失败
    private static final int GET_CODE_SUCCESS = 7;//获取验证码成功
    private static final int MSG_ERRCODE_2002 = 8;//验证码错误
    private static final int MSG_ERRCODE_3000 = 9;  //程序异常
    private static final int MSG_ERRCODE_3001 = 10; //发送短信验证码失败
    private static final int UID_OR_PWD_ERROR = 11;//密码输入错误
    private static final int UID_CLOUD_USER = 13;//云端用户
    private static final int UID_PWD_NULL = 14;//用户或者密码为空
    private static final int UID_INVALID = 15;//用户无效
    private static final int DNC_PWD_ERROR = 16;//oldPwd错误

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the status bar colour before the layout is inflated.
        SetTranslucentStatus.setStatusBarColor(this);
        setContentView(R.layout.activity_forget_password);
        initView();
    }

    @Override
    protected void onDestroy() {
        // Stopping the countdown here keeps onTick and onFinish from touching the get-code view
        // after the screen is destroyed.
        countDownTimer.cancel();
        super.onDestroy();
    }

    private void initView() {
        back = (ImageButton) findViewById(R.id.back);
        etPhone = (EditText) findViewById(R.id.et_num);
        getCode = (TextView) findViewById(R.id.get_code);
        newPassword = (EditText) findViewById(R.id.new_password);
        newPasswordOk = (EditText) findViewById(R.id.new_password_ok);
        inputCode = (EditText) findViewById(R.id.input_code);
        submit = (Button) findViewById(R.id.submit);

        back.setOnClickListener(this);
        getCode.setOnClickListener(this);
        submit.setOnClickListener(this);
    }

    /**
     * The handler is created while the activity is being built on the main thread, so it runs on
     * the main looper. The network callbacks only send message codes here, which keeps every view
     * and toast change on the UI thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CHANGE_SUCCESS://重置成功

                    ToastCommom.createToastConfig().ToastShow(ForgetPasswordActivity.this, null, getString(R.string.password_reset_successfully));
                    if (mpd != null) {
                        mpd.dismiss();
                    }
                    // When the stored "forget" value is "yes", the shared pregnant object is
                    // cleared and "forgetpwd" is stored as "yes". The screen then closes without
                    // the exit animation. Any other value, including the "" default, closes it
                    // with the animation.
                    String from = Pregnant.getStringValue(ForgetPasswordActivity.this, "forget", "");
                    if (from != null && from.equals("yes")) {
                        BabyApplication.pregnant.clear();
                        Pregnant.putStringValue(ForgetPasswordActivity.this, "forgetpwd", "yes");
                        finish();
                    } else {
                        finish();
                        ActivityUtils.exitAnim(ForgetPasswordActivity.this);
                    }
                    break;
                case CHANGE_FAILED://重置失败
                    // cancelTimer turns the get-code button back on, so after a failed reset the
                    // user can ask for a new code at once.
                    cancelTimer();
                    ToastCommom.createToastConfig().ToastShow(ForgetPasswordActivity.this, null, getString(R.string.change_failed));
                    // The dialog is closed by posting a new message, so the dismiss runs after
                    // this case is done and goes through the isFinishing check below.
                    handler.sendEmptyMessage(DIALOG_DISMISS);
                    break;
                case DIALOG_SHOW://显示等待框
                    // Builds the dialog only the first time; every later reset attempt shows the
                    // same one again.
                    if (mpd == null) {
                        mpd = new MyProgressDialog(ForgetPasswordActivity.this, getString(R.string.resetting));
                    }
                    mpd.show();
                    break;
                case DIALOG_DISMISS://关闭等待框
                    // The dismiss is skipped once the activity is finishing.
                    if (this != null && !ForgetPasswordActivity.this.isFinishing()) {
                        if (mpd != null) {
                            mpd.dismiss();
                        }
                    }
                    break;
                // This case and UID_EXIST do not post DIALOG_DISMISS themselves. In the reset flow
                // the dialog is still closed by the dismiss that the POST callback sends after any
                // errcode.
                case UID_NO_EXIST:
                    cancelTimer();
                    ToastCommom.createToastConfig().ToastShow(ForgetPasswordActivity.this, null, getString(R.string.uid_error));
                    break;
                case UID_EXIST:
                    cancelTimer();
                    ToastCommom.createToastConfig().ToastShow(ForgetPasswordActivity.this, null, getString(R.string.account_exist));
                    break;
                case UID_CLOUD_USER:
                    cancelTimer();
                    ToastCommom.createToastConfig().ToastShow(ForgetPasswordActivity.this, null, getString(R.string.uid_cloud_user));
                    handler.sendEmptyMessage(DIALOG_DISMISS);
                    break;
                case UID_PWD_NULL:
                    cancelTimer();
                    ToastCommom.createToastConfig().ToastShow(ForgetPasswordActivity.this, null, getString(R.string.uid_pwd_null));
                    handler.sendEmptyMessage(DIALOG_DISMISS);
                    break;
                case UID_INVALID:
                    cancelTimer();
                    ToastCommom.createToastConfig().ToastShow(ForgetPasswordActivity.this, null, getString(R.string.uid_invalid));
                    handler.sendEmptyMessage(DIALOG_DISMISS);
                    break;
                case GET_CODE_FAILED:
                    cancelTimer();
                    ToastCommom.createToastConfig().ToastShow(ForgetPasswordActivity.this, null, getString(R.string.sms_failure));
                    break;
                case GET_CODE_SUCCESS:
                    // Adds the current text of the phone field to the toast. If the user edited
                    // the field after tapping, this can differ from the uid that was sent.
                    ToastCommom.createToastConfig().ToastShow(ForgetPasswordActivity.this, null, getResources().getString(R.string.message_send) + etPhone.getText().toString());
                    break;
                // This case and the ones below it up to CODE_OR_PWD_ERROR do not call cancelTimer,
                // so a running countdown keeps the get-code button disabled.
                case MSG_ERRCODE_2002:
                    ToastCommom.createToastConfig().ToastShow(ForgetPasswordActivity.this, null, getResources().getString(R.string.code_not_correct));
                    handler.sendEmptyMessage(DIALOG_DISMISS);
                    break;
                case MSG_ERRCODE_3000:
                    ToastCommom.createToastConfig().ToastShow(ForgetPasswordActivity.this, null, getResources().getString(R.string.program_exception));
                    handler.sendEmptyMessage(DIALOG_DISMISS);
                    break;
                case MSG_ERRCODE_3001:
                    ToastCommom.createToastConfig().ToastShow(ForgetPasswordActivity.this, null, getResources().getString(R.string.send_email_failure));
                    handler.sendEmptyMessage(DIALOG_DISMISS);
                    break;
                case UID_OR_PWD_ERROR:
                    ToastCommom.createToastConfig().ToastShow(ForgetPasswordActivity.this, null, getString(R.string.please_number));
                    handler.sendEmptyMessage(DIALOG_DISMISS);
                    break;
                case CODE_OR_PWD_ERROR:
                    ToastCommom.createToastConfig().ToastShow(ForgetPasswordActivity.this, null, getString(R.string.password_code_error));
                    handler.sendEmptyMessage(DIALOG_DISMISS);
                    break;
                case DNC_PWD_ERROR:
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                ActivityUtils.exitAnim(ForgetPasswordActivity.this);
                break;
            case R.id.get_code:
                // Empty input only shows a toast. Non-empty input must pass the phone check or the
                // email check of PhoneNumberUtils, or a different toast is shown and nothing is
                // sent.
                uid = etPhone.getText().toString().trim();
                if (TextUtils.isEmpty(uid)) {
                    ToastCommom.createToastConfig().ToastShow(ForgetPasswordActivity.this, null, getString(R.string.please_input_phone_number));
                } else {
                    boolean phone = PhoneNumberUtils.isPhone(uid);
                    boolean email = PhoneNumberUtils.isEmail(uid);
                    if (!phone && !email) {
                        ToastCommom.createToastConfig().ToastShow(ForgetPasswordActivity.this, null, getString(R.string.input_correct_phone));
                    } else {
                        // The countdown starts before the request is sent. If the request fails, a
                        // failure case calls cancelTimer, which turns the button back on early.
                        // For example, a tap with the network up shows 59, 58, … on a disabled
                        // button until the reply arrives or 60 seconds pass.
                        if (NetworkAvailableUtil.isNetworkAvailable(this)) {
                            //1、图形界面状态更新
                            countDownTimer.start();//读秒
                            //2、获取短信验证码验证类型
                            getVerifyCode(uid);
                        } else {
                            ToastCommom.createToastConfig().ToastShow(ForgetPasswordActivity.this, null, getString(R.string.no_network));
                        }
                    }
                }
                break;
            case R.id.submit:
                changePassword();
                break;
        }
    }

    private void getVerifyCode(String uid) {
        RequestParams params = new RequestParams();
        params.put("uid", uid);
        // Sends the account as the uid query parameter. Every outcome reaches the UI only as a
        // message to the handler.
        BabyApplication.asyncHttpClient.get(HttpUtils.GET_CODE_REGIST_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Decodes the reply body with the platform default charset before parsing it as
                // JSON.
                String result = new String(responseBody);
                if (result != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // optString gives "" when the key is missing, so a reply without errcode
                        // falls through to the final else and is reported as GET_CODE_FAILED.
                        String errcode = jsonObject.optString("errcode");
                        if (errcode != null) {
                            // Only "1000" counts as success; every other code is mapped to its own
                            // message. 2009 maps to DNC_PWD_ERROR here, while the reset request
                            // maps it to CODE_OR_PWD_ERROR.
                            if (errcode.equals("1000")) {
                                //获取验证码成功
                                handler.sendEmptyMessage(GET_CODE_SUCCESS);
                            } else if (errcode.equals("1001")) {
                                handler.sendEmptyMessage(UID_EXIST);
                            } else if (errcode.equals("1002")) {
                                handler.sendEmptyMessage(UID_NO_EXIST);
                            } else if (errcode.equals("1003")) {
                                handler.sendEmptyMessage(UID_CLOUD_USER);
                            } else if (errcode.equals("1004")) {
                                handler.sendEmptyMessage(UID_PWD_NULL);
                            } else if (errcode.equals("2000")) {
                                handler.sendEmptyMessage(UID_INVALID);
                            } else if (errcode.equals("2001")) {
                                handler.sendEmptyMessage(GET_CODE_FAILED);
                                //获取验证码失败
                            } else if (errcode.equals("2002")) {
                                handler.sendEmptyMessage(MSG_ERRCODE_2002);
                            } else if (errcode.equals("2008")) {
                                handler.sendEmptyMessage(UID_OR_PWD_ERROR);
                            } else if (errcode.equals("2009")) {
                                handler.sendEmptyMessage(DNC_PWD_ERROR);
                            } else if (errcode.equals("3000")) {
                                handler.sendEmptyMessage(MSG_ERRCODE_3000);
                            } else if (errcode.equals("3001")) {
                                handler.sendEmptyMessage(MSG_ERRCODE_3001);
                            } else {
                                handler.sendEmptyMessage(GET_CODE_FAILED);
                            }
                        }
                    } catch (JSONException e) {
                        // A reply that is not valid JSON is reported as a failed code request.
                        e.printStackTrace();
                        handler.sendEmptyMessage(GET_CODE_FAILED);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A transport error or an HTTP error status is also reported as GET_CODE_FAILED,
                // which stops the countdown and turns the button back on.
                handler.sendEmptyMessage(GET_CODE_FAILED);
            }
        });

    }

    //添加读秒时间
    private CountDownTimer countDownTimer = new CountDownTimer(60 * 1000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            // The division truncates, so 59,980 ms left shows as 59. The ticks come about once per
            // 1000 ms over the 60,000 ms total.
            int millis = (int) (millisUntilFinished / 1000);

            getCode.setText(millis + "");
            // The button is disabled again on every tick, so repeated taps during the countdown
            // cannot send another request or restart the timer.
            getCode.setEnabled(false);
            getCode.setTextColor(getResources().getColor(R.color.white));

        }

        @Override
        public void onFinish() {
            // When the countdown ends, the button shows the get-again text and is enabled again,
            // so the user can request a new code.
            getCode.setText(getResources().getString(R.string.get_code_again));
            getCode.setTextColor(getResources().getColor(R.color.white));
            getCode.setEnabled(true);
        }
    };

    //取消倒计时：
    private void cancelTimer() {
        // Leaves the button in the same state as onFinish, but at once, and also re-enables the
        // code field.
        countDownTimer.cancel();
        getCode.setTextColor(getResources().getColor(R.color.white));
        getCode.setText(getResources().getText(R.string.get_code_again));
        getCode.setEnabled(true);
        inputCode.setEnabled(true);
    }

    /**
     * The fields are checked in order: phone, code, new password, confirmation, then whether the
     * two passwords match. The first check that fails shows its toast and nothing is sent. For
     * example, "abc" and "abd" get past the emptiness checks and stop at the match check.
     */
    private void changePassword() {
        //检测新密码是否一致
        String tel = etPhone.getText().toString().trim();
        // The typed verification code is sent as the oldPwd parameter of the reset request.
        String old = inputCode.getText().toString().trim();
        String newsub = newPassword.getText().toString().trim();
        String newok = newPasswordOk.getText().toString().trim();

        if (TextUtils.isEmpty(tel)) {
            ToastCommom.createToastConfig().ToastShow(ForgetPasswordActivity.this, null, getString(R.string.please_input_phone_number));
        } else if (TextUtils.isEmpty(old)) {
            ToastCommom.createToastConfig().ToastShow(ForgetPasswordActivity.this, null, getString(R.string.please_input_password_code));
        } else if (TextUtils.isEmpty(newsub)) {
            ToastCommom.createToastConfig().ToastShow(ForgetPasswordActivity.this, null, getString(R.string.inpuy_new_password));
        } else if (TextUtils.isEmpty(newok)) {
            ToastCommom.createToastConfig().ToastShow(ForgetPasswordActivity.this, null, getString(R.string.input_confirm_new_password));
        } else if (!newsub.equals(newok)) {
            ToastCommom.createToastConfig().ToastShow(ForgetPasswordActivity.this, null, getString(R.string.new_old_pwd_no));
        } else {
            //调用网络
            handler.sendEmptyMessage(DIALOG_SHOW);
            // DIALOG_SHOW is posted before the request is built, so the dialog is queued to appear
            // before any reply can be handled.
            RequestParams params = new RequestParams();
            params.put("uid", tel);
            params.put("oldPwd", old);
            params.put("newPwd", newsub);
            // POSTs uid, oldPwd and newPwd. Outcomes reach the screen only through handler
            // messages.
            BabyApplication.asyncHttpClient.post(HttpUtils.PASSWORD_URL, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String result = new String(responseBody);
                    try {
                        if (result != null) {
                            JSONObject object = new JSONObject(result);
                            // A missing errcode becomes "" and lands in the final else, which
                            // sends CHANGE_FAILED.
                            String errcode = object.optString("errcode");
                            if (errcode != null) {
                                if (errcode.equals("1000")) {
                                    handler.sendEmptyMessage(CHANGE_SUCCESS);
                                } else if (errcode.equals("1001")) {
                                    handler.sendEmptyMessage(UID_EXIST);
                                } else if (errcode.equals("1002")) {
                                    handler.sendEmptyMessage(UID_NO_EXIST);
                                } else if (errcode.equals("1003")) {
                                    handler.sendEmptyMessage(UID_CLOUD_USER);
                                } else if (errcode.equals("1004")) {
                                    handler.sendEmptyMessage(UID_PWD_NULL);
                                } else if (errcode.equals("2000")) {
                                    handler.sendEmptyMessage(UID_INVALID);
                                } else if (errcode.equals("2002")) {
                                    handler.sendEmptyMessage(MSG_ERRCODE_2002);
                                } else if (errcode.equals("2008")) {
                                    handler.sendEmptyMessage(UID_OR_PWD_ERROR);
                                } else if (errcode.equals("2009")) {
                                    // On this path 2009 means the code or password was rejected,
                                    // and it gets its own toast.
                                    handler.sendEmptyMessage(CODE_OR_PWD_ERROR);
                                } else if (errcode.equals("3000")) {
                                    handler.sendEmptyMessage(MSG_ERRCODE_3000);
                                } else if (errcode.equals("3001")) {
                                    handler.sendEmptyMessage(MSG_ERRCODE_3001);
                                } else {
                                    // Any code not listed is treated as a failed reset, which also
                                    // stops the countdown.
                                    handler.sendEmptyMessage(CHANGE_FAILED);
                                }
                            }
                            // This is sent after any errcode branch, so success and every error
                            // close the progress dialog here, even where their handler case does
                            // not. A body that fails to parse as JSON skips this line and is
                            // reported as CHANGE_FAILED below.
                            handler.sendEmptyMessage(DIALOG_DISMISS);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A body that is not valid JSON is reported as CHANGE_FAILED, whose case
                        // stops the countdown and closes the dialog itself.
                        handler.sendEmptyMessage(CHANGE_FAILED);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Network or HTTP-status failures take the same CHANGE_FAILED path as an
                    // unparseable reply.
                    handler.sendEmptyMessage(CHANGE_FAILED);
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key does the same as the on-screen back button: it finishes with the
        // exit animation and returns true so the default back handling does not run as well.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                finish();
                ActivityUtils.exitAnim(ForgetPasswordActivity.this);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the first touch of a gesture is checked, so moves and lifts never hide the
        // keyboard.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideKeyboard(v, ev)) {
                // v is not null here, because isShouldHideKeyboard returns true only for a
                // non-null EditText.
                hideKeyboard(v.getWindowToken());
            }
        }
        // The event is always passed on, so a tap that hides the keyboard still reaches the view
        // that was tapped.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 根据EditText所在坐标和用户点击的坐标相对比，来判断是否隐藏键盘
     *
     * @param v     EditText
     * @param event eventObj
     * @return true：隐藏，反之false
     */
    private boolean isShouldHideKeyboard(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            // The focused view's window position is filled in here, and the right and bottom edges
            // are worked out from its size and compared with the touch point.
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            int left = l[0],
                    top = l[1],
                    bottom = top + v.getHeight(),
                    right = left + v.getWidth();
            // The bounds are strict, so a touch exactly on an edge counts as outside. For example,
            // a field at left 40 with width 200 has right 240, and a touch at x = 240 hides the
            // keyboard.
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                // 点击EditText的事件，忽略它。
                return false;
            } else {
                // Focus is cleared before returning true, so the field loses its cursor as the
                // keyboard is hidden.
                v.clearFocus();
                return true;
            }
        }
        // When nothing has focus or the focused view is not an EditText, the keyboard is left
        // alone.
        return false;
    }

    /**
     * 获取输入法，点击屏幕其他地方隐藏
     *
     * @param token
     */
    private void hideKeyboard(IBinder token) {
        // A null token skips the call, so a view that is no longer attached to a window is
        // ignored.
        if (token != null) {
            InputMethodManager im = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            // With HIDE_NOT_ALWAYS, a keyboard that was shown with the SHOW_FORCED flag stays
            // visible.
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
