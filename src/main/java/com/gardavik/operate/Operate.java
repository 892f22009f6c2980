/*
 * Lifecycle contract shared by every operator: bind a stream, then start, pause or stop, and
 * report a media type and a frame count.
 */
package com.gardavik.operate;

import com.gardavik.bean.PerformanceValue;
import com.gardavik.stream.Stream;

public interface Operate {

	public void start();
	public void stop();
	public void pause(boolean pause);
	public void setStream(Stream stream);
	public int getMediaType();
	public void initPerformance(PerformanceValue pv);
	
}
