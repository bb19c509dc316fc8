/*
 * Receives one location fix, passes it to a DeviceInfo, and then unregisters itself from the
 * LocationManager.
 */
package cn.obtevel.android.ad;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import cn.obtevel.android.ad.util.Utils;

public final class SingleLocationListener implements LocationListener {
	private DeviceInfo callback;
	private LocationManager locationManager = null;

	SingleLocationListener(final DeviceInfo callback,
			final LocationManager locationManager) {
		this.callback = callback;
		this.locationManager  = locationManager;
	}

	@Override
	public final void onLocationChanged(final Location location) {
		Utils.debug(DeviceInfo.class.getSimpleName(), "onLocationChanged");
		this.callback.setLocation(location, 2);
		// Removing updates right after the first fix means later fixes never reach DeviceInfo; the
		// other callbacks do nothing.
		this.locationManager.removeUpdates(this);
	}

	@Override
	public final void onProviderDisabled(final String provider) {
		
	}

	@Override
	public final void onProviderEnabled(final String provider) {
		
	}

	@Override
	public final void onStatusChanged(final String provider,
			final int status, final Bundle extras) {
		
	}
}
