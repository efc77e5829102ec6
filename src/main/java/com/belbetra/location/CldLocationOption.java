/*
 * Mutable location request settings whose setters clamp their input: the mode, the GPS and network
 * request intervals in milliseconds, and the minimum distance. Defaults are mode 4, 1000 ms for
 * GPS, 30000 ms for network and a distance of 10.
 */
package com.belbetra.location;

/**
 * 定位参数类，可以通过该类实现定位时的参数更新请求
 *
 */
public class CldLocationOption {

	/**
	 * 定位模式，默认为4
	 */
	private int mLocMode =4;
	
	/**
	 * 发起定位的最小距离间隔
	 */
	private float mMinDistance = 10;
	/**
	 * 发起定位请求的时间间隔
	 */
	private int mGpsScanSpan = 1000;
	
	/**
	 * 发起网络定位请求的时间间隔
	 */
	private int mNetworkScanSpan = 30000;
	
	/**
	 * Copies all four fields; option must not be null.
	 */
	public CldLocationOption(CldLocationOption option){
		mLocMode = option.mLocMode;
		mGpsScanSpan =  option.mGpsScanSpan;
		mNetworkScanSpan = option.mNetworkScanSpan;
		mMinDistance = option.mMinDistance;
	}
	
	public CldLocationOption(){
		
	}
	
	/**
	 * 设置定位模式，仅接受1或2，其他值均设为4
	 * @param cldLocationMode
	 */
	public void setLocationMode(int cldLocationMode){
		// Values such as 0 or 3 become 4, so getLocationMode only ever returns 1, 2 or 4.
		if(cldLocationMode != 1 
				&& cldLocationMode != 2){
			mLocMode = 4;
		}else{
			mLocMode = cldLocationMode;
		}
	}
	
	/**
	 * 返回定位模式
	 */
	public int getLocationMode(){
		return mLocMode;
	}
	
	/**
	 * 设置GPS定位请求间隔
	 * @param iSpan
	 */
	public void setGpsScanSpan(int iSpan){
		// Intervals below one second are raised, so 500 becomes 1000.
		if(iSpan < 1*1000){
			mGpsScanSpan = 1*1000;
		}else{
			mGpsScanSpan = iSpan;
		}
	}
	
	/**
	 * 返回当前定位间隔
	 */
	public int getGpsScanSpan(){
		return mGpsScanSpan;
	}

	/**
	 * 设置网络定位间隔
	 * @param iSpan
	 */
	public void setNetworkScanSpan(int iSpan){
		// Network intervals have a 3000 ms floor, so 2000 becomes 3000.
		if(iSpan < 3*1000){
			mNetworkScanSpan = 3*1000;
		}else{
			mNetworkScanSpan = iSpan;
		}
	}
	
	/**
	 * 设置发起定位的最小距离间隔
	 * @param fDistance
	 */
	public void setMinDistance(float fDistance){
		// Negative values clamp to 0; NaN is not below 0, so it is stored unchanged.
		if(fDistance < 0){
			mMinDistance = 0;
		}else{
			mMinDistance = fDistance;
		}
	}
	
	public float getMinDistance(){
		return mMinDistance;
	}
	
	public int getNetworkScanSpan(){
		return mNetworkScanSpan;
	}
}
