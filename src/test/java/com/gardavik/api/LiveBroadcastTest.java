/*
 * Exercises LiveBroadcast end to end against a local VtcServer. It covers local recording from the
 * phone and from a USB camera, and live broadcasts with their server fields, URLs, pause and
 * heartbeats. It also covers a restart after a stop made while paused, the camera controls and
 * quality presets, and the failure texts a start sends to the handler. Each test calls sdk first,
 * so StreamManager and the configuration exist before any broadcast is built.
 */
package com.gardavik.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.SurfaceView;

import com.gardavik.HostTest;
import com.gardavik.bean.MobileConfigBeanClient;
import com.gardavik.codec.FFEnc;
import com.gardavik.operate.AudioOperator;
import com.gardavik.stream.LiveUVCStream;
import com.gardavik.stream.LocalStream;
import com.gardavik.stream.Stream;
import com.gardavik.stream.StreamListener;
import com.gardavik.utils.CameraPreview;
import com.gardavik.utils.StreamManager;
import com.gardavik.utils.USBCameraPreview;

import java.io.File;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.VtcServer;

public class LiveBroadcastTest extends HostTest {

	@Test
	public void recordsLocallyFromThePhoneCamera() throws Exception {
		sdk(0);
		LiveBroadcast broadcast = new LiveBroadcast(activity, handler, LiveBroadcast.LOCAL, null);
		broadcast.attach(layout);
		broadcast.setTitle("Lake");
		broadcast.setDescription("Morning");
		// Taken before start, so elapsed bounds the recording's length from above.
		long started = System.currentTimeMillis();
		broadcast.start();
		waitFor(() -> messages.contains("START_SUCCESS"));
		// as on a device, the surface is created only after layout
		createSurface(StreamManager.getInstance().getCp());
		frames(2);
		// Roughly 300 ms recorded, 400 ms paused and 100 ms recorded again: the paused span must
		// not count toward videolength.
		Thread.sleep(300);
		broadcast.pause();
		Thread.sleep(400);
		broadcast.resume();
		Thread.sleep(100);
		broadcast.stop();
		long elapsed = System.currentTimeMillis() - started;

		String dir = broadcast.getMp4().replace("/0.mp4", "");
		Properties info = mediaInfo(dir);
		assertEquals("Lake", info.getProperty("title"));
		assertEquals("Morning", info.getProperty("description"));
		assertEquals(USER, info.getProperty("author"));
		assertEquals("1", info.getProperty("validFlag"));
		float length = Float.parseFloat(info.getProperty("videolength"));
		// With elapsed at 850 ms the upper bound is (850 - 400) / 1000 + 0.05 = 0.5 s; the lower
		// bound of 0.35 s leaves slack below the 400 ms slept while recording.
		assertTrue("" + length, length >= 0.35f && length <= (elapsed - 400) / 1000f + 0.05f);
		assertTrue(new File(dir, "0.jpg").exists());
	}

	@Test
	public void recordsLocallyFromAUsbCamera() throws Exception {
		sdk(1);
		SurfaceView appView = new SurfaceView(activity);
		layout.addView(appView);
		LiveBroadcast broadcast = new LiveBroadcast(activity, handler, LiveBroadcast.LOCAL,
				LiveBroadcast.USB, appView.getHolder(), null);
		broadcast.start();
		waitFor(() -> messages.contains("START_SUCCESS"));

		LocalStream stream = ((USBCameraPreview) StreamManager.getInstance().getCp()).getStream();
		assertTrue(stream.getPerformanceValue().getCpuTime() > 0);
		FFEnc encoder = stream.getFfenc();
		assertTrue(encoder.isRendering());
		assertSame(appView.getHolder(), encoder.getSurfaceHolder());
		broadcast.hideUVCCamera(1);
		// hideUVCCamera and showUVCCamera set and clear the encoder's hidden flag for the given
		// camera index.
		assertTrue(encoder.isUvcCameraHidden(1));
		broadcast.showUVCCamera(1);
		assertFalse(encoder.isUvcCameraHidden(1));
		broadcast.stop();
		// Stopping ends rendering and still marks the recording valid in media.info.
		assertFalse(encoder.isRendering());
		assertEquals("1", mediaInfo(broadcast.getMp4().replace("/0.mp4", "")).getProperty("validFlag"));
	}

	@Test
	public void broadcastsLiveToFriends() throws Exception {
		sdk(0);
		LiveBroadcast broadcast = broadcast(LiveBroadcast.LIVING, "1380000001", "bob");
		broadcast.setTitle("Harbour");
		broadcast.start();
		waitFor(() -> messages.contains("START_SUCCESS"));
		frames(1);

		VtcServer.Video video = server.getVideo(broadcast.getVid());
		assertEquals("Harbour", video.field("title"));
		// These are fields the server stored from the start request; the USB test with a single
		// nickname expects ShareModel 2 instead.
		assertEquals("5", video.field("ShareModel"));
		assertEquals("DT", video.field("calltype"));
		assertTrue(video.rung.containsAll(Arrays.asList("userId:1380000001", "nickname:bob")));
		assertTrue(broadcast.getUrl().endsWith("/play.do?video.videoId=" + broadcast.getVid()));
		assertEquals(video.rtspUrl(), broadcast.getRtsp());
		assertEquals("http://" + VtcServer.HOST + ":" + server.getPort() + "/live/" + video.id + "/"
				+ video.id + ".m3u8", broadcast.getOfflineUrl());
		broadcast.pause();
		waitFor(() -> video.paused);
		broadcast.resume();
		waitFor(() -> !video.paused && video.ops.size() == 3 && !video.beats.isEmpty());
		assertTrue(video.beats.get(0).startsWith("op=stream&postSeq=0&seq=0"));

		broadcast.stop();
		waitFor(() -> !video.live && video.channelStopped);
		// Stopping ends the live state and the channel but keeps the video on the server.
		assertFalse(video.deleted);
	}

	@Test
	public void aBroadcastStoppedWhilePausedLetsTheNextOnePause() throws Exception {
		sdk(0);
		LiveBroadcast broadcast = startedLive("bob");
		VtcServer.Video first = server.getVideo(broadcast.getVid());
		broadcast.pause();
		broadcast.stop();
		waitFor(() -> !first.live && first.channelStopped);
		messages.clear();
		// The same LiveBroadcast starts again and gets a new video id, and its pause must reach
		// the server even though the first run ended paused.
		broadcast.start();
		waitFor(() -> messages.contains("START_SUCCESS"));
		VtcServer.Video second = server.getVideo(broadcast.getVid());
		broadcast.pause();
		waitFor(() -> second.paused);
		broadcast.stop();
		waitFor(() -> !second.live && second.channelStopped);
	}

	@Test
	public void broadcastsLiveFromAUsbCamera() throws Exception {
		sdk(1);
		SurfaceView appView = new SurfaceView(activity);
		LiveBroadcast broadcast = new LiveBroadcast(activity, handler, LiveBroadcast.LIVING,
				LiveBroadcast.USB, appView.getHolder(), new java.util.Vector<String>(Arrays.asList("bob")));
		broadcast.start();
		waitFor(() -> messages.contains("START_SUCCESS"));
		VtcServer.Video video = server.getVideo(broadcast.getVid());
		assertEquals("2", video.field("ShareModel"));
		// Only the nickname is rung here, since the list holds no all-digit entry.
		assertEquals(Arrays.asList("nickname:bob"), video.rung);
		FFEnc encoder = ((USBCameraPreview) StreamManager.getInstance().getCp()).getStream().getFfenc();
		assertSame(appView.getHolder(), encoder.getSurfaceHolder());
		broadcast.stop();
		waitFor(() -> !video.live);
		broadcast.detach();

		// an app starting the USB live stream itself, encoding once the video id is known
		final LiveUVCStream stream = new LiveUVCStream();
		stream.setSurfaceHolder(appView.getHolder());
		final StreamListener.StreamRes[] started = new StreamListener.StreamRes[1];
		StreamManager.getInstance().addListener(new Listener() {
			@Override
			public void onVidGet(Stream s, String videoId) {
				// Encoding starts only once the server has assigned the video id.
				stream.startMessageSended();
			}

			@Override
			public void onStart(Stream s, StreamRes res) {
				started[0] = res;
			}
		});
		// Starts the stream directly through StreamManager, bypassing LiveBroadcast; onStart
		// reports the result.
		StreamManager.getInstance().start(new AudioOperator(), stream);
		waitFor(() -> started[0] != null);
		assertEquals(StreamListener.StreamRes.SUCCEED, started[0]);
		assertTrue(server.getVideo(stream.getVID()).live);
		assertTrue(stream.getFfenc().isRendering());
		StreamManager.getInstance().stop();
		waitFor(() -> !server.getVideo(stream.getVID()).live);
	}

	@Test
	public void controlsTheCamera() throws Exception {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// Two back-facing cameras at ids 0 and 1 give switchCamera a second camera to move to.
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, back);
		sdk(0);
		LiveBroadcast broadcast = broadcast(LiveBroadcast.LIVING);
		CameraPreview preview = StreamManager.getInstance().getCp();
		// preset 1 (352x288) on a camera of 320x240 and 640x480
		assertEquals(320, broadcast.getVideoSize().width);
		// Choosing high resolution stores preset 2 in broadcast_video_quality, which picks the
		// 640-wide size.
		broadcast.changeResolution(true);
		assertTrue(broadcast.isHiRes());
		assertEquals("2", prefs().getString("broadcast_video_quality", null));
		assertEquals(640, broadcast.getVideoSize().width);
		// In LOCAL mode key 17 reads local_video_quality, which is unset, so its default of 1
		// brings the width back to 320.
		broadcast.changeMode(LiveBroadcast.LOCAL);
		assertEquals(320, broadcast.getVideoSize().width);

		broadcast.setFps(12);
		broadcast.setVideoBps(800);
		assertEquals(12, MobileConfigBeanClient.getInstance().getYuv_fps());
		assertEquals(800, MobileConfigBeanClient.getInstance().getH264_bitrate());

		broadcast.swithFlash(false);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, preview.getCamera().getParameters().getFlashMode());
		preview.setZoom(2);
		assertEquals(2, preview.getCamera().getParameters().getZoom());
		assertTrue(broadcast.switchCamera());
		assertEquals(1, preview.getCameraId());
		assertEquals(1, prefs().getInt("cameraId", 0));

		final boolean[] closed = { false };
		preview.addCListeners(() -> closed[0] = true);
		Camera camera = preview.getCamera();
		preview.performClick();
		// A tap on the preview requests autofocus from the camera held at that moment.
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
		// Destroying the surface releases the camera, clears the preview's reference and notifies
		// the close listeners.
		destroySurface(preview);
		assertTrue(closed[0]);
		assertTrue(shadowOf(camera).isReleased());
		assertNull(preview.getCamera());
		preview.performClick(); // a tap with no camera held does nothing
	}

	@Test
	public void startFailuresReachTheHandlerWithTheirTexts() throws Exception {
		sdk(0);
		ConnectivityManager connectivity = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, key 20 reads false and a LIVING start fails with 网络.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertEquals("START_FAILED 网络", failedStart(LiveBroadcast.LIVING));
		shadowOf(connectivity).setActiveNetworkInfo(
				org.robolectric.shadows.ShadowNetworkInfo.newInstance(null,
						ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));

		// With storage removed, a LOCAL start fails with 内存.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals("START_FAILED 内存", failedStart(LiveBroadcast.LOCAL));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		// the ring server refuses: the video goes live but reaches no friend
		configure(9, ConfigureHelper.getObjectValue(21) + "nowhere.do");
		assertEquals("START_FAILED 网络", failedStart(LiveBroadcast.LIVING));
		// That start left the video live on the server, and a leftover live video is the case
		// checked next, so the flag is cleared first.
		server.lastVideoOf(USER).live = false;

		VtcServer.Video other = server.startLiveOf(USER, "from another phone");
		assertEquals("START_FAILED 已经在直播", failedStart(LiveBroadcast.LIVING));
		other.live = false;
		server.setBandwidth(100);
		assertEquals("START_FAILED 网络", failedStart(LiveBroadcast.LIVING));
		server.setBandwidth(Integer.MAX_VALUE);
		server.setCapacity(0);
		assertEquals("START_FAILED 网络", failedStart(LiveBroadcast.LIVING));
		server.setCapacity(Integer.MAX_VALUE);
		server.banAddress(VtcServer.HOST);
		assertEquals("START_FAILED 网络", failedStart(LiveBroadcast.LIVING));
		server.logout();
		assertEquals("START_FAILED 网络", failedStart(LiveBroadcast.LIVING));
		// None of the failed starts left a rate field on the user's last video.
		assertNull(server.lastVideoOf(USER).field("rate"));
	}

	private String failedStart(int mode) throws InterruptedException {
		messages.clear();
		// Built with no friend list and never attached; only the first handler message is
		// returned.
		LiveBroadcast broadcast = new LiveBroadcast(activity, handler, mode, null);
		broadcast.start();
		waitFor(() -> !messages.isEmpty());
		broadcast.detach();
		return messages.get(0);
	}
}
