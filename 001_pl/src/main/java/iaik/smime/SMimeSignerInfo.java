package iaik.smime;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignerInfo;
import iaik.x509.X509Certificate;

import java.security.PrivateKey;

/**
 * This class represents a Signed Data signer with the standard S/MIME
 * signed attributes.
 */
 public class SMimeSignerInfo extends SignerInfo {
   
   // ---------------------------------------------------------------------------------------
   
  /**
   * Creates a new SMimeSignerInfo object and sets the standard signed
   * attributes.
    *
    * @throws SMimeException if the attributes cannot be created.
    */
  public SMimeSignerInfo () throws SMimeException {
     // No-argument form: only the attributes are set here; issuer, algorithms and key stay unset.
     setSignedAttributes(SMimeUtil.createStandardAttributes());
  }


  /** 
   * Creates a new SMimeSignerInfo object and sets the standard signed
   * attributes.
   * @param signerCert the signers X.509 certificate.
   * @param digestAlgorithm the algorithm used for computing the digest.
   * @param signatureAlgorithm the algorithm used to create the signature.
   * @param signerKey the signers private key.
   * @throws SMimeException if the attributes cannot be created.
   */
  public SMimeSignerInfo (X509Certificate signerCert, AlgorithmID digestAlgorithm, 
                          AlgorithmID signatureAlgorithm, PrivateKey signerKey) 
                          throws SMimeException
  {
    // The signer is identified by issuer and serial number taken from its certificate.
    super (new IssuerAndSerialNumber(signerCert), digestAlgorithm, signatureAlgorithm, signerKey);
    setSignedAttributes(SMimeUtil.createStandardAttributes());
  }


  /** 
   * Creates a new SMimeSignerInfo object and sets the standard signed
   * attributes, including the identifier of the receiver certificate.
   * @param signerCert the signers X.509 certificate.
   * @param digestAlgorithm the algorithm used for computing the digest.
   * @param signatureAlgorithm the algorithm used to create the signature.
   * @param signerKey the signers private key.
   * @param recipientCert the receivers X.509 certificate.
   * @param standardAttrs passed on when creating the standard attributes.
   * @throws SMimeException if the attributes cannot be created.
   */
  public SMimeSignerInfo (X509Certificate signerCert, AlgorithmID digestAlgorithm, 
                          AlgorithmID signatureAlgorithm, 
                          PrivateKey signerKey, X509Certificate recipientCert,
                          boolean standardAttrs) throws SMimeException 
  {
    super(new IssuerAndSerialNumber(signerCert), digestAlgorithm, signatureAlgorithm, signerKey);
    // A null recipientCert is not guarded here, unlike the similar calls in SMimeSigned and
    // SMimeMailer.
    setSignedAttributes (SMimeUtil.createStandardAttributes(new IssuerAndSerialNumber(recipientCert), standardAttrs));
      
  }


  /** Creates a new SMimeSignerInfo object and sets the standard signed
   * attributes.
   * @param signerCert the signers X.509 certificate.
   * @param signatureAlgorithm the algorithm used to create the signature.
   * @param signerKey the signers private key.
   * @throws SMimeException if the attributes cannot be created.
   */
  public SMimeSignerInfo (X509Certificate signerCert, AlgorithmID signatureAlgorithm, 
                          PrivateKey signerKey) 
                          throws SMimeException 
  {
    // No digest algorithm is given, so SignerInfo chooses it.
    super(new IssuerAndSerialNumber(signerCert), signatureAlgorithm, signerKey);
    setSignedAttributes(SMimeUtil.createStandardAttributes());
  }


} // class SMimeSignerInfo
