/*
 * Encrypts text with AES in ECB mode with PKCS5 padding under a fixed key, then returns the
 * ciphertext as URL-safe Base64 on a single line.
 */
package com.milevo.marketing.sdk;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * api 파라미터 암호화 (AES, URL-safe Base64)
 */
public class AESUtil {
	static final String KEY = "MilevoMarketing!";

	public static String encrypt(String plainText) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// The key's UTF-8 bytes are the AES key, so their length must stay 16, 24 or 32, or init
		// throws.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes("UTF-8"), "AES"));

		return Base64.encodeToString(cipher.doFinal(plainText.getBytes("UTF-8")),
				Base64.URL_SAFE | Base64.NO_WRAP);
	}
}
