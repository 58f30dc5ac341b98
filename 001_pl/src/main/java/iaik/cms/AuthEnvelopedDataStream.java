package iaik.cms;

import iaik.asn1.ASN;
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
import iaik.security.cipher.CCMCMSParameterSpec;
import iaik.security.cipher.GCMParameterSpec;
import iaik.utils.EOFListener;
import iaik.utils.NotifyEOFInputStream;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.SecretKey;

/**
     * Implementation for the AuthEnvelopedData Content Type of CMS.
     * <pre>
     * The following grammar describes the Syntax of an AuthEnvelopedData:
     *
     * AuthEnvelopedData ::= SEQUENCE {
     *      version INTEGER,
     *      originatorInfo [0] OriginatorInfo OPTIONAL,
     *      recipientInfos RecipientInfos,
     *      authEncryptedContentInfo EncryptedContentInfo,
     *      authAttrs [1] IMPLICIT AuthAttributes OPTIONAL,
     *      mac MessageAuthenticationCode,
     *      unauthAttrs [2] IMPLICIT UnauthAttributes OPTIONAL }
     *
     * AuthAttributes ::= SET OF Attribute
     *
     * AuthAttribute ::= Attribute
     *
     * MessageAuthenticationCode ::= OCTET STRING
     *
     * UnauthAttributes ::= SET OF Attribute
     *
     * UnauthAttribute ::= Attribute
     *
     * </pre>
     * The security provider assigned to this object is passed on to all RecipientInfo
     * objects and to the EncryptedContentInfo that have no security provider of their own.
     *
     * @see iaik.cms.EnvelopedData
     * @see iaik.asn1.structures.Attribute
     */
    public class AuthEnvelopedDataStream implements EncodeListener, ContentStream, EOFListener {

    /**
     * Constructing a non initialized AuthEnvelopedDataStream object.
     *
     */
    protected AuthEnvelopedDataStream() {
    }


    /**
     * Constructs an AuthEnvelopedDataStream object with the given content to encrypt and
     * using the given content encryption algorithm.
     * This AuthEnvelopedDataStream object can be used to encrypt the given content by specifying the encryption
     * keys for all recipients by addRecipientInfo() or setRecipientInfos. Finally, the toASN1Object() method
     * is used to build the ASN.1 structure as a ASN1Object for encoding.
     *
     * @param contentType
     *               The content OID of the data to be protected a
     * @param toEnvelope
     *               The InputStream with the data to be protected.
     * @param algorithm
     *               The content encryption algorithm to be used.
     */
    public AuthEnvelopedDataStream(ObjectID contentType, InputStream toEnvelope, AlgorithmID algorithm) {
        this(contentType, toEnvelope, algorithm, -1, null);
    }


    /**
     * Constructs an AuthEnvelopedDataStream object with the given content to encrypt and
     * using the given content encryption algorithm.
     * This AuthEnvelopedDataStream object can be used to encrypt the given content by specifying the encryption
     * keys for all recipients by addRecipientInfo() or setRecipientInfos. Finally, the toASN1Object() method
     * is used to build the ASN.1 structure as a ASN1Object for encoding. For specifying the key size
     * for the generated content encryption key, use the parameter keyType.
     *
     * @param contentType
     *               The content OID of the data to be protected a
     * @param toEnvelope
     *               The InputStream with the data to be protected.
     * @param algorithm
     *               The content encryption algorithm to be used.
     * @param keyType
     *               The content encryption key size to be used for encryption.
     */
    public AuthEnvelopedDataStream(ObjectID contentType, InputStream toEnvelope, AlgorithmID algorithm,
                                   int keyType) {
        this(contentType, toEnvelope, algorithm, keyType, null);
    }


    /**
     * Constructs an AuthEnvelopedDataStream object with the given content to encrypt and
     * using the given content encryption algorithm.
     * This AuthEnvelopedDataStream object can be used to encrypt the given content by specifying the encryption
     * keys for all recipients by addRecipientInfo() or setRecipientInfos. Finally, the toASN1Object() method
     * is used to build the ASN.1 structure as a ASN1Object for encoding. For specifying the key size
     * for the generated content encryption key, use the parameter keyType.
     *
     * @param contentType
     *               The content OID of the data to be protected a
     * @param toEnvelope
     *               The InputStream with the data to be protected.
     * @param algorithm
     *               The content encryption algorithm to be used.
     * @param keyType
     *               The content encryption key size to be used for encryption.
     * @param provider
     *               The default Security provider to be used for internally SecurityProviderRequired objects.
     *               Can be null, in which case the default SecurityProvider is used.
     */
    public AuthEnvelopedDataStream(ObjectID contentType, InputStream toEnvelope, AlgorithmID algorithm,
                                   int keyType, SecurityProvider provider)
    {
        this();
        this.securityProvider = provider;
        this.keyType = keyType;
        this.contentEncryptionAlgorithm = algorithm;

        encryptedContentInfo = new EncryptedContentInfoStream(contentType, toEnvelope);
        encryptedContentInfo.setSecurityProvider(this.securityProvider);
        encryptedContentInfo.setAuthEncrypted(true);
    }


    /**
     * Creates an AuthEnvelopedDataStream object by decoding the given input stream.
     * The decrypted data can be obtained by getInputStream() after the cipher has been set up.
     *
     * @param inStream
     *               The stream containing the ASN.1 encoded AuthEnvelopedData.
     *
     * @exception java.io.IOException
     *                   If the structure cannot be parsed, i.e. if it has the wrong format.
     * @exception CMSParsingException
     *                   If the cms message cannot be parsed, i.e. if it has the wrong format.
     */
    public AuthEnvelopedDataStream(InputStream inStream)
    throws CMSParsingException, IOException {
        this(inStream, (SecurityProvider)null);
    }

    /**
     * Builds a AuthEnvelopedData object with the given content to encrypt and
     * using the given content encryption algorithm.
     * After creation of this object, the method setRecipientInfos must be used
     * for setting the recipient infos.
     *
     * @param inStream
     *               The content to encrypt
     * @param algorithm
     *               The content encryption algorithm to be used.
     */
    public AuthEnvelopedDataStream(InputStream inStream, AlgorithmID algorithm) {
        this(ObjectID.cms_data, inStream, algorithm, -1, null);
    }

    /**
     * Builds a AuthEnvelopedData object with the given content to encrypt and
     * using the given content encryption algorithm.
     * After creation of this object, the method setRecipientInfos must be used
     * for setting the recipient infos.
     *
     * @param inStream
     *               The content to encrypt
     * @param algorithm
     *               The content encryption algorithm to be used.
     * @param keyType
     *               The content encryption key size to be used for encryption.
     */
    public AuthEnvelopedDataStream(InputStream inStream, AlgorithmID algorithm,
                           int keyType)
    {
        this(ObjectID.cms_data, inStream, algorithm, keyType, null);
    }

    /**
     * Creates an AuthEnvelopedDataStream object by decoding the given input stream.
     * The decrypted data can be obtained by getInputStream() after the cipher has been set up.
     *
     * @param inStream
     *               The stream containing the ASN.1 encoded AuthEnvelopedData.
     * @param provider
     *               The default Security provider to be used for internally SecurityProviderRequired objects.
     *               Can be null, in which case the default SecurityProvider is used.
     *
     * @exception CMSParsingException
     *                   If the cms message cannot be parsed, i.e. if it has the wrong format.
     * @exception java.io.IOException
     *                   If the structure cannot be parsed, i.e. if it has the wrong format.
     */
    public AuthEnvelopedDataStream(InputStream inStream, SecurityProvider provider)
    throws CMSParsingException, IOException
    {
        this();
        this.securityProvider = provider;
        decode(inStream);
    }


    /**
     * Builds a AuthEnvelopedDataStream object with the given RecipientInfo
     * and EncryptedContentInfo parameters. EncryptedContentInfo can be given
     * in encrypted form, so no data encryption is applied here. This method can be used if
     * an encrypted structure already exists. The AuthEnvelopedDataStream object can then be
     * used to decrypt the given encrypted EncryptedContentInfo.
     *
     * @param recipientInfoArray
     *               The components of the recipient infos structure.
     * @param encryptedContentInfo
     *               The encrypted EncryptedContentInfo structure.
     */
    public AuthEnvelopedDataStream(RecipientInfo[] recipientInfoArray,
                                   EncryptedContentInfoStream encryptedContentInfo)
    {
        this();
        setRecipientInfos(recipientInfoArray);
        this.encryptedContentInfo = encryptedContentInfo;
        this.encryptedContentInfo.setAuthEncrypted(true);
        this.contentEncryptionAlgorithm = this.encryptedContentInfo.getContentEncryptionAlgorithm();
    }


    /**
     * The recipient inherits this object's provider only if it has none of its own; a null
     * argument throws.
     */
    public void addRecipientInfo(RecipientInfo toAdd) {
        if (toAdd.getSecurityProvider() == null)
            toAdd.setSecurityProvider(this.securityProvider);
        recipientInfos.addElement(toAdd);
    }

    /**
     * Builds encryption parameters only for CCM and GCM when the algorithm carries no parameters
     * yet; returns null in every other case, including a non-null existing parameter.
     */
    static AlgorithmParameterSpec buildParameterSpec(AlgorithmID algorithmID, byte[] argAAD, long cipherTextLength) throws Exception {
        // test for CCM, which has a special parameter spec
        boolean ccmCheck;
        AlgorithmParameterSpec parameterSpec = null;

        if (algorithmID == null) {
            throw new NullPointerException("Content authenticated encryption algorithm must not be null!");
        }

        if (algorithmID.getParameter() == null) {
            // parameters are only created here for CCM and GCM; for all other algorithms none are set
            ccmCheck = algorithmID.equals(AlgorithmID.aes128_CCM) || algorithmID.equals(AlgorithmID.aes192_CCM) || algorithmID.equals(AlgorithmID.aes256_CCM);

            // With AAD set but an algorithm that is neither CCM nor GCM, the result stays null and
            // the AAD reaches the cipher only through setAdditionalAuthenticatedData.
            if (argAAD != null) {
                if (ccmCheck) {
                    // this is a CCM AlgorithmID - the procedure is identical for each key size - thus handle it together.
                    parameterSpec = new CCMCMSParameterSpec(cipherTextLength, argAAD, null, null);
                }
                else if (algorithmID.equals(AlgorithmID.aes128_GCM) || algorithmID.equals(AlgorithmID.aes192_GCM) || algorithmID.equals(AlgorithmID.aes256_GCM)) {
                    // this is a GCM AlgorithmID - the procedure is identical for each key size
                    {
                        // generate parameters according to CMS specification
                        parameterSpec = new GCMParameterSpec(argAAD, null);
                    }
                }
            }
            else if (ccmCheck && cipherTextLength > 0){
                // pass length for length block (required for CBC-MAC)
                parameterSpec = new CCMCMSParameterSpec(cipherTextLength, null, null, null);
            }
        }

        return parameterSpec;
    }

    /**
     * Decodes this object from the given inputstream.
     *
     * @param inStream
     *                 The input stream to read from.
     *
     * @exception IOException
     *                 If an error occurs reading from the input stream.
     * @exception CMSParsingException
     *                 If the structure cannot be parsed, i.e. if it has the wrong format.
     */
    public void decode(InputStream inStream)
    throws IOException, CMSParsingException {
        if (!(inStream instanceof DerInputStream))
            inStream = new DerInputStream(inStream);

        DerInputStream derIn = ((DerInputStream)inStream).readSequence();
        // A leading OBJECT IDENTIFIER means a ContentInfo wrapper, whose type must be
        // AuthEnvelopedData; without one, the stream is taken as the bare structure.
        if (derIn.nextTag() == 6) { // 6 == OBJECT IDENTIFIER
            // read type
            if (!derIn.readObjectID().equals(ObjectID.cms_authEnvelopedData))
                throw new CMSParsingException("Content type not AuthEnvelopedData!");
            // skip content header
            derInput = derIn.readContextSpecific().readSequence();
        }
        else {
            // no type
            derInput = derIn;
        }

        // read version
        version = derInput.readInteger().intValue();

        if (derInput.nextIsContextSpecific()) {
            // read optional originator info
            int tag = derInput.readContextSpecific(16); // 16 == [0] imp.
            // Only [0] may appear before the recipient infos; any other context tag is rejected.
            if (tag != 0) {
                throw new CMSParsingException("Invalid OriginatorInfo tag: " + tag);
            }
            originatorInfo = new OriginatorInfo(derInput);
        }

        // read recipient infos
        RecipientInfo[] infos = RecipientInfo.parseRecipientInfos(derInput, securityProvider);
        recipientInfos = Util.getVector(infos);

        // An empty OriginatorInfo is skipped; only certificate-based originators are resolved from
        // it.
        if ((originatorInfo != null) && !originatorInfo.isEmpty()) {
            // find those KeyAgreeRecipientInfos whose senders orginator key must be extracted from the OriginatorInfo
            for (int i = 0; i < infos.length; i++) {
                if (infos[i].getRecipientInfoType() == 1) { // key agreement recipient info
                    KeyAgreeRecipientInfo keyAgreeRecipientInfo = (KeyAgreeRecipientInfo)infos[i];
                    KeyIdentifier originator = keyAgreeRecipientInfo.getOriginator();
                    if (originator != null) {
                        // Type 4 carries the originator public key directly, so only other
                        // identifier types are looked up as certificates.
                        if (originator.getKeyIdType() != 4) { // 4: originator public key, not a certificate identifier
                            try {
                                // Lookup failures are swallowed so that parsing continues; the
                                // originator key then stays unset.
                                X509Certificate orgCert = originatorInfo.getCertificate((CertificateIdentifier)originator);
                                if (orgCert != null) {
                                    keyAgreeRecipientInfo.setOriginatorKeyPair(orgCert.getPublicKey(), null);
                                }
                            } catch (Exception e) {
                                // ignore, just leave OriginatorPublicKey null
                            }
                        }
                    }
                }
            }
        }

        // read encrypted content and the other attributes
        parseContentInfo(derInput);
    }

    /**
     * Appends authAttrs [1], the MAC and unauthAttrs [2] in the order the grammar requires; called
     * after the encrypted content is encoded.
     */
    public void encodeCalled(ASN1Object object, int index) throws CodingException {
        if (authenticatedAttributes != null && authenticatedAttributes.size() > 0) {
            // must be authenticated utilizing the AAD
            SET authAttrsSet = authenticatedAttributes.toAsn1SET(true);
            object.addComponent(new CON_SPEC(1, authAttrsSet, true));
        }
        // authenticated encrypted content info
        if (mac == null) {
            // was not yet set, so do it now!
            mac = encryptedContentInfo.getMac();
        }
        // An absent MAC is written as an empty OCTET STRING so the mandatory field is still
        // present.
        object.addComponent((mac == null)? new OCTET_STRING(new byte[0]) : new OCTET_STRING(mac));
        if (unauthenticatedAttributes != null && unauthenticatedAttributes.size() > 0) {
            // set unauthenticated attributes
            SET unAuthAttrsSet = unauthenticatedAttributes.toAsn1SET(true);
            object.addComponent(new CON_SPEC(2, unAuthAttrsSet, true));
        }
    }

    /**
     * Gets the specified authenticated attribute.
     *
     * @param oid
     *               The object id of the attribute to be returned.
     * @return the requested attribute.
     *
     * @see Attribute
     * @see ObjectID
     */
    public Attribute getAuthenticatedAttribute(ObjectID oid) {
        return (authenticatedAttributes != null)? authenticatedAttributes.getAttribute(oid) : null;
    }


    /**
     * Gets all authenticated attributes.
     *
     * @return all authenticated attributes.
     *
     * @see Attribute
     */
    public Attribute[] getAuthenticatedAttributes() {
        return (authenticatedAttributes == null)? new Attribute[0] : authenticatedAttributes.toArray();
    }

    /**
     * Gets the block size used for decoding and encoding this object.
     *
     * @return the block size used for decoding and encoding this object.
     */
    public int getBlockSize() {
        return blockSize;
    }

    /**
     * Gets the content type of this CMS Object.
     *
     * @return the content type of this CMS Object.
     */
    public ObjectID getContentType() {
        return ObjectID.cms_authEnvelopedData;
    }


    /**
     * Gets the EncryptedContentInfo containing the content and the encryption property of this data object.
     *
     * @return the EncryptedContentInfo structure.
     */
    public EncryptedContentInfoStream getEncryptedContentInfo() {
        return encryptedContentInfo;
    }


    /**
     * Gets the input stream of the content.
     *
     * @return the input stream of the content.
     */
    public InputStream getInputStream() {
        return encryptedContentInfo.getInputStream();
    }


    /**
     * Gets the MessageAuthenticationCode of this data.
     * Note, that this value is only available after decoding/encoding this data object.
     *
     * @return the MessageAuthenticationCode of this data.
     */
    public byte[] getMac() {
        return mac;
    }


    /**
     * Gets the OriginatorInfo of this data object. The OriginatorInfo contains the
     * sender certificate and CRLs.
     *
     * @return the OriginatorInfo of this data object.
     */
    public OriginatorInfo getOriginatorInfo() {
        return originatorInfo;
    }

    /**
     * Gets the RecipientInfo for the recipient specified by the given KeyIdentifier.
     * That is, the RecipientInfo for the specified recipient.  If no such recipient is
     * present null is returned.
     *
     * @return the RecipientInfo for the specified identifier.
     */
    public RecipientInfo getRecipientInfo(KeyIdentifier keyIdentifier) {
        for (Enumeration recipientInfoEnum = recipientInfos.elements(); recipientInfoEnum.hasMoreElements();) {
            RecipientInfo recipientInfo = (RecipientInfo)recipientInfoEnum.nextElement();
            if (recipientInfo.isRecipientInfoFor(keyIdentifier)) {
                return recipientInfo;
            }
        }
        return null;
    }

    /**
     * Gets the RecipientInfo for the recipient specified by the given Certificate.
     * That is, the RecipientInfo for which the given certificate is used as recipient
     * certificate. If no such recipient is present null is returned.
     *
     * @return the RecipientInfo for the specified certificate.
     */
    public RecipientInfo getRecipientInfo(X509Certificate certificate) {
        for (Enumeration recipientInfoEnum = recipientInfos.elements(); recipientInfoEnum.hasMoreElements();) {
            RecipientInfo recipientInfo = (RecipientInfo)recipientInfoEnum.nextElement();
            if (recipientInfo.isRecipientInfoFor(certificate) != null) {
                return recipientInfo;
            }
        }
        return null;
    }


    /**
     * Gets the recipient infos contained in this data object.
     * The RecipientInfos hold the information of the recipients of this data object.
     *
     * @return the recipient infos contained in this data object.
     *
     * @see RecipientInfo
     * @see KeyTransRecipientInfo
     * @see KeyAgreeRecipientInfo
     */
    public RecipientInfo[] getRecipientInfos() {
        return (RecipientInfo[])Util.toArray(recipientInfos, RecipientInfo.class);
    }


    /**
     * Retrieves all RecipientInfos with the specified type.
     *
     * @param type
     *               The RecipientInfo type.
     * @return the recipient infos contained in this data object with the specified type.
     *
     * @see RecipientInfo
     */
    public RecipientInfo[] getRecipientInfos(int type) {
        Enumeration recipientInfoEnum = this.recipientInfos.elements();
        Vector foundRecipientInfos = new Vector();
        RecipientInfo recipientInfo;
        while (recipientInfoEnum.hasMoreElements()) {
            recipientInfo = (RecipientInfo)recipientInfoEnum.nextElement();
            if (recipientInfo.getRecipientInfoType() == type)
                foundRecipientInfos.addElement(recipientInfo);
        }
        RecipientInfo[] result = new RecipientInfo[foundRecipientInfos.size()];
        foundRecipientInfos.copyInto(result);
        return result;
    }


    /**
     * Returns the security provider.
     *
     * @return The security provider used by this object for internal generation of security relevant instances.
     */
    public SecurityProvider getSecurityProvider() {
        return securityProvider;
    }

    /**
     * Gets the specified unauthenticated attribute.
     *
     * @param oid
     *               The object id of the attribute to be returned.
     * @return the requested attribute.
     *
     * @see Attribute
     * @see ObjectID
     */
    public Attribute getUnauthenticatedAttribute(ObjectID oid) {
        return (unauthenticatedAttributes != null)? unauthenticatedAttributes.getAttribute(oid) : null;
    }


    /**
     * Gets all unauthenticated attributes.
     *
     * @return all unauthenticated attributes.
     *
     * @see Attribute
     */
    public Attribute[] getUnauthenticatedAttributes() {
        return (unauthenticatedAttributes == null)? new Attribute[0] : unauthenticatedAttributes.toArray();
    }


    /**
     * Gets the version of this AuthEnvelopedData object.
     *
     * @return the Version of this AuthEnvelopedData object.
     */
    public int getVersion() {
        return version;
    }

    /**
     * Reads the attributes and the MAC following the encrypted content.
     * It is invoked after the content data have been consumed from the stream returned by getInputStream().
     *
     * @exception IOException if an error occurrs while reading the attributes
     */
    public void notifyEOF() throws IOException {
        // check for further attributes present
        if (derInput.nextIsContextSpecific()) {
            try {
                // Tag 1 is authAttrs; the authenticated attributes are re-encoded and handed over
                // as AAD, so this must run before the MAC can be verified.
                int tag = derInput.readContextSpecific(17); // return universal non-primitive SET
                if (tag != 1) {
                    throw new IOException("Error parsing authenticated attributes. Invalid tag: " + tag);
                }
                // The re-encoding below, not the received bytes, becomes the AAD, so verification
                // only matches if toAsn1SET(true) reproduces the sender's encoding.
                authenticatedAttributes = new CMSAttributes(derInput);
                if (authenticatedAttributes != null && authenticatedAttributes.size() > 0) {
                    SET authAttrsSet = authenticatedAttributes.toAsn1SET(true);
                    // pass the encoded attributes as AAD to the content info
                    encryptedContentInfo.setAdditionalAuthenticatedData(DerCoder.encode(authAttrsSet));
                }
            }
            catch (CodingException e) {
                throw new IOException("Error parsing authenticated attributes: " + e.getMessage());
            }
        }

        // read MAC
        mac = derInput.readOctetStringByteArray();

        // check for further attributes present
        if (derInput.nextIsContextSpecific()) {
            try {
                int tag = derInput.readContextSpecific(17); // return universal non-primitive SET
                // Only tag 2 is valid after the MAC; a stray tag 1 here means authenticated
                // attributes appeared out of order.
                if (tag != 2) {
                    throw new IOException("Error parsing unauthenticated attributes. Invalid tag: " + tag);
                }
                unauthenticatedAttributes = new CMSAttributes(derInput);
            }
            catch (CodingException e) {
                throw new IOException("Error parsing unauthenticated attributes: " + e.getMessage());
            }
        }

        // read End Of Contents Octet to complete reading
        if (Utils.getIaikProviderVersion() >= 3.16) {
            derInput.readEOC();
        }
    }

    /**
     * Parses the content info of this data object.
     *
     * @param derIn
     *               The DerInputStream to read from.
     *
     * @exception CMSParsingException
     *                   If the structure cannot be parsed, i.e. if it has the wrong format.
     * @exception IOException
     *                   It the data cannot be read.
     */
    void parseContentInfo(DerInputStream derIn)
    throws IOException, CMSParsingException {
        // now read the rest
        derIn = derIn.readSequence();
        // read EncryptedContentInfo
        ObjectID contentType = derIn.readObjectID();

        contentEncryptionAlgorithm = new AlgorithmID(derIn);
        // CCM and GCM content is read completely into an EncryptedContentInfo
        if (contentEncryptionAlgorithm.equals(AlgorithmID.aes128_CCM) ||
                contentEncryptionAlgorithm.equals(AlgorithmID.aes192_CCM) ||
                contentEncryptionAlgorithm.equals(AlgorithmID.aes256_CCM) ||
                contentEncryptionAlgorithm.equals(AlgorithmID.aes128_GCM) ||
                contentEncryptionAlgorithm.equals(AlgorithmID.aes192_GCM) ||
                contentEncryptionAlgorithm.equals(AlgorithmID.aes256_GCM)) {
            // For CCM and GCM the whole encrypted content is read into memory here rather than
            // streamed, so a large message is held entirely in memory.
            encryptedContentInfo = new EncryptedContentInfo(contentType, contentEncryptionAlgorithm);
            encryptedContentInfo.setSecurityProvider(securityProvider);
            encryptedContentInfo.setAuthEncrypted(true);
            encryptedContentInfo.parse(derIn);

            // don't forget to call some methods here which are normally called by the NotifyEOFInputStream
            notifyEOF();
        }
        else {
            encryptedContentInfo = new EncryptedContentInfoStream(contentType, contentEncryptionAlgorithm);
            encryptedContentInfo.setSecurityProvider(securityProvider);
            encryptedContentInfo.setAuthEncrypted(true);
            encryptedContentInfo.parse(derIn);

            // try to register at the encrypted content info for reading the rest of the attributes
            if (encryptedContentInfo.inputStream != null) {
                // wraps the data input by a notify EOF input stream
                encryptedContentInfo.inputStream = new NotifyEOFInputStream(encryptedContentInfo.inputStream);
                ((NotifyEOFInputStream)encryptedContentInfo.inputStream).addEOFListener(this);
            }
        }
    }

    /**
     * Sets the authenticated attributes for this data object.
     *
     * @param attributes
     *               An array of authenticated attributes.
     *
     * @see Attribute
     */
    public void setAuthenticatedAttributes(Attribute[] attributes) {
        authenticatedAttributes = (attributes == null)? null : new CMSAttributes(attributes);
    }


    /**
     * Sets the block size used for decoding and encoding this object.
     *
     * @param blockSize
     */
    public void setBlockSize(int blockSize) {
        this.blockSize = blockSize;
    }


    /**
     * Sets the expected input data length of the content.
     * This value is used if CCM is the cipher algorithm.
     *
     * @param length
     *
     * @exception IllegalArgumentException
     *                   If the passed input length is negative.
     */
    public void setInputLength(long length) throws IllegalArgumentException {
        // Zero is accepted, but buildParameterSpec treats a zero length like an unknown one for
        // CCM without AAD.
        if (length < 0) {
            throw new IllegalArgumentException("Data input Length must not be negative");
        }
        inputLength = length;
    }


    /**
     * Sets the input stream of the content.
     * Using the given InputStream, data is encrypted when calling toASN1Object().
     *
     * @param is
     */
    public void setInputStream(InputStream is) {
        if(encryptedContentInfo != null)
            encryptedContentInfo.setInputStream(is);
        else
            throw new NullPointerException("Cannot set content input stream. Internal EncryptedContentInfo not initialized!");
    }

    /**
     * Sets the MessageAuthenticationCode of this data.
     *
     * @param mac
     *               The MessageAuthenticationCode of this data.
     */
    public void setMac(byte[] mac) {
        this.mac = mac;
    }

    /**
     * Sets the OriginatorInfo of this data object. The OriginatorInfo contains the
     * sender certificate and CRLs.
     *
     * @param originatorInfo
     *               The OriginatorInfo of this data object.
     */
    public void setOriginatorInfo(OriginatorInfo originatorInfo) {
        this.originatorInfo = originatorInfo;
    }

    /**
     * Sets the RecipientInfos for this data object.
     * The RecipientInfos hold the information of the recipients of this data object.
     *
     * @param recipientInfoArray
     *               The recipient infos of this data object in an array.
     *
     * @see RecipientInfo
     */
    public void setRecipientInfos(RecipientInfo[] recipientInfoArray) {
        // Replaces all recipients; a null array throws after the old recipients have already been
        // removed.
        recipientInfos.removeAllElements();
        for (int i = 0; i < recipientInfoArray.length; i++) {
            addRecipientInfo(recipientInfoArray[i]);
        }
    }


    /**
     * Sets the security provider.
     *
     * @param provider
     *                 The default security provider. Used internally for all objects requiring a security provider, but has not yet been provided with one.
     *                 May be null, in which case the default security provider is used.
     */
    public void setSecurityProvider(SecurityProvider provider) {
        // Pushes the provider only to parts that have none, so explicitly set providers are never
        // overwritten.
        this.securityProvider = provider;
        if (recipientInfos != null) {
            Object[] recipientInfosArray = Util.toArray(recipientInfos);
            for (int i = 0; i < recipientInfosArray.length; i++) {
                RecipientInfo recipientInfo = (RecipientInfo)recipientInfosArray[i];
                if (recipientInfo.getSecurityProvider() == null) {
                    recipientInfo.setSecurityProvider(this.securityProvider);
                }
            }
        }
        if ((encryptedContentInfo != null) && (encryptedContentInfo.getSecurityProvider() == null)) {
            encryptedContentInfo.setSecurityProvider(provider);
        }

    }


    /**
     * Sets the unauthenticated attributes for this data object.
     *
     * @param attributes
     *               An array of unauthenticated attributes.
     *
     * @see Attribute
     */
    public void setUnauthenticatedAttributes(Attribute[] attributes) {
        unauthenticatedAttributes = (attributes == null)? null : new CMSAttributes(attributes);
    }

    /**
     * Sets up the cipher for decrypting the content with the given content encryption key.
     * For CCM and GCM the parameters are taken from the content encryption algorithm.
     */
    public void setupCipher(Key key) throws CMSException, NoSuchAlgorithmException, InvalidKeyException {
        // depending on the algorithm id we need different parameter spec classes
        AlgorithmParameterSpec paramSpec = null;
        ASN1Object asn1SpecObject = contentEncryptionAlgorithm.getParameter();
        boolean ccmCheck;

        // Without parameters, or for algorithms other than CCM and GCM, paramSpec stays null and
        // the plain setupCipher(key) is used.
        if (asn1SpecObject != null) {
            ccmCheck = contentEncryptionAlgorithm.equals(AlgorithmID.aes128_CCM) ||
                    contentEncryptionAlgorithm.equals(AlgorithmID.aes192_CCM) ||
                    contentEncryptionAlgorithm.equals(AlgorithmID.aes256_CCM);
            if (ccmCheck ||
                    contentEncryptionAlgorithm.equals(AlgorithmID.aes128_GCM) ||
                    contentEncryptionAlgorithm.equals(AlgorithmID.aes192_GCM) ||
                    contentEncryptionAlgorithm.equals(AlgorithmID.aes256_GCM)) {

                String algName = contentEncryptionAlgorithm.getName();
                // parameters present - check for correct encoding
                try {
                    // expect sequence of octet string and integer
                    if (!asn1SpecObject.isA(ASN.SEQUENCE)) {
                        throw new CMSException("Invalid " + algName + " parameter encoding! Expected SEQUENCE!");
                    }
                    // CCM and GCM parameters must be exactly a nonce OCTET STRING followed by an
                    // ICV length INTEGER; anything else is rejected before any cipher is created.
                    if (asn1SpecObject.countComponents() != 2) {
                        throw new CMSException("Invalid number of " + algName + " parameter compontents! Expected 2!");
                    }

                    // first is the nonce
                    ASN1Object component = asn1SpecObject.getComponentAt(0);
                    if (!component.isA(ASN.OCTET_STRING)) {
                        throw new CMSException("Invalid nonce component of " + algName + " parameter! Expected OCTET STRING!");
                    }
                    byte[] iv = (byte[])component.getValue();

                    // second is the ICV length
                    component = asn1SpecObject.getComponentAt(1);
                    if (!component.isA(ASN.INTEGER)) {
                        throw new CMSException("Invalid ICVlen component of " + algName + " parameter! Expected INTEGER!");
                    }
                    // ICV length in the parameters; for example a value of 16 means a 16-byte tag.
                    int tagLength = ((BigInteger)component.getValue()).intValue();

                    // the encoded authenticated attributes are the AAD
                    byte[] argAAD = null;
                    // The AAD is the DER encoding of the authenticated attributes as a SET; when
                    // there are none, argAAD stays null and no AAD is set.
                    if (authenticatedAttributes != null && authenticatedAttributes.size() > 0) {
                        SET authAttrsSet = authenticatedAttributes.toAsn1SET(true);
                        argAAD = DerCoder.encode(authAttrsSet);
                        // required to build the MAC
                        encryptedContentInfo.setAdditionalAuthenticatedData(argAAD);
                    }

                    // check the algorithm and set the parameters
                    if (ccmCheck) {
                        // this is a CCM AlgorithmID - the procedure is identical for each key size - thus handle it together.
                        long length = inputLength;
                        // For CCM the content length must be known up front; when none was set, it
                        // is taken from the content already read into memory.
                        if (length <= 0 && encryptedContentInfo instanceof iaik.cms.EncryptedContentInfo) {
                            byte[] encryptedContent = ((iaik.cms.EncryptedContentInfo) encryptedContentInfo).getContent();
                            if (encryptedContent != null) {
                                // The mask keeps the length non-negative; an int array length is
                                // never negative, so the value is unchanged.
                                length = (long) encryptedContent.length & 0xFFFFFFFFL;
                            }
                        }
                        {
                            try {
                                // Without a received MAC only the tag length is passed; with one,
                                // the MAC itself is passed so decryption can verify it.
                                if (mac == null) {
                                    // use normal implementation
                                    paramSpec = new CCMCMSParameterSpec(length, argAAD, iv, tagLength);
                                }
                                else {
                                    // use enhanced implementation for decryption and verification
                                    paramSpec = new CCMCMSParameterSpec(length, argAAD, iv, mac);
                                }
                            }
                            catch (Exception e) {
                                throw new CMSException("Cannot create CCM parameters: " + e.toString());
                            }
                        }
                    }
                    else {
                        // must be a GCM algorithm
                        {
                            // generate parameters according to CMS specification
                            try {
                                if (mac == null) {
                                    // use normal implementation
                                    paramSpec = new GCMParameterSpec(argAAD, iv, tagLength);
                                }
                                else {
                                    // use enhanced implementation for decryption and verification
                                    paramSpec = new GCMParameterSpec(argAAD, iv, mac);
                                }
                            }
                            catch (Exception e) {
                                throw new CMSException("Cannot create GCM parameters: " + e.toString());
                            }
                        }
                    }
                }
                catch (CodingException e) {
                    throw new CMSException("Cannot parse " + algName + " parameters: " + e.toString());
                }
            }
        }

        // now pass this parameters for initializing the cipher
        if (paramSpec != null) {
            try {
                encryptedContentInfo.setupCipher(key, paramSpec);
            }
            catch (InvalidAlgorithmParameterException e) {
                throw new CMSException("Error setting up cipher for decryption: " + e.toString());
            }
        }
        else {
            // call the standard procedure
            encryptedContentInfo.setupCipher(key);
        }
    }

    /**
     * Setups the cipher for decrypting the content of this AuthEnvelopedData by searching
     * the RecipientInfo with the given index and returns the secret key.
     *
     * @param key
     *               The private key for decrypting the recipient info.
     * @param index
     *               The index of the RecipientInfo which should be used for decrypting the content.
     * @return The key transported for this recipient
     *
     * @exception CMSException
     *                   If an error occurs setup decryption.
     * @exception NoSuchAlgorithmException
     *                   If the needed algorithm for decryption is not supported.
     * @exception InvalidKeyException
     *                   If the specified private key cannot be used.
     */
    public SecretKey setupCipher(Key key, int index)
    throws CMSException, NoSuchAlgorithmException, InvalidKeyException {
        // Index is checked against the current recipient list, valid from 0 to size minus 1.
        if ((index < 0) || (index >= recipientInfos.size())) {
            throw new ArrayIndexOutOfBoundsException("RecipientInfo index out of bounds!");
        }

        RecipientInfo recipientInfo = (RecipientInfo)recipientInfos.elementAt(index);
        SecretKey secretKey = recipientInfo.decryptKey(key, null,
                encryptedContentInfo.getContentEncryptionAlgorithm().getRawImplementationName());
        setupCipher(secretKey);
        return secretKey;
    }


    /**
     * Setups the cipher for decrypting the content of this AuthEnvelopedData by searching
     * the RecipientInfo for the given key identifier and returns the secret key.
     *
     * @param key
     *               The private key for decrypting the recipient info.
     * @param keyID
     *               the key identifier used for decryption
     * @return The key transported for this recipient
     *
     * @exception CMSException
     *               If an error occurs setup decryption.
     * @exception NoSuchAlgorithmException
     *               If the needed algorithm for decryption is not supported.
     * @exception InvalidKeyException
     *               If the specified private key cannot be used.
     */
    public SecretKey setupCipher(Key key, KeyIdentifier keyID) throws CMSException, NoSuchAlgorithmException, InvalidKeyException {
        RecipientInfo recipientInfo = getRecipientInfo(keyID);
        if (recipientInfo == null) {
            throw new CMSException("No recipient for the given recipient identifier included!");
        }

        SecretKey secretKey = recipientInfo.decryptKey(key, keyID,
                encryptedContentInfo.getContentEncryptionAlgorithm().getRawImplementationName());
        setupCipher(secretKey);
        return secretKey;
    }


    /**
     * Setups the cipher for decrypting the content of this AuthEnvelopedData by searching
     * the first RecipientInfo which applies to the given certificate and returns the
     * secret key.
     *
     * @param key
     *               The private key for decrypting the recipient info.
     * @param certificate
     *               X509Certificate The certificate used for decryption
     * @return The key transported for this recipient
     *
     * @exception CMSException
     *                   If an error occurs setup decryption.
     * @exception NoSuchAlgorithmException
     *                   If the needed algorithm for decryption is not supported.
     * @exception InvalidKeyException
     *                   If the specified private key cannot be used.
     */
    public SecretKey setupCipher(Key key, X509Certificate certificate)
    throws CMSException, NoSuchAlgorithmException, InvalidKeyException {
        RecipientInfo recipientInfo = null;
        CertificateIdentifier ckis = null;
        // The first matching recipient wins; if none matches, ckis stays null and an exception
        // follows.
        for (Enumeration recipientInfoEnum = recipientInfos.elements(); recipientInfoEnum.hasMoreElements();) {
            recipientInfo = (RecipientInfo)recipientInfoEnum.nextElement();
            if ((ckis = recipientInfo.isRecipientInfoFor(certificate)) != null) {
                // got the correct RecipientInfo - interrupt the loop
                break;
            }
        }
        // Checks ckis rather than recipientInfo, since recipientInfo holds the last entry examined
        // even when nothing matched.
        if (ckis == null) {
            throw new CMSException("No recipient for the given recipient identifier included!");
        }

        SecretKey secretKey = recipientInfo.decryptKey(key, ckis,
                encryptedContentInfo.getContentEncryptionAlgorithm().getRawImplementationName());
        setupCipher(secretKey);

        return secretKey;
    }


    /**
     * Returns the ASN.1 encoding of this AuthEnvelopedData object.
     * This function can be used after the content and the recipient infos
     * have been set. After calling this function for encoding this
     * AuthEnvelopedDataStream object the cipher cannot be initialized again (e.g. for
     * another encryption).
     *
     * @return the ASN.1 encoding of this AuthEnvelopedData object.
     *
     * @exception CMSException
     *               If the encoding failed
     */
    public ASN1Object toASN1Object()
    throws CMSException
    {
        return toASN1Object(-1);
    }


    /**
     * Returns the ASN.1 encoding of this AuthEnvelopedData object.
     * This method can be used after the content and the recipient infos
     * have been set. After calling this function for encoding this
     * AuthEnvelopedDataStream object the cipher cannot be initialized again (e.g. for
     * another encryption).
     *
     * @param blockSize an integer value specified the block size
     *               This value is passed to the used instance of an EncryptedContentInfo.
     *               Note that a non-positive value results in a fallback to the
     *               default block size.
     *
     * @return the ASN.1 encoding of this AuthEnvelopedData object.
     *
     * @exception CMSException
     *               If the encoding failed
     */
    protected ASN1Object toASN1Object(int blockSize)
    throws CMSException
    {
        // A non-positive block size falls back to the field value, which is 2048 by default.
        if (blockSize <= 0) {
            // Use default size if invalid has been specified
            blockSize = this.blockSize;
        }

        // At least one recipient is required, since otherwise nobody could recover the content
        // key.
        if ((recipientInfos == null) || (recipientInfos.size() == 0)) {
            throw new CMSException("No recipients specified.");
        }

        encryptedContentInfo.setBlockSize(blockSize);
        
        // The cipher is set up and the content key encrypted for every recipient only once; a
        // second encoding reuses the existing cipher.
        if (encryptedContentInfo.cipher_ == null) {
            // not yet initialized
            try {
                // initialize cipher with the content encryption algorithm and key length of this object;
                // CCM and GCM get special parameters built from the AAD and the input length
                AlgorithmParameterSpec paramSpec = null;

                byte[] argAAD = null;
                boolean specialAlg = false;

                // the encoded authenticated attributes are the AAD
                if (authenticatedAttributes != null && authenticatedAttributes.size() > 0) {
                    argAAD = DerCoder.encode(authenticatedAttributes.toAsn1SET(true));
                    specialAlg = true;
                }

                // Parameters are built only when there is AAD or a known input length; otherwise
                // the content info chooses its own.
                if (specialAlg || inputLength >= 0) {
                    paramSpec = buildParameterSpec(contentEncryptionAlgorithm, argAAD, inputLength);
                }

                // Set even when null, so a stale AAD from earlier calls is replaced.
                encryptedContentInfo.setAdditionalAuthenticatedData(argAAD);
                SecretKey secretKey = encryptedContentInfo.setupCipher(contentEncryptionAlgorithm,
                        keyType, paramSpec);
                // Every recipient gets the same content key; any recipient failure aborts the
                // whole encoding as a CMSException.
                for (Enumeration recipientInfoEnum = recipientInfos.elements(); recipientInfoEnum.hasMoreElements();) {
                    ((RecipientInfo)recipientInfoEnum.nextElement()).encryptKey(secretKey);
                }
            }
            catch (Exception e) {
                throw new CMSException("Cannot setup cipher for encryption: " +  e.toString());
            }
        }

        ConstructedType asn1Object = new SEQUENCE(isSupported(blockSize));
        try {
            // first add version
            asn1Object.addComponent(new INTEGER(version));

            // add originator info only if present and not empty
            if (originatorInfo != null && !originatorInfo.isEmpty()) {
                asn1Object.addComponent(new CON_SPEC(0, originatorInfo.toASN1Object(), true));
            }

            // add RecipientInfos
            asn1Object.addComponent(RecipientInfo.createRecipientInfos(recipientInfos));

            // add encrypted content info
            ASN1Object encryptedContentInfoASN1Object = encryptedContentInfo.toASN1Object();

            asn1Object.addComponent(encryptedContentInfoASN1Object);

            // after all fields, add the MAC and the attributes
            if (!(this instanceof AuthEnvelopedData)) {
                // streaming: the MAC is only known after the content has been encoded
                asn1Object.addEncodeListener(this, 1, asn1Object.countComponents()-1);
            }
            else {
                // all data of the EncryptedContent are already processed and the MAC can be added now
                encodeCalled(asn1Object, 1);
            }
        }
        catch (CMSException e) {
            throw e;
        }
        catch (Exception e) {
            throw new CMSException(e.toString());
        }

        return asn1Object;
    }


    /**
     * Gets string representation of this AuthEnvelopedDataStream object.
     * The version of this container is also written into this string.
     *
     * @return A string representation of this object.
     */
    public String toString() {
        return toString(false);
    }


    /**
     * Gets string representation of this AuthEnvelopedDataStream object.
     * The version of this container is also written into this string.
     *
     * @param appendCert
     *               If true the RecipientInfos are printed in detail.
     * @return A string representation of this object.
     */
    public String toString(boolean appendCert) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Version: " + version + "\n");

        if (originatorInfo != null && !originatorInfo.isEmpty()) {
            buffer.append("originatorInfo: " + originatorInfo + "\n");
        }

        if (appendCert) {
            for (int i = 0; i < recipientInfos.size(); i++) {
                RecipientInfo info = (RecipientInfo)recipientInfos.elementAt(i);
                buffer.append("RecipientInfo " + (i + 1) + ": {\n");
                Utils.printIndented(info.toString(), true, buffer);
                buffer.append("\n}\n");
            }
        }
        else {
            buffer.append("RecipientInfos: " + recipientInfos.size() + "\n");
        }
        buffer.append("EncryptedContentInfo: {\n");
        Utils.printIndented(encryptedContentInfo.toString(), true, buffer);
        buffer.append("\n}");
        if (authenticatedAttributes != null && authenticatedAttributes.size() > 0) {
            buffer.append("\nAuthenticated attributes: {\n");
            Utils.printIndented(authenticatedAttributes.toString(), false, buffer);
            buffer.append("\n}");
        }

        buffer.append("Mac: ");
        if (mac != null) {
            // Only the first bytes of the MAC are printed, followed by an ellipsis.
            buffer.append(mac.length + " bytes [" + Util.toString(mac, 0, 5) + "...]\n");
        }
        if (unauthenticatedAttributes != null && unauthenticatedAttributes.size() > 0) {
            buffer.append("\nUnauthenticated attributes: {\n");
            Utils.printIndented(unauthenticatedAttributes.toString(), false, buffer);
            buffer.append("\n}");
        }

        return buffer.toString();
    }


    /**
     * Decides the flag passed to the outer SEQUENCE when encoding with the given block size.
     * Always true here; subclasses may override.
     *
     * @param blockSize
     * @return the flag for the outer SEQUENCE
     */
    boolean isSupported(int blockSize) {
        return true;
    }

    /**
     * Writes the structure to the specified outputstream.
     *
     * @param out
     *               the output stream to write to.
     * @exception IOException
     *               if an i/o exception occurs writing to the output stream.
     */
    public void writeTo(OutputStream out)
    throws IOException
    {
        try {
            DerCoder.encodeTo(toASN1Object(), out);
        }
        catch (CMSException e) {
            throw new IOException(e.toString());
        }
    }


    /**
     * Writes the structure to the specified outputstream.
     *
     * @param out
     *               the output stream to write to.
     * @param blockSize an integer value specified the block size
     *               This value is passed to the used instance of an EncryptedContentInfo.
     *               Note that a non-positive value results in a fallback to the
     *               default block size.
     * @exception IOException
     *               if an i/o exception occurs writing to the output stream.
     */
    public void writeTo(OutputStream out, int blockSize)
    throws IOException
    {
        try {
            DerCoder.encodeTo(toASN1Object(blockSize), out);
        }
        catch (CMSException e) {
            throw new IOException(e.toString());
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // fields
    /**
     * The Version of this AuthEnvelopedData.
     */
    int version = 0;

    /**
    * The OriginatorInfo of this AuthEnvelopedData.
    */
    OriginatorInfo originatorInfo;


    /**
     * The RecipientInfo.
     */
    Vector recipientInfos = new Vector();


    /**
     * The EncryptedContentInfo of this AuthEnvelopedData.
     */
    EncryptedContentInfoStream encryptedContentInfo;


    /**
     * The ContentEncryptionAlgorithm which is used for content encryption.
     */
    AlgorithmID contentEncryptionAlgorithm;

    /**
     * The KeyType which should be used for creating the content encryption key.
     */
    int keyType;

    /**
     * The blocksize which is used for encoding this object.
     */
    int blockSize = 2048;

    /**
     * The authenticated attributes of this AuthEnvelopedData.
     */
    CMSAttributes authenticatedAttributes;

    /**
     * The mac of content of this AuthEnvelopedData.
     */
     byte[] mac;

    /**
     * The unauthenticated attributes of this AuthEnvelopedData.
     */
    CMSAttributes unauthenticatedAttributes;

    /**
     * The security provider.
     */
    SecurityProvider securityProvider;


    /**
     * Decoding cursor positioned after the encrypted content; notifyEOF reads the authenticated
     * attributes, MAC and unauthenticated attributes from it, so it must be the same stream the
     * content was parsed from.
     */
    private DerInputStream derInput;

    /**
     * The length of the content data; -1 if not set.
     *
     */
    long inputLength = -1;

    /**
     * Debug mode flag.
     *
     */
    private static boolean debugMode = false;

    static {
        // Debug output is on only if both the global CMS debug mode and this class flag are set.
        debugMode = DebugCMS.getDebugMode() && debugMode;
    }

}
