package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.EncodeListener;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.attributes.CMSContentType;
import iaik.cms.attributes.CMSMessageDigest;
import iaik.utils.CryptoUtils;
import iaik.utils.EOFListener;
import iaik.utils.NotifyEOFInputStream;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.SecretKey;

public class AuthenticatedDataStream
    implements EncodeListener, ContentStream, EOFListener
{

    public static final int IMPLICIT = 1;

    public static final int EXPLICIT = 2;

    int version  = 0;

    OriginatorInfo originatorInfo;

    Vector recipientInfos = new Vector();

    AlgorithmID macAlgorithm;

    AlgorithmParameterSpec macParameters;

    private InputStreamMacEngine macEngine;

    int keySize;

    AlgorithmID digestAlgorithm;

    private InputStreamHashEngine hashEngine;

    private byte[] digest;

    ObjectID encapsulatedContentType;

    private InputStream inputStream;

    EncapsulatedContentInfoStream encapsulatedContent;

    CMSAttributes authenticatedAttributes = new CMSAttributes();

    byte[] mac;

    private byte[] computedMac;

    CMSAttributes unauthenticatedAttributes = new CMSAttributes();

    SecretKey macKey;

    /**
     * Default push-through size: 2 << 10 = 2048 bytes.
     */
    int blockSize = 2 << 10;

    int mode = IMPLICIT;

    SecurityProvider provider;

    DerInputStream derStream;

    boolean keyPending;

    boolean decoded = false;

    boolean macPreset = false;

    private static boolean debug = false;

    static {
        // Debug output is on only when the global CMS debug mode and this class flag are both set.
        debug = DebugCMS.getDebugMode() && debug;
    }

    /**
     * This method can be used by sub classes to create a basic AuthenticatedDataStream object.
     */
    protected AuthenticatedDataStream()
    {
    }

    /**
     * Creates an AuthenticatedDataStream object with the specified encapsulated content type,
     * content data, Mac algorithm, size of the Mac key in bits and otional Mac parameters.
     * 
     * @param contentType the object identifier of the encapsulated content
     * @param contentData the encapsulated content data input stream
     * @param macAlgorithm the algorithm to use for calculating the Mac
     * @param keySize the size of the Mac key in bits
     * @param macParameters optional Mac parameters
     * @param mode either one of IMPLICIT or EXPLICIT
     * @exception NoSuchAlgorithmException if the Mac algorithm is not supported
     * @exception NullPointerException if contentType or macAlgorithm is null
     * @exception IllegalArgumentException if an illegal mode is passed
     * @see AlgorithmParameterSpec
     */
    public AuthenticatedDataStream(ObjectID contentType, InputStream contentData, AlgorithmID macAlgorithm,
            int keySize, AlgorithmParameterSpec macParameters, int mode) throws NoSuchAlgorithmException
    {
        this(contentType, contentData, macAlgorithm, keySize, macParameters, null, mode, null);
    }

    /**
     * Creates an AuthenticatedDataStream object with the specified encapsulated content type,
     * content data, Mac algorithm, size of the Mac key in bits, optional Mac parameters and the
     * requested security provider.
     * 
     * @param contentType the object identifier of the encapsulated content
     * @param contentData the encapsulated content data input stream
     * @param macAlgorithm the algorithm to use for calculating the MAC
     * @param keySize the size of the Mac key in bits
     * @param macParameters optional Mac parameters
     * @param mode either one of IMPLICIT or EXPLICIT
     * @param provider the requested security provider, or <tt>null</tt> if the default security
     *            provider is preferred
     * @exception NoSuchAlgorithmException if the Mac algorithm is not supported by the specified
     *                provider
     * @exception NullPointerException if contentType or macAlgorithm is null
     * @exception IllegalArgumentException if an illegal mode is passed
     * @see AlgorithmParameterSpec
     */
    public AuthenticatedDataStream(ObjectID contentType, InputStream contentData, AlgorithmID macAlgorithm,
            int keySize, AlgorithmParameterSpec macParameters, int mode, SecurityProvider provider)
            throws NoSuchAlgorithmException
    {
        this(contentType, contentData, macAlgorithm, keySize, macParameters, null, mode, provider);
    }

    /**
     * Creates an AuthenticatedDataStream object with the specified encapsulated content type,
     * content data, Mac algorithm, the size of the Mac key in bits, optional Mac parameters and the
     * digest algorithm.
     * 
     * @param contentType the object identifier of the encapsulated content
     * @param contentData the encapsulated content data input stream
     * @param macAlgorithm the algorithm to use for calculating the MAC
     * @param keySize the size of the Mac key in bits
     * @param macParameters optional Mac parameters
     * @param digAlg digest algorithm <tt>null</tt> if not added
     * @param mode either one of IMPLICIT or EXPLICIT
     * @exception NoSuchAlgorithmException if the Mac algorithm is not supported
     * @exception NullPointerException if contentType or macAlgorithm is null
     * @exception IllegalArgumentException if an illegal mode is passed
     * @see AlgorithmParameterSpec
     */
    public AuthenticatedDataStream(ObjectID contentType, InputStream contentData, AlgorithmID macAlgorithm,
            int keySize, AlgorithmParameterSpec macParameters, AlgorithmID digAlg, int mode)
            throws NoSuchAlgorithmException
    {
        this(contentType, contentData, macAlgorithm, keySize, macParameters, digAlg, mode, null);
    }

    /**
     * Creates an AuthenticatedDataStream object with the specified encapsulated content type,
     * content data, Mac algorithm, the size of the Mac key in bits, optional Mac parameters and the
     * digest algorithm.
     * 
     * @param contentType the object identifier of the encapsulated content
     * @param contentData the encapsulated content data input stream
     * @param macAlgorithm the algorithm to use for calculating the MAC
     * @param keySize the size of the Mac key in bits
     * @param macParameters optional Mac parameters
     * @param digAlg digest algorithm <tt>null</tt> if not added
     * @param mode either one of IMPLICIT or EXPLICIT
     * @param provider the security provider to use to create the mac
     * @exception NoSuchAlgorithmException if the Mac algorithm is not supported
     * @exception NullPointerException if contentType or macAlgorithm is null
     * @exception IllegalArgumentException if an illegal mode is passed
     * @see AlgorithmParameterSpec
     */
    public AuthenticatedDataStream(ObjectID contentType, InputStream contentData, AlgorithmID macAlgorithm,
            int keySize, AlgorithmParameterSpec macParameters, AlgorithmID digAlg, int mode,
            SecurityProvider provider) throws NoSuchAlgorithmException
    {
        this();
        if (contentType == null)
            throw new NullPointerException("Cannot create AuthenticatedData. Missing encapsulated content type!");

        if (macAlgorithm == null)
            throw new NullPointerException("Cannot create AuthenticatedData from null mac algorithm!");

        if (mode != EXPLICIT &&
            mode != IMPLICIT)
            throw new IllegalArgumentException("Illegal mode specification: " + mode + "! Expected " +
                    IMPLICIT + " (implicit) or " + EXPLICIT + " (explicit)");

        this.encapsulatedContentType = contentType;
        this.inputStream = contentData;
        this.macAlgorithm = macAlgorithm;
        this.keySize = keySize;
        this.macParameters = macParameters;
        this.digestAlgorithm = digAlg;
        this.provider = provider;
        this.mode = mode;
        // Without content data no key is created now; setInputStream later creates the key and
        // engines.
        if (this.inputStream != null)
            initEngines(true);
    }

    /**
     * Creates an AuthenticatedDataStream object with the specified encapsulated content type,
     * content data, Mac/Hmac algorithm and the mac value.
     * 
     * @param contentType the object identifier of the encapsulated content
     * @param contentData the encapsulated content data input stream
     * @param macAlgorithm the algorithm to use for calculating the MAC
     * @param mac the mac value
     * @param digAlg digest algorithm <tt>null</tt> if not added
     * @param mode either one of IMPLICIT or EXPLICIT
     * @exception NullPointerException if contentType or macAlgorithm is null
     * @exception IllegalArgumentException if an illegal mode is passed
     * @see AlgorithmParameterSpec
     */
    public AuthenticatedDataStream(ObjectID contentType, InputStream contentData, AlgorithmID macAlgorithm,
            byte[] mac, AlgorithmID digAlg, int mode)
    {
        this();
        if (contentType == null)
            throw new NullPointerException("Cannot create AuthenticatedData. Missing encapsulated content type!");

        if (macAlgorithm == null)
            throw new NullPointerException("Cannot create AuthenticatedData from null mac algorithm!");

        if (mode != EXPLICIT &&
            mode != IMPLICIT)
            throw new IllegalArgumentException("Illegal mode specification: " + mode + "! Expected " + IMPLICIT +
                    " (implicit) or " + EXPLICIT + " (explicit)");

        this.encapsulatedContentType = contentType;
        this.inputStream = contentData;
        this.macAlgorithm = macAlgorithm;
        this.mac = mac;
        this.digestAlgorithm = digAlg;
        this.keyPending = false;
        this.mode = mode;
        // Because the MAC is preset, changing the authenticated attributes later will not clear
        // it, and no key is generated; recipients get the key given through setupMac.
        macPreset = true;
    }

    /**
     * Create AuthenticatedDataStream object from a DER encoded AuthenticatedDataStream.
     * 
     * @param inStream input stream with at least one AuthenticatedDataStream object DER encoded
     *            available
     * @exception CMSParsingException if the data that would specify the AuthenticatedDataStream is
     *                invalid.
     * @exception IOException if an error occurred while reading he AuthenticatedDataStream from the
     *                input stream
     */
    public AuthenticatedDataStream(InputStream inStream) throws CMSParsingException, IOException
    {
        this(inStream, null);
    }

    /**
     * Create AuthenticatedDataStream object from a DER encoded AuthenticatedDataStream and use the
     * specified SecurityProvider.
     * 
     * @param inStream input stream with at least one AuthenticatedDataStream object DER encoded
     *            available
     * @param provider the SecurityProvider to use.
     * @exception CMSParsingException if the data that would specify the AuthenticatedDataStream is
     *                invalid.
     * @exception IOException if an error occurred while reading he AuthenticatedDataStream from the
     *                input stream
     */
    public AuthenticatedDataStream(InputStream inStream, SecurityProvider provider) throws CMSParsingException,
            IOException
    {
        this();
        this.provider = provider;
        decode(inStream);
    }

    /**
     * Adds the provided RecipientInfo to this object.
     * 
     * @param recipientInfo the RecipientInfo to add
     */
    public void addRecipientInfo(RecipientInfo recipientInfo)
    {
        // A recipient with no provider of its own inherits this object's provider; an explicit one
        // is kept.
        if (recipientInfo.getSecurityProvider() == null)
            recipientInfo.setSecurityProvider(provider);
        recipientInfos.addElement(recipientInfo);
    }

    static Class recipientInfoClass;

    static Class loadClass(String className)
    {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    /**
     * Parse the AuthenticatedData from the input and decode it.
     * 
     * @exception CMSParsingException if the decoded ASN.1 structure violates the CMS standard.
     */
    public void decode(InputStream input) throws IOException, CMSParsingException
    {
        decoded = true;
        if (!(input instanceof DerInputStream)) {
            input = new DerInputStream(input);
        }
        // Both a full ContentInfo, which starts with an OBJECT IDENTIFIER, and a bare
        // AuthenticatedData SEQUENCE are accepted.
        DerInputStream tmpStream = ((DerInputStream)input).readSequence();
        // 6 is the ASN.1 OBJECT IDENTIFIER tag
        if (tmpStream.nextTag() == 6) {
            if (!tmpStream.readObjectID().equals(ObjectID.cms_authData))
                throw new CMSParsingException("Content type not AutheticatedData!");
            tmpStream = tmpStream.readContextSpecific().readSequence();
        }
        derStream = tmpStream;

        version = (derStream.readInteger()).intValue();

        if (derStream.nextIsContextSpecific()) {
            // implicitly tagged SEQUENCE
            int impTag = derStream.readContextSpecific(16);
            // Only tag [0] is allowed for the OriginatorInfo in this position.
            if (impTag != 0)
                throw new CMSParsingException("Invalid OriginatorInfo tag: " + impTag + "(Expected 0)");
            originatorInfo = new OriginatorInfo(derStream);
        }

        RecipientInfo[] tmpRecipientInfos = RecipientInfo.parseRecipientInfos(derStream, provider);
        recipientInfos = Util.getVector(tmpRecipientInfos);

        // failures to resolve the originator certificate are ignored
        if (originatorInfo != null && !originatorInfo.isEmpty()) {
            // Only key agreement recipients whose originator is given by a certificate identifier
            // get a public key; type 4 originators and lookup failures are skipped.
            for (int i = 0; i < tmpRecipientInfos.length; i++) {
                // 1: key agreement recipient info
                if (tmpRecipientInfos[i].getRecipientInfoType() != 1)
                    continue;

                KeyAgreeRecipientInfo keyAgree = (KeyAgreeRecipientInfo)tmpRecipientInfos[i];
                KeyIdentifier origin = keyAgree.getOriginator();
                if (origin == null ||
                    origin.getKeyIdType() == 4)
                    continue;
                try {
                    X509Certificate originCert = originatorInfo.getCertificate((CertificateIdentifier)origin);
                    if (originCert != null)
                        keyAgree.setOriginatorKeyPair(originCert.getPublicKey(), null);
                } catch (Exception ex) {
                    continue;
                }
            }
        }

        macAlgorithm = new AlgorithmID(derStream);

        if (derStream.nextIsContextSpecific()) {
            // implicitly tagged SEQUENCE
            int impTag = derStream.readContextSpecific(16);
            // Only tag [1] is allowed for the digest algorithm; a missing one leaves
            // digestAlgorithm null.
            if (impTag != 1)
                throw new CMSParsingException("Invalid digestAlgorithm tag: " + impTag + "(Expected 1)");
            digestAlgorithm = new AlgorithmID(derStream);
        }

        encapsulatedContent = new EncapsulatedContentInfoStream(derStream);
        encapsulatedContentType = encapsulatedContent.getContentType();
        // Without eContent the trailing fields follow straight away and are read here; with
        // content they are read only once the content stream hits EOF, through the notifyEOF
        // listener.
        if (!encapsulatedContent.hasContent()) {
            // no content included
            mode = EXPLICIT;

            // no content data follows the eContentType, so the remaining
            // fields can be parsed right away
            notifyEOF();
        }
        else {
            // content included
            inputStream = encapsulatedContent.getContentInputStream();
            // Wrapping the stream lets the remaining fields be parsed as soon as the caller has
            // read all of the content.
            inputStream = new NotifyEOFInputStream(inputStream);
            ((NotifyEOFInputStream)inputStream).addEOFListener(this);
        }

    }

    /*
     * (non-Javadoc)
     * @see iaik.asn1.EncodeListener#encodeCalled(iaik.asn1.ASN1Object, int)
     */
    public void encodeCalled(ASN1Object sequence, int index) throws CodingException
    {

        SET signedAttrsSet = null;
        if (authenticatedAttributes.size() > 0) {
            if (digestAlgorithm == null)
                throw new NullPointerException(
                        "Digest algorithm not allowed to be null when auth attributes are present!");
            // A MessageDigest attribute is added from the hash of the content read so far, so the
            // content stream must already be consumed; an attribute the caller set is kept as it
            // is.
            if (authenticatedAttributes.getAttribute(ObjectID.messageDigest) == null) {
                if (hashEngine == null)
                    throw new NullPointerException("Cannot calculate MessageDigest attribute! Digest engine not set!");
                byte[] contentDigest = hashEngine.getHash();

                authenticatedAttributes.addAttribute(new Attribute(new CMSMessageDigest(contentDigest)));
            }
            // The true argument is also used in verifyMac for attributes that were not decoded, so
            // sender and receiver encode the SET the same way.
            signedAttrsSet = authenticatedAttributes.toAsn1SET(true);
            sequence.addComponent(new CON_SPEC(2, signedAttrsSet, true));
        }

        if (mac == null) {
            try {
                // Without a digest algorithm the MAC is computed over the content stream itself;
                // with one, it is computed over the DER encoded authenticated attributes, which
                // carry the content digest.
                if (macEngine != null && digestAlgorithm == null)
                    mac = macEngine.getMac();
                else {
                    SecurityProvider provider = this.provider != null ? this.provider : SecurityProvider
                            .getSecurityProvider();
                    if (macKey == null)
                        throw new NullPointerException("Cannot create MAC with null key!");

                    if (signedAttrsSet == null)
                        throw new NullPointerException(
                                "Auth attributes have to be set if digest algorithm is present!");

                    // The attributes are encoded as a SET on their own, not as the
                    // context-specific [2] field, because that encoding is what the MAC covers.
                    byte[] data = DerCoder.encode(signedAttrsSet);
                    mac = provider.calculateMac(macAlgorithm, macKey, null, data);
                }

            } catch (Exception ex) {
                throw new CodingException("Mac calculation error: " + ex.toString());
            }
        }
        sequence.addComponent(new OCTET_STRING(mac));

        if (unauthenticatedAttributes.size() > 0) {
            sequence.addComponent(new CON_SPEC(3, unauthenticatedAttributes.toAsn1SET(), true));
        }

    }

    /**
     * Returns an attribute that may be included in the AuthenticatedAttributes of this
     * AuthenticatedData.
     * 
     * @param attrOID object id of the attribute
     * @return the requested attribute, or <code>null</code> if this AuthenticateData does not
     *         contain an attribute with the given object id.
     */
    public Attribute getAuthenticatedAttribute(ObjectID attrOID)
    {
        return authenticatedAttributes.getAttribute(attrOID);
    }

    /**
     * Return all authenticated attributes included in this AuthenticatedData.
     * 
     * @return the authenticated attributes of this AuthenticatedData stream object returns an empty
     *         array if no attributes are present
     */
    public Attribute[] getAuthenticatedAttributes()
    {
        return authenticatedAttributes.toArray();
    }

    /**
     * gets the digest stored in an included MessageDigest authenticated attribute
     * 
     * @return the extracted digest
     * @exception CMSException if the attribute is missing or cannot be parsed
     */
    public byte[] getAuthenticatedDigest() throws CMSException
    {
        byte[] signedContentDigest = null;
        Attribute signedAttr = authenticatedAttributes.getAttribute(CMSMessageDigest.oid);

        if (signedAttr != null) {
            try {
                AttributeValue attrValue = signedAttr.getAttributeValue();
                if (attrValue != null) {
                    CMSMessageDigest receivedDigest = (attrValue instanceof CMSMessageDigest) ? (CMSMessageDigest)attrValue
                            : new CMSMessageDigest(attrValue.toASN1Object());
                    signedContentDigest = receivedDigest.getDigest();
                }
            } catch (CodingException ex) {
                throw new CMSException("Error parsing MessageDigest attribute: " + ex.getMessage());
            }
        }
        if (signedContentDigest == null)
            throw new CMSException("Message digest not included in signed attributes!");

        return signedContentDigest;
    }

    /**
     * Get the block size for push-through encoder. The encoder calculates the Mac from the
     * specified contents inputStream.
     * 
     * @return the block size used internally by this object in bytes
     **/
    public int getBlockSize()
    {
        return blockSize;
    }

    /**
     * Returns the object identifier of the contentType of this content stream.
     * 
     * @return the content type as ObjectID object
     */
    public ObjectID getContentType()
    {
        return ObjectID.cms_authData;
    }

    /**
     * Returns the digest algorithm set for this AuthenticatedDataStream.
     * 
     * @return the digest Algorithm
     */
    public AlgorithmID getDigestAlgorithm()
    {
        return digestAlgorithm;
    }

    /**
     * Returns the object identifier of the content type of the encapsulated data.
     * 
     * @return object identifier of the content type of the encapsulated data
     */
    public ObjectID getEncapsulatedContentType()
    {
        return encapsulatedContentType;
    }

    /**
     * Gets the input stream which supplies data to encoder. The encoder calculates the MAC from
     * data available on the contentsInputStream (i.e., the MAC covers the supplied contents).
     * 
     * @return Get the source input stream.
     **/
    public InputStream getInputStream()
    {
        return inputStream;
    }

    /**
     * Get the MAC value.
     * 
     * @return the mac
     **/
    public byte[] getMac()
    {
        return mac;
    }

    /**
     * Get the MAC algorithm id.
     * 
     * @return Mac algorithm identifier
     **/
    public AlgorithmID getMacAlgorithm()
    {
        return macAlgorithm;
    }

    /**
     * Returns the mode of this AuthenticateDataStream.
     * 
     * @return mode IMPLICIT ( == 1) or EXPLICIT ( == 2)
     */
    public int getMode()
    {
        return mode;
    }

    /**
     * Return the included orginatorInfo, if any.
     * 
     * @return the orginatorInfo or <tt>null</tt> if there is none
     */
    public OriginatorInfo getOriginatorInfo()
    {
        return originatorInfo;
    }

    /**
     * Gets the RecipientInfo object corresponding to the provided key identifier from this
     * AuthenticatedDataStream object.
     * 
     * @param keyId the KeyIdentifier for which to get the corresponding RecipientInfo
     * @return the RecipientInfo object which is intended for the recipient identified by keyId, or
     *         <tt>null</tt> if there is none
     */
    public RecipientInfo getRecipientInfo(KeyIdentifier keyId)
    {
        Enumeration en = recipientInfos.elements();
        RecipientInfo ri;
        while (en.hasMoreElements()) {
            ri = (RecipientInfo)en.nextElement();
            if (ri.isRecipientInfoFor(keyId))
                return ri;
        }
        return null;
    }

    /**
     * Gets the RecipientInfo object corresponding to the provided certificate from this
     * AuthenticatedDataStream object.
     * 
     * @param cert the certificate for which to get the corresponding RecipientInfo
     * @return the RecipientInfo object which is intended for the recipient identified by cert, or
     *         <tt>null</tt> if there is none
     */
    public RecipientInfo getRecipientInfo(X509Certificate cert)
    {
        Enumeration en = recipientInfos.elements();
        RecipientInfo ri;
        while (en.hasMoreElements()) {
            ri = (RecipientInfo)en.nextElement();
            if (ri.isRecipientInfoFor(cert) != null)
                return ri;
        }
        return null;
    }

    /**
     * Gets RecipientInfo objects included in this AutheticatedDataStream object.
     * 
     * @return Returns the included RecipientInfo objects.
     */
    public RecipientInfo[] getRecipientInfos()
    {
        // The RecipientInfo class is loaded on first use and cached for building the typed array.
        return ((RecipientInfo[])Util.toArray(recipientInfos,
                recipientInfoClass != null ? recipientInfoClass : (recipientInfoClass = loadClass("iaik.cms.RecipientInfo"))));
    }

    /**
     * Gets all RecipientInfo objects of the given type included in this AuthenticatedDataStream
     * object
     * 
     * @param type type of RecipientInfo wanted
     * @return Returns array of requested RecipientInfo objects.
     */
    public RecipientInfo[] getRecipientInfos(int type)
    {
        Enumeration en = recipientInfos.elements();
        Vector elements = new Vector();
        RecipientInfo ri;

        while (en.hasMoreElements()) {
            ri = (RecipientInfo)en.nextElement();
            if (ri.getRecipientInfoType() == type)
                elements.addElement(ri);
        }

        RecipientInfo[] result = new RecipientInfo[elements.size()];
        elements.copyInto(result);
        return result;
    }

    /**
     * Get the SecurityProvider that will be used.
     * 
     * @return the SecurityProvider
     */
    public SecurityProvider getSecurityProvider()
    {
        return provider;
    }

    /**
     * Returns an attribute that may be included in the UnauthenticatedAttributes of this
     * AuthenticatedData.
     * 
     * @param attrOID object id of the attribute
     * @return the requested attribute, or <code>null</code> if this AuthenticateData does not
     *         contain an attribute with the given object id.
     */
    public Attribute getUnauthenticatedAttribute(ObjectID attrOID)
    {
        return unauthenticatedAttributes.getAttribute(attrOID);
    }

    /**
     * Return all unauthenticated attributes included in this AuthenticatedData.
     * 
     * @return the unauthenticated attributes of this AuthenticatedData stream object returns an empty
     *         array if no attributes are present
     */
    public Attribute[] getUnauthenticatedAttributes()
    {
        return unauthenticatedAttributes.toArray();
    }

    /**
     * Returns the syntax version number of this AuthenticatedDataStream object.
     * 
     * @return the syntax version number of this AuthenticatedDataStream object
     */
    public int getVersion()
    {
        return version;
    }

    /**
     * newKey creates and stores a fresh MAC key and marks it for wrapping to recipients; with
     * false the existing macKey is used.
     */
    private void initEngines(boolean newKey) throws NoSuchAlgorithmException
    {
        if (macAlgorithm == null)
            throw new NullPointerException("Cannot init Mac computation with null Mac algorithm!");

        if (inputStream == null)
            throw new NullPointerException("Cannot init Mac computation for null content data!");

        SecurityProvider provider = this.provider != null ? this.provider : SecurityProvider.getSecurityProvider();
        if (newKey) {
            macKey = provider.generateKey(macAlgorithm, keySize);
            keyPending = true;
        }

        // With a digest algorithm only the content hash is computed here, because the MAC is later
        // taken over the authenticated attributes rather than the content.
        if (digestAlgorithm != null) {
            hashEngine = provider.getInputStreamHashEngine(digestAlgorithm, inputStream);
            // The content stream is replaced by the engine's stream, so callers must read through
            // getInputStream() for the hash or MAC to be computed.
            inputStream = hashEngine.getInputStream();
        }
        else
            try {
                macEngine = provider.getInputStreamMacEngine(macAlgorithm, macKey, macParameters, inputStream);
                inputStream = macEngine.getInputStream();
            } catch (InvalidKeyException ex) {
                // Key and parameter errors are rethrown as NoSuchAlgorithmException to fit this
                // method's declared exceptions.
                throw new NoSuchAlgorithmException("Invalid Mac key: " + ex.getMessage());
            } catch (InvalidAlgorithmParameterException ex) {
                throw new NoSuchAlgorithmException("Invalid Mac parameters: " + ex.getMessage());
            }
    }

    /**
     * Called when the end of the content data is reached. Parses the data after the content.
     */
    public void notifyEOF() throws IOException
    {
        if (derStream.nextIsContextSpecific()) {
            try {
                // implicitly tagged SET
                int authTag = derStream.readContextSpecific(17);
                if (authTag != 2)
                    throw new IOException("Error parsing unauthenticated attributes. Invalid tag: " + authTag
                            + " (Expected 2).");
                authenticatedAttributes = new CMSAttributes(derStream);
                // Authenticated attributes that appear without a digest algorithm are rejected,
                // since the digest they hold could not be recomputed.
                if (digestAlgorithm == null)
                    throw new NullPointerException(
                            "Parsing error: Digest algorithm not allowed to be null when auth attributes are present!");
            } catch (CodingException ex) {
                throw new IOException("Error parsing authenticated attributes: " + ex.getMessage());
            }
        }

        mac = derStream.readOctetStringByteArray();

        if (derStream.nextIsContextSpecific()) {
            try {
                // implicitly tagged SET
                int unauthTag = derStream.readContextSpecific(17);
                if (unauthTag != 3)
                    throw new IOException(
                            "Error parsing unauthenticated attributes. Invalid tag: " + unauthTag + " (Expected 3).");
                unauthenticatedAttributes = new CMSAttributes(derStream);
            } catch (CodingException ex) {
                throw new IOException("Error parsing unauthenticated attributes: " + ex.getMessage());
            }
        }

        // The end-of-contents marker is read only for provider versions 3.16 and later.
        if (Utils.getIaikProviderVersion() >= 3.16) {
            derStream.readEOC();
        }
    }

    /**
     * <p>
     * Set the authenticated attributes of this AuthenticateData Stream. A ContentType attribute
     * included is checked against the encapsulated content type.
     * </p>
     * 
     * @param authAttrs the authAttrs to set
     */
    public void setAuthenticatedAttributes(Attribute[] authAttrs)
    {
        if (authAttrs != null && authAttrs.length > 0) {
            if (digestAlgorithm == null)
                throw new NullPointerException("Cannot set authenticated attributes. Digest algorithm is null!");
            CMSAttributes tmpAttr = new CMSAttributes(authAttrs);
            try {
                // A ContentType attribute among the new attributes must match the encapsulated
                // content type.
                Utils.verifyContentType(tmpAttr, mac, encapsulatedContentType);
            } catch (CMSException ex) {
                throw new CMSRuntimeException(ex.getMessage());
            } catch (Throwable ex) {
                throw new CMSRuntimeException("Error checking ContentType attribute: " + ex.toString());
            }
            authenticatedAttributes = tmpAttr;
        }
        else
            authenticatedAttributes.clearAll();
        // Changing the attributes invalidates a computed MAC and the cached digest values, but a
        // MAC passed to the constructor is kept.
        if (!macPreset) {
            mac = null;
            digest = null;
            computedMac = null;
        }
    }

    /**
     * Set the block size (push-through size) for Mac calculation to <code>blockSize</code> bytes.
     * 
     * @param blockSize the block size to use internally
     **/
    public void setBlockSize(int blockSize)
    {
        this.blockSize = blockSize;
    }

    /**
     * Set the input stream which supplies data to encoder. The encoder calculates the MAC from data
     * available on the contentsInputStream (i.e., the MAC covers the supplied contents).
     * 
     * @param source the source input stream.
     **/
    public void setInputStream(InputStream source)
    {
        inputStream = source;
        // Engines are set up only when there is no MAC yet or the object was decoded; a MAC
        // preset on a locally built object is left as it is.
        if (inputStream != null && (mac == null || decoded)) {
            digest = null;
            computedMac = null;
            try {
                // A decoded object keeps the received key setup rather than generating a new
                // key.
                initEngines(!decoded);
            } catch (Exception ex) {
                // revert the inputstream
                inputStream = source;
            }
        }
    }

    /**
     * Sets the originator info field of this authenicatedData object.
     * 
     * @param originatorInfo the originator info object to set
     */
    public void setOriginatorInfo(OriginatorInfo originatorInfo)
    {
        // The version is worked out again from the originator info: 3 for other revocation info or
        // other certificates, 1 for attribute certificate type 2, and 0 otherwise.
        version = 0;
        this.originatorInfo = originatorInfo;
        if (this.originatorInfo != null) {
            if (this.originatorInfo.getRevocationInfoChoices().containsOtherRevocationInfos()) {
                version = 3;
            }
            else {
                CertificateSet certs = this.originatorInfo.getCertificateSet();
                if (certs.containsOtherCertificates())
                    version = 3;
                else if (certs.getAttributeCertificateType() == 2)
                    version = 1;
            }
        }

    }

    /**
     * Set new RecipientInfo objects that will be included in the AutheticatedDataStream object.
     * 
     * @param recipientInfos the RecipientInfos that shall be included in the message. The source
     *            array may be changed and used for future calls.
     * @see #addRecipientInfo(RecipientInfo)
     */
    public void setRecipientInfos(RecipientInfo[] recipientInfos)
    {
        this.recipientInfos.removeAllElements();
        for (int i = 0; i < recipientInfos.length; i++) {
            addRecipientInfo(recipientInfos[i]);
        }
    }

    /**
     * Sets the security provider to use.
     * 
     * @param provider provider a security provider.
     */
    public void setSecurityProvider(SecurityProvider provider)
    {
        this.provider = provider;
        if (recipientInfos != null) {
            Object[] elements = Util.toArray(recipientInfos);
            for (int i = 0; i < elements.length; i++) {
                RecipientInfo ri = (RecipientInfo)elements[i];
                if (ri.getSecurityProvider() == null) {
                    ri.setSecurityProvider(this.provider);
                }
            }
        }
    }

    /**
     * <p>
     * Set the unauthenticated attributes of this AuthenticatedData.
     * </p>
     * 
     * @param unauthAttrs the unauthAttrs to set
     */
    public void setUnauthenticatedAttributes(Attribute[] unauthAttrs)
    {
        unauthenticatedAttributes = new CMSAttributes(unauthAttrs);
    }

    /**
     * Setup the Mac engine using the private key of the
     * <code>idx</code>-th recipient.
     * Calling this method is not necessary if this object has been created with
     * the AutheticatedDataStream(InputStream) constructor.
     * @param key the private key of the recipient.
     * @param idx index of the recipient to use to setup the engine
     */
    public SecretKey setupMac(Key key, int idx) throws CMSException, NoSuchAlgorithmException, InvalidKeyException
    {
        // idx indexes the recipient list in insertion or decoding order; an index out of range
        // throws ArrayIndexOutOfBoundsException.
        RecipientInfo ri = (RecipientInfo)recipientInfos.elementAt(idx);
        macKey = ri.decryptKey(key, null, macAlgorithm.getImplementationName());
        setupMac(macKey);
        return macKey;
    }

    /**
     * Setup the Mac engine using the private key of the recipient identified by
     * the given key identifier.
     * Calling this method is not necessary if this object has been created with
     * the AutheticatedDataStream(InputStream) constructor.
     * @param key the private key of the recipient.
     * @param rid the key identifier of the public key associated with
     * the given key.
     */
    public SecretKey setupMac(Key key, KeyIdentifier rid) throws CMSException, NoSuchAlgorithmException,
            InvalidKeyException
    {

        RecipientInfo ri = getRecipientInfo(rid);
        if (ri == null)
            throw new CMSException("No recipient for the given recipient identifier included!");
        macKey = ri.decryptKey(key, rid, macAlgorithm.getImplementationName());
        setupMac(macKey);
        return macKey;
    }

    /**
     * Setup the Mac engine using the private key of the recipient identified by
     * the given certificate.
     * Calling this method is not necessary if this object has been created with
     * the AutheticatedDataStream(InputStream) constructor.
     * @param key the private key associated with the given certificate.
     * @param cert the public key certificate of a recipient.
     */
    public SecretKey setupMac(Key key, X509Certificate cert) throws CMSException, NoSuchAlgorithmException,
            InvalidKeyException
    {
        RecipientInfo ri = null;
        Enumeration en = recipientInfos.elements();
        CertificateIdentifier rid = null;
        while (en.hasMoreElements()) {
            ri = (RecipientInfo)en.nextElement();
            rid = ri.isRecipientInfoFor(cert);
            if (rid != null)
                break;
        }
        // ri is the last recipient checked, so it is used only when a matching identifier was
        // found.
        if (rid == null)
            throw new CMSException("No recipient for the given recipient identifier included!");
        macKey = ri.decryptKey(key, rid, macAlgorithm.getImplementationName());
        setupMac(macKey);
        return macKey;
    }

    /**
     * Setup the Mac engine using the symmetric key.
     * Calling this method is not necessary if this object has been created with
     * the AutheticatedDataStream(InputStream) constructor.
     */
    public void setupMac(SecretKey key) throws CMSException, NoSuchAlgorithmException, InvalidKeyException
    {
        macKey = key;
        // a locally built message wraps this key for each recipient info when it is encoded
        keyPending = !decoded;
        // With no content stream the key is only stored; the engines are built when setInputStream
        // is called.
        if (inputStream != null)
            initEngines(false);
    }

    /**
     * Get the ASN.1 encoding of this AuthenticatedDataStream using the block size set for
     * this object.
     * 
     * @exception CMSException if not all necessary data has been specified.
     * @return the ASN.1 encoding of this AuthenticatedDataStream object
     */
    public ASN1Object toASN1Object() throws CMSException
    {
        return toASN1Object(-1);
    }

    protected ASN1Object toASN1Object(int blockSize) throws CMSException
    {

        Enumeration en;

        // A zero or negative block size falls back to the size set on this object.
        if (blockSize <= 0)
            blockSize = this.blockSize;

        if (encapsulatedContentType == null)
            throw new NullPointerException("Encapsulated content type not set.");

        if (recipientInfos == null || recipientInfos.size() == 0)
            throw new NullPointerException("No recipients specified.");

        if (macAlgorithm == null)
            throw new NullPointerException("No Mac algorithm specified.");

        // The MAC key is wrapped for every recipient only once; keyPending is cleared so a second
        // encoding does not wrap it again, and recipients added afterwards do not get it.
        if (macKey != null && keyPending) {
            // encrypt key for included recipients
            en = recipientInfos.elements();
            while (en.hasMoreElements()) {
                RecipientInfo ri = (RecipientInfo)en.nextElement();
                ri.encryptKey(macKey);
            }
            keyPending = false;
        }

        ConstructedType authDataSeq = new SEQUENCE(true);
        authDataSeq.addComponent(new INTEGER(version));
        if (originatorInfo != null && !originatorInfo.isEmpty())
            authDataSeq.addComponent(new CON_SPEC(0, originatorInfo.toASN1Object(), true));
        authDataSeq.addComponent(RecipientInfo.createRecipientInfos(recipientInfos));
        // Absent MAC parameters are left out of the encoding instead of being written as an ASN.1
        // NULL.
        if (macAlgorithm.getParameter() == null)
            macAlgorithm.encodeAbsentParametersAsNull(false);
        authDataSeq.addComponent(macAlgorithm.toASN1Object());
        if (digestAlgorithm != null) {
            authDataSeq.addComponent(new CON_SPEC(1, digestAlgorithm.toASN1Object(), true));
        }
        // With no content stream the eContent is omitted, just as in EXPLICIT mode, and the MAC
        // still has to come from a key or a preset value.
        if (mode == EXPLICIT || inputStream == null)
            encapsulatedContent = new EncapsulatedContentInfoStream(encapsulatedContentType);
        else {
            encapsulatedContent = new EncapsulatedContentInfoStream(inputStream, encapsulatedContentType);
            encapsulatedContent.setBlockSize(blockSize);
        }
        authDataSeq.addComponent(encapsulatedContent.toASN1Object());
        // add EncodeListener here, to get notified if ASN1Object is encoded.
        authDataSeq.addEncodeListener(this, 1, authDataSeq.countComponents() - 1);

        return authDataSeq;
    }

    /**
     * Returns a textual description of this AuthenticateDataStream.
     * 
     * @return a textual description of this AuthenticateDataStream of the properties
     */
    public String toString()
    {
        return toString(false);
    }

    /**
     * Returns a textual description of this AuthenticatedDataStream.
     * 
     * @param details whether to print all properties of recipient infos and the encapsulated
     *            content info.
     * @return a textual description of this AuthenticatedDataStream of the properties
     */
    public String toString(boolean details)
    {
        StringBuffer dest = new StringBuffer();

        dest.append("Version: " + version + "\n");
        if (originatorInfo != null && !originatorInfo.isEmpty())
            dest.append("OriginatorInfo: " + originatorInfo + "\n");

        dest.append("RecipientInfos: " + recipientInfos.size() + "\n");
        if (details) {
            for (int i = 0; i < recipientInfos.size(); i++) {
                dest.append("RecipientInfo " + (i + 1) + ": {\n");
                Utils.printIndented(((RecipientInfo)recipientInfos.elementAt(i)).toString(), true, dest);
                dest.append("\n}\n");
            }
        }
        dest.append("MacAlgorithm: " + macAlgorithm + "\n");
        if (digestAlgorithm != null)
            dest.append("DigestAlgorithm: " + digestAlgorithm + "\n");
        dest.append("EncapsulatedContentInfo: {\n");
        if (encapsulatedContent != null)
            Utils.printIndented(encapsulatedContent.toString(details), true, dest);
        dest.append("\n}\n");

        if (authenticatedAttributes.size() > 0) {
            dest.append("Authenticated Attributes: {\n");
            Utils.printIndented(authenticatedAttributes.toString(), true, dest);
            dest.append("\n}\n");
        }
        dest.append("Mac: ");
        // Only the first 5 MAC bytes are printed.
        if (mac != null)
            dest.append(mac.length + " bytes [" + Util.toString(mac, 0, 5) + "...]\n");

        if (unauthenticatedAttributes.size() > 0) {
            dest.append("Unauthenticated attributes: {\n");
            Utils.printIndented(unauthenticatedAttributes.toString(), true, dest);
            dest.append("\n}");
        }
        return dest.toString();
    }

    /**
     * Verifies the Mac/HMac of this AuthenticatedDataStream.
     **/
    public boolean verifyMac() throws CMSMacException
    {
        SecurityProvider provider = this.provider != null ? this.provider : SecurityProvider.getSecurityProvider();

        if (macAlgorithm == null)
            throw new NullPointerException("Cannot verify Mac. Mac algorithm not allowed to be null!");

        if (macKey == null)
            throw new NullPointerException("Cannot verify Mac. Mac key is null!");

        try {
            // Parameters come from the MAC algorithm identifier if the provider can extract them;
            // any failure leaves the previous value in place.
            macParameters = provider.getAlgorithmParameterSpec(macAlgorithm);
        } catch (Exception ex) {
        }

        try {
            if (authenticatedAttributes.size() > 0) {
                // we have authenticated attributes. so we have to check the content type here
                AttributeValue contentTypeValue = null;
                Attribute contentTypeAttr = authenticatedAttributes.getAttribute(CMSContentType.oid);
                if (contentTypeAttr != null) {
                    contentTypeValue = contentTypeAttr.getAttributeValue();
                    if (contentTypeValue != null) {
                        CMSContentType cTypeObject = (contentTypeValue instanceof CMSContentType) ? (CMSContentType)contentTypeValue
                                : new CMSContentType(contentTypeValue.toASN1Object());
                        if (!cTypeObject.get().equals(encapsulatedContentType))
                            throw new InvalidContentTypeException();
                    }
                }

                // When authenticated attributes are present a ContentType attribute is required,
                // and its value must equal the encapsulated content type.
                if (contentTypeValue == null)
                    throw new InvalidContentTypeException("Missing ContentType attribute!");

                // same thing for the digest
                if (digestAlgorithm == null)
                    throw new NullPointerException(
                            "Cannot verify Mac. Digest algorithm not allowed to be null when auth attributes are present!");

                if (digest == null) {
                    if (hashEngine == null)
                        throw new NullPointerException("Cannot verify Mac. Digest engine not initialized!");
                    // The digest is cached, because the hash engine can only be read once the
                    // content has been consumed and repeated calls must compare against the same
                    // value.
                    digest = hashEngine.getHash();
                }
                // The content digest is checked against the MessageDigest attribute before the MAC
                // over the attributes, so altered content is reported as a hash error.
                if (!CryptoUtils.equalsBlock(digest, getAuthenticatedDigest()))
                    throw new InvalidContentHashException();
                // Decoded attributes keep their received encoding, while locally built ones are
                // encoded with the flag used at send time; a mismatch changes the bytes and so the
                // MAC.
                byte[] data = DerCoder.encode(authenticatedAttributes.toAsn1SET(!decoded));

                byte[] myMac = provider.calculateMac(macAlgorithm, macKey, macParameters, data);
                return CryptoUtils.equalsBlock(mac, myMac);
            }
            else {
                if (computedMac == null) {
                    if (macEngine == null)
                        throw new NullPointerException("Cannot verify Mac. Mac engine not initialized!");
                    // The computed MAC is cached so verifyMac can be called more than once after
                    // the content stream has been read.
                    computedMac = macEngine.getMac();
                }

                return CryptoUtils.equalsBlock(computedMac, mac);
            }

        } catch (CodingException ex) {
            throw new CMSMacException("Error encoding authenticated attributes: " + ex.toString());
        } catch (Exception ex) {
            throw new CMSMacException(ex.toString());
        }
    }

    /**
     * Writes the ASN.1 encoding of this AuthenticatedDataStream object to the given output stream.
     * @param out the output stream to write data to
     **/
    public void writeTo(OutputStream out) throws IOException
    {
        try {
            DerCoder.encodeTo(toASN1Object(), out);
        } catch (CMSException ex) {
            throw new IOException(ex.toString());
        }
    }

    /**
     * Writes the ASN.1 encoding of this AuthenticatedDataStream object to the given output stream
     * using the given pull/push through size.
     * @param out the output stream to write data to
     * @param blockSize the input stream push-through size in bytes
     **/
    public void writeTo(OutputStream out, int blockSize) throws IOException
    {
        try {
            DerCoder.encodeTo(toASN1Object(blockSize), out);
        } catch (CMSException ex) {
            throw new IOException(ex.toString());
        }
    }
}
