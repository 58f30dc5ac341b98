package pelritec.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

/**
 * Obiekt semantyczny dla commitmentType:
 * CommitmentTypeIndication ::= SEQUENCE { commitmentTypeId OBJECT IDENTIFIER,
 * commitmentTypeQualifier SEQUENCE OF CommitmentTypeQualifier OPTIONAL }
 */
public class CommitmentTypeIndication implements ASN1Type
{
	public static final ObjectID objectID = new ObjectID("1.2.840.113549.1.9.16.2.16", "id-aa-ets-commitmentType");
	/**
	 * Identifiers for the constructor's commitment type.
	 */
	public static final ObjectID proofOfOrigin = new ObjectID("1.2.840.113549.1.9.16.6.1", "id-cti-ets-proofOfOrigin");
	public static final ObjectID proofOfReceipt = new ObjectID("1.2.840.113549.1.9.16.6.2", "id-cti-ets-proofOfReceipt");
	public static final ObjectID proofOfDelivery = new ObjectID("1.2.840.113549.1.9.16.6.3", "id-cti-ets-proofOfDelivery");
	public static final ObjectID proofOfSender = new ObjectID("1.2.840.113549.1.9.16.6.4", "id-cti-ets-proofOfSender");
	public static final ObjectID proofOfApproval = new ObjectID("1.2.840.113549.1.9.16.6.5", "id-cti-ets-proofOfApproval");
	public static final ObjectID proofOfCreation = new ObjectID("1.2.840.113549.1.9.16.6.6", "id-cti-ets-proofOfCreation");

	/**
	 * The qualifier stays raw ASN.1. The ObjectID constructor leaves it null, so toASN1Object then
	 * writes a one-element SEQUENCE.
	 */
	private ObjectID commitmentTypeIdentifier;
	private ASN1Object commitmentTypeQualifier;

	public CommitmentTypeIndication(ObjectID commitmentTypeIdentifier)
	{
		this.commitmentTypeIdentifier = commitmentTypeIdentifier;
	}

	public CommitmentTypeIndication(ASN1Object obj) throws CodingException
	{
		decode(obj);
	}

	public ObjectID getCommitmentTypeIdentifier()
	{
		return commitmentTypeIdentifier;
	}

	public ASN1Object toASN1Object()
	{
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(commitmentTypeIdentifier);
		if (commitmentTypeQualifier != null)
			seq.addComponent(commitmentTypeQualifier);
		return seq;
	}

	public void decode(ASN1Object obj) throws CodingException
	{
		// Component 0 must be an ObjectID, or the cast throws ClassCastException. Only component 1
		// is kept as the qualifier, and any later components are dropped.
		commitmentTypeIdentifier = (ObjectID) obj.getComponentAt(0);
		commitmentTypeQualifier = obj.countComponents() > 1 ? obj.getComponentAt(1) : null;
	}
}
