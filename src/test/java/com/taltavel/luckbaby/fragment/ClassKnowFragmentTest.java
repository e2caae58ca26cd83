/*
 * Runs both pay buttons of ClassKnowFragment against StandIn, which keeps the orders it receives.
 * pay sets the static BabyApplication.uid and clicks a button. The payment work finishes off the
 * main thread, so waitFor idles the main looper until a test-specific condition holds. orderOf
 * then reads StandIn's order list to find the order filed for that uid. Each test uses its own uid
 * so that orderOf matches only its own order.
 */
package com.taltavel.luckbaby.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.taltavel.luckbaby.BabyApplication;
import com.taltavel.luckbaby.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class ClassKnowFragmentTest {

    /** ClassKnowFragment as MainActivity hosts it, with a logged-in uid; clicks one pay button. */
    private static FragmentActivity pay(String uid, int button) {
        StandIn.ensureRunning();
        BabyApplication.uid = uid;
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new ClassKnowFragment()).commitNow();
        host.findViewById(button).performClick();
        return host;
    }

    /** Idles the main looper while the pay threads talk to the stand-in, for at most 10 s. */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Gives up silently after 10000 ms instead of failing, so each test checks its condition
        // again afterwards; idling on each pass runs the toasts and callbacks that the background
        // threads post.
        for (long end = System.currentTimeMillis() + 10000; !done.call() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static JSONObject orderOf(String uid) throws Exception {
        // Parses the UTF-8 order list; optString yields an empty string for an entry without a
        // uid, so such entries never match, and null is returned when nothing matches.
        JSONArray orders = new JSONArray(new String(StandIn.fetch("/standin/orders"), "UTF-8"));
        for (int i = 0; i < orders.length(); i++) {
            if (uid.equals(orders.getJSONObject(i).optString("uid"))) {
                return orders.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void alipayOrderIsQueriedAndShownUnpaid() throws Exception {
        final FragmentActivity host = pay("13800000901", R.id.ali_pay);
        final String unpaid = host.getString(R.string.pay_fail);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return unpaid.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // Repeats the wait condition because waitFor also returns on timeout.
        assertEquals(unpaid, ShadowToast.getTextOfLatestToast());
        JSONObject order = orderOf("13800000901");
        assertEquals("uniorderali", order.getString("channel"));
        assertEquals("0.01", order.getString("totalfee"));
        assertFalse(order.getBoolean("paid"));
    }

    @Test
    public void wechatOrderIsSentToWeChatWhichThisHostLacks() throws Exception {
        final FragmentActivity host = pay("13800000902", R.id.weixin_pay);
        // The tag and message the WeChat SDK logs when sendReq is refused; seeing them shows the
        // order was created and the request reached the SDK.
        final String refused = "sendReq failed for wechat app signature check failed";
        Callable<Boolean> sent = new Callable<Boolean>() {
            public Boolean call() {
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10")) {
                    if (refused.equals(item.msg)) {
                        return true;
                    }
                }
                return false;
            }
        };
        waitFor(sent);
        assertEquals(true, sent.call());
        assertEquals("uniorderwe", orderOf("13800000902").getString("channel"));
        // The refused request must not lead the fragment to start any activity.
        assertNull(shadowOf(host).getNextStartedActivity());
    }
}
