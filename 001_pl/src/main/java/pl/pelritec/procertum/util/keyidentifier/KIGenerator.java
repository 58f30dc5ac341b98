package pl.pelritec.procertum.util.keyidentifier;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import pl.pelritec.procertum.util.Digest;
import pl.pelritec.procertum.util.HexUtil;
import pl.pelritec.procertum.util.StringUtils;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;

public class KIGenerator 
{
	/**
	 * Tworzy Key Identifier na podstawie klucza publicznego
	 * (tylko z wartości) - metoda 1. 
	 */
	public static byte[] generatePkValueSha1(X509Certificate cert) throws NoSuchAlgorithmException, IOException
	{
    	// Unlike generatePkTlvSha1, only the key value is hashed, without tag and length, so the
    	// two identifiers differ for one certificate.
    	byte[] rsaPk = CertificateInfoUtil.getPkcs1PublicKeyV(cert);

    	StringUtils.addSpaces(HexUtil.bytesToHex(rsaPk), 2);
    	
    	// SHA-1 yields a 20-byte identifier.
    	byte[] certkeyId = Digest.digest(rsaPk, "SHA1");
    	
    	return certkeyId;
	}	
	
	
	/**
	 * Tworzy Key Identifier na podstawie klucza publicznego
	 * (z tagiem, długością i wartością) - metoda 2.
	 *   
	 */
	public static byte[] generatePkTlvSha1(X509Certificate cert) throws NoSuchAlgorithmException, IOException
	{
    	byte[] rsaPk = CertificateInfoUtil.getPkcs1PublicKeyTLV(cert);

	    StringUtils.addSpaces(HexUtil.bytesToHex(rsaPk), 2);
    	
    	byte[] certkeyId = Digest.digest(rsaPk, "SHA1");
    	
    	return certkeyId;
    	
	}
	
}
