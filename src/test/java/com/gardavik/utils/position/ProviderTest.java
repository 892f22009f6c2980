/*
 * Drives Provider through the shadowed LocationManager: each test starts it, registers consumers,
 * injects fixes or satellite status, then checks what the consumers and getLastLocation see. Every
 * fix is followed by idling the main looper so that queued callbacks run before the assertions.
 * The tests cover seven-decimal rounding, stopping from inside a callback, a consumer registered
 * twice needing two stops, and a network fix not reaching consumers once satellites are reported.
 */
package com.gardavik.utils.position;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.gardavik.HostTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import stubs.ShadowGpsLocationManager;

public class ProviderTest extends HostTest {
	/**
	 * Shadow of the activity's LocationManager, used to enable providers and to inject fixes and
	 * satellite status.
	 */
	private ShadowGpsLocationManager locations;

	/** Records the fixes it gets and how often it was stopped. */
	static class Consumer implements LocationConsumer {
		final List<Location> fixes = new ArrayList<Location>();
		/**
		 * Counts onStopped calls, so a test can tell whether a stopBy actually ended the consumer.
		 */
		int stopped;

		public void onLocation(Location location) {
			fixes.add(location);
		}

		public void onStopped() {
			stopped++;
		}
	}

	@Before
	public void enableProviders() {
		// The cast needs ShadowGpsLocationManager to be the shadow installed for LocationManager;
		// another shadow would fail here.
		locations = Shadow.extract(activity.getSystemService(Context.LOCATION_SERVICE));
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	private void fix(String provider, double latitude, double longitude) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		locations.simulateLocation(location);
		// Idling the main looper runs the listener callbacks queued there, so the caller can
		// assert right after fix returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void deliversAFixUntilTheConsumerStops() {
		assertTrue(Provider.start(activity, 1000, 5));
		Consumer consumer = new Consumer();
		Provider.register(consumer);
		fix(LocationManager.GPS_PROVIDER, 39.123456789, 116.987654321);
		assertEquals(1, consumer.fixes.size());
		// Fixes are expected to be rounded to seven decimals: 116.987654321 becomes 116.9876543,
		// and the latitude 39.123456789 becomes 39.1234568.
		assertEquals(116.9876543, consumer.fixes.get(0).getLongitude(), 1e-9);
		assertEquals(39.1234568, Provider.getLastLocation().getLatitude(), 1e-9);
		// One registration needs one stopBy, which must call onStopped exactly once.
		Provider.stopBy(consumer);
		assertEquals(1, consumer.stopped);
	}

	/** Takes one fix, then stops. */
	static class OneFix extends Consumer {
		@Override
		public void onLocation(Location location) {
			super.onLocation(location);
			// Stops from inside the delivery of the fix itself.
			Provider.stopBy(this);
		}
	}

	/**
	 * Both consumers stop during the same delivery, yet the second must still get the fix, so
	 * dispatch has to survive the consumer set changing while it runs.
	 */
	@Test
	public void consumersMayStopOnTheirFix() {
		Provider.start(activity, 1000, 5);
		Consumer first = new OneFix();
		Consumer second = new OneFix();
		Provider.register(first);
		Provider.register(second);
		fix(LocationManager.GPS_PROVIDER, 2, 2);
		assertEquals(1, first.fixes.size());
		assertEquals(1, second.fixes.size());
		assertEquals(1, first.stopped);
		assertEquals(1, second.stopped);
	}

	/** A phone set to German, in a sandbox of its own so that the SDK's classes load in it. */
	@Test
	@Config(qualifiers = "de-rDE", instrumentedPackages = "com.gardavik.utils.position")
	public void aDecimalCommaLocaleStillGivesTheLastLocation() {
		Provider.start(activity, 1000, 5);
		fix(LocationManager.GPS_PROVIDER, 48.123456789, 11.5);
		// German formats decimals with a comma; the expected 48.1234568 shows the seven-decimal
		// rounding must still give a number in that locale.
		assertEquals(48.1234568, Provider.getLastLocation().getLatitude(), 1e-9);
	}

	@Test
	public void satellitesCountsAndRestarts() {
		Provider.start(activity, 1000, 5);
		Consumer consumer = new Consumer();
		Provider.register(consumer);
		// Registering the same consumer twice means two stopBy calls are needed before it is told
		// to stop.
		Provider.register(consumer);
		GnssStatus.Builder satellites = new GnssStatus.Builder();
		// Adds four GPS satellites, svid 1 to 4, each with ephemeris, almanac and used in fix set.
		for (int svid = 1; svid <= 4; svid++) {
			satellites.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 30f, 45f, 90f, true, true,
					true, false, 0f, false, 0f);
		}
		locations.sendSatelliteStatus(satellites.build());
		fix(LocationManager.NETWORK_PROVIDER, 1, 1);
		// With satellites reported, the network fix is not passed on, but the GPS fix that follows
		// is.
		assertEquals(0, consumer.fixes.size());
		fix(LocationManager.GPS_PROVIDER, 2, 2);
		assertEquals(1, consumer.fixes.size());

		Provider.stopBy(consumer);
		// The first stopBy only undoes one of the two registrations, so onStopped is not yet
		// called.
		assertEquals(0, consumer.stopped);
		Provider.stopBy(consumer);
		assertEquals(1, consumer.stopped);

		// a start after forceStop asks for GPS again
		Provider.start(activity, 1000, 5);
		Provider.forceStop();
		assertTrue(Provider.start(activity, 1000, 5));
		Provider.register(consumer);
		fix(LocationManager.GPS_PROVIDER, 3, 3);
		assertEquals(2, consumer.fixes.size());
		// stopped stays 1, so the fix after the restart reached the consumer without stopping it
		// again.
		assertEquals(1, consumer.stopped);
	}
}
