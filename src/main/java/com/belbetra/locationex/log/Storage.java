/*
 * Appends debug lines to a file on external storage, making the folder first when it is missing;
 * every call works out the path again.
 */
package com.belbetra.locationex.log;

import android.os.Environment;

import com.belbetra.locationex.Const;
import com.belbetra.log.CldLog;

import java.io.File;

/**
 * The debug log file: Const.strDebugFile in the folder Const.strLogDir on external storage.
 */
public class Storage {
	private static Storage mInstance = null;

	public static synchronized Storage getInstance() {
		if (null == mInstance) {
			mInstance = new Storage();
		}
		return mInstance;
	}

	private Storage() {
	}

	/**
	 * Appends msg as one line after the time.
	 */
	public void writeLog(String msg) {
		File dir = new File(Environment.getExternalStorageDirectory(), Const.strLogDir);
		// If the folder neither exists nor can be made, for example when storage is unmounted, the
		// message is dropped without error.
		if (dir.isDirectory() || dir.mkdirs()) {
			CldLog.logToFile(new File(dir, Const.strDebugFile).getAbsolutePath(), msg);
		}
	}
}
