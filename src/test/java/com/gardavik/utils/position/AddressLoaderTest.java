/*
 * Checks that the shared address loader writes a place name into a TextView, answers a key it
 * already holds without waiting, and holds results back while auto flush is off until
 * resumeAndFlush runs.
 */
package com.gardavik.utils.position;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.gardavik.HostTest;

import org.junit.Test;

public class AddressLoaderTest extends HostTest {

	@Test
	public void namesThePlaceOfCoordinates() throws Exception {
		TextView view = new TextView(activity);
		AddressLoader.getInstance(activity).loadAddress(activity, view, server.geocodeUrl(39.9, 116.4));
		waitFor(() -> view.getText().length() > 0);
		assertEquals("China Beijing ", view.getText().toString());
	}

	@Test
	public void emptyNameCacheHitsAndDeferredFlush() throws Exception {
		AddressLoader loader = AddressLoader.getInstance(activity);
		TextView view = new TextView(activity);
		// The "-" placeholder makes an empty name visible: an untouched view would already be
		// empty, so waiting for length 0 would pass without any answer.
		view.setText("-");
		String nowhere = server.geocodeUrl(0.5, -30.0);
		loader.loadAddress(activity, view, nowhere);
		waitFor(() -> view.getText().length() == 0);

		// a cached key is answered at once, on the caller's thread
		view.setText("-");
		loader.loadAddress(activity, view, nowhere);
		assertEquals("", view.getText().toString());

		loader.disableAutoFlush();
		String tokyo = server.geocodeUrl(35.7, 139.7);
		loader.loadAddress(activity, view, tokyo);
		// The sleep gives the lookup time to finish, and idling the main looper runs any update
		// queued there; the text staying empty shows the result is held until the flush.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", view.getText().toString());
		loader.resumeAndFlush();
		waitFor(() -> view.getText().length() > 0);
		assertEquals("Japan Tokyo ", view.getText().toString());
	}
}
