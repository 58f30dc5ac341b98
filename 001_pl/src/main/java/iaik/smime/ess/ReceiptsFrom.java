package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.smime.ess.utils.ESSUtil;
import iaik.utils.CryptoUtils;
import iaik.utils.InternalErrorException;

import java.math.BigInteger;

/**
 * This class represents the ASN.1 structure ReceiptsFrom of the
 * Extended Security Services (ESS).
 *
 * <pre>
 * ReceiptsFrom ::= CHOICE {
 *   allOrFirstTier [0] AllOrFirstTier,
 *   receiptList [1] SEQUENCE OF GeneralNames }
 *
 * AllOrFirstTier ::= INTEGER
 * </pre>
 *
 * ReceiptsFrom specifies whether receipts are requested from all recipients,
 * or just the first tier recipients, or specifies an explicit list of
 * recipients from whom receipts are requested.
 * 
 * The integer of a AllOrFirstTier can have the values:
 * <ul>
 * <li><em>ALL_RECIPIENTS</em></li>
 * <li><em>FIRST_TIER_RECIPIENTS</em></li>
 * </ul>
 *
 */

public 
class ReceiptsFrom {

  /**
   * AllOrFirstTier value requesting receipts from all recipients
   * who received the message.
   */
  public final static int ALL_RECIPIENTS = 0x00;
  
  /**
   * AllOrFirstTier value requesting receipts only from those recipients
   * to whom the message was sent directly.
   */
  public final static int FIRST_TIER_RECIPIENTS = 0x01;  
  
  /**
   * The integer of a AllOrFirstTier can have the value of
   * <code>ALL_RECIPIENTS</code> if receipts are requested from all recipients of
   * the message, or <code>FIRST_TIER_RECIPIENTS</code> if receipts are requested
   * only from those recipients to which the message was sent directly.
   * -1 if not set.
   */
  private int allOrFirstTier = -1;

  /**
   * A list of the recipients from which the receipts are requested.
   */
  private GeneralNames[] receiptList;
  
  /**
   * Cached class object of GeneralNames.
   */
  static Class generalNamesClass;

  /**
   * Creates an empty ReceiptsFrom.
   */
  ReceiptsFrom() {}

  /**
   * Creates a ReceiptsFrom attribute with the value allOrFirstTier
   * which can either be <code>ALL_RECIPIENTS</code> (request receipts
   * for all recipients of the message), or <code>FIRST_TIER_RECIPIENTS</code>
   * (request receipts only from those recipients to which the message
   * was send directly).
   *
   * @param allOrFirstTier either <code>ALL_RECIPIENTS</code>
   * or <code>FIRST_TIER_RECIPIENTS</code>
   * @exception IllegalArgumentException if allOrFirstTier is not valid.
   */
  public ReceiptsFrom(int allOrFirstTier) throws IllegalArgumentException {
    this();
    
    // Only 0 (all recipients) and 1 (first tier) are allowed. Any other int is rejected before it
    // is stored.
    if (allOrFirstTier != ALL_RECIPIENTS && allOrFirstTier != FIRST_TIER_RECIPIENTS) {
      throw new IllegalArgumentException("Cannot create ReceiptsFrom. Illegal AllOrFirstTier value: " + allOrFirstTier);
    }
    
    this.allOrFirstTier = allOrFirstTier;
  }

  /**
   * Creates a ReceiptsFrom decoded from its ASN.1 encoding.
   *
   * @param asn the ASN.1 encoding of this ReceiptsFrom.
   *
   * @exception CodingException if this ReceiptsFrom could not be
   * created from its ASN.1 encoding.
   */
  public ReceiptsFrom(ASN1Object asn) throws CodingException {
    this();
    decode(asn);
  }

  /**
   * Creates a ReceiptsFrom attribute with a list of recipients
   * for which a receipt is request.
   *
   * @param receiptList the list of recipients from which a receipt
   * is requested.
   * @exception IllegalArgumentException if the receiptList
   * is null.
   */
  public ReceiptsFrom(GeneralNames[] receiptList) throws IllegalArgumentException {
    this();
    
    // An empty array is accepted here. The String-array constructor rejects an empty list.
    if (receiptList == null) {
      throw new IllegalArgumentException("Cannot create ReceiptsFrom. Missing receiptList.");
    }
    
    this.receiptList = receiptList;
  }

  /**
   * Creates a ReceiptsFrom attribute with a list of recipients
   * for which a receipt is request. Instead of a generalName array,
   * a simple string array of rfc822 email addresses is accepted.
   *
   * @param receiptListEmailAdresses string array of the email addresses of recipients
   * for which a receipt is requested.
   * @exception IllegalArgumentException if the receiptList
   * is null or the receiptList array is empty.
   */
  public ReceiptsFrom(String[] receiptListEmailAdresses) throws IllegalArgumentException {
    this();
    
    if (receiptListEmailAdresses == null || receiptListEmailAdresses.length == 0) {
      throw new IllegalArgumentException("Cannot create ReceiptsFrom. Missing receiptList.");
    }
    
    receiptList = new GeneralNames[receiptListEmailAdresses.length];
    for (int i = 0; i < receiptListEmailAdresses.length; i++) {

      // some simple plausibility check
      if (receiptListEmailAdresses[i].indexOf("@") == -1) {
        throw new IllegalArgumentException("Invalid rfc822 email address: " + receiptListEmailAdresses[i]);
      }
      
      // The address string is used exactly as given, wrapped in a one-name GeneralNames.
      this.receiptList[i] = new GeneralNames(new GeneralName(GeneralName.rfc822Name,
                                                                  receiptListEmailAdresses[i]));
    }
  }

  /**
   * Loads the class with the given name.
   */
  static Class className(String cls) {
    try {
      return Class.forName(cls);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
  
  /**
   * This methods parses the ASN.1 encoded attributeValue DER structure and
   * fills the components deduced from it.
   * @param asn the ASN.1 encoding of an ESS ReceiptsFrom.
   */
  public void decode(ASN1Object asn) throws CodingException {

    if (!asn.isA(ASN.CON_SPEC))
      throw new CodingException("Invalid ASN.1 type. Expected CON SPEC!");

    CON_SPEC con_spec = (CON_SPEC) asn;     
    
    // The context tag selects the CHOICE: [0] means allOrFirstTier and [1] means receiptList.
    int tagNumber = asn.getAsnType().getTag();
      
    if (tagNumber == 0) {
      // Under implicit tagging the INTEGER tag is replaced by [0], so the content has to be
      // reinterpreted as INTEGER before its value is read.
      con_spec.forceImplicitlyTagged(ASN.INTEGER);
      allOrFirstTier = ((BigInteger) ((INTEGER) asn.getValue()).getValue()).intValue();

      if (allOrFirstTier != ALL_RECIPIENTS && allOrFirstTier != FIRST_TIER_RECIPIENTS) {
        throw new CodingException("Illegal AllOrFirstTier value: " + allOrFirstTier);
      }
    } else if (tagNumber == 1){
      // The [1] alternative is implicitly tagged as well, so its content is reinterpreted as a
      // SEQUENCE of GeneralNames.
      con_spec.forceImplicitlyTagged(ASN.SEQUENCE);
      
      receiptList = (GeneralNames[]) ASN.parseSequenceOf((ASN1Object) asn.getValue(),
          generalNamesClass != null ? generalNamesClass : 
            (generalNamesClass = className("iaik.asn1.structures.GeneralNames")));
    } else {
      throw new CodingException("Invalid tag for ReceiptsFrom encoding: " + tagNumber);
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
    if (!(obj instanceof ReceiptsFrom)) return false;

    ReceiptsFrom other = (ReceiptsFrom) obj;

    // -1 marks the list form. When a tier value is set, only the tier values are compared.
    if (allOrFirstTier != -1) {
      return allOrFirstTier == other.allOrFirstTier;
    }
    
    // Lists are compared by DER encoding. Two null lists count as equal, and one null list against
    // a non-null list counts as unequal.
    if (receiptList != null && other.receiptList != null) {
      try {
        return CryptoUtils.equalsBlock(DerCoder.encode(ASN.createSequenceOf(receiptList)),
                                       DerCoder.encode(ASN.createSequenceOf(other.receiptList)));
      } catch (CodingException ex) {}
    } else if (receiptList == null && other.receiptList == null) {
      return true;
    }

    return false;
  }

  /**
   * Returns the allOrFirstTier value of this ReceiptsFrom object.
   *
   * @return the allOrFirstTier value of this ReceiptsFrom object or -1 if
   * this object does not have its allOrFirstTier value set.
   */
  public int getAllOrFirstTier() {
    return allOrFirstTier;
  }

  /**
   * Returns the receiptList value of this ReceiptsFrom object.
   *
   * @return the receiptList value of this ReceiptsFrom object or null if
   * this object does not have its receiptList set.
   */
  public GeneralNames[] getReceiptList() {
    return receiptList;
  }

  /**
   * Returns the rfc822 (email) addresses of this ReceiptsFrom object.
   * A string array is returned containing the email addresses of the receiptList.
   * If this object does not have a non-empty receiptList set, null is returned.
   *
   * @return the rfc822 (email) addresses of this ReceiptsFrom object.
   */
  public String[] getRecipientAddresses() {
    // Null is returned, not an empty array, both for the tier form and for an empty list.
    if (receiptList == null || receiptList.length == 0) {
      return null;
    }
    
    return ESSUtil.getMailAddresses(receiptList);
  }
  
  /**
   * Returns the hash code of this ReceiptsFrom object.
   */
  public int hashCode() {
    // The hash is the tier value, so every list-form object hashes to -1. This matches equals,
    // because equal objects always share the same tier value.
    return allOrFirstTier;
  }

  /**
   * Encodes this ReceiptsFrom object.
   *
   * @return this ReceiptsFrom object ASN.1 encoded.
   *
   * @exception CodingException if this object could not be encoded.
   */
  public ASN1Object toASN1Object() throws CodingException {

    // The tier form takes precedence when it is set. The list form is encoded only when the tier
    // value is -1.
    if (allOrFirstTier != -1) {
      // The true flag encodes the alternative implicitly, which matches how decode reads tag [0].
      return new CON_SPEC(0, new INTEGER(allOrFirstTier), true);
    }

    try {
      return new CON_SPEC(1, ASN.createSequenceOf(receiptList), true);
    } catch (CodingException ex) {
      // An encoding failure here is raised as an unchecked error rather than a CodingException.
      throw new InternalErrorException("Error building ASN.1 receiptList: " + ex.toString(), ex);
    }
  }

  /**
   * Returns a string representation of the value of this ReceiptsFrom
   * object.
   */ 
  public String toString() {
    return toString(false);
  }

  /**
   * Returns a string representation of the value of this ReceiptsFrom
   * object.
   *
   * @param verbose if true, this method provides detailed information about
   * this object, otherwise just some basic information is returned.
   */ 
  public String toString(boolean verbose) {
    StringBuffer sb = new StringBuffer();

    if (allOrFirstTier != -1) {
      // Only 0 is shown as "all receipts". Any other set value is displayed as first tier.
      sb.append("allOrFirstTier: " + allOrFirstTier + (allOrFirstTier == ALL_RECIPIENTS ?
        " (all receipts)" : " (first tier recipients)"));
    }
    else if (receiptList == null || receiptList.length <= 0) {
      sb.append("Empty receiptList");
    } else {
      int len = receiptList.length;
      // The example output reads "Request receipts from 3 recipients".
      sb.append("Request receipts from " + len + (len == 1 ? " recipient" : " recipients"));
      if (verbose) {
        sb.append(":");
        for (int i = 0; i < len; i++) {
          sb.append("\nRecipient No " + (i+1) + ": " + receiptList[i]);
        }
      }
    }

    return sb.toString();
  }
}
