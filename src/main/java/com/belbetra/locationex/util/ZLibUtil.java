/*
 * Compresses and expands whole byte arrays in memory in zlib format, working in 1 KB passes until
 * the stream ends.
 */
package com.belbetra.locationex.util;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * zlib compression.
 */
public class ZLibUtil {

	public static byte[] compress(byte[] data) {
		Deflater deflater = new Deflater();
		deflater.setInput(data);
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
		byte[] buf = new byte[1024];
		while (!deflater.finished()) {
			// finish has been called, so the loop keeps draining until deflate has written the end
			// of the stream.
			out.write(buf, 0, deflater.deflate(buf));
		}
		// Frees the native zlib memory now rather than waiting for garbage collection.
		deflater.end();
		return out.toByteArray();
	}

	public static byte[] decompress(byte[] data) throws DataFormatException {
		Inflater inflater = new Inflater();
		inflater.setInput(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
		byte[] buf = new byte[1024];
		try {
			while (!inflater.finished()) {
				int len = inflater.inflate(buf);
				// Without this check, cut-off input or input that needs a preset dictionary would
				// make inflate return 0 forever and the loop would never end.
				if (0 == len && !inflater.finished() && (inflater.needsInput() || inflater.needsDictionary())) {
					throw new DataFormatException("truncated zlib data");
				}
				out.write(buf, 0, len);
			}
		} finally {
			// In finally, so native memory is freed even when the data is malformed.
			inflater.end();
		}
		return out.toByteArray();
	}
}
