// Stand-in for the crypto library's iaik.smime.SMimeParameters: global S/MIME settings and the mailcap mapping of S/MIME types to this package's content handlers.
package iaik.smime;

import java.io.File;
import java.io.IOException;
import javax.activation.DataHandler;
import javax.activation.MailcapCommandMap;

public final class SMimeParameters {
  public static final String pkcs7MimeSubType = "pkcs7-mime";
  public static final String pkcs7SignatureType = "application/pkcs7-signature";
  public static final String encryptedContentSubtype = "pkcs7-mime";
  public static final String pkcs10ContentSubtype = "pkcs10";

  private static final MailcapCommandMap COMMANDS = new MailcapCommandMap();
  static {
    String signed = ";; x-java-content-handler=iaik.smime.signed_content";
    String encrypted = ";; x-java-content-handler=iaik.smime.encrypted_content";
    COMMANDS.addMailcap("multipart/signed" + signed);
    COMMANDS.addMailcap("application/pkcs7-signature" + signed);
    COMMANDS.addMailcap("application/x-pkcs7-signature" + signed);
    COMMANDS.addMailcap("application/pkcs7-mime" + encrypted);
    COMMANDS.addMailcap("application/x-pkcs7-mime" + encrypted);
    COMMANDS.addMailcap("application/pkcs10;; x-java-content-handler=iaik.smime.pkcs10_content");
  }

  private static boolean checkForSMimeParts;
  private static boolean newContentTypes = true;
  private static boolean bufferContent;
  private static boolean bufferStreams;
  private static int maxBufSize = 1024 * 1024;
  private static Canonicalizer canonicalizer = new Canonicalizer();

  private SMimeParameters() { }

  /** Lets the handler find this package's content handlers for the S/MIME types. */
  public static void setDataHandlerCommandMap(DataHandler dh) { if (dh != null) dh.setCommandMap(COMMANDS); }

  /** The S/MIME content a handler holds, if it holds one. */
  public static CryptoContent getCryptoContent(DataHandler dh) {
    try {
      Object o = dh == null ? null : dh.getContent();
      return o instanceof CryptoContent ? (CryptoContent) o : null;
    } catch (IOException e) {
      throw new SMimeRuntimeException("Cannot read content: " + e.getMessage(), e);
    }
  }

  public static boolean getCheckForSMimeParts() { return checkForSMimeParts; }
  public static void setCheckForSMimeParts(boolean check) { checkForSMimeParts = check; }
  public static boolean getNewContentTypes() { return newContentTypes; }
  public static void useNewContentTypes(boolean useNew) { newContentTypes = useNew; }
  public static boolean isBufferContent() { return bufferContent; }
  public static void setBufferContent(boolean buffer) { bufferContent = buffer; }
  public static boolean getBufferStreams() { return bufferStreams; }
  public static int getMaxBufSize() { return maxBufSize; }
  public static Canonicalizer getCanonicalizer() { return canonicalizer; }
  public static void setCanonicalizer(Canonicalizer c) { canonicalizer = c; }
  public static File createTempFile() throws IOException {
    File f = File.createTempFile("smime", ".tmp");
    f.deleteOnExit();
    return f;
  }
}
