/*
 * Keeps a static list of activities through register and unregister. clearLogin stores empty
 * strings under USERROLEID and TOKEN in USERTABLE. RetrofitClient reads TOKEN from that same store
 * for its header, so after clearLogin requests send an empty token.
 */
package com.ixtanix.bixin.interfaces;

import android.app.Activity;

import com.example.dengxiaoqing.hydrologyweather.MyApp.MyAppliction;

import java.util.ArrayList;
import java.util.List;

/** The open activities and the stored login. */
public class LoginSession {

    /**
     * Static, so an activity stays referenced until unregister removes it. ArrayList.remove takes
     * out one occurrence, so an activity registered twice stays listed once.
     */
    private static final List<Activity> activities = new ArrayList<>();

    public static void register(Activity activity) {
        activities.add(activity);
    }

    public static void unregister(Activity activity) {
        activities.remove(activity);
    }

    /** Forgets the stored role id and token. */
    public static void clearLogin() {
        SharedStore.putString(MyAppliction.appContext, "USERTABLE", "USERROLEID", "");
        SharedStore.putString(MyAppliction.appContext, "USERTABLE", "TOKEN", "");
    }
}
