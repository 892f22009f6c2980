package com.gardavik.codec;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Hands each queued camera frame, stamped with the recording clock, to the encoder.
 */
public class VideoEncoderThread extends Thread {
	private static final class Frame {
		final byte[] data;
		final long time;

		Frame(byte[] data, long time) {
			this.data = data;
			this.time = time;
		}
	}

	private static final Frame END = new Frame(null, 0);
	private final LinkedBlockingQueue<Frame> frames = new LinkedBlockingQueue<Frame>();
	private final VtcTimeStamp timestamp;
	private FFEnc encoder;
	private volatile int frameCount = 0;

	public VideoEncoderThread(VtcTimeStamp timestamp) {
		super("VideoEncoderThread");
		this.timestamp = timestamp;
	}

	public void setEncoder(FFEnc encoder) {
		this.encoder = encoder;
	}

	/**
	 * The frame is stamped when it is queued, so the time is the camera's, not the encoder's.
	 */
	public void enqueueFrame(byte[] frame) {
		if (frame != null && frame.length > 0) {
			frames.offer(new Frame(frame, timestamp == null ? 0 : timestamp.getTime()));
		}
	}

	/**
	 * Frames queued before this call are still handed on, then the thread ends.
	 */
	public void terminate() {
		frames.offer(END);
	}

	public int getFrameCount() {
		return frameCount;
	}

	@Override
	public void run() {
		try {
			while (true) {
				Frame frame = frames.take();
				if (frame == END)
					break;
				if (encoder != null) {
					encoder.encodeVideoFrame(frame.data, frame.time);
				}
				frameCount++;
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
