/*
 * Static helpers for the location code. They filter a new network fix against the last one by
 * distance and accuracy, and write debug output to logcat and the Storage log file when
 * Const.bDebug is set. They also read carrier codes, cell type and airplane mode from Android,
 * check coordinate ranges, and help with stream and HTTP parameters. Most methods catch their own
 * failures and return a default ("", 0, false or the default cell type) instead of throwing.
 */
package com.belbetra.locationex.util;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.widget.Toast;

import com.belbetra.locationex.Const;
import com.belbetra.locationex.LocationInfo;
import com.belbetra.locationex.log.Storage;
import com.belbetra.utils.CldNumber;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class Utils {
	private Utils() {
	}

	/**
	 * A missing fix on either side is always accepted, and points more than 20 m apart are always
	 * accepted. Within 20 m, the new fix passes only if its accuracy value exceeds the last one's
	 * by more than 20. For example, accuracies 50 and 20 differ by 30 and pass, while 30 and 20
	 * differ by 10 and are rejected.
	 */
	public static boolean distAccept(LocationInfo locationInfoNow,
			LocationInfo locationInfoLast) {
		if (locationInfoNow == null || locationInfoLast == null) {
			return true;
		}

		float fDist = distance(new double[] { locationInfoNow.getLat(),
				locationInfoNow.getLon(), locationInfoLast.getLat(),
				locationInfoLast.getLon() });

		writeCat("net loc dist ", fDist, "m");
		// 距离较近 ，则过滤之前的
		if (fDist <= 20) {
			float diffPrecision = 20;

			float fAccu = locationInfoNow.getAccuracy()
					- locationInfoLast.getAccuracy();
			if (fAccu > diffPrecision) {
				return true;
			}
			writeCat("dist not accept ", fDist, "#", fAccu);
			return false;
		}

		return true;
	}

	/**
	 * Joins the arguments through their string forms, so ("dist ", 12.5f, "m") gives "dist 12.5m".
	 * The result is always written to the log file as well.
	 */
	public static void writeCat(Object... args) {
		if (!Const.bDebug) {
			return;
		}
		StringBuilder curMsg = new StringBuilder();

		for (Object o : args) {
			curMsg.append(o);
		}
		writeCat(curMsg.toString(), true);
	}

	/**
	 * Nothing is logged at all unless Const.bDebug is set.
	 */
	public static void writeCat(String msg, boolean bWriteFile) {
		if (!Const.bDebug) {
			return;
		}
		Log.d(Const.strDebugTag, msg);
		if (bWriteFile) {
			Storage.getInstance().writeLog(msg);
		}
	}

	/**
	 * Outside debug mode, toasts appear only when Const.strSrc contains "test".
	 */
	public static void toast(Context ctx, String message) {
		if (Const.bDebug) {
			Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();
			writeCat(message);
		} else {
			if (Const.strSrc.contains("test")) {
				Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();
				writeCat(message);
			}
		}
	}

	public static int getInt(String str, int defaultValue) {
		return CldNumber.parseInt(str, defaultValue);
	}

	public static short getShort(String str, short defaultValue) {
		return CldNumber.parseShort(str, defaultValue);
	}

	/**
	 * Each frame is appended as "@", file name, line number, "#", class, "#", method, with no
	 * separator between frames.
	 */
	public static void printE(Throwable e) {
		if (!Const.bDebug) {
			return;
		}
		e.printStackTrace();
		StackTraceElement[] steArr = e.getStackTrace();
		StringBuilder sb = new StringBuilder();
		for (StackTraceElement ste : steArr) {
			sb.append("@").append(ste.getFileName());
			sb.append(ste.getLineNumber()).append("#");
			sb.append(ste.getClassName()).append("#");
			sb.append(ste.getMethodName());
		}
		writeCat("exception->", sb);
		sb.delete(0, sb.length());
	}

	/**
	 * True only inside the box of longitude 73 to 136 and latitude 3 to 54, bounds included. A
	 * null or non-numeric string makes Double.valueOf throw.
	 */
	public static boolean coordInCN(String strLon, String strLat) {
		Double dLon = Double.valueOf(strLon);
		Double dLat = Double.valueOf(strLat);

		if (dLon < 73.0D || dLon > 136.0D || dLat < 3.0D || dLat > 54.0D) {
			return false;
		}
		return true;
	}

	/**
	 * Uses the same box as the string overload; a null location counts as outside.
	 */
	public static boolean coordInCN(Location location) {
		if (location == null) {
			return false;
		}

		if (location.getLongitude() < 73.0D || location.getLongitude() > 136.0D
				|| location.getLatitude() < 3.0D
				|| location.getLatitude() > 54.0D) {
			return false;
		}
		return true;
	}

	/**
	 * Maps ASU to dBm linearly: 0 gives -113 and 31 gives -51.
	 */
	public static int asu2Dbm(int iAsu) {
		return -113 + 2 * iAsu;
	}

	/**
	 * The first three characters become the MCC and the next two the MNC, so "46001" gives "460"
	 * and "01". Characters after the fifth are dropped. Four or fewer characters leave both
	 * entries empty.
	 */
	public static String[] getMccMnc(TelephonyManager tm) {
		String strNetworkOperator = tm.getNetworkOperator();
		String[] saMccMnc = { "", "" };
		if (strNetworkOperator.length() > 4) {
			String mcc = strNetworkOperator.substring(0, 3);
			String mnc = strNetworkOperator.substring(3, 5);
			saMccMnc[0] = mcc;
			saMccMnc[1] = mnc;
		} else {
			Utils.writeCat("get mcc and mnc error");
		}
		return saMccMnc;
	}

	/**
	 * Airplane mode always yields Const.iDefCellType. The CDMA class is looked up by name, and if
	 * the lookup fails the error is logged and the default type is kept.
	 */
	public static int getCellType(CellLocation cellLoc, Context ctx) {
		int iType = Const.iDefCellType;
		if (airPlaneModeOn(ctx)) {
			Utils.writeCat("air plane mode is on");
			return iType;
		}

		if (cellLoc instanceof GsmCellLocation) {
			iType = Const.iGsmType;
		} else {
			try {
				if (Class.forName("android.telephony.cdma.CdmaCellLocation").isInstance(cellLoc))
					iType = Const.iCdmaType;
			} catch (Exception e) {
				Utils.printE(e);
			}
		}
		return iType;
	}

	/**
	 * Returns an empty string when the key is missing or its value cannot be read as a string.
	 */
	public static String getJSONValue(JSONObject json, String key) {
		String value = "";
		try {
			value = json.getString(key);
		} catch (Exception e) {
			Utils.writeCat("no value for ", key);
		}
		return value;
	}

	public static long getTime() {
		return System.currentTimeMillis();
	}

	/**
	 * getAllProviders lists every provider the device has, enabled or not, so this reports
	 * presence rather than whether GPS is switched on.
	 */
	public static boolean hasGPSProvider(LocationManager locationManager) {
		if (locationManager == null) {
			return false;
		}

		List<String> providers = locationManager.getAllProviders();

		if (providers == null) {
			return false;
		}

		return providers.contains(LocationManager.GPS_PROVIDER);
	}

	public static boolean hasNetworkProvider(LocationManager locationManager) {
		if (locationManager == null) {
			return false;
		}

		List<String> providers = locationManager.getAllProviders();

		if (providers == null) {
			return false;
		}
		return providers.contains(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * Before API 17 the flag is read from Settings.System, and from then on from Settings.Global.
	 * A missing setting reads as 0, and any exception counts as off.
	 */
	@SuppressLint("InlinedApi")
	public static boolean airPlaneModeOn(Context ctx) {
		try {
			if (ctx == null) {
				return false;
			}
			int iSdk = android.os.Build.VERSION.SDK_INT;
			ContentResolver cr = ctx.getContentResolver();
			String key = "";
			if (iSdk < Build.VERSION_CODES.JELLY_BEAN_MR1) {
				key = Settings.System.AIRPLANE_MODE_ON;
				return Settings.System.getInt(cr, key, 0) == 1;
			}

			key = Settings.Global.AIRPLANE_MODE_ON;

			return Settings.Global.getInt(cr, key, 0) == 1;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Expects exactly {lat1, lon1, lat2, lon2}, the order Location.distanceBetween takes, and
	 * returns metres. Any other length is logged and gives 0.
	 */
	public static float distance(double coords[]) {
		if (coords.length != 4) {
			Utils.writeCat("dist error");
			return 0.0f;
		}

		float rs[] = new float[1];

		Location.distanceBetween(coords[0], coords[1], coords[2], coords[3], rs);

		return rs[0];
	}

	public static Object getService(Context ctx, String strServName) {
		if (ctx == null) {
			return null;
		}
		return ctx.getApplicationContext().getSystemService(strServName);
	}

	/**
	 * Reads one byte at a time until end of stream, then decodes with the platform default
	 * charset. The stream is left open for the caller.
	 */
	public static String isToStr(InputStream is) throws Exception {
		int value = -1;
		ByteArrayOutputStream baOutputStream = new ByteArrayOutputStream();
		while ((value = is.read()) != -1) {
			baOutputStream.write(value);
		}
		return baOutputStream.toString();
	}

	/**
	 * Sets the HttpClient connection, socket and connection-manager timeouts to the same value in
	 * milliseconds. The manager timeout is stored as a long, the type that key is read as.
	 */
	public static void setTimeOut(HttpParams httpParams, int iTimeout) {
		String CONNECTION_TIMEOUT = "http.connection.timeout";
		httpParams.setIntParameter(CONNECTION_TIMEOUT, iTimeout);

		String SO_TIMEOUT = "http.socket.timeout";
		httpParams.setIntParameter(SO_TIMEOUT, iTimeout);

		String TIMEOUT = "http.conn-manager.timeout";
		httpParams.setLongParameter(TIMEOUT, iTimeout);
	}
}
