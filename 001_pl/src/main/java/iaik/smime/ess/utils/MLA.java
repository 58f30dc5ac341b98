package iaik.smime.ess.utils;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.Attributes;
import iaik.asn1.structures.GeneralNames;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.OriginatorInfo;
import iaik.cms.RecipientInfo;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.SigningTime;
import iaik.smime.CryptoContent;
import iaik.smime.SMimeContent;
import iaik.smime.SMimeUtil;
import iaik.smime.SignedContent;
import iaik.smime.attributes.MSOEEncryptionKeyPreference;
import iaik.smime.attributes.SMIMEEncryptionKeyPreference;
import iaik.smime.ess.ESSException;
import iaik.smime.ess.EntityIdentifier;
import iaik.smime.ess.MLData;
import iaik.smime.ess.MLExpansionHistory;
import iaik.smime.ess.MLReceiptPolicy;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;

/**
 * A simple Mail List Agent. It resolves the ESS layers of a message and
 * signs them again in a new outer layer, carrying an updated
 * MLExpansionHistory attribute.
 */
public class MLA {

/* Private data.
-------------------------------------------------------------- */

 /**
   * The EntityIdentifier (usually general names or certificate) of the owner
   * of this MLA
   */
 private EntityIdentifier mailListIdentifier;

 /**
   * The KeyDatabase passed to resolved ESSLayers
   */
 private KeyDatabase keyDatabase;

 /**
   * The CertificateDatabase passed to resolved ESSLayers
   */
 private CertificateDatabase certificateDatabase;

 /**
   * If set to true (default is true) resolving stops at invalid signatures.
   */
 private boolean stopOnInvalidSignature = true;

 /**
   * The security label handler.
   */
 private SecurityLabelHandler securityLabelHandler;

 /**
   * The MLReceiptPolicy to be included in the new MLExpansionHistory
   * attribute to be included in the new outer signed layer.
   */
 private MLReceiptPolicy mlReceiptPolicy;

 /**
   * The encryption info used to expand an enveloped layer.
   */
 private EncryptionInfo encryptionInfo;

 /**
   * Writer for logging output
   */
 protected PrintWriter debugWriter_;

 /**
   * This string is used for logging output
   */
 protected String debugID_;

/* Constructor
-------------------------------------------------------------- */

  /**
    * Default constructor.
    */
  public MLA() {
  }

  /**
    * Create a simple MLA with the specified mailListIdentifier as owner of
    * this MLA.
    * @param mailListIdentifier the identifier uniquely specifying the entity
    * to be set as owner (usually by ESSLayers when adding MLData in the
    * MLExpansionHistory attribute).
    */
  public MLA(EntityIdentifier mailListIdentifier) {
    this();
    this.mailListIdentifier = mailListIdentifier;
  }


/* Private methods
-------------------------------------------------------------- */

  private static GeneralNames[] mergeGeneralNames(GeneralNames[] names1,
                                                  GeneralNames[] names2) {
    // All entries of names1 are kept in order, including any duplicates among themselves; entries
    // of names2 are added only when not already present by equals(). Example: {a, b} and {b, c}
    // give {a, b, c}.
    Vector vector = new Vector(names1.length + names2.length);
    for (int i=0; i<names1.length; i++)
      vector.addElement(names1[i]);
    for (int i=0; i<names2.length; i++) {
      if (!vector.contains(names2[i]))
        vector.addElement(names2[i]);
    }

    GeneralNames[] result = new GeneralNames[vector.size()];
    vector.copyInto(result);
    return result;
  }

  /**
    * Create a new set of attributes for the signed outer layer to be created.
    */
  protected Attribute[] createSignedAttributes(SignedESSLayer outerSignedLayer,
                                               Date signDate,
                                               MLReceiptPolicy mlReceiptPolicy,
                                               X509Certificate certificate,
                                               boolean generateMSOETag,
                                               String debugID)
      throws ESSException, CodingException {

    Attributes attributes = new Attributes();

    MLExpansionHistory mlExpansionHistory = null;

    writeDebug("Create set of attributes to be included in signature.",
               debugID, false);

    if (outerSignedLayer != null) {
      writeDebug("Signed outer layer is present. Copying attributes.",
                 debugID, false);
      SignerInfo oldSignerInfo;
      try {
        // Only the first SignerInfo of the outer layer is consulted; attributes of further signers
        // are ignored.
        oldSignerInfo =
          ((SignedContent) outerSignedLayer.getContent()).getSignerInfos()[0];
      } catch (Exception ex) {
        String msg = "Error parsing signed outer layer: " + ex.toString();
        writeDebug(msg, debugID, false);
        throw new ESSException(msg);
      }
      Attribute[] oldSignedAttributes = oldSignerInfo.getSignedAttributes();

      // Attributes that will be generated again (message digest, signing time, capabilities and
      // both key preference attributes) are dropped here so the new signer info never carries two
      // of them; every other signed attribute of the first signer is carried over unchanged.
      if (oldSignedAttributes != null) {
        // search for MLExpansionHistory attribute
        for (int i = 0; i < oldSignedAttributes.length; i++) {
          Attribute attribute = oldSignedAttributes[i];
          ObjectID attributeType = attribute.getType();
          if (attributeType.equals(ObjectID.mlExpandHistory)) {
            AttributeValue attributeValue = attribute.getAttributeValue();
            if (attributeValue != null) {
              // The value may arrive already decoded or as a generic value; in the latter case it
              // is re-parsed from its ASN.1 form. If the attribute appears more than once, the
              // last one found is used.
              if (attributeValue instanceof MLExpansionHistory)
                mlExpansionHistory = (MLExpansionHistory) attributeValue;
              else
                mlExpansionHistory =
                  new MLExpansionHistory(attributeValue.toASN1Object());
            }
          }
          else if (
            !(attributeType.equals(ObjectID.messageDigest) ||
              attributeType.equals(ObjectID.signingTime) ||
              attributeType.equals(ObjectID.smimeCapabilities) ||
              attributeType.equals(ObjectID.encrypKeyPref) ||
              attributeType.equals(MSOEEncryptionKeyPreference.oid))) {
            // copy all other signed attributes except the ones which will be
            // set new...
            writeDebug("Copy " + attributeType.getName() + " attribute",
                       debugID, false);
            attributes.addAttribute(attribute);
          }
        }
      }
    }

    // add a SigningTime
    writeDebug("Add SigningTime attribute.", debugID, false);
   
    SigningTime signingTime;
    if (signDate == null)
      signingTime = new SigningTime();
    else
      signingTime = new SigningTime(signDate);
    attributes.addAttribute(new Attribute(signingTime));

    // add SMimeCapabilities
    writeDebug("Add SMimeCapabilities attribute", debugID, false);
    attributes.addAttribute(
      new Attribute(SMimeUtil.makeSMIMECapabilitiesAttribute()));

    // Key preference attributes are only added when a certificate is passed; the MS OE variant
    // additionally needs generateMSOETag and reuses the same issuer and serial number.
    if (certificate != null) {
      // add SMIMEEncryptionKeyPreference
      writeDebug("Add SMIMEEncryptionKeyPreference attribute", debugID, false);
      IssuerAndSerialNumber recipWrapID =
        new IssuerAndSerialNumber(certificate);
      SMIMEEncryptionKeyPreference encKeyPref =
        new SMIMEEncryptionKeyPreference(recipWrapID);
      attributes.addAttribute(new Attribute(encKeyPref));

      if (generateMSOETag) {
        // add MSOEEncryptionKeyPreference
        writeDebug("Add MSOEEncryptionKeyPreference attribute", debugID, false);
        MSOEEncryptionKeyPreference msoeEncKeyPref =
          new MSOEEncryptionKeyPreference(recipWrapID);
        attributes.addAttribute(new Attribute(msoeEncKeyPref));
      }

    }

    // add MLExpansionHistory
    writeDebug("Add MLExpansionHistory attribute", debugID, false);

    // This check runs after the other attributes are built, so a missing owner identifier is only
    // reported once signing is attempted; the MLA must be built with the identifier constructor to
    // create a signature.
    if (mailListIdentifier == null) {
      // cannot create MLData, if mailListIdentifier is not set
      writeDebug("Error: Cannot create MLData; missing mail list identifier!",
                 debugID, false);
      throw new NullPointerException(
        "Cannot create MLData; missing mail list identifier!");
    }

    // MLData uses the same time as the SigningTime attribute when a sign date is given; otherwise
    // each takes its own current time, which may differ slightly.
    MLData mlData = new MLData(mailListIdentifier,
                               ((signDate == null) ? new Date(): signDate));

    if (mlExpansionHistory != null) {
      // take out MLReceiptPolicy from the last expansion and adjust it
      // according to the mailList owner's MLReceiptPolicy to
      // be set for this expansion
      writeDebug("Update MLExpansionHistory attribute from outer layer", debugID, false);
      // The new receipt policy is derived from the last expansion's policy merged with this MLA's
      // own; earlier MLData entries stay as they were and the new entry is appended after them.
      mlData.setMLReceiptPolicy(
        mergeMLReceiptPolicies(
          mlExpansionHistory.getLastMLData().getMLReceiptPolicy(),
          mlReceiptPolicy, debugID));


      // and append new value to mlExpansionHistory
      mlExpansionHistory.addMLData(mlData);

    }
    else {
      writeDebug("Create new MLExpansionHistory attribute", debugID, false);
      mlData.setMLReceiptPolicy(mlReceiptPolicy);
      mlExpansionHistory = new MLExpansionHistory(mlData);
    }

    attributes.addAttribute(new Attribute(mlExpansionHistory));

    return attributes.toArray();
  }

  private SignedContent signContent(SignerInfo signerInfo,
                                    PrivateKey signingKey,
                                    Date signDate,
                                    X509Certificate certificate,
                                    X509Certificate[] certificateChain,
                                    AlgorithmID digestAlgorithm,
                                    AlgorithmID signatureAlgorithm,
                                    X509Certificate certificateChainAttributeCert,
                                    boolean generateMSOETag,
                                    boolean opaque,
                                    ESSLayers newEssLayers)
       throws NoSuchAlgorithmException, SignatureException, MessagingException,
              CodingException, ESSException {

    // The log prefix combines the MLA's debug ID with the layer set's name so messages from
    // different messages can be told apart.
    String debugID = debugID_;
    if (newEssLayers != null) {
      String outerLayerName = newEssLayers.getName();
      if (outerLayerName != null) {
        if (debugID_ != null)
          debugID =
            debugID_ + "(" + outerLayerName + ")";
        else
          debugID = outerLayerName;
      }
    }

    // A ready-made SignerInfo makes the key and certificate unnecessary; without one both are
    // required.
    if (signerInfo == null) {
      if (signingKey == null)
      {
        String msg =  "Cannot create signature. Missing private key of signer!";
        writeDebug(msg, debugID, false);
        throw new NullPointerException(msg);
      }

      if (certificate == null)
      {
        String msg = "Cannot create signature. Missing signer certificate!";
        writeDebug(msg, debugID, false);
        throw new NullPointerException(msg);
      }
    }

    // At least one resolved layer is needed, since the content to sign is taken from those layers.
    if ((newEssLayers == null) || (newEssLayers.getNumberOfLayers() == 0)) {
      String msg =  "Nothing to sign. No layers available.";
      writeDebug(msg, debugID, false);
      throw new NullPointerException(msg);
    }

    SignedContent newSignedContent = new SignedContent(opaque);
    // don't check the content for S/MIME parts
    newSignedContent.checkForSMimeParts(false);

    writeDebug("Prepare for signing...", debugID, false);

    writeDebug("Searching for signed outer layer.", debugID, false);
    SignedESSLayer originalSignedLayer = null;
    if (newEssLayers.getIndexOfOuterSignedLayer() != -1) {
      writeDebug("Detected signed outer layer", debugID, false);
      originalSignedLayer = (SignedESSLayer)
        newEssLayers.getLayerAtIndex(newEssLayers.getIndexOfOuterSignedLayer());
      writeDebug("Check signatures of signed outer layer", debugID, false);
      // Re-signing proceeds only if every signature of the old outer layer verified; otherwise a
      // SignatureException stops the expansion.
      if (!originalSignedLayer.allSignaturesValid())
      {
        String msg = "Signature verfication problem: not all signatures in "+
                     "signed outer layer are valid.";
        writeDebug(msg + " Check the corresponding SignerInfoVerificationResult.", debugID, false);
        throw new SignatureException(msg);
      }
    }
    else {
      writeDebug("No signed outer layer present.", debugID, false);
    }

    writeDebug("Searching for enveloped layer.", debugID, false);
    // An enveloped layer takes precedence: its expanded content becomes the signed content, and
    // any outer signed layer contributes only its attributes.
    if (newEssLayers.getIndexOfEnvelopedLayer() != -1) {
      writeDebug("Detected enveloped layer. Trying to expand.", debugID, false);

      // Expansion needs the encryption info set by setEncryptionInfo; without it signing fails
      // before any content is set.
      if (encryptionInfo == null) {
        throw new NullPointerException(
          "Cannot expand enveloped layer. Missing required encryption info.");
      }
      else {
        EnvelopedESSLayer envelopedLayer = (EnvelopedESSLayer)
          newEssLayers.getLayerAtIndex(newEssLayers.getIndexOfEnvelopedLayer());
        SMimeContent expandedContent = envelopedLayer.expand(
          encryptionInfo.getOriginatorInfo(), encryptionInfo.getRecipientInfos(),
				encryptionInfo.getContentEncryptionAlgorithm(), encryptionInfo.getKeyLength());
        newSignedContent.setContent(
          expandedContent, expandedContent.getContentType());
      }
    }
    else {
      writeDebug("No enveloped layer included.", debugID, false);

      // Without an enveloped layer the content of the old outer signature is signed again, so the
      // old signature itself is replaced by the new one.
      if (originalSignedLayer != null) {
        writeDebug("Signing content of original outer layer.", debugID, false);
        newSignedContent.setDataHandler(originalSignedLayer.getDataHandler());
      }
      else {
        writeDebug("No signed outer layer, no enveloped layer. Signing outermost layer.", debugID, false);
        ESSLayer outermostLayer = newEssLayers.getOutermostLayer();

        // When the outermost layer has no data handler, its content object must carry a content
        // type (Part or CryptoContent) or be a Multipart; anything else cannot be signed.
        DataHandler dataHandler = outermostLayer.getDataHandler();
        if (dataHandler != null) {
          newSignedContent.setDataHandler(dataHandler);
        }
        else {
          Object content = null;
          try {
            content = outermostLayer.getContent();
          } catch (IOException ex) {
            throw new MessagingException(
              "Error accessing content of outermost layer: " +
              ex.getMessage());
          }
          if (content instanceof Part) {
            newSignedContent.setContent(
              content, ((Part) content).getContentType());
          }
          else if (content instanceof CryptoContent) {
            CryptoContent cryptoContent = (CryptoContent) content;
            newSignedContent.setContent(
              content, cryptoContent.getContentType());
          }
          else if (content instanceof Multipart) {
            newSignedContent.setContent((Multipart) content);
         }
         else {
           throw new ESSException("Cannot set signed content; missing content type information!");

         }
        }
      }
    }

    newSignedContent.setCertificates(certificateChain);

    writeDebug("Sign new outer layer.", debugID, false);


    if (signerInfo == null) {
      // create signer info with a new signature
      try {
        // The signed attributes are built from the original outer layer so that its
        // MLExpansionHistory is extended rather than restarted.
        newSignedContent.addSigner(signingKey, certificate, digestAlgorithm,
          signatureAlgorithm,
          createSignedAttributes(originalSignedLayer, signDate,
                                        mlReceiptPolicy,
                                        certificateChainAttributeCert,
                                        generateMSOETag, debugID));
      } catch (CodingException ex) {
        writeDebug("Attribute encoding error: " + ex.getMessage(), debugID, false);
        throw ex;
      } catch ( NoSuchAlgorithmException ex) {
        writeDebug("Error creating SignerInfo: Algorithm not supported: " + ex.toString(), debugID, false);
        throw ex;
      }
    }
    else {
      // add the provided SignerInfo
      newSignedContent.addSigner(signerInfo);
    }

    writeDebug("Done. Message signed.", debugID, false);
    return newSignedContent;

  }

  public SignedContent createSignedContent(SignerInfo signerInfo,
                                           X509Certificate[] certificateChain,
                                           boolean opaque,
                                           ESSLayers newEssLayers)
       throws NoSuchAlgorithmException, SignatureException, MessagingException,
              CodingException, ESSException {
    // This variant signs with a prepared SignerInfo, so key, date, certificate and algorithms are
    // all passed as null.
    return signContent(signerInfo, null, null, null,
                       certificateChain, null, null, null, false,
                       opaque, newEssLayers);
  }

  public SignedContent createSignedContent(PrivateKey signingKey,
                                           Date signDate,
                                           X509Certificate certificate,
                                           X509Certificate[] certificateChain,
                                           AlgorithmID digestAlgorithm,
                                           AlgorithmID signatureAlgorithm,
                                           X509Certificate certificateChainAttributeCert,
                                           boolean generateMSOETag,
                                           boolean opaque,
                                           ESSLayers newEssLayers)
       throws NoSuchAlgorithmException, SignatureException, MessagingException,
              CodingException, ESSException {
    return signContent(null, signingKey, signDate, certificate,
                       certificateChain, digestAlgorithm, signatureAlgorithm,
                       certificateChainAttributeCert, generateMSOETag,
                       opaque, newEssLayers);
  }


  /**
   * A convenient method to write debugID messages.
   */
  private void writeDebug(String msg,
                          String debugID,
                          boolean appendEols) {
    if (debugWriter_ != null) {
      if (appendEols) {
        // With appendEols, each line of a multi-line message is printed on its own with the
        // prefix; continuation lines get an extra leading space. A message with no non-empty line
        // would make nextToken throw.
        StringTokenizer st = new StringTokenizer (msg, "\n");
        String firstToken = st.nextToken();

        debugWriter_.println(((debugID == null) ? "" : debugID + ": ") +
          firstToken);

        while(st.hasMoreTokens()) {
          debugWriter_.println(
            ((debugID == null) ? "" : debugID + ": ") + " " + st.nextToken());
        }
      }
      else
        debugWriter_.println(((debugID == null) ? "" : debugID + ": ") + msg);
    }
  }

  public CertificateDatabase getCertificateDatabase() {
    return certificateDatabase;
  }

  public KeyDatabase getKeyDatabase() {
    return keyDatabase;
  }

  public MLReceiptPolicy getMLReceiptPolicy() {
    return mlReceiptPolicy;
  }

  public SecurityLabelHandler getSecurityLabelHandler() {
    return securityLabelHandler;
  }

  public boolean getStopOnInvalidSignature() {
    return stopOnInvalidSignature;
  }

  /**
   * Create a new ML Receipt Policy by merging policyB with policyA.
   * policyA is the ML Receipt Policy of the previous ML expansion,
   * policyB is the local one. If either value is none, the result is none;
   * if policyB is "in lieu of", it is kept with its own recipient list;
   * otherwise the result is "in lieu of" (if policyA is) or "in addition to",
   * with the merged recipient lists of A and B. If only one policy is
   * present, a copy of it is returned.
   *
   * @return The new ML Receipt Policy
   */
  protected MLReceiptPolicy mergeMLReceiptPolicies(MLReceiptPolicy policyA,
                                                   MLReceiptPolicy policyB,
                                                   String debugID) {
    writeDebug("Create new MLReceiptPolicy for B by merging MLReceiptPolicies from A and B.", debugID, false);
    MLReceiptPolicy policyANew = null;
    MLReceiptPolicy policyBNew = null;

    // Both policies are cloned so that setting recipient lists on the result never alters the
    // caller's policy or the one held in the parsed outer layer.
    if (policyB != null)
      policyBNew = (MLReceiptPolicy) policyB.clone();
    if (policyA != null)
      policyANew = (MLReceiptPolicy) policyA.clone();

    MLReceiptPolicy policy = null;
    // If only one policy is present its clone is returned unchanged; if both are null the result
    // is null, so no policy is set on the new MLData.
    if ((policyANew == null) || (policyBNew == null)) {
      if (policyANew != null) {
        policy = policyANew;
        writeDebug("New MLReceiptPolicy for B adopted from A", debugID, false);
      }
      else {
        policy = policyBNew;
        writeDebug("MLReceiptPolicy for B not changed", debugID, false);
      }
    }
    else {
      int valueA = policyANew.getValue();
      int valueB = policyBNew.getValue();

      // 0: none, 1: in lieu of, 2: in addition to
      if ((valueA == 0) ||
          (valueB == 0)) {
        writeDebug("MLReceiptPolicy will be NONE.", debugID, false);
        // set policy to none explicitely
        policy = new MLReceiptPolicy(0);
      }
      else {
        // A local "in lieu of" replaces the inherited list entirely, so only B's recipients are
        // kept, regardless of A's value.
        if (valueB == 1) {
          // keep policy B with its recipient list
          writeDebug("MLReceiptPolicy will be INSTEAD_OF.", debugID, false);
          policy = new MLReceiptPolicy(1);
          policy.setRecipientList(policyBNew.getRecipientList());
        }
        else {
          // Here B is "in addition to"; the result keeps A's kind and takes the union of both
          // lists. Example: A = in lieu of {x}, B = in addition to {y} gives in lieu of {x, y}.
          if (valueA == 1) {
            // set new policy to INSTEAD_OF + recipient lists of A and B
            writeDebug("MLReceiptPolicy will be INSTEAD_OF(INSTEAD_OF(A) + IN_ADDITION_TO(B)", debugID, false);
            policy = new MLReceiptPolicy(1);
          }
          else {
            // in all other cases the new policy will be
            // IN_ADDITION + recipient list of A and B
            writeDebug("MLReceiptPolicy will be IN_ADDITION_TO(IN_ADDITION_TO(A) + IN_ADDITION_TO(B)", debugID, false);
            policy = new MLReceiptPolicy(2);
          }
          policy.setRecipientList(
            mergeGeneralNames(
            policyANew.getRecipientList(),
            policyBNew.getRecipientList()));
        }
      }
    }

    return policy;
  }

  /**
    * Searches all ESS layers and returns this information
    * in an <code>ESSLayers</code> object when given a raw mime
    * part (a signed outer layer).
    * This method is equivalent to calling
    * resolve(part, null);
    *
    * @see #resolve(javax.mail.Part, String)
    */
  public ESSLayers resolve(Part part)
    throws ESSLayerException {

    return resolve(part, null);
  }

  /**
    * Searches all ESS layers and returns this information
    * in an <code>ESSLayers</code> object when given a raw mime
    * part (a signed outer layer).
    *
    * @param part the raw part (representing the signed outer layer)
    * @param layerName the name of the created <code>ESSLayers</code>
    *                  object, needed for logging only
    * @see ESSLayers
    * @see KeyDatabase
    * @see CertificateDatabase
    * @exception ESSLayerException if parsing any layer in
    *            the MIME part fails.
    */
  public ESSLayers resolve(Part part, String layerName)
    throws ESSLayerException {

    // Every resolved ESSLayers object gets this MLA's owner, databases, logging and the
    // stop-on-invalid-signature setting, so changes to these affect only later resolve calls.
    ESSLayers esslayers = new ESSLayers(mailListIdentifier);
    esslayers.setLogging(debugID_, layerName, debugWriter_);
		esslayers.setKeyDatabase(keyDatabase);
		esslayers.setCertificateDatabase(certificateDatabase);
    esslayers.setThrowOnVerifyFailure(stopOnInvalidSignature);
    esslayers.searchLayers(part);
    return esslayers;
  }

  public void setCertificateDatabase(CertificateDatabase certificateDatabase) {
    this.certificateDatabase = certificateDatabase;
  }

  public void setDebugStream(String id, OutputStream debugStream) {
    this.debugID_ = id;
    if (debugStream == null)
      this.debugWriter_ = null;
    else
      this.debugWriter_ = new PrintWriter(debugStream, true);
  }

  public void setEncryptionInfo(OriginatorInfo originatorInfo,
                                RecipientInfo[] recipientInfos,
                                AlgorithmID contentEncAlgorithmID,
                                int keyLength) {

    encryptionInfo = new EncryptionInfo(originatorInfo, recipientInfos,
                                        contentEncAlgorithmID, keyLength);
  }


  /**
    * Set the KeyDatabase that is passed to resolved ESSLayers.
    */
  public void setKeyDatabase(KeyDatabase keyDatabase) {
    this.keyDatabase = keyDatabase;
  }

  public void setMLReceiptPolicy(MLReceiptPolicy mlReceiptPolicy) {
    this.mlReceiptPolicy = mlReceiptPolicy;
  }

  public void setSecurityLabelHandler(SecurityLabelHandler
                                      securityLabelHandler) {
    this.securityLabelHandler = securityLabelHandler;
  }

  public void setStopOnInvalidSignature(boolean stopOnInvalidSignature) {
    this.stopOnInvalidSignature = stopOnInvalidSignature;
  }

  public String toString() {
    StringBuffer strBuff = new StringBuffer ();
    if (mailListIdentifier != null)
      strBuff.append("Owner: " + mailListIdentifier + "\n");
    return strBuff.toString();
  }

}
