/*
 * Reads and writes an ASN.1 SEQUENCE that starts with a required BOOLEAN flag and a
 * HowCertAttribute value. Up to three optional parts follow under context tags 0 to 2: certificate
 * trust trees, revocation requirements and attribute constraints. decode takes the two required
 * fields from fixed positions and then maps each tagged component to its field. toASN1Object
 * writes the fields back with the optional parts in tag order. Each nested part is parsed and
 * encoded by its own class, so this class only handles positions and tags.
 */
package pl.pelritec.pki.electronicsignaturepolicies.attrs;

import iaik.asn1.ASN1Object;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.electronicsignaturepolicies.certificate.CertificateTrustTrees;
import pl.pelritec.pki.electronicsignaturepolicies.revocation.CertRevReq;
import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

/**
 * Parses {@code AttributeTrustCondition}<br><br>
 *
 */
public class AttributeTrustCondition extends ParentStructure{
	
	/**
	 * toASN1Object and toString call methods on m_howCertAttribute, so it must be non-null before
	 * either is used.
	 */
	private boolean m_attributeMandated;
	private HowCertAttribute m_howCertAttribute;
	private CertificateTrustTrees m_attrCertificateTrustTrees = null;
	private CertRevReq m_attrRevReq = null;
	private AttributeConstraints m_attributeConstraints = null;
	
	/**
	 * Builds a value with only the two required parts; the optional ones can be added afterwards
	 * through the setters.
	 */
	public AttributeTrustCondition(boolean attributeMandated, HowCertAttribute howCertAttribute) {
		m_attributeMandated = attributeMandated;
		m_howCertAttribute = howCertAttribute;
	}
	
	/**
	 * 
	 * @param obj - SEQUENCE
	 * @throws CodingException
	 */
	public AttributeTrustCondition(ASN1Object obj) throws CodingException {
		decode(obj);
	}
	
	public boolean getAttributeMandated() {
		return m_attributeMandated;
	}
	
	public HowCertAttribute getHowCertattribute() {
		return m_howCertAttribute;
	}
	
	public CertificateTrustTrees getAttrCertificateTrustTrees() {
		return m_attrCertificateTrustTrees;
	}
	
	public CertRevReq getAttrRevReq() {
		return m_attrRevReq;
	}
	
	public AttributeConstraints getAttributeConstraints() {
		return m_attributeConstraints;
	}
	
	public void setAttrCertificateTrustTrees(CertificateTrustTrees attrCertificateTrustTrees) {
		m_attrCertificateTrustTrees = attrCertificateTrustTrees;
	}
	
	public void setAttrRevReq(CertRevReq attrRevReq) {
		m_attrRevReq = attrRevReq;
	}
	
	public void setAttributeConstraints(AttributeConstraints attributeConstraints) {
		m_attributeConstraints = attributeConstraints;
	}
	
	/**
	 * 
	 * @param seq - SEQUENCE
	 * @throws CodingException
	 */
	public void decode(ASN1Object seq) throws CodingException {
		// Component 0 must be a BOOLEAN, and component 1 is handed whole to HowCertAttribute. The
		// Boolean from getValue is unboxed into the primitive field.
		m_attributeMandated = (Boolean)((BOOLEAN)seq.getComponentAt(0)).getValue();
		m_howCertAttribute = new HowCertAttribute(seq.getComponentAt(1));
		int num = seq.countComponents();
		// Optional parts start at index 2 and may come in any order. Each must be a CON_SPEC,
		// otherwise the cast throws ClassCastException; tags above 2 are skipped, and a repeated
		// tag replaces the earlier part. Example: (BOOLEAN true, H, [2] X) sets only
		// m_attributeConstraints and leaves the other two null.
		if(num > 2) {
			for(int i = 2 ; i < num ; i++) {
				CON_SPEC cs = (CON_SPEC)seq.getComponentAt(i);
				if(cs.getAsnType().getTag() == 0) {
					m_attrCertificateTrustTrees = new CertificateTrustTrees((ASN1Object)cs.getValue());
				} else if(cs.getAsnType().getTag() == 1) {
					m_attrRevReq = new CertRevReq((ASN1Object)cs.getValue());
				} else if(cs.getAsnType().getTag() == 2) {
					m_attributeConstraints = new AttributeConstraints((ASN1Object)cs.getValue());
				}
			}
		}
	}
	
	/**
	 * 
	 * @return SEQUENCE
	 * @throws CodingException
	 */
	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE seq = new SEQUENCE();		
		// The required fields go first, at the fixed indexes 0 and 1 where decode expects them;
		// the optional parts follow with explicit tags.
		seq.addComponent(new BOOLEAN(m_attributeMandated));
		seq.addComponent(m_howCertAttribute.toASN1Object());
		if(m_attrCertificateTrustTrees != null) {
			seq.addComponent(new CON_SPEC(0, m_attrCertificateTrustTrees.toASN1Object(), false));
		}
		if(m_attrRevReq != null) {
			seq.addComponent(new CON_SPEC(1, m_attrRevReq.toASN1Object(), false));
		}
		if(m_attributeConstraints != null) {
			seq.addComponent(new CON_SPEC(2, m_attributeConstraints.toASN1Object(), false));
		}
		return seq;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("\nattributeMandated: ").append(m_attributeMandated);
		sb.append("\nhowCertAttribute: ").append(m_howCertAttribute.toString());
		// Absent optional parts print as the text null.
		sb.append("\nattrCertificateTrustTrees: ");
			if(m_attrCertificateTrustTrees != null) {
				sb.append(m_attrCertificateTrustTrees.toString());
			} else {
				sb.append("null");
			}
		sb.append("\tattrRevReq: ");
			if(m_attrRevReq != null) {
				sb.append(m_attrRevReq.toString());
			} else {
				sb.append("null");
			}
		sb.append("\tattributeConstraints: ");
			if(m_attributeConstraints != null) {
				sb.append(m_attributeConstraints.toString());
			} else {
				sb.append("null");
			}
		return sb.toString();
	}
	
} // End class AttributeTrustCondition
