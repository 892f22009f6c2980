/*
 * Receives rounded fixes from Provider, and onStopped once its last registration is removed by
 * stopBy.
 */
package com.gardavik.utils.position;

import android.location.Location;

public interface LocationConsumer {
	public void onLocation(Location location);

	void onStopped();
}
