/*
 * decode works as a bit accumulator: each character adds five bits, and whenever eight or more are
 * held, the top eight come out as one byte.
 */
package pt.sapo.android.pay.utils.ui;

import java.io.ByteArrayOutputStream;

/**
 * Base32 as RFC 4648 defines it (alphabet A-Z, 2-7). Decoding ignores case, '=' padding and
 * whitespace.
 */
public class Base32 {

    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    public static byte[] decode(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buffer = 0;
        int bits = 0;
        for (char c : text.toUpperCase(java.util.Locale.US).toCharArray()) {
            if (c == '=' || Character.isWhitespace(c)) {
                continue;
            }
            int value = ALPHABET.indexOf(c);
            if (value < 0) {
                throw new IllegalArgumentException("Not a Base32 character: " + c);
            }
            // Only the low bits matter, because of the 0xff mask. For "MY", M=12 then Y=24 gives
            // buffer 408 and bits 10, so one byte (408>>2)=102 comes out; the two leftover bits
            // are dropped at the end.
            buffer = (buffer << 5) | value;
            bits += 5;
            if (bits >= 8) {
                bits -= 8;
                out.write((buffer >> bits) & 0xff);
            }
        }
        return out.toByteArray();
    }
}
