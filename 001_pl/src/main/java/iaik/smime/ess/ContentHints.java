package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.Attribute;
import iaik.cms.DebugCMS;

/**
 * ContentHints attribute.
 *
 */
public class ContentHints extends ESSAttributeValue {

  /**
   * ObjectIdentifier for the ContentHints attribute.
   */
  public final static ObjectID oid = ObjectID.contentHint;


  /**
   * Debug mode.
   */
  private static boolean debugMode = false;


  /**
   * The <tt>ContentHints</tt> class of this package.
   */
  static Class contentHintsClass;


  static {
    // The flag can only be switched on when the global CMS debug mode is on and this class also
    // requests it; as initialized here it is always false.
    debugMode = DebugCMS.getDebugMode() && debugMode;
    // Registers this class as the value type for the ContentHints OID so generic attribute
    // decoding yields ContentHints instances; the cached Class object avoids repeated lookups.
    Attribute.register(oid, contentHintsClass != null ? contentHintsClass
        : (contentHintsClass = classForName("iaik.smime.ess.ContentHints")));
  }


  /**
   * The max number of content descriptions.
   */
  private static int maxDescriptions = 1;


  /**
   * ID describing the content type.
   */
  private ObjectID contentType;


  /**
   * Description of the encapsulated content.
   */
  private UTF8String[] contentDescriptions;


  /**
   * Creates an empty <tt>ContentHints</tt> instance.
   */
  public ContentHints() {
  }


  /**
   * Creates a <tt>ContentHints</tt> instance from the given ASN.1 object.
   *
   * @param asn1Object
   *          ASN.1 object representing a <tt>ContentHints</tt> attribute value.
   * @throws CodingException
   *           if the ASN.1 object cannot be decoded into a
   *           <tt>ContentHints</tt> instance.
   */
  public ContentHints(ASN1Object asn1Object) throws CodingException {
    this();
    decode(asn1Object);
  }


  /**
   * Creates a <tt>ContentHints</tt> instance with the given content type.
   *
   * @param contentType
   *          Object ID identifying the content type of the message this
   *          <tt>ContentHints</tt> instance applies to.
   */
  public ContentHints(ObjectID contentType) {
    this();

    if (contentType == null) {
      throw new IllegalArgumentException(
          "Cannot create ContentHints. Missing content type!");
    }
    this.contentType = contentType;
  }


  /**
   * Loads the class with the given name.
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
   * Decodes this <tt>ContentHints</tt> instance from the given ASN.1 object.
   *
   * @param asn1Object
   *          ASN.1 object representing a <tt>ContentHints</tt> attribute value.
   * @throws CodingException
   *           if the given ASN.1 structure does not adhere to the rules for a
   *           <tt>ContentHints</tt> structure.
   */
  public void decode(ASN1Object asn1Object) throws CodingException {

    // Components are up to maxDescriptions UTF8String descriptions followed by exactly one
    // ObjectID; with the default maximum of 1, both one and two components are accepted.
    int numOfComponents = asn1Object.countComponents();
    if (numOfComponents == 0) {
      throw new CodingException("Invalid number of components ("
          + numOfComponents + "). Min 1 required!");
    }
    else if (numOfComponents > maxDescriptions + 1) {
      // The message reports maxDescriptions although the limit checked is maxDescriptions + 1
      // components, because the content type is counted as well.
      throw new CodingException("Invalid number of components ("
          + numOfComponents + "). Max " + maxDescriptions + " allowed!");
    }

    int compNum = 0;
    // Any component before the last one is treated as a description, so descriptions must come
    // first and the content type last.
    if (numOfComponents > 1) {
      // decode optional content description
      int numOfDescriptions = numOfComponents - 1;
      contentDescriptions = new UTF8String[numOfDescriptions];
      // compNum is left equal to numOfDescriptions after the loop, which is the index of the
      // content type read below.
      for (; compNum < numOfDescriptions; compNum++) {
        ASN1Object component = asn1Object.getComponentAt(compNum);
        if (component.isA(ASN.UTF8String)) {
          contentDescriptions[compNum] = (UTF8String) component;
        }
        else {
          throw new CodingException("Invalid ASN.1 type ("
              + component.getAsnType()
              + ") of content description field! Expected UTF8String!");
        }
      }
    }

    // decode mandatory contentType
    ASN1Object component = asn1Object.getComponentAt(compNum);
    if (component.isA(ASN.ObjectID)) {
      // Reached only after every description decoded without error, so a type error in a
      // description stops decoding before the content type is set.
      contentType = (ObjectID) asn1Object.getComponentAt(compNum);
    }
    else {
      throw new CodingException("Invalid ASN.1 type ("
          + component.getAsnType() + ") of content type field! Expected ObjectID!");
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
    if (!(obj instanceof ContentHints)) {
      return false;
    }
    ContentHints other = (ContentHints) obj;

    // Two instances are equal only if both lack descriptions or both have arrays of the same
    // length whose elements are equal in order.
    if ((contentDescriptions != null) && (other.contentDescriptions != null)) {
      if (contentDescriptions.length != other.contentDescriptions.length) {
        return false;
      }

      for (int i = 0; i < contentDescriptions.length; i++) {
        if (!contentDescriptions[i].equals(other.contentDescriptions[i])) {
          return false;
        }
      }
    } else if (!((contentDescriptions == null) && (other.contentDescriptions == null))) {
      return false;
    }

    // Throws NullPointerException if this instance was created empty and has no content type yet.
    return contentType.equals(other.contentType);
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
   * Returns the first contentDescription element or <code>null</code> if no
   * contentDescription was set.
   *
   * @see #getContentDescriptions()
   * @return the first description of the content.
   */
  public String getContentDescription() {
    // An empty array is treated the same as no descriptions.
    return contentDescriptions == null || contentDescriptions.length == 0 ? null
        : (String) contentDescriptions[0].getValue();
  }


  /**
   * Returns the contentDescription elements of this ContentHints instance.
   * A contentDescription is a preferably short textual description of the main
   * content of a message, to be used by a receiving agent to prioritize the
   * processing of incoming messages. Descriptions are not intended to be
   * displayed to users.
   *
   * @return the contentDescription elements or <code>null</code> if no
   *         contentDescription was set.
   */
  public String[] getContentDescriptions() {

    // Returns a fresh String array, so changes to it do not affect this instance.
    String[] contentDecriptions = null;
    if (this.contentDescriptions != null) {
      contentDecriptions = new String[this.contentDescriptions.length];
      for (int i = 0; i < this.contentDescriptions.length; i++) {
        contentDecriptions[i] = (String) this.contentDescriptions[i].getValue();
      }
    }
    return contentDecriptions;
  }


  /**
   * Returns the content type of this <tt>ContentHints</tt> instance.
   *
   * @return the content type of the encapsulated content.
   */
  public ObjectID getContentType() {
    return contentType;
  }


  /**
   * Returns a hash code for this <tt>ContentHints</tt>.
   *
   * @return a hash code for this <tt>ContentHints</tt>.
   */
  public int hashCode() {
    // Uses only the content type, which keeps it consistent with equals because equal instances
    // always share a content type; it throws on an empty instance.
    return contentType.hashCode();
  }


  /**
   * Sets the given content description. A contentDescription is a preferably
   * short textual description of the main content of a message, to be used by
   * a receiving agent to prioritize the processing of incoming messages.
   * Descriptions are not intended to be displayed to users.
   * <p/>
   * This method eliminates all previously set content descriptions and sets the
   * given one as the first.
   *
   * @param contentDescription
   *          the description of the main content of the message or
   *          <code>null</code> to remove previously added descriptions.
   */
  public void setContentDescription(String contentDescription) {

    // Replaces the whole array, so descriptions set earlier are dropped rather than appended.
    if (contentDescription != null) {
      this.contentDescriptions = new UTF8String[] {new UTF8String(
          contentDescription)};
    }
    else {
      this.contentDescriptions = null;
    }
  }


  /**
   * Sets the contentDescription elements of this ContentHints instance.
   * A contentDescription is a preferably short textual description of the main
   * content of a message, to be used by a receiving agent to prioritize the
   * processing of incoming messages. Descriptions are not intended to be
   * displayed to users.
   *
   * @param contentDescriptions
   *          the contentDescriptions or <code>null</code> to remove
   *          previously added descriptions.
   * @throws IllegalArgumentException
   *           if the length of the given contentDescriptions array is >
   *           {@link ContentHints#maxDescriptions} or any of the array's
   *           elements is <code>null</code>.
   */
  public void setContentDescriptions(String[] contentDescriptions) {

    if (contentDescriptions != null) {
      int length = contentDescriptions.length;
      // The maximum is read at call time; lowering it later does not trim descriptions already
      // stored.
      if (length > maxDescriptions) {
        throw new IllegalArgumentException(
            "Too many contentDescription terms! Max " + maxDescriptions + " allowed!");
      }
      this.contentDescriptions = new UTF8String[length];
      for (int i = 0; i < length; i++) {
        String str = contentDescriptions[i];
        // The array is allocated before the elements are checked, so a null element leaves this
        // instance with a partly filled array.
        if (str == null) {
          throw new IllegalArgumentException(
              "contentDescription element must not be null!");
        }
        this.contentDescriptions[i] = new UTF8String(str);
      }
    }
    else {
      this.contentDescriptions = null;
    }
  }


  /**
   * Sets the maximum number of allowed contentDescriptions. The
   * default value is 1. A value of <code>0</code>
   * is meaningful when adapting this implementation to allow various
   * extensions to ContentHints. Extended implementations of ContentHints
   * with one or more added fields should override {@link #toASN1Object()},
   * {@link #decode(ASN1Object)}, {@link #equals(Object)} and
   * {@link #hashCode()}, call {@link #setMaxNumOfContentDescriptions(int)}
   * in their constructors and use the addtional fields always instead of
   * contentDescriptions. It is recommended that both contentDescription and
   * the additional fields are declared <tt>private</tt> in the extended
   * class.
   *
   * @param max
   *          the maximum length of the contentDescriptions array.
   * @throws IllegalArgumentException
   *           if <code>max</code> is &lt; 0.
   */
  public static void setMaxNumOfContentDescriptions(int max) {
    // The limit is static, so changing it affects every ContentHints decoded or set afterwards,
    // across all instances.
    if (max < 0) {
      throw new IllegalArgumentException("max must be >= 0");
    }
    maxDescriptions = max;
  }


  /**
   * Returns this ContentHints instance encoded as an ASN.1 object.
   *
   * @return the encoded ContentHints.
   */
  public ASN1Object toASN1Object() {
    ConstructedType hintSequence = new SEQUENCE();

    // Descriptions are written before the content type, matching the order that decode expects.
    if (contentDescriptions != null) {
      for (int i = 0; i < contentDescriptions.length; i++) {
        hintSequence.addComponent(contentDescriptions[i]);
      }
    }
    // If the content type was never set, a null component is added.
    hintSequence.addComponent(contentType);

    return hintSequence;
  }


  /**
   * Returns this ContentHints instance encoded as String.
   *
   * @return a textual representation of this ContentHints instance.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();

    if (contentDescriptions != null) {
      for (int i = 0; i < contentDescriptions.length; i++) {
        sb.append("contentDescription: " + contentDescriptions[i].getValue()
            + "\n");
      }
    }
    // Throws NullPointerException when no content type is set.
    sb.append("contentType: " + contentType.getName());
    return sb.toString();
  }

}
