/*
 * Compares a server version name with the installed versionName part by part and, when the
 * server's is higher and showPrompt is exactly "true", shows a dialog naming both versions; its
 * only button just closes it.
 */
package com.ixtanix.bixin.interfaces;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;

/** Compares the server's app version with the installed one and prompts for an update. */
public class UpdateChecker {

    private final Activity activity;

    public UpdateChecker(Activity activity) {
        this.activity = activity;
    }

    /** Returns whether the server's version is newer; then prompts when showPrompt is "true". */
    public boolean checkVersion(String version, String showPrompt) {
        String installed;
        try {
            installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Without the installed version nothing can be compared, so no update is reported.
            return false;
        }
        if (compare(version, installed) <= 0) {
            return false;
        }
        if ("true".equals(showPrompt)) {
            new AlertDialog.Builder(activity)
                    .setTitle("版本更新")
                    .setMessage("发现新版本 " + version + "，当前版本 " + installed + "，请更新。")
                    .setPositiveButton("确定", null)
                    .show();
        }
        return true;
    }

    private static int compare(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // A missing part counts as 0: "1.0.1" against "1.0" gives 1 at the third part, and
            // "1.2" against "1.10" gives 2 - 10 = -8; a part that is not an integer makes parseInt
            // throw NumberFormatException out of checkVersion.
            int d = Integer.parseInt(i < x.length ? x[i] : "0") - Integer.parseInt(i < y.length ? y[i] : "0");
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }
}
