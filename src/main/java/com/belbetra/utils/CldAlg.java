/*
 * Computes hex message digests and CRC-32 checksums of byte arrays. getMd5 and the whole-array CRC
 * overload only fill in arguments for the general methods.
 */
package com.belbetra.utils;

import java.security.MessageDigest;
import java.util.zip.CRC32;

/**
 * 摘要及校验算法
 */
public class CldAlg {

	/**
	 * @param algorithm MessageDigest name, e.g. "MD5"
	 * @param upper true for upper-case hex, false for lower-case
	 * @return hex digest, null for an unknown algorithm
	 */
	public static String getDigest(byte[] data, String algorithm, boolean upper) {
		try {
			byte[] digest = MessageDigest.getInstance(algorithm).digest(data);
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xFF stops sign extension, so byte -1 prints as "ff" and each byte
				// always gives exactly two digits.
				sb.append(String.format(upper ? "%02X" : "%02x", b & 0xFF));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String getMd5(byte[] data) {
		return getDigest(data, "MD5", false);
	}

	/**
	 * @return the CRC-32 as an unsigned value
	 */
	public static long getCrcValue(byte[] data) {
		return getCrcValue(data, 0, data.length);
	}

	public static long getCrcValue(byte[] data, int offset, int len) {
		CRC32 crc = new CRC32();
		crc.update(data, offset, len);
		// CRC32 returns the checksum in the low 32 bits of a long, so the result is never
		// negative.
		return crc.getValue();
	}
}
