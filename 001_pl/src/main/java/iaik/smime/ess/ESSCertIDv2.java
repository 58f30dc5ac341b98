package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.SecurityProvider;

import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

/**
 * ESSCertIDv2 attribute instance.
 *
 */
public class ESSCertIDv2 extends ESSCertID {

  /**
   * The default hash algorithm (SHA-256) for this class.
   */
  private static final AlgorithmID defaultHashAlgorithm2 = (AlgorithmID) AlgorithmID.sha256
      .clone();


  /**
   * Creates an empty ASN encoding object for ESSCertID.
   */
  public ESSCertIDv2() {
    // Version 2 defaults to SHA-256 and not to the SHA-1 inherited from ESSCertID.
    super((AlgorithmID) defaultHashAlgorithm2.clone());
  }


  /**
   * Creates an ESSCertID instance for given ASN encoding.
   *
   * @param asn1Object
   *          the ASN encoding of the ESSCertID.
   * @throws CodingException
   *           if the encoding is not valid.
   */
  public ESSCertIDv2(ASN1Object asn1Object) throws CodingException {
    // The superclass decode dispatches to this class's decodeHashAlgorithm, so an explicit
    // algorithm is recognised.
    super(asn1Object);
  }


  /**
   * Creates an ESSCertID instance for given certificate and hash algorithm,
   * with no given security provider.
   *
   * @param hashAlgorithm
   *          the hash algorithm to comput the certificate hash value.
   * @param signingCert
   *          the certificate to create Hash for.
   * @param includeIssuerSerial
   *          decides whether to include the IssuerSerial term in this ESSCertID
   *          instance.
   *
   * @throws NoSuchAlgorithmException
   *           if hash algorithm is not supported and cannot be fixed internally
   * @throws CertificateException
   *           if error encoding the signing certificate.
   */
  public ESSCertIDv2(AlgorithmID hashAlgorithm, Certificate signingCert,
      boolean includeIssuerSerial) throws NoSuchAlgorithmException,
      CertificateException {
    this(hashAlgorithm, signingCert, includeIssuerSerial, null);
  }


  /**
   * Creates an ESSCertID instance for given certificate and hash algorithm,
   * with the given security provider.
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
   *
   * @throws NoSuchAlgorithmException
   *           if hash algorithm is not supported and cannot be fixed internally
   * @throws CertificateException
   *           if error encoding the signing certificate.
   */
  public ESSCertIDv2(AlgorithmID hashAlgorithm, Certificate signingCert,
      boolean includeIssuerSerial, SecurityProvider securityProvider)
      throws NoSuchAlgorithmException, CertificateException {
    super(hashAlgorithm, signingCert, includeIssuerSerial, securityProvider);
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
   *           if default hash algorithm is not supported and cannot be fixed
   *           internally
   * @throws CertificateException
   *           if error encoding the signing certificate.
   */
  public ESSCertIDv2(Certificate signingCert, boolean includeIssuerSerial)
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
   *          the SecurityProvider instance to be used.
   *
   * @throws NoSuchAlgorithmException
   *           if default hash algorithm is not supported and cannot be fixed
   *           internally
   * @throws CertificateException
   *           if error encoding the signing certificate.
   */
  public ESSCertIDv2(Certificate signingCert, boolean includeIssuerSerial,
      SecurityProvider securityProvider) throws NoSuchAlgorithmException,
      CertificateException {

    this((AlgorithmID) defaultHashAlgorithm2.clone(), signingCert,
        includeIssuerSerial, securityProvider);
  }


  /*
   * (non-Javadoc)
   *
   * @see iaik.smime.ess.ESSCertID#addAlgorithmComponent(iaik.asn1.ASN1Object)
   */
  ASN1Object addAlgorithmComponent(ASN1Object sequence) throws CodingException {
    // The algorithm is encoded only if it differs from the SHA-256 default, which matches decode
    // substituting the default when the first component is not a SEQUENCE.
    if (!hashAlgorithm.equals(defaultHashAlgorithm2)) {
      sequence.addComponent(hashAlgorithm.toASN1Object());
    }
    return sequence;
  }


  /*
   * (non-Javadoc)
   *
   * @see iaik.smime.ess.ESSCertID#getVersion()
   */
  int getVersion() {
    return 2;
  }


  /*
   * (non-Javadoc)
   *
   * @see
   * iaik.smime.ess.ESSCertID#identifiesCert(java.security.cert.Certificate)
   */
  public boolean identifiesCert(Certificate cert)
      throws NoSuchAlgorithmException {
    try {
      // The comparison ID must use this instance's algorithm; the inherited version would
      // recompute with the wrong default hash.
      return equals(new ESSCertIDv2(hashAlgorithm, cert, issuerSerial != null,
          securityProvider));
    } catch (CertificateException e) {
      // error when trying to encode the given certtificate
    }
    return false;
  }


  /*
   * (non-Javadoc)
   *
   * @see
   * iaik.smime.ess.ESSCertID#decodeHashAlgorithm(iaik.asn1.ASN1Object)
   */
  int decodeHashAlgorithm(ASN1Object asn1Object) throws CodingException {
    int index = 0;
    // first component of ESSCertID may be hashAlgorithm
    ASN1Object component = asn1Object.getComponentAt(0);
    // An AlgorithmID is a SEQUENCE and the hash is an OCTET STRING, so the type of the first
    // component shows whether the optional algorithm is present.
    if (component.isA(ASN.SEQUENCE)) {
      hashAlgorithm = new AlgorithmID(component);
      index = 1;
    } else {
      // set default algorithm
      hashAlgorithm = (AlgorithmID) defaultHashAlgorithm2.clone();
    }
    return index;
  }

}
