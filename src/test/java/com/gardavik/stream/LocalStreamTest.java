/*
 * Checks what stopping a LiveStream leaves behind. With a local copy kept, the stream's media info
 * records the playlist's length; without one, the stream's folder is deleted. Either way the
 * server then marks the video as no longer live.
 */
package com.gardavik.stream;

import static org.junit.Assert.assertEquals;

import com.gardavik.HostTest;
import com.gardavik.operate.MediaOperator;
import com.gardavik.utils.StreamManager;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

public class LocalStreamTest extends HostTest {

	/** A live stream the app starts itself, encoding once the video id is known. */
	private LiveStream startLive(boolean localCopy) throws Exception {
		final LiveStream stream = new LiveStream();
		stream.setLocalCopy(localCopy);
		// A one-element array lets the anonymous listener set a flag that the waitFor lambda below
		// reads.
		final boolean[] started = { false };
		// The listener is never removed, so it filters on the stream's identity. It answers the
		// video id by calling startMessageSended, and it flags success in onStart.
		StreamManager.getInstance().addListener(new Listener() {
			@Override
			public void onVidGet(Stream s, String videoId) {
				if (s == stream)
					stream.startMessageSended();
			}

			@Override
			public void onStart(Stream s, StreamRes res) {
				started[0] = s == stream && res == StreamRes.SUCCEED;
			}
		});
		StreamManager.getInstance().start(new MediaOperator(), stream);
		waitFor(() -> started[0]);
		return stream;
	}

	@Test
	public void liveLengthComesFromThePlaylistAndNoLocalCopyDeletesTheFolder() throws Exception {
		sdk(0);
		// The camera surface is created first because encoding waits for it.
		createSurface(StreamManager.getInstance().getCp());
		LiveStream live = startLive(true);
		FileWriter playlist = new FileWriter(live.getDir() + "/index.m3u8");
		playlist.write("#EXTM3U\n#EXTINF:2.0,\n0.ts\n#EXTINF:1.5,\n1.ts\n#EXT-X-ENDLIST\n");
		playlist.close();
		StreamManager.getInstance().stop();
		// videolength is the sum of the EXTINF values, 2.0 + 1.5 = 3.5, stored as text.
		assertEquals("3.5", mediaInfo(live.getDir()).getProperty("videolength"));
		waitFor(() -> !server.getVideo(live.getVID()).live);

		LiveStream dropped = startLive(false);
		File dir = new File(dropped.getDir());
		StreamManager.getInstance().stop();
		waitFor(() -> !dir.exists());
		waitFor(() -> !server.getVideo(dropped.getVID()).live);
	}
}
