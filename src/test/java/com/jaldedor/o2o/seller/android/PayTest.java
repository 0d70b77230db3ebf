/*
 * Calls the ouAliPay bridge's toPay as the page would, then follows the returned object until it
 * reports finished and checks its pay flag. PayServer on port 8089 supplies the pay string.
 * PayTask.answerPaid chooses between 4000 and 9000, and because that flag is static, tearDown
 * resets it along with the server.
 */
package com.jaldedor.o2o.seller.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;

import com.alipay.sdk.app.PayTask;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import payserver.PayServer;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    /**
     * Alipay resultStatus values as they reach the page: 4000 not paid, 9000 paid, and 6002 when
     * the pay string can't be fetched.
     */
    private static final int NOT_PAID = 4000, PAID = 9000, NETWORK_ERROR = 6002;
    private MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    private Object pay = shadowOf((WebView) main.findViewById(R.id.webview)).getJavascriptInterface("ouAliPay");
    private HttpServer server;

    @After public void tearDown() {
        PayTask.answerPaid(false);
        if (server != null) {
            server.stop(0);
        }
    }

    @Test public void payFlagReachesThePage() throws Throwable {
        server = PayServer.start(8089);
        Object page = Js.call(pay, "toPay", "12", "34");
        // The progress dialog appears at once and is closed when the flag is handed to the page.
        Dialog processView = ShadowDialog.getLatestDialog();
        assertTrue(processView.isShowing());
        assertEquals(NOT_PAID, awaitPayFlag(page));
        assertFalse(processView.isShowing());

        PayTask.answerPaid(true);
        assertEquals(PAID, awaitPayFlag(Js.call(pay, "toPay", "12", "34")));
    }

    @Test public void payServerDownStillEndsTheWait() throws Throwable {
        // No server is started here, so fetching the pay string throws IOException and AliPayUtils
        // reports NETWORK_ERROR.
        assertEquals(NETWORK_ERROR, awaitPayFlag(Js.call(pay, "toPay", "12", "34")));
    }

    @Test public void nonNumericIdFailsBeforeAnyDialog() throws Throwable {
        int shown = ShadowDialog.getShownDialogs().size();
        // The ids are parsed before any dialog is shown, so a bad id throws at the call and leaves
        // the dialog count unchanged.
        assertThrows(NumberFormatException.class, () -> Js.call(pay, "toPay", "x", "34"));
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    /** Runs the main looper until the page's object is finished, then reads its pay flag. */
    private static int awaitPayFlag(Object page) throws Throwable {
        // At most 500 rounds of 10 ms, about 5 s. The pay thread posts to a main-thread handler,
        // and that message runs only when the looper is idled here.
        for (int i = 0; i < 500 && (int) Js.call(page, "isFinished") == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, Js.call(page, "isFinished"));
        return (int) Js.call(page, "getPayFlag");
    }
}
