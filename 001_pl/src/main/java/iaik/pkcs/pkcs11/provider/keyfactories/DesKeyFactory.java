package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.pkcs.pkcs11.objects.DESSecretKey;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Secret key factory for DES keys on a PKCS#11 token.
 */
public class DesKeyFactory extends SecretKeyFactory {

    /**
     *  The name of the algorithm.
     */
    protected static final String ALGORITHM_NAME = "DES";



  /**
   * Creates a PKCS#11 key template from the given spec. The spec's key value is used as the key's value.
   *
   * @param keySpec
   *        The spec whose key value is to be used to create the new key.
   *
   * @return Returns PKCS#11 object template of the desired key.
   *
   * @throws InvalidKeySpecException
   *         If the key spec is incomplete or its key value cannot be accepted.
   */
  protected iaik.pkcs.pkcs11.objects.Object createKeyCreationTemplate (KeySpec keySpec)
      throws InvalidKeySpecException {
    // Validation runs first, so a null spec or an unsupported spec type is rejected before the
    // template is built.
    this.validateKeySpec(keySpec);
    
    // the template to create a new key.
    DESSecretKey castedKeyTemplate = new DESSecretKey();

    // get the bytes which shall form the key.
    byte[] keyValue;

    if (keySpec instanceof javax.crypto.spec.SecretKeySpec) {
      keyValue =  ((javax.crypto.spec.SecretKeySpec)keySpec).getEncoded();
    }
    else if (keySpec instanceof javax.crypto.spec.DESKeySpec) {
      keyValue =  ((javax.crypto.spec.DESKeySpec)keySpec).getKey();
    }
    else {
      // This branch is only reached if validateKeySpec accepts a type that neither branch above
      // handles, so both methods must stay in step.
      throw new InvalidKeySpecException ("The given key spec is invalid. It must be " +
                                         "either aSecretKeySpec or a DESKeySpec.");
    }
    
    // assign the key to the template.
    castedKeyTemplate.getValue().setByteArrayValue(keyValue);

    // return the new key.
    return castedKeyTemplate;
  }


  /**
   * Gives the name of the algorithm used by the key factory.
   *
   * @return Returns the name of the key factory's algorithm.
   */
  protected String getAlgorithmName() {
    return ALGORITHM_NAME;
  }


  /**
   * Returns, if the given algorithm is accepted by this SecretKeyFactory.
   *
   * @param algorithm
   *        The algorithm that should be checked. If it is not suitable, false is returned.
   *
   * @return true, if the given algorithm is accepted by this SecretKeyFactory. false otherwise.
   */
  protected boolean isAlgorithmAccepted (String algorithm) {
    // Returns false for null instead of throwing, so callers may pass an unchecked algorithm name.
    return ((algorithm != null) && (algorithm.equalsIgnoreCase(ALGORITHM_NAME)));
  }


  /**
   * Gets the key spec from the given PKCS#11 key, with respect to the given spec class.
   *
   * @param key
   *        The key whose key spec should be retrieved.
   *
   * @param keySpecClass
   *        The type of the resulting key spec. Must be javax.crypto.spec.DESKeySpec,
   *        javax.crypto.spec.SecretKeySpec or PKCS11KeySpec. Any other given type will result in an exception.
   *
   * @return Returns the key spec of the given type which was extracted from the given key.
   *
   * @exception InvalidKeySpecException
   *            If a problem occurred while extracting a key spec from the PKCS#11 key.
   */
  protected KeySpec pkcs11GetKeySpec (javax.crypto.SecretKey key, Class keySpecClass)
                                      throws InvalidKeySpecException {
    if (key == null) {
      throw new NullPointerException ("Argument \"key\" must not be null.");
    }
    if (keySpecClass == null) {
      throw new NullPointerException ("Argument \"keySpecClass\" must not be null.");
    }
    // Only keys from this provider are supported, because the key bytes are read from the token
    // object the key wraps.
    if (key instanceof IAIKPKCS11SecretKey) {
      IAIKPKCS11SecretKey castedKey = (IAIKPKCS11SecretKey)key;

      Key keyObject = ((iaik.pkcs.pkcs11.objects.Key)((IAIKPKCS11Key)castedKey).getKeyObject());

      // the key value of the key.
      byte[] keyValue  = extractKeyMaterial(keyObject);

      // the resulting key spec.
      KeySpec resultSpec;
            
      // check which type of spec we've got.
      if (keySpecClass.equals(SecretKeySpec.class)) {
        // The result is always labelled with this factory's algorithm name.
        resultSpec = new SecretKeySpec (keyValue, getAlgorithmName());
      }
      else if (keySpecClass.equals(DESKeySpec.class)) {
        try {
          // DESKeySpec uses the first 8 bytes and throws if fewer are present. That failure is
          // reported as an InvalidKeySpecException.
          resultSpec = new javax.crypto.spec.DESKeySpec (keyValue);
        }
        catch (java.security.InvalidKeyException ex) {
          throw new InvalidKeySpecException ("The key value of the given spec is invalid: " + ex.toString());
        }
      }
      else if (keySpecClass.equals(PKCS11KeySpec.class)) {
        // create pkcs11 secret key spec.
        SecretKeySpec secretKeySpec = new SecretKeySpec (keyValue, getAlgorithmName());
        // The flags are read from the key object's sensitive and extractable attributes.
        boolean sensitive           = ((iaik.pkcs.pkcs11.objects.SecretKey)keyObject).getSensitive().getBooleanValue();
        boolean extractable         = ((iaik.pkcs.pkcs11.objects.SecretKey)keyObject).getExtractable().getBooleanValue();
        
        resultSpec = new PKCS11KeySpec(secretKeySpec, castedKey.getTokenManager(), null, sensitive, extractable);
      }
      else {
        throw new InvalidKeySpecException ("The given key spec class is invalid. It must be of either" +
                                           "SecretKeySpec or DESKeySpec.");
      }
      return resultSpec;
    }
    else {
      throw new InvalidKeySpecException ("For this factory, the key must be a IAIKPKCS11SecretKey.");
    }
  }


  /**
   * Validates the given key spec. If it is not suitable for this SecretKeyFactory,
   * an InvalidKeySpecException is thrown.
   *
   * @param keySpec
   *        The spec that should be checked.
   *
   * @exception InvalidKeySpecException
   *            If the given spec is not suitable as a key spec for this key factory.
   */
  protected void validateKeySpec (KeySpec keySpec) throws InvalidKeySpecException {
    if (keySpec == null) {
      throw new NullPointerException ("Argument \"keySpec\" must not be null.");
    }

    if (keySpec instanceof SecretKeySpec) {
      // a secret key spec...
      javax.crypto.spec.SecretKeySpec secretKeySpec = (javax.crypto.spec.SecretKeySpec)keySpec;
      String algorithm = secretKeySpec.getAlgorithm();

      // For a SecretKeySpec, the algorithm name must equal the factory's name, ignoring case. A
      // null name is rejected.
      if (isAlgorithmAccepted(algorithm) == false) {
          throw new InvalidKeySpecException ("The algorithm of the given spec is unsupported: " + algorithm);
      }
      String format = secretKeySpec.getFormat();
      if (isFormatAccepted(format) == false) {
          throw new InvalidKeySpecException ("The format of the key encoding of the given spec is unsupported: " +
                                          format);
      }
    }
    else if (keySpec instanceof javax.crypto.spec.DESKeySpec) {
      // seems to be fine.
    }
    else {
      throw new InvalidKeySpecException ("The key spec must be of type javax.crypto.spec.SecretKeySpec.");
    }
  }

}
