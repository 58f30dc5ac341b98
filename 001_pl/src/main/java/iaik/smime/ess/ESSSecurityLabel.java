package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.Attribute;
import iaik.cms.DebugCMS;
import iaik.utils.CryptoUtils;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * ESSSecurityLabel attribute.
 *
 *  <pre>
 *  ESSSecurityLabel ::= SET {
 *    security-policy-identifier SecurityPolicyIdentifier,
 *    security-classification SecurityClassification OPTIONAL,
 *    privacy-mark    ESSPrivacyMark OPTIONAL,
 *    security-categories SecurityCategories OPTIONAL }
 * </pre>
 */
public class ESSSecurityLabel extends ESSAttributeValue {

  /**
   * Debug mode.
   */
  private static boolean debugMode = false;


  /**
   * ObjectIdentifier for the ESSSecurityLabel attribute.
   */
  public final static ObjectID oid = ObjectID.securityLabel;


  /**
   * Map of registered SecurityCategory types.
   */
  private static HashMap categoryClasses = new HashMap(5);


  /**
   * The <tt>ESSSecurityLabel</tt> class of this package.
   */
  static Class essSecurityLabelClass;


  static {
    // The flag can only be enabled when global CMS debug mode is on and this class also requests
    // it.
    debugMode = DebugCMS.getDebugMode() && debugMode;
    // Registers this class so generic attribute decoding yields ESSSecurityLabel instances for
    // this OID.
    Attribute.register(ObjectID.securityLabel, essSecurityLabelClass != null ? essSecurityLabelClass
        : (essSecurityLabelClass = classForName("iaik.smime.ess.ESSSecurityLabel")));
  }


  /**
   * Security classification constant: unmarked.
   */
  public static final int UNMARKED = 0;


  /**
   * Security classification constant: unclassified.
   */
  public static final int UNCLASSIFIED = 1;


  /**
   * Security classification constant: restricted.
   */
  public static final int RESTRICTED = 2;


  /**
   * Security classification constant: confidential.
   */
  public static final int CONFIDENTIAL = 3;


  /**
   * Security classification constant: secret.
   */
  public static final int SECRET = 4;


  /**
   * Security classification constant: top-secret.
   */
  public static final int TOP_SECRET = 5;


  /**
   * Upper bound for the security classification value.
   */
  public static final int UB_INTEGER_OPTIONS = 256;


  /**
   * Upper bound for ESSPrivacyMark length.
   */
  public static final int UB_PRIVACY_MARK_LENGTH = 128;


  /**
   * Upper bound for number of SecurityCategories.
   */
  public static final int UB_SECURITY_CATEGORIES = 64;


  /**
   * The names of the classification values as defined by the constants in this
   * class.
   *
   * @see #UNMARKED
   * @see #UNCLASSIFIED
   * @see #RESTRICTED
   * @see #CONFIDENTIAL
   * @see #SECRET
   * @see #TOP_SECRET
   */
  private static Hashtable classificationNames;


  static {
    classificationNames = new Hashtable();
    classificationNames.put(new Integer(UNMARKED), "unmarked");
    classificationNames.put(new Integer(UNCLASSIFIED), "unclassified");
    classificationNames.put(new Integer(RESTRICTED), "restricted");
    classificationNames.put(new Integer(CONFIDENTIAL), "confidential");
    classificationNames.put(new Integer(SECRET), "secret");
    classificationNames.put(new Integer(TOP_SECRET), "top-secret");
  }


  /**
   * The security policy identifier.
   */
  private ObjectID policyIdentifier;


  /**
   * The security classification.
   */
  private int classification = -1;


  /**
   * The optional privacy mark.
   */
  private ASN1Object privacyMark;


  /**
   * The optional security categories.
   */
  private SecurityCategory[] securityCategories;


  /**
   * Creates an empty <tt>ESSSecurityLabel</tt> instance.
   */
  public ESSSecurityLabel() {
  }


  /**
   * Creates a <tt>ESSSecurityLabel</tt> instance from the given ASN.1 object.
   *
   * @param asnObject
   *          an ASN.1 object consisting of an object ID and a sequence of
   *          attribute values.
   * @throws CodingException
   *           if the given ASN.1 object cannot be decoded into an attribute
   *           object.
   */
  public ESSSecurityLabel(ASN1Object asnObject) throws CodingException {
    this();
    decode(asnObject);
  }


  /**
   * Creates a <tt>ESSSecurityLabel</tt> instance with the given security
   * policy identifier.
   *
   * @param securityPolicyIdentifier
   *          the identifier of the security policy applied to this label.
   */
  public ESSSecurityLabel(ObjectID securityPolicyIdentifier) {
    this();

    if (securityPolicyIdentifier == null) {
      throw new NullPointerException("securityPolicyIdentifier must not be null!");
    }
    this.policyIdentifier = securityPolicyIdentifier;
  }


  /**
   * Returns an instance of the SecurityCategory implementation class
   * registered for the given OID.
   *
   * @param oid
   *          the object ID for which the SecurityCategory class shall be
   *          instantiated.
   * @return an instance of a SecurityCategory implementation.
   * @throws InstantiationException
   *           if no security category implementation is registered for the
   *           given OID or if the implementation cannot be instantiated.
   */
  public static synchronized SecurityCategory create(ObjectID oid)
      throws InstantiationException {

    // Synchronized together with register so lookups never see the map half updated.
    Class categoryClass = (Class) categoryClasses.get(oid);

    if (categoryClass != null) {
      try {
        // Registered classes need an accessible no-argument constructor; exceptions thrown by that
        // constructor are not converted here.
        return (SecurityCategory) categoryClass.newInstance();
      } catch (IllegalAccessException ex) {
        throw new InstantiationException("Error when trying to create a "
            + categoryClass + "instance for " + oid + ": " + ex.getMessage());
      }
    } else {
      throw new InstantiationException("No known implementation for "
          + oid.getName());
    }
  }


  /**
   * Helper method to load a class for a given name.
   *
   * @param className
   *          the fully qualified name of the desired class.
   * @return the <tt>Class</tt> object for the class with the specified name.
   * @exception NoClassDefFoundError
   *              if the class could not be found.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }


  /**
   * Decodes this <tt>ESSSecurityLabel</tt> instance from the given ASN.1
   * object.
   *
   * @param asn1Object
   *          ASN.1 object representing a <tt>ESSSecurityLabel</tt> attribute
   *          value.
   * @throws CodingException
   *           if the given ASN.1 structure does not adhere to the rules for a
   *           <tt>ESSSecurityLabel</tt> structure.
   */
  public void decode(ASN1Object asn1Object) throws CodingException {

    int numOfComponents = asn1Object.countComponents();
    // At most four components are allowed: policy ID, classification, privacy mark and the
    // category set.
    if ((numOfComponents < 1) || (numOfComponents > 4)) {
      throw new CodingException(
          "Invalid number of components: " + numOfComponents);
    }

    boolean policyIDdecoded = false;
    // Components are matched by ASN.1 type rather than position because the label is a SET; a
    // repeated type overwrites the earlier value.
    for (int i = 0; i < numOfComponents; i++) {
      ASN1Object component = asn1Object.getComponentAt(i);
      ASN asnType = component.getAsnType();
      if (asnType.equals(ASN.ObjectID)) {
        policyIDdecoded = true;
        policyIdentifier = (ObjectID) component;
      } else if (asnType.equals(ASN.INTEGER)) {
        // intValue() truncates integers outside the int range, and no range check is applied while
        // decoding.
        this.classification = ((BigInteger) component.getValue()).intValue();
      } else if (asnType.equals(ASN.PrintableString) || asnType.equals(ASN.UTF8String)) {
        this.privacyMark = component;
      } else if (asnType.equals(ASN.SET)) {
        int numOfCategories = component.countComponents();
        securityCategories = new SecurityCategory[numOfCategories];

        for (int j = 0; j < numOfCategories; j++) {
          ASN1Object categoryComponent = component.getComponentAt(j);
          // decode type
          CON_SPEC conSpec = (CON_SPEC) categoryComponent.getComponentAt(0);
          // The type is tagged [0] implicitly, so the tag must be reinterpreted as an ObjectID
          // before its value can be read.
          conSpec.forceImplicitlyTagged(ASN.ObjectID);

          ObjectID type = (ObjectID) conSpec.getValue();
          SecurityCategory category;
          try {
            category = create(type);
          } catch (InstantiationException ex) {
            // Categories with no registered class are still kept, through UnknownSecurityCategory,
            // so that unknown types survive re-encoding.
            category = new UnknownSecurityCategory(type);
          }
          // and value
          category.decode(categoryComponent.getComponentAt(1));
          securityCategories[j] = category;
        }
      } else {
        throw new CodingException("Invalid component type: " + asnType);
      }
    }

    // The policy identifier is the only required component; a label without it is rejected even
    // when the other fields are valid.
    if (!policyIDdecoded) {
      throw new CodingException(
          "Invalid ESSSecurityLabel encoding! Missing Security policy identifier!");
    }
  }


  /**
   * Indicates whether some other object is "equal to" this one.
   *
   * @param obj
   *          the reference object with which to compare.
   * @return <code>true</code> if this object is the same as the obj argument;
   *         <code>false</code> otherwise.
   */
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    if (!(obj instanceof ESSSecurityLabel)) {
      return false;
    }

    ESSSecurityLabel other = (ESSSecurityLabel) obj;

    try {
      // better compare encodings
      byte[] thisBytes = DerCoder.encode(toASN1Object());
      byte[] otherBytes = DerCoder.encode(other.toASN1Object());

      // A label that fails to encode, for example because it lacks a policy ID, is never equal to
      // another label, even one that holds the same fields.
      return CryptoUtils.equalsBlock(thisBytes, otherBytes);
    } catch (CodingException ex) {
      // something is definitely wrong with the given security label object -> not equal
    }

    return false;
  }


  /*
   * (non-Javadoc)
   *
   * @see iaik.smime.ess.ESSAttributeValue#getAttributeType()
   */
  public ObjectID getAttributeType() {
    return oid;
  }


  /**
   * Returns the ESSPrivacyMark field of this security label.
   *
   * @return the privacy mark as an ASN.1 object or <code>null</code> if not
   *         set.
   */
  public ASN1Object getPrivacyMark() {
    return privacyMark;
  }


  /**
   * Returns the ESSPrivacyMark string of this security label.
   *
   * @return the privacy mark string or <code>null</code> if not set.
   */
  public String getPrivacyMarkString() {
    return privacyMark == null ? null : (String) privacyMark.getValue();
  }


  /**
   * Returns the security categories applied to this security label.
   *
   * @return the security categories as array or <code>null</code> if not set.
   */
  public SecurityCategory[] getSecurityCategories() {
    return securityCategories;
  }


  /**
   * Returns the security classification of this security label.
   *
   * @return the security classification or -1 if no classification was set.
   */
  public int getSecurityClassification() {
    return classification;
  }


  /**
   * Returns the name of the currently set security classification of this
   * security label.
   *
   * @return the name of the currently set classification or <code>null</code>
   *         if no classification was set.
   */
  public String getSecurityClassificationName() {
    return getSecurityClassificationName(classification);
  }


  /**
   * Returns the name of the given security classification code.
   *
   * @param securityClassification
   *          the classification for which the name shall be returned.
   * @return an the name of the given security classification code or
   *         <code>null</code> if no name is known for it.
   */
  public static String getSecurityClassificationName(int securityClassification) {
    if (classificationNames != null) {
      // The table may be replaced by setSecurityClassificationNames, so entries whose value is not
      // a String are ignored.
      Object name = classificationNames.get(new Integer(securityClassification));
      if (name instanceof String) {
        return (String) name;
      }
    }
    return null;
  }


  /**
   * Returns the identifier of the security policy applied to this security
   * label.
   *
   * @return the identifier of the security policy applied to this security
   *         label.
   */
  public ObjectID getSecurityPolicyIdentifier() {
    return policyIdentifier;
  }


  /**
   * Returns a hash code for this <tt>ESSSecurityLabel</tt>.
   *
   * @return a hash code for this <tt>ESSSecurityLabel</tt>.
   */
  public int hashCode() {
    // Uses only the policy ID, which equal labels always share; it throws if none is set.
    return policyIdentifier.hashCode();
  }


  /**
   * Registers a SecurituCategory class for a given SecurityCategory type.
   *
   * @param type
   *          the security category type.
   * @param category
   *          a class extending <tt>SecurityCategory</tt>.
   * @throws IllegalArgumentException
   *           if the given class is not a subclass of SecurityCategory.
   */
  public static synchronized void register(ObjectID type, Class category)
      throws IllegalArgumentException {

    // The Class object of SecurityCategory is loaded on first use and then cached.
    if (!(securityCategoryClass != null ? securityCategoryClass
        : (securityCategoryClass = classForName("iaik.smime.ess.SecurityCategory")))
        .isAssignableFrom(category)) {
      throw new IllegalArgumentException("Only classes extended from "
          + "SecurityCategory can be registered!");
    }
    // Registering an OID again replaces the earlier class.
    categoryClasses.put(type, category);
  }


  /**
   * Sets the ESSPrivacyMark field of this security label.
   *
   * @param privacyMark
   *          the ESSPrivacyMark as an ASN.1 object or <code>null</code> to
   *          remove a previously set privacy mark.
   * @throws IllegalArgumentException
   *           if the given ASN.1 object does not contain a valid ESSPrivacyMark
   *           or the length of the PrintableString privacy mark is not
   *           between 1 and {@link #UB_PRIVACY_MARK_LENGTH}.
   */
  public void setPrivacyMark(ASN1Object privacyMark)
      throws IllegalArgumentException {

    if (privacyMark != null) {
      ASN asnType = privacyMark.getAsnType();
      if (asnType.equals(ASN.PrintableString)) {
        int length = ((String) privacyMark.getValue()).length();
        // The length limit applies only to PrintableString marks; UTF8String marks are accepted at
        // any length.
        if ((length < 1) || (length > UB_PRIVACY_MARK_LENGTH)) {
          throw new IllegalArgumentException(
              "ESSPrivacyMark has invalid length: " + length);
        }
        this.privacyMark = privacyMark;
      } else if (asnType.equals(ASN.UTF8String)) {
        this.privacyMark = privacyMark;
      } else {
        throw new IllegalArgumentException(
            "Invalid essPrivacyMark type: " + asnType);
      }
    } else {
      this.privacyMark = null;
    }
  }


  /**
   * Sets the ESSPrivacyMark string of this security label.
   *
   * @param privacyMark
   *          the privacy mark or <code>null</code> to remove a previously set
   *          privacy mark.
   */
  public void setPrivacyMarkString(String privacyMark) {
    if (privacyMark != null) {
      this.privacyMark = new UTF8String(privacyMark);
    } else {
      this.privacyMark = null;
    }
  }


  /**
   * Sets the security categories applied to this security label.
   *
   * @param securityCategories
   *          the security categories or <code>null</code> to remove
   *          previously set security categories.
   * @throws IllegalArgumentException
   *           if the number of categories is greater than
   *           {@link #UB_SECURITY_CATEGORIES}.
   * @see SecurityCategory
   */
  public void setSecurityCategories(SecurityCategory[] securityCategories)
      throws IllegalArgumentException {

    if (securityCategories != null) {
      // The array is stored as given, without a copy.
      if (securityCategories.length > UB_SECURITY_CATEGORIES) {
        throw new IllegalArgumentException(
            "Only up to 64 security categories allowed!");
      }
      this.securityCategories = securityCategories;
    } else {
      this.securityCategories = null;
    }
  }


  /**
   * Sets the security classification of this security label.
   *
   * @param securityClassification
   *          the security classification or -1 to remove a previously set
   *          security classification.
   * @throws IllegalArgumentException
   *           if the classification is greater than
   *           {@link #UB_INTEGER_OPTIONS}.
   * @see #UNMARKED
   * @see #UNCLASSIFIED
   * @see #RESTRICTED
   * @see #CONFIDENTIAL
   * @see #SECRET
   * @see #TOP_SECRET
   */
  public void setSecurityClassification(int securityClassification)
      throws IllegalArgumentException {

    // Only the upper bound is checked; any negative value is accepted and, like -1, leaves the
    // classification out of the encoding.
    if (securityClassification > UB_INTEGER_OPTIONS) {
      throw new IllegalArgumentException("Classification ("
          + securityClassification + ") out of range!");
    }
    this.classification = securityClassification;
  }


  /**
   * Sets the security classification names of the predefined security
   * classification levels. The classification names are used to translate
   * classification values to meaningful names (e.g. Unmarked (0), Unclassified
   * (1), etc.).
   * <p/>
   * The given table must map classification values as defined in this class to
   * Strings. I.e. The key of each element must be an Integer with a value not
   * greater then {@link #UB_INTEGER_OPTIONS}.
   *
   * @param yourNames
   *          a table of new security classification names.
   */
  public static void setSecurityClassificationNames(Hashtable yourNames) {
    // This replaces the table for all labels; passing null disables name lookup.
    classificationNames = yourNames;
  }


  /**
   * Returns this <tt>ESSSecurityLabel</tt> instance encoded as an ASN.1
   * object.
   *
   * @return the encoded ESSSecurityLabel.
   * @throws CodingException
   *           if encoding fails.
   */
  public ASN1Object toASN1Object() throws CodingException {
    if (policyIdentifier != null) {
      // The SET is created with sorting for DER, so the order in which components are added does
      // not change the encoding.
      ConstructedType result = new SET(true);

      result.addComponent(policyIdentifier);

      if (classification > -1) {
        result.addComponent(new INTEGER(classification));
      }
      if (privacyMark != null) {
        result.addComponent(privacyMark);
      }
      if ((securityCategories != null) && (securityCategories.length > 0)) {
        SET categorySet = new SET(true);

        for (int i = 0; i < securityCategories.length; i++) {
          ConstructedType category = new SEQUENCE();
          // Each category is a SEQUENCE whose type is tagged [0] implicitly, matching what decode
          // reverses.
          category.addComponent(new CON_SPEC(0, securityCategories[i].getType(),
              true));
          category.addComponent(securityCategories[i].toASN1Object());
          categorySet.addComponent(category);
        }
        result.addComponent(categorySet);
      }
      return result;
    }
    throw new CodingException(
        "Cannot encode ESSSecurityLabel. Missing security policy identifier!");
  }


  /**
   * Returns this <tt>ESSSecurityLabel</tt> instance encoded as a String.
   *
   * @return a textual representation of this <tt>ESSSecurityLabel</tt>
   *         instance without any security category information.
   */
  public String toString() {
    return toString(false);
  }


  /**
   * Returns this <tt>ESSSecurityLabel</tt> instance encoded as a String.
   *
   * @param includeSecurityCategoris
   *          decides whether security categories are to be included or not.
   * @return a textual representation of this <tt>ESSSecurityLabel</tt>
   *         instance.
   */
  public String toString(boolean includeSecurityCategoris) {
    StringBuffer sb = new StringBuffer();
    // Throws NullPointerException when no policy identifier is set.
    sb.append("security-policy-identifier: " + policyIdentifier.getName()
        + "\n");
    if (classification > -1) {
      sb.append("security-classification: " + classification);

      if (classificationNames != null) {
        Object name = classificationNames.get(new Integer(classification));
        if (name != null) {
          sb.append(" (" + name + ")");
        }
      }
      sb.append("\n");
    }
    if (privacyMark != null) {
      sb.append("privacy-mark: " + privacyMark.getValue() + "\n");
    }
    if ((securityCategories != null) && (securityCategories.length > 0)) {
      int length = securityCategories.length;
      sb.append("This ESSSecurityLabel contains "
          + length + " security categor" + (length == 1 ? "y:\n" : "ies:\n"));

      for (int i = 0; i < length; i++) {
        if (includeSecurityCategoris) {
          sb.append("SecurityCategory No " + (i + 1) + " (type: "
              + securityCategories[i].getType().getName() + "):\n");
          sb.append(securityCategories[i] + "\n");
        } else {
          if (i > 0) {
            sb.append(", ");
          }
          sb.append(securityCategories[i].getType().getName());
        }
      }
    }
    return sb.toString();
  }


  /**
   * The <tt>SecurityCategory</tt> class of this package.
   */
  static Class securityCategoryClass;

}
