/*
 * Checks LiveApi against a local VtcServer on the host that HostTest prepares. It covers setting
 * up with a USB preview and the configuration that setup installs, and looking up another user's
 * live video. It also covers handling an incoming live video by its call type, and passing callee
 * answers and channel stops to the StreamManager listeners. Tests that start a broadcast stop it
 * and wait for the server's channel stop before ending.
 */
package com.gardavik.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.gardavik.HostTest;
import com.gardavik.bean.MobileConfigBeanClient;
import com.gardavik.stream.ReceivedStream;
import com.gardavik.stream.Stream;
import com.gardavik.utils.StreamManager;
import com.gardavik.utils.USBCameraPreview;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import stubs.VtcServer;

public class LiveApiTest extends HostTest {

	@Test
	public void setsUpTheSdkWithAUsbPreview() {
		LiveApi api = sdk(1);
		// A second getInstance returns the first instance, even through the other argument list.
		assertSame(api, LiveApi.getInstance(activity, new BaseApi()));
		assertTrue(StreamManager.getInstance().getCp() instanceof USBCameraPreview);
		assertTrue(StreamManager.getInstance().getHelper() instanceof DefaultConfigureHelper);
		String base = "http://" + VtcServer.HOST + ":" + server.getPort() + "/";
		assertEquals(base, ConfigureHelper.getObjectValue(21));
		assertEquals(base + "live.do", ConfigureHelper.getObjectValue(4));
		assertEquals(Boolean.TRUE, ConfigureHelper.getObjectValue(20));
		assertEquals(USER, ConfigureHelper.getPerfValue("username_title", ""));
		assertNotNull(MobileConfigBeanClient.getInstance());
	}

	@Test
	public void looksUpAUsersLiveVideo() throws Exception {
		LiveApi api = sdk(0);
		VtcServer.Video video = server.startLiveOf("carol", "Market");
		final List<String> back = new ArrayList<String>();
		LiveApi.GetLiveVideoCallback callback = new LiveApi.GetLiveVideoCallback() {
			public void onLiveVideoBack(String rtspUrl, String m3u8Url, String imgUrl) {
				back.add(rtspUrl + " " + m3u8Url + " " + imgUrl);
			}

			public void onFailure(String error) {
				back.add(error);
			}
		};
		api.getUserLiveVideo("carol", callback);
		waitFor(() -> back.size() == 1);
		String server = "http://" + VtcServer.HOST + ":" + this.server.getPort();
		// The expected text joins url() to the server with a slash and image() without one.
		assertEquals(video.rtspUrl() + " " + server + "/" + video.url() + " " + server + video.image(),
				back.get(0));
		api.getUserLiveVideo("dave", callback);
		waitFor(() -> back.size() == 2);
		// A user with no live video reaches onFailure with the text Not living.
		assertEquals("Not living", back.get(1));
	}

	@Test
	public void incomingLiveVideoIsHandedToTheListenerAndStoredByAuthor() throws Exception {
		LiveApi api = sdk(0);
		LiveBroadcast broadcast = startedLive("bob");
		final List<ReceivedStream> played = new ArrayList<ReceivedStream>();
		StreamManager.getInstance().addrListener(played::add);
		VtcServer.Video bobs = server.startLiveOf("bob", "Square");

		// The same call with 0 in place of 3, or with a null call type, is refused; only the third
		// call hands a stream to the listener.
		assertFalse(api.dealLiveVideo("bob", "bob", "VC", bobs.rtspUrl(), bobs.url(), 0, "t"));
		assertFalse(api.dealLiveVideo("bob", "bob", null, bobs.rtspUrl(), bobs.url(), 3, "t"));
		assertTrue(api.dealLiveVideo("bob", "bob", "VC", bobs.rtspUrl(), bobs.url(), 3, "t"));
		assertEquals(1, played.size());
		assertEquals(bobs.rtspUrl(), played.get(0).getRtspURL());
		// The channel stop is matched by author, so the received stream stored under bob is
		// stopped.
		api.dealChannelStop("bob");
		assertTrue(played.get(0).isStop());

		// a directed video is denied while the broadcast runs, and handed to the app after it
		assertTrue(api.dealLiveVideo("bob", "bob", "DT", bobs.rtspUrl(), bobs.url(), 3, "t"));
		waitFor(() -> bobs.acks.contains(USER + " denied"));
		assertEquals(1, played.size());
		broadcast.stop();
		waitFor(() -> server.getVideo(broadcast.getVid()).channelStopped);
		// Once the local broadcast's channel has stopped, the same DT video is accepted and a
		// second received stream reaches the listener.
		assertTrue(api.dealLiveVideo("bob", "bob", "DT", bobs.rtspUrl(), bobs.url(), 3, "t"));
		assertEquals(2, played.size());
		assertEquals(bobs.rtspUrl(), played.get(1).getRtspURL());
	}

	@Test
	public void calleeAnswerReachesTheListeners() throws Exception {
		LiveApi api = sdk(0);
		LiveBroadcast broadcast = startedLive("bob");
		final List<String> acks = new ArrayList<String>();
		StreamManager.getInstance().addListener(new Listener() {
			@Override
			public void onLiveAck(Stream stream, String receiver, String action) {
				acks.add(receiver + " " + action);
			}
		});
		api.dealLiveAck("bob", "accept");
		api.dealLiveAck("carol", "denied");
		// Asserted without waiting, so each answer reaches the listeners before dealLiveAck
		// returns.
		assertEquals(List.of("bob accept", "carol denied"), acks);
		broadcast.stop();
		waitFor(() -> server.getVideo(broadcast.getVid()).channelStopped);
	}

	@Test
	public void channelStopWithoutALocalStreamStopsTheListeners() {
		LiveApi api = sdk(0);
		final List<Stream> stopped = new ArrayList<Stream>();
		StreamManager.getInstance().addListener(new Listener() {
			@Override
			public void onStop(Stream stream, StreamRes res) {
				stopped.add(stream);
			}
		});
		api.dealChannelStop("bob");
		// Also checked at once: the stop reaches the listeners synchronously even with no local
		// stream.
		assertEquals(1, stopped.size());
	}
}
