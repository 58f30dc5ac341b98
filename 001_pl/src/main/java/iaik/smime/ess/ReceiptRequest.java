package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.cms.DebugCMS;
import iaik.smime.ess.utils.ESSUtil;
import iaik.utils.CryptoUtils;

/**
 * This class represents the ASN.1 structure ReceiptRequest of the
 * Extended Security Services (ESS).
 *
 * <pre>
 * ReceiptRequest ::= SEQUENCE {
 *   signedContentIdentifier ContentIdentifier,
 *   receiptsFrom ReceiptsFrom,
 *   receiptsTo SEQUENCE SIZE (1..ub-receiptsTo) OF GeneralNames }
 * </pre>
 *
 * The receiptRequest attribute provides a message sender with the
 * means to request a signed receipt from the message recipients.
 * The receiptRequest attribute is an attribute of the signerInfos
 * structure.
 *
 */

public
class ReceiptRequest extends ESSAttributeValue {

  /**
   * Debug flag.
   */
  private static boolean debugMode = DebugCMS.getDebugMode() && false;

  /**
   * The type of this attribute value.
   */
  public final static ObjectID oid = ObjectID.receiptRequest;
  
  /**
   * Maximum number of positions in the receiptsTo component.
   */
  public final static int UP_RECEIPTS_TO = 0x10;
  
  /**
   * The signedContentIdentifier value of ReceiptRequest ASN.1 structure.
   */
  private ContentIdentifier contentIdentifier;
  
  
  /**
   * The receipts from value of ReceiptRequest ASN.1 structure.
   */
  private ReceiptsFrom receiptsFrom;
  
  
  /**
   * The receiptsTo value of ReceiptRequest ASN.1 structure.
   */
  private GeneralNames[] receiptsTo;
  

  /**
   * Cached class object of ReceiptRequest.
   */
  static Class receiptRequestClass;

  /**
   * Cached class object of GeneralNames.
   */
  static Class generalNamesClass;
  
  /**
   * Static initialization: registers this attribute value class.
   */
  static {
    // Registering the class lets Attribute decoding create a ReceiptRequest for this OID. The
    // Class object is cached in the static field after the first load.
    Attribute.register(ObjectID.receiptRequest,
      receiptRequestClass != null ? 
        receiptRequestClass : 
        (receiptRequestClass = className("iaik.smime.ess.ReceiptRequest")));
  }

  /**
   * Creates an empty ReceiptRequest Attribute.
   */
  public ReceiptRequest() {}

  /**
   * Creates a ReceiptRequest Attribute decoded from its ASN.1 encoding.
   *
   * @param asn the ASN.1 encoding of this ReceiptRequest.
   *
   * @exception CodingException if this ReceiptRequest could not be
   * created from its ASN.1 encoding.
   */
  public ReceiptRequest(ASN1Object asn) throws CodingException {
    this();
    // Decoding rejects malformed input through CodingException, so no partly filled object is
    // returned.
    decode(asn);
  }

  /**
   * Creates a ReceiptRequest attribute with all attributes present.
   *
   * @param signedContentIdentifier a value previously placed in the
   * ContentIdentifier portion of a message. It does not have to be the
   * same as the ContentIdentifier in the message but must be
   * meaningful to the requester of the receipt.
   * @param receiptsFrom used to specify whether receipts are requested
   * from all recipients or just the first tier recipients, or to provide
   * an explicit list of recipients from whom receipts are requested.
   * @param receiptsTo the names of one or more entitites to which return
   * receipts are to be sent. This field MUST be present and not empty.
   *
   * @exception IllegalArgumentException if the signedContentIdentifier,
   * receiptsFrom, or receiptsTo are null, the receiptsTo array is empty
   * or has more than UP_RECEIPTS_TO entries.
   */
  public ReceiptRequest(ContentIdentifier signedContentIdentifier, ReceiptsFrom receiptsFrom, 
                        GeneralNames[] receiptsTo) {
                            
    this();
    
    if (signedContentIdentifier == null) {
      throw new IllegalArgumentException("Cannot create ReceiptRequest. Missing signed content identifier!");
    }
    
    if (receiptsFrom == null) {
      throw new IllegalArgumentException("Cannot create ReceiptRequest. Missing reciptsFrom!");
    }

    // receiptsTo must hold between 1 and UP_RECEIPTS_TO (16) entries. An array of 17 is rejected.
    if (receiptsTo == null || receiptsTo.length == 0) {
      throw new IllegalArgumentException("Cannot create ReceiptRequest. Empty reciptsTo list!");
    }

    if (receiptsTo.length > UP_RECEIPTS_TO) {
      throw new IllegalArgumentException("Cannot create ReceiptRequest. Too many entries in reciptsTo list!");
    }
    
    this.contentIdentifier = signedContentIdentifier;
    this.receiptsFrom = receiptsFrom;
    // The arrays are stored by reference, so later changes the caller makes to them affect this
    // object.
    this.receiptsTo = receiptsTo;
  }

  /**
   * This constructor allows it to create a ReceiptRequest Attribute with
   * all attributes present with a simple string array of receiptsTo email addresses
   * instead of a generalName array.
   *
   * @param signedContentIdentifier a value previously placed in the
   * ContentIdentifier portion of a message. It does not have to be the
   * same as the ContentIdentifier in the message but must be
   * meaningful to the requester of the receipt.
   * @param receiptsFrom used to specify whether receipts are requested
   * from all recipients or just the first tier recipients, or to provide
   * an explicit list of recipients from whom receipts are requested.
   * @param receiptsToEmailAddresses the email addresses of one or more entities to which return
   * receipts are to be sent. This field MUST be present and not empty.
   *
   * @exception IllegalArgumentException if the signedContentIdentifier,
   * receiptsFrom, or receiptsTo are null, the receiptsTo array is empty
   * or has more than UP_RECEIPTS_TO entries, or an address contains no "@".
   */
  public ReceiptRequest(ContentIdentifier signedContentIdentifier, ReceiptsFrom receiptsFrom, 
                        String[] receiptsToEmailAddresses) {
                            
    this();
    
    if (signedContentIdentifier == null) {
      throw new IllegalArgumentException("Cannot create ReceiptRequest. Missing signed content identifier!");
    }
    
    if (receiptsFrom == null) {
      throw new IllegalArgumentException("Cannot create ReceiptRequest. Missing reciptsFrom!");
    }

    // The same bounds apply to the address list: between 1 and 16 entries.
    if (receiptsToEmailAddresses == null || receiptsToEmailAddresses.length == 0) {
      throw new IllegalArgumentException("Cannot create ReceiptRequest. Empty reciptsTo list!");
    }

    if (receiptsToEmailAddresses.length > UP_RECEIPTS_TO) {
      throw new IllegalArgumentException("Cannot create ReceiptRequest. Too many entries in reciptsTo list!");
    }
    
    this.contentIdentifier = signedContentIdentifier;
    this.receiptsFrom = receiptsFrom;

    receiptsTo = new GeneralNames[receiptsToEmailAddresses.length];
    
    for (int i = 0; i < receiptsToEmailAddresses.length; i++) {
      
      // some simple plausibility check
      if (receiptsToEmailAddresses[i].indexOf("@") == -1) {
        throw new IllegalArgumentException("Invalid rfc822 email address: " + receiptsToEmailAddresses[i]);
      }

      // parse email this to cope with illegal characters
      this.receiptsTo[i] = new GeneralNames(new GeneralName(GeneralName.rfc822Name,
        ESSUtil.parseAddress(receiptsToEmailAddresses[i])));
    }
  }

  /**
   * Loads the class with the given name.
   */
  static Class className(String cls) {
    try {
      return Class.forName(cls);
    } catch (ClassNotFoundException ex) {
      // A missing class is raised as an Error, since these names refer to classes that must be on
      // the class path.
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
  
  /**
   * This methods parses the ASN.1 encoded attributeValue DER structure and
   * fills the components deduced from it.
   * @param asn the ASN.1 encoding of an ESS ReceiptRequest.
   */
  public void decode(ASN1Object asn) throws CodingException {

    ASN asnType = asn.getAsnType();
    if (!asnType.equals(ASN.SEQUENCE))
      throw new CodingException("Invalid ReceiptRequest encoding: " +
        asnType + ". Expected SEQUENCE!");

    int n = asn.countComponents();

    // The structure has exactly three mandatory components, so any other count is rejected.
    if (n != 3) {
      throw new CodingException("Invalid ReceiptRequest encoding. Invalid number of components: " + n);
    }
      
    contentIdentifier = new ContentIdentifier(asn.getComponentAt(0));
  
    if (contentIdentifier == null) {
      throw new CodingException("Missing signed content identifier!");
    }
    
    receiptsFrom = new ReceiptsFrom(asn.getComponentAt(1));

    if (receiptsFrom == null) {
      throw new CodingException("Missing receiptsFrom!");
    }

    // Each element of the third component is decoded as a GeneralNames.
    receiptsTo = (GeneralNames[]) ASN.parseSequenceOf(asn.getComponentAt(2),
        generalNamesClass != null ? generalNamesClass :
          (generalNamesClass = className("iaik.asn1.structures.GeneralNames")));
    
    if (receiptsTo == null || receiptsTo.length == 0) {
      throw new CodingException("Empty reciptsTo list!");
    }

    // The same 1 to 16 bound enforced by the constructors also applies to decoded input.
    if (receiptsTo.length > UP_RECEIPTS_TO) {
      throw new CodingException("Too many entries in reciptsTo list!");
    }
  }

  /**
   * Checks whether the given object is of the same type as this object
   * and whether it is DER-encoded equal to this object.
   * @param obj the object to compare to this object
   * @return true if the given object equals this object, false otherwise
   */
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (!(obj instanceof ReceiptRequest)) return false;

    ReceiptRequest other = (ReceiptRequest) obj;

    try {
      // Equality compares DER encodings. If either object cannot be encoded, for example because a
      // field is missing, the result is false.
      return CryptoUtils.equalsBlock(DerCoder.encode(toASN1Object()), DerCoder.encode(other.toASN1Object()));
    } catch (CodingException ex) {}

    return false;
  }

  /**
   * Returns the ObjectID of this attribute value.
   */
  public ObjectID getAttributeType() {
    return oid;
  }

  /**
   * Returns the ReceiptsFrom value.
   *
   * @return the ReceiptsFrom value.
   */
  public ReceiptsFrom getReceiptsFrom() {
    return receiptsFrom;
  }   

  /**
   * Returns the receiptsTo value of this receipt request.
   *
   * @return the receiptsTo value of this receipt request.
   */
  public GeneralNames[] getReceiptsTo() {
    return receiptsTo;
  }

  /**
   * Returns the receiptsTo email addresses of this receipt request.
   *
   * @return the receiptsTo email addresses of this receipt request.
   */
  public String[] getReceiptsToAddresses() {
    return ESSUtil.getMailAddresses(receiptsTo);
  }
  
  /**
   * Returns the content identifier value of this receipt request.
   *
   * @return the content identifier value of this receipt request.
   */
  public ContentIdentifier getSignedContentIdentifier() {
    return contentIdentifier;
  }
  
  /**
   * Returns the hash code of this ReceiptRequest object.
   */
  public int hashCode() {
    // Only the content identifier is used for the hash.
    return contentIdentifier.hashCode();
  }
  
  /**
   * Encodes this ReceiptRequest object.
   *
   * @return this ReceiptRequest object ASN.1 encoded.
   *
   * @exception CodingException if this object could not be encoded.
   */
  public ASN1Object toASN1Object() throws CodingException {

    // The same checks as in the constructors mean that an empty object, or one with missing
    // fields, cannot be encoded.
    if (contentIdentifier == null) {
      throw new CodingException("Missing signed content identifier!");
    }

    if (receiptsFrom == null) {
      throw new CodingException("Missing receiptsFrom!");
    }

    if (receiptsTo == null || receiptsTo.length == 0) {
      throw new CodingException("Empty reciptsTo list!");
    }

    if (receiptsTo.length > UP_RECEIPTS_TO) {
      throw new CodingException("Too many entries in reciptsTo list!");
    }

    SEQUENCE sequence = new SEQUENCE();
      
    sequence.addComponent(contentIdentifier.toASN1Object());
    sequence.addComponent(receiptsFrom.toASN1Object());
    
    // Component order is fixed by the ASN.1 definition: identifier, receiptsFrom, then receiptsTo.
    sequence.addComponent(ASN.createSequenceOf(receiptsTo));
    return sequence;
  }

  /**
   * Returns a string representation of the value of this receipt request
   * attribute value.
   */ 
  public String toString() {
    return toString(false);
  }

  /**
   * Returns a string representation of the value of this receipt request
   * attribute value.
   *
   * @param verbose if true, this method provides detailed information about
   * this object, otherwise just some basic information is returned.
   */ 
  public String toString(boolean verbose) {
    StringBuffer sb = new StringBuffer();
    sb.append("signedContentIdentifier: " + contentIdentifier + "\n");
    sb.append(receiptsFrom.toString(verbose) + "\n");

    if (receiptsTo == null || receiptsTo.length <= 0) {
      sb.append("Empty receiptsTo list");
    } else {
      int len = receiptsTo.length;
      // The example output reads "Receipts should be sent to 1 user" or "... 2 users".
      sb.append("Receipts should be sent to " + len + (len == 1 ? " user" : " users"));
      if (verbose) {
        sb.append(":");
        for (int i = 0; i < len; i++) {
          // The numbering starts at 1 for readability.
          sb.append("\nUser No " + (i+1) + ": " + receiptsTo[i]);
        }
      }
    }

    return sb.toString();
  }
}
