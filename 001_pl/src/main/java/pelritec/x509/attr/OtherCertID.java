package pelritec.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.attr.IssuerSerial;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import pl.pelritec.procertum.util.HexUtil;

/**
 * Obiekt semantyczny dla OtherCertID (odnosnik do certyfikatu w CompleteCertificateRefs):
 * <pre>
 * OtherCertID ::= SEQUENCE { otherCertHash OtherHash, issuerSerial IssuerSerial OPTIONAL }
 * OtherHash ::= CHOICE { sha1Hash OCTET STRING, otherHash OtherHashAlgAndValue }
 * OtherHashAlgAndValue ::= SEQUENCE { hashAlgorithm AlgorithmIdentifier, hashValue OCTET STRING }
 * </pre>
 * Metody statyczne obslugi OtherHash sa wspolne z CrlValidatedID i OcspResponsesID.
 */
public class OtherCertID implements ASN1Type
{
	private ASN1Object otherCertHash;
	private ASN1Object issuerSerial;

	public OtherCertID(ASN1Object obj) throws CodingException
	{
		decode(obj);
	}

	/**
	 * Odnosnik do certyfikatu: skrot SHA-1 i wystawca z numerem seryjnym.
	 */
	public OtherCertID(X509Certificate cert) throws CodingException
	{
		try
		{
			otherCertHash = new OCTET_STRING(sha1(cert.getEncoded()));
			SEQUENCE generalNames = new SEQUENCE();
			// The issuer name goes into GeneralNames as a directoryName, tag [4], built from the
			// DER of the X500Principal.
			generalNames.addComponent(new CON_SPEC(4, DerCoder.decode(cert.getIssuerX500Principal().getEncoded())));
			SEQUENCE is = new SEQUENCE();
			is.addComponent(generalNames);
			// IssuerSerial order is GeneralNames first, then the serial number.
			is.addComponent(new INTEGER(cert.getSerialNumber()));
			issuerSerial = is;
		}
		catch (Exception e)
		{
			throw new CodingException("Error creating OtherCertID: " + e.getMessage());
		}
	}

	/**
	 * SHA-1 always gives a 20-byte digest. A missing algorithm surfaces as a CodingException
	 * holding only the message.
	 */
	static byte[] sha1(byte[] data) throws CodingException
	{
		try
		{
			return MessageDigest.getInstance("SHA-1").digest(data);
		}
		catch (Exception e)
		{
			throw new CodingException(e.getMessage());
		}
	}

	/** @return wartosc sha1Hash albo null gdy OtherHash jest w postaci otherHash */
	static byte[] getSha1HashValue(ASN1Object otherHash) throws CodingException
	{
		// The CHOICE is decided by ASN.1 type alone: OCTET_STRING means sha1Hash, and SEQUENCE
		// means otherHash.
		return otherHash instanceof OCTET_STRING ? (byte[]) otherHash.getValue() : null;
	}

	/** @return wartosc skrotu otherHash albo null gdy OtherHash jest w postaci sha1Hash */
	static byte[] getOtherHashValue(ASN1Object otherHash) throws CodingException
	{
		return otherHash instanceof SEQUENCE ? (byte[]) otherHash.getComponentAt(1).getValue() : null;
	}

	/** @return algorytm skrotu otherHash albo null gdy OtherHash jest w postaci sha1Hash */
	static AlgorithmID getOtherHashAlgorithm(ASN1Object otherHash)
	{
		try
		{
			// An algorithm that cannot be parsed also gives null.
			return otherHash instanceof SEQUENCE ? new AlgorithmID(otherHash.getComponentAt(0)) : null;
		}
		catch (CodingException e)
		{
			return null;
		}
	}

	/** @return czy OtherHash jest skrotem podanych danych */
	static boolean matches(ASN1Object otherHash, byte[] data) throws Exception
	{
		byte[] sha1 = getSha1HashValue(otherHash);
		if (sha1 != null)
			return Arrays.equals(sha1, sha1(data));
		// A hash in neither form, or with an unparsed algorithm, makes this line throw.
		// identifiesCert turns every exception into false.
		MessageDigest md = getOtherHashAlgorithm(otherHash).getMessageDigestInstance();
		return Arrays.equals(getOtherHashValue(otherHash), md.digest(data));
	}

	public byte[] getSha1HashValue() throws CodingException
	{
		return getSha1HashValue(otherCertHash);
	}

	public byte[] getOtherHashValue() throws CodingException
	{
		return getOtherHashValue(otherCertHash);
	}

	public AlgorithmID getOtherHashAlgorithm()
	{
		return getOtherHashAlgorithm(otherCertHash);
	}

	/** @return wystawca i numer seryjny albo null gdy pole nie wystepuje */
	public IssuerSerial getIssuerSerial()
	{
		try
		{
			return issuerSerial == null ? null : new IssuerSerial(issuerSerial);
		}
		catch (CodingException e)
		{
			return null;
		}
	}

	/**
	 * @return czy odnosnik wskazuje podany certyfikat (zgodny skrot oraz numer seryjny, jesli podany)
	 */
	public boolean identifiesCert(X509Certificate cert)
	{
		try
		{
			// Of IssuerSerial only the serial is compared, and a mismatch returns false before any
			// hashing. The issuer names are not compared here.
			if (issuerSerial != null && !cert.getSerialNumber().equals(issuerSerial.getComponentAt(1).getValue()))
				return false;
			// A match needs the stored hash to equal a fresh digest of the certificate's DER
			// encoding.
			return matches(otherCertHash, cert.getEncoded());
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public ASN1Object toASN1Object()
	{
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(otherCertHash);
		if (issuerSerial != null)
			seq.addComponent(issuerSerial);
		return seq;
	}

	public void decode(ASN1Object obj) throws CodingException
	{
		otherCertHash = obj.getComponentAt(0);
		issuerSerial = obj.countComponents() > 1 ? obj.getComponentAt(1) : null;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("OtherCertID: ");
		try
		{
			byte[] hash = getSha1HashValue();
			// Writes sha1 in hex, or the algorithm and value for otherHash. A coding error
			// replaces the rest of the text with its message.
			sb.append(hash != null ? "sha1=" + HexUtil.bytesToHex(hash) : getOtherHashAlgorithm() + "=" + HexUtil.bytesToHex(getOtherHashValue()));
			if (issuerSerial != null)
				sb.append(", serial=").append(HexUtil.biToHex((BigInteger) issuerSerial.getComponentAt(1).getValue()));
		}
		catch (CodingException e)
		{
			sb.append(e.getMessage());
		}
		return sb.toString();
	}
}
