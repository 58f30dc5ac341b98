package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.Attributes;
import iaik.cms.CMSException;
import iaik.cms.ContentInfo;
import iaik.cms.DebugCMS;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SecurityProvider;
import iaik.cms.SignedData;
import iaik.cms.SignerInfo;
import iaik.cms.Utils;
import iaik.smime.CryptoContent;
import iaik.smime.SMimeParameters;
import iaik.smime.SMimeUtil;
import iaik.utils.InternalErrorException;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;

import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.ContentType;

/**
 * This class is used by an S/MIME receipt processor to build and parse
 * signed receipts. It implements the CryptoContent interface to provide
 * generation and verification of signed receipts.
 * 
 * <p>Objects of this class always represent a <code>ContentInfo</code>
 * of smime type Receipt, i.e., of type <em>SignedData</em> with
 * a multipurpose internet mail extensions (MIME) type of
 * <em>application/x-pkcs7-mime</em> or <em>application/pkcs7-mime</em>,
 * an smime type parameter of <em>signed-receipt</em>, and a filename of
 * <em>smime.p7m</em>.</p>
 *
 */

public
class ReceiptContent implements CryptoContent {

  /**
   * Debug flag.
   */
  private static boolean debugMode = DebugCMS.getDebugMode() && false;

  /**
   * The source of the signed receipt.
   */
  private DataSource dataSource;
   
  /**
   * The SignedData object holding the receipt.
   */
  private SignedData signedData;
  
  /**
   * Pending state flag.
   */
  private boolean pending = true;
  
  /**
   * The content type of this signed receipt.
   */
  private ContentType contentType;

  /**
   * The value of the MsgSigDigest attribute.
   */
  private MsgSigDigest msgSigDigest;

  /**
   * The signed receipt.
   */
  private Receipt receipt;

  /**
   * The security provider to use. If this member is null,
   * the default security provider is used.
   */
  private SecurityProvider securityProvider;
  
  /**
   * Constructor for ReceiptContent.
   */
  ReceiptContent() {
    
    // The MIME subtype is chosen from SMimeParameters.getNewContentTypes() when the object is
    // built, so changing that setting later does not affect instances that already exist.
    contentType = new ContentType(
      "application",
      SMimeParameters.getNewContentTypes()
        ? "pkcs7-mime"
        : "x-pkcs7-mime",
      null);
    // Receipts are marked by this smime-type parameter. The DataSource constructor replaces this
    // default with the parsed header of the incoming message.
    contentType.setParameter("smime-type",
      "signed-receipt");
  }

  /**
   * Creates new signed receipt for a message which was signed by the
   * provided SignerInfo using a default security provider.
   *
   * @param signerInfo the signer info of the message that is to be receipted.
   *
   * @exception ESSException error creating receipt
   */
  public ReceiptContent(SignerInfo signerInfo) throws ESSException {
    this(signerInfo, null);
  }

  /**
   * This constructor creates new signed receipt for a message which was
   * signed by the provided SignerInfo using the provided security provider.
   * The digest of the signed attributes of the given signerInfo is
   * used as MsgSigDigest value.
   *
   * @param signerInfo the signer info of the message that is to be receipted.
   * @param sp the security provider to use
   *
   * @exception ESSException if the receipt cannot be created
   */
  public ReceiptContent(SignerInfo signerInfo, SecurityProvider sp) throws ESSException {

    // The default content type must be set before any other field, because the receipt-specific
    // setup below does not touch it.
    this();
    
    // A null provider is kept as null here. The default provider is only looked up locally when
    // the digest is computed.
    securityProvider = sp;
  
    // The Receipt is built from the original signer's data, so this receipt refers to that
    // particular signed message.
    receipt = new Receipt(signerInfo);
    
    byte[] receiptBytes = DerCoder.encode(receipt.toASN1Object());

    // The DER-encoded Receipt becomes the encapsulated content. IMPLICIT mode embeds it inside the
    // SignedData instead of transmitting it separately.
    signedData = new SignedData(receiptBytes, Receipt.oid, SignedData.IMPLICIT);

    try {
      // This local variable shadows the field, so falling back to the default provider leaves the
      // field untouched.
      SecurityProvider securityProvider = this.securityProvider;

      if (securityProvider == null) {
        securityProvider = SecurityProvider.getSecurityProvider();
      }
      
      Attribute[] signedAttributes = signerInfo.getSignedAttributes();
      // MsgSigDigest is a digest over the original signed attributes. Without them no value can be
      // computed, so this constructor refuses to build a receipt.
      if (signedAttributes == null || signedAttributes.length == 0) {
        throw new ESSException("Cannot create signed receipt. Missing signed attributes in original SignerInfo!");
      }
      
      // get digest of the Attribute structure of the original SignedInfo object      
      byte[] attributeValuesBytes = DerCoder.encode(ASN.createSetOf(signedAttributes));
      
      // The digest uses the same algorithm as the original signer and covers the DER SET OF
      // encoding of all its signed attributes.
      byte[] digest = securityProvider.getHash(signerInfo.getDigestAlgorithm(),
        attributeValuesBytes);
 
      msgSigDigest = new MsgSigDigest(digest);
      
    } catch (Exception ex) {
      // Every failure, including the missing-attributes case above, is rewrapped here as an
      // ESSException carrying only the message text.
      throw new ESSException("Error processing receipt: " + ex.toString());
    }
  }
  
  /**
   * Creates new signed receipt from the provided receipt.
   * No MsgSigDigest value is set; attributes given to the setSigner
   * methods of this class therefore have to contain the msgSigDigest
   * attribute.
   *  
   * @param receipt the receipt to be signed.
   */
  public ReceiptContent(Receipt receipt) {
    
    this();

    // No MsgSigDigest is computed on this path. setSigner therefore succeeds only if the caller's
    // attributes already contain one; otherwise makeAttributes or mergeAttributes throws.
    this.receipt = receipt;

    byte[] receiptBytes = DerCoder.encode(this.receipt.toASN1Object());

    signedData = new SignedData(receiptBytes, Receipt.oid, SignedData.IMPLICIT);
  }
  
  /**
   * Read a smime signed receipt from the given data source.
   *
   * @param ds the data source providing the input stream
   *  containing this single smime signed receipt.
   *
   * @exception IOException if error reading signed receipt.
   */
  public ReceiptContent(DataSource ds) throws IOException {

    this();
    
    try {
      // The source is remembered so that writeTo can copy the received bytes unchanged. Any later
      // modification clears this field and forces re-encoding.
      dataSource = ds;
      contentType = new ContentType(ds.getContentType());
      
      String asType = contentType.getParameter("smime-type");
      // The smime-type is compared case-insensitively, and both the old and the new pkcs7-mime
      // subtypes are accepted.
      if (asType == null || !asType.equalsIgnoreCase("signed-receipt")) {
        throw new IOException("Invalid smime type for signed receipt: " + asType);
      }
    
      if (!(contentType.match("application/x-pkcs7-mime") ||
           contentType.match("application/pkcs7-mime"))) {
        throw new IOException("Unknown mime type: " + contentType.toString());
      }
    
      signedData = new SignedData(ds.getInputStream());
      
      InputStream is = signedData.getInputStream();
      
      // The Receipt is read from the encapsulated content stream of the SignedData.
      receipt = new Receipt(is);
      
      // read rest of stream and ignore
      while (is.read() != -1);
      
    } catch (MessagingException ex) {
      // Both mail and CMS failures surface to the caller as IOException, so the constructor only
      // declares that single exception type.
      throw new IOException("Error reading message content: " + ex.getMessage());
    } catch (CMSException ex) {
      throw new IOException("Error parsing content: " + ex.getMessage());
    }
  }
  
  /**
   * Returns CRLs usually sent with the signed receipt.
   *
   * @return array of X509CRLs or a zero length array if no CRLs available.
   */
  public X509CRL[] getCRLs() {
    // With no SignedData present, an empty array is returned rather than null.
    return signedData == null ? new X509CRL[0] : signedData.getCRLs();
  }

  /**
   * Returns Certificates usually sent with the signed receipt.
   *
   * @return array of Certificates or a zero length array if no certificates available.
   */
  public Certificate[] getCertificates() {
    return signedData == null ? new Certificate[0] : signedData.getCertificates();
  }

  /**
   * Get the content of the smime signed receipt .
   *
   * @return Object containing receipt content object.
   */
  public Object getContent() {
    return receipt;
  }
  
  /**
   * Gets the content type of the smime signed receipt,
   * e.g. application/x-pkcs7-mime; smime-type=signed-receipt
   *
   * @return content type of this signed receipt.
   */
  public String getContentType() {
    return contentType.toString();
  }
  
  /**
   * Returns the receipt contained in this receipt content.
   * 
   * @return the receipt contained in this receipt content.
   */
  public Receipt getReceipt() {
    return receipt;
  }

  /**
   * Returns the type of the S/MIME message represented by this object,
   * which is always <em>signed-receipt</em>.
   * 
   * @return the type of the S/MIME message represented by this object.
   */
  public String getSMimeType() {
    return "signed-receipt";
  } 
  
  /**
   * Gets the signerInfos.
   *
   * @return array of the signerInfos with the signatures and signed attributes.
   */
  public SignerInfo[] getSignerInfos() {
    return signedData.getSignerInfos();
  }
  
  /**
   * This method creates the standard attributes for a receipt and
   * adds the MsgSigDigest attribute.
   * 
   * @param signerCert the optional signer certificate
   * @param setContentDescription if true, a default content description is set.
   * @return the attributes.
   */
  private Attribute[] makeAttributes(X509Certificate signerCert,
                                     boolean setContentDescription) throws ESSException {
  
    // Standard attributes always need the MsgSigDigest. For a receipt built from a Receipt object
    // this field is null, so this method throws.
    if (msgSigDigest == null) {
      throw new ESSException("Cannot create attributes for signed receipt. MsgSigDigest attribute required!");
    }
    
    try {
      // The issuer and serial number are only included when a certificate is given, and the
      // content type attribute is set to the receipt OID.
      Attributes attributes = SMimeUtil.makeStandardAttributes(
        signerCert == null ? null : new IssuerAndSerialNumber(signerCert),
        setContentDescription,
        ObjectID.receipt);
      
      attributes.addAttribute(new Attribute(msgSigDigest));
      
      return attributes.toArray();
    } catch (Exception ex) {
      throw new ESSException("Error adding attributes: " + ex.getMessage());
    }
  }
  
  /**
   * Add the given CRLs to this CMS signed receipt.
   *
   * @param crls array of the CRLs.
   */
  public void setCRLs(X509CRL[] crls) {
    // After a change the stored source no longer matches, so dataSource is cleared and writeTo
    // re-encodes the SignedData.
    signedData.setCRLs(crls);
    dataSource = null;
  }

  /**
   * Add the given Certificates to this CMS signed receipt.
   *
   * @param certs array of the Certificates.
   */
  public void setCertificates(Certificate[] certs) {
    signedData.setCertificates(certs);
    dataSource = null;
  }

  /**
   * Set S/MIME specific message headers: the content disposition header
   * is set to attachment, the filename to <em>smime.p7m</em> and the
   * content transfer encoding to base64.
   *
   * @param part the body part to set the headers
   */
  public void setHeaders(Part part) {
    
    try {
      // The receipt is sent as a base64-encoded attachment named smime.p7m, matching the class
      // contract.
      part.setDisposition(Part.ATTACHMENT);
      part.setFileName("smime.p7m");
      part.addHeader("Content-Transfer-Encoding", "base64");
    } catch (MessagingException ex) {
      // should never occur
      throw new InternalErrorException(ex);
    }
  }
  
  /**
   * This method merges the provided attributes with the MsgSigDigest
   * attribute, if not already contained. 
   * @param attributes the attributes to be merged
   * @return Attribute[] the merged attributes.
   */
  private Attribute[] mergeAttributes(Attribute[] attributes) throws ESSException {
    // Working on a fresh Attributes collection leaves the caller's array itself unchanged.
    Attributes mergedAttributes = new Attributes();
  
    if (attributes != null) {
      mergedAttributes.addAttributes(attributes);
    }
    
    // A MsgSigDigest the caller already supplied takes precedence. The stored one is only added
    // when none is present.
    Attribute msgSigDigestAttribute = mergedAttributes.getAttribute(MsgSigDigest.oid);
    
    if (msgSigDigestAttribute == null) {
      // If neither the caller nor the constructor provided a MsgSigDigest, no valid receipt
      // signature can be formed.
      if (msgSigDigest == null) {
        throw new ESSException("Cannot create attributes for signed receipt. MsgSigDigest attribute required!");
      }
      
      try {
        mergedAttributes.addAttribute(new Attribute(msgSigDigest), true);
      } catch (CodingException ex) {
        throw new ESSException("Cannot encode MsgSigDigest attribute: " + ex.getMessage());
      }
    }
    
    return mergedAttributes.toArray();
  }
  
  /**
   * Add a new signer info. The msgSigDigest attribute is added to
   * its signed attributes if not already included.
   */
  public void setSigner(SignerInfo signerInfo) throws NoSuchAlgorithmException, ESSException {
    if (signerInfo == null) {
      throw new NullPointerException("Cannot set null signer!");
    }
   
    // An empty signed-attributes array is treated the same as a missing one.
    Attribute[] signedAttributes = signerInfo.getSignedAttributes();

    if (signedAttributes != null && signedAttributes.length != 0) {
      signedAttributes = mergeAttributes(signedAttributes);
    } else {
      // Without caller attributes, the standard set is built without an issuer certificate and
      // without a content description.
      signedAttributes = makeAttributes(null, false);
    }
   
    // This replaces the signed attributes of the SignerInfo that was passed in, so the caller's
    // object is modified.
    signerInfo.setSignedAttributes(signedAttributes);
   
    // The signer is added, so the SignedData changes and the stored source must no longer be
    // copied.
    signedData.addSignerInfo(signerInfo);

    dataSource = null;
  }
 
  
  /**
   * Add a new signer identified by receiptCertificate. The msgSigDigest
   * attribute is added.
   *
   * @param signerPrivateKey the signers private key.
   * @param signerCertificate the signers certificate.
   * @param digestAlgorithm digest algorithm to be used.
   * (null means sha1)
   * @param signatureAlgorithm the signature algorithm to be used
   * (null means rsaEncryption).
   * @param receiptCertificate the optional certificate of the original receipt request
   * @param setContentDescription if true, a default content description is set.
   *
   * @exception NoSuchAlgorithmException if an unsupported algorithm is
   * used.
   * @exception ESSException for all ESS errors
   * @exception NullPointerException if signerPrivateKey is null
   */
  public void setSigner(PrivateKey signerPrivateKey,
                        X509Certificate signerCertificate,
                        AlgorithmID digestAlgorithm,
                        AlgorithmID signatureAlgorithm,
                        X509Certificate receiptCertificate,
                        boolean setContentDescription) throws NoSuchAlgorithmException, ESSException {

    // The standard attributes, including MsgSigDigest, are built first. The overload below then
    // finds MsgSigDigest present and does not add it again.
    setSigner(
      signerPrivateKey,
      signerCertificate,
      digestAlgorithm,
      signatureAlgorithm,
      makeAttributes(receiptCertificate, setContentDescription));
  }      
  
  /**
   * Add a new signer with the given attributes. The msgSigDigest attribute
   * is added if not already contained.
   *
   * @param signerPrivateKey the signers private key.
   * @param signerCertificate the signers certificate.
   * @param digestAlgorithm digest algorithm to be used.
   * (null means sha1)
   * @param signatureAlgorithm the signature algorithm to be used
   * (null means rsaEncryption).
   * @param attributes attributes (may be null)
   *
   * @exception NoSuchAlgorithmException if an unsupported algorithm is
   * used.
   * @exception ESSException for all ESS errors
   * @exception NullPointerException if signerPrivateKey is null
   */
  public void setSigner(PrivateKey signerPrivateKey,
                        X509Certificate signerCertificate,
                        AlgorithmID digestAlgorithm,
                        AlgorithmID signatureAlgorithm,
                        Attribute[] attributes) throws NoSuchAlgorithmException, ESSException {

    if (signerPrivateKey == null) {
      throw new NullPointerException("Cannot sign receipt with null private key!");
    }
  
    // Null and empty arrays both fall back to the standard attributes, which also require the
    // stored MsgSigDigest.
    if (attributes != null && attributes.length != 0) {
      attributes = mergeAttributes(attributes);
    } else {
      attributes = makeAttributes(null, false);
    }

    // The default algorithm IDs are cloned so that the new SignerInfo never shares the static
    // constant instances. The defaults are SHA-1 and rsaEncryption.
    SignerInfo signerInfo = new SignerInfo(
      new IssuerAndSerialNumber(signerCertificate),
      (digestAlgorithm == null) ? (AlgorithmID) AlgorithmID.sha1.clone() : digestAlgorithm,
      (signatureAlgorithm == null) ? (AlgorithmID) AlgorithmID.rsaEncryption.clone() : signatureAlgorithm,
      signerPrivateKey);
      
    signerInfo.setSignedAttributes(attributes);
    signedData.addSignerInfo(signerInfo);

    // Adding a signer invalidates the original bytes, so writeTo must encode the SignedData again.
    dataSource = null;
  }

  /**
   * Verifies the first signer info of this CMS signed receipt.
   *
   * @return the X509 certificate that was used to successfully
   * verify the first signer info.
   *
   * @exception SignatureException if the signature cannot be verified.
   */
  public X509Certificate verify() throws SignatureException {
    // Index 0 is the first signer. Other signers need verify(int).
    return verify(0);
  }

  /**
   * Verifies the signer info at the given index of this CMS signed receipt.
   *
   * @param index the index of the signer info to verify
   *
   * @return the X509 certificate that was used to successfully
   * verify the signer info.
   *
   * @exception SignatureException if the signature cannot be verified.
   */
  public X509Certificate verify(int index) throws SignatureException {
  
    return signedData.verify(index);
  }
    
  /**
   * Verifies this CMS signed receipt using the provided X509 certificate.
   * Tries to find a signerInfo that can be verified using the
   * provided certificate. Therefore, don't trust the result
   * without further checks of the certificate!
   *
   * @param signer the signer certificate for which to verify the data.
   *
   * @return the SignerInfo that was successfully verified.
   *
   * @exception SignatureException if the signature cannot be verified.
   */
  public SignerInfo verify(X509Certificate signer)
    throws SignatureException {
    // This only checks that some SignerInfo matches the given certificate. The certificate itself
    // is not validated here.
    return signedData.verify(signer);
  }

  /**
   * Verify if the first signature of this CMS signed receipt
   * can be verified with the given public key.
   *
   * @param pk the public key for which to verify the data.
   *
   * @exception SignatureException if signature can not be verified
   */
  public void verify(PublicKey pk)
    throws SignatureException {
  
    verify(pk, 0);
  }

  /**
   * Verify if the signature at index index of this CMS signed receipt
   * can be verified with the given public key.
   *
   * @param pk the public key for which to verify the data.
   * @param index defines the signer, whose signature is verified
   *
   * @exception SignatureException if signature can not be verified
   */
  public void verify(PublicKey pk, int index)
    throws SignatureException {
    signedData.verify(pk, index);
  }
  
  
  /**
   *  Writes this CMS signed receipt DER encoded to an output stream.
   *
   *  @param outStream the output stream where this signed receipt
   *   should be written to.
   *
   *  @exception java.io.IOException if error writing CMS signed receipt
   *  @exception MessagingException if error writing CMS signed receipt
   */
  public void writeTo(OutputStream outStream) 
    throws IOException, MessagingException {
  
    // An object that was parsed and never modified is written by copying the original bytes, so
    // its encoding is preserved exactly.
    if (dataSource != null) {
      // read content from data source
      InputStream is = dataSource.getInputStream();
      if (is != null) {
        try {
          // The stream is always closed in the finally block. An exception on close is ignored,
          // because the copy has already finished or failed.
          Utils.copyStream(is, outStream, null);
        } finally {
          if (is != null) {
            try {
              is.close();
            } catch (IOException ex) {
              // ignore
            }
          }
        }
      }
    } else {
    
      // If we have no data source just encode and write SignedData object.
      // Otherwise, the content is copied from the data source (see above).
  
      try {
        // This exception is thrown inside the try, so the caller receives it as an IOException.
        if (signedData == null) {
          throw new NullPointerException("Cannot write null SignedData!");
        }
      
        // write contentInfo to stream
        new ContentInfo(signedData).writeTo(outStream);
      
      } catch (Exception ex) {
        // All encoding errors are reported as IOException, with the original exception reduced to
        // its text.
        throw new IOException("Error writing SignedData: " + ex.toString());
      }
    }
  }
}
