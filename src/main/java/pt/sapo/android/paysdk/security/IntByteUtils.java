package pt.sapo.android.paysdk.security;

import java.nio.charset.Charset;

/**
 * Big-endian int packing for the associated data block of SecurityUtils.
 */
public final class IntByteUtils {

	public static byte[] intToBytes(int value) {
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
	}

	public static int toInt(byte[] bytes, int offset) {
		return ((bytes[offset] & 0xff) << 24) | ((bytes[offset + 1] & 0xff) << 16)
				| ((bytes[offset + 2] & 0xff) << 8) | (bytes[offset + 3] & 0xff);
	}

	/**
	 * The length of value in byteLength big-endian bytes, then value itself, both as hex. An empty
	 * value with 4 bytes gives "00000000".
	 */
	public static String convertToHexWithByteLength(String value, int byteLength) {
		byte[] length = intToBytes(value.getBytes(Charset.forName("UTF-8")).length);
		byte[] field = new byte[byteLength];
		for (int i = 1; i <= byteLength && i <= length.length; i++) {
			field[byteLength - i] = length[length.length - i];
		}
		return HexEncoder.toHex(field) + HexEncoder.toHex(value);
	}
}
