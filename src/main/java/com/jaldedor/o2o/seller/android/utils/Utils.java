package com.jaldedor.o2o.seller.android.utils;

public class Utils {
    /** Ends the app's process. */
    public static void exitApp() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
