/*
 * Groups up to five optional AlgorithmConstraints lists, each carried under its own context tag 0
 * to 4 inside an ASN.1 SEQUENCE. decode fills whichever tagged entries are present and leaves the
 * rest null. toASN1Object writes back only the non-null ones, in tag order. Each list is parsed
 * and encoded by AlgorithmConstraints, so this class only maps tag numbers to fields.
 */
package pl.pelritec.pki.electronicsignaturepolicies.alg;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

/**
 * Parses {@code AlgorithmConstraintSet}<br><br>
 *
 */
public class AlgorithmConstraintSet extends ParentStructure{
	
	/**
	 * Each of these five fields is optional, and null means its tag was absent. decode and
	 * toASN1Object use the same numbering: signer 0, EE 1, CA 2, AA 3, TSA 4.
	 */
	private AlgorithmConstraints m_signerAlgorithmConstraints = null;
	private AlgorithmConstraints	m_eeCertAlgorithmConstraints = null;
	private AlgorithmConstraints m_caCertAlgorithmConstraints = null;
	private AlgorithmConstraints m_aaCertAlgorithmConstraints = null;
	private AlgorithmConstraints m_tsaCertAlgorithmConstraints = null;
	
	/**
	 * Starts with all five slots null; encoding it at once gives an empty SEQUENCE.
	 */
	public AlgorithmConstraintSet() {}
	
	public AlgorithmConstraintSet(ASN1Object obj) throws CodingException {
		decode(obj);
	}
	
	public AlgorithmConstraints getSignerAlgorithmConstraints() {
		return m_signerAlgorithmConstraints;
	}
	
	public AlgorithmConstraints getEECertAlgorithmConstraints() {
		return m_eeCertAlgorithmConstraints;
	}
	
	public AlgorithmConstraints getCACertAlgorithmConstraints() {
		return m_caCertAlgorithmConstraints;
	}
	
	public AlgorithmConstraints getAACertAlgorithmConstraints() {
		return m_aaCertAlgorithmConstraints;
	}
	
	public AlgorithmConstraints getTSACertAlgorithmConstraints() {
		return m_tsaCertAlgorithmConstraints;
	}
	
	public void setSignerAlgorithmConstraints(AlgorithmConstraints signerAlgorithmConstraints) {
		m_signerAlgorithmConstraints = signerAlgorithmConstraints;
	}
	
	public void setEECertAlgorithmConstraints(AlgorithmConstraints eeCertAlgorithmConstraints) {
		m_eeCertAlgorithmConstraints = eeCertAlgorithmConstraints;
	}
	
	public void setCACertAlgorithmConstraints(AlgorithmConstraints caCertAlgorithmConstraints) {
		m_caCertAlgorithmConstraints = caCertAlgorithmConstraints;
	}
	
	public void setAACertAlgorithmConstraints(AlgorithmConstraints aaCertAlgorithmConstraints) {
		m_aaCertAlgorithmConstraints = aaCertAlgorithmConstraints;
	}
	
	public void setTSACertAlgorithmConstraints(AlgorithmConstraints tsaCertAlgorithmConstraints) {
		m_tsaCertAlgorithmConstraints = tsaCertAlgorithmConstraints;
	}
	
	
	/**
	 * 
	 * @param seq - SEQUENCE
	 * @throws CodingException
	 */
	public void decode(ASN1Object seq) throws CodingException {
		// Scans every component, so tagged entries may come in any order. Components that are not
		// CON_SPEC, and tags above 4, are skipped without error. If a tag repeats, the later entry
		// replaces the earlier one.
		int num = seq.countComponents();
		for(int i = 0; i < num; i++) {
			if (seq.getComponentAt(i) instanceof CON_SPEC) {
				CON_SPEC cs = (CON_SPEC)seq.getComponentAt(i);
				if(cs.getAsnType().getTag() == 0) {
					// The tagged content must be a SEQUENCE, otherwise the cast throws
					// ClassCastException.
					m_signerAlgorithmConstraints = new AlgorithmConstraints((SEQUENCE)cs.getValue());
				} else if(cs.getAsnType().getTag() == 1) {
					m_eeCertAlgorithmConstraints = new AlgorithmConstraints((SEQUENCE)cs.getValue());
				} else if(cs.getAsnType().getTag() == 2) {
					m_caCertAlgorithmConstraints = new AlgorithmConstraints((SEQUENCE)cs.getValue());
				} else if(cs.getAsnType().getTag() == 3) {
					m_aaCertAlgorithmConstraints = new AlgorithmConstraints((SEQUENCE)cs.getValue());
				} else if(cs.getAsnType().getTag() == 4) {
					m_tsaCertAlgorithmConstraints = new AlgorithmConstraints((SEQUENCE)cs.getValue());
				}
			}
		}
	}
	
	/**
	 * 
	 * @return SEQUENCE
	 */
	public ASN1Object toASN1Object(){
		SEQUENCE seq = new SEQUENCE();
		if(m_signerAlgorithmConstraints != null){
			// The false argument builds an explicit tag, so the inner SEQUENCE keeps its own
			// header and decode can unwrap it with cs.getValue(). Writing the slots in tag order 0
			// to 4 gives the same layout however the fields were set.
			seq.addComponent(new CON_SPEC(0, m_signerAlgorithmConstraints.toASN1Object(), false));
		}
		if(m_eeCertAlgorithmConstraints != null){
			seq.addComponent(new CON_SPEC(1, m_eeCertAlgorithmConstraints.toASN1Object(), false));
		}
		if(m_caCertAlgorithmConstraints != null){
			seq.addComponent(new CON_SPEC(2, m_caCertAlgorithmConstraints.toASN1Object(), false));
		}
		if(m_aaCertAlgorithmConstraints != null){
			seq.addComponent(new CON_SPEC(3, m_aaCertAlgorithmConstraints.toASN1Object(), false));
		}
		if(m_tsaCertAlgorithmConstraints != null){
			seq.addComponent(new CON_SPEC(4, m_tsaCertAlgorithmConstraints.toASN1Object(), false));
		}
		return seq;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Absent slots print as the word null, so all five labels always appear in the output.
		sb.append("\nAlgorithmConstraintSet: ");
		sb.append("\nsignerAlgorithmConstraints: ");
			if(m_signerAlgorithmConstraints != null) sb.append(m_signerAlgorithmConstraints.toString()); else sb.append("null");
		sb.append("\neeCertAlgorithmConstraints: ");
			if(m_eeCertAlgorithmConstraints != null) sb.append(m_eeCertAlgorithmConstraints.toString()); else sb.append("null");
		sb.append("\ncaCertAlgorithmConstraints: ");
			if(m_caCertAlgorithmConstraints != null) sb.append(m_caCertAlgorithmConstraints.toString()); else sb.append("null");
		sb.append("\naaCertAlgorithmConstraints: ");
			if(m_aaCertAlgorithmConstraints != null) sb.append(m_aaCertAlgorithmConstraints.toString()); else sb.append("null");
		sb.append("\ntsaCertAlgorithmConstraints: ");
			if(m_tsaCertAlgorithmConstraints != null) sb.append(m_tsaCertAlgorithmConstraints.toString()); else sb.append("null");
		return sb.toString();
	}
	
}
