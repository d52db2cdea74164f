/*
 * The settings store on Android: each setting is a string in the app's SharedPreferences.
 */
package com.lanvilor.chinesejournal;

import android.content.Context;
import android.content.SharedPreferences;

import jce.Settings;

/** Settings kept in SharedPreferences. */
final class AndroidPrefs implements Settings.Prefs {
    private final SharedPreferences prefs;

    AndroidPrefs(Context context) {
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    @Override
    public String get(String key) { return prefs.getString(key, null); }

    @Override
    public void put(String key, String value) {
        if (value == null) prefs.edit().remove(key).apply();
        else prefs.edit().putString(key, value).apply();
    }
}
