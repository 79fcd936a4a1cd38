/*
 * Keeps app-wide settings as static fields and saves them as a single JSON array string under the
 * "PREFS" key in Global.prefs. Each field has a fixed index, and saveSettings and loadSettings
 * must use the same index order. Global.prefs must be set before either method is called.
 */
package com.telmerel.kilo2400.ab;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

public class Preferences
{
    public static int version = 100;
    public static int curProfileNum = 1;
    public static int curHoldSetting = 1;
    public static int overrideTemp = 0;
    public static int overridePres = 0;
    public static int overrideHum = 0;
    public static int overrideAz = 0;
    public static int overrideInc = 0;
    public static double phoneTemp = 59.0;
    public static double phonePres = 29.92;
    public static double phoneHum = 0.0;
    public static double phoneAz = 0.0;
    public static double phoneInc = 0.0;
    public static double wd = 9.0;
    public static double ws = 5.0;
    public static double targetSpeed = 0.0;
    public static double latitude = 40.0;

    public static String PREFS_STRING = "PREFS";

    public static void saveSettings()
    {
        // If any put throws, jsonSettings keeps this initial value, and that value is still
        // written, replacing the stored settings.
        String jsonSettings = "";
        JSONArray settings = new JSONArray();
        try {
            // The position in the array is the only key, so a new setting must take the next free
            // index, 17, in both save and load.
            settings.put(0, version);
            settings.put(1, curProfileNum);
            settings.put(2, curHoldSetting);
            settings.put(3, overrideTemp);
            settings.put(4, overridePres);
            settings.put(5, overrideHum);
            settings.put(6, overrideAz);
            settings.put(7, overrideInc);
            settings.put(8, phoneTemp);
            settings.put(9, phonePres);
            settings.put(10, phoneHum);
            settings.put(11, phoneAz);
            settings.put(12, phoneInc);
            settings.put(13, wd);
            settings.put(14, ws);
            settings.put(15, targetSpeed);
            settings.put(16, latitude);
            jsonSettings = settings.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // apply() writes asynchronously, so the static fields are already up to date while the
        // disk copy may not be yet.
        SharedPreferences.Editor edit = Global.prefs.edit();
        edit.putString(PREFS_STRING, jsonSettings);
        edit.apply();
    }

    public static void loadSettings()
    {
        String jsonStrSettings = Global.prefs.getString(PREFS_STRING, "");
        if (jsonStrSettings != "") {
            try {
                // Reads fields in index order. If the stored array is shorter, for example one
                // saved before a field was added, getInt or getDouble throws. Fields read before
                // the failure keep their loaded values, and later ones keep their current values.
                JSONArray settings = new JSONArray(jsonStrSettings);
                version = settings.getInt(0);
                curProfileNum = settings.getInt(1);
                curHoldSetting = settings.getInt(2);
                overrideTemp = settings.getInt(3);
                overridePres = settings.getInt(4);
                overrideHum = settings.getInt(5);
                overrideAz = settings.getInt(6);
                overrideInc = settings.getInt(7);
                phoneTemp = settings.getDouble(8);
                phonePres = settings.getDouble(9);
                phoneHum = settings.getDouble(10);
                phoneAz = settings.getDouble(11);
                phoneInc = settings.getDouble(12);
                wd = settings.getDouble(13);
                ws = settings.getDouble(14);
                targetSpeed = settings.getDouble(15);
                latitude = settings.getDouble(16);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // When the branch above is not taken, the current static values are written so later
            // loads find a stored array.
            saveSettings();
        }
    }
}
