/*
 * Declares the openFileChooser overloads so that each one ends in the two-argument version, which
 * does nothing here and is meant to be overridden by subclasses.
 */
package com.jaldedor.o2o.seller.android;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

public class MyWebChromeClient extends WebChromeClient {
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        openFileChooser(uploadMsg, "");
    }
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        openFileChooser(uploadMsg, acceptType);
    }
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {}
}
