/*
 * Holds and converts a key recovery response: a mandatory status followed by up to three optional
 * context-tagged parts, a new signing certificate [0], a CA certificate list [1] and a key pair
 * history [2]. The two lists are kept as raw SEQUENCE objects; setters build them from arrays and
 * getters parse fresh arrays from them on each call. toASN1Object writes only the parts that are
 * set, in tag order, and decode reads them back in that same order.
 */
package pl.pelritec.cmp;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

/**
 * KeyRecRepContent ::= SEQUENCE {
 *  	status 		PKIStatusInfo,
 *		newSigCert	[0]	CMPCertificate OPTIONAL,
 *		caCerts 	[1]	SEQUENCE SIZE (1..MAX) OF
 *						CMPCertificate OPTIONAL,
 *		KeyPairHistory [2] SEQUENCE SIZE (1..MAX) OF
 * 						CertifiedKeyPair OPTIONAL }
 *
 * 
 */
public class KeyRecRepContent implements ASN1Type {

	/**
	 * Only status is needed by toASN1Object and toString; the other three stay null when absent.
	 */
	private PKIStatusInfo status;
	private CMPCertificate newSigCert;
    private SEQUENCE caCerts;
	private SEQUENCE keyPairHist;


	public KeyRecRepContent() {	
	}
	public KeyRecRepContent(PKIStatusInfo status) {
            this.status = status;
	}
	public KeyRecRepContent(ASN1Object keyRecRepContent) throws CodingException {
            decode(keyRecRepContent);
	}

	public void setNewSigCert(CMPCertificate newSigCert) {
            this.newSigCert = newSigCert;
	}
	public void setCaCerts(CMPCertificate[] caCerts) throws CodingException {
            this.caCerts = (SEQUENCE) ASN.createSequenceOf(caCerts);
	}
	public void setKeyPairHist(CertifiedKeyPair[] keyPairHist) throws CodingException {
            this.keyPairHist = (SEQUENCE) ASN.createSequenceOf(keyPairHist);
	}

	public PKIStatusInfo getStatus() {
            return this.status;
	}
	public CMPCertificate getNewSigCert() {
            return this.newSigCert;
	}
        /**
         * Parses caCerts into a new array on each call, one CMPCertificate per component in stored
         * order; returns null, not an empty array, when no list is set.
         */
        public CMPCertificate[] getCaCerts() throws CodingException {
            if (this.caCerts == null)
                    return null;
            ASN1Type[] aSN1Type = ASN.parseSequenceOf(caCerts, CMPCertificate.class);
            CMPCertificate[] cMPCertificate = new CMPCertificate[aSN1Type.length];
            for(int i=0; i<aSN1Type.length; i++){
                cMPCertificate[i]=(CMPCertificate)aSN1Type[i];
            }
            return cMPCertificate;
        }
	public CertifiedKeyPair[] getKeyPairHist()  throws CodingException {
            if (this.keyPairHist == null)
                    return null;
            ASN1Type[] aSN1Type = ASN.parseSequenceOf(keyPairHist, CertifiedKeyPair.class);
            CertifiedKeyPair[] certifiedKeyPair = new CertifiedKeyPair[aSN1Type.length];
            for(int i=0; i<aSN1Type.length; i++){
                certifiedKeyPair[i]=(CertifiedKeyPair)aSN1Type[i];
            }
            return certifiedKeyPair;
	}

	/**
	 * Tags 0, 1 and 2 mark the optional parts so decode can tell them apart; status must be set,
	 * as it is always encoded first.
	 */
	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE sequence = new SEQUENCE();
		sequence.addComponent(this.status.toASN1Object());
		if (this.newSigCert!=null) {
			sequence.addComponent(new CON_SPEC(0, this.newSigCert.toASN1Object()));
		}
		if (this.caCerts!=null) {
			sequence.addComponent(new CON_SPEC(1, this.caCerts));
		}
		if (this.keyPairHist!=null) {
			sequence.addComponent(new CON_SPEC(2, this.keyPairHist));
		}
		return sequence;
	}

	/**
	 * Reads status from component 0, then checks the following components for tags 0, 1 and 2 in
	 * turn; the index moves on only when a tag matches, so absent parts are skipped. For {status,
	 * [1] caCerts}, the tag-0 check fails at index 1, the tag-1 check matches there and moves to
	 * 2, and the tag-2 check stops because 2 equals the size. A part placed out of tag order is
	 * not read, and fields not found keep their previous values.
	 */
	public void decode(ASN1Object keyRecRepContent) throws CodingException {
		int i = 1;
		int size = keyRecRepContent.countComponents();
		this.status = new PKIStatusInfo(keyRecRepContent.getComponentAt(0));
		if (i < size && keyRecRepContent.getComponentAt(i) instanceof CON_SPEC) {
			CON_SPEC cs = (CON_SPEC)keyRecRepContent.getComponentAt(i);
			if (cs.getAsnType().getTag() == 0) {
			    this.newSigCert = new CMPCertificate((ASN1Object)cs.getValue());
			    i++;
			}
		}
		if (i < size && keyRecRepContent.getComponentAt(i) instanceof CON_SPEC) {
			CON_SPEC cs = (CON_SPEC)keyRecRepContent.getComponentAt(i);
			if (cs.getAsnType().getTag() == 1) {
				this.caCerts = (SEQUENCE)cs.getValue();
				i++;
			}
		}
		if (i < size && keyRecRepContent.getComponentAt(i) instanceof CON_SPEC) {
			CON_SPEC cs = (CON_SPEC)keyRecRepContent.getComponentAt(i);
			if (cs.getAsnType().getTag() == 2) {
				this.keyPairHist = (SEQUENCE)cs.getValue();
			}
		}
	}

	/**
	 * Builds one labelled section per field even when the field is null; list parsing failures
	 * become RuntimeException.
	 */
	public String toString() {
		StringBuffer sbStatus = new StringBuffer("\nstatus: ");
		sbStatus.append(this.getStatus().toString());
		StringBuffer sbNewSigCert = new StringBuffer("\nnewSigCert: ");
		if (this.newSigCert != null)
			sbNewSigCert.append(this.getNewSigCert().toString());
		StringBuffer sbCaCerts = new StringBuffer("\ncaCerts: ");
		if (this.caCerts != null) {
			try {
				CMPCertificate[] cMPCertificates = this.getCaCerts();
				for (int i=0; i<cMPCertificates.length; i++) {
					sbCaCerts.append("\n" + cMPCertificates[i].toString());
				}
			} catch (CodingException ex) {
				throw new RuntimeException("iaik.asn1.CodingException"); 
			}
		}
		StringBuffer sbKeyPairHist = new StringBuffer("\nkeyPairHist: ");
		if (this.keyPairHist != null) {
			try {
				CertifiedKeyPair[] certifiedKeyPairs = this.getKeyPairHist();
				for (int i=0; i<certifiedKeyPairs.length; i++) {
					sbKeyPairHist.append("\n" + certifiedKeyPairs[i].toString());
				}
			} catch (CodingException ex) {
				throw new RuntimeException("iaik.asn1.CodingException"); 
			}
		}
		String string = sbStatus.toString() + sbNewSigCert.toString() + sbCaCerts.toString() + sbKeyPairHist.toString();
		return string; 
	}
}
