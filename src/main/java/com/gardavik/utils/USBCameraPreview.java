/*
 * Shows a USB video stream on this view's surface instead of an android.hardware.Camera, so
 * getCamera returns null and the operator is handed a null camera. Surface callbacks drive the
 * stream: surfaceChanged starts preview of a LocalUVCStream on the live holder, and
 * surfaceDestroyed stops it and then runs onDestroy. onDestroy tells the operator the camera is
 * released and calls onClose on each registered listener. setStream must be called before the
 * surface changes, or nothing is started. The view is placed with attachToParent and removed with
 * detach, and the camera id can only change while it is detached.
 */
package com.gardavik.utils;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.view.ViewManager;

import com.gardavik.bean.Size;
import com.gardavik.operate.AbstractOperator;
import com.gardavik.stream.LocalStream;
import com.gardavik.stream.LocalUVCStream;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

public class USBCameraPreview extends CameraPreview {
	private static final String TAG = "USBCameraPreview";
	private SurfaceHolder holder;
	/**
	 * Fixed at 640 by 480 for the preview getters; nothing in this class assigns them.
	 */
	private int previewWidth = 640;
	private int previewHeight = 480;

	public int getZoomProgress() {
		return 0;
	}

	public int getPreviewWidth() {
		return previewWidth;
	}

	public int getPreviewHeight() {
		return previewHeight;
	}

	/**
	 * Only a LocalUVCStream is started or stopped by this view; any other LocalStream is stored
	 * and returned but otherwise left alone.
	 */
	private LocalStream stream;

	public LocalStream getStream() {
		return stream;
	}

	public void setStream(LocalStream stream) {
		this.stream = stream;
	}

	private Context context;
	private AbstractOperator cameraOp;

	@Override
	public AbstractOperator getCameraOp() {
		return cameraOp;

	}

	@Override
	public Camera getCamera() {
		return null;
	}

	@Override
	public void addCListeners(CloseListener callback) {
		listeners.add(callback);
	}

	@Override
	public void removeCListeners(CloseListener callback) {
		listeners.remove(callback);
	}

	@Override
	public void setCameraOp(AbstractOperator op) {
		this.cameraOp = op;
		op.setCamera(null);

	}

	@Override
	public void setZoom(int zoom) {

	}

	ViewManager parent;

	@Override
	public void attachToParent(ViewManager parent, ViewGroup.LayoutParams layoutParams) {
		this.parent = parent;
		// Without layout params the view is added as wrap_content in both directions.
		if (layoutParams == null) {
			layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		parent.addView(this, layoutParams);

	}

	/**
	 * call this to remove the view.
	 */
	@Override
	public void detach() {
		if (parent != null) {
			parent.removeView(this);
			// Clearing parent makes a second detach do nothing and lets setCameraId change the id
			// again.
			parent = null;
		}
	}

	private int cameraId = 0;

	public void setCameraId(int cameraid) {
		// While attached, only the current id is accepted; for example, attached with id 0,
		// setCameraId(0) passes and setCameraId(1) throws.
		if (cameraid != this.cameraId && parent != null)
			throw new RuntimeException("currently not support set camera after"
					+ " the camerview is attached");
		this.cameraId = cameraid;
	}

	public int getCameraId() {
		return this.cameraId;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "come to surface Created");
	}

	public USBCameraPreview(Context context) {
		super(context);
		this.context = context;
		holder = getHolder();
		// Registering this view as the holder callback is what routes surface creation, changes
		// and destruction to the methods below.
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	@Override
	public void setDisplayOrientation(int orientation) {
	}

	public void startPreview2() {
		// Passes a null holder to the stream, whereas surfaceChanged passes the live one.
		startUvcPreview(null);
	}


	private void startUvcPreview(SurfaceHolder surfaceHolder) {
		prepareState();

		if (stream != null && stream instanceof LocalUVCStream) {

			LocalUVCStream uvcStream = (LocalUVCStream) stream;
			uvcStream.startPreview(surfaceHolder);
		}
	}

	
	
	public void stopPreview2() {
		stopUvcPreview();
	}
	
	
	private void stopUvcPreview() {

		if (stream != null && stream instanceof LocalUVCStream) {

			LocalUVCStream uvcStream = (LocalUVCStream) stream;
			uvcStream.stopPreview();
		}
	}

	@Override
	public boolean switchCamera(boolean switchToBackCamera) {
		return true;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(TAG, "come to surfaceDestroyed");
		// The stream is stopped before onDestroy, so listeners hear onClose after preview has
		// ended.
		stopUvcPreview();
		onDestroy();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.d(TAG, "come to surfaceChanged");
		Surface mHolder = holder.getSurface();
		// Runs on every surface change, such as a resize, and each time calls startPreview again
		// with the same holder.
		if(stream!=null&&stream instanceof LocalUVCStream){
			LocalUVCStream uvcStream = (LocalUVCStream) stream;
			uvcStream.startPreview(holder);
		}

		if (mHolder == null) {
			return;
		}
	}

	public void onDestroy() {
		Log.d(TAG, "activity destroyed");
		// The operator hears of the release before any close listener runs.
		if (cameraOp != null)
			cameraOp.cameraReleased();
		// A copy is walked so a listener may remove itself inside onClose; listeners stay
		// registered, so calling onDestroy again notifies them again.
		Vector<CloseListener> tmp = new Vector<CloseListener>(listeners);
		for (int i = 0; i < tmp.size(); i++) {
			tmp.get(i).onClose();
		}

	}

	/**
	 * A Vector, so add and remove from other threads are synchronized per call.
	 */
	Vector<CloseListener> listeners = new Vector<CloseListener>();
	Size[] previewSizes = { new Size(176, 144), new Size(352, 288),
			new Size(720, 480) };
	Size[] pictureSizes = { new Size(640, 480), new Size(1280, 720) };
	public static final String PREVIEW_SIZE_VALUES = "preview-size-values";
	public static final String PICTURE_SIZE_VALUES = "picture-size-values";

	private ArrayList<Size> parseSizes(String text) {
		if (text == null)
			return null;
		StringTokenizer tokenizer = new StringTokenizer(text, ",");
		ArrayList<Size> sizeList = new ArrayList<Size>();
		while (tokenizer.hasMoreElements()) {
			Size size = Size.parse(tokenizer.nextToken());
			if (size != null)
				sizeList.add(size);
		}
		if (sizeList.size() == 0)
			return null;
		return sizeList;
	}

	@Override
	public Size[] getSelectableSize(String type) {
		return null;
	}

	@Override
	public int getPic_width() {
		return 0;
	}

	@Override
	public void setPic_width(int pic_width) {

	}

	@Override
	public int getPic_height() {
		return 0;
	}

	@Override
	public void setPic_height(int pic_height) {

	}

	private Size findBestSize(List<Size> list, Size expect) {

		int expectWidth = expect.width;
		int expectHeight = expect.height;
		/* find width that is closest to the aim width */
		List<Size> secondList = new ArrayList<Size>();
		Size res_size = list.get(0);
		for (int i = 1; i < list.size(); i++) {
			if (Math.abs(list.get(i).width - expectWidth) < Math.abs(res_size.width
					- expectWidth)) {
				res_size = list.get(i);
			}
		}
		// find same width size list.
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).width == res_size.width) {
				secondList.add(list.get(i));
			} else {
				if (secondList.size() > 0)
					break;
			}
		}

		/* find height that is closest to the aim height */
		res_size = secondList.get(0);
		for (int i = 1; i < secondList.size(); i++) {
			if (Math.abs(secondList.get(i).height - expectHeight) < Math.abs(res_size.height
					- expectHeight)) {
				res_size = secondList.get(i);
			}
		}
		return res_size;
	}

	@Override
	public void resetVideoSize() {
	}

	@Override
	public android.hardware.Camera.Size getVideoSize() {
		return null;
	}

	private void resetCameraState() {
	}

	/**
	 * Runs at the start of each UVC preview request made through startPreview2.
	 */
	private void prepareState() {
		resetCameraState();
		resetSurfaceState();
	}

	private void resetSurfaceState() {

	}
}
