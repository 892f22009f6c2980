/*
 * Wraps a native playback library behind controls an activity can call. The constructor creates a
 * SurfaceView, loads the native libraries for the running Android version, posts a buffering
 * prompt and, for m3u8 sources, starts an AsyncTask that sums the playlist's segment durations.
 * onStart launches a PlayerThread that waits for the surface and then calls nativePlayerInit
 * followed by nativePlayerMain. Most other controls reach native code only after that thread sets
 * mStarted. Resize and prompt work is posted to mHandler, which runs on the thread that built the
 * player. The surface callback, onStop and PlayerThread share surfaceAvailable and mSurfaceView as
 * the signals for whether playback may proceed.
 */
package com.gardavik.player;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.gardavik.live.LiveLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;

public class MediaPlayer {
	/**
	 * Layout resource id that ProgressDialogView uses as its content view when the dialog is
	 * created.
	 */
	private int 					progressView_id = 0;
	/**
	 * Read only for live streams, where true selects stream type 2 instead of 1 for
	 * nativePlayerInit.
	 */
	private boolean					needAec = false;
	public boolean isNeedAec() {
		return needAec;
	}

	public void setNeedAec(boolean needAec) {
		this.needAec = needAec;
	}

	/**
	 * handler to process user's message from UI
	 */
	Handler mHandler = new Handler() {
		// The four size codes are passed straight to onResize as its mode. The prompt codes create
		// the dialog lazily and drop it after dismissal, so the next show builds a fresh one.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case VIDEO_SIZE_ORIGIN:
			case VIDEO_SIZE_4to3:
			case VIDEO_SIZE_16to9:
			case VIDEO_SIZE_FULLSCREEN:
				onResize(msg.what);
				break;
			case SHOW_BUFFERING_PROMPT:
				if (mDialog == null) {
					mDialog = new ProgressDialogView(mContext);
				}
				mDialog.show();
				break;
			case DISMISS_BUFFERING_PROMPT:
				if (mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
				}
				break;
			}
		}
	};

	/**
	 * surface holder callback
	 */
	private final SurfaceHolder.Callback surfaceHolderCallback = new SurfaceHolder.Callback() {
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
			// These two callbacks toggle the flag that PlayerThread polls before starting, pausing
			// or resuming, and that onResize and onSeek2 check.
			public void surfaceCreated(SurfaceHolder holder) {
				LiveLog.logDebug(TAG, "surfaceCreated");
				surfaceAvailable = true;
			}
			public void surfaceDestroyed(SurfaceHolder holder) {
				LiveLog.logDebug(TAG, "SurfaceDestroyed");
				surfaceAvailable = false;
			}
	};
	
	/**
	 * True when no playlist parse is pending. Live streams never parse one, so the constructor
	 * sets it from isLiveStream, and calcDuration clears it until a parse succeeds.
	 */
	private boolean			durDone						=		true;
	
	/**
	 * The first four values serve both as onResize modes and as handler message codes; the last
	 * two are handler messages only.
	 */
	public static final int	VIDEO_SIZE_ORIGIN			=		0;
	public static final int	VIDEO_SIZE_4to3				=		1;
	public static final int	VIDEO_SIZE_16to9			=		2;
	public static final int	VIDEO_SIZE_FULLSCREEN		=		3;
	public static final int SHOW_BUFFERING_PROMPT 		=		4;
	public static final int DISMISS_BUFFERING_PROMPT 	=		5;
	
	private static final String TAG = "PLAYER";
		
	private Context 		mContext = null;
	private String	 		fileName;
	public	boolean			mNeedResize = true;
	
	private volatile SurfaceView mSurfaceView = null;
	private Surface				mSurface;
	private SurfaceHolder 		surfaceHolder = null;
	private volatile boolean	surfaceAvailable = false;
	/**
	 * Box the surface is fitted into; it stays 0x0 until setSurfaceViewOriginSize or
	 * setFullScreenSize fills it.
	 */
	private int					fsWidth = 0;
	private int					fsHeight = 0;
	/**
	 * Source size used by onResize until setSurfaceViewOriginSize supplies a nonzero width and
	 * height.
	 */
	private int					originWidth = 352;
	private int					originHeight = 288;
	
	private double				mTotalDuration = 0;
	private boolean				mStarted = false;
	private boolean				mStarting = false;
	/**
	 * Starts true so that onResume before start does nothing; PlayerThread clears it when playback
	 * begins, and isPlaying returns its negation.
	 */
	private boolean				mPaused = true;
	private boolean				isLiveStream = false;
	private int					hasAudio = 1;
	private int					hasVideo = 1;
	
	private boolean				hwDecode = false;
	
	private ProgressDialog		mDialog		= null;
	
	private boolean				androidM = false;
		
	/**
	 * Assumes the source has both audio and video.
	 */
	public MediaPlayer(Context ctx, String fname, boolean resize, boolean hwplay, int progress_id){
		this(ctx, fname, 1, 1, resize, hwplay, progress_id);
	}
	
	public MediaPlayer(Context ctx, String fname, int hasa, int hasv, boolean resize, boolean hwplay, int progress_id) {
		mContext = ctx;
		hasAudio = hasa;
		hasVideo = hasv;
		isLiveStream = fname.toLowerCase().startsWith("rtsp://");
		durDone = isLiveStream;
		mNeedResize = resize;
		hwDecode = hwplay;
		progressView_id = progress_id;
		// Runs after the flags are set because init reads hwDecode on the oldest platform branch
		// and may rewrite fileName.
		init(fname);
	}
	
	// return the surface view if need to display video
	public SurfaceView getSurfaceView() {
		return mSurfaceView;
	}
	
	// interface to be called by activity
	public void onStart() {
		// Start runs on its own thread because it may block waiting for the surface. Only the
		// first call starts it.
		if (!mStarted && !mStarting) {
			mStarting = true;
			new PlayerThread(PlayerThread.MODE_START).start();
		}
	}
	
	/**
	 * Native exit happens only if playback started, but the context and view are cleared either
	 * way; a nulled view also ends any PlayerThread wait loop.
	 */
	public void onStop() {
		if (mStarted) {
			nativePlayerExit();
			mStarted = false;
		}
		mContext = null;
		surfaceAvailable = false;
		mSurfaceView = null;
	}
	
	public void onResume() {
		// mPaused prevents a second native resume while already playing; onPause guards native
		// pause the same way.
		if (mStarted && mPaused) {
			nativePlayerResume();
			mPaused = false;
		}
	}
	
	public void onPause() {
		if (mStarted && !mPaused) {
			nativePlayerPause(0);
			mPaused = true;
		}
	}
	
	/**
	 * Unlike onResume, these run on a PlayerThread that first waits for the surface. They are
	 * skipped when the source has no video.
	 */
	public void onResumeFromActi() {
		if (mStarted && hasVideo != 0) {
			new PlayerThread(PlayerThread.MODE_RESUME).start();
		}
	}
	
	public void onPauseFromActi() {
		if (mStarted && hasVideo != 0) {
			new PlayerThread(PlayerThread.MODE_PAUSE).start();
		}
	}
	
	public void onForward() {
		if (mStarted) {
			nativePlayerForward();
		}
	}
	
	public void onBackward() {
		if (mStarted) {
			nativePlayerRewind();
		}
	}
	
	public void onSeek(int sec) {
		if (mStarted) {
			nativePlayerSeek(sec);
		}
	}
	
	/**
	 * Unlike onSeek, this variant passes the surface to native code and requires the surface to be
	 * available.
	 */
	public void onSeek2(int sec) {
		if (mStarted && surfaceAvailable) {
			nativePlayerSeek2(mSurface, sec);
		}
	}
	
	public Bitmap onCapture() {
		// Sized for at most 1280x720 pixels at 4 bytes each (ARGB_8888), which is 3,686,400 bytes.
		byte[]	frame_buf = new byte[1280*720*4];
		ByteBuffer	ibuf = ByteBuffer.wrap(frame_buf);
		int[]		size = new int[2];
		Bitmap	bm = null;
		
		onCapture(frame_buf, size);
		// Native code writes width and height into size. A frame is kept only if both are positive
		// and the pixel count fits the buffer: 640x360 = 230,400 passes, 1920x1080 fails. Before
		// start, size stays {0,0} and null is returned.
		if (size[0] > 0 && size[1] > 0 && (size[0]*size[1]) <= (1280*720)) {
			bm = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
			bm.copyPixelsFromBuffer(ibuf);
		} else {
			LiveLog.logError(TAG, "invalid params captured:" + size[0] + "," + size[1]);
		}
		
		return bm;
	}
	
	protected void onCapture(byte[] dst, int[] sizes) {
		if (mStarted) {
			nativePlayerCapture(dst, sizes);
		}
	}
	
	/**
	 * Fits the chosen aspect ratio into the fsWidth x fsHeight box and centers it. Example for
	 * 4to3 with a 1080x1920 box and a 352x288 source: rw=4, rh=3; 4*1920 >= 3*1080, so width=1080,
	 * height=810, top margin (1920-810)/2 = 555.
	 */
	public void onResize(int mode) {
		// set surface size and margins
		int	w = originWidth;
		int h = originHeight;
		double rw, rh;
		
		if (!mStarted || !surfaceAvailable) {
			return;
		}
		
		if (mSurfaceView == null) {
			LiveLog.logError(TAG, "when resize, surfaceView is null");
			return;
		}
		
		ViewGroup.MarginLayoutParams lp =
                (ViewGroup.MarginLayoutParams) mSurfaceView.getLayoutParams();
		
		rw = w;
		rh = h;
		
		// For 4to3 and 16to9 the source orientation decides whether the ratio is flipped.
		// Fullscreen uses the box's own ratio, so it fills the box exactly. Unknown modes keep the
		// source ratio.
		switch	(mode) {
		case	VIDEO_SIZE_ORIGIN:
			rw = w;
			rh = h;
			break;
		
		case	VIDEO_SIZE_4to3:
			if (w < h) {
				rw = 3; rh = 4;
			} else {
				rw = 4; rh = 3;
			}
			break;
			
		case	VIDEO_SIZE_16to9:
			if (w < h) {
				rw = 9; rh = 16;
			} else {
				rw = 16; rh = 9;
			}
			break;
		
		case	VIDEO_SIZE_FULLSCREEN:
			rw = fsWidth;
			rh = fsHeight;
			break;
		}
		
		// Compares the aspect ratios by cross-multiplying: true when the target is at least as
		// wide as the box, so width is pinned to the box and height follows.
		if (rw * fsHeight >= rh * fsWidth) {
			lp.width = fsWidth;
			lp.height = (int)(fsWidth / rw * rh);
		} else {
			lp.width = (int)(fsHeight / rh * rw);
			lp.height = fsHeight;
		}
		
		// center the surfaceView
		int x = (fsWidth - lp.width)/2;
		int y = (fsHeight - lp.height)/2;
		// Right and bottom margins take whatever is left, so a box of 1081 with width 1080 gives
		// left 0 and right 1.
		lp.setMargins(x, y, fsWidth - lp.width - x, fsHeight - lp.height - y);
		mSurfaceView.setLayoutParams(lp);
	}
	
	/**
	 * Reflects only the Java-side pause flag, not the native state.
	 */
	public boolean isPlaying() {
		return !mPaused;
	}
	
	public boolean isEof(){
		return nativePlayerEof();
	}
	
	public double getDuration() {
		return mTotalDuration;
	}
	
	/**
	 * Passed to nativePlayerInit at start. For m3u8 sources it holds whatever the parse task has
	 * stored by then, which is 0 before the task finishes.
	 */
	public double getValidDuration() {
		return mTotalDuration;
	}
	
	/**
	 * Skips the native call and returns 0 before playback starts.
	 */
	public final double getPlayPos(){
		return (!mStarted) ? 0 : nativePlayerCurrentDuration();
	}
	
	/**
	 * A zero width or height keeps the previous source size. The box comes from display metrics
	 * when mNeedResize is set, otherwise from the small_fs setters. The resize is posted, and
	 * onResize ignores it until playback started and the surface exists.
	 */
	public void setSurfaceViewOriginSize(int w, int h){
		if (w != 0 && h != 0) {
			originWidth = w;
			originHeight = h;
		}
		if (mNeedResize) {
			DisplayMetrics metric = mContext.getResources().getDisplayMetrics();
			fsWidth = metric.widthPixels;
			fsHeight = metric.heightPixels;
		}
		else {
			fsWidth = small_fs_width;
			fsHeight = small_fs_height;
		
		}
		mHandler.sendEmptyMessage(VIDEO_SIZE_ORIGIN);
	}
	
	/**
	 * Same posting as above, but the caller chooses between the display box and the small box on
	 * each call.
	 */
	public void setFullScreenSize(boolean fullScreen) {
		DisplayMetrics metric = mContext.getResources().getDisplayMetrics();

		if (fullScreen) {
			fsWidth = metric.widthPixels;
			fsHeight = metric.heightPixels;
		} else {
			fsWidth = small_fs_width;
			fsHeight = small_fs_height;
		}
		mHandler.sendEmptyMessage(VIDEO_SIZE_ORIGIN);
	}
	
	public void showBufferingPrompt(){
		mHandler.sendEmptyMessage(SHOW_BUFFERING_PROMPT);
	}
	
	public void dismissBufferingPrompt(){
		mHandler.sendEmptyMessage(DISMISS_BUFFERING_PROMPT);
	}
	
	/**
	 * Overwrites whatever the m3u8 parse task stored.
	 */
	public void setTotalDuration(double t) {
		mTotalDuration = t;
	}
	
	public void setAVFlag(int hasa, int hasv) {
		hasAudio = hasa;
		hasVideo = hasv;
	}
		
	/**
	 * Order matters: the surface and callback are set up before any library loads, and fileName
	 * may be rewritten twice before PlayerThread hands it to native code.
	 */
	private void init(String fn) {
		fileName = fn;
				
		mSurfaceView = new SurfaceView (mContext);
		surfaceHolder = mSurfaceView.getHolder();
		mSurface = surfaceHolder.getSurface();
		surfaceHolder.addCallback(surfaceHolderCallback);
	
		// The shared library loads first; exactly one version-specific library follows, chosen by
		// the highest matching API level.
		System.loadLibrary("vtcff");
		
		// Recorded here so that PlayerThread can force software decoding on these platforms.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			androidM = true;
		} else {
			androidM = false;
		}
		
		// load the codec wrapper library matching the platform version
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			System.loadLibrary("ng");
		} else
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			System.loadLibrary("lp");
		} else
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			System.loadLibrary("jb"); 
		} else
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
        	System.loadLibrary("ics");
        } else {
        	// Only the oldest branch sets the push-buffer surface type, and only when hardware
        	// decoding was requested.
        	if (hwDecode) {
        		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        	}
        	System.loadLibrary("gb");
        }
		
		// Posted rather than shown directly, so the dialog is created on the handler's thread.
		showBufferingPrompt();
		
		if (fileName.toLowerCase().endsWith("m3u8")) {
			// for an http m3u8 url, use the local cached m3u8 file if there is one
			if (fileName.toLowerCase().startsWith("http")) {
				String prefix = fileName.substring(fileName.lastIndexOf('/')+1, fileName.lastIndexOf('.'));
				File dirPath = new File(Environment.getExternalStorageDirectory() + "/MyVTCDownload");
				File prefixPath = new File(Environment.getExternalStorageDirectory() + "/MyVTCDownload/" 
						+ prefix);
				String localpath = Environment.getExternalStorageDirectory() + "/MyVTCDownload/" 
						+ prefix + "/" + prefix + ".m3u8";
				// A missing download directory is created and the network URL is kept. The local
				// playlist is used only when the directory, its subfolder and the playlist file
				// all exist.
				if (!dirPath.exists()) {
					dirPath.mkdirs();
				} else if (!prefixPath.exists() || !(new File(localpath).exists())) {
					
				} else { // when an existing local cache hits, use local m3u8 file instead of the network url one
					fileName = localpath;
				}
			}
			
			LiveLog.logDebug(TAG, "Start to play video : " + fileName);
			// Parses whichever playlist was chosen, local or remote.
			calcDuration(fileName);
		}
		
		// http mp4 urls are played through the cache
		if (fileName.toLowerCase().startsWith("http://") &&
			fileName.toLowerCase().endsWith(".mp4")) {
			LiveLog.logDebug(TAG, "will play http mp4, try to cache it");
			fileName = "cache:" + fileName;
		}
	}
	
	
	private void calcDuration(String strLocalm3u8) {
		durDone = false;
		new DurationParseTask().execute(strLocalm3u8);
	}
	
	// native player function
	private native int nativePlayerInit(int streamType, int hasAudio, int hasVideo, double dur, Surface surface, int hwCodec);
	private native int nativePlayerMain(String fileName);
	
	private native int nativePlayerExit();
	private native int nativePlayerResume();
	private native int nativePlayerPause(int sc);
	private native int nativePlayerForward();
	private native int nativePlayerRewind();
	private native int nativePlayerPrev();
	private native int nativePlayerNext();
	private native int nativePlayerSeek(int sec);
	private native int nativePlayerSeek2(Surface surface, int sec);
	private native int nativePlayerCapture(byte[] buf, int[] sizes);
	private native double nativePlayerCurrentDuration();
	private native double nativePlayerTotalDuration();
	private native void nativeSetMediaPlayerCallback();
	private native boolean nativePlayerEof();
	
	// sums the EXTINF durations of an m3u8 playlist
	class DurationParseTask extends AsyncTask<String, Long, Double> {
		protected Double parseDuration(String... params) {
			double times = 0;
			int sliceCount = 0;
			
			if (params.length > 0) {
				BufferedReader reader = null;
				String strLocalm3u8 = params[0];
				try {
					if (strLocalm3u8.startsWith("http://")) {
						URL url = new URL(strLocalm3u8);
						URLConnection conn = url.openConnection();
						reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					}  else {// is local file
						FileInputStream fin = new FileInputStream(strLocalm3u8);
						reader = new BufferedReader(new InputStreamReader(fin));
					}
					String string;
					while ((string = reader.readLine()) != null) {
						if (string.contains("EXTINF"))
						{
							String str = string.substring(string.lastIndexOf(':') + 1, string.lastIndexOf(","));
							sliceCount++;
							double tmp = Double.parseDouble(str);
							times += tmp;
						}
					}
					// The total is written straight into the outer field from the background
					// thread before it is returned.
					mTotalDuration = times;
					durDone = true;
					if (reader != null) {
						reader.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
					LiveLog.logError(TAG, "Error in calculating duration of m3u8 file");
				}
			}
			return mTotalDuration;
		}
		
		protected Double doInBackground(String... params) {
			return parseDuration(params);
		  }
	}
	
	private class ProgressDialogView extends ProgressDialog {
		
		public ProgressDialogView(Context context, int theme) {
			super(context, theme);
		}
		
		public ProgressDialogView(Context context) {
			super(context);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Replaces the dialog's standard layout with the resource id given to the MediaPlayer
			// constructor.
			this.setContentView(progressView_id);
		}
		
		@Override
		public void setMessage(CharSequence message) {
			super.setMessage(message);
		}
	}
	
	/**
	 * Each request gets its own thread, so start, pause and resume can wait for the surface
	 * without blocking the caller.
	 */
	private class PlayerThread extends Thread {
		
		public static final int MODE_START = 0;
		public static final int MODE_PAUSE = 1;
		public static final int MODE_RESUME = 2;
		
		private int mode;
		
		public PlayerThread(int mode) {
			this.mode = mode;
		}
		
		@Override
		public void run() {
			switch (mode) {
			case MODE_START:
				// wait until the surface is available, or onStop has dropped the view
				while( ((hasVideo != 0) && (surfaceAvailable == false)) && mSurfaceView != null) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// After onStop, no native call is made.
				if (mSurfaceView == null)
					break;
				
				mStarted = true;
				mPaused = false;
				
				// Stream type: 0 for non-live sources, 1 for live, 2 for live with needAec set.
				int streamTp = 0;
				if (isLiveStream) {
					streamTp = 1;
					if(isNeedAec()){
						streamTp = 2;
					}
				}
				
				// register the JNI callback
				nativeSetMediaPlayerCallback();
				
				// hardware decoding is disabled on Android M and later
				if (androidM) {
					hwDecode = false;
				}
				
				// Init gets the Surface captured in init and the hardware flag as 1 or 0.
				// nativePlayerMain then runs on this same thread with the final fileName, which
				// may be a local playlist path or carry the cache: prefix.
				nativePlayerInit(streamTp, hasAudio, hasVideo, getValidDuration(), mSurface, hwDecode ? 1 : 0);
				nativePlayerMain(fileName);
				break;
				
			case MODE_PAUSE:
				// Ends under the same conditions as the start wait. Native pause then receives 1,
				// not the 0 that onPause passes.
				while( ((hasVideo != 0) && (surfaceAvailable == false)) && mSurfaceView != null) {
		
				}
				if (mSurfaceView == null)
					break;
				
				nativePlayerPause(1);
				mPaused = true;
				break;
				
			case MODE_RESUME:
				while( ((hasVideo != 0) && (surfaceAvailable == false)) && mSurfaceView != null) {
			
				}
				if (mSurfaceView == null)
					break;
				
				nativePlayerResume();
				mPaused = false;
				break;
			}
		}
	}

	/**
	 * The small box is used when mNeedResize is false or when setFullScreenSize is called with
	 * false.
	 */
	public void setSmall_fs_width(int small_fs_width) {
		this.small_fs_width = small_fs_width;
	}

	private int small_fs_width = 0;
	private int small_fs_height = 0;
	public void setSmall_fs_height(int small_fs_height) {
		this.small_fs_height = small_fs_height;
	}
}
