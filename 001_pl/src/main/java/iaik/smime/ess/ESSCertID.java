package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.DebugCMS;
import iaik.cms.SecurityProvider;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

/**
 * ESSCertID attribute instance.
 *
 */
public class ESSCertID implements ASN1Type {

  /**
   * Debug mode.
   */
  private static boolean debugMode = false;


  static {
    // The flag can only be enabled when global CMS debug mode is on and this class also requests
    // it.
    debugMode = DebugCMS.getDebugMode() && debugMode;
  }


  /**
   * The default hash algorithm for this class.
   *
   * @see ESSCertID
   */
  private static final AlgorithmID defaultHashAlgorithm = (AlgorithmID) AlgorithmID.sha1
      .clone();


  /**
   * The hash algorithm identifier.
   */
  AlgorithmID hashAlgorithm;


  /**
   * The hash value of certificate.
   */
  byte[] certHash;


  /**
   * The IssuerSerial value.
   */
  ESSIssuerSerial issuerSerial;


  /**
   * The SecurityProvider instance.
   */
  SecurityProvider securityProvider;


  /**
   * Creates an empty ASN encoding object for ESSCertID.
   */
  public ESSCertID() {
    // A clone is used so that changing this instance's algorithm can never alter the shared static
    // default.
    this((AlgorithmID) defaultHashAlgorithm.clone());
  }


  /**
   * Creates an ESSCertID instance for given ASN encoding.
   *
   * @param asn1Object
   *          the ASN encoding of the ESSCertID.
   * @throws CodingException
   *           if the encoding is not valid.
   * @throws NullPointerException
   *           if the input argument is <code>null</code>.
   */
  public ESSCertID(ASN1Object asn1Object) throws CodingException {
    if (asn1Object == null) {
      throw new NullPointerException("ASN.1 object must mot be null!");
    }
    decode(asn1Object);
  }


  /**
   * Creates an empty ESSCertID instance with the given hash algorithm
   * identifier.
   *
   * @param hashAlgorithm
   *          the hash algorithm identifier for this ESSCertID instance.
   * @throws NullPointerException
   *           if the input argument is <code>null</code>.
   */
  ESSCertID(AlgorithmID hashAlgorithm) {
    if (hashAlgorithm == null) {
      throw new NullPointerException("Hash algorithm must not be null!");
    }
    this.hashAlgorithm = hashAlgorithm;
  }


  /**
   * Creates an ESSCertID instance for the given certificate and hash
   * algorithm.
   *
   * @param hashAlgorithm
   *          the hash algorithm to comput the certificate hash value.
   * @param signingCert
   *          the certificate to create Hash for.
   * @param includeIssuerSerial
   *          decides whether to include the IssuerSerial term in this ESSCertID
   *          instance.
   * @param securityProvider
   *          the SecurityProvider instance used internally.
   * @throws NoSuchAlgorithmException
   *           if hash algorithm is not supported and cannot be fixed internally
   * @throws CertificateException
   *           if error encoding the signing certificate.
   */
  ESSCertID(AlgorithmID hashAlgorithm, Certificate signingCert,
      boolean includeIssuerSerial, SecurityProvider securityProvider)
      throws NoSuchAlgorithmException, CertificateException {

    this(hashAlgorithm);
    this.securityProvider = securityProvider;

    if (signingCert == null) {
      throw new NullPointerException("Certificate must mot be null!");
    }
    // The hash is computed before the issuer serial is built; a certificate that fails to encode
    // stops construction here.
    calculateCertHash(signingCert.getEncoded());

    if (includeIssuerSerial) {
      this.issuerSerial = new ESSIssuerSerial(signingCert);
    }
  }


  /**
   * Creates an ESSCertID instance for the given certificate with the default
   * hash algorithm and no security provider.
   *
   * @param signingCert
   *          the certificate to create Hash for.
   * @param includeIssuerSerial
   *          decides whether to include the IssuerSerial term in this ESSCertID
   *          instance.
   *
   * @throws NoSuchAlgorithmException
   *           if the default hash algorithm for this instance is not supported
   *           and cannot be fixed internally.
   * @throws CertificateException
   *           if error encoding the signing certificate.
   */
  public ESSCertID(Certificate signingCert, boolean includeIssuerSerial)
      throws NoSuchAlgorithmException, CertificateException {
    this(signingCert, includeIssuerSerial, null);
  }


  /**
   * Creates an ESSCertID instance for the given certificate with the default
   * hash algorithm and the given security provider.
   *
   * @param signingCert
   *          the certificate to create Hash for.
   * @param includeIssuerSerial
   *          decides whether to include the IssuerSerial term in this ESSCertID
   *          instance.
   * @param securityProvider
   *          the SecurityProvider instance used internally.
   *
   * @throws NoSuchAlgorithmException
   *           if hash algorithm is not supported and cannot be fixed internally.
   * @throws CertificateException
   *           if error encoding the signing certificate.
   */
  public ESSCertID(Certificate signingCert, boolean includeIssuerSerial,
      SecurityProvider securityProvider) throws NoSuchAlgorithmException,
      CertificateException {

    // Each instance receives its own clone of the default SHA-1 identifier.
    this((AlgorithmID) defaultHashAlgorithm.clone(), signingCert,
        includeIssuerSerial, securityProvider);
  }


  /**
   * Adds the algorithm ID encoding as the first component of the given ASN.1
   * object. The default implementation does nothing since the default algorithm
   * ID to be used in ESS CertID is SHA-1 and default algorithm IDs are not
   * explicitly encoded.
   *
   * @param sequence
   *          the ASN.1 object to add the algorithm ID component to.
   * @return the argument object.
   * @throws CodingException
   *           if encoding the algorithm component fails.
   */
  ASN1Object addAlgorithmComponent(ASN1Object sequence) throws CodingException {
    // Version 1 never encodes the algorithm, so the sequence begins directly with the hash.
    return sequence;
  }


  /**
   * Calculates the hash value of given encoded certificate, according to the
   * hash algorithm used in this ESSCertID instance.
   *
   * @param encodedCert
   *          the encoded certificate to create Hash for.
   * @throws NoSuchAlgorithmException
   *           if hash algorithm is not supported and cannot be fixed internally
   */
  public void calculateCertHash(byte[] encodedCert)
      throws NoSuchAlgorithmException {

    // Falls back to the global provider when none was set on this instance.
    SecurityProvider sProv = securityProvider != null ? securityProvider
        : SecurityProvider.getSecurityProvider();
    this.certHash = sProv.getHash(hashAlgorithm, encodedCert);
  }


  /**
   * Decodes this ESSCertID instance from the given ASN.1 object.
   *
   * @param asn1Object
   *          the encoded ESSCertID.
   * @throws CodingException
   *           if the ASN.1 structure contains invalid data or cannot be decoded
   *           into a ESSCertID.
   */
  public void decode(ASN1Object asn1Object) throws CodingException {

    int numOfComponents = asn1Object.countComponents();
    if (numOfComponents < 1) {
      throw new CodingException("Invalid number (" + numOfComponents
          + ") of components in ESSCertID!");
    }

    // Returns the index of the hash component: 0 for version 1, and 0 or 1 for version 2,
    // depending on whether an algorithm component is present.
    int i = decodeHashAlgorithm(asn1Object);

    // hash value of certificate
    ASN1Object component = asn1Object.getComponentAt(i++);
    // The value is cast to byte[]; a component whose value is not a byte array fails with
    // ClassCastException rather than CodingException.
    certHash = (byte[]) component.getValue();
    if (certHash == null) {
      throw new CodingException(
          "Invalid ESSCertID encoding: Missing cert hash!");
    }

    // Exactly one component may follow the hash, and it is the issuer serial; any other count is
    // rejected.
    if (numOfComponents == (i + 1)) {
      // IssuerSerial
      this.issuerSerial = new ESSIssuerSerial(asn1Object.getComponentAt(i));
    } else if (numOfComponents != i) {
      throw new CodingException("Invalid number (" + numOfComponents
          + ") of components in ESSCertID!");
    }
  }


  /**
   * Indicates whether the given object is equal to this one.
   *
   * @param obj
   *          the reference object with which to compare.
   * @return <code>true</code> if this object is the same as the obj argument;
   *         <code>false</code> otherwise.
   */
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof ESSCertID)) {
      return false;
    }
    ESSCertID other = (ESSCertID) obj;

    // Equality requires the same algorithm and hash bytes, and an issuer serial that is either
    // absent on both sides or equal on both.
    if (hashAlgorithm.equals(other.hashAlgorithm)) {
      if (((certHash == null) && (other.certHash == null))
          || ((certHash != null) && (other.certHash != null) && CryptoUtils
              .equalsBlock(certHash, other.certHash))) {

        if ((issuerSerial != null) && (other.issuerSerial != null)) {
          return issuerSerial.equals(other.issuerSerial);
        } else {
          return ((issuerSerial == null) && (other.issuerSerial == null));
        }
      }
    }

    return false;
  }


  /**
   * Returns the hash value of the identified certificate.
   *
   * @return the hash value of the identified certificate.
   */
  public byte[] getCertHash() {
    return this.certHash;
  }


  /**
   * Returns the hashAlgorithm identifier of this ESSCertID instance.
   *
   * @return the hashAlgorithm identifier of this ESSCertID instance.
   */
  public AlgorithmID getHashAlgorithm() {
    return hashAlgorithm;
  }


  /**
   * Returns the issuer serial of the referenced certificate, or
   * <code>null</code> it none was set.
   *
   * @return the issuer serial of the referenced certificate.
   */
  public ESSIssuerSerial getIssuerSerial() {
    return issuerSerial;
  }


  /**
   * Returns the securityProvider for this ESSCertID instance.
   *
   * @return the securityProvider for this ESSCertID instance.
   */
  public SecurityProvider getSecurityProvider() {
    return securityProvider;
  }


  /**
   * Returns the version of this ESSCertId:
   * <tt>1</tt> for ESSCertID, <tt>2</tt> for ESSCertIDv2.
   *
   * @return the version of this ESSCertId.
   */
  int getVersion() {
    return 1;
  }


  /**
   * Returns a hash code for this ESSCertID instance.
   *
   * @return a hash code for this ESSCertID instance.
   */
  public int hashCode() {
    // Hashes only certHash; this stays consistent with equals because equal instances always have
    // equal hashes.
    return Util.calculateHashCode(this.certHash);
  }


  /**
   * Checks whether this ESSCertID identifies the given certificate.
   *
   * @param cert
   *          the certificate to be checked.
   * @return <code>true</code> if this ESSCertID identifies the given
   *         certificate; <code>false</code> otherwise.
   * @throws NoSuchAlgorithmException
   *           if the hash algorithm of this object is not supported.
   */
  public boolean identifiesCert(Certificate cert)
      throws NoSuchAlgorithmException {
    try {
      // Builds a comparison ID with this instance's provider, including the issuer serial only if
      // this instance has one, so equals compares like with like. For version 1 the default
      // algorithm is used.
      return equals(new ESSCertID(cert, issuerSerial != null, securityProvider));
    } catch (CertificateException e) {
      // error when trying to encode the given certtificate
    }
    return false;
  }


  /**
   * Internal decode method.
   *
   * @see ESSCertIDv2#decodeHashAlgorithm(iaik.asn1.ASN1Object)
   *
   * @param asn1Object
   *          the encoded ESSCertID.
   * @return The position of the first info field (hash value).
   * @throws CodingException
   *           if the ASN.1 object does not represent a ESSCertID object.
   */
  int decodeHashAlgorithm(ASN1Object asn1Object) throws CodingException {
    // the default algorithm ID is not encoded
    this.hashAlgorithm = (AlgorithmID) defaultHashAlgorithm.clone();
    // The hash is always at index 0 because version 1 never carries an algorithm component.
    return 0;
  }


  /**
   * Sets the hash value of this ESSCertID instance.
   *
   * @param certHash
   *          the hash value of the referenced certificate.
   */
  public void setCertHash(byte[] certHash) {
    if (certHash == null) {
      throw new IllegalArgumentException(
          "Cert hash is not allowed to be null!");
    }
    // The array is stored as given, so later changes made by the caller are visible in this
    // instance.
    this.certHash = certHash;
  }


  /**
   * Sets the issuer serial of this ESSCertID instance.
   *
   * @param issuerSerial
   *          the issuer serial of the referenced certificate.
   */
  public void setIssuerSerial(ESSIssuerSerial issuerSerial) {
    this.issuerSerial = issuerSerial;
  }


  /**
   * Sets the securityProvider for this ESSCertID instance.
   *
   * @param securityProvider
   *          the securityProvider for this ESSCertID instance.
   */
  public void setSecurityProvider(SecurityProvider securityProvider) {
    this.securityProvider = securityProvider;
  }


  /**
   * Returns the ASN.1 encoding of this ESSCertID instance.
   *
   * @return the ASN.1 encoding of this ESSCertID instance.
   */
  public ASN1Object toASN1Object() {
    // the default algorithm ID is not encoded
    if (certHash != null) {

      ConstructedType essCertIDSequence = new SEQUENCE();

      try {
        // Subclasses may place an algorithm identifier ahead of the hash; it must be added before
        // the hash to keep component order.
        addAlgorithmComponent(essCertIDSequence);
      } catch (CodingException e) {
        throw new ESSRuntimeException("Error encoding hash algorithm: " + e);
      }

      // add cert hash
      essCertIDSequence.addComponent(new OCTET_STRING(certHash));

      // add issuerSerial (only if desired)
      if (issuerSerial != null) {
        // The issuer serial is added last, as decode expects it after the hash.
        essCertIDSequence.addComponent(issuerSerial.toASN1Object());
      }
      return essCertIDSequence;
    }
    // Encoding is refused without a hash, since the hash is the only required field.
    throw new RuntimeException("Cannot encode this ESSCertID: Missing cert hash!");
  }


  /**
   * Returns this ESSCertID instance encoded as String.
   *
   * @return a textual representation of this ESSCertID instance.
   */
  public String toString() {

    StringBuffer sb = new StringBuffer();
    sb.append("Hash algorithm: " + hashAlgorithm);
    sb.append("\nCertHash: " + Util.toString(certHash) + "\n");

    if (issuerSerial != null) {
      sb.append("IssuerSerial: " + issuerSerial);
    }

    return sb.toString();
  }

}
