/*
 * Streams a CMS AuthenticatedData structure to an underlying stream in indefinite-length BER,
 * computing a MAC while content is written. The first write or flush calls writeHeader, which
 * writes the version, the originator info, the recipient infos (after encrypting the MAC key for
 * each), the MAC and digest algorithms, and the opening of the encapsulated content info. Content
 * bytes then pass through dataStream, a chain whose base is a DataOutputStream or
 * DetachedContentOutputStream and which is wrapped by a hash or MAC engine. close ends the content
 * and writes the authenticated attributes, the MAC, any unauthenticated attributes and the
 * end-of-contents markers. Originator and recipient infos must therefore be set before the first
 * write or flush, while attributes may be set until close.
 */
package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SET;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.attributes.CMSMessageDigest;
import iaik.utils.Util;

import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.SecretKey;

public class AuthenticatedDataOutputStream extends OutputStream {

    private static boolean debugMode;

    static {
        debugMode = DebugCMS.getDebugMode() && debugMode;
    }

    /**
     * In IMPLICIT mode the content is encoded inside a [0] tag of the encapsulated content info;
     * in EXPLICIT mode its bytes go to a DetachedContentOutputStream and no [0] tag is written.
     */
    public static final int IMPLICIT = 1;
    public static final int EXPLICIT = 2;

    private int mode;

    /**
     * Written as the INTEGER at the start of the header; starts at 0 and is raised to 1 or 3 only
     * by setOriginatorInfo.
     */
    private int version = 0;

    private OriginatorInfo originatorInfo;

    private Vector recipientInfos;

    private AlgorithmID macAlgorithm;

    private AlgorithmParameterSpec macParameters;

    /**
     * Set only when no digest algorithm is given; the MAC is then computed directly over the
     * content bytes.
     */
    private OutputStreamMacEngine macEngine;

    private int macKeySize;

    private AlgorithmID digestAlgorithm;

    /**
     * Set only when a digest algorithm is given; its hash becomes the message digest attribute,
     * and the MAC is then taken over the DER encoding of the authenticated attributes instead of
     * the content.
     */
    private OutputStreamHashEngine hashEngine;

    private ObjectID contentType;

    /**
     * Receives the whole encoding, header and trailer included; closed by close only if
     * passThroughClose is set.
     */
    private OutputStream contentStream;

    /**
     * Head of the chain that content bytes go through; initMac replaces it with the engine's
     * output stream so each byte is hashed or MACed before reaching the base stream.
     */
    private OutputStream dataStream;

    private boolean headerWritten;

    private boolean passThroughClose;

    private AuthenticatedDataAttributes authenticatedAttributes;

    /**
     * Either supplied by the caller, or left null and filled in by close.
     */
    private byte[] mac;

    private AuthenticatedDataAttributes unauthenticatedAttributes;

    private SecretKey macKey;

    private SecurityProvider securityProvider;

    /**
     * True once initMac has generated macKey; the key-generating constructors do this only when
     * contentStream is non-null.
     */
    boolean keyGenerated;

    /**
     * Set by the constructor that takes a precomputed MAC so that setAuthenticatedAttributes does
     * not discard it.
     */
    boolean macSupplied;

    private boolean closed;

    /**
     * Shared defaults for all public constructors: empty recipient and attribute collections,
     * implicit mode and closing the underlying stream on close.
     */
    private AuthenticatedDataOutputStream() {
        recipientInfos = new Vector();
        authenticatedAttributes = new AuthenticatedDataAttributes();
        unauthenticatedAttributes = new AuthenticatedDataAttributes();
        macSupplied = false;
        passThroughClose = true;
        mode = IMPLICIT;
    }

    /**
     * Delegates with no digest algorithm and the default provider, so the MAC is computed over the
     * content itself.
     */
    public AuthenticatedDataOutputStream(ObjectID contentType,
            OutputStream contentStream, AlgorithmID macAlgorithm, int macKeySize,
            AlgorithmParameterSpec macParameters, int mode)
            throws NoSuchAlgorithmException {
        this(contentType, contentStream, macAlgorithm, macKeySize, macParameters,
                null, mode, null);
    }

    public AuthenticatedDataOutputStream(ObjectID contentType,
            OutputStream contentStream, AlgorithmID macAlgorithm, int macKeySize,
            AlgorithmParameterSpec macParameters, int mode,
            SecurityProvider securityProvider) throws NoSuchAlgorithmException {
        this(contentType, contentStream, macAlgorithm, macKeySize, macParameters,
                null, mode, securityProvider);
    }

    public AuthenticatedDataOutputStream(ObjectID contentType,
            OutputStream contentStream, AlgorithmID macAlgorithm, int macKeySize,
            AlgorithmParameterSpec macParameters, AlgorithmID digestAlgorithm, int mode)
            throws NoSuchAlgorithmException {
        this(contentType, contentStream, macAlgorithm, macKeySize, macParameters,
                digestAlgorithm, mode, null);
    }

    /**
     * Validates the arguments before storing them; only when contentStream is non-null does
     * initMac(true) generate the MAC key and build the hash or MAC chain. Any unsupported
     * algorithm surfaces here as NoSuchAlgorithmException.
     */
    public AuthenticatedDataOutputStream(ObjectID contentType,
            OutputStream contentStream, AlgorithmID macAlgorithm, int macKeySize,
            AlgorithmParameterSpec macParameters, AlgorithmID digestAlgorithm,
            int mode, SecurityProvider securityProvider) throws NoSuchAlgorithmException {

        this();

        if (contentType == null) {
            throw new NullPointerException("Encapsulated content type must not be null!");
        }

        if (macAlgorithm == null) {
            throw new NullPointerException("Mac algorithm must not be null!");
        }

        if (mode != IMPLICIT && mode != EXPLICIT) {
            throw new IllegalArgumentException("Illegal mode specification: " + mode
                    + "! Expected " + IMPLICIT + " (implicit) or " + EXPLICIT
                    + " (explicit)");
        }
        this.contentType = contentType;
        this.contentStream = contentStream;
        this.macAlgorithm = macAlgorithm;
        this.macKeySize = macKeySize;
        this.macParameters = macParameters;
        this.digestAlgorithm = digestAlgorithm;
        this.securityProvider = securityProvider;
        this.mode = mode;

        if (this.contentStream != null) {
            initMac(true);
        }
    }

    /**
     * Uses a MAC computed elsewhere: no key is generated and no hash or MAC engine is attached, so
     * dataStream only routes content. If authenticated attributes are set, the caller has to
     * include the message digest attribute, since close has no hash engine to compute it.
     */
    public AuthenticatedDataOutputStream(ObjectID contentType,
            OutputStream contentStream, AlgorithmID macAlgorithm, byte[] mac,
            AlgorithmID digestAlgorithm, int mode) {
        this();
        if (contentType == null) {
            throw new NullPointerException("Encapsulated content type must not be null!");
        }

        if (macAlgorithm == null) {
            throw new NullPointerException("Mac algorithm must not be null!");
        }
        if (mode != IMPLICIT && mode != EXPLICIT) {
            throw new IllegalArgumentException("Illegal mode specification: " + mode
                    + "! Expected " + IMPLICIT + " (implicit) or " + EXPLICIT
                    + " (explicit)");
        }

        this.contentType = contentType;
        this.contentStream = contentStream;
        // The same choice of base stream as initMac makes, made here because initMac is not
        // called.
        this.dataStream = (mode == IMPLICIT)
                ? new DataOutputStream(this.contentStream, false)
                : new DetachedContentOutputStream();
        this.macAlgorithm = macAlgorithm;
        this.mac = mac;
        this.digestAlgorithm = digestAlgorithm;
        this.keyGenerated = false;
        this.mode = mode;
        this.macSupplied = true;
    }

    /**
     * A recipient without a provider inherits this stream's provider, which may itself be null;
     * setSecurityProvider later fills in the recipients that still lack one.
     */
    public void addRecipientInfo(RecipientInfo recipientInfo) {
        if (recipientInfo.getSecurityProvider() == null) {
            recipientInfo.setSecurityProvider(securityProvider);
        }
        this.recipientInfos.addElement(recipientInfo);
    }

    private void checkNotClosed() throws IOException {
        if (closed) {
            throw new IOException("Stream already closed!");
        }
    }

    /**
     * Marks the stream closed before writing so a second call fails in checkNotClosed even if this
     * one throws partway. writeHeader comes first so an empty content still produces a complete
     * structure, and dataStream is closed before the trailer so the hash or MAC engine has seen
     * every content byte.
     */
    public void close() throws IOException {
        checkNotClosed();

        closed = true;

        writeHeader();

        dataStream.close();

        if (mode == IMPLICIT) {
            // close implicit content
            contentStream.write(new byte[] { 0, 0 });
        }

        // close encapsulated content info
        contentStream.write(new byte[] { 0, 0 });

        try {
            CON_SPEC autSpec;
            SET autAttr = null;

            // Authenticated attributes are written as [2] only when at least one is set; their
            // presence requires a digest algorithm.
            if (authenticatedAttributes.size() > 0) {
                if (digestAlgorithm == null) {
                    throw new NullPointerException(
                            "Digest algorithm not allowed to be null when auth attributes are present!");
                }

                // A caller-supplied message digest attribute is kept; otherwise the digest of the
                // written content is taken from hashEngine and added.
                if (authenticatedAttributes.getAttribute(ObjectID.messageDigest) == null) {
                    // add message digest attribute
                    if (this.hashEngine == null) {
                        throw new NullPointerException(
                                "Cannot calculate MessageDigest attribute! Digest engine not set!");
                    }

                    byte[] messageDigest = this.hashEngine.getHash();
                    authenticatedAttributes.addAttribute(new Attribute(
                            new CMSMessageDigest(messageDigest)));
                }

                autAttr = authenticatedAttributes.toAsn1SET(true);

                autSpec = new CON_SPEC(2, autAttr, true);

                contentStream.write(DerCoder.encode(autSpec));
            }

            // A null mac means it still has to be computed; a supplied one, or one computed
            // earlier, is written unchanged.
            if (mac == null) {

                try {
                    // With a digest algorithm, the MAC is computed in one step over the
                    // DER-encoded attribute SET using macKey; otherwise the result of the
                    // streaming macEngine is used. The checks here reject a missing key or missing
                    // attributes on the first path.
                    if ((macEngine == null) || (digestAlgorithm != null)) {
                        SecurityProvider provider = this.securityProvider;
                        if (provider == null) {
                            provider = SecurityProvider.getSecurityProvider();
                        }
                        if (macKey == null) {
                            throw new NullPointerException(
                                    "Cannot create MAC with null key!");
                        }
                        if (autAttr == null) {
                            throw new NullPointerException(
                                    "Auth attributes have to be set if digest algorithm is present!");
                        }
                        byte[] attrData = DerCoder.encode(autAttr);
                        mac = provider.calculateMac(macAlgorithm, macKey, null, attrData);

                    } else {
                        this.mac = this.macEngine.getMac();
                    }
                } catch (Exception ex) {
                    // Any failure in MAC calculation is wrapped as a CodingException and converted
                    // into an IOException by the outer catch.
                    throw new CodingException("Mac calculation error: "
                            + ex.toString());
                }
            }

            // The MAC value is written as a DER OCTET STRING after the attributes, as the
            // AuthenticatedData field order requires.
            contentStream.write(DerCoder.encode(new OCTET_STRING(mac)));

            // Unauthenticated attributes follow the MAC as [3] and are written only when
            // non-empty.
            if (unauthenticatedAttributes != null
                    && unauthenticatedAttributes.size() > 0) {

                try {
                    autSpec = new CON_SPEC(3, unauthenticatedAttributes.toAsn1SET(),
                            true);
                    contentStream.write(DerCoder.encode(autSpec));
                } catch (CodingException ex) {
                    throw new IOException(ex.toString());
                }
            }

            // close authenticated data
            contentStream.write(new byte[] { 0, 0 });

            // When passThroughClose is false the underlying stream stays open, so the caller can
            // write more after this structure.
            if (passThroughClose) {
                contentStream.close();
            }

        } catch (CodingException ex) {
            throw new IOException(ex.toString());
        }
    }

    /**
     * Writes the header once; headerWritten is set only at the end, so after a CMSException the
     * flag stays false.
     */
    private void writeHeader() throws IOException {
        if (!this.headerWritten) {

            try {
                // 0x30 is the SEQUENCE tag and 0x80 marks an indefinite length, ended by the 0x00
                // 0x00 pair written at the end of close.
                contentStream.write(new byte[] { 48, (byte) 0x80 });
                contentStream.write(DerCoder.encode(new INTEGER(this.version)));

                if (originatorInfo != null && !this.originatorInfo.isEmpty()) {
                    // The originator info appears as [0] only when present and non-empty.
                    contentStream.write(DerCoder.encode(new CON_SPEC(0,
                            this.originatorInfo.toASN1Object(), true)));
                }

                // Recipients encrypt macKey only when this stream generated it; with a supplied
                // MAC, recipient infos are encoded without this step.
                if (macKey != null) {
                    // encrypt the symmetric key for each recipient
                    Enumeration recipients = recipientInfos.elements();
                    while (recipients.hasMoreElements()) {
                        ((RecipientInfo) recipients.nextElement()).encryptKey(macKey);
                    }
                }

                contentStream.write(DerCoder.encode(RecipientInfo
                        .createRecipientInfos(recipientInfos)));

                ASN1Object agId = macAlgorithm.toASN1Object();
                contentStream.write(DerCoder.encode(agId));

                // The digest algorithm is written as [1], and only when present, which also tells
                // a reader whether authenticated attributes are MACed.
                if (digestAlgorithm != null) {
                    ASN1Object digestAlg = digestAlgorithm.toASN1Object();
                    contentStream.write(DerCoder.encode(new CON_SPEC(1, digestAlg, true)));
                }

                // Opens the EncapsulatedContentInfo SEQUENCE, also with indefinite length; close
                // later writes its end marker.
                contentStream.write(new byte[] { 48, (byte) 0x80 });
                contentStream.write(DerCoder.encode(contentType));
                if (mode == IMPLICIT) {
                    // open the [0] tag of the included content
                    contentStream.write(new byte[] { (byte) 0xA0, (byte) 0x80 });
                }
                this.headerWritten = true;
            } catch (CMSException ex) {
                throw new IOException(ex.toString());
            }
        }
    }

    /**
     * Forces the header out even before any content is written, then flushes the content chain.
     */
    public void flush() throws IOException {
        checkNotClosed();

        writeHeader();
        dataStream.flush();
    }

    public Attribute getAuthenticatedAttribute(ObjectID type) {
        return this.authenticatedAttributes.getAttribute(type);
    }

    public Attribute[] getAuthenticatedAttributes() {
        return authenticatedAttributes.toArray();
    }

    /**
     * Only finds a caller-supplied digest attribute before close, since close adds the computed
     * one. A value that is not already a CMSMessageDigest is parsed from its ASN.1 form; a missing
     * attribute or a null value leads to a CMSException.
     */
    public byte[] getAuthenticatedDigest() throws CMSException {
        byte[] digest = null;

        Attribute attr = this.authenticatedAttributes
                .getAttribute(CMSMessageDigest.oid);

        if (attr != null) {

            try {
                AttributeValue attrValue = attr.getAttributeValue();

                if (attrValue != null) {
                    CMSMessageDigest msgDigest = (attrValue instanceof CMSMessageDigest)
                            ? (CMSMessageDigest) attrValue
                            : new CMSMessageDigest(attrValue.toASN1Object());
                    digest = msgDigest.getDigest();
                }

            } catch (CodingException ex) {
                throw new CMSException("Error parsing MessageDigest attribute: "
                        + ex.getMessage());
            }

        }

        if (digest == null) {
            throw new CMSException("Message digest not included in signed attributes!");
        }

        return digest;
    }

    public byte[] getMac() {
        return this.mac;
    }

    public SecurityProvider getSecurityProvider() {
        return this.securityProvider;
    }

    public Attribute getUnauthenticatedAttribute(ObjectID type) {
        return this.unauthenticatedAttributes.getAttribute(type);
    }

    public Attribute[] getUnauthenticatedAttributes() {
        return unauthenticatedAttributes.toArray();
    }

    public int getVersion() {
        return this.version;
    }

    /**
     * Builds the content chain in order: provider, optional key generation, base stream, then the
     * hash or MAC engine wrapping it. The hash engine replaces the MAC engine whenever a digest
     * algorithm is set.
     */
    private void initMac(boolean generateKey) throws NoSuchAlgorithmException {
        if (macAlgorithm == null) {
            throw new NullPointerException(
                    "Cannot init Mac computation with null Mac algorithm!");
        }

        if (contentStream == null) {
            throw new NullPointerException(
                    "Cannot init Mac computation for null content data!");
        }

        // A null provider falls back to the default SecurityProvider, the same rule that close
        // uses.
        SecurityProvider provider = this.securityProvider;
        if (provider == null) {
            provider = SecurityProvider.getSecurityProvider();
        }

        if (generateKey) {
            macKey = provider.generateKey(macAlgorithm, macKeySize);
            keyGenerated = true;
        }

        // An existing dataStream is kept and becomes the stream the engine writes into.
        if (this.dataStream == null) {
            this.dataStream = this.mode == IMPLICIT
                    ? new DataOutputStream(this.contentStream, false)
                    : new DetachedContentOutputStream();
        }

        if (this.digestAlgorithm != null) {
            this.hashEngine = provider
                    .getOutputStreamHashEngine(this.digestAlgorithm, this.dataStream);
            this.dataStream = this.hashEngine.getOutputStream();
        } else {
            // Key and parameter errors are turned into NoSuchAlgorithmException, the only checked
            // exception the constructors declare.
            try {
                macEngine = provider.getOutputStreamMacEngine(macAlgorithm, macKey,
                        macParameters, dataStream);
                dataStream = macEngine.getOutputStream();
            } catch (InvalidKeyException ex) {
                throw new NoSuchAlgorithmException(
                        "Invalid Mac key: " + ex.getMessage());
            } catch (InvalidAlgorithmParameterException ex) {
                throw new NoSuchAlgorithmException(
                        "Invalid Mac parameters: " + ex.getMessage());
            }
        }
    }

    public boolean isPassThroughClose() {
        return passThroughClose;
    }

    /**
     * A null or empty array clears the attributes. Otherwise a digest algorithm is required, and
     * Utils.verifyContentType checks the new attributes against the content type; any failure
     * becomes an unchecked CMSRuntimeException and leaves the existing attributes in place.
     */
    public void setAuthenticatedAttributes(Attribute[] attributes) {

        if (attributes == null || attributes.length <= 0) {
            authenticatedAttributes.clearAll();
        } else {
            if (digestAlgorithm == null) {
                throw new NullPointerException(
                        "Cannot set authenticated attributes. Digest algorithm is null!");
            }
            AuthenticatedDataAttributes attrs = new AuthenticatedDataAttributes(attributes);
            try {
                // check for correct content type
                Utils.verifyContentType(attrs, this.mac, this.contentType);

            } catch (CMSException ex) {
                throw new CMSRuntimeException(ex.getMessage());
            } catch (Throwable ex) {
                throw new CMSRuntimeException(
                        "Error checking ContentType attribute: " + ex.toString());
            }

            authenticatedAttributes = attrs;
        }

        // Resetting a computed MAC makes close compute it again over the new attributes; a
        // supplied MAC is never reset.
        if (!macSupplied) {
            mac = null; // will force calculation
        }

    }

    /**
     * Derives the version from the originator info: 3 when it holds other revocation infos or
     * other certificates, 1 when the attribute certificate type is 2, else 0. For example, no
     * other entries and attribute certificate type 2 gives version 1; passing null resets the
     * version to 0.
     */
    public void setOriginatorInfo(OriginatorInfo originatorInfo) {
        this.version = 0;
        this.originatorInfo = originatorInfo;
        if (this.originatorInfo != null) {
            RevocationInfoChoices rics = this.originatorInfo.getRevocationInfoChoices();
            if (rics.containsOtherRevocationInfos()) {
                this.version = 3;
            } else {
                CertificateSet certSet = this.originatorInfo.getCertificateSet();
                if (certSet.containsOtherCertificates()) {
                    this.version = 3;
                } else if (certSet.getAttributeCertificateType() == 2) {
                    this.version = 1;
                }
            }
        }
    }

    public void setPassThroughClose(boolean passThroughClose) {
        this.passThroughClose = passThroughClose;
    }

    /**
     * Replaces the current list; each entry goes through addRecipientInfo so it can inherit the
     * provider.
     */
    public void setRecipientInfos(RecipientInfo[] recipientInfos) {
        this.recipientInfos.removeAllElements();
        for (int i = 0; i < recipientInfos.length; i++) {
            this.addRecipientInfo(recipientInfos[i]);
        }
    }

    /**
     * Recipient infos that already have their own provider keep it; only those with none receive
     * the new one.
     */
    public void setSecurityProvider(SecurityProvider provider) {
        this.securityProvider = provider;
        if (recipientInfos != null) {
            Object[] recInfos = Util.toArray(this.recipientInfos);
            for (int i = 0; i < recInfos.length; i++) {
                RecipientInfo recipientInfo = (RecipientInfo) recInfos[i];
                if (recipientInfo.getSecurityProvider() == null) {
                    recipientInfo.setSecurityProvider(this.securityProvider);
                }
            }
        }

    }

    public void setUnauthenticatedAttributes(Attribute[] attributes) {
        unauthenticatedAttributes = new AuthenticatedDataAttributes(attributes);
    }

    public String toString() {
        return toString(false);
    }

    /**
     * With printAll each recipient info is printed indented and numbered from 1; otherwise only
     * their count is shown. The MAC is shown by length and a short prefix, and only once it is
     * known.
     */
    public String toString(boolean printAll) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Version: ").append(this.version).append("\n");

        if (originatorInfo != null && !this.originatorInfo.isEmpty()) {
            buffer.append("OriginatorInfo: ").append(originatorInfo).append("\n");
        }

        buffer.append("RecipientInfos: ").append(recipientInfos.size()).append("\n");
        if (printAll) {
            for (int i = 0; i < recipientInfos.size(); i++) {
                buffer.append("RecipientInfo ").append(i + 1).append(": {\n");
                Utils.printIndented(
                        ((RecipientInfo) recipientInfos.elementAt(i)).toString(), true,
                        buffer);
                buffer.append("\n}\n");
            }
        }

        buffer.append("MacAlgorithm: ").append(this.macAlgorithm).append("\n");
        if (this.digestAlgorithm != null) {
            buffer.append("DigestAlgorithm: ").append(digestAlgorithm).append("\n");
        }

        // now the EncapsulatedContentInfo
        buffer.append("EncapsulatedContentInfo: {\n");
        buffer.append("EncapsulatedContentInfo: {\n");
        StringBuffer eciBuffer = new StringBuffer();
        eciBuffer.append("ContentType: ").append(this.contentType.getName()).append(
                this.mode == IMPLICIT ? ", content included\n" : ", no content\n");
        Utils.printIndented(eciBuffer.toString(), true, buffer);

        // now authenticated attributes
        if (authenticatedAttributes.size() > 0) {
            buffer.append("Authenticated Attributes: {\n");
            Utils.printIndented(authenticatedAttributes.toString(), true, buffer);
            buffer.append("\n}\n");
        }

        buffer.append("Mac: ");

        if (mac != null) {
            buffer.append(mac.length).append(" bytes [").append(Util.toString(mac, 0, 5))
                    .append("...]\n");
        }

        if (unauthenticatedAttributes.size() > 0) {
            buffer.append("Unauthenticated attributes: {\n");
            Utils.printIndented(unauthenticatedAttributes.toString(), true, buffer);
            buffer.append("\n}");
        }

        return buffer.toString();
    }

    /**
     * Only the low 8 bits of data are written, e.g. 0x1FF becomes 0xFF, routed through the array
     * write so the header logic is shared.
     */
    public void write(int data) throws IOException {
        checkNotClosed();
        byte[] dataInLong = new byte[1];
        dataInLong[0] = (byte) (data & 0xFF);
        write(dataInLong, 0, 1);
    }

    public void write(byte[] data) throws IOException {
        write(data, 0, data.length);
    }

    /**
     * The header is written before the first content bytes, so header fields must be set before
     * the first write.
     */
    public void write(byte[] data, int offset, int len) throws IOException {
        checkNotClosed();

        writeHeader();
        dataStream.write(data, offset, len);
    }
}
