/*
 * Supplies network-based location fixes, either from a process-wide ICldLocationNetwork installed
 * through setNlpInterface or from its own CldLocationClient. Every public operation checks the
 * static mNlp first and, when it is set, forwards the call and skips the local client. Without a
 * delegate, the inner listener caches the province, city and receive time from each fix and passes
 * the coordinates on to the ICldLocationChangeListener given at construction.
 */
package com.belbetra.location.inner;

import android.content.Context;

import com.belbetra.location.CldLocation;
import com.belbetra.location.CldLocationClient;
import com.belbetra.location.CldLocationManager;
import com.belbetra.location.CldLocationOption;
import com.belbetra.location.ICldLocationChangeListener;
import com.belbetra.location.ICldLocationListener;

public class CldLocationNlp {
	
	public CldLocationNlp(Context context, ICldLocationChangeListener listener) {
		// The client is created even when a delegate exists, but only the non-delegated path
		// configures it and registers the listener.
		locClient = new CldLocationClient(context);
		if (null != mNlp) {
			mNlp.init(context, listener);
			return;
		}
		CldLocationOption option = new CldLocationOption();
		// Mode 2 with a 30000 ms network scan span; the callback rate follows this option.
		option.setLocationMode(2);
		option.setNetworkScanSpan(30000);
		locClient.setLocOption(option);
		locClient.registerLocationListener(new CldLocationListener());
		
		// The listener is stored only on this path, so with a delegate it is handed to mNlp.init
		// and never called from here.
		mLocListener = listener;

	}
	void start() {
		// mNlp is read on each call, so installing a delegate after construction also redirects
		// start, stop and the getters.
		if (null != mNlp) {
			mNlp.start();
			return;
		}
		if (locClient != null) {
			locClient.start();
		}
	}

	void stop() {
		if (null != mNlp) {
			mNlp.stop();
			return;
		}
		if (locClient != null) {
			locClient.stop();
		}
	}
	
	public String getCity() {
		if (null != mNlp) {
			return mNlp.getCity();
		}
		return mCity;
	}
	
	public String getProvince() {
		if (null != mNlp) {
			return mNlp.getProvince();
		}
		return mProvince;
	}
	
	/**
	 * 判断当前定位是否有效
	 */
	public boolean isValid() {
		if (null != mNlp) {
			return mNlp.isValid();
		}
		// A fix is valid for 60000 ms: received at t, it is still valid at t+60000 and invalid at
		// t+60001; before any fix mLastLocTime is 0, so this returns false.
		if (System.currentTimeMillis() - mLastLocTime > 60000) {
			return false;
		}
		return true;
	}
	
	private class CldLocationListener implements ICldLocationListener {

		@Override
		public void onReceiveLocation(CldLocation location) {
			if(null != location ){
				double latitude =  location.getLatitude();
				double longtitude =  location.getLongitude();
				float fAcc =  location.getAccuracy();
				String city = location.getCity();
				String province = location.getProvince();
				
				mProvince = province;
				mCity = city;
				mLastLocTime = System.currentTimeMillis();
				
				if (null != mLocListener) {
					// Accuracy is truncated to int (12.9 becomes 12), and the four trailing
					// arguments are always passed as 0.
					mLocListener.onLocationChange(CldLocationManager.CldLocType.NLP, latitude,
							longtitude, (int) fAcc, 0, 0, 0, 0);
				}
			}
		}
	}
	
	/**
	 * Static, so it applies to every instance; set it before construction if init should reach the
	 * delegate.
	 */
	public static void setNlpInterface(ICldLocationNetwork it) {
		mNlp = it;
	}
	
	private CldLocationClient locClient = null;
	private ICldLocationChangeListener mLocListener = null;
	private static ICldLocationNetwork mNlp = null;
	
	private String mProvince = null;
	private String mCity = null;
	private long mLastLocTime = 0;

}
