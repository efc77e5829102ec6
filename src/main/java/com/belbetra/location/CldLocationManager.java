/*
 * Process-wide singleton in front of a CldLocationGps engine and the CldLoctionUpl upload
 * component, plus a static log writer. Call setContext and setLocationListener before the first
 * startLocation, because that call builds the engine with whatever context and listener are set at
 * that moment, and later changes are not passed on. Until the engine exists, the query methods
 * return null or false. The update period is stored here and also forwarded to the engine once it
 * exists; the GPS-first flag and log settings are static and shared.
 */
package com.belbetra.location;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.belbetra.location.inner.CldLocationGps;
import com.belbetra.location.inner.CldLoctionUpl;
import com.belbetra.locationex.provider.DefaultLocationProvider;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class CldLocationManager {
	public static class CldLocType {
		public static final int GPS = 1;
		public static final int NLP = 2;
	};
	
	public static class CldGPSInfo {
		public long lTime;
		public float fSpeed;
		public int iSatCount;
		public CldGPSInfo() {
			lTime = 0;
			fSpeed = 0;
			iSatCount = 0;
		}
	};
	
	
	private static CldLocationManager mCldLocMgr = null;
	private static Context mCtx = null;
	private ICldLocationChangeListener mLocListener = null;
	private CldLocationGps mGpsLoc = null;
	private static boolean mbGpsLogEnable = false;
	private static boolean mbGpsFirst = true;
	private static String mstrGpsLogFile = "/sdcard/GPS_LOG.txt";
	private int mUpdatePeriod = 0;
	
	private CldLocationManager() {
		
	}
	
	/**
	 * Synchronized on the class so that concurrent first calls still create only one instance.
	 */
	public synchronized static CldLocationManager getInstance(){
		if(null == mCldLocMgr){
			mCldLocMgr = new CldLocationManager();
		}
		return mCldLocMgr;
	}
	
	/**
	 * 设置上下文
	 * @param ctx
	 */
	public void setContext(Context ctx){
		mCtx = ctx;
	}
	
	/**
	 * 设置位置变化回调
	 * @param loclistener 位置监听器
	 */		
	public void setLocationListener(ICldLocationChangeListener loclistener){
		// Only the first non-null listener sticks; later calls are ignored, and passing null
		// leaves the slot open.
		if(null == mLocListener){
			mLocListener = loclistener;
		}
	}
	
	public void setGpsFirst(boolean bFirst)
	{
		mbGpsFirst = bFirst;
	}
	
	public static boolean isGpsFirst()
	{
		return mbGpsFirst;
	}
	
	/**
	 * 启位置监听
	 */		
	public void startLocation(){
		// The engine is created once and reused across stop and start, so it keeps the context and
		// listener from the first start.
		if(null == mGpsLoc){
			mGpsLoc = new CldLocationGps(mCtx,mLocListener);
		}
		// A value of 0 means no period was set, so the engine keeps its own setting.
		if(0 != mUpdatePeriod){
			mGpsLoc.setUpdatePeriod(mUpdatePeriod);
		}
		mGpsLoc.startLocation();
		// Uploading starts and stops together with location updates.
		CldLoctionUpl.start();
	}
	
	/**
	 * 关闭位置监听
	 */		
	public void stopLocation(){
		if(null != mGpsLoc)
		{
			mGpsLoc.stopLocation();
		}	
		CldLoctionUpl.stop();
	}
	
	/**
	 * 设置位置更新间隔
	 * @param updateMs 更新间隔
	 */		
	public void setUpdatePeriod(int updateMs) {
		// An unchanged value is not re-sent; before the first start it is only stored and applied
		// in startLocation.
		if(mUpdatePeriod != updateMs){
			mUpdatePeriod = updateMs;
			if (null != mGpsLoc) {
				mGpsLoc.setUpdatePeriod(updateMs);
			}
		}
	}

	public void restoreUpdatePeriod() {
		// Stores 1000 ms so that a later startLocation reapplies one second, and asks an existing
		// engine to restore its period.
		mUpdatePeriod = 1*1000;
		if (null != mGpsLoc) {
			mGpsLoc.restoreUpdatePeriod();
		}
	}
	
	/**
	 * 获得位置所属省
	 * @return 位置所属省
	 */		
	public String getLocationProvince() {
		String result = null;
		if(null != mGpsLoc){
			result = mGpsLoc.getLocationProvince();
		}
		return result;
	}
	
	/**
	 * 获得位置所属市
	 * @return 位置所属市
	 */		
	public String getLocationCity() {
		String result = null;
		if (null != mGpsLoc) {
			result = mGpsLoc.getLocationCity();
		}
		return result;
	}
	
	/**
	 * 获得卫星数和时间、速度
	 * @return 卫星数和时间、速度
	 */		
	public CldGPSInfo getGpsInfo(){
		CldGPSInfo gpsinfo = null;
		// GPS info is returned only while the engine reports a valid GPS fix; otherwise the result
		// is null.
		if(null != mGpsLoc && mGpsLoc.isGpsValid()){
			gpsinfo = mGpsLoc.getGpsInfo();
		}
		return gpsinfo;
	}
	
	/**
	 * 是否启用GPS日志
	 * @param bEnable
	 */		
	public void setGpsLogSwith(boolean bEnable){
		mbGpsLogEnable = bEnable;
	}
	
	public static boolean isGpsLogEnable(){
		return mbGpsLogEnable;
	}
	
	/**
	 * 设置GPS日志文件路径
	 * @param pathFile
	 */		
	public void setGpsLogFile(String pathFile){
		mstrGpsLogFile = pathFile;
	}
	
	public static String getGpsLogFile(){
		return mstrGpsLogFile;
	}
	
	/**
	 * 位置是否有效(GPS或Nlp)
	 */		
	public boolean isLocationValid(){
		boolean bValid = false;
		if(null != mGpsLoc && (mGpsLoc.isGpsValid() || mGpsLoc.isNetworkLocValid())){
			bValid = true;
		}
		return bValid;
	}
	
	public boolean isGpsValid(){
		boolean bValid = false;
		if(null != mGpsLoc && mGpsLoc.isGpsValid()){
			bValid = true;
		}
		return bValid;
	}
	
	public boolean isGpsEnabled(){
		boolean bEnabled = false;
		if(null != mGpsLoc && mGpsLoc.isGpsEnabled()){
			bEnabled = true;
		}
		return bEnabled;
	}
	
	public void setLocUrl(String url){
		// Forwards to a static setter, so the URL applies to DefaultLocationProvider as a whole
		// rather than to this instance.
		DefaultLocationProvider.setProviderUrl(url);
	}
	
	public void startNlp(){
		if(null != mGpsLoc){
			mGpsLoc.startNlp();
		}	
	}
	
	public void stopNlp(){
		if(null != mGpsLoc){
			mGpsLoc.stopNlp();
		}	
	}
	
	
	/**
	 * The log path is captured on the first file write, so calling setGpsLogFile after that does
	 * not redirect log output.
	 */
	private static String mLocLogFile = null;
	private static boolean mbOpenFirst = true;
	private static String mLocPackageVersion = "3.0";
	/**
	 * Always writes str to logcat. When bLogToFile is set, it also appends a timestamped line to
	 * the log file, with a device header before the first line.
	 */
	public static void log(String str, boolean bLogToFile) {
		Log.i("CldLocationManager", str);
		if (bLogToFile) {
			if (mLocLogFile == null) {
				String state = Environment.getExternalStorageState();
				// Without mounted external storage, the file step is skipped and retried on the
				// next call because the path stays null.
				if (Environment.MEDIA_MOUNTED.equals(state)) {
					mLocLogFile = CldLocationManager.getGpsLogFile();
					mbOpenFirst = true;
				} else {
					return;
				}
			}
			
			// Locking on the cached path string keeps concurrent calls from interleaving lines or
			// writing the header twice.
			synchronized(mLocLogFile){
				try (FileOutputStream fout = new FileOutputStream(mLocLogFile, true)) {
					String outPut = null;
					if (mbOpenFirst) {
						outPut = "location info for com.belbetra.location V" + mLocPackageVersion + "\r\n";
						fout.write(outPut.getBytes());
						outPut = "=========================================\r\n";
						fout.write(outPut.getBytes());
						outPut = "device: " + Build.DEVICE + "\r\n";
						fout.write(outPut.getBytes());
						outPut = "model: " + Build.MODEL + "\r\n";
						fout.write(outPut.getBytes());
						outPut = "build: " + Build.VERSION.RELEASE + "\r\n";
						fout.write(outPut.getBytes());
						outPut = "=========================================\r\n";
						fout.write(outPut.getBytes());
						mbOpenFirst = false;
					}
					Calendar calendar = new GregorianCalendar();
					// For example, "fix" logged at 9:05:07 becomes "[09:05:07]    fix" followed by
					// CRLF.
					outPut = String.format("[%02d:%02d:%02d]    %s",
							calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND), str);     
					
					// A message that already ends in CRLF gets no second line break.
					if(!str.endsWith("\r\n")){
						outPut = outPut + "\r\n"; 
					}
					fout.write(outPut.getBytes());
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
