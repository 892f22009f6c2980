/*
 * Drives one full SDK session inside Robolectric. The default preferences point the SDK at a local
 * VtcServer and LiveApi is set up. A live broadcast to two friends is started, fed camera frames,
 * paused, resumed and stopped, and the same video is then played back by its id. Every wait goes
 * through waitFor, which idles the main looper so the handler's messages are delivered on the test
 * thread. The printed lines show what the server recorded and the media.info in the recording's
 * folder.
 */
package com.gardavik.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.gardavik.api.BaseApi;
import com.gardavik.api.LiveApi;
import com.gardavik.api.LiveBroadcast;
import com.gardavik.api.VtcPlayer;
import com.gardavik.utils.StreamManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.VtcServer;

/**
 * An app using the SDK: a live broadcast from the camera to two friends, then playing it by its
 * id. Robolectric is the host; the web server is the replacement in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveBroadcastExample {

	@Test
	public void broadcastToTwoFriendsAndPlay() throws Exception {
		VtcServer server = new VtcServer("alice");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout layout = new FrameLayout(activity);
		activity.setContentView(layout);
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putString("serverIP_title", VtcServer.HOST)
				.putString("serverPort_title", "" + server.getPort())
				.putString("username_title", "alice").commit();
		// Key 1 places the recording folder under external storage, and in the tests a removed
		// storage makes a LOCAL start fail.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		LiveApi.getInstance(activity, new BaseApi());

		final List<String> messages = new ArrayList<String>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Any code other than START_SUCCESS is recorded as a failure, together with
				// msg.obj.
				messages.add(msg.what == LiveBroadcast.START_SUCCESS ? "START_SUCCESS"
						: "START_FAILED " + msg.obj);
			}
		};
		// With this friend list the tests expect the all-digit entry to ring as userId:1380000001
		// and the other as nickname:bob.
		LiveBroadcast broadcast = new LiveBroadcast(activity, handler, LiveBroadcast.LIVING,
				new Vector<String>(Arrays.asList("1380000001", "bob")));
		broadcast.setTitle("Harbour at dusk");
		broadcast.setDescription("From the pier");
		broadcast.attach(layout);
		// Robolectric creates no surfaces by itself, so the preview's callbacks are run by hand
		// once attach has placed it in the layout.
		createSurface(StreamManager.getInstance().getCp());

		broadcast.start();
		waitFor(() -> !messages.isEmpty());
		for (int i = 0; i < 3; i++) {
			// Each buffer is one 320x240 NV21 frame: 76800 luma bytes plus 38400 chroma bytes,
			// 115200 in all.
			shadowOf(StreamManager.getInstance().getCp().getCamera())
					.invokePreviewCallback(new byte[320 * 240 * 3 / 2]);
		}
		broadcast.pause();
		broadcast.resume();
		final VtcServer.Video video = server.getVideo(broadcast.getVid());
		// Three operations and at least one heartbeat are what the tests also expect on the server
		// after one pause and one resume.
		waitFor(() -> video.ops.size() >= 3 && !video.beats.isEmpty());
		broadcast.stop();
		waitFor(() -> !video.live && video.channelStopped);

		VtcPlayer player = new VtcPlayer(activity, broadcast.getVid(), android.R.layout.simple_list_item_1);
		player.attach(layout);
		// Takes the layout's last child, which is the player's view as long as attach appends it
		// after the broadcast's preview.
		createSurface((SurfaceView) layout.getChildAt(layout.getChildCount() - 1));
		waitFor(() -> !player.isPaused());

		System.out.println("handler messages: " + messages);
		System.out.println("video id: " + broadcast.getVid());
		System.out.println("play page: " + broadcast.getUrl());
		System.out.println("recorded playlist: " + broadcast.getOfflineUrl());
		System.out.println("rtsp: " + broadcast.getRtsp());
		System.out.println("server: title=" + video.field("title") + ", friends rung=" + video.rung
				+ ", pause/resume=" + video.ops + ", beats=" + video.beats + ", live=" + video.live
				+ ", deleted=" + video.deleted + ", channel stopped=" + video.channelStopped);
		System.out.println("player playing: " + !player.isPaused());
		String dir = broadcast.getMp4().replace("/0.mp4", "");
		System.out.println("media.info:\n" + new String(Files.readAllBytes(Paths.get(dir, "media.info"))));
		player.detach();
		broadcast.detach();
		server.stop();
	}

	/** The host's part: the view's surface is created and sized. */
	private static void createSurface(SurfaceView view) {
		SurfaceHolder holder = view.getHolder();
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, 0, 320, 240);
		}
	}

	/** Idles the main looper until the condition holds, for ten seconds at most. */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The deadline is 10000 ms; with 20 ms sleeps that allows about 500 rounds, and a timeout
		// fails the test through AssertionError.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			// Runs the queued main-looper work, where Handler messages arrive; the sleep gives the
			// SDK's background threads time to progress.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
