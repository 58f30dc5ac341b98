package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.PolicyInformation;
import iaik.cms.CertificateSet;
import iaik.cms.DebugCMS;
import iaik.cms.SecurityProvider;
import iaik.utils.CryptoUtils;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.attr.AttributeCertificate;
import iaik.x509.extensions.CertificatePolicies;

import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Vector;

/**
 * The SigningCertificate ESS attribute. It identifies the signer's certificate (first entry) and
 * optionally further certificates of the signer's certificate chain, and may carry policy
 * information.<br>
 * <br>
 * Encoded structure:<br>
 * <br>
 * SigningCertificate ::= SEQUENCE {<br>
 * certs SEQUENCE OF ESSCertID,<br>
 * policies SEQUENCE OF PolicyInformation OPTIONAL<br>
 * }
 */
public class SigningCertificate extends ESSAttributeValue {

  private static boolean debug = false;

  static {
    // Debug output is enabled only when the global CMS debug mode is on and this class's own flag
    // is also true.
    debug = DebugCMS.getDebugMode() && debug;
    // Registers this class under the signingCertificate OID, so that decoding a generic Attribute
    // with that type yields a SigningCertificate. classCache is filled on first use and reused
    // afterwards.
    Attribute.register(ObjectID.signingCertificate,
                       SigningCertificate.classCache != null ? SigningCertificate.classCache : (classCache = classForName(
            "iaik.smime.ess.SigningCertificate")));
  }


  /**
   * OID which identifies this attribute.
   */
  public final static ObjectID oid = ObjectID.signingCertificate;


  /**
   * CertIDs of the signing certificates.
   */
  private ESSCertID[] certIDs;


  private PolicyInformation[] policies;


  private SecurityProvider securityProvider;

  /**
   * The ASN.1 encoded value. Is set if this object is created by decoding an ASN1 structure. It
   * saves the effort to re-encode this value if it has to be converted into an ASN1 structure (see
   * toASN1Object()). Set to null if one of its fields is changed.
   */
  ASN1Object encodedValue;


  /**
   * This field is used by the Class#forName trick to lookup the implementing class.
   */
  static Class classCache;


  /**
   * Default Constructor.
   */
  public SigningCertificate() { }


  /**
   * Create a new SigningCertificate. The given Asn1Object will be decoded in the constructor of
   * this class.
   *
   * @param  asn1Object  the ASN.1 encoded SigningCertificate
   *
   * @exception  CodingException  if decoding error
   */
  public SigningCertificate(final ASN1Object asn1Object)
    throws CodingException {
    this();
    decode(asn1Object);
  }


  /**
   * Create a new SigningCertificate, containing all certificates of the given set.
   *
   * @param  certs            all signers's certificates.
   * @param  useDefaultHash   if true, the default hash algorithm is used to calculate the
   *                          certificate hash.
   *
   * @exception  NoSuchAlgorithmException  if the hash algorithm is not supported.
   */
  public SigningCertificate(final CertificateSet certs, final boolean useDefaultHash)
    throws NoSuchAlgorithmException, CertificateException {
    // Uses every certificate of the set, in the set's order, so the set's first entry must be the
    // signer's X.509 certificate.
    this(certs.getCertificates(), useDefaultHash);
  }


  /**
   * Create a new SigningCertificate. CAUTION: In this design, the first ESSCertID identifies the
   * signer's certificate, the following ESSCertIDs identify the other certificates of the
   * certificate chain up to the CA.
   *
   * @param  certIDs  the hash and name of the signing certificates.
   *
   * @exception  IllegalArgumentException  if invalid ESSCertID version
   */
  public SigningCertificate(final ESSCertID[] certIDs) throws IllegalArgumentException {
    this();
    // Only version 1 IDs are accepted. A null element in the array causes a NullPointerException
    // here.
    validateIds(certIDs);
    // The caller's array is stored by reference, so changing its entries later changes this
    // attribute. A null array is accepted and leaves certIDs null.
    this.certIDs = certIDs;
  }


  /**
   * Add the given certificates to the SigningCertificate. In the first certificate the information
   * about the sender must be present. It is also possible to pass certificates already being in the
   * SigningCertificate, but of course this would result in double entries in the SigningCertificate
   * object.
   *
   * @param  certs          the signer's certificate (in [0]) and the signers's certificate chain
   *                        (using the default hash algorithm and no specific security provider).
   *
   * @exception  CertificateException      if certs[0] is not instance of X509Certificate.
   * @exception  NoSuchAlgorithmException  if the hash algorithm is not supported.
   */
  public SigningCertificate(final Certificate[] certs)
    throws NoSuchAlgorithmException, CertificateException {
    // The default hash algorithm is used, with no specific provider.
    this(certs, true, null);
  }


  /**
   * Constructor taking an optional AlgorithmID for hash calculation. The first certificate must be
   * an X.509 public key certificate; the others may be X.509 or attribute certificates.
   *
   * @param  certs           the signer's certificate (in [0]) and the signers's certificate chain.
   * @param  digAlgId        algorithm used for calculating the hash values.
   * @param  useDefaultHash  if true, the default hash algorithm is used to calculate the
   *                         certificate hash.
   * @param  securityProvider  specific security provider used for cryptographic operations
   *                           needed for this class (e.g. when it comes to digest-algorithm
   *                           lookup), may be null.
   *
   * @exception  NoSuchAlgorithmException  if the hash algorithm is not supported.
   * @exception  CertificateException      if certs[0] is not instance of X509Certificate.
   */
  SigningCertificate(final Certificate[] certs,
                         final AlgorithmID digAlgId,
                         final boolean useDefaultHash,
                         final SecurityProvider securityProvider)
    throws NoSuchAlgorithmException, CertificateException {
    this();

    if (certs == null) {
      throw new NullPointerException("Cannot create SigningCertificate from null certificates!");
    }
    // An empty array fails here with an ArrayIndexOutOfBoundsException, not a
    // CertificateException. Only the first certificate must be an X.509 public key certificate.
    if (!(certs[0] instanceof X509Certificate)) {
      throw new CertificateException("Cannot create SigningCertificate attribute. First cert has to be an X.509 public key certificate!");
    }
    this.securityProvider = securityProvider;

    Vector v = new Vector();
    // The signer's ID is added first to keep the rule that certIDs[0] identifies the signer.
    // isSignerCertificate and hashCode depend on that rule.
    v.addElement(createCertID((X509Certificate) certs[0], digAlgId, useDefaultHash, this.securityProvider));

    // all certs, except the first one, are added to the v
    if (certs.length > 1) {
      for (int i = 1; i < certs.length; i++) {
        // Later entries may be X.509 or attribute certificates. Any other type makes createCertID
        // throw an IllegalArgumentException.
        v.addElement(createCertID(certs[i], digAlgId, useDefaultHash, this.securityProvider));
      }
    }

    this.certIDs = new ESSCertID[v.size()];
    v.copyInto(this.certIDs);
  }


  /**
   * Constructor that allows to set useDefaultHash flag.
   *
   * @param  certs           the signer's certificate (in [0]) and the signers's certificate chain.
   * @param  useDefaultHash  if true, the default hash algorithm is used to calculate the
   *                         certificate hash.
   *
   * @exception  NoSuchAlgorithmException  if the hash algorithm is not supported.
   */
  public SigningCertificate(final Certificate[] certs, final boolean useDefaultHash)
    throws NoSuchAlgorithmException, CertificateException {
    this(certs, useDefaultHash, null);
  }


  /**
   * Constructor that optionally takes a SecurityProvider. The provider is used to perform hash
   * operations when adding certificates to the internal list of certificate IDs.
   *
   * @param  certs           the signer's certificate (in [0]) and the signers's certificate chain
   * @param  useDefaultHash  if true, the default hash algorithm is used to calculate the
   *                         certificate hash.
   * @param  securityProvider  specific security provider used for cryptographic operations
   *                           needed for this class (e.g. when it comes to digest-algorithm
   *                           lookup), may be null.
   *
   * @exception  NoSuchAlgorithmException  if the hash algorithm is not supported.
   * @exception  CertificateException      if certs[0] is not instance of X509Certificate.
   */
  public SigningCertificate(final Certificate[] certs,
                            final boolean useDefaultHash,
                            final SecurityProvider securityProvider)
    throws NoSuchAlgorithmException, CertificateException {
    // No explicit digest AlgorithmID is passed on. createCertID does not pass digAlgId to
    // ESSCertID, so the hash choice depends only on useDefaultHash.
    this(certs, null, useDefaultHash, securityProvider);
  }


  /**
   * This method validates the given ESSCertIDs.
   *
   * @param  certIDs  the list of ESSCertIDs to validate
   *
   * @exception  IllegalArgumentException  if invalid ESSCertID version
   */
  void validateIds(final ESSCertID[] certIDs) throws IllegalArgumentException {
    if (certIDs != null) {
      for (int i = 0; i < certIDs.length; i++) {
        // The version is compared against 1 literally. Any other value rejects the whole array
        // before anything is stored.
        if (certIDs[i].getVersion() != 1) {
          throw new IllegalArgumentException("Only V1 ESSCertIDs allowed for SigningCertificate attribute");
        }
      }
    }
  }


  /**
   * Helper method.
   *
   * @param  className  Name of the class to lookup.
   *
   * @return  Class
   */
  static Class classForName(final String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      // Turns the checked lookup failure into an Error, so a missing class aborts static
      // initialisation instead of leaving the OID unregistered.
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }


  /**
   * This method clears the ASN.1 encoded value. It has to be called whenever the gets and sets of
   * this class are used to alter this object.
   */
  void invalidateEncoding() {
    encodedValue = null;
  }


  /**
   * Returns the number of policies.
   *
   * @return  the number of policies present in this SigningCertificate
   */
  public int countPolicies() {
    return (this.policies == null) ? 0 : this.policies.length;
  }


  /**
   * Creates an ESSCertID for the given X.509 or attribute certificate.
   *
   * @param  cert            the certificate to create the ESSCertID for
   * @param  digAlgId        the digest algorithm ID
   * @param  useDefaultHash  whether the default hash algorithm is used
   * @param  securityProvider  the security provider to use, may be null
   * @return  a new ESSCertID for the given certificate
   *
   * @exception  CertificateException      if certificate operation fails
   * @exception  NoSuchAlgorithmException  if certificate operation fails
   * @exception  IllegalArgumentException  if the certificate is of an unsupported type
   */
  ESSCertID createCertID(final Certificate cert,
                         final AlgorithmID digAlgId,
                         final boolean useDefaultHash,
                         final SecurityProvider securityProvider)
    throws CertificateException, NoSuchAlgorithmException {

    ESSCertID certCTI;
    if (cert instanceof X509Certificate) {
      certCTI = new ESSCertID((X509Certificate) cert, useDefaultHash, securityProvider);
    } else if (cert instanceof AttributeCertificate) {
      certCTI = new ESSCertID((AttributeCertificate) cert, useDefaultHash, securityProvider);
    } else {
      throw new IllegalArgumentException("Cannot create CertID. " + "Certificate has to be X509Certificte or AttributeCertificate!");
    }

    return certCTI;
  }


  /**
   * Decodes this ESSAttributeValue from a ASN1 object.
   *
   * @param  asn1ESSAttrValue          the ASN1 object containing the ESS information
   * @exception  CodingException  if decoding error
   */
  public void decode(final ASN1Object asn1ESSAttrValue) throws CodingException {
    // lets decode the CertID(s)
    ASN1Object asn1Certs = asn1ESSAttrValue.getComponentAt(0);
    // Component 0 is the mandatory certs SEQUENCE. Its component count sets the size of certIDs,
    // so an empty SEQUENCE yields an empty array rather than null.
    int count = asn1Certs.countComponents();
    this.certIDs = new ESSCertID[count];

    for (int i = 0; i < count; i++) {
      this.certIDs[i] = decodeCertID(asn1Certs.getComponentAt(i));
    }

    // decode the policy
    if (asn1ESSAttrValue.countComponents() == 2) {
      asn1Certs = asn1ESSAttrValue.getComponentAt(1);
      count = asn1Certs.countComponents();
      this.policies = new PolicyInformation[count];

      for (int i = 0; i < count; i++) {
        this.policies[i] = new PolicyInformation(asn1Certs.getComponentAt(i));
      }
    }

    // save the encoded value because this object is not altered
    this.encodedValue = asn1ESSAttrValue;
  }


  /**
   * Test for equality with given Object.
   *
   * @param  other    the object to compare this SigningCertificate to.
   *
   * @return  true if objects are equal, false otherwise
   */
  public boolean equals(final Object other) {
    if (this == other) {
      return true;
    }

    if (!(other instanceof SigningCertificate)) {
      return false;
    }

    // Equality compares the DER encodings. A decoded instance compares by the structure it was
    // decoded from, because toASN1Object returns the cached encodedValue while it is set.
    return CryptoUtils.equalsBlock(DerCoder.encode(toASN1Object()), DerCoder.encode(((SigningCertificate) other).toASN1Object()));
  }


  /**
   * Get the attribute type. The attribute type uniquely determines the ESS attribute type. ESS
   * attributes are represented by instances of classes derived from ESSAttributeValue.
   *
   * @return  The attribute type.
   */
  public ObjectID getAttributeType() {
    return oid;
  }


  /**
   * Identify all authorized signers' certificate in an array of Certificates. CAUTION: This only
   * works if you added more than one certificate to the SigningCertificate object! Otherwise it is
   * impossible to find out which sender of a number of co-senders is the signer! If you added only
   * the signer's certificate to the SigningCertificate, the list of given Certificates is returned
   * unchanged.
   *
   * @param  certificates  the certificates to be tested.
   * @return  All the signers's certificates in the given certificate array, null if none was found
   */
  public Certificate[] getAuthorizedCertificates(final Certificate[] certificates) {
    return filterCertificates(certificates, true);
  }


  /**
   * Filter the given certificates according to the content of the SigningCertificate.
   *
   * @param certificates the certificates to be filtered
   * @param startAt1 if true the first certificate is not checked
   * @return the filtered certificates a new certificate array, or null
   * if no certificate is permitted.
   */
  private Certificate[] filterCertificates(final Certificate[] certificates, final boolean startAt1) {
    Certificate[] result = certificates;
    // With zero or one ESSCertID nothing is filtered, and the given array is returned as it is,
    // including null. With two or more IDs, a null array throws a NullPointerException in the loop
    // below.
    if (this.certIDs != null && this.certIDs.length > 1) {
      // if only one certID is present the signers certificate can't be identified
      Vector certsFound = new Vector();

      for (int i = 0; i < certificates.length; i++) {
        // With startAt1 the signer's ID at index 0 is skipped, so a certificate matches only the
        // chain entries from index 1 on.
        ESSCertID certID = findCertID(certificates[i], startAt1);

        if (certID != null) {
          certsFound.addElement(certificates[i]);
        }
      }

      // An empty match set gives null rather than an empty array, and callers test for null.
      if (certsFound.isEmpty()) {
        result = null;
      } else {
        result = new Certificate[certsFound.size()];
        certsFound.copyInto(result);
      }
    }

    return result;
  }


  /**
   * Find the ESSCertID that matches the given certificate.
   *
   * @param    certificate    the certificate to find the ESSCertID for
   *
   * @return   The appropriate ESSCertID, null, if the given certificate does not match this
   *           SigningCertificate.
   */
  public ESSCertID getESSCertID(final Certificate certificate) {
    if (certificate == null) {
      throw new NullPointerException("Certificate must not be null!");
    }

    return findCertID(certificate, false);
  }


  /**
   * Find the ESSCertID that matches the given certificate. If startAt1 is set, searching starts
   * at certIDs[1], skipping the signer's cert ID at certIDs[0].
   *
   * @param   certificate    the certificate to find the ESSCertID for
   * @param   startAt1       set to true if searching should start at the second certificate
   * @return  The appropriate ESSCertID, or null if none matches.
   */
  private ESSCertID findCertID(final Certificate certificate, final boolean startAt1) {
    ESSCertID result = null;
    // A NoSuchAlgorithmException from any entry ends the whole search and yields null, even if a
    // later ESSCertID could have matched the certificate.
    try {
      if (this.certIDs != null) {
        // Index 0 always holds the signer's ID, so starting at 1 skips exactly the signer.
        int start = startAt1 ? 1 : 0;
        for (int i = start; i < this.certIDs.length; i++) {
          ESSCertID certID = this.certIDs[i];

          if (certID.identifiesCert(certificate)) {
            result = certID;
            break;
          }
        }
      }
    } catch (NoSuchAlgorithmException ex) {
      // unknown algorithm type?
    }
    return result;
  }


  /**
   * This method returns all ESSCertIDs present in this SigningCertificate attribute.
   *
   * @return  all ESSCertIDs present in this SigningCertificate attribute. The first entry
   *          identifies the signer's certificate. The other ESSCertIDs identify the certificates in
   *          the certificate path to the certificate authority. It is possible that this method
   *          returns null, in the case no ESSCertIDs where set in this object!
   */
  public ESSCertID[] getESSCertIDs() {
    return this.certIDs;
  }


  /**
   * @return    The policies present in this SigningCertificate attribute. Note that OPTIONAL means
   *            this method could return null (because no policy has been set yet)!
   */
  public PolicyInformation[] getPolicies() {
    return this.policies;
  }


  /**
   * This method verifies the policy information present in the given certificates, and returns the
   * subset of the certificates that matches the policy information of this SigningCertificate.
   *
   * @param    certificates    the certificates to verify.
   *
   * @return   The valid certificates, null, if there are no valid certificates
   *           given.
   */
  public Certificate[] getPolicyInformationCerts(final Certificate[] certificates) {

    // Without stored policies, or without input, no filtering takes place, and the input is
    // returned unchanged.
    if (this.policies == null || certificates == null) {
      return certificates;
    }

    Certificate[] result = null;
    // The signer's own ID is included here (startAt1 false), so the signer certificate can pass.
    // With one ESSCertID or fewer, filterCertificates returns the input unchanged.
    Certificate[] filtered = filterCertificates(certificates, false);

    if (filtered != null) {
      Vector goodCerts = new Vector();

      for (int i = 0; i < filtered.length; i++) {
        // for every valid signing certificate..
        if (getPolicyInformations(filtered[i]) != null) {
          goodCerts.addElement(filtered[i]);
        }
      }

      if (!goodCerts.isEmpty()) {
        result = new Certificate[goodCerts.size()];
        goodCerts.copyInto(result);
      }
    }

    return result;
  }


  /**
   * This method returns all policy information present in the given certificate which match the
   * policies of the SigningCertificate.
   *
   * @param    certificate     the signing certificate
   *
   * @return   the policy information identifiers present in this
   *           signing certificate, null if no policy information is present in this certificate, or
   *           the extension could not be initialized
   */
  public PolicyInformation[] getPolicyInformations(final Certificate certificate) {
    Vector matchingPolicies = new Vector();
    // returns null if the CertificatePolicies extension cannot be initialized
    try {
      CertificatePolicies extension;

      if (certificate instanceof X509Certificate) {
        extension = (CertificatePolicies) ((X509Certificate) certificate)
          .getExtension(CertificatePolicies.oid);
      } else if (certificate instanceof AttributeCertificate) {
        extension = (CertificatePolicies) ((AttributeCertificate) certificate)
            .getExtension(CertificatePolicies.oid);
      } else {
        // This exception is not caught below and reaches the caller, unlike an extension init
        // failure, which yields null.
        throw new IllegalArgumentException("Only iaik.x509.X509Certificate and iaik.x509.attr.AttributeCertificate objects are allowed!");
      }


      if (extension != null) {
        PolicyInformation[] pColl = extension.getPolicyInformation();

        // any policy information present?
        if (pColl != null) {
          // no policies stored in this SigningCertificate? Return all..
          if (policies == null) {
            // With no stored policies, the certificate's own array is returned directly, with no
            // matching applied.
            return pColl;
          }

          // ..else return only the policies which are present in this SigningCertificate
          for (int i = 0; i < pColl.length; i++) {
            for (int j = 0; j < policies.length; j++) {
              // Matching compares policy identifiers only, and qualifiers are ignored. If the
              // stored policies repeat an identifier, the certificate policy is added once per
              // repeat.
              if (pColl[i].getPolicyIdentifier().equals(policies[j].getPolicyIdentifier())) {
                matchingPolicies.addElement(pColl[i]);
              }
            }
          }
        }
      }
    } catch (X509ExtensionInitException ex) {
      // A malformed CertificatePolicies extension is treated like an absent one, so the
      // certificate counts as having no matching policy.
      return null;
    }

    PolicyInformation[] result = null;
    // An empty result is reported as null, as it is for certificates without the extension.
    if (!matchingPolicies.isEmpty()) {
      result = new PolicyInformation[matchingPolicies.size()];
      matchingPolicies.copyInto(result);
    }

    return result;
  }


  /**
   * Get the SecurityProvider used for cryptographic operations needed for this class (e.g. when it
   * comes to digest-algorithm lookup).
   *
   * @return  SecurityProvider for cryptographic operations, or null if none has been set.
   */
  public SecurityProvider getSecurityProvider() {
    return this.securityProvider;
  }


  /**
   * Calculate hashCode for this SigningCertificate. The hashCode of the first ESSCertID is returned
   * or the super class implementation in case no ESSCertIDs are present.
   *
   * @return   The hashCode value of this SigningCertificate object
   */
  public int hashCode() {
    // check existence of ESSCertIDs
    if (this.certIDs != null && this.certIDs.length > 0) {
      // use the signer's cert ID
      return this.certIDs[0].hashCode();
    }

    // Objects with no ESSCertIDs fall back to identity hashing. Such objects can still compare
    // equal by encoding and yet have different hash codes.
    return super.hashCode();
  }


  /**
   * Is the given certificate identified as a signer's certificate by this SigningCertificate
   * attribute.
   *
   * @param  cert                       the certificate to check.
   * @return  true if cert is the signer's certificate, false otherwise.
   * @exception  NoSuchAlgorithmException  if the algorithm specified in the ESSCertID is not
   *                                       supported by the assigned SecurityProvider.
   */
  public boolean isSignerCertificate(final X509Certificate cert)
    throws NoSuchAlgorithmException {

    if (this.certIDs != null && this.certIDs.length > 0) {
      // Only the first ESSCertID is checked, since it is the one that identifies the signer.
      return this.certIDs[0].identifiesCert(cert);
    }

    // default to true if no certIDs were set!
    return true;
  }


  /**
   * Decode the certificate identifier from the given object.
   *
   * @param asn1 the object containing the certificate identifier.
   *
   * @return the certificate identifier
   */
  ESSCertID decodeCertID(final ASN1Object asn1)
    throws CodingException {

    return new ESSCertID(asn1);
  }


  /**
   * Sets the PolicyInformation of the SigningCertificate attribute.
   *
   * @param  policies  the policies to be set.
   */
  public void setPolicies(final PolicyInformation[] policies) {

    // update the internal array
    this.policies = policies;

    // invalidate the encoded value
    invalidateEncoding();
  }


  /**
   * Sets the SecurityProvider used for cryptographic operations needed for this class (e.g. when it
   * comes to digest-algorithm lookup).
   *
   * @param  securityProvider  the SecurityProvider used for cryptographic operations. If not null,
   *                           it is also set on all ESSCertIDs.
   */
  public void setSecurityProvider(final SecurityProvider securityProvider) {
    this.securityProvider = securityProvider;
    // A null provider is stored here but not pushed to the ESSCertIDs, which keep their current
    // provider.
    if (this.certIDs != null && securityProvider != null) {
      for (int i = 0; i < this.certIDs.length; i++) {
        // The provider is pushed down so that the ESSCertIDs' digest lookups use the same provider
        // as this attribute.
        this.certIDs[i].setSecurityProvider(this.securityProvider);
      }
    }
  }


  /**
   * Encodes this ESSAttributeValue.
   *
   * @return   The ASN1 representation of this ESSAttributeValue object, not null.
   */
  public ASN1Object toASN1Object() {
    // use the encoded value, if it is not altered..
    if (this.encodedValue != null) {
      // The cached structure is returned as is. Every setter that changes certIDs or policies must
      // call invalidateEncoding(), or stale data is encoded. Changing the security provider does
      // not affect the encoding and leaves the cache alone.
      return this.encodedValue;
    }

    // build a new structure, since this instance has changed
    ConstructedType result = new SEQUENCE();

    // add certs..
    ConstructedType certs = new SEQUENCE();
    if (this.certIDs != null) {
      for (int i = 0; i < this.certIDs.length; i++) {
        certs.addComponent(this.certIDs[i].toASN1Object());
      }
    }
    // The certs SEQUENCE is always written, even when empty or when certIDs is null, because it is
    // mandatory in the structure. The policies SEQUENCE is written only when policies is non-null.
    result.addComponent(certs);

    if (this.policies != null) {
      ConstructedType certChain = new SEQUENCE();
      for (int i = 0; i < this.policies.length; i++) {
        certChain.addComponent(this.policies[i].toASN1Object());
      }

      result.addComponent(certChain);
    }

    return result;
  }


  /**
   * Get a String representation of this SigningCertificate.
   *
   * @return   The String representation of this SigningCertificate object
   */
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("Signing Certificate:\n");

    if (this.certIDs != null) {
      for (int i = 0; i < this.certIDs.length; i++) {
        // Each ESSCertID's own toString supplies the content and the line breaks after the header
        // line.
        buf.append("certID[" + i + "]: \n" + this.certIDs[i]);
      }
    }

    if (this.policies != null) {
      for (int i = 0; i < this.policies.length; i++) {
        buf.append("policy[" + i + "]: \n" + this.policies[i] + "\n");
      }
    }

    return buf.toString();
  }

}
