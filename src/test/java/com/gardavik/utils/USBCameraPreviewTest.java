/*
 * Starts a local broadcast from a USB camera and checks that the running preview's stop, start,
 * surface-change and surface-destroy calls switch the encoder's rendering off and on, and that
 * destroying the surface also fires the registered close listeners.
 */
package com.gardavik.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.SurfaceView;

import com.gardavik.HostTest;
import com.gardavik.api.LiveBroadcast;
import com.gardavik.codec.FFEnc;

import org.junit.Test;

public class USBCameraPreviewTest extends HostTest {

	@Test
	public void controlsTheUsbPreviewOfTheRunningRecording() throws Exception {
		sdk(1);
		SurfaceView appView = new SurfaceView(activity);
		LiveBroadcast broadcast = new LiveBroadcast(activity, handler, LiveBroadcast.LOCAL,
				LiveBroadcast.USB, appView.getHolder(), null);
		broadcast.start();
		waitFor(() -> messages.contains("START_SUCCESS"));
		USBCameraPreview preview = (USBCameraPreview) StreamManager.getInstance().getCp();
		FFEnc encoder = preview.getStream().getFfenc();

		preview.stopPreview2();
		assertFalse(encoder.isRendering());
		preview.startPreview2();
		assertTrue(encoder.isRendering());

		preview.stopPreview2();
		preview.surfaceChanged(preview.getHolder(), 0, 640, 480);
		assertTrue(encoder.isRendering());
		// A one-element array lets the lambda set the flag, since Java lambdas may capture only
		// effectively final locals.
		final boolean[] closed = { false };
		preview.addCListeners(() -> closed[0] = true);
		preview.surfaceDestroyed(preview.getHolder());
		assertFalse(encoder.isRendering());
		assertTrue(closed[0]);
		broadcast.stop();
	}
}
