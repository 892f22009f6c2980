/*
 * Audio-only variant of the video operator: it forwards start, stop, pause and initPerformance to
 * an inner MICOperator that shares its stream, and it reports media type 3.
 */
package com.gardavik.operate;

import com.gardavik.bean.PerformanceValue;

public class AudioOperator extends VideoOperator {
	
	
	private MICOperator audio=new MICOperator();

	@Override
	public void start() {
		status=RUNNING;
		// The stream is copied across at start time because setStream on this operator does not
		// pass it on to the inner operator.
		audio.stream=stream;
		audio.start();
	}

	@Override
	public void stop() {
		audio.stop();
	}

	@Override
	public void pause(boolean b) {
		audio.pause(b);
	}

	@Override
	public void initPerformance(PerformanceValue pv) {
		audio.initPerformance(pv);
	}
	
	@Override
	public int getMediaType() {
		return 3;
	}
}
