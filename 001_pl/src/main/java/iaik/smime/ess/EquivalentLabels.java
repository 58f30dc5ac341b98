package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.cms.DebugCMS;
import iaik.utils.CryptoUtils;

/**
 *
 * The EquivalentLabels attribute value.
 */
public class EquivalentLabels extends ESSAttributeValue {
  
  /**
   * The debug switch.
   */
  private static boolean debugEnabled = false;

  /**
   * The ID of the EquivalentLabels
   */
  public static final ObjectID oid;
  
  private ESSSecurityLabel[] labels;
  
  //static constructor
  static {
    debugEnabled = DebugCMS.getDebugMode() && debugEnabled;
    // Registering in the static block maps the equivalentLabels attribute type to this class once,
    // when the class is first loaded.
    Attribute.register(ObjectID.equivalentLabels, EquivalentLabels.class);
    oid = ObjectID.equivalentLabels;
  }
  
  /**
   * Constructor
   */
  public EquivalentLabels(){
  }
  
  /**
   * Constructor
   *
   * @param input DER encoded ESSSecurityLabels
   * @exception CodingException If coding error occurs
   */
  public EquivalentLabels(ASN1Object input) throws CodingException {
    this();
    decode(input);
  }
  
  /**
   * Constructor
   *
   * @param labels Security labels data to put into an instance
   */
  public EquivalentLabels(ESSSecurityLabel[] labels) {
    this();
    // The array is stored without copying, so later changes by the caller show through this
    // object.
    this.labels = labels;
  }
  
  /**
   * Checks that no Security-Policy-Identifier appears
   * more than once.
   * @return null if OK, array of two incompatible ESSSecurityLabels if not OK.
   */
  public ESSSecurityLabel[] checkForUniqueness(){
    // Null or empty label arrays count as unique and return null.
    if (labels == null || labels.length <= 0)
      return null;
    
    // Pairwise check over all i < j, quadratic in the label count; only the first clashing pair is
    // reported.
    for (int i=0; i < labels.length-1; i++) {
      for (int j=i+1; j < labels.length; j++) {
        // A label whose policy identifier is null throws a NullPointerException here.
        if (labels[i].getSecurityPolicyIdentifier().equals(labels[j].getSecurityPolicyIdentifier()))
          return new ESSSecurityLabel[] {labels[i], labels[j]};
      }
    }
    return null;
  }
  
  /**
   * Deserializes the EquivalentLabels.
   *
   * @param input Abstract Syntax Notation One encoded EquivalentLabels
   * @exception CodingException If coding error occurs
   */
  public void decode(ASN1Object input) throws CodingException {
    labels = (ESSSecurityLabel[]) ASN.parseSequenceOf(
        input, ESSSecurityLabel.class);
  }
  
  /**
   * Compares this EquivalentLabels with the specified object for
   * equality.
   *
   * @param object The object for comparison
   *
   * @return true if those objects are equal, false otherwise
   */
  public boolean equals(Object object) {
    if (this == object)
      return true;
    if (!(object instanceof EquivalentLabels))
      return false;
    EquivalentLabels obj = (EquivalentLabels) object;
    // Equality is decided on the DER encodings, so two lists with the same labels in a different
    // order are not equal.
    if (labels != null && obj.labels != null) {
      try {
        // get the DER-encoded form of both this and the parameter object
        byte[] v1 = DerCoder.encode(toASN1Object());
        byte[] v2 = DerCoder.encode(obj.toASN1Object());
        return CryptoUtils.equalsBlock(v1, v2);
      }
      catch (CodingException ex) {}
      return false;
    }
    else if (labels == null && obj.labels == null) {
      return true;
    }
    else {
      return false;
    }
  }
  
  /**
   * Returns the Object Identifier of the Attribute holding this type
   * of AttributeValue
   *
   * @return Object Identifier
   */
  public ObjectID getAttributeType() {
    return oid;
  }
  
  /**
   * Tries to obtain an ESSSecurityLabel with the specified Security-Policy-Identifier from
   * this EquivalentLabels.
   *
   * @return the ESSSecurityLabel if the Security-Policy-Identifier is contained in this
   * EquivalentLabels, null otherwise.
   */
  public ESSSecurityLabel getESSSecurityLabel(ObjectID policyID){
    if (labels == null || labels.length <= 0)
      return null;
    for (int i=0; i<labels.length; i++) {
      if (labels[i].getSecurityPolicyIdentifier().equals(policyID))
        return labels[i];
    }
    return null;
  }
  
  /**
   * Returns the security labels of this EquivalentLabels
   *
   * @return the security labels of this EquivalentLabels
   */
  public ESSSecurityLabel[] getESSSecurityLabels() {
    return labels;
  }
  
  
  /**
   * Gets a hash code value for this EquivalentLabels.
   *
   * @return a hash code value for this object.
   */
  public int hashCode() {
    // use the hash value of the first ESSSecurityLabel
    if (labels != null && labels.length > 0)
      return labels[0].hashCode();
    // With no labels this falls back to the inherited hash, which may not agree with equals() for
    // two empty instances.
    return super.hashCode();
  }
  
  /**
   * Creates an ASN.1 SEQUENCE OF encoded EquivalentLabels from this
   * object.
   *
   * @return ASN1Object representing this object
   *
   * @exception CodingException If coding error occurs
   */
  public ASN1Object toASN1Object() throws CodingException {
    // The labels are encoded in array order.
    return ASN.createSequenceOf(labels);
  }
  
  /**
   * Returns a String representation of this EquivalentLabels.
   *
   * @return String representation of this object
   */
  public String toString() {
    return toString(false);
  }
  
  /**
   * Returns a String representation of this EquivalentLabels.
   *
   * @return String representation of this object
   */
  public String toString(boolean verbose) {
    StringBuffer sb = new StringBuffer();
    // fill the buffer with the components of this EquivalentLabels
    if (labels != null && labels.length > 0) {
      int cnt = labels.length;
      // Chooses the singular or plural form: a count of 1 gives "label:", and any other count
      // gives "labels:".
      sb.append("This EquivalentLabels contains "+cnt+" security label"+(cnt==1?":\n":"s:\n"));
      for (int i=0; i<cnt; i++) {
        if (verbose){
          sb.append("ESSSecurityLabel No "+(i+1)+":\n");
          sb.append(labels[i].toString(true)+"\n");
        }
        else {
          if (i>0)
            sb.append(", ");
          // In short form only the policy identifier names are listed, separated by commas.
          sb.append(labels[i].getSecurityPolicyIdentifier().getName());
        }
      }
    }
    else
      sb.append("This EquivalentLabels does not contain any ESSSecurityLabel");
    return sb.toString();
  }
  
}
