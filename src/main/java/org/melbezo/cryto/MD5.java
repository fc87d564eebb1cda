package org.melbezo.cryto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Running MD5 digest. getHash gives the digest of everything fed so far and leaves the running
 * state as it is, so more bytes can follow.
 */
public class MD5
{

    private final MessageDigest md;

    public MD5()
    {
	try
	{
	    md = MessageDigest.getInstance("MD5");
	} catch (NoSuchAlgorithmException e)
	{
	    throw new IllegalStateException(e);
	}
    }

    public void update(byte b)
    {
	md.update(b);
    }

    public void update(byte[] bytes, int offset, int length)
    {
	md.update(bytes, offset, length);
    }

    public byte[] getHash()
    {
	try
	{
	    return ((MessageDigest) md.clone()).digest();
	} catch (CloneNotSupportedException e)
	{
	    throw new IllegalStateException(e);
	}
    }

    /**
     * The digest as 32 lower-case hex digits.
     */
    public String getHashString()
    {
	StringBuilder sb = new StringBuilder();
	for (byte b : getHash())
	{
	    sb.append(String.format("%02x", b & 0xff));
	}
	return sb.toString();
    }
}
