/*
 * Reports memory and network-traffic figures for this app through ActivityManager and
 * TrafficStats. init caches the activity manager, the app's UID and a startup traffic baseline.
 * The getters return 0 until init has run with a non-null context.
 */
package com.belbetra.device;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Debug;

import com.belbetra.utils.CldPackage;

import java.util.List;

/**
 * 软件运行时相关参数
 * 
 *
 */
public class CldRuntime {

	private static ActivityManager mAm = null;
	private static ActivityManager.MemoryInfo mem = null;
	
	//缓存最后一次获取的内存数据，减少系统接口调用
	private static long mLastMemMs = 0;
	/**
	 * Total bytes sent and received by the UID at init; getTotalFlowBytes(true) subtracts it to
	 * give traffic since startup.
	 */
	private static long mStartupFlow = 0;
	private static int mMemUsed = 0;
	
	private static int mUid = 0;
	
	/**
	 * 初始化
	 * 
	 * @param ctx
	 */
	public static void init(Context ctx) {
		if(null != ctx) {
			mAm = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
			try {
				// mUid must be set before the baseline is read, because getTotalFlowBytes returns
				// 0 while the UID is still 0.
				mUid = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES).uid;
				mStartupFlow = getTotalFlowBytes(false);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 获取当前进程已使用内存
	 * 
	 * @return KB of memory used by this process
	 */
	public static int getCurrentProcessUsedMemory() {
		long curMs = System.currentTimeMillis();
		// Refreshes at most once per second; calls within 1000 ms return the cached PSS value.
		if ((curMs - mLastMemMs) > 1000) {
			mLastMemMs = curMs;
			mMemUsed = getProcessUsedMemory(CldPackage.getPackageName());
		}

		return mMemUsed;
	}

	/**
	 * 获取指定进程已使用内存
	 * 
	 * @param pkgName
	 * @return KB of memory used by this process
	 */
	public static int getProcessUsedMemory(String pkgName) {
		if (null != mAm) {
			List<ActivityManager.RunningAppProcessInfo> ral = mAm.getRunningAppProcesses();
			if (null == ral) {
				return 0;
			}
			int size = ral.size();
			int[] pids = new int[1];
			for (int i = 0; i < size; i++) {
				ActivityManager.RunningAppProcessInfo rapi = ral.get(i);
				if (pkgName.equals(rapi.processName)) {
					pids[0] = rapi.pid;
					break;
				}
			}
			Debug.MemoryInfo[] memA = mAm
					.getProcessMemoryInfo(pids);
			// Returns the total proportional set size, in kilobytes, of the selected process.
			return memA[0].getTotalPss();
		}

		return 0;
	}

	/**
	 * 获取可用内存
	 * 
	 * @return KB of available memory on system
	 */
	public static int getAvailableMemory() {
		if (null != mAm) {
			if (null == mem) {
				mem = new ActivityManager.MemoryInfo();
			}
			mAm.getMemoryInfo(mem);
			// Reuses one MemoryInfo across calls and converts bytes to KB; the int cast holds up
			// to about 2 TB of available memory.
			return (int) (mem.availMem / 1024);
		}

		return 0;
	}

	/**
	 * 获取总的流量（接收＋发送）
	 * 
	 * @param bCurrent
	 *            是否获取最近一次启动到现在的流量
	 * @return bytes of the traffic
	 */
	public static long getTotalFlowBytes(boolean bCurrent) {
		if (0 != mUid) {
			long tx = TrafficStats.getUidTxBytes(mUid);
			long rx = TrafficStats.getUidRxBytes(mUid);
			if (bCurrent) {
				return (tx + rx - mStartupFlow);
			} else {
				return (tx + rx);
			}
		}

		return 0;
	}
}
