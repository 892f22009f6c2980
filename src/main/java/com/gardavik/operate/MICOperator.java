/*
 * Microphone operator that stores its stream and reports Stream.AUDIO_MEDIA. The other operators
 * forward their start, stop and pause calls to it.
 */
package com.gardavik.operate;

import com.gardavik.bean.PerformanceValue;
import com.gardavik.stream.Stream;

public class MICOperator implements Operate{

	Stream stream;
	
	@Override
	public void setStream(Stream stream) {
		this.stream=stream;
	}

	@Override
	public int getMediaType() {
		return Stream.AUDIO_MEDIA;
	}
	
	@Override
	public void start() {
		
	}

	@Override
	public void stop() {
		
	}

	@Override
	public void pause(boolean b) {
	
	}
	
	@Override
	public void initPerformance(PerformanceValue pv) {
		
	}

}
