/*
 * HOST STAND-IN for Robolectric: a LocationManager shadow that accepts GpsStatus listeners as a
 * device does for an app of this SDK's era (Robolectric's own shadow refuses them above API 30),
 * and reports the satellites the host sends to them.
 */
package stubs;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@Implements(LocationManager.class)
public class ShadowGpsLocationManager extends ShadowLocationManager {
	private final List<GpsStatus.Listener> gpsListeners = new ArrayList<GpsStatus.Listener>();
	private GpsStatus gpsStatus = GpsStatus.create(new GnssStatus.Builder().build(), 0);

	@Implementation
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		synchronized (gpsListeners) {
			if (!gpsListeners.contains(listener))
				gpsListeners.add(listener);
		}
		return true;
	}

	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		synchronized (gpsListeners) {
			gpsListeners.remove(listener);
		}
	}

	@Implementation
	protected GpsStatus getGpsStatus(GpsStatus status) {
		return gpsStatus;
	}

	@Override
	public List<GpsStatus.Listener> getGpsStatusListeners() {
		synchronized (gpsListeners) {
			return new ArrayList<GpsStatus.Listener>(gpsListeners);
		}
	}

	/** The satellites the receiver sees now, handed to the listeners as a satellite status. */
	public void sendSatelliteStatus(GnssStatus status) {
		gpsStatus = GpsStatus.create(status, 0);
		for (GpsStatus.Listener listener : getGpsStatusListeners()) {
			listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
		}
	}
}
