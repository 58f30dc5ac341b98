package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.NULL;
import iaik.asn1.structures.GeneralNames;
import iaik.smime.ess.utils.ESSUtil;

import java.util.Arrays;

/**
 *
 * The MLReceiptPolicy of a mailing list.
 */
public class MLReceiptPolicy implements Cloneable {

  /**
   * Indicates that receipts should not be sent back to the originator. In this case, the
   * value 0 is represented using the ASN.1 NULL type.
   */
  public final static int NONE = 0;
  
  /**
   * Indicates that receipts should be returned to members of a list of recipients
   * instead of the originator.
   */
  public final static int INSTEAD_OF = 1;
  
  /**
   * Indicates that receipts should be returned to the
   * originator and members of a list of recipients.
   */
  public final static int IN_ADDITION_TO = 2;
  
  /**
   * The value 0, 1, or 2 with the context tag.
   */
  private int value;
  
  /** A list of recipients to which the receipt should be sent. */
  private GeneralNames[] recipientList;
  
  /**
   * Create a new MLReceiptPolicy with the specified value
   *
   * @param value The value of this MLReceiptPolicy
   * @exception IllegalArgumentException If the supplied value is not between 0 and 2
   * @see #NONE
   * @see #INSTEAD_OF
   * @see #IN_ADDITION_TO
   */
  public MLReceiptPolicy(int value) {
    // The range 0 to 2 matches the context tags that decode() accepts.
    if (value<0 || value>2)
      throw new IllegalArgumentException("Invalid value: "+value+". Must be 0, 1, or 2");
    this.value = value;
  }
  
  /**
   * Constructor
   *
   * @param input DER encoded MLReceiptPolicy
   * @exception CodingException If coding error occurs
   */
  public MLReceiptPolicy(ASN1Object input) throws CodingException {
    decode(input);
  }
  
  /**
   * Creates and returns a copy of this object.
   *
   * @return the clone of this object
   */
  public Object clone() {
    MLReceiptPolicy ml = null;
    try {
      ml = (MLReceiptPolicy) super.clone();
      ml.value = this.value;
      // A NONE policy keeps no recipient list in the copy. For the other values each GeneralNames
      // is deep-copied by encoding and decoding it, so the copy shares no mutable state with the
      // original.
      if (value > NONE && recipientList != null && recipientList.length > 0) {
        ml.recipientList = new GeneralNames[recipientList.length];
        for (int i=0; i<recipientList.length; i++){
          ml.recipientList[i] = new GeneralNames(DerCoder.decode(
            DerCoder.encode(recipientList[i].toASN1Object()) ));
        }
      }
    }
    catch (CloneNotSupportedException x) { }
    catch (CodingException x) {
      throw new ESSRuntimeException("Error cloning recipientList: " + x.toString());
    }
    return ml;
  }
  
  /**
   * Deserializes the MLReceiptPolicy.
   *
   * @param input the DER encoded ASN1Object
   * @exception CodingException If coding error occurs
   */
  private void decode(ASN1Object input) throws CodingException {
    if (!input.isA(ASN.CON_SPEC))
      throw new CodingException(
          "Invalid MLReceiptPolicy encoding. Expected a context specific!");
    
    CON_SPEC cs = (CON_SPEC) input;
    // The value is carried in the context tag number itself; for example, tag [1] means
    // INSTEAD_OF.
    value = cs.getAsnType().getTag();
    
    if (value < NONE || value > IN_ADDITION_TO)
      throw new CodingException(
          "Invalid tag: "+value+". Must be 0, 1, or 2");
    
    if (value > NONE) {
      // Under the implicit tag the content is reread as a SEQUENCE OF GeneralNames. For tag [0]
      // nothing is parsed, since NONE carries only NULL.
      cs.forceImplicitlyTagged(ASN.SEQUENCE);
      recipientList = (GeneralNames[]) ASN.parseSequenceOf(
          (ASN1Object) cs.getValue(), GeneralNames.class);
    }
  }
  
  /**
   * Compares this MLReceiptPolicy with the specified object for equality.
   *
   * @param obj The object for comparison
   *
   * @return true if those objects are equal, false otherwise
   */
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (!(obj instanceof MLReceiptPolicy))
      return false;
    
    MLReceiptPolicy  e = (MLReceiptPolicy) obj;
    
    if (value != e.value)
      return false;
    
    if (value != NONE)
      return Arrays.equals(recipientList, e.recipientList);
    return true;
  }
  
  /**
   * Returns the list of recipients to which receipts should be sent.
   *
   * @return a list of recipients to which receipts should be sent.
   */
  public GeneralNames[] getRecipientList() {
    return recipientList;
  }
  
  /**
   * Returns the value of this MLReceiptPolicy
   *
   * @return the value of this MLReceiptPolicy
   * @see #NONE
   * @see #INSTEAD_OF
   * @see #IN_ADDITION_TO
   */
  public int getValue() {
    return value;
  }
  
  /**
   * Generates a hash code value for this object.
   *
   * @return a hash code value for this object
   */
  public int hashCode() {
    // Consistent with equals(), because equal objects always share a value.
    return value;
  }
  
  /**
   * Sets the list of recipients to which receipts should be sent.
   */
  public void setRecipientList(GeneralNames[] recipients) {
    // NONE can never carry a recipient list, which keeps toASN1Object() and equals() consistent.
    if (value == NONE)
      throw new IllegalArgumentException("Recipient list not required; no receipt should be sent (value = NONE).");
    this.recipientList = recipients;
  }
  
  /**
   * Sets the list of recipients to which receipts should be sent.
   */
  public void setRecipientList(String[] recipients) {
    if (value == NONE)
      throw new IllegalArgumentException("Recipient list not required; no receipt should be sent (value = NONE).");
    // A null array throws a NullPointerException here; an empty array is accepted but will fail
    // later in toASN1Object().
    recipientList = new GeneralNames[recipients.length];
    for (int i=0; i<recipients.length; i++)
      recipientList[i] = ESSUtil.createGeneralNames(recipients[i]);
  }
  
  /**
   * Creates a <TT>CON_SPEC</TT> ASN.1 structure of the value of this object.
   *
   * @return the ASN.1 structure
   * @exception CodingException If coding error occurs
   */
  public ASN1Object toASN1Object() throws CodingException {
    ASN1Object obj;
    if (value == NONE)
      obj = new NULL();
    else {
      // INSTEAD_OF and IN_ADDITION_TO need at least one recipient; otherwise no encoding is
      // produced.
      if (recipientList == null || recipientList.length == 0)
        throw new CodingException("Missing recipient list to return to a receipt "
          +(value == INSTEAD_OF ? "instead of" : "in addition to")+" the originator!");
      obj = ASN.createSequenceOf(recipientList);
    }
    // The final argument marks the tag as implicit, which is why decode() has to force the
    // SEQUENCE type back.
    return new CON_SPEC(value, obj, true);
  }
  
  /**
   * Returns a string representation of this object.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("Receipts " + (value == NONE ? "must not" : "should") + " be returned");
    if (value > NONE && recipientList != null && recipientList.length > 0) {
      sb.append(" to the following list of recipients " +
	(value == INSTEAD_OF ? "instead of" : "in addition to") +
       " the originator:");
      for (int i=0; i<recipientList.length; i++)
        sb.append("\nrecipient " + (i+1) + ": " + recipientList[i]);
    }
    return sb.toString();
  }
}
