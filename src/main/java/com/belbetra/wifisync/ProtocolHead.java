package com.belbetra.wifisync;

import com.belbetra.utils.CldSerializer;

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
		ByteBuffer bb = ByteBuffer.wrap(data, 0, HEAD_LEN).order(ByteOrder.LITTLE_ENDIAN);
		mCode = bb.getInt();
		mCount = bb.getInt();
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
		byte[] head = new byte[HEAD_LEN];
		CldSerializer.int2byte(mCode, head, 0);
		CldSerializer.int2byte(mCount, head, 4);
		CldSerializer.int2byte((int) mCrc32, head, 8);
		CldSerializer.int2byte(mDataLen, head, 12);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(head, 0, HEAD_LEN);
		return out;
	}
}
