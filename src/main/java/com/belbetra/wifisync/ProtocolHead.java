/*
 * Encodes and decodes the fixed 16-byte header. setData fills the fields from received bytes, the
 * setters fill them for sending, and getDataStream writes them out so that the body can follow in
 * the same stream.
 */
package com.belbetra.wifisync;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The 16-byte packet header: code, count, CRC-32 of the body and body length, 4 bytes each,
 * little-endian.
 */
public class ProtocolHead {
	public static final int HEAD_LEN = 16;

	private int mCode = 0;
	private int mCount = 0;
	private long mCrc32 = 0;
	private int mDataLen = 0;

	/**
	 * Reads the header from the first 16 bytes of data.
	 */
	public void setData(byte[] data) {
		// data needs at least 16 bytes, or the wrap throws. Only the first 16 bytes are read, so
		// the body may follow in the same array.
		ByteBuffer bb = ByteBuffer.wrap(data, 0, HEAD_LEN).order(ByteOrder.LITTLE_ENDIAN);
		mCode = bb.getInt();
		mCount = bb.getInt();
		// Masking keeps the CRC unsigned: bytes ff ff ff ff read as 4294967295 rather than -1,
		// matching what CRC32.getValue gives.
		mCrc32 = bb.getInt() & 0xFFFFFFFFL;
		mDataLen = bb.getInt();
	}

	public int getCode() {
		return mCode;
	}

	public void setCode(int code) {
		mCode = code;
	}

	public int getCount() {
		return mCount;
	}

	public void setCount(int count) {
		mCount = count;
	}

	/**
	 * @return the CRC-32, unsigned
	 */
	public long getCRC32() {
		return mCrc32;
	}

	public void setCRC32(long crc32) {
		mCrc32 = crc32;
	}

	public int getDataLen() {
		return mDataLen;
	}

	public void setDataLen(int dataLen) {
		mDataLen = dataLen;
	}

	/**
	 * @return a stream holding the 16 header bytes, for the body to be appended
	 */
	public ByteArrayOutputStream getDataStream() {
		ByteBuffer bb = ByteBuffer.allocate(HEAD_LEN).order(ByteOrder.LITTLE_ENDIAN);
		// The int cast keeps the low 32 bits of the CRC, so a stored 4294967295 writes back as ff
		// ff ff ff.
		bb.putInt(mCode).putInt(mCount).putInt((int) mCrc32).putInt(mDataLen);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(bb.array(), 0, HEAD_LEN);
		return out;
	}
}
