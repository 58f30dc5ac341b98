package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.UnknownAttributeValue;
import iaik.cms.attributes.CMSContentType;
import iaik.cms.attributes.CMSMessageDigest;
import iaik.pkcs.pkcs1.RSAPssParameterSpec;
import iaik.security.rsa.RSAPrivateKey;
import iaik.security.rsa.RSAPssPrivateKey;
import iaik.security.rsa.RSAPssPublicKey;
import iaik.security.rsa.RSAPublicKey;
import iaik.smime.ess.SigningCertificate;
import iaik.smime.ess.SigningCertificateV2;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Locale;

/**
 * This class represents the content of the ASN.1 type SignerInfo, which is the basic content type of the
 * SignedData type. It contains the signature of a SignedData content and optional unsigned and signed attributes
 * of the signer.
 *
 *
 * <BR>
 * The ASN.1 definition of this type is:
 *
 * <PRE>
 * SignerInfo ::= SEQUENCE {
 *     version              CMSVersion,
 *     sid                  SignerIdentifier,
 * 	   digestAlgorithm      DigestAlgorithmIdentifier,
 *     signedAttrs          [0] IMPLICIT SignedAttributes OPTIONAL,
 *     signatureAlgorithm   SignatureAlgorithmIdentifier,
 *     signature            SignatureValue,
 *     unsignedAttrs        [1] IMPLICIT UnsignedAttributes OPTIONAL }
 * </PRE>
 *
 */
public class SignerInfo implements ASN1Type {

    /**
     * Debug flag.
     */
    private static boolean debug = false;

    // Initializing.
    static {
        // Debug output is enabled only when both the CMS debug mode and this class flag are on.
        debug = DebugCMS.getDebugMode() && debug;
    }

    /**
     * Source of the content digest. It has to be set before signing or verifying through
     * getDigest.
     */
    private SignedDataContent content;
    private CMSVersion version;
    private SignerIdentifier signerId;
    private AlgorithmID digestAlgorithm;
    private SignedAttributes signedAttributes;
    private AlgorithmID signatureAlgorithm;
    private SignatureValue signatureValue;
    private CMSAttributes unsignedAttributes;
    /**
     * Null for a SignerInfo that was decoded. It is needed only when a signature is calculated.
     */
    private PrivateKey privateKey;
    /**
     * Null means the default SecurityProvider is looked up at each use.
     */
    private SecurityProvider securityProvider = null;

    /**
     * When true, signed attributes are encoded and verified in DER form only.
     */
    private boolean signedAttributesDer;

    /**
     * True once a signature value has been stored through setSignatureValue. Attribute changes
     * then keep the value.
     */
    private boolean signatureExternal;

    /**
     * Create an empty instance. The digest algorithm will be set to SHA-256, the signature algorithm to RSA PKCS#1.
     */
    public SignerInfo() {
        initDefaults();
        // The empty instance has no signer id. Its algorithms are fixed defaults rather than being
        // derived from a key.
        this.digestAlgorithm = (AlgorithmID)AlgorithmID.sha256.clone();
        this.signatureAlgorithm = (AlgorithmID)AlgorithmID.rsaEncryption.clone();
    }

    /**
     * Create a new SignerInfo object from the given ASN.1 Object.
     *
     * @param asn1Object the ASN.1 object tree representing a SignerInfo
     * @throws CodingException if the given ASN.1 object does not represent a valid SignerInfo
     */
    public SignerInfo(ASN1Object asn1Object) throws CodingException {
        initDefaults();
        decode(asn1Object);
    }

    /**
     * Create a new SignerInfo object.
     *
     * @param signerId            the identifier of the signer
     * @param digestAlgorithm     the id of the digest algorithm to be used. If <code>null</code> a corresponding
     *                            digest algorithm will be derived from the given signatureAlgorithm or the key.
     * @param signatureAlgorithm  the id of the signature algorithm to be used. If <code>null</code> the signature
     *                            algorithm will be derived from the given digest algorithm and the given key.
     * @param key                 the key of the signer
     */
    private SignerInfo(CertificateIdentifier signerId, AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm,
                       Key key) {
        if (signerId == null) {
            throw new IllegalArgumentException("Signer ID must not be null!");
        }

        initDefaults();

        int idType = signerId.getKeyIdType();
        // 1: SubjectKeyIdentifier, 0: IssuerAndSerialNumber
        if (idType == 1) {
            this.version = new CMSVersion(3);
        } else if (idType != 0) {
             throw new IllegalArgumentException("Invalid signerIdentifier! Expected SubjectKeyIdentifier or " +
                     "IssuerAndSerialNumber!");
        }

        this.signerId = new SignerIdentifier(signerId);

        // Missing algorithms are derived from the ones given and the key. With both missing, both
        // are chosen from the key type and size.
        if (digestAlgorithm == null && signatureAlgorithm == null) {
            initFromKey(key);
        } else if (digestAlgorithm == null) {
            this.digestAlgorithm = digestAlgorithmFor(key, signatureAlgorithm);
            this.signatureAlgorithm = signatureAlgorithm;
        } else if (signatureAlgorithm == null) {
            this.digestAlgorithm = digestAlgorithm;
            this.signatureAlgorithm = signatureAlgorithmFor(key, digestAlgorithm);
        } else {
            this.digestAlgorithm = digestAlgorithm;
            this.signatureAlgorithm = signatureAlgorithm;
        }
    }

    /**
     * Create a new SignerInfo object.
     *
     * @param signerId            the identifier of the signer
     * @param digestAlgorithm     the id of the digest algorithm to be used. If <code>null</code> a corresponding
     *                            digest algorithm will be derived from the given signatureAlgorithm or the key.
     * @param signatureAlgorithm  the id of the signature algorithm to be used. If <code>null</code> the signature
     *                            algorithm will be derived from the given digest algorithm and the given key.
     * @param privateKey          the private key of the signer
     */
    public SignerInfo(CertificateIdentifier signerId, AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm,
                      PrivateKey privateKey) {
        this(signerId, digestAlgorithm, signatureAlgorithm, (Key)privateKey);
        this.privateKey = privateKey;
    }

    /**
     * Create a new SignerInfo object.
     *
     * @param signerId            the identifier of the signer
     * @param digestAlgorithm     the id of the message digest algorithm to be used.
     * @param privateKey          the private signing key of the signer
     */
    public SignerInfo(CertificateIdentifier signerId, AlgorithmID digestAlgorithm, PrivateKey privateKey) {
        this(signerId, digestAlgorithm, null, privateKey);
    }

    /**
     * Create a new SignerInfo object.
     *
     * @param signerCert          the certificate of the signer, the identifier is set to be the issuerAndSerialNumber
     *                            of that certificate; its public key is used to derive missing algorithms
     * @param digestAlgorithm     the id of the digest algorithm to be used. If <code>null</code> a corresponding
     *                            digest algorithm will be derived from the given signatureAlgorithm or the key.
     * @param signatureAlgorithm  the id of the signature algorithm to be used. If <code>null</code> the signature
     *                            algorithm will be derived from the given digest algorithm and the given key.
     * @param privateKey          the private signing key of the signer
     */
    public SignerInfo(X509Certificate signerCert, AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm,
                      PrivateKey privateKey) {
        // The public key of the certificate decides the algorithms, while the private key passed
        // in is the one used for signing.
        this(new IssuerAndSerialNumber(signerCert), digestAlgorithm, signatureAlgorithm, signerCert.getPublicKey());
        this.privateKey = privateKey;
    }

    /**
     * Create a new SignerInfo object.
     *
     * @param signerCert          the certificate of the signer, the identifier is set to be the issuerAndSerialNumber
     *                            of that certificate; its public key is used to derive the signature algorithm
     * @param digestAlgorithm     the id of the digest algorithm to be used.
     * @param privateKey          the private signing key of the signer
     */
    public SignerInfo(X509Certificate signerCert, AlgorithmID digestAlgorithm, PrivateKey privateKey) {
        this(new IssuerAndSerialNumber(signerCert), digestAlgorithm, null, signerCert.getPublicKey());
        this.privateKey = privateKey;
    }

    /**
     * Read a SingerInfo from the given InputStream.
     *
     * @param inputStream the InputStream to read from
     * @throws IOException if an I/O or an DER encoding error occurred.
     */
    public SignerInfo(InputStream inputStream) throws IOException {
        this(inputStream, false);
    }

    /**
     * Read a SingerInfo from the given InputStream.
     *
     * @param inputStream the InputStream to read from
     * @param retainAlgorithmIdEncoding whether we want to retain the original encoding of the algorithm ids
     * @throws IOException if an I/O or an DER encoding error occurred.
     */
    SignerInfo(InputStream inputStream, boolean retainAlgorithmIdEncoding) throws IOException {
        // Only the retaining mode uses readFromStreamWithMode. Otherwise the stream is parsed
        // without keeping raw encodings.
        initDefaults();
        if (retainAlgorithmIdEncoding)
          this.readFromStreamWithMode(inputStream, retainAlgorithmIdEncoding);
        else
          this.readFromStream(inputStream);
    }

    /**
     * Add an authenticated attribute.
     *
     * @param attr the attribute to be added
     */
    public void addSignedAttribute(Attribute attr) {
        this.signedAttributes.addAttribute(attr);
        clearEncodedCache();
        // The signature covers the signed attributes, so a computed one becomes invalid and is
        // recalculated on encoding. An externally set value is kept.
        if (!this.signatureExternal) {
            this.signatureValue = null;
        }
    }

    /**
     * Add an array of authenticated attributes.
     *
     * @param attrs an array containing the authenticated attributes to be added
     */
    public void addSignedAttributes(Attribute[] attrs) {
        this.signedAttributes.addAttributes(attrs);
        if (!this.signatureExternal) {
            this.signatureValue = null;
        }
    }

    /**
     * Add an unauthenticated attribute.
     *
     * @param attr the attribute to be added
     */
    public void addUnSignedAttribute(Attribute attr) {
        this.unsignedAttributes.addAttribute(attr);
    }

    /**
      * Add an unauthenticated attribute.
      *
      * @param attr the attribute to be added
      */
    public void addUnsignedAttribute(Attribute attr) {
        this.unsignedAttributes.addAttribute(attr);
    }

    /**
     * Add an array of unauthenticated attributes.
     *
     * @param attrs an array containing the unauthenticated attributes to be added
     */
    public void addUnsignedAttributes(Attribute[] attrs) {
        this.unsignedAttributes.addAttributes(attrs);
    }

    /**
     * Hook called with the unsigned attributes before they are encoded.
     * This method has no effect.
     * @param cmsattributes The CMSAttributes object
     */
    private void handleUnsignedAttributes(CMSAttributes cmsattributes) {}

    /**
     * Is called if some entries of the SignerInfo are changed.
     */
    void clearEncodedCache() {
        this.version.getEncoded();
        if (this.signerId != null) {
            this.signerId.clearEncoded();
        }
        if (this.digestAlgorithm != null && this.digestAlgorithm instanceof CMSAlgorithmID) {
            ((CMSAlgorithmID)this.digestAlgorithm).clearEncoded();
        }
        if (this.signedAttributes != null) {
            this.signedAttributes.clearEncoded();
        }
        if (this.signatureAlgorithm != null && this.signatureAlgorithm instanceof CMSAlgorithmID) {
            ((CMSAlgorithmID)this.signatureAlgorithm).clearEncoded();
        }
        if (this.signatureValue != null) {
            this.signatureValue.clearEncoded();
        }
        if (this.unsignedAttributes != null) {
            this.unsignedAttributes.clearEncoded();
        }

        // reset encoding of the eContentType of the content source
        if (this.content != null && this.content instanceof SignedDataStream) {
            ObjectID eContentType = ((SignedDataStream)this.content).getEncapsulatedContentType();

            if (eContentType instanceof CMSObjectID) {
                ((CMSObjectID)eContentType).clearEncoded();
            }
        }
    }

    /**
     * Calculate the signature of the signed attributes.
     *
     * @exception CMSException if the signature could not be calculated because the key or algorithm was not accepted
     */
    void calculateSignature() throws CMSException {
        // A signature set from outside, or one already computed, is kept as it is. Only a null
        // value triggers a new calculation.
        if (this.signatureValue == null) {
            clearEncodedCache();
            byte[] digestValue;
            try {
                SecurityProvider sProvider = this.securityProvider;
                if (sProvider == null) {
                    sProvider = SecurityProvider.getSecurityProvider();
                }

                digestValue = getDigest();

                // With no signed attributes, the content digest itself is signed.
                if (this.signedAttributes.size() == 0) {
                    byte[] signatureValue = sProvider.calculateSignatureFromHash(this.signatureAlgorithm,
                          this.digestAlgorithm, this.privateKey, digestValue);
                    this.signatureValue = new SignatureValue(signatureValue);
                } else {
                    // set the digestValue in the authenticated attributes, if not already set
                    Utils.addMessageDigestAttribute(this.signedAttributes, digestValue);

                    byte[] toBeSigned = DerCoder.encode(this.signedAttributes.toAsn1SET(true));
                    // The computed value is not marked external, so editing the signed attributes
                    // discards it. The attributes are encoded as DER, the same form that was just
                    // signed.
                    this.signatureValue = new SignatureValue(sProvider.calculateSignatureFromSignedAttributes(
                          this.signatureAlgorithm, this.digestAlgorithm, this.privateKey, toBeSigned));
                    this.signedAttributesDer = true;
                }
            } catch (Exception ex) {
                throw new CMSException("Unable to calculate signature: " + ex.toString());
            }

        } else if (this.signedAttributes.size() > 0) {
            Attribute mdAttr = this.signedAttributes.getAttribute(CMSMessageDigest.oid);
            if (mdAttr == null) {
                throw new CMSException("Message digest not included in signed attributes!");
            }
        }
    }

    /**
     * Decode a SignerInfo from the given ASN.1 encoded array.
     *
     * @param asn1Object object containing the ASN.1 encoding of the SignerInfo
     * @exception CodingException if the given ASN.1 encoded array does not represent a valid SignerInfo
     */
    public void decode(ASN1Object asn1Object) throws CodingException {
        try {
            this.version = new CMSVersion(asn1Object.getComponentAt(0));
            this.signerId = new SignerIdentifier(asn1Object.getComponentAt(1));

            this.digestAlgorithm = new CMSAlgorithmID(asn1Object.getComponentAt(2));

            int authAttrsOffset = 0;
            ASN1Object authAttrsObj = ((ASN1Object)(asn1Object.getComponentAt(3)));
            // A context-specific tag at index 3 means signedAttrs is present, and every later
            // component moves up by one. For example, with signed attributes the signature
            // algorithm is at index 4, the signature at 5 and unsignedAttrs at 6. Without them
            // these are at 3, 4 and 5.
            if (authAttrsObj.isA(ASN.CON_SPEC)) {
                ((CON_SPEC)authAttrsObj).forceImplicitlyTagged(ASN.SET);
                this.signedAttributes = new iaik.cms.SignedAttributes((ASN1Object)authAttrsObj.getValue());
                authAttrsOffset = 1;
            }

            this.signatureAlgorithm = new AlgorithmID(asn1Object.getComponentAt(3 + authAttrsOffset));
            this.signatureValue = new SignatureValue(asn1Object.getComponentAt(4 + authAttrsOffset));

            // Any component after the signature value is taken as unsignedAttrs. A component that
            // is not context-specific fails the cast and is reported as a CodingException.
            if (5 + authAttrsOffset < asn1Object.countComponents()) {
                CON_SPEC unauthAttrsOptionalValue = (CON_SPEC)asn1Object.getComponentAt(5 + authAttrsOffset);
                unauthAttrsOptionalValue.forceImplicitlyTagged(ASN.SET);
                this.unsignedAttributes = new CMSAttributes((ASN1Object)unauthAttrsOptionalValue.getValue());
            }
        } catch (CodingException ce) {
            throw ce;
        } catch (Exception ex) {
            throw new CodingException(ex.toString());
        }
    }

    /**
     * Read a SignerInfo from the given InputStream.
     *
     * @param inputStream the InputStream to read from
     * @exception IOException if an I/O error occurred or the stream does not represent a valid SignerInfo
     */
    void readFromStream(InputStream inputStream) throws IOException {
        // A DerInputStream passed in is reused so its read position stays shared with the caller.
        DerInputStream ds = (inputStream instanceof DerInputStream) ? (DerInputStream)inputStream :
                new DerInputStream(inputStream);
        try {
            this.version = new CMSVersion(ds);
            this.signerId = new SignerIdentifier(ds);

            this.digestAlgorithm = CMSAlgorithmID.parseAlgorithmID(ds);

            if (ds.nextIsContextSpecific()) {
                this.signedAttributes = new iaik.cms.SignedAttributes(ds, true);
            }

            this.signatureAlgorithm = CMSAlgorithmID.parseAlgorithmID(ds);

            this.signatureValue = new SignatureValue(ds);

            int nextTag = -1;
            try {
                // A failure to read a further tag is treated as the end of the SignerInfo, with no
                // unsigned attributes, unless debug mode is on.
                nextTag = ds.nextTag();
            } catch (IOException ex) {
                // ignore this exception unless in debug mode
                if (debug) {
                    System.err.println("Error reading SignerInfo: " +  ex.toString());
                    throw ex;
                }
            }
            if (nextTag != -1) {
               if (!ds.nextIsContextSpecific()) {
                  throw new CodingException("Invalid encoding of unsigned attributes! Expetced context specific!");
               }
               // implicitly tagged SET
               int attrSetObjectTag = ds.readContextSpecific(17);
               if (attrSetObjectTag != 1) {
                  throw new CodingException("Invalid tag (" + attrSetObjectTag +
                            ") in unsigned attributes encoding! Expected 1!");
               }
               this.unsignedAttributes = new CMSAttributes(ds);
            }
        } catch (IOException ioex) {
            throw ioex;
        } catch (Exception ex) {
            throw new IOException(ex.toString());
        }
    }

    /**
     * Read a SignerInfo from the given InputStream and keep buffered copies of the digest and signature
     * algorithm encoding.
     *
     * @param inputStream the InputStream to read from
     * @exception IOException if an I/O error occurred or the stream does not represent a valid SignerInfo
     */
    void readFromStreamWithMode(InputStream inputStream, boolean retainAlgorithmIdEncoding) throws IOException {
        InputStream is = null;
        AccumulatingInputStream ais = null;
        DerInputStream ds = null;

        if (retainAlgorithmIdEncoding) {
            // Every byte read passes through the accumulating stream, so the raw encoding of
            // single fields can be cut out by position afterwards.
            ais = new AccumulatingInputStream(inputStream, 4096);
            ds = new DerInputStream(ais);
            ais.setDerStream(ds);
        } else if (inputStream instanceof DerInputStream) ds = (DerInputStream)inputStream;
        else
          ds = new DerInputStream(inputStream);

        // Component constructors read from the accumulating stream when one exists, so their bytes
        // are recorded too.
        if (ais != null) is = ais;
        else is = ds;

        try {
            this.version = new CMSVersion(is, retainAlgorithmIdEncoding);
            this.signerId = new SignerIdentifier(is, retainAlgorithmIdEncoding);

            int bufPosition = 0;
            if (retainAlgorithmIdEncoding) {
                // Records where the digest algorithm starts, so the exact bytes read for it can be
                // handed to the identifier as its encoding.
                bufPosition = ais.size();
                this.digestAlgorithm = CMSAlgorithmID.parseAlgorithmID(ds);
                ((CMSAlgorithmID)this.digestAlgorithm).setEncoded(ais.getBytesFrom(bufPosition));
            } else {
                this.digestAlgorithm = new CMSAlgorithmID(ds);
            }


            if (retainAlgorithmIdEncoding) {
                // adjust the buffer position depending on peek or no peek
                int bufDiff = 0;
                if (ds.nextIsContextSpecific()) {
                    this.signedAttributes = new iaik.cms.SignedAttributes(is, retainAlgorithmIdEncoding);
                } else {
                    // When the peek found no signed attributes, the tag byte it read is already
                    // counted in ais.size(). The signature algorithm encoding therefore starts one
                    // byte earlier than the current size.
                    bufDiff = bufDiff - 1;
                }
                // position where the signature algorithm encoding starts
                bufPosition = ais.size() + bufDiff;
                this.signatureAlgorithm = CMSAlgorithmID.parseAlgorithmID(ds);
                ((CMSAlgorithmID)this.signatureAlgorithm).setEncoded(ais.getBytesFrom(bufPosition));
            } else {
                if (ds.nextIsContextSpecific()) {
                    this.signedAttributes = new iaik.cms.SignedAttributes(is, retainAlgorithmIdEncoding);
                }
                this.signatureAlgorithm = new CMSAlgorithmID(ds);
            }

            this.signatureValue = new SignatureValue(is, retainAlgorithmIdEncoding);

            int nextTag = -1;
            try {
                nextTag = ds.nextTag();
            } catch (IOException ex) {
                // ignore this exception unless in debug mode
                if (debug) {
                    System.err.println("Error reading SignerInfo: " +  ex.toString());
                    throw ex;
                }
            }

            if (nextTag != -1) {
               if (!ds.nextIsContextSpecific())
                  throw new CodingException("Invalid encoding of unsigned attributes! Expetced context specific!");

               // implicitly tagged SET
               int attrSetObjectTag = ds.readContextSpecific(17);
               if (attrSetObjectTag != 1) {
                  throw new CodingException("Invalid tag (" + attrSetObjectTag +
                            ") in unsigned attributes encoding! Expected 1!");
               }
               this.unsignedAttributes = new CMSAttributes(is, retainAlgorithmIdEncoding);
            }
        } catch (IOException ioex) {
            throw ioex;
        } catch (Exception ex) {
            throw new IOException(ex.toString());
        }
    }

    /**
     * Get the default digest algorithm for the given key.
     *
     * @param key the key of the signer
     */
    private AlgorithmID defaultDigestAlgorithm(Key key) {
        AlgorithmID digestAlgorithm = null;
        if (key != null) {
            SecurityProvider sProvider = this.securityProvider;
            if (sProvider == null)
              sProvider = SecurityProvider.getSecurityProvider();
            String keyAlg = key.getAlgorithm();
            if (keyAlg.equalsIgnoreCase("RSA")) {
                digestAlgorithm = digestForKeyLength(key);
            } else if (keyAlg.equalsIgnoreCase("RSASSA-PSS")) {
                digestAlgorithm = rsaPssDigestAlgorithm(key);
            } else if (keyAlg.equalsIgnoreCase("DSA")) {
                // DSA keys up to 1024 bits use SHA-1. Larger keys use SHA-256 only if the provider
                // can create a SHA256withDSA signature; any failure of that probe falls back to
                // SHA-1.
                if (sProvider.getKeyLength(key) <= 1024) {
                    digestAlgorithm = (AlgorithmID)AlgorithmID.sha1.clone();
                } else {
                    try {
                        sProvider.getSignature("SHA256withDSA", 0, null);
                        digestAlgorithm = (AlgorithmID)AlgorithmID.sha256.clone();
                    } catch (Throwable th) {
                        digestAlgorithm = (AlgorithmID)AlgorithmID.sha1.clone();
                    }
                }
            } else if (keyAlg.equalsIgnoreCase("SHA224WITHDSA")) {
                digestAlgorithm = (AlgorithmID)AlgorithmID.sha224.clone();
            } else if (keyAlg.equalsIgnoreCase("SHA256WITHDSA")) {
                digestAlgorithm = (AlgorithmID)AlgorithmID.sha256.clone();
            } else if (keyAlg.equalsIgnoreCase("ECDSA") || keyAlg.equalsIgnoreCase("EC")) {
                int length = sProvider.getKeyLength(key);
                // Examples: a 256-bit curve gives SHA-256, a 384-bit curve gives SHA-384 and a
                // 521-bit curve gives SHA-512.
                if (length < 384) {
                    digestAlgorithm = (AlgorithmID)AlgorithmID.sha256.clone();
                } else if (length < 512) {
                    digestAlgorithm = (AlgorithmID)AlgorithmID.sha384.clone();
                } else {
                    digestAlgorithm = (AlgorithmID)AlgorithmID.sha512.clone();
                }
            }
        }
        // A null key or an unlisted key algorithm defaults to SHA-256.
        if (digestAlgorithm == null) {
            // use default SHA-256
            digestAlgorithm = (AlgorithmID)AlgorithmID.sha256.clone();
        }
        return digestAlgorithm;
    }

    /**
     * Get the digest algorithm for the given key and signatureAlgorithm.
     * 
     * @param key     the key of the signer
     * @param sigAlgo the signature algorithm to be used by the signer; may be <code>null</code>
     */
    private AlgorithmID digestAlgorithmFor(Key key, AlgorithmID sigAlgo) {
        AlgorithmID digestAlgorithm = null;
        if (sigAlgo == null) {
            digestAlgorithm = defaultDigestAlgorithm(key);
        } else if (sigAlgo.equals(AlgorithmID.rsaEncryption)) {
            digestAlgorithm = digestForKeyLength(key);
        } else if (sigAlgo.equals(AlgorithmID.rsassaPss)) {
            digestAlgorithm = rsaPssDigestAlgorithm(key);
        } else {
            String sigAlgorithmName = sigAlgo.getName();
            if (sigAlgorithmName != null) {
                // Locale.US keeps upper-casing independent of the default locale, so the substring
                // tests behave the same everywhere.
                String upperCaseName = sigAlgorithmName.toUpperCase(Locale.US);
                // The order of checks matters. Every name of the SHA-2 family also contains "SHA",
                // so the specific lengths have to be tested before the SHA-1 branch. For example,
                // "SHA384WITHECDSA" yields SHA-384. Any other name containing "SHA" ends up as
                // SHA-1.
                if (upperCaseName.indexOf("SHA256") != -1) {
                    digestAlgorithm = (AlgorithmID)AlgorithmID.sha256.clone();
                } else if (upperCaseName.indexOf("SHA512") != -1) {
                    digestAlgorithm = (AlgorithmID)AlgorithmID.sha512.clone();
                } else if (upperCaseName.indexOf("SHA384") != -1) {
                    digestAlgorithm = (AlgorithmID)AlgorithmID.sha384.clone();
                } else if (upperCaseName.indexOf("SHA224") != -1) {
                    digestAlgorithm = (AlgorithmID)AlgorithmID.sha224.clone();
                } else if (upperCaseName.indexOf("SHA1") != -1 || upperCaseName.indexOf("SHA") != -1) {
                    digestAlgorithm = (AlgorithmID)AlgorithmID.sha1.clone();
                } else if (upperCaseName.indexOf("RIPEMD160") != -1) {
                    digestAlgorithm = (AlgorithmID)AlgorithmID.ripeMd160.clone();
                } else if (upperCaseName.indexOf("RIPEMD128") != -1) {
                    digestAlgorithm = (AlgorithmID)AlgorithmID.ripeMd128.clone();
                } else if (upperCaseName.indexOf("WHIRLPOOL") != -1) {
                    digestAlgorithm = (AlgorithmID)AlgorithmID.whirlpool.clone();
                } else if (upperCaseName.indexOf("MD5") != -1) {
                    digestAlgorithm = (AlgorithmID)AlgorithmID.md5.clone();
                } else if (upperCaseName.indexOf("MD2") != -1) {
                    digestAlgorithm = (AlgorithmID)AlgorithmID.md2.clone();
                } else if (upperCaseName.indexOf("MD4") != -1) {
                    digestAlgorithm = (AlgorithmID)AlgorithmID.md4.clone();
                }
            }
        }

        // A null name or an unmatched name falls back to SHA-256.
        if (digestAlgorithm == null) {
            // use default SHA-256
            digestAlgorithm = (AlgorithmID)AlgorithmID.sha256.clone();
        }
        return digestAlgorithm;
    }

    /**
     * Get the digest algorithm for the given key.
     * 
     * @param key the key of the signer
     */
    private final AlgorithmID digestForKeyLength(Key key) {
        SecurityProvider sProvider = this.securityProvider;

        if (sProvider == null)
          sProvider = SecurityProvider.getSecurityProvider();

        int length = sProvider.getKeyLength(key);

        AlgorithmID digestAlgorithm;
        // The digest strength follows the key size. For example, a 2048-bit or 3072-bit key gives
        // SHA-256, a 4096-bit key gives SHA-384 and an 8192-bit key gives SHA-512.
        if (length <= 3072) {
            digestAlgorithm = (AlgorithmID)AlgorithmID.sha256.clone();
        } else if (length <= 7680) {
            digestAlgorithm = (AlgorithmID)AlgorithmID.sha384.clone();
        } else {
            digestAlgorithm = (AlgorithmID)AlgorithmID.sha512.clone();
        }

        return digestAlgorithm;
    }

    /**
     * Get the default digest algorithm for the given RSASSA-PSS key.
     * 
     * @param key the RSASSA-PSS key of the signer
     */
    private final AlgorithmID rsaPssDigestAlgorithm(Key key) {
        AlgorithmID digestAlgorithm = null;
        try {
            RSAPssParameterSpec pssParams = null;
            // The hash is taken from the PSS parameters when the key carries them. A plain RSA key
            // or an error while reading the key leaves it null.
            if (key instanceof PrivateKey) {
                RSAPrivateKey privKey = Util.getRSAPrivateKey(key);
                if (privKey instanceof RSAPssPrivateKey) {
                    pssParams = (RSAPssParameterSpec)((RSAPssPrivateKey)privKey).getParams();
                }
            } else if (key instanceof PublicKey) {
                RSAPublicKey pubKey = Util.getRSAPublicKey(key);
                if (pubKey instanceof RSAPssPublicKey) {
                    pssParams = (RSAPssParameterSpec)((RSAPssPublicKey)pubKey).getParams();
                }
            }

            if (pssParams != null) {
                digestAlgorithm = pssParams.getHashAlgorithm();
            }
        } catch (Exception ex) {
            if (debug) {
                System.err.println("Error parsing RSA-PSS key: " + ex.toString());
            }
        }

        // Without PSS parameters, the RSA key-length rule applies.
        if (digestAlgorithm == null) {
            digestAlgorithm = digestForKeyLength(key);
        }

        return digestAlgorithm;
    }

    /**
     * Get the digest algorithm and signatureAlgorithm for the given key.
     * 
     * @param key the key of the signer
     */
    private void initFromKey(Key key) {
        if (key != null) {
            SecurityProvider sProvider = this.securityProvider;
            if (sProvider == null) {
                sProvider = SecurityProvider.getSecurityProvider();
            }
            String keyAlg = key.getAlgorithm();
            if (keyAlg.equalsIgnoreCase("RSA")) {
                this.signatureAlgorithm = (AlgorithmID)AlgorithmID.rsaEncryption.clone();
                this.digestAlgorithm = digestForKeyLength(key);
            } else if (keyAlg.equalsIgnoreCase("RSASSA-PSS")) {
                this.signatureAlgorithm = (AlgorithmID)AlgorithmID.rsassaPss.clone();
                this.digestAlgorithm = rsaPssDigestAlgorithm(key);
            } else if (keyAlg.equalsIgnoreCase("DSA")) {
                if (sProvider.getKeyLength(key) <= 1024) {
                    this.digestAlgorithm = (AlgorithmID)AlgorithmID.sha1.clone();
                    this.signatureAlgorithm = (AlgorithmID)AlgorithmID.dsaWithSHA.clone();
                } else {
                    try {
                        // This only probes whether the provider supports SHA256withDSA. The
                        // returned object is not used.
                        sProvider.getSignature("SHA256withDSA", 0, null);

                        this.digestAlgorithm = (AlgorithmID)AlgorithmID.sha256.clone();
                        this.signatureAlgorithm = (AlgorithmID)AlgorithmID.dsaWithSHA256.clone();
                    } catch (Throwable th) {
                        this.digestAlgorithm = (AlgorithmID)AlgorithmID.sha1.clone();
                        this.signatureAlgorithm = (AlgorithmID)AlgorithmID.dsaWithSHA.clone();
                    }
                }
            } else if (keyAlg.equalsIgnoreCase("SHA224WITHDSA")) {
                this.digestAlgorithm = (AlgorithmID)AlgorithmID.sha224.clone();
                this.signatureAlgorithm = (AlgorithmID)AlgorithmID.dsaWithSHA224.clone();
            } else if (keyAlg.equalsIgnoreCase("SHA256WITHDSA")) {
                this.digestAlgorithm = (AlgorithmID)AlgorithmID.sha256.clone();
                this.signatureAlgorithm = (AlgorithmID)AlgorithmID.dsaWithSHA256.clone();
            } else if (keyAlg.equalsIgnoreCase("ECDSA") || keyAlg.equalsIgnoreCase("EC")) {
                int length = sProvider.getKeyLength(key);

                // Examples: a 256-bit key gives SHA-256 with ECDSA, a 384-bit key SHA-384, and a
                // 521-bit key SHA-512.
                if (length <= 256) {
                    this.digestAlgorithm = (AlgorithmID)AlgorithmID.sha256.clone();
                    this.signatureAlgorithm = (AlgorithmID)CMSAlgorithmID.ecdsa_With_SHA256.clone();
                } else if (length <= 384) {
                    this.digestAlgorithm = (AlgorithmID)AlgorithmID.sha384.clone();
                    this.signatureAlgorithm = (AlgorithmID)CMSAlgorithmID.ecdsa_With_SHA384.clone();
                } else {
                    this.digestAlgorithm = (AlgorithmID)AlgorithmID.sha512.clone();
                    this.signatureAlgorithm = (AlgorithmID)CMSAlgorithmID.ecdsa_With_SHA512.clone();
                }
            }
        }

        // These defaults fill only what the branches above left unset. For a null key or an
        // unknown key algorithm this gives SHA-256 with rsaEncryption.
        if (this.digestAlgorithm == null) {
            this.digestAlgorithm = (AlgorithmID)AlgorithmID.sha256.clone();
        }
        if (this.signatureAlgorithm == null) {
            this.signatureAlgorithm = (AlgorithmID)AlgorithmID.rsaEncryption.clone();
        }
    }

    /**
     * Initialize some internal variables.
     */
    private void initDefaults() {
        // The default version 1 matches an IssuerAndSerialNumber signer id. The empty attribute
        // collections mean the add and get methods never see null. Decoding replaces them only
        // when the attributes are present in the encoding.
        this.version = new CMSVersion(1);
        this.signedAttributesDer = false;
        this.signedAttributes = new iaik.cms.SignedAttributes();
        this.unsignedAttributes = new CMSAttributes();
    }

    /**
     * Get the signature algorithm for the given key and digest algorithm.
     * 
     * @param key          the key of the signer
     * @param digestAlgo the digest algorithm to be used
     */
    private AlgorithmID signatureAlgorithmFor(Key key, AlgorithmID digestAlgo) {
        AlgorithmID signatureAlgorithm = null;

        // With no key, the default is rsaEncryption.
        if (key == null) {
            signatureAlgorithm = (AlgorithmID)AlgorithmID.rsaEncryption.clone();
        } else {
            String keyAlg = key.getAlgorithm();
            if (keyAlg.equalsIgnoreCase("RSA")) {
                signatureAlgorithm = (AlgorithmID)AlgorithmID.rsaEncryption.clone();
            } else if (keyAlg.equalsIgnoreCase("RSASSA-PSS")) {
                signatureAlgorithm = (AlgorithmID)AlgorithmID.rsassaPss.clone();
            } else if (keyAlg.equalsIgnoreCase("DSA")) {
                     // For DSA and EC keys, a digest not matched here leaves the result null. For
                     // example, DSA with SHA-384 returns null.
                     if ((digestAlgo.equals(AlgorithmID.sha))  || (digestAlgo.equals(AlgorithmID.sha1)))
                                signatureAlgorithm = (AlgorithmID)AlgorithmID.dsaWithSHA.clone();
                        else if (digestAlgo.equals(AlgorithmID.sha224))
                                signatureAlgorithm = (AlgorithmID)AlgorithmID.dsaWithSHA224.clone();
                        else if (digestAlgo.equals(AlgorithmID.sha256))
                                signatureAlgorithm = (AlgorithmID)AlgorithmID.dsaWithSHA256.clone();
            } else if (keyAlg.equalsIgnoreCase("ECDSA")) {
                     if ((digestAlgo.equals(AlgorithmID.sha))  || (digestAlgo.equals(AlgorithmID.sha1)))
                        signatureAlgorithm = (AlgorithmID)AlgorithmID.ecdsa_With_SHA1.clone();
                    else if (digestAlgo.equals(AlgorithmID.sha224))
                        signatureAlgorithm = (AlgorithmID)CMSAlgorithmID.ecdsa_With_SHA224.clone();
                    else if (digestAlgo.equals(AlgorithmID.sha256))
                        signatureAlgorithm = (AlgorithmID)CMSAlgorithmID.ecdsa_With_SHA256.clone();
                    else if (digestAlgo.equals(AlgorithmID.sha384))
                        signatureAlgorithm = (AlgorithmID)CMSAlgorithmID.ecdsa_With_SHA384.clone();
                    else if (digestAlgo.equals(AlgorithmID.sha512))
                        signatureAlgorithm = (AlgorithmID)CMSAlgorithmID.ecdsa_With_SHA512.clone();
            } else if (keyAlg.equalsIgnoreCase("EC")) {
                       if ((digestAlgo.equals(AlgorithmID.sha))  || (digestAlgo.equals(AlgorithmID.sha1)))
                        signatureAlgorithm = (AlgorithmID)AlgorithmID.ecdsa_With_SHA1.clone();
                    else if (digestAlgo.equals(AlgorithmID.sha224))
                        signatureAlgorithm = (AlgorithmID)CMSAlgorithmID.ecdsa_With_SHA224.clone();
                    else if (digestAlgo.equals(AlgorithmID.sha256))
                        signatureAlgorithm = (AlgorithmID)CMSAlgorithmID.ecdsa_With_SHA256.clone();
                    else if (digestAlgo.equals(AlgorithmID.sha384))
                        signatureAlgorithm = (AlgorithmID)CMSAlgorithmID.ecdsa_With_SHA384.clone();
                    else if (digestAlgo.equals(AlgorithmID.sha512))
                        signatureAlgorithm = (AlgorithmID)CMSAlgorithmID.ecdsa_With_SHA512.clone();
            } else {
                // Unknown key algorithms fall back to rsaEncryption regardless of the digest.
                signatureAlgorithm = (AlgorithmID)AlgorithmID.rsaEncryption.clone();
            }
        }

        return signatureAlgorithm;
    }

    /**
     * Get this CMSVersion.
     */
    public CMSVersion getCMSVersion() {
        return this.version;
    }

    /**
     * Get the digest value calculated over the content signed by this signer.
     *
     * @exception CMSException if the content digest value can not be calculated with the specified digest algorithm
     */
    public byte[] getDigest() throws CMSException {
        try {
            // Needs a content source set by setContentSource. A null content or digest algorithm
            // ends in the NullPointerException branch and is reported as a CMSException.
            return this.content.getMessageDigest(this.digestAlgorithm);
        } catch (java.security.NoSuchAlgorithmException ex) {
            throw new CMSException("Digest algorithm not available: " + ex.getMessage());
        } catch (CMSRuntimeException cmsex) {
            throw new CMSException("Error calculating digest for algorithm " + this.digestAlgorithm.getAlgorithm().getName() + ": " + cmsex.getMessage());
        } catch (NullPointerException nex) {
            if (this.digestAlgorithm != null) {
                throw new CMSException("Error calculating digest for algorithm " + this.digestAlgorithm.getAlgorithm().getName() + ": " + nex.getMessage());
            } else {
                throw new CMSException("Cannot calculate digest value!");
            }
        }
    }

    /**
     * Get the digest algorithm used for calculating the signature along with other identification information.
     */
    public AlgorithmID getDigestAlgorithm() {
        return this.digestAlgorithm;
    }

    /**
     * Get the SecurityProvider actually used by this SignerInfo object.
     *
     * @return the SecurityProvider used by this SignerInfo object; null if a default SecurityProvider is used
     */
    public SecurityProvider getSecurityProvider() {
        return this.securityProvider;
    }

    /**
     * Get the SignatureValue object of this signer.
     */
    public SignatureValue getSigValue() {
        return this.signatureValue;
    }

    /**
     * Get the signature algorithm used for calculating the signature along with other identification information.
     */
    public AlgorithmID getSignatureAlgorithm() {
        return this.signatureAlgorithm;
    }

    /**
     * Get the value of this signature.
     */
    public byte[] getSignatureValue() {
        return (this.signatureValue == null) ? null : this.signatureValue.getValue();
    }

    boolean isSignatureExternal() {
        return this.signatureExternal;
    }

    /**
     * Get the signed attribute with the specified object identifier.
     *
     * @param objectID the object identifier of the attribute value to be get
     * @return the specified attribute; or null, if not present
     */
    public Attribute getSignedAttribute(ObjectID objectID) {
        return this.signedAttributes.getAttribute(objectID);
    }

    /**
     * Get the signed attribute value with the specified object identifier.
     *
     * @param objectID the object identifier of the attribute value to be get
     * @return the specified attribute value; or null, if not present
     * @exception CMSException if the attribute cannot be decoded
     */
    public AttributeValue getSignedAttributeValue(ObjectID objectID) throws CMSException {
        AttributeValue attributeValue = null;
        Attribute matching = this.getSignedAttribute(objectID);
        if (matching != null) {
            try {
                attributeValue = matching.getAttributeValue();
                if (attributeValue instanceof UnknownAttributeValue) {
                    // Values of unknown type are resolved to a registered attribute class when one
                    // exists.
                    attributeValue = CMSAttributes.resolveAttributeValue((UnknownAttributeValue)attributeValue);
                }
            } catch (CodingException ex) {
                throw new CMSException("Cannot decode attribute " + objectID.getName() + ": " + ex.getMessage());
            }
        }

        return attributeValue;
    }

    /**
     * Get the signed attributes as a list.
     *
     * @return an array containing the signed attributes; an empty array if there are no signed attributes
     */
    public Attribute[] getSignedAttributes() {
        return this.signedAttributes.toArray();
    }

    /**
     * Get the signed attributes with the specified object identifier.
     *
     * @return an array containing the attributes specified by the given object identifier; null if there are no
     *    such attribute
     */
    public Attribute[] getSignedAttributes(ObjectID type) {
        return this.signedAttributes.getAttributes(type);
    }

    /**
     * Get the signed attributes.
     *
     * @return the SignedAttributes
     */
    public SignedAttributes getSignedAttrs() {
        return this.signedAttributes;
    }

    /**
     * Get the digest value included in the MessageDigest authenticated attribute value.
     *
     * @return the digest value
     * @exception CMSException if an error occurrs during accessing the signed attribute MessageDigest
     */
    public byte[] getSignedDigest() throws CMSException {
        byte[] digest = null;
        // A MessageDigest value exists only inside signed attributes, so their absence is an error
        // here and not a null result.
        if (this.signedAttributes.size() > 0) {
            try {
                AttributeValue attributeValue = getSignedAttributeValue(CMSMessageDigest.oid);
                if (attributeValue != null) {
                    CMSMessageDigest cmsMessageDigest;
                    if (attributeValue instanceof CMSMessageDigest) {
                        cmsMessageDigest = (CMSMessageDigest)attributeValue;
                    } else {
                        // A value not yet resolved to CMSMessageDigest is parsed again from its
                        // ASN.1 form.
                        cmsMessageDigest = new CMSMessageDigest(attributeValue.toASN1Object());
                    }
                    digest = cmsMessageDigest.getDigest();
                } else {
                    throw new CMSException("MessageDigest not included in signed attributes!");
                }
            } catch (CodingException isex) {
                throw new CMSException("Error parsing MessageDigest attribute: " + isex.toString());
            }
        } else {
            throw new CMSException("No signed attributes included!");
        }

         return digest;
    }

    /**
     * Get the signer identifier.
     */
    public SignerIdentifier getSignerId() {
        return this.signerId;
    }

    /**
     * Get the signer certificate identifier.
     */
    public CertificateIdentifier getSignerIdentifier() {
        return this.signerId.getCertificateIdentifier();
    }

    /**
     * Get the SigningCertificate authenticated attribute, if present.
     *
     * @return the SigningCertificate attribute value
     * @exception CMSException if an error occurrs during accessing the signed attribute SigningCertificate
     */
    public SigningCertificate getSigningCertificateAttribute() throws CMSException {
        SigningCertificate signingCert = null;
        Attribute[] signingCertificates = getSignedAttributes(ObjectID.signingCertificate);
        if ((signingCertificates != null) && (signingCertificates.length > 0)) {
            // At most one SigningCertificate attribute with exactly one value is accepted. An
            // attribute with a null value list yields null, and an empty value list is an error.
            if (signingCertificates.length > 1) {
                throw new CMSException("SignerInfo contains more than only one SigningCertificate attributes!");
            }
            try {
                // there should be only one value of this Attribute
                AttributeValue[] values = signingCertificates[0].getAttributeValues();
                if (values != null) {
                    int length = values.length;
                    if (length != 0) {
                        if (length > 1) {
                            throw new CMSException("SigningCertificate attribute contains more than only one value!");
                        }
                        AttributeValue value = values[0];
                        if (value instanceof SigningCertificate) {
                            signingCert = (SigningCertificate)value;
                        } else {
                            signingCert = new SigningCertificate(value.toASN1Object());
                        }
                        // The certificate check done by the attribute uses the same provider as
                        // this signer.
                        signingCert.setSecurityProvider(this.securityProvider);
                    } else {
                        throw new CMSException("SigningCertificate attribute must not be empty!");
                    }
                }
            } catch (CodingException ex) {
                throw new CMSException("Error when parsing SigningCertificate attribute: " + ex.getMessage());
            }
        }

        return signingCert;
    }

    /**
     * Get the SigningCertificateV2 authenticated attribute, if present.
     *
     * @return the SigningCertificateV2 attribute value
     * @exception CMSException if an error occurrs during accessing the signed attribute SigningCertificateV2
     */
    public SigningCertificateV2 getSigningCertificateV2Attribute() throws CMSException {
        SigningCertificateV2 signingCertV2 = null;
        Attribute[] signingCertificates = getSignedAttributes(SigningCertificateV2.oid);
        if ((signingCertificates != null) && (signingCertificates.length > 0)) {
            // Same rules as for SigningCertificate: one attribute with exactly one value.
            if (signingCertificates.length > 1) {
                throw new CMSException("SignerInfo contains more than only one SigningCertificateV2 attributes!");
            }
            try {
                // there should be only one value of this Attribute
                AttributeValue[] values = signingCertificates[0].getAttributeValues();
                if (values != null) {
                    int length = values.length;
                    if (length != 0) {
                        if (length > 1) {
                            throw new CMSException("SigningCertificateV2 attribute contains more than only one value!");
                        }
                        AttributeValue value = values[0];
                        if (value instanceof SigningCertificateV2) {
                            signingCertV2 = (SigningCertificateV2)value;
                        } else {
                            signingCertV2 = new SigningCertificateV2(value.toASN1Object());
                        }
                        signingCertV2.setSecurityProvider(this.securityProvider);
                    } else {
                        throw new CMSException("SigningCertificateV2 attribute must not be empty!");
                    }
                }
            } catch (CodingException ex) {
                throw new CMSException("Error when parsing SigningCertificateV2 attribute: " + ex.getMessage());
            }
        }

        return signingCertV2;
    }

   /**
     * Get the unsigned attribute with the specified object identifier.
     *
     * @param objectID the object identifier of the attribute value to be get
     * @return the specified attribute; or null, if not present
     */
    public Attribute getUnsignedAttribute(ObjectID objectID) {
        return this.unsignedAttributes.getAttribute(objectID);
    }

   /**
     * Get the unsigned attribute value with the specified object identifier.
     *
     * @param objectID the object identifier of the attribute value to be get
     * @return the specified attribute value; or null, if not present
     * @exception CMSException if the attribute cannot be decoded
     */
    public AttributeValue getUnsignedAttributeValue(ObjectID objectID) throws CMSException {
        AttributeValue attributeValue = null;
        Attribute matching = this.getUnsignedAttribute(objectID);
        if (matching != null) {
            try {
                attributeValue = matching.getAttributeValue();
                if (attributeValue instanceof UnknownAttributeValue) {
                    // Values of unknown type are resolved to a registered attribute class when one
                    // exists.
                    attributeValue = CMSAttributes.resolveAttributeValue((UnknownAttributeValue)attributeValue);
                }
            } catch (CodingException ex) {
                throw new CMSException("Cannot decode attribute " + objectID.getName() + ": " + ex.getMessage());
            }
        }

        return attributeValue;
    }

    /**
     * Get the unsigned attributes.
     *
     * @return an array containing the unsigned attributes;
     *    an empty array if there are no unsigned attributes
     */
    public Attribute[] getUnsignedAttributes() {
        return this.unsignedAttributes.toArray();
    }

    /**
     * Get the unsigned attributes with the specified object identifier.
     *
     * @return an array containing the attributes specified by the given object identifier; null if there are no
     *    such attribute
     */
    public Attribute[] getUnsignedAttributes(ObjectID type) {
        return this.unsignedAttributes.getAttributes(type);
    }

    /**
     * Get the version value.
     */
    public int getVersion() {
        return this.version.getVersion();
    }

    /**
     * Checks whether the given certificate is identified by the signer id and matches the
     * SigningCertificate / SigningCertificateV2 attributes, if present.
     * 
     * @param cert the certificate to check
     * @return true if the certificate is a signer certificate; false otherwise
     * @exception CMSException if a SigningCertificate attribute cannot be parsed or checked
     */
    public boolean isSignerCertificate(X509Certificate cert) throws CMSException {
        boolean isSignerCert = false;
        if (this.signerId.identifiesCert(cert)) {
            // The signer id has to match first. Without signed attributes, that match alone
            // decides.
            if (this.signedAttributes.size() == 0) {
                isSignerCert = true;
            } else {
                SigningCertificate attr1 = getSigningCertificateAttribute();
                // SigningCertificateV2 is assignable to SigningCertificate here, so both are
                // checked through the same call.
                SigningCertificate attr2 = getSigningCertificateV2Attribute();
                if (attr1 == null && attr2 == null) {
                    isSignerCert = true;
                } else {
                    try {
                        boolean matches = true;
                        // When both attributes are present, both have to match. A failed first
                        // check skips the second and gives false.
                        if (attr1 != null) {
                            matches = attr1.isSignerCertificate(cert);
                        }
                        if (matches) {
                            if (attr2 != null) {
                                matches = attr2.isSignerCertificate(cert);
                            }
                            isSignerCert = matches;
                        }
                    } catch (java.security.NoSuchAlgorithmException ex) {
                        throw new CMSException("Cannot check included SigningCertificate attribute: " +
                            "Algorithm not supported: " + ex.toString());
                    }
                }
            }
        }
        return isSignerCert;
    }

    /**
     * Remove the authenticated attribute with the specified object identifier, if present.
     *
     * @param type the object identifier of the attribute value to be removed
     */
    public void removeSignedAttribute(ObjectID type) {
        // A null type is ignored and leaves the attributes and the signature unchanged.
        if (type != null) {
            this.signedAttributes.removeAttribute(type);
            clearEncodedCache();
            // Same rule as when adding: a computed signature is dropped and later recalculated,
            // and an external one is kept.
            if (!this.signatureExternal) {
                this.signatureValue = null;
            }
        }
    }

    /**
     * Remove the unauthenticated attribute with the specified object identifier, if present.
     *
     * @param type the object identifier of the attribute value to be removed
     */
    public void removeUnSignedAttribute(ObjectID type) {
        if (type != null) {
            this.unsignedAttributes.removeAttribute(type);
        }
    }

    /**
     * Remove the unauthenticated attribute with the specified object identifier, if present.
     *
     * @param type the object identifier of the attribute value to be removed
     */
    public void removeUnsignedAttribute(ObjectID type) {
        if (type != null) {
            this.unsignedAttributes.removeAttribute(type);
        }
    }

    /**
     * Processes the signed attributes against the given content type, taking the
     * current signature value into account.
     *
     * @param oid The ObjecID of the ContentType (e.g. ObjectID.cms_data ... )
     * @exception CMSException if processing of the signed attributes fails
     */
    void updateSignedAttribute(ObjectID oid) throws CMSException {
        // The signature bytes passed on are null while no signature exists yet.
        clearEncodedCache();
        byte[] signatureBytes = (this.signatureValue != null) ? this.signatureValue.getValue() : null;
        Utils.verifyContentType(this.signedAttributes, signatureBytes, oid);
    }

    /**
     * Sets a reference to the signed data content which is used for signature calculations.
     *
     * @param contents the signed data content
     */
    void setContentSource(SignedDataContent contents) {
        this.content = contents;
    }

    /**
     * Sets the value of the encrypted digest. If this method is called, the signature is
     * not calculated when calling toASN1Object.
     *
     * @param encryptedDigest the value
     */
    public void setEncryptedDigest(byte[] encryptedDigest) {
        setSignatureValue(encryptedDigest);
    }

    /**
     * Set a new SecurityProvider to be used by this SignerInfo object.
     *
     * @param sProvider the provider to be used by this SignerInfo object;
     *   if set to <code>null</code> a default provider will be used
     */
    public void setSecurityProvider(SecurityProvider sProvider) {
        this.securityProvider = sProvider;
    }
    /**
     * Set the value of this signature. If this method is called, the
     * signature will not be calculated and this value will be used.
     *
     * @param signatureValue the signature
     */
    public void setSignatureValue(byte[] signatureValue) {
        // Passing null clears the value but still marks the signature as external, so the next
        // toASN1Object computes a new one.
        clearEncodedCache();
        this.signatureValue = (signatureValue == null) ? null : new SignatureValue(signatureValue);
        // An external value is not replaced by calculateSignature, and later changes to the signed
        // attributes no longer clear it.
        this.signatureExternal = true;
        // From now on, the signed attributes are encoded and verified in DER form only, with no
        // fallback encoding.
        this.signedAttributesDer = true;
    }

    /**
     * Set the authenticated attributes for this signer.
     * Old signedAttributes are replaced by the new attributes.
     *
     * @param attributes the authenticated attributes
     */
    public void setSignedAttributes(Attribute[] attributes) {
        this.signedAttributes.clearAll();
        this.signedAttributes.addAttributes(attributes);
        if (!this.signatureExternal) {
            this.signatureValue = null;
        }
    }

    /**
     * Set the unsigned attributes for this signer.
     * Old unsigned attributes are replaced by the new attributes.
     *
     * @param attributes the unauthenticated attributes
     */
    public void setUnsignedAttributes(Attribute[] attributes) {
        this.unsignedAttributes.clearAll();
        this.unsignedAttributes.addAttributes(attributes);
    }

    /**
     * Encode the given AlgorithmID and omit the AlgorithmParameters in case of DSA.
     *
     * @param aID The AlgorithmID to be encoded.
     * @return The encoded AlgorithmID
     */
    private ASN1Object encodeAlgorithmId(AlgorithmID aID) {
        ASN1Object algIDObj = null;
        String algorithmName = null;
        try {
            // If no implementation name is found, the name stays null and the identifier is
            // encoded normally, with its parameters.
            algorithmName = aID.getImplementationName();
        } catch (NoSuchAlgorithmException nsae) {};
        boolean omitNULL = false;
        if (algorithmName != null) {
            String name = algorithmName.toUpperCase(Locale.US);
            // "ECDSA" also contains "DSA", so it is excluded explicitly. Only plain DSA signature
            // algorithms lose their parameters.
            if (name.indexOf("DSA") != -1 && name.indexOf("ECDSA") == -1) {
                omitNULL = true;
            }
        }

        if (omitNULL) {
            // special handling for DSA: encode the algId without parameters
            aID.setParameter(null);
            algIDObj = aID.toASN1Object(false);
        } else {
            algIDObj = aID.toASN1Object();
        }

        return algIDObj;
    }

    /**
     * Return a tree of ASN1Objects representing this SignerInfo.
     *
     * @return a SignerInfo as an ASN.1 tree
     * @throws CodingException if the SignerInfo encoding fails
     */
    public ASN1Object toASN1Object() throws CodingException {
        SEQUENCE sequence = new SEQUENCE();

        try {
            sequence.addComponent(this.version.toASN1Object());
            // The signer id is written through RecipientIdentifier, which encodes the same
            // certificate identifier.
            sequence.addComponent(new RecipientIdentifier(this.signerId).toASN1Object());

            // Encode digest algorithm identifier.
            sequence.addComponent(this.digestAlgorithm.toASN1Object());

            // Must run before the signed attributes are added below, because it may insert the
            // MessageDigest attribute into them and it sets the signature value encoded further
            // down. With no signature yet, the signed attributes are encoded from the state left
            // by this call.
            calculateSignature();

            // signedAttrs is optional in the encoding and is written only when attributes exist,
            // using DER when signedAttributesDer is set.
            if (this.signedAttributes.size() > 0) {
                sequence.addComponent(this.signedAttributes.toTaggedASN1Object(this.signedAttributesDer));
            }

            // Encode signature algorithm identifier and the signature itself.
            sequence.addComponent(encodeAlgorithmId(this.signatureAlgorithm));
            sequence.addComponent(this.signatureValue.toASN1Object());

            // unsignedAttrs is optional and is written as [1] IMPLICIT SET only when attributes
            // exist.
            if (this.unsignedAttributes.size() > 0) {
                handleUnsignedAttributes(this.unsignedAttributes);
                SET unsignedAttrs = this.unsignedAttributes.toAsn1SET(true);
                sequence.addComponent(new CON_SPEC(1, unsignedAttrs, true));
            }
        } catch (Exception ex) {
            throw new CodingException(ex.toString());
        }

        return sequence;
    }

    /**
     * Returns a string representation of this object.
     */
    public String toString() {
        return toString(false);
    }

    /**
     * Returns a string representation of this object.
     */
    public String toString(boolean asASN1) {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("Version: " + this.version + "\n");

        stringBuffer.append("SignerID: {\n");
        Utils.printIndented(this.signerId.toString(), true, stringBuffer);
        stringBuffer.append("\n}\n");

        stringBuffer.append("DigestAlgorithm: " + this.digestAlgorithm + "\n");
        stringBuffer.append("SignatureAlgorithm: " + this.signatureAlgorithm + "\n");
        stringBuffer.append("SignatureValue: ");
        if (this.signatureValue != null) {
           byte[] signatureBytes = this.signatureValue.getValue();
           // Only the length and the leading bytes of the signature are printed.
           stringBuffer.append(signatureBytes.length + " Bytes [" + Util.toString(signatureBytes, 0, 5) + "...]");
        }
        stringBuffer.append("\n");

        stringBuffer.append("Signed Attributes: {\n");
        if (this.signedAttributes.size() > 0) {
            Utils.printIndented(this.signedAttributes.toString(), true, stringBuffer);
        }
        stringBuffer.append("\n}\n");

        stringBuffer.append("Unsigned Attributes: {\n");
        if (this.unsignedAttributes.size() > 0) {
            Utils.printIndented(this.unsignedAttributes.toString(), true, stringBuffer);
        }
        stringBuffer.append("\n}\n");

        return stringBuffer.toString();
    }

    /**
     * Verify this signature with the given public key. If the AuthenticatedAttributes are present,
     * they will be used in order to get the (just) signed digest and calculate the
     * original data digest. The ContentType will be checked to conform the encapsulated
     * ContentInfo.
     *
     * @param pubKey the public key used for the verification.
     * @exception CMSSignatureException if the SignerInfo or the verification has some problem.
     * @return true, if the signature is accepted; false, otherwise.
     */
    public boolean verifySignature(PublicKey pubKey) throws CMSSignatureException {
        byte[] digestWithEncalg = null;
        // The digest is computed from the content set by setContentSource, so this overload needs
        // a content source.
        try {
            digestWithEncalg = getDigest();
        } catch (CMSException csex) {
            throw new CMSSignatureException("Digest algorithm not available: " + csex.getMessage(), csex,
                    this.signerId);
        }
        return verifySignature(digestWithEncalg, pubKey);
    }

    /**
     * Verify this signature with the given public key and the provided content hash. If the AuthenticatedAttributes are
     * present, they will be used in order to get the (just) signed digest and compares it to the
     * given digest. The ContentType will be checked to conform the encapsulated ContentInfo.
     *
     * @param digest the digest of the signed content.
     * @param pubKey the public key used for the verification.
     * @exception CMSSignatureException if the SignerInfo or the verification has some problem.
     * @return true, if the signature is accepted; false, otherwise.
     */
    public boolean verifySignature(byte[] digest, PublicKey pubKey) throws CMSSignatureException {
        SecurityProvider sProvider = this.securityProvider;
        if (sProvider == null) {
            sProvider = SecurityProvider.getSecurityProvider();
        }

        CMSSignatureException signatureException = null;
        try {
            boolean valid = false;

            if (this.signedAttributes.size() > 0) {
                // The content digest is compared with the signed MessageDigest value before any
                // signature check. A mismatch raises an exception instead of returning false.
                if (!CryptoUtils.equalsBlock(digest, getSignedDigest())) {
                    throw new InvalidContentHashException("Content hash does not match to MessageDigest attribute value!",
                            this.signerId);
                }

                boolean signatureCleanup = false;
                byte[] signedValue = this.signedAttributes.encodeAttributes(signatureCleanup, this.signedAttributesDer);

                try {
                    valid = sProvider.verifySignatureFromSignedAttributes(this.signatureAlgorithm, this.digestAlgorithm,
                            pubKey, signedValue, this.signatureValue.getValue());
                } catch (java.security.SignatureException signEx) {
                    // The first verification failure is kept and reported instead of any later
                    // coding or general error, because it describes the real cause better.
                    signatureException = new CMSSignatureException(signEx, this.signerId);
                }

                // ok, now try it with a manually encoded set, because this is the way in the ASN1 structure
                if (!valid && !this.signedAttributesDer) {
                    byte[] encodedSignedAttributes = DerCoder.encode(this.signedAttributes.toAsn1SET(true));

                    if (!CryptoUtils.equalsBlock(signedValue, encodedSignedAttributes)) {
                        valid = sProvider.verifySignatureFromSignedAttributes(this.signatureAlgorithm,
                                this.digestAlgorithm, pubKey, encodedSignedAttributes, this.signatureValue.getValue());
                    }
                }

                // The ContentType attribute is checked only after the signature verified. A
                // missing attribute is an error only when a content source is set.
                if (valid) {
                    // check the ContentType attribute against the encapsulated content type
                    CMSContentType ctAttribute = null;
                    AttributeValue signedValueAttribute = getSignedAttributeValue(CMSContentType.oid);
                    if (signedValueAttribute != null) {
                        if (signedValueAttribute instanceof CMSContentType) {
                            ctAttribute = (CMSContentType)signedValueAttribute;
                        } else {
                            ctAttribute = new CMSContentType(signedValueAttribute.toASN1Object());
                        }
                    }
                    if (ctAttribute != null) {
                        if (this.content instanceof SignedDataStream
                                && !ctAttribute.get().equals(((SignedDataStream)this.content).getEncapsulatedContentType())){
                           throw new InvalidContentTypeException("ContentType attribute does not match to " +
                                   "eContentType of EncapsulatedContentInfo!", this.signerId);
                        }
                    } else if (this.content != null) {
                        throw new InvalidContentTypeException("Missing signed ContentType attribute!", this.signerId);
                    }
                }
            } else {
                // Without signed attributes, the signature is checked directly against the given
                // content digest.
                valid = sProvider.verifySignatureFromHash(this.signatureAlgorithm, this.digestAlgorithm, pubKey,
                        digest, this.signatureValue.getValue());
            }

            return valid;
        } catch (CodingException codex) {
            if (signatureException != null) {
                throw signatureException;
            }
            throw new CMSSignatureException("Error encoding signed attributes: " + codex.toString(), codex,
                    this.signerId);
        } catch (CMSSignatureException csex) {
            throw csex;
        } catch (Exception ex) {
            if (signatureException != null) {
                throw signatureException;
            }
            throw new CMSSignatureException(ex, this.signerId);
        }
    }
}
