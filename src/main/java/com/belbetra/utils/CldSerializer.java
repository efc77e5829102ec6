/*
 * Converts ints to and from little-endian bytes in caller-supplied arrays.
 */
package com.belbetra.utils;

/**
 * Little-endian byte conversions.
 */
public class CldSerializer {

	/**
	 * Writes value as 4 bytes, low byte first, at buf[offset].
	 */
	public static void int2byte(int value, byte[] buf, int offset) {
		for (int i = 0; i < 4; i++) {
			// Shifts of 0, 8, 16 and 24 write 0x01020304 as 04 03 02 01. buf needs offset + 4
			// bytes.
			buf[offset + i] = (byte) (value >> (8 * i));
		}
	}

	/**
	 * Reads the first 2 bytes, low byte first: 1f 8b gives 0x8b1f. A missing second byte reads as 0.
	 */
	public static int bytesToUshort(byte[] buf) {
		return (buf[0] & 0xFF) | (buf.length > 1 ? (buf[1] & 0xFF) << 8 : 0);
	}
}
