/*
 * Holds the hash of an issued certificate, the request id it answers and an optional status info,
 * and converts them to and from an ASN.1 SEQUENCE built from IAIK types. The hash is computed with
 * a digest picked from the name of the certificate's signature algorithm. verifyCertHash
 * recomputes that digest to check a certificate against the stored hash. toASN1Object writes hash,
 * request id and, if set, status info in that order, and decode reads them back by the same
 * positions.
 */
package pl.pelritec.cmp;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import pl.pelritec.pki.util.OIDs;

public class CertStatus implements ASN1Type
{

	/**
	 * Digest bytes of the certificate's encoding; filled by the two-argument constructor,
	 * setCertHash or decode, and needed by toASN1Object, verifyCertHash and toString.
	 */
	private OCTET_STRING certHash;
	private INTEGER certReqId;
	/**
	 * Optional!
	 */
	private PKIStatusInfo statusInfo;


	public CertStatus()
	{
	}


	public CertStatus(OCTET_STRING certHash, INTEGER certReqId)
	{
		this.certHash = certHash;
		this.certReqId = certReqId;
	}


	public CertStatus(ASN1Object certStatus) throws CodingException
	{
		decode(certStatus);
	}


	public void setCertReqId(int id)
	{
		certReqId = new INTEGER(id);
	}


	public void setCertHash(X509Certificate cert) throws NoSuchAlgorithmException, NoSuchProviderException, CertificateEncodingException
	{
		certHash = buildCertHash(cert);
	}


	/**
	 * Looks up a readable name for the signature algorithm OID and picks the digest family from
	 * substrings of that name, requesting it from the "IAIK" provider. An unknown OID, or a name
	 * containing none of SHA, MD2 or MD5, raises NoSuchAlgorithmException.
	 */
	private OCTET_STRING buildCertHash(X509Certificate cert) throws NoSuchAlgorithmException, NoSuchProviderException, CertificateEncodingException
	{
		String sigAlgOid = cert.getSigAlgOID();
		String sigAlgName = OIDs.getOIDName(sigAlgOid);
		if (sigAlgName == null)
		{
			throw new NoSuchAlgorithmException("Uknown algorithm " + sigAlgOid);
		}
		MessageDigest md = null;
		if (sigAlgName.indexOf("SHA") != -1 || sigAlgName.indexOf("sha") != -1)
		{
			String shaName = "SHA";
			// 256 is tested before 384 and 512, and a SHA name with none of these falls back to
			// plain "SHA"; for example a name like "sha1WithRSAEncryption" yields "SHA", and one
			// containing "SHA384" yields "SHA-384".
			if (sigAlgName.indexOf("256") != -1)
			{
				shaName = "SHA-256";
			}
			else
				if (sigAlgName.indexOf("384") != -1)
				{
					shaName = "SHA-384";
				}
				else
					if (sigAlgName.indexOf("512") != -1)
					{
						shaName = "SHA-512";
					}
			md = MessageDigest.getInstance(shaName, "IAIK");
		}
		else
			if (sigAlgName.indexOf("MD2") != -1 || sigAlgName.indexOf("md2") != -1)
			{
				md = MessageDigest.getInstance("MD2", "IAIK");
			}
			else
				if (sigAlgName.indexOf("MD5") != -1 || sigAlgName.indexOf("md5") != -1)
				{
					md = MessageDigest.getInstance("MD5", "IAIK");
				}
		if (md == null)
		{
			throw new NoSuchAlgorithmException("Uknown algorithm " + sigAlgOid);
		}
		// The digest covers the full encoded certificate from getEncoded, not just its public key
		// or signature.
		return new OCTET_STRING(md.digest(cert.getEncoded()));
	}


	public boolean verifyCertHash(X509Certificate cert) throws NoSuchAlgorithmException, NoSuchProviderException, CertificateEncodingException
	{
		// certHash must already be set, by decode or setCertHash, or this throws
		// NullPointerException; the result is true only when the recomputed digest equals the
		// stored one.
		return certHash.equals(buildCertHash(cert));
	}


	public void setStatusInfo(PKIStatusInfo statusInfo)
	{
		this.statusInfo = statusInfo;
	}


	public OCTET_STRING getCertHash()
	{
		return certHash;
	}


	public INTEGER getCertReqId()
	{
		return certReqId;
	}


	public PKIStatusInfo getStatusInfo()
	{
		return statusInfo;
	}


	@Override
	public ASN1Object toASN1Object() throws CodingException
	{
		SEQUENCE sequence = new SEQUENCE();
		// certHash and certReqId are added without null checks, so both must be set first; their
		// order fixes the positions decode reads.
		sequence.addComponent(certHash);
		sequence.addComponent(certReqId);
		if (statusInfo != null)
		{
			sequence.addComponent(statusInfo.toASN1Object());
		}
		return sequence;
	}


	@Override
	public void decode(ASN1Object certStatus) throws CodingException
	{
		try
		{
			// Positions 0 and 1 are required, and position 2 is read as status info only when the
			// sequence is long enough; any further components are ignored.
			int index = 2;
			int size = certStatus.countComponents();
			certHash = (OCTET_STRING) certStatus.getComponentAt(0);
			certReqId = (INTEGER) certStatus.getComponentAt(1);

			/**
			 * index#2 - statusInfo
			 */
			if (index < size)
			{
				statusInfo = new PKIStatusInfo(certStatus.getComponentAt(index));
			}
		}
		catch (Exception ex)
		{
			// Every failure, such as a missing component or a wrong type causing
			// ClassCastException, is reported as this single CodingException, without the original
			// exception attached.
			throw new CodingException("No ASN.1 CertStatus type!");
		}
	}


	@Override
	public String toString()
	{
		StringBuffer sbCertHash = new StringBuffer("\ncertHash: ");
		sbCertHash.append(getCertHash().toString());
		StringBuffer sbCertReqId = new StringBuffer("\ncertReqId: ");
		// Prints the numeric value of the request id; like the hash, it must be non-null here.
		sbCertReqId.append(getCertReqId().getValue().toString());
		StringBuffer sbStatusInfo = new StringBuffer("\nstatusInfo :");
		if (statusInfo != null)
		{
			sbStatusInfo.append(getStatusInfo().toString());
		}
		String string = sbCertHash.toString() + sbCertReqId.toString() + sbStatusInfo.toString();
		return string;
	}
}
