/*
 * Builds an Alipay payment order string, signs it with RSA, hands it to the SDK's PayTask on a
 * worker thread and turns the SDK's reply into a callback. pay is the entry point: it calls
 * getOrderInfo, sign and getSignType to assemble the request, and getResult later parses
 * resultStatus and memo on the UI thread through getContent. A callback must be set with
 * setmOnpayCallBack before the result arrives, because getResult calls it without a null check.
 * getInstance keeps one shared instance in a static field.
 */
package com.taltavel.luckbaby.alipay;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Alipay {
    // 合作身份者id，以2088开头的16位纯数字
    public static final String PARTNER = "";
    // 收款支付宝账号
    public static final String SELLER = "";
    // 商户私钥，自助生成
    public static final String RSA_PRIVATE = "";
    // 支付宝公钥
    public static final String RSA_PUBLIC = "";

    private Activity mActivity;
    /**
     * Created on the first getInstance call; later calls return this same object and ignore their
     * Activity argument.
     */
    private static Alipay aliPay = null;
    private OnPayCallBack mOnpayCallBack;

    public Alipay(Activity mActivity) {
        this.mActivity = mActivity;
    }

    public static Alipay getInstance(Activity mActivity) {
        if (aliPay == null) {
            aliPay = new Alipay(mActivity);
        }
        return aliPay;
    }

    public Alipay setmOnpayCallBack(OnPayCallBack mOnpayCallBack) {
        this.mOnpayCallBack = mOnpayCallBack;
        return aliPay;
    }

    public void pay(String productName, String productDetail, String productPrice, String out_trade_no,
                    String notify_url) {
        String orderInfo;
        try {
            orderInfo = getOrderInfo(productName, productDetail, productPrice, out_trade_no, notify_url);
            // Only the signature is URL-encoded, not the order fields, and it covers the string as
            // it was before sign and sign_type are appended.
            String sign = URLEncoder.encode(sign(orderInfo), "UTF-8");
            orderInfo += "&sign=\"" + sign + "\"&" + getSignType();
        } catch (UnsupportedEncodingException e) {
            // If UTF-8 encoding fails, payInfo is null and is still passed to PayTask.
            orderInfo = null;
        }
        final String payInfo = orderInfo;
        // PayTask.pay blocks until the payment flow ends, so it runs on a new thread, and
        // runOnUiThread posts the result back so the callback runs on the UI thread.
        new Thread() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(mActivity);
                final String result = alipay.pay(payInfo, true);
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getResult(result);
                    }
                });
            }
        }.start();

    }

    /**
     * create the order info. 创建订单信息
     */
    public String getOrderInfo(String subject, String body, String price, String out_trade_no, String notify_url) {
        String orderInfo = "partner=" + "\"" + PARTNER + "\"";
        orderInfo += "&seller_id=" + "\"" + SELLER + "\"";

        orderInfo += "&out_trade_no=" + "\"" + out_trade_no + "\"";
        orderInfo += "&subject=" + "\"" + subject + "\"";
        orderInfo += "&body=" + "\"" + body + "\"";
        orderInfo += "&total_fee=" + "\"" + price + "\"";
        // A null notify_url becomes an empty quoted value, so the notify_url key is always
        // present.
        orderInfo += "&notify_url=" + "\"" + (notify_url == null ? "" : notify_url) + "\"";

        orderInfo += "&service=\"mobile.securitypay.pay\"";
        orderInfo += "&payment_type=\"1\"";
        orderInfo += "&_input_charset=\"utf-8\"";
        orderInfo += "&it_b_pay=\"30m\"";
        orderInfo += "&show_url=\"m.alipay.com\"";
        return orderInfo;
    }

    /**
     * sign the order info. 对订单信息进行签名
     */
    public String sign(String content) {
        return Rsa.sign(content, RSA_PRIVATE);
    }

    /**
     * get the sign type we use. 获取签名方式
     */
    public String getSignType() {
        return "sign_type=\"RSA\"";
    }

    public void getResult(String content) {
        // Example: "{resultStatus={9000};memo={};result={}}" loses its braces and becomes
        // "resultStatus=9000;memo=;result=", which gives status 9000; an empty memo would be
        // reported as "0".
        content = content.replace("{", "");
        content = content.replace("}", "");
        int status = Integer.valueOf(getContent(content, "resultStatus=", ";memo"));

        // Every status other than 9000 is reported as a failure, along with the memo text.
        if (status == 9000) {
            mOnpayCallBack.onPaySuccess();
        } else {
            mOnpayCallBack.onPayFiald(status, getContent(content, "memo=", ";result"));
        }
    }

    /**
     * Returns the text between sMark and the first eMark; if substring throws, the whole content
     * is returned, and an empty result becomes "0".
     */
    private String getContent(String content, String sMark, String eMark) {
        String result = content;
        int sIndex = content.indexOf(sMark);
        sIndex += sMark.length();
        try {
            if (eMark != null) {
                int eIndex = content.indexOf(eMark);
                result = content.substring(sIndex, eIndex);
            } else {
                result = content.substring(sIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (result == null || result.isEmpty()) {
            result = "0";
        }
        return result;
    }
}
