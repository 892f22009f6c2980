/*
 * Drives VtcPlayer through a local HLS playlist, a live video looked up by its id, an incoming
 * stream described in JSON, and descriptions that keep no recording. Each test calls sdk(0) before
 * building a player and then attaches it to the shared layout. Playback, pause changes and
 * resizing happen off the test thread, so the test waits on each state with waitFor. The attach()
 * helper returns the SurfaceView the player adds and creates its surface, and playback waits for
 * that surface.
 */
package com.gardavik.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.SurfaceView;

import com.gardavik.HostTest;
import com.gardavik.player.MediaPlayer;
import com.gardavik.stream.ReceivedStream;
import com.gardavik.utils.StreamManager;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import stubs.VtcServer;

public class VtcPlayerTest extends HostTest {
	/**
	 * Any existing layout resource serves as the progress view id that each constructor is given.
	 */
	private static final int PROGRESS_LAYOUT = android.R.layout.simple_list_item_1;

	/**
	 * The player's view is taken to be the layout's last child, so nothing else may be added
	 * between attach and this lookup.
	 */
	private SurfaceView attach(VtcPlayer player) {
		player.attach(layout);
		SurfaceView view = (SurfaceView) layout.getChildAt(layout.getChildCount() - 1);
		createSurface(view);
		return view;
	}

	@Test
	public void playsAUrl() throws Exception {
		sdk(0);
		File playlist = new File(activity.getCacheDir(), "movie.m3u8");
		FileWriter writer = new FileWriter(playlist);
		writer.write("#EXTM3U\n#EXTINF:2.0,\na.ts\n#EXTINF:3.5,\nb.ts\n#EXT-X-ENDLIST\n");
		writer.close();
		VtcPlayer player = new VtcPlayer(activity, playlist.getPath(), PROGRESS_LAYOUT);
		// The duration is the sum of the EXTINF values: 2.0 + 3.5 = 5.5.
		waitFor(() -> player.duartion() == 5.5);

		SurfaceView view = attach(player);
		waitFor(() -> !player.isPaused());
		// From playing, the first toggle returns false and the second returns true, and after the
		// pair the player plays on.
		assertFalse(player.tooglePause());
		assertTrue(player.tooglePause());
		player.seek(3);
		assertEquals(0, player.position(), 0);

		TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// A ringing call pauses the player and the idle state resumes it; both are checked at
		// once, without waiting.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
		assertTrue(player.isPaused());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		assertFalse(player.isPaused());

		player.setViewSize(200, 100);
		waitFor(() -> view.getLayoutParams().height == 100);
		// In a 200x100 box the height fills 100 and the width keeps the 352:288 aspect, so 100 *
		// 352 / 288 = 122 in integer arithmetic.
		assertEquals(100 * 352 / 288, view.getLayoutParams().width);
		// The private mp field is read by reflection to toggle full-screen sizing, which widens
		// the view to the display width and then restores the boxed size.
		MediaPlayer mp = ReflectionHelpers.getField(player, "mp");
		mp.setFullScreenSize(true);
		int screen = activity.getResources().getDisplayMetrics().widthPixels;
		waitFor(() -> view.getLayoutParams().width == screen);
		mp.setFullScreenSize(false);
		waitFor(() -> view.getLayoutParams().height == 100);

		player.onPause();
		waitFor(player::isPaused);
		destroySurface(view);
		// With the surface destroyed, onResume reports true. Once the surface returns and playback
		// restarts, it reports false.
		assertTrue(player.onResume());
		Thread.sleep(1000); // the surface comes back a while after the activity resumes
		createSurface(view);
		waitFor(() -> !player.isPaused());
		assertFalse(player.onResume());

		player.detach();
		// detach removes the player's view and leaves the layout empty.
		assertEquals(0, layout.getChildCount());
	}

	@Test
	public void playsALiveVideoByItsId() throws Exception {
		sdk(0);
		VtcServer.Video video = server.startLiveOf("bob", "Square");
		VtcPlayer player = new VtcPlayer(activity, video.id, PROGRESS_LAYOUT);
		attach(player);
		waitFor(() -> !player.isPaused());
		// A live video reports a duration of 0.
		assertEquals(0, player.duartion(), 0);
		player.detach();
		// The player registered itself as a StreamManager listener, and detach must remove it.
		List<?> listeners = ReflectionHelpers.getField(StreamManager.getInstance(), "listeners");
		assertFalse(listeners.contains(player));
	}

	@Test
	public void acceptsAndPlaysAnIncomingStream() throws Exception {
		sdk(0);
		VtcServer.Video video = server.startLiveOf("bob", "Square");
		String description = "{\"rtspURL\":\"" + video.rtspUrl() + "\",\"content\":7,\"URL\":\""
				+ video.url() + "\"}";
		VtcPlayer player = new VtcPlayer(activity, "bob", "bob", "t", description, PROGRESS_LAYOUT);
		// Building from a description alone sends USER's accept and starts play on the server,
		// before the player is attached.
		waitFor(() -> video.acks.contains(USER + " accept") && video.plays > 0);
		attach(player);
		waitFor(() -> !player.isPaused());
		player.detach();

		// a stream that has stopped plays its recording
		ReceivedStream stopped = player.getStream("bob", "bob", "t", description);
		stopped.setContent(0x7);
		stopped.setStop(true);
		new VtcPlayer(activity, stopped, PROGRESS_LAYOUT);
		assertEquals(ConfigureHelper.getObjectValue(21) + "live/" + video.id + "/" + video.id + ".m3u8",
				stopped.getRtspURL());
	}

	@Test
	public void descriptionsWithoutAKeyOrWithAnIncomingVideoKeepNoRecording() throws Exception {
		sdk(0);
		VtcPlayer player = new VtcPlayer(activity, "rtsp://" + VtcServer.HOST + ":8554/cvid=1", PROGRESS_LAYOUT);
		// A description without a URL, or text that isn't JSON, yields no stream.
		assertNull(player.getStream("bob", "bob", "t", "{\"rtspURL\":\"rtsp://h/cvid=1\",\"content\":3}"));
		assertNull(player.getStream("bob", "bob", "t", "not json"));

		ReceivedStream both = player.getStream("bob", "bob", "t",
				"{\"rtspURL\":\"rtsp://h/cvid=1\",\"content\":15,\"URL\":\"live/1/live.m3u8\"}");
		both.setStop(true);
		// With content 15, the stopped stream keeps its RTSP URL instead of switching to a
		// recording.
		new VtcPlayer(activity, both, PROGRESS_LAYOUT);
		assertEquals("rtsp://h/cvid=1", both.getRtspURL());
	}
}
