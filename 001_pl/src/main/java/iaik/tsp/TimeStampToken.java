/*
 * Wraps a CMS SignedData whose encapsulated content is a TSTInfo, and supports three paths.
 * Parsing runs through the ASN1Object or byte constructors: super decodes the ContentInfo, then
 * parse pulls out the SignedData, TSTInfo, certificates, the single SignerInfo, its digest
 * algorithm and, if found, the signer certificate. Creation starts from a TSTInfo; the caller then
 * sets the private key, the signing certificate, optional extra certificates and the hash
 * algorithm, and calls signTimeStampToken, which builds the ESS signing-certificate attributes and
 * adds one SignerInfo. Verification checks the signature against a TSA certificate and then its
 * key usages, under a static flag that all instances share.
 */
package iaik.tsp;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.Attributes;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.CertificateNotFoundException;
import iaik.cms.ContentInfo;
import iaik.cms.IaikProvider;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SecurityProvider;
import iaik.cms.SignedData;
import iaik.cms.SignerInfo;
import iaik.cms.SubjectKeyID;
import iaik.cms.Utils;
import iaik.cms.attributes.CMSContentType;
import iaik.smime.ess.ESSCertID;
import iaik.smime.ess.ESSCertIDv2;
import iaik.smime.ess.ESSIssuerSerial;
import iaik.smime.ess.SigningCertificate;
import iaik.smime.ess.SigningCertificateV2;
import iaik.utils.Util;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.ExtendedKeyUsage;
import iaik.x509.extensions.KeyUsage;

import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class TimeStampToken
    extends ContentInfo {

  /**
   * Values for the signerIdentifier argument of signTimeStampToken, choosing how the SignerInfo
   * names the TSA certificate.
   */
  public final static int ISSUER_AND_SERIALNUMBER = 0;
  public final static int SUBJECT_KEY_IDENTIFIER = 1;
  /**
   * Static, so setCheckKeyUsage changes verification for every instance in the JVM.
   */
  private static boolean checkKeyUsageEnabled = true;
  /**
   * Default SHA-1. parse replaces it with the signer's digest algorithm, and signing uses it both
   * for the SignerInfo digest and to choose which signing-certificate attribute to build.
   */
  private AlgorithmID hashAlgorithm = AlgorithmID.sha1;
  private PrivateKey privateKey;
  private SignedData signedData;
  private SignerInfo signerInfo;
  private TSTInfo tstInfo;
  private X509Certificate[] certificates;
  private X509Certificate signingCertificate;

  /**
   * Read only when signing with a hash other than SHA-1, to add a SHA-1 SigningCertificate next to
   * the SigningCertificateV2.
   */
  private boolean sha1ESSCertIDRequested;

  public TimeStampToken(ASN1Object asn1)
      throws CMSParsingException, CodingException {

    // The ContentInfo is decoded first; parse then reads its already-decoded content rather than
    // the raw asn1.
    super(asn1);
    parse(asn1);
  }

  /**
   * The TSTInfo is encoded into the SignedData at this point, and setContent then replaces the
   * TSTInfo given to super with that SignedData wrapper. The token stays unsigned until
   * signTimeStampToken runs.
   */
  public TimeStampToken(TSTInfo tstInfo) {
    super(tstInfo);

    this.tstInfo = tstInfo;

    signedData = new SignedData(this.tstInfo.getEncoded(), TSTInfo.ID_CT_TSTINFO, 1);

    setContent(signedData);
  }

  public TimeStampToken(byte[] rawData)
      throws CMSParsingException, CodingException {

    this(DerCoder.decode(rawData));
  }

  public void addSha1ESSCertID (boolean sha1ESSCertIDRequested)
  {
    this.sha1ESSCertIDRequested = sha1ESSCertIDRequested;
  }

  /**
   * Skipped entirely when the static flag is off. Otherwise ExtendedKeyUsage must be present,
   * critical and list timeStamping; a null purpose list counts as lacking it. KeyUsage may be
   * absent, but if present it must have bit 1 or bit 2 set. Parse failures of either extension are
   * wrapped in their own exception types.
   */
  protected void checkKeyUsage(iaik.x509.X509Certificate tsaCertificate)
      throws TspVerificationException {

    if (checkKeyUsageEnabled) {
      // check whether the TSA certificate contains ExtendedKeyUsageExtension.
      try {
        ExtendedKeyUsage extendedKeyUsage = (ExtendedKeyUsage) tsaCertificate.getExtension(ExtendedKeyUsage.oid);

        if (extendedKeyUsage == null) {
          throw new TspVerificationException("TSA certificate does not contain ExtendedKeyUsage extension!");
        }

        if (!extendedKeyUsage.isCritical()) {
          throw new TspVerificationException("ExtendedKeyUsage extension of TSA certificate must be critical!");
        }

        boolean valid = false;
        ObjectID[] keyPurposeIDs = extendedKeyUsage.getKeyPurposeIDs();
        if (keyPurposeIDs != null) {
          for (int i = 0; i < keyPurposeIDs.length; i++) {
            if (ExtendedKeyUsage.timeStamping.equals(keyPurposeIDs[i])) {
              valid = true;
              break;
            }
          }
        }
        if (!valid) {
          throw new TspVerificationException("ExtendedKeyUsage extension of TSA certificate must contain timeStamping purpose id!");
        }
      } catch (X509ExtensionInitException ex) {
        throw new ExtendedKeyUsageException(ex, "Error parsing ExtendedKeyUsage extension of TSA certificate: "
            + ex.toString());
      }

      // check whether KeyUsage extension indicates signing.
      KeyUsage keyUsage;
      try {
        keyUsage = (KeyUsage) tsaCertificate.getExtension(KeyUsage.oid);
        if ((keyUsage != null) &&
            (!keyUsage.isSet(1) && !keyUsage.isSet(2))) {
          throw new TspVerificationException("KeyUsage extension of TSA certificate not eligible for signing!");
        }
      } catch (X509ExtensionInitException ex) {
        throw new KeyUsageException(ex, "Error parsing KeyUsage extension of TSA certificate: "
            + ex.toString());
      }
    }

  }

  /**
   * Turns the checked ClassNotFoundException into an error so the static initializer below can
   * call it without a try block.
   */
  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Returns the first ID of the SigningCertificate attribute. When that attribute is absent, it
   * falls back to getCertIDv2, so the result may be an ESSCertIDv2. It is null on a token with no
   * SignerInfo yet, such as one not yet signed.
   */
  public ESSCertID getCertID()
      throws CodingException {
    ESSCertID result = null;
    if (signerInfo != null) {
      SigningCertificate sc = null;
      try {
        sc = getSigningCertificateAttribute();
      } catch (CMSException ex) {
        throw new SigningCertificateException(ex, "Error parsing SigningCertificate attribute: " + ex.toString());
      }

      if (sc != null) {
        ESSCertID[] certIDs = sc.getESSCertIDs();
        if (certIDs != null) {
          result = certIDs[0];
        }
      } else {
        result = getCertIDv2();
      }

    }
    return result;
  }

  /**
   * Same as getCertID but reads only SigningCertificateV2, with no fallback. Its first entry is
   * cast to ESSCertIDv2.
   */
  public iaik.smime.ess.ESSCertIDv2 getCertIDv2()
      throws CodingException
  {
    ESSCertIDv2 result = null;
    if (signerInfo != null) {
      SigningCertificateV2 sc = null;
      try {
        sc = getSigningCertificateV2Attribute();
      } catch (CMSException ex) {
        throw new SigningCertificateV2Exception(ex, "Error parsing SigningCertificateV2 attribute: " + ex.toString());
      }

      if (sc != null) {
        ESSCertID[] certIDs = sc.getESSCertIDs();
        if (certIDs != null) {
          result = (ESSCertIDv2) certIDs[0];
        }
      }

    }
    return result;
  }

  public X509Certificate[] getCertificates() {
    return certificates;
  }

  public AlgorithmID getHashAlgorithm() {
    return hashAlgorithm;
  }

  /**
   * Goes through getCertID, so the issuer and serial may come from the V2 attribute when no
   * SigningCertificate exists.
   */
  public ESSIssuerSerial getIssuerSerial() throws CodingException {
    ESSIssuerSerial result = null;
    ESSCertID certID = getCertID();
    if (certID != null) {
      result = certID.getIssuerSerial();
    }
    return result;
  }

  public ESSIssuerSerial getIssuerSerialv2()
      throws CodingException
  {
    ESSIssuerSerial result = null;
    ESSCertIDv2 certIDv2 = getCertIDv2();
    if (certIDv2 != null) {
      result = certIDv2.getIssuerSerial();
    }
    return result;
  }

  public SignedData getSignedData()
  {
    return signedData;
  }

  public SignerInfo getSignerInfo() {
    return signerInfo;
  }

  public X509Certificate getSigningCertificate() {
    return signingCertificate;
  }

  /**
   * Requires at most one SigningCertificate signed attribute holding exactly one value. A null
   * value array yields null. A value that is already a SigningCertificate is reused, otherwise it
   * is decoded, and either way it gets the signer's security provider. Decoding errors become
   * CMSException, which getCertID wraps again.
   */
  private SigningCertificate getSigningCertificateAttribute()
      throws CMSException {

    SigningCertificate result = null;
    if (signerInfo != null) {
      Attribute[] signingCert = signerInfo.getSignedAttributes(ObjectID.signingCertificate);
      if ((signingCert != null) && signingCert.length > 0) {
        if (signingCert.length > 1) {
          throw new CMSException("SignerInfo contains more than only one SigningCertificate attributes!");
        }

        try {
          AttributeValue[] values = signingCert[0].getAttributeValues();
          if (values != null) {
            int size = values.length;
            if (size == 0) {
              throw new CMSException("SigningCertificate attribute must not be empty!");
            }

            if (size > 1) {
              throw new CMSException("SigningCertificate attribute contains more than only one value!");
            }

            if (values[0] instanceof SigningCertificate) {
              result = (SigningCertificate) values[0];
            } else {
              result = new SigningCertificate(values[0].toASN1Object());
            }
            result.setSecurityProvider(signerInfo.getSecurityProvider());
          }
        } catch (CodingException ex) {
          throw new CMSException("Error when parsing SigningCertificate attribute: " + ex.getMessage());
        }
      }
    }
    return result;
  }

  /**
   * Mirror of getSigningCertificateAttribute for the SigningCertificateV2 attribute, with the same
   * one-attribute, one-value rules.
   */
  private SigningCertificateV2 getSigningCertificateV2Attribute()
      throws CMSException {

    SigningCertificateV2 result = null;
    if (signerInfo != null) {
      Attribute[] signingCert = signerInfo.getSignedAttributes(SigningCertificateV2.oid);
      if ((signingCert != null) && signingCert.length > 0) {
        if (signingCert.length > 1) {
          throw new CMSException("SignerInfo contains more than only one SigningCertificateV2 attributes!");
        }

        try {
          AttributeValue[] values = signingCert[0].getAttributeValues();
          if (values != null) {
            int size = values.length;
            if (size == 0) {
              throw new CMSException("SigningCertificateV2 attribute must not be empty!");
            }

            if (size > 1) {
              throw new CMSException("SigningCertificateV2 attribute contains more than only one value!");
            }

            if (values[0] instanceof SigningCertificateV2) {
              result = (SigningCertificateV2) values[0];
            } else {
              result = new SigningCertificateV2(values[0].toASN1Object());
            }
            result.setSecurityProvider(signerInfo.getSecurityProvider());
          }
        } catch (CodingException ex) {
          throw new CMSException("Error when parsing SigningCertificateV2 attribute: " + ex.getMessage());
        }
      }
    }
    return result;
  }

  public TSTInfo getTSTInfo() {
    return tstInfo;
  }

  /**
   * Only usable after parsing or signing has set signerInfo. CertificateException passes through
   * unchanged, while any other failure during conversion or matching is wrapped in
   * SignerCertificateException.
   */
  public boolean isSigningCertificate(X509Certificate cert)
      throws CertificateException {

    if (signerInfo == null) {
      throw new NullPointerException("Cannot check signer cert. No SignerInfo present!");
    }

    try {
      return signerInfo.isSignerCertificate(Util.convertCertificate(cert));
    } catch (CertificateException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new SignerCertificateException(ex, "Error checking signing certificate: " + ex.toString());
    }
  }

  /**
   * Order matters: the outer type must be signedData before the cast, and the inner type must be
   * tstInfo before the content is decoded as a TSTInfo. Any SignerInfo count other than one is
   * rejected.
   */
  private void parse(ASN1Object asn1)
      throws CodingException {

    if (getContentType().equals(ObjectID.cms_signedData)) {
      signedData = (SignedData) getContent();
    } else {
      throw new CodingException("Can't decode the ASN.1 object");
    }

    if (signedData.getEncapsulatedContentType().equals(ObjectID.tstInfo)) {
      ASN1 encContent = new ASN1(signedData.getContent());
      tstInfo = new TSTInfo(encContent.toASN1Object());
    } else {
      throw new CodingException("Can't decode the ASN.1 object");
    }

    if (signedData.getX509Certificates() != null) {
      setCertificates(signedData.getX509Certificates());
    }

    SignerInfo[] signerInfos = signedData.getSignerInfos();
    if (signerInfos.length == 1) {
      signerInfo = signerInfos[0];
      // The token's hash algorithm follows the signer's digest algorithm instead of the SHA-1
      // default.
      setHashAlgorithm(signerInfo.getDigestAlgorithm());
      try {
        // The signer certificate is looked up among the certificates carried in the SignedData. If
        // it is not there, it stays null, and the no-argument verifyTimeStampToken then throws
        // CertificateNotFoundException.
        setSigningCertificate(signedData.getCertificate(signerInfo.getSignerIdentifier()));
      } catch (CMSException e) {
        /* signing certificate stays unset if it cannot be found */
      }
    } else {
      throw new CodingException("Illegal count of SignerInfos in the ASN.1 object");
    }
  }

  /**
   * These certificates go into the SignedData during signing only when the array is non-empty.
   */
  public void setCertificates(X509Certificate[] certs)
      throws NullPointerException {

    if (certs != null) {
      certificates = certs;
    } else {
      throw new NullPointerException("Argument \"certs\" must not be null");
    }
  }

  public static void setCheckKeyUsage(boolean check) {
    checkKeyUsageEnabled = check;
  }

  public void setHashAlgorithm(AlgorithmID hashAlgorithm)
      throws NullPointerException {

    if (hashAlgorithm != null) {
      this.hashAlgorithm = hashAlgorithm;
    } else {
      throw new NullPointerException("Argument \"algorithmId\" must not be null");
    }
  }

  public void setPrivateKey(PrivateKey privateKey)
      throws NullPointerException {

    if (privateKey != null) {
      this.privateKey = privateKey;
    } else {
      throw new NullPointerException("Argument \"privateKey\" must not be null");
    }
  }

  /**
   * The name "IAIK" selects IaikProvider, and any other name makes a SecurityProvider of that
   * name; either one is installed on signedData. A null name installs nothing and returns
   * signedData's current provider.
   */
  private static SecurityProvider resolveSecurityProvider(String secProviderName, SignedData signedData)
  {
    SecurityProvider secProvider = null;
    if (secProviderName != null) {
      if (secProviderName.equals("IAIK")) {
        secProvider = new IaikProvider();
      } else {
        secProvider = new SecurityProvider(secProviderName);
      }
      signedData.setSecurityProvider(secProvider);
    }
    else {
      secProvider = signedData.getSecurityProvider();
    }
    return secProvider;
  }

  /**
   * Required before either signing form, and used by the no-argument verifyTimeStampToken.
   */
  public void setSigningCertificate(X509Certificate cert)
      throws NullPointerException {

    if (cert != null) {
      signingCertificate = cert;
    } else {
      throw new NullPointerException("Argument \"tsaCertificate\" must not be null");
    }
  }

  /**
   * Uses the current provider, the default signature algorithm for the key, and issuer-and-serial
   * identification.
   */
  public void signTimeStampToken()
      throws TspSigningException {

    signTimeStampToken(null, null, 0);
  }

  public void signTimeStampToken(String secProviderName)
      throws TspSigningException {

    signTimeStampToken(secProviderName, null, 0);
  }

  public void signTimeStampToken(String secProviderName, AlgorithmID signatureAlgorithm)
      throws TspSigningException {

    signTimeStampToken(secProviderName, signatureAlgorithm, 0);
  }

  /**
   * Builds the signed attributes, then delegates. A hash recognised as SHA-1 by its OID, or by its
   * name "SHA-1" or "SHA1" in any case, gives content type plus SigningCertificate. SHA-256 gives
   * content type plus SigningCertificateV2, and with addSha1ESSCertID(true) both certificate
   * attributes. A missing private key or TSTInfo is only reported by the final call, after these
   * attributes are built.
   */
  public void signTimeStampToken(String secProviderName, AlgorithmID signatureAlgorithm, int signerIdentifier)
      throws TspSigningException {
    if (signingCertificate == null) {
      throw new TspSigningException("Signing certificate not set. Use setTSACertificate method first");
    }
    if (hashAlgorithm == null) {
      throw new TspSigningException("Hash AlgorithmID not set. Use setHashAlgorithm method first");
    }

    // This provider creates the ESS attributes and stays on signedData for the signing that
    // follows.
    SecurityProvider secProvider = resolveSecurityProvider(secProviderName, signedData);

    iaik.x509.X509Certificate tsaCert = null;
    try {
      tsaCert = Util.convertCertificate(signingCertificate);
    } catch (CertificateException ex) {
      throw new SignerCertificateEncodingException(ex, "Signer certificate encoding error: " + ex.toString());
    }

    // The ESS cert IDs cover only the TSA certificate, not the certificates given to
    // setCertificates.
    X509Certificate[] tsaChain = {tsaCert};

    SigningCertificate sc = null;
    SigningCertificateV2 scv2 = null;
    boolean createSCv1 = false;
    ObjectID sa = hashAlgorithm.getAlgorithm();
    String saStr = sa.getName().toUpperCase();
    if (sa.equals(AlgorithmID.sha1.getAlgorithm()) || (sa.equals(AlgorithmID.sha.getAlgorithm())) || saStr.equals("SHA-1") || saStr.equals("SHA1")) {
      createSCv1 = true;
    } else {
      try {
        scv2 = Utils.makeSigningCertificateV2(tsaChain, hashAlgorithm, null, true, secProvider);
      } catch (CMSException ex) {
        throw new SigningCertificateV2CreationException(ex, "Cannot create SigningCertificateV2 attribute: " + ex.toString());
      }
      if (this.sha1ESSCertIDRequested) {
        createSCv1 = true;
      }
    }

    if (createSCv1) {
      try {
        sc = Utils.makeSigningCertificate(tsaChain, null, true, secProvider);
      } catch (CMSException ex) {
        throw new SigningCertificateCreationException(ex, "Cannot create SigningCertificate attribute: " + ex.toString());
      }
    }

    Attributes signedAttributes = new Attributes();
    try {
      signedAttributes.addAttribute(new Attribute(new CMSContentType(ObjectID.tstInfo)));
      if (sc != null) {
        signedAttributes.addAttribute(new Attribute(sc));
      }
      if (scv2 != null) {
        signedAttributes.addAttribute(new Attribute(scv2));
      }
    } catch (Exception e) {
      throw new SignedAttributesException(e, "Cannot add attributes: " + e.toString());
    }
    // A null provider name makes the final step keep the provider already installed above.
    signTimeStampToken(null, signatureAlgorithm, signerIdentifier, signedAttributes.toArray(), null);
  }

  /**
   * Checks all preconditions before touching signedData. It then names the TSA certificate in the
   * chosen form, builds one SignerInfo with the given attributes, and adds it to signedData, which
   * performs the signing with privateKey. Attributes passed here are used as given, with nothing
   * added automatically.
   */
  public void signTimeStampToken(String secProviderName, AlgorithmID signatureAlgorithm, int signerIdentifier, Attribute[] signedAttributes, Attribute[] unsignedAttributes)
      throws TspSigningException {
    if (signingCertificate == null) {
      throw new TspSigningException("Signing certificate not set. Use setTSACertificate method first");
    }
    if (hashAlgorithm == null) {
      throw new TspSigningException("Hash AlgorithmID not set. Use setHashAlgorithm method first");
    }
    if (privateKey == null) {
      throw new TspSigningException("PrivateKey not set. Use setTSAPrivateKey method first");
    }
    if (tstInfo == null) {
      throw new TspSigningException("TSTInfo not set. Use setTSTInfo method first");
    }

    // Only 0 (ISSUER_AND_SERIALNUMBER) and 1 (SUBJECT_KEY_IDENTIFIER) are accepted; for example, 2
    // fails here.
    if ((signerIdentifier != 0) && (signerIdentifier != SUBJECT_KEY_IDENTIFIER)) {
      throw new TspSigningException("Illegal argument for \"certificateIdentifier\" : " + signerIdentifier
          + " only \"0\" or \"1\"");
    }

    resolveSecurityProvider(secProviderName, signedData);

    iaik.x509.X509Certificate tsaCert = null;
    // The IAIK certificate type is needed for the identifier constructors. Other X509Certificate
    // implementations are re-parsed from their encoding.
    if (signingCertificate instanceof iaik.x509.X509Certificate) {
      tsaCert = (iaik.x509.X509Certificate) signingCertificate;
    } else {
      try {
        tsaCert = new iaik.x509.X509Certificate(signingCertificate.getEncoded());
      } catch (CertificateEncodingException ex) {
        throw new TspSigningException(ex.getMessage());
      } catch (CertificateException ex) {
        throw new TspSigningException(ex.getMessage());
      }

    }

    CertificateIdentifier tsaCertIdentifier = null;
    if (signerIdentifier == ISSUER_AND_SERIALNUMBER) {
      tsaCertIdentifier = new IssuerAndSerialNumber(tsaCert);
    } else { //  signerIdentifier == SUBJECT_KEY_IDENTIFIER
      try {
        // Fails if the certificate has no usable subject key identifier extension.
        tsaCertIdentifier = new SubjectKeyID(tsaCert);
      } catch (X509ExtensionException ex) {
        throw new TspSigningException("Can't create SubjectKeyIdentifier: " + ex.getMessage());
      }
    }

    SignerInfo si;
    // Without an explicit signature algorithm, SignerInfo picks one from the hash algorithm and
    // private key.
    if (signatureAlgorithm == null) {
      si = new SignerInfo(tsaCertIdentifier, hashAlgorithm, privateKey);
    } else {
      si = new SignerInfo(tsaCertIdentifier, hashAlgorithm, signatureAlgorithm, privateKey);
    }
    if (signedAttributes != null) {
      si.setSignedAttributes(signedAttributes);
    }

    if (unsignedAttributes != null) {
      si.setUnsignedAttributes(unsignedAttributes);
    }

    try {
      signedData.addSignerInfo(si);
    } catch (NoSuchAlgorithmException ex) {
      throw new TspSigningException("Can't sign TimeStampToken: " + ex.toString());
    }
    // Recorded so getSignerInfo, getCertID and isSigningCertificate work on a freshly signed
    // token, as they do after parsing.
    signerInfo = si;

    // Only certificates from setCertificates are embedded; the signing certificate is not added
    // here on its own.
    if ((certificates != null) && (certificates.length != 0)) {
      try {
        signedData.setCertificates(Util.convertCertificateChain(certificates));
      } catch (CertificateException ex) {
        throw new TspSigningException(ex.getMessage());
      }
    }

    // Stores the now-signed SignedData as this ContentInfo's content so that encoding reflects the
    // signature.
    setContent(signedData);
  }  // signTimeStampToken(String, AlgorithmID, int, Attribute[], Attribute[])

  public String toString() {
    StringBuffer result = new StringBuffer("");
    result.append("<TimeStampToken>\n");
    result.append(tstInfo.toString() + "\n");
    result.append("</TimeStampToken>");
    return result.toString();
  }

  /**
   * Uses the certificate found by parse or set by setSigningCertificate.
   */
  public void verifyTimeStampToken()
      throws CertificateNotFoundException, TspVerificationException {
    if (signingCertificate == null) {
      throw new CertificateNotFoundException("Signer certificate not included");
    }
    verifyTimeStampToken(signingCertificate);
  }

  /**
   * The signature is verified first and key usage is checked only afterwards, so a bad signature
   * is reported before any key-usage problem. A certificate that cannot be converted gives
   * TsaCertificateParseException.
   */
  public void verifyTimeStampToken(X509Certificate tsaCertificate)
      throws TspVerificationException {
    iaik.x509.X509Certificate tsaCert = null;
    try {
      tsaCert = Util.convertCertificate(tsaCertificate);
      signedData.verify(tsaCert);
    } catch (CertificateException ex) {
      throw new TsaCertificateParseException(ex, "Error parsing TSA certificate: " + ex.toString());
    } catch (SignatureException ex) {
      throw new TsaSignatureException(ex, ex.toString());
    }

    checkKeyUsage(tsaCert);
  }

  /**
   * Holds the TSTInfo class after its first lookup, so the static initializer resolves it only
   * when it is still null.
   */
  static Class tstInfoClass; // iaik.tsp.TSTInfo

  static {
    // Registers TSTInfo under TSTInfo.ID_CT_TSTINFO with ContentInfo when this class loads, then
    // runs the same initializer call as TimeStampResp.
    register(TSTInfo.ID_CT_TSTINFO, tstInfoClass != null ? tstInfoClass : (tstInfoClass = classForName("iaik.tsp.TSTInfo")));
    Initializer.initialize();
  }
}
