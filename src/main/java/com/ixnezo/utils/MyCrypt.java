package com.ixnezo.utils;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the saved passwords with AES-128-CBC. Key and IV both come from the SHA-256 of the
 * account's key (the device serial or the phone number), so the same key and text always give
 * the same Base64 string.
 */
public class MyCrypt {
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	private static Cipher cipher(int mode, long key) throws GeneralSecurityException {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(ByteBuffer.allocate(8).putLong(key).array());
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, new SecretKeySpec(Arrays.copyOfRange(digest, 0, 16), "AES"),
				new IvParameterSpec(Arrays.copyOfRange(digest, 16, 32)));
		return cipher;
	}

	public static String encrypt_passwd(long key, String passwd) {
		try {
			byte[] data = cipher(Cipher.ENCRYPT_MODE, key).doFinal(passwd.getBytes(StandardCharsets.UTF_8));
			return Base64.encodeToString(data, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			// AES is always present on Android, so this does not happen in practice.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Text that was not encrypted with this key gives "", the same as a password never saved.
	 */
	public static String decrypt_passwd(long key, String cipherText) {
		try {
			byte[] data = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(cipherText, Base64.NO_WRAP));
			return new String(data, StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			Log.CLib.e("decrypt_passwd failed: " + e);
			return "";
		}
	}
}
