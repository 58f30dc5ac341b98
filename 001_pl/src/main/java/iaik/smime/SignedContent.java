package iaik.smime;

import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.CMSSignatureException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.DebugCMS;
import iaik.cms.SecurityProvider;
import iaik.cms.SignerInfo;
import iaik.cms.Utils;
import iaik.smime.ess.ESSException;
import iaik.smime.ess.ESSSecurityLabel;
import iaik.smime.ess.SecurityLabelException;
import iaik.smime.ess.utils.ESSUtil;
import iaik.smime.ess.utils.SecurityLabelHandler;
import iaik.utils.EOFListener;
import iaik.utils.InternalErrorException;
import iaik.utils.LineInputStream;
import iaik.utils.NotifyEOFInputStream;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.Enumeration;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimePartDataSource;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

/**
 *
 * The SignedContent class implements the opaque and cleartext signing of
 * S/MIME compliant messages.
 *
 */

public class SignedContent extends MimeMultipart implements CryptoContent,
    EOFListener
{

  private static boolean debugMode = false;


  //////////////////////////////////
  // static members
  //////////////////////////////////


  static {
    // Debug output is enabled only if both this flag and the global CMS debug mode are set.
    debugMode = DebugCMS.getDebugMode() && debugMode;
  }

  public static final String SIGNED_DATA = "signed-data";

  public static final String CERTS_ONLY = "certs-only";

  private static int lineBufferSize = 1024 * 8;


  //////////////////////////////////
  // member variables
  //////////////////////////////////

  private SMimeSigned signedData;

  private boolean opaque = true;

  private String smimeType;

  private DataHandler dataHandler;

  private MimeMessage contentMessage;

  private CryptoContent nestedContent;

  private ContentHeaderHolder contentHeaders;

  private Canonicalizer canonicalizer;

  private SecurityLabelHandler securityLabelHandler;

  private LineInputStream lineInput;

  private boolean contentDirty, checkSMimeParts;

  private int blockSize = 1024 * 2;



  //////////////////////////////////
  // public methods
  //////////////////////////////////



  /**
   * Reconstructs a SignedContent object from the given InputStream.
   *
   * @param input The InputStream to read and parse the SignedContent from.
   * @throws IOException If an error occurs while parsing the input stream.
   */
  public SignedContent(InputStream input) throws IOException {
    this(input, null);
  }

  /**
   * Reconstructs a SignedContent object from the given InputStream.
   *
   * @param input The InputStream to read and parse the SignedContent from.
   * @param canonicalizer The Canonicalizer used for RESTORING the clear
   * text signed content.
   * @throws IOException If an error occurs while parsing the input stream.
   */
  public SignedContent(InputStream input, Canonicalizer canonicalizer)
    throws IOException
  {
    this(new MimePartDataSource(SMimeUtil.parseMimeMessage(input)),
         canonicalizer);
  }

  /**
   * Reconstructs a SignedContent object from the given DataSource.
   *
   * @param ds The DataSource to read and parse the SignedContent from.
   * @throws IOException If an error occurs while parsing the data source.
   */
  public SignedContent(DataSource ds) throws IOException {
    this(ds, null);
  }

  /**
   * Reconstructs a SignedContent object from the given DataSource.
   *
   * @param ds The DataSource to read and parse the SignedContent from.
   * @param canonicalizer The Canonicalizer used for RESTORING the clear
   * text signed content. If null, the default Canonicalizer is used.
   * @throws IOException If an error occurs while parsing the data source.
   */
  public SignedContent(DataSource ds, Canonicalizer canonicalizer)
    throws IOException
  {
    this.canonicalizer = canonicalizer;
    checkSMimeParts = SMimeParameters.getCheckForSMimeParts();

    try {
      this.ds = ds;

      ContentType type = new ContentType(ds.getContentType());
      contentType = type.toString();

      if (type.match("multipart/signed")) {
        opaque = false;

        String boundary = type.getParameter("boundary");

        String micAlg = type.getParameter("micalg");
        AlgorithmID[] micAlgorithms = SecurityProvider.getSecurityProvider()
          .getMicAlgs(micAlg);
        if (micAlgorithms == null || micAlgorithms.length == 0) {
          throw new IOException("Unknown MIC algorithm: "+micAlg);
        }

        // The line buffer size limits the longest line of the content; it is read once here, so
        // later calls to setLineBufferSize do not affect this instance.
        lineInput = new BufferedLineInputStream(ds.getInputStream(),
                                                lineBufferSize);
        SMimeUtil.skipToBoundary(lineInput, boundary);

        if (this.canonicalizer == null) {
          this.canonicalizer = SMimeParameters.getCanonicalizer();
        }

        // The canonicalizer must be resolved before this call, because the content part is
        // digested from the canonicalized stream; the end of that stream triggers notifyEOF, which
        // parses the signature part.
        InputStream content = this.canonicalizer.canonicalizeInputStream(lineInput, boundary);
        NotifyEOFInputStream notifyIn = new NotifyEOFInputStream(content);
        notifyIn.addEOFListener(this);

        signedData = new SMimeSigned(notifyIn, micAlgorithms);

      } else if (type.match("application/x-pkcs7-mime") ||
                 type.match("application/pkcs7-mime")) {

        String stype = type.getParameter("smime-type");
        if (stype == null) {
          stype = SIGNED_DATA;
        }
        smimeType = stype;

        signedData = new SMimeSigned(ds.getInputStream());
      } else {
        throw new IOException("Unknown mime type: " + contentType);
      }

    } catch (MessagingException e) {
      throw new IOException("Error reading message content: " + e.toString());
    }

  }


    /**
     * Creates an opaque or cleartext signed MIME message.
     * The content can be a <code>SMimeMultipart</code>,
     * a <code>SMimeContent</code>, a <code>SignedContent</code>
     * or an <code>EnvelopedContent</code> object.
     * Before writing this content out it has to
     * be signed with addSigner(signerInfo) called.
     *
     * @param opaque If true the content will be signed using opaque signing.
     * If false a clear text signature will be created.
     * @param content The content to be signed.
     */
    public SignedContent(CryptoContent content, boolean opaque)
        throws MessagingException {
        // Opaque content gets the signed-data type at once; cleartext content has no S/MIME type.
        this(opaque, opaque ? SIGNED_DATA : null);
        setContent(content, content.getContentType());
    }

    /**
     * Creates an empty opaque or cleartext signed MIME message.
     * Before writing this content out it has to
     * be signed with addSigner(signerInfo) called and
     * an object or <code>Multipart</code> object has to be set.
     *
     * @param opaque If true the content will be signed using opaque signing.
     * If false a clear text signature will be created.
     */
    public SignedContent(boolean opaque) {
        this(opaque, (String)null);
    }

    /**
     * Creates an empty opaque or cleartext signed MIME message.
     * Before writing this content out it has to
     * be signed with addSigner(signerInfo) called and
     * an object or <code>Multipart</code> object has to be set.
     *
     * @param opaque If true the content will be signed using opaque signing.
     * If false a clear text signature will be created.
     * @param canonicalizer The Canonicalizer which should be used for
     * converting the MimeBodyPart of a clear-text signature into the
     * canonical form.
     */
    public SignedContent(boolean opaque, Canonicalizer canonicalizer) {
        this(opaque, (String)null);
        this.canonicalizer = canonicalizer;
    }

    /**
     * Creates an empty opaque or cleartext signed MIME message.
     * Before writing this content out it has to
     * be signed with addSigner(signerInfo) called and an object or
     * <code>Multipart</code> object has to be set.
     *
     * @param opaque If true the content will be signed using opaque signing.
     * If false a clear text signature will be created.
     * @param requestedType The S/MIME type, e.g. <code>CERTS_ONLY</code>.
     */
    public SignedContent(boolean opaque, String requestedType) {

        super("signed");

        this.opaque = opaque;

        contentDirty = true;

        checkSMimeParts = SMimeParameters.getCheckForSMimeParts();

        if (requestedType != null) {
            this.smimeType = requestedType.trim();
            if (smimeType.length() > 0) {
                // The comparison is by reference, so only the CERTS_ONLY constant itself switches
                // to opaque; an equal string built elsewhere, or one changed by trim(), keeps the
                // requested mode.
                if (smimeType == CERTS_ONLY) {
                    this.opaque = true;
                }
            }
        }

        if (this.opaque) {

            // Opaque signing encapsulates the content; cleartext signing uses a detached
            // SignedData whose content is the first body part.
            signedData = new SMimeSigned(null, 1);

            // setup content type
            ContentType type = new ContentType("application",
                                               SMimeParameters.pkcs7MimeSubType,
                                               null);
            type.setParameter("name", "smime.p7m");
            if (smimeType != null && smimeType.length() > 0) {
                type.setParameter("smime-type", smimeType);
                if (smimeType == CERTS_ONLY) {
                    type.setParameter("name", "smime.p7c");
                }
            }
            this.contentType = type.toString();

        } else {

            signedData = new JMailSMimeSigned(null, 2);


            try {
                ContentType type = new ContentType(contentType);
                type.setParameter("protocol", SMimeParameters.pkcs7SignatureType);

                // set the MIC Algorithm to "sha1"
                type.setParameter("micalg", "sha1");

                contentType = type.toString();
            } catch (ParseException e) {
                throw new InternalErrorException(e);
            }

        }
    }

    /**
     * BodyParts cannot be added!
     *
     * @see MimePart
     */
    public void addBodyPart(BodyPart part) throws MessagingException {
    }

    /**
     * BodyParts cannot be added!
     *
     * @see MimePart
     */
    public void addBodyPart(BodyPart part, int index)
        throws MessagingException {
    }

    /**
     * Adds a signer.
     *
     * @param info Add this SignerInfo.
     */
    public void addSigner(SignerInfo info) throws NoSuchAlgorithmException{
        signedData.addSignerInfo(info);
        updateMicAlg();
        contentDirty = true;
    }

    /**
     * Adds a signer.
     *
     * @param key The <code>PrivateKey</code> to be used for signing.
     * @param cert The <code>X509Certificate</code> of the signer.
     */
    public void addSigner(PrivateKey key, X509Certificate cert)
        throws NoSuchAlgorithmException{
        signedData.addSigner(key, cert, null, false);
        updateMicAlg();
        contentDirty = true;
    }

    /**
     * Adds a signer using the asked signature and digest algorithms.
     * The other parameters are set to default values.
     *
     * @param key The <code>PrivateKey</code> to be used for signing.
     * @param cert The <code>X509Certificate</code> of the signer.
     * @param digestAlgorithm The digest algorithm to be used.
     * @param signatureAlgorithm The signature algorithm to be used.
     */
    public void addSigner(PrivateKey key, X509Certificate cert,
                          AlgorithmID digestAlgorithm,
                          AlgorithmID signatureAlgorithm)
        throws NoSuchAlgorithmException{
        signedData.addSigner(key, cert, digestAlgorithm, signatureAlgorithm,
                             (X509Certificate)null, false);
        updateMicAlg();
        contentDirty = true;
    }

    /**
     * Adds a signer using the asked signature and digest algorithms.
     *
     * @param key The <code>PrivateKey</code> to be used for signing.
     * @param cert The <code>X509Certificate</code> of the signer.
     * @param digestAlgorithm The digest algorithm to be used.
     * @param signatureAlgorithm The signature algorithm to be used.
     * @param signerIdentifier The <code>CertificateIdentifier</code> used for
     * identifying the signer's certificate.
     * @param includeCertsAndCrls Include signer's certificate(s) when set to
     * <code>true</code>.
     */
    public void addSigner(PrivateKey key,
                          X509Certificate cert,
                          AlgorithmID digestAlgorithm,
                          AlgorithmID signatureAlgorithm,
                          CertificateIdentifier signerIdentifier,
                          boolean includeCertsAndCrls)
        throws NoSuchAlgorithmException{
        signedData.addSigner(key, cert,  digestAlgorithm, signatureAlgorithm,
                             signerIdentifier, includeCertsAndCrls);
        updateMicAlg();
        contentDirty = true;
    }

    /**
     * Adds a signer using the asked signature and digest algorithms.
     *
     * @param key The <code>PrivateKey</code> to be used for signing.
     * @param cert The <code>X509Certificate</code> of the sender.
     * @param digestAlgorithm The digest algorithm to be used.
     * @param signatureAlgorithm The signature algorithm to be used.
     * @param digestEncryptionCertificate The <code>X509Certificate</code> for
     * the recipient of this signature; may be <code>null</code>.
     * @param includeCertAndCRL Include signer's certificate(s) when set to
     * <code>true</code>.
     */
    public void addSigner(PrivateKey key, X509Certificate cert,
                          AlgorithmID digestAlgorithm,
                          AlgorithmID signatureAlgorithm,
                          X509Certificate digestEncryptionCertificate,
                          boolean includeCertAndCRL)
                                     throws NoSuchAlgorithmException{
        signedData.addSigner(key, cert,  digestAlgorithm, signatureAlgorithm,
                             digestEncryptionCertificate, includeCertAndCRL);
        updateMicAlg();
        contentDirty = true;
    }

    /**
     * Adds a signer using the asked signature and digest algorithms.
     *
     * @param key The <code>PrivateKey</code> to be used for signing.
     * @param cert The <code>X509Certificate</code> of the signer.
     * @param digestAlgorithm The digest algorithm to be used.
     * @param signatureAlgorithm The signature algorithm to be used.
     * @param extendedAttributes The <b>signed</b> attributes associated
     * with this signature.
     */
    public void addSigner(PrivateKey key, X509Certificate cert,
                          AlgorithmID digestAlgorithm,
                          AlgorithmID signatureAlgorithm,
                          Attribute[] extendedAttributes)
        throws NoSuchAlgorithmException{
        signedData.addSigner(key, cert,  digestAlgorithm, signatureAlgorithm,
                             extendedAttributes);
        updateMicAlg();
        contentDirty = true;
    }

    /**
     * Adds a signer using default algorithms.
     *
     * @param key The <code>PrivateKey</code> to be used for signing.
     * @param cert The <code>X509Certificate</code> of the signer.
     * @param digestEncryptionCertificate The <code>X509Certificate</code> for
     * the recipient of this signature; may be <code>null</code>.
     * @param includeCertsAndCRLs Include signer's certificate(s) when set to
     * <code>true</code> and digestEncryptionCertificate is not
     * <code>null</code>.
     */
    public void addSigner(PrivateKey key,
                          X509Certificate cert,
                          X509Certificate digestEncryptionCertificate,
                          boolean includeCertsAndCRLs)
        throws NoSuchAlgorithmException{
        signedData.addSigner(key, cert, digestEncryptionCertificate,
                             (digestEncryptionCertificate != null &&
                              includeCertsAndCRLs));
        updateMicAlg();
        contentDirty = true;
    }

    /**
     * Checks, if a security label must be applied and calls the assigned
     * handler.
     *
     * @throws SecurityLabelException If anything goes wrong while processing
     * the SecurityLabel.
     */
    private void applySecurityLabel() throws SecurityLabelException {
        if (securityLabelHandler != null) {
            SignerInfo[] infos = getSignerInfos();
            // Nothing is done when there are no SignerInfos; otherwise all SignerInfos must carry
            // the same label before the handler is called.
            if (infos.length > 0) {
                ESSSecurityLabel label;
                try {
                    label = ESSUtil.getESSSecurityLabel(infos);
                } catch (CodingException e) {
                    throw new SecurityLabelException("Error parsing " +
                        "ESSSecurityLabel attribute: " + e.toString());
                } catch (ESSException e) {
                    throw new SecurityLabelException("Not all SignerInfos " +
                          "contain the same ESSSecurityLabel attribute as required.");
                }
                securityLabelHandler.processESSSecurityLabel(label, infos);
            }
        }
    }

    /**
     * Enable/disable checks for S/MIME parts while setting the content.
     *
     * @param check If true, checks will be executed.
     */
    public void checkForSMimeParts(boolean check) {
        this.checkSMimeParts = check;
    }

    /**
     * Clears all SignerInfos.
     */
    public void clearAllSigners() {
        try {
            // Failures are ignored, so the signer list may remain unchanged.
            signedData.setSignerInfos(new SignerInfo[0]);
        } catch (Exception e) {};
    }

    /**
     * Get all <code>X509CRL</code>s associated with this message.
     *
     * @return the crls.
     */
    public X509CRL[] getCRLs() {
        X509CRL[] crls = null;
        if (signedData != null) {
            crls = signedData.getCRLs();

            // Parsed opaque content may only make certificates, CRLs and SignerInfos available
            // after its content has been read, so an empty result triggers loading once; load
            // errors are swallowed and the array is queried again.
            if (crls.length == 0 && dataHandler == null) {
                try {
                    dataHandler = loadDataHandler(false);
                } catch (Exception e) {
                    if (debugMode) {
                        e.printStackTrace();
                    }
                } // catch
                crls = signedData.getCRLs();
            }
        }

        if (crls == null) {
            crls = new X509CRL[0];
        }
        return crls;
    }


    /**
     * Get the <code>X509Certificate</code> identified by the given
     * <code>CertificateIdentifier</code> associated with this message.
     *
     * @param id The <code>CertificateIdentifier</code> used for identifying
     * the signer's certificate.
     * @return The <code>X509Certificate</code> associated with this message.
     * If no certificate matches the asked certificate identifier
     * <code>null</code> is returned.
     * @exception CMSException if anything goes wrong.
     */
    public X509Certificate getCertificate(CertificateIdentifier id)
        throws CMSException {
        X509Certificate cert = null;
        if (signedData != null) {
            // Loading happens only when no certificates are known yet; the lookup then runs
            // whether loading succeeded or not.
            if (dataHandler == null &&
                signedData.getCertificates().length == 0) {
                try {
                    dataHandler = loadDataHandler(false);
                } catch (Exception e) {
                    if (debugMode) {
                        e.printStackTrace();
                    }
                } // catch
            }
            cert = signedData.getCertificate(id);
        }
        return cert;
    }

    /**
     * Get all <code>X509Certificate</code>s associated with this message.
     *
     * @return the certificates.
     */
    public Certificate[] getCertificates() {
        Certificate[] certs = null;
        if (signedData != null) {
            certs = signedData.getCertificates();

            // Same lazy load as for the CRLs; an empty array is returned rather than null.
            if (certs.length == 0 && dataHandler == null) {
                try {
                    dataHandler = loadDataHandler(false);
                } catch (Exception e) {
                    if (debugMode) {
                        e.printStackTrace();
                    }
                } // catch
                certs = signedData.getCertificates();
            }
        }

        if (certs == null) {
            certs = new Certificate[0];
        }
        return certs;
    }


    /**
     * Return the content.
     *
     * @exception IOException
     * @exception MessagingException
     */
    public Object getContent() throws IOException, MessagingException,
                                      SecurityLabelException {
        Object obj = null;
        DataHandler dh = loadDataHandler(true);
        if (dh != null) {
            obj = dh.getContent();
        }
        return obj;
    }

    /**
     * Gets the decoded content as InputStream.
     *
     * @return The decoded SignedData content as InputStream.
     * @exception IOException If an error occurs while reading or
     * decoding the content.
     * @exception SecurityLabelException If anything goes wrong while
     * processing the SecurityLabel.
     */
    public InputStream getContentInputStream()
                                               throws IOException,
                                                      SecurityLabelException {
        applySecurityLabel();

        MessageWriter writer = null;
        InputStream in = null;

        // Without a loaded DataHandler the content is read directly from the SignedData; once
        // loaded it is re-serialized from contentMessage.
        if (dataHandler == null) {
            in = signedData.getInputStream();
        } else {
            if (contentMessage == null) {
                throw new NullPointerException("No content to read!");
            }
            try {
                // The content is produced by a separate thread; an error from the writer is only
                // seen here if it has already occurred, later errors do not reach the caller.
                PipedOutputStream out = new PipedOutputStream();
                in = new PipedInputStream(out);
                writer = new MessageWriter(contentMessage, out);
                writer.start();
            } finally {
                if (writer != null) {
                    Throwable t = writer.getException();
                    if (t != null) {
                        throw new IOException("Error reading content: " +
                                              t.toString());
                    }
                }
            }
        }
        return in;
    }


    /**
     * Gets the decoded content as DataHandler.
     *
     * @exception MessagingException If an error occurs while getting or
     * decoding the content.
     */
    public DataHandler getDataHandler() throws MessagingException,
                                               SecurityLabelException {
        return loadDataHandler(true);
    }

    /**
     * Loads the content.
     * The content is stored internally as DataHandler or contentMessage.
     * Further user requests (e.g. for an InputStream) will be delegated to
     * the loaded content object (instead of regenerating the content object
     * from the signedData object).
     *
     * @param ties if true, the security label is processed first.
     * @return The content.
     * @exception MessagingException If anything goes wrong.
     */
    private DataHandler loadDataHandler(boolean ties)
        throws MessagingException, SecurityLabelException {
        // When true the security label handler runs before any content is returned; the lazy loads
        // used by the getters pass false so they never run the handler.
        if (ties) {
            applySecurityLabel();
        }
        if (dataHandler == null && signedData != null) {
            // buffer the stream for parsing the MimeMessage
            InputStream in = new BufferedInputStream(
                signedData.getInputStream());
            // Optional buffering lets the content be read more than once, since the SignedData
            // input can only be consumed once.
            if (SMimeParameters.isBufferContent()) {
                try {
                    in = SMimeUtil.bufferStream(in);
                } catch (IOException e) {
                    throw new MessagingException(e.toString());
                }
            }

            // load the content object
            contentMessage = new MimeMessage(null, in);
            dataHandler = contentMessage.getDataHandler();
            SMimeParameters.setDataHandlerCommandMap(dataHandler);
        }
        return dataHandler;
    }

    /**
     * Gets the decoded content as InputStream.
     *
     * @return The decoded SignedData content as InputStream.
     * @exception IOException If an error occurs while reading or
     * decoding the content.
     * @exception MessagingException If an error occurs while parsing or
     * decoding the content.
     * @exception SecurityLabelException If anything goes wrong while
     * processing the SecurityLabel.
     */
    public InputStream getInputStream() throws IOException,
                                               MessagingException,
                                               SecurityLabelException {
        InputStream in = null;
        DataHandler dh = getDataHandler();

        if (dh != null) {
            in = dh.getInputStream();
        }
        return in;
    }



    /**
     * Retrieve the S/MIME type of this S/MIME message.
     *
     * @return A <code>String</code> containing the S/MIME type
     * of this S/MIME message. One of <code>SIGNED_DATA</code> or
     * <code>CERTS_ONLY</code>.
     */
    public String getSMimeType() {
        // A parsed message without smime-type is treated as signed-data.
        if (smimeType == null) {
            smimeType = SIGNED_DATA;
        }
        return smimeType;
    }

    /**
     * Gets the handler for processing the ESS security label.
     *
     * @return The handler for processing the ESS security label, or null,
     * if none has been set.
     */
    public SecurityLabelHandler getSecurityLabelHandler() {
        return securityLabelHandler;
    }

    /**
     * Get all <code>SignerInfo</code>s associated with this message.
     *
     * @return the signer infos.
     */
    public SignerInfo[] getSignerInfos() {
        SignerInfo[] infos = null;
        if (signedData != null) {
            infos = signedData.getSignerInfos();

            // Same lazy load as for the CRLs; errors are only printed in debug mode.
            if (infos.length == 0 && dataHandler == null) {
                try {
                    dataHandler = loadDataHandler(false);
                } catch (Exception e) {
                    if (debugMode) {
                        e.printStackTrace();
                    }
                } // catch
                infos = signedData.getSignerInfos();
            }
        }

        if (infos == null) {
            infos = new SignerInfo[0];
        }
        return infos;
    }

    /***
     * Notification about the end of a given input stream.
     *
     * @exception IOException
     *
     * @see NotifyEOFInputStream
     */
    public void notifyEOF() throws IOException {

        String line, contentTransferEncoding = "7bit";

        // Reads the MIME headers of the signature part up to the first empty line; the last
        // matching Content-Transfer-Encoding wins, and 7bit is used if none is found. A stream
        // that ends before an empty line makes readLine return null and fails here.
        do {
            line = lineInput.readLine();
            String tmpLine = line.toLowerCase();
            if (tmpLine.indexOf("content-transfer-encoding") != -1) {
                if (tmpLine.indexOf("binary") != -1) {
                    contentTransferEncoding = "binary";
                } else if (tmpLine.indexOf("base64") != -1) {
                    contentTransferEncoding = "base64";
                } else if (tmpLine.indexOf("8bit") != -1) {
                    contentTransferEncoding = "8bit";
                } else if (tmpLine.indexOf("quoted-printable") != -1) {
                    contentTransferEncoding = "quoted-printable";
                }
            }
            if (debugMode) {
              System.out.println(line);
            }
        } while (line.length() > 0);

        try {
            // Called by the NotifyEOFInputStream once the canonicalized first part has been read
            // to its end, so lineInput is now positioned at the signature part; the SignedData is
            // decoded only after the content digest has seen all data.
            signedData.decode(MimeUtility.decode(lineInput,
                                                 contentTransferEncoding));
        } catch (CMSException e) {
            throw new IOException("SignedData decoding error: "+e.toString());
        } catch (MessagingException e) {
            throw new IOException("Error in content transfer encoding: " +
                                  e.toString());
        }
    }

    /**
     *
     * Sets the block size used when writing the signed data.
     * <br>
     * Default value is 2048.
     *
     * @param blockSize The block size.
     */
    public void setBlockSize(int blockSize) {
        this.blockSize = blockSize;

        // The block size is also applied to the SignedData at write time for cleartext signatures.
        if (signedData != null) {
            signedData.setBlockSize(this.blockSize);
        }
    }

    /**
     * Set the <code>X509CRL</code>s associated with this message.
     *
     * @param crls the crls.
     */
    public void setCRLs(X509CRL[] crls) {
        signedData.setCRLs(crls);
        contentDirty = true;
    }

    /**
     * Sets the <code>X509Certificate</code>s associated with this message.
     *
     * @param certs the certificates.
     */
    public void setCertificates(Certificate[] certs) {
        signedData.setCertificates(certs);
        contentDirty = true;
    }

  /**
   * Sets the content of this SMIME MimeMessage
   * and sets also the content type according to the given mime type.
   * The mime type should be supported by a <code>DataContentHandler</code>
   * installed at the <code>CommandMap</code> of JavaMail.
   *
   * @param o The content to set.
   * @param type The mime content type.
   * @exception MessagingException
   */
  public void setContent(Object o, String type) throws MessagingException {

    boolean handled = false;
    // A Part is taken over with its own headers; when it has no DataHandler or setting it fails,
    // it is handled like any other object below.
    if (o instanceof Part) {
      try {
        Part p = (Part)o;
        DataHandler dh = p.getDataHandler();
        if (dh != null) {
          if (p.getContentType() == null) {
            p.setHeader("Content-Type", type);
          }
          this.setContentInternal(dh, true, true, true,
                                  ((Part)o).getAllHeaders());
          handled = true;
        }
      } catch (Exception e) {
        if (debugMode) {
          System.out.println("Error setting content data handler: ");
          e.printStackTrace();
        }
      }
    }

    if (!handled) {
      if (o instanceof CryptoContent) {
        nestedContent = (CryptoContent)o;
      } else {
        nestedContent = null;
      }
      setContentInternal(new DataHandler(o, type), false, true, true, null);
    }
  }

  /**
   * Sets the content of this MimeMultipart message
   * and updates the content type with the appropriate protocol information.
   *
   * @param content The content to set.
   * @exception MessagingException
   */
  public void setContent(Multipart content) throws MessagingException {
    if (content instanceof SignedContent) {
      nestedContent = (SignedContent)content;
    } else {
      nestedContent = null;
    }

    setContentInternal(new DataHandler(content, content.getContentType()),
                  false, true, true, null);
  }

  /**
   * Sets the content headers to the given ones (only those, that have
   * really changed) and applies them to the content already set.
   *
   * @param headers The headers to set at the parts content!
   */
  public void setContentContentHeaders(Header[] headers) {
    if (contentHeaders == null) {
      contentHeaders = new ContentHeaderHolder();
    }
    // Nothing is marked dirty or copied when the headers do not differ from the stored ones.
    if (contentHeaders.setHeaders(headers)) {
      contentDirty = true;

      // change already set headers:
      InternetHeaders ihs = contentHeaders.getHeaders();
      if (ihs != null) {
        MimePart part = contentMessage;

        if (!opaque) {
          try {
            // For cleartext signatures the headers go to the content body part, and only when both
            // parts exist; otherwise they go to contentMessage, which may be null here.
            if (super.getCount() == 2) {
              part = (MimePart)super.getBodyPart(0);
            }
          } catch (Exception e) {
            if (debugMode) {
              System.out.println("Cannot set content content headers: ");
              e.printStackTrace();
            }
          }
        }

        try {
          SMimeUtil.copyHeaders(part, ihs, true);
        } catch (MessagingException e) {
          throw new SMimeRuntimeException("Error setting header: "+e.toString(), e);
        }
      }
    }
  }

  /**
   * Sets the content transfer encoding of the content.
   *
   * @param cte The content transfer encoding to set.
   */
  public void setContentContentTransferEncoding(String cte) {
    if (contentHeaders == null) {
      contentHeaders = new ContentHeaderHolder();
    }
    if (contentHeaders.setContentTransferEncoding(cte)) {
      contentDirty = true;
      // contentMessage may be null for cleartext signatures or before any content is set; then
      // only the stored headers change.
      Part part = contentMessage;

      if (!opaque) {
        try {
          if (super.getCount() == 2) {
            part = (MimePart)super.getBodyPart(0);
          }
        } catch (Exception e) {
          if (debugMode) {
            System.out.println("Cannot set content content transfer encoding: ");
            e.printStackTrace();
          }
        }
      }

      if (part != null) {
        try {
          part.setHeader("Content-Transfer-Encoding", cte);
          // A MimeMessage needs saveChanges so that its content headers are recomputed with the
          // new encoding.
          if (part instanceof MimeMessage) {
            contentMessage.saveChanges();
          }
        } catch (MessagingException e) {
          throw new SMimeRuntimeException("Error setting header: "+e.toString(), e);
        }
      }
    }
  }

    /**
     * Sets the given DataHandler as content of this S/MIME message.
     * <br>
     * If S/MIME part checking is enabled, multipart contents (except
     * multipart/signed) must be <code>SMimeMultipart</code> objects.
     *
     * @param dh The DataHandler that contains the S/MIME compliant content.
     * @throws MessagingException If an error occurs while procesing
     * the DataHandler.
     */
    public void setDataHandler(DataHandler dh) throws MessagingException {
        setContentInternal(dh, true, true, true, null);
    }


  /**
   * Sets the given DataHandler as content of this SMIME MimeMessage.
   *
   * @param dh The DataHandler for the content to set.
   * @param loadNested If true, the nested crypto content is determined from
   * the data handler.
   * @param saveChanges If true, the changes of the content message are saved.
   * @param cch If false, the content content headers remain
   * unchanged.
   * @param headers The headers to set for the new content, or null.
   * @throws MessagingException
   */
  private void setContentInternal(DataHandler dh, boolean loadNested, boolean saveChanges,
                                  boolean cch, Enumeration headers) throws MessagingException {

    if (dh == null) {
      throw new NullPointerException("Cannot set null content!");
    }

    // recreate the data handler and set the S/MIME command map
    dh = SMimeContent.unwrapDataHandler(dh);
    SMimeParameters.setDataHandlerCommandMap(dh);

    // checking for S/MIME parts within the DataHandler
    if (checkSMimeParts) {
      String type = dh.getContentType();
      // Only plain multipart contents are checked; multipart/signed is allowed as it is, for
      // nested cleartext signatures.
      if (type.startsWith("multipart") &&
          !type.startsWith("multipart/signed")) {
        Object content = null;
        try {
          content = dh.getContent();
          if (!(content instanceof SMimeMultipart)) {
            throw new SMimeRuntimeException(
              "Please use SMimeMultipart instead of MimeMultipart!");
          }
        } catch (IOException e) {
          throw new SMimeRuntimeException(
            "Error accessing content: " + e.toString());
        } finally {
          // Some content handlers return a stream for getContent; it is closed so the check leaves
          // nothing open.
          if (content != null && content instanceof InputStream) {
            try {
              ((InputStream)content).close();
            } catch (IOException e1) {}
          }
        }
      }
    }

    dataHandler = dh;
    if (loadNested) {
      nestedContent = SMimeParameters.getCryptoContent(dataHandler);
    }

    contentDirty = true;

    if (opaque) {

      // An opaque message without an explicit type gets smime-type signed-data added to its
      // content type on the first content set.
      if (smimeType == null) {
        smimeType = SIGNED_DATA;
        ContentType type = new ContentType(contentType);
        type.setParameter("smime-type", smimeType);
        contentType = type.toString();
      }

      boolean nativeContent = false;
      if (dataHandler.getContentType().startsWith("message")) {
        Object obj = null;
        try {
          obj = dataHandler.getContent();
          if (obj instanceof MimeMessage) {
            contentMessage = (MimeMessage)obj;
            nativeContent = true;
          }
        } catch (IOException e) {
          throw new MessagingException(e.getMessage());
        } finally {
          if (obj != null && obj instanceof InputStream) {
            try {
              ((InputStream)obj).close();
            } catch (IOException e1) {}
          }
        }
      }

      if (!nativeContent) {
        contentMessage = new MimeMessage((Session)null);
        contentMessage.setDataHandler(dataHandler);
      }

      if (headers != null) {
        while (headers.hasMoreElements()) {
          Header header = (Header)headers.nextElement();
          contentMessage.setHeader(header.getName(), header.getValue());
        }
      }
      // Headers are applied in this order: part headers, stored content headers, then those of the
      // nested crypto content, so later ones win.
      if (contentHeaders != null && cch) {
        SMimeUtil.copyHeaders(contentMessage, contentHeaders.getHeaders(), false);
      }
      if (nestedContent != null) {
        nestedContent.setHeaders(contentMessage);
      }

      // saveChanges must run before the header removal below, because it would add the removed
      // headers again.
      if (saveChanges) {
        contentMessage.saveChanges();
      }

      // no ID, no version:

      if (!nativeContent) {
        contentMessage.removeHeader("Message-ID");
        contentMessage.removeHeader("Mime-Version");
      }

    } else { // cleartext signature

      // signature body part
      MimeBodyPart part = new MimeBodyPart();
      ContentType type = new ContentType(SMimeParameters.pkcs7SignatureType);
      type.setParameter("name", "smime.p7s");
      DataHandler sigHandler = new DataHandler(signedData, type.toString());
      SMimeParameters.setDataHandlerCommandMap(sigHandler);
      part.setDataHandler(sigHandler);
      part.setDisposition("attachment");
      part.setFileName("smime.p7s");
      part.setHeader("Content-Transfer-Encoding", "base64");

      // content body part
      SMimeBodyPart sPart = new SMimeBodyPart(dataHandler, (JMailSMimeSigned)signedData);
      sPart.setCanonicalizer(canonicalizer);

      // set the message headers
      if (headers != null) {
        while (headers.hasMoreElements()) {
          Header header = (Header)headers.nextElement();
          sPart.setHeader(header.getName(), header.getValue());
        }
      }
      if (contentHeaders != null && cch) {
        SMimeUtil.copyHeaders(sPart, contentHeaders.getHeaders(), false);
      }
      if (nestedContent != null) {
        nestedContent.setHeaders(sPart);
      }

      ((JMailSMimeSigned)signedData).setContentPart(sPart);

      // Content part at index 0 and signature part at index 1; setContentContentHeaders and
      // setContentContentTransferEncoding rely on this order.
      while (super.getCount() > 0) {
        super.removeBodyPart(0);
      }
      super.addBodyPart(sPart, 0);
      super.addBodyPart(part, 1);

      super.updateHeaders();
    }
  }

  /**
   * Sets the disposition, file name and content transfer encoding
   * of the given part for an opaque signed message.
   *
   * @param part The parts to set the headers of.
   */
  public void setHeaders(Part part) {
    try {
      if (opaque) {
        part.setDisposition("attachment");
        // Reference comparison, so only the CERTS_ONLY constant selects the .p7c file name.
        if (smimeType == CERTS_ONLY) {
          part.setFileName("smime.p7c");
        } else {
          part.setFileName("smime.p7m");
        }
        part.setHeader("Content-Transfer-Encoding", "base64");
      }
    } catch(MessagingException e) {
      throw new InternalErrorException(e);
    }
  }

  /**
   * Sets the line buffer size (in bytes) that defines how big one line
   * of string data can be. If the MIME text parts of the S/MIME message
   * have bigger lines (e.g. html mails with long image data lines),
   * this variable must be increased accordingly. A too big value may
   * cause OutOfMemoryExceptions.
   * <br><br>
   * Default value (8k) is used for values less than or equal to 0.
   *
   * @param bufferSize The buffer size for lines in bytes.
   */
  public static void setLineBufferSize(int bufferSize) {
    // Values of 0 or less restore the 8k default; the size applies to objects parsed afterwards.
    lineBufferSize = ((bufferSize <= 0) ? (1024 * 8) : bufferSize);
  }

  /**
   * Sets a handler for processing the ESS security label.
   *
   * @param handler The handler for processing the ESS security label, or
   * null.
   */
  public void setSecurityLabelHandler(SecurityLabelHandler handler) {
    securityLabelHandler = handler;
  }

  /**
   * Sets the top-level signed content to the given text.
   *
   * @param text The text which should be signed.
   * @exception MessagingException When a DataHandler cannot be found for
   * this text.
   */
  public void setText(String text) throws MessagingException {
    setDataHandler(new DataHandler(text, "text/plain"));
  }


  // sets the micalg parameter of a cleartext signature from the digest
  // algorithms of the signers, unless only sha1 is used
  private void updateMicAlg() {
    // Only cleartext signatures carry a micalg parameter.
    if (!opaque) {
      try {
        AlgorithmID[] ids = signedData.getDigestAlgorithms();
        if (ids != null) {
          // A single sha1 digest keeps the micalg value set in the constructor; any other set of
          // digests replaces it with a comma separated, lower case list, e.g. "sha-256,sha1" for
          // two signers.
          if (ids.length == 1 && ids[0].equals(AlgorithmID.sha1)) {
            return;
          }
          StringBuffer sb = new StringBuffer();
          for (int i = 0; i < ids.length; i++) {
            if (i > 0) {
              sb.append(",");
            }
            String s = null;
            try {
              // Falls back to the object identifier name when the algorithm has no implementation
              // name.
              s = ids[i].getImplementationName();
            } catch (NoSuchAlgorithmException e) {
              s = ids[i].getAlgorithm().getName();
            }
            if (s != null) {
              sb.append(s.toLowerCase());
            }
          }

          ContentType type = new ContentType(contentType);
          type.setParameter("micalg", sb.toString());
          contentType = type.toString();
        }
      } catch (ParseException e) {
        throw new InternalErrorException(e);
      }
    }
  }


  /**
   * Does nothing; the headers are set when the content is set.
   */
    protected void updateHeaders() throws MessagingException {
  }


    /**
     * Verifies the signature of the first SignerInfo of this signed content.
     *
     * @return The certificate which has been detected for signature verification.
     * @exception CMSSignatureException is thrown if the verification failed.
     */
    public X509Certificate verify() throws CMSSignatureException {
        return verify(0);
    }

    /**
     * Verifies the signature of the SignerInfo at the given index.
     *
     * @param i The index of the SignerInfo to verify.
     * @return The certificate which has been detected for signature verification.
     * @exception CMSSignatureException is thrown if the verification failed.
     */
    public X509Certificate verify(int i) throws CMSSignatureException {

        // A certs-only message carries no signature to check.
        if (smimeType != null && smimeType.equals(CERTS_ONLY)) {
            throw new CMSSignatureException("S/MIME message contains only certificates!");
        }
        if (signedData == null) {
            throw new NullPointerException("Cannot verify signature; no SignedData set!");
        }

        // For opaque data the content has to be read before the digest can be checked. A load
        // failure is tolerated when SignerInfos are already present, so the verification itself
        // reports the problem.
        if (dataHandler == null) {
            try {
                dataHandler = loadDataHandler(false);
            } catch (Exception e) {
                if (debugMode) {
                    e.printStackTrace();
                }
                SignerInfo[] infos = signedData.getSignerInfos();
                if (infos.length == 0) {
                    throw new CMSSignatureException(e);
                }
            }
        }

        // verify content
        return signedData.verify(i);
    }


    /**
     * Verifies this signed content.
     * <p>
     * The signature is checked
     * by using the <code>PublicKey</code> object of the given X509Certificate object.
     * </p>
     *
     * @param cert The <code>X509Certificate</code> of the SignerInfo to verify.
     * @exception CMSSignatureException is thrown if the verification failed.
     */
    public SignerInfo verify(X509Certificate cert)
        throws CMSSignatureException {
        if (smimeType != null && smimeType.equals(CERTS_ONLY)) {
            throw new CMSSignatureException("S/MIME message contains only certificates!");
        }
        if (signedData == null) {
            throw new NullPointerException("Cannot verify signature; " +
                                           "no SignedData parsed!");
        }

        // Unlike the index based variants, a load failure is always ignored here and left to
        // signedData.verify.
        if (dataHandler == null) {
            try {
                dataHandler = loadDataHandler(false);
            } catch (Exception e) {
                if (debugMode) {
                    e.printStackTrace();
                }
            }
        }
        return signedData.verify(cert);
    }



    /**
     * Verifies this signed content.
     * <p>
     * The signature is checked
     * by using the <code>PublicKey</code> object of the given PublicKey.
     * </p>
     *
     * @param publicKey The <code>PublicKey</code> to be used to verify
     * the signature.
     * @exception CMSSignatureException is thrown if the verification failed.
     */
    public void verify(PublicKey publicKey) throws CMSSignatureException {
        verify(publicKey, 0);
    }


  /**
   * Verifies this signed content.
   * <p>
     * The signature of the SignerInfo at the given index is checked
     * by using the given <code>PublicKey</code>.
     * </p>
   *
   * @param publicKey The <code>PublicKey</code> to be used to verify
   * the signature.
   * @param index The SignerInfo index.
   * @exception CMSSignatureException is thrown if the verification failed.
   */
  public void verify(PublicKey publicKey, int index)
    throws CMSSignatureException {
    if (smimeType != null && smimeType.equals(CERTS_ONLY)) {
            throw new CMSSignatureException("S/MIME message contains only certificates!");
        }
    if (signedData == null) {
      throw new NullPointerException("Cannot verify signature; no SignedData set!");
    }

    // Same loading rule as verify(int).
    if (dataHandler == null) {
      try {
        dataHandler = loadDataHandler(false);
      } catch (Exception e) {
        if (debugMode) {
          e.printStackTrace();
        }
        SignerInfo[] infos = signedData.getSignerInfos();
        if (infos.length == 0) {
          throw new CMSSignatureException(e);
        }
      }
    }
    signedData.verify(publicKey, index);
  }

    /***
     * Writes the content to an OutputStream.
     *
     * @param output the OutputStream.
     * @exception IOException If anything goes wrong.
     */
    public void writeTo(OutputStream output) throws IOException,
        MessagingException {
        // Any change since parsing or the last write drops the original data source, so the
        // message is re-encoded instead of being copied byte for byte.
        if (contentDirty) {
            ds = null;
        }
        if (ds != null) {
            InputStream input = ds.getInputStream();
            if (input != null) {
                try {
                    // An unchanged parsed message is written back exactly as received, which keeps
                    // an existing signature valid.
                    Utils.copyStream(input, output, new byte[8192]);
                } finally {
                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException e) {
                            // ignore
                        }
                    }
                }
                return;
            }
        }

        if (opaque) {

            MessageWriter writer = null;
            InputStream in = null;

            // A certs-only message has no content and needs at least one certificate or CRL.
            if (CERTS_ONLY.equals(smimeType)) {
                if ((signedData.getCertificates() == null ||
                     signedData.getCertificates().length == 0) &&
                    (signedData.getCRLs() == null ||
                     signedData.getCRLs().length == 0)) {
                    throw new IOException(
                        "Cannot create certs-only message. No certificates or crls are set!");
                }
            } else {

                if (dataHandler == null || contentMessage == null) {
                    throw new NullPointerException(
                        "Cannot send message! No content data available!");
                }
                if (signedData == null) {
                    throw new NullPointerException(
                        "Cannot sign message! Missing signer information!");
                }

                PipedOutputStream out = new PipedOutputStream();
                in = new PipedInputStream(out);
                writer = new MessageWriter(contentMessage, out);
                writer.start();
                // The content is streamed from another thread through a pipe while signing, so the
                // signatures are recomputed over the current content every time the message is
                // written.
                signedData.clearSignatures(false, true);
                signedData.setInputStream(in);
            }

            // Cleared before writing, so a second writeTo without changes still re-encodes because
            // ds was dropped above.
            contentDirty = false;
            try {
                signedData.writeTo(output, blockSize);
            } catch (Exception e) {
                throw new MessagingException(e.toString());
            } finally {
                if (in != null) {
                    in.close();
                }
                // Errors in the writer thread are only reported after signedData has consumed the
                // pipe, and they replace any exception already thrown in the try block.
                if (writer != null) {
                    Throwable t = writer.getException();
                    if (t != null) {
                        throw new MessagingException(t.toString());
                    }
                }
            }

        } else {
            if (signedData != null) {
                signedData.setBlockSize(blockSize);
            }
            contentDirty = false;
            super.writeTo(output);
        }
    }

}
