/*
 * Coordinates live media streams around one camera preview. It builds the preview, a plain camera
 * view or the USB kind for a nonzero type, and keeps one outgoing local stream plus a map of
 * received streams keyed by author. Incoming calls and live videos are routed by media type into
 * the subclass hooks startPlay, startCall and promptCheck. While a local stream exists, new live
 * videos are denied and acknowledgements and channel stops are applied to it; otherwise a channel
 * stop or stop() tells the listeners that streaming stopped.
 */
package com.gardavik.utils;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewManager;

import com.gardavik.api.ConfigureHelper;
import com.gardavik.operate.MICOperator;
import com.gardavik.operate.MediaOperator;
import com.gardavik.operate.Operate;
import com.gardavik.stream.LiveStream;
import com.gardavik.stream.LocalStream;
import com.gardavik.stream.PasiveStream;
import com.gardavik.stream.ReceivedStream;
import com.gardavik.stream.RemoteStreamListener;
import com.gardavik.stream.Stream;
import com.gardavik.stream.StreamListener;

import java.util.HashMap;
import java.util.Vector;

public abstract class StreamManager {
	private static final String TAG = "StreamManager";
	CameraPreview cp;

	/** 发起去电的 Stream,本地的视频 */
	protected LocalStream localStream;
	/**
	 * A single remote listener: addrListener replaces it, and removerListener clears it only if
	 * the one passed is the current one.
	 */
	protected RemoteStreamListener rListener;

	Operate operator;

	public void removerListener(RemoteStreamListener rListener) {
		if (this.rListener == rListener) {
			this.rListener = null;
		}
	}
	
	boolean cpinuse = false;

	public void addrListener(RemoteStreamListener rListener) {
		this.rListener = rListener;
	}

	/**
	 * 保存收到的 streams, key is stream.getAuthor()
	 */
	protected HashMap<String, ReceivedStream> remoteStream;

	/**
	 * getInstance returns this as stored; it stays null until assigned.
	 */
	protected static StreamManager instance;

	/**
	 * When the preview is the USB kind, it is handed the stream as well.
	 */
	public void setLocalStream(LocalStream localStream) {
		this.localStream = localStream;
		if (cp instanceof USBCameraPreview) {
			((USBCameraPreview)cp).setStream(localStream);
		}
	}

	public static StreamManager getInstance() {
		return instance;
	}

	protected StreamManager(Context ctx) {
		this(ctx, 0);
	}

	/**
	 * Type 0 builds a CameraPreview and any other value a USBCameraPreview. The USB preview is
	 * given localStream, which is still null during construction.
	 */
	protected StreamManager(Context ctx, int type) {
		if (type == 0) {
			cp = new CameraPreview(ctx);
		}else{
			USBCameraPreview ucameraPreview = new USBCameraPreview(ctx);
			ucameraPreview.setStream(localStream);
			Log.d(TAG, "Enter StreamManager() to update cp");
			cp = ucameraPreview;
		}
		this.listeners = new Vector<StreamListener>();
		remoteStream = new HashMap<String, ReceivedStream>();
		this.context = ctx;
	}
	
	ConfigureHelper helper;
	public ConfigureHelper getHelper() {
		return helper;
	}

	public void setHelper(ConfigureHelper helper) {
		this.helper = helper;
	}

	/**
	 * Each notice method calls a copy of the list, so listeners may add or remove themselves
	 * inside a callback.
	 */
	public void noticeOnStart(Stream stream, StreamListener.StreamRes res) {
		Vector<StreamListener> tempL = new Vector<StreamListener>(listeners);
		for (int i = 0; i < tempL.size(); i++) {
			tempL.get(i).onStart(stream, res);
		}
	}

	public void noticeOnLiveAck(Stream stream, String receiver, String action) {
		Vector<StreamListener> tempL = new Vector<StreamListener>(listeners);
		for (int i = 0; i < tempL.size(); i++) {
			tempL.get(i).onLiveAck(stream, receiver, action);
		}
	}

	/**
	 * The local stream is cleared before notifying, so isRecording is already false inside onStop.
	 */
	public void noticeOnStop(Stream stream, StreamListener.StreamRes res) {
		localStream = null;
		Log.d(TAG, "there are " + listeners.size() + " listeners");
		Vector<StreamListener> tempL = new Vector<StreamListener>(listeners);
		for (int i = 0; i < tempL.size(); i++) {
			tempL.get(i).onStop(stream, res);
		}
	}

	public void noticePictureReady(Stream stream, StreamListener.StreamRes res) {
		Vector<StreamListener> tempL = new Vector<StreamListener>(listeners);
		for (int i = 0; i < tempL.size(); i++) {
			tempL.get(i).onPictureReady(stream, res);
		}
	}

	// to show stream status
	Vector<StreamListener> listeners;

	public void addListener(StreamListener listener) {
		listeners.add(listener);
		Log.d(TAG, "there are " + listeners.size() + " listeners after add");

	}

	public void removeListener(StreamListener listener) {
		listeners.remove(listener);
	}

	public void dealActiveCallIn(ReceivedStream ins) {
		int inMediaType = ins.getInMediaType();
		PasiveStream pss = new PasiveStream();

		// Packs the out type into bits 2 and up and the in type into bits 0 and 1: out 3, in 1
		// gives 3 << 2 | 1 = 13. The reply's out type mirrors the caller's in type.
		pss.setSessionType((ins.getOutMediaType() << 2 | ins.getInMediaType()));

		pss.setInstream(ins);
		pss.setOutMediaType(inMediaType);
		// In type 1 plays if the caller's out type is 3 and otherwise calls with a MICOperator; in
		// type 3 calls with a MediaOperator; other in types do nothing.
		switch (inMediaType) {
		case 1:
			Log.d(TAG, "启动语音上传");
			if (ins.getOutMediaType() == 3) {
				startPlay(ins, pss);
			} else {
				startCall(ins, pss, new MICOperator());
			}
			break;
		case 3:
			startCall(ins, pss, new MediaOperator());
			break;
		}
	}

	/**
	 * to deal Live video
	 */
	public void dealLiveVideo(ReceivedStream outstream, String sourceId) {
		Log.d(TAG, "received from " + outstream.getUser_id());
		// Each received stream is stored by author first, replacing an older one, even if it is
		// later denied.
		remoteStream.put(outstream.getAuthor(), outstream);

		// In type 0 from a source other than "DT" goes to the remote listener only while a local
		// stream exists; otherwise it is just logged.
		if (outstream.getInMediaType() == 0 && !sourceId.equals("DT")) {
			if (localStream != null) {
				if (rListener != null) {
					rListener.onPlay(outstream);
				}
			} else {
				switch (outstream.getOutMediaType()) {
				case 3:
					Log.d(TAG, "收到定向视频");
					break;
				case 1:
					Log.d(TAG, "收到定向语音");
					break;
				}
			}
			return;
		}

		// Returns early after the stream was denied because a local stream is active.
		if (!checkDealNewLiveVideo(outstream))
			return;

		if (outstream.getForce() != 0) {
			promptCheck(outstream);
		} else {
			promptCheck(outstream);
		}
	}

	protected abstract void startPlay(ReceivedStream ins, PasiveStream pss);

	protected abstract void startCall(ReceivedStream ins, PasiveStream pss,
			Operate op);

	protected abstract void promptCheck(ReceivedStream outstream);

	public boolean checkDealNewLiveVideo(ReceivedStream stream) {
		// 已有本地 stream 时拒绝新的 stream
		if (localStream != null) {
			stream.deny();
			return false;
		} else {
			return true;
		}
	}

	/**
	 * action = accept 或 denied 时更新本地 stream，并通知 listeners
	 */
	public void dealLiveAck(String receiver, String action) {
		// The cast throws ClassCastException if the local stream is not a LiveStream; actions
		// other than accept or denied still notify listeners.
		LiveStream stream = ((LiveStream) localStream);
		if (stream != null) {
			if (action.equals("accept")) {
				stream.accepted(receiver);
			} else if (action.equals("denied")) {
				stream.denied(receiver);
			}
			noticeOnLiveAck(stream, receiver, action);
		}
	}

	/**
	 * 对方停止通道：移除收到的 stream，本地 stream 存在时标记为 denied，否则通知停止
	 */
	public void dealChannelStop(String receiver) {
		Log.d(TAG, "received ChannelStop by " + receiver);
		LiveStream stream = ((LiveStream) localStream);
		ReceivedStream rs = remoteStream.remove(receiver);
		if (rs != null) {
			// The received stream is only flagged as stopped, not stopped here.
			rs.setStop(true);
		} else {
			Log.d(TAG, "received stream is null");
		}
		if (stream != null) {
			stream.denied(receiver);
		} else {
			noticeOnStop(null, null);
		}
	}

	void dealMessage() {
	}

	protected Context context;

	/**
	 * The stream is linked to this manager and its operator before start, so callbacks raised
	 * during start can reach both.
	 */
	public void start(Operate operator, Stream stream) {
		stream.setManager(this);
		stream.setOperator(operator);
		stream.start();
		Log.d(TAG, "Enter StreamManager start() to stream " + stream.toString() + " of " + stream.getClass().getCanonicalName());
	}

	public CameraPreview getCp() {
		return cp;
	}

	public void setCp(CameraPreview cp) {
		Log.d(TAG,"Enter stream manager setcp()");
		this.cp = cp;
	}

	/**
	 * With a local stream, stopping is left to it; only without one does the manager detach the
	 * preview and notify a stop itself.
	 */
	public void stop() {
		remoteStream.clear();
		if (localStream != null) {
			Log.d(TAG, "call localStream.stop");
			localStream.stop();
			localStream = null;
		} else {
			Log.d(TAG, "global notice stop");
			detach();
			noticeOnStop(null, null);
		}
	}

	public void pause(boolean pause) {
		if (localStream != null)
			localStream.pause(pause);
	}

	// 将camerview 放入指定的容器
	public void attach(ViewManager mgr, ViewGroup.LayoutParams ly) {
		// Detaching first lets the same preview move between containers, since addView throws when
		// the view already has a parent.
		cp.detach();
		cp.attachToParent(mgr, ly);
	}

	public void detach() {
		cp.detach();
	}

	public boolean isRecording() {
		return localStream != null;
	}

	/**
	 * Null listeners are skipped with a warning.
	 */
	public void OnVidGet(Stream mstream, String vid) {
		for (StreamListener listener : listeners) {
			if (listener != null) {
				listener.onVidGet(mstream, vid);
			} else {
				Log.w(TAG, "Bad listener/activity");
			}
		}
	}
}
