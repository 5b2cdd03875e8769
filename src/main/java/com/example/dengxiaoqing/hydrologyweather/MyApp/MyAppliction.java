/*
 * Application subclass that on process start installs multidex and stores the application context
 * in a static field. It then initialises the map SDK after giving privacy consent, sets up crash
 * reporting and applies a StrictMode VM policy. The static role lookups read through that stored
 * context, so they work only after onCreate has run.
 */
package com.example.dengxiaoqing.hydrologyweather.MyApp;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;

import androidx.multidex.MultiDex;

import com.baidu.mapapi.SDKInitializer;
import com.ixtanix.bixin.interfaces.SharedStore;
import com.tencent.bugly.crashreport.CrashReport;

public class MyAppliction extends Application {
    public static Context appContext;


    public void initSdks() {
        appContext = getApplicationContext();
        // Consent is set before initialize is called on the next line, so the SDK starts with
        // agreement already recorded.
        SDKInitializer.setAgreePrivacy(getApplicationContext(), true);
        SDKInitializer.initialize(getApplicationContext());
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            builder.detectFileUriExposure();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MultiDex.install(getApplicationContext());
        initSdks();
        initPlaceholder();
    }

    /**
     * Reads the USERROLEID entry of the USERTABLE store through appContext, which is null until
     * initSdks has run.
     */
    public static String getUserRoleId() {
        return SharedStore.getString(appContext, "USERTABLE", "USERROLEID");
    }

    // The user type is the role the login stores.
    public static String getUserType() {
        return getUserRoleId();
    }

    private void initPlaceholder() {
    }
}
