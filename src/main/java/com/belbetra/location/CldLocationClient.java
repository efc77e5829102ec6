/*
 * Wraps LocationManager. start asks for GPS updates, network updates or both, using the option's
 * intervals and minimum distance, and all updates reach one platform listener on the main looper.
 * Each fix first goes to CldLoctionUpl.updatePos on the main thread; then a new thread geocodes it
 * into a CldLocation and calls every registered listener. stop drops both providers at once
 * because they share that listener.
 */
package com.belbetra.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.belbetra.location.inner.CldLoctionUpl;
import com.belbetra.log.CldLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Platform location updates by the option's mode (1 GPS, 2 network, 4 both). Each fix is handed
 * to the position upload and, with its address from the Geocoder, to the registered listeners on a
 * worker thread.
 */
public class CldLocationClient {

	private final Context mContext;
	private final LocationManager mLocationManager;
	/**
	 * Replaced, not modified, by setLocOption, and read only by start and request, so a new option
	 * takes effect at the next start.
	 */
	private CldLocationOption mOption = new CldLocationOption();
	/**
	 * Locked on itself, because listeners are added from the caller's thread and read on delivery
	 * threads.
	 */
	private final List<ICldLocationListener> mListeners = new ArrayList<ICldLocationListener>();

	private final LocationListener mPlatformListener = new LocationListener() {
		@Override
		public void onLocationChanged(final Location location) {
			CldLoctionUpl.updatePos(location.getLongitude(), location.getLatitude(),
					location.getProvider());
			// Geocoder lookups block, so the address is looked up off the main thread.
			new Thread() {
				// One thread per fix, so fixes arriving close together may reach the listeners out
				// of order.
				public void run() {
					deliver(location);
				}
			}.start();
		}
	};

	public CldLocationClient(Context context) {
		mContext = context;
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void setLocOption(CldLocationOption option) {
		mOption = new CldLocationOption(option);
	}

	public void registerLocationListener(ICldLocationListener listener) {
		synchronized (mListeners) {
			mListeners.add(listener);
		}
	}

	public void start() {
		int mode = mOption.getLocationMode();
		// Mode 1 asks for GPS only and 2 for network only; any other value, such as 4, asks for
		// both.
		if (2 != mode) {
			request(LocationManager.GPS_PROVIDER, mOption.getGpsScanSpan());
		}
		if (1 != mode) {
			request(LocationManager.NETWORK_PROVIDER, mOption.getNetworkScanSpan());
		}
	}

	public void stop() {
		// One call removes both the GPS and the network requests, since both use
		// mPlatformListener.
		mLocationManager.removeUpdates(mPlatformListener);
	}

	private void request(String provider, long span) {
		try {
			// The main looper makes callbacks arrive on the main thread, whatever thread called
			// start.
			mLocationManager.requestLocationUpdates(provider, span, mOption.getMinDistance(),
					mPlatformListener, Looper.getMainLooper());
		} catch (Exception e) {
			// A failure for one provider is only logged, so start still asks for the other.
			CldLog.e("request location updates failed! provider: " + provider + ", " + e);
		}
	}

	private void deliver(Location location) {
		CldLocation loc = new CldLocation(location);
		try {
			List<Address> list = new Geocoder(mContext).getFromLocation(location.getLatitude(),
					location.getLongitude(), 1);
			// Only one result is asked for. With none, or after a Geocoder error, the listeners
			// still get the fix without address fields.
			if (null != list && list.size() > 0) {
				Address address = list.get(0);
				loc.setProvince(address.getAdminArea());
				loc.setCity(address.getLocality());
				loc.setDistrict(address.getSubLocality());
				loc.setAddress(address.getAddressLine(0));
			}
		} catch (Exception e) {
			CldLog.e("geocoder error! " + e);
		}
		synchronized (mListeners) {
			// Listeners run on the worker thread while mListeners is locked, so a registration
			// from another thread waits until delivery ends.
			for (ICldLocationListener listener : mListeners) {
				listener.onReceiveLocation(loc);
			}
		}
	}
}
