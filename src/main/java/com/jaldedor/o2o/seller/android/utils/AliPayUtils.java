package com.jaldedor.o2o.seller.android.utils;

import android.app.Activity;
import android.os.Handler;

import com.alipay.sdk.app.PayTask;
import com.jaldedor.o2o.seller.android.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class AliPayUtils {
    /** Alipay's resultStatus for a network error: the flag sent when the pay server can't be reached. */
    public static final int NETWORK_ERROR = 6002;
    private Activity activity;
    private int orderId;
    private int userId;
    private Handler handler;

    public AliPayUtils(Activity activity, int orderId, int userId, Handler handler) {
        this.activity = activity;
        this.orderId = orderId;
        this.userId = userId;
        this.handler = handler;
    }

    /**
     * Off the main thread: fetches the order's pay string from the pay server, pays it through
     * Alipay, and sends the handler one message whose what is Alipay's resultStatus (9000 paid).
     */
    public void pay() {
        new Thread(new Runnable() {
            @Override public void run() {
                int payFlag;
                try {
                    String result = new PayTask(activity).pay(getPayInfo(), true);
                    payFlag = Integer.parseInt(getResultStatus(result));
                } catch (IOException e) {
                    payFlag = NETWORK_ERROR;
                }
                handler.sendEmptyMessage(payFlag);
            }
        }).start();
    }

    private String getPayInfo() throws IOException {
        URL url = new URL(activity.getString(R.string.pay_domain) + "?orderId=" + orderId + "&userId=" + userId);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            return reader.readLine();
        } finally {
            connection.disconnect();
        }
    }

    /** Reads the value of resultStatus={...} from Alipay's result string. */
    private static String getResultStatus(String result) {
        int start = result.indexOf("resultStatus={") + "resultStatus={".length();
        return result.substring(start, result.indexOf('}', start));
    }
}
