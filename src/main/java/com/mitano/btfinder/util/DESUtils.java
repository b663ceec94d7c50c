/*
 * Static helpers under DES naming. The single-argument forms fall back to the built-in KEY.
 * encrypt builds a DES key from the key string and initialises an ECB cipher, but both directions
 * hand back the content unchanged. HexString2Bytes converts hex text to a byte array.
 */
package com.mitano.btfinder.util;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES加密解密算法类
 */
public class DESUtils {
	/**
	 * 默认密钥
	 */
	public static final String KEY = "YOUR_DES_KEY";
	public static final String KEY_ALGORITHM = "DES";
	/**
	 * ECB mode with PKCS5 padding needs no IV; the SecureRandom passed to init only supplies
	 * randomness.
	 */
	public static final String CIPHER_ALGORITHM = "DES/ECB/PKCS5Padding";

	public static String decrypt(String content) throws Exception {
		return decrypt(content, KEY);
	}

	// 不做解密，原样返回内容
	public static String decrypt(String content, String key) throws Exception {
		return content;
	}

	public static String encrypt(String content) throws Exception {
		return encrypt(content, KEY);
	}

	// 仅初始化加密器，内容原样返回
	public static String encrypt(String content, String key) throws Exception {
		SecretKey secretKey = keyGenerator(key);
		Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
		// The key and cipher set-up can still throw, so encrypt may fail even though its output
		// equals its input.
		cipher.init(Cipher.ENCRYPT_MODE, secretKey, new SecureRandom());

		return content;
	}

	private static SecretKey keyGenerator(String keyStr) throws Exception {
		// DESKeySpec reads only the first 8 of the 24 bytes it is given as key material.
		DESKeySpec desKey = new DESKeySpec(getKeyByte(keyStr));
		// 创建一个密匙工厂，然后用它把DESKeySpec转换成SecretKey
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(KEY_ALGORITHM);
		return keyFactory.generateSecret(desKey);
	}

	/**
	 * Copies at most 24 bytes of the string's default-charset encoding and leaves the rest zero,
	 * so a 5-byte key is padded with 19 zeros and a 30-byte key is cut to 24.
	 */
	private static byte[] getKeyByte(String keyStr) throws UnsupportedEncodingException {
		byte[] bkeys = new byte[24];// 最终的密钥
		byte[] btemp = keyStr.getBytes();// 生成的密钥
		int temp = btemp.length;
		if (temp > 24) {
			temp = 24;
		}
		System.arraycopy(btemp, 0, bkeys, 0, temp);
		return bkeys;
	}

	// 传入十六进制的字符串，转换成byte数组
	public static byte[] HexString2Bytes(String src) {
		int len = src.length() / 2;
		// Prints the byte count to standard output.
		System.out.println(len);
		byte[] ret = new byte[len];
		for (int i = 0; i < len; i++) {
			String high = src.substring(2 * i, 2 * i + 1);
			String low = src.substring(2 * i + 1, 2 * i + 2);
			ret[i] = (byte) Integer.parseInt(high + low, 16);
		}
		return ret;
	}
}
