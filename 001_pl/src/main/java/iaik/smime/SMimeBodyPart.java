package iaik.smime;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.DebugCMS;
import iaik.cms.OutputStreamHashEngine;
import iaik.cms.SecurityProvider;
import iaik.utils.InternalErrorException;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

/**
 * A body part that canonicalizes itself while writing out.
 * If it belongs to a signed message, the message digests of the signed
 * part are updated while writing.
 */
public class SMimeBodyPart extends MimeBodyPart {

  /**
   * Flag to enable/disable debug output.
   */
  private static boolean debug = false;

  static {
    // Since debug starts false, the result is always false.
    debug = DebugCMS.getDebugMode() && debug;
  }

  /**
   * the signed part whose message digests are updated, if this is a signed part.
   */
  private JMailSMimeSigned signedPart = null;

  /**
   * the flag for the canonicalization.
   */
  private boolean canonicalize = true;

  /**
   * an alternative canonicalizer.
   */
  private Canonicalizer canonicalizer;

  /**
   * the flag, whether this SMimeBodyPart is already written.
   */
  private boolean written = false;

  /**
   * A flag whether SMime parts (signed data, enveloped data...) should
   * be recognized.
   */
  private boolean checkForSMime;


  /**
   * Creates a SMimeBodyPart using the given InternetHeaders
   * object.
   * @param headers the InternetHeader object.
   * @param content the byte array containing the body of this part.
   * @exception MessagingException if an error occurs.
   */
  public SMimeBodyPart(InternetHeaders headers, byte[] content) throws MessagingException {
    super(headers, content);
    this.checkForSMime = SMimeParameters.getCheckForSMimeParts();
  }


  /**
   * Creates a SMimeBodyPart.
   */
  public SMimeBodyPart() {
    this.checkForSMime = SMimeParameters.getCheckForSMimeParts();
  }


  /**
   * Creates a SMimeBodyPart having the given DataHandler as content.
   */
  SMimeBodyPart(DataHandler da, JMailSMimeSigned signedPart) {
    this.signedPart = signedPart;
    this.dh = da;
    // The command map is set before the handler is used, so S/MIME content types resolve to this
    // package's handlers.
    SMimeParameters.setDataHandlerCommandMap(this.dh);
    this.checkForSMime = SMimeParameters.getCheckForSMimeParts();
  }


  /**
   * Enables or disables the check that a multipart content set by
   * setDataHandler is an SMimeMultipart (or SignedContent) and not
   * a plain MimeMultipart.
   * @param checkForS true enables this check; false disables it.
   */
  public void checkForSMimeParts(boolean checkForS) {
    this.checkForSMime = checkForS;
  }


  /**
   * Test, if this body part is written.
   */
  boolean isWritten()
  {
    return this.written;
  }


  /**
   * Sets the canonicalizer to be used if it should differ from
   * the one given in SMimeParameters.
   */
  void setCanonicalizer (Canonicalizer canonicalizer)
  {
    this.canonicalizer = canonicalizer;
  }


  /**
   * This sets the DataHandler for this part and sets the command map.
   * If the command map is set before, it is overwritten by this
   * method.
   */
  public void setDataHandler(DataHandler dh) throws MessagingException {
    if (dh != null) {
      SMimeParameters.setDataHandlerCommandMap(dh);
      if (this.checkForSMime) {
        // The type is read from this part's current headers, not from the new DataHandler, so
        // headers must be set first.
        String type = getContentType();
        if (type != null && type.startsWith("multipart")) {
          Object content = null;
          try {
            content = dh.getContent();
          }
          catch (IOException ex) {
            throw new MessagingException("Error accessing content of DataHandler: "+ex.toString());
          }
          // Plain MimeMultipart parts would not canonicalize their children, which would break
          // signature digests.
          if ((content instanceof MimeMultipart)
              && !(content instanceof SignedContent)
              && !(content instanceof SMimeMultipart)) {
            throw new MessagingException("Please use SMimeMultipart instead of MimeMultipart!");
          }
        }
      }
      // A null handler is silently ignored, leaving the old content in place.
      super.setDataHandler(dh);
    }
  }


  /**
   * This writes out the body part and canonicalizes it in case that has not been set
   * to false before.<br>
   * In case the body part is signed, it updates the message digest of the signing
   * part.
   */
  public void writeTo(OutputStream os)
         throws IOException, MessagingException {
    // Set first, so the part counts as written even if writing later throws.
    this.written = true;
    if (!(this.canonicalize)) {
      super.writeTo(os);
    }
    else {
      if (this.canonicalizer == null) {
        this.canonicalizer = SMimeParameters.getCanonicalizer();
      }
      String type = getContentType();
      String encoding = null;
      try {
        if (this.signedPart != null) {
          AlgorithmID[] algs = this.signedPart.getDigestAlgorithms();
          OutputStreamHashEngine[] engines = new OutputStreamHashEngine[algs.length];
          SecurityProvider provider = SecurityProvider.getSecurityProvider();
          // Each engine wraps the previous stream, so one write pass feeds every digest; the last
          // wrapper becomes the stream that gets written to.
          for (int i=0; i<algs.length; i++) {
            engines[i] = provider.getOutputStreamHashEngine(algs[i], new BufferedOutputStream(os));
            OutputStream out = engines[i].getOutputStream();
            os = out;
          }
          // Multipart content is not canonicalized as a whole, since its body parts canonicalize
          // themselves when written.
          if (type != null && type.startsWith("multipart")) {
            super.writeTo(os);
          }
          else {
            encoding = getEncoding();
            os = this.canonicalizer.canonicalizeOutputStream(os, type, encoding);
            super.writeTo(os);
          }
          for (int i=0; i<engines.length; i++) {
            // Old signatures are cleared before each digest is set, because a changed digest
            // invalidates them.
            this.signedPart.clearSignatures(false,true);
            // Digests are read only after the full write, so they cover exactly the bytes sent to
            // the output.
            this.signedPart.setMessageDigest(algs[i], engines[i].getHash());
          }
        }
        else {
          // write out inner parts, but canonicalize them.
          encoding = getEncoding();
          // Buffered because the canonicalizer may write byte by byte.
          os = this.canonicalizer.canonicalizeOutputStream(new BufferedOutputStream(os), type, encoding);
          super.writeTo(os);
        }
      }
      catch (NoSuchAlgorithmException ex) {
        // The algorithms come from the signed part, which already set them up, so a missing one is
        // reported as an internal error.
        throw new InternalErrorException(ex);
      }
    }
  }


}
