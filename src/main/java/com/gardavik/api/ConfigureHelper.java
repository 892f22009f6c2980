package com.gardavik.api;

import android.content.SharedPreferences;

import com.gardavik.utils.StreamManager;

/**
 * The numbered configuration values the SDK reads. The static getters ask the helper that the
 * current StreamManager holds; LiveApi installs a DefaultConfigureHelper, and an app may set its
 * own with StreamManager.setHelper.
 *
 * Keys: 1 recording folder (String, ends in "/"), 4 live-operation URL, 6 default
 * SharedPreferences, 7 web server (HttpHost), 8 live-ack URL, 9 broadcast URL, 10 channel-stop
 * URL, 11 play URL, 12 mobile-config URL, 13 picture-upload URL, 14 heartbeat interval in ms
 * (Integer), 17 video preset 0..2 (Integer), 18 picture preset 0..1 (Integer), 20 network
 * connected (Boolean), 21 base web URL with its scheme, ending in "/".
 */
public abstract class ConfigureHelper {

	/**
	 * The value of the numbered key, or null when this helper has none.
	 */
	public abstract Object getValue(int key);

	public static Object getObjectValue(int key) {
		return StreamManager.getInstance().getHelper().getValue(key);
	}

	/**
	 * 0 when the value is missing.
	 */
	public static int getIntValue(int key) {
		Object value = getObjectValue(key);
		return value == null ? 0 : ((Number) value).intValue();
	}

	/**
	 * A string of the default shared preferences.
	 */
	public static String getPerfValue(String key, String def) {
		return ((SharedPreferences) getObjectValue(6)).getString(key, def);
	}
}
