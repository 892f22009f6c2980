package com.gardavik.codec;

/**
 * The audio format handed to the encoder: 44.1 kHz mono.
 */
public class AudioEncoderThread {
	private static final int SAMPLE_RATE = 44100;
	private static final int CHANNEL_COUNT = 1;

	public static int getSampleRate() {
		return SAMPLE_RATE;
	}

	public static int getChannelCount() {
		return CHANNEL_COUNT;
	}
}
