/*
 * STAND-IN for the native vtcff media engine's encoder, which is not in this repository and is
 * not rebuilt. It encodes and writes no media: it keeps the recording's timeline, counts the
 * frames and bytes it is handed, and keeps the state of the holder, render, rotation and
 * hidden-camera calls, so the SDK's own code runs on a JVM.
 */
package com.gardavik.codec;

import android.view.SurfaceHolder;

import com.gardavik.bean.MobileConfigBeanClient;
import com.gardavik.stream.LocalStream;

import java.util.HashSet;
import java.util.Set;

public class FFEnc {
	/** The engine writes its own local copy of a recording. */
	public static boolean enableLocalCopy = true;

	private LocalStream stream;
	private SurfaceHolder holder;
	private boolean rendering;
	private int rotation;
	private final Set<Integer> hiddenCameras = new HashSet<Integer>();

	/** The recording's timeline; null while no encoder runs. */
	private VtcTimeStamp clock;
	private long startTime;
	private int frames;
	private long bytes;

	public void setLocalStream(LocalStream stream) {
		this.stream = stream;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	/** Encoder for the phone camera's frames. */
	public synchronized void startRemoteEncoder(int codec, int fps, int bitrate, int sampleRate,
			int channels, String dir, int rotation, MobileConfigBeanClient cfg, int hardCode) {
		start(rotation);
	}

	/** Encoder that captures a USB camera itself; collmode selects its sources. */
	public synchronized void startLocalEncoder(int codec, int fps, int bitrate, int sampleRate,
			int channels, String dir, int rotation, MobileConfigBeanClient cfg, int hardCode,
			int collmode) {
		start(rotation);
	}

	private void start(int rotation) {
		this.rotation = rotation;
		clock = new VtcTimeStamp();
		clock.start();
		startTime = System.currentTimeMillis();
		frames = 0;
		bytes = 0;
	}

	public synchronized void encodeVideoFrame(byte[] frame, long timestamp) {
		frames++;
		bytes += frame.length;
	}

	/** Stops the recording clock (pause). */
	public synchronized void startClock() {
		if (clock != null)
			clock.pause();
	}

	/** Runs the recording clock again (resume). */
	public synchronized void stopClock() {
		if (clock != null)
			clock.resume();
	}

	/** Returns the recorded milliseconds: start to stop, less the paused spans. */
	public synchronized int stopEncoder() {
		if (clock == null)
			return 0;
		int recorded = (int) clock.getTime();
		clock = null;
		rendering = false;
		return recorded;
	}

	/** Bytes handed per second since the encoder started. */
	public synchronized double getUploadSpeed() {
		if (clock == null)
			return 0;
		long elapsed = Math.max(1, System.currentTimeMillis() - startTime);
		return bytes * 1000.0 / elapsed;
	}

	public synchronized void setSurfaceHolder(SurfaceHolder holder) {
		this.holder = holder;
	}

	public synchronized void startRender(SurfaceHolder holder) {
		this.holder = holder;
		rendering = holder != null;
	}

	public synchronized void stopRender() {
		rendering = false;
	}

	public synchronized void hideUvcCamera(int camera) {
		hiddenCameras.add(camera);
	}

	public synchronized void showUvcCamera(int camera) {
		hiddenCameras.remove(camera);
	}

	public synchronized boolean isUvcCameraHidden(int camera) {
		return hiddenCameras.contains(camera);
	}

	public synchronized boolean isRendering() {
		return rendering;
	}

	public synchronized SurfaceHolder getSurfaceHolder() {
		return holder;
	}

	public synchronized int getRotation() {
		return rotation;
	}

	public synchronized int getFrameCount() {
		return frames;
	}
}
