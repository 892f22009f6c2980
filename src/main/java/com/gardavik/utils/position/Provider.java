/*
 * Serves as one shared location source for the process. The static start creates the instance and
 * binds network and GPS updates to a single listener; register and stopBy keep a count per
 * consumer, and the last stopBy, or forceStop, unbinds everything. Each accepted fix is rounded to
 * seven decimals, stored as lastLocation and passed to every consumer, after which all updates are
 * removed, so one start yields at most one fix. While GPS status reports at least four satellites,
 * network fixes are dropped. register, stopBy and forceStop assume start has already created the
 * instance.
 */
package com.gardavik.utils.position;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.gardavik.live.LiveLog;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class Provider {

	class LocationUpdateListener implements LocationListener {

		public void onLocationChanged(Location location) {

			if (location == null) {
				return;
			}

			String provider = location.getProvider();
			// Drops network fixes while enough satellites are visible, so the GPS fix is the one
			// delivered.
			if (moreThanFourSatellitesFlag && provider.equals("network")) {
				LiveLog.logDebug("GPSProvider", "net work value  discard");
				return;
			}

			try {
				Double longitude = location.getLongitude();
				Double latitude = location.getLatitude();
				// Rounds to seven decimals, so 116.123456789 becomes 116.1234568.
				location.setLongitude(Double.parseDouble(df.format(longitude)));
				location.setLatitude(Double.parseDouble(df.format(latitude)));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}

			lastLocation = location;
			fireNotice(location);
			// Unbinds after the first accepted fix and clears the flags, so the next start binds
			// both providers afresh.
			locationManager.removeGpsStatusListener(statusListener);
			locationManager.removeUpdates(mLocationListener);
			gpsbinded = false;
			networkbinded = false;
			moreThanFourSatellitesFlag = false;

		}

		public void onProviderDisabled(String provider) {

		}

		public void onProviderEnabled(String provider) {

		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

	}

	public static final String TAG = "GPSProvider";

	/**
	 * Maps each consumer to its registration count; registering twice needs two stopBy calls.
	 */
	HashMap<LocationConsumer, Integer> consumers = new HashMap<LocationConsumer, Integer>();
	Location lastLocation;
	private LocationManager locationManager;
	private LocationListener mLocationListener = new LocationUpdateListener();
	private GpsStatus.Listener statusListener;

	private static Provider instance;
	// A decimal point in every locale, as parseDouble and the server read it.
	public static DecimalFormat df = new DecimalFormat("0.0000000", new DecimalFormatSymbols(Locale.US));
	private boolean networkbinded;
	private boolean gpsbinded;
	public boolean moreThanFourSatellitesFlag;

	private void AddConsumer(LocationConsumer consumer) {
		synchronized (consumers) {
			Integer count = consumers.get(consumer);
			count = count != null ? count : 0;
			count++;
			consumers.put(consumer, count);
		}

	}

	private void RemoveConsumer(LocationConsumer consumer) {
		synchronized (consumers) {
			Integer count = consumers.get(consumer);
			// not found.
			if (count == null)
				return;
			// For example, a count of 2 drops to 1 and the consumer stays; a count of 1 drops to
			// 0, the consumer is removed and onStopped is called.
			count--;
			if (count.intValue() <= 0) {
				// else remove it.
				consumers.remove(consumer);
				consumer.onStopped();
			} else {
				consumers.put(consumer, count);
			}
		}
	}

	/**
	 * Each consumer is notified once, whatever its registration count. A copy is walked, so a
	 * consumer may stop inside onLocation.
	 */
	private void fireNotice(Location location) {
		for (LocationConsumer consumer : new ArrayList<LocationConsumer>(consumers.keySet())) {
			consumer.onLocation(location);
		}
	}

	private boolean innerstart(Context context, long timeInterval, float meters) {
		if (locationManager == null) {
			locationManager = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
		}

		// Network updates use five times the interval and ten times the distance, so 1000 ms and 5
		// m become 5000 ms and 50 m.
		if (networkbinded == false
				&& locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, timeInterval * 5, meters * 10,
					mLocationListener);
			networkbinded = true;
		}

		// Returns true when GPS is bound, now or by an earlier call; a network-only binding
		// returns false.
		if (gpsbinded == false
				&& locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					timeInterval, meters, mLocationListener);
			locationManager.addGpsStatusListener(statusListener);
			gpsbinded = true;
			return true;
		} else {
			return gpsbinded;
		}
	}

	public Provider() {
		// get gps satellites count.

		statusListener = new GpsStatusListener();
		networkbinded = false;
		gpsbinded = false;
	}

	/**
	 * 获取卫星颗数的默认最大值，
	 * */
	class GpsStatusListener implements GpsStatus.Listener {

		public void onGpsStatusChanged(int event) {

			switch (event) {

			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
				Iterator<GpsSatellite> ite;
				int count = 0;
				int usedInFixCount = 0;
				GpsStatus status = locationManager.getGpsStatus(null);
				// 获取卫星颗数的默认最大值
				int maxSatellites = status.getMaxSatellites();
				// 创建一个迭代器保存所有卫星

				ite = status.getSatellites().iterator();
				// Counts every listed satellite, not only those used in a fix, and stops after
				// maxSatellites plus one.
				while (ite.hasNext() && count <= maxSatellites) {
					GpsSatellite gpssa = ite.next();
					if (gpssa.usedInFix()) {
						usedInFixCount++;
					}
					count++;
				}
				// Set at four or more satellites; for example, three gives false.
				if (count >= 4) {
					moreThanFourSatellitesFlag = true;
				} else {

					moreThanFourSatellitesFlag = false;
				}

				break;
			case GpsStatus.GPS_EVENT_FIRST_FIX:
				break;
			case GpsStatus.GPS_EVENT_STARTED:

				break;
			case GpsStatus.GPS_EVENT_STOPPED:
				moreThanFourSatellitesFlag = false;
				break;
			default:
				break;
			}

		}

	}

	

	private void stop() {
		moreThanFourSatellitesFlag = networkbinded = gpsbinded = false;
		// locationManager is set only by innerstart, so stopping before any start throws
		// NullPointerException.
		locationManager.removeGpsStatusListener(statusListener);
		locationManager.removeUpdates(mLocationListener);
	}

	public static void stopBy(LocationConsumer consumer) {

		instance.RemoveConsumer(consumer);

		// Updates stop only when no consumer is left.
		if (instance.consumers.size() <= 0) {
			instance.stop();
		}
	}

	public static void forceStop() {
		// Clears every consumer without calling onStopped on any of them.
		instance.consumers.clear();
		instance.stop();

	}

	public static void register(LocationConsumer consumer) {
		instance.AddConsumer(consumer);
	}

	public static boolean start(Context context, long timeInterval, float meters) {

		synchronized (TAG) {
			// Only creation is locked; innerstart runs outside the lock.
			if (instance == null) {
				instance = new Provider();
			}
		}

		return instance.innerstart(context, timeInterval, meters);
	}

	/**
	 * 获取最后的位置。
	 * 
	 */
	public static Location getLastLocation() {
		boolean getted = false;
		if (instance != null && instance.locationManager != null) {
			// 获取所有可用的位置提供器
			List<String> providers = instance.locationManager.getAllProviders();
			for (String provider : providers) {

				if (instance.locationManager.isProviderEnabled(provider)) {
					// Until one provider returns a fix, each enabled provider is asked; after that
					// only GPS is asked, and its fix replaces the earlier one. For example, if
					// network and then gps both have fixes, the GPS fix is kept.
					if (instance.lastLocation == null || !getted
							|| provider.equals(LocationManager.GPS_PROVIDER)) {

						Location location = instance.locationManager
								.getLastKnownLocation(provider);
						if (location != null) {
							instance.lastLocation = location;
							getted = true;
						}
					}
				}

			}
			if (instance.lastLocation != null) {
				Double longitude = instance.lastLocation.getLongitude();
				Double latitude = instance.lastLocation.getLatitude();

				// Rounds the stored location in place, as the listener does for live fixes.
				instance.lastLocation.setLongitude(Double.parseDouble(df
						.format(longitude)));
				instance.lastLocation.setLatitude(Double.parseDouble(df
						.format(latitude)));
			} else {
				LiveLog.logError(TAG, "Can not found the provider");
			}
			return instance.lastLocation;
		} else {
			// Before innerstart has set the manager, the stored fix, possibly null, is returned
			// unchanged.
			if (instance != null) {
				return instance.lastLocation;
			}
			return null;
		}
	}
}
