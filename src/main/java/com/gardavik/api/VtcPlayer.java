/*
 * Wraps a MediaPlayer for one video and ties its playback to a host view, the phone's call state
 * and the host's pause and resume. Each constructor works out a URL and builds the player. The
 * three that take a video id or a stream also add the object to StreamManager's listeners, whose
 * callbacks it ignores. attach adds the surface, starts listening to call state and starts
 * playback; detach reverses these and stops playback.
 */
package com.gardavik.api;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.ViewManager;

import com.gardavik.live.LiveLog;
import com.gardavik.player.MediaPlayer;
import com.gardavik.stream.ReceivedStream;
import com.gardavik.stream.Stream;
import com.gardavik.stream.StreamListener;
import com.gardavik.utils.StreamManager;

import org.json.JSONObject;

public class VtcPlayer implements StreamListener {
	private static final String TAG = "VP";
	
	/**
	 * True for the id and stream constructors; the URL constructor sets it only when the URL
	 * starts with "rtsp:".
	 */
	boolean isLive;
	private MediaPlayer mp;
	private String url;
	/**
	 * The container given to attach, kept so detach can remove the surface from it; null before
	 * attach and after detach.
	 */
	private ViewManager parent;
	
	// builds a stream from a JSON description {rtspURL, content, URL}; returns null if it can't be parsed
	public ReceivedStream getStream(String source, String account, String time, String jsonRtspUrl) {
		ReceivedStream rs = new ReceivedStream();
		rs.setAuthor(source);
		rs.setUser_id(account);
		rs.setTime(time);
		
		try
		{
			// Each of the three keys must be present: getString and getInt throw on a missing key
			// or a content value that isn't a number, and the catch turns that into null.
			JSONObject jb = new JSONObject(jsonRtspUrl);
			//rtspUrl
			String rtspUrl = jb.getString("rtspURL");
			//content
			int subType = jb.getInt("content");
			//m3u8URL
			String m3u8URL = jb.getString("URL");
			rs.setRtspURL(rtspUrl);
			rs.setContent(subType);
			rs.setM3u8URL(m3u8URL);
		}
		catch (Exception e) {
				e.printStackTrace();
				return null;
		}
		return rs;
	}

	public VtcPlayer(Context c, int vid, int cacheLevel) {
		// Joins the stored server IP preference, port 8554 and the id, so vid 7 gives an address
		// ending in ":8554/cvid=7".
		url = "rtsp://" + ConfigureHelper.getPerfValue("serverIP_title", null) + ":8554/cvid=" + vid;
		LiveLog.logDebug(TAG, "try to play url: " + url);
		isLive = true;
		mp = new MediaPlayer(c, url, false, false, cacheLevel);
		StreamManager.getInstance().addListener(this);
	}

	public VtcPlayer(Context c, String source, String account, String time, String jsonRtspUrl, int cacheLevel) {
		ReceivedStream ss = getStream(source, account, time, jsonRtspUrl);
		ss.accept();
		if (ss.isStop()) {
			// Only a stopped stream whose out media type is 3 and whose in media type is not 3 is
			// sent to a recording; every other stream plays its rtspURL as given.
			if (ss.getOutMediaType() == 3 && ss.getInMediaType() != 3) {
				// rtspURL ends with "cvid=<id>"; play the recorded m3u8 file instead
				String oUrl = ss.getRtspURL();
				// Keeps everything after the last '='; with no '=' in the URL, lastIndexOf gives
				// -1 and the whole URL is kept.
				String cvid = oUrl.substring(oUrl.lastIndexOf("=") + 1);
				String rUrl = ss.getM3u8URL();
				String bUrl = (String) ConfigureHelper.getObjectValue(21);
				// Replaces the file name after the last '/' with the id: rtspURL ".../cvid=42" and
				// m3u8URL "rec/abc.m3u8" give "rec/42.m3u8", which then gets the configured
				// prefix; with no '/' the result is just "42.m3u8".
				int k = rUrl.lastIndexOf("/") + 1;
				rUrl = rUrl.substring(0, k) + cvid + ".m3u8";
				ss.setRtspURL(bUrl + rUrl);
			}
		} else
			ss.accept();
		// Read after the possible rewrite, so the player gets the recording address when one was
		// built.
		url = ss.getRtspURL();
		LiveLog.logDebug(TAG, "try to play url: " + url);
		isLive = true;
		mp = new MediaPlayer(c, url, false, false, cacheLevel);
		StreamManager.getInstance().addListener(this);
	}

	/**
	 * Works on the caller's stream, so a rewritten rtspURL is also seen through the caller's
	 * object.
	 */
	public VtcPlayer(Context c, ReceivedStream rs, int cacheLevel) {
		rs.accept();
		if (rs.isStop()) {
			if (rs.getOutMediaType() == 3 && rs.getInMediaType() != 3) {
				// rtspURL ends with "cvid=<id>"; play the recorded m3u8 file instead
				String oUrl = rs.getRtspURL();
				String cvid = oUrl.substring(oUrl.lastIndexOf("=") + 1);
				String rUrl = rs.getM3u8URL();
				String bUrl = (String) ConfigureHelper.getObjectValue(21);
				int k = rUrl.lastIndexOf("/") + 1;
				rUrl = rUrl.substring(0, k) + cvid + ".m3u8";
				rs.setRtspURL(bUrl + rUrl);
			}
		} else
			rs.accept();
		url = rs.getRtspURL();
		isLive = true;
		mp = new MediaPlayer(c, url, false, false, cacheLevel);
		StreamManager.getInstance().addListener(this);
	}

	public VtcPlayer(Context c, String url, int cacheLevel) {
		this.url = url;
		isLive = false;
		if(url.startsWith("rtsp:"))
			isLive = true;
		mp = new MediaPlayer(c, url, false, false, cacheLevel);
	}

	@Override
	public void onStart(Stream s, StreamListener.StreamRes streamRes) {
	}

	@Override
	public void onPause(Stream s, StreamListener.StreamRes streamRes) {
	}

	@Override
	public void onVidGet(Stream s, String videoId) {
	}

	@Override
	public void onLiveAck(Stream s, String receiver, String action) {
	}

	@Override
	public void onStop(Stream s, StreamListener.StreamRes streamRes) {
	}

	@Override
	public void onPictureReady(Stream s, StreamListener.StreamRes streamRes) {
	}

	/**
	 * Fills the parent with the player's surface, then starts playback; call-state listening stays
	 * on until detach.
	 */
	public void attach(ViewManager v) {
		parent = v;
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		v.addView(mp.getSurfaceView(), lp);
		telephony().listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		mp.onStart();
	}

	public void detach() {
		// Playback stops even if attach was never called, and the player leaves StreamManager's
		// listeners. The surface is removed only when a parent is held; it is taken before onStop,
		// which drops it.
		SurfaceView view = mp.getSurfaceView();
		if (view != null)
			telephony().listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		mp.onStop();
		if (StreamManager.getInstance() != null)
			StreamManager.getInstance().removeListener(this);
		if (parent != null) {
			parent.removeView(view);
			parent = null;
		}
	}

	/**
	 * Gets the service through the surface view's context, so it needs the player to have a
	 * surface.
	 */
	private TelephonyManager telephony() {
		return (TelephonyManager) mp.getSurfaceView().getContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public void setAEC(boolean on) {
		mp.setNeedAec(on);
	}

	public void setViewSize(int width, int height) {
		mp.setSmall_fs_width(width);
		mp.setSmall_fs_height(height);
		mp.onResize(0);
		mp.setSurfaceViewOriginSize(0, 0);
	}

	/**
	 * Based only on isPlaying, so a player that is stopped or not yet started also counts as
	 * paused.
	 */
	public boolean isPaused() {
		return !mp.isPlaying();
	}

	public boolean tooglePause() {
		if (isPaused())
			mp.onResume();
		else
			mp.onPause();
		return mp.isPlaying();
	}

	public void seek(int position) {
		mp.onSeek(position);
	}

	/**
	 * Pauses only while ringing and playing. Resumes on idle or off-hook whenever not playing.
	 * Listens to the call state while the player is attached.
	 */
	PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			if (state == TelephonyManager.CALL_STATE_RINGING)// 电话处在呼叫时
			{
				if (mp != null && mp.isPlaying())
					mp.onPause();
			} else if (state == TelephonyManager.CALL_STATE_IDLE)// 电话处于空闲状态时
			{
				if (mp != null && !mp.isPlaying())
					mp.onResume();
			} else if (state == TelephonyManager.CALL_STATE_OFFHOOK)// 接电话时
			{
				if (mp != null && !mp.isPlaying())
					mp.onResume();
			}
			super.onCallStateChanged(state, incomingNumber);
		}
	};

	boolean isPlayWhenActiPause;
	boolean actiPaused = false;

	/**
	 * Saves the playing state before pausing the player, so onResume knows whether playback was
	 * running.
	 */
	public void onPause() {
		isPlayWhenActiPause = mp.isPlaying();
		actiPaused = true;
		mp.onPauseFromActi();
	}

	/**
	 * Resumes and returns true only if playback was running at the last onPause. A second call, or
	 * a call with no onPause before it, returns false because actiPaused has been cleared.
	 */
	public boolean onResume() {
		boolean ret = false;
		if (actiPaused) {
			if (isPlayWhenActiPause) {
				ret = true;
				mp.onResumeFromActi();
			}
			actiPaused = false;
		}
		return ret;
	}

	public double duartion() {
		return mp.getDuration();
	}

	public double position() {
		return mp.getPlayPos();
	}
}
