package com.gardavik.codec;

/**
 * Clock of the recording: milliseconds since start, less the time spent paused.
 */
public class VtcTimeStamp {
	private long startTime = -1;
	private long pausedAt = -1;
	private long pausedTotal = 0;

	public synchronized void start() {
		startTime = System.currentTimeMillis();
		pausedAt = -1;
		pausedTotal = 0;
	}

	public synchronized void pause() {
		if (pausedAt < 0) {
			pausedAt = System.currentTimeMillis();
		}
	}

	public synchronized void resume() {
		if (pausedAt >= 0) {
			pausedTotal += System.currentTimeMillis() - pausedAt;
			pausedAt = -1;
		}
	}

	/**
	 * 0 before start; while paused the clock stands still.
	 */
	public synchronized long getTime() {
		if (startTime < 0)
			return 0;
		long now = pausedAt >= 0 ? pausedAt : System.currentTimeMillis();
		return now - startTime - pausedTotal;
	}
}
