/*
 * Encrypts and decrypts byte arrays with one AES key built from a password string, and converts
 * bytes to and from lowercase hex text. Data goes through ZLibUtil.compress before encryption, and
 * through ZLibUtil.decompress after decryption. The constructor prepares both ciphers once, and
 * encrypt, decrypt and the hex helpers then reuse them. main shows the intended chain: it encrypts
 * a JSON request and prints the result as hex.
 */
package com.belbetra.locationex.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SecretUtil {
	private Cipher encryptCipher;
	private Cipher decryptCipher;

	/**
	 * The password's bytes are the key itself, so AES accepts only 16, 24 or 32 of them. Any other
	 * length makes init throw, the error is only printed, and the ciphers are left unusable. Later
	 * encrypt and decrypt calls then fail inside their try blocks and return null.
	 */
	public SecretUtil(String password) {
		try {
			SecretKeySpec keySpec = new SecretKeySpec(
					password.getBytes(), "AES");
			this.decryptCipher = Cipher.getInstance("AES");
			this.decryptCipher.init(Cipher.DECRYPT_MODE, keySpec);
			this.encryptCipher = Cipher.getInstance("AES");
			this.encryptCipher.init(Cipher.ENCRYPT_MODE, keySpec);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) {
		SecretUtil su = new SecretUtil("YOUR_AES_KEY_16B");
		String str = "{\"di\":{\"cell\":{\"cellid\":3941753,\"lac\":4124,\"lat\":0.0,\"lng\":0.0,\"mcc\":460,\"mnc\":1,\"signal\":-113},\"inftype\":\"1\",\"macs\":[],\"mmac\":{\"signal\":0},\"nbs\":[],\"nettype\":\"LTE\",\"phnum\":\"+8610000000000\"},\"hi\":{\"cdma\":0,\"clientid\":\"YOUR_CLIENT_ID,com.openmap.map.locationInfo.locdemo\",\"glat\":\"0\",\"glng\":\"0\",\"gps\":\"0\",\"imei\":\"888888888888888\",\"imsi\":\"888888888888888\",\"license\":\"YOUR_LICENSE_KEY\",\"mac\":\"02:00:00:00:00:00\",\"nlat\":\"0.0\",\"nlng\":\"0.0\",\"precision\":\"0\",\"src\":\"yun_droid_mapsdk\"},\"ver\":\"1.0\"}";
		String strEncrypt = su.bytes2hex(su.encrypt(str.getBytes()));

		System.out.println(strEncrypt);
	}

	/**
	 * Returns null on any failure, after printing the stack trace.
	 */
	public byte[] encrypt(byte[] text) {
		try {

			return this.encryptCipher.doFinal(ZLibUtil.compress(text));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public byte[] decrypt(byte[] text) {
		try {
			byte[] ba = this.decryptCipher.doFinal(text);

			return ZLibUtil.decompress(ba);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Masking with 0xFF turns the signed byte into 0 to 255, and single digits get a leading zero,
	 * so -1 gives "ff" and 10 gives "0a". Every byte always becomes two lowercase characters.
	 */
	public String bytes2hex(byte[] ba) {
		StringBuilder sb = new StringBuilder();
		int len = ba.length;
		int i = 0;
		while (true) {
			if (i >= len)
				return sb.toString();
			byte b = ba[i];
			String str = Integer.toHexString(b 	& 0xFF);
			if (str.length() == 1)
				sb.append(String.format("0%s", str));
			else
				sb.append(str);
			++i;
		}
	}

	/**
	 * Null, empty or odd-length input returns null. Each pair is decoded as "0X" plus the pair, so
	 * "ff" gives 255 and byteValue turns that into -1. A pair that does not parse ends the loop,
	 * and the array is returned with its remaining entries left zero.
	 */
	public byte[] hex2bytes(String strHex) {
		byte[] bytes = null;
		if (strHex == null ){
			return null;
		}
		if(strHex.length() == 0) {
			return null;
		}
		
		if(strHex.length() % 2 == 1) {
			return null;
		}
		try{
			bytes = new byte[strHex.length() / 2];
			StringBuilder sb = new StringBuilder();
			int i = 0;
			while(i < strHex.length()){
				sb.delete(0, sb.length());
				sb.append("0X");
				
				sb.append(strHex.substring(i, i + 2));
				
				String strDecode = sb.toString();
				
				bytes[(i / 2)] = Integer.decode(strDecode).byteValue();
				i += 2;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return bytes;
		
	}
}
