/*
 * Computes message digests of files, streams or byte arrays. Every overload funnels into the
 * InputStream variant, which pipes the data through a DigestInputStream into a null sink and
 * returns the final hash. digestString also renders the hash as hex and spaces it.
 */
package pl.pelritec.procertum.util;

import iaik.asn1.structures.AlgorithmID;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;

public class Digest
{
	/**
	 * Opens the file itself and always closes it in the finally block, even when hashing fails.
	 */
	public static byte[] digest(File data, String digestAlgorithm)
		throws IOException, NoSuchAlgorithmException
	{
		InputStream is = null;
		
		try
		{
			is = new FileInputStream(data);
			
			return digest(is, digestAlgorithm);
		}
		finally
		{
			IOUtils.closeQuietly(is);
		}
	}
	
	/**
	 * Reads the stream to its end but does not close it, so the caller keeps ownership. An
	 * algorithm name unknown to the JCA providers throws NoSuchAlgorithmException.
	 */
	public static byte[] digest(InputStream data, String digestAlgorithm)
		throws IOException, NoSuchAlgorithmException
	{
		
		MessageDigest md = MessageDigest.getInstance(digestAlgorithm);
		
		DigestInputStream dis = new DigestInputStream(data, md);
		
		IOUtils.copy(dis, new NullOutputStream());
		
		return md.digest();
	}
	
	/**
	 * Uses the AlgorithmID name as the JCA algorithm name, so that name must be one
	 * MessageDigest.getInstance accepts.
	 */
	public static byte[] digest(InputStream data, AlgorithmID digestAlgorithm)
		throws IOException, NoSuchAlgorithmException
	{
		return digest(data, digestAlgorithm.getName());
	}
	
	public static byte[] digest(byte[] data, String digestAlgorithm)
		throws NoSuchAlgorithmException, IOException
	{
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		return digest(bis, digestAlgorithm);
	}
	
	/**
	 * Passes the hex form from HexUtil.bytesToHex, together with spaceInterval, to the
	 * same-package StringUtils.addSpaces.
	 */
	public static String digestString(byte[] data, String digestAlgorithm, int spaceInterval)
		throws NoSuchAlgorithmException, IOException
	{
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		byte[] digest = digest(bis, digestAlgorithm);

		return StringUtils.addSpaces(HexUtil.bytesToHex(digest), spaceInterval);
	}
}
