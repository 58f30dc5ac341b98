/*
 * Keeps an ordered list of CertReqMsg entries and maps it to and from an ASN.1 SEQUENCE OF
 * CertReqMsg. Entries are appended one at a time through addCertReqMsg, both by callers and by
 * decode, and toASN1Object encodes them in insertion order. Encoding requires at least one entry.
 */
package pl.pelritec.crmf;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import java.util.Vector;

/**
 * CertReqMessages defined in RFC 2511 as:
 * <code>
 * CertReqMessages ::= SEQUENCE OF CertReqMsg.
 * </code>
 */

public class CertReqMessages implements ASN1Type {

    //Vector of CertReqMsg objects.
    private Vector certReqMessages = new Vector();

    public CertReqMessages() {
    }

    public CertReqMessages(ASN1Object certReqMessages) throws CodingException {
        decode(certReqMessages);
    }

    public int getCertReqMsgCount() {
        return certReqMessages.size();
    }

    public void addCertReqMsg(CertReqMsg certReqMsg) {
        // Null entries are refused here, so every element in the list can later be cast and
        // encoded without a null check.
        if (certReqMsg == null)
            throw new RuntimeException("certReqMessages");
        certReqMessages.add(certReqMsg);
    }

    public CertReqMsg getCertReqMsg(int index) throws CodingException {
        // Valid indexes run from 0 to size - 1; with 3 entries, index 3 or -1 throws
        // CodingException instead of the list's own index exception.
        if (index < 0 || index > certReqMessages.size() - 1) {
            throw new CodingException("Index of CertReqMsg is beyond the Array scope.");
        }
        return (CertReqMsg) certReqMessages.get(index);
    }

    /**
     * Returns the Object containing the CertReqMessages structure.
     *
     * @return ASN1Object containing encoded CertReqMessages structure.
     * @throws CodingException if any problem occured.
     */
    public ASN1Object toASN1Object() throws CodingException {
        // An empty list is rejected rather than encoded as an empty SEQUENCE.
        if (getCertReqMsgCount() == 0) {
            throw new CodingException("There are not CertReqMsg's to create " +
                    "CertRegMessages.");
        }
        SEQUENCE seq = new SEQUENCE();
        for (int i = 0; i < certReqMessages.size(); i++) {
            CertReqMsg certReqMsg = (CertReqMsg) certReqMessages.get(i);
            seq.addComponent(certReqMsg.toASN1Object());
        }
        return seq;
    }

    public void decode(ASN1Object certReqMessages) throws CodingException {
        // The cast requires a SEQUENCE. Entries are appended without clearing the list, so
        // decoding into an object that already holds entries keeps the old ones in front.
        SEQUENCE seq = (SEQUENCE) certReqMessages;
        for (int i = 0; i < seq.countComponents(); i++) {
            CertReqMsg certReqMsg = new CertReqMsg(seq.getComponentAt(i));
            addCertReqMsg(certReqMsg);
        }
    }

    public String toString() {
        StringBuffer sbCertReqMessages = new StringBuffer();

        for (int i = 0; i < certReqMessages.size(); i++) {
            CertReqMsg certReqMsg = (CertReqMsg) certReqMessages.get(i);
            sbCertReqMessages.append("\ncertReqMsg[" + i + "]:");
            sbCertReqMessages.append(certReqMsg.toString());
        }
        return sbCertReqMessages.toString();
    }
}
