/*
 * Encodes and decodes an ASN.1 SEQUENCE that holds CRLs under context tag 0 and basic OCSP
 * responses under context tag 1, using the IAIK ASN.1 classes. toASN1Object builds the sequence
 * from the two vectors, and decode replaces both vectors and refills them from an encoded value.
 * The nested adapter lets OCSP responses be passed to ASN.createSequenceOf as ASN1Type values. The
 * getters return the held vectors themselves, not copies.
 */
package pelritec.x509.attr;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509CRL;
import iaik.x509.ocsp.BasicOCSPResponse;

import java.security.cert.CRLException;
import java.util.Vector;

/**
 * Obiekt semantyczny dla revocationValues
 *
 */
public class RevocationValues implements ASN1Type
{
	/**
	 * Typ zastępczy
	 *
	 */
	static class BasicOCSPResponseASN1Type implements ASN1Type
	{
		/**
		 * The wrapped response; both methods delegate to it, so decode writes into this same
		 * object.
		 */
		BasicOCSPResponse bocsp = null;

		public BasicOCSPResponseASN1Type(BasicOCSPResponse bocsp) throws CodingException
		{
			this.bocsp = bocsp;
		}

		public ASN1Object toASN1Object()
		{
			return bocsp.toASN1Object();
		}

		public void decode(ASN1Object obj) throws CodingException
		{
			bocsp.decode(obj);
		}
	}

	public static final ObjectID objectID = new ObjectID("1.2.840.113549.1.9.16.2.24", "id-aa-ets-revocationValues");
	private Vector<X509CRL> crls = new Vector<X509CRL>();
	private Vector<BasicOCSPResponse> ocsps = new Vector<BasicOCSPResponse>();

	public RevocationValues()
	{}
	
	/**
	 * Stores the given vectors by reference; toASN1Object treats a null vector like an empty one
	 * and leaves its tagged part out.
	 */
	public RevocationValues(Vector<X509CRL> crls, Vector<BasicOCSPResponse> ocsps)
	{
		this.crls = crls;
		this.ocsps = ocsps;
	}
	
	public Vector<X509CRL> getCRLs()
	{
		return crls;
	}
	
	public Vector<BasicOCSPResponse> getOCSPs()
	{
		return ocsps;
	}

	
	
	public ASN1Object toASN1Object() throws CodingException
	{
		try
		{
			SEQUENCE revocationValues = new SEQUENCE();

			if (crls != null && crls.size() > 0)
			{ 
				ASN1Object obj = ASN.createSequenceOf(crls);
				revocationValues.addComponent(new CON_SPEC(0, obj));
			}
	
			if (ocsps != null && ocsps.size() > 0)
			{
				
				// The responses are wrapped one by one in the adapter so that createSequenceOf
				// receives an ASN1Type array.
				ASN1Type[] ocspArr = new ASN1Type[ocsps.size()];

				int i = 0;
				for (BasicOCSPResponse ocsp : ocsps)
				{
					ocspArr[i] = new BasicOCSPResponseASN1Type(ocsp);
					i++;
				}
				
				
				ASN1Object obj = ASN.createSequenceOf(ocspArr);
				revocationValues.addComponent(new CON_SPEC(1, obj));
			}
			return revocationValues;
		}
		catch (Exception e)
		{
			// Any failure, including one from createSequenceOf, becomes a CodingException that
			// carries only the message.
			throw new CodingException("Error coding RevocationValues: " + e.getMessage());
		}
	}

	@SuppressWarnings("deprecation")
	public void decode(ASN1Object obj) throws CodingException
	{
		// Fresh vectors are set first, so decoding never appends to earlier contents or to vectors
		// passed to the constructor.
		crls = new Vector<X509CRL>();
		ocsps = new Vector<BasicOCSPResponse>();
		try
		{
			SEQUENCE revocationValues = (SEQUENCE)obj;

			// i moves past the tag-0 part only when that part is present, so a sequence holding
			// only the [1] part is still read at index 0: its tag 1 fails the first check, and the
			// second block reads it.
			int i = 0, count=revocationValues.countComponents();
			if(i < count && revocationValues.getComponentAt(i) instanceof CON_SPEC)
			{
				CON_SPEC cs = (CON_SPEC)revocationValues.getComponentAt(i);
				if(cs.getAsnType().getTag() == 0)
				{
					SEQUENCE crlVals = (SEQUENCE)((CON_SPEC)revocationValues.getComponentAt(i)).getComponentAt(0);

					for (int j = 0; j < crlVals.countComponents(); j++)
					{
						ASN1Object crlObj = crlVals.getComponentAt(j);
						X509CRL crl = new X509CRL(crlObj);
						crls.add(crl);
					}
					i++;
				}
			}
			// Only the first two components can be read; any further components are ignored.
			if(i < count && revocationValues.getComponentAt(i) instanceof CON_SPEC)
			{
				CON_SPEC cs = (CON_SPEC)revocationValues.getComponentAt(i);
				if(cs.getAsnType().getTag() == 1)
				{
					SEQUENCE ocspVals = (SEQUENCE)((CON_SPEC)revocationValues.getComponentAt(i)).getComponentAt(0);
					
					for (int j = 0; j < ocspVals.countComponents(); j++)
					{
						ASN1Object ocspObj = ocspVals.getComponentAt(j);
						BasicOCSPResponse resp = new BasicOCSPResponse();
						resp.decode(ocspObj);
						ocsps.add(resp);
					}
					i++;
				}
			}
	
		}
		catch (CRLException e)
		{
			// Only CRL parsing errors are wrapped here; a ClassCastException from the casts above
			// is not caught.
			throw new CodingException("Błąd dekodowania obiektu RevocationValues " + e.getMessage());
		}
	}
}
