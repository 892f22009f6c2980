/*
 * Hosts an Android camera preview on a SurfaceView. The surface callbacks open a camera, fit
 * preview and picture sizes to the camera's advertised lists, start the preview and hand the
 * camera to an optional operator. When the surface goes, the camera is released and close
 * listeners are notified. With more than one camera, the id comes from stored preferences, and
 * switchCamera flips between ids 0 and 1, reapplying the remembered zoom and flash mode before
 * restarting the preview. Zoom, flash and orientation calls reach the hardware only while a camera
 * is held, but zoom and flash values are kept either way.
 */
package com.gardavik.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.WindowManager;

import com.gardavik.api.ConfigureHelper;
import com.gardavik.bean.Size;
import com.gardavik.operate.AbstractOperator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

@SuppressWarnings("deprecation")
public class CameraPreview extends SurfaceView implements
		SurfaceHolder.Callback {

	private static final String TAG = "CameraPreivew";
	// 调节zoom滑动条时，保存其状态
	private int zoomProgress = 0;
	private SurfaceHolder mHolder;
	private Camera mCamera;
	/**
	 * Last applied preview size, written by setVideoSize; the 352x288 start values are what
	 * getPreviewWidth/Height report before any camera has been sized.
	 */
	private int width = 352;
	private int height = 288;
	
	public int getZoomProgress() {
		return zoomProgress;
	}

	public int getPreviewWidth() {
		return width;
	}

	public int getPreviewHeight() {
		return height;
	}

	public AbstractOperator getCameraOp() {
		return cameraOp;
	}

	public Camera getCamera() {
		return mCamera;
	}
	
	private AbstractOperator cameraOp;
	/**
	 * A Vector, so add and remove are synchronized; onDestroy walks a copy so a listener may
	 * unregister itself from inside onClose.
	 */
	Vector<CloseListener> cListeners = new Vector<CloseListener>();

	private int cameraId = 0;

	public void addCListeners(CloseListener listener) {
		cListeners.add(listener);
	}

	public void removeCListeners(CloseListener listener) {
		cListeners.remove(listener);
	}

	/**
	 * The operator is kept even while no camera is open, so a deferred start runs once one is;
	 * it gets the camera only when one is open.
	 */
	public void setCameraOp(AbstractOperator cameraOp) {
		this.cameraOp = cameraOp;
		if (mCamera != null) {
			cameraOp.setCamera(mCamera);
		}
	}

	/**
	 * A different id is refused once attached; clearing mCamera makes the next surfaceCreated open
	 * a camera again instead of reusing the held one.
	 */
	public void setCameraId(int cameraId) {
		if (cameraId != this.cameraId) {// 非初次赋值
			if (this.parentWindow != null) {
				throw new RuntimeException(
						"currently not support set camera after the camerview is attached");
			}
			mCamera = null;
		}
		this.cameraId = cameraId;
	}

	public int getCameraId() {
		return cameraId;
	}

	/**
	 * The view registers itself as its holder's callback, so the camera follows the surface:
	 * surfaceCreated opens and previews, surfaceDestroyed stops and releases.
	 */
	public CameraPreview(Context context) {
		super(context);

		this.context = context;

		mHolder = getHolder();
		mHolder.addCallback(this);
		// deprecated setting
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		// A tap asks for a one-shot autofocus with no completion callback, while a camera is held.
		setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Log.d(TAG,"camre view clicked");
				if (mCamera != null)
					mCamera.autoFocus(null);// 加入自动聚焦
			}
		});
	}

	/**
	 * Non-null exactly while attached through attachToParent; setCameraId checks it.
	 */
	ViewManager parentWindow;

	/**
	 * A null lp becomes wrap-content in both dimensions.
	 */
	public void attachToParent(ViewManager root, ViewGroup.LayoutParams lp) {
		parentWindow = root;
		if (lp == null) {
			lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		root.addView(this, lp);
	}

	/**
	 * Repeated calls do nothing after the first because parentWindow is cleared.
	 */
	public void detach() {
		if (parentWindow != null) {
			parentWindow.removeView(this);
			parentWindow = null;
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "come to surface Created");
		// The Surface has been created, now tell the camera where to draw the
		// preview.
		if (mCamera == null) {
			Log.d(TAG, "open camera");
			// A single camera forces id 0; otherwise the id last saved by switchCamera is read,
			// defaulting to 0.
			if (Camera.getNumberOfCameras() == 1) {
				cameraId = 0;
			} else {
				cameraId = ((SharedPreferences) ConfigureHelper
						.getObjectValue(6))
						.getInt("cameraId", 0);
			}
			// An open failure leaves mCamera null, and the operator is then handed that null.
			try {
				mCamera = Camera.open(cameraId);
			} catch (Exception e) {
				mCamera = null;
			}
			if (cameraOp != null) {// set as soon as open camera, to allow
									// getCamera happen
				cameraOp.setCamera(mCamera);
			}
		}
		// Also runs when a camera was already held, so a recreated surface is bound to the
		// existing camera.
		startPreview(holder);
	}
	/**
	 * Errors are logged and swallowed, so the camera keeps its previous settings and the caller
	 * carries on.
	 */
	private void applyParameters(Camera camera, Camera.Parameters params) {
        try {
            // 调用 setParameters 设置参数
            camera.setParameters(params);
        } catch (Exception e) {
            Log.e(TAG, "camera.setParameters() failed:"+e.toString());
        }
    }
	
	/**
	 * Returns true only when params was edited; it returns false if the camera lists no flash
	 * modes, the mode equals the current one, or the mode is unsupported. Only params changes, and
	 * the caller must apply it.
	 */
	private boolean trySetFlashMode(Camera.Parameters params, String flashMode) {
        List<String> supportedModes = params.getSupportedFlashModes();
        if (supportedModes == null) {
            Log.e(TAG, "flash not supported");
            return false;
        }
        final String oldMode = params.getFlashMode();
        if (oldMode.equals(flashMode)) {
        	Log.d(TAG,"ignore same flash mode");
            return false; // 没有变化
        }
        if (supportedModes.contains(flashMode)) {
            params.setFlashMode(flashMode);
            return true;
        }
        Log.e(TAG, "flash mode: "+flashMode +" not supported");
        return false;
    }
	
	private String flashMode = null;

	/**
	 * The mode is stored even without a camera, so switchCamera can later reapply it to a camera
	 * that does not face front.
	 */
	public void setFlashMode(String flashMode) {
		this.flashMode = flashMode;
		if (mCamera != null) {
			Camera.Parameters parameters = mCamera.getParameters();
			if (trySetFlashMode(parameters, flashMode)) {
				applyParameters(mCamera, parameters);
			}
		}else{
			new RuntimeException("set flash mode before camera is opened");
		}
	}

	public void setDisplayOrientation(int orientation) {
		if (mCamera != null) {
			mCamera.setDisplayOrientation(orientation);
		}
	}

	/**
	 * progress goes straight to Parameters.setZoom, so it must lie in the camera's zoom range; it
	 * is also kept for switchCamera to restore.
	 */
	public void setZoom(int progress) {
		zoomProgress = progress;
		if (mCamera != null) {
			Camera.Parameters parameters = mCamera.getParameters();
			parameters.setZoom(progress);
			applyParameters(mCamera, parameters);
		}else{
			new RuntimeException("set flash mode before camera is opened");
		}
	}
	
	/**
	 * Sizes are set before the display and preview start. An auto-start operator is handed the
	 * current camera before start. Any exception is only logged, leaving the preview not running.
	 */
	private void startPreview(SurfaceHolder holder) {
		try {
			initMatchSize();
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
			if (cameraOp != null && cameraOp.isAutoStart()) {
				cameraOp.setCamera(mCamera);
				cameraOp.start();
			}
		} catch (IOException e) {
			Log.d(TAG,
					"Error setting camera preview: " + e.getMessage());
			
		} catch (Exception e) {
			Log.d(TAG,
					"Error start camera preview: " + e.getMessage());
		}
	}

	/**
	 * Any exception, including one from a null camera, is ignored so that teardown and switching
	 * go on.
	 */
	private void stopPreview() {
		try {
			mCamera.stopPreview();
			mCamera.setPreviewCallback(null);
		} catch (Exception e) {
		}
	}
	
	private Context context;

	// 只有一个摄像头的设备不作切换处理
	// 设置成功后保存cameraId
	public boolean switchCamera(boolean chgPreviewSize) {

		// Becomes false when the new camera's preview size differs and the switch is undone.
		boolean ret = true;
		if (Camera.getNumberOfCameras() == 1) {
			return false;
		}
		// The preview is stopped and the operator warned before release, because release ends the
		// camera object the operator holds.
		stopPreview();
		if (cameraOp != null) {
			cameraOp.beforeSwitch();
		}
		if (mCamera != null) {
			mCamera.release();
		}
		// 1 - id toggles between 0 and 1: 0 becomes 1 and 1 becomes 0.
		cameraId = 1 - cameraId;
		try {
			mCamera = Camera.open(cameraId);
		} catch (Exception e) {
			Log.e(TAG, "switchCamera open camera met with exception:"+cameraId);
			// If the other camera fails to open, the previous id is reopened and previewed again
			// and false is returned; if that also fails, false is returned with no preview
			// started.
			cameraId = 1 - cameraId;
			try {
				mCamera = Camera.open(cameraId);
			} catch (Exception e1) {
				return false;
			}
			startPreview(mHolder);
			if (cameraOp != null) {
				cameraOp.afterSwitch(mCamera);
			}
			return false;
		}
		Camera.Parameters parameters = mCamera.getParameters();
		// The configured preview target is matched against the new camera's list; if, say, the
		// current size is 352x288 and the new best is 320x240, the code goes back to the previous
		// id.
		if (chgPreviewSize) {
			int video = ConfigureHelper.getIntValue(17);
			ArrayList<Size> sizeList = splitSize(parameters
					.get(KEY_PREVIEW_SIZE));
			Size s = getMatchSizeAccordInput(sizeList, initPreviewSize[video]);
			// 不切换操作
			if (this.width != s.width || this.height != s.height) {
				ret = false;
				
				// Undoing repeats the same teardown order, then flips the id back and continues
				// with the old camera's fresh parameters.
				stopPreview();
				if (cameraOp != null) {
					cameraOp.beforeSwitch();
				}
				mCamera.release();
				
				cameraId = 1 - cameraId;
				mCamera = Camera.open(cameraId);
				parameters = mCamera.getParameters();// 切换操作
			}
		}
		// 保存cameraId
		SharedPreferences pref = (SharedPreferences) (ConfigureHelper
				.getObjectValue(6));
		// surfaceCreated reads this saved id next time, and after an undone switch it is the
		// original id.
		SharedPreferences.Editor cameraIDediter = pref.edit();
		cameraIDediter.putInt("cameraId", cameraId);
		cameraIDediter.commit();
		// 设置zoom
		parameters.setZoom(zoomProgress);// 切换zoom
		
		// 设置flash
		Camera.CameraInfo info = new Camera.CameraInfo();
		// Flash is reapplied only to cameras not facing front, and only if a mode was ever set.
		Camera.getCameraInfo(cameraId, info);
		if (info.facing != Camera.CameraInfo.CAMERA_FACING_FRONT) {
			if(flashMode != null)
				trySetFlashMode(parameters, flashMode);// 切换flash
		}
		// Zoom and flash go out in one call; a failure is only logged.
		applyParameters(mCamera, parameters);

		// Sizes are chosen after that apply, each from freshly read parameters, so the two writes
		// do not undo each other.
		initMatchSize();

		startPreview(mHolder);
		if (cameraOp != null) {
			cameraOp.afterSwitch(mCamera);
		}
		return ret;
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(TAG, "come to surfaceDestroyed");
		stopPreview();
		onDestroy();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		Log.d(TAG, "come to surfaceChanged");
		if (holder.getSurface() == null) {
			// preview surface does not exist
			return;
		}
		// not needed
	}

	/**
	 * Public so owners can release the camera directly; cameraReleased and onClose fire even when
	 * no camera was held.
	 */
	public void onDestroy() {
		Log.d(TAG, "activity destroyed");
		if (mCamera != null) {
			mCamera.release();
			mCamera = null;
		}
		if (cameraOp != null) {
			cameraOp.cameraReleased();
		}
		Vector<CloseListener> tempL = new Vector<CloseListener>(cListeners);
		for (int i = 0; i < tempL.size(); i++) {
			tempL.get(i).onClose();
		}
	}

	/**
	 * Raw parameter keys whose values are read as comma-separated size lists by splitSize.
	 */
	public static final String KEY_PREVIEW_SIZE = "preview-size-values";
	public static final String KEY_PICTURE_SIZE = "picture-size-values";

	/**
	 * Returns null for a null string or when no token parses; tokens for which Size.parse gives
	 * null are skipped.
	 */
	private ArrayList<Size> splitSize(String str) {
		if (str == null)
			return null;
		StringTokenizer tokenizer = new StringTokenizer(str, ",");
		ArrayList<Size> sizeList = new ArrayList<Size>();
		Size curent;
		while (tokenizer.hasMoreElements()) {
			curent = Size.parse(tokenizer.nextToken());
			if (curent != null) {
				sizeList.add(curent);
			}
		}
		if (sizeList.size() == 0) {
			return null;
		} else {
			return sizeList;
		}
	}

	/**
	 * Does nothing without a camera; otherwise it picks the configured preview size again.
	 */
	public void resetVideoSize() {
		if (mCamera == null)
			return;
		// 先停止预览才设置size，否则无效
		mCamera.stopPreview();
		setVideoSize();

		mCamera.startPreview();
	}

	// 获取视频尺寸
	public Camera.Size getVideoSize() {
		if (null != mCamera) {
			return mCamera.getParameters().getPreviewSize();
			}
		else {
			return null;
		}
	}

	/**
	 * The configured value indexes initPreviewSize, so it must be 0 to 2. The surface is then
	 * sized to the screen width, with height equal to that width times (preview width / preview
	 * height): a 1080-pixel width and 352x288 gives 1080 * 352 / 288 = 1320.
	 */
	private void setVideoSize() {
		if (mCamera == null)
			return;
		int video = ConfigureHelper.getIntValue(17);
		Log.d(TAG, "video value is " + video);

		Camera.Parameters ps = mCamera.getParameters();
		ArrayList<Size> sizeList = splitSize(ps.get(KEY_PREVIEW_SIZE));
		Size s = getMatchSizeAccordInput(sizeList, initPreviewSize[video]);

		ps.setPreviewSize(s.width, s.height);
		width = s.width;
		height = s.height;
		// Unlike applyParameters, this call lets exceptions reach the caller.
		mCamera.setParameters(ps);
		int fix_width;
		// 無論是橫豎屏，一樣設置
		fix_width = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
				.getWidth();

		mHolder.setFixedSize(fix_width, (int) (fix_width * ((float) width / height)));
		Log.d(TAG, "fix width is " + fix_width + ": fix height is "
				+ (int) (fix_width * ((float) width / height)));
	}

	/**
	 * Target sizes looked up by configuration index: preview 0 to 2, picture 0 to 1.
	 */
	Size[] initPreviewSize = new Size[] { 
			new Size(176, 144),
			new Size(352, 288), 
			new Size(720, 480) };
	Size[] initPicturesize = new Size[] { 
			new Size(640, 480),
			new Size(1280, 720) };

	/**
	 * Preview size first, then picture size; each reads and writes its own parameters.
	 */
	private void initMatchSize() {
		setVideoSize();
		setPictureSize();
	}

	/**
	 * Picture targets are indexed by a configured value in 0 to 1. The match replaces the 1080x720
	 * defaults in pic_width/pic_height.
	 */
	private void setPictureSize() {
		if (mCamera == null)
			return;
		Camera.Parameters ps = mCamera.getParameters();
		ArrayList<Size> sizeList = splitSize(ps.get(KEY_PICTURE_SIZE));
		int pictureIndex = ConfigureHelper
				.getIntValue(18);
		Size s = getMatchSizeAccordInput(sizeList, initPicturesize[pictureIndex]);
		ps.setPictureSize(s.width, s.height);
		setPic_width(s.width);
		setPic_height(s.height);

		mCamera.setParameters(ps);
	}

	/**
	 * Returns one match per target, in table order, so each entry lines up with its configuration
	 * index; two targets may map to the same size. Any key other than KEY_PICTURE_SIZE uses the
	 * preview targets, and the result is null without a camera.
	 */
	public Size[] getSelectableSize(String flag) {
		if (mCamera != null) {
			String str = mCamera.getParameters().get(flag);
			Size[] input;
			if (flag.equals(KEY_PICTURE_SIZE)) {
				input = initPicturesize;

			} else {
				input = initPreviewSize;
			}
			ArrayList<Size> sizeList = splitSize(str);
			Size[] rets = new Size[input.length];
			for (int i = 0; i < rets.length; i++) {
				rets[i] = getMatchSizeAccordInput(sizeList, input[i]);
			}
			return rets;
		}
		return null;
	}

	// 先取宽度最接近的尺寸，再在同宽度的连续尺寸中取高度最接近的
	private Size getMatchSizeAccordInput(List<Size> sizeList, Size input) {
		// sizeList must be non-empty, and ties keep the earlier entry because the comparisons are
		// strict. For target 352x288 over [640x480, 352x288, 352x240, 320x240], width 352 wins,
		// and from the run [352x288, 352x240] height 288 is picked.
		int tar_w = input.width;
		int tar_h = input.height;
		List<Size> sizes = new ArrayList<Size>();

		Size ret = sizeList.get(0);
		for (int i = 1; i < sizeList.size(); i++) {
			if (Math.abs(sizeList.get(i).width - tar_w) < Math.abs(ret.width
					- tar_w)) {
				ret = sizeList.get(i);
			}
		}

		for (int i = 0; i < sizeList.size(); i++) {
			if (sizeList.get(i).width == ret.width) {
				sizes.add(sizeList.get(i));
			} else {
				if (sizes.size() > 0)
					break;
			}
		}
		ret = sizes.get(0);
		for (int i = 1; i < sizes.size(); i++) {
			if (Math.abs(sizes.get(i).height - tar_h) < Math.abs(ret.height
					- tar_h)) {
				ret = sizes.get(i);
			}
		}
		return ret;
	}

	private int pic_width = 1080;
	private int pic_height = 720;

	public int getPic_width() {
		return pic_width;
	}

	public void setPic_width(int pic_width) {
		this.pic_width = pic_width;
	}

	public int getPic_height() {
		return pic_height;
	}

	public void setPic_height(int pic_height) {
		this.pic_height = pic_height;
	}
	
}
