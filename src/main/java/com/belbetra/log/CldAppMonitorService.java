/*
 * Follows one app process by package name and copies its logcat output into the trace log file
 * named by CldCrashHandler. onCreate records the package and its pid, then starts two threads that
 * share the volatile exit flag and the logcat process. The check thread stops everything once the
 * app process has gone. The log thread runs logcat, filters its lines, and buffers them in a fixed
 * byte array that it writes out through CldLog.logToFile. onDestroy sets the flag, ends logcat,
 * waits for both threads and exits the whole process.
 */
package com.belbetra.log;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class CldAppMonitorService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * The buffer, file path and package name must be set before the threads start, because both
	 * threads read them from their first pass.
	 */
	public void onCreate() {
		Log.i("CldAppMonitorService", "Monitor service onCreate!!!");
		super.onCreate();

		// crash information initialize
		mExitLogFlag = false;
		mLogBuffer = new byte[LOG_BUFFER_SIZE];
		mLogFile = CldCrashHandler.getTraceLogFile();
		Log.i("CldAppMonitorService", "mLogFile: " + mLogFile);
		mPackageName = getPackageName();
		mAppProcessId = getAppProcessId(mPackageName);
		
		mCheckAppThread.start();
		mLogThread.start();
	}

	/**
	 * System.exit(0) runs only after both joins have returned, and it ends the whole process this
	 * service lives in.
	 */
	public void onDestroy() {
		Log.i("CldAppMonitorService", "Monitor service onDestroy!!!");

		mExitLogFlag = true;
		// Ends logcat, so a log thread blocked on its output sees the end and stops.
		Process logProcess = mLogProcess;
		if (null != logProcess) {
			logProcess.destroy();
		}
		try {
			mLogThread.join();
			if (mLogThread.isAlive()) {
				mLogThread.stop();
			}
			mCheckAppThread.join();
			if (mCheckAppThread.isAlive()) {
				mCheckAppThread.stop();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		super.onDestroy();
		
		System.exit(0);
	}

	public boolean stopService(Intent name) {
		return super.stopService(name);
	}

	/**
	 * Polls every 5 s while the app process is found. Once it is gone, the thread waits 10 s and
	 * checks again, so an app that comes back within that window keeps logging alive. Only a
	 * second miss sets the exit flag, kills logcat and stops the service.
	 */
	private Thread mCheckAppThread = new Thread() {
		public void run() {
			try {
				while (!mExitLogFlag) {
					mAppProcessId = getAppProcessId(mPackageName);
					if (0 == mAppProcessId) {
						Thread.sleep(LOG_PROCESS_EXIT_DELAY_TIME);

						mAppProcessId = getAppProcessId(mPackageName);
						if (0 == mAppProcessId) {
							mExitLogFlag = true;
							if (null != mLogProcess) {
								mLogProcess.destroy();
								mLogProcess = null;		
							}
							stopSelf();
						}
					} else {
						Thread.sleep(CHECK_INTERVAL_TIME);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Returns the pid of the first running process whose name equals the package name. Returns 0
	 * when there is no such process or the list is unavailable.
	 */
	private int getAppProcessId(String strPackageName) {
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		if (null == am) {
			return 0;
		}
		
		List<ActivityManager.RunningAppProcessInfo> ral = am.getRunningAppProcesses();
		if (null == ral ) {
			return 0;
		}

		Iterator<ActivityManager.RunningAppProcessInfo> iter = ral.iterator();
		if (null == iter) {
			return 0;
		}
		
		int processId = 0;
		
		while(iter.hasNext()) {
			ActivityManager.RunningAppProcessInfo rapi = iter.next();
			if (rapi.processName.equals(strPackageName)) {
				processId = rapi.pid;
				break;
			}
		}

		return processId;
	}
	
	/**
	 * Reads the number between the first '(' and the first ')', where a time-format logcat line
	 * shows the pid after the tag: "W/Tag( 1234): text" gives 1234. A missing or misordered
	 * bracket, or a non-numeric value, gives 0.
	 */
	private int parseProcessId(String line) {
		int processId = 0;
		char leftParentthesis = '(';
		char rightParentthesis = ')';
		int startPos = line.indexOf(leftParentthesis);
		if (startPos == -1) {
			return 0;
		}

		int endPos = line.indexOf(rightParentthesis);
		if (endPos == -1) {
			return 0;
		}

		if (startPos >= endPos) {
			return 0;
		}
		String strProcessId = line.substring(startPos + 1, endPos);
		
		if (strProcessId == null) {
			return 0;
		}
		
		strProcessId = strProcessId.trim();
		
		try{
			processId=Integer.valueOf(strProcessId);
		} catch(NumberFormatException	e){
			processId=0;
		}
		
		return processId;
	}
	
	/**
	 * Lines containing "I/DEBUG" count as crash output and bypass every filter, including the pid
	 * check.
	 */
	private boolean isCrashInfo(String line) {
		int index = line.indexOf(DEBUG_LOG_IDENTIFY);
		if (-1 == index) {
			return false;
		}
		return true;
	}
	
	/**
	 * Checks the built-in tags first, then the extra filters set through
	 * CldCrashHandler.addLogFilter; a match anywhere drops the line. "I/" matches every info line,
	 * which is why crash lines are tested before this method is called.
	 */
	private boolean isUselessLog(String line) {
		for(int i=0;i<FILTER_LOG_TAG.length;i++) {
			int index = line.indexOf(FILTER_LOG_TAG[i]);
			if (-1 != index) {
				return true;
			}
		}
		
		String[] extFilter = CldCrashHandler.getLogFilter();
		if (null != extFilter) {
			for(int i=0;i<extFilter.length;i++) {
				int index = line.indexOf(extFilter[i]);
				if (-1 != index) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Writes the header once. Each outer pass then clears the device log, starts a fresh logcat,
	 * and reads it until the exit flag is set or a write fails. Any failure waits 1 s and starts
	 * over.
	 */
	private Thread mLogThread = new Thread(new Runnable() {
		public void run() {
			String strLogFilePath = mLogFile;
			String strHeadLine = CldLog.getLogHeader("trace");
			CldLog.logToFile(strLogFilePath, strHeadLine.getBytes(), strHeadLine.getBytes().length, false);
			while(mExitLogFlag == false) {
				try {
					
					String[] strClearLog = new String[] { "logcat", "-c" };
					// Clearing first means the new logcat reports only lines written from now on,
					// so a restart does not copy earlier lines a second time.
					Runtime.getRuntime().exec(strClearLog).waitFor();
					
					String[] strLogParam = new String[] { "logcat", "-v", "time", "process", mPackageName, "&" };
					mLogProcess = Runtime.getRuntime().exec(strLogParam);
					BufferedReader logReader = new BufferedReader(new InputStreamReader(mLogProcess.getInputStream()));
					String line = "";
					
					long preTimeStamp = System.currentTimeMillis();
														
					while(mExitLogFlag == false) {
						line = logReader.readLine();
						if (null == line) {
							// A null line means no output is ready; the thread sleeps 1 s and
							// polls again while the flag is clear.
							Thread.sleep(LOG_THREAD_INTERVAL_TIME);
							continue;
						}
						line = line + "\r\n";

						if (mContentLength > 0) {
							// flush buffered log at most every 2 seconds
							long curTimeStamp = System.currentTimeMillis();
							if ((curTimeStamp - preTimeStamp) > 2000) {
								preTimeStamp = curTimeStamp;
								CldLog.p("try save log length: " + mContentLength);
								// The timed flush is tried only when a line arrives, before
								// filtering. The count is reset only on a successful write, so a
								// failed write keeps the bytes for the next try.
								if (CldLog.logToFile(strLogFilePath, mLogBuffer, mContentLength, false)) {
									mContentLength = 0;
								}
							}
						}

						if (!isCrashInfo(line)) {
							if (isUselessLog(line)) {
								continue;
							}
							
							// filter log line not from the app process
							if (0 == mAppProcessId || mAppProcessId != parseProcessId(line)) {
								continue;
							}							
						}

						byte[] tempbuf = line.getBytes();
						// The strict less-than sends a line that would exactly fill the buffer to
						// the flush branch. For example, with 2000 bytes held and a 100-byte line,
						// 48 bytes fill the buffer, all 2048 are written, and the remaining 52
						// start the next buffer.
						if (mContentLength + tempbuf.length < LOG_BUFFER_SIZE) {
							System.arraycopy(tempbuf, 0, mLogBuffer,
									mContentLength, tempbuf.length);
							mContentLength += tempbuf.length;
							CldLog.p("try copy length: " + mContentLength);
						} else {
							int copyLen = LOG_BUFFER_SIZE - mContentLength;
							System.arraycopy(tempbuf, 0, mLogBuffer,mContentLength, copyLen);
							mContentLength += copyLen;
							CldLog.p("try save log length: " + mContentLength);
							boolean bRet = CldLog.logToFile(strLogFilePath, mLogBuffer,mContentLength, false);

							// write failed, stop reading and restart logcat
							if (!bRet) {
								mLogProcess.destroy();
								mLogProcess = null;
								break;
							}
							
							// save remain log
							int remainLen = tempbuf.length - copyLen;
							// a remain that does not fit the buffer is written as it is
							if (remainLen >= LOG_BUFFER_SIZE) {
								CldLog.logToFile(strLogFilePath, Arrays.copyOfRange(tempbuf, copyLen, tempbuf.length), remainLen, false);
								remainLen = 0;
							}
							if (remainLen > 0) {
								mContentLength = 0;
								System.arraycopy(tempbuf, copyLen, mLogBuffer,mContentLength, remainLen);
								mContentLength = remainLen;								
							} else {
								mContentLength = 0;
							}
						}
					}

					CldLog.p("save log length: " + mContentLength);
					// save left log
					if (CldLog.logToFile(strLogFilePath, mLogBuffer,mContentLength, false)) {
						mContentLength = 0;
					}
				} catch (Exception e) {
					e.printStackTrace();
					CldLog.p("trace log file error");
				}

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				CldLog.p("trace log file restart");
			}
		}
	});

	private static final String DEBUG_LOG_IDENTIFY = "I/DEBUG";
	private static final String FILTER_LOG_TAG[] = {"dalvikvm", "W/linker", "W/KeyCharacterMap", "W/SignalStrength", 
		                                            "I/", " D/", " V/", "E/asdasd", "nativeGetEnabledTags", "MobclickAgent",
		                                            "NafRequest","GbaRequest","rto value", "W/MediaPlayer", "sendUserActionEvent"};
	/**
	 * Buffer capacity in bytes; the three intervals below are in milliseconds.
	 */
	private static final int LOG_BUFFER_SIZE = 2048;
	private static final int CHECK_INTERVAL_TIME = 5000;
	private static final int LOG_PROCESS_EXIT_DELAY_TIME = 10000;
	private static final int LOG_THREAD_INTERVAL_TIME = 1000;

	private byte[] mLogBuffer = null;
	/**
	 * Number of valid bytes at the start of mLogBuffer; only the log thread changes it.
	 */
	private int mContentLength = 0;
	/**
	 * 0 means the app process was not found. It is set by onCreate and the check thread and read
	 * by the log thread.
	 */
	private int mAppProcessId = 0;
    private volatile boolean mExitLogFlag = false;
    private String mLogFile = null;
    private String mPackageName = null;
    private volatile Process mLogProcess = null;
}
