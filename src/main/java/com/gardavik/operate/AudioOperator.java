package com.gardavik.operate;

public class AudioOperator extends VideoOperator {
	
	
	private MICOperator audio=new MICOperator();

	@Override
	public void start() {
		// Only the microphone path starts; no encoder thread or preview callback is set up.
		status=RUNNING;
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
	public int getMediaType() {
		return 3;
	}
}
