// Replacement of the maker's toolkit, written from its callers: AES encryption of a text with a
// key made from a password and a salt (SHA-256 of both: first half the key, second half the IV),
// given back in Base64.
package pt.sapo.mobile.android.sapokit.notification;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {

	private static final Crypto INSTANCE = new Crypto();

	private Crypto() {
	}

	public static Crypto getInstance() {
		return INSTANCE;
	}

	/** urlSafe picks the URL-safe Base64 alphabet. */
	public String encrypt(String text, String password, String salt, boolean urlSafe) {
		try {
			byte[] material = MessageDigest.getInstance("SHA-256").digest((password + salt).getBytes(StandardCharsets.UTF_8));
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOfRange(material, 0, 16), "AES"),
					new IvParameterSpec(Arrays.copyOfRange(material, 16, 32)));
			byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
			return Base64.encodeToString(encrypted, Base64.NO_WRAP | (urlSafe ? Base64.URL_SAFE : 0));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
