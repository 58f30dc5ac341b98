package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.UnknownAttributeValue;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.Content;
import iaik.cms.DebugCMS;
import iaik.cms.SecurityProvider;
import iaik.cms.SignerInfo;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * Class for signed ESS receipts.
 * ESS defines one type of content that may be signed, a signed receipt.
 */
public class Receipt implements Content {
    /**
     * The debug switch.
     */
    private static boolean debugEnabled = false;
    
  /** IDs of the Receipt */
  public final static ObjectID oid;
  
  //Receipt  ::=  SEQUENCE  {
  //  version  ESSVersion,
  private int version;
  //  contentType  ContentType,
  private ObjectID receiptContentType;
  //  signedContentIdentifier  ContentIdentifier,
  private ContentIdentifier signedContentIdentifier;
  //  originatorSignatureValue  OCTET STRING  }
  private byte[] originatorSignatureValue;

  //static init
  static{
    debugEnabled = DebugCMS.getDebugMode() && debugEnabled;
    oid = ObjectID.receipt;
  }

  /**
   * Creates an empty Receipt instance. Used by the parser.
   *
   * @see #decode(iaik.asn1.ASN1Object)
   */
  public Receipt() {
      // Every instance starts at ESSVersion 1; decode() replaces it with the encoded version.
      version = 1; // ESSVersion 1
  }

  /**
   * Creates a new Receipt from the given data.
   *
   * @param input the ASN.1 encoded Receipt.
   * @exception CMSParsingException if an error occurs decoding the data.
   */
  public Receipt(ASN1Object input) throws CMSParsingException {
    this();
    decode(input);
  }

  /**
   * Creates a new Receipt with the given data.
   *
   * @param receiptContentType the contentType of the signed message.
   * @param signedContentIdentifier the ContentIdentifier of an associated Receipt request this Receipt is intended for.
   * @param originatorSignatureValue the digital signature from the SignerInfo this Receipt is associated with.
   */
  public Receipt(ObjectID receiptContentType, ContentIdentifier signedContentIdentifier, byte [] originatorSignatureValue) {
    this();
    if (receiptContentType == null)
      throw new IllegalArgumentException("Cannot create Receipt. Missing content type!");
    if (signedContentIdentifier == null)
      throw new IllegalArgumentException("Cannot create Receipt. Missing signed content identifier!");
    // This repeats the identifier check, so a null originatorSignatureValue is accepted and only
    // fails once toASN1Object() or toString() runs.
    if (signedContentIdentifier == null)
      throw new IllegalArgumentException("Cannot create Receipt. Missing originator signature value!");

    this.receiptContentType = receiptContentType;
    this.signedContentIdentifier = signedContentIdentifier;
    this.originatorSignatureValue = originatorSignatureValue;
  }

  /**
   * Creates a new Receipt with the given data.
   *
   * @param signerInfo the SignerInfo this Receipt will be associated with.
   * The SignerInfo must contain contentType, ReceiptRequest attributes.
   * @throws ESSException if a required attribute or the signature value is missing
   * or the ReceiptRequest attribute cannot be read
   */
  public Receipt(SignerInfo signerInfo) throws ESSException {
    this();

    Attribute attribute =
        signerInfo.getSignedAttribute(ObjectID.contentType);
        
    if (attribute == null){
        throw new ESSException("Cannot create Receipt. " +
            "SignerInfo does not contain contentType attribute!");
    }
    // get contentType out of attribute
    receiptContentType = (ObjectID) attribute.getValue()[0];
    // get receiptRequest from signerInfo
    try {
        AttributeValue returnValue = signerInfo.getSignedAttributeValue(ReceiptRequest.oid);
    
        if (returnValue == null){
            throw new ESSException("Cannot create Receipt. " +
                "SignerInfo does not contain ReceiptRequest attribute!");
        }
        // An attribute that was parsed before ReceiptRequest was registered arrives as
        // UnknownAttributeValue and is re-decoded from its ASN.1 form here.
        if (returnValue instanceof UnknownAttributeValue) {
            returnValue = new ReceiptRequest(returnValue.toASN1Object());
        }
        signedContentIdentifier = 
            ((ReceiptRequest)returnValue).getSignedContentIdentifier();
    }
    catch (CMSException e) {
    	throw new ESSException("Cannot create Receipt. " +
        "Error reading ReceiptRequest attribute from SignerInfo: " + e.toString());
    }
    catch (CodingException e) {
    	throw new ESSException("Cannot create Receipt. " +
        "Error reading ReceiptRequest attribute from SignerInfo: " + e.toString());
    }
    if(signerInfo.getSignatureValue() == null){
        throw new ESSException("Cannot create Receipt. " +
            "No signature value in SignerInfo!");
    }
    
    // The signature is cloned so that the Receipt does not share the SignerInfo's array.
    originatorSignatureValue = 
        (byte[]) signerInfo.getSignatureValue().clone();
  }

  /**
   * Creates a new Receipt from the given data.
   *
   * @param input the DER encoded Receipt.
   * @exception IOException if the given data does not contain an DER encoded Receipt.
   * @exception CMSParsingException if an error occurs decoding the data.
   */
  public Receipt(InputStream input) throws IOException, CMSParsingException {
    // The version is not preset here, because decode() always sets it from the encoding.
    decode(input);
  }

  /**
   * Decodes the Receipt from the given ASN.1 data structure.
   *
   * @param input the ASN.1 encoded Receipt.
   * @throws CMSParsingException if an error occurs parsing the Receipt
   */
  public void decode(ASN1Object input) throws CMSParsingException {
    try {
      int index = 0;

      // Components are read in their fixed order: version, contentType, signedContentIdentifier
      // and originatorSignatureValue. Out-of-range or wrongly typed components raise runtime
      // exceptions, not CMSParsingException.
      version = ((BigInteger) (input.getComponentAt(index++).getValue())).intValue();
      receiptContentType = (ObjectID) input.getComponentAt(index++);
      signedContentIdentifier = new ContentIdentifier(input.getComponentAt(index++));
      originatorSignatureValue =
	(byte []) input.getComponentAt(index++).getValue();

    } catch (CodingException codingException) {
      throw new CMSParsingException("Error parsing ASN.1 Receipt: " +
        codingException.toString());
    }

  }

  /**
   * Decodes the Receipt from the given data.
   *
   * @param input the DER encoded Receipt.
   * @exception IOException if the given data does not contain an DER encoded Receipt.
   * @exception CMSParsingException if an error occurs decoding the data.
   */
  public void decode(InputStream input) throws IOException, CMSParsingException {
    try {
      decode(DerCoder.decode(input));
    } catch (CodingException codingException) {
      throw new CMSParsingException("Error decoding Receipt: " + codingException.toString());
    }
  }

  /**
   * Compares this Receipt with the specified object for equality.
   *
   * @param object the object to compare this instance against.
   * @return <code>true</code> if the given object represents a Receipt equivalent to this instance,
   * <code>false</code> otherwise.
   */
  public boolean equals(Object object){
    if(this == object){
        return true;
    }
    if(!(object instanceof Receipt)){
        return false;
    }
    Receipt e = (Receipt) object;

    // Each field is compared in a null-safe way, and the signature bytes are compared by content.
    return ( (this.version == e.version) &&
             ( ( (this.receiptContentType == null) &&
                 (e.receiptContentType == null)
               ) ||
               ( (this.receiptContentType != null) &&
                 (e.receiptContentType != null) &&
                 ( (this.receiptContentType).equals(e.receiptContentType))
               )
             ) &&
             ( ( (this.signedContentIdentifier == null) &&
                 (e.signedContentIdentifier == null)
               ) ||
               ( (this.signedContentIdentifier != null) &&
                 (e.signedContentIdentifier != null) &&
                 (this.signedContentIdentifier.equals(e.signedContentIdentifier))
               )
             ) &&
             ( ( (this.originatorSignatureValue == null) &&
                 (e.originatorSignatureValue == null)
               ) ||
               ( (this.originatorSignatureValue != null) &&
                 (e.originatorSignatureValue != null) &&
                 (
                   CryptoUtils.equalsBlock(this.originatorSignatureValue, e.originatorSignatureValue)
                 )
               )
             )
           ) ? true : false;
  }

  /**
   * This method always returns -1.
   *
   * @return -1
   */
  public int getBlockSize(){
    return -1;
  }

  /**
   * The type of the content of this Content as an object identifier.
   *
   * @return the type of the content of this Content as an object identifier.
   */
  public ObjectID getContentType(){
    return oid;
  }

  /**
   * Returns the DER encoded form of the Receipt as a byte array.
   *
   * @return the content of this ASN1Object as an encoded byte array.
   * @exception CMSException if an error occurs encoding this instance.
   */
  public byte [] getEncoded() throws CMSException {
    return DerCoder.encode(toASN1Object());
  }

  /**
   * Gets the originatorSignatureValue from this Receipt.
   *
   * @return the originatorSignatureValue
   */
  public byte [] getOriginatorSignatureValue(){
    return originatorSignatureValue;
  }

  /**
   * Gets the contentType from this Receipt.
   *
   * @return the contentType
   */
  public ObjectID getReceiptContentType(){
    return receiptContentType;
  }

  /**
   * Returns the SecurityProvider used to sign/encode/decode the content of the Receipt.
   * This method always returns null.
   *
   * @return always null.
   */
  public SecurityProvider getSecurityProvider(){
    return null;
  }

  /**
   * Gets the signedContentIdentifier from this Receipt.
   *
   * @return the signedContentIdentifier
   */
  public ContentIdentifier getSignedContentIdentifier(){
    return signedContentIdentifier;
  }

  /**
   * @return the version
   */
  public int getVersion(){
    return version;
  }

  /**
   * Generates a hash code value for this object.
   *
   * @return a hash code value for this object
   */
  public int hashCode(){
    // Throws a NullPointerException when the identifier is null, as on an empty parser instance.
    // Equal receipts always share an identifier, so this stays consistent with equals().
    return this.signedContentIdentifier.hashCode();
  }

  /**
   * This method has no effect.
   *
   * @param blockSize the block size.
   */
  public void setBlockSize(int blockSize){
    // we ignore the blocksize
  }

  /**
   * This method has no effect.
   *
   * @param securityProvider the SecurityProvider
   */
  public void setSecurityProvider(SecurityProvider securityProvider){
  }

  /**
   * Creates an unsigned ASN.1 Receipt from this object.
   *
   * @return ASN1Object representing this object
   */
  public ASN1Object toASN1Object(){
    SEQUENCE obj = new SEQUENCE();

    obj.addComponent(new INTEGER(version));
    obj.addComponent(receiptContentType);
    // The fields must be set before encoding; a null identifier throws here.
    obj.addComponent(signedContentIdentifier.toASN1Object());

    obj.addComponent(new OCTET_STRING(originatorSignatureValue));

    return obj;
  }

  /**
   * Returns a string representation of this Receipt.
   *
   * @return a string representation of this Receipt.
   */
  public String toString(){
    StringBuffer sb = new StringBuffer();

    sb.append("version: " + version + "\n");
    // A null content type throws here, as on a freshly constructed empty instance.
    sb.append("contentType: " +
                receiptContentType.getName() +
                "\n");
    sb.append("signedContentIdentifier: " + signedContentIdentifier + "\n");
    sb.append("originatorSignatureValue: " +
                Util.toString(originatorSignatureValue));

    return sb.toString();
  }
  
  /**
   * Returns a string representation of this Receipt.
   *
   * @return a string representation of this Receipt.
   */
  public String toString(boolean simple){
      return toString();
  }

  /**
   * Encodes this Receipt into the given output stream.
   *
   * @param output the output stream to receive the result of encoding.
   * @exception IOException if an error occurs writing to the output stream.
   */
  public void writeTo(OutputStream output) throws IOException {
    DerCoder.encodeTo(toASN1Object(), output);
  }
}
