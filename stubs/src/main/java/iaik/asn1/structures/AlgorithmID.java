// Stand-in for the crypto library's iaik.asn1.structures.AlgorithmID: AlgorithmIdentifier (OID + parameters) with JCA engines looked up by the algorithm's Java name.
package iaik.asn1.structures;

import iaik.asn1.*;
import java.io.IOException;
import java.security.*;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Hashtable;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;

public class AlgorithmID implements ASN1Type, Cloneable {
  /** Known algorithms by Java name (and by OID). */
  public static Hashtable<String, AlgorithmID> algorithms = new Hashtable<String, AlgorithmID>();

  public static final AlgorithmID md2 = def("1.2.840.113549.2.2", "md2", "MD2");
  public static final AlgorithmID md4 = def("1.2.840.113549.2.4", "md4", "MD4");
  public static final AlgorithmID md5 = def("1.2.840.113549.2.5", "md5", "MD5");
  public static final AlgorithmID sha = def("1.3.14.3.2.26", "sha", "SHA");
  public static final AlgorithmID sha1 = def("1.3.14.3.2.26", "sha1", "SHA-1");
  public static final AlgorithmID sha224 = def("2.16.840.1.101.3.4.2.4", "sha224", "SHA-224");
  public static final AlgorithmID sha256 = def("2.16.840.1.101.3.4.2.1", "sha256", "SHA-256");
  public static final AlgorithmID sha384 = def("2.16.840.1.101.3.4.2.2", "sha384", "SHA-384");
  public static final AlgorithmID sha512 = def("2.16.840.1.101.3.4.2.3", "sha512", "SHA-512");
  public static final AlgorithmID ripeMd128 = def("1.3.36.3.2.2", "ripeMd128", "RIPEMD128");
  public static final AlgorithmID ripeMd160 = def("1.3.36.3.2.1", "ripeMd160", "RIPEMD160");
  public static final AlgorithmID whirlpool = def("1.0.10118.3.0.55", "whirlpool", "WHIRLPOOL");
  public static final AlgorithmID rsaEncryption = def("1.2.840.113549.1.1.1", "rsaEncryption", "RSA/ECB/PKCS1Padding");
  public static final AlgorithmID rsa = def("2.5.8.1.1", "rsa", "RSA");
  public static final AlgorithmID rsassaPss = def("1.2.840.113549.1.1.10", "rsassaPss", "RSASSA-PSS");
  public static final AlgorithmID mgf1 = def("1.2.840.113549.1.1.8", "mgf1", "MGF1");
  public static final AlgorithmID md5WithRSAEncryption = def("1.2.840.113549.1.1.4", "md5WithRSAEncryption", "MD5withRSA");
  public static final AlgorithmID sha1WithRSAEncryption = def("1.2.840.113549.1.1.5", "sha1WithRSAEncryption", "SHA1withRSA");
  public static final AlgorithmID sha224WithRSAEncryption = def("1.2.840.113549.1.1.14", "sha224WithRSAEncryption", "SHA224withRSA");
  public static final AlgorithmID sha256WithRSAEncryption = def("1.2.840.113549.1.1.11", "sha256WithRSAEncryption", "SHA256withRSA");
  public static final AlgorithmID sha384WithRSAEncryption = def("1.2.840.113549.1.1.12", "sha384WithRSAEncryption", "SHA384withRSA");
  public static final AlgorithmID sha512WithRSAEncryption = def("1.2.840.113549.1.1.13", "sha512WithRSAEncryption", "SHA512withRSA");
  public static final AlgorithmID dsa = def("1.2.840.10040.4.1", "dsa", "DSA");
  public static final AlgorithmID dsaWithSHA = def("1.2.840.10040.4.3", "dsaWithSHA", "SHA1withDSA");
  public static final AlgorithmID dsa_With_SHA1 = dsaWithSHA;
  public static final AlgorithmID dsaWithSHA224 = def("2.16.840.1.101.3.4.3.1", "dsaWithSHA224", "SHA224withDSA");
  public static final AlgorithmID dsaWithSHA256 = def("2.16.840.1.101.3.4.3.2", "dsaWithSHA256", "SHA256withDSA");
  public static final AlgorithmID ecdsa = def("1.2.840.10045.2.1", "ecPublicKey", "EC");
  public static final AlgorithmID ecdsa_With_SHA1 = def("1.2.840.10045.4.1", "ecdsaWithSHA1", "SHA1withECDSA");
  public static final AlgorithmID des_CBC = def("1.3.14.3.2.7", "DES-CBC", "DES/CBC/PKCS5Padding");
  public static final AlgorithmID des_EDE3_CBC = def("1.2.840.113549.3.7", "DES-EDE3-CBC", "DESede/CBC/PKCS5Padding");
  public static final AlgorithmID rc2_CBC = def("1.2.840.113549.3.2", "RC2-CBC", "RC2/CBC/PKCS5Padding");
  public static final AlgorithmID rc4 = def("1.2.840.113549.3.4", "RC4", "RC4");
  public static final AlgorithmID aes128_CBC = def("2.16.840.1.101.3.4.1.2", "AES128-CBC", "AES/CBC/PKCS5Padding");
  public static final AlgorithmID aes192_CBC = def("2.16.840.1.101.3.4.1.22", "AES192-CBC", "AES/CBC/PKCS5Padding");
  public static final AlgorithmID aes256_CBC = def("2.16.840.1.101.3.4.1.42", "AES256-CBC", "AES/CBC/PKCS5Padding");
  public static final AlgorithmID aes128_GCM = def("2.16.840.1.101.3.4.1.6", "AES128-GCM", "AES/GCM/NoPadding");
  public static final AlgorithmID aes192_GCM = def("2.16.840.1.101.3.4.1.26", "AES192-GCM", "AES/GCM/NoPadding");
  public static final AlgorithmID aes256_GCM = def("2.16.840.1.101.3.4.1.46", "AES256-GCM", "AES/GCM/NoPadding");
  public static final AlgorithmID aes128_CCM = def("2.16.840.1.101.3.4.1.7", "AES128-CCM", "AES/CCM/NoPadding");
  public static final AlgorithmID aes192_CCM = def("2.16.840.1.101.3.4.1.27", "AES192-CCM", "AES/CCM/NoPadding");
  public static final AlgorithmID aes256_CCM = def("2.16.840.1.101.3.4.1.47", "AES256-CCM", "AES/CCM/NoPadding");
  public static final AlgorithmID hMAC_SHA1 = def("1.3.6.1.5.5.8.1.2", "hMAC-SHA1", "HmacSHA1");
  public static final AlgorithmID dhKeyAgreement = def("1.2.840.113549.1.3.1", "dhKeyAgreement", "DH");
  public static final AlgorithmID esdh = def("1.2.840.10046.2.1", "ESDH", "ESDH");
  public static final AlgorithmID esdhKeyAgreement = def("1.2.840.113549.1.9.16.3.5", "ESDHKeyAgreement", "ESDH");
  public static final AlgorithmID ssdhKeyAgreement = def("1.2.840.113549.1.9.16.3.10", "SSDHKeyAgreement", "ESDH");
  public static final AlgorithmID cms_3DES_wrap = def("1.2.840.113549.1.9.16.3.6", "CMS3DESwrap", "DESedeWrap");
  public static final AlgorithmID cms_rc2_wrap = def("1.2.840.113549.1.9.16.3.7", "CMSRC2wrap", "RC2Wrap");
  public static final AlgorithmID cms_idea_wrap = def("1.3.6.1.4.1.188.7.1.1.6", "CMSIDEAwrap", "IDEAWrap");
  public static final AlgorithmID cms_cast5_wrap = def("1.2.840.113533.7.66.15", "CMSCAST5wrap", "CAST5Wrap");
  public static final AlgorithmID pbeWithMD5AndDES_CBC = def("1.2.840.113549.1.5.3", "pbeWithMD5AndDES-CBC", "PBEWithMD5AndDES");
  public static final AlgorithmID pbeWithSHAAnd3_KeyTripleDES_CBC = def("1.2.840.113549.1.12.1.3", "pbeWithSHAAnd3-KeyTripleDES-CBC", "PBEWithSHA1AndDESede");
  public static final AlgorithmID pbeWithSHAAnd40BitRC2_CBC = def("1.2.840.113549.1.12.1.6", "pbeWithSHAAnd40BitRC2-CBC", "PBEWithSHA1AndRC2_40");

  private ObjectID algorithm;
  private ASN1Object parameter;
  private String javaName;
  private boolean absentAsNull = true;
  private boolean parameterRequired;

  private static AlgorithmID def(String oid, String name, String javaName) {
    AlgorithmID a = new AlgorithmID(oid, name, javaName);
    algorithms.put(javaName.toUpperCase(), a);
    algorithms.putIfAbsent(oid, a);
    return a;
  }

  public AlgorithmID() { }
  public AlgorithmID(ObjectID algorithm) { this.algorithm = algorithm; }
  public AlgorithmID(ObjectID algorithm, ASN1Object parameter) { this(algorithm); this.parameter = parameter; }
  public AlgorithmID(String oid, String name) { this(new ObjectID(oid, name)); }
  public AlgorithmID(String oid, String name, String javaName) { this(oid, name); this.javaName = javaName; }
  public AlgorithmID(String oid, String name, String javaName, boolean parameterRequired) {
    this(oid, name, javaName);
    this.parameterRequired = parameterRequired;
    if (!parameterRequired) absentAsNull = false;
  }
  public AlgorithmID(ASN1Object obj) throws CodingException { decode(obj); }
  public AlgorithmID(DerInputStream in) throws IOException {
    try {
      decode(in.readObject());
    } catch (CodingException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  /** The known algorithm of the given Java name, name or OID; null if unknown. */
  public static AlgorithmID getAlgorithmID(String name) {
    if (name == null) return null;
    AlgorithmID a = algorithms.get(name);
    if (a == null) a = algorithms.get(name.toUpperCase());
    if (a == null) {
      for (AlgorithmID x : algorithms.values())
        if (name.equalsIgnoreCase(x.getName()) || name.replace("-", "").equalsIgnoreCase(x.javaName.replace("-", ""))) return (AlgorithmID) x.clone();
      return null;
    }
    return (AlgorithmID) a.clone();
  }

  public void decode(ASN1Object obj) throws CodingException {
    algorithm = (ObjectID) obj.getComponentAt(0);
    parameter = obj.countComponents() > 1 ? obj.getComponentAt(1) : null;
    absentAsNull = parameter != null;
    AlgorithmID known = algorithms.get(algorithm.getID());
    javaName = known == null ? null : known.javaName;
  }

  public ASN1Object toASN1Object() { return toASN1Object(true); }

  public ASN1Object toASN1Object(boolean nullForAbsentParameters) {
    SEQUENCE s = new SEQUENCE();
    s.addComponent(algorithm);
    if (parameter != null) s.addComponent(parameter);
    else if (absentAsNull && nullForAbsentParameters) s.addComponent(new NULL());
    return s;
  }

  public void encodeAbsentParametersAsNull(boolean asNull) { absentAsNull = asNull; }
  public ObjectID getAlgorithm() { return algorithm; }
  public ASN1Object getParameter() { return parameter instanceof NULL ? null : parameter; }
  public void setParameter(ASN1Object parameter) { this.parameter = parameter; }
  public String getName() { return algorithm.getName(); }

  public String getImplementationName() throws NoSuchAlgorithmException {
    String n = getRawImplementationName();
    int i = n.indexOf('/');
    return i < 0 ? n : n.substring(0, i);
  }

  public String getRawImplementationName() throws NoSuchAlgorithmException {
    if (javaName == null) {
      AlgorithmID known = algorithms.get(algorithm.getID());
      if (known == null || known.javaName == null) throw new NoSuchAlgorithmException("No implementation name for " + algorithm.getID());
      return known.javaName;
    }
    return javaName;
  }

  public AlgorithmParameters getAlgorithmParameters() throws NoSuchAlgorithmException { return getAlgorithmParameters(null); }

  public AlgorithmParameters getAlgorithmParameters(String provider) throws NoSuchAlgorithmException {
    return getAlgorithmParameters(null, provider);
  }

  /** The parameters as a JCA AlgorithmParameters of the given name (the implementation name when null). */
  public AlgorithmParameters getAlgorithmParameters(String name, String provider) throws NoSuchAlgorithmException {
    ASN1Object p = getParameter();
    if (p == null) return null;
    AlgorithmParameters ap = engine(AlgorithmParameters.class, name != null ? name : getImplementationName(), provider);
    try {
      ap.init(DerCoder.encode(p));
    } catch (IOException e) {
      throw new NoSuchAlgorithmException("Bad parameters of " + getName() + ": " + e.getMessage());
    }
    return ap;
  }

  public void setAlgorithmParameters(AlgorithmParameters params) {
    try {
      parameter = DerCoder.decode(params.getEncoded());
    } catch (Exception e) {
      throw new IllegalArgumentException("Cannot encode parameters: " + e.getMessage(), e);
    }
  }

  public void setAlgorithmParameterSpec(AlgorithmParameterSpec spec, String provider) throws InvalidAlgorithmParameterException {
    try {
      AlgorithmParameters ap = engine(AlgorithmParameters.class, getImplementationName(), provider);
      ap.init(spec);
      setAlgorithmParameters(ap);
    } catch (Exception e) {
      throw new InvalidAlgorithmParameterException(e.getMessage());
    }
  }

  /** The JCA engine of type cls for name, from the given provider when it has it, else from any. */
  @SuppressWarnings("unchecked")
  static <T> T engine(Class<T> cls, String name, String provider) throws NoSuchAlgorithmException {
    try {
      java.lang.reflect.Method m = provider != null && Security.getProvider(provider) != null
          ? cls.getMethod("getInstance", String.class, String.class) : cls.getMethod("getInstance", String.class);
      try {
        return (T) (m.getParameterCount() == 2 ? m.invoke(null, name, provider) : m.invoke(null, name));
      } catch (java.lang.reflect.InvocationTargetException e) {
        if (m.getParameterCount() == 2) return (T) cls.getMethod("getInstance", String.class).invoke(null, name);
        throw e;
      }
    } catch (java.lang.reflect.InvocationTargetException e) {
      throw new NoSuchAlgorithmException(name + ": " + e.getCause().getMessage());
    } catch (ReflectiveOperationException e) {
      throw new NoSuchAlgorithmException(name + ": " + e);
    }
  }

  public MessageDigest getMessageDigestInstance() throws NoSuchAlgorithmException { return getMessageDigestInstance(null); }
  public MessageDigest getMessageDigestInstance(String provider) throws NoSuchAlgorithmException {
    return engine(MessageDigest.class, getImplementationName(), provider);
  }
  public Signature getSignatureInstance() throws NoSuchAlgorithmException { return getSignatureInstance(null); }
  public Signature getSignatureInstance(String provider) throws NoSuchAlgorithmException {
    return engine(Signature.class, getImplementationName(), provider);
  }
  public Cipher getCipherInstance() throws NoSuchAlgorithmException { return getCipherInstance(null); }
  public Cipher getCipherInstance(String provider) throws NoSuchAlgorithmException {
    return engine(Cipher.class, getRawImplementationName(), provider);
  }
  public KeyAgreement getKeyAgreementInstance() throws NoSuchAlgorithmException { return getKeyAgreementInstance(null); }
  public KeyAgreement getKeyAgreementInstance(String provider) throws NoSuchAlgorithmException {
    return engine(KeyAgreement.class, getImplementationName(), provider);
  }
  public KeyGenerator getKeyGeneratorInstance() throws NoSuchAlgorithmException { return getKeyGeneratorInstance(null); }
  public KeyGenerator getKeyGeneratorInstance(String provider) throws NoSuchAlgorithmException {
    return engine(KeyGenerator.class, getImplementationName(), provider);
  }
  public Mac getMacInstance() throws NoSuchAlgorithmException { return getMacInstance(null); }
  public Mac getMacInstance(String provider) throws NoSuchAlgorithmException {
    return engine(Mac.class, getImplementationName(), provider);
  }
  public KeyPairGenerator getKeyPairGeneratorInstance() throws NoSuchAlgorithmException { return getKeyPairGeneratorInstance(null); }
  public KeyPairGenerator getKeyPairGeneratorInstance(String provider) throws NoSuchAlgorithmException {
    return engine(KeyPairGenerator.class, getImplementationName(), provider);
  }
  public KeyFactory getKeyFactoryInstance() throws NoSuchAlgorithmException { return getKeyFactoryInstance(null); }
  public KeyFactory getKeyFactoryInstance(String provider) throws NoSuchAlgorithmException {
    return engine(KeyFactory.class, getImplementationName(), provider);
  }
  public SecretKeyFactory getSecretKeyFactoryInstance() throws NoSuchAlgorithmException { return getSecretKeyFactoryInstance(null); }
  public SecretKeyFactory getSecretKeyFactoryInstance(String provider) throws NoSuchAlgorithmException {
    return engine(SecretKeyFactory.class, getImplementationName(), provider);
  }

  /** The mask generation function engine (MGF1 only). */
  public iaik.pkcs.pkcs1.MaskGenerationAlgorithm getMaskGenerationAlgorithmInstance(String provider) throws NoSuchAlgorithmException {
    if (!mgf1.equals(this)) throw new NoSuchAlgorithmException("No mask generation function " + getName());
    try {
      return (iaik.pkcs.pkcs1.MaskGenerationAlgorithm) Class.forName("iaik.pkcs.pkcs1.MGF1").getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException | ClassCastException e) {
      throw new NoSuchAlgorithmException("MGF1: " + e);
    }
  }

  public boolean equals(Object o) {
    if (!(o instanceof AlgorithmID)) return false;
    AlgorithmID a = (AlgorithmID) o;
    return algorithm.equals(a.algorithm);
  }
  public int hashCode() { return algorithm.hashCode(); }
  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      throw new InternalError(e.toString());
    }
  }
  public String toString() { return getName(); }
}
