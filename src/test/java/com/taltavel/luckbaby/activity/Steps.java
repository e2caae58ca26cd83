package com.taltavel.luckbaby.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.taltavel.luckbaby.bean.Pregnant;

import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import standin.StandIn;

/** What a user does on the account screens, and waiting for the app's answer to the server. */
public final class Steps {

    private Steps() {
    }

    public static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** A stand-in user with password 123456, logged in as Login leaves it (uid and token stored). */
    public static void signIn(Context context, String uid) {
        StandIn.ensureRunning();
        StandIn.setUser(uid, "pwd", "123456");
        Pregnant.putStringValue(context, "uid", uid);
        Pregnant.putStringValue(context, "token", StandIn.login(uid, "123456"));
    }

    /**
     * The HTTP client answers on its own threads: idles the main looper until done holds, for at
     * most 10 s; true when it held.
     */
    public static boolean until(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return true;
            }
            Thread.sleep(5);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** Waits for the toast with this text, the app's answer to a server reply. */
    public static boolean toast(final String text) throws Exception {
        return until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }
}
