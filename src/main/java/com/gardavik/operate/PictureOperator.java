/*
 * Still-picture operator, which the camera also reaches as a picture callback. start needs a
 * camera to be set already. With autofocus it takes the shot in the focus callback, whatever the
 * focus result; without autofocus it shoots at once. The JPEG bytes then go to the stream's
 * pictureReady.
 */
package com.gardavik.operate;

import android.hardware.Camera;

import com.gardavik.bean.PerformanceValue;
import com.gardavik.stream.PictureStream;

public class PictureOperator extends AbstractOperator
    implements Camera.PictureCallback {
	
	
	Camera.ShutterCallback scb;
	boolean autofocus;
	
	private Camera.AutoFocusCallback cb=new Camera.AutoFocusCallback() {
		
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			// The success flag is ignored, so a failed focus still takes a picture.
			camera.takePicture(scb, null, PictureOperator.this);
		}
	};
	
	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		((PictureStream)stream).pictureReady(data);
		// Android stops the preview after takePicture, so it is restarted here to keep the camera
		// feed running.
		camera.startPreview();
	}
	
	public void setScb(Camera.ShutterCallback scb) {
		this.scb = scb;
	}
	
	public void setAutofocus(boolean autofocus) {
		this.autofocus = autofocus;
	}

	@Override
	public void start() {
		if(autofocus){
			camera.autoFocus(cb);
		}else{
			camera.takePicture(scb, null, this);
		}
	}

	@Override
	public void stop() {
		
	}

	@Override
	public void pause(boolean b) {
	
	}
	
	@Override
	public int getMediaType() {
		return 0;
	}
	
	@Override
	public void initPerformance(PerformanceValue pv) {
		
	}
	

}
