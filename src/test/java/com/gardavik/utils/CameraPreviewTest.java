/*
 * Exercises the CameraPreview that StreamManager creates on attach. The tests cover matching the
 * camera's preview sizes to presets, keeping flash and zoom across a camera switch, and handing
 * frames only to a video encoder. openCamera registers two back-facing shadow cameras, starts the
 * SDK, attaches the manager to the layout and creates the preview surface, so each test begins
 * with an open preview.
 */
package com.gardavik.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;

import com.gardavik.HostTest;
import com.gardavik.bean.Size;
import com.gardavik.operate.AudioOperator;
import com.gardavik.stream.LocalStream;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;

public class CameraPreviewTest extends HostTest {
	private CameraPreview preview;

	@Before
	public void openCamera() {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// Two cameras must exist so that switchCamera has another one to open, which is id 1.
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, back);
		sdk(0);
		StreamManager.getInstance().attach(layout, null);
		preview = StreamManager.getInstance().getCp();
		createSurface(preview);
	}

	@Test
	public void matchesPresetsByNearestWidthThenHeightInTheFirstRun() {
		preview.getCamera().getParameters().set(CameraPreview.KEY_PREVIEW_SIZE,
				"1280x720,160x100,160x150,200x150,160x144,340x288,364x288,720x576,720x500");
		// Matching takes the first run of entries with the nearest width, then the nearest height
		// within that run, and a tie keeps the earlier entry.
		Size[] sizes = preview.getSelectableSize(CameraPreview.KEY_PREVIEW_SIZE);
		// 176x144: width 160 is nearest; the later 160x144 lies outside the first run of 160
		assertEquals("160x150", sizes[0].width + "x" + sizes[0].height);
		// 352x288: 340 and 364 are as near; the earlier stays
		assertEquals("340x288", sizes[1].width + "x" + sizes[1].height);
		// 720x480: the nearest height among the 720s
		assertEquals("720x500", sizes[2].width + "x" + sizes[2].height);
	}

	@Test
	public void carriesFlashAndZoomAcrossSwitchCamera() {
		preview.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		preview.setZoom(3);
		// switchCamera(false) returns true here, and the parameters read next belong to the newly
		// opened camera.
		assertTrue(preview.switchCamera(false));
		Camera.Parameters parameters = preview.getCamera().getParameters();
		assertEquals(3, parameters.getZoom());
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, parameters.getFlashMode());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void aSwitchHandsFramesOnlyToAVideoEncoder() {
		// a stream of the microphone alone, as from a USB camera
		LocalStream stream = new LocalStream();
		StreamManager.getInstance().start(new AudioOperator(), stream);
		assertTrue(preview.switchCamera(false));
		// After one frame, an audio-only operator must have written no 0.jpg.
		frames(1);
		assertFalse(new File(stream.getDir(), "0.jpg").exists());
		StreamManager.getInstance().stop();
	}
}
