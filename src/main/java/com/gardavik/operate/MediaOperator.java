/*
 * Video operator that also runs an inner MICOperator, starting, stopping and pausing it along with
 * the camera path; it reports media type 3.
 */
package com.gardavik.operate;

public class MediaOperator extends VideoOperator {

	private MICOperator audio=new MICOperator();
	
	@Override
	protected void real_start() {
		// The stream is handed over before either side starts, so the audio operator has it on its
		// first use.
		audio.stream=stream;
		super.real_start();
		audio.start();
	}

	@Override
	public void stop() {
		super.stop();
		audio.stop();
	}

	@Override
	public void pause(boolean b) {
		super.pause(b);
		audio.pause(b);
	}

	@Override
	public int getMediaType() {
		return 3;
	}
	
	
}
