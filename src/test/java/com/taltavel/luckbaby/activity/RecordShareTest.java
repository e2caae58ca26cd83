/*
 * Drives the replay screen's share menu and checks what sharing a record to WeChat does in two
 * cases. With no WeChat package installed, it expects a toast and nothing more. Once a package is
 * installed, it expects three things: the record is uploaded, the returned mid plus a "share"
 * suffix is written into the record's .fhr header, and an activity is started in the WeChat
 * package whose webpage URL ends in that mid. installWeChat registers the package, and tapShare
 * opens the popup menu and clicks one of its items.
 */
package com.taltavel.luckbaby.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.widget.PopupWindow;

import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.TestRecords;
import com.taltavel.luckbaby.bean.FhrHeader;
import com.taltavel.luckbaby.https.HttpUtils;
import com.taltavel.luckbaby.utils.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandIn;

/** Sharing a replayed record to WeChat (the replay screen's more button). */
@RunWith(RobolectricTestRunner.class)
public class RecordShareTest {

    /** Puts WeChat on this host, signed as the opensdk expects WeChat to be. */
    private static void installWeChat() throws Exception {
        // Copies the opensdk class file from the test classpath in 8 KB chunks; the loop ends as
        // soon as read returns 0 or -1.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = RecordShareTest.class.getClassLoader()
                .getResourceAsStream("com/tencent/mm/opensdk/openapi/WXApiImplComm.class")) {
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) {
                bytes.write(b, 0, n);
            }
        }
        // ISO-8859-1 turns each byte into exactly one char, so the regex can scan the raw class
        // bytes; it takes the first run of lowercase hex that starts with this prefix and is at
        // least 606 chars long, and that text becomes the package signature.
        Matcher cert = Pattern.compile("308202[0-9a-f]{600,}").matcher(new String(bytes.toByteArray(), "ISO-8859-1"));
        // Fails here, before anything is installed, if the class file holds no such run.
        assertTrue(cert.find());
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[]{new Signature(cert.group())};
        // Registers the package with Robolectric's package manager, so later lookups of this
        // package name by the app find it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
    }

    private static void tapShare(RecordTocoActivityLocal activity, int item) {
        activity.findViewById(R.id.record_toco_more_ib).performClick();
        // The more button shows a PopupWindow; Robolectric keeps the latest one, so its content
        // view can be searched for the menu item.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(item).performClick();
    }

    @Test
    public void aRecordWithoutMidIsUploadedAsShareThenSentToWeChat() throws Exception {
        String uid = TestRecords.login(0, "null");
        String name = TestRecords.name(uid);
        // make's arguments read as length in seconds, heart rate and toco, as the replay test's
        // 120, 140 and 20 showing 02:00, 140 and 20 bears out.
        TestRecords.make(name, 130, 138, 15);
        // Opened with a null mid, so the record has no server id yet and sharing has to upload it
        // first.
        final RecordTocoActivityLocal activity = RecordTocoActivityLocalTest.open(name, null).get();
        // without WeChat on the phone nothing is uploaded
        tapShare(activity, R.id.ll_wechat);
        // The toast text is compared exactly, so changing that string resource changes what this
        // check expects.
        assertEquals(activity.getString(R.string.share_no_weChat_client_installed), ShadowToast.getTextOfLatestToast());
        installWeChat();

        tapShare(activity, R.id.ll_wechat);
        final File fhr = new File(Utils.RecordFile, name + ".fhr");
        final FhrHeader header = new FhrHeader();
        // The upload finishes off the test thread, so the header is re-read from disk until a mid
        // has been written.
        TestRecords.waitFor(() -> {
            header.readFromFile(fhr);
            return header.midLength > 0;
        });
        String stored = String.valueOf(header.mid, 0, header.midLength);
        // The shared upload stores the mid with "share" appended; replace strips every occurrence
        // to get the server mid back.
        assertTrue(stored.endsWith("share"));
        String mid = stored.replace("share", "");
        JSONObject record = new JSONObject(StandIn.record(mid));
        // A shared upload is saved with "1" and no question, unlike the consultation in the upload
        // test, which stores "0" and the typed question.
        assertEquals("1", record.getString("save"));
        assertEquals("", record.optString("enquire"));

        Application app = RuntimeEnvironment.getApplication();
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertNotNull(sent);
        assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
        // The started intent's extra carries the link, so the WeChat page points at SHARE_URL
        // followed by the uploaded record's mid.
        assertEquals(HttpUtils.SHARE_URL + mid, sent.getStringExtra("_wxwebpageobject_webpageUrl"));
    }
}
