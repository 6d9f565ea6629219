package com.Seltelor.seltelor.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

/**
 * @file SeltelorPreference.java
 * shared preferences manager
 * @class SeltelorPreference
 */
public class SeltelorPreference {
    public static final String PREFERENCE_NAME = "pref_seltelor";

    private static SharedPreferences pref;
    private static SharedPreferences.Editor ed;

    /**
     * Caches one SharedPreferences and editor per process, named after the package, in private mode.
     * Only the first caller's context is used.
     */
    private static void init(Context context) {
        if(pref == null) {
            pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            ed = pref.edit();
        }
    }

    public static void setKeyValue(Context context, String key, String value) {
        init(context);

        ed.putString(key, value);

        // apply() writes in the background without blocking. commit() writes synchronously.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            ed.apply(); // API 9 이상에서 사용 가능
        } else {
            ed.commit();
        }
    }

    public static String getKeyValue(Context context, String key) {
        init(context);
        // A missing key returns an empty string, not null.
        return pref.getString(key, "");
    }
}
