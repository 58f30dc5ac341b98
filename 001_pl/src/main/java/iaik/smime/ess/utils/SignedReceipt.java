package iaik.smime.ess.utils;

import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.cms.SignerInfo;
import iaik.smime.SignedContent;
import iaik.smime.ess.ESSException;
import iaik.smime.ess.MLData;
import iaik.smime.ess.MLExpansionHistory;
import iaik.smime.ess.MLReceiptPolicy;
import iaik.smime.ess.Receipt;
import iaik.smime.ess.ReceiptContent;
import iaik.smime.ess.ReceiptRequest;
import iaik.smime.ess.ReceiptsFrom;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * This class provides support for parsing a signed layer for a receipt request. The class parses the inner signed layer
 * for a receipt request attribute and then checks automatically if a signed receipt should be created for this layer.
 * <p>
 * If the MLExpansionHistory is present an outer signed layer this may affect the decision about creating a receipt as
 * specified in [RFC2634], section 2.5. Create an appropriate signed receipt if this constructor terminates
 * successfully.
 * <p>
 * <i>Create a receipt: </i>
 * <p>
 * <code>
 * &nbsp;Receipt r = signedReceipt.createReceipt();
 * &nbsp;// add other attributes to receipt
 * &nbsp;...
 * &nbsp;
 * </code>
 * <p>
 * <i>Create a receipt content: </i>
 * <p>
 * <code>
 * &nbsp;ReceiptContent r = signedReceipt.createReceiptContent();
 * &nbsp;// add other content to receipt
 * &nbsp;...
 * &nbsp;
 * </code>
 * <p>
 * <i>Create a mime message containing a receipt: </i>
 * <p>
 * <code>
 * &nbsp;MimeMessage msg = signedReceipt.createReceiptMessage(privateKey, certChain, signerCert,<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; hashAlg, sigAlg, encKey, addReceiverIdentifier, session,
 * subject);<br>
 * <br>
 * &nbsp;Transport.send(msg);
 * &nbsp;
 * </code>
 * <p>
 * <i>Parse a signed layer:</i>
 * <p>
 * <code>
 * &nbsp;SignedReceipt sr = null;
 * &nbsp;sr = new SignedReceipt(message, fromAddress, System.out);
 * &nbsp;
 * </code>
 * <p>
 * The user of this class may add further attributes to the receipt object such that the receipt will only contain
 * non-redundant information.
 * <p>
 * If an error occurred during parsing a SignedReceiptException will be thrown telling the error.
 */

public class SignedReceipt {

    /**
     * The SignerInfo's including attributes from sender.
     */
    private SignerInfo[] signerInfos;

    /**
     * Receipt request found in signer info.
     */
    private ReceiptRequest receiptRequest;

    /**
     * MLExpansionHistory attribute from outer layer if present.
     */
    private MLExpansionHistory mlExpansionHistory;

    /**
     * The GeneralNames list the receipt should be sent to.
     */
    private GeneralNames[] receiptsTo;

    /**
     * The senderAddress.
     */
    private String senderAddress;

    /** DebugWriter to write output. */
    protected PrintWriter debugWriter_;

    /**
     * Creates a SignedReceipt by parsing the ContentInfo/SignedContent objects.
     * 
     * @param signedLayer
     *            The signed layer which is a SignedContent object.
     * @param expandedSignedLayer
     *            The expanded signed layer as a SignedContent object. May be null.
     * @param recipient
     *            The name of the recipient the receipt should reflect.
     * @exception SignedReceiptException
     *                One of
     *                <ul>
     *                <li>No receipt request found.</li>
     *                <li>If the MLReceiptPolicy value is NONE, no signed receipt should be created.</li>
     *                <li>The recipient is not included in a receipt list contained in ReceiptsFrom.</li>
     *                <li>Only first tier recipients are requested and the recipient is not a first tier recipient.</li>
     *                <li>More than one receipt requests found or an error occured during parsing the signed layer(s)</li>
     *                </ul>
     */
    public SignedReceipt (SignedContent signedLayer, SignedContent expandedSignedLayer, GeneralNames recipient)
        throws SignedReceiptException {
        parseSignedContents(signedLayer, expandedSignedLayer, recipient, null);
    }

    /**
     * Creates a SignedReceipt by parsing the ContentInfo/SignedContent objects.
     * 
     * @param signedLayer
     *            The signed layer which is a SignedContent object.
     * @param expandedSignedLayer
     *            The expanded signed layer as a SignedContent object. May be null.
     * @param recipient
     *            The name of the recipient the receipt should reflect.
     * @param debugStream
     *            The debug stream. May be <b>null</b>.
     * @exception SignedReceiptException
     *                One of
     *                <ul>
     *                <li>No receipt request found.</li>
     *                <li>If the MLReceiptPolicy value is NONE, no signed receipt should be created.</li>
     *                <li>The recipient is not included in a receipt list contained in ReceiptsFrom.</li>
     *                <li>Only first tier recipients are requested and the recipient is not a first tier recipient.</li>
     *                <li>More than one receipt requests found or an error occured during parsing the signed layer(s)</li>
     *                </ul>
     */
    public SignedReceipt (SignedContent signedLayer, SignedContent expandedSignedLayer, GeneralNames recipient,
        OutputStream debugStream) throws SignedReceiptException {
        parseSignedContents(signedLayer, expandedSignedLayer, recipient, debugStream);
    }

    /**
     * Creates a SignedReceipt by parsing the ContentInfo/SignedContent objects.
     * 
     * @param signedLayer
     *            The signed layer which is a SignedContent object.
     * @param expandedSignedLayer
     *            The expanded signed layer as a SignedContent object. May be null.
     * @param mailAddress
     *            The mail address of the recipient the receipt should reflect.
     * @exception SignedReceiptException
     *                One of
     *                <ul>
     *                <li>No receipt request found.</li>
     *                <li>If the MLReceiptPolicy value is NONE, no signed receipt should be created.</li>
     *                <li>The recipient is not included in a receipt list contained in ReceiptsFrom.</li>
     *                <li>Only first tier recipients are requested and the recipient is not a first tier recipient.</li>
     *                <li>More than one receipt requests found or an error occured during parsing the signed layer(s)</li>
     *                </ul>
     */
    public SignedReceipt (SignedContent signedLayer, SignedContent expandedSignedLayer, String mailAddress)
        throws SignedReceiptException {
        // The recipient's own address becomes the From address of the receipt message. It is
        // stored before parsing so that parseSignedContents keeps it and does not derive it from
        // the GeneralNames.
        this.senderAddress = mailAddress;
        GeneralNames recipient = new GeneralNames(new GeneralName(GeneralName.rfc822Name, ESSUtil
            .parseAddress(mailAddress)));
        parseSignedContents(signedLayer, expandedSignedLayer, recipient, null);
    }

    /**
     * Creates a SignedReceipt by parsing the ContentInfo/SignedContent objects.
     * 
     * @param signedLayer
     *            The signed layer which is a SignedContent object.
     * @param expandedSignedLayer
     *            The expanded signed layer as a SignedContent object. May be null.
     * @param mailAddress
     *            The mail address of the recipient the receipt should reflect.
     * @param debugStream
     *            The debug stream. May be <b>null</b>.
     * @exception SignedReceiptException
     *                One of
     *                <ul>
     *                <li>No receipt request found.</li>
     *                <li>If the MLReceiptPolicy value is NONE, no signed receipt should be created.</li>
     *                <li>The recipient is not included in a receipt list contained in ReceiptsFrom.</li>
     *                <li>Only first tier recipients are requested and the recipient is not a first tier recipient.</li>
     *                <li>More than one receipt requests found or an error occured during parsing the signed layer(s)</li>
     *                </ul>
     */
    public SignedReceipt (SignedContent signedLayer, SignedContent expandedSignedLayer, String mailAddress,
        OutputStream debugStream) throws SignedReceiptException {
        this.senderAddress = mailAddress;
        GeneralNames recipient = new GeneralNames(new GeneralName(GeneralName.rfc822Name, ESSUtil
            .parseAddress(mailAddress)));
        parseSignedContents(signedLayer, expandedSignedLayer, recipient, debugStream);
    }

    /**
     * Creates a SignedReceipt by reading the signed and eventually expanded signed layer from ESSLayers.
     * 
     * @param layers
     *            The message containing at least one signed layer.
     * @param recipient
     *            The name of the recipient the receipt should reflect.
     * @exception SignedReceiptException
     *                One of
     *                <ul>
     *                <li>No receipt request found.</li>
     *                <li>If the MLReceiptPolicy value is NONE, no signed receipt should be created.</li>
     *                <li>The recipient is not included in a receipt list contained in ReceiptsFrom.</li>
     *                <li>Only first tier recipients are requested and the recipient is not a first tier recipient.</li>
     *                <li>More than one receipt requests found or an error occured during parsing the signed layer(s)</li>
     *                </ul>
     * @exception ESSLayerException
     *                If a signed layer cannot be parsed.
     */
    public SignedReceipt (ESSLayers layers, GeneralNames recipient) throws SignedReceiptException, ESSLayerException {
        extractSignedLayers(layers, recipient, null);
    }

    /**
     * Creates a SignedReceipt by reading the signed and eventually expanded signed layer from ESSLayers.
     * 
     * @param layers
     *            The message containing at least one signed layer.
     * @param recipient
     *            The name of the recipient the receipt should reflect.
     * @param debugStream
     *            The debug stream. May be <b>null</b>.
     * @exception SignedReceiptException
     *                One of
     *                <ul>
     *                <li>No receipt request found.</li>
     *                <li>If the MLReceiptPolicy value is NONE, no signed receipt should be created.</li>
     *                <li>The recipient is not included in a receipt list contained in ReceiptsFrom.</li>
     *                <li>Only first tier recipients are requested and the recipient is not a first tier recipient.</li>
     *                <li>More than one receipt requests found or an error occured during parsing the signed layer(s)</li>
     *                </ul>
     * @exception ESSLayerException
     *                If a signed layer cannot be parsed.
     */
    public SignedReceipt (ESSLayers layers, GeneralNames recipient, OutputStream debugStream)
        throws SignedReceiptException, ESSLayerException {
        extractSignedLayers(layers, recipient, debugStream);
    }

    /**
     * Creates a SignedReceipt by reading the signed and eventually expanded signed layer from ESSLayers.
     * 
     * @param layers
     *            The message containing at least one signed layer.
     * @param mailAddress
     *            The mail address of the recipient the receipt should reflect.
     * @exception SignedReceiptException
     *                One of
     *                <ul>
     *                <li>No receipt request found.</li>
     *                <li>If the MLReceiptPolicy value is NONE, no signed receipt should be created.</li>
     *                <li>The recipient is not included in a receipt list contained in ReceiptsFrom.</li>
     *                <li>Only first tier recipients are requested and the recipient is not a first tier recipient.</li>
     *                <li>More than one receipt requests found or an error occured during parsing the signed layer(s)</li>
     *                </ul>
     * @exception ESSLayerException
     *                If a signed layer cannot be parsed.
     */
    public SignedReceipt (ESSLayers layers, String mailAddress) throws SignedReceiptException, ESSLayerException {
        this.senderAddress = mailAddress;
        GeneralNames recipient = new GeneralNames(new GeneralName(GeneralName.rfc822Name, ESSUtil
            .parseAddress(mailAddress)));
        extractSignedLayers(layers, recipient, null);
    }

    /**
     * Creates a SignedReceipt by reading the signed and eventually expanded signed layer from ESSLayers.
     * 
     * @param layers
     *            The message containing at least one signed layer.
     * @param mailAddress
     *            The mail address of the recipient the receipt should reflect.
     * @param debugStream
     *            The debug stream. May be <b>null</b>.
     * @exception SignedReceiptException
     *                One of
     *                <ul>
     *                <li>No receipt request found.</li>
     *                <li>If the MLReceiptPolicy value is NONE, no signed receipt should be created.</li>
     *                <li>The recipient is not included in a receipt list contained in ReceiptsFrom.</li>
     *                <li>Only first tier recipients are requested and the recipient is not a first tier recipient.</li>
     *                <li>More than one receipt requests found or an error occured during parsing the signed layer(s)</li>
     *                </ul>
     * @exception ESSLayerException
     *                If a signed layer cannot be parsed.
     */
    public SignedReceipt (ESSLayers layers, String mailAddress, OutputStream debugStream)
        throws SignedReceiptException, ESSLayerException {
        this.senderAddress = mailAddress;
        GeneralNames recipient = new GeneralNames(new GeneralName(GeneralName.rfc822Name, ESSUtil
            .parseAddress(mailAddress)));
        extractSignedLayers(layers, recipient, debugStream);
    }

    /**
     * Creates a SignedReceipt by reading the signed and eventually expanded signed layer from a message.
     * 
     * @param message
     *            The message containing at least one signed layer.
     * @param recipient
     *            The name of the recipient the receipt should reflect.
     * @exception SignedReceiptException
     *                One of
     *                <ul>
     *                <li>No receipt request found.</li>
     *                <li>If the MLReceiptPolicy value is NONE, no signed receipt should be created.</li>
     *                <li>The recipient is not included in a receipt list contained in ReceiptsFrom.</li>
     *                <li>Only first tier recipients are requested and the recipient is not a first tier recipient.</li>
     *                <li>More than one receipt requests found or an error occured during parsing the signed layer(s)</li>
     *                </ul>
     * @exception ESSLayerException
     *                If the layers of the message cannot be resolved or parsed.
     */
    public SignedReceipt (Part message, GeneralNames recipient) throws SignedReceiptException, ESSLayerException {
        parseMessagePart(message, recipient, null);
    }

    /**
     * Creates a SignedReceipt by reading the signed and eventually expanded signed layer from a message.
     * 
     * @param message
     *            The message containing at least one signed layer.
     * @param recipient
     *            The name of the recipient the receipt should reflect.
     * @param debugStream
     *            The debug stream. May be <b>null</b>.
     * @exception SignedReceiptException
     *                One of
     *                <ul>
     *                <li>No receipt request found.</li>
     *                <li>If the MLReceiptPolicy value is NONE, no signed receipt should be created.</li>
     *                <li>The recipient is not included in a receipt list contained in ReceiptsFrom.</li>
     *                <li>Only first tier recipients are requested and the recipient is not a first tier recipient.</li>
     *                <li>More than one receipt requests found or an error occured during parsing the signed layer(s)</li>
     *                </ul>
     * @exception ESSLayerException
     *                If the layers of the message cannot be resolved or parsed.
     */
    public SignedReceipt (Part message, GeneralNames recipient, OutputStream debugStream)
        throws SignedReceiptException, ESSLayerException {
        parseMessagePart(message, recipient, debugStream);
    }

    /**
     * Creates a SignedReceipt by reading the signed and eventually expanded signed layer from a message.
     * 
     * @param message
     *            The message containing at least one signed layer.
     * @param mailAddress
     *            The mail address of the recipient the receipt should reflect.
     * @exception SignedReceiptException
     *                One of
     *                <ul>
     *                <li>No receipt request found.</li>
     *                <li>If the MLReceiptPolicy value is NONE, no signed receipt should be created.</li>
     *                <li>The recipient is not included in a receipt list contained in ReceiptsFrom.</li>
     *                <li>Only first tier recipients are requested and the recipient is not a first tier recipient.</li>
     *                <li>More than one receipt requests found or an error occured during parsing the signed layer(s)</li>
     *                </ul>
     * @exception ESSLayerException
     *                If the layers of the message cannot be resolved or parsed.
     */
    public SignedReceipt (Part message, String mailAddress) throws SignedReceiptException, ESSLayerException {
        this.senderAddress = mailAddress;
        GeneralNames recipient = new GeneralNames(new GeneralName(GeneralName.rfc822Name, ESSUtil
            .parseAddress(mailAddress)));
        parseMessagePart(message, recipient, null);
    }

    /**
     * Creates a SignedReceipt by reading the signed and eventually expanded signed layer from a message.
     * 
     * @param message
     *            The message containing at least one signed layer.
     * @param mailAddress
     *            The mail address of the recipient the receipt should reflect.
     * @param debugStream
     *            The debug stream. May be <b>null</b>.
     * @exception SignedReceiptException
     *                One of
     *                <ul>
     *                <li>No receipt request found.</li>
     *                <li>If the MLReceiptPolicy value is NONE, no signed receipt should be created.</li>
     *                <li>The recipient is not included in a receipt list contained in ReceiptsFrom.</li>
     *                <li>Only first tier recipients are requested and the recipient is not a first tier recipient.</li>
     *                <li>More than one receipt requests found or an error occured during parsing the signed layer(s)</li>
     *                </ul>
     * @exception ESSLayerException
     *                If the layers of the message cannot be resolved or parsed.
     */
    public SignedReceipt (Part message, String mailAddress, OutputStream debugStream)
        throws SignedReceiptException, ESSLayerException {
        this.senderAddress = mailAddress;
        GeneralNames recipient = new GeneralNames(new GeneralName(GeneralName.rfc822Name, ESSUtil
            .parseAddress(mailAddress)));
        parseMessagePart(message, recipient, debugStream);
    }

    /**
     * Creates a MimeMessage from the <code>ReceiptContent</code> given as parameter.
     * 
     * @param receiptContent
     *            The receipt.
     * @param session
     *            The javax.mail.Session for creating a MimeMessage.
     * @param subject
     *            The subject of the message.
     * @return The Mime message.
     * @exception MessagingException
     *                if the message cannot be created.
     */
    private MimeMessage buildReceiptMessage (ReceiptContent receiptContent, Session session, String subject)
        throws MessagingException {
        if (senderAddress == null) {
            throw new MessagingException("Cannot create message; missing sender address!");
        }

        MimeMessage mimeMessage = new MimeMessage(session);
        mimeMessage.setFrom(new InternetAddress(senderAddress));

        // Only rfc822Name entries of receiptsTo yield addresses. A list holding only other name
        // forms therefore counts as having no recipients.
        String[] receipientsString = ESSUtil.getMailAddresses(receiptsTo);
        if (receipientsString.length == 0) {
            throw new MessagingException("Cannot create message; no recipients!");
        }
        InternetAddress[] recepients = new InternetAddress[receipientsString.length];
        for (int i = 0; i < receipientsString.length; i++) {
            recepients[i] = new InternetAddress(receipientsString[i]);
        }
        mimeMessage.setRecipients(Message.RecipientType.TO, recepients);

        // The sent date is the moment of building, not the moment of sending.
        mimeMessage.setSentDate(new Date());
        mimeMessage.setSubject(subject);

        // The content is set first, then the receipt adds its own headers, and saveChanges runs
        // last. This way the final headers reflect both the content and the receipt's additions.
        mimeMessage.setContent(receiptContent, receiptContent.getContentType());
        receiptContent.setHeaders(mimeMessage);
        mimeMessage.saveChanges();
        return mimeMessage;
    }

    /**
     * Creates a <code>Receipt</code> from the information present in this signed layer.
     * <p>
     * <b>Note:</b> The caller is responsible for ensuring that no redundant information is included in the receipt.
     * Therefore the caller must add information about the allowed by description to the receipt if it is present in the
     * signed contents as requested in [ESS, section 3.1.4].
     * 
     * @return the <code>Receipt</code> object.
     * @exception ESSException
     *                if the receipt cannot be created.
     */
    public Receipt createReceipt () throws ESSException {
        // The receipt always reflects the first SignerInfo that carried the receipt request.
        if (signerInfos == null || signerInfos.length == 0) { throw new ESSException(
            "Cannot create Receipt. Missing originator SignerInfo!"); }

        return new Receipt(signerInfos[0]);
    }

    /**
     * Creates a <code>ReceiptContent</code> from the information present in this signed layer.
     * <p>
     * <b>Note:</b> The caller is responsible for ensuring that no redundant information is included in the receipt.
     * Therefore the caller must add information about the allowed by description to the receipt if it is present in the
     * signed contents as requested in [ESS, section 3.1.4].
     * <p>
     * <b>Note:</b> Use setSigner on the resulting receiptContent to initialize signerInfo for receipt.
     * <p>
     * <b>Note:</b> This method cannot set any headers; use setHeaders(MimeMessage) instead, if you want to use the
     * receipt as mail message content.
     * 
     * @return the <code>ReceiptContent</code> object.
     * @exception ESSException
     *                if the receipt content cannot be created.
     */
    public ReceiptContent createReceiptContent () throws ESSException {
        if (signerInfos == null || signerInfos.length == 0) { throw new ESSException(
            "Cannot create ReceiptContent. Missing originator SignerInfo!"); }

        return new ReceiptContent(signerInfos[0]);
    }

    /**
     * Creates the <code>ReceiptMessage</code> from the information present in this signed layer.
     * <p>
     * <b>Note:</b> The caller is responsible for ensuring that no redundant information is included in the receipt.
     * Therefore the caller must add information about the allowed by description to the receipt if it is present in the
     * signed contents as requested in [ESS, section 3.1.4].
     * 
     * @param signerInfo
     *            the SignerInfo used to sign the receipt.
     * @param cert
     *            the certificate chain to include in receipt.
     * @param session
     *            containing the mail session.
     * @param subject
     *            the receipts mail subject.
     * @throws ESSException
     *             if some error occured.
     * @throws MessagingException
     *             if the message cannot be created.
     * @return The MimeMessage (not yet sent).
     */
    public MimeMessage createReceiptMessage (SignerInfo signerInfo, X509Certificate[] cert, Session session,
        String subject) throws MessagingException, ESSException {
        ReceiptContent receiptContent = createReceiptContent();

        // Certificates and the signer must be set on the content before it is wrapped into the
        // message.
        receiptContent.setCertificates(cert);
        try {
            receiptContent.setSigner(signerInfo);
        } catch (NoSuchAlgorithmException ex) {
            // A missing algorithm is rethrown as ESSException, so callers see a single exception
            // type for signing setup problems.
            throw new ESSException("Error setting SignerInfo: " + ex.toString());
        }
        return buildReceiptMessage(receiptContent, session, subject);
    }

    /**
     * Creates the <code>ReceiptMessage</code> from the information present in this signed layer.
     * <p>
     * <b>Note:</b> The caller is responsible for ensuring that no redundant information is included in the receipt.
     * Therefore the caller must add information about the allowed by description to the receipt if it is present in the
     * signed contents as requested in [ESS, section 3.1.4].
     * 
     * @param key
     *            must hold the private key of this signer.
     * @param cert
     *            the certificate chain to include in the receipt.
     * @param signerCert
     *            must hold the signers X.509 certificate.
     * @param hashAlgorithm
     *            the digest algorithm to use.
     * @param signAlgorithm
     *            the signature algorithm to use.
     * @param encryptionKey
     *            the encryption certificate handed to the receipt signer.
     * @param addReceiverIdentifier
     *            flag handed to the receipt signer together with the encryption certificate.
     * @param session
     *            containing the mail session.
     * @param subject
     *            the receipts mail subject.
     * @throws ESSException
     *             if some error occured.
     * @throws MessagingException
     *             if the message cannot be created.
     * @return The Message (not yet sent).
     */
    public MimeMessage createReceiptMessage (PrivateKey key, X509Certificate[] cert, X509Certificate signerCert,
        AlgorithmID hashAlgorithm, AlgorithmID signAlgorithm, X509Certificate encryptionKey,
        boolean addReceiverIdentifier, Session session, String subject) throws MessagingException, ESSException {
        ReceiptContent receiptContent = createReceiptContent();

        receiptContent.setCertificates(cert);
        try {
            // The encryption certificate and the flag are passed through unchanged to the receipt
            // signer.
            receiptContent.setSigner(key, signerCert, hashAlgorithm, signAlgorithm, encryptionKey, addReceiverIdentifier);
        } catch (NoSuchAlgorithmException ex) {
            throw new ESSException("Error setting SignerInfo: " + ex.toString());
        }
        return buildReceiptMessage(receiptContent, session, subject);
    }

    /**
     * Log debug message.
     * 
     * @param msg
     *            Message to print to debug writer.
     */
    private void debugLog (String msg) {
        if (debugWriter_ != null) {
            debugWriter_.println(msg);
        }
    }

    /**
     * Gets the mlExpansionHistory attribute for this layer.
     * 
     * @return mlExpansionHistory the mlExpansionHistory attribute or <b>null</b> if the attribute is not present.
     */
    public MLExpansionHistory getMLExpansionHistory () {
        return mlExpansionHistory;
    }

    /**
     * Gets the originatorSignerInfos.
     * 
     * @return originatorSignerInfos The originatorSignerInfos.
     */
    public SignerInfo[] getOriginatorSignerInfos () {
        return signerInfos;
    }

    /**
     * Returns the receipt request attribute for this outer signed content.
     * 
     * @return the receipt request attribute for this outer signed content
     */
    public ReceiptRequest getReceiptRequest () {
        return receiptRequest;
    }

    /**
     * Gets the GeneralNames array for the receiptsTo field.
     * 
     * @return The GeneralNames array.
     * @see #getReceiptsToAddresses
     * @see #getReceiptsToAddressList
     */
    public GeneralNames[] getReceiptsTo () {
        return receiptsTo;
    }

    /**
     * Gets the the receiptsTo rfc822Name entries encoded as a mail address list that can for instance be used in
     * javax.mail.internet.InternetAddress.parse(String) to parse the String to build an InternetAddress array.
     * <p>
     * Use instead of getReceiptsToAddresses() if you want to get a mail address list instead of an array.
     * 
     * @return The receiptsTo rfc822Name entries as a comma separated list, or <b>null</b> if there are none.
     * @see #getReceiptsTo
     * @see #getReceiptsToAddresses
     */
    public String getReceiptsToAddressList () {
        // The result stays null when there are no rfc822 entries, so the loop only runs once a
        // first address is set. Example: addresses a@x and b@y give "a@x,b@y".
        String addressList = null;
        String[] receiptsToAddresses = ESSUtil.getMailAddresses(receiptsTo);
        if (receiptsToAddresses.length > 0) {
            addressList = receiptsToAddresses[0];
        }
        for (int i = 1; i < receiptsToAddresses.length; i++) {
            addressList = addressList.concat("," + receiptsToAddresses[i]);
        }
        return addressList;
    }

    /**
     * Gets the the receiptsTo rfc822Name entries as an array.
     * <p>
     * Use instead of getReceiptsToAddressList() if you want to obtain an array instead of a mail address list.
     * 
     * @return The receiptsTo rfc822Name entries array.
     * @see #getReceiptsTo
     * @see #getReceiptsToAddressList
     */
    public String[] getReceiptsToAddresses () {
        return ESSUtil.getMailAddresses(receiptsTo);
    }

    /**
     * Parse the content of the specified contentInfo and store the result for later use. If the specified recipient has
     * been found in the receipt list then this layer may be treated as signed receipt request.
     * 
     * @param signedLayer
     *            The signed layer which is a SignedContent object.
     * @param expandedSignedLayer
     *            The expanded signed layer. If not <b>null</b> the parser will look for a MLReceiptPolicy in the last
     *            MLData in mlExpansionHistory of the outer signed layer.
     * @param recipient
     *            The name of the recipient the receipt should reflect.
     * @param debugStream
     *            The debug stream. May be <b>null</b>.
     * @exception SignedReceiptException
     *                If an error occured parsing signed layer.
     */
    private void parseSignedContents (SignedContent signedLayer, SignedContent expandedSignedLayer,
        GeneralNames recipient, OutputStream debugStream) throws SignedReceiptException {
        // The debug writer is set only if none exists yet. parseMessagePart has already set it by
        // the time it reaches here through extractSignedLayers.
        if (debugWriter_ == null) {
            setDebugStream(debugStream);
        }

        // This applies only to constructors given GeneralNames. The first rfc822 address of the
        // recipient becomes the sender. If the recipient has no mail address, senderAddress stays
        // null and buildReceiptMessage later refuses to build a message.
        if (senderAddress == null) {
            String[] recepients = ESSUtil.getMailAddresses(recipient);

            if (recepients != null && recepients.length > 0) {
                senderAddress = recepients[0];
            }
        }

        /*
         * Parse MLExpansionHistory attribute from outer signed layer if available; ignore if attribute not found.
         */
        if (expandedSignedLayer != null) {
            try {
                // The MLExpansionHistory is read from the outer (expanded) layer only. It later
                // decides both the ML receipt policy and whether this recipient counts as first
                // tier.
                AttributeValue expandedSignerAttr = ESSUtil.getAttributeValue(expandedSignedLayer,
                    MLExpansionHistory.oid, false);
                if (expandedSignerAttr != null) {
                    if (expandedSignerAttr instanceof MLExpansionHistory) {
                        mlExpansionHistory = (MLExpansionHistory) expandedSignerAttr;
                    }
                    else {
                        // The attribute value may arrive as a generic value and not as the typed
                        // class. It is then re-decoded from its ASN.1 form. A decoding failure
                        // ends in reason 5.
                        mlExpansionHistory = new MLExpansionHistory(expandedSignerAttr.toASN1Object());
                    }
                }
            } catch (CodingException ex) {
                String errorMsg = "Error parsing MLExpansionHistory attribute of outer layer: " + ex.toString();
                debugLog(errorMsg);
                // reason 5: coding error
                throw new SignedReceiptException(5, errorMsg);
            } catch (ESSException ess) {
                // ignored; the MLExpansionHistory stays unset
            }

        }

        /* Now parse the SignerInfo's of the inner signed layer for a signed receipt request. */
        try {
            // Only SignerInfos that carry a ReceiptRequest signed attribute are returned. An
            // ESSException here, such as more than one request, is mapped to reason 4 below.
            signerInfos = ESSUtil.getSignerInfosWithAttribute(signedLayer, iaik.smime.ess.ReceiptRequest.oid, true);

            /* No SignerInfo found including a receipt request. */
            if (signerInfos.length == 0) {
                debugLog("No receipt requested!");
                // reason 0: no receipt requested
                throw new SignedReceiptException(0);
            }

            // Only the first matching SignerInfo is used. The same element later seeds Receipt and
            // ReceiptContent in createReceipt and createReceiptContent.
            Attribute receiptRequestAttr = signerInfos[0].getSignedAttribute(iaik.smime.ess.ReceiptRequest.oid);
            if (receiptRequestAttr != null) {
                AttributeValue expandedSignerAttr = receiptRequestAttr.getAttributeValue();
                if (expandedSignerAttr != null) {
                    if (expandedSignerAttr instanceof ReceiptRequest) {
                        receiptRequest = (ReceiptRequest) expandedSignerAttr;
                    }
                    else {
                        // This is the same re-decoding as for the expansion history. A
                        // CodingException here gives reason 5.
                        receiptRequest = new ReceiptRequest(expandedSignerAttr.toASN1Object());
                    }
                }
            }
        } catch (CodingException ex) {
            String errorMsg = "Error parsing ReceiptRequest attribute : " + ex.toString();
            debugLog(errorMsg);
            throw new SignedReceiptException(5, errorMsg);
        } catch (ESSException ex) {
            // reason 4: more than one receipt request or parsing error
            SignedReceiptException sex = new SignedReceiptException(4);
            debugLog(sex.getMessage());
            throw sex;
        }

        // This is reached when the attribute or its value is null even though a SignerInfo was
        // selected for it. It gives the same reason 0 as "no receipt requested".
        if (receiptRequest == null) {
            debugLog("Cannot create SignedReceipt. No receipt request found!");
            throw new SignedReceiptException(0);
        }

        /*
         * If MLExpansionHistory is present in outer signed layer we apply the conditions described in
         * [RFC2634, section 2], i.e. error if MLReceiptPolicy value is NONE.
         */
        MLReceiptPolicy mlPolicy = null;

        if (mlExpansionHistory != null) {
            debugLog("MLExpansionHistory attribute present in outer layer.");
            // Only the last MLData, the most recent expansion, supplies the policy. Earlier
            // expansions in the history are not consulted.
            MLData lastMLData = mlExpansionHistory.getLastMLData();
            if (lastMLData == null) {
                debugLog("No MLData in MLExpansionHistory attribute.");
            }
            else {
                mlPolicy = lastMLData.getMLReceiptPolicy();
                if (mlPolicy == null) {
                    debugLog("No MLReceiptPolicy in MLData.");
                }
                else {
                    // policy value 0: NONE
                    if (mlPolicy.getValue() == 0) {
                        debugLog("MLReceiptPolicy value is NONE");
                        // reason 2: NONE value in MLReceiptPolicy
                        throw new SignedReceiptException(2);
                    }
                }
            } // outer MLExpansionHistory found
        }
        else {
            debugLog("No MLExpansionHistory attribute in outer layer.");
        }

        /*
         * Make sure recipient is included in the receiptList of ReceiptsFrom, if there is one [RFC2634, section 2.7.2]
         */
        ReceiptsFrom receiptsFrom = receiptRequest.getReceiptsFrom();
        // A null or empty receipt list places no restriction on the recipient. Only a non-empty
        // list can reject it, with reason 1.
        GeneralNames[] notRequiredArr = receiptsFrom.getReceiptList();
        if (notRequiredArr != null && notRequiredArr.length > 0) {
            /* notRequiredArr not empty -> look if recipient included */
            debugLog("ReceitsFrom is a receipt list.");
            boolean recipientIncluded = false;
            for (int i = 0; i < notRequiredArr.length; i++) {
                // Matching here uses ESSUtil.compareGeneralNames. This differs from the equals()
                // comparison used when merging the receiptsTo lists below.
                if (ESSUtil.compareGeneralNames(notRequiredArr[i], recipient)) {
                    /* recipient included; receipt may be created */
                    debugLog("Name of recipient included in receiptList; signed receipt may be created.");
                    recipientIncluded = true;
                    break;
                }
            }// for all GeneralNames in receiptList ReceiptsFrom

            if (!recipientIncluded) {
                /* recipient did not appear in receiptList ReceiptsFrom -> no receipt */
                debugLog("Name of recipient not included in receiptList; no signed receipt will be created.");
                // reason 1: recipient name not in ReceiptsFrom
                throw new SignedReceiptException(1);
            }
        }

        /*
         * Make sure recipient is first tier, if requested by receiptRequest.
         */
        int allOrFirstTier = receiptsFrom.getAllOrFirstTier();
        // 0: all recipients, 1: first tier recipients
        if (allOrFirstTier == 0) {
            debugLog("AllOrFirstTier value is allRecipients; signed receipt may be created.");
        }
        else if (allOrFirstTier == 1) {
            debugLog("AllOrFirstTier value is firstTierRecipients.");
            // First-tier status is inferred only from the presence of an MLExpansionHistory in the
            // outer layer. When no outer layer was given, the recipient is always treated as first
            // tier.
            if (mlExpansionHistory != null) {
                /*
                 * Attribute present in outer layer which means we're outside the encrypted content and thus not a first
                 * tier recipient -> no receipt.
                 */
                debugLog("Not a first tier recipient; no signed receipt will be created.");
                // reason 3: not a first tier recipient
                throw new SignedReceiptException(3);
            }
        }

        // A missing receiptsTo is normalised to an empty array. The merge below and the final
        // length check can then rely on a non-null array.
        receiptsTo = receiptRequest.getReceiptsTo();
        if (receiptsTo == null) {
            receiptsTo = new GeneralNames[0];
        }

        /*
         * IF MLReceiptPolicy is available we expand or replace the receiptsTo list as specified in [RFC2634,
         * section 2.7]
         */
        if (mlPolicy != null) {
            GeneralNames[] mlReceiptsTo = mlPolicy.getRecipientList();
            // A missing recipient list in the policy is treated as empty. As a result, INSTEAD_OF
            // with no list leaves receiptsTo empty.
            if (mlReceiptsTo == null) {
                mlReceiptsTo = new GeneralNames[0];
            }

            // policy value 2: IN_ADDITION_TO
            if (mlPolicy.getValue() == 2) {
                debugLog("MLReceiptPolicy value is IN_ADDITION_TO; expand receiptTo list");
                int toExpandRecipientsCount = mlReceiptsTo.length;
                if (toExpandRecipientsCount > 0) {
                    /*
                     * MLReceiptPolicy is not empty -> collect the entries not yet contained in receiptsTo before
                     * expanding.
                     */
                    int notNecessaryRecipientsCount = 0;
                    Vector notNecessaryToRecipients = new Vector();
                    GeneralNames toExpandRecipients;
                    for (int i = 0; i < toExpandRecipientsCount; i++) {
                        toExpandRecipients = mlReceiptsTo[i];

                        boolean addRecipient = true;
                        for (int j = 0; j < receiptsTo.length; j++) {
                            // Duplicates are detected with GeneralNames.equals against the
                            // original receiptsTo only. Two equal entries inside the policy list
                            // itself are both appended.
                            if (toExpandRecipients.equals(receiptsTo[j])) {
                                /* recipient matched a known recipient; do not add */
                                addRecipient = false;
                                break;
                            }
                        }
                        if (addRecipient == true) {
                            /* no match -> expand receiptsTo list */
                            notNecessaryToRecipients.addElement(toExpandRecipients);
                        }
                    }// for all outstanding MLReceiptPolicy entries

                    notNecessaryRecipientsCount = notNecessaryToRecipients.size();
                    // The array is rebuilt only when something new was found. Otherwise the
                    // request's own array is left as it is.
                    if (notNecessaryRecipientsCount > 0) {
                        /*
                         * We need to expand IF and only IF we have recipients that are not already contained in
                         * receiptsTo.
                         */
                        GeneralNames oldREceiptsTo[] = receiptsTo;
                        receiptsTo = new GeneralNames[oldREceiptsTo.length + notNecessaryRecipientsCount];
                        System.arraycopy(oldREceiptsTo, 0, receiptsTo, 0, oldREceiptsTo.length);

                        int counter = oldREceiptsTo.length;
                        Enumeration notNecessaryRecipientsEnum = notNecessaryToRecipients.elements();
                        while (notNecessaryRecipientsEnum.hasMoreElements()) {
                            receiptsTo[counter++] = (GeneralNames) notNecessaryRecipientsEnum.nextElement();
                        }
                    }
                }
                else {
                    debugLog("mlReceiptsTo is empty; nothing to expand");
                }
            }
            // policy value 1: INSTEAD_OF
            else if (mlPolicy.getValue() == 1) {
                debugLog("MLReceiptPolicy value is INSTEAD_OF; receiptTo list will be adopted from MLReceiptPolicy");
                // INSTEAD_OF discards the originator's receiptsTo entirely, even when the policy
                // list is empty.
                receiptsTo = mlReceiptsTo;
            }
        }

        // An empty list is only logged here, so construction still succeeds. buildReceiptMessage
        // throws later when it finds no mail addresses.
        if (receiptsTo.length == 0) {
            debugLog("Warning: Receipt may be created but receiptsTo list is empty!");
        }

    }

    /**
     * Extracts the inner signed layer and, if present, the outer signed layer from the given layers and parses them for
     * a receipt request.
     * 
     * @param layers
     *            The ESSLayers containing the signed and/or expanded signed layers.
     * @param recipient
     *            The recipient the receipt should reflect.
     * @param debugStream
     *            the debug stream.
     * @exception SignedReceiptException
     *                If no signed receipt may be created for the signed layers.
     * @exception ESSLayerException
     *                Some exception occured during parsing the layers.
     */
    private void extractSignedLayers (ESSLayers layers, GeneralNames recipient, OutputStream debugStream)
        throws SignedReceiptException, ESSLayerException {
        if (debugWriter_ == null) {
            setDebugStream(debugStream);
        }

        // Both a null layers object and a missing inner signed layer are reported as
        // NullPointerException, not as a checked exception.
        if (layers == null) {
            String errMsg = "Cannot create SignedReceipt from null message.";
            debugLog(errMsg);
            throw new NullPointerException(errMsg);
        }

        int indexOfInnerSignedLayer = layers.getIndexOfInnerSignedLayer();
        // -1 is the marker for "no such layer". The same marker is used for the optional outer
        // layer below.
        if (indexOfInnerSignedLayer == -1) {
            String errMsg = "Cannot create SignedReceipt from null signed layer.";
            debugLog(errMsg);
            throw new NullPointerException(errMsg);
        }

        ESSLayer lastLayer = null;

        SignedContent signedLayer = null;
        SignedContent outerSignedLayer = null;

        try {
            // lastLayer tracks the layer being read, so the thrown ESSLayerException names the
            // layer that failed. A layer at that index that is not a SignedESSLayer raises
            // ClassCastException, which this catch does not handle.
            lastLayer = (SignedESSLayer) layers.getLayerAtIndex(indexOfInnerSignedLayer);
            signedLayer = (SignedContent) lastLayer.getContent();

            int indexOfOuterSignedLayer = layers.getIndexOfOuterSignedLayer();
            if (indexOfOuterSignedLayer != -1) {
                lastLayer = (SignedESSLayer) layers.getLayerAtIndex(indexOfOuterSignedLayer);
                outerSignedLayer = (SignedContent) lastLayer.getContent();
            }
        } catch (IOException ex) {
            Object cryptedPart = null;
            // signedLayer is still null only if the inner layer failed. That tells which of the
            // two layers the IOException came from.
            if (signedLayer == null) {
                cryptedPart = "Error parsing signed inner layer: ";
            }
            else {
                cryptedPart = "Error parsing signed outer layer: ";
            }
            String errMsg = "Cannot create SignedReceipt! " + cryptedPart + ex.toString();
            debugLog(errMsg);
            throw new ESSLayerException(0, cryptedPart + ex.toString(), ex, lastLayer);
        }

        // When there is no outer signed layer, null is passed. The expansion-history and
        // first-tier checks then treat the message as unexpanded.
        parseSignedContents(signedLayer, outerSignedLayer, recipient, debugStream);
    }

    /**
     * Resolves the layers of the given message part with an MLA and extracts the signed layers from them.
     * 
     * @param part
     *            The mail message part to parse.
     * @param recipient
     *            The name of this recipient used to look for it in the receipt list of ReceiptsFrom.
     * @param debugStream
     *            The debug stream or <b>null</b>.
     * @exception SignedReceiptException
     *                If no signed receipt may be created for the signed layers.
     * @exception ESSLayerException
     *                if an error occurs during resolving the layers.
     */
    private void parseMessagePart (Part part, GeneralNames recipient, OutputStream debugStream)
        throws SignedReceiptException, ESSLayerException {
        // This replaces any earlier writer unconditionally. The later calls keep the one set here.
        setDebugStream(debugStream);

        /* Use MLA implementation to extract underlying layers from given mail message, */
        MLA mla = new MLA();
        mla.setDebugStream(null, debugStream);

        debugLog("Parsing layers...");
        // The layers are resolved here and handed on whole. Failures surface as ESSLayerException
        // from resolve or extraction.
        ESSLayers layers = mla.resolve(part, null);

        /* ....and extract signed and expanded signed layers from message. */
        extractSignedLayers(layers, recipient, debugStream);
    }

    /**
     * Sets the debug stream.
     * 
     * @param debugStream
     *            The new debug stream.
     */
    private void setDebugStream (OutputStream debugStream) {
        if (debugStream == null) {
            debugWriter_ = null;
        }
        else {
            // Auto-flush is on, so each debug line appears at once even if the writer is never
            // closed.
            debugWriter_ = new PrintWriter(debugStream, true);
        }
    }

}
