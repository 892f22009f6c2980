/*
 * Picks the H.264 encoder settings for a capture session from device facts: CPU core count and
 * maximum clock read from sysfs, the CPU name from /proc/cpuinfo, the display size and the model
 * name. init() builds a resolution key from h264_width and h264_height and then branches on
 * broadcastMode. Local recording and video communication take values from hard-coded tables keyed
 * by core count and frequency. Live broadcast first reuses settings cached in SharedPreferences
 * under the same resolution key, otherwise builds them from the tables and caches them, and then
 * asks a server whose answer can overwrite and re-cache them. The type and the h264 width and
 * height must be set before init(), while the user frame rate and bitrate overrides are applied
 * later by the getters. init(Context) creates one shared instance, which getInstance() returns.
 */
package com.gardavik.bean;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.DisplayMetrics;

import com.gardavik.api.BaseApi;
import com.gardavik.api.ConfigureHelper;
import com.gardavik.live.LiveLog;
import com.gardavik.stream.Stream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class MobileConfigBeanClient {

	public static final String TAG = "MobileConfigBeanClient";

	/**
	 * Used by initMetrics, both from init() and from initFromNetwork, to read the display size.
	 */
	private Context context;

	// the shared instance
	private static MobileConfigBeanClient mInstance = null;

	/**
	 * Public, so callers can also build separate instances next to the shared one.
	 */
	public MobileConfigBeanClient(Context context) {
		this.context = context;
	}

	/**
	 * Returns null until init(Context) has been called.
	 */
	public static MobileConfigBeanClient getInstance() {
		return mInstance;
	}

	/**
	 * Only the first call creates the instance; later calls ignore their context.
	 */
	public static void init(Context context) {
		if (null == mInstance)
			mInstance = new MobileConfigBeanClient(context);
	}

	/**
	 * Compared with the integer parsed from the quality preference; the default "1" selects the
	 * middle case.
	 */
	private static final int RESOLUTION_176_144 = 0;
	private static final int RESOLUTION_352_288 = 1;
	private static final int RESOLUTION_720_480 = 2;

	/**
	 * Only 1 and 2 have their own switch cases; every other count, including 0 or 4 and more,
	 * takes the default branch.
	 */
	private static final int CPU_1_CORE = 1;
	private static final int CPU_2_CORE = 2;
	private static final int CPU_4_CORE = 4;

	/**
	 * Same unit as cpuinfo_max_freq (kHz), so 1500000 and 1300000 are 1.5 GHz and 1.3 GHz.
	 */
	private static final long CPU_1_5G = 1500000;
	private static final long CPU_1_3G = 1300000;

	/**
	 * Matched in init() against Stream.LOCAL_RECORD, LIVING and VIDEO_COMMUNICATION; a value
	 * matching none of them makes init() set no encoder values.
	 */
	private int broadcastMode = 0;
	private String model;
	private int width;
	private int height;
	private int configure;

	/**
	 * Filled lazily by getCpu_frequency; 0 means not read yet.
	 */
	private long cpu_frequency;
	private int light_sensor;

	/**
	 * Filled lazily by getCore_num; a value of 0 or less is re-read on the next call.
	 */
	private int core_num;

	// yuv frames per second
	private int yuv_fps = FPS;

	/**
	 * Default frame rate; init() also resets yuv_fps to it for local record and live broadcast.
	 */
	public static final int FPS = 25;

	// user override of the frame rate, used when positive
	private int yuv_fps_user = -1;
	/**
	 * Base bitrate from the tables, the cache or the server; getH264_bitrate returns
	 * h264_bitrate_user instead when that is positive.
	 */
	private int h264_bitrate;
	// user override of the bitrate, used when positive
	private int h264_bitrate_user = -1;

	/**
	 * Set by the caller; init() joins this and h264_height into the resolution key. saveConfigure
	 * stores both, but initFromReference does not load them back.
	 */
	private int h264_width;
	private int h264_height;

	private String h264_ratetol;
	private String cpu_type;

	// ultrafast,superfast,veryfast,faster,medium,slow,placebo
	private String h264_preset;
	private String h264_tune;
	private String h264_idc_level;
	private String h264_profile;
	private int h264_max_bframe;
	private int h264_gop_size;
	private int h264_threads;
	private int h264_qpmax;
	private int h264_qpmin;
	// extra x264 options, colon separated
	private String h264_other;
	
	/**
	 * Key of the form "width_height" under which cached settings are valid; initFromReference
	 * rejects the cache when it differs.
	 */
	private String resolution;

	/**
	 * Fills the encoder fields by mode, quality preference, core count and max frequency. In
	 * LOCAL_RECORD most branches set only h264_other and h264_preset, so the other fields keep
	 * whatever they held before. In LIVING and VIDEO_COMMUNICATION every branch sets all twelve
	 * fields. A quality outside 0 to 2 leaves the fields unchanged, and a non-numeric quality
	 * makes parseInt throw. Example: LIVING, quality "1", 2 cores at 1400000 gives preset
	 * veryfast, bitrate 256 and 3 B-frames.
	 */
	private void initDefaultH264EncodingSettings(int type, SharedPreferences pref) {
		// Both values are read lazily, so the first call may hit sysfs.
		int core = getCore_num();
		long frequency = getCpu_frequency();

		// Both %d slots take the same rate; with rate 256 the formatted text is
		// "crf=23:vbv-bufsize=256:vbv-maxrate=256".
		String setting = "crf=24:vbv-bufsize=%d:vbv-maxrate=%d";
		int rate = 0;

		if (type == Stream.LOCAL_RECORD) {// 本地
			String level = pref.getString("local_video_quality", "1");
			int quality = Integer.parseInt(level);
			switch (quality) {
			case RESOLUTION_176_144: {
				rate = 256;
				setting = "crf=23:vbv-bufsize=%d:vbv-maxrate=%d";
				h264_other = String.format(setting, rate, rate);

				// With one core both frequency branches end in ultrafast.
				switch (core) {
				case CPU_1_CORE:
					if (frequency <= CPU_1_3G) {
						h264_preset = "ultrafast";
					} else if (frequency > CPU_1_3G) {
						h264_preset = "ultrafast";
					}
					break;
				case CPU_2_CORE:
					if (frequency <= CPU_1_3G) {
						h264_preset = "veryfast";
					} else if (frequency > CPU_1_3G) {
						h264_preset = "fast";
					}
					break;
				default:
					h264_preset = "medium";
					break;
				}
				break;
			}
			case RESOLUTION_352_288: {
				rate = 384;
				setting = "crf=23:vbv-bufsize=%d:vbv-maxrate=%d:me=umh:merange=24:deblock=1,1";
				h264_other = String.format(setting, rate, rate);

				// Only the default branch (any core count other than 1 or 2) sets the full
				// parameter set here; the 1- and 2-core cases change only the preset.
				switch (core) {
				case CPU_1_CORE:
					if (frequency <= CPU_1_3G) {
						h264_preset = "ultrafast";
					} else if (frequency > CPU_1_3G) {
						h264_preset = "superfast";
					}
					break;
				case CPU_2_CORE:
					if (frequency <= CPU_1_3G) {
						h264_preset = "superfast";
					} else if (frequency > CPU_1_3G && frequency <= CPU_1_5G) {
						h264_preset = "veryfast";
					} else if (frequency > CPU_1_5G) {
						h264_preset = "faster";
					}
					break;
				default:
					h264_profile = "baseline";
					h264_idc_level = "1.3";
					h264_preset = "faster";
					h264_tune = "zerolatency";
					h264_max_bframe = 3;
					h264_threads = 4;
					h264_gop_size = 12;
					h264_qpmax = 41;
					h264_qpmin = 10;

					h264_bitrate = 256;
					h264_ratetol = "10";
					// At 1.5 GHz or below, h264_other keeps the string formatted at the top of
					// this case.
					if (frequency > CPU_1_5G) {
						h264_other = "crf=23:vbv-bufsize=384:vbv-maxrate=384:psy-rd=0.2,0:deblock=1,1:me=umh:subme=8:merange=24";
					}
					break;
				}
				break;
			}
			case RESOLUTION_720_480: {
				// With rate 2048, h264_other becomes "crf=20:vbv-bufsize=2048:vbv-maxrate=2048".
				rate = 2048;
				setting = "crf=20:vbv-bufsize=%d:vbv-maxrate=%d";
				h264_other = String.format(setting, rate, rate);

				switch (core) {
				case CPU_1_CORE:
					if (frequency <= CPU_1_3G) {
						h264_preset = "ultrafast";
					} else if (frequency > CPU_1_3G) {
						h264_preset = "superfast";
					}
					break;
				case CPU_2_CORE:
					if (frequency <= CPU_1_3G) {
						h264_preset = "ultrafast";
					} else if (frequency > CPU_1_3G) {
						h264_preset = "superfast";
					}
					break;
				default:
					h264_preset = "superfast";
					break;
				}
				break;
			}
			}
		} else if (type == Stream.LIVING) {// 视频广播
			// Live broadcast reads its own quality key, with the same default "1" as local
			// recording.
			String level = pref.getString("broadcast_video_quality", "1");
			int quality = Integer.parseInt(level);
			switch (quality) {
			case RESOLUTION_176_144: {
				switch (core) {
				case CPU_1_CORE:
					if (frequency <= CPU_1_3G) {
						h264_profile = "baseline";
						h264_idc_level = "1.3";
						h264_preset = "ultrafast";
						h264_tune = "zerolatency";
						h264_max_bframe = 0;
						h264_threads = 2;
						h264_gop_size = 12;
						h264_qpmax = 41;
						h264_qpmin = 10;

						h264_bitrate = 192;
						h264_ratetol = "10";
						h264_other = "crf=20:vbv-bufsize=160:vbv-maxrate=192:psy-rd=0.2,0:deblock=1,1:me=hex:subme=7:merange=16";
					} else if (frequency > CPU_1_3G) {
						h264_profile = "baseline";
						h264_idc_level = "1.3";
						h264_preset = "ultrafast";
						h264_tune = "zerolatency";
						h264_max_bframe = 0;
						h264_threads = 2;
						h264_gop_size = 12;
						h264_qpmax = 41;
						h264_qpmin = 10;

						h264_bitrate = 192;
						h264_ratetol = "10";
						h264_other = "crf=18:vbv-bufsize=160:vbv-maxrate=192:psy-rd=0.2,0:me=umh:subme=8:merange=20:trellis=1";
					}
					break;
				case CPU_2_CORE:
					if (frequency <= CPU_1_3G) {
						h264_profile = "baseline";
						h264_idc_level = "1.3";
						h264_preset = "veryfast";
						h264_tune = "zerolatency";
						h264_max_bframe = 3;
						h264_threads = 2;
						h264_gop_size = 12;
						h264_qpmax = 41;
						h264_qpmin = 10;

						h264_bitrate = 192;
						h264_ratetol = "10";
						h264_other = "crf=20:vbv-bufsize=160:vbv-maxrate=192:psy-rd=0.2,0:me=umh:subme=8:merange=24:trellis=1";
					} else if (frequency > CPU_1_3G) {
						h264_profile = "baseline";
						h264_idc_level = "1.3";
						h264_preset = "fast";
						h264_tune = "zerolatency";
						h264_max_bframe = 3;
						h264_threads = 2;
						h264_gop_size = 12;
						h264_qpmax = 41;
						h264_qpmin = 10;

						h264_bitrate = 192;
						h264_ratetol = "10";
						h264_other = "crf=20:vbv-bufsize=64:vbv-maxrate=128:psy-rd=0.2,0:me=tesa:subme=8:merange=24:trellis=1";
					}
					break;
				default:
					h264_profile = "baseline";
					h264_idc_level = "1.3";
					h264_preset = "medium";
					h264_tune = "zerolatency";
					h264_max_bframe = 3;
					h264_threads = 4;
					h264_gop_size = 12;
					h264_qpmax = 41;
					h264_qpmin = 10;

					h264_bitrate = 192;
					h264_ratetol = "10";
					h264_other = "crf=20:vbv-bufsize=64:vbv-maxrate=128:psy-rd=0.2,0:me=tesa:subme=8:merange=24:trellis=1";
					break;
				}
				break;
			}
			// Same three-tier split for two cores as in local recording; only the tier above 1.5
			// GHz drops B-frames to 0.
			case RESOLUTION_352_288: {

				switch (core) {
				case CPU_1_CORE:
					if (frequency <= CPU_1_3G) {
						h264_profile = "baseline";
						h264_idc_level = "1.3";
						h264_preset = "ultrafast";
						h264_tune = "zerolatency";
						h264_max_bframe = 0;
						h264_threads = 2;
						h264_gop_size = 12;
						h264_qpmax = 41;
						h264_qpmin = 10;

						h264_bitrate = 256;
						h264_ratetol = "10";
						h264_other = "crf=23:vbv-bufsize=256:vbv-maxrate=256:psy-rd=0.2,0:deblock=1,1";
					} else if (frequency > CPU_1_3G) {
						h264_profile = "baseline";
						h264_idc_level = "1.3";
						h264_preset = "superfast";
						h264_tune = "zerolatency";
						h264_max_bframe = 0;
						h264_threads = 2;
						h264_gop_size = 12;
						h264_qpmax = 41;
						h264_qpmin = 10;

						h264_bitrate = 256;
						h264_ratetol = "20";
						h264_other = "crf=23:vbv-bufsize=256:vbv-maxrate=256:psy-rd=0.2,0:deblock=1,1";
					}
					break;
				case CPU_2_CORE:
					if (frequency <= CPU_1_3G) {
						h264_profile = "baseline";
						h264_idc_level = "1.3";
						h264_preset = "superfast";
						h264_tune = "zerolatency";
						h264_max_bframe = 3;
						h264_threads = 2;
						h264_gop_size = 12;
						h264_qpmax = 41;
						h264_qpmin = 10;

						h264_bitrate = 256;
						h264_ratetol = "10";
						h264_other = "crf=23:vbv-bufsize=256:vbv-maxrate=256:psy-rd=0.2,0:deblock=1,1";
					} else if (frequency > CPU_1_3G && frequency <= CPU_1_5G) {
						h264_profile = "baseline";
						h264_idc_level = "1.3";
						h264_preset = "veryfast";
						h264_tune = "zerolatency";
						h264_max_bframe = 3;
						h264_threads = 2;
						h264_gop_size = 12;
						h264_qpmax = 41;
						h264_qpmin = 10;

						h264_bitrate = 256;
						h264_ratetol = "10";
						h264_other = "crf=23:vbv-bufsize=256:vbv-maxrate=256:psy-rd=0.2,0:deblock=1,1";
					} else if (frequency > CPU_1_5G) {
						h264_profile = "baseline";
						h264_idc_level = "1.3";
						h264_preset = "faster";
						h264_tune = "zerolatency";
						h264_max_bframe = 0;
						h264_threads = 2;
						h264_gop_size = 12;
						h264_qpmax = 41;
						h264_qpmin = 10;

						h264_bitrate = 256;
						h264_ratetol = "10";
						h264_other = "crf=23:vbv-bufsize=256:vbv-maxrate=256:psy-rd=0.2,0:deblock=1,1";
					}
					break;

				default:
					h264_profile = "baseline";
					h264_idc_level = "1.3";
					h264_preset = "fast";
					h264_tune = "zerolatency";
					h264_max_bframe = 3;
					h264_threads = 4;
					h264_gop_size = 12;
					h264_qpmax = 41;
					h264_qpmin = 10;

					h264_bitrate = 256;
					h264_ratetol = "10";
					h264_other = "crf=23:vbv-bufsize=256:vbv-maxrate=256:psy-rd=0.2,0:deblock=1,1:me=umh:subme=8:merange=24";
					break;
				}
				break;
			}
			case RESOLUTION_720_480: {

				switch (core) {
				case CPU_1_CORE:
					if (frequency <= CPU_1_3G) {
						h264_profile = "baseline";
						h264_idc_level = "1.3";
						h264_preset = "ultrafast";
						h264_tune = "zerolatency";
						h264_max_bframe = 0;
						h264_threads = 2;
						h264_gop_size = 12;
						h264_qpmax = 41;
						h264_qpmin = 10;

						h264_bitrate = 512;
						h264_ratetol = "10";
						h264_other = "crf=23:vbv-bufsize=512:vbv-maxrate=512:cabac";
					} else if (frequency > CPU_1_3G) {
						h264_profile = "baseline";
						h264_idc_level = "1.3";
						h264_preset = "superfast";
						h264_tune = "zerolatency";
						h264_max_bframe = 3;
						h264_threads = 2;
						h264_gop_size = 12;
						h264_qpmax = 41;
						h264_qpmin = 10;

						h264_bitrate = 512;
						h264_ratetol = "10";
						h264_other = "crf=23:vbv-bufsize=512:vbv-maxrate=512:cabac";
					}
					break;
				case CPU_2_CORE:
					if (frequency <= CPU_1_3G) {
						h264_profile = "baseline";
						h264_idc_level = "1.3";
						h264_preset = "ultrafast";
						h264_tune = "zerolatency";
						h264_max_bframe = 0;
						h264_threads = 2;
						h264_gop_size = 12;
						h264_qpmax = 41;
						h264_qpmin = 10;

						h264_bitrate = 512;
						h264_ratetol = "10";
						h264_other = "crf=23:vbv-bufsize=512:vbv-maxrate=512:cabac";
					} else if (frequency > CPU_1_3G) {
						h264_profile = "baseline";
						h264_idc_level = "1.3";
						h264_preset = "superfast";
						h264_tune = "zerolatency";
						h264_max_bframe = 3;
						h264_threads = 2;
						h264_gop_size = 12;
						h264_qpmax = 41;
						h264_qpmin = 10;

						h264_bitrate = 512;
						h264_ratetol = "10";
						h264_other = "crf=23:vbv-bufsize=512:vbv-maxrate=512";
					}
					break;

				// Any core count other than 1 or 2 gets bitrate 1024 and an h264_other without vbv
				// limits.
				default:
					h264_profile = "baseline";
					h264_idc_level = "1.3";
					h264_preset = "veryfast";
					h264_tune = "zerolatency";
					h264_max_bframe = 3;
					h264_threads = 4;
					h264_gop_size = 12;
					h264_qpmax = 41;
					h264_qpmin = 10;

					h264_bitrate = 1024;
					h264_ratetol = "10";
					h264_other = "crf=21:deblock=1,1:psy-rd=0.2,0";
					break;
				}
				break;
			}
			}
		} else if (type == Stream.VIDEO_COMMUNICATION) {
			// Core counts other than 1 and 2 take the default branch, as in the other modes.
			switch (core) {
			// Video communication ignores the quality preference; only the core count and
			// frequency choose the branch.
			case CPU_1_CORE:
				if (frequency <= CPU_1_3G) {
					h264_profile = "baseline";
					h264_idc_level = "1.3";
					h264_preset = "ultrafast";
					h264_tune = "zerolatency";
					h264_max_bframe = 0;
					h264_threads = 2;
					h264_gop_size = 12;
					h264_qpmax = 41;
					h264_qpmin = 10;

					h264_bitrate = 256;
					h264_ratetol="10";
					h264_other = "crf=23:vbv-bufsize=256:vbv-maxrate=256:psy-rd=0.2,0:deblock=1,1";
				} else if (frequency > CPU_1_3G) {
					h264_profile = "baseline";
					h264_idc_level = "1.3";
					h264_preset = "superfast";
					h264_tune = "zerolatency";
					h264_max_bframe = 0;
					h264_threads = 2;
					h264_gop_size = 12;
					h264_qpmax = 41;
					h264_qpmin = 10;

					h264_bitrate = 256;
					h264_ratetol="20";
					h264_other = "crf=23:vbv-bufsize=256:vbv-maxrate=256:psy-rd=0.2,0:deblock=1,1";
				}
				break;
			case CPU_2_CORE:
				if (frequency <= CPU_1_3G) {
					h264_profile = "baseline";
					h264_idc_level = "1.3";
					h264_preset = "superfast";
					h264_tune = "zerolatency";
					h264_max_bframe = 3;
					h264_threads = 2;
					h264_gop_size = 12;
					h264_qpmax = 41;
					h264_qpmin = 10;

					h264_bitrate = 256;
					h264_ratetol="10";
					h264_other = "crf=23:vbv-bufsize=256:vbv-maxrate=256:psy-rd=0.2,0:deblock=1,1";
				} else if (frequency > CPU_1_3G && frequency <= CPU_1_5G) {
					h264_profile = "baseline";
					h264_idc_level = "1.3";
					h264_preset = "veryfast";
					h264_tune = "zerolatency";
					h264_max_bframe = 3;
					h264_threads = 2;
					h264_gop_size = 12;
					h264_qpmax = 41;
					h264_qpmin = 10;

					h264_bitrate = 256;
					h264_ratetol="10";
					h264_other = "crf=23:vbv-bufsize=256:vbv-maxrate=256:psy-rd=0.2,0:deblock=1,1";
				} else if (frequency > CPU_1_5G) {
					h264_profile = "baseline";
					h264_idc_level = "1.3";
					h264_preset = "faster";
					h264_tune = "zerolatency";
					h264_max_bframe = 0;
					h264_threads = 2;
					h264_gop_size = 12;
					h264_qpmax = 41;
					h264_qpmin = 10;

					h264_bitrate = 256;
					h264_ratetol="10";
					h264_other = "crf=23:vbv-bufsize=256:vbv-maxrate=256:psy-rd=0.2,0:deblock=1,1";
				}
				break;
			default:
				h264_profile = "baseline";
				h264_idc_level = "1.3";
				h264_preset = "fast";
				h264_tune = "zerolatency";
				h264_max_bframe = 3;
				h264_threads = 4;
				h264_gop_size = 12;
				h264_qpmax = 41;
				h264_qpmin = 10;

				h264_bitrate = 256;
				h264_ratetol="10";
				h264_other = "crf=23:vbv-bufsize=256:vbv-maxrate=256:psy-rd=0.2,0:deblock=1,1:me=umh:subme=8:merange=24";
				break;
			}

			LiveLog.logDebug("h264_settings", "video communication");
		}

		LiveLog.logDebug("h264_settings",
				"h264 parameters from hard code and preset=" + h264_preset
						+ "h264_other=" + h264_other);
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getConfigure() {
		return configure;
	}

	public void setConfigure(int configure) {
		this.configure = configure;
	}

	/**
	 * The 500000 fallback is stored before the read, so it is kept and cached when the file is
	 * missing, empty or unparsable. A value above 0 is never re-read afterwards.
	 */
	public long getCpu_frequency() {

		if (cpu_frequency <= 0) {
			cpu_frequency = 500000;
			try {
				String cpufreq = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";

				File freq = new File(cpufreq);
				if (freq.exists()) {
					// Up to 20 bytes, enough for the decimal value and its newline.
					byte[] buffer = new byte[20];
					FileInputStream is = new FileInputStream(freq);
					// Example: the file "1512000\n" gives ret = 8, and bytes 0 to 6 parse to
					// 1512000. An empty file makes ret = -1, the substring length -2 throws, and
					// the catch keeps 500000.
					int ret = is.read(buffer);
					// drop the trailing newline
					cpu_frequency = Long.parseLong(new String(buffer, 0,
							ret - 1));
					is.close();
				}

			} catch (Exception e) {
				cpu_frequency = 500000;
			}
		}

		return cpu_frequency;

	}

	public int getLight_sensor() {
		return light_sensor;
	}

	public void setLight_sensor(int light_sensor) {
		this.light_sensor = light_sensor;
	}

	/**
	 * Counts entries under /sys/devices/system/cpu whose whole name is "cpu" followed by one
	 * digit. Pattern.matches requires a full match, so "cpufreq" and "cpu10" are skipped and at
	 * most 10 cores can be counted. If listFiles returns null, the resulting exception sets 1. An
	 * empty listing stores 0, which is re-read on the next call.
	 */
	public int getCore_num() {
		if (core_num <= 0) {
			try {
				class CpuFilter implements FileFilter {
					@Override
					public boolean accept(File pathname) {
						if (Pattern.matches("cpu[0-9]", pathname.getName())) {
							return true;
						}
						return false;
					}
				}

				File dir = new File("/sys/devices/system/cpu/");
				File[] cpus = dir.listFiles(new CpuFilter());
				core_num = cpus.length;

			} catch (Exception e) {
				core_num = 1;
			}
		}

		return core_num;
	}

	/**
	 * yuv_fps_user starts at -1, so the base rate is used until a positive override is set;
	 * setting 0 or less turns the override off again.
	 */
	public int getYuv_fps() {
		if (yuv_fps_user > 0)
			return yuv_fps_user;

		return yuv_fps;
	}

	public void setYuv_fps(int yuv_fps) {
		this.yuv_fps = yuv_fps;
	}

	public void setYuv_fps_user(int yuv_fps_user) {
		this.yuv_fps_user = yuv_fps_user;
	}

	/**
	 * Same rule as the frame rate: a positive h264_bitrate_user wins over the base bitrate.
	 */
	public int getH264_bitrate() {
		if (h264_bitrate_user > 0)
			return h264_bitrate_user;
		return h264_bitrate;
	}

	public void setH264_bitrate(int h264_bitrate) {
		this.h264_bitrate = h264_bitrate;
	}

	public void setH264_bitrate_user(int h264_bitrate_user) {
		this.h264_bitrate_user = h264_bitrate_user;
	}

	/**
	 * Reads /proc/cpuinfo on each call and returns the text after the first colon-plus-whitespace
	 * of the first line, so "Processor : X" gives "X". The stored cpu_type is overwritten but
	 * never consulted, and an I/O failure returns null.
	 */
	public String getCpu_type() {
		try {
			FileReader fr = new FileReader("/proc/cpuinfo");

			BufferedReader reader = new BufferedReader(fr);
			String text = reader.readLine();
			String[] parts = text.split(":\\s+", 2);

			cpu_type = parts[1];

			reader.close();

			return cpu_type;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;

	}

	public void setCpu_type(String cpu_type) {
		this.cpu_type = cpu_type;
	}

	public String getH264_preset() {
		return h264_preset;
	}

	public void setH264_preset(String h264_preset) {
		this.h264_preset = h264_preset;
	}

	public String getH264_tune() {
		return h264_tune;
	}

	public void setH264_tune(String h264_tune) {
		this.h264_tune = h264_tune;
	}

	public String getH264_idc_level() {
		return h264_idc_level;
	}

	public void setH264_idc_level(String h264_idc_level) {
		this.h264_idc_level = h264_idc_level;
	}

	public String getH264_profile() {
		return h264_profile;
	}

	public void setH264_profile(String h264_profile) {
		this.h264_profile = h264_profile;
	}

	public int getH264_max_bframe() {
		return h264_max_bframe;
	}

	public void setH264_max_bframe(int h264_max_bframe) {
		this.h264_max_bframe = h264_max_bframe;
	}

	public int getH264_gop_size() {
		return h264_gop_size;
	}

	public void setH264_gop_size(int h264_gop_size) {
		this.h264_gop_size = h264_gop_size;
	}

	public int getH264_threads() {
		return h264_threads;
	}

	public void setH264_threads(int h264_threads) {
		this.h264_threads = h264_threads;
	}

	public int getH264_qpmax() {
		return h264_qpmax;
	}

	public void setH264_qpmax(int h264_qpmax) {
		this.h264_qpmax = h264_qpmax;
	}

	public int getH264_qpmin() {
		return h264_qpmin;
	}

	public void setH264_qpmin(int h264_qpmin) {
		this.h264_qpmin = h264_qpmin;
	}

	public int getH264_width() {
		return h264_width;
	}

	public void setH264_width(int h264_width) {
		this.h264_width = h264_width;
	}

	public int getH264_height() {
		return h264_height;
	}

	public void setH264_height(int h264_height) {
		this.h264_height = h264_height;
	}

	public String getH264_ratetol() {
		return h264_ratetol;
	}

	public void setH264_ratetol(String h264_ratetol) {
		this.h264_ratetol = h264_ratetol;
	}

	/**
	 * Computed on each call; the stored h264_other is not changed. With a positive user bitrate,
	 * each colon-separated item containing "crf=" is replaced by a crf chosen from the bitrate:
	 * 500 or less gives 25, and each further 100 lowers it by one, down to 19 above 1000. Example:
	 * user bitrate 550 with "crf=23:vbv-bufsize=256:vbv-maxrate=256" returns
	 * "crf=24:vbv-bufsize=256:vbv-maxrate=256".
	 */
	public String getH264_other() {
		// with a user bitrate, replace the crf option by one matching that bitrate
		if (h264_bitrate_user > 0) {

			if (h264_other.contains("crf=")) {
				String[] params = h264_other.split(":");
				if (params.length > 0) {
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < params.length; i++) {
						if (i > 0)
							sb.append(":");

						if (params[i].contains("crf=")) {
							if (h264_bitrate_user <= 500)
								sb.append("crf=25");
							else if (h264_bitrate_user <= 600)
								sb.append("crf=24");
							else if (h264_bitrate_user <= 700)
								sb.append("crf=23");
							else if (h264_bitrate_user <= 800)
								sb.append("crf=22");
							else if (h264_bitrate_user <= 900)
								sb.append("crf=21");
							else if (h264_bitrate_user <= 1000)
								sb.append("crf=20");
							else if (h264_bitrate_user > 1000)
								sb.append("crf=19");
							else
								sb.append("crf=22");
						} else {
							sb.append(params[i]);
						}
					}
					return sb.toString();
				}

			}

		}
		return h264_other;
	}

	public void setH264_other(String h264_other) {
		this.h264_other = h264_other;
	}

	public String getResolution() {
		return resolution;
	}

	public void setResolution(String resolution) {
		this.resolution = resolution;
	}

	/**
	 * Exposes broadcastMode, which init() branches on, so setType must be called before init().
	 */
	public int getType() {
		return broadcastMode;
	}

	public void setType(int type) {
		this.broadcastMode = type;
	}

	/**
	 * Uses the cache only when the stored "resolution" equals the current key and an h264_preset
	 * was stored. resolution must already be set, which init() does before calling this. The
	 * cached yuv_fps replaces the FPS that init() set just before.
	 */
	private boolean initFromReference(SharedPreferences pref) {
		if (!resolution.equals(pref.getString("resolution", null)))
			return false;

		if (pref.getString("h264_preset", null) == null)
			return false;

		h264_preset = pref.getString("h264_preset", "ultrafast");
		light_sensor = pref.getInt("light_sensor", 10);
		yuv_fps = pref.getInt("yuv_fps", FPS);
		h264_gop_size = pref.getInt("h264_gop_size", 0);
		h264_max_bframe = pref.getInt("h264_max_bframe", 0);
		h264_threads = pref.getInt("h264_threads", 0);
		h264_qpmax = pref.getInt("h264_qpmax", 0);
		h264_qpmin = pref.getInt("h264_qpmin", 0);
		h264_tune = pref.getString("h264_tune", "");
		h264_idc_level = pref.getString("h264_idc_level", "");
		h264_profile = pref.getString("h264_profile", "");

		// Defaults apply only to keys missing from an otherwise valid cache.
		h264_bitrate = pref.getInt("h264_bitrate", 256);
		h264_ratetol = pref.getString("h264_ratetol", "10");
		h264_other = pref.getString("h264_other", "");
		LiveLog.logDebug("h264_settings", "h264 parameters from sharePreference");
		return true;
	}

	/**
	 * Writes every encoder field plus the resolution key, so a later initFromReference for the
	 * same key matches. commit() writes synchronously.
	 */
	private void saveConfigure(SharedPreferences pref) {
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("light_sensor", light_sensor);
		editor.putInt("yuv_fps", yuv_fps);
		editor.putInt("h264_gop_size", h264_gop_size);
		editor.putInt("h264_max_bframe", h264_max_bframe);
		editor.putInt("h264_threads", h264_threads);
		editor.putInt("h264_qpmax", h264_qpmax);
		editor.putInt("h264_qpmin", h264_qpmin);
		editor.putString("h264_tune", h264_tune);
		editor.putString("h264_idc_level", h264_idc_level);
		editor.putString("h264_profile", h264_profile);
		editor.putString("h264_preset", h264_preset);

		editor.putInt("h264_bitrate", h264_bitrate);
		editor.putInt("h264_width", h264_width);
		editor.putInt("h264_height", h264_height);
		editor.putString("h264_ratetol", h264_ratetol);

		editor.putString("h264_other", h264_other);
		editor.putString("resolution", resolution);
		editor.commit();
	}

	/**
	 * Posts the device facts as a UTF-8 form to a URL taken from ConfigureHelper. Only a 200
	 * response whose JSON has a non-null h264_preset is applied. The answer then replaces every
	 * encoder field and the cache; optInt turns missing numbers into 0.
	 */
	private boolean initFromNetwork(SharedPreferences pref) {
		// Refreshes width and height so the request carries the current display size.
		initMetrics(context);

		String url = (String) ConfigureHelper.getObjectValue(12);
		HttpPost request = new HttpPost(url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("mobile.model", model));
		params.add(new BasicNameValuePair("mobile.resolution", resolution));
		params.add(new BasicNameValuePair("mobile.width", String.valueOf(width)));
		params.add(new BasicNameValuePair("mobile.height", String
				.valueOf(height)));

		params.add(new BasicNameValuePair("mobile.cpu_frequency", String
				.valueOf(getCpu_frequency())));
		// getCpu_type can return null, in which case that form value is sent as null.
		params.add(new BasicNameValuePair("mobile.cpu_type", getCpu_type()));
		params.add(new BasicNameValuePair("mobile.core_num", String
				.valueOf(getCore_num())));

		try {
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = BaseApi.execute(request);

			if (response != null
					&& response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String result = EntityUtils.toString(response.getEntity())
						.trim();
				LiveLog.logDebug("videoParam", result);

				JSONObject json = new JSONObject(result);
				if (!json.isNull("h264_preset")) {
					light_sensor = json.optInt("light_sensor");
					yuv_fps = json.optInt("yuv_fps");
					h264_preset = json.optString("h264_preset", null);
					h264_gop_size = json.optInt("h264_gop_size");
					h264_max_bframe = json.optInt("h264_max_bframe");
					h264_threads = json.optInt("h264_threads");
					h264_qpmax = json.optInt("h264_qpmax");
					h264_qpmin = json.optInt("h264_qpmin");
					h264_tune = json.optString("h264_tune", null);
					h264_idc_level = json.optString("h264_idc_level", null);
					h264_profile = json.optString("h264_profile", null);

					h264_bitrate = json.optInt("h264_bitrate");
					h264_ratetol = json.optString("h264_ratetol", null);
					h264_other = json.optString("h264_other", null);

					saveConfigure(pref);

					LiveLog.logDebug("h264_settings", "h264 parameters from network");
					return true;

				} else {
					return false;
				}

			}

			// Any other status is drained and returns false, keeping the current settings.
			if (response != null) {
				response.getEntity().consumeContent();
			}
		} catch (Exception e) {
			// keep the current settings on any failure
		}

		return false;

	}

	/**
	 * Stores the display size in pixels as reported by the resources of the given context.
	 */
	public void initMetrics(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		width = metrics.widthPixels;
		height = metrics.heightPixels;

	}

	/**
	 * Assumes setType, setH264_width and setH264_height have been called, because the mode and the
	 * resolution key come from them.
	 */
	public void init() {
		model = Build.MODEL;

		// h264_width 640 and h264_height 480 give "640_480"; unset fields give "0_0".
		resolution = h264_width + "_" + h264_height;

		initMetrics(context);

		// The preferences object comes from ConfigureHelper and is cast; the encoder settings are
		// cached there and the quality level is read from it.
		SharedPreferences pref = (SharedPreferences) ConfigureHelper
				.getObjectValue(6);

		if (broadcastMode == Stream.LOCAL_RECORD) {
			initDefaultH264EncodingSettings(broadcastMode, pref);
			// Set after the tables, so local recording always runs at FPS.
			yuv_fps = FPS;
		} else if (broadcastMode == Stream.LIVING) {
			// Set before the cache lookup so that a cached yuv_fps can replace it.
			yuv_fps = FPS;
			if (!initFromReference(pref)) {
				initDefaultH264EncodingSettings(broadcastMode, pref);
				light_sensor = 10;

				// Caches fresh table values only when the cache was missing or for another
				// resolution.
				saveConfigure(pref);
			}

			// Runs on each live start after the local values are in place; its result is ignored,
			// so on failure the cached or table values stay.
			initFromNetwork(pref);
		} else if (broadcastMode == Stream.VIDEO_COMMUNICATION) {

			initDefaultH264EncodingSettings(broadcastMode, pref);
			light_sensor = 10;
			// Video communication always uses 10 frames per second, unless a user override is set.
			yuv_fps = 10;
		}
	}

}
