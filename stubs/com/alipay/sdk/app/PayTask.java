/*
 * Stand-in for the Alipay SDK's PayTask (a billing service, not to be had here): only what the app
 * calls. It answers not paid (resultStatus 4000); only a test's own call to answerPaid makes it
 * answer paid (9000). The result has the SDK's form, resultStatus={...};memo={...};result={...}.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    private static volatile boolean paid = false;

    /** For tests only. */
    public static void answerPaid(boolean answerPaid) {
        paid = answerPaid;
    }

    public PayTask(Activity activity) {}

    public String pay(String orderInfo, boolean isShowPayLoading) {
        return "resultStatus={" + (paid ? "9000" : "4000") + "};memo={};result={" + orderInfo + "}";
    }
}
