/*
 * Tests StreamManager against the VtcServer test server: outgoing calls, incoming calls and live
 * videos, still pictures, and performance figures. Notices reach the test through listeners.
 * Recorder logs each start, stop and picture notice with its result. AppManager subclasses the
 * manager so that the startPlay, startCall and promptCheck hooks only log instead of running.
 * cameraReady starts the SDK, creates the preview surface that video encoding waits for, and
 * registers a Recorder. answer drives one incoming call through dealActiveCallIn and checks the
 * ack and the play on the server before stopping.
 */
package com.gardavik.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.gardavik.HostTest;
import com.gardavik.api.ConfigureHelper;
import com.gardavik.api.DefaultConfigureHelper;
import com.gardavik.bean.PerformanceValue;
import com.gardavik.operate.MICOperator;
import com.gardavik.operate.MediaOperator;
import com.gardavik.operate.Operate;
import com.gardavik.operate.PictureOperator;
import com.gardavik.stream.ActiveStream;
import com.gardavik.stream.AutoUploadPictureStream;
import com.gardavik.stream.LocalStream;
import com.gardavik.stream.PasiveStream;
import com.gardavik.stream.PictureStream;
import com.gardavik.stream.ReceivedStream;
import com.gardavik.stream.Stream;
import com.gardavik.stream.StreamListener;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.VtcServer;

public class StreamManagerTest extends HostTest {

	/** What an app's own StreamManager is handed. */
	static class AppManager extends StreamManager {
		final List<String> calls = new ArrayList<String>();
		Operate operator;

		AppManager(Context context) {
			super(context);
			instance = this;
			setHelper(new DefaultConfigureHelper(context));
		}

		@Override
		protected void startPlay(ReceivedStream ins, PasiveStream pss) {
			calls.add("play " + ins.getAuthor());
		}

		@Override
		protected void startCall(ReceivedStream ins, PasiveStream pss, Operate op) {
			calls.add("call " + op.getClass().getSimpleName());
			// The operator of the last call is kept so the test can check its type.
			operator = op;
		}

		@Override
		protected void promptCheck(ReceivedStream outstream) {
			calls.add("prompt " + outstream.getAuthor());
		}
	}

	/** Records every notice as "<kind> <result>". */
	static class Recorder extends Listener {
		/**
		 * Copy-on-write lists let notices be added while the test reads them in waitFor.
		 */
		final List<String> notices = new java.util.concurrent.CopyOnWriteArrayList<String>();
		final List<Stream> streams = new java.util.concurrent.CopyOnWriteArrayList<Stream>();

		public void onStart(Stream stream, StreamRes res) { notices.add("start " + res); }
		/**
		 * Only stop and picture notices record their stream, so the indexes into streams count
		 * just those two kinds.
		 */
		public void onStop(Stream stream, StreamRes res) { notices.add("stop " + res); streams.add(stream); }
		public void onPictureReady(Stream stream, StreamRes res) { notices.add("picture " + res); streams.add(stream); }
	}

	/**
	 * The out and in media types are packed into the new stream's content.
	 */
	private static ReceivedStream received(String author, int out, int in) {
		ReceivedStream stream = new ReceivedStream();
		stream.setAuthor(author);
		stream.setOutMediaType(out);
		stream.setInMediaType(in);
		return stream;
	}

	/** The SDK started with the camera's surface created, and a recorder of its notices. */
	private Recorder cameraReady() {
		sdk(0);
		createSurface(StreamManager.getInstance().getCp());
		Recorder recorder = new Recorder();
		StreamManager.getInstance().addListener(recorder);
		return recorder;
	}

	@Test
	public void outgoingCallEncodesOnAcceptAndStopsWhenAllDeny() throws Exception {
		Recorder recorder = cameraReady();
		ActiveStream call = new ActiveStream();
		call.setFriends(new Vector<String>(Arrays.asList("bob", "carol")));
		StreamManager.getInstance().start(new MediaOperator(), call);
		// The test waits until the server has rung both friends, and no start notice comes before
		// an answer.
		waitFor(() -> server.lastVideoOf(USER) != null && server.lastVideoOf(USER).rung.size() == 2);
		assertEquals("VC", server.lastVideoOf(USER).field("calltype"));
		assertTrue(recorder.notices.isEmpty());

		// The first accept brings start SUCCEED, and the second accept adds nothing.
		StreamManager.getInstance().dealLiveAck("bob", "accept");
		StreamManager.getInstance().dealLiveAck("carol", "accept");
		assertEquals(List.of("start SUCCEED"), recorder.notices);
		// The stop notice comes only after every friend has denied.
		StreamManager.getInstance().dealLiveAck("bob", "denied");
		StreamManager.getInstance().dealLiveAck("carol", "denied");
		assertEquals(List.of("start SUCCEED", "stop SUCCEED"), recorder.notices);
		VtcServer.Video video = server.lastVideoOf(USER);
		// Stopping ends the video on the server and stops its channel.
		waitFor(() -> !video.live && video.channelStopped);
	}

	/** The caller's video rings the user, who answers it; returns the answering stream. */
	private PasiveStream answer(String caller, int out, int in, List<Stream> answers) throws Exception {
		VtcServer.Video callers = server.startLiveOf(caller, "Call");
		ReceivedStream ins = received(caller, out, in);
		ins.setRtspURL(callers.rtspUrl());
		// before marks where this call's answering stream will land, since answers keeps growing
		// across calls.
		int before = answers.size();
		StreamManager.getInstance().dealActiveCallIn(ins);
		waitFor(() -> answers.size() > before);
		// Answering sends USER's accept and one play request to the caller's video.
		assertEquals(List.of(USER + " accept"), callers.acks);
		assertEquals(1, callers.plays);
		// The stream reported through onVidGet is the answering PasiveStream, and its own video on
		// the server has calltype VA.
		PasiveStream answer = (PasiveStream) answers.get(before);
		VtcServer.Video mine = server.getVideo(answer.getVID());
		assertEquals("VA", mine.field("calltype"));
		StreamManager.getInstance().stop();
		waitFor(() -> !mine.live);
		return answer;
	}

	@Test
	public void answeringSideStartsAPasiveStream() throws Exception {
		sdk(0);
		final List<Stream> answers = new java.util.concurrent.CopyOnWriteArrayList<Stream>();
		StreamManager.getInstance().addListener(new Listener() {
			@Override
			public void onVidGet(Stream stream, String videoId) {
				answers.add(stream);
			}
		});
		// the caller sends video and asks for voice back
		PasiveStream voice = answer("bob", 3, 1, answers);
		// The session type packs out over in: 3 << 2 | 1 = 13. A caller asking for voice back gets
		// a MICOperator.
		assertEquals(3 << 2 | 1, voice.getSessionType());
		assertTrue(voice.getOperator() instanceof MICOperator);
		// a video call both ways
		assertTrue(answer("carol", 3, 3, answers).getOperator() instanceof MediaOperator);
	}

	@Test
	public void anAnswerStopsWhenItsAckFailsAndADenialAsksForNoPlay() throws Exception {
		Recorder recorder = cameraReady();
		VtcServer.Video bobs = server.startLiveOf("bob", "Call");
		ReceivedStream ins = received("bob", 3, 3);
		ins.setRtspURL(bobs.rtspUrl());
		// Sending a denial directly returns true, records USER's denial and asks for no play.
		assertTrue(ins.sendLiveAck(false));
		assertEquals(List.of(USER + " denied"), bobs.acks);
		assertEquals(0, bobs.plays);

		// the server refuses the ack, then can't be reached
		configure(8, ConfigureHelper.getObjectValue(21) + "nowhere.do");
		StreamManager.getInstance().dealActiveCallIn(ins);
		waitFor(() -> recorder.notices.size() == 1);
		// Opening and then closing a socket on port 0 yields a local port with nothing listening
		// on it.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		configure(8, "http://" + VtcServer.HOST + ":" + closed.getLocalPort() + "/liveAck.do");
		StreamManager.getInstance().dealActiveCallIn(ins);
		waitFor(() -> recorder.notices.size() == 2);
		// Both failures report start LIVEACKFAILED, and neither a play request nor a video of
		// USER's own follows.
		assertEquals(List.of("start LIVEACKFAILED", "start LIVEACKFAILED"), recorder.notices);
		assertEquals(0, bobs.plays);
		assertNull(server.lastVideoOf(USER));
	}

	@Test
	public void dealsWithIncomingStreamsByTheirContentAndTheLocalStream() throws Exception {
		sdk(0);
		AppManager manager = new AppManager(activity);
		// Out 1 with in 1 starts a MICOperator call, out 3 with in 3 a MediaOperator call, and out
		// 3 with in 2 leaves no startCall entry.
		manager.dealActiveCallIn(received("a", 1, 1));
		manager.dealActiveCallIn(received("b", 3, 3));
		manager.dealActiveCallIn(received("c", 3, 2));
		assertEquals(List.of("call MICOperator", "call MediaOperator"), manager.calls);
		assertTrue(manager.operator instanceof MediaOperator);

		manager.calls.clear();
		final List<ReceivedStream> played = new ArrayList<ReceivedStream>();
		manager.addrListener(played::add);
		// With no local stream, a VC video with in 0 is only kept, while the DT video and the VC
		// video with in 1 go to promptCheck and the receive listener is told nothing.
		manager.dealLiveVideo(received("d", 3, 0), "VC"); // no local stream: only kept
		manager.dealLiveVideo(received("e", 3, 0), "DT");
		manager.dealLiveVideo(received("f", 3, 1), "VC");
		assertEquals(List.of("prompt e", "prompt f"), manager.calls);
		assertTrue(played.isEmpty());
		manager.dealLiveAck("f", "accept"); // nothing to answer without a local stream

		// busy: a live stream runs, so a new one is denied at the server
		Recorder recorder = new Recorder();
		manager.addListener(recorder);
		createSurface(manager.getCp());
		ActiveStream call = new ActiveStream();
		call.setFriends(new Vector<String>(Arrays.asList("g")));
		manager.start(new MediaOperator(), call);
		VtcServer.Video carols = server.startLiveOf("carol", "Bridge");
		ReceivedStream incoming = received("carol", 3, 1);
		incoming.setRtspURL(carols.rtspUrl());
		manager.dealLiveVideo(incoming, "DT");
		waitFor(() -> carols.acks.contains(USER + " denied"));
		// The busy case never reaches promptCheck, so the list is unchanged.
		assertEquals(List.of("prompt e", "prompt f"), manager.calls);

		// the other side stopping the channel counts as its denial: the last one stops the call
		waitFor(() -> server.lastVideoOf(USER) != null && server.lastVideoOf(USER).rung.size() == 1);
		// A channel stop from the only friend counts as that friend's denial, so the call stops
		// and the notice carries the call stream itself.
		manager.dealChannelStop("g");
		assertEquals(List.of("stop SUCCEED"), recorder.notices);
		assertSame(call, recorder.streams.get(0));
		waitFor(() -> server.lastVideoOf(USER).channelStopped);
	}

	/**
	 * The saved and uploaded files must match these bytes exactly, and the upload is checked by
	 * their length.
	 */
	private static final byte[] JPEG = { (byte) 0xFF, (byte) 0xD8, 7, 8, 9, (byte) 0xFF, (byte) 0xD9 };

	/** Takes a picture into the stream: once focused, the camera hands over JPEG. */
	private static void takePicture(PictureStream stream) {
		PictureOperator operator = new PictureOperator();
		operator.setAutofocus(true);
		StreamManager.getInstance().start(operator, stream);
		// onPictureTaken is called directly with the bytes, as the camera would call it after
		// focusing.
		operator.onPictureTaken(JPEG, StreamManager.getInstance().getCp().getCamera());
	}

	@Test
	public void takesSavesAndUploadsAStillPicture() throws Exception {
		Recorder recorder = cameraReady();
		PictureStream picture = new PictureStream();
		takePicture(picture);
		// A plain PictureStream gets a picture notice with a null result, and save then writes the
		// bytes to its path.
		assertEquals(List.of("picture null"), recorder.notices);
		assertTrue(picture.save());
		assertArrayEquals(JPEG, Files.readAllBytes(Paths.get(picture.getPath())));

		recorder.notices.clear();
		AutoUploadPictureStream upload = new AutoUploadPictureStream();
		// The auto-uploading stream adds a picture notice and then stop SUCCEED. Its stop is the
		// third stream recorded, after the earlier picture and its own picture notice.
		takePicture(upload);
		waitFor(() -> recorder.notices.size() == 2);
		assertEquals(List.of("picture null", "stop SUCCEED"), recorder.notices);
		assertSame(upload, recorder.streams.get(2));
		assertArrayEquals(JPEG, Files.readAllBytes(Paths.get(upload.getPath())));
		// The server has stored one picture from USER, of the JPEG's length.
		assertEquals(List.of(JPEG.length), server.picturesOf(USER));
	}

	@Test
	public void pictureUploadAndSaveFailures() throws Exception {
		Recorder recorder = cameraReady();
		// upload returns false when nothing has been saved.
		assertFalse(new PictureStream().upload()); // nothing saved
		server.logout();
		AutoUploadPictureStream upload = new AutoUploadPictureStream();
		// While logged out, the automatic upload ends with stop NETWORKERROR and the server stores
		// nothing.
		takePicture(upload);
		waitFor(() -> recorder.notices.size() == 2);
		assertEquals("stop NETWORKERROR", recorder.notices.get(1));
		assertTrue(server.picturesOf(USER).isEmpty());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// With external storage removed, save returns false.
		assertFalse(upload.save());
	}

	@Test
	public void reportsPerformanceFigures() throws Exception {
		sdk(0);
		LocalStream stream = new LocalStream();
		StreamManager.getInstance().start(new MediaOperator(), stream);
		// the video waits for the camera's surface: no frame yet
		assertEquals(0, stream.getPerformanceValue().getTotalFrameCount());
		createSurface(StreamManager.getInstance().getCp());
		frames(3);
		waitFor(() -> stream.getPerformanceValue().getTotalFrameCount() == 3);
		PerformanceValue pv = stream.getPerformanceValue();
		// Once three frames are counted, the upload speed, CPU time and process time are all above
		// zero.
		assertTrue(pv.getUploadSpeed() > 0);
		assertTrue(pv.getCpuTime() > 0);
		assertTrue(pv.getProcessTime() > 0);
		StreamManager.getInstance().stop();
		// stop also ends recording.
		assertFalse(StreamManager.getInstance().isRecording());
	}
}
