package pelritec.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Attribute;

import java.util.ArrayList;
import java.util.List;

/**
 * Obiekt semantyczny dla signerAttr:
 * <pre>
 * SignerAttribute ::= SEQUENCE OF CHOICE { claimedAttributes [0] ClaimedAttributes,
 *                                          certifiedAttributes [1] CertifiedAttributes }
 * ClaimedAttributes ::= SEQUENCE OF Attribute
 * CertifiedAttributes ::= AttributeCertificate
 * </pre>
 */
public class SignerAttribute implements ASN1Type
{
	public static final ObjectID objectID = new ObjectID("1.2.840.113549.1.9.16.2.18", "id-aa-ets-signerAttr");
	/**
	 * Null means that choice is absent. A new instance has both null and encodes as an empty
	 * SEQUENCE. Only decode fills them, since there are no setters.
	 */
	private List<Attribute> claimedAttributes;
	private ASN1Object certifiedAttributes;

	public SignerAttribute()
	{}

	public boolean isClaimedAttributes()
	{
		return claimedAttributes != null;
	}

	public List<Attribute> getClaimedAttributes()
	{
		return claimedAttributes;
	}

	public boolean isCertifiedAttributes()
	{
		return certifiedAttributes != null;
	}

	/** @return certyfikat atrybutow (w postaci ASN.1) albo null */
	public ASN1Object getCertifiedAttributes()
	{
		return certifiedAttributes;
	}

	public ASN1Object toASN1Object() throws CodingException
	{
		SEQUENCE seq = new SEQUENCE();
		if (claimedAttributes != null)
		{
			SEQUENCE claimed = new SEQUENCE();
			for (Attribute attr : claimedAttributes)
				claimed.addComponent(attr.toASN1Object());
			// Claimed attributes are written as a SEQUENCE under tag [0], before the certified
			// ones.
			seq.addComponent(new CON_SPEC(0, claimed));
		}
		if (certifiedAttributes != null)
			seq.addComponent(new CON_SPEC(1, certifiedAttributes));
		return seq;
	}

	/**
	 * Both fields are reset first, so a reused instance keeps no old values. A repeated tag
	 * replaces the earlier value, and tags other than 0 and 1 are skipped. Every component must be
	 * a CON_SPEC, or the cast throws.
	 */
	public void decode(ASN1Object obj) throws CodingException
	{
		claimedAttributes = null;
		certifiedAttributes = null;
		for (int i = 0; i < obj.countComponents(); i++)
		{
			CON_SPEC choice = (CON_SPEC) obj.getComponentAt(i);
			ASN1Object value = (ASN1Object) choice.getValue();
			if (choice.getAsnType().getTag() == 0)
			{
				claimedAttributes = new ArrayList<Attribute>();
				for (int j = 0; j < value.countComponents(); j++)
					claimedAttributes.add(new Attribute(value.getComponentAt(j)));
			}
			else if (choice.getAsnType().getTag() == 1)
			{
				certifiedAttributes = value;
			}
		}
	}
}
