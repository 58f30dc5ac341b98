/*
 * Holds an issuer GeneralName and an INTEGER serial number that together identify one certificate,
 * and converts them to and from a two-element ASN.1 SEQUENCE. decode and toASN1Object use the same
 * order, issuer first and then serial number, so a decoded object re-encodes its components in
 * that order.
 */
package pl.pelritec.crmf;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.GeneralName;

/**
 *
 * CertId describing certificate as described in RFC 2511 (CRMF specification),<p>
 * <code>
 * CertId ::= SEQUENCE {<br>
 *     issuer           GeneralName,<br>
 *     serialNumber     INTEGER
 * }<br>
 * </code><p>
 */

public class CertId implements ASN1Type {

    private GeneralName issuer;
    private INTEGER serialNumber;

    public CertId() {
    }

    public CertId(GeneralName issuer, INTEGER serialNumber) {
        this.issuer = issuer;
        this.serialNumber = serialNumber;
    }

    public CertId(ASN1Object certId) throws CodingException {
        decode(certId);
    }

    /**
     * Returns the issuer name for the requested certificate.
     */
    public GeneralName getIssuer() {
        return issuer;
    }

    /**
     * Returns the serial number for the requested certificate.
     */
    public INTEGER getSerialNumber() {
        return serialNumber;
    }

    public ASN1Object toASN1Object() throws CodingException {
        SEQUENCE sequence = new SEQUENCE();
        // Both fields must be set before this call, since the no-argument constructor leaves them
        // null; the issuer is converted through its own toASN1Object while the serial number is
        // added as it is.
        sequence.addComponent(issuer.toASN1Object());
        sequence.addComponent(serialNumber);
        return sequence;
    }

    public void decode(ASN1Object certId) throws CodingException {
        // Reads by position: component 0 becomes the issuer and component 1 is cast to INTEGER, so
        // a second element of another type ends in a ClassCastException.
        issuer = new GeneralName(certId.getComponentAt(0));
        serialNumber = (INTEGER) certId.getComponentAt(1);
    }

    public String toString() {

        // Each part is printed as a label on its own line; a null field leaves its label with
        // nothing after it.
        StringBuffer sbIssuer = new StringBuffer();
        sbIssuer.append("\nissuer: ");
        if (issuer != null)
            sbIssuer.append(getIssuer().toString());

        StringBuffer sbSerialNumber = new StringBuffer();
        sbSerialNumber.append("\nserialNumber: ");
        if (serialNumber != null)
            sbSerialNumber.append(getSerialNumber().getValue().toString());

        String string = sbIssuer.toString() + sbSerialNumber.toString();
        return string;
    }
}
