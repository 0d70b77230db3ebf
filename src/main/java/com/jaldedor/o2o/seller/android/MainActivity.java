/*
 * Shows the seller web site in a WebView and gives its pages two JavaScript bridges, "ouScan" for
 * QR scanning and "ouAliPay" for payment. Each bridge call returns a result object that the page
 * polls through isFinished. onActivityResult fills the scan object and AliPayHandler fills the
 * payment object, each setting isFinished to 1. Links on the home host stay in the WebView and
 * other links go to outside apps. The back key walks the page history except at the home page,
 * where a second press within 2000 ms exits.
 */
package com.jaldedor.o2o.seller.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.jaldedor.o2o.seller.android.utils.AliPayUtils;
import com.jaldedor.o2o.seller.android.utils.UninstallUtils;
import com.jaldedor.o2o.seller.android.utils.Utils;

import java.lang.ref.WeakReference;

public class MainActivity extends Activity {
    /**
     * Set by the first back press at the root page and cleared by a Runnable posted 2000 ms later;
     * a second press while it is true exits the app.
     */
    private boolean isDoubleExit=false;
    /**
     * Recomputed after every finished page load; while true, back skips the WebView history and
     * goes to the exit logic.
     */
    private boolean isRoot=true;
    private WebView mWebView;
    private ProgressDialog loading;
    private JsProcessObj jsProcessObj;
    /**
     * Object returned by the latest clickOnAndroid call; onActivityResult writes the scan result
     * into it.
     */
    private JsProcessObj jsResultObj;
    /**
     * Object the payment handler marks when a payment message arrives.
     */
    private JsProcessPayObj jsResultPayObj;
    private Bundle bundle;
    /**
     * Request codes that onActivityResult uses to tell a QR scan result from a file-chooser
     * result.
     */
    public static final int QRCODE = 100;
    public static final int FILECHOOSER = 101;
    /**
     * Pending upload callback from the page; while it is non-null, further chooser requests are
     * ignored.
     */
    ValueCallback<Uri> mUploadMessage;

    private AliPayHandler payHandler;
    private ProgressDialog processView;

    /**
     * The handler keeps only a weak reference to this activity, so pending messages do not hold
     * the activity in memory.
     */
    public MainActivity() {
        jsResultPayObj= new JsProcessPayObj();
        payHandler = new AliPayHandler(this);
        processView = null;
    }

    @SuppressLint("SetJavaScriptEnabled") @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loading = ProgressDialog.show(this, null, "正在加载");
        if (loading.isShowing()) {
            loading.dismiss();
        }
        jsProcessObj = new JsProcessObj();
        this.setContentView(R.layout.loading);
        mWebView = this.findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true); // enable javascript support
        mWebView.addJavascriptInterface(jsProcessObj, "ouScan");
        mWebView.addJavascriptInterface(new JsProcessPayObj(), "ouAliPay");
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Lets network images load after each page finishes.
                mWebView.getSettings().setBlockNetworkImage(false);
                if (loading != null && loading.isShowing()) {
                    loading.dismiss();
                }
                // A prefix match, so any URL that begins with the home URL string, deeper paths
                // included, counts as the root page.
                if (url.startsWith(MainActivity.this.getResources().getString(R.string.site_home_url))) {
                    isRoot = true;
                } else {
                    isRoot = false;
                }
                super.onPageFinished(view, url);
            }
            // Always returns true, so the WebView never loads a URL by itself; the same host is
            // loaded explicitly with the loading dialog, and anything else is handed to an
            // ACTION_VIEW intent.
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                if (isSiteUrl(url)) {
                    view.loadUrl(url);
                    loading.show();
                } else {
                    try {
                        MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        // no application can handle this link
                    }
                }
                return true;
            }
        });
        mWebView.loadUrl(this.getResources().getString(R.string.site_home_url));
        mWebView.setWebChromeClient(new MyWebChromeClient() {
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                // A second request while one is pending is dropped and its callback is never
                // answered.
                if (mUploadMessage != null) return;

                mUploadMessage = uploadMsg;
                // acceptType is ignored, so every file type is offered.
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                MainActivity.this.startActivityForResult(Intent.createChooser(i,"File Chooser"), FILECHOOSER);
            }

            // The one-argument and three-argument overloads both end in the two-argument version.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                openFileChooser(uploadMsg, "");
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                openFileChooser(uploadMsg, acceptType);
            }
        });
        UninstallUtils.uninstall(this, getResources().getString(R.string.uninstall_packageName));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Hosts are compared without regard to case; a null URL, a home URL without a host, or a URL
     * without a host all give false.
     */
    private boolean isSiteUrl(String url) {
        if (url == null) {
            return false;
        }
        String homeHost = Uri.parse(getResources().getString(R.string.site_home_url)).getHost();
        String host = Uri.parse(url).getHost();
        return homeHost != null && homeHost.equalsIgnoreCase(host);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FILECHOOSER) {
            if (null == mUploadMessage) return;
            // A cancelled chooser or missing data passes null. The callback is still answered and
            // the field cleared, so a later chooser can open.
            Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        } else if (requestCode == QRCODE && resultCode == RESULT_OK) {
            bundle =  data.getExtras();
            if (jsResultObj != null) {
                jsResultObj.setFinished(1);
                jsResultObj.setResult(bundle.getString("result"));
            }
        }
    }

    @Override public void onBackPressed() {
        // Inside the site, back first goes through the WebView history; at the root or with no
        // history, it falls through to the double-press exit.
        if (!isRoot && mWebView.canGoBack()) {
            mWebView.goBack();
        } else if (isDoubleExit) {
            Utils.exitApp();
        } else {
            Toast.makeText(this, "再按一次，退出程序", Toast.LENGTH_SHORT).show();
            isDoubleExit = true;
            new Handler().postDelayed(new Runnable() {
                @Override public void run() {
                    isDoubleExit = false;
                }
            }, 2000);
        }
    }

    public JsProcessPayObj getJsResultPayObj() {
        return this.jsResultPayObj;
    }

    /**
     * The message's what value becomes the page-visible pay flag. The referenced activity is
     * assumed to be a MainActivity by the cast.
     */
    static class AliPayHandler extends Handler {
        private WeakReference<Activity> activityWeakReference;
        public AliPayHandler(Activity activity) {
            this.activityWeakReference = new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            Activity activity = activityWeakReference.get();
            if (activity != null) {
                MainActivity mainActivity = (MainActivity) activity;
                if (mainActivity.processView != null && mainActivity.processView.isShowing()) {
                    mainActivity.processView.dismiss();
                }
                JsProcessPayObj jsProcessPayObj = mainActivity.getJsResultPayObj();
                jsProcessPayObj.setFinished(1);
                jsProcessPayObj.setPayFlag(msg.what);
            }
        }
    };

    /**
     * isFinished stays 0 until onActivityResult sets it to 1 and stores the scanned text.
     */
    private class JsProcessObj {
        private int isFinished;
        private String result;
        private JsProcessObj() {
            this.isFinished = 0;
        }
        @JavascriptInterface
        public int isFinished() {
            return this.isFinished;
        }
        public void setFinished(int isFinished) {
            this.isFinished = isFinished;
        }
        @JavascriptInterface
        public String getResult() {
            return this.result;
        }
        public void setResult(String result) {
            this.result = result;
        }
        @JavascriptInterface
        public JsProcessObj clickOnAndroid() {
            Intent intent = new Intent();
            intent.setClass(MainActivity.this, MipcaActivityCapture.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            MainActivity.this.startActivityForResult(intent, QRCODE);
            jsResultObj = new JsProcessObj();
            return jsResultObj;
        }
    }

    private class JsProcessPayObj {
        private int isFinished;
        private int payFlag;
        private JsProcessPayObj() {
            this.isFinished = 0;
        }
        @JavascriptInterface
        public int isFinished() {
            return this.isFinished;
        }
        public void setFinished(int isFinished) {
            this.isFinished = isFinished;
        }
        @JavascriptInterface
        public int getPayFlag() {
            return this.payFlag;
        }
        public void setPayFlag(int payFlag) {
            this.payFlag = payFlag;
        }
        @JavascriptInterface
        public JsProcessPayObj toPay(String orderId, String userId) {
            // Integer.parseInt throws NumberFormatException for non-numeric ids, before the dialog
            // is shown or payment starts.
            AliPayUtils aliPayUtils = new AliPayUtils(MainActivity.this, Integer.parseInt(orderId), Integer.parseInt(userId), payHandler);
            // The handler dismisses this dialog when the payment message arrives.
            processView = ProgressDialog.show(MainActivity.this, null, "正在加载");
            // The handler marks whichever object jsResultPayObj holds when its message is handled.
            // Reassigning it before payment starts makes that the object the page receives and polls.
            jsResultPayObj = new JsProcessPayObj();
            aliPayUtils.pay();
            return jsResultPayObj;
        }
    }
}
