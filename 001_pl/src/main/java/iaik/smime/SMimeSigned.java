package iaik.smime;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.CMSSignatureException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.DebugCMS;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.utils.InternalErrorException;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * The SMimeSigned class is used for handling signed data in S/MIME format.
 * It is encoded as a ContentInfo holding the content type and the
 * SignedData structure.
 */
public class SMimeSigned extends SignedDataStream {

  // private debug flag -------------------------------------------------------
  
  /**
   * Flag indicating whether debug output should be send to System.out.
   */
  private static boolean debug_ = false;
  
  
  
  // class initializer --------------------------------------------------------
  
  static {
    // Starts false, so the AND keeps debug output off whatever DebugCMS reports.
    debug_ = DebugCMS.getDebugMode() && debug_;
  }
  
  
  /**
   * Not read by the methods here; the block size actually used is blockSize_, inherited from the
   * superclass.
   */
  private int blockSize = 0;


  // =======================================================================
  // public methods
  // =======================================================================
  private SMimeSigned() {
  }

  
  /**
   * Construct a new SMimeSigned object from the specified InputStream
   * which contains the encoded signed data.
   *
   * @param signedData The InputStream with the signed data.
   * @exception IOException if an I/O error occurs.
   */
  public SMimeSigned(InputStream signedData) throws IOException{
    // The private constructor yields an empty object that decode then fills from the stream.
    this();
    try {
      decode(signedData);
    }
    catch(CMSException ex) {
      // CMSException is wrapped so the constructor only declares IOException; the original becomes
      // message text.
      throw new IOException(ex.toString());
    }
  }
  

  /**
   * Constructs a SMimeSigned object that can be used for
   * signing data.
   * Do not use this constructor for verification.
   *
   * @param contentStream The InputStream with the content to
   *        be signed.
   * @param mode The encapsulation mode, which must be one of IMPLICIT or
   *        EXPLICIT.
   */
  public SMimeSigned(InputStream contentStream, int mode)
  {
    super(contentStream, mode);
  }
  

  
  /**
   * Constructs a new SMimeSigned object that can be used for
   * signing data.
   * Do not use this constructor for verification.
   *
   * @param contentStream The InputStream with the content to be signed.
   * @param contentType The contentType of the data to be signed.
   * @param mode The encapsulation mode, which must be one of IMPLICIT or
   *        EXPLICIT.
   */
  public SMimeSigned(InputStream contentStream, ObjectID contentType, int mode)
  {
    super(contentStream, contentType, mode);
  }

  /**
   * Construct a new SMimeSigned object from the specified InputStream
   * which contains the encoded signed data.
   *
   * @param signedData The InputStream with the signed data.
   * @param digestAlgorithms The expected digest algorithms.
   * @exception IOException if an I/O error occurs.
   */
  public SMimeSigned(InputStream signedData, AlgorithmID[] digestAlgorithms)
    throws IOException
    {
    super (signedData, digestAlgorithms);
  }

  
  /**
   * Adds a new SignerInfo class to SMimeSigned. The content must 
   * already be set.
   *
   * @param key
   *   The signers private key used to sign the content.
   * @param issuerAndSerialNumber
   *   The {@link IssuerAndSerialNumber} value
   * 
   * @throws NoSuchAlgorithmException
   *   if the used algorithm or the default algorithm
   *   is not supported
   */
  public void addSigner(PrivateKey key,
                        IssuerAndSerialNumber issuerAndSerialNumber)
    throws NoSuchAlgorithmException
    {
    // Null algorithms and no standard attributes; per the declared exception, defaults come from
    // the superclass.
    addSigner(key, issuerAndSerialNumber, null, false);
  } // addSigner()

  
  /**
   * Adds a new SignerInfo object to SMimeSigned.
   * Note: The content must already be set.
   *
   * @param key The signers private key used to sign the content.
   * @param issuerAndSerial The IssuerAndSerialNumber value
   * @param digestAlgorithm the digest algorithm.
   * @param signatureAlgorithm the signature algorithm.
   * @exception NoSuchAlgorithmException if the used algorithm or the default
   *            algorithm is not supported.
   */
  public void addSigner(PrivateKey key, 
                        IssuerAndSerialNumber issuerAndSerial,
                        AlgorithmID digestAlgorithm, 
                        AlgorithmID signatureAlgorithm)
    throws NoSuchAlgorithmException 
    {
    
    addSigner(key, issuerAndSerial, digestAlgorithm, signatureAlgorithm, 
        null, false);
  } // addSigner()


  /**
   * Adds a new SignerInfo value to SMimeSigned and sets its
   * standard signed attributes.
   * Note: The content must already be set.
   *
   * @param key The signers private key used to sign the content.
   * @param issuerAndSerialNumber The IssuerAndSerialNumber value
   * @param digestAlgorithm the digest algorithm.
   * @param signatureAlgorithm the signature algorithm.
   * @param cifier the certificate identifier passed to the standard attributes.
   * @param standardAttrs boolean value if the standard attributes shall be generated.
   * @exception NoSuchAlgorithmException if the used algorithm or the default
   *            algorithm is not supported.
   */
  public void addSigner(PrivateKey key, 
                        IssuerAndSerialNumber issuerAndSerialNumber, 
                        AlgorithmID digestAlgorithm, 
                        AlgorithmID signatureAlgorithm,
                        CertificateIdentifier cifier, 
                        boolean standardAttrs)
    throws NoSuchAlgorithmException 
    {
    
    SignerInfo si = new SignerInfo(issuerAndSerialNumber, digestAlgorithm, signatureAlgorithm, key);
    // Signed attributes are set before the SignerInfo is registered; no signer certificate is
    // passed, so none is referenced in the attributes.
    setStandardAttributes(si, null, cifier, standardAttrs);
    addSignerInfo(si);
  } // addSigner()


  /**
   * Adds a new SignerInfo value to SMimeSigned.
   * Note: The content must already be set.
   *
   * @param key The signers private key used to sign the content.
   * @param issuerAndSerialNumber The IssuerAndSerialNumber value
   * @param digestAlgorithm the digest algorithm.
   * @param signatureAlgorithm the signature algorithm.
   * @param attrs The signed attributes.
   * @exception NoSuchAlgorithmException if the used algorithm or the default
   *            algorithm is not supported.
   */
  public void addSigner(PrivateKey key, 
                        IssuerAndSerialNumber issuerAndSerialNumber, 
                        AlgorithmID digestAlgorithm, 
                        AlgorithmID signatureAlgorithm,
                        Attribute[] attrs)
    throws NoSuchAlgorithmException
    {
    
    SignerInfo si = new SignerInfo(issuerAndSerialNumber, digestAlgorithm, signatureAlgorithm, key);
    // The caller's attributes replace any others; nothing standard is generated.
    si.setSignedAttributes(attrs);
    addSignerInfo(si);
  } // addSigner()

  
  /**
   * Adds a new SignerInfo value to SMimeSigned.
   * 
   * @param key The signers private key used to sign the content.
   * @param issuerAndSerialNumber The IssuerAndSerialNumber value
   * @param cifier the certificate identifier passed to the standard attributes.
   * @param standardAttrs if the standard attributes shall be generated.
   * @throws NoSuchAlgorithmException if the used algorithm or the default
   *          algorithm is not supported.
   */
  public void addSigner(PrivateKey key, 
                        IssuerAndSerialNumber issuerAndSerialNumber,
                        CertificateIdentifier cifier, 
                        boolean standardAttrs)
    throws NoSuchAlgorithmException 
    {
    
    // Two-argument SignerInfo form with a null algorithm argument, so the digest and signature
    // choices are left to SignerInfo.
    SignerInfo si = new SignerInfo(issuerAndSerialNumber, null, key);
    setStandardAttributes(si, null, cifier, standardAttrs);
    addSignerInfo(si);
  } // addSigner()

  /**
   * Adds a new SignerInfo value to SMimeSigned and sets its
   * standard signed attributes.
   * Note: The content must already be set.
   *
   * @param key
   *   The signers private key used to sign the content.
   * @param cert
   *   The signers certificate.
   * @param digestAlgorithm
   *   The digest algorithm.
   * @param signatureAlgorithm
   *   The signature algorithm.
   * @param cifier
   *   The certificate identifier passed to the standard attributes.
   * @param standardAttrs
   *   If the standard attributes shall be generated.
   * 
   * @throws NoSuchAlgorithmException
   *   If the used algorithm or the default
   *   algorithm is not supported.
   */
  public void addSigner(PrivateKey key, X509Certificate cert, 
                        AlgorithmID digestAlgorithm, 
                        AlgorithmID signatureAlgorithm,
                        CertificateIdentifier cifier, 
                        boolean standardAttrs)
    throws NoSuchAlgorithmException 
    {
    
    SignerInfo si = new SignerInfo(cert, digestAlgorithm, signatureAlgorithm, key);
    setStandardAttributes(si, cert, cifier, standardAttrs);
    addSignerInfo(si);
  } // addSigner()
  

  /**
   * Adds a new SignerInfo value to SMimeSigned and sets its
   * standard signed attributes.
   * Note: The content must already be set.
   *
   * @param key
   *   The signers private key used to sign the content.
   * @param cert
   *   The signers certificate.
   * @param digestAlgorithm
   *   The digest algorithm.
   * @param signatureAlgorithm
   *   The signature algorithm.
   * @param encryptionCert
   *   The encryption certificate; may be null.
   * @param standardAttrs
   *   if the standard attributes shall be generated.
   * 
   * @throws NoSuchAlgorithmException
   *   If the used algorithm or the default
   *   algorithm is not supported.
   */
  public void addSigner(PrivateKey key, 
                        X509Certificate cert, 
                        AlgorithmID digestAlgorithm, 
                        AlgorithmID signatureAlgorithm,
                        X509Certificate encryptionCert,
                        boolean standardAttrs)
    throws NoSuchAlgorithmException
    {
    
    SignerInfo si = new SignerInfo(cert, digestAlgorithm, signatureAlgorithm, key);
    // The encryption certificate, if any, becomes an IssuerAndSerialNumber identifier in the
    // standard attributes.
    setStandardAttributes(si, cert,
                          (encryptionCert == null ? null : new IssuerAndSerialNumber(encryptionCert)), standardAttrs);
    addSignerInfo(si);
  } // addSigner()
  

  /**
   * Adds a new SignerInfo value to SMimeSigned.
   * Note: The content must already be set.
   *
   * @param key
   *   The signers private key used to sign the content.
   * @param cert
   *   The signers certificate.
   * @param digestAlgorithm
   *   The digest algorithm.
   * @param signatureAlgorithm
   *   The signature algorithm.
   * @param attrs
   *   The signed attributes.
   *   
   * @throws NoSuchAlgorithmException
   *   If the used algorithm or the default
   *   algorithm is not supported.
   */
  public void addSigner(PrivateKey key, 
                        X509Certificate cert, 
                        AlgorithmID digestAlgorithm, 
                        AlgorithmID signatureAlgorithm,
                        Attribute[] attrs)
    throws NoSuchAlgorithmException
    {

    SignerInfo si = new SignerInfo(cert, digestAlgorithm, signatureAlgorithm, key);
    si.setSignedAttributes(attrs);
    addSignerInfo(si);
  } // addSigner()

  
  /**
   * Adds a new SignerInfo value to SMimeSigned.
   * 
   * @param key The signers private key used to sign the content.
   * @param cert The signers certificate.
   * @param encryptionCert The encryption certificate; may be null.
   * @param standardAttrs if the standard attributes shall be generated; only
   *          used if encryptionCert is not null.
   * @throws NoSuchAlgorithmException if the used algorithm or the default
   *          algorithm is not supported.
   */
  public void addSigner(PrivateKey key, 
                        X509Certificate cert, 
                        X509Certificate encryptionCert,
                        boolean standardAttrs)
    throws NoSuchAlgorithmException 
    {
    
    SignerInfo si = new SignerInfo(cert, null, key);
    // Standard attributes are requested only when an encryption certificate is given; otherwise
    // false is passed whatever standardAttrs says.
    setStandardAttributes(si, cert,
                          (encryptionCert == null ? null : new IssuerAndSerialNumber(encryptionCert)), (encryptionCert != null && standardAttrs));
    addSignerInfo(si);
  } // addSigner()

  
  /**
   * Get whether this is implicit or explicit (mode).
   * @return the mode.
   */
  public int getMode() {
    // Either SignedDataStream.IMPLICIT or EXPLICIT, as given at construction or found when
    // decoding.
    return mode_;
  }


  // =======================================================================
  // private methods
  // =======================================================================

  private static void setStandardAttributes(SignerInfo si, X509Certificate signerCert, 
                                            CertificateIdentifier cIfier, boolean standardAttrs) 
  {

    try {
      // The digest algorithm is read from the SignerInfo, so the attributes match the algorithm it
      // was built with; content type is always cms_data.
      Attribute[] attributes =
        SMimeUtil.createStandardAttributes((signerCert == null) ? null : new X509Certificate[] {signerCert},
                                       si.getDigestAlgorithm(), cIfier,
                                       standardAttrs, ObjectID.cms_data);
      si.setSignedAttributes(attributes);
    }
    catch(Exception ex) {
      // Any failure becomes an unchecked InternalErrorException, so the addSigner overloads only
      // declare NoSuchAlgorithmException.
      throw new InternalErrorException("Error adding attribute: " +
                                       ex.getMessage(), ex);
    }
  }
  

  /**
   * Creates the ASN.1 representation of SMimeSigned.
   * 
   * @param blockSize
   *   the size of content octet string blocks.
   * @return the ASN.1 object to be encoded.
   * 
   * @exception CMSException
   *   implementation specific exception.
   */
  public ASN1Object toASN1Object(int blockSize) 
    throws CMSException 
    {
    
    // Stored so the inherited toASN1Object encodes content blocks with the same size as this
    // wrapper.
    blockSize_ = blockSize;

    // A positive block size switches the outer ContentInfo and its [0] wrapper to
    // indefinite-length encoding; 0 or less keeps definite lengths.
    boolean indefinite = (blockSize > 0);
    SEQUENCE contentInfo = new SEQUENCE(indefinite);
    
    contentInfo.addComponent(getContentType());
    // The SignedData sits under context tag [0] of the ContentInfo, after the content type OID.
    CON_SPEC conSpec = new CON_SPEC(0,
                                    super.toASN1Object(blockSize_));
    conSpec.setIndefiniteLength(indefinite);

    contentInfo.addComponent(conSpec);

    return contentInfo;

  } // toASN1Object()


  /**
   * Returns a human readable representation.
   *
   * @return A human readable representation.
   */
  public String toString() {
    StringBuffer s = new StringBuffer();

    s.append("mode: ");
    if(mode_ == SignedDataStream.IMPLICIT)
      s.append("implicit\n");
    else
      s.append("explicit\n");
    s.append(super.toString() + "\n\n");

    return s.toString();
  }

  
  /**
   * Verify the signature of the first signer.
   * 
   * @return the signers X509Certificate object if the signature could be verified using the standard mechanism.
   * @throws CMSSignatureException if the signature could not be verified.
   */
  public X509Certificate verify() throws CMSSignatureException {
    // Index 0 is the first SignerInfo; later signers must be verified by index through the
    // superclass.
    return verify(0);
  }


  /**
   * Verify the signature of the first signer using the specified public key.
   * 
   * @param key the public key to verify the signature.
   * @throws CMSSignatureException if the signature could not be verified.
   */
  public void verify(PublicKey key) throws CMSSignatureException {
    verify(key, 0);
  }


  /**
   * Writes DER encoding to an OutputStream.
   * 
   * @param os
   *   the OutputStream to write the signed data to.
   * 
   * @exception IOException
   *   if an I/O error occurs while encoding.
   */
  public void writeTo(OutputStream os) 
    throws IOException
    {
    
    // Uses the last block size set, 0 if never set, so output is definite-length by default.
    writeTo(os, blockSize_);
  }
  

  /**
   * Write the ASN.1 object to the stream.
   */
  public void writeTo(OutputStream os, int blockSize) throws IOException {
    // Set before encoding because the parameterless toASN1Object call takes its block size from
    // this field.
    blockSize_ = blockSize;

    try {
      DerCoder.encodeTo(toASN1Object(), os);
    }
    catch(Exception ex) {
      // Encoding errors become IOException, keeping only the text of the original.
      throw new IOException(ex.toString());
    }
  }

}
