/*
 * Holds an optional validity window of two times, either of which may be absent. toASN1Object
 * writes each time that is set into a SEQUENCE under context tag 0 for notBefore or 1 for
 * notAfter. decode reads them back by tag in that same order, so a round trip keeps whichever of
 * the two was set.
 */
package pl.pelritec.crmf;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.ChoiceOfTime;

public class OptionalValidity implements ASN1Type {

	private ChoiceOfTime notBefore;
	private ChoiceOfTime notAfter;

	public OptionalValidity() {
	}

	public OptionalValidity(ASN1Object optionalValidity) throws CodingException {
		decode(optionalValidity);
	}

	public void setNotBefore(ChoiceOfTime notBefore) {
		this.notBefore = notBefore;
	}

	public ChoiceOfTime getNotBefore() {
		return this.notBefore;
	}

	public void setNotAfter(ChoiceOfTime notAfter) {
		this.notAfter = notAfter;
	}

	public ChoiceOfTime getNotAfter() {
		return this.notAfter;
	}

	public ASN1Object toASN1Object() throws CodingException {

		SEQUENCE sequence = new SEQUENCE();
		// Times that are not set are left out rather than encoded, so an object with neither set
		// encodes as an empty SEQUENCE.
		if (notBefore != null) {
			sequence.addComponent(new CON_SPEC(0, notBefore.toASN1Object()));
		}
		if (notAfter != null) {
			sequence.addComponent(new CON_SPEC(1, notAfter.toASN1Object()));
		}
		return sequence;
	}

	public void decode(ASN1Object optionalValidity) throws CodingException {
		
		int i = 0;
		int size = optionalValidity.countComponents();

		// decode never resets the fields, so a field missing from the input keeps its earlier
		// value. If the first component is not tag 0, i stays 0 and that same component is tried
		// as tag 1 below.
		if ((i < size) && (optionalValidity.getComponentAt(i) instanceof CON_SPEC)) {
			CON_SPEC cs = (CON_SPEC) optionalValidity.getComponentAt(i);
			if (cs.getAsnType().getTag() == 0) {
				notBefore = new ChoiceOfTime((ASN1Object) cs.getValue());
				i++;
			}
		}

		if ((i < size) && (optionalValidity.getComponentAt(i) instanceof CON_SPEC)) {
			CON_SPEC cs = (CON_SPEC) optionalValidity.getComponentAt(i);
			if (cs.getAsnType().getTag() == 1) {
				notAfter = new ChoiceOfTime((ASN1Object) cs.getValue());
			}
		}
	}

	/**
	 * A time that is not set prints as its label with nothing after it.
	 */
	public String toString() {
		StringBuffer sbNotBefore = new StringBuffer("\nnotBefore: ");
		if (notBefore != null) {
			sbNotBefore.append(notBefore.getDate().toString());
		}

		StringBuffer sbNotAfter = new StringBuffer("\nnotAfter: ");
		if (notAfter != null) {
			sbNotAfter.append(notAfter.getDate().toString());
		}

		return sbNotBefore.toString() + sbNotAfter.toString();
	}

}
