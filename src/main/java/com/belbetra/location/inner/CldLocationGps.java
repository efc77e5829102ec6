/*
 * Tracks the device position through Android's LocationManager, preferring a satellite provider
 * and falling back to network location or an NLP helper when satellite fixes stop. startLocation
 * picks a provider, registers CldLocationListener and, at the 1000 ms period, the NMEA and GPS
 * status listeners, then starts a Timer; stopLocation undoes all of this and is what allows
 * another start. NMEA GSA sentences supply the PRN list that CldGPSStatusListener uses to filter
 * satellites, and each fix is forwarded with the cached satellite arrays to the
 * ICldLocationChangeListener. The timer task, running on the Timer thread, re-reports the last
 * position while fixes are missing and posts messages to a Handler to start or restart network
 * location.
 */
package com.belbetra.location.inner;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.belbetra.location.CldLocationManager;
import com.belbetra.location.ICldLocationChangeListener;
import com.belbetra.locationex.core.GCJProjection;
import com.belbetra.log.CldLog;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds one session's state, but latitude, longitude and accuracy are static, so every instance
 * shares them and they start from fixed defaults before any fix.
 */
public class CldLocationGps {
	// ctor
	public CldLocationGps(Context context, ICldLocationChangeListener locationListener){
		CldLog.i("create!");
		mContext = context;
		mGpsLocationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);

		mCldLocationListener = locationListener;
		// The four satellite arrays share index i and hold at most MAX_SATELLITE_NUM entries each;
		// mSvCount says how many leading slots are filled.
		mPrns = new int[MAX_SATELLITE_NUM];
		mSnrs = new float[MAX_SATELLITE_NUM];
		mElev = new float[MAX_SATELLITE_NUM];
		mAzim = new float[MAX_SATELLITE_NUM];
		mGPSStatusListener = new CldGPSStatusListener();
		mLocationListener = new CldLocationListener();
		mNetworkListener = new CldNetworkListener();
		mNmeaListener = new CldNmeaListener();
		// The NLP helper is given the same change listener passed in here.
		mLocNlp = new CldLocationNlp(context, locationListener);
	}
	public void startLocation() {
		try {
			// mLocationProvider is non-null only while started, so a second call returns here
			// instead of registering every listener and timer twice.
			if (null != mLocationProvider)
				return;
			CldLog.i("startLocation! MIN_LOCAL_INTERVAL: " + MIN_LOCAL_INTERVAL);
			mLocationProvider = getLocProvider();

			if (null != mLocationProvider) 
			{
				// Per-satellite NMEA and status listeners are attached only at the 1000 ms period;
				// setUpdatePeriod detaches them for longer periods and restoreUpdatePeriod
				// reattaches them.
				if(1000 == MIN_LOCAL_INTERVAL)
				{
					mGpsLocationManager.addNmeaListener(mNmeaListener);
					mGpsLocationManager.addGpsStatusListener(mGPSStatusListener);
					mIsUseGpsStus = true;
				}
				String tmpProvider = mLocationProvider;
				tmpProvider = tmpProvider.toLowerCase();
				// A provider whose name contains gps gets a network companion: the NLP helper if
				// present, otherwise the network provider, then passive, and none if neither
				// exists. Any other provider is polled every 15000 ms instead.
				if(tmpProvider.contains("gps"))
				{
					if(null != mLocNlp)
						mLocNlp.start();
					else
					{
						mNlp = "network";
						LocationProvider nlp = mGpsLocationManager.getProvider(mNlp);
						if(null == nlp)
						{
							mNlp = "passive";
							nlp = mGpsLocationManager.getProvider(mNlp);
							if(null == nlp)
								mNlp = null;
						}
						if(null != nlp)
						{
							mIsUseNetwork = true;
							requestNetworkLocation();
						}
					}

					mGpsLocationManager.requestLocationUpdates(mLocationProvider,
							MIN_LOCAL_INTERVAL, mMinDistance, mLocationListener);
				}
				else
				{					// 设置15000ms自动更新位置
					mGpsLocationManager.requestLocationUpdates(mLocationProvider,
							15000, mMinDistance, mLocationListener);
				}
				// The check task first runs after MAX_LOCUPDATE_DELAY, 5000 ms by default, then
				// every MIN_LOCAL_INTERVAL.
				mGpsCheckTimer = new Timer();
				mGpsCheckTimer.schedule(getGpsCheckTimerTask(),
						MAX_LOCUPDATE_DELAY, MIN_LOCAL_INTERVAL);
			} else {
				CldLog.e("gps provider null!");
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Undo a start that failed part way, so that it can be tried again.
			stopLocation();
		}
	}

	// 取消监听器
	public void stopLocation() {
		try {
			// Does nothing unless started, so repeated calls do no more than the first.
			if (null != mLocationProvider) {
				CldLog.i("stopLocation!");
				mGpsLocationManager.removeNmeaListener(mNmeaListener);
				mGpsLocationManager.removeGpsStatusListener(mGPSStatusListener);
				mIsUseGpsStus = false;
				if(mIsUseNetwork){
					mIsUseNetwork = false;
					mGpsLocationManager.removeUpdates(mNetworkListener);
				}
				mGpsLocationManager.removeUpdates(mLocationListener);
				if (null != mGpsCheckTimer)
					mGpsCheckTimer.cancel();
				mGpsCheckTimer = null;
				// Clearing the provider is what lets startLocation run again.
				mLocationProvider = null;
				mIsGPSValide = false;
				if(null != mLocNlp)
					mLocNlp.stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Set the update period
	public void setUpdatePeriod(int updateMs)
	{
		CldLog.i("setUpdatePeriod: " + updateMs);
		if(MIN_LOCAL_INTERVAL == updateMs)
			return;
		
		// Example: 2000 sets the GPS interval to 2000 ms and both lapse delays to 10000 ms and
		// drops the satellite listeners, leaving the network interval at 30000; 60000 also sets
		// the network interval to 60000. A value below 1000 changes no interval but still
		// re-registers with a 100 m distance filter.
		if(updateMs > 1000)
		{
			MIN_LOCAL_INTERVAL = updateMs;
			MAX_SATUPDATE_DELAY = updateMs * 5;
			MAX_LOCUPDATE_DELAY = updateMs * 5;
			if(mIsUseGpsStus)
			{
				mGpsLocationManager.removeNmeaListener(mNmeaListener);
				mGpsLocationManager.removeGpsStatusListener(mGPSStatusListener);
				mIsUseGpsStus = false;
			}
		}
		if(updateMs > 30000)
		{
			MIN_NET_INTERVAL = updateMs;
		}
		resetUpdate(100);
	}

	// restore to 1000ms update period
	public void restoreUpdatePeriod()
	{
		CldLog.i("setUpdatePeriod default! ");
		// Acts whenever the satellite listeners are off, including before startLocation; it puts
		// every timing value back to its default and the distance filter back to 0.
		if(!mIsUseGpsStus)
		{
			MIN_LOCAL_INTERVAL = 1000;
			MIN_NET_INTERVAL = 30000;
			MAX_SATUPDATE_DELAY = 5000;
			MAX_LOCUPDATE_DELAY = 5000;
			mGpsLocationManager.addNmeaListener(mNmeaListener);
			mGpsLocationManager.addGpsStatusListener(mGPSStatusListener);
			mIsUseGpsStus = true;
			resetUpdate(0);
		}
	}

	/**
	 * Re-registers the network and GPS listeners and rebuilds the timer with the current
	 * intervals; when not started it only stores minDistance. The new timer first fires after 1000
	 * ms rather than after MAX_LOCUPDATE_DELAY.
	 */
	private void resetUpdate(float minDistance)
	{
		mMinDistance = minDistance;
		try {
			if (null != mLocationProvider) 
			{				
				CldLog.i("resetUpdate! MIN_LOCAL_INTERVAL: " + MIN_LOCAL_INTERVAL);
				if(mIsUseNetwork){
					mGpsLocationManager.removeUpdates(mNetworkListener);
					requestNetworkLocation();
				}
				mGpsLocationManager.removeUpdates(mLocationListener);
				mGpsLocationManager.requestLocationUpdates(mLocationProvider,MIN_LOCAL_INTERVAL, minDistance, mLocationListener);
				
				// A cancelled java.util.Timer cannot take new tasks, so a fresh one is made each
				// time.
				mGpsCheckTimer.cancel();
				mGpsCheckTimer = new Timer();
				mGpsCheckTimer.schedule(getGpsCheckTimerTask(),1000,MIN_LOCAL_INTERVAL);
				if (CldLocationManager.isGpsLogEnable())
				{
					CldLocationManager.log("[resetUpdate] "
							+ "MIN_LOCAL_INTERVAL: " + MIN_LOCAL_INTERVAL
							+ ", minDistance: " + minDistance
							+ ", mLocationProvider: "+ mLocationProvider
							+ "\r\n", true);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// GPS 是否有效
	public boolean isGpsValid() {
		return mIsGPSValide;
	}

	// GPS 是否已开启
	public boolean isGpsEnabled() {
		boolean bEnabled = false;
		try {
			if (null != mGpsLocationManager) {
				// Before start the GPS provider is asked about; once started, the chosen provider.
				// Any exception reads as disabled.
				if (null == mLocationProvider)
					bEnabled = mGpsLocationManager
							.isProviderEnabled(LocationManager.GPS_PROVIDER);
				else
					bEnabled = mGpsLocationManager
							.isProviderEnabled(mLocationProvider);
			}
		} catch (Exception e) {
		}

		return bEnabled;
	}

	/**
	 * Returns the shared info object itself, which the fix callback and the timer keep updating.
	 */
	public CldLocationManager.CldGPSInfo getGpsInfo() {
		return mGpsInfo;
	}
	
	/**
	 * CldLocationListener Definition
	 */
	protected class CldLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {

			// Null is ignored; any other fix, even one out of range, stops network updates and the
			// NLP helper, and only the timer restarts them if fixes lapse again.
			if (null == location)
				return;
			// 有GPS了，不用网络了
			if(mIsUseNetwork){
				mIsUseNetwork = false;
				mGpsLocationManager.removeUpdates(mNetworkListener);
			}
			if(null != mLocNlp)
				mLocNlp.stop();
			
			if (CldLocationManager.isGpsLogEnable()) {
				String logStr = "[onLocationChanged] ";
				logStr += "Lat:"
						+ String.valueOf(location.getLatitude())
						+ ",Lon:"
						+ String.valueOf(location.getLongitude())
						+ ",hasA:"
						+ String.valueOf(location.hasAltitude())
						+ ",Alt:"
						+ String.valueOf(location.getAltitude())
						+ ",hasB:"
						+ String.valueOf(location.hasBearing())
						+ ",Bea:"
						+ String.valueOf(location.getBearing())
						+ ",hasS:"
						+ String.valueOf(location.hasSpeed())
						+ ",Speed:"
						+ String.valueOf(location.getSpeed())
						+ ",Acc:"
						+ String.valueOf(location.getAccuracy())
						+ ",Time:"
						+ String.valueOf(location.getTime())
						+ ",Duration:"
						+ String.valueOf(MIN_LOCAL_INTERVAL)
						+ "\r\n";
				CldLocationManager.log(logStr, true);
				mLastLogUpdateTime = System.currentTimeMillis();
			}

			// A fix counts as fresh only when its time differs from mTime, which timer ticks also
			// advance by 1000 ms; the status listener needs freshness before its all-satellites
			// fallback.
			if(mTime != location.getTime())
				mIsGpsTimeValid = true;
			else
				mIsGpsTimeValid = false;
			double lon = location.getLongitude();
			double lat = location.getLatitude();
			float spd = 0; 
			if(location.hasSpeed())
				spd = location.getSpeed();	
			// 坐标超出范围视为无效，保留上一次的有效坐标
			if (lon < 70 || lon > 140 || lat < 5 || lat > 75){
				// Example: a fix at 0,0 falls outside the box of longitude 70 to 140 and latitude
				// 5 to 75, so the local lat stays 0 and mIsGPSValide is not set below.
				lat  = lon = 0;
				mSvCount = 0;
			} else {
				mLatitude = lat;
				mLongtitude = lon;
				mSpeed = spd;
			}
			mAccuracy = location.hasAccuracy() ? location.getAccuracy() : 0;

			mAltitude = location.hasAltitude() ? location.getAltitude() : 0;
			mBearing = location.hasBearing() ? location.getBearing() : 0;

			// The report uses the stored fields, so an out-of-range fix re-reports the last
			// in-range position with the new fix time.
			synchronized (mLocSyn) {
				// Under the lock, so a timer tick cannot overwrite the fix time.
				mTime = location.getTime();
				if (null != mCldLocationListener){
					mCldLocationListener.onLocationChange(
							CldLocationManager.CldLocType.GPS, mLatitude,
							mLongtitude, (int) mAccuracy, mAltitude, mBearing,
							mTime, mSpeed);
				}
				mGpsInfo.lTime = mTime;
				mGpsInfo.fSpeed = mSpeed;
			}
			// Only an in-range fix reaches this with nonzero values; it clears the counter the
			// timer uses to declare GPS lost.
			if (0 < lat && 0 < lon) {
				mIsGPSValide = true;
				mGpsMonitorCounter = 0;
			}
			
			// The satellite arrays are re-sent with each valid fix until status events have been
			// absent for too long.
			if (mIsSatInfoFill && mIsGPSValide) {
				if (null != mCldLocationListener)
					mCldLocationListener.onSatelliteStatusChange(mSvCount,
							mPrns, mSnrs, mElev, mAzim);
				
				mGpsInfo.iSatCount = mSvCount;
				// Satellite data lapses when no status event has come for MAX_SATUPDATE_DELAY.
				if (System.currentTimeMillis() - mSatLastUpdateTime > MAX_SATUPDATE_DELAY) {
					mIsSatInfoFill = false;
				}
			}
			mLocLastUpdateTime = System.currentTimeMillis();
		}

		@Override
		public void onProviderDisabled(String provider) {
			// Marking GPS invalid makes the timer re-report the last position and keep counting
			// toward fallback from its next tick.
			mIsGPSValide = false;
			CldLog.i("onProviderDisabled! provider: " + provider);
		}

		@Override
		public void onProviderEnabled(String provider) {
			CldLog.i("onProviderEnabled! provider: " + provider);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			CldLog.i("onStatusChanged! provider: " + provider + ", status: " + status);
			if (LocationProvider.OUT_OF_SERVICE == status) {
				CldLog.e("LocationProvider.OUT_OF_SERVICE!! provider: " + provider);
			}
		}

	}

	/**
	 * CldGPSStatusListener Definition
	 */
	protected class CldGPSStatusListener implements GpsStatus.Listener {
		/**
		 * Holds the GSA fields from the latest NMEA sentence with a fix; empty means there is no
		 * GSA to filter by, and it is emptied after one status event uses it.
		 */
		private String mNmeaData = "";

		//设置nmea数据，在CldNmeaListener中会调用此函数
		void setNmeaData(String strNmeaData){
			mNmeaData = strNmeaData;
		}
		
		/**
		 * Runs on satellite status events and rewrites the shared arrays in place; the fix
		 * callback and the timer read them through mSvCount and mIsSatInfoFill.
		 */
		public void onGpsStatusChanged(int event) 
		{
			if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) 
			{
				if (mGpsLocationManager != null) 
				{
					int i = 0;
					int iSatType = 0;
					int iSatTotalNum = 0;
					GpsSatellite sat = null;
					GpsStatus status = mGpsLocationManager.getGpsStatus(null);
					boolean bBDGsvValid = false;
					mSvCount = status.getMaxSatellites();
					// Capped at MAX_SATELLITE_NUM so writes stay inside the 32-slot arrays.
					mSvCount = mSvCount < MAX_SATELLITE_NUM ? mSvCount : MAX_SATELLITE_NUM;
					if (mSvCount > 0) 
					{
						Iterator<GpsSatellite> iter = status.getSatellites().iterator();

						if (iter != null)
						{
							//有nmea时按GPGSA数据过滤卫星
							if(mNmeaData.length() > 0)
							{
								iSatType = 1;
								while (iter.hasNext()) {
									iSatTotalNum++;
									
									// The total is raised before this check, so iSatTotalNum only
									// feeds the log line.
									if (i >= MAX_SATELLITE_NUM)
										break;
		
									sat = iter.next();
									// A PRN above 200 with positive signal, elevation and azimuth
									// is kept even when GSA does not list it or it was not used in
									// the fix.
									bBDGsvValid = sat.getPrn() > 200 && sat.getSnr() > 0
											&& sat.getElevation() > 0 && sat.getAzimuth() > 0;
									// 过滤无效卫星
									if ((checkSatlliteStatus(sat.getPrn(), mNmeaData))	|| bBDGsvValid)
									{
										mPrns[i] = sat.getPrn();
										mSnrs[i] = sat.getSnr();
										mElev[i] = sat.getElevation();
										mAzim[i] = sat.getAzimuth();
										i++;
									}
								}
								mNmeaData = "";
							}
							else
							{
								iSatType = 2;
								while (iter.hasNext()) {
									iSatTotalNum++;
									if (i >= MAX_SATELLITE_NUM)
										break;
		
									sat = iter.next();
									bBDGsvValid = sat.getPrn() > 200 && sat.getSnr() > 0
											&& sat.getElevation() > 0 && sat.getAzimuth() > 0;
									//参与定位且有信号的卫星，或有效的北斗卫星
									if ((sat.usedInFix() && sat.getSnr() > 0) || bBDGsvValid){
										mPrns[i] = sat.getPrn();
										mSnrs[i] = sat.getSnr();
										mElev[i] = sat.getElevation();
										mAzim[i] = sat.getAzimuth();
										i++;
									}
								}
							}
						}

						//有效卫星不足3颗时，取所有有信号的卫星
						iter = status.getSatellites().iterator();
						// If fewer than 3 satellites survived, a fix came within 3000 ms and its
						// time was fresh, the filter is dropped and every satellite with any
						// signal is taken from slot 0. Example: GSA lists only 2 PRNs and the fix
						// is 1 s old, so all satellites with SNR above 0 are used.
						if(iter != null && i < 3 && (System.currentTimeMillis() - mLocLastUpdateTime) < 3000 && mIsGpsTimeValid)
						{
							i = 0;
							iSatType = 3;
							iSatTotalNum = 0;
							while (iter.hasNext()) {
								iSatTotalNum++;
								if (i >= MAX_SATELLITE_NUM)
									break;
	
								sat = iter.next();
								if (sat.getSnr() > 0) {
									mPrns[i] = sat.getPrn();
									mSnrs[i] = sat.getSnr();
									mElev[i] = sat.getElevation();
									mAzim[i] = sat.getAzimuth();
									i++;
								}
							}
						}
					}

					// The reported count is the kept count, capped by the maximum read from the
					// status above.
					mSvCount = i < mSvCount ? i : mSvCount;
					mIsSatInfoFill = true;
					mSatLastUpdateTime = System.currentTimeMillis();
					if (CldLocationManager.isGpsLogEnable())
					{
						CldLocationManager.log("[onGpsStatusChanged] "
								+ "iTotalSatNum: " + iSatTotalNum
								+ ", mSvCount: " + mSvCount
								+ ", iSatType: " + iSatType
								+ "\r\n", true);
						mLastLogUpdateTime = System.currentTimeMillis();
					}
				}
			}
		}

	}

	/**
	 * @param satNum
	 * @param strGPGSA
	 * @return true: 卫星有效 false: 卫星无效
	 */
	protected boolean checkSatlliteStatus(int satNum, String strGPGSA) {
		// Searches the comma-separated fields of the GSA text for the PRN. Single-digit PRNs are
		// padded, so 5 becomes "05". Only a whole field matches, never the DOPs or the checksum.
		String strSatNum = String.valueOf(satNum);
		if (strSatNum.length() < 1)
			return false;

		if (strSatNum.length() == 1) {
			strSatNum = "0" + strSatNum;
		}

		// Wrapping both strings in commas anchors the match to field edges: in "04,05,,09" PRN 5
		// matches ",05," while PRN 50 finds no ",50,".
		int index = ("," + strGPGSA + ",").indexOf("," + strSatNum + ",");
		if (-1 == index)
			return false;

		return true;
	}

	/**
	 * CldNmeaListener Definition
	 */
	protected class CldNmeaListener implements GpsStatus.NmeaListener {
		/**
		 * Appends every sentence to the .nmea log when logging is on, writing a header before the
		 * first one; then takes the first $GPGSA sentence and hands on the fields after its fix
		 * type.
		 */
		public void onNmeaReceived(long timestamp, String nmea) {
			try {
				String strGSAHeader = "$GPGSA";
				String strSeparator = ",";
				
				if (CldLocationManager.isGpsLogEnable()) // 过程日志写文件
				{					
					String logFile = CldLocationManager.getGpsLogFile() + ".nmea";
					if(mbOpenFirst)
					{
						mbOpenFirst = false;
						CldLog.logToFileNoSizeLimit(logFile, CldLog.getLogHeader("[gps nmea]"), false);
					}	
					CldLog.logToFileNoSizeLimit(logFile, nmea, false);
				}
				int begin = nmea.indexOf(strGSAHeader);
				if (-1 == begin)
					return;

				int end = nmea.indexOf("\r\n", begin);
				if (-1 == end) 
					return;
				
				if(end <= begin)
					return;

				//取单个GPGSA数据字段
				String strGSALine = nmea.substring(begin, end);
				if (!strGSALine.startsWith(strGSAHeader))
					return;

				//跳过前两个字段
				int index = strGSALine.indexOf(strSeparator, 0);
				// index is the comma after the header, so locTypeBegin is one past the comma
				// ending the mode field; for "$GPGSA,A,3,04,05,..." the third field is "3".
				int locTypeBegin = strGSALine.indexOf(strSeparator, index + 1) + 1;
				if (-1 == locTypeBegin)
					return;

				//取第3个字段
				int locTypeEnd = strGSALine.indexOf(strSeparator, locTypeBegin);
				if (-1 == locTypeEnd)
					return;
				if (locTypeEnd <= locTypeBegin)
					return;

				String strLocType = strGSALine.substring(locTypeBegin, locTypeEnd);
				strLocType = strLocType.replace("\"", "");
				// A non-numeric fix type throws here and the outer catch drops the sentence.
				int nLocType = Integer.valueOf(strLocType);
				if(nLocType == 1) //1代表没有定位成功,数据无效
				{
					return;
				}
				
				// Example: from "$GPGSA,A,3,04,05,,09,..." this keeps "04,05,,09,...", including
				// the trailing DOPs and checksum.
				String strGPGSA = strGSALine.substring(locTypeEnd + 1);

				if (mGPSStatusListener != null)
					mGPSStatusListener.setNmeaData(strGPGSA);
			} catch (Exception e) {
			}
		}
	}
	
	// GPS定时检测器
	protected TimerTask getGpsCheckTimerTask() {
		TimerTask checkTimer = new TimerTask() {
			// Runs on the Timer thread every MIN_LOCAL_INTERVAL. While GPS is invalid it
			// re-reports the last position with mTime advanced 1000 ms per tick, whatever the
			// period.
			public void run() {
				if (!mIsGPSValide) {
					// Satellite data is re-sent only once fixes have been missing for longer than
					// MAX_LOCUPDATE_DELAY.
					if (System.currentTimeMillis() - mLocLastUpdateTime > MAX_LOCUPDATE_DELAY) {
						
						if (mIsSatInfoFill && null != mCldLocationListener )
								mCldLocationListener.onSatelliteStatusChange(mSvCount,mPrns, mSnrs, mElev, mAzim);
						if (System.currentTimeMillis() - mSatLastUpdateTime > MAX_SATUPDATE_DELAY) 
							mIsSatInfoFill = false;						
					}
					// 坐标信息时间变动
					synchronized (mLocSyn) {
						if (null != mCldLocationListener) {
							 mTime += 1000;
							mCldLocationListener.onLocationChange(
									CldLocationManager.CldLocType.GPS,
									mLatitude, mLongtitude, (int) mAccuracy,
									mAltitude, mBearing, mTime, mSpeed);
						}
					}
				}
				
				//连续多次未收到有效定位，认为GPS无效
				if(mGpsMonitorCounter > 3)
				{
					// Trace: a fix sets the counter to 0; ticks raise it to 1, 2, 3, 4, and the
					// fifth tick, seeing 4, clears validity and the info fields; the eighth tick,
					// seeing 7, starts fallback.
					mIsGPSValide = false;
					mGpsInfo.lTime = 0;
					mGpsInfo.fSpeed = 0;
					mGpsInfo.iSatCount = 0;
					//依然无效，判断网络定位状态，回到主线程处理
					if(mGpsMonitorCounter > 6)
					{
						// Fallback goes through the Handler so that it runs on the thread that
						// built this object rather than on the Timer thread.
						if(null != mLocNlp)
							handler.sendEmptyMessage(4); 
						else if(!TextUtils.isEmpty(mNlp))	
						{
							if(!mIsUseNetwork)
								handler.sendEmptyMessage(0);
							else if(mAGpsMonitorCounter > (MIN_NET_INTERVAL / 1000))
							{
								// With the default 30000 ms network interval this restart comes
								// after more than 30 ticks without an accepted network fix, and
								// the count starts over.
								mAGpsMonitorCounter = 0; 
								mIsAGPSValide = false;
								//回到主线程重启网络定位
								handler.sendEmptyMessage(1);
							}
						}	
					}
				}
				mGpsMonitorCounter ++;
				
				if(mIsUseNetwork)
					mAGpsMonitorCounter ++;
				
				// Writes a zero-satellite line when logging has written before and nothing was
				// logged for 1100 ms.
				if (CldLocationManager.isGpsLogEnable() 
						&& (0 != mLastLogUpdateTime)
						&& ((System.currentTimeMillis() - mLastLogUpdateTime) > 1100))
				{
					CldLocationManager.log("[onGpsStatusChanged] iTotalSatNum: 0", true);
				}
			}
		};

		return checkTimer;
	}
	
	// 发消息需要回到主线程
	private Handler handler = new Handler() {
		// Message codes: 0 starts network updates, 1 restarts them, 3 replays the last known
		// network location after 5 s of silence, 4 starts the NLP helper.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// 启动网络定位
				mIsUseNetwork = true;
				requestNetworkLocation();
				break;

			case 1:
				// 网络定位无效，需要重启定位源
				CldLog.i("net work location reset!");
				mGpsLocationManager.removeUpdates(mNetworkListener);
				requestNetworkLocation();
				break;
			case 3:
				// 网络定位延迟，取最后一次已知位置
				CldLog.i("net work location delay!");
				if(null != mNetworkListener){
					// getLastKnownLocation returns null when it has nothing, and the listener
					// ignores null.
					Location location = mGpsLocationManager.getLastKnownLocation(mNlp);
					mNetworkListener.onLocationChanged(location);	
				}
				break;
			case 4:
				// 启动NLP定位
				mLocNlp.start();
				break;
			}
		}
	};

	/**
	 * Each request also queues message 3; an accepted network fix removes it, so the last known
	 * location is replayed only when no callback came within 5000 ms.
	 */
	private void requestNetworkLocation() {
		mGpsLocationManager.requestLocationUpdates(mNlp, MIN_NET_INTERVAL, mMinDistance, mNetworkListener);
		//如果5秒之后网络定位的监听依然没有回调，使用getLastKnownLocation获取一次
		handler.sendEmptyMessageDelayed(3, 5000);
	}
	
	// 获取GPS定位来源，首选获取GPS_PROVIDER，
	// 没有时按条件挑选最合适的定位来源
	protected String getLocProvider() {
		// With GPS first, the GPS provider is used unless the device has none, then the best
		// enabled coarse, low-power provider, which may be null and makes startLocation log an
		// error. Otherwise the best enabled provider with fine accuracy, altitude, bearing and
		// speed is used, falling back to the GPS name.
		String provider = LocationManager.GPS_PROVIDER;
		if (CldLocationManager.isGpsFirst()) {
			LocationProvider lp = mGpsLocationManager.getProvider(provider);
			if (null == lp) {
				Criteria criteria = new Criteria();
				criteria.setAccuracy(Criteria.ACCURACY_COARSE);
				// 不要求海拔
				criteria.setAltitudeRequired(false);
				// 不要求方位
				criteria.setBearingRequired(false);
				// 低功耗
				criteria.setPowerRequirement(Criteria.POWER_LOW);
				provider = mGpsLocationManager.getBestProvider(criteria, true);
			}
		} else {
			Criteria criteria = new Criteria();
			// 高精度
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			// 要求海拔
			criteria.setAltitudeRequired(true);
			// 要求方位
			criteria.setBearingRequired(true);
			// 要求速度
			criteria.setSpeedRequired(true);

			String pv = mGpsLocationManager.getBestProvider(criteria, true);
			if (!TextUtils.isEmpty(pv))
				provider = pv;
		}
		CldLog.i("getLocProvider: " + provider);
		return provider;
	}
	
	// 网络定位回调
	protected class CldNetworkListener implements LocationListener {
		/**
		 * Last network coordinates, replaced by the projected values before each report.
		 */
		double lon = 0;
		double lat = 0;
		
		@Override
		public void onLocationChanged(Location location) {

			if (null == location)
				return;
			// Network fixes are ignored while GPS is valid, and the pending replay message stays
			// queued.
			if(isGpsValid())
				return;
			//已经返回结果了，不需要再去待处理的了
			handler.removeMessages(3);
			if (CldLocationManager.isGpsLogEnable()) {
				CldLocationManager.log("[onLocationChanged Network]\r\n", true);
				CldLocationManager.log(
						"Lat:" + String.valueOf(location.getLatitude())
								+ ",Lon:"+ String.valueOf(location.getLongitude())
								+ ",hasA:"+ String.valueOf(location.hasAltitude())
								+ ",Alt:"+ String.valueOf(location.getAltitude())
								+ ",hasB:"+ String.valueOf(location.hasBearing())
								+ ",Bea:"+ String.valueOf(location.getBearing())
								+ ",hasS:"+ String.valueOf(location.hasSpeed())
								+ ",Speed:"+ String.valueOf(location.getSpeed())
								+ ",Acc:"+ String.valueOf(location.getAccuracy())
								+ ",Time:"+ String.valueOf(location.getTime())
								+ "\r\n", true);
			} else {
				CldLog.i("Network Lat:" + String.valueOf(location.getLatitude()) + ",Lon:"
						+ String.valueOf(location.getLongitude())
						+ ",hasA:"+ String.valueOf(location.hasAltitude())
						+ ",Alt:"+ String.valueOf(location.getAltitude())
						+ ",hasB:"+ String.valueOf(location.hasBearing())
						+ ",Bea:"+ String.valueOf(location.getBearing())
						+ ",hasS:"+ String.valueOf(location.hasSpeed())
						+ ",Speed:"+ String.valueOf(location.getSpeed())
						+ ",Acc:"	+ String.valueOf(location.getAccuracy())
						+ ",Time:"+ String.valueOf(location.getTime())
						+ "\r\n");
			}

			lon = location.getLongitude();
			lat = location.getLatitude();
			// Accuracy is truncated to whole metres and reported as the radius; fixes outside the
			// box or with a radius of 2000 m or more are dropped.
			int radius = (int)location.getAccuracy();
			
			//取值范围和精度应该合法
			if (lon < 70 || lon > 140 || lat < 5 || lat > 75 || radius >= 2000)
				return;
			
			if(null != mCldLocationListener){
				double[] offSetLoc = new double[2];
				// The raw coordinates are projected with GCJProjection and shifted by fixed
				// offsets before reporting; altitude, bearing, time and speed go out as 0.
				GCJProjection.project(lon, lat, offSetLoc);
				lon = offSetLoc[0] + 0.092695;
				lat = offSetLoc[1] + 0.065917;			
				mCldLocationListener.onLocationChange(
						CldLocationManager.CldLocType.NLP,
						lat, lon, radius, 0, 0, 0, 0);
			}
			// Only an accepted fix resets the restart counter the timer checks and marks network
			// location valid.
			mAGpsMonitorCounter = 0;
			mIsAGPSValide = true;
			// 异步取出省市地址信息
			new Thread(new Runnable() {
				public void run() {
					 // Geocoder lookups block, so they run on their own thread, with the fix's own
					 // coordinates.
					 Geocoder geoCoder = new Geocoder(mContext);
					 try { 
						 List<Address> list = geoCoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1); 
							if(list != null && list.size() > 0){ 
								Address address = list.get(0); 
								// Province and city come from the first address only; an
								// IOException or an empty result leaves the previous values.
								mProvince = address.getAdminArea();
								mCity = address.getLocality();
								if (CldLocationManager.isGpsLogEnable()) {
								CldLocationManager.log("address: " + address.getAdminArea()
										+ address.getLocality() + address.getSubLocality()
										+ address.getThoroughfare(), true);
								}else{
									CldLog.i("address: " + address.getAdminArea()+
											address.getLocality() + address.getSubLocality()
											+ address.getThoroughfare());
								}
							} 
					 } catch (IOException e) {
					}
		       }
				}).start();	
		}

		@Override
		public void onProviderDisabled(String provider) {
			CldLog.i("Network onProviderDisabled! provider: " + provider);
		}

		@Override
		public void onProviderEnabled(String provider) {
			CldLog.i("Network onProviderEnabled! provider: " + provider);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			CldLog.i("Network onStatusChanged! provider: " + provider + ", status: " + status);
		}

	}
	/**
	 * These getters defer to the NLP helper when it exists, otherwise they use values set by the
	 * network path here.
	 */
	public String getLocationProvince() {
		if(null != mLocNlp)
			return mLocNlp.getProvince();
		else
			return mProvince;
	}
	public String getLocationCity(){
		if(null != mLocNlp)
			return mLocNlp.getCity();
		else
			return mCity;
	}
	/**
	 * Without the helper, network counts as valid only while network updates are active and a fix
	 * has been accepted since the last restart.
	 */
	public boolean isNetworkLocValid()
	{
		if(null != mLocNlp)
			return mLocNlp.isValid();
		else
			return (mIsUseNetwork && mIsAGPSValide);
	}
	public void  startNlp(){
		if(null != mLocNlp)
			mLocNlp.start();
	}
	public void  stopNlp(){
		if(null != mLocNlp)
			mLocNlp.stop();
	}
	private ICldLocationChangeListener mCldLocationListener = null;

	// 定位参数
	private int MIN_LOCAL_INTERVAL = 1000;
	/**
	 * Network update interval in ms; divided by 1000, it is also how many timer ticks network may
	 * go without a fix before a restart.
	 */
	private int MIN_NET_INTERVAL = 30000;
	private int MAX_SATUPDATE_DELAY = 5000;  //GPS上次卫星数据更新到本次更新，如果间隔大于此值则认为无效，卫星数据将不再更新
	private int MAX_LOCUPDATE_DELAY = 5000;	//GPS上次定位数据更新到本次更新，如果间隔大于此值，则使用计数器的模式提供定位数据
	/**
	 * Distance filter in metres for both requests: 0 at start, 100 after setUpdatePeriod, 0 again
	 * after restoreUpdatePeriod.
	 */
	private float mMinDistance = 0;
	private final int MAX_SATELLITE_NUM = 32;

	private LocationManager mGpsLocationManager = null;
	private String mLocationProvider = null;
	private CldNmeaListener mNmeaListener = null;
	private CldGPSStatusListener mGPSStatusListener = null;
	private CldLocationListener mLocationListener = null;
	private CldNetworkListener mNetworkListener = null;

	// GPS 获取的数值
	public static double mLatitude = 22.540884;
	/**
	 * Static, like latitude and accuracy, so all instances read and write the same position.
	 */
	public static double mLongtitude = 114.029828;
	public static float mAccuracy = 0;
	private double mAltitude = 0;
	private float mBearing = 0;
	/**
	 * Time of the last fix in ms, advanced by 1000 per tick by the timer while GPS is invalid.
	 */
	private long mTime = 0;
	private float mSpeed = 0;
	private int mSvCount = 0;
	private int[] mPrns = null;
	private float[] mSnrs = null;
	private float[] mElev = null;
	private float[] mAzim = null;
	private boolean mIsSatInfoFill = false;
	private boolean mIsGpsTimeValid = false;
	private long mLocLastUpdateTime = 0;
	private long mSatLastUpdateTime = 0;
	private long mLastLogUpdateTime = 0;

	/**
	 * Set only by an in-range fix; cleared by the timer after repeated missed ticks, by a disabled
	 * provider and by stopLocation.
	 */
	private boolean mIsGPSValide = false;
	private boolean mIsAGPSValide = false;
	private boolean mIsUseNetwork = false;
	/**
	 * True while the NMEA and status listeners are registered.
	 */
	private boolean mIsUseGpsStus = false;
	private Timer mGpsCheckTimer = null;
	private int mGpsMonitorCounter = 0;
	private int mAGpsMonitorCounter = 0;
	private CldLocationManager.CldGPSInfo mGpsInfo = new CldLocationManager.CldGPSInfo();
	private Context mContext = null;
	private String mProvince = null;
	private String mCity   = null;
	/**
	 * Network provider name used by requests and replays, or null when neither network nor passive
	 * exists; set only in startLocation.
	 */
	private String mNlp = null;
	private CldLocationNlp mLocNlp = null;
	
	/**
	 * The first NMEA sentence of this instance writes a log header before itself.
	 */
	private boolean mbOpenFirst = true;
	
	/**
	 * A String used only as the monitor that the fix callback and the timer task share.
	 */
	private String mLocSyn = "location_Synchronized";
}
