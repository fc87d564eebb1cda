/*
 * Wraps an input stream so each byte read through it also feeds an MD5 digest, hashing data as it
 * is consumed; the hash covers only the bytes read so far.
 */
package org.melbezo.cryto;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MD5InputStream extends FilterInputStream
{

    private MD5 md5 = new MD5();

    public MD5InputStream(InputStream in)
    {
	super(in);
    }

    public int read() throws IOException
    {
	int c = in.read();
	if (c == -1)
	{
	    c = -1;
	}
	else
	{
	    byte b = (byte) (c & 0xFF);
	    this.md5.update(b);
	}
	return c;
    }

    public int read(byte[] bytes, int offset, int length) throws IOException
    {
	int r = in.read(bytes, offset, length);
	if (r != -1)
	{
	    // Only the r bytes actually read are hashed, not the requested length.
	    this.md5.update(bytes, offset, r);
	}
	return r;
    }

    public byte[] getHash()
    {
	return this.md5.getHash();
    }

    public String getHashString()
    {
	return this.md5.getHashString();
    }
}
