/*
 * Turns an iaik X509Certificate into rows of the inherited properties list for a table. The
 * constructor collects rows in a fixed order: version, serial number, signature algorithm, issuer,
 * validity dates, subject, public key, key hash, extensions, then the SHA-1 fingerprint. Each
 * helper that returns null adds no row. toXMLString writes the same rows out as escaped XML.
 */
package pl.pelritec.procertum.dialogs;

import iaik.x509.X509Certificate;

import java.util.ArrayList;

import javax.swing.JLabel;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.util.HexUtil;
import pl.pelritec.procertum.util.StringUtils;

public class CertificateModel extends PropertyTableModel  {

    private static final Logger LOG = LoggerFactory.getLogger(CertificateModel.class);
    private X509Certificate certificate;

    public CertificateModel(X509Certificate certificate) {
		// Only the constructor fills the rows, so setCertificate later replaces this reference
		// without rebuilding them.
		this.certificate = certificate;
		properties = new ArrayList<Property>();
		Property p = null;
		
		if ((p = CertificateInfoHelpers.getVersionProperty(certificate)) != null)
			properties.add(p);
		if ((p = CertificateInfoHelpers.getSerialNumberProperty(certificate)) != null)
			properties.add(p);
		if ((p = CertificateInfoHelpers.getSigAlgProperty(certificate)) != null)
			properties.add(p);
		if ((p = CertificateInfoHelpers.getIssuerProperty(certificate)) != null)
			properties.add(p);
		if ((p = CertificateInfoHelpers.getValidNotBeforeProperty(certificate)) != null)
			properties.add(p);
		if ((p = CertificateInfoHelpers.getValidNotAfterProperty(certificate)) != null)
			properties.add(p);
		if ((p = CertificateInfoHelpers.getSubjectProperty(certificate)) != null)
			properties.add(p);
		if ((p = CertificateInfoHelpers.getPublicKeyProperty(certificate)) != null)
			properties.add(p);
		
		if ((p = CertificateInfoHelpers.getPublicKeyHashProperty(certificate)) != null)
			properties.add(p);
		
		// Extension rows come after the basic fields; addAll puts all of them in.
		properties.addAll(CertificateInfoHelpers.getExtensionsProperties(certificate));
		String hex;
		// Any exception, including a missing bundle key, is logged and skips the remaining
		// fingerprint rows, so the model can still show the rest.
		try {
			hex = HexUtil.bytesToHex(certificate.getFingerprint("SHA1"));
			// Label for the fingerprint algorithm; both fingerprint rows use JLabel.RIGHT
			// alignment.
			properties.add(new Property(bundle.getString("certPropFingerPrintAlg"), "sha1", JLabel.RIGHT));
			properties.add(new Property(bundle.getString("certPropFingerPrint"), StringUtils.addSpaces(hex, 2), JLabel.RIGHT));
		} catch (Exception e) {
		    LOG.error("", e);
		}
    }

    public X509Certificate getCertificate() {
		return certificate;
    }

    public void setCertificate(X509Certificate certificate) {
		this.certificate = certificate;
    }

    /**
     * Writes one attribute element per row in list order. Name, value and extended value are each
     * escaped with commons-lang, so markup characters in certificate fields cannot break the
     * structure.
     */
    public String toXMLString() {
	    StringBuilder sb = new StringBuilder();
	    sb.append("<X509ertificate>" +SystemUtils.LINE_SEPARATOR);
	    for (Property prop: properties) {
		    sb.append("<attribute>" +SystemUtils.LINE_SEPARATOR);
		    sb.append("<name>" +StringEscapeUtils.escapeXml(prop.getPropName()) +"</name>" +SystemUtils.LINE_SEPARATOR);
		    sb.append("<value>" +StringEscapeUtils.escapeXml(prop.getPropValue().toString()) +"</value>" +SystemUtils.LINE_SEPARATOR);
		    sb.append("<extendedValue>" +StringEscapeUtils.escapeXml(prop.getExtendedPropValue().toString()) +"</extendedValue>" +SystemUtils.LINE_SEPARATOR);
		    sb.append("</attribute>" +SystemUtils.LINE_SEPARATOR);		    
	    }
	    sb.append("</X509ertificate>" +SystemUtils.LINE_SEPARATOR);
	    return sb.toString();
    }
}
