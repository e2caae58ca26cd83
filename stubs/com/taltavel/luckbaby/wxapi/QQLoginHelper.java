/*
 * Stand-in for the QQ sign-in helper (a wrapper around Tencent's QQ SDK), which is not served.
 * LoginActivity only hands its activity results on to it; the QQ and WeChat buttons start no
 * sign-in, so there is never a QQ result to take.
 */
package com.taltavel.luckbaby.wxapi;

import android.content.Intent;

public class QQLoginHelper {

    private static final QQLoginHelper INSTANCE = new QQLoginHelper();

    public static QQLoginHelper getInstance() {
        return INSTANCE;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
