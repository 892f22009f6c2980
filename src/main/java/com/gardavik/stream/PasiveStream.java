/*
 * Answers an incoming call: doAsyncWork first sends an accept ack through the ReceivedStream given
 * to setInstream, returning LIVEACKFAILED if that fails, and innerStop just calls stop.
 */
package com.gardavik.stream;

public class PasiveStream extends CommunicationStream {
	ReceivedStream instream;

	@Override
	StreamListener.StreamRes doAsyncWork() {
		if(instream.sendLiveAck(true)) {
			return super.doAsyncWork();
		}
		else {
			return StreamListener.StreamRes.LIVEACKFAILED;
		}
	}
	@Override
	String getCallType() {
		return "VA";
	}
	@Override
	public int getMode() {
		return VIDEO_COMMUNICATION;
	}
	public void setInstream(ReceivedStream instream) {
		this.instream = instream;
	}
	@Override
	void innerStop() {
		stop();
	}
	
}
