/*
 * Defines a Java Cryptography Architecture provider that, when constructed, confirms that Java 2
 * security classes are present, preloads two classes and fills its property table with algorithm
 * entries through registerAlgorithms. Each entry either maps "Type.Name" to an implementing class
 * name or maps "Alg.Alias.Type.Alias" to a standard name of the same type. The static flags
 * useOldMd5 and checkPKCS5PaddingBytes are shared by every instance. useOldMd5 is read both at
 * registration time and by getMd5. The static add methods build an instance and insert it at
 * position 1 in java.security.Security; the JDK 1.4 variants first add and remove a temporary
 * instance. getInstance returns whichever instance's constructor most recently ran.
 */
package iaik.security.provider;

import iaik.security.md.Md5;
import iaik.security.md.Md5Old;
import iaik.utils.ExtendedProvider;

import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.util.Hashtable;

import javax.crypto.Cipher;

/**
 * The IAIK security provider.
 * <p>
 * Registers IAIK implementations of message digests, signatures, key-pair
 * generators, mask generation algorithms, ciphers, key generators, key
 * factories, secret key factories, key stores, key agreements, algorithm
 * parameter generators, algorithm parameters, MACs and certificate
 * factories, together with aliases and OIDs for many of them.
 * </p>
 * <p>
 * The provider can be installed dynamically by calling
 * <code>IAIK.addAsProvider();</code>, which inserts it at the first
 * position of the installed security providers.
 * </p>
 *
 * @version 3.16
 */
public final class IAIK extends ExtendedProvider {

  //////// fields

  /**
   * The most recently created instance of this provider.
   */
  private static IAIK instance;

  /**
   * Whether PKCS#5 padding bytes are checked (true by default), and whether
   * the old MD5 implementation is used by default.
   */
  private static boolean checkPKCS5PaddingBytes = true, useOldMd5;

  /**
   * True if the JDK provider is taken to be an IAIK provider; then only the
   * old certificate factory is registered.
   */
  private static boolean jdkProviderIsIaik =
    "java.security.Provider".startsWith("iaik");

  /**
   * Constant flag; no code in this class reads it.
   */
  private static final boolean debug = false;

  /**
   * The version info of this provider.
   */
  private static final String versionInfo =
    "IAIK Security Provider v" + IAIK.version;

  /**
   * The name of this provider.
   */
  private static final String providerName = "IAIK";

  /**
   * The version number of this provider.
   */
  public static final double version = 3.16;

  //////// constructors

  /**
   * Construct the IAIK provider.
   */
  public IAIK() {
    // Passes the name, the numeric version and the same info text that getVersionInfo builds, so
    // Provider.getName, getVersion and getInfo report values that match the static constants.
    super("IAIK", version, "IAIK Security Provider v" + version);

    // Assigned before the environment checks and registration, so every constructor call,
    // including temporary instances built by registerProvider, replaces what getInstance returns.
    instance = this;

    // check whether we have a Java 2 environment
    try {
      // Class.forName throws ClassNotFoundException when a class cannot be found. These two
      // lookups are therefore a presence test, and their results are discarded.
      Class.forName("java.security.spec.KeySpec");
      // Construction stops on the first class that is missing. The second lookup only runs when
      // the first one succeeds.
      Class.forName("java.security.GeneralSecurityException");
    } catch (ClassNotFoundException ex) {
      // Turns the checked exception into an unchecked one. As a result, the no-argument
      // constructor needs no throws clause, and a caller of new IAIK() sees a RuntimeException
      // with no cause attached.
      throw new RuntimeException("Unable to find required JDK1.2 classes.");
    }

    // Only Exception is caught, so a missing class here is ignored. A LinkageError such as
    // ExceptionInInitializerError from a failing static initializer is an Error, not an Exception,
    // and still propagates out of the constructor.
    try {
      // preload utility and digest classes; failures are ignored
      Class.forName("iaik.utils.CryptoUtils");
      // Loading this class also runs its static initialization now, rather than at the first SHA-1
      // lookup.
      Class.forName("iaik.security.md.SHA");

    } catch (Exception ex) {
    }

    // register all algorithms of this provider
    registerAlgorithms();
  }

  /**
   * Runs once per constructor call and only adds entries. Each "Type.Name" key maps to a class
   * name, and each "Alg.Alias.Type.Alias" key maps to a standard name that is registered under the
   * same Type elsewhere in this method. When adding an alias, its target must match that standard
   * name exactly, or lookups through the alias will find no class.
   */
  final void registerAlgorithms() {
    //////// message digests

    // MD2
    puta("MessageDigest.MD2",         "iaik.security.md.Md2");
    // MD5
    putc("MessageDigest.MD5", "iaik.security.md.Md5Old", useOldMd5);
    // This call and the previous one pass complementary conditions, useOldMd5 and its negation,
    // for the same key, so exactly one of the two MD5 classes is offered with a true flag. The
    // flag is read when this method runs, so calling setUseOldMd5 later does not change the value
    // passed here for an already built instance.
    putc("MessageDigest.MD5", "iaik.security.md.Md5", !useOldMd5);
    // SHA-1
    puta("MessageDigest.SHA-1",       "iaik.security.md.SHA");
    // "SHA" alone resolves to SHA-1 here; the SHA-2 digests are registered under separate names
    // further down.
    puta("Alg.Alias.MessageDigest.SHA",    "SHA-1");
    // Dotted object-identifier aliases let code that only holds an algorithm identifier from
    // encoded data look the digest up directly, without mapping it to a name first.
    puta("Alg.Alias.MessageDigest.1.3.14.3.2.26",    "SHA-1");
    // The hyphen-free spelling is a separate key, so both "SHA1" and "SHA-1" resolve to the same
    // entry.
    puta("Alg.Alias.MessageDigest.SHA1",   "SHA-1");
    // RIPEMD-128
    puta("MessageDigest.RIPEMD128",   "iaik.security.md.RipeMd128");
    // Mixed-case, hyphenated and dotted-identifier spellings each need their own alias key, and
    // all of them point at the single standard name RIPEMD128.
    puta("Alg.Alias.MessageDigest.RipeMd128",    "RIPEMD128");
    // Hyphenated form of the standard name.
    puta("Alg.Alias.MessageDigest.RIPEMD-128",    "RIPEMD128");
    // Object-identifier form of RIPEMD128.
    puta("Alg.Alias.MessageDigest.1.3.36.3.2.2",    "RIPEMD128");

    // RIPEMD-160
    puta("MessageDigest.RIPEMD160",   "iaik.security.md.RipeMd160");
    // Same pattern as the RIPEMD128 aliases: three spellings that all lead to the standard name
    // RIPEMD160.
    puta("Alg.Alias.MessageDigest.RipeMd160",    "RIPEMD160");
    // Hyphenated form of RIPEMD160.
    puta("Alg.Alias.MessageDigest.RIPEMD-160",    "RIPEMD160");
    // Object-identifier form of RIPEMD160.
    puta("Alg.Alias.MessageDigest.1.3.36.3.2.1",    "RIPEMD160");
    // SHA-224
    puta("MessageDigest.SHA224",   "iaik.security.md.SHA224");
    // SHA-256
    puta("MessageDigest.SHA256",   "iaik.security.md.SHA256");
    // SHA-384
    puta("MessageDigest.SHA384",   "iaik.security.md.SHA384");
    // SHA-512
    puta("MessageDigest.SHA512",   "iaik.security.md.SHA512");
    // aliases for SHA-224, SHA-256, SHA-384, SHA-512
    puta("Alg.Alias.MessageDigest.SHA-224",    "SHA224");
    // The standard names are registered without hyphens, so the hyphenated forms that callers
    // often use must come in as aliases.
    puta("Alg.Alias.MessageDigest.SHA-256",    "SHA256");
    // Hyphenated alias for SHA384.
    puta("Alg.Alias.MessageDigest.SHA-384",    "SHA384");
    // Hyphenated alias for SHA512.
    puta("Alg.Alias.MessageDigest.SHA-512",    "SHA512");
    // Whirlpool
    puta("MessageDigest.Whirlpool",   "iaik.security.md.Whirlpool");

    //////// signatures

    // RawDSA
    puta("Signature.RawDSA",   "iaik.security.dsa.RawDSA");
    // DSA
    puta("Signature.DSA",   "iaik.security.dsa.DSA");
    // The slash-style, "with"-style and dotted-identifier names in this group all lead to the one
    // DSA entry, which always uses SHA-1 as its digest.
    puta("Alg.Alias.Signature.SHA/DSA", "DSA");
    puta("Alg.Alias.Signature.SHA-1/DSA", "DSA");
    puta("Alg.Alias.Signature.SHA1/DSA", "DSA");
    // "DSS" is registered as one more alias of the same DSA entry.
    puta("Alg.Alias.Signature.DSS", "DSA");

    // Three different identifiers map to the same DSA signature entry. When registering a new
    // identifier for this entry, add it as one more alias line.
    puta("Alg.Alias.Signature.1.3.14.3.2.13", "DSA");
    puta("Alg.Alias.Signature.1.3.14.3.2.27", "DSA");
    puta("Alg.Alias.Signature.1.2.840.10040.4.3", "DSA");

    // "with"-style name for the same DSA entry.
    puta("Alg.Alias.Signature.SHAwithDSA", "DSA");
    puta("Alg.Alias.Signature.SHA1withDSA", "DSA");
    // A NONE prefix names the variant that hashes nothing itself, so this alias targets RawDSA
    // rather than the digesting DSA entry.
    puta("Alg.Alias.Signature.NONEwithDSA", "RawDSA");


    // RawRSASSA-PKCS#1v1_5
    puta("Signature.RawRSASSA-PKCS1-v1_5",
         "iaik.security.rsa.RawRSAPkcs1v15Signature");
    // RawRSA
    puta("Signature.RSA",
         "iaik.security.rsa.RawRSASignature");
    // Registered as its own standard name rather than as an alias, because it is backed by its own
    // class, separate from the plain RSA entry above.
    puta("Signature.SSL/RSA",
         "iaik.security.rsa.SSLRSASignature");
    // MD2/RSA
    puta("Signature.MD2/RSA",
         "iaik.security.rsa.Md2RSASignature");
    // MD5/RSA
    puta("Signature.MD5/RSA",
         "iaik.security.rsa.Md5RSASignature");
    // SHA/RSA
    puta("Signature.SHA/RSA",
         "iaik.security.rsa.ShaRSASignature");
    // SHA224/RSA
    puta("Signature.SHA224/RSA",
         "iaik.security.rsa.Sha224RSASignature");
    // SHA256/RSA
    puta("Signature.SHA256/RSA",
         "iaik.security.rsa.Sha256RSASignature");
    // SHA384/RSA
    puta("Signature.SHA384/RSA",
         "iaik.security.rsa.Sha384RSASignature");
    // SHA512/RSA
    puta("Signature.SHA512/RSA",
         "iaik.security.rsa.Sha512RSASignature");
    // RipeMd160/RSA
    puta("Signature.RIPEMD160/RSA",
         "iaik.security.rsa.RipeMd160RSASignature");
    // RipeMd128/RSA
    puta("Signature.RIPEMD128/RSA",
         "iaik.security.rsa.RipeMd128RSASignature");
    // RSAandPSS
    puta("Signature.RSASSA-PSS",
         "iaik.security.rsa.RSAPssSignature");
    // RawRSASSA-PSS
    puta("Signature.RawRSASSA-PSS",
         "iaik.security.rsa.RawRSAPssSignature");

    // MD2withRSAandMGF1
    puta("Signature.MD2withRSAandMGF1",
         "iaik.security.rsa.MD2withRSAandMGF1Signature");
    // Md5withRSAandMGF1
    puta("Signature.MD5withRSAandMGF1",
         "iaik.security.rsa.MD5withRSAandMGF1Signature");

    // SHAwithRSAandMGF1
    puta("Signature.SHA1withRSAandMGF1",
         "iaik.security.rsa.SHAwithRSAandMGF1Signature");
    // SHA224withRSAandMGF1
    puta("Signature.SHA224withRSAandMGF1",
         "iaik.security.rsa.SHA224withRSAandMGF1Signature");
    // SHA256withRSAandMGF1
    puta("Signature.SHA256withRSAandMGF1",
         "iaik.security.rsa.SHA256withRSAandMGF1Signature");
    // SHA384withRSAandMGF1
    puta("Signature.SHA384withRSAandMGF1",
         "iaik.security.rsa.SHA384withRSAandMGF1Signature");
    // SHA512withRSAandMGF1
    puta("Signature.SHA512withRSAandMGF1",
         "iaik.security.rsa.SHA512withRSAandMGF1Signature");

    // RIPEMD128withRSAandMGF1
    puta("Signature.RIPEMD128withRSAandMGF1",
         "iaik.security.rsa.RIPEMD128withRSAandMGF1Signature");
    // RIPEMD160withRSAandMGF1
    puta("Signature.RIPEMD160withRSAandMGF1",
         "iaik.security.rsa.RIPEMD160withRSAandMGF1Signature");


    // aliases for RSASSA-PKCS#1v1_5
    puta("Alg.Alias.Signature.RSAPkcs15",
         "RawRSASSA-PKCS1-v1_5");
    // These names all select the raw PKCS#1 v1.5 class, which does not apply a digest of its own.
    puta("Alg.Alias.Signature.RawRSAPkcs15",
         "RawRSASSA-PKCS1-v1_5");
    // NONE-prefixed alias for the raw PKCS#1 v1.5 entry.
    puta("Alg.Alias.Signature.NONEwithRSAPkcs15",
         "RawRSASSA-PKCS1-v1_5");
    // The unprefixed RSASSA-PKCS1-v1_5 name also selects the raw class, not one of the
    // digest-specific RSA classes.
    puta("Alg.Alias.Signature.RSASSA-PKCS1-v1_5",
        "RawRSASSA-PKCS1-v1_5");
    // NONE-prefixed form of the RSASSA-PKCS1-v1_5 name, again leading to the raw class.
    puta("Alg.Alias.Signature.NONEwithRSASSA-PKCS1-v1_5",
        "RawRSASSA-PKCS1-v1_5");

    // aliases for RawRSA
    puta("Alg.Alias.Signature.RawRSA",
         "RSA");
    // The standard name "RSA" is backed by RawRSASignature, so this alias and a plain Signature
    // request for "RSA" both yield the raw, digest-free variant.
    puta("Alg.Alias.Signature.NONEwithRSA",
         "RSA");

    // aliases for SHA/RSA
    puta("Alg.Alias.Signature.SHA1/RSA",
         "SHA/RSA");
    // Hyphenated digest-name alias for SHA/RSA.
    puta("Alg.Alias.Signature.SHA-1/RSA",
         "SHA/RSA");

    // aliases for SHA224/RSA
    puta("Alg.Alias.Signature.SHA-224/RSA",
         "SHA224/RSA");

    // aliases for SHA256/RSA
    puta("Alg.Alias.Signature.SHA-256/RSA",
         "SHA256/RSA");

    // aliases for SHA384/RSA
    puta("Alg.Alias.Signature.SHA-384/RSA",
         "SHA384/RSA");

    // aliases for SHA512/RSA
    puta("Alg.Alias.Signature.SHA-512/RSA",
         "SHA512/RSA");


    // aliases for MD2/RSA
    puta("Alg.Alias.Signature.MD2WithRSA",
         "MD2/RSA");
    // aliases for MD5/RSA
    puta("Alg.Alias.Signature.MD5WithRSA",
         "MD5/RSA");

    // aliases for SHA/RSA
    puta("Alg.Alias.Signature.SHAWithRSA",
         "SHA/RSA");
    // The "With" aliases with a capital W and the "with" aliases with a lowercase w below are
    // distinct keys. Each spelling must be registered on its own for both to resolve.
    puta("Alg.Alias.Signature.SHA1WithRSA",
         "SHA/RSA");
    // Hyphenated digest name in the capital-W form.
    puta("Alg.Alias.Signature.SHA-1WithRSA",
         "SHA/RSA");

    // aliases for SHA224/RSA
    puta("Alg.Alias.Signature.SHA224WithRSA", "SHA224/RSA");
    // aliases for SHA256/RSA
    puta("Alg.Alias.Signature.SHA256WithRSA", "SHA256/RSA");
    // aliases for SHA384/RSA
    puta("Alg.Alias.Signature.SHA384WithRSA", "SHA384/RSA");
    // aliases for SHA512/RSA
    puta("Alg.Alias.Signature.SHA512WithRSA", "SHA512/RSA");

    // Lowercase "with" counterparts of the capital-W aliases above.
    puta("Alg.Alias.Signature.MD2withRSA",    "MD2/RSA");
    // Lowercase "with" alias for MD5/RSA.
    puta("Alg.Alias.Signature.MD5withRSA",    "MD5/RSA");

    // Lowercase "with" alias for SHA/RSA.
    puta("Alg.Alias.Signature.SHAwithRSA",    "SHA/RSA");
    // Lowercase "with" alias for SHA/RSA using the SHA1 spelling.
    puta("Alg.Alias.Signature.SHA1withRSA",   "SHA/RSA");

    // Lowercase "with" aliases for the SHA-2 RSA entries.
    puta("Alg.Alias.Signature.SHA224withRSA", "SHA224/RSA");
    // Lowercase "with" alias for SHA256/RSA.
    puta("Alg.Alias.Signature.SHA256withRSA", "SHA256/RSA");
    // Lowercase "with" alias for SHA384/RSA.
    puta("Alg.Alias.Signature.SHA384withRSA", "SHA384/RSA");
    // Lowercase "with" alias for SHA512/RSA.
    puta("Alg.Alias.Signature.SHA512withRSA", "SHA512/RSA");

    // Mixed-case RipeMd spellings map to the uppercase standard names registered above.
    puta("Alg.Alias.Signature.RipeMd160withRSA","RIPEMD160/RSA");
    // Mixed-case alias for RIPEMD128/RSA.
    puta("Alg.Alias.Signature.RipeMd128withRSA","RIPEMD128/RSA");

    // Capital-W forms of the same two RIPEMD aliases.
    puta("Alg.Alias.Signature.RipeMd160WithRSA","RIPEMD160/RSA");
    // Capital-W alias for RIPEMD128/RSA.
    puta("Alg.Alias.Signature.RipeMd128WithRSA","RIPEMD128/RSA");

    // Hyphenated digest spellings for the RIPEMD RSA entries.
    puta("Alg.Alias.Signature.RIPEMD-160/RSA","RIPEMD160/RSA");
    // Hyphenated alias for RIPEMD128/RSA.
    puta("Alg.Alias.Signature.RIPEMD-128/RSA","RIPEMD128/RSA");

    // Object-identifier aliases for each digest-specific RSA signature. They let a signature
    // algorithm identifier taken from encoded data be passed straight to Signature.getInstance.
    puta("Alg.Alias.Signature.1.2.840.113549.1.1.2",
                 "MD2/RSA");
    // Object-identifier alias for MD5/RSA.
    puta("Alg.Alias.Signature.1.2.840.113549.1.1.4",
                 "MD5/RSA");
    // This identifier and the next two all resolve to the same SHA/RSA entry.
    puta("Alg.Alias.Signature.1.2.840.113549.1.1.5",
         "SHA/RSA");
    // A second identifier for SHA/RSA.
    puta("Alg.Alias.Signature.1.3.36.3.3.1.1.1",
         "SHA/RSA");
    // A third identifier for SHA/RSA.
    puta("Alg.Alias.Signature.1.3.14.3.2.29",
         "SHA/RSA");
    // Object-identifier alias for SHA224/RSA.
    puta("Alg.Alias.Signature.1.2.840.113549.1.1.14",
         "SHA224/RSA");
    // Object-identifier alias for SHA256/RSA.
    puta("Alg.Alias.Signature.1.2.840.113549.1.1.11",
         "SHA256/RSA");
    // Object-identifier alias for SHA384/RSA.
    puta("Alg.Alias.Signature.1.2.840.113549.1.1.12",
         "SHA384/RSA");
    // Object-identifier alias for SHA512/RSA.
    puta("Alg.Alias.Signature.1.2.840.113549.1.1.13",
         "SHA512/RSA");

    // Object-identifier alias for RIPEMD160/RSA.
    puta("Alg.Alias.Signature.1.3.36.3.3.1.2",
         "RIPEMD160/RSA");
    // Object-identifier alias for RIPEMD128/RSA.
    puta("Alg.Alias.Signature.1.3.36.3.3.1.3",
         "RIPEMD128/RSA");

    // aliases for RSAandPSS
    puta("Alg.Alias.Signature.RSAPss",
         "RSASSA-PSS");
    // The short names and the identifier select the PSS class. The Raw and NONEwith names below
    // select the raw PSS class instead.
    puta("Alg.Alias.Signature.PSS",
         "RSASSA-PSS");
    // The same dotted identifier is also registered for KeyPairGenerator, KeyFactory and
    // AlgorithmParameters further down. Because every key carries its service type as a prefix,
    // these registrations do not clash.
    puta("Alg.Alias.Signature.1.2.840.113549.1.1.10",
         "RSASSA-PSS");
    // Raw-prefixed alias for the raw PSS entry.
    puta("Alg.Alias.Signature.RawRSAPss",
         "RawRSASSA-PSS");
    // NONE-prefixed alias for the raw PSS entry.
    puta("Alg.Alias.Signature.NONEwithRSAPss",
         "RawRSASSA-PSS");
    // Short raw alias for the same raw PSS entry.
    puta("Alg.Alias.Signature.RawPSS",
         "RawRSASSA-PSS");

    // Both "SHA" and "SHA-1" spellings lead to the standard name SHA1withRSAandMGF1.
    puta("Alg.Alias.Signature.SHAwithRSAandMGF1",
      "SHA1withRSAandMGF1");
    // Hyphenated SHA-1 alias for the MGF1 entry.
    puta("Alg.Alias.Signature.SHA-1withRSAandMGF1",
      "SHA1withRSAandMGF1");
    // Hyphenated digest-name aliases for the SHA-2 MGF1 entries.
    puta("Alg.Alias.Signature.SHA-224withRSAandMGF1",
      "SHA224withRSAandMGF1");
    // Hyphenated alias for SHA256withRSAandMGF1.
    puta("Alg.Alias.Signature.SHA-256withRSAandMGF1",
      "SHA256withRSAandMGF1");
    // Hyphenated alias for SHA384withRSAandMGF1.
    puta("Alg.Alias.Signature.SHA-384withRSAandMGF1",
      "SHA384withRSAandMGF1");
    // Hyphenated alias for SHA512withRSAandMGF1.
    puta("Alg.Alias.Signature.SHA-512withRSAandMGF1",
      "SHA512withRSAandMGF1");
    // Hyphenated digest-name aliases for the RIPEMD MGF1 entries.
    puta("Alg.Alias.Signature.RIPEMD-128withRSAandMGF1",
      "RIPEMD128withRSAandMGF1");
    // Hyphenated alias for RIPEMD160withRSAandMGF1.
    puta("Alg.Alias.Signature.RIPEMD-160withRSAandMGF1",
      "RIPEMD160withRSAandMGF1");

    // RSA-ISO9796-2
    puta("Signature.RSA-ISO9796-2",
         "iaik.security.rsa.RSAISO9796P2Signature");
    // The names ending in -2-2-3 are backed by different classes than the plain ISO9796-2 names,
    // so each scheme pair is registered as two standard entries rather than as an alias.
    puta("Signature.RSA-ISO9796-2-2-3",
         "iaik.security.rsa.RSAISO9796P2S2S3Signature");
    // Digest-specific form of the plain ISO9796-2 scheme.
    puta("Signature.SHA/RSA-ISO9796-2",
        "iaik.security.rsa.SHAwithRSAISO9796P2Signature");
    // The -2-2-3 digest variants carry "andMGF1" in the standard name. Aliases for them must use
    // that exact name.
    puta("Signature.SHAandMGF1/RSA-ISO9796-2-2-3",
         "iaik.security.rsa.SHAwithRSAISO9796P2S2S3andMGF1Signature");

    // SHA256 entries in the plain and the -2-2-3 forms.
    puta("Signature.SHA256/RSA-ISO9796-2",
        "iaik.security.rsa.SHA256withRSAISO9796P2Signature");
    // MGF1 variant of the SHA256 -2-2-3 entry.
    puta("Signature.SHA256andMGF1/RSA-ISO9796-2-2-3",
         "iaik.security.rsa.SHA256withRSAISO9796P2S2S3andMGF1Signature");
    // SHA384 entries in the plain and the -2-2-3 forms.
    puta("Signature.SHA384/RSA-ISO9796-2",
        "iaik.security.rsa.SHA384withRSAISO9796P2Signature");
    // MGF1 variant of the SHA384 -2-2-3 entry.
    puta("Signature.SHA384andMGF1/RSA-ISO9796-2-2-3",
         "iaik.security.rsa.SHA384withRSAISO9796P2S2S3andMGF1Signature");
    // SHA512 entries in the plain and the -2-2-3 forms.
    puta("Signature.SHA512/RSA-ISO9796-2",
        "iaik.security.rsa.SHA512withRSAISO9796P2Signature");
    // MGF1 variant of the SHA512 -2-2-3 entry.
    puta("Signature.SHA512andMGF1/RSA-ISO9796-2-2-3",
         "iaik.security.rsa.SHA512withRSAISO9796P2S2S3andMGF1Signature");

    // RIPEMD160 entries in the plain and the -2-2-3 forms.
    puta("Signature.RIPEMD160/RSA-ISO9796-2",
        "iaik.security.rsa.RIPEMD160withRSAISO9796P2Signature");
    // MGF1 variant of the RIPEMD160 -2-2-3 entry.
    puta("Signature.RIPEMD160andMGF1/RSA-ISO9796-2-2-3",
         "iaik.security.rsa.RIPEMD160withRSAISO9796P2S2S3andMGF1Signature");
    // RIPEMD128 entries in the plain and the -2-2-3 forms.
    puta("Signature.RIPEMD128/RSA-ISO9796-2",
        "iaik.security.rsa.RIPEMD128withRSAISO9796P2Signature");
    // MGF1 variant of the RIPEMD128 -2-2-3 entry.
    puta("Signature.RIPEMD128andMGF1/RSA-ISO9796-2-2-3",
         "iaik.security.rsa.RIPEMD128withRSAISO9796P2S2S3andMGF1Signature");

    // aliases for RSA-ISO9796-2
    puta("Alg.Alias.Signature.RSA-ISO9796-2-1",
         "RSA-ISO9796-2");
    // aliases for RSA-ISO9796-2-2-3
    puta("Alg.Alias.Signature.1.3.36.3.4.2.2",
         "RSA-ISO9796-2-2-3");
    // Two different identifiers both resolve to the digest-neutral RSA-ISO9796-2-2-3 entry.
    puta("Alg.Alias.Signature.1.3.36.3.4.2.3",
         "RSA-ISO9796-2-2-3");
    // Every SHA-1 spelling in slash, "with" and "-1" suffixed form leads to SHA/RSA-ISO9796-2. The
    // "-1" suffix names the same plain scheme, not a separate class.
    puta("Alg.Alias.Signature.SHA1/RSA-ISO9796-2",
       "SHA/RSA-ISO9796-2");
    // Hyphenated SHA-1 alias for the plain scheme.
    puta("Alg.Alias.Signature.SHA-1/RSA-ISO9796-2",
       "SHA/RSA-ISO9796-2");
    // "with"-style alias using "SHA".
    puta("Alg.Alias.Signature.SHAwithRSA/ISO9796-2",
       "SHA/RSA-ISO9796-2");
    // "with"-style alias using "SHA1".
    puta("Alg.Alias.Signature.SHA1withRSA/ISO9796-2",
       "SHA/RSA-ISO9796-2");
    // "with"-style alias using "SHA-1".
    puta("Alg.Alias.Signature.SHA-1withRSA/ISO9796-2",
       "SHA/RSA-ISO9796-2");
    // "-1"-suffixed alias using "SHA".
    puta("Alg.Alias.Signature.SHA/RSA-ISO9796-2-1",
       "SHA/RSA-ISO9796-2");
    // "-1"-suffixed alias using "SHA1".
    puta("Alg.Alias.Signature.SHA1/RSA-ISO9796-2-1",
       "SHA/RSA-ISO9796-2");
    // "-1"-suffixed alias using "SHA-1".
    puta("Alg.Alias.Signature.SHA-1/RSA-ISO9796-2-1",
       "SHA/RSA-ISO9796-2");

    // SHA-1 spellings for the MGF1 -2-2-3 entry, whose standard name uses plain "SHA".
    puta("Alg.Alias.Signature.SHA1andMGF1/RSA-ISO9796-2-2-3",
       "SHAandMGF1/RSA-ISO9796-2-2-3");
    // Hyphenated SHA-1 alias for the MGF1 entry.
    puta("Alg.Alias.Signature.SHA-1andMGF1/RSA-ISO9796-2-2-3",
       "SHAandMGF1/RSA-ISO9796-2-2-3");
    // "withRSAandMGF1/ISO9796-2" style aliases for the same MGF1 entry.
    puta("Alg.Alias.Signature.SHAwithRSAandMGF1/ISO9796-2",
       "SHAandMGF1/RSA-ISO9796-2-2-3");
    // Same style using "SHA1".
    puta("Alg.Alias.Signature.SHA1withRSAandMGF1/ISO9796-2",
       "SHAandMGF1/RSA-ISO9796-2-2-3");
    // Same style using "SHA-1".
    puta("Alg.Alias.Signature.SHA-1withRSAandMGF1/ISO9796-2",
       "SHAandMGF1/RSA-ISO9796-2-2-3");
    // Identifiers extended by one more arc resolve to the SHA MGF1 variant. The shorter
    // identifiers above resolve to the digest-neutral entry.
    puta("Alg.Alias.Signature.1.3.36.3.4.2.2.1",
       "SHAandMGF1/RSA-ISO9796-2-2-3");
    // Second extended identifier for the SHA MGF1 variant.
    puta("Alg.Alias.Signature.1.3.36.3.4.2.3.1",
       "SHAandMGF1/RSA-ISO9796-2-2-3");

    // aliases for SHA256/RSA-ISO9796-2 (signatures with recovered message)
    puta("Alg.Alias.Signature.SHA-256/RSA-ISO9796-2",
         "SHA256/RSA-ISO9796-2");
    // For SHA256, the "-1" suffix is again just another name for the plain scheme.
    puta("Alg.Alias.Signature.SHA256/RSA-ISO9796-2-1",
         "SHA256/RSA-ISO9796-2");
    // Hyphenated and "-1"-suffixed form.
    puta("Alg.Alias.Signature.SHA-256/RSA-ISO9796-2-1",
       "SHA256/RSA-ISO9796-2");
    // "with"-style alias for the plain SHA256 scheme.
    puta("Alg.Alias.Signature.SHA256withRSA/ISO9796-2",
       "SHA256/RSA-ISO9796-2");
    // Hyphenated "with"-style alias.
    puta("Alg.Alias.Signature.SHA-256withRSA/ISO9796-2",
       "SHA256/RSA-ISO9796-2");
    // aliases for SHA256and MGF1/RSA-ISO9796-2-2-3 (signatures with
    // recoverable message)
    puta("Alg.Alias.Signature.SHA-256andMGF1/RSA-ISO9796-2-2-3",
         "SHA256andMGF1/RSA-ISO9796-2-2-3");
    // "withRSAandMGF1" style aliases for the SHA256 MGF1 entry.
    puta("Alg.Alias.Signature.SHA256withRSAandMGF1/ISO9796-2",
         "SHA256andMGF1/RSA-ISO9796-2-2-3");
    // Hyphenated form of the same alias.
    puta("Alg.Alias.Signature.SHA-256withRSAandMGF1/ISO9796-2",
         "SHA256andMGF1/RSA-ISO9796-2-2-3");

    // aliases for SHA384/RSA-ISO9796-2 (signatures with recovered message)
    puta("Alg.Alias.Signature.SHA-384/RSA-ISO9796-2",
         "SHA384/RSA-ISO9796-2");
    // The SHA384 aliases follow the same pattern as the SHA256 group above.
    puta("Alg.Alias.Signature.SHA384/RSA-ISO9796-2-1",
         "SHA384/RSA-ISO9796-2");
    // Hyphenated and "-1"-suffixed form.
    puta("Alg.Alias.Signature.SHA-384/RSA-ISO9796-2-1",
       "SHA384/RSA-ISO9796-2");
    // "with"-style alias for the plain SHA384 scheme.
    puta("Alg.Alias.Signature.SHA384withRSA/ISO9796-2",
       "SHA384/RSA-ISO9796-2");
    // Hyphenated "with"-style alias.
    puta("Alg.Alias.Signature.SHA-384withRSA/ISO9796-2",
       "SHA384/RSA-ISO9796-2");
    // aliases for SHA384and MGF1/RSA-ISO9796-2-2-3 (signatures with
    // recoverable message)
    puta("Alg.Alias.Signature.SHA-384andMGF1/RSA-ISO9796-2-2-3",
         "SHA384andMGF1/RSA-ISO9796-2-2-3");
    // "withRSAandMGF1" style aliases for the SHA384 MGF1 entry.
    puta("Alg.Alias.Signature.SHA384withRSAandMGF1/ISO9796-2",
         "SHA384andMGF1/RSA-ISO9796-2-2-3");
    // Hyphenated form of the same alias.
    puta("Alg.Alias.Signature.SHA-384withRSAandMGF1/ISO9796-2",
         "SHA384andMGF1/RSA-ISO9796-2-2-3");


    // aliases for SHA512/RSA-ISO9796-2 (signatures with recovered message)
    puta("Alg.Alias.Signature.SHA-512/RSA-ISO9796-2",
         "SHA512/RSA-ISO9796-2");
    // The SHA512 aliases follow the same pattern as the SHA256 group above.
    puta("Alg.Alias.Signature.SHA512/RSA-ISO9796-2-1",
         "SHA512/RSA-ISO9796-2");
    // Hyphenated and "-1"-suffixed form.
    puta("Alg.Alias.Signature.SHA-512/RSA-ISO9796-2-1",
       "SHA512/RSA-ISO9796-2");
    // "with"-style alias for the plain SHA512 scheme.
    puta("Alg.Alias.Signature.SHA512withRSA/ISO9796-2",
       "SHA512/RSA-ISO9796-2");
    // Hyphenated "with"-style alias.
    puta("Alg.Alias.Signature.SHA-512withRSA/ISO9796-2",
       "SHA512/RSA-ISO9796-2");
    // aliases for SHA512and MGF1/RSA-ISO9796-2-2-3 (signatures with
    // recoverable message)
    puta("Alg.Alias.Signature.SHA-512andMGF1/RSA-ISO9796-2-2-3",
         "SHA512andMGF1/RSA-ISO9796-2-2-3");
    // "withRSAandMGF1" style aliases for the SHA512 MGF1 entry.
    puta("Alg.Alias.Signature.SHA512withRSAandMGF1/ISO9796-2",
         "SHA512andMGF1/RSA-ISO9796-2-2-3");
    // Hyphenated form of the same alias.
    puta("Alg.Alias.Signature.SHA-512withRSAandMGF1/ISO9796-2",
         "SHA512andMGF1/RSA-ISO9796-2-2-3");

    // aliases for RIPEMD160/RSA-ISO9796-2 (signatures with recovered
    // message)
    puta("Alg.Alias.Signature.RipeMd160/RSA-ISO9796-2",
         "RIPEMD160/RSA-ISO9796-2");
    // For RIPEMD160, every combination of case (RipeMd/RIPEMD), hyphenation and suffix needs its
    // own key. This gives the twelve aliases for the plain scheme in this run.
    puta("Alg.Alias.Signature.RipeMd-160/RSA-ISO9796-2",
         "RIPEMD160/RSA-ISO9796-2");
    // Uppercase hyphenated form.
    puta("Alg.Alias.Signature.RIPEMD-160/RSA-ISO9796-2",
         "RIPEMD160/RSA-ISO9796-2");
    // "-1"-suffixed forms begin here.
    puta("Alg.Alias.Signature.RIPEMD160/RSA-ISO9796-2-1",
         "RIPEMD160/RSA-ISO9796-2");
    // Mixed-case "-1"-suffixed form.
    puta("Alg.Alias.Signature.RipeMd160/RSA-ISO9796-2-1",
         "RIPEMD160/RSA-ISO9796-2");
    // Mixed-case hyphenated "-1"-suffixed form.
    puta("Alg.Alias.Signature.RipeMd-160/RSA-ISO9796-2-1",
         "RIPEMD160/RSA-ISO9796-2");
    // Uppercase hyphenated "-1"-suffixed form.
    puta("Alg.Alias.Signature.RIPEMD-160/RSA-ISO9796-2-1",
         "RIPEMD160/RSA-ISO9796-2");
    // "with"-style forms begin here, again in each case and hyphen combination.
    puta("Alg.Alias.Signature.RipeMd160withRSA/ISO9796-2",
       "RIPEMD160/RSA-ISO9796-2");
    // Mixed-case hyphenated "with"-style form.
    puta("Alg.Alias.Signature.RipeMd-160withRSA/ISO9796-2",
       "RIPEMD160/RSA-ISO9796-2");
    // Uppercase "with"-style form.
    puta("Alg.Alias.Signature.RIPEMD160withRSA/ISO9796-2",
       "RIPEMD160/RSA-ISO9796-2");
    // Uppercase hyphenated "with"-style form.
    puta("Alg.Alias.Signature.RIPEMD-160withRSA/ISO9796-2",
       "RIPEMD160/RSA-ISO9796-2");
    // aliases for RIPEMD160andMGF1/RSA-ISO9796-2-2-3 (signatures with
    // recoverable message)
    puta("Alg.Alias.Signature.RipeMd160andMGF1/RSA-ISO9796-2-2-3",
         "RIPEMD160andMGF1/RSA-ISO9796-2-2-3");
    // MGF1 -2-2-3 aliases for RIPEMD160 in each case and hyphen combination.
    puta("Alg.Alias.Signature.RipeMd-160andMGF1/RSA-ISO9796-2-2-3",
         "RIPEMD160andMGF1/RSA-ISO9796-2-2-3");
    // Uppercase hyphenated form.
    puta("Alg.Alias.Signature.RIPEMD-160andMGF1/RSA-ISO9796-2-2-3",
         "RIPEMD160andMGF1/RSA-ISO9796-2-2-3");
    // "withRSAandMGF1" style forms begin here.
    puta("Alg.Alias.Signature.RipeMd160withRSAandMGF1/ISO9796-2",
         "RIPEMD160andMGF1/RSA-ISO9796-2-2-3");
    // Mixed-case hyphenated form.
    puta("Alg.Alias.Signature.RipeMd-160withRSAandMGF1/ISO9796-2",
         "RIPEMD160andMGF1/RSA-ISO9796-2-2-3");
    // Uppercase form.
    puta("Alg.Alias.Signature.RIPEMD160withRSAandMGF1/ISO9796-2",
         "RIPEMD160andMGF1/RSA-ISO9796-2-2-3");
    // Uppercase hyphenated form.
    puta("Alg.Alias.Signature.RIPEMD-160withRSAandMGF1/ISO9796-2",
         "RIPEMD160andMGF1/RSA-ISO9796-2-2-3");
    // These two extended identifiers differ from the SHA ones above only in their last arc, and
    // they select the RIPEMD160 MGF1 variant.
    puta("Alg.Alias.Signature.1.3.36.3.4.2.2.2",
         "RIPEMD160andMGF1/RSA-ISO9796-2-2-3");
    // Second extended identifier for the RIPEMD160 MGF1 variant.
    puta("Alg.Alias.Signature.1.3.36.3.4.2.3.2",
         "RIPEMD160andMGF1/RSA-ISO9796-2-2-3");

    // aliases for RIPEMD128/RSA-ISO9796-2 (signatures with recovered
    // message)
    puta("Alg.Alias.Signature.RipeMd128/RSA-ISO9796-2",
         "RIPEMD128/RSA-ISO9796-2");
    // The RIPEMD128 aliases mirror the RIPEMD160 group. Unlike that group, no object-identifier
    // aliases are registered for the RIPEMD128 MGF1 entry.
    puta("Alg.Alias.Signature.RipeMd-128/RSA-ISO9796-2",
         "RIPEMD128/RSA-ISO9796-2");
    // Uppercase hyphenated form.
    puta("Alg.Alias.Signature.RIPEMD-128/RSA-ISO9796-2",
         "RIPEMD128/RSA-ISO9796-2");
    // "-1"-suffixed forms begin here.
    puta("Alg.Alias.Signature.RIPEMD128/RSA-ISO9796-2-1",
         "RIPEMD128/RSA-ISO9796-2");
    // Mixed-case "-1"-suffixed form.
    puta("Alg.Alias.Signature.RipeMd128/RSA-ISO9796-2-1",
         "RIPEMD128/RSA-ISO9796-2");
    // Mixed-case hyphenated "-1"-suffixed form.
    puta("Alg.Alias.Signature.RipeMd-128/RSA-ISO9796-2-1",
         "RIPEMD128/RSA-ISO9796-2");
    // Uppercase hyphenated "-1"-suffixed form.
    puta("Alg.Alias.Signature.RIPEMD-128/RSA-ISO9796-2-1",
         "RIPEMD128/RSA-ISO9796-2");
    // "with"-style forms begin here.
    puta("Alg.Alias.Signature.RipeMd128withRSA/ISO9796-2",
       "RIPEMD128/RSA-ISO9796-2");
    // Mixed-case hyphenated "with"-style form.
    puta("Alg.Alias.Signature.RipeMd-128withRSA/ISO9796-2",
       "RIPEMD128/RSA-ISO9796-2");
    // Uppercase "with"-style form.
    puta("Alg.Alias.Signature.RIPEMD128withRSA/ISO9796-2",
       "RIPEMD128/RSA-ISO9796-2");
    // Uppercase hyphenated "with"-style form.
    puta("Alg.Alias.Signature.RIPEMD-128withRSA/ISO9796-2",
       "RIPEMD128/RSA-ISO9796-2");
    // aliases for RIPEMD128andMGF1/RSA-ISO9796-2-2-3 (signatures with
    // recoverable message)
    puta("Alg.Alias.Signature.RipeMd128andMGF1/RSA-ISO9796-2-2-3",
         "RIPEMD128andMGF1/RSA-ISO9796-2-2-3");
    // MGF1 -2-2-3 aliases for RIPEMD128.
    puta("Alg.Alias.Signature.RipeMd-128andMGF1/RSA-ISO9796-2-2-3",
         "RIPEMD128andMGF1/RSA-ISO9796-2-2-3");
    // Uppercase hyphenated form.
    puta("Alg.Alias.Signature.RIPEMD-128andMGF1/RSA-ISO9796-2-2-3",
         "RIPEMD128andMGF1/RSA-ISO9796-2-2-3");
    // "withRSAandMGF1" style forms begin here.
    puta("Alg.Alias.Signature.RipeMd128withRSAandMGF1/ISO9796-2",
         "RIPEMD128andMGF1/RSA-ISO9796-2-2-3");
    // Mixed-case hyphenated form.
    puta("Alg.Alias.Signature.RipeMd-128withRSAandMGF1/ISO9796-2",
         "RIPEMD128andMGF1/RSA-ISO9796-2-2-3");
    // Uppercase form.
    puta("Alg.Alias.Signature.RIPEMD128withRSAandMGF1/ISO9796-2",
         "RIPEMD128andMGF1/RSA-ISO9796-2-2-3");
    // Uppercase hyphenated form.
    puta("Alg.Alias.Signature.RIPEMD-128withRSAandMGF1/ISO9796-2",
         "RIPEMD128andMGF1/RSA-ISO9796-2-2-3");

    //////// key-pair generators

    // RSA
    puta("KeyPairGenerator.RSA",
         "iaik.security.rsa.RSAKeyPairGenerator");
    // RSA-OAEP aka RSAES-OAEP
    puta("KeyPairGenerator.RSAES-OAEP",
         "iaik.security.rsa.RSAOaepKeyPairGenerator");
    // OAEP and PSS have their own key-pair generator classes, separate from the plain RSA one, and
    // each gets short-name and identifier aliases.
    puta("Alg.Alias.KeyPairGenerator.RSA-OAEP","RSAES-OAEP");
    // Short OAEP alias.
    puta("Alg.Alias.KeyPairGenerator.OAEP","RSAES-OAEP");
    // Object-identifier alias for the OAEP generator.
    puta("Alg.Alias.KeyPairGenerator.1.2.840.113549.1.1.7","RSAES-OAEP");

    // RSASSA-PSS aka PSS
    puta("KeyPairGenerator.RSASSA-PSS",
         "iaik.security.rsa.RSAPssKeyPairGenerator");
    // Short-name aliases for the PSS generator.
    puta("Alg.Alias.KeyPairGenerator.RSA-PSS","RSASSA-PSS");
    // Shortest PSS alias.
    puta("Alg.Alias.KeyPairGenerator.PSS","RSASSA-PSS");
    // Object-identifier alias for the PSS generator.
    puta("Alg.Alias.KeyPairGenerator.1.2.840.113549.1.1.10","RSASSA-PSS");

    // DiffieHellman
    puta("KeyPairGenerator.DH",
         "iaik.security.dh.DHKeyPairGenerator");
    // Long-name alias for the DH generator.
    puta("Alg.Alias.KeyPairGenerator.DiffieHellman",
         "DH");
    // ES DiffieHellman
    puta("KeyPairGenerator.ESDH",
         "iaik.security.dh.ESDHKeyPairGenerator");
    // Long-name alias for the ESDH generator.
    puta("Alg.Alias.KeyPairGenerator.ESDiffieHellman",
         "ESDH");

    // DSA
    puta("KeyPairGenerator.DSA",
         "iaik.security.dsa.DSAKeyPairGenerator");
    // aliases for DSA
    puta("Alg.Alias.KeyPairGenerator.1.3.14.3.2.12", "DSA");
    // Two identifiers lead to the same DSA generator.
    puta("Alg.Alias.KeyPairGenerator.1.2.840.10040.4.1", "DSA");



    //////// MaskGenerationAlgorithms

    // MGF1
    puta("MaskGenerationAlgorithm.MGF1",
         "iaik.pkcs.pkcs1.MGF1");
    // aliases for MGF1
    puta("Alg.Alias.MaskGenerationAlgorithm.mgf1",
         "MGF1");
    // Lowercase and object-identifier aliases for the MGF1 mask generation entry.
    puta("Alg.Alias.MaskGenerationAlgorithm.1.2.840.113549.1.1.8",
         "MGF1");

    //////// ciphers

    // RSA
    puta("Cipher.RSA",
         "iaik.pkcs.pkcs1.RSACipher");

    // alias for RSA/ECB/PKCS1Padding
    puta("Alg.Alias.Cipher.RSA/ECB/PKCS1Padding",
         "RSA");

    // DES
    puta("Cipher.DES",
         "iaik.security.cipher.DES");
    // DESede
    puta("Cipher.DESede",
         "iaik.security.cipher.TripleDES");
    // alias for DESede
    puta("Alg.Alias.Cipher.3DES", "DESede");
    // IDEA
    puta("Cipher.IDEA",
         "iaik.security.cipher.IDEA");
    // Blowfish
    puta("Cipher.Blowfish",
         "iaik.security.cipher.Blowfish");
    // GOST
    puta("Cipher.GOST",
         "iaik.security.cipher.GOST");
    // Cast128
    puta("Cipher.CAST128",
         "iaik.security.cipher.CAST128");
    // aliases for Cast128
    puta("Alg.Alias.Cipher.CAST5",
         "CAST128");
    // Both CAST and CAST5 resolve to CAST128, matching the KeyGenerator, SecretKeyFactory and
    // AlgorithmParameters aliases below.
    puta("Alg.Alias.Cipher.CAST",
         "CAST128");
    // RC2
    puta("Cipher.RC2",
         "iaik.security.cipher.RC2");
    // RC4
    puta("Cipher.ARCFOUR",
         "iaik.security.cipher.ARCFOUR");
    // aliases for ARCFOUR
    puta("Alg.Alias.Cipher.RC4","ARCFOUR");

    // RC5
    puta("Cipher.RC5",
         "iaik.security.cipher.RC5");
    // RC6
    puta("Cipher.RC6",
         "iaik.security.cipher.RC6");
    // MARS
    puta("Cipher.MARS",
         "iaik.security.cipher.MARS");

    // Twofish
    puta("Cipher.Twofish",
         "iaik.security.cipher.Twofish");

    // Rijndael
    puta("Cipher.Rijndael",
         "iaik.security.cipher.Rijndael");
    // alias for Rijndael
    puta("Alg.Alias.Cipher.AES",
         "Rijndael");
    // All six AES aliases here resolve to the single Rijndael cipher entry, so the requested name
    // does not choose a key length for the Cipher type.
    puta("Alg.Alias.Cipher.AES128",
         "Rijndael");
    // Hyphenated 128 alias.
    puta("Alg.Alias.Cipher.AES-128",
         "Rijndael");
    // alias for Rijndael
    puta("Alg.Alias.Cipher.AES192",
         "Rijndael");
    // Hyphenated 192 alias.
    puta("Alg.Alias.Cipher.AES-192",
         "Rijndael");
    // alias for Rijndael
    puta("Alg.Alias.Cipher.AES256",
         "Rijndael");
    // Hyphenated 256 alias.
    puta("Alg.Alias.Cipher.AES-256",
         "Rijndael");

    // Rijndael-256
    puta("Cipher.Rijndael-256",
         "iaik.security.cipher.Rijndael256");

    // Serpent
    puta("Cipher.Serpent",
         "iaik.security.cipher.Serpent");

    // PBEWithMD5andDES-CBC
    puta("Cipher.PbeWithMD5AndDES_CBC",
         "iaik.security.cipher.PbeWithMD5AndDES_CBC");
    // The common PBE name resolves to the CBC-suffixed standard name registered above.
    puta("Alg.Alias.Cipher.PBEWithMD5AndDES",
         "PbeWithMD5AndDES_CBC");


    // PbeWithSHAAnd3_KeyTripleDES-CBC
    puta("Cipher.PbeWithSHAAnd3_KeyTripleDES_CBC",
         "iaik.security.cipher.PbeWithSHAAnd3_KeyTripleDES_CBC");

    // PbeWithSHAAnd40BitRC2_CBC
    puta("Cipher.PbeWithSHAAnd40BitRC2_CBC",
         "iaik.security.cipher.PbeWithSHAAnd40BitRC2_CBC");

    // DESedeWrapDESede
    puta("Cipher.DESedeWrapDESede",
         "iaik.security.cipher.TripleDESKeyWrap");

    // aliases for DESedeWrapDESede
    puta("Alg.Alias.Cipher.3DESWrap3DES",
         "DESedeWrapDESede");
    // Spelling variants for the DESede key-wrap cipher.
    puta("Alg.Alias.Cipher.TripleDESWrapTripleDES",
         "DESedeWrapDESede");
    // Uppercase short form.
    puta("Alg.Alias.Cipher.DESEDEWRAP", "DESedeWrapDESede");

    // Object-identifier alias for the DESede wrap cipher. The same identifier is registered again
    // for the KeyGenerator type below.
    puta("Alg.Alias.Cipher.1.2.840.113549.1.9.16.3.6",
         "DESedeWrapDESede");

    // RC2WrapRC2
    puta("Cipher.RC2WrapRC2",
         "iaik.security.cipher.RC2KeyWrap");
    // aliases for RC2WrapRC2
    puta("Alg.Alias.Cipher.RC2WRAP",
         "RC2WrapRC2");
    // Object-identifier alias for the RC2 wrap cipher.
    puta("Alg.Alias.Cipher.1.2.840.113549.1.9.16.3.7",
         "RC2WrapRC2");

    // IDEAWrapIDEA
    puta("Cipher.IDEAWrapIDEA",
         "iaik.security.cipher.IDEAKeyWrap");
    // aliases for IDEAWrapIDEA
    puta("Alg.Alias.Cipher.IdeaWrapIdea",   "IDEAWrapIDEA");
    // Uppercase short alias for the IDEA wrap cipher.
    puta("Alg.Alias.Cipher.IDEAWRAP",   "IDEAWrapIDEA");
    // Object-identifier alias for the IDEA wrap cipher.
    puta("Alg.Alias.Cipher.1.3.6.1.4.1.188.7.1.1.6",
           "IDEAWrapIDEA");

    // CAST128WrapCAST128
    puta("Cipher.CAST128WrapCAST128",
         "iaik.security.cipher.CAST128KeyWrap");
    // aliases for CAST128WrapCAST128
    puta("Alg.Alias.Cipher.CAST5WrapCAST5",
         "CAST128WrapCAST128");
    // CAST, CAST5 and CAST128 in both mixed and uppercase form all select the CAST128 wrap cipher.
    puta("Alg.Alias.Cipher.CASTWrapCAST",
         "CAST128WrapCAST128");
    // Uppercase short aliases.
    puta("Alg.Alias.Cipher.CASTWRAP",   "CAST128WrapCAST128");
    // Uppercase CAST5 alias.
    puta("Alg.Alias.Cipher.CAST5WRAP",   "CAST128WrapCAST128");
    // Uppercase CAST128 alias.
    puta("Alg.Alias.Cipher.CAST128WRAP", "CAST128WrapCAST128");

    // Object-identifier alias for the CAST128 wrap cipher.
    puta("Alg.Alias.Cipher.1.2.840.113533.7.66.15",
         "CAST128WrapCAST128");

    // register AESWrapAES (covers all AES key sizes)
    puta("Cipher.AESWrapAES",
         "iaik.security.cipher.AESKeyWrap");
    // Every size-specific AES wrap name maps to the single AESWrapAES cipher. In the KeyGenerator
    // section, the 192- and 256-bit wrap names have separate generators instead.
    puta("Alg.Alias.Cipher.AESWRAP",
         "AESWrapAES");
    // 128-bit wrap alias.
    puta("Alg.Alias.Cipher.AES128WrapAES128",
         "AESWrapAES");
    // Uppercase 128-bit wrap alias.
    puta("Alg.Alias.Cipher.AES128WRAP",
         "AESWrapAES");
    // 192-bit wrap alias.
    puta("Alg.Alias.Cipher.AES192WrapAES192",
         "AESWrapAES");
    // Uppercase 192-bit wrap alias.
    puta("Alg.Alias.Cipher.AES192WRAP",
         "AESWrapAES");
    // 256-bit wrap alias.
    puta("Alg.Alias.Cipher.AES256WrapAES256",
         "AESWrapAES");
    // Uppercase 256-bit wrap alias.
    puta("Alg.Alias.Cipher.AES256WRAP",
         "AESWrapAES");

    // These three identifiers all reach the same cipher here. For KeyGenerator, the same three
    // identifiers go to three different entries.
    puta("Alg.Alias.Cipher.2.16.840.1.101.3.4.1.5",
         "AESWrapAES");
    // Second identifier for the AES wrap cipher.
    puta("Alg.Alias.Cipher.2.16.840.1.101.3.4.1.25",
         "AESWrapAES");
    // Third identifier for the AES wrap cipher.
    puta("Alg.Alias.Cipher.2.16.840.1.101.3.4.1.45",
         "AESWrapAES");

    // register 3DESwrapHMAC
    puta("Cipher.3DESwrapHMAC",
         "iaik.security.cipher.HMACwith3DESwrap");
    // Three spellings and one identifier lead to the 3DESwrapHMAC cipher.
    puta("Alg.Alias.Cipher.HMACwith3DESwrap",
         "3DESwrapHMAC");
    // TripleDES spelling.
    puta("Alg.Alias.Cipher.HMACwithTripleDESwrap",
        "3DESwrapHMAC");
   // DESede spelling.
   puta("Alg.Alias.Cipher.HMACwithDESedewrap",
        "3DESwrapHMAC");
   // Object-identifier alias for 3DESwrapHMAC.
   puta("Alg.Alias.Cipher.1.2.840.113549.1.9.16.3.11",
        "3DESwrapHMAC");


    //////// key generators

    // DES
    puta("KeyGenerator.DES",
         "iaik.security.cipher.DESKeyGenerator");
    // DESede
    puta("KeyGenerator.DESede",
         "iaik.security.cipher.TripleDESKeyGenerator");
    // alias for DESede
    puta("Alg.Alias.KeyGenerator.3DES","DESede");
    // IDEA
    puta("KeyGenerator.IDEA",
         "iaik.security.cipher.IDEAKeyGenerator");
    // Blowfish
    puta("KeyGenerator.Blowfish",
        "iaik.security.cipher.BlowfishKeyGenerator");
    // GOST
    puta("KeyGenerator.GOST",
         "iaik.security.cipher.GOSTKeyGenerator");
    // Cast128
    puta("KeyGenerator.CAST128",
         "iaik.security.cipher.CAST128KeyGenerator");
    // Aliase for Cast128
    puta("Alg.Alias.KeyGenerator.CAST5",
         "CAST128");
    // Both CAST and CAST5 resolve to CAST128 for key generation.
    puta("Alg.Alias.KeyGenerator.CAST",
         "CAST128");
    // RC2
    puta("KeyGenerator.RC2",
         "iaik.security.cipher.RC2KeyGenerator");

    // RC4
    puta("KeyGenerator.ARCFOUR",
         "iaik.security.cipher.ARCFOURKeyGenerator");
    // Aliase for ARCFOUR
    puta("Alg.Alias.KeyGenerator.RC4","ARCFOUR");
    // RC5
    puta("KeyGenerator.RC5",
         "iaik.security.cipher.RC5KeyGenerator");

    // RC6
    puta("KeyGenerator.RC6",
         "iaik.security.cipher.RC6KeyGenerator");

    // MARS
    puta("KeyGenerator.MARS",
         "iaik.security.cipher.MARSKeyGenerator");

    // AES
    puta("KeyGenerator.AES",
         "iaik.security.cipher.AESKeyGenerator");
    // Alias for AES
    puta("Alg.Alias.KeyGenerator.AES128",
         "AES");
    // Unlike the Cipher section, AES key generation has separate AES, AES192 and AES256 entries,
    // each with its own class, so the chosen name or identifier decides which generator class is
    // used.
    puta("Alg.Alias.KeyGenerator.AES-128",
         "AES");

    // Object-identifier alias for the AES generator.
    puta("Alg.Alias.KeyGenerator.2.16.840.1.101.3.4.1.2",
         "AES");


    // AES192
    puta("KeyGenerator.AES192",
         "iaik.security.cipher.AES192KeyGenerator");
    // Alias for AES192
    puta("Alg.Alias.KeyGenerator.AES-192",
         "AES192");

    // Object-identifier alias for the AES192 generator.
    puta("Alg.Alias.KeyGenerator.2.16.840.1.101.3.4.1.22",
         "AES192");

    // AES256
    puta("KeyGenerator.AES256",
         "iaik.security.cipher.AES256KeyGenerator");
    // Alias for AES256
    puta("Alg.Alias.KeyGenerator.AES-256",
         "AES256");

    // Object-identifier alias for the AES256 generator.
    puta("Alg.Alias.KeyGenerator.2.16.840.1.101.3.4.1.42",
         "AES256");


    // Rijndael
    puta("KeyGenerator.Rijndael",
         "iaik.security.cipher.RijndaelKeyGenerator");
    // Rijndael and Rijndael-256 keys come from the same generator class.
    puta("KeyGenerator.Rijndael-256",
        "iaik.security.cipher.RijndaelKeyGenerator");

    // Serpent
    puta("KeyGenerator.Serpent",
         "iaik.security.cipher.SerpentKeyGenerator");

    // Twofish
    puta("KeyGenerator.Twofish",
         "iaik.security.cipher.TwofishKeyGenerator");

    // PKCS#12 key generator
    puta("KeyGenerator.PKCS#12",
         "iaik.pkcs.pkcs12.SecretKeyGenerator");

    // PKCS#12 IV generator
    puta("KeyGenerator.PKCS#12-IV",
         "iaik.pkcs.pkcs12.IvGenerator");

    // PKCS#12 MAC key generator
    puta("KeyGenerator.PKCS#12-MAC",
         "iaik.pkcs.pkcs12.MacKeyGenerator");

    // PBKDF2
    puta("KeyGenerator.PBKDF2",
         "iaik.pkcs.pkcs5.PBKDF2");

    // DESedeWrapDESede
    puta("KeyGenerator.DESedeWrapDESede",
         "iaik.security.cipher.TripleDESKeyGenerator");
    // aliases for DESedeWrapDESede
    puta("Alg.Alias.KeyGenerator.3DESWrap3DES",
         "DESedeWrapDESede");
    // The wrap-algorithm names are repeated for KeyGenerator so that a key can be generated under
    // the same name later passed to Cipher.getInstance. These wrap generators reuse the plain
    // cipher key generator classes.
    puta("Alg.Alias.KeyGenerator.TripleDESWrapTripleDES",
         "DESedeWrapDESede");
    // Uppercase short form.
    puta("Alg.Alias.KeyGenerator.DESEDEWRAP", "DESedeWrapDESede");

    // Same identifier as the DESede wrap cipher alias.
    puta("Alg.Alias.KeyGenerator.1.2.840.113549.1.9.16.3.6",
         "DESedeWrapDESede");

    // RC2WrapRC2
    puta("KeyGenerator.RC2WrapRC2",
         "iaik.security.cipher.RC2KeyGenerator");
    // aliases for RC2WrapRC2
    puta("Alg.Alias.KeyGenerator.RC2WRAP",
         "RC2WrapRC2");
    // Same identifier as the RC2 wrap cipher alias.
    puta("Alg.Alias.KeyGenerator.1.2.840.113549.1.9.16.3.7",
         "RC2WrapRC2");

    // IDEAWrapIDEA
    puta("KeyGenerator.IDEAWrapIDEA",
         "iaik.security.cipher.IDEAKeyGenerator");
    // aliases for IDEAWrapIDEA
    puta("Alg.Alias.KeyGenerator.IdeaWrapIdea",   "IDEAWrapIDEA");
    // Uppercase short alias for the IDEA wrap generator.
    puta("Alg.Alias.KeyGenerator.IDEAWRAP",   "IDEAWrapIDEA");
    // Same identifier as the IDEA wrap cipher alias.
    puta("Alg.Alias.KeyGenerator.1.3.6.1.4.1.188.7.1.1.6",
           "IDEAWrapIDEA");

    // CAST128WrapCAST128
    puta("KeyGenerator.CAST128WrapCAST128",
         "iaik.security.cipher.CAST128KeyGenerator");
    // aliases for CAST128WrapCAST128
    puta("Alg.Alias.KeyGenerator.CAST5WrapCAST5",
         "CAST128WrapCAST128");
    // Spelling variants for the CAST128 wrap generator.
    puta("Alg.Alias.KeyGenerator.CASTWrapCAST",
         "CAST128WrapCAST128");
    // Uppercase short alias.
    puta("Alg.Alias.KeyGenerator.CASTWRAP",
         "CAST128WrapCAST128");
    // Uppercase CAST5 alias.
    puta("Alg.Alias.KeyGenerator.CAST5WRAP",
         "CAST128WrapCAST128");
    // Uppercase CAST128 alias.
    puta("Alg.Alias.KeyGenerator.CAST128WRAP",
         "CAST128WrapCAST128");

    // Same identifier as the CAST128 wrap cipher alias.
    puta("Alg.Alias.KeyGenerator.1.2.840.113533.7.66.15",
         "CAST128WrapCAST128");

    // AESWrapAES
    puta("KeyGenerator.AESWrapAES",
         "iaik.security.cipher.AESKeyGenerator");
    // aliases for AESWrapAES
    puta("Alg.Alias.KeyGenerator.AESWRAP",
         "AESWrapAES");
    // Only the 128-bit wrap names point at AESWrapAES here. The 192- and 256-bit names have their
    // own generator entries below.
    puta("Alg.Alias.KeyGenerator.AES128WrapAES128",
         "AESWrapAES");
    // Uppercase 128-bit wrap alias.
    puta("Alg.Alias.KeyGenerator.AES128WRAP",
         "AESWrapAES");

    // The first of the three wrap identifiers maps to the generator built on AESKeyGenerator.
    puta("Alg.Alias.KeyGenerator.2.16.840.1.101.3.4.1.5",
         "AESWrapAES");

    // AES192WrapAES192
    puta("KeyGenerator.AES192WrapAES192",
         "iaik.security.cipher.AES192KeyGenerator");
    // aliases for AES192WrapAES192
    puta("Alg.Alias.KeyGenerator.AES192WRAP",
         "AES192WrapAES192");

    // The second wrap identifier maps to the 192-bit generator.
    puta("Alg.Alias.KeyGenerator.2.16.840.1.101.3.4.1.25",
         "AES192WrapAES192");

    // AES256WrapAES256
    puta("KeyGenerator.AES256WrapAES256",
         "iaik.security.cipher.AES256KeyGenerator");
    // aliases for AES256WrapAES256
    puta("Alg.Alias.KeyGenerator.AES256WRAP",
         "AES256WrapAES256");

    // The third wrap identifier maps to the 256-bit generator.
    puta("Alg.Alias.KeyGenerator.2.16.840.1.101.3.4.1.45",
       "AES256WrapAES256");

    // 3DESwrapHMAC
    puta("KeyGenerator.3DESwrapHMAC", "iaik.security.cipher.TripleDESKeyGenerator");
    // Aliases for the 3DESwrapHMAC generator, which reuses the TripleDES key generator class.
    puta("Alg.Alias.KeyGenerator.HMACwith3DESwrap",   "3DESwrapHMAC");
    // TripleDES spelling.
    puta("Alg.Alias.KeyGenerator.HMACwithTripleDESwrap",   "3DESwrapHMAC");
    // DESede spelling.
    puta("Alg.Alias.KeyGenerator.HMACwithDESedewrap",   "3DESwrapHMAC");
    // Same identifier as the 3DESwrapHMAC cipher alias.
    puta("Alg.Alias.KeyGenerator.1.2.840.113549.1.9.16.3.11", "3DESwrapHMAC");

    // HMAC/MD5
    puta("KeyGenerator.HMAC/MD5",
         "iaik.security.mac.HMacMd5KeyGenerator");
    // aliases for HMAC/MD5
    puta("Alg.Alias.KeyGenerator.HmacMD5", "HMAC/MD5");
    // Object-identifier alias for the HMAC/MD5 generator. The same identifier is registered for
    // the Mac type further down.
    puta("Alg.Alias.KeyGenerator.1.3.6.1.5.5.8.1.1",
         "HMAC/MD5");

    // HMAC/SHA
    puta("KeyGenerator.HMAC/SHA",
         "iaik.security.mac.HMacShaKeyGenerator");
    // aliases for HMAC/SHA
    puta("Alg.Alias.KeyGenerator.HmacSHA1", "HMAC/SHA");
    // Hyphenated alias for the HMAC/SHA generator.
    puta("Alg.Alias.KeyGenerator.HMAC/SHA-1", "HMAC/SHA");
    // Two identifiers lead to the HMAC/SHA generator.
    puta("Alg.Alias.KeyGenerator.1.3.6.1.5.5.8.1.2",
         "HMAC/SHA");
    // Second identifier for the HMAC/SHA generator.
    puta("Alg.Alias.KeyGenerator.1.2.840.113549.2.7",
         "HMAC/SHA");

    // HMAC/SHA224
    puta("KeyGenerator.HMAC/SHA224",
         "iaik.security.mac.HMacSha224KeyGenerator");
    // "Hmac" and hyphenated aliases for the SHA-2 HMAC generators.
    puta("Alg.Alias.KeyGenerator.HmacSHA224", "HMAC/SHA224");
    // Hyphenated alias for HMAC/SHA224.
    puta("Alg.Alias.KeyGenerator.HMAC/SHA-224", "HMAC/SHA224");

    // HMAC/SHA256
    puta("KeyGenerator.HMAC/SHA256",
         "iaik.security.mac.HMacSha256KeyGenerator");
    // "Hmac" alias for HMAC/SHA256.
    puta("Alg.Alias.KeyGenerator.HmacSHA256", "HMAC/SHA256");
    // Hyphenated alias for HMAC/SHA256.
    puta("Alg.Alias.KeyGenerator.HMAC/SHA-256", "HMAC/SHA256");

    // HMAC/SHA384
    puta("KeyGenerator.HMAC/SHA384",
         "iaik.security.mac.HMacSha384KeyGenerator");
    // "Hmac" alias for HMAC/SHA384.
    puta("Alg.Alias.KeyGenerator.HmacSHA384", "HMAC/SHA384");
    // Hyphenated alias for HMAC/SHA384.
    puta("Alg.Alias.KeyGenerator.HMAC/SHA-384", "HMAC/SHA384");

    // HMAC/SHA512
    puta("KeyGenerator.HMAC/SHA512",
         "iaik.security.mac.HMacSha512KeyGenerator");
    // "Hmac" alias for HMAC/SHA512.
    puta("Alg.Alias.KeyGenerator.HmacSHA512", "HMAC/SHA512");
    // Hyphenated alias for HMAC/SHA512.
    puta("Alg.Alias.KeyGenerator.HMAC/SHA-512", "HMAC/SHA512");

    // HMAC/RIPEMD128
    puta("KeyGenerator.HMAC/RIPEMD128",
         "iaik.security.mac.HMacRipeMd128KeyGenerator");
    // aliases for HMAC/RIPEMD128
    puta("Alg.Alias.KeyGenerator.HMAC/RipeMd128",
         "HMAC/RIPEMD128");
    // Hyphenated alias for HMAC/RIPEMD128.
    puta("Alg.Alias.KeyGenerator.HMAC/RIPEMD-128",
        "HMAC/RIPEMD128");
    // "Hmac" alias for HMAC/RIPEMD128.
    puta("Alg.Alias.KeyGenerator.HmacRipeMd128","HMAC/RIPEMD128");

    // HMAC/RIPEMD160
    puta("KeyGenerator.HMAC/RIPEMD160",
         "iaik.security.mac.HMacRipeMd160KeyGenerator");
    // aliases for HMAC/RIPEMD160
    puta("Alg.Alias.KeyGenerator.HMAC/RipeMd160",
         "HMAC/RIPEMD160");
    // Hyphenated alias for HMAC/RIPEMD160.
    puta("Alg.Alias.KeyGenerator.HMAC/RIPEMD-160",
        "HMAC/RIPEMD160");
    // "Hmac" alias for HMAC/RIPEMD160.
    puta("Alg.Alias.KeyGenerator.HmacRipeMd160","HMAC/RIPEMD160");
    // Object-identifier alias. Only the RIPEMD160 HMAC generator gets one in this group.
    puta("Alg.Alias.KeyGenerator.1.3.6.1.5.5.8.1.4",
         "HMAC/RIPEMD160");

    //////// key factories

    // RSA
    puta("KeyFactory.RSA",
         "iaik.security.rsa.RSAKeyFactory");
    // alias for RSA
    puta("Alg.Alias.KeyFactory.1.2.840.113549.1.1.1","RSA");
    // RSAES-OAEP aka RSA-OAEP/OAEP
    puta("KeyFactory.RSAES-OAEP",
         "iaik.security.rsa.RSAOaepKeyFactory");
    // OAEP and PSS key factories get the same short-name and identifier aliases as their key-pair
    // generators.
    puta("Alg.Alias.KeyFactory.RSA-OAEP","RSAES-OAEP");
    // Short OAEP alias.
    puta("Alg.Alias.KeyFactory.OAEP","RSAES-OAEP");
    // Object-identifier alias for the OAEP key factory.
    puta("Alg.Alias.KeyFactory.1.2.840.113549.1.1.7","RSAES-OAEP");
    // RSASSA-PSS aka RSA-PSS/PSS
    puta("KeyFactory.RSASSA-PSS",
         "iaik.security.rsa.RSAPssKeyFactory");
    // Short-name aliases for the PSS key factory.
    puta("Alg.Alias.KeyFactory.RSA-PSS","RSASSA-PSS");
    // Shortest PSS alias.
    puta("Alg.Alias.KeyFactory.PSS","RSASSA-PSS");
    // Object-identifier alias for the PSS key factory.
    puta("Alg.Alias.KeyFactory.1.2.840.113549.1.1.10","RSASSA-PSS");


    // aliases for RSA
    puta("Alg.Alias.KeyFactory.1.2.840.113549.1.1.2","RSA");
    // The RSA signature identifiers registered under Signature above are also aliases of the RSA
    // key factory. A signature algorithm identifier therefore also yields a factory for its keys.
    puta("Alg.Alias.KeyFactory.1.2.840.113549.1.1.4","RSA");
    // RSA signature identifier as a key factory alias.
    puta("Alg.Alias.KeyFactory.1.2.840.113549.1.1.5","RSA");
    // RSA signature identifier as a key factory alias.
    puta("Alg.Alias.KeyFactory.1.3.36.3.3.1.1.1","RSA");
    // RSA signature identifier as a key factory alias.
    puta("Alg.Alias.KeyFactory.1.3.14.3.2.29","RSA");
    // RSA signature identifier as a key factory alias.
    puta("Alg.Alias.KeyFactory.1.3.36.3.3.1.2","RSA");
    // RSA signature identifier as a key factory alias.
    puta("Alg.Alias.KeyFactory.1.3.36.3.3.1.3","RSA");

    // DSA
    puta("KeyFactory.DSA",
         "iaik.security.dsa.DSAKeyFactory");
    // aliases for DSA
    puta("Alg.Alias.KeyFactory.1.3.14.3.2.12", "DSA");
    // Key-type identifiers and the DSA signature identifiers all resolve to the DSA key factory.
    puta("Alg.Alias.KeyFactory.1.2.840.10040.4.1", "DSA");
    // DSA signature identifier as a key factory alias.
    puta("Alg.Alias.KeyFactory.1.3.14.3.2.13", "DSA");
    // DSA signature identifier as a key factory alias.
    puta("Alg.Alias.KeyFactory.1.3.14.3.2.27", "DSA");
    // DSA signature identifier as a key factory alias.
    puta("Alg.Alias.KeyFactory.1.2.840.10040.4.3", "DSA");


    // DiffieHellman
    puta("KeyFactory.DH",
         "iaik.security.dh.DHKeyFactory");
    // alias for DiffieHellman
    puta("Alg.Alias.KeyFactory.DiffieHellman","DH");
    // ES DiffieHellman
    puta("KeyFactory.ESDH",
         "iaik.security.dh.ESDHKeyFactory");
    // alias for ESDiffieHellman
    puta("Alg.Alias.KeyFactory.ESDiffieHellman","ESDH");
    // aliases for ESDiffieHellman
    puta("Alg.Alias.KeyFactory.1.2.840.10046.2.1","ESDH");

    //////// secret key factories

    // DES
    puta("SecretKeyFactory.DES",
         "iaik.security.cipher.GeneralKeyFactory");
    // DESede
    puta("SecretKeyFactory.DESede",
         "iaik.security.cipher.GeneralKeyFactory");
    // alias for DESede
    puta("Alg.Alias.SecretKeyFactory.3DES","DESede");
    // IDEA
    puta("SecretKeyFactory.IDEA",
         "iaik.security.cipher.GeneralKeyFactory");
    // Blowfish
    puta("SecretKeyFactory.Blowfish",
         "iaik.security.cipher.GeneralKeyFactory");
    // GOST
    puta("SecretKeyFactory.GOST",
         "iaik.security.cipher.GeneralKeyFactory");
    // Cast128
    puta("SecretKeyFactory.CAST128",
         "iaik.security.cipher.GeneralKeyFactory");
    // Aliases for Cast128
    puta("Alg.Alias.SecretKeyFactory.CAST5",
         "CAST128");
    // Both CAST and CAST5 resolve to CAST128.
    puta("Alg.Alias.SecretKeyFactory.CAST",
         "CAST128");
    // RC2
    puta("SecretKeyFactory.RC2",
         "iaik.security.cipher.GeneralKeyFactory");
    // RC4
    puta("SecretKeyFactory.ARCFOUR",
         "iaik.security.cipher.GeneralKeyFactory");
    // Aliases for ARCFOUR
    puta("Alg.Alias.SecretKeyFactory.RC4","ARCFOUR");
    // RC5
    puta("SecretKeyFactory.RC5",
         "iaik.security.cipher.GeneralKeyFactory");
    // RC6
    puta("SecretKeyFactory.RC6",
         "iaik.security.cipher.GeneralKeyFactory");
    // MARS
    puta("SecretKeyFactory.MARS",
         "iaik.security.cipher.GeneralKeyFactory");

    // AES
    puta("SecretKeyFactory.AES",
         "iaik.security.cipher.GeneralKeyFactory");
    // Alias for AES
    puta("Alg.Alias.SecretKeyFactory.AES128",
         "AES");
    // Each AES size has its own SecretKeyFactory entry, but all of them use the shared
    // GeneralKeyFactory class.
    puta("Alg.Alias.SecretKeyFactory.AES-128",
         "AES");

    // Object-identifier alias for the AES secret key factory.
    puta("Alg.Alias.SecretKeyFactory.2.16.840.1.101.3.4.1.2",
       "AES");


    // AES192
    puta("SecretKeyFactory.AES192",
         "iaik.security.cipher.GeneralKeyFactory");
    // Alias for AES192
    puta("Alg.Alias.SecretKeyFactory.AES-192",
         "AES192");

    // Object-identifier alias for the AES192 secret key factory.
    puta("Alg.Alias.SecretKeyFactory.2.16.840.1.101.3.4.1.22",
         "AES192");


    // AES256
    puta("SecretKeyFactory.AES256",
         "iaik.security.cipher.GeneralKeyFactory");
    // Alias for AES256
    puta("Alg.Alias.SecretKeyFactory.AES-256",
         "AES256");

    // Object-identifier alias for the AES256 secret key factory.
    puta("Alg.Alias.SecretKeyFactory.2.16.840.1.101.3.4.1.42",
         "AES256");


    // Rijndael
    puta("SecretKeyFactory.Rijndael",
         "iaik.security.cipher.GeneralKeyFactory");
    // Rijndael-256
    puta("SecretKeyFactory.Rijndael-256",
        "iaik.security.cipher.GeneralKeyFactory");
    // Serpent
    puta("SecretKeyFactory.Serpent",
         "iaik.security.cipher.GeneralKeyFactory");

    // Twofish
    puta("SecretKeyFactory.Twofish",
         "iaik.security.cipher.GeneralKeyFactory");

    // PKCS#5 style SecretKeyFactory
    puta("SecretKeyFactory.PBE",
         "iaik.pkcs.pkcs5.KeyFactory");
    // PKCS#5 selects the PBE factory, which is separate from the PKCS#12 factory registered next.
    puta("Alg.Alias.SecretKeyFactory.PKCS#5",
         "PBE");

    // PKCS#12 style SecretKeyFactory
    puta("SecretKeyFactory.PKCS#12",
         "iaik.pkcs.pkcs12.KeyFactory");

    //////// KeyStores

    // IAIKKeyStore
    puta("KeyStore.IAIKKeyStore",
         "iaik.security.keystore.IAIKKeyStore");
    // aliases for IAIKKeyStore
    puta("Alg.Alias.KeyStore.KeyStore",
         "IAIKKeyStore");

    // PKCS12
    puta("KeyStore.PKCS12",
         "iaik.pkcs.pkcs12.PKCS12KeyStore");
    // aliases for PKCS12
    puta("Alg.Alias.KeyStore.PKCS#12",
         "PKCS12");


    //////// key agreements

    // DiffieHellmanKeyAgreement
    puta("KeyAgreement.DH",
         "iaik.security.dh.DHKeyAgreement");
    // aliases for DH
    puta("Alg.Alias.KeyAgreement.DiffieHellman",
         "DH");
    // Object-identifier alias for DH key agreement.
    puta("Alg.Alias.KeyAgreement.1.2.840.113549.1.3.1",
         "DH");

    // ES DiffieHellmanKeyAgreement
    puta("KeyAgreement.ESDH",
         "iaik.security.dh.ESDHKeyAgreement");
    // aliases for ESDH
    puta("Alg.Alias.KeyAgreement.ESDiffieHellman",
         "ESDH");
    // Object-identifier alias for ESDH key agreement.
    puta("Alg.Alias.KeyAgreement.1.2.840.113549.1.9.16.3.5",
         "ESDH");


    //////// algorithm parameter generators

    // DiffieHellmanParameterGenerator
    puta("AlgorithmParameterGenerator.DH",
         "iaik.security.dh.DHParameterGenerator");
    // aliases for DiffieHellman
    puta("Alg.Alias.AlgorithmParameterGenerator.DiffieHellman",
         "DH");

    // ES DiffieHellmanParameterGenerator
    puta("AlgorithmParameterGenerator.ESDH",
         "iaik.security.dh.ESDHParameterGenerator");
    // aliases for ESDiffieHellman
    puta("Alg.Alias.AlgorithmParameterGenerator.ESDiffieHellman",
         "ESDH");

    // PBEParameterGenerator
    puta("AlgorithmParameterGenerator.PBE",
         "iaik.security.pbe.PBEParameterGenerator");

    // DSAParameterGenerator
    puta("AlgorithmParameterGenerator.DSA",
         "iaik.security.dsa.DSAParameterGenerator");

    //////// algorithm parameters

    // DSAParameters
    puta("AlgorithmParameters.DSA",
         "iaik.security.dsa.DSAParameters");

    // RSASSA-PKCS#1v1_5 parameters
    puta("AlgorithmParameters.RawRSASSA-PKCS1-v1_5",
         "iaik.pkcs.pkcs1.RSASSAPkcs1v15Parameters");
    // aliases for RawRSASSA-PKCS#1v1_5
    puta("Alg.Alias.AlgorithmParameters.RSASSA-PKCS1-v1_5",
         "RawRSASSA-PKCS1-v1_5");
    // These aliases resolve to the parameters class registered above.
    puta("Alg.Alias.AlgorithmParameters.NONEwithRSASSA-PKCS1-v1_5RSAPkcs15",
         "RawRSASSA-PKCS1-v1_5");

    // Mirrors the Signature aliases of the raw PKCS#1 v1.5 entry, so the same names also find its
    // parameters class.
    puta("Alg.Alias.AlgorithmParameters.RSAPkcs15",
         "RawRSASSA-PKCS1-v1_5");
    // Raw-prefixed alias.
    puta("Alg.Alias.AlgorithmParameters.RawRSAPkcs15",
         "RawRSASSA-PKCS1-v1_5");
    // NONE-prefixed alias.
    puta("Alg.Alias.AlgorithmParameters.NONEwithRSAPkcs15",
         "RawRSASSA-PKCS1-v1_5");

    // RSASSA-PSS parameters
    puta("AlgorithmParameters.RSASSA-PSS",
         "iaik.pkcs.pkcs1.RSAPssParameters");
    // aliases for RSASSA-PSS
    puta("Alg.Alias.AlgorithmParameters.RSA-PSS","RSASSA-PSS");
    // Short-name aliases for the PSS parameters class.
    puta("Alg.Alias.AlgorithmParameters.RSAPss","RSASSA-PSS");
    // Shortest PSS alias.
    puta("Alg.Alias.AlgorithmParameters.PSS","RSASSA-PSS");
    // Object-identifier alias for PSS parameters.
    puta("Alg.Alias.AlgorithmParameters.1.2.840.113549.1.1.10","RSASSA-PSS");

    // ISO9796-2-RM parameters (recovered message)
    puta("AlgorithmParameters.ISO9796-2-RM",
         "iaik.iso.iso9796.RecoveredMessage");

    // RSAES-OAEP parameters
    puta("AlgorithmParameters.RSAES-OAEP",
         "iaik.pkcs.pkcs1.RSAOaepParameters");
    // aliases for RSAES-OAEP
    puta("Alg.Alias.AlgorithmParameters.RSA-OAEP","RSAES-OAEP");
    // Short-name aliases for the OAEP parameters class.
    puta("Alg.Alias.AlgorithmParameters.RSAOaep","RSAES-OAEP");
    // Shortest OAEP alias.
    puta("Alg.Alias.AlgorithmParameters.OAEP","RSAES-OAEP");
    // A full transformation string is accepted as an alias, so AlgorithmParameters can be
    // requested with the same string as the cipher.
    puta("Alg.Alias.AlgorithmParameters.RSA/ECB/OAEP"   , "RSAES-OAEP");

    // Object-identifier alias for OAEP parameters.
    puta("Alg.Alias.AlgorithmParameters.1.2.840.113549.1.1.7","RSAES-OAEP");

    // mgf1 parameters
    puta("AlgorithmParameters.MGF1",
         "iaik.pkcs.pkcs1.MGF1Parameters");
    // aliases for MGF1
    puta("Alg.Alias.AlgorithmParameters.mgf1", "MGF1");
    // Object-identifier alias for MGF1 parameters.
    puta("Alg.Alias.AlgorithmParameters.1.2.840.113549.1.1.8",
         "MGF1");

    // DiffieHellmanParameters
    puta("AlgorithmParameters.DH",
         "iaik.security.dh.DHParameters");
    // aliases for DiffieHellman
    puta("Alg.Alias.AlgorithmParameters.DiffieHellman",
         "DH");

    // ES DiffieHellmanParameters
    puta("AlgorithmParameters.ESDH",
         "iaik.security.dh.ESDHParameters");
    // aliases for ESDiffieHellman
    puta("Alg.Alias.AlgorithmParameters.ESDiffieHellman",
         "ESDH");

    // ES DiffieHellman KEK parameters
    puta("AlgorithmParameters.ESDHKEK",
         "iaik.security.dh.ESDHKEKParameters");

    // PBEParameters
    puta("AlgorithmParameters.PBE",
         "iaik.security.pbe.PBEParameters");

    // IV parameters
    puta("AlgorithmParameters.IV",
         "iaik.security.cipher.IvParameters");
    // aliases for iv
    puta("Alg.Alias.AlgorithmParameters.iv", "IV");

    // DES
    puta("AlgorithmParameters.DES",
         "iaik.security.cipher.IvParameters");
    // aliases for DES
    puta("Alg.Alias.AlgorithmParameters.DES/CBC/PKCS5Padding", "DES");

    // DESede
    puta("AlgorithmParameters.DESede",
         "iaik.security.cipher.IvParameters");
    // aliases for DESede
    puta("Alg.Alias.AlgorithmParameters.3DES", "DESede");
    // Transformation-string alias for DESede IV parameters.
    puta("Alg.Alias.AlgorithmParameters.3DES/CBC/PKCS5Padding",
         "DESede");

    // IDEA parameters
    puta("AlgorithmParameters.IDEA",
         "iaik.security.cipher.IvParameters");
    // aliases for IDEA
    puta("Alg.Alias.AlgorithmParameters.IDEA/CBC/PKCS5Padding",
         "IDEA");

    // Blowfish parameters
    puta("AlgorithmParameters.Blowfish",
         "iaik.security.cipher.IvParameters");

    // GOST parameters
    puta("AlgorithmParameters.GOST",
         "iaik.security.cipher.IvParameters");

    // Cast128
    puta("AlgorithmParameters.CAST128",
         "iaik.security.cipher.CAST128Parameters");
    // Aliase for Cast128
    puta("Alg.Alias.AlgorithmParameters.CAST5",
         "CAST128");
    // CAST and CAST5 names, including the CBC transformation string, resolve to the CAST128
    // parameters class.
    puta("Alg.Alias.AlgorithmParameters.CAST",
         "CAST128");
    // Transformation-string alias for CAST128 parameters.
    puta("Alg.Alias.AlgorithmParameters.CAST5/CBC/PKCS5Padding",
         "CAST128");

    // RC2 parameters
    puta("AlgorithmParameters.RC2",
         "iaik.security.cipher.RC2Parameters");
    // aliases for RC2
    puta("Alg.Alias.AlgorithmParameters.RC2/CBC/PKCS5Padding",
         "RC2");

    // RC5 parameters
    puta("AlgorithmParameters.RC5",
         "iaik.security.cipher.RC5Parameters");
    // aliases for RC5
    puta("Alg.Alias.AlgorithmParameters.RC5/CBC/PKCS5Padding",
         "RC5");

    // RC6
    puta("AlgorithmParameters.RC6",
         "iaik.security.cipher.IvParameters");

    // MARS
    puta("AlgorithmParameters.MARS",
         "iaik.security.cipher.IvParameters");

    // Twofish parameters
    puta("AlgorithmParameters.Twofish",
         "iaik.security.cipher.IvParameters");

    // Rijndael parameters
    puta("AlgorithmParameters.Rijndael",
         "iaik.security.cipher.IvParameters");
    // aliases for Rijndael
    puta("Alg.Alias.AlgorithmParameters.AES",
         "Rijndael");
    // All AES names, identifiers and CBC transformation strings share the Rijndael entry, which is
    // backed by the generic IV parameters class.
    puta("Alg.Alias.AlgorithmParameters.AES128",
         "Rijndael");
    // Hyphenated 128 alias.
    puta("Alg.Alias.AlgorithmParameters.AES-128",
         "Rijndael");

    // Object-identifier alias resolving to Rijndael parameters.
    puta("Alg.Alias.AlgorithmParameters.2.16.840.1.101.3.4.1.2",
         "Rijndael");


    // 192-bit alias.
    puta("Alg.Alias.AlgorithmParameters.AES192",
         "Rijndael");
    // Hyphenated 192-bit alias.
    puta("Alg.Alias.AlgorithmParameters.AES-192",
         "Rijndael");

    // Object-identifier alias resolving to Rijndael parameters.
    puta("Alg.Alias.AlgorithmParameters.2.16.840.1.101.3.4.1.22",
         "Rijndael");


    // 256-bit alias.
    puta("Alg.Alias.AlgorithmParameters.AES256",
         "Rijndael");
    // Hyphenated 256-bit alias.
    puta("Alg.Alias.AlgorithmParameters.AES-256",
         "Rijndael");

    // Object-identifier alias resolving to Rijndael parameters.
    puta("Alg.Alias.AlgorithmParameters.2.16.840.1.101.3.4.1.42",
         "Rijndael");


    // Each CBC/PKCS5Padding spelling is a separate key, so all seven forms are listed.
    puta("Alg.Alias.AlgorithmParameters.AES/CBC/PKCS5Padding",
         "Rijndael");
    // 128-bit CBC transformation string.
    puta("Alg.Alias.AlgorithmParameters.AES128/CBC/PKCS5Padding",
         "Rijndael");
    // Hyphenated 128-bit CBC transformation string.
    puta("Alg.Alias.AlgorithmParameters.AES-128/CBC/PKCS5Padding",
         "Rijndael");
    // 192-bit CBC transformation string.
    puta("Alg.Alias.AlgorithmParameters.AES192/CBC/PKCS5Padding",
         "Rijndael");
    // Hyphenated 192-bit CBC transformation string.
    puta("Alg.Alias.AlgorithmParameters.AES-192/CBC/PKCS5Padding",
         "Rijndael");
    // 256-bit CBC transformation string.
    puta("Alg.Alias.AlgorithmParameters.AES256/CBC/PKCS5Padding",
         "Rijndael");
    // Hyphenated 256-bit CBC transformation string.
    puta("Alg.Alias.AlgorithmParameters.AES-256/CBC/PKCS5Padding",
         "Rijndael");


    // Serpent parameters
    puta("AlgorithmParameters.Serpent",
         "iaik.security.cipher.IvParameters");

    // Rijndael-256 parameters
    puta("AlgorithmParameters.Rijndael-256",
         "iaik.security.cipher.IvParameters");

    // RC2Wrap parameters
    puta("AlgorithmParameters.RC2Wrap",
         "iaik.security.cipher.RC2WrapParameters");
    // aliases for RC2Wrap
    puta("Alg.Alias.AlgorithmParameters.RC2KeyWrap",
         "RC2Wrap");
    // The wrap-cipher name is also an alias, so parameters can be looked up by the same name used
    // for the Cipher.
    puta("Alg.Alias.AlgorithmParameters.RC2WrapRC2",
         "RC2Wrap");

    // CAST128Wrap
    puta("AlgorithmParameters.CAST128Wrap",
         "iaik.security.cipher.CAST128WrapParameters");
    // Aliase for CAST128Wrap
    puta("Alg.Alias.AlgorithmParameters.CAST128KeyWrap",
         "CAST128Wrap");
    // CAST, CAST5 and CAST128 wrap names in KeyWrap and Wrap forms all select the CAST128 wrap
    // parameters.
    puta("Alg.Alias.AlgorithmParameters.CAST128WrapCAST128",
         "CAST128Wrap");
    // CAST wrap alias.
    puta("Alg.Alias.AlgorithmParameters.CASTWrap",
         "CAST128Wrap");
    // CAST key-wrap alias.
    puta("Alg.Alias.AlgorithmParameters.CASTKeyWrap",
         "CAST128Wrap");
    // CASTWrapCAST alias.
    puta("Alg.Alias.AlgorithmParameters.CASTWrapCAST",
         "CAST128Wrap");

    // CAST5 wrap alias.
    puta("Alg.Alias.AlgorithmParameters.CAST5Wrap",
         "CAST128Wrap");
    // CAST5 key-wrap alias.
    puta("Alg.Alias.AlgorithmParameters.CAST5KeyWrap",
         "CAST128Wrap");
    // CAST5WrapCAST5 alias.
    puta("Alg.Alias.AlgorithmParameters.CAST5WrapCAST5",
         "CAST128Wrap");

    // register CCMParameters
    puta("AlgorithmParameters.CCM",
            "iaik.security.cipher.CCMParameters");
    // Only this AES transformation string is mapped to the CCM parameters.
    puta("Alg.Alias.AlgorithmParameters.AES/CCM/NoPadding",
            "CCM");

    //////// message authentication codes

    // HMAC/MD5
    puta("Mac.HMAC/MD5",
         "iaik.security.mac.HMacMd5");
    // aliases for HMAC/MD5
    puta("Alg.Alias.Mac.HmacMD5", "HMAC/MD5");
    // Object-identifier alias for the HMAC/MD5 Mac, matching the KeyGenerator alias for the same
    // algorithm.
    puta("Alg.Alias.Mac.1.3.6.1.5.5.8.1.1",
         "HMAC/MD5");

    // HMAC/SHA
    puta("Mac.HMAC/SHA",
         "iaik.security.mac.HMacSha");
    // Same alias set as the HMAC/SHA key generator, so a key and its Mac can be requested by the
    // same name.
    puta("Alg.Alias.Mac.HmacSHA1", "HMAC/SHA");
    // Hyphenated alias.
    puta("Alg.Alias.Mac.HMAC/SHA-1", "HMAC/SHA");
    // First identifier for HMAC/SHA.
    puta("Alg.Alias.Mac.1.3.6.1.5.5.8.1.2",
         "HMAC/SHA");
    // Second identifier for HMAC/SHA.
    puta("Alg.Alias.Mac.1.2.840.113549.2.7",
         "HMAC/SHA");
    // HMAC/SHA256
    puta("Mac.HMAC/SHA256",
         "iaik.security.mac.HMacSha256");
    // "Hmac" alias for HMAC/SHA256.
    puta("Alg.Alias.Mac.HmacSHA256", "HMAC/SHA256");
    // Hyphenated alias for HMAC/SHA256.
    puta("Alg.Alias.Mac.HMAC/SHA-256", "HMAC/SHA256");

    // HMAC/SHA224
    puta("Mac.HMAC/SHA224",
         "iaik.security.mac.HMacSha224");
    // "Hmac" alias for HMAC/SHA224.
    puta("Alg.Alias.Mac.HmacSHA224", "HMAC/SHA224");
    // Hyphenated alias for HMAC/SHA224.
    puta("Alg.Alias.Mac.HMAC/SHA-224", "HMAC/SHA224");

    // HMAC/SHA384
    puta("Mac.HMAC/SHA384",
         "iaik.security.mac.HMacSha384");
    // "Hmac" alias for HMAC/SHA384.
    puta("Alg.Alias.Mac.HmacSHA384", "HMAC/SHA384");
    // Hyphenated alias for HMAC/SHA384.
    puta("Alg.Alias.Mac.HMAC/SHA-384", "HMAC/SHA384");

    // HMAC/SHA512
    puta("Mac.HMAC/SHA512",
         "iaik.security.mac.HMacSha512");
    // aliases for HMAC/SHA512
    puta("Alg.Alias.Mac.HmacSHA512", "HMAC/SHA512");
    // Hyphenated alias for HMAC/SHA512.
    puta("Alg.Alias.Mac.HMAC/SHA-512", "HMAC/SHA512");
    // HMAC/RIPEMD128
    puta("Mac.HMAC/RIPEMD128",
         "iaik.security.mac.HMacRipeMd128");
    // aliases for HMAC/RIPEMD128
    puta("Alg.Alias.Mac.HMAC/RipeMd128", "HMAC/RIPEMD128");
    // Hyphenated alias for HMAC/RIPEMD128.
    puta("Alg.Alias.Mac.HMAC/RIPEMD-128", "HMAC/RIPEMD128");
    // "Hmac" alias for HMAC/RIPEMD128.
    puta("Alg.Alias.Mac.HmacRipeMd128","HMAC/RIPEMD128");
    // HMAC/RIPEMD160
    puta("Mac.HMAC/RIPEMD160",
         "iaik.security.mac.HMacRipeMd160");
    // aliases for HMAC/RIPEMD160
    puta("Alg.Alias.Mac.HMAC/RipeMd160", "HMAC/RIPEMD160");
    // Hyphenated alias for HMAC/RIPEMD160.
    puta("Alg.Alias.Mac.HMAC/RIPEMD-160", "HMAC/RIPEMD160");
    // "Hmac" alias for HMAC/RIPEMD160.
    puta("Alg.Alias.Mac.HmacRipeMd160","HMAC/RIPEMD160");
    // Object-identifier alias for HMAC/RIPEMD160.
    puta("Alg.Alias.Mac.1.3.6.1.5.5.8.1.4",
         "HMAC/RIPEMD160");

    // register CMAC/AES
    puta("Mac.CmacAES", "iaik.security.mac.CMacAES");
    // Slash-form alias for the CMAC over AES.
    puta("Alg.Alias.Mac.CMAC/AES", "CmacAES");
    // register CMAC/DESede
    puta("Mac.CmacDESede", "iaik.security.mac.CMacDESede");
    // Slash-form alias for the CMAC over DESede.
    puta("Alg.Alias.Mac.CMAC/DESede", "CmacDESede");

    // X.509-certificate factory (PLEASE NOTE THE TRY/CATCH BLOCK!)
    if (!jdkProviderIsIaik) {
      // Catching Throwable covers a missing java.version property and a failing registration
      // alike. Either case falls back to the older factory class, so some X.509 factory is always
      // registered.
      try {
        // This is a lexicographic comparison of strings, not of numbers. "1.3.1" sorts before
        // "1.4", so it takes the older class. "1.4.2" and "1.8.0" take the newer one. "11" also
        // takes the newer one, because its second character '1' sorts after '.'. A missing
        // property makes get return null, so compareTo throws NullPointerException and control
        // goes to the catch block.
        if ((((String)System.getProperties().get("java.version")).
             compareTo("1.4") < 0)) {
          // Chosen for versions that sort before "1.4".
          puta("CertificateFactory.X.509",
               "iaik.x509.CertificateFactory");
        } else {
          // If this registration throws, the catch block registers the older class under the same
          // key.
          puta("CertificateFactory.X.509",
               "iaik.x509.X509CertificateFactory");
        }
      } catch (Throwable t) {
        // fall back to the old certificate factory
        puta("CertificateFactory.X.509",
             "iaik.x509.CertificateFactory");
      }
    } else {
      // JDK provider is an IAIK provider: use the old certificate factory
      puta("CertificateFactory.X.509",
           "iaik.x509.CertificateFactory");
    }
    // aliases for X.509
    puta("Alg.Alias.CertificateFactory.X509", "X.509");

    // Qualified X.509 cert Factory
    puta("CertificateFactory.Qualified",
         "iaik.x509.qualified.QualifiedCertificateFactory");

  }

  //////// static methods

  /**
   * Inserts the IAIK security provider at the first position of the
   * installed security providers.
   *
   * @param verbose print out information on the system unless false
   * @param jcePart if true, a temporary IAIK provider is added first, a
   * DES cipher is requested from it, and it is removed again
   */
  private static void registerProvider(boolean verbose, boolean jcePart) {
    // The constructor registers all algorithms and also makes this object the one getInstance
    // returns.
    IAIK iaik = new IAIK();

    // With jcePart set, a second, temporary instance is added under the same name "IAIK" before
    // the real one is inserted.
    if (jcePart) {
      // add a temporary instance and request a cipher from it
      Security.addProvider(new IAIK());
      // Security.addProvider adds nothing when a provider named "IAIK" is already installed. In
      // that case, this lookup runs against the installed one.
      try {
        // The returned cipher is discarded. Any exception, such as NoSuchProviderException or
        // NoSuchAlgorithmException, is swallowed.
        Cipher.getInstance("DES/CBC/PKCS5Padding", "IAIK");
      } catch (Exception exc) {
        // ignored
      }
      // Removes whatever provider is installed under the name "IAIK", whether that is the
      // temporary instance or one installed earlier, so the insertion that follows can succeed.
      Security.removeProvider("IAIK");
    }
    // Positions are 1-based, so this puts the provider first. If a provider with the same name is
    // still installed, Security.insertProviderAt returns -1 and changes nothing.
    Security.insertProviderAt(iaik,1);

    // Printing happens after installation, so the provider list below already includes this
    // provider when the insertion succeeded.
    if (verbose) {
      // Status line printed before the system properties.
      System.out.println("adding Provider IAIK...\n");

      // print out system information
      Hashtable properties = System.getProperties();
      // Properties.get returns null for an absent key, and string concatenation prints that as
      // "null" instead of failing.
      System.out.println("Java version number: " + properties.get("java.version"));
      // Prints "null" when no compiler property is set.
      System.out.println("Java compiler: " + properties.get("java.compiler"));
      // Vendor string from the system properties.
      System.out.println("Java vendor-specific string: " + properties.get("java.vendor"));
      // Vendor URL from the system properties.
      System.out.println("Java vendor URL: " + properties.get("java.vendor.url"));
      // Installation directory from the system properties.
      System.out.println("Java installation directory: " + properties.get("java.home"));
      // Class format version from the system properties.
      System.out.println("Java class format version number: " + properties.get("java.class.version"));
      // Class path from the system properties.
      System.out.println("Java class path: " + properties.get("java.class.path"));
      // Operating system name from the system properties.
      System.out.println("Operating system name: " + properties.get("os.name"));
      // Operating system architecture from the system properties.
      System.out.println("Operating system architecture: " + properties.get("os.arch"));
      // Operating system version from the system properties.
      System.out.println("Operating system version: " + properties.get("os.version"));
      // Blank line separating the system information from the provider list.
      System.out.println();

      // show providers
      System.out.println("Installed security providers providers:\n");
      // Security.getProviders returns the providers in preference order.
      Provider[] providers = Security.getProviders();
      // Walks the providers in the order returned.
      for (int i = 0; i < providers.length; i++) {
        // Each provider is printed with its name and version.
        Provider provider = providers[i];
        // Prints i + 1, so the numbering matches the 1-based position used by insertProviderAt.
        System.out.println("Provider " + (i + 1) + ": " + provider.getName() +
                           "  version: " + provider.getVersion());
      }
    }
  }

  /**
   * Add the IAIK security provider to the list of security providers.
   *
   * @param verbose print out information on the system unless false
   */
  public static void addAsProvider(boolean verbose) {
     // Plain installation without the temporary-instance step.
     registerProvider(verbose, false);
  }

  /**
   * Add the IAIK security provider to the list of security providers.
   *
   * Do not print out information on the system.
   */
  public static void addAsProvider() {
    // Same as addAsProvider(false).
    addAsProvider(false);
  }

  /**
   * Add the IAIK security provider to the list of security providers,
   * after adding and removing a temporary IAIK provider instance.
   *
   * @param verbose print out information on the system unless false
   */
  public static void addAsJDK14Provider(boolean verbose) {
     // Installation including the temporary add, cipher lookup and remove step.
     registerProvider(verbose, true);
  }

  /**
   * Add the IAIK security provider to the list of security providers,
   * after adding and removing a temporary IAIK provider instance.
   *
   * Do not print out information on the system.
   */
  public static void addAsJDK14Provider() {
    // Same as addAsJDK14Provider(false).
    addAsJDK14Provider(false);
  }


  /**
   * Returns the most recently created instance of the IAIK provider,
   * creating one if none exists yet.
   *
   * @return the provider instance
   */
  public static IAIK getInstance() {
    // Lazy creation: runs only while no constructor has run yet.
    if (instance == null) {
      // The new object is not stored here. The constructor assigns the static field itself, and
      // the next line returns that value.
      new IAIK();
    }
    // Returns the instance whose constructor ran last. After registerProvider with jcePart set,
    // that is the temporary instance rather than the one inserted at position 1.
    return instance;
  }

  /**
   * Get the version information of the IAIK provider.
   *
   * @return the version info, consisting of the provider name and the
   *         version number
   */
  public static String getVersionInfo() {
    // Rebuilds the same text that the constructor passes to Provider as its info string.
    return "IAIK Security Provider v" + version;
  }

  /**
   * Returns whether PKCS#5 padding bytes are checked.
   *
   * @return true if the padding bytes are checked
   * @see #setCheckPKCS5PaddingBytes
   */
  public static boolean getCheckPKCS5PaddingBytes() {
    // Reads the shared static flag, which starts as true and applies to every instance.
    return checkPKCS5PaddingBytes;
  }

  /**
   * Get a new MD5 message digest.<br>
   * The old MD5 implementation is returned if it has been selected
   * with {@link #setUseOldMd5}.
   *
   * @return the MD5 object
   */
  public static MessageDigest getMd5() {
    // The flag is read on every call, so a change through setUseOldMd5 takes effect at the next
    // call. The MessageDigest.MD5 registration keeps the value it had when registerAlgorithms ran.
    if (useOldMd5) {
      // Returns the older implementation when the flag is set.
      return new Md5Old();
    }
    // Returns the current implementation otherwise.
    return new Md5();
  }

  /**
   * Sets whether PKCS#5 padding bytes are checked.
   *
   * @param check true if the padding bytes shall be checked
   * @see #getCheckPKCS5PaddingBytes
   */
  public static void setCheckPKCS5PaddingBytes(boolean check) {
    // Only changes the shared flag. Existing and future instances all see the new value.
    checkPKCS5PaddingBytes = check;
  }

  /**
   * Set if the old md5 implementation is used by default.
   *
   * @param old true if the old md5 implementation shall be used by default
   */
  public static void setUseOldMd5(boolean old) {
    // Affects getMd5 immediately. It affects the MD5 registration only for instances constructed
    // after this call.
    useOldMd5 = old;
  }

  /**
   * Are we using the old md5 implementation by default?
   *
   * @return true if old MD5 is used by default
   */
  public static boolean getUseOldMd5() {
    // Returns the current value of the shared flag.
    return useOldMd5;
  }

} // class IAIK
