/*
 * Tests SecretUtil. Its main must print hex that decrypts under the sample key to a JSON request,
 * and encrypt and decrypt must round-trip, empty input included. Decrypting with a different key
 * yields null, and the hex conversion rules are checked. ZLibUtil's compress and decompress
 * round-trip is checked alongside.
 */
package com.belbetra.locationex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belbetra.locationex.Const;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class SecretUtilTest {

	@Test
	public void mainPrintsTheSampleEncrypted() throws Exception {
		// System.out is swapped for a buffer and restored in finally, even if main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		try {
			SecretUtil.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		SecretUtil su = new SecretUtil("YOUR_AES_KEY_16B");
		String plain = new String(su.decrypt(su.hex2bytes(buf.toString().trim())));
		assertTrue(plain.startsWith("{\"di\":{\"cell\":{\"cellid\":3941753"));
		assertTrue(plain.endsWith("\"ver\":\"1.0\"}"));
	}

	@Test
	public void roundTripsAndHex() throws Exception {
		SecretUtil su = new SecretUtil(Const.strKey);
		byte[] text = "{\"requests\":[]} 位置".getBytes(Const.locCharacterEncode);
		byte[] sealed = su.encrypt(text);
		assertArrayEquals(text, su.decrypt(sealed));
		assertArrayEquals(new byte[0], su.decrypt(su.encrypt(new byte[0])));
		// Decrypting with the wrong key gives null instead of throwing.
		assertNull(new SecretUtil("other key 16byte").decrypt(sealed));

		// Output is lowercase, two digits per byte, so -1 becomes ff and -128 becomes 80; input
		// accepts either case.
		assertEquals("00ff7f80", su.bytes2hex(new byte[] { 0, -1, 127, -128 }));
		assertArrayEquals(new byte[] { 0, -1, 127, -128 }, su.hex2bytes("00FF7f80"));
		assertNull(su.hex2bytes(null));
		assertNull(su.hex2bytes(""));
		// Null, empty and odd-length strings all give null.
		assertNull(su.hex2bytes("abc"));

		byte[] many = new byte[5000];
		assertArrayEquals(many, ZLibUtil.decompress(ZLibUtil.compress(many)));
	}
}
