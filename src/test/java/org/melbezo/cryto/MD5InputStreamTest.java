package org.melbezo.cryto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

import org.junit.Test;

public class MD5InputStreamTest {

	/** Single bytes and partial block reads are hashed as read; the end marker adds nothing. */
	@Test
	public void hashesExactlyWhatWasRead() throws Exception {
		byte[] data = new byte[1000];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 7);
		}
		// Gives at most 300 bytes a read, so block reads return fewer bytes than asked.
		InputStream slow = new ByteArrayInputStream(data) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 300));
			}
		};
		MD5InputStream in = new MD5InputStream(slow);
		in.read();
		in.read();
		byte[] buf = new byte[512];
		while (in.read(buf, 10, 500) != -1) {
		}
		assertEquals(-1, in.read());

		byte[] expected = MessageDigest.getInstance("MD5").digest(data);
		assertArrayEquals(expected, in.getHash());
		assertEquals(String.format("%032x", new java.math.BigInteger(1, expected)), in.getHashString());
	}

	/** A hash taken midway covers the bytes read so far, and reading then goes on. */
	@Test
	public void hashMidwayThenContinue() throws Exception {
		MD5InputStream in = new MD5InputStream(new ByteArrayInputStream("hello world".getBytes("UTF-8")));
		in.read(new byte[5], 0, 5);
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		assertArrayEquals(md5.digest("hello".getBytes("UTF-8")), in.getHash());
		in.read(new byte[20], 0, 20);
		assertArrayEquals(md5.digest("hello world".getBytes("UTF-8")), in.getHash());
	}
}
