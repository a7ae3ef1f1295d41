/*
 * Keeps a static SharedPreferences and one shared editor for the SDK's saved push state. init must
 * run before getValue or save, and each init replaces both. save writes the token and status as a
 * JSON object and commits it at once.
 */
package com.milatro.common;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's saved push state, in the same preferences file as the device id. A token is saved as
 * {"token", "status"} under its key.
 */
public final class PreferenceStore {
    public static SharedPreferences preferences;
    public static SharedPreferences.Editor editor;

    public static synchronized void init(Context context) {
        // MODE_PRIVATE keeps the file readable by this app only.
        preferences = context.getSharedPreferences("com.milatro.android.sdk", Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public static String getValue(String key) {
        return preferences.getString(key, null);
    }

    public static void save(String key, String token, String status) {
        try {
            JSONObject value = new JSONObject();
            value.put("token", token);
            value.put("status", status);
            editor.putString(key, value.toString());
            // commit writes synchronously and returns only after the value is stored.
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
