/*
 * Base for camera-driven operators, holding the stream, the camera and a status that starts at 0
 * until a subclass sets PENDING or RUNNING. A camera switch calls beforeSwitch, which detaches the
 * old camera's preview callback, and then afterSwitch with the new camera.
 */
package com.gardavik.operate;

import android.hardware.Camera;

import com.gardavik.stream.Stream;

public abstract class AbstractOperator implements Operate {

	Stream stream;
	boolean autoStart;
	static int PENDING=1;
    static  int RUNNING=2;
	int status;
	protected Camera camera;

	public boolean isAutoStart() {
		return autoStart;
	}

	public void beforeSwitch() {
		if(camera!=null){
			camera.setPreviewCallback(null);
		}
		camera=null;
	}
	
	public void afterSwitch(Camera c) {
		this.camera=c;
	}
	
	public void setCamera(Camera camera) {
		this.camera = camera;
	}

	@Override
	public void setStream(Stream stream) {
		this.stream = stream;
		// Registers this operator through setCameraOp on the manager's getCp() object, so a stream
		// must already have a manager before it is passed in here.
		stream.getManager().getCp().setCameraOp(this);
	}
	
	public void cameraReleased(){
		camera=null;
	}

	public Camera getCamera() {
		return camera;
	}

}
