/*
 * Translates XML Encryption and XML Signature algorithm URIs into short algorithm names by exact
 * string comparison, returning any unrecognised URI unchanged.
 */
package pl.pelritec.procertum.util;

public class AlgorithmUtil {
	
	/**
	 * A null URI throws NullPointerException at the first comparison; matching is case-sensitive
	 * and requires the full URI.
	 */
	public static String getAlgorithmName(String algorithmUri) {

		if (algorithmUri.equals("http://www.w3.org/2001/04/xmlenc#tripledes-cbc"))
			return "TripleDES";
		
		if (algorithmUri.equals("http://www.w3.org/2001/04/xmlenc#rsa-1_5"))
			return "RSA";
		
		// Both RSA transport URIs yield "RSA", so the padding variant is not kept in the result.
		if (algorithmUri.equals("http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p"))
			return "RSA";
		
		if (algorithmUri.equals("http://www.w3.org/2001/04/xmlenc#kw-tripledes"))
			return "TripleDES";
		
		if (algorithmUri.equals("http://www.w3.org/2001/04/xmlenc#kw-aes128"))
			return "AES128";
		
		if (algorithmUri.equals("http://www.w3.org/2001/04/xmlenc#kw-aes256"))
			return "AES256";

		if (algorithmUri.equals("http://www.w3.org/2001/04/xmlenc#kw-aes512"))
			return "AES512";

		if (algorithmUri.equals("http://www.w3.org/2000/09/xmldsig#sha1"))
			return "SHA1";

		if (algorithmUri.equals("http://www.w3.org/2001/04/xmlenc#sha256"))
			return "SHA256";

		if (algorithmUri.equals("http://www.w3.org/2001/04/xmlenc#sha512"))
			return "SHA512";
		
		if (algorithmUri.equals("http://www.w3.org/2000/09/xmldsig#hmac-sha1"))
			return "HMAC/SHA1";
		
		if (algorithmUri.equals("http://www.w3.org/2001/04/xmldsig-more#hmac-sha256"))
			return "HmacSHA256";
		
		if (algorithmUri.equals("http://www.w3.org/2001/04/xmldsig-more#hmac-sha512"))
			return "HmacSHA512";
	
		// Content-encryption AES URIs share names with the key-wrap ones, e.g. aes128-cbc and
		// kw-aes128 both give "AES128".
		if (algorithmUri.equals("http://www.w3.org/2001/04/xmlenc#aes128-cbc"))
			return "AES128";

		if (algorithmUri.equals("http://www.w3.org/2001/04/xmlenc#aes192-cbc"))
			return "AES192";

		if (algorithmUri.equals("http://www.w3.org/2001/04/xmlenc#aes256-cbc"))
			return "AES256";
	
		// Fallback: an unknown URI such as "urn:x" comes back as "urn:x".
		return algorithmUri;
	}
	
}
