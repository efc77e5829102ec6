/*
 * Central settings for the location library: debug flags, client identity strings, network
 * timeouts, and tuning values for GPS, network location, caching, logging and uploads. Fields
 * declared static final with constant initializers are compile-time constants, so Java copies
 * their values into the classes that read them, and a change needs those classes recompiled. The
 * non-final statics (bDebug, the identity strings, bUseGps, bUseCache, bSaveLog, bUp) are shared
 * process-wide and can be reassigned at run time. Intervals are in milliseconds unless their
 * comment gives another unit.
 */
package com.belbetra.locationex;

/**
 * Product expressions fold at compile time: lMaxGps 20*1000 is 20000 ms, lMaxReq 5*60*1000 is
 * 300000 ms and lMaxCache 15*60*1000 is 900000 ms. iDefCellSig -113 is kept below normal cell
 * signal values, as its own comment requires for cached cells.
 */
public class Const {
	/**
	 * The private constructor stops instantiation; all members are static.
	 */
	private Const() {}

	/**
	 * 日志TAG
	 */
	public static final String strDebugTag = "openmaplocapi";
	
	/**
	 * A final flag, so only a rebuild can turn saving debug output off.
	 */
	public static final boolean bSaveDebug = true;
	/**
	 * File name used together with bSaveDebug.
	 */
	public static final String strDebugFile = "debug.txt";
	
	/**
	 * Mutable at run time, unlike bSaveDebug.
	 */
	public static boolean bDebug = true;
	
	/**
	 * Starts null until assigned, so readers must allow for null; the same holds for strImsi and
	 * strPhnum.
	 */
	public static String strImei = null;
	/**
	 * Null until assigned, like strImei.
	 */
	public static String strImsi = null;
	/**
	 * Null until assigned, like strImei.
	 */
	public static String strPhnum = null;
	/**
	 * Starts non-null, unlike the three identity fields above; the same holds for strLicense and
	 * strClientId.
	 */
	public static String strSrc = "";
	/**
	 * Non-null at start and reassignable at run time.
	 */
	public static String strLicense = "";
	/**
	 * Non-null at start and reassignable at run time.
	 */
	public static String strClientId = "";

	/**
	 * 服务器传输数据编码
	 */
	public static final String locCharacterEncode = "GBK";
	
	/*###########################################################################*/
	/*###########################################################################*/
	/*###                                                                     ###*/
	/*###                       参数设置                                      ###*/
	/*###                                                                     ###*/
	/*###########################################################################*/
	/*###########################################################################*/

	/**
	 * 密钥
	 */
	public static final String strKey = "REPLACE_WITH_KEY";
	
	/**
	 * 联网超时时间
	 */
	public static final int iTimeout = 10000;
	
	/**
	 * 上传数据超时时间 
	 */
	public static final int iUpTimeout = 60000;
	
	/**
	 * 当前版本
	 */
	public static final String strVer = "1.0.0.20151225";
	
	/**
	 * 是否使用GPS
	 */
	public static boolean bUseGps = false;
	
	/**
	 * 是否使用Cache
	 */
	public static boolean bUseCache = true;
	
	/**
	 * 是否保存上传GPS记录到文件
	 */
	public static boolean bSaveLog = true;
	
	/**
	 * 是否上传数据到服务器
	 */
	public static boolean bUp = true;
	
	/**
	 * 默认的小区信号值，要保证比正常的小区信号小，否则Cache中存的小区会影响定位
	 */
	public static final int iDefCellSig = -113;
	
	/*===========================================================================*/
	/*                              GPS相关参数设置                              */
	/*===========================================================================*/
	
	/**
	 * GPS最小上报间隔(毫秒)
	 */
	public static final long lMinGps = 400L;
	
	/**
	 * 有效GPS最小上报间隔(毫秒)
	 */
	public static final long lMinGpsDist = 0;
	
	/**
	 * 判断定位GPS是否有效的时间间隔(毫秒)
	 */
	public static final long lMaxGps = 20*1000L;
	
	/**
	 * 处理GPS的间隔(毫秒)
	 */
	public static final long lMinGpsEvent = 3000L;
	
	/*===========================================================================*/
	/*                             Android网络定位相关参数设置                   */
	/*===========================================================================*/
	
	/**
	 * 是否启用Android自带网络定位
	 */
	public static final boolean bAgps = true;
	
	/**
	 * 是否启用OpenLocAPI网络定位
	 */
	public static final boolean bNetLoc = true;
	
	/**
	 * 最大连续获取网络定位的次数
	 */
	public static final int intNetWaitNum = 10;
	
	/**
	 * 请求获取网络定位最小时间间隔(毫秒)
	 */
	public static final long lMinNet = 1000L;
	
	/**
	 * 获取网络定位的最小距离间隔(m)
	 */
	public static final long lMinNetDis = 10;
	
	/**
	 * 连续请求网络定位的等待时间(毫秒)
	 */
	public static final long lWaitNet = 2500L;
	
	/**
	 * 请求不到网络定位，改为wifi监听的等待时间(毫秒)
	 */
	public static final long lWaitWifi = 2000L;
	
	/*===========================================================================*/
	/*                             位置判断相关参数设置                          */
	/*===========================================================================*/
		
	/**
	 * 请求位置间隔(毫秒)
	 */
	public static final long lMinReq = 100;
	
	/**
	 * 请求位置的最大间隔(毫秒)
	 */
	public static final long lMaxReq = 5*60*1000;
	
	/**
	 * 当前最新位置点校验通过的最小定位个数
	 */
	public static final int iMinLoc = 20;
	
	/**
	 * 获取网络定位的最小小区改变时间(毫秒)
	 */
	public static final long lMinCellChange = 4*2000;
	
	/*===========================================================================*/
	/*                               定位Cache相关参数设置                       */
	/*===========================================================================*/

	/**
	 * Wifi数据的最小更新时间(毫秒)
	 */
	public static final long lMinWifiUpdate = 20*1000;
	
	/**
	 * 小区数据的最小更新时间(毫秒)
	 */
	public static final long lMinCellUpdate = 60*1000;
	
	/**
	 * 保存定位点Cache中最大缓存个数
	 */
	public static final int iMaxCache = 180;
	
	/**
	 * 定位点Cache最大缓存时间(毫秒)
	 */
	public static final long lMaxCache = 15*60*1000;
	
	/*===========================================================================*/
	/*                               定位log相关参数设置                         */
	/*===========================================================================*/
	
	/**
	 * 内存Log本地文件存储目录名
	 */
	public static final String strLogDir = "openlocapi";
	
	/**
	 * 内存保存log的最大个数
	 */
	public static final int iMaxTmpLogSize = 10;
	
	/**
	 * 内存Log保存文件名
	 */
	public static final String strTmpLog = "tmp.dat";
	
	/**
	 * 文件log压缩包保存目录名
	 */
	public static final String strZipLog = "new";
	
	/**
	 * 压缩包最大个数
	 */
	public static final int iMaxZipLog = 50;
	
	/**
	 * 文件log单行记录最大wifi个数
	 */
	public static final int iMaxWifiInOneLog = 5;
	
	/**
	 * Log最大时间间隔(毫秒)
	 */
	public static final long lMinLog = 5*1000;
	
	/*===========================================================================*/
	/*                                定位上报相关参数设置                       */
	/*===========================================================================*/
	
	/**
	 * 获取定位上报服务地址
	 */
	public static final String strUp = "http://xxx/collection/writedata?ver=xxx";
	
	/**
	 * 两次上报的最小时间间隔(毫秒)
	 */
	public static final long lMinUp = 2*1000;
	
	/**
	 * 最大的上报Wifi组数
	 */
	public static final int iMaxWifiInReq = 30;
	
	/**
	 * 最小的上报wifi信号
	 */
	public static final int iMinWifiLev = 1;
	
	/*===========================================================================*/
	/*                               定位算法相关参数设置                        */
	/*===========================================================================*/
	
	/**
	 * 相似度
	 */
	public static final float fMinCacheSimi = 0.85f;
	
	/*===========================================================================*/
	/*                                 当前定位信息相关参数设置                  */
	/*===========================================================================*/
	
	/**
	 * 默认的IMSI号
	 */
	public static final String strDefImsi = "888888888888888";
	
	/**
	 * 默认的IMEI号
	 */
	public static final String strDefImei = "888888888888888";
	
	/**
	 * 默认的Mac地址
	 */
	public static final String strDefMac = "00:00:00:00:00:00";

	/**
	 * 默认的移动网络类型
	 */
	public static final int iDefCellType = 9;
	
	/**
	 * 移动网络类型Gsm
	 */
	public static final int iGsmType = 1;
	
	/**
	 * 移动网络类型Cdma
	 */
	public static final int iCdmaType = 2;
}
