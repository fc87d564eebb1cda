package pt.sapo.android.paysdk.security;

import java.nio.charset.Charset;

/**
 * Hex text to bytes and back. toHex gives upper case, so callers lower-case it where the server
 * wants that; toByte reads either case.
 */
public final class HexEncoder {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	public static String toHex(byte[] buf) {
		if (buf == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(2 * buf.length);
		for (byte b : buf) {
			sb.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
		}
		return sb.toString();
	}

	/**
	 * The hex of the UTF-8 bytes of the text.
	 */
	public static String toHex(String txt) {
		return toHex(txt.getBytes(Charset.forName("UTF-8")));
	}

	public static byte[] toByte(String hexString) {
		int len = hexString.length() / 2;
		byte[] result = new byte[len];
		for (int i = 0; i < len; i++) {
			result[i] = (byte) Integer.parseInt(hexString.substring(2 * i, 2 * i + 2), 16);
		}
		return result;
	}
}
