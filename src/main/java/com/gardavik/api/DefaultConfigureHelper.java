/*
 * Answers the SDK's numbered configuration keys from the default shared preferences and the
 * system. The server's host and port come from two preference strings, and each service URL is a
 * path appended to the base URL built from them. The heartbeat interval is fixed, and the video
 * preset key depends on the static broadcast mode. Preferences are read on every call, so an edit
 * takes effect at the next lookup.
 */
package com.gardavik.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;

import org.apache.http.HttpHost;

/**
 * Configuration from the app's default shared preferences: the web server is
 * "serverIP_title":"serverPort_title", and the URLs of the live, ack, broadcast, channel-stop,
 * play, mobile-config and picture-upload services lie under it.
 */
public class DefaultConfigureHelper extends ConfigureHelper {
	public static final String SERVER_IP = "serverIP_title";
	public static final String SERVER_PORT = "serverPort_title";
	public static final String LOCAL_VIDEO_QUALITY = "local_video_quality";
	public static final String BROADCAST_VIDEO_QUALITY = "broadcast_video_quality";
	public static final String PICTURE_QUALITY = "picture_quality";
	private static final int HEARTBEAT_INTERVAL = 5000;

	/** LiveBroadcast.LIVING or LOCAL: decides which quality preference value 17 reads. */
	private static int broadCastMode = LiveBroadcast.LIVING;

	/**
	 * Static, so it changes the key 17 lookup of every helper instance at once.
	 */
	public static void setBroadCastMode(int mode) {
		broadCastMode = mode;
	}

	private final Context context;

	public DefaultConfigureHelper(Context context) {
		this.context = context;
	}

	private SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	private String baseUrl() {
		return "http://" + preferences().getString(SERVER_IP, null) + ":"
				+ preferences().getString(SERVER_PORT, "80") + "/";
	}

	@Override
	public Object getValue(int key) {
		switch (key) {
		case 1:
			return Environment.getExternalStorageDirectory().getPath() + "/gardavik/";
		case 4:
			return baseUrl() + "live.do";
		case 6:
			return preferences();
		case 7:
			// The port string is parsed on each call, and a non-numeric value throws
			// NumberFormatException.
			return new HttpHost(preferences().getString(SERVER_IP, null),
					Integer.parseInt(preferences().getString(SERVER_PORT, "80")));
		case 8:
			return baseUrl() + "liveAck.do";
		case 9:
			return baseUrl() + "broadcast.do";
		case 10:
			return baseUrl() + "channelStop.do";
		case 11:
			return baseUrl() + "play.do";
		case 12:
			return baseUrl() + "mobileConfig.do";
		case 13:
			return baseUrl() + "uploadPicture.do";
		case 14:
			return HEARTBEAT_INTERVAL;
		case 17:
			// LOCAL mode reads local_video_quality and any other mode reads
			// broadcast_video_quality, each defaulting to 1; nothing here bounds the parsed
			// number.
			return Integer.parseInt(preferences().getString(
					broadCastMode == LiveBroadcast.LOCAL ? LOCAL_VIDEO_QUALITY
							: BROADCAST_VIDEO_QUALITY, "1"));
		case 18:
			return Integer.parseInt(preferences().getString(PICTURE_QUALITY, "0"));
		case 20:
			NetworkInfo info = ((ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			// False when there is no active network.
			return info != null && info.isConnected();
		case 21:
			return baseUrl();
		// Unknown keys give null, which getIntValue turns into 0.
		default:
			return null;
		}
	}
}
