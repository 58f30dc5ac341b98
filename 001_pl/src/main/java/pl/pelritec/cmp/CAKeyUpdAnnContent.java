package pl.pelritec.cmp;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

/**
 * Holds the three certificates of a CA key update announcement, written and read as a SEQUENCE in
 * the fixed order oldWithNew, newWithOld, newWithNew.
 */
public class CAKeyUpdAnnContent implements ASN1Type {

	//CMPCertificate oldWithNew,
	private CMPCertificate oldWithNew;
	//CMPCertificate newWithOld,
	private CMPCertificate newWithOld;
	//CMPCertificate newWithNew
	private CMPCertificate newWithNew;

	public CAKeyUpdAnnContent(){
	}

	/**
	 * Constructor
	 *
	 * @param oldWithNew CMPCertificate
	 * @param newWithOld CMPCertificate
	 * @param newWithNew CMPCertificate
	 */
	public CAKeyUpdAnnContent(CMPCertificate oldWithNew, CMPCertificate newWithOld, CMPCertificate newWithNew) {
		this.oldWithNew = oldWithNew;
		this.newWithOld = newWithOld;
		this.newWithNew = newWithNew;
	}

	/**
	 * Constructor
	 *
	 * @param cAKeyUpdAnnContent ASN1Object
	 * @throws CodingException
	 */
	public CAKeyUpdAnnContent(ASN1Object cAKeyUpdAnnContent) throws CodingException {
		decode(cAKeyUpdAnnContent);
	}

	/**
	 * Returns oldWithNew
	 *
	 * @return CMPCertificate oldWithNew
	 */
	public CMPCertificate getOldWithNew() {
		return oldWithNew;
	}

	/**
	 * Returns newWithOld
	 *
	 * @return CMPCertificate newWithOld
	 */
	public CMPCertificate getNewWithOld() {
		return newWithOld;
	}

	/**
	 * Returns newWithNew
	 *
	 * @return CMPCertificate newWithNew
	 */
	public CMPCertificate getNewWithNew() {
		return newWithNew;
	}

	/**
	 * Returns content as an ASN.1 structure.
	 *
	 * @return ASN1Object
	 * @throws CodingException
	 */
	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE sequence = new SEQUENCE();
		// All three fields must be set before encoding; a null one throws on its toASN1Object
		// call, since none of them is optional.
		sequence.addComponent(oldWithNew.toASN1Object());
		sequence.addComponent(newWithOld.toASN1Object());
		sequence.addComponent(newWithNew.toASN1Object());
		return sequence;
	}

	/**
	 * Fills the fields from an ASN1Object.
	 *
	 * @param cAKeyUpdAnnContent ASN1Object
	 * @throws CodingException
	 */
	public void decode(ASN1Object cAKeyUpdAnnContent) throws CodingException {
		// Components are taken by position 0, 1 and 2, so the input needs at least three
		// components; a shorter sequence fails on the missing index.
		oldWithNew = new CMPCertificate(cAKeyUpdAnnContent.getComponentAt(0));
		newWithOld = new CMPCertificate(cAKeyUpdAnnContent.getComponentAt(1));
		newWithNew = new CMPCertificate(cAKeyUpdAnnContent.getComponentAt(2));
	}

	/**
	 * Transform CAKeyUpdAnnContent to string
	 *
	 * @return String
	 */
	public String toString() {

		// Each field is printed right after its name with no separator, and a null field throws
		// here.
		String string = "\n" + "oldWithNew" + oldWithNew.toString() +
		"\nnewWithOld" + newWithOld.toString() +
		"\nnewWithNew" + newWithNew.toString();
		return string;
	}
}
