package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509Certificate;

import java.security.InvalidKeyException;
import java.security.Key;
import java.util.HashMap;

import javax.crypto.SecretKey;

/**
 * Class for any other Recipient Info Type. 
 * <pre> 
 *  OtherRecipientInfo ::= SEQUENCE { 
 *      oriType OBJECT IDENTIFIER, 
 *      oriValue ANY DEFINED BY oriType }
 * </pre>
 * @see RecipientInfo
 */
public class OtherRecipientInfo extends RecipientInfo {

  /**
   * Maps ObjectIDs to concrete implementation subclasses.
   */
  private static HashMap implementations = new HashMap(5);

  /**
   * The object identifier of the real RecipientInfo type.
   */
  ObjectID typeId;

  /**
   * The real RecipientInfo.
   */
  OtherRecipientInfoValue value;

  /**
   * Cached class object of OtherRecipientInfoValue.
   */
  static Class valueBaseClass;

  /**
   * Creates an empty OtherRecipientInfo object.
   */
  public OtherRecipientInfo() {
    // -1 marks that this recipient type carries no version field; toASN1Object below writes none.
    version_ = -1;
  }

  /**
   * Creates a new OtherRecipientInfo from ASN.1.
   * 
   * @param asn1 the ASN.1 object.
   * @throws CodingException the given ASN.1 does not conforms a valid
   *            OtherRecipientInfo.  
   */
  public OtherRecipientInfo(ASN1Object asn1) throws CodingException {
    this();
    decode(asn1);
  }

  /**
   * Creates a new OtherRecipientInfo object with the given OtherRecipientInfoValue.
   * 
   * @param value the OtherRecipientInfoValue.
   */
  public OtherRecipientInfo(OtherRecipientInfoValue value) {
    this();

    if (value == null) {
      throw new NullPointerException("Cannot create OtherRecipientInfo from null value!");
    }

    this.value = value;

    // The type OID comes from the value and becomes the oriType written on encoding, so a value
    // without a type cannot be encoded.
    this.typeId = value.getType();

    if (typeId == null) {
      throw new NullPointerException("Cannot create OtherRecipientInfo. Missing type ID!");
    }

    // Algorithm and provider are copied once here; later changes on the value are not reflected in
    // these fields.
    this.keyEncryptionAlgorithm_ = value.getKeyEncryptionAlgorithm();
    this.securityProvider_ = value.getSecurityProvider();
  }

  /**
   * Loads the class with the given name.
   * 
   * @param className
   * @return class for the given name
   */
  static Class classForName(String className) {
    Class q;
    try {
      q = Class.forName(className);
    }
    catch (ClassNotFoundException ex) {
      // A missing base class is a packaging error, so it is turned into an Error instead of a
      // checked exception.
      throw new NoClassDefFoundError(ex.getMessage());
    }

    return q;
  }

  /**
   * Creates a new OtherRecipientInfoValue from the specified OID.
   * 
   * @param id
   *            The object identifier of the type.
   */
  public static synchronized OtherRecipientInfoValue create(ObjectID id)
    throws InstantiationException
  {
    // Lookup is by OID equality against types added through register.
    Class cls = (Class) implementations.get(id);
    if (cls == null) {
      throw new InstantiationException("No known implementation for "
        + id.getName());
    }

    try {
      // Requires a public no-argument constructor in the registered class.
      return (OtherRecipientInfoValue) cls.newInstance();
    }
    catch (IllegalAccessException ex) {
      throw new InstantiationException("Error when trying to create a " + cls
        + "instance for " + id + ": " + ex.getMessage());
    }
  }

  /**
   * @see RecipientInfo#decode(ASN1Object)
   */
  public void decode(ASN1Object asn1)
    throws CodingException
  {
    if (!asn1.isA(ASN.SEQUENCE)) {
      throw new CodingException(
        "Cannot parse OtherRecipientInfo. Invalid ASN.1 type ("
          + asn1.getAsnType() + "). Expected SEQUENCE!");
    }

    if (asn1.countComponents() != 2) {
      throw new CodingException(
        "Cannot parse OtherRecipientInfo. Invalid number of components ("
          + asn1.countComponents() + "). Expected 2!");
    }

    // A first component that is not an OID fails here with ClassCastException, not
    // CodingException.
    typeId = (ObjectID) asn1.getComponentAt(0);

    if (typeId == null) {
      throw new CodingException("Cannot create OtherRecipientInfo. Missing type ID!");
    }

    // Unregistered types are not rejected; they fall back to UnknownOtherRecipientInfoValue so the
    // structure can still be read and re-encoded.
    try {
      value = create(typeId);
      value.decode(asn1.getComponentAt(1));
    }
    catch (InstantiationException ex) {
      value = new UnknownOtherRecipientInfoValue(typeId);
      value.decode(asn1.getComponentAt(1));
    }

  }

  /**
   * @see RecipientInfo#decryptKey(Key,KeyIdentifier,String)
   */
  public SecretKey decryptKey(Key privateKey, KeyIdentifier keyIdentifier,
    String keyAlgorithmName)
    throws CMSException, InvalidKeyException
  {
    return value.decryptKey(privateKey, keyIdentifier, keyAlgorithmName);
  }

  /**
   * @see RecipientInfo#encryptKey(SecretKey)
   */
  public void encryptKey(SecretKey keyToBeEncrypted)
    throws CMSException
  {
    value.encryptKey(keyToBeEncrypted);
  }

  /**
   * @see OtherRecipientInfoValue#getEncryptedKey(KeyIdentifier)
   */
  public byte[] getEncryptedKey(KeyIdentifier keyIdentifier)
    throws CMSException
  {
    return value.getEncryptedKey(keyIdentifier);
  }

  /**
   * @see RecipientInfo#getRecipientIdentifiers()
   */
  public KeyIdentifier[] getRecipientIdentifiers() {
    return value.getRecipientIdentifiers();
  }

  /**
   * @see RecipientInfo#isRecipientInfoFor(KeyIdentifier)
   */
  public boolean isRecipientInfoFor(KeyIdentifier keyIdentifier) {
    return value.isRecipientInfoFor(keyIdentifier);
  }

  /**
   * @see RecipientInfo#isRecipientInfoFor(X509Certificate)
   */
  public CertificateIdentifier isRecipientInfoFor(X509Certificate cert) {
    return value.isRecipientInfoFor(cert);
  }

  /**
   * Registers the given class as implementation for the coresponding object identifier.
   * 
   * @param typeId
   *            The coresponding object identifier.
   * @param implementation
   *            The implementation class to use for the given type.
   * @exception IllegalArgumentException
   *                Class does not extend OtherRecipientInfoValue.
   */
  public static synchronized void register(ObjectID typeId, Class implementation)
    throws IllegalArgumentException
  {
    // The base class is resolved lazily by name on the first registration.
    if (valueBaseClass == null) {
      valueBaseClass = classForName("iaik.cms.OtherRecipientInfoValue");
    }
    if (!valueBaseClass.isAssignableFrom(implementation)) {
      throw new IllegalArgumentException(
        "Only classes extended from OtherRecipientInfoValue can be registered!");
    }
    // Registering the same OID again replaces the earlier implementation.
    implementations.put(typeId, implementation);
  }

  /**
   * @see RecipientInfo#setSecurityProvider(SecurityProvider)
   */
  public void setSecurityProvider(SecurityProvider securityProvider) {
    this.securityProvider_ = securityProvider;
    // The provider is passed on because the value performs the actual key operations.
    value.setSecurityProvider(securityProvider);
  }

  /**
   * Returns the ASN.1 object for this OtherRecipientInfo object.
   */
  public ASN1Object toASN1Object()
    throws CodingException
  {
    ConstructedType asn1 = new SEQUENCE();
    asn1.addComponent(typeId);
    asn1.addComponent(value.toASN1Object());
    return asn1;
  }

  /**
   * The string representation of this OtherRecipientInfo.
   * 
   * @return the string representation of this OtherRecipientInfo.
   */
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("oriType: " + typeId.getName() + "\n");
    buf.append(value);
    return buf.toString();
  }

}
