package tv.selridor.ptools.data.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Computes MD5 digests.
 */
public final class pMD5
{
	
	private pMD5()
	{
		// prevent instantiation
	}
	
	/**
	 * The raw 16-byte MD5 digest of the data.
	 */
	public static byte[] getMD5Hash(byte[] p_data) throws NoSuchAlgorithmException
	{
		return MessageDigest.getInstance("MD5").digest(p_data);
	}
}
