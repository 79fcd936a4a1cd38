/*
 * The ballistics library: its version, its copyright and one 32-point Mach/Cd drag curve per
 * bullet id01 of the ammunition database. It is kept in the default shared preferences as the
 * JSON text of res/raw/bullet_library, which the first start stores there.
 */
package com.telmerel.kilo2400.ab.bulletlibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.telmerel.kilo2400.ab.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Scanner;

public class BulletLibrary {
	private static final String PREFS_KEY = "bullet_library";
	private static BulletLibrary instance;

	public static BulletLibrary getInstance() {
		if (instance == null) {
			instance = new BulletLibrary();
		}
		return instance;
	}

	public void initFromPrefs(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (!prefs.contains(PREFS_KEY)) {
			Scanner raw = new Scanner(context.getResources().openRawResource(R.raw.bullet_library), "UTF-8");
			prefs.edit().putString(PREFS_KEY, raw.useDelimiter("\\A").next()).apply();
			raw.close();
		}
		try {
			mLibrary = new JSONObject(prefs.getString(PREFS_KEY, "{}"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public int getVersion() {
		return mLibrary.optInt("version");
	}

	public String getCopyright() {
		return mLibrary.optString("copyright");
	}

	/**
	 * Returns null when the library has no curve for the id.
	 */
	public Bullet getBulletByID(int id) {
		try {
			JSONObject bullet = mLibrary.getJSONObject("bullets").getJSONObject(Integer.toString(id));
			return new Bullet(toArray(bullet.getJSONArray("mach")), toArray(bullet.getJSONArray("cd")));
		} catch (JSONException e) {
			return null;
		}
	}

	private static double[] toArray(JSONArray json) throws JSONException {
		double[] values = new double[json.length()];
		for (int i = 0; i < values.length; i++) {
			values[i] = json.getDouble(i);
		}
		return values;
	}

	private JSONObject mLibrary = new JSONObject();
}
