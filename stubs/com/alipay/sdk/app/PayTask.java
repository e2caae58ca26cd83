/*
 * Stand-in for the Alipay SDK's PayTask (com.alipay.sdk.app). The SDK is served
 * (com.alipay.sdk:alipaysdk-android), but it pays only through the Alipay app or Alipay's own pages
 * and servers, which can't be had here. Billing is not rebuilt: no payment is ever made, every
 * order is answered unpaid. An order that names its out_trade_no comes back cancelled by the user
 * (6001) with that trade number and no Alipay trade_no, so the app can ask its server about the
 * order; an order without one fails (4000).
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PayTask {

    private static final Pattern OUT_TRADE_NO = Pattern.compile("out_trade_no\"?\\s*[:=]\\s*\"?([^\"&,}]+)");

    public PayTask(Activity activity) {
    }

    /** The v2 answer: resultStatus, result (the trade as JSON, or "") and memo. */
    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> answer = new HashMap<String, String>();
        String outTradeNo = outTradeNo(orderInfo);
        if (outTradeNo == null) {
            answer.put("resultStatus", "4000");
            answer.put("memo", "order could not be read");
            answer.put("result", "");
        } else {
            answer.put("resultStatus", "6001");
            answer.put("memo", "cancelled");
            answer.put("result", "{\"alipay_trade_app_pay_response\":{\"code\":\"40004\",\"msg\":\"Business Failed\","
                    + "\"out_trade_no\":\"" + outTradeNo + "\",\"trade_no\":\"\"}}");
        }
        return answer;
    }

    /** The v1 answer, as text: resultStatus={..};memo={..};result={..}. */
    public String pay(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> answer = payV2(orderInfo, isShowPayLoading);
        return "resultStatus={" + answer.get("resultStatus") + "};memo={" + answer.get("memo")
                + "};result={" + answer.get("result") + "}";
    }

    private static String outTradeNo(String orderInfo) {
        if (orderInfo == null) {
            return null;
        }
        String order = orderInfo;
        try {
            order = URLDecoder.decode(orderInfo, "UTF-8");
        } catch (Exception e) {
            // not URL-encoded: read it as it is
        }
        Matcher m = OUT_TRADE_NO.matcher(order);
        return m.find() ? m.group(1) : null;
    }
}
