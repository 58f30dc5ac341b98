/*
 * Walks a MIME part's nested S/MIME structure from the outside in, recording one layer object per
 * level in a vector whose order matches the nesting. searchLayers clears the counters and hands
 * the part's data handler to processLayer, which calls itself for each inner level. Enveloped
 * content is decrypted with a key from the key database. Signed content is read, its signatures
 * are checked by verifySignatures, and its MLExpansionHistory and ReceiptRequest attributes are
 * examined. Most failures are attached to the current layer and thrown as an ESSLayerException
 * with a numeric code, and the index getters report where the first enveloped, outer signed and
 * inner signed layers sit.
 */
package iaik.smime.ess.utils;

import iaik.asn1.CodingException;
import iaik.cms.CMSException;
import iaik.cms.CMSSignatureException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.CertificateNotFoundException;
import iaik.cms.KeyIdentifier;
import iaik.cms.RecipientInfo;
import iaik.cms.SignerInfo;
import iaik.smime.EncryptedContent;
import iaik.smime.SMimeParameters;
import iaik.smime.SignedContent;
import iaik.smime.ess.ESSException;
import iaik.smime.ess.EntityIdentifier;
import iaik.smime.ess.MLData;
import iaik.smime.ess.MLExpansionHistory;
import iaik.smime.ess.MLExpansionLoopException;
import iaik.smime.ess.ReceiptRequest;
import iaik.smime.ess.SecurityLabelException;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;

/**
 * Respresents ESS layers. Can be used to parse nested SMIME objects.
 *
 */
public class ESSLayers {
    /**
     * Zero-based level of the layer being processed, or -1 before any. Every processLayer call
     * with a non-null handler appends exactly one layer, so this value equals the vector index of
     * that call's layer.
     */
    private int layerCount;
    /**
     * Level of the first signed layer carrying MLExpansionHistory, or -1. Once it is set, deeper
     * signed layers are no longer searched for that attribute.
     */
    private int outerSignedLayerIndex;
    /**
     * Level of the deepest signed layer carrying a ReceiptRequest, or -1. Each such layer
     * overwrites it as the descent goes inward.
     */
    private int innerSignedLayerIndex;

    /**
     * Level of the first enveloped layer met, or -1. Deeper enveloped layers leave it unchanged.
     */
    private int envelopedLayerIndex;

    /**
     * Source of decryption keys, looked up by recipient identifier. When it is null no key can be
     * found, so any enveloped layer stops processing with code 1.
     */
    private KeyDatabase keyDatabase;
    /**
     * Fallback for signer certificates that the SignedData object itself does not carry; may be
     * null, in which case no fallback is tried.
     */
    private CertificateDatabase certificateDatabase;
    /**
     * Passed to every SignedContent before its content is read, since reading is where a
     * SecurityLabelException can refuse access.
     */
    private SecurityLabelHandler securityLabelHandler;
    /**
     * Compared against the mail list identifiers of an MLExpansionHistory to detect expansion
     * loops; when null, that check is skipped.
     */
    private EntityIdentifier owner;

    /**
     * Layers in discovery order: index 0 is the outermost, the last element the innermost.
     */
    private Vector layers;
    /**
     * When true, the first failing signature stops verification and the layer fails with code 8.
     * When false, failures are only recorded in the results.
     */
    private boolean throwOnVerifyFailure;

    /**
     * A null writer disables all logging.
     */
    private PrintWriter logWriter;
    private String logPrefix;

    /**
     * Holds the logMsg given to setLogging; getName returns it.
     */
    private String name;

    /**
     * Starts with all indexes at -1 and an empty layer vector.
     */
    ESSLayers() {
        reset();
    }

    /**
     * Chains to the no-argument constructor so the counters are initialised before the owner is
     * stored.
     */
    ESSLayers(EntityIdentifier owner) {
        this();
        this.owner = owner;
    }

    /**
     * Log a single line message.
     */
    private void log(String message) {
        logMessage(message, false);
    }


    /**
     * Log.
     *
     * @param isMultiLine true to log each line of the message separately with the line prefix.
     */
    private void logMessage(String message, boolean isMultiLine) {
        // Nothing is written when no writer has been set.
        if (logWriter != null) {
            if (isMultiLine) {
                // StringTokenizer treats runs of newlines as one delimiter, so blank lines vanish.
                // Every caller passes text starting with fixed words, so the first nextToken
                // always finds a token.
                StringTokenizer tokenizer = new StringTokenizer(message, "\n");
                String line = tokenizer.nextToken();
                logWriter.println((logPrefix == null ? "" : logPrefix + ": ") + line);
                while (tokenizer.hasMoreTokens()) {
                    // Continuation lines get one extra space after the prefix so they read as
                    // indented. Example with prefix "p" and message "a\nb": the output is "p: a"
                    // then "p:  b".
                    logWriter.println((logPrefix == null ? "" : logPrefix + ": ") + " " + tokenizer.nextToken());
                }
            } else {
                // With a null prefix the line is the message alone, without the ": " separator.
                logWriter.println((logPrefix == null ? "" : logPrefix + ": ") + message);
            }
        }
    }

    /**
     * Handles one nesting level and recurses into the next. The class of the handler's content
     * picks the branch, the matching layer object is appended, and the inner handler is then
     * processed in turn. A null handler is ignored without counting a level.
     */
    private void processLayer(DataHandler dataHandler) throws ESSLayerException {
        if (dataHandler != null) {

            // Incremented before anything can fail, so even an error layer gets its own level
            // number. The first call moves it from -1 to 0.
            layerCount++;
            log("Processing layer at level " + layerCount);

            Object partContent = null;
            try {
                // Content that cannot be read still produces a plain layer holding the handler, so
                // the vector shows where parsing stopped. Code 0 is used for parse errors
                // throughout.
                partContent = dataHandler.getContent();
            } catch (IOException ex) {
                log("Error parsing part content: " + ex.toString());

                ESSLayer layer = new ESSLayer();
                layer.setDataHandler(dataHandler);
                ESSLayerException esslayerEx = new ESSLayerException(0, ex, layer);
                layer.addError(esslayerEx);
                layers.addElement(layer);
                throw esslayerEx;
            }
            // When the content is itself a MIME part, it is unwrapped once: its own handler and
            // content replace the outer ones for the branch tests below.
            if (partContent instanceof Part) {
                Part part = null;
                part = (Part) partContent;
                try {
                    // A failure to read the content type only affects this log line and does not
                    // stop processing.
                    logMessage("Layer is part with content type " + ((Part) partContent).getContentType(), true);
                } catch (MessagingException ex) {
                    log("Layer is part; error getting content type: " + ex.getMessage());
                }

                try {
                    // The handler is replaced here, so the layer created below points at the
                    // unwrapped body rather than at the wrapper. The command map is installed
                    // before getContent, as before every content read in this class.
                    dataHandler = part.getDataHandler();
                    SMimeParameters.setDataHandlerCommandMap(dataHandler);
                    partContent = part.getContent();
                } catch (Exception ex) {
                    log("Error parsing part content: " + ex.toString());

                    ESSLayer layer = new ESSLayer();
                    layer.setDataHandler(dataHandler);
                    ESSLayerException esslayerEx = new ESSLayerException(0, ex, layer);
                    layer.addError(esslayerEx);
                    layers.addElement(layer);
                    throw esslayerEx;
                }
            }
            if (partContent instanceof EncryptedContent) {

                EncryptedContent encryptedContent = (EncryptedContent) partContent;

                // enveloped layer found - add it to our layers vector
                ESSLayer layer = new EnvelopedESSLayer(encryptedContent);
                layer.setDataHandler(dataHandler);
                // The layer is added before decryption is tried, so a missing key or a failed
                // decryption still leaves it in the vector with its error attached.
                layers.addElement(layer);
                EnvelopedESSLayer envelopedLayer = (EnvelopedESSLayer) layer;

                // Only the first enveloped layer found is recorded.
                if (envelopedLayerIndex == -1) {
                    envelopedLayerIndex = layerCount;
                }
                log("Layer is enveloped (content type " + encryptedContent.getContentType() + "). Searching for decryption key");

                // try to get decryption key from key database
                Key decryptionKey = null;
                KeyIdentifier keyIdentifier = null;
                if (keyDatabase != null) {
                    // Tries each identifier of each recipient info in order and stops at the first
                    // one that yields a key. A database error for one identifier is logged and the
                    // search continues. Example: recipient infos A with [a1] and B with [b1, b2];
                    // if only b2 has a key, a1 and b1 return null and the search ends at b2.
                    RecipientInfo[] recipientInfos = encryptedContent.getRecipientInfos();
                    for (int i = 0; i < recipientInfos.length; i++) {
                        KeyIdentifier[] keyIdentifiers = recipientInfos[i].getRecipientIdentifiers();
                        if (keyIdentifiers != null) {
                            for (int j = 0; j < keyIdentifiers.length; j++) {
                                // keyIdentifier lives outside the loops because, after the breaks,
                                // it names the identifier that produced the key, which
                                // decryptSymmetricKey needs.
                                keyIdentifier = keyIdentifiers[j];
                                try {
                                    decryptionKey = keyDatabase.getKey(keyIdentifier);
                                } catch (KeyDatabaseException ex) {
                                    log("Problem to fetch key from database: "+ex.getMessage()+". Trying next one.");
                                }
                                if (decryptionKey != null) {
                                    break;
                                }
                            }
                        }
                        if (decryptionKey != null) {
                            break;
                        }
                    }
                }

                // Code 1 marks an enveloped layer for which no key was found, including the case
                // of a null key database.
                if (decryptionKey == null) {
                    log("Cannot decrypt layer; no key available.");
                    ESSLayerException esslayerEx = new ESSLayerException(1, envelopedLayer);
                    layer.addError(esslayerEx);
                    throw esslayerEx;
                }

                log("Found decryption key for recipient " + keyIdentifier);

                log("Decrypting content encryption key...");
                try {
                    // The layer is flagged as decrypted only after the content encryption key has
                    // been recovered without error.
                    encryptedContent.decryptSymmetricKey(decryptionKey, keyIdentifier);
                    envelopedLayer.setDecrypted(true);
                } catch (Exception ex) {
                    log("Error decrypting content encryption key: " + ex.toString());
                    ESSLayerException esslayerEx = new ESSLayerException(2, ex, envelopedLayer);
                    layer.addError(esslayerEx);
                    throw esslayerEx;
                }

                // now process enveloped content
                try {
                    // Any failure in the decrypted inner layers is wrapped again as a code 0
                    // error, including an ESSLayerException already thrown deeper, and is also
                    // recorded on this enveloped layer.
                    processLayer(encryptedContent.getDataHandler());
                } catch (Exception ex) {
                    log("Error parsing content: " + ex.toString());
                    ESSLayerException esslayerEx = new ESSLayerException(0, ex, layer);
                    layer.addError(esslayerEx);
                    throw esslayerEx;
                }

            } else if (partContent instanceof SignedContent) {

                // signed layer found
                SignedContent signedContent = (SignedContent) partContent;

                // use our security label handler to decide whether to give access
                // to this signed layer or not.
                signedContent.setSecurityLabelHandler(securityLabelHandler);

                // The security label handler was set on the content just above, before anything is
                // read, so a label can refuse access during the read.
                ESSLayer layer = new SignedESSLayer(signedContent);
                layer.setDataHandler(dataHandler);
                SignedESSLayer signedLayer = (SignedESSLayer) layer;
                // Added before the content is read, so errors from reading or verifying still land
                // on a layer in the vector.
                layers.addElement(signedLayer);

                Object messageContent = null;
                logMessage("Layer is signed (content type " + signedContent.getContentType() + ").", true);

                log("Getting layer content");
                DataHandler signedContentDataHandler;
                try {
                    // The inner handler is read here to learn whether the signed content is itself
                    // encrypted, which the outer-layer test below uses, and to turn a
                    // SecurityLabelException into code 6. The same handler is recursed into at the
                    // end.
                    signedContentDataHandler = signedContent.getDataHandler();
                    SMimeParameters.setDataHandlerCommandMap(signedContentDataHandler);
                    messageContent = signedContentDataHandler.getContent();
                } catch (SecurityLabelException ex) {
                    // access to the content was denied by the SecurityLabel attribute
                    log("Detected content access restriction by SecurityLabel attribute.");
                    ESSLayerException esslayerEx = new ESSLayerException(6, ex, signedLayer);
                    layer.addError(esslayerEx);
                    throw esslayerEx;
                } catch (Exception ex) {
                    log("Error parsing content of signed layer: " + ex.toString());
                    ESSLayerException esslayerEx = new ESSLayerException(0, ex, signedLayer);
                    layer.addError(esslayerEx);
                    throw esslayerEx;
                }


                log("Verifying signatures...");
                // try to verify signature(s)
                SignerInfoVerificationResult[] results = null;
                try {
                    // Verification runs after the content was read successfully; whether a failure
                    // throws depends on throwOnVerifyFailure.
                    results = verifySignatures(signedContent, throwOnVerifyFailure);
                } catch (CMSSignatureException ex) {
                    // results is still null here because the assignment never completed, so the
                    // layer stores null results next to the code 8 error.
                    signedLayer.setSignerInfoVerificationResults(results);
                    ESSLayerException esslayerEx = new ESSLayerException(8, ex, signedLayer);
                    signedLayer.addError(esslayerEx);
                    throw esslayerEx;
                }
                signedLayer.setSignerInfoVerificationResults(results);


                // The length counts SignerInfos, not successful verifications, so the attributes
                // are examined even when every signature failed.
                if (results.length > 0) {
                    // we only analyse ESS attributes if signatures are present

                    if (outerSignedLayerIndex == -1) {
                        // Reached only while no outer layer is known, so the first signed layer
                        // with MLExpansionHistory becomes the outer one.
                        log("No signed outer layer so far. Search for MLExpansionHistory attribute");

                        SignerInfo[] mlExpansionHistorySignerInfos = null;
                        MLExpansionHistory mlExpansionHistory = null;
                        try {
                            // Collects the signer infos carrying the attribute. A CodingException
                            // becomes code 3, and an ESSException, thrown when the copies differ,
                            // becomes code 4.
                            mlExpansionHistorySignerInfos = ESSUtil.getSignerInfosWithAttribute(signedContent,
                                                                MLExpansionHistory.oid, true);
                        } catch (CodingException ex) {
                            log("Error parsing MLExpansionHistory attribute: " + ex.toString());
                            ESSLayerException esslayerEx = new ESSLayerException(3,
                                    "Error parsing MLExpansionHistory attribute: " + ex.toString(), ex, signedLayer);
                            layer.addError(esslayerEx);
                            throw esslayerEx;
                        } catch (ESSException ex) {
                            log("Error: There are MLExpansionHistory attributes in the SignedData layer that are not identical.");
                            ESSLayerException esslayerEx = new ESSLayerException(4,
                                    "There are MLExpansionHistory attributes in the SignedData layer that are not identical.", signedLayer);
                            layer.addError(esslayerEx);
                            throw esslayerEx;
                        }

                        if (mlExpansionHistorySignerInfos.length > 0) {
                            // MLExpansionHistory attribute found
                            log("Detected MLExpansionHistory attriute.");
                            try {
                                // The value is taken from the first matching signer info only;
                                // differing copies were already rejected above.
                                mlExpansionHistory = (MLExpansionHistory) mlExpansionHistorySignerInfos[0].getSignedAttributeValue(
                                        MLExpansionHistory.oid);
                            } catch (CMSException ex) {
                                // can never happen since we got that attribute before.
                                log("Error getting MLExpansionHistory attribute: "+ex.toString());
                            }

                            signedLayer.setMLExpansionHistory(mlExpansionHistorySignerInfos, mlExpansionHistory);
                            signedLayer.setIsOuterLayer(true);
                            // Records this level so later signed layers skip the
                            // MLExpansionHistory search.
                            outerSignedLayerIndex = layerCount;

                            if (owner != null) {
                                log("Check for mail list expansion loop...");
                                // Any MLData whose mail list identifier equals the owner is
                                // treated as an expansion loop, and the layer fails with code 5.
                                MLData[] mlDataList = mlExpansionHistory.getMLDataList();
                                for (int i = 0; i < mlDataList.length; i++) {
                                    if (mlDataList[i].getMailListIdentifier().equals(owner)) {
                                        log("Error: Detected mail list expandion loop for "+owner);
                                        ESSLayerException esslayerEx = new ESSLayerException(5,
                                                new MLExpansionLoopException(owner), signedLayer);
                                        layer.addError(esslayerEx);
                                        throw esslayerEx;
                                    }
                                }
                            }
                        } else {
                            log("No MLExpansionHistory found.");
                        }
                    }

                    // With no MLExpansionHistory seen so far, a signed layer wrapping encrypted
                    // content still counts as outer, but outerSignedLayerIndex stays -1. Example:
                    // in signed over enveloped over signed, only the first layer is marked outer.
                    // The flag is what rejects a ReceiptRequest below.
                    if ((outerSignedLayerIndex == -1) && !signedLayer.isOuterLayer())  {
                        // we didn't encounter a MLExpansionHistory attribute
                        // but we have a signed layer above an encrypted layer.
                        if (messageContent instanceof EncryptedContent) {
                            signedLayer.setIsOuterLayer(true);
                        }
                    }

                    log("Search for ReceiptRequest attribute");

                    SignerInfo[] receiptRequestSignerInfos = null;
                    ReceiptRequest receiptRequest = null;

                    try {
                        // As for MLExpansionHistory, a CodingException becomes code 3 and
                        // differing copies become code 4.
                        receiptRequestSignerInfos = ESSUtil.getSignerInfosWithAttribute(signedContent, ReceiptRequest.oid, true);
                    } catch (CodingException ex) {
                        log("Error parsing ReceiptRequest attribute: " + ex.toString());
                        ESSLayerException esslayerEx = new ESSLayerException(3,
                                "Error parsing ReceiptRequest attribute: " + ex.toString(), ex, signedLayer);
                        layer.addError(esslayerEx);
                        throw esslayerEx;
                    } catch (ESSException ex) {
                        log("Error: There are ReceiptRequest attributes in the SignedData layer that are not identical.");
                        ESSLayerException esslayerEx = new ESSLayerException(4,
                                "There are ReceiptRequest attributes in the SignedData layer that are not identical.", signedLayer);
                        layer.addError(esslayerEx);
                        throw esslayerEx;
                    }

                    if (receiptRequestSignerInfos.length > 0) {
                        // ReceiptRequest attribute found
                        log("Detected ReceiptRequest attribute.");
                        try {
                            // The value is read from the first matching signer info only.
                            receiptRequest = (ReceiptRequest) receiptRequestSignerInfos[0].getSignedAttributeValue(
                                    ReceiptRequest.oid);
                        } catch (CMSException ex) {
                            // sould never happen
                            log("Error getting ReceiptRequest attribute: "+ex.toString());
                        }

                        signedLayer.setReceiptRequest(receiptRequestSignerInfos, receiptRequest);

                        // Set before the outer-layer check, so the level of a rejected layer is
                        // still recorded. Deeper layers with a ReceiptRequest overwrite it.
                        innerSignedLayerIndex = layerCount;

                        // A ReceiptRequest in any layer flagged outer, by either rule above, fails
                        // with code 7.
                        if (signedLayer.isOuterLayer()) {
                            log("Error: ReceiptRequest attribute not allowed in outer signed layer.");
                            ESSLayerException esslayerEx = new ESSLayerException(7,
                                    "ReceiptRequest attribute not allowed in outer signed layer", signedLayer);
                            layer.addError(esslayerEx);
                            throw esslayerEx;
                        }
                    } else {
                        log("No ReceiptRequest attribute found.");
                    }
                }

                // process the content of the signed layer
                processLayer(signedContentDataHandler);

            } else {
                // no signed or enveloped content found - this is the innermost layer.
                log("Layer is neither signed nor encrypted.");

                // add this layer to our layer vector
                ESSLayer layer = new ESSLayer(partContent);
                // The innermost content keeps the handler it was read from.
                layer.setDataHandler(dataHandler);
                layers.addElement(layer);

                // A nested Message is processed again from the same handler. The next call reads
                // the Message, unwraps it as a Part and continues with its content, so the plain
                // layer added here is followed by the message's own layers.
                if (partContent instanceof Message) {
                    log("Content is a Nested Message");
                    processLayer(dataHandler);
                }
            }
        }
    }

    /**
     * Returns all layers.
     * @return An array containing all layers. The first element corresponds to
     * the outermost layer, the last element corresponds to the innermost layer.
     */
    public ESSLayer[] getAllLayers() {
        // Returns a new array each time, so changing the array leaves the internal vector intact;
        // the layer objects themselves are shared.
        ESSLayer[] esslayers = null;
        esslayers = new ESSLayer[layers.size()];
        layers.copyInto(esslayers);
        return esslayers;
    }

    String getName() {
        return name;
    }

    /**
     * Returns the index of the first enveloped layer found.
     * @return The index of the first enveloped layer found.
     * Note that you can easiely get the layer information via <code>getLayerAtIndex(getIndexOfEnvelopedLayer())</code>.
     */
    public int getIndexOfEnvelopedLayer() {
        // Returns -1 when no enveloped layer was found, which getLayerAtIndex cannot accept.
        return envelopedLayerIndex;
    }

    /**
     * Returns the index of the inner signed layer (the signed layer carrying a ReceiptRequest attribute).
     * @return The index of the inner signed layer.
     * Note that you can easiely get the layer information via <code>getLayerAtIndex(getIndexOfInnerSignedLayer())</code>.
     */
    public int getIndexOfInnerSignedLayer() {
        // Returns -1 when no layer carried a ReceiptRequest.
        return innerSignedLayerIndex;
    }

    /**
     * Returns the index of the outer signed layer (the signed layer carrying a MLExpansionHistory attribute).
     * @return the index of the outer signed layer.
     * Note that you can easiely get the layer information via <code>getLayerAtIndex(getIndexOfOuterSignedLayer())</code>.
     */
    public int getIndexOfOuterSignedLayer() {
        // Returns -1 when no layer carried MLExpansionHistory, even if a layer was flagged outer
        // because it wrapped encrypted content.
        return outerSignedLayerIndex;
    }

    /**
     * Return the innermost layer.
     */
    public ESSLayer getInnermostLayer() {
        // Vector.lastElement throws NoSuchElementException when no layer has been recorded, such
        // as before searchLayers.
        return (ESSLayer) layers.lastElement();
    }

    /**
     * Returns the layer with specified index.
     * @param index the index of the layer that should be returned.
     * @return the layer with specified index.
     */
    public ESSLayer getLayerAtIndex(int index) {
        // Vector.elementAt throws ArrayIndexOutOfBoundsException for -1 or for an index past the
        // last layer.
        return (ESSLayer) layers.elementAt(index);
    }

    /**
     * Returns 0 before any layer was processed; otherwise it returns layerCount plus one.
     */
    public int getNumberOfLayers()
    {
        // Example: signed over enveloped over plain leaves layerCount at 2, giving 3.
        if(layerCount == -1) {
            return 0;
        } else {
            return layerCount + 1;
        }
    }

    /**
     * Calculates the number of layers of the given type.
     *
     * @param layerType The layer type to be counted.
     * @return An integer value with the number of layers of given type.
     */
    private int countLayersOfType(int layerType) {
        // Counts layers whose getType value equals the argument; toString passes 0 for its signed
        // count and 1 for its encrypted count. The loop variable shadows the layerCount field.
        int count = 0;
        ESSLayer[] esslayers = this.getAllLayers();
        for(int layerCount = 0; layerCount < esslayers.length; layerCount++) {
            ESSLayer esslayer = (ESSLayer)esslayers[layerCount];
            if(esslayer.getType() == layerType) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the outermost layer.
     * @return the outermost layer.
     */
    public ESSLayer getOutermostLayer() {
        // Vector.firstElement throws NoSuchElementException when the vector is empty.
        return (ESSLayer) layers.firstElement();
    }

    /**
     * The -1 values are the not-found markers that processLayer tests. A fresh vector drops layers
     * from an earlier search, while databases, owner and logging settings remain.
     */
    private void reset() {
        layerCount = -1;
        outerSignedLayerIndex = -1;
        innerSignedLayerIndex = -1;
        envelopedLayerIndex = -1;
        layers = new Vector();
    }

    /**
     * Performs EncryptedContent, SignedContent, and MLExpansionHistory recognition of
     * the entire part.
     */
    void searchLayers(Part part) throws ESSLayerException {

        // reset internal states - we start new layer search
        reset();

        // reset has run first, so indexes and layers from any earlier search are gone.
        log("Searching layers.");
        try {
            // Only getDataHandler here can throw MessagingException. The error layer then wraps
            // the part itself and is added without advancing layerCount.
            DataHandler dataHandler = part.getDataHandler();
            SMimeParameters.setDataHandlerCommandMap(dataHandler);
            processLayer(dataHandler);
        } catch (MessagingException ex) {
            log("Error parsing part content: " + ex.toString());

            ESSLayer layer = new ESSLayer(part);
            ESSLayerException esslayerEx = new ESSLayerException(0, ex, layer);
            layer.addError(esslayerEx);
            layers.addElement(layer);
            throw esslayerEx;
        }

        // This local shadows the field and holds the vector size, which is the count logged below.
        int layerCount = layers.size();
        ESSLayer[] esslayers = null;
        esslayers = new ESSLayer[layerCount];
        layers.copyInto(esslayers);
        log("Finished. Detected " + layerCount + " layers.");
    }

    void setCertificateDatabase(CertificateDatabase certificateDatabase) {
        this.certificateDatabase = certificateDatabase;
    }

    void setLogging(String logPrefix, String logMsg, PrintWriter logWriter) {
        // Example: setLogging("recv", "msg1", w) gives the prefix "recv(msg1)" and lines such as
        // "recv(msg1): Searching layers.". With a null logPrefix, logMsg alone becomes the prefix.
        this.name = logMsg;
        if (logPrefix == null) {
            this.logPrefix = logMsg;
        } else {
            // When a prefix is given but logMsg is null, the previous prefix is kept.
            if (logMsg != null) {
                this.logPrefix = logPrefix + "(" + logMsg +")";
            }
        }
        this.logWriter = logWriter;
    }

    void setKeyDatabase(KeyDatabase keyDatabase) {
        this.keyDatabase = keyDatabase;
    }

    void setThrowOnVerifyFailure(boolean throwOnVerifyFailure) {
        this.throwOnVerifyFailure = throwOnVerifyFailure;
    }

    /**
     * Returns a string representation of the parsed object.
     * @return A string representation of the parsed object.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();

        // The owner line appears only when an owner was given to the constructor.
        if (owner != null) {
            buffer.append("Owner: " + owner + "\n");
        }
        int numLayers = getNumberOfLayers();

        buffer.append("Contains " + numLayers + " layer");
        // The plural applies to every count other than 1, so 0 layers reads "Contains 0 layers".
        if (numLayers != 1) {
            buffer.append("s");
        }

        int signLayerCount = countLayersOfType(0);
        int encrLayerCount = countLayersOfType(1);
        // Example: three layers with counts 1 and 1 give "Contains 3 layers( 1 signed, 1
        // encrypted)".
        buffer.append("( " + signLayerCount + " signed, " + encrLayerCount + " encrypted)");

        return buffer.toString();
    }

    /**
     * Builds one result per SignerInfo, in SignerInfo order. For each signer it finds a
     * certificate, first in the SignedData object and then in the certificate database, calls
     * verify, and records a status or an exception.
     */
    private SignerInfoVerificationResult[] verifySignatures(SignedContent signedContent, boolean throwOnVerifyFailure) throws CMSSignatureException {
        SignerInfoVerificationResult[] svr = new SignerInfoVerificationResult[0];
        SignerInfo[] sis = signedContent.getSignerInfos();

        int numSignerInfos = sis.length;
        // With no SignerInfos the empty array is returned, which tells processLayer to skip the
        // ESS attribute search.
        if (numSignerInfos == 0) {
            log("No SignerInfos included.");
            return svr;
        }

        svr = new SignerInfoVerificationResult[numSignerInfos];
        for (int i = 0; i < sis.length; i++) {
            CertificateIdentifier ci = sis[i].getSignerIdentifier();
            logMessage("Verifying signature of signer:\n" + ci, true);

            // Each result is keyed by the signer's identifier so callers can match it to its
            // SignerInfo.
            SignerInfoVerificationResult siVerResult = new SignerInfoVerificationResult(ci);
            X509Certificate cert = null;
            try {
                // A CMSException here is taken as the certificate not being included, which
                // triggers the database fallback; a database error is only logged.
                cert = signedContent.getCertificate(ci);
            } catch (CMSException ex) {
                // certificate not included
                if (certificateDatabase != null) {
                    log("Certificate not included in SignedData object; trying to fetch it from certificate database");
                    try {
                        cert = certificateDatabase.getCertificate(ci);
                    } catch (CertificateDatabaseException cdex) {
                        log("Problem to fetch certificate from database: "+cdex.getMessage());
                    }
                }
            }
            if (cert == null) {
                log("Cannot verify signature. Certificate not available for signer\n:" + ci);
                // A missing certificate is recorded on this signer's result.
                siVerResult.setException(new CertificateNotFoundException("Certificate not available!", ci));
            }
            try {
                // Success sets status 1 on this signer's result.
                signedContent.verify(cert);

                log("Signature successfully verified.");
                siVerResult.setVerificationStatus(1);
            } catch (CMSSignatureException ex) {
                log("Signature verification failed: " + ex.toString());
                siVerResult.setException(ex);
                Exception nestedException = ex.getWrappedException();
                // Failures wrapping NoSuchAlgorithmException or CodingException leave the status
                // as the result object set it, since they do not show the signature to be invalid.
                // Any other cause sets status 2.
                if ((nestedException instanceof NoSuchAlgorithmException) ||
                        (nestedException instanceof CodingException)) {
                    // we can't determine validity - leave it unsolved
                } else {
                    siVerResult.setVerificationStatus(2);
                }
                if (throwOnVerifyFailure) {
                    // Rethrowing abandons the array, so results for signers checked earlier are
                    // not returned.
                    throw ex;
                }
            }
            // Stored at the signer's own index, so svr[i] always matches sis[i].
            svr[i] = siVerResult;
        }
        return svr;
    }
}
