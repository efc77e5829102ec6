/*
 * Receives raw GPS fixes from Android's LocationManager and forwards them as MapLocation messages.
 * A single instance registers its own gpsListener for the GPS provider. Each fix sets
 * MapLocationManager's GPS-fixed flag and time, then, when the stored mcc counts as mainland, is
 * projected with GCJProjection plus fixed offsets. The result goes to MapLocationHandler as
 * message what 100.
 */
package com.belbetra.locationex;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Message;

import com.belbetra.locationex.core.ClientInfoUtil;
import com.belbetra.locationex.core.GCJProjection;

public class GpsLocationManager {

	private Context context;
	private static GpsLocationManager _instance = null;
	private ClientInfoUtil clientInfo;
	private LocationManager androidLocManager = null;
	private MapLocationManager.MapLocationHandler mapLocationHandler;

	private String mcc;

	private GpsLocationManager(Context context, LocationManager manager,
			MapLocationManager.MapLocationHandler handler) {
		androidLocManager = manager;
		mapLocationHandler = handler;
		this.context = context;
		clientInfo = ClientInfoUtil.getInstance(context);
		mcc = clientInfo.getMcc(context);
	}

	/**
	 * The arguments are used only by the first call; later calls return that instance and ignore
	 * theirs.
	 */
	public static GpsLocationManager getInstance(Context context,
			LocationManager manager, MapLocationManager.MapLocationHandler handler) {
		synchronized (GpsLocationManager.class) {
			if (_instance == null) {
				_instance = new GpsLocationManager(context, manager, handler);
			}
		}
		return _instance;
	}

	public void requestLocationUpdates(long minTime, float minDistance,
			LocationListener listener, String strProvider) {
		try {
			// Registers only if GPS is enabled at call time; there is no retry later, and any
			// exception is printed and swallowed.
			if(androidLocManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
				androidLocManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, minTime, minDistance,
						gpsListener);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void removeGPSUpdates() {
		// Removes the same gpsListener that was registered, so the match holds.
		androidLocManager.removeUpdates(gpsListener);
	}

	private LocationListener gpsListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			Message msg = null;
			MapLocation aloc = null;
			// Set before conversion, so a fix that fails to convert still records its time.
			MapLocationManager.mGpsFixed = true;
			MapLocationManager.mLastGpsFixedTime = System.currentTimeMillis();

			try {
				if (clientInfo.isInMainLand(mcc)) {
					double[] offSetLoc = new double[2];
					// offSetLoc receives the longitude at index 0 and the latitude at index 1.
					GCJProjection.project(location.getLongitude(),
							location.getLatitude(), offSetLoc);
					aloc = new MapLocation(location);
					aloc.setLatitude(offSetLoc[1] + 0.065917);
					aloc.setLongitude(offSetLoc[0] + 0.092695);
				} else {
					aloc = new MapLocation(location);
				}
			} catch (Exception e) {
				// The return still runs finally, so the handler gets a what 100 message whose obj
				// may be null and must handle that case.
				return;
			}finally{
				msg = new Message();
				msg.obj = aloc;
				msg.what = 100;
				mapLocationHandler.sendMessage(msg);
				MapLocationManager.mGpsFixed = true;
				MapLocationManager.mLastGpsFixedTime = System
						.currentTimeMillis();
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

	};
}
