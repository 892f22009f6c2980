/*
 * Checks how MobileConfigBeanClient chooses H.264 encoder settings: preset, frame rate, bitrate
 * and extra options. The settings come from a server reply for the device model, or from tables
 * keyed by mode, quality, core count and CPU frequency, or from settings saved for the same
 * resolution, and user overrides apply on top. device() fakes the hardware by writing core_num and
 * cpu_frequency through reflection. init() stores the quality preferences and sets mode and size
 * before calling init() on the client, so that call comes last. The same client is reused, so each
 * init can see what the previous one saved.
 */
package com.gardavik.bean;

import static org.junit.Assert.assertEquals;

import android.os.Build;

import com.gardavik.HostTest;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class MobileConfigBeanClientTest extends HostTest {

	/** Settings for a device of this many cores and maximum CPU frequency (kHz). */
	private MobileConfigBeanClient device(int cores, long frequency) {
		sdk(0);
		return device(MobileConfigBeanClient.getInstance(), cores, frequency);
	}

	private static MobileConfigBeanClient device(MobileConfigBeanClient cfg, int cores, long frequency) {
		ReflectionHelpers.setField(cfg, "core_num", cores);
		ReflectionHelpers.setField(cfg, "cpu_frequency", frequency);
		return cfg;
	}

	private void init(MobileConfigBeanClient cfg, int mode, String quality, int width, int height) {
		// Both quality keys get the same value, so the mode under test reads it whichever key it
		// uses.
		prefs().edit().putString("local_video_quality", quality)
				.putString("broadcast_video_quality", quality).commit();
		cfg.setType(mode);
		cfg.setH264_width(width);
		cfg.setH264_height(height);
		cfg.init();
	}

	@Test
	public void aServerReplyForTheModelSetsTheEncoder() throws Exception {
		MobileConfigBeanClient cfg = device(2, 1000000);
		server.storeMobileConfig(Build.MODEL, new JSONObject().put("h264_preset", "slow")
				.put("yuv_fps", 20).put("h264_bitrate", 600).put("h264_other", "crf=22"));
		init(cfg, 0, "1", 320, 240);
		// Exactly one config request is sent, and it names Build.MODEL.
		assertEquals(List.of(Build.MODEL), server.getConfigRequests());
		assertEquals("slow", cfg.getH264_preset());
		assertEquals(20, cfg.getYuv_fps());
		assertEquals(600, cfg.getH264_bitrate());
		// The chosen preset, and the resolution as width_height, are written to preferences as
		// well.
		assertEquals("slow", prefs().getString("h264_preset", null));
		assertEquals("320_240", prefs().getString("resolution", null));
	}

	@Test
	public void tablesFollowModeQualityCoresAndCpuSpeed() {
		MobileConfigBeanClient cfg = device(1, 1000000);
		init(cfg, 1, "0", 320, 240);
		// One core at 1 GHz, in mode 1 at quality 0, gives the ultrafast row with a 256 vbv buffer
		// and rate.
		assertEquals("ultrafast", cfg.getH264_preset());
		assertEquals("crf=23:vbv-bufsize=256:vbv-maxrate=256", cfg.getH264_other());
		assertEquals(25, cfg.getYuv_fps());

		// For the same mode and quality, two cores at 1.4 GHz give veryfast and four cores at 1.6
		// GHz give faster.
		device(cfg, 2, 1400000);
		init(cfg, 1, "1", 320, 240);
		assertEquals("veryfast", cfg.getH264_preset());

		device(cfg, 4, 1600000);
		init(cfg, 1, "1", 320, 240);
		assertEquals("faster", cfg.getH264_preset());
		assertEquals(256, cfg.getH264_bitrate());
		assertEquals("crf=23:vbv-bufsize=384:vbv-maxrate=384:psy-rd=0.2,0:deblock=1,1:me=umh:subme=8:merange=24",
				cfg.getH264_other());

		// Mode 0 at quality 2 and 176x144 gives veryfast with a bitrate of 1024.
		init(cfg, 0, "2", 176, 144);
		assertEquals("veryfast", cfg.getH264_preset());
		assertEquals(1024, cfg.getH264_bitrate());

		device(cfg, 2, 1600000);
		init(cfg, 2, "1", 320, 240);
		assertEquals("faster", cfg.getH264_preset());
		assertEquals(10, cfg.getYuv_fps());
		// three cores take the table of four or more
		device(cfg, 3, 1000000);
		init(cfg, 2, "1", 320, 240);
		assertEquals("fast", cfg.getH264_preset());
		assertEquals(256, cfg.getH264_bitrate());
	}

	@Test
	public void savedSettingsServeTheSameResolutionOnly() {
		MobileConfigBeanClient cfg = device(2, 1600000);
		// The first init at 320x240 saves its result. The next init at the same size keeps fast
		// although the quality changed, and only the new size 640x480 computes afresh.
		init(cfg, 0, "0", 320, 240);
		assertEquals("fast", cfg.getH264_preset());
		init(cfg, 0, "2", 320, 240);
		assertEquals("fast", cfg.getH264_preset());
		init(cfg, 0, "2", 640, 480);
		assertEquals("superfast", cfg.getH264_preset());
	}

	@Test
	public void userFpsAndBitrateOverrideTheSettings() {
		MobileConfigBeanClient cfg = device(1, 1000000);
		init(cfg, 1, "0", 320, 240);
		String table = "crf=23:vbv-bufsize=256:vbv-maxrate=256";
		// A user fps above 0 replaces the table's value, and 0 falls back to the table's 25.
		cfg.setYuv_fps_user(12);
		assertEquals(12, cfg.getYuv_fps());
		cfg.setYuv_fps_user(0);
		assertEquals(25, cfg.getYuv_fps());

		// A user bitrate also rewrites the crf in the options while the vbv values stay those of
		// the table: 500 gives crf 25, 501 gives 24, 1000 gives 20 and 1001 gives 19.
		cfg.setH264_bitrate_user(500);
		assertEquals(500, cfg.getH264_bitrate());
		assertEquals("crf=25:vbv-bufsize=256:vbv-maxrate=256", cfg.getH264_other());
		cfg.setH264_bitrate_user(501);
		assertEquals("crf=24:vbv-bufsize=256:vbv-maxrate=256", cfg.getH264_other());
		cfg.setH264_bitrate_user(1000);
		assertEquals("crf=20:vbv-bufsize=256:vbv-maxrate=256", cfg.getH264_other());
		cfg.setH264_bitrate_user(1001);
		assertEquals("crf=19:vbv-bufsize=256:vbv-maxrate=256", cfg.getH264_other());
		// A negative user bitrate restores the table's options but reports a bitrate of 0.
		cfg.setH264_bitrate_user(-1);
		assertEquals(table, cfg.getH264_other());
		assertEquals(0, cfg.getH264_bitrate());
	}
}
