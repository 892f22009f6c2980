/*
 * Callback through which a listener receives a ReceivedStream in onPlay.
 */
package com.gardavik.stream;

public interface RemoteStreamListener {
	
	public void onPlay(ReceivedStream stream);
}
