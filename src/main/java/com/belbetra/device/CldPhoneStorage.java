/*
 * Reads the storage card's serial from a kernel sysfs file through one lazily made instance;
 * getMMCInfo reads the file again on every call.
 */
package com.belbetra.device;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * 存储卡信息
 */
public class CldPhoneStorage {

	public static class MMCInfo {
		public String serial;
	}

	/**
	 * Where the kernel shows the storage card's serial.
	 */
	static String mSerialFile = "/sys/block/mmcblk0/device/serial";

	private static CldPhoneStorage mStorage = null;

	/**
	 * synchronized, so two threads can't each make an instance.
	 */
	public static synchronized CldPhoneStorage getInstance() {
		if (null == mStorage) {
			mStorage = new CldPhoneStorage();
		}
		return mStorage;
	}

	private CldPhoneStorage() {
	}

	/**
	 * @return the storage card's info, null when there is no card or its serial can't be read
	 */
	public MMCInfo getMMCInfo() {
		try (BufferedReader reader = new BufferedReader(new FileReader(mSerialFile))) {
			String serial = reader.readLine();
			// A blank first line counts as no serial, and surrounding spaces are dropped before
			// the value is stored.
			if (null != serial && !serial.trim().isEmpty()) {
				MMCInfo info = new MMCInfo();
				info.serial = serial.trim();
				return info;
			}
		} catch (Exception e) {
		}
		// A missing file, a read error and a blank serial all give null.
		return null;
	}
}
