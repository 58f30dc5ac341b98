package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.pkcs.pkcs11.objects.DES2SecretKey;
import iaik.pkcs.pkcs11.objects.DES3SecretKey;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Secret key factory for DESede keys on a PKCS#11 token.
 */
public class DesEdeKeyFactory extends SecretKeyFactory {

    /**
     *  The name of the algorithm.
     */
    protected static final String ALGORITHM_NAME = "DESede";



  /**
   * Creates a PKCS#11 key template from the given spec. The spec's key value is used as the key's value.
   * A 16 byte value yields a DES2 key, any other length a DES3 key.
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
    // Validation runs first, so a null spec fails with a NullPointerException and a spec of any
    // other type fails here, before any template object is built.
    this.validateKeySpec(keySpec);

    // get the bytes which shall form the key.
    byte[] keyValue;

    if (keySpec instanceof javax.crypto.spec.SecretKeySpec) {
      keyValue =  ((javax.crypto.spec.SecretKeySpec)keySpec).getEncoded();
    }
    else if (keySpec instanceof javax.crypto.spec.DESedeKeySpec) {
      keyValue =  ((javax.crypto.spec.DESedeKeySpec)keySpec).getKey();
    }
    else {
      // This branch is only reached if validateKeySpec accepts a type that is neither spec class
      // handled above, so both methods must be kept in step.
      throw new InvalidKeySpecException ("The given key spec is invalid. It must be " +
                                         "either aSecretKeySpec or a DESedeKeySpec.");
    }

    iaik.pkcs.pkcs11.objects.SecretKey result;

    // 16 bytes: two-key triple DES
    if (keyValue.length == 16) {
      DES2SecretKey castedKeyTemplate = new DES2SecretKey();

      // The spec's bytes are handed to the template without parity adjustment or copying at this
      // point, so the token receives exactly what the caller supplied.
      castedKeyTemplate.getValue().setByteArrayValue(keyValue);

      result = castedKeyTemplate;
    }
    else {
      DES3SecretKey castedKeyTemplate = new DES3SecretKey();

      castedKeyTemplate.getValue().setByteArrayValue(keyValue);

      result = castedKeyTemplate;
    }

    //return the new key.
    return result;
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
   *        The type of the resulting key spec. Must be javax.crypto.spec.DESedeKeySpec,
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
    // Only keys from this provider can be read back, because the key bytes come from the token
    // object that the key wraps.
    if (key instanceof IAIKPKCS11SecretKey) {
      IAIKPKCS11SecretKey castedKey = (IAIKPKCS11SecretKey)key;

      // The key object read from the token supplies both the key bytes and the attributes used for
      // the sensitive and extractable flags below.
      Key keyObject = ((iaik.pkcs.pkcs11.objects.Key)((IAIKPKCS11Key)castedKey).getKeyObject());

      // the key value of the key.
      byte[] keyValue  = extractKeyMaterial(keyObject);

      // the resulting key spec.
      KeySpec resultSpec;
            
      // check which type of spec we've got.
      if (keySpecClass.equals(SecretKeySpec.class)) {
        // The algorithm name is always this factory's own name, whatever algorithm the token
        // object has.
        resultSpec = new SecretKeySpec (keyValue, getAlgorithmName());
      }
      else if (keySpecClass.equals(DESedeKeySpec.class)) {
        try {
          // DESedeKeySpec needs at least 24 bytes from offset zero. A two-key value of 16 bytes is
          // rejected here and reported as an InvalidKeySpecException.
          resultSpec = new javax.crypto.spec.DESedeKeySpec (keyValue);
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
                                           "SecretKeySpec or DESedeKeySpec.");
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
    else if (keySpec instanceof javax.crypto.spec.DESedeKeySpec) {
      // seems to be fine.
    }
    else {
      throw new InvalidKeySpecException ("The key spec must be of type javax.crypto.spec.SecretKeySpec.");
    }
  }

}
