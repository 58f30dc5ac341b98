package pelritec.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509CRL;
import iaik.x509.ocsp.OCSPResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Obiekt semantyczny dla revocationRefs:
 * <pre>
 * CompleteRevocationRefs ::= SEQUENCE OF CrlOcspRef
 * CrlOcspRef ::= SEQUENCE { crlids [0] CRLListID OPTIONAL, ocspids [1] OcspListID OPTIONAL, otherRev [2] OtherRevRefs OPTIONAL }
 * CRLListID ::= SEQUENCE { crls SEQUENCE OF CrlValidatedID }
 * OcspListID ::= SEQUENCE { ocspResponses SEQUENCE OF OcspResponsesID }
 * </pre>
 * Jeden CrlOcspRef odpowiada jednemu certyfikatowi sciezki; listy zwracane przez getCRLRefs i
 * getOCSPRefs maja po jednej kolekcji na CrlOcspRef.
 */
public class CompleteRevocationRefs implements ASN1Type
{
	public static final ObjectID objectID = new ObjectID("1.2.840.113549.1.9.16.2.22", "id-aa-ets-revocationRefs");
	private List<Collection<CrlValidatedID>> crlRefs = new ArrayList<Collection<CrlValidatedID>>();
	private List<Collection<OcspResponsesID>> ocspRefs = new ArrayList<Collection<OcspResponsesID>>();

	public CompleteRevocationRefs(ASN1Object obj) throws CodingException
	{
		decode(obj);
	}

	/**
	 * @param crls listy CRL, kolekcja na certyfikat sciezki
	 * @param ocsps odpowiedzi OCSP, kolekcja na certyfikat sciezki
	 */
	public CompleteRevocationRefs(List<Collection<X509CRL>> crls, List<Collection<OCSPResponse>> ocsps) throws CodingException
	{
		// The number of CrlOcspRef entries is the longer input's size. Missing or null positions
		// give empty collections. Example: 3 CRL collections and 1 OCSP collection give 3 entries,
		// and entries 1 and 2 have no OCSP ids.
		int count = Math.max(crls == null ? 0 : crls.size(), ocsps == null ? 0 : ocsps.size());
		for (int i = 0; i < count; i++)
		{
			List<CrlValidatedID> crlIds = new ArrayList<CrlValidatedID>();
			if (crls != null && i < crls.size() && crls.get(i) != null)
				for (X509CRL crl : crls.get(i))
					crlIds.add(new CrlValidatedID(crl));
			List<OcspResponsesID> ocspIds = new ArrayList<OcspResponsesID>();
			if (ocsps != null && i < ocsps.size() && ocsps.get(i) != null)
				for (OCSPResponse ocsp : ocsps.get(i))
					ocspIds.add(new OcspResponsesID(ocsp));
			// Both lists grow together and so always have equal length. toASN1Object relies on
			// this, because it indexes ocspRefs with the crlRefs index.
			crlRefs.add(crlIds);
			ocspRefs.add(ocspIds);
		}
	}

	public List<Collection<CrlValidatedID>> getCRLRefs()
	{
		return crlRefs;
	}

	public List<Collection<OcspResponsesID>> getOCSPRefs()
	{
		return ocspRefs;
	}

	/**
	 * Builds SEQUENCE { SEQUENCE OF id }. The outer SEQUENCE is the CRLListID or OcspListID, and
	 * the inner one is its only field.
	 */
	private static SEQUENCE wrap(Collection<? extends ASN1Type> ids) throws CodingException
	{
		SEQUENCE list = new SEQUENCE();
		for (ASN1Type id : ids)
			list.addComponent(id.toASN1Object());
		SEQUENCE listID = new SEQUENCE();
		listID.addComponent(list);
		return listID;
	}

	public ASN1Object toASN1Object() throws CodingException
	{
		SEQUENCE seq = new SEQUENCE();
		for (int i = 0; i < crlRefs.size(); i++)
		{
			SEQUENCE crlOcspRef = new SEQUENCE();
			// Empty collections are omitted, so a certificate with no revocation data encodes as
			// an empty CrlOcspRef. decode reads that back as two empty collections.
			if (!crlRefs.get(i).isEmpty())
				crlOcspRef.addComponent(new CON_SPEC(0, wrap(crlRefs.get(i))));
			if (!ocspRefs.get(i).isEmpty())
				crlOcspRef.addComponent(new CON_SPEC(1, wrap(ocspRefs.get(i))));
			seq.addComponent(crlOcspRef);
		}
		return seq;
	}

	public void decode(ASN1Object obj) throws CodingException
	{
		crlRefs = new ArrayList<Collection<CrlValidatedID>>();
		ocspRefs = new ArrayList<Collection<OcspResponsesID>>();
		for (int i = 0; i < obj.countComponents(); i++)
		{
			ASN1Object crlOcspRef = obj.getComponentAt(i);
			List<CrlValidatedID> crlIds = new ArrayList<CrlValidatedID>();
			List<OcspResponsesID> ocspIds = new ArrayList<OcspResponsesID>();
			for (int j = 0; j < crlOcspRef.countComponents(); j++)
			{
				// Every field must be a tagged CON_SPEC, or the cast throws. Tag 2 (otherRev) is
				// skipped, so it is lost on re-encoding.
				CON_SPEC field = (CON_SPEC) crlOcspRef.getComponentAt(j);
				if (field.getAsnType().getTag() > 1)
					continue; // otherRev
				// Component 0 of the list ID is the SEQUENCE OF ids.
				ASN1Object ids = ((ASN1Object) field.getValue()).getComponentAt(0);
				for (int k = 0; k < ids.countComponents(); k++)
				{
					if (field.getAsnType().getTag() == 0)
						crlIds.add(new CrlValidatedID(ids.getComponentAt(k)));
					else
						ocspIds.add(new OcspResponsesID(ids.getComponentAt(k)));
				}
			}
			crlRefs.add(crlIds);
			ocspRefs.add(ocspIds);
		}
	}
}
