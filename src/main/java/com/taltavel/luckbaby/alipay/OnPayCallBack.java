/*
 * Receives getResult's outcome: success, or the status and memo text.
 */
package com.taltavel.luckbaby.alipay;

public interface OnPayCallBack {
    void onPaySuccess();

    void onPayFiald(int status, String msg);
}
