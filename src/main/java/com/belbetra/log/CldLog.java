/*
 * Static logging front end over Android Log and an appended text file. Each level method checks
 * the static switches, takes a tag from the calling class when none is given, adds a suffix naming
 * the caller's method, file and line, and writes to logcat. i, w and e also write to m_logFileName
 * when m_bLogEMode is set, and f does so when m_bLogFile is set. File output goes through
 * logToFile, which timestamps each entry and rolls the file into numbered siblings once it passes
 * MAX_LOG_FILE_SIZE. All switches and limits are static and shared by every caller.
 */
package com.belbetra.log;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.belbetra.utils.CldPackage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class CldLog {

	public CldLog() {
	}

	/**
	 * Gates v, d and p completely; i, w and e still run when m_bLogEMode is on, and f still runs
	 * when m_bLogFile is on, even with this switch off.
	 */
	public static void setLogCat(boolean bEnable) {
		m_bLogCat = bEnable;
	}

	public static void setLogFile(boolean bEnable) {
		m_bLogFile = bEnable;
	}
	
	public static void setLogEMode(boolean bEnable) {
		m_bLogEMode = bEnable;
	}
	
	/**
	 * An empty path, or any path containing the substring null, falls back to cldlog.txt at the
	 * external storage root.
	 */
	public static void setLogFileName(String pathFile) {
		if (TextUtils.isEmpty(pathFile) || pathFile.contains("null")) {
			m_logFileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/cldlog.txt";
		} else {
			m_logFileName = pathFile;
		}
	}
	
	/**
	 * Prints to standard output instead of Log, and only when m_bLogCat is set; the suffix still
	 * comes from a fixed stack depth, so p must be called directly by the code being logged.
	 */
	public static void p(String msg) {
		if(m_bLogCat) {
			msg += getLogSufix();
			System.out.println(msg);
		}
	}

	/**
	 * An empty tag falls back to the caller's simple class name; generateClsTag and getLogSufix
	 * must be called straight from a level method like this one, because both read a fixed stack
	 * depth.
	 */
	public static void v(String tag, String msg) {
		if(m_bLogCat) {
			String log_tag = generateClsTag(tag);
			msg += getLogSufix();
			Log.v(log_tag, msg);
		}
	}

	public static void v(String msg) {
		if(m_bLogCat) {
			String log_tag = generateClsTag("");
			msg += getLogSufix();
			Log.v(log_tag, msg);
		}
	}

	public static void d(String tag, String msg) {
		if(m_bLogCat) {
			String log_tag = generateClsTag(tag);
			msg += getLogSufix();
			Log.d(log_tag, msg);
		}
	}

	public static void d(String msg) {
		if(m_bLogCat) {
			String log_tag = generateClsTag("");
			msg += getLogSufix();
			Log.d(log_tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		if(m_bLogCat || m_bLogEMode) {
			String log_tag = generateClsTag(tag);
			msg += getLogSufix();
			Log.i(log_tag, msg);
			
			if (m_bLogEMode) {
				byte[] outbytes = ("["+log_tag+"]"+msg).getBytes();
				logToFile(m_logFileName, outbytes, outbytes.length, true);
			}
		}
	}

	public static void i(String msg) {
		if(m_bLogCat  || m_bLogEMode) {
			String log_tag = generateClsTag("");
			msg += getLogSufix();
			Log.i(log_tag, msg);
			
			if (m_bLogEMode) {
				byte[] outbytes = ("["+log_tag+"]"+msg).getBytes();
				logToFile(m_logFileName, outbytes, outbytes.length, true);
			}
		}
	}
	
	public static void w(String tag, String msg) {
		if(m_bLogCat  || m_bLogEMode) {
			String log_tag = generateClsTag(tag);
			msg += getLogSufix();
			Log.w(log_tag, msg);
			if (m_bLogEMode) {
				byte[] outbytes = ("["+log_tag+"]"+msg).getBytes();
				logToFile(m_logFileName, outbytes, outbytes.length, true);
			}
		}
	}

	public static void w(String msg) {
		if(m_bLogCat  || m_bLogEMode) {
			String log_tag = generateClsTag("");
			msg += getLogSufix();
			Log.w(log_tag, msg);
			if (m_bLogEMode) {
				byte[] outbytes = ("["+log_tag+"]"+msg).getBytes();
				logToFile(m_logFileName, outbytes, outbytes.length, true);
			}
		}
	}

	public static void e(String tag, String msg) {
		if(m_bLogCat  || m_bLogEMode) {
			String log_tag = generateClsTag(tag);
			msg += getLogSufix();
			Log.e(log_tag, msg);
			if (m_bLogEMode) {
				byte[] outbytes = ("["+log_tag+"]"+msg).getBytes();
				logToFile(m_logFileName, outbytes, outbytes.length, true);
			}
		}
	}

	public static void e(String msg) {
		if(m_bLogCat || m_bLogEMode) {
			String log_tag = generateClsTag("");
			msg += getLogSufix();
			Log.e(log_tag, msg);
			if (m_bLogEMode) {
				byte[] outbytes = ("["+log_tag+"]"+msg).getBytes();
				logToFile(m_logFileName, outbytes, outbytes.length, true);
			}
		}
	}
	
	/**
	 * Logs at debug level and is the only level whose file output depends on m_bLogFile rather
	 * than m_bLogEMode.
	 */
	public static void f(String tag, String msg) {
		if(m_bLogCat || m_bLogFile) {
			String log_tag = generateClsTag(tag);
			msg += getLogSufix();
			Log.d(log_tag, msg);
			if (m_bLogFile) {
				byte[] outbytes = ("["+log_tag+"]"+msg).getBytes();
				logToFile(m_logFileName, outbytes, outbytes.length, true);
			}
		}
	}

	public static void f(String msg) {
		if(m_bLogCat || m_bLogFile) {
			String log_tag = generateClsTag("");
			msg += getLogSufix();
			Log.d(log_tag, msg);
			if (m_bLogFile) {
				byte[] outbytes = ("["+log_tag+"]"+msg).getBytes();
				logToFile(m_logFileName, outbytes, outbytes.length, true);
			}
		}
	}
	
	/**
	 * Appends a buffer to a log file, rolling the file when it grows too large.
	 * 
	 * @param fileName
	 * @param buffer
	 * @param length must be at least 1
	 * @param logTime if true, write the system time before the buffer
	 * @return true if the buffer was written
	 */
	
	public static boolean logToFile(String fileName, byte[] buffer, int length, boolean logTime) {
		// The guard keeps buffer[length-1] below in range; a zero-length call writes nothing and
		// returns false.
		if (length < 1)
			return false;
		
		// Locks on the String object itself, so writers serialize only when they pass the same
		// instance, as every level method does with m_logFileName; equal strings built separately
		// do not share the lock.
		synchronized(fileName) {
			try {
				File logFile = new File(fileName);
				
				if(!logFile.exists()) {
					logFile.createNewFile();
				}else {
					// roll logs when required
					if(logFile.length() > MAX_LOG_FILE_SIZE) {
						File curFile = null;
						
						// Rolled copies are named by appending a digit to fileName: with the
						// default of 10 these are cldlog.txt0 through cldlog.txt9, and lastFile is
						// slot 9.
						File lastFile = new File(fileName+(MAX_LOG_FILE_NUM-1));
						// move the current file to the first free slot
						if(!lastFile.exists()) {
							// While slot 9 is free, the current file takes the lowest missing
							// slot, so the first roll fills slot 0, the next slot 1, and so on.
							for (short i=0; i<MAX_LOG_FILE_NUM; ++i) {
								curFile = new File(fileName + i);
								if (!curFile.exists()) {
									logFile.renameTo(curFile);
									break;
								}
							}
						}else {
							// remove the oldest
							for (short i=1; i<MAX_LOG_FILE_NUM; ++i) {
								// With slot 9 taken, each slot from 1 to 9 is renamed one lower,
								// freeing slot 9 for the current file; slot 0 then holds what was
								// slot 1.
								curFile = new File(fileName + i);
								if (curFile.exists()) {
									curFile.renameTo(new File(fileName + (i-1)));
								}
							}
							// roll the current to the last
							logFile.renameTo(lastFile);
						}
						
						// After the rename logFile still names the base path, so this recreates an
						// empty current file for the write below.
						logFile.createNewFile();
					}
				}
				
				try (FileOutputStream fout = new FileOutputStream(logFile, true)) {
					if (logTime) {
						// Calendar months are zero-based, hence the +1; a write at 9:05:03 in the
						// third month starts with 03-dd 09:05:03 and a space.
						Calendar calendar = new GregorianCalendar();
						String outPut = String.format("%02d-%02d %02d:%02d:%02d ", 
								calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.DAY_OF_MONTH),
								calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
								calendar.get(Calendar.SECOND));
						fout.write(outPut.getBytes());
					}
					fout.write(buffer, 0, length);
					// A CRLF is added only when the buffer does not already end in a newline, so
					// callers may pass terminated or unterminated text.
					if(buffer[length-1] != '\n'){
						fout.write("\r\n".getBytes());
					}
				}
				
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return false;
		}
	}
	
	/**
	 * Same append, timestamp and line-break rules as logToFile, but the file is never rolled and
	 * grows without bound.
	 */
	public static boolean logToFileNoSizeLimit(String fileName, byte[] buffer, int length, boolean logTime) {
		if (length < 1)
			return false;
		
		synchronized(fileName) {
			try {
				File logFile = new File(fileName);
				
				if(!logFile.exists()) {
					logFile.createNewFile();
				}
				
				try (FileOutputStream fout = new FileOutputStream(logFile, true)) {
					if (logTime) {
						Calendar calendar = new GregorianCalendar();
						String outPut = String.format("%02d-%02d %02d:%02d:%02d ", 
								calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.DAY_OF_MONTH),
								calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
								calendar.get(Calendar.SECOND));
						fout.write(outPut.getBytes());
					}
					fout.write(buffer, 0, length);
					if(buffer[length-1] != '\n'){
						fout.write("\r\n".getBytes());
					}
				}
				
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return false;
		}
	}
	
	/**
	 * Converts with the platform default charset and always timestamps; an empty msg gives a
	 * zero-length array, which logToFile rejects.
	 */
	public static void logToFile(String fileName, String msg) {
		byte[] byteMsg = msg.getBytes();
		logToFile(fileName, byteMsg, byteMsg.length, true);
	}
	
	public static void logToFile(String fileName, String msg, boolean logTime) {
		byte[] byteMsg = msg.getBytes();
		logToFile(fileName, byteMsg, byteMsg.length, logTime);
	}
	
	public static void logToFileNoSizeLimit(String fileName, String msg, boolean logTime) {
		byte[] byteMsg = msg.getBytes();
		logToFileNoSizeLimit(fileName, byteMsg, byteMsg.length, logTime);
	}

    public static boolean isLogOpen(){
        return m_bLogCat || m_bLogFile || m_bLogEMode;
    }
	
    /**
     * An instance method that changes the static limits for every caller; sizes of 100 KiB or less
     * and non-positive counts are ignored, so size 50000 keeps the current limit.
     */
    public void setLogFileSizeNum(long size, short num) {
    	if (size > 100*1024) {
    		MAX_LOG_FILE_SIZE = size;
    	}
    	
    	if (num > 0) {
    		MAX_LOG_FILE_NUM = num;
    	}
    }
    
    /**
     * Strips the package from the caller's class name, e.g. com.belbetra.app.Foo becomes Foo; a
     * nested class keeps its $ part.
     */
    protected static String generateClsTag(String tag) {
        StackTraceElement caller = getStackTraceElement();
        String cls = caller.getClassName();
        cls = cls.substring(cls.lastIndexOf(".")+1);
		String log_tag = TextUtils.isEmpty(tag) ? cls:tag;
        return log_tag;
    }
	
    protected static String getLogSufix(){
		StackTraceElement caller = getStackTraceElement();
		String suffix = String.format(" @%s:%s(%d)",caller.getMethodName(),
		        caller.getFileName(), caller.getLineNumber());
		return suffix;
    }
    
    protected static StackTraceElement getStackTraceElement(){
        // Depth 5 counts the frames from the thread's stack capture, through this method,
        // generateClsTag or getLogSufix and the level method, down to the code that called it;
        // adding or removing a wrapper layer shifts the reported caller.
        int level = 5;
        return Thread.currentThread().getStackTrace()[level];
    }
    
	public static String getLogHeader(String logTag) {
		// A non-empty header from CldCrashHandler is returned as is, and logTag is then ignored;
		// otherwise a block with the package, version, time and device details is built, framed by
		// rules and CRLF line ends.
		String strHeadLine = CldCrashHandler.getLogHeader();
		
		String tag = "log";
		if (!TextUtils.isEmpty(logTag)) {
			tag = logTag;
		}
		
		String pName = CldPackage.getPackageName();
		String vName = CldPackage.getAppVersion();
		int vCode = CldPackage.getAppVersionCode();
		
		if (TextUtils.isEmpty(strHeadLine)) {
			strHeadLine = "\r\n"+tag+" info for "+pName+" V"+vName+"("+vCode+")" + "\r\n";
			strHeadLine += "=========================================" + "\r\n";
			strHeadLine += ("time: " + getLogTime() + "\r\n");
			strHeadLine += ("device: " + Build.DEVICE + "\r\n");
			strHeadLine += ("model: " + Build.MODEL + "\r\n");
			strHeadLine += ("build: " + Build.VERSION.RELEASE + "\r\n");
			strHeadLine += "=========================================" + "\r\n";
		}
		
		return strHeadLine;
	}
	
	private static String getLogTime() {
		Calendar calendar = new GregorianCalendar();
		// The header's stamp, unlike logToFile's, includes the year.
		String time = String.format("%04d-%02d-%02d %02d:%02d:%02d ", 
				calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.DAY_OF_MONTH),
				calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
				calendar.get(Calendar.SECOND));
		
		return time;
	}
	
    /**
     * Defaults: logcat and plain file logging on, E mode off, 1 MiB per file before rolling, and
     * 10 rolled copies.
     */
    private static boolean    m_bLogCat = true;
    private static boolean    m_bLogFile = true;
    private static boolean	  m_bLogEMode = false;
    private static long     MAX_LOG_FILE_SIZE = 1024*1024;
    private static short    MAX_LOG_FILE_NUM = 10;
    /**
     * Used by the level methods until setLogFileName replaces it.
     */
    private static String m_logFileName = "/sdcard/cldlog.txt";
}
