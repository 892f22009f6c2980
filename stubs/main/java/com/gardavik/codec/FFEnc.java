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

	private long startTime = -1;
	private long clockStoppedAt = -1;
	private long stoppedTotal = 0;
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
		startTime = System.currentTimeMillis();
		clockStoppedAt = -1;
		stoppedTotal = 0;
		frames = 0;
		bytes = 0;
	}

	public synchronized void encodeVideoFrame(byte[] frame, long timestamp) {
		frames++;
		bytes += frame.length;
	}

	/** Stops the recording clock (pause). */
	public synchronized void startClock() {
		if (clockStoppedAt < 0)
			clockStoppedAt = System.currentTimeMillis();
	}

	/** Runs the recording clock again (resume). */
	public synchronized void stopClock() {
		if (clockStoppedAt >= 0) {
			stoppedTotal += System.currentTimeMillis() - clockStoppedAt;
			clockStoppedAt = -1;
		}
	}

	/** Returns the recorded milliseconds: start to stop, less the paused spans. */
	public synchronized int stopEncoder() {
		if (startTime < 0)
			return 0;
		stopClock();
		int recorded = (int) (System.currentTimeMillis() - startTime - stoppedTotal);
		startTime = -1;
		rendering = false;
		return recorded;
	}

	/** Bytes handed per second since the encoder started. */
	public synchronized double getUploadSpeed() {
		if (startTime < 0)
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
