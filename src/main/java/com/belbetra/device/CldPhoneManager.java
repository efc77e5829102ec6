/*
 * Collects phone identity, SIM, screen and cell-tower information through a TelephonyManager,
 * WindowManager and DisplayMetrics fetched once in init. init needs CldBase to already hold its
 * context. The screen getters, getSystemInfo and getPhoneNumber use those cached objects without
 * checks. Most SIM and cell getters fall back to "unknown" or 0 when the telephony service is
 * missing or throws. getImei builds a device identifier from an optional hook, the device ID, a
 * storage serial, the Wi-Fi MAC or the Bluetooth address, and caches the result.
 */
package com.belbetra.device;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.belbetra.base.CldBase;
import com.belbetra.utils.CldSerializer;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.List;

/**
 * 物理设备相关参数
 * 
 *
 */
public class CldPhoneManager {

	/**
	 * Carrier codes returned by getServiceProvider; UNKNOWN covers anything outside the MCC 460
	 * codes it matches.
	 */
	public static final int PROVIDER_UNKNOWN = 0;
	public static final int PROVIDER_CHINAMOBILE = 1;			//中国移动
	public static final int PROVIDER_CHINAUNICOM = 2;			//中国联通
	public static final int PROVIDER_CHINATELECOM = 3;			//中国电信
	
    private static TelephonyManager mTelephonyManager = null;
    private static WindowManager windowManager = null;
    private static String mImeiNum = null;
    private static DisplayMetrics displayMetrics = null;
    /**
     * Optional hook consulted first by getImei; a non-empty result from it bypasses every other
     * source.
     */
    private static IReplaceFunc mReplaceFunc = null;
        
	public static void init() {
		// Guarded on the telephony manager, so repeat calls keep the first cached services, IMEI
		// and metrics.
		if(null == mTelephonyManager) {
			Context ctx = CldBase.getAppContext();
			mTelephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
			try {
				// getDeviceId can throw, for instance a SecurityException without phone-state
				// permission. The "unknown" fallback makes getImei look for another identifier.
				mImeiNum = mTelephonyManager.getDeviceId();
			}catch(Exception e) {
				mImeiNum = "unknown";
			}
			displayMetrics = ctx.getResources().getDisplayMetrics();
		}
	}
		
	/**
	 * 获取手机IMEI号
	 * 
	 * @param buffer ANSI字符串
	 * @return false：失败；true：成功
	 */
	public static boolean getImei(byte[] buffer) {
		
        try {
        	// The caller's buffer must hold at least the ID length, or arraycopy throws and
        	// nothing here catches it. No terminator is written, so trailing buffer bytes keep
        	// their old contents.
        	byte[] temp = getImei().getBytes("ASCII");
        	System.arraycopy(temp, 0, buffer, 0, temp.length);
        	return true;
        } catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * 获取手机IMEI号
	 * 
	 * @return IMEI字符串
	 */
	public static String getImei() {
		if(null != mReplaceFunc) {
			String res = mReplaceFunc.getImei();
			if(!TextUtils.isEmpty(res))
				return res;
		}
		// When no device ID was obtained, the fallback order is the storage card serial, then the
		// Wi-Fi MAC, then the Bluetooth address if the MAC is empty or all zeros. The result is
		// written back to mImeiNum, so later calls reuse it and only strip spaces.
		if(TextUtils.isEmpty(mImeiNum) || mImeiNum.equals("unknown")) {
			CldPhoneStorage.MMCInfo mmc = CldPhoneStorage.getInstance().getMMCInfo();
			if(null != mmc)
				mImeiNum = mmc.serial;
			else {
				try {
					mImeiNum = CldPhoneNet.getMacAddress();
					if (TextUtils.isEmpty(mImeiNum) || mImeiNum.equals("00:00:00:00:00:00")) {
						mImeiNum = CldPhoneNet.getBluetoothAddress();
					}
					// Colons become 'Z', e.g. "AA:BB:CC" becomes "AAZBBZCC". An exception leaves
					// whatever value mImeiNum held at that point.
					mImeiNum = mImeiNum.replace(":", "Z");
				} catch (Exception e) {
				}
			}
		} else {
			mImeiNum = mImeiNum.replace(" ", "");
		}
        return mImeiNum;
    }
	
	/**
	 * 获取手机SIM网络运营商
	 * 
	 * @return MCC + MNC 例如, 46000 为中国移动, operator 的前 3 位 46 表示 MCC, 
	 * 后2位 00 表示 MNC
	 */
	public static String getSimOperator() {
		String operator = "unknown";
		if (mTelephonyManager != null) {
			operator = mTelephonyManager.getSimOperator();
		}
        return operator;
	}
		
	/**
	 * 获取运营商类型
	 * 
	 * @return 1 : 中国移动(CMCC)；
	 * 2 : 中国联通(UniCom)；3：中国电信(China Telecom)；
	 * 其他 ： 以后增加的运营商，或未知的运营商
	 */
	public static int getServiceProvider() {
		int type = CldPhoneManager.PROVIDER_UNKNOWN;
		String operator = getSimOperator();
		if(!TextUtils.isEmpty(operator) ) {
			// Matches on the first five characters: "460" as the country code, then the two-digit
			// network code. Example: "46001" passes the prefix test and matches only the 01 check,
			// giving CHINAUNICOM; "46007" gives CHINAMOBILE through the last check.
			char[] szOperator = operator.toCharArray();
			
	        if (szOperator[0] == '4' && szOperator[1] == '6' && szOperator[2] == '0') {
	            if((szOperator[3] == '0' && (szOperator[4] == '0' || szOperator[4] == '2'))) {
	            	type = CldPhoneManager.PROVIDER_CHINAMOBILE;
	            }
	            if((szOperator[3] == '0' && szOperator[4] == '3') || (szOperator[3] == '9' && szOperator[4] == '9')) {
	            	type = CldPhoneManager.PROVIDER_CHINATELECOM;
	            }
	            if(szOperator[3] == '0' && szOperator[4] == '1') {
	            	type = CldPhoneManager.PROVIDER_CHINAUNICOM;
	            }
	            if((szOperator[3] == '0' && szOperator[4] == '7')) {
	            	type = CldPhoneManager.PROVIDER_CHINAMOBILE;
	            }	       
	        }
		}

		return type;
	}
	
	/**
	 * 获取手机的IMSI号
	 * 
	 * @return 若查询失败则返回 "unknown"
	 */
	public static String getImsi() {
        try {
            if (mTelephonyManager == null) {
            	return "unknown";
            }
    		// A null subscriber ID is passed through as is; only a missing manager or an exception
    		// yields "unknown".
    		String IMSI = mTelephonyManager.getSubscriberId();
    		return IMSI;
        } catch (Exception e) {
            return "unknown";
        }
	}
	
	/**
	 * 获取手机型号
	 * 
	 * @return 若查询失败则返回 "unknown"
	 */
	public static String getPhoneModel() {
		String model = Build.MODEL;
		if(TextUtils.isEmpty(model))
			model = "unknown";
		return model;
	}
	
	/**
	 * 获取SIM卡序列号
	 * 
	 * @param buffer ANSI字符串
	 * @return false：失败；true：成功
	 */
	public static boolean getSimSerialNumber(byte[] buffer) {
        try {
        	// Same buffer contract as getImei(byte[]): the buffer must be large enough for the
        	// ASCII serial, and no terminator is written.
        	byte[] temp = getSimSerialNumber().getBytes("ASCII");
        	System.arraycopy(temp, 0, buffer, 0, temp.length);
        	return true;
        } catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}	
        return false;
	}
	
	/**
	 * 获取SIM卡序列号
	 * 
	 * @return SIM序列号字符串
	 */
    public static String getSimSerialNumber() {
    	String serialNumber = "unknown";
    	if (mTelephonyManager != null) {
    		String sn = mTelephonyManager.getSimSerialNumber();
    		if(!TextUtils.isEmpty(sn))
    			serialNumber = sn.replace(" ", "");
    	}	
        return serialNumber;
    }
    
	/**
	 * 获取android系统的版本号
	 * 
	 * @return
	 */
    public static String getOSVersion() {
    	String versionRelease = Build.VERSION.RELEASE;
    	if(!TextUtils.isEmpty(versionRelease)) {
    		return versionRelease;
    	}
    	return "unknow";
    } 
    
    /**
	 * 获取android SDK版本号
	 * 
	 * @return
	 */
    public static String getSDKVersion() {
    	String version = "" + android.os.Build.VERSION.SDK_INT;
    	if(!TextUtils.isEmpty(version)) {
    		return version;
    	}
    	return "unknow";
    }
    
   /**
    * 获取手机屏幕的宽度
    * 
    * @return
    */   
   public static int getScreenWidth(){  
       // Uses the metrics cached by init, so it needs init to have run; the value is in pixels.
       return displayMetrics.widthPixels;  
   }  
   
   /**
    * 获取手机屏幕的高度
    * 
    * @return
    */
   public static int getScreenHeight(){ 		   
	    return displayMetrics.heightPixels;  
   }   
   
   /**
    * 获取终端屏幕尺寸
    * 
    * @param mActivity
    * @return 
    */
   public static double getDisplaySize(Activity mActivity) {
	   // Computes the diagonal in inches from pixel size over physical dpi on each axis, then
	   // rounds it to one decimal by formatting. Example: 1080x1920 at 480 dpi gives 2.25 and 4
	   // inches; sqrt(5.0625+16) ≈ 4.59, returned as 4.6.
	   DisplayMetrics dm=new DisplayMetrics();
	   mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
	   double x=Math.pow(dm.widthPixels/dm.xdpi, 2);
	   double y=Math.pow(dm.heightPixels/dm.ydpi, 2);
	   double screenInches=Math.sqrt(x+y);
	   DecimalFormat df=new DecimalFormat("#.0");
	   return Double.parseDouble(df.format(screenInches));
   }
           
    /**
     * 判断是否为平板设备
     * 
     * @param context
     * @return
     */
	public static boolean isTabletDevice(Context context) {
	   // Treats any device without a phone radio (PHONE_TYPE_NONE) as a tablet. It uses the passed
	   // context rather than the cached manager, so it does not depend on init.
	   TelephonyManager telephony =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE); 
	   int type = telephony.getPhoneType();
	   if (type == TelephonyManager.PHONE_TYPE_NONE) {
	        return true; 
	   }
	   return false; 
	}
	
	  /**
     * 获取SIM卡状态
     * 
     * @return
     */
	public static int getSimState() {
		int simState = TelephonyManager.SIM_STATE_UNKNOWN;
		if (mTelephonyManager != null) {
			simState = mTelephonyManager.getSimState();
		}
		return simState;
	}
	
    /**
     * 判断SIM卡是否就绪
     * 
     * @return
     */
	public static boolean isSimReady() {
		int simState = TelephonyManager.SIM_STATE_UNKNOWN;
		if (mTelephonyManager != null) {
			simState = mTelephonyManager.getSimState();
		}
		return (TelephonyManager.SIM_STATE_READY == simState);
	}
	
	/**
     * 获取GSM基站小区CID
     * 
     * @return
     */
	public static int getGsmCellid() {
		int cid = 0;
		if (mTelephonyManager != null) {
			try {
				// The cast assumes a GSM location. On a CDMA network it throws ClassCastException,
				// which is caught and leaves cid at 0.
				GsmCellLocation gcl = (GsmCellLocation) mTelephonyManager.getCellLocation();
				if(gcl != null)
					cid = gcl.getCid();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return cid;
	}
	
	/**
     * 获取GSM基站LAC
     * 
     * @return
     */
	public static int getGsmLac() {
		int lac = 0;
		if (mTelephonyManager != null) {
			try {
				// Same cast and fallback as getGsmCellid, so non-GSM networks return 0.
				GsmCellLocation gcl = (GsmCellLocation) mTelephonyManager.getCellLocation();
				if(gcl != null)
				    lac = gcl.getLac();
				else
					lac = 0;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return lac;
	}
	
	/**
     * 获取GSM邻基站小区cid
     * 
     * @return
     */
	public static int getGsmNBCid() {
		int cid = 0;
		try {
			// Before init the manager is null; the resulting exception is caught and 0 is
			// returned. Only the first neighbor in the list is reported.
			List<NeighboringCellInfo> nbinfos = mTelephonyManager.getNeighboringCellInfo();
			if(nbinfos != null && nbinfos.size() > 0)
				cid = nbinfos.get(0).getCid();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cid;
	}
	
	/**
     * 获取GSM邻基站的接收场强
     * 
     * @return
     */
	public static int getGsmNBRssi() {
		int rssi = 0;
		try {
			// Reads the first neighbor only, like getGsmNBCid; 0 means none was reported or the
			// query failed.
			List<NeighboringCellInfo> nbinfos = mTelephonyManager.getNeighboringCellInfo();
			if(nbinfos != null && nbinfos.size() > 0)
				rssi = nbinfos.get(0).getRssi();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rssi;
	}
	
	/**
	 * 屏幕宽、高、sdk版本号信息
	 * 
	 * @param systemInfo(长度12个byte，数据依次为屏幕宽、高、sdk版本号)
	 * @return 0: 成功；-1:失败
	 */
	public static int getSystemInfo(byte[] systemInfo) {
		// Fills 12 bytes: width at offset 0, height at 4 and SDK level at 8, each written by
		// CldSerializer.int2byte. The display is queried before the length check, so windowManager
		// must be set by init even when -1 is returned.
		Display display = windowManager.getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		int sdkVersion = android.os.Build.VERSION.SDK_INT ;

		if (systemInfo.length < 12)
			return -1;

		CldSerializer.int2byte(width, systemInfo, 0);
		CldSerializer.int2byte(height, systemInfo, 4);
		CldSerializer.int2byte(sdkVersion, systemInfo, 8);

		return 0;
	}
	
	/**
	 * 获取本机号码，需要TelephonyManager
	 * 
	 * 由于权限原因，在未经授权的情况下，TelephonyManager获取的电话号码不唯一
	 * 
	 * <uses-permission android:name="android.permission.READ_PHONE_STATE"/>
	 * 
	 * @return
	 */
	public static String getPhoneNumber() {
		// Requires init; the result can be null or empty when the line number is not available.
		return mTelephonyManager.getLine1Number();
	}
	
    /**
     * 获取基站cid
     * 
     * @return cid
     */
	public static int getCID() {
		int cid = 0;
		if (mTelephonyManager != null) {
			try {
				// Handles both radio families: GSM gives the cell ID and CDMA gives the base
				// station ID; any other location type leaves 0.
				CellLocation cellLocation = mTelephonyManager.getCellLocation();
				if(cellLocation instanceof GsmCellLocation){
					GsmCellLocation gcl = (GsmCellLocation)cellLocation;
					if(gcl != null)
						cid = gcl.getCid();
				} else if(cellLocation instanceof CdmaCellLocation){
					CdmaCellLocation ccl = (CdmaCellLocation)cellLocation;
					if(ccl != null)
						cid = ccl.getBaseStationId();
				}				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return cid;
	}
	
	/**
     * 获取LAC
     * 
     * @return lac
     */
	public static int getLAC() {
		int lac = 0;
		if (mTelephonyManager != null) {
			try {
				// Mirrors getCID: GSM yields the location area code, CDMA the network ID, and
				// anything else 0.
				CellLocation cellLocation = mTelephonyManager.getCellLocation();
				if(cellLocation instanceof GsmCellLocation){
					GsmCellLocation gcl = (GsmCellLocation)cellLocation;
					if(gcl != null)
						lac = gcl.getLac();
				} else if(cellLocation instanceof CdmaCellLocation){
					CdmaCellLocation ccl = (CdmaCellLocation)cellLocation;
					if(ccl != null)
						lac = ccl.getNetworkId();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return lac;
	}
	
	/**
	 * 获取TelephonyManager对象
	 * @return TelephonyManager 
	 */
	public static TelephonyManager getTm(){
		// Returns the cached manager, which is null before init; CldPhoneNet.getNetworkType calls
		// through it.
		return mTelephonyManager;
	}
	
	/**
	 * 替换必要的函数
	 */
	public static void setReplaceFunc(IReplaceFunc func){
		mReplaceFunc = func;
	}
	
	/**
	 * Implemented by the host app to supply its own device identifier; a null or empty return lets
	 * getImei continue with its fallbacks.
	 */
	public interface IReplaceFunc{
		public String getImei();
	}
	
}
