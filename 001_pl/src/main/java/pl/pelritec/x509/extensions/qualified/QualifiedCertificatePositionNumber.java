/*
 * Certificate extension that carries one position-number string, encoded as a PrintableString
 * under its own object ID. Every constructor registers that ID with X509Extensions so that parsing
 * can map the ID to this class; the decoder then calls init with the ASN.1 value. The constructor
 * that takes an argument and the setter both reject null.
 */
package pl.pelritec.x509.extensions.qualified;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.PrintableString;
import iaik.x509.V3Extension;
import iaik.x509.X509Extensions;

public class QualifiedCertificatePositionNumber extends V3Extension {
	private String positionNumber;

	public static final ObjectID oid = new ObjectID("1.2.616.1.113527.2.4.101", "QualifiedCertificatePositionNumber");

	public QualifiedCertificatePositionNumber() {
		super();

		X509Extensions.register(oid, QualifiedCertificatePositionNumber.class);
	}

	public QualifiedCertificatePositionNumber(String newPositionNumber) {
		this();
		if (newPositionNumber == null) {
			throw new IllegalArgumentException("positionNumber can't be null");
		}
		this.positionNumber = newPositionNumber;
	}
	
	public String toString() {
		return this.positionNumber;
	}

	public ASN1Object toASN1Object() {
		return new PrintableString(positionNumber);
	}

	/**
	 * The cast expects a string-valued ASN.1 type, such as the PrintableString that toASN1Object
	 * writes.
	 */
	public void init(ASN1Object asn1object) {
		positionNumber = (String) asn1object.getValue();
	}

	public int hashCode() {
		return QualifiedCertificatePositionNumber.oid.hashCode();
	}

	public ObjectID getObjectID() {
		return QualifiedCertificatePositionNumber.oid;
	}
	
	public String getPositionNumber() {
		return positionNumber;
	}

	public void setPositionNumber(String newPositionNumber) {
		if (newPositionNumber == null) {
			throw new IllegalArgumentException("positionNumber can't be null");
		}
		this.positionNumber = newPositionNumber;
	}

}
