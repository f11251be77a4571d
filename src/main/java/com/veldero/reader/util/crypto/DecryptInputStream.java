package com.veldero.reader.util.crypto;

import java.io.InputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts a book file as it is read: AES/ECB/PKCS5Padding with the user's key bytes. A wrong key
 * fails on the padding of the last block, so reading ends in an IOException.
 */
public class DecryptInputStream extends CipherInputStream {

	public DecryptInputStream(InputStream in, byte[] key) throws GeneralSecurityException {
		super(in, createCipher(key));
	}

	private static Cipher createCipher(byte[] key) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
		return cipher;
	}
}
