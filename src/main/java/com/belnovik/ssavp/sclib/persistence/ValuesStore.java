/*
 * Keeps a few app-wide values in one SharedPreferences file so they survive restarts: a
 * first-launch flag, a registration id and an authentication client map. Every method is static
 * and reopens the preferences by name, so no instance state is held. Setters use apply(), which
 * updates the in-memory values at once and writes them to disk in the background.
 */
package com.belnovik.ssavp.sclib.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import com.belnovik.ssavp.sclib.log.LogUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds persisted values which only need to be stored and applied again after app reboots or similar.
 */
public class ValuesStore {
	private static final String TAG = ValuesStore.class.getSimpleName();
	private static final String PREFERENCE_FILE = "ValuesStore";

	private static final String KEY_FIRST_TIME_LAUNCH = "KEY_FIRST_TIME_LAUNCH";
	private static final String KEY_REGISTRATION_ID = "KEY_REGISTRATION_ID";
	private static final String KEY_AUTH_CLIENT = "KEY_AUTH_CLIENT";

	private ValuesStore() {
	}

	public static void setFirstTimeLaunch(Context context, boolean firstTimeLaunch) {
		SharedPreferences settings = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(KEY_FIRST_TIME_LAUNCH, firstTimeLaunch);
		editor.apply();
	}

	public static boolean getFirstTimeLaunch(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
		// Defaults to true, so a fresh install reports a first launch until
		// setFirstTimeLaunch(context, false) is called.
		return settings.getBoolean(KEY_FIRST_TIME_LAUNCH, true);
	}

	public static void setRegistrationId(Context context, String regId) {
		SharedPreferences settings = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(KEY_REGISTRATION_ID, regId);
		editor.apply();
	}

	public static String getRegistrationId(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
		// Returns null when no id has been stored.
		return settings.getString(KEY_REGISTRATION_ID, null);
	}

	public static void setAuthenticationClient(Context context, Map<String, String> authClient) {
		SharedPreferences settings = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// The map is stored as a JSON string, so a map of a to 1 becomes {"a":"1"}. Passing null
		// stores null, which removes the key.
		if (authClient != null) {
			editor.putString(KEY_AUTH_CLIENT, (new JSONObject(authClient)).toString());
		} else {
			editor.putString(KEY_AUTH_CLIENT, null);
		}
		editor.apply();
	}

	public static Map<String, String> getAuthenticationClient(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
		String val = settings.getString(KEY_AUTH_CLIENT, null);
		// Returns null when nothing is stored or when the stored text is not valid JSON. Otherwise
		// each JSON key becomes a map entry, with its value read as a string.
		if (val != null) {
			JSONObject json = null;
			try {
				json = new JSONObject(val);
				Iterator<String> itr = json.keys();
				Map<String, String> map = new HashMap<>();
				while (itr.hasNext()) {
					String key = itr.next();
					map.put(key, json.getString(key));
				}
				return map;
			} catch (JSONException e) {
				LogUtils.e(TAG, "getAuthenticationClient(): " + e);
			}
		}
		return null;
	}
}
