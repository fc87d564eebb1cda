/*
 * Static crypto and device-identity helpers for a login and PIN exchange. pbkdf2 derives keys from
 * a password and a salt taken from SHA-256 of a string such as the username. encrypt lays out iv,
 * an associated-data block and AES/CBC ciphertext, and decrypt parses that layout back from hex.
 * encryptLoginMessageToBeSent signs that output with HMAC-SHA256 into a hex JSON body and stores
 * an HMAC of the username, which encryptPintMessageToBeSent later reads back.
 * computeDeviceIDAndName stores the device id and name that getInitialMessage and the PIN
 * signature read.
 */
package pt.sapo.android.paysdk.security;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.KeySpec;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

import pt.sapo.android.paysdk.utils.ArrayUtils;
import pt.sapo.android.paysdk.utils.MyLog;
import pt.sapo.android.paysdk.utils.SharedPreferencesManager;
import pt.sapo.android.paysdk.utils.sapokit.Utils;

public final class SecurityUtils {
	private static final String TAG = SecurityUtils.class.getSimpleName();
	
	/**
	 * The hash algorithm.
	 */
	private static final String SHA_1_ALGORITHM = "SHA-1";

	/**
	 * The hash algorithm.
	 */
	private static final String SHA_256_ALGORITHM = "SHA-256";

	/**
	 * The random algorithm.
	 */
	private static final String RANDOM_ALGORITHM = "SHA1PRNG";

	/**
	 * The key derivation algorithm.
	 */
	private static final String PBKDF2_ALGORITHM = "PBKDF2WithHmacSHA1";

	/**
	 * The cipher name.
	 */
	private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";
	private static final String SECRET_KEY_ALGORITHM = "AES";

	/**
	 * The hmac algorithms.
	 */
	private static final String HMAC_256_ALGORITHM = "HmacSHA256";
	private static final String HMAC_1_ALGORITHM = "HmacSHA1";

	/**
	 * Maximum characters of the "MANUFACTURER/MODEL" device name kept by computeDeviceIDAndName.
	 */
	private static final int DEV_NAME_LENGTH = 45;
	
	/**
	 * Byte width of the associated-data length prefix; decrypt reads it as 8 hex characters.
	 */
	public static final int ASSOCIATED_DATA_SIZE_LENGTH = 4;
	/**
	 * AES block size in bytes. The login helpers also pass it as keyLengthInBytes, so their
	 * 32-byte PBKDF2 keys are cut to 16 bytes for AES.
	 */
	public static final int IV_LENGTH = 16;
	/**
	 * getSecretKey3 rejects any other salt size; pbkdf2 supplies exactly 8 bytes by decoding 16
	 * hex characters of a SHA-256 digest.
	 */
	public static final int SALT_LENGTH = 8; // 64 bits
	public final static int PBE_ITERATION_COUNT = 1000;

	/**
	 * Encrypts the UTF-8 bytes of the cleartext with AES/CBC.
	 * 
	 * @param secretKey
	 * @param cleartext
	 * @param keyLengthInBytes
	 * @param associatedData
	 * @return the iv, followed by the associated data block and the cipher text
	 * @throws CryptoException
	 */
	public static byte[] encrypt(SecretKey secretKey, String cleartext,
			int keyLengthInBytes, String associatedData)
			throws CryptoException {
		try {

			// A key longer than keyLengthInBytes is cut to its first keyLengthInBytes bytes; a
			// shorter or equal one is used as is. Example: 32-byte key, 16 requested, AES-128 key.
			if (keyLengthInBytes < secretKey.getEncoded().length) {

				secretKey = new SecretKeySpec(secretKey.getEncoded(), 0,
						keyLengthInBytes, SECRET_KEY_ALGORITHM);
			}

			// Generate the data to be associated to the message
			String associatedDataHex;
			// Associated data is not encrypted. Null or empty input goes through
			// IntByteUtils.convertToHexWithByteLength with the 4-byte width; otherwise a 4-byte
			// length is followed by the data.
			if (TextUtils.isEmpty(associatedData)) {
				associatedDataHex = IntByteUtils.convertToHexWithByteLength("",
						ASSOCIATED_DATA_SIZE_LENGTH);
				
				MyLog.v(TAG, "associatedDataHex: " + associatedDataHex);
			} else {
				// Length is counted in UTF-8 bytes because decrypt skips length*2 hex characters
				// after the prefix.
				int associatedDataLength = associatedData.getBytes(Charset.forName("UTF-8")).length;

				MyLog.v(TAG, "associatedDataHex: associatedData length: "
						+ associatedDataLength);
				
				 associatedDataHex = HexEncoder
						.toHex(IntByteUtils.intToBytes(associatedDataLength))
						+ HexEncoder.toHex(associatedData);

				MyLog.v(TAG, "associatedDataHex: " + associatedDataHex);
			}

					
			// A new IV for each call, sent in clear at the front so decrypt can recover it.
			final byte[] iv = generateIv();

			AlgorithmParameterSpec ivspec = new IvParameterSpec(iv);

			Cipher encryptionCipher = Cipher.getInstance(CIPHER_ALGORITHM);

			encryptionCipher.init(Cipher.ENCRYPT_MODE, secretKey, ivspec);

			byte[] encryptedText = encryptionCipher.doFinal(cleartext
					.getBytes("UTF-8"));

			// Output layout: iv (16 bytes), length block (4 bytes), associated data, ciphertext.
			byte[] aux = HexEncoder.toByte(associatedDataHex);

			return ArrayUtils.addAll(
					ArrayUtils.addAll(iv, aux), encryptedText);

		} catch (final Exception e) {
			// Any failure, including a missing algorithm or bad key, surfaces as CryptoException.
			throw new CryptoException("Unable to encrypt", e);
		}
	}

	/**
	 * Reverses encrypt on hex input: 32 hex chars of IV, 8 hex chars of length N, then N*2 hex
	 * chars skipped, and the rest is ciphertext. With N=0 the ciphertext starts at hex offset 40.
	 */
	public static String decrypt(SecretKey secretKey, String ivAndCipherText,
			int keyLengthInBytes) throws CryptoException {
		try {

			// Same truncation as encrypt, so both sides must pass the same keyLengthInBytes.
			if (keyLengthInBytes < secretKey.getEncoded().length) {
				secretKey = new SecretKeySpec(secretKey.getEncoded(), 0,
						keyLengthInBytes, SECRET_KEY_ALGORITHM);
			}

			Cipher decryptionCipher = Cipher.getInstance(CIPHER_ALGORITHM);

			// Extract the IV
			int begin = 0;
			int end = 32;
			String ivHex = ivAndCipherText.substring(begin, end);
			byte[] iv = HexEncoder.toByte(ivHex);
			AlgorithmParameterSpec ivspec = new IvParameterSpec(iv);

			// Extract associatedDataLength
			begin = end;
			end = begin + ASSOCIATED_DATA_SIZE_LENGTH * 2;
			String associatedDataLenHex = ivAndCipherText
					.substring(begin, end);

			// The four decoded bytes are read as one int from offset 0.
			int associatedDataLength = IntByteUtils
					.toInt(HexEncoder.toByte(associatedDataLenHex), 0);

			// Extract cipher text
			begin = end + associatedDataLength * 2;
			// The associated data is skipped, not returned or compared.
			String cipherTextHex = ivAndCipherText.substring(begin);

			decryptionCipher.init(Cipher.DECRYPT_MODE, secretKey, ivspec);

			// Padding is removed here; if it does not match, doFinal throws and the catch wraps it
			// in CryptoException.
			byte[] decryptedText = decryptionCipher.doFinal(HexEncoder
					.toByte(cipherTextHex));

			return new String(decryptedText, "UTF-8");

		} catch (Exception e) {
			MyLog.e(TAG, "dd ", e);
			throw new CryptoException("Unable to decrypt", e);
		}
	}

	/**
	 * PBKDF2-HMAC-SHA1 over PBE_ITERATION_COUNT rounds, giving 256 bits (32 bytes). A wrong-sized
	 * salt or null password fails before any derivation.
	 */
	public static SecretKey getSecretKey3(String key, byte[] salt)
			throws CryptoException {

		if (salt == null || salt.length != SALT_LENGTH) {
			throw new CryptoException("Salt must be " + SALT_LENGTH
					+ " bytes. It has " + (salt == null ? 0 : salt.length));
		}

		if (key == null) {
			throw new CryptoException("Password cannot be null.");
		}

		try {
			final int iterations = PBE_ITERATION_COUNT;
			final int outputKeyLength = 256;
			final KeySpec keySpec = new PBEKeySpec(key.toCharArray(), salt,
					iterations, outputKeyLength);

			final SecretKeyFactory secretKeyFactory = SecretKeyFactory
					.getInstance(PBKDF2_ALGORITHM);

			return secretKeyFactory.generateSecret(keySpec);
		} catch (Exception e) {
			throw new CryptoException("Unable to get secret key", e);
		}
	}
	
	
	/**
	 * Deterministic: the same salt string and password always give the same key. The salt is
	 * SHA-256 of the salt string, first 16 hex characters, which is 8 bytes.
	 */
	public static SecretKey pbkdf2(String salt, String password)
			throws CryptoException {

		String saltSha256 = sha256(salt).substring(0, 16);

		MyLog.v(TAG, "saltSha256: " + saltSha256);

		SecretKey pbkdf2_pwd = getSecretKey3(password, HexEncoder.toByte(saltSha256));

		return pbkdf2_pwd;
	}

	/**
	 * UTF-8 bytes of value go to the byte-array overload; the result is 64 hex characters.
	 */
	public static String hmacSha256(SecretKey secretKey, String value)
			throws CryptoException {

		try {
			return hmacSha256(secretKey, value.getBytes("UTF-8"));

		} catch (UnsupportedEncodingException e) {
			throw new CryptoException("Error calculating sha1", e);
		}
	}

	/**
	 * Uses the key at its full length, so login HMACs use all 32 bytes of the PBKDF2 key while
	 * encrypt uses the first 16.
	 */
	public static String hmacSha256(SecretKey secretKey, byte[] data)
			throws CryptoException {

		try {
			final Mac mac = Mac.getInstance(HMAC_256_ALGORITHM);

			mac.init(secretKey);

			final byte[] macData = mac.doFinal(data);

			return HexEncoder.toHex(macData);

		} catch (Exception e) {
			throw new CryptoException("Error calculating sha1", e);
		}
	}

	/**
	 * Here the key is a hex string decoded to raw bytes, so callers must pass hex.
	 */
	public static String hmacSha256(String key, String value)
			throws CryptoException {

		try {
			final Mac mac = Mac.getInstance(HMAC_256_ALGORITHM);

			SecretKeySpec secretKey = new SecretKeySpec(
					HexEncoder.toByte(key), mac.getAlgorithm());

			mac.init(secretKey);

			final byte[] macData = mac.doFinal(value.getBytes("UTF-8"));

			return HexEncoder.toHex(macData);

		} catch (Exception e) {
			throw new CryptoException("Error calculating sha1", e);
		}
	}

	/**
	 * Same hex-key handling as hmacSha256(String, String); the result is 40 hex characters.
	 */
	public static String hmacSha1(String key, String value)
			throws CryptoException {

		try {
			final Mac mac = Mac.getInstance(HMAC_1_ALGORITHM);

			SecretKeySpec secretKey = new SecretKeySpec(
					HexEncoder.toByte(key), mac.getAlgorithm());

			mac.init(secretKey);

			final byte[] macData = mac.doFinal(value.getBytes("UTF-8"));

			return HexEncoder.toHex(macData);

		} catch (Exception e) {
			throw new CryptoException("Error calculating sha1", e);
		}
	}

	/**
	 * Hashes s.getBytes() in the platform default charset and returns 64 hex characters.
	 */
	public static String sha256(String s) throws CryptoException {

		try {
			final MessageDigest digest = MessageDigest
					.getInstance(SHA_256_ALGORITHM);

			digest.update(s.getBytes());

			return HexEncoder.toHex(digest.digest());

		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException("No Such Algorithm Exception", e);
		}
	}

	/**
	 * Returns 40 hex characters; every exception, including one from null input, is wrapped in
	 * CryptoException.
	 */
	public static String sha1(String clearString) throws CryptoException {

		try {
			final MessageDigest messageDigest = MessageDigest
					.getInstance(SHA_1_ALGORITHM);

			messageDigest.update(clearString.getBytes());

			return HexEncoder.toHex(messageDigest.digest());

		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException("No Such Algorithm Exception", e);
		} catch (Exception e) {
			throw new CryptoException("No Such Algorithm Exception", e);
		}
	}

	/**
	 * 16 bytes from a SHA1PRNG SecureRandom; encrypt wraps the checked exceptions.
	 */
	public static byte[] generateIv() throws NoSuchAlgorithmException,
			NoSuchProviderException {
		SecureRandom random = SecureRandom.getInstance(RANDOM_ALGORITHM);
		byte[] iv = new byte[IV_LENGTH];
		random.nextBytes(iv);// IV
		return iv;
	}
	
	/**
	 * This encrypts the login. Generates the body to be sent to the server.
	 * 
	 * Generates: [version_hex][hmac_hex][iv_and_cipher_hex]
	 * 
	 * */

	public static String[] encryptLoginMessageToBeSent(Context c, String username,
			String password, String data) throws CryptoException{

		// Single version byte 1, which becomes the hex prefix "01".
		byte [] b = new byte[1];
		b[0] = 1;
		
		String versionHex = HexEncoder.toHex(b);
		
		MyLog.v(TAG, "versionHex: " + versionHex);
		
		// generate the symetric_key: pbkdf2 with pwd and username:

		SecretKey pbkdf2_pwd = pbkdf2(username, password);
		
		// Username serves as both salt and password; this key only keys the username HMAC below.
		SecretKey pbkdf2_username = pbkdf2(username, username);
		
		// generate: ciper_text:
		
		byte[] ivAndCipherText = SecurityUtils.encrypt(pbkdf2_pwd, data,
				IV_LENGTH, null);

		// ivAndCipherText is iv, length block and ciphertext, encrypted with the first 16 bytes of
		// pbkdf2_pwd; the HMAC below covers all of it.
		MyLog.v(TAG, "ivAndciperText: " + HexEncoder.toHex(ivAndCipherText));

		// generate the hmac-sha256 over the iv and cipher_text
		String hmacHex = hmacSha256(pbkdf2_pwd, ivAndCipherText);

		MyLog.v(TAG, "hmacHex: " + hmacHex);
		
		// A fixed locale keeps lowercasing independent of the device's default locale.
		Locale locale = new Locale("pt", "PT");

		// generate the username_hex. with the pbkdf2_username with username:
		String husernameHex = hmacSha256(pbkdf2_username, username).toLowerCase(locale);
		
		MyLog.v(TAG, "husernameHex: " + husernameHex);
		
		// Stored so encryptPintMessageToBeSent can rebuild its signature input.
		SharedPreferencesManager.storeHmacUsernameHexValue(c, husernameHex);
		
		// generate the body to be sent:
		String body = (versionHex + hmacHex + HexEncoder.toHex(ivAndCipherText)).toLowerCase(locale);
		// Body in hex: 2 chars version, 64 chars HMAC, 32 chars IV, length block, ciphertext.
		MyLog.v(TAG, "body: " + body);
		
		// If put throws, the empty object stays and the body sent is "{}".
		JSONObject json = new JSONObject();
		try {
			json = new JSONObject().put("data", body);
			
			MyLog.v(TAG, "body json: " + json.toString());
		} catch (JSONException e) {
			
			MyLog.e(TAG, e.getMessage(), e);
		}
				
		// return the [0] - hmac_username_hex & [1] - body to be sent generated(v & c & cipher_text):
		return new String[] { husernameHex, json.toString() };

	}

	/**
	 * (shared_secret), (received) => (success), (data)
	 * 
	 * @throws CryptoException
	 * */

	public static String decryptLoginMessageReceived(String hexString,
			 SecretKey pbkdf2) throws CryptoException {
		
		// Stays null when the HMAC does not match, so a rejected response yields null, not an
		// exception.
		String data = null;
		
		MyLog.v(TAG, "treatLoginResponse: hexString length: " + hexString.length()
				);

		MyLog.v(TAG, "treatLoginResponse: hexString: " + hexString
				);
		
		// initialize the values: version, hmac & iv & cipher:

		byte[] response = HexEncoder.toByte(hexString);
		
		MyLog.v(TAG, "treatLoginResponse: response byte length: " + response.length
				);

		// extract the version.

		byte[] versionByte = ArrayUtils.subarray(response, 0, 1);

		MyLog.v(TAG, "treatLoginResponse: versionByte length: " + versionByte.length
				);

		// extract the hmac_hex.

		byte[] hmac = ArrayUtils.subarray(response, 1, 33);

		MyLog.v(TAG, "treatLoginResponse: hmac length: " + hmac.length
				);

		// extract the iv from ciper_text.

		byte[] iv = ArrayUtils.subarray(response, 33, 49);

		MyLog.v(TAG, "treatLoginResponse: iv length: " + iv.length
				);
				
		// extract the iv and cipher_text.

		byte[] ivAndCipher = ArrayUtils.subarray(response, 33,
				response.length);

		MyLog.v(TAG, "treatLoginResponse: ivAndCipher length: " + ivAndCipher.length
				);

		// end: extract version & hmac & iv & cipher:
		
		// generate: hmac over iv and cipher_text:

		String hmacHex = hmacSha256(pbkdf2, ivAndCipher);

		MyLog.v(TAG, "treatLoginResponse: hmacHex: " + hmacHex
				);

		// check 1: decript:
		if (hmacHex.equals(HexEncoder.toHex(hmac))) {
			MyLog.v(TAG, "treatLoginResponse: hmac equals"
					);
			
			// decrypt re-reads IV and length block from the hex and uses the first 16 bytes of the
			// key, while the HMAC used all 32.
			data = SecurityUtils.decrypt(pbkdf2,  HexEncoder.toHex(ivAndCipher),  IV_LENGTH);
		}
		else
		{
			MyLog.v(TAG, "treatLoginResponse: hmac received: " + HexEncoder.toHex(hmac)
					);
			
		}
		
		return data;
	}
	

	
	/**
	 * sigData = [pin][usernameHex][dev_id][ctr]
	 * sigHex = HMAC-SHA256 of sigData, with auth_token as key
	 * usernameToSend = [sig][usernameHex][dev_id][ctr]
	 *
	 * @throws CryptoException 
	 */
	
	public static String encryptPintMessageToBeSent(Context c, String pin) throws CryptoException {

		// Counter, username HMAC, device id and auth token all come from SharedPreferencesManager;
		// the username HMAC is written by encryptLoginMessageToBeSent.
		int ctr = SharedPreferencesManager.getCtrValue(c);
		
		Locale locale = new Locale("pt", "PT");
		
		// ctr is appended in decimal and the whole string is lowercased before signing, so letter
		// case in the pin does not change the signature.
		String sigData = (pin + SharedPreferencesManager.getHmacUsernameHexValue(c)
				+ SharedPreferencesManager.getDeviceID(c) + ctr).toLowerCase(locale);
		
		// The auth token is decoded as a hex HMAC key.
		String sigHex = hmacSha256(SharedPreferencesManager.getAuthToken(c), sigData);

		MyLog.v(TAG, "encryptLoginMessageToBeSent: sigHex: " + sigHex);

		// Same fields as sigData with the 64-char signature in place of the pin, so the pin does
		// not appear in the result.
		String authenticationUsername = (sigHex
				+ SharedPreferencesManager.getHmacUsernameHexValue(c) + SharedPreferencesManager
				.getDeviceID(c)+ ctr).toLowerCase(locale);

		MyLog.v(TAG, "encryptLoginMessageToBeSent: authenticationUsername: " + authenticationUsername);
		
		return authenticationUsername;
	}

	/**
	 * Reads the values stored by computeDeviceIDAndName; with org.json, putting a null value drops
	 * that key.
	 */
	public static String getInitialMessage(Context c) throws JSONException{
		
		JSONObject json = new JSONObject();
		
		json.put("dev_id", SharedPreferencesManager.getDeviceID(c.getApplicationContext()));

		json.put("dev_name", SharedPreferencesManager.getDeviceName(c.getApplicationContext()));

		json.put("dev_type", "ANDROID");
		
		MyLog.d(TAG, "createInitialMessage: " + json.toString());
		
		return json.toString();
	}
	
	
	public static void computeDeviceIDAndName(Context c) {
		
		// Recomputes and stores both values when either stored one is empty.
		if (TextUtils.isEmpty(SharedPreferencesManager.getDeviceID(c
				.getApplicationContext()))
				|| TextUtils.isEmpty(SharedPreferencesManager
						.getDeviceName(c.getApplicationContext()))) {
			String dev_id = Utils.getAndroidId((ContextWrapper) c
					.getApplicationContext());

			try {
				// Android id becomes 40 lowercase hex characters; if hashing fails the raw id is
				// kept.
				dev_id = SecurityUtils.sha1(dev_id).toLowerCase(new Locale("pt", "PT"));
			} catch (CryptoException e) {
				MyLog.w(TAG, "could not ger dev_id");
			}

			String dev_name = Build.MANUFACTURER + "/" + Build.MODEL;

			// Example: a 20-char manufacturer and a 30-char model give 51 characters, cut to the
			// first 45.
			if (!TextUtils.isEmpty(dev_name)
					&& dev_name.length() > DEV_NAME_LENGTH) {

				dev_name = dev_name.substring(0, DEV_NAME_LENGTH);
			}

			MyLog.d(TAG, "dev_id: " + dev_id);
			MyLog.d(TAG, "dev_name: " + dev_name);

			SharedPreferencesManager.storeDeviceIDAndName(c
					.getApplicationContext(), dev_id, dev_name);
		}
	}
	
	
}
