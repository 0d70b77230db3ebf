/*
 * Drives MainActivity under Robolectric and checks what the user and the page see. This covers the
 * WebView with its ouScan and ouAliPay bridges, which links stay in the WebView, the back button
 * and exit, the file chooser, and the prompt to remove an old package. Each test gets a fresh
 * activity from the field initialisers.
 */
package com.jaldedor.o2o.seller.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * setup() runs create, start and resume, so the WebView is configured and the home URL is
     * loaded before any test body.
     */
    private MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private WebView webView = activity.findViewById(R.id.webview);
    private ShadowWebView web = shadowOf(webView);

    @Test public void launchShowsTheSiteWithBothBridges() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof SellerApp);
        assertSame(RuntimeEnvironment.getApplication(), SellerApp.getInstance());
        assertSame(webView, shadowOf(activity).getContentView());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(web.getJavascriptInterface("ouScan"));
        assertNotNull(web.getJavascriptInterface("ouAliPay"));
        assertEquals(activity.getString(R.string.site_home_url), web.getLastLoadedUrl());
    }

    @Test public void siteLinksStayAndOtherLinksGoOut() {
        WebViewClient client = web.getWebViewClient();
        // Uppercase scheme and host still count as the site, and the URL is loaded in the WebView
        // exactly as given.
        assertTrue(client.shouldOverrideUrlLoading(webView, "HTTP://LocalHost:8080/orders"));
        assertEquals("HTTP://LocalHost:8080/orders", web.getLastLoadedUrl());

        // A foreign host goes to the system as ACTION_VIEW, and the WebView's last URL stays the
        // site page.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://example.org/help"));
        Intent out = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals(Uri.parse("http://example.org/help"), out.getData());
        assertEquals("HTTP://LocalHost:8080/orders", web.getLastLoadedUrl());

        // With checkActivities(true), starting an intent that nothing resolves throws. The client
        // still returns true and nothing is recorded, so the failure never reaches the WebView.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "nothing-opens:this"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void backWalksHistoryOnlyOffTheHomePage() {
        WebViewClient client = web.getWebViewClient();
        // canGoBack is forced true so that only the last finished page URL decides what back does.
        web.setCanGoBack(true);
        client.onPageFinished(webView, "http://localhost:8080/orders/1");
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());

        client.onPageFinished(webView, "http://example.org/");
        activity.onBackPressed();
        assertEquals(2, web.getGoBackInvocations());

        // The home URL with a query still counts as home: back goes no further in the history and
        // shows the exit toast instead.
        client.onPageFinished(webView, activity.getString(R.string.site_home_url) + "?tab=shop");
        activity.onBackPressed();
        assertEquals(2, web.getGoBackInvocations());
        assertEquals("再按一次，退出程序", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The first press shows the toast. After 2000 ms its window has closed, so the second press
     * only shows the toast again. The third press comes with no time passing and kills the
     * process.
     */
    @Test public void secondBackWithinTwoSecondsExits() {
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        activity.onBackPressed();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals("再按一次，退出程序", ShadowToast.getTextOfLatestToast());

        activity.onBackPressed();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test public void fileChooserDeliversThePickOrNull() {
        WebChromeClient chrome = web.getWebChromeClient();
        List<Uri> first = new ArrayList<>();
        List<Uri> second = new ArrayList<>();
        List<Uri> third = new ArrayList<>();
        Uri picked = Uri.parse("content://media/external/images/1");

        // openFileChooser starts a chooser that wraps GET_CONTENT, under request code FILECHOOSER.
        // The picked Uri from the result goes to this callback.
        chrome.openFileChooser(first::add, "image/*", "");
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.FILECHOOSER, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent get = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(List.of(picked), first);

        chrome.openFileChooser(second::add, "", "");
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        // While a chooser is pending, a further openFileChooser starts nothing and its callback
        // never fires.
        chrome.openFileChooser(third::add, "", "");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Cancelling hands null to the pending callback, exactly once.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, second.size());
        assertNull(second.get(0));
        assertTrue(third.isEmpty());
    }

    /**
     * A normal launch starts nothing. Once the package named by uninstall_packageName is
     * installed, the next launch starts ACTION_DELETE for it.
     */
    @Test public void launchAsksToRemoveTheOldPackageOnlyWhenInstalled() {
        assertNull(shadowOf(activity).getNextStartedActivity());

        PackageInfo old = new PackageInfo();
        old.packageName = activity.getString(R.string.uninstall_packageName);
        shadowOf(activity.getPackageManager()).installPackage(old);
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent delete = shadowOf(again).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals(Uri.parse("package:" + old.packageName), delete.getData());
    }
}
