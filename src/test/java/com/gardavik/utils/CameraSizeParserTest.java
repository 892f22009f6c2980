/*
 * Checks that CameraSizeParser turns the preview-size-values and picture-size-values of camera
 * parameters into Size lists in listed order. After the parameters are unflattened to an empty
 * preview list, both lists come back null.
 */
package com.gardavik.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.hardware.Camera;

import com.gardavik.bean.Size;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraSizeParserTest {

	@Test
	public void parsesSizeListsOfCameraParameters() {
		Camera camera = Camera.open(0);
		Camera.Parameters parameters = camera.getParameters();
		parameters.unflatten("preview-size-values=1280x720,640x480,176x144;picture-size-values=2048x1536");
		// The parser reads the Parameters object on each call, so the later unflatten changes what
		// it returns.
		CameraSizeParser parser = new CameraSizeParser(parameters);

		List<Size> preview = parser.getPreviewSizes();
		assertEquals(3, preview.size());
		assertEquals(640, preview.get(1).width);
		assertEquals(480, preview.get(1).height);
		assertEquals(1536, parser.getPictureSizes().get(0).height);

		parameters.unflatten("preview-size-values=");
		assertNull(parser.getPreviewSizes());
		assertNull(parser.getPictureSizes());
		camera.release();
	}
}
