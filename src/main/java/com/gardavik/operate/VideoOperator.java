/*
 * Camera-to-encoder operator. start attaches this object as the preview callback and starts a
 * VideoEncoderThread, or defers the start until a camera exists. Each preview frame is queued for
 * encoding. The first frame is also saved as a JPEG snapshot, and the callback sleeps to hold the
 * configured fps. pause, stop and camera switches only attach or detach the preview callback.
 */
package com.gardavik.operate;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;

import com.gardavik.bean.PerformanceValue;
import com.gardavik.codec.VideoEncoderThread;
import com.gardavik.live.LiveLog;
import com.gardavik.stream.LocalStream;
import com.gardavik.stream.Stream;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

public class VideoOperator extends AbstractOperator
implements Camera.PreviewCallback {
	
	VideoEncoderThread videoThread;
	private static final String TAG="VideoOperator";
	/**
	 * Set after the first frame whether or not the snapshot succeeded, so a failed snapshot is not
	 * retried.
	 */
	private boolean preview;
	
	/**
	 * Time the previous callback finished. Its first value of 0 makes the first elapsed time very
	 * large, so the first frame never sleeps.
	 */
	long startTime;
	
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if(!preview){
			genPreview(data);
			preview=true;
		}
		videoThread.enqueueFrame(data);
		
		// throttle frames to the configured yuv fps
		long elapsedTime = System.currentTimeMillis() - startTime;
        // For example, at 15 fps the interval is 1000/15 = 66 ms; if 20 ms have passed since the
        // last frame, the callback sleeps 46 ms.
        int frameInterval=1000/((LocalStream)stream).getCfg().getYuv_fps();
        if (elapsedTime < frameInterval)
        {
        	try {
				Thread.sleep(frameInterval-elapsedTime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }
        startTime = System.currentTimeMillis();
	}
	
	// write the first frame as 0.jpg, rotated by the stream's rotation
	private void genPreview(byte[] data){
		try {
			int w=camera.getParameters().getPreviewSize().width;
			int h=camera.getParameters().getPreviewSize().height;
			String path=stream.getDir();
			
			// The frame is treated as NV21 at the current preview size and saved at JPEG quality
			// 80.
			YuvImage image = new YuvImage(data, ImageFormat.NV21,w,h,null);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			image.compressToJpeg(new Rect(0, 0, camera.getParameters()
					.getPreviewSize().width, camera.getParameters()
					.getPreviewSize().height), 80, baos);

			FileOutputStream fos=new FileOutputStream(String.format(path+"/"+"0.jpg"));

			try {
				fos.write(baos.toByteArray());	
			} finally {
				fos.close();
			}
			baos.flush();
			baos.close();
			// Any rotation other than 0 means the saved file is decoded, rotated and written again
			// over the same path at quality 100.
			int degree=stream.getRotation();
			
			
			if(degree==0){
				return;
			}

			Bitmap bmp=BitmapFactory.decodeFile(path+"/"+"0.jpg");
			Matrix matrix = new Matrix();
			matrix.postRotate(degree);  
			Bitmap bmp2 = Bitmap.createBitmap(bmp, 0, 0, w, h, matrix, false);
			
			FileOutputStream myFileOutputStream = new FileOutputStream(String.format(path+"/"+"0.jpg"));
			try {
				bmp2.compress(Bitmap.CompressFormat.JPEG, 100, myFileOutputStream);
				myFileOutputStream.flush();
			} finally {
				myFileOutputStream.close();		
			}
			LiveLog.logDebug(TAG, "onPreviewFrame - wrote bytes: " + data.length);
			
		} catch (Exception e) {
			// Errors are only printed, so a failed snapshot never stops frames from reaching the
			// encoder.
			e.printStackTrace();
		}
	}

	@Override
	public void afterSwitch(Camera c) {
	
		super.afterSwitch(c);
		// The new camera has no callback yet; re-attach only while the encoder thread runs.
		if(status==RUNNING && videoThread!=null){
			setPreviewCallback(this);
		}
	}
	
	@Override
	public void start() {
		LiveLog.logDebug(TAG, "start Video Operator");
		// status becomes RUNNING even when the start is deferred; autoStart records the deferral
		// and isAutoStart exposes it.
		status=RUNNING;
		// without a camera, defer the start until one is available
		if(camera!=null){
			real_start();
		}else{
			autoStart=true;
		}
	}
	
	protected void real_start(){
		LiveLog.logDebug(TAG, "real_start Video Operator");
		setPreviewCallback(this);
		// The encoder thread uses the stream's timestamp and encoder, so the stream must be bound
		// before the start.
		videoThread = new VideoEncoderThread(stream.getTimestamp());
		videoThread.setEncoder(stream.getFfenc());
		videoThread.start();	
	
	}

	@Override
	public void stop() {
		try {
			// A failure while detaching is ignored so that the status change and encoder
			// termination still happen.
			setPreviewCallback(null);
		} catch (Exception c) {
		}
		// With status at PENDING, a later afterSwitch will not re-attach the callback. videoThread
		// is kept, so initPerformance can still read its frame count.
		status=PENDING;
		if (videoThread != null) {
			videoThread.terminate();
		}
	}

	@Override
	public void pause(boolean b) {
		// Pausing only detaches the preview callback; the encoder thread keeps running but gets no
		// new frames.
		if (b) {
			setPreviewCallback(null);
		} else {
			setPreviewCallback(this);
		}
	}
	
	@Override
	public int getMediaType() {
		return Stream.VIDEO_MEDIA;
	}
	
	/**
	 * With no camera this does nothing, so pause or stop before a camera arrives is harmless.
	 */
	final void setPreviewCallback(Camera.PreviewCallback cb){
		if(camera!=null)camera.setPreviewCallback(cb);
	}
	
	@Override
	public void initPerformance(PerformanceValue pv) {
		// No frame is counted before real_start has created videoThread.
		if (videoThread != null)
			pv.setTotalFrameCount(videoThread.getFrameCount());
	}

}
