package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.attr.AttributeCertificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.Certificate;

/**
 * Holds the optional certificates ([0]) and revocation information ([1]) of a CMS originator; both
 * fields start as empty collections, so getters never return null unless a setter passed null.
 */
public class OriginatorInfo
{

  /**
   * Debug flag.
   */
  private static boolean debug_ = false;
    
  static {
    // Debug output stays off unless both the global CMS debug mode and this local flag are true.
    debug_ = DebugCMS.getDebugMode() && debug_; // final evaluation
  }

  /**
   * the certificates of the OriginatorInfo
   */
  private CertificateSet certificateSet_;

  /**
   * the revocationInfoChoices of the OriginatorInfo
   */
  private RevocationInfoChoices crls_;

  /**
   * Creates a new OriginatorInfo.
   */
  public OriginatorInfo() {
    certificateSet_ = new CertificateSet();
    crls_ = new RevocationInfoChoices();
  }

  /**
   * Creates a new OriginatorInfo from the given ASN.1 object.
   * 
   * @param asn1
   *            An ASN1Object that contains a OriginatorInfo.
   * @exception CMSParsingException
   *                The ASN1Object does not contain a valid OriginatorInfo.
   */
  public OriginatorInfo(ASN1Object asn1)
    throws CMSParsingException
  {
    // Start from empty sets so a field absent from the encoding stays empty rather than null.
    this();
    decode(asn1);
  }

  /**
   * Creates a new OriginatorInfo.
   * 
   * @param in
   *            A DerInputStream that contains a OriginatorInfo.
   * @exception CMSParsingException
   *                The DerInputStream does not contain a valid OriginatorInfo.
   */
  public OriginatorInfo(InputStream in)
    throws CMSParsingException, IOException
  {
    this();
    decode(in);
  }

  /**
   * Whether this OriginatorInfo contains CRLs.
   * 
   * @return Returns true if it is allowed to call getCRL(), false otherwise.
   */
  public boolean containsCRLs() {
    return !crls_.isEmpty();
  }

  /**
   * Whether this OriginatorInfo contains certificates.
   * 
   * @return Returns true if it is allowed to call getCertificates(), false
   *         otherwise.
   */
  public boolean containsCertificates() {
    return (!certificateSet_.isEmpty());
  }

  /**
   * Decodes this OriginatorInfo from the given ASN.1 object.
   * 
   * @param asn1
   *            The ASN1 object containing the OriginatorInfo.
   * @exception CMSParsingException
   *                The ASN1Object does not contain a valid OriginatorInfo
   *                structure.
   */
  public void decode(ASN1Object asn1)
    throws CMSParsingException
  {
    // Re-encodes the ASN.1 object and parses it through the stream path so both decode entry
    // points share one parser.
    byte[] encoded = DerCoder.encode(asn1);
    if (encoded == null) {
      throw new CMSParsingException("Cannot decode OriginatorInfo!");
    }

    try {
      decode(new ByteArrayInputStream(encoded));
    }
    catch (Exception e) {
      throw new CMSParsingException(e.getMessage());
    }
  }

  /**
   * Decodes this OriginatorInfo from the given input stream.
   * 
   * @param in
   *            A DerInputStream that contains a OriginatorInfo.
   * @exception CMSParsingException
   *                The DerInputStream does not contain a valid OriginatorInfo.
   */
  public void decode(InputStream in)
    throws IOException, CMSParsingException
  {
    // Wrap plain streams so the context-specific tag reading below is available.
    if (!(in instanceof DerInputStream)) {
      in = new DerInputStream(in);
    }
    DerInputStream sequence = ((DerInputStream) in).readSequence();
    try {
      // Tags may appear in any order; a repeated tag replaces the set read earlier.
      while (sequence.nextIsContextSpecific()) {
        // implicitly tagged SET OF
        int tag = sequence.readContextSpecific(17);
        switch (tag) {
          case 0:
            certificateSet_ = new CertificateSet(sequence);
            break;

          case 1:
            crls_ = new RevocationInfoChoices(sequence);
            break;

          default:
            throw new CMSParsingException("Invalid implicit tag "
              + tag + "!");
        }
      }
    }
    catch (CMSParsingException ex) {
      // Tag errors are rethrown as IOException, which decode(ASN1Object) converts back into
      // CMSParsingException carrying only the message.
      throw new IOException("Error parsing Object! " + ex.getMessage());
    }
  }

  /**
   * Get all selected attribute certificates in the certificate set of this
   * OriginatorInfo
   */
  public AttributeCertificate[] getAttributeCertificates() {
    return certificateSet_.getAttributeCertificates();
  }

  /**
   * Get all selected CRLs of this OriginatorInfo
   * 
   * @return the X.509 CRLs of this OriginatorInfo.
   */
  public X509CRL[] getCRLs() {
    return crls_.getX509CRLs();
  }

  /**
   * Get the certificate identified by the given CertificateIdentifier.
   * 
   * @param certificateIdentifier
   *            The CertificateIdentifier to identify the Certificate.
   * @exception CMSException
   *                The Certificate cannot be found, or the encapsulated object
   *                is not a X.509 certificate.
   */
  public X509Certificate getCertificate(CertificateIdentifier certificateIdentifier)
    throws CMSException
  {

    // Guards against a null set installed through setCertificateSet.
    if (certificateSet_ == null) {
      throw new CMSException("Certificate not found!");
    }

    X509Certificate cert = certificateSet_.getX509Certificate(certificateIdentifier);
    if (cert == null) {
      throw new CMSException("Certificate not found!");
    }
    return cert;
  }

  /**
   * Get a CertificateSet holding the certificates of this
   * OriginatorInfo.
   * 
   * @return the CertificateSet of this OriginatorInfo.
   */
  public CertificateSet getCertificateSet() {
    return certificateSet_;
  }

  /**
   * Get the selected certificates from the certificate set of this
   * OriginatorInfo.
   */
  public Certificate[] getCertificates() {
    return certificateSet_.getCertificates();
  }

  /**
   * Get the OtherCertificates included in this OriginatorInfo.
   * 
   * @return The OtherCertificates included in this OriginatorInfo.
   */
  public OtherCertificate[] getOtherCertificates() {
    return certificateSet_.getOtherCertificates();
  }

  /**
   * Get the OtherRevocationInfos included in this OriginatorInfo.
   * 
   * @return The OtherRevocationInfos included in this OriginatorInfo.
   */
  public OtherRevocationInfo[] getOtherRevocationInfos() {
    return crls_.getOtherRevocationInfos();
  }

  /**
   * Get the RevocationInfoChoices.
   * 
   * @return The RevocationInfoChoices.
   */
  public RevocationInfoChoices getRevocationInfoChoices() {
    return crls_;
  }

  /**
   * Get all X.509 certificates in the certificate set of this OriginatorInfo
   */
  public X509Certificate[] getX509Certificates() {
    return certificateSet_.getX509Certificates();
  }

  /**
   * Tells if this OriginatorInfo is empty.
   * 
   * @return true if it does not contain any certificates, crls or other information,
   *         false otherwise.
   */
  public boolean isEmpty() {
    return (certificateSet_.isEmpty() && crls_.isEmpty());
  }

  /**
   * Set the crls of this OriginatorInfo.
   * 
   * @param crls
   *            The x509CRLs to set. If null or empty, all revocation
   *            information is removed.
   */
  public void setCRLs(X509CRL[] crls) {
    // Null and empty arrays both clear the existing revocation info instead of replacing the
    // holder.
    if ((crls == null) || (crls.length == 0)) {
      crls_.removeAllRevocationInfos();
    }
    else {
      crls_.setRevocationInfos(crls);
    }
  }

  /**
   * Set the certificateSet of this OriginatorInfo.
   * 
   * @param certificateSet
   *            the CertificateSet to set.
   */
  public void setCertificateSet(CertificateSet certificateSet) {
    // The given set is stored without copying, so later changes to it are visible here; null is
    // accepted and skipped when encoding.
    certificateSet_ = certificateSet;
  }

  /**
   * Set the list of certificats to be included in this OriginatorInfo.
   * 
   * @param certificates
   *            The list of certificates to include.
   */
  public void setCertificates(Certificate[] certificates) {
    certificateSet_.setCertificates(certificates);
  }

  /**
   * Set the revocation info choices.
   * 
   * @param revInfoChoices
   *            The RevocationInfoChoices to set.
   */
  public void setRevocationInfoChoices(RevocationInfoChoices revInfoChoices) {
    // Null clears the current holder in place rather than storing null, so containsCRLs and
    // getCRLs keep working.
    if (revInfoChoices == null) {
      crls_.removeAllRevocationInfos();
    }
    else {
      crls_ = revInfoChoices;
    }
  }

  /**
   * Returns the ASN.1 representation of this OriginatorInfo.
   */
  public ASN1Object toASN1Object()
    throws CMSException
  {

    ConstructedType asn1 = new SEQUENCE();
    try {
      // Empty sets are omitted so an empty OriginatorInfo encodes as an empty SEQUENCE.
      if (certificateSet_ != null && !certificateSet_.isEmpty()) {
        asn1.addComponent(new CON_SPEC(0, certificateSet_.toASN1Object(), true));
      }
      if (crls_ != null && !crls_.isEmpty()) {
        asn1.addComponent(new CON_SPEC(1, crls_.toASN1Object(), true));
      }
    }
    catch (CodingException e) {
      throw new CMSException(e.toString());
    }
    return asn1;
  }

  /**
   * Returns all certificates, CRLs and other revocation info's identified
   * by this OriginatorInfo.
   * 
   * @return a String representation of certificates, CRLs and other
   *     	     revocation information.
   */
  public String toString() {
    StringBuffer buf = new StringBuffer();
    if (certificateSet_ != null) {
      buf.append(certificateSet_);
    }
    if (crls_ != null) {
      buf.append(crls_);
    }
    return buf.toString();
  }

  /**
   * write DER encoding to outputStream;
   * 
   * @param outputStream
   *            the OutputStream to write to.
   */
  public void writeTo(OutputStream outputStream)
    throws IOException
  {
    try {
      // An encoding failure surfaces as IOException, matching the stream contract of this method.
      DerCoder.encodeTo(toASN1Object(), outputStream);   
    }
    catch (CMSException e) {
      throw new IOException(e.toString());
    }
  }

}
