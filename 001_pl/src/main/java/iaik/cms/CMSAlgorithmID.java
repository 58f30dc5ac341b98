package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * AlgorithmID class extending the basic capabilities of the AlgorithmID
 * class. It ensures that the encoding of the AlgorithmIdentifier is not
 * modified, if it has been parsed from a DER encoding.
 *
 * @see	iaik.asn1.structures.AlgorithmID
 */
public class CMSAlgorithmID extends AlgorithmID {

  /**
   * the "best" AES cipher name
   */
  private static String aesCipherName = "AES128";

  static {
    // When the lookup throws, the name keeps its default "AES128", so the CBC, CCM and GCM entries
    // below still get a usable cipher name.
    try {
      aesCipherName = AlgorithmID.aes128_CBC.getRawImplementationName();
    } catch (NoSuchAlgorithmException ex) {
    }
  }

  /**
   * These constants use the three-name constructor, which also registers each one in
   * AlgorithmID.algorithms under its Java name, so a later entry with the same Java name replaces
   * the earlier one in that map.
   */
  public static CMSAlgorithmID pwri_kek = new CMSAlgorithmID("1.2.840.113549.1.9.16.3.9", "PWRI-KEK", "PWRI-KEK");
  /**
   * Must stay after the static block above, since static initializers run in text order and
   * aesCipherName has to be resolved first.
   */
  public static CMSAlgorithmID aes128_CBC = new CMSAlgorithmID("2.16.840.1.101.3.4.1.2", "AES128-CBC", aesCipherName + "/CBC/PKCS5Padding");
  public static CMSAlgorithmID aes192_CBC = new CMSAlgorithmID("2.16.840.1.101.3.4.1.22", "AES192-CBC", "AES192/CBC/PKCS5Padding");
  public static CMSAlgorithmID aes256_CBC = new CMSAlgorithmID("2.16.840.1.101.3.4.1.42", "AES256-CBC", "AES256/CBC/PKCS5Padding");

  public static CMSAlgorithmID cms_aes128_wrap = new CMSAlgorithmID("2.16.840.1.101.3.4.1.5", "CMS-AES128-Wrap", "AESWrapAES");
  public static CMSAlgorithmID cms_aes192_wrap = new CMSAlgorithmID("2.16.840.1.101.3.4.1.25", "CMS-AES192-Wrap", "AES192WrapAES192");
  public static CMSAlgorithmID cms_aes256_wrap = new CMSAlgorithmID("2.16.840.1.101.3.4.1.45", "CMS-AES256-Wrap", "AES256WrapAES256");

  /**
   * The four-argument constructor does not register the entry in AlgorithmID.algorithms; the flag
   * is passed on to the superclass as parameterRequired.
   */
  public static CMSAlgorithmID cms_camellia128_wrap = new CMSAlgorithmID("1.2.392.200011.61.1.1.3.2", "CMS-Camellia128-Wrap",
                                                                             "CamelliaWrapCamellia", false);

  public static CMSAlgorithmID cms_camellia192_wrap = new CMSAlgorithmID("1.2.392.200011.61.1.1.3.3", "CMS-Camellia192-Wrap",
                                                                             "Camellia192WrapCamellia192", false);
  public static CMSAlgorithmID cms_camellia256_wrap = new CMSAlgorithmID("1.2.392.200011.61.1.1.3.4", "CMS-Camellia256-Wrap",
                                                                             "Camellia256WrapCamellia256", false);

  public static CMSAlgorithmID zlib_compress = new CMSAlgorithmID("1.2.840.113549.1.9.16.3.8", "ZLIB-COMPRESS", "ZLIB-COMPRESS");

  /**
   * Same as the Camellia entries, except that parameterRequired is true here.
   */
  public static CMSAlgorithmID cms_HMACwith3DES_wrap = new CMSAlgorithmID("1.2.840.113549.1.9.16.3.11", "CMS-HMACwith3DES-Wrap",
                                                                             "3DESWrapHMAC", true);
  public static CMSAlgorithmID cms_HMACwithAES_wrap = new CMSAlgorithmID("1.2.840.113549.1.9.16.3.12", "CMS-HMACwithAES-Wrap",
                                                                             "AESWrapHMAC", true);

  /**
   * RSA PSS algorithm
   */
  public static CMSAlgorithmID rsassaPss = new CMSAlgorithmID("1.2.840.113549.1.1.10", "RSASSA-PSS", "RSASSA-PSS");

  /**
   * Both KDF variants in this pair and the next share the Java name "ECDH", so the map entry for
   * that name ends up pointing at whichever of them is created last.
   */
  public static CMSAlgorithmID dhSinglePass_stdDH_sha1kdf_scheme = new CMSAlgorithmID("1.3.133.16.840.63.0.2", "STD-ECDH", "ECDH");
  public static CMSAlgorithmID dhSinglePass_cofactorDH_sha1kdf_scheme = new CMSAlgorithmID("1.3.133.16.840.63.0.3", "COFACTOR-ECDH", "ECDHwithCofactor");

  public static CMSAlgorithmID dhSinglePass_stdDH_sha256kdf_scheme = new CMSAlgorithmID("1.3.132.1.11.1", "STD-ECDH", "ECDH");
  public static CMSAlgorithmID dhSinglePass_stdDH_sha384kdf_scheme = new CMSAlgorithmID("1.3.132.1.11.2","STD-ECDH", "ECDH");

  public static CMSAlgorithmID sha224 = new CMSAlgorithmID("2.16.840.1.101.3.4.2.4", "SHA224", "SHA224");

  /**
   * These are plain AlgorithmID instances, package-private, and not added to the map by this
   * class.
   */
  static final AlgorithmID ripeMd256 = new AlgorithmID("1.3.36.3.2.3", "RipeMd256", "RIPEMD256");

  static final AlgorithmID whirlpool = new AlgorithmID("1.0.10118.3.0.55", "Whirlpool", "Whirlpool");

  /** ECDSA with SHA1 signature algorithm */
  public static CMSAlgorithmID ecdsa_With_SHA1   = new CMSAlgorithmID("1.2.840.10045.4.1",   "ecdsaWithSHA1",   "SHA1withECDSA", false);
  /** ECDSA with SHA224 signature algorithm */
  public static CMSAlgorithmID ecdsa_With_SHA224 = new CMSAlgorithmID("1.2.840.10045.4.3.1", "ecdsaWithSHA224", "SHA224withECDSA", false);
  /** ECDSA with SHA256 signature algorithm */
  public static CMSAlgorithmID ecdsa_With_SHA256 = new CMSAlgorithmID("1.2.840.10045.4.3.2", "ecdsaWithSHA256", "SHA256withECDSA", false);
  /** ECDSA with SHA384 signature algorithm */
  public static CMSAlgorithmID ecdsa_With_SHA384 = new CMSAlgorithmID("1.2.840.10045.4.3.3", "ecdsaWithSHA384", "SHA384withECDSA", false);
  /** ECDSA with SHA512 signature algorithm */
  public static CMSAlgorithmID ecdsa_With_SHA512 = new CMSAlgorithmID("1.2.840.10045.4.3.4", "ecdsaWithSHA512", "SHA512withECDSA", false);

  /** ECDSA with SHA1 plain signature algorithm */
  public static CMSAlgorithmID ecdsa_plain_With_SHA1   = new CMSAlgorithmID("0.4.0.127.0.7.1.1.4.1.1", "ecdsaPlainWithSHA1",   "SHA1withECDSAPlain", false);
  /** ECDSA with SHA224 plain signature algorithm */
  public static CMSAlgorithmID ecdsa_plain_With_SHA224 = new CMSAlgorithmID("0.4.0.127.0.7.1.1.4.1.2", "ecdsaPlainWithSHA224", "SHA224withECDSAPlain", false);
  /** ECDSA with SHA256 plain signature algorithm */
  public static CMSAlgorithmID ecdsa_plain_With_SHA256 = new CMSAlgorithmID("0.4.0.127.0.7.1.1.4.1.3", "ecdsaPlainWithSHA256", "SHA256withECDSAPlain", false);
  /** ECDSA with SHA384 plain signature algorithm */
  public static CMSAlgorithmID ecdsa_plain_With_SHA384 = new CMSAlgorithmID("0.4.0.127.0.7.1.1.4.1.4", "ecdsaPlainWithSHA384", "SHA384withECDSAPlain", false);
  /** ECDSA with SHA512 plain signature algorithm */
  public static CMSAlgorithmID ecdsa_plain_With_SHA512 = new CMSAlgorithmID("0.4.0.127.0.7.1.1.4.1.5", "ecdsaPlainWithSHA512", "SHA512withECDSAPlain", false);
  /** ECDSA with RIPEMD160 plain signature algorithm */
  public static CMSAlgorithmID ecdsa_plain_With_RIPEMD160 = new CMSAlgorithmID("0.4.0.127.0.7.1.1.4.1.6", "ecdsaPlainWithRIPEMD160", "RIPEMD160withECDSAPlain", false);

  /** AES128 CCM algorithm */
  public static CMSAlgorithmID aes128_CCM = new CMSAlgorithmID("2.16.840.1.101.3.4.1.7", "AES128-CCM", aesCipherName + "/CCM/NoPadding");
  /** AES192 CCM algorithm */
  public static CMSAlgorithmID aes192_CCM = new CMSAlgorithmID("2.16.840.1.101.3.4.1.27", "AES192-CCM", "AES192/CCM/NoPadding");
  /** AES256 CCM algorithm */
  public static CMSAlgorithmID aes256_CCM = new CMSAlgorithmID("2.16.840.1.101.3.4.1.47", "AES256-CCM", "AES256/CCM/NoPadding");

  /** AES128 GCM algorithm */
  public static CMSAlgorithmID aes128_GCM = new CMSAlgorithmID("2.16.840.1.101.3.4.1.6", "AES128-GCM", aesCipherName + "/GCM/NoPadding");
  /** AES192 GCM algorithm */
  public static CMSAlgorithmID aes192_GCM = new CMSAlgorithmID("2.16.840.1.101.3.4.1.26", "AES192-GCM", "AES192/GCM/NoPadding");
  /** AES256 GCM algorithm */
  public static CMSAlgorithmID aes256_GCM = new CMSAlgorithmID("2.16.840.1.101.3.4.1.46", "AES256-GCM", "AES256/GCM/NoPadding");

  /**
  * The "raw" encoding as received during parsing a CMS message.
  */
  private byte[] encoded;

  /**
   * Every constructor leaves the encoded cache null; only setEncoded fills it.
   */
  public CMSAlgorithmID() {
    super();
  }

  public CMSAlgorithmID(ASN1Object asn1Object) throws CodingException {
    super(asn1Object);
  }

  CMSAlgorithmID(DerInputStream derIn) throws IOException {
    super(derIn);
  }

  public CMSAlgorithmID(ObjectID algorithmID) {
    super(algorithmID);
  }

  public CMSAlgorithmID(ObjectID algorithmID, ASN1Object parameter) {
    super(algorithmID, parameter);
  }

  public CMSAlgorithmID(String algorithmOID, String algorithmName) {
    super(algorithmOID, algorithmName);
  }

  /**
   * Puts this instance into the shared map keyed by javaName, replacing any earlier entry stored
   * under the same key.
   */
  public CMSAlgorithmID(String algorithmOID, String algorithmName,
      String javaName) {
    super(algorithmOID, algorithmName, javaName);
    AlgorithmID.algorithms.put(javaName, this);
  }

  public CMSAlgorithmID(String algorithmOID, String algorithmName, String javaName, boolean parameterRequired) {
    super(algorithmOID, algorithmName, javaName, parameterRequired);
  }

  /**
   * Must be called after any change to the content, or getEncoded and toASN1Object would keep
   * returning the old cached bytes.
   */
  public void clearEncoded() {
    this.encoded = null;
  }

  /**
   * Parses an AlgorithmID object from the content of the given ASN1Object.
   * If no parameter is present, absent parameters are not encoded as NULL.
   *
   * @param asn1Object
   *   The ASN1Object containing the AlgorithmID.
   *
   * @exception CodingException
   *   If the content of the given ASN1Object cannot be parsed to an AlgorithmID.
   */
  public void decode(ASN1Object asn1Object) throws CodingException {
    // Absent parameters must stay absent when re-encoded, so that the output matches the parsed
    // input.
    super.decode(asn1Object);
    if (getParameter() == null) {
      encodeAbsentParametersAsNull(false);
    }
  }

  /**
   * Returns the DER encoding of this ASN1 object.
   *
   * @return
   *   The "raw" encoding of this ASN1 object.
   */
  public byte[] getEncoded() {
    // The cached bytes are returned as is, so the caller gets the same array that was passed to
    // setEncoded.
    return (encoded != null) ? encoded : DerCoder.encode(toASN1Object());
  }

  /**
   * Returns an AlgorithmID from the given DerInputStream.
   *
   * @param derIn
   *   The DerInputStream holding the DER encoded AlgorithmID.
   */
  static final CMSAlgorithmID parseAlgorithmID(DerInputStream derIn)
      throws IOException {
    CMSAlgorithmID alg;
    DerInputStream seq = derIn.readSequence();
    ObjectID algID = seq.readObjectID();
    // Only the OID is kept here; setEncoded is not called, so re-encoding rebuilds the value from
    // its components.
    alg = new CMSAlgorithmID(algID);
    try {
      // -1: no further component, i.e. the parameters are absent
      if (seq.nextTag() != -1) {
        alg.setParameter(DerCoder.decode(seq));
      } else {
        alg.encodeAbsentParametersAsNull(false);
      }
    } catch (CodingException ex) {
      // The cause is dropped; only this message is passed on to the caller.
      throw new IOException("Error decoding algorithm parameter.");
    }
    // Closes the inner sequence; trailing data after the parameter is left to readEOC to handle.
    seq.readEOC();
    return alg;
  }

  public void setAlgorithmParameterSpec(AlgorithmParameterSpec algorithmSpec, String provider)
      throws InvalidAlgorithmParameterException {
    super.setAlgorithmParameterSpec(algorithmSpec, provider);
    // Changing the parameters makes any cached encoding stale.
    clearEncoded();
  }

  public void setAlgorithmParameters(AlgorithmParameters algorithmParameters) {
    super.setAlgorithmParameters(algorithmParameters);
    clearEncoded();
  }

  void setEncoded(byte[] encoded) {
    this.encoded = encoded;
  }

  /**
   * Set the parameter for this algorithm ID as ASN1Object.
   *
   * @param parameter
   *   The ASN1Object containing the parameters used by the algorithm.
   */
  public void setParameter(ASN1Object parameter) {
    super.setParameter(parameter);
    clearEncoded();
  }

  /**
   * Converts this ASN1Object to an ASN.1 low level representation.
   *
   * @return
   *   An ASN1Object representing this ASN1 object as ASN.1 low level object.
   */
  public ASN1Object toASN1Object(boolean explicitTagging) {
    ASN1Object asn1Object = null;
    if (encoded != null) {
      // When the cached bytes cannot be turned back into an object (null result), the value is
      // rebuilt from its fields instead.
      asn1Object = Utils.asn1Compat(encoded, null);
    }
    if (asn1Object == null) {
      asn1Object = super.toASN1Object(explicitTagging);
    }
    return asn1Object;
  }
}
