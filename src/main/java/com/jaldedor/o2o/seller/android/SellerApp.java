/*
 * Keeps a static reference to the application instance set by its constructor, and getInstance
 * returns it, constructing a new one if none exists yet.
 */
package com.jaldedor.o2o.seller.android;

import android.app.Application;

public class SellerApp extends Application {

    public static SellerApp sellerApp = null;
    public SellerApp() {
        sellerApp = this;
    }
    public static SellerApp getInstance() {
        if (sellerApp == null) {
            sellerApp = new SellerApp();
        }
        return sellerApp;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
