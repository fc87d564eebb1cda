package pt.sapo.android.pay.connect.security;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import pt.sapo.android.paysdk.security.CryptoException;
import pt.sapo.android.paysdk.security.HexEncoder;

/**
 * File encryption for the app's own data, on top of the SDK's SecurityUtils.
 */
public final class SecurityUtils {

	private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";

	/**
	 * An AES key from its hex form; 32, 48 or 64 hex digits.
	 */
	public static SecretKey convertKeyHexToSecretKey(String keyHex) {
		return new SecretKeySpec(HexEncoder.toByte(keyHex), "AES");
	}

	/**
	 * Encrypts the file at inPath into outPath with AES/CBC under a fresh random IV.
	 *
	 * @return the IV as hex, which the reader needs together with the key
	 */
	public static String encryptFiles(SecretKey key, String inPath, String outPath) throws CryptoException {
		try {
			byte[] iv = pt.sapo.android.paysdk.security.SecurityUtils.generateIv();
			Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));

			InputStream in = new FileInputStream(inPath);
			try {
				OutputStream out = new CipherOutputStream(new FileOutputStream(outPath), cipher);
				try {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			return HexEncoder.toHex(iv);
		} catch (Exception e) {
			throw new CryptoException("Unable to encrypt " + inPath, e);
		}
	}
}
