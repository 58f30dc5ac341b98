package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.SET;
import iaik.x509.X509Certificate;
import iaik.x509.attr.AttributeCertificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.Vector;

/**
 * CMS CertificateSet class.
 */
public class CertificateSet {

  private static boolean debugEnabled = false;
    
  static {
    debugEnabled = DebugCMS.getDebugMode() && debugEnabled;
  }
	
	/**
	 * The Vector of CertificateChoices.
	 */
	private Vector choices = new Vector();
	

	/**
	 * Create an empty CertificateSet.
	 */
	public CertificateSet() {

	}

	/**
	 * Creates and parses a CertificateSet from the given input stream.
	 * 
	 * @param is
	 *          The input stream to parse from.
	 * @exception CMSParsingException
	 *              If parsing or decoding fails.
	 * @exception IOException
	 *              If reading from input fails.
	 */
	public CertificateSet(InputStream is) throws CMSParsingException, IOException {
		// Parsing through the public constructor never keeps encodings.
		this(is, false);
	}
	
	/**
	 * Creates and parses a CertificateSet from the given input stream.
	 * 
	 * @param is
	 *          The input stream to parse from.
	 * @param keepEncoded
	 *          If set to <code>true</code>, the encoding of each
	 *          CertificateChoice will be cached and reused for any subsequent
	 *          encoding calls. Otherwise, the encoding will be computed newly each
	 *          time the <code>writeTo</code> or <code>getEncoded</code> method
	 *          is called.
	 * @exception CMSParsingException
	 *              If parsing or decoding fails.
	 * @exception IOException
	 *              If reading from input fails.
	 */
	CertificateSet(InputStream is, boolean keepEncoded) throws CMSParsingException, IOException {
		this();
    // keepEncoded is passed on to every CertificateChoices that gets parsed.
    parseChoices(is, keepEncoded);
  }

	/**
	 * Add a single Certificate to this certificate set. The only supported
	 * certificate types are iaik.x509.X509Certificate,
	 * iaik.x509.attr.AttributeCertificate or iaik.cms.OtherCertificate.
	 * 
	 * @param added
	 *          The Certificate to add.
	 */
	public void addCertificate(Certificate added) {

    // A null argument fails these instanceof tests, so it raises IllegalArgumentException rather
    // than NullPointerException.
    if (   !(added instanceof X509Certificate)
        && !(added instanceof AttributeCertificate)
        && !(added instanceof OtherCertificate)) {
      throw new IllegalArgumentException("Only iaik.x509.X509Certificates or " +
          "iaik.x509.attr.AttributeCertificates or iaik.cms.OtherCertificates are allowed!");
    }

    choices.addElement(new CertificateChoices(added));
  }
  
  /**
   * Add a single CertificateChoices to this certificate set.
   * 
   * @param added the CertificateChoices to add.
   */
  public void addCertificateChoices(CertificateChoices added)  {
    // No null or type check here. A null element would make the contains, count and get methods
    // fail with NullPointerException, because they call getCertificate on every element.
    choices.addElement(added);
  }

  /**
   * Adds the given array of CertificateChoices to this certificate set.
   * 
   * @param added
   *          The CertificateChoices to add to this certificate set.
   */
  public void addCertificateChoices(CertificateChoices[] added) {
  	
  	// Null elements are skipped. A null array throws NullPointerException.
  	for(int i = 0; i < added.length; i++) {
  		if(added[i] != null) {
  			addCertificateChoices(added[i]);
  		}
  	}
  }

  /**
   * Add certificates to this certificate set. The only supported certificate
   * types are iaik.x509.X509Certificate, iaik.x509.attr.AttributeCertificate or
   * iaik.cms.OtherCertificate.
   * 
   * @param added The Certificates to add.
   */
  public void addCertificates(Certificate[] added) {
    // A null or unsupported element throws IllegalArgumentException. Elements before it stay
    // added.
    for (int i = 0; i < added.length; i++) {
      addCertificate(added[i]);
    }
  }

  /**
   * Returns <code>true</code> if this certificate set contains at least one
   * attribute certificate (v1 or v2).
   * 
   * @return <code>true</code> if this certificate set contains at least one
   *         attribute certificate.
   */
  public boolean containsAttributeCertificates() {
    boolean containsAC = false;
    // The loop ends at the first match. The count methods below scan the whole set.
    for (Enumeration e = choices.elements(); e.hasMoreElements()
        && !containsAC;) {
      CertificateChoices certChoice = (CertificateChoices) e.nextElement();
      containsAC = certChoice.getCertificate() instanceof AttributeCertificate;
    }
    return containsAC;
  }

  /**
   * Returns <code>true</code> if this certificate set contains at least one
   * iaik.cms.OtherCertificate.
   * 
   * @return <code>true</code> if this certificate set contains at least one
   *         iaik.cms.OtherCertificate.
   */
  public boolean containsOtherCertificates() {
    boolean containsOtherCert = false;
    for (Enumeration e = choices.elements(); e.hasMoreElements()
        && !containsOtherCert;) {
      CertificateChoices certChoice = (CertificateChoices) e.nextElement();
      containsOtherCert = certChoice.getCertificate() instanceof OtherCertificate;
    }
    return containsOtherCert;
  }

  /**
   * Returns <code>true</code> if this certificate set contains at least one
   * iaik.x509.X509Certificate.
   * 
   * @return <code>true</code> if this certificate set contains at least one
   *         iaik.x509.X509Certificate
   */
  public boolean containsX509Certificates() {
    boolean containsCertificate = false;
    for (Enumeration e = choices.elements(); e.hasMoreElements()
        && !containsCertificate;) {
      CertificateChoices certChoice = (CertificateChoices) e.nextElement();
      containsCertificate = certChoice.getCertificate() instanceof X509Certificate;
    }
    return containsCertificate;
  }

  /**
   * Returns the number of attribute certificates included in this certificate
   * set.
   * 
   * @return The number of attribute certificates included in this certificate
   *         set.
   */
  private int countAttributeCertificates() {
    int count = 0;
    for (Enumeration e = choices.elements(); e.hasMoreElements();) {
      CertificateChoices certChoice = (CertificateChoices) e.nextElement();
      if (certChoice.getCertificate() instanceof AttributeCertificate) {
        count++;
      }
    }
    return count;
  }

  /**
   * Returns the number of other certificates included in this certificate set.
   * 
   * @return The number of other certificates included in this certificate set.
   */
  private int countOtherCertificates() {
    int count = 0;
    for (Enumeration e = choices.elements(); e.hasMoreElements();) {
      CertificateChoices certChoice = (CertificateChoices) e.nextElement();
      if (certChoice.getCertificate() instanceof OtherCertificate) {
        count++;
      }
    }
    return count;
  }

	/**
	 * Parses the CertificateSet from the given InputStream.
	 * 
	 * @param in
	 *          The input stream to decode from.
	 * @exception IOException
	 *              If decoding fails.
	 * @exception CMSParsingException
	 *              If parse error occurs.
	 */
	public void decode(InputStream in) throws IOException, CMSParsingException {
		parseChoices(in, false);
	}
	
	/**
	 * Parses the CertificateSet from the given InputStream.
	 * 
	 * @param in
	 *          The input stream to decode from.
	 * @exception IOException
	 *              If decoding fails.
	 * @exception CMSParsingException
	 *              If parse error occurs.
	 */
	void parseChoices(InputStream in, boolean keepEncoded) throws IOException, CMSParsingException {

		if (!(in instanceof DerInputStream)) {
			in = new DerInputStream(in);
		}
		
		// The whole SET is opened. Its elements are decoded in order until nextTag returns a
		// negative value at the end of the set.
		DerInputStream derSet = ((DerInputStream)in).readSet();

		while (derSet.nextTag() > -1) {

			// Passing derSet lets each CertificateChoices consume exactly one element from the
			// shared stream. A failing element aborts the parse, and elements already decoded stay
			// in choices.
			CertificateChoices choice = new CertificateChoices(derSet, keepEncoded);
			choices.addElement(choice);
		}
	}
	
	/**
	 * Returns the type ot the attribute certificates contained in this certificate
	 * set.
	 * 
	 * @return The type which is equal to one of the constants
	 *         <code>TYPE_ATTRIBUTE_CERTIFICATE_V1</code> or
	 *         <code>TYPE_ATTRIBUTE_CERTIFICATE_V2</code>, or 0 if there is
	 *         no attribute certificate.
	 */
	public int getAttributeCertificateType() {
		// 0 means no attribute certificate. Note that 0 also equals TYPE_EXTENDED_CERTIFICATE. Any
		// version 2 certificate returns V2 at once. Otherwise any attribute certificate gives V1,
		// whatever its version. Versions [1, 2] give V2, and [1] gives V1.
		int type = 0;
		AttributeCertificate attrCert = null;
		CertificateChoices certChoice = null;
		Certificate cert = null;

		for (Enumeration e = choices.elements(); e.hasMoreElements();) {
			certChoice = (CertificateChoices) e.nextElement();
			cert = certChoice.getCertificate();
			// Is this certificate an attribute certificate?
			if (cert instanceof AttributeCertificate) {
				attrCert = (AttributeCertificate) cert;
				// Is it an attribute certificate v2?
				if (attrCert.getVersion() == 2) {
					type = CertificateChoices.TYPE_ATTRIBUTE_CERTIFICATE_V2;
					break;
				}
				type = CertificateChoices.TYPE_ATTRIBUTE_CERTIFICATE_V1;
			}
		}
		return type;
	}
	
	/**
	 * Get an array of the attribute certificates included in this certificate set.
	 * 
	 * @return The attribute certificates included in this certificate set.
	 */
	public AttributeCertificate[] getAttributeCertificates() {

    Vector attrCerts = new Vector();

		for (Enumeration e = choices.elements(); e.hasMoreElements();) {
			Certificate cert = ((CertificateChoices) e.nextElement()).getCertificate();

			// Is this certificate an attribute certificate?
			if (cert instanceof AttributeCertificate) {
				attrCerts.addElement(cert);
			}
    }

		// A new array is returned each time. It is empty when nothing matches.
		AttributeCertificate[] result = new AttributeCertificate[attrCerts.size()];
		attrCerts.copyInto(result);

		return result;
  }

	/**
	 * Gets the CertificateChoices contained in this certificate set. 
	 * 
	 * @return An array of CertificateChoices.
	 */
	public CertificateChoices[] getCertificateChoices() {

		CertificateChoices[] certChoices = new CertificateChoices[choices.size()];

    choices.copyInto(certChoices);
    
		return certChoices;
	}
	
	/**
	 * Get an array of the X.509, attribute and other certificates included in this certificate set.
	 * 
	 * @return The certificates included in this certificate set.
	 */
	public Certificate[] getCertificates() {

		// The size is taken once, and hasMoreElements guards against the vector shrinking while
		// the array is filled.
		int count = choices.size();
    Certificate[] certificates = new Certificate[count];

    Enumeration e = choices.elements();
    for (int i = 0; i < count; i++) {
      if (e.hasMoreElements()) {
        certificates[i] = ((CertificateChoices)e.nextElement()).getCertificate();
      }
    }

		return certificates;
  }

	/**
	 * Get an array of the other certificates included in this certificate set.
	 * 
	 * @return The other certificates included in this certificate set.
	 */
	public OtherCertificate[] getOtherCertificates() {

		Vector otherCerts = new Vector();

		for (Enumeration e = choices.elements(); e.hasMoreElements();) {
			Certificate cert = ((CertificateChoices) e.nextElement()).getCertificate();

			// Is this certificate an other certificate?
			if (cert instanceof OtherCertificate) {
				otherCerts.addElement(cert);
			}
    }

		OtherCertificate[] result = new OtherCertificate[otherCerts.size()];
		otherCerts.copyInto(result);

		return result;
  }

  /**
   * Returns the first X.509 certificate identified by the given identifier.
   *
   * @param id The identifier of the certificate.
   * @return The matching certificate, or <code>null</code> if none matches.
   */
  public X509Certificate getX509Certificate(CertificateIdentifier id) {
    for (Enumeration e = choices.elements(); e.hasMoreElements();) {
      Certificate cert = ((CertificateChoices) e.nextElement()).getCertificate();

      // Matching is on the type string "X.509", ignoring case. The first certificate, in set
      // order, that the identifier accepts is returned.
      if (cert.getType().equalsIgnoreCase("X.509")) {
        X509Certificate x509Cert = (X509Certificate) cert;
        if (id.identifiesCert(x509Cert)) {
          return x509Cert;
        }
      }
    }
    return null;
  }

	
	/**
	 * Get an array of the X.509 certificates included in this certificate set.
	 * 
	 * @return The X.509 certificates included in this certificate set.
	 */
	public X509Certificate[] getX509Certificates() {

    Vector x509Certs = new Vector();

		for (Enumeration e = choices.elements(); e.hasMoreElements();) {
			Certificate cert = ((CertificateChoices) e.nextElement()).getCertificate();
			// Is this certificate an X.509 certificate?
			if (cert instanceof X509Certificate) {
				x509Certs.addElement(cert);
			}
		}

		X509Certificate[] result = new X509Certificate[x509Certs.size()];
		x509Certs.copyInto(result);
		
		return result;
  }
	
	/**
	 * Tests if the set of CertificateChoices of this certificate set is empty.
	 * 
	 * @return <code>true</code> if the set of CertificateChoices is empty.
	 */
	public boolean isEmpty() {
		return choices.isEmpty();
	}
	
	/**
	 * Removes all certificates.
	 */
	public void removeAllCertificates() {
		choices.removeAllElements();
	}
	
  /**
   * Set the CertificateChoices.
   * 
   * @param choices
   *          The array of CertificateChoices to set.
   */
  public void setCertificateChoices(CertificateChoices[] choices) {
		
		// Old entries are removed first. Null entries in the new array are then skipped.
		this.choices.clear();
		
		addCertificateChoices(choices);
	}	

	/**
	 * Set the certificates. The only supported certificate types are
	 * iaik.x509.X509Certificate, iaik.x509.attr.AttributeCertificate or
	 * iaik.cms.OtherCertificate.
	 * 
	 * @param certs
	 *          The certificates to set (old ones are removed).
	 */
	public void setCertificates(Certificate[] certs) {

    // Removal happens before validation. If an element is rejected, the set keeps only the
    // certificates added before it.
    choices.removeAllElements();

    addCertificates(certs);
  }
	
	/**
	 * Get the current size of the set of CertificateChoices.
	 * 
	 * @return The size of the certificate choices set.
	 */
	public int size() {
		return choices.size();
	}

	/**
	 * Get this CertificateSet in ASN.1 syntax.
	 * 
	 * @return This CertificateSet in ASN.1 syntax.
	 * @exception CodingException
	 *              If the ASN.1 encoding could not be created.
	 */
	public ASN1Object toASN1Object() throws CodingException {

		ConstructedType certs = new SET();

		for (Enumeration e = choices.elements(); e.hasMoreElements();) {
			certs.addComponent(((CertificateChoices) e.nextElement()).toASN1Object());
		}

		return certs;
	}
	
	/**
	 * Return the CertificateSet as string representation.
	 * 
	 * @return The string representation of this certificate set.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append("Certificates: " + choices.size());

		sb.append(" -- " + countAttributeCertificates()
				+ " attribute certificate(s), ");
		sb.append(countOtherCertificates() + " other certificate(s)\n");

		return sb.toString();
  }

	/**
	 * Write this CertificateSet to the given OutputStream.
	 * 
	 * @param out
	 *          The OutputStream to write the ASN.1 encoding.
	 * @exception IOException
	 *              If ASN.1 encoding or writing fails.
	 */
	public void writeTo(OutputStream out) throws IOException {
		
		try {
			// Always encoded through toASN1Object. Each CertificateChoices still uses its own
			// cached encoding when one was kept.
			DerCoder.encodeTo(toASN1Object(), out);
		} catch (CodingException ex) {
			throw new IOException(ex.toString());
		}
	}
}
