/*
 * Collects a name, an age and an expected date, checks them, works out a birthday string from the
 * age, and passes all four values in a Bundle to RegistActivity. Text watchers limit the name and
 * age fields while the user types. The date comes from a year-month-day picker and is stored in
 * the date field only after checkDate accepts it. next() checks name, age and date in that order
 * and shows a toast for the first one that is empty. A touch outside the focused EditText clears
 * its focus and hides the soft keyboard.
 */
package com.taltavel.luckbaby.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bigkoo.pickerview.TimePickerView;
import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.utils.ActivityUtils;
import com.taltavel.luckbaby.utils.SetTranslucentStatus;
import com.taltavel.luckbaby.utils.ToastCommom;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PerfectUserInfoActivity extends Activity implements View.OnClickListener {
    /**
     * Upper bound for the age field. The age watcher reverts any number above it as it is typed.
     */
    public static final int MAX_PAGE = 100;
    public static final int MIN_PAGE = 0;
    private ImageButton back;
    private EditText etName, etAge;
    private TextView mTvPregnant;
    private Button next;
    /**
     * Last accepted expected date as yyyy-MM-dd. It stays null until a pick passes checkDate, and
     * next() will not continue while it is empty.
     */
    private String date = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SetTranslucentStatus.setStatusBarColor(this);
        setContentView(R.layout.activity_update_personal_info);
        initView();
    }

    private void initView() {
        back = (ImageButton) findViewById(R.id.back);
        etName = (EditText) findViewById(R.id.et_name);
        etName.addTextChangedListener(mTextWatcher);
        etAge = (EditText) findViewById(R.id.et_age);
        // The age field gets its own range watcher here instead of sharing mTextWatcher, which
        // only limits length.
        setRegionPage(etAge);
        next = (Button) findViewById(R.id.next);
        back.setOnClickListener(this);
        next.setOnClickListener(this);
        mTvPregnant = (TextView)findViewById(R.id.tv_pregnant);
        mTvPregnant.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                ActivityUtils.exitAnim(this);
                break;
            case R.id.next:
                next();
                break;
            case R.id.tv_pregnant:
                // A new picker is built on each tap. It starts at today, and every pick goes
                // through checkDate before anything is stored.
                TimePickerView pvTime = new TimePickerView.Builder(this, new TimePickerView.OnTimeSelectListener() {
                    @Override
                    public void onTimeSelect(Date date, View v) {
                        // The field is assigned only after the check passes, so a rejected pick
                        // keeps any earlier valid choice along with its label.
                        String picked = getTime(date);
                        if (checkDate(picked)) {
                            PerfectUserInfoActivity.this.date = picked;
                            mTvPregnant.setText(picked);
                        }
                    }
                }).setLineSpacingMultiplier(2.0f).setType(TimePickerView.Type.YEAR_MONTH_DAY)
                        .setTitleText(getResources().getString(R.string.choose_date))
                        .setCancelText(getResources().getString(R.string.No))
                        .setSubmitText(getResources().getString(R.string.Yes))
                        .setTitleSize(13).setSubCalSize(13).setContentSize(14)
                        .setOutSideCancelable(true).isCyclic(true)
                        .setTextColorCenter(Color.BLACK).setTitleColor(Color.BLACK)
                        .setSubmitColor(getResources().getColor(R.color.pink)).setCancelColor(getResources().getColor(R.color.pink))
                        .setLabel(getResources().getString(R.string.choose_year), getResources().getString(R.string.choose_month), getResources().getString(R.string.choose_day),"", "", "")
                        .isCenterLabel(false).build();
                pvTime.setDate(Calendar.getInstance());
                pvTime.show();
                break;
        }

    }
    /**
     * Uses the same yyyy-MM-dd pattern that checkDate parses, so a picked date passes through the
     * check and back without loss.
     */
    public String getTime(Date date) {//可根据需要自行截取数据显示
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return format.format(date);
    }

    /**
     * Runs only from the next button. Each empty field gets its own toast, and only the first
     * empty one is reported.
     */
    private void next() {
        String trueName = etName.getText().toString().trim();
        String age = etAge.getText().toString().trim();
        if (TextUtils.isEmpty(trueName)) {
            ToastCommom.createToastConfig().ToastShow(this, null, getString(R.string.no_name));//姓名为空
        } else {
            if (TextUtils.isEmpty(age)) {
                ToastCommom.createToastConfig().ToastShow(this, null, getString(R.string.no_age));//年龄为空
            } else {
                if (TextUtils.isEmpty(date)) {
                    ToastCommom.createToastConfig().ToastShow(this, null, getString(R.string.no_birth));//预产期为空
                } else {
                    // The birthday keeps today's month and day and lowers the year by the age.
                    // substring(0, 4) is the year and substring(4, 10) is "-MM-dd" including its
                    // dash. For age 30, the year 2030 becomes 1970 and the -MM-dd part is appended
                    // unchanged.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    Calendar calendar = Calendar.getInstance();
                    String dateNow = sdf.format(calendar.getTime());
                    String year = dateNow.substring(0, 4);
                    String month_day = dateNow.substring(4, 10);
                    int dateStr = Integer.valueOf(year) - Integer.valueOf(age);
                    String userBirthday = dateStr + month_day;
                    // All values travel in one Bundle under the extra key "userInfo". finish()
                    // removes this screen, so going back from the next screen does not return
                    // here.
                    Intent intent = new Intent(this, RegistActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("trueName", trueName);
                    bundle.putString("age", age);
                    bundle.putString("expectedDate", date);
                    bundle.putString("userBirthday", userBirthday);
                    intent.putExtra("userInfo", bundle);
                    startActivity(intent);
                    finish();
                    ActivityUtils.enterAnim(this);
                }
            }
        }
    }

    /**
     * Caps the name at 12 characters. When the text grows past 12, it toasts and deletes from one
     * character before the selection start to the selection end, then restores the cursor. For
     * example, typing a 13th character at the end gives start = end = 13, which deletes range
     * 12..13 and leaves 12 characters.
     */
    TextWatcher mTextWatcher = new TextWatcher() {

        private CharSequence temp;//监听前的文本  
        private int editStart;//光标开始位置  
        private int editEnd;//光标结束位置  

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            temp = s;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The cursor position is read before the edit, because setText below would otherwise
            // move it.
            editStart = etName.getSelectionStart();
            editEnd = etName.getSelectionEnd();
            if (temp.length() > 12) {//这里自己规定可以输入的字数  
                ToastCommom.createToastConfig().ToastShow(PerfectUserInfoActivity.this, null, getString(R.string.name_limit));
                s.delete(editStart - 1, editEnd);
                int tempSelection = editEnd;
                etName.setText(s);
                etName.setSelection(tempSelection);
            }
        }
    };

    /**
     * 设置年龄
     * @param et
     */
    private void setRegionPage(final EditText et) {
        // Reverts any entry above MAX_PAGE. onTextChanged saves the last legal text and raises
        // flag, and afterTextChanged puts that text back with the cursor at the end.
        et.addTextChangedListener(new TextWatcher() {
            String befor = null;
            String text = null;
            boolean flag = false;

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (adjustmentIllegal(s.toString())) {
                    text = s.toString();
                } else {
                    text = befor;
                    flag = true;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
                // Snapshot of the text before each change. It is the value restored when the new
                // text is rejected.
                befor = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (flag) {
                    // flag is cleared before setText because setText runs this watcher again. The
                    // nested pass then sees a legal value and does not revert a second time.
                    flag = false;
                    et.setText(text);
                    et.setSelection(text.length());
                }
            }

            // Returns true when the text is legal, not when it is illegal. Empty text is legal so
            // the field can be cleared. For example, "100" is accepted and "101" is rejected with
            // a toast.
            boolean adjustmentIllegal(String s) {
                boolean result = true;// 是否合法
                if (s.length() == 0) {
                    return result;
                } else {
                    if (Integer.valueOf(s.toString()) > MAX_PAGE) {
                        result = false;
                        ToastCommom.createToastConfig().ToastShow(PerfectUserInfoActivity.this, null, getString(R.string.age_range));
                        return result;
                    }
                    return result;
                }
            }
        });
    }

    /**
     * Returns true only for a date from today up to 278 days ahead; otherwise it shows a toast and
     * returns false. Today gives a difference of 0, and 0 + 1 = 1 passes. Tomorrow gives 2. A date
     * 279 days ahead gives 280, which hits the upper limit. Text that fails to parse lands in the
     * catch and returns false.
     */
    public boolean checkDate(String birthDay) {
        boolean choose = false;
        try {
            Calendar cal = Calendar.getInstance();
            // The current time is saved before cal is reused for the chosen date.
            long now = cal.getTimeInMillis();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date date = sdf.parse(birthDay);
            cal.setTime(date);
            long choosetDay = cal.getTimeInMillis();
            // 86400000 ms is one day. Adding the zone offset first makes integer division count
            // whole local days since the epoch, so days change at local midnight.
            long dayTime1 = (choosetDay + cal.getTimeZone().getOffset(choosetDay)) / 86400000;
            long dayTime2 = (now + cal.getTimeZone().getOffset(now)) / 86400000;
            if (dayTime1 - dayTime2 +1 < 1) {
                ToastCommom.createToastConfig().ToastShow(PerfectUserInfoActivity.this, null, getString(R.string.must_be_after_today));
            } else if (dayTime1 - dayTime2 +1 >= 280) {
                ToastCommom.createToastConfig().ToastShow(PerfectUserInfoActivity.this, null, getString(R.string.within_days));
            } else {
                choose = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return choose;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                ActivityUtils.exitAnim(this);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the press of a touch is checked. super is still called, so the touch also reaches
        // its target view.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideKeyboard(v, ev)) {

                hideKeyboard(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 根据EditText所在坐标和用户点击的坐标相对比，来判断是否隐藏键盘，因为当用户点击EditText时则不能隐藏
     *
     * @param v
     * @param event
     * @return
     */
    private boolean isShouldHideKeyboard(View v, MotionEvent event) {
        // Only an EditText with focus counts. The comparisons are strict, so a touch exactly on an
        // edge is treated as outside. A touch outside also clears focus, so the field stops taking
        // key input once the keyboard hides.
        if (v != null && (v instanceof EditText)) {
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            int left = l[0],
                    top = l[1],
                    bottom = top + v.getHeight(),
                    right = left + v.getWidth();
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                // 点击EditText的事件，忽略它。
                return false;
            } else {
                v.clearFocus();
                return true;
            }
        }
        return false;
    }

    /**
     * 获取InputMethodManager，隐藏软键盘
     *
     * @param token
     */
    private void hideKeyboard(IBinder token) {
        // The token is null when the view is not attached to a window. In that case there is
        // nothing to hide.
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
