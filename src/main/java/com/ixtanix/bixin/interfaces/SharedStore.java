/*
 * Reads and writes strings in private SharedPreferences files named by table; a missing key reads
 * as an empty string, and writes are applied asynchronously.
 */
package com.ixtanix.bixin.interfaces;

import android.content.Context;

/** String values in SharedPreferences, one file per table. */
public class SharedStore {

    public static String getString(Context context, String table, String key) {
        return context.getSharedPreferences(table, Context.MODE_PRIVATE).getString(key, "");
    }

    public static void putString(Context context, String table, String key, String value) {
        context.getSharedPreferences(table, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
