/*
 * Declares a fixed S/MIME capabilities extension that lists RC2 and RC4, each with an INTEGER 128
 * parameter, followed by DES-CBC and triple-DES-CBC with no parameters. The constructor calls
 * toASN1Object so that toString has a sequence to print, and init replaces the field with a parsed
 * sequence.
 */
package pl.pelritec.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.V3Extension;

public class SMIMECapabilities extends V3Extension {

	public static final ObjectID oid = ObjectID.smimeCapabilities;
	
	private SEQUENCE sMIMECapabilities;

	public SMIMECapabilities() {
		toASN1Object();
	}
	
	public String toString() {
		return sMIMECapabilities.toString();
	}

	/**
	 * Each call rebuilds the same four entries in the same order and overwrites the field, so a
	 * sequence stored by init is replaced the next time the extension is encoded.
	 */
	public ASN1Object toASN1Object() {
		SEQUENCE rc2Seq = new SEQUENCE();
		rc2Seq.addComponent(AlgorithmID.rc2_CBC.getAlgorithm());
		rc2Seq.addComponent(new INTEGER(128));
		
		SEQUENCE rc4Seq = new SEQUENCE();
		rc4Seq.addComponent(AlgorithmID.rc4.getAlgorithm());
		rc4Seq.addComponent(new INTEGER(128));
		
		SEQUENCE desSeq = new SEQUENCE();
		desSeq.addComponent(AlgorithmID.des_CBC.getAlgorithm());
		
		SEQUENCE des3Seq = new SEQUENCE();
		des3Seq.addComponent(AlgorithmID.des_EDE3_CBC.getAlgorithm());
		
		sMIMECapabilities = new SEQUENCE();
		sMIMECapabilities.addComponent(rc2Seq);
		sMIMECapabilities.addComponent(rc4Seq);
		sMIMECapabilities.addComponent(desSeq);
		sMIMECapabilities.addComponent(des3Seq);
		
		return sMIMECapabilities;
	}

	public void init(ASN1Object asn1object) {
		this.sMIMECapabilities = (SEQUENCE)asn1object;
	}
	
	public int hashCode() {
		return oid.hashCode();
	}

	public ObjectID getObjectID() {
		return oid;
	}
	
}
