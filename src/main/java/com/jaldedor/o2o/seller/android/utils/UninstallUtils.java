package com.jaldedor.o2o.seller.android.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class UninstallUtils {
    /**
     * When packageName is installed, asks the user to remove it through the system's uninstall
     * screen. When it is not, nothing happens.
     */
    public static void uninstall(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        context.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName)));
    }
}
