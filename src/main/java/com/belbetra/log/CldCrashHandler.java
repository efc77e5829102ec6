/*
 * Provides one process-wide crash handler. init stores the context and trace log path and installs
 * the handler as the default for uncaught exceptions. start then launches CldAppMonitorService,
 * which reads the path and extra log filters back through the static getters. All settings live in
 * static fields shared by every caller, and init must run before start, which uses the stored
 * context.
 */
package com.belbetra.log;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

public class CldCrashHandler implements Thread.UncaughtExceptionHandler {
	private static CldCrashHandler mHandler = null; 

	private CldCrashHandler()
	{	
	}

	public synchronized static CldCrashHandler getInstance() 
	{ 
		if (null == mHandler) 
		{ 
			mHandler = new CldCrashHandler(); 
		} 
		return mHandler; 
	}
	
	public void init(Context pkgCtx, String pathFile) {
		mCtx = pkgCtx;
		// An empty path, or one containing "null", falls back to logtrace.cr at the root of
		// external storage.
		if(TextUtils.isEmpty(pathFile) || pathFile.contains("null"))
			mLogFileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/logtrace.cr";
		else
			mLogFileName = pathFile;
		Thread.setDefaultUncaughtExceptionHandler(this);
	}
	
	public void start() {
		Intent intent = new Intent(mCtx, CldAppMonitorService.class);
		mCtx.startService(intent);
	}
	
	public static String getTraceLogFile() {
		return mLogFileName;
	}
	
	/**
	 * Takes the localized message, then the plain message, then toString, whichever is first
	 * non-null. The toast runs on its own thread with a prepared Looper, because Toast needs one.
	 * The 3 s sleep gives the toast time to appear before the process is killed.
	 */
	public synchronized void uncaughtException(Thread thread, Throwable ex) {
		String tmpmsg = ex.getLocalizedMessage();
		if(null == tmpmsg)
		{
			tmpmsg = ex.getMessage();
		}
		if(null == tmpmsg)
		{
			tmpmsg = ex.toString();
		}
		final String msg = tmpmsg;
		
		if(mbShowErr)
		{
	        new Thread()
	        {   
	            public void run()
	            {   
	            	if (null == mCtx)
	            		return;
            		Looper.prepare();
            		Toast.makeText(mCtx.getApplicationContext(), "程序出错啦: " + msg, Toast.LENGTH_LONG).show();
            		Looper.loop();
	            }   
	        }.start();
		}
		
		ex.printStackTrace();	
		try {
			Thread.sleep(3 * 1000);
		} catch (InterruptedException e1) {
		}
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(10);
	}

	public void addLogFilter(String[] filter) {
		mLogFilter = filter;
	}

	public static String[] getLogFilter() {
		return mLogFilter;
	}

	
	public void setLogHeader(String header) {
		mLogHeader = header;
	}
	
	public static String getLogHeader() {
		return mLogHeader;
	}
	
	public void setShowErrToast(boolean bShowErrToast)
	{
		mbShowErr = bShowErrToast;
	}
	
	private static String[] mLogFilter = null;
	private static String mLogHeader = null;
	private static boolean mbShowErr = true;
	private static Context mCtx = null;
	private static String mLogFileName = "/sdcard/logtrace.cr";
}
