/*
 * Exercises the password-reset screen against StandIn. fill() types the number, requests a code,
 * reads the issued code back from StandIn, and submits it with the new password entered twice. The
 * tests check three things. A correct code switches which password StandIn accepts. A code with an
 * extra digit is refused and the old password keeps working. With "forget" set to "yes", the
 * stored uid is cleared and "forgetpwd" is set.
 */
package com.taltavel.luckbaby.activity;

import static com.taltavel.luckbaby.activity.Steps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.bean.Pregnant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class ForgetPasswordActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * fill() needs StandIn for both the code request and the reset, so it is started before every
     * test.
     */
    @Before
    public void server() {
        StandIn.ensureRunning();
    }

    /** Asks for a code for uid and fills in the form with code + suffix and the new password. */
    private ForgetPasswordActivity fill(String uid, String codeSuffix, String newPwd) throws Exception {
        ForgetPasswordActivity forget = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
        type(forget, R.id.et_num, uid);
        forget.findViewById(R.id.get_code).performClick();
        // The toast is message_send followed by the number; only after it appears is the code read
        // back, so StandIn has already issued it.
        assertTrue(Steps.toast(forget.getString(R.string.message_send) + uid));
        // An empty suffix submits the issued code; "9" makes it wrong by one extra trailing digit.
        type(forget, R.id.input_code, StandIn.smsCode(uid) + codeSuffix);
        type(forget, R.id.new_password, newPwd);
        type(forget, R.id.new_password_ok, newPwd);
        forget.findViewById(R.id.submit).performClick();
        return forget;
    }

    @Test
    public void theNewPasswordLogsIn() throws Exception {
        String uid = "13800000821";
        StandIn.setUser(uid, "pwd", "111111");
        ForgetPasswordActivity forget = fill(uid, "", "222222");
        // The activity finishes only after the server accepts the reset, so polling isFinishing
        // waits for that answer.
        assertTrue(Steps.until(forget::isFinishing));
        assertNotNull(StandIn.login(uid, "222222"));
        // The old password must stop logging in, not just the new one start.
        assertNull(StandIn.login(uid, "111111"));
    }

    @Test
    public void aWrongCodeIsRefused() throws Exception {
        String uid = "13800000822";
        StandIn.setUser(uid, "pwd", "111111");
        ForgetPasswordActivity forget = fill(uid, "9", "222222");
        assertTrue(Steps.toast(forget.getString(R.string.code_not_correct)));
        // A refused code must leave the account's password unchanged.
        assertNotNull(StandIn.login(uid, "111111"));
    }

    @Test
    public void fromSettingsTheLocalAccountIsForgotten() throws Exception {
        String uid = "13800000823";
        StandIn.setUser(uid, "pwd", "111111");
        Pregnant.putStringValue(app, "uid", uid);
        // With "forget" set to "yes", a successful reset also clears the local account, as the
        // checks below show.
        Pregnant.putStringValue(app, "forget", "yes");
        ForgetPasswordActivity forget = fill(uid, "", "333333");
        assertTrue(Steps.until(forget::isFinishing));
        // The stored uid is emptied and "forgetpwd" is written as "yes".
        assertEquals("", Pregnant.getStringValue(app, "uid", ""));
        assertEquals("yes", Pregnant.getStringValue(app, "forgetpwd", ""));
    }
}
