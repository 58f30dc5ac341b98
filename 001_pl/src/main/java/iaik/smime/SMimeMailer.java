package iaik.smime;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.DebugCMS;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.KeyTransRecipientInfo;
import iaik.cms.RecipientInfo;
import iaik.cms.SecurityProvider;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.utils.SmtpException;
import iaik.utils.SmtpMailer;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * This class sends secure EMail in S/MIME format.
 * The mail can be encrypted, signed or signed and encrypted.
 * The content encryption key has to be encrypted separately
 * for each recipient, therefore one KeyTransRecipientInfo is kept per
 * recipient certificate.<br>
 * For EMail signing one signerInfo is created via setFrom.
 */
public class SMimeMailer extends SmtpMailer {
  // public constants ---------------------------------------------------------

  /** 
   * Send encrypted mails. The EMail body will be encrypted with the given 
   * algorithm.
   */
  public static final int ENCRYPTED = 1;

  /** 
   * Send signed mails. The EMail body will be signed but not encrypted.
   */
  public static final int SIGNED = 2; 

  /** 
   * Send signed and encrypted mails. Cf. SMimeMailer.ENCRYPTED and
   * SMimeMailer.SIGNED.
   */
  public static final int SIGNED_AND_ENCRYPTED = 3;



  // private debug flag -------------------------------------------------------
  
  /**
   * Flag indicating whether debug output should be send to System.out.
   */
  private static boolean debug_ = false;
  
  
  
  // class initializer --------------------------------------------------------
  
  static {
    // The flag starts false, so the AND keeps debug output off even when DebugCMS reports debug
    // mode; enabling it takes changing the initial value.
    debug_ = DebugCMS.getDebugMode() && debug_;
  }
  
  

  // private variables --------------------------------------------------------
  private Vector additionalFields_ = new Vector();
  /**
   * One KeyTransRecipientInfo per certificate given to addTo, addCc, addBcc or setFrom, in call
   * order; sendMail copies all of them into the enveloped data, so each listed certificate can
   * decrypt the mail.
   */
  private Vector recipientInfos_;
  /**
   * Stays null until setEncryption is called; the encrypting modes pass it straight to
   * SMimeEncrypted, and toString dereferences it unconditionally.
   */
  private AlgorithmID encryptionAlgorithm_;
  /**
   * Content encryption key length in bits; 0 until setEncryption is called.
   */
  private int keyLength_;
  /**
   * Expected to be ENCRYPTED, SIGNED or SIGNED_AND_ENCRYPTED; any other value makes sendMail throw
   * and setFrom with signer data reject the call.
   */
  private int mode_ = 0;
  /**
   * Obtained lazily from the SecurityProvider in sendMail when not set; only used to draw the
   * random Message-ID bytes.
   */
  private SecureRandom secureRandom_;
  /**
   * Built by the signing variant of setFrom; the signing modes of sendMail add it as-is, so that
   * setFrom must run before sendMail in those modes.
   */
  private SignerInfo signerInfo_;
  private X509Certificate[] certificates_;


  // public methods -----------------------------------------------------------

  /**
   * Constructor.
   *
   * @param server
   *          the smtp server used for sending the mails
   * @param mode
   *          one of {@link #ENCRYPTED}, {@link #SIGNED} or {@link #SIGNED_AND_ENCRYPTED}
   */
  public SMimeMailer(String server, int mode) {
    super(server);
    mode_ = mode;
    // Created here rather than at the declaration so every recipient-adding overload can append to
    // it right after construction.
    recipientInfos_= new Vector();
  }

  /**
   * Add an additional header field to the mail.
   *  
   * @param additionalField
   *          the additional header information to be added to the mail, 
   *          e.g. "MIME-Version: 1.0".
   */
  public void addAdditionalField(String additionalField) {
    additionalFields_.addElement(additionalField);
    super.addAdditionalField(additionalField);
  }


  /**
   * Add a recipient of the EMail to the Bcc field.
   * 
   * @param address
   *          The EMail address (username@hostname.domain) of the recipient.
   * @param name
   *          The name of the recipient.
   * @param recipientCert
   *          The X.509 of the recipient.
   * @param keyEncryptionAlgorithm
   *          The key encryption algorithm for encrypting the symmetric content 
   *          encryption key with the public key of the recipient.
   */
  public void addBcc(String address, String name, X509Certificate recipientCert, 
                     AlgorithmID keyEncryptionAlgorithm) 
    {

    addBcc (address, name); 
    // Header address and recipient info are added together, so the Bcc recipient can also decrypt
    // an encrypted mail.
    recipientInfos_.addElement(new KeyTransRecipientInfo(recipientCert, keyEncryptionAlgorithm));
  }
  
  
  /**
   * Add a recipient of the EMail to the Cc field.
   * 
   * @param address
   *          The EMail address (username@hostname.domain) of the recipient.
   * @param name
   *          The name of the recipient.
   * @param recipientCert
   *          The X.509 of the recipient.
   * @param keyEncryptionAlgorithm
   *          The key encryption algorithm for encrypting the symmetric content 
   *          encryption key with the public key of the recipient.
   */
  public void addCc(String address, String name, X509Certificate recipientCert, 
                     AlgorithmID keyEncryptionAlgorithm) 
    {

    addCc (address, name); 
    // Same pairing as addBcc: the Cc address also gets a recipient info for the content encryption
    // key.
    recipientInfos_.addElement(new KeyTransRecipientInfo(recipientCert, keyEncryptionAlgorithm));
  }
  
  
  /**
   * Add a field containing the current Date and Time, which will be
   * formatted according to the GMT timezone offset of the local timezone.
   * Example: Tue, 19 Dec 2000 13:24:30 +0100
   */
  public void addDate() {
    addDate(new Date());
  }

  /**
   * Add a field containing given Date and Time, which will be
   * formatted according to the GMT timezone offset of the local timezone.
   * Example: Tue, 19 Dec 2000 13:24:30 +0100
   * 
   * @param date a Date object 
   */
  public void addDate(Date date) {
    StringBuffer dateStr = new StringBuffer();
    dateStr.append("Date: ");
    DateFormat format = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss");
    dateStr.append(format.format(date));
    // timezone offset in minutes, written as [+|-]HHMM
    int offsetMinutes = format.getTimeZone().getOffset(date.getTime()) / 60000;
    dateStr.append(offsetMinutes < 0 ? " -" : " +");
    offsetMinutes = Math.abs(offsetMinutes);
    // Turns minutes into HHMM as a number: 60 minutes -> 1*100 + 0 = 100; 330 minutes -> 5*100 +
    // 30 = 530.
    String tzOffs = String.valueOf(offsetMinutes / 60 * 100 + offsetMinutes % 60);
    // Left-pads to four digits: "100" gets one zero, giving "+0100"; "530" becomes "0530".
    for (int i=tzOffs.length(); i++ < 4;)
      dateStr.append("0");
    dateStr.append(tzOffs);
    addAdditionalField(dateStr.toString());
  }


  /**
   * Add a recipient of the EMail to the To field.
   * 
   * @param address
   *          The EMail address (username@hostname.domain) of the recipient.
   * @param name
   *          The name of the recipient.
   * @param recipientCert
   *          The X.509 of the recipient.
   * @param keyEncryptionAlgorithm
   *          The key encryption algorithm for encrypting the symmetric content 
   *          encryption key with the public key of the recipient.
   */
  public void addTo(String address, String name, X509Certificate recipientCert, 
                     AlgorithmID keyEncryptionAlgorithm) 
    {

    addTo (address, name); 
    // Pairs the To address with a recipient info, as addBcc and addCc do.
    recipientInfos_.addElement(new KeyTransRecipientInfo(recipientCert, keyEncryptionAlgorithm));
  }
  


  /**
   * Create the body of the EMail.
   * 
   * @return byte array containing the body of the EMail;
   */
  private byte[] buildBody() {
    ByteArrayOutputStream bodyBuffer = new ByteArrayOutputStream();
    // Autoflush only triggers on println, so the buffer holds all lines once writeBody returns,
    // provided it uses println.
    PrintWriter bodyWriter = new PrintWriter(bodyBuffer, true);

    bodyWriter.println("Content-Type: text/plain;");
    bodyWriter.println("\tcharset=\"iso-8859-1\"");
    bodyWriter.println("Content-Transfer-Encoding: 7bit");

    writeBody(bodyWriter);
    return bodyBuffer.toByteArray();
  }

  
  /**
   * Sends the mail.
   * 
   * @return 
   *   <code>
   *   true</code> if the mail was sent correctly to all recipients; 
   *   <code>false</code> otherwise.
   * @throws SmtpException
   *   if a protocol or encryption error occured, or the mode is not supported.
   */
  public boolean sendMail () 
    throws SmtpException 
    {
    
    try {
      // Each mode builds the S/MIME object, Base64-encodes it as the mail text, then adds the MIME
      // headers before handing off to SmtpMailer.
      if (mode_ == ENCRYPTED) {
        SMimeEncrypted encrypter = new SMimeEncrypted(new ByteArrayInputStream(buildBody()), 
                                                      encryptionAlgorithm_, keyLength_);
        // All collected recipient infos, including the sender's if setFrom added one, receive the
        // content key.
        RecipientInfo[] recipients = new RecipientInfo[recipientInfos_.size()];
        recipientInfos_.copyInto(recipients);
        encrypter.setRecipientInfos(recipients);
        if (secureRandom_ == null)
          secureRandom_ = SecurityProvider.getSecurityProvider().getSecureRandom();

        ByteArrayOutputStream buf = new ByteArrayOutputStream ();
        encrypter.writeTo (buf);
        byte[] b64 = Util.Base64Encode(buf.toByteArray());
        setText (new String (b64));

        // Ten random bytes form the Message-ID, so a new value is drawn on every send.
        byte[] messageID = new byte[10];
        secureRandom_.nextBytes(messageID);
        String messid = Util.toString(messageID);
        // super.addAdditionalField is used for the S/MIME headers, bypassing this class's own
        // list, which only collects caller fields such as the Date.
        super.addAdditionalField("Message-ID: <" + messid + ">");
        super.addAdditionalField("MIME-Version: 1.0");
        // Encrypted-only mode uses the application/x-pkcs7-mime type, while the two signing modes
        // use application/pkcs7-mime.
        super.addAdditionalField("Content-Type: application/x-pkcs7-mime; smime-type=enveloped-data;");
        super.addAdditionalField("\tname=\"smime.p7m\"");
        super.addAdditionalField("Content-Transfer-Encoding: base64");
        super.addAdditionalField("Content-Disposition: attachment;");
        super.addAdditionalField("\tfilename=\"smime.p7m\"");
        return super.sendMail();
      }
      else if (mode_ == SIGNED) {
        SMimeSigned signer = new SMimeSigned(new ByteArrayInputStream(buildBody()),
                                             SignedDataStream.IMPLICIT);
        // certificates_ and signerInfo_ stay null unless the signing setFrom ran first.
        signer.setCertificates(certificates_);
        signer.addSignerInfo(signerInfo_);
        if (secureRandom_ == null)
          secureRandom_ = SecurityProvider.getSecurityProvider().getSecureRandom();

        ByteArrayOutputStream buf = new ByteArrayOutputStream ();
        signer.writeTo (buf);
        byte[] b64 = Util.Base64Encode(buf.toByteArray());
        setText (new String (b64));

        byte[] messageID = new byte[10];
        secureRandom_.nextBytes(messageID);
        String messid = Util.toString(messageID);
        super.addAdditionalField("Message-ID: <" + messid + ">");
        super.addAdditionalField("MIME-Version: 1.0");
        super.addAdditionalField("Content-Type: application/pkcs7-mime; smime-type=signed-data;");
        super.addAdditionalField("\tname=\"smime.p7m\"");
        super.addAdditionalField("Content-Transfer-Encoding: base64");
        super.addAdditionalField("Content-Disposition: attachment;");
        super.addAdditionalField("\tfilename=\"smime.p7m\"");
        return super.sendMail();
        
      } else if (mode_ == SIGNED_AND_ENCRYPTED) {
        SMimeSigned signer = new SMimeSigned(new ByteArrayInputStream(buildBody()),
                                             SignedDataStream.IMPLICIT);
        signer.setCertificates(certificates_);
        signer.addSignerInfo(signerInfo_);
        if (secureRandom_ == null)
          secureRandom_ = SecurityProvider.getSecurityProvider().getSecureRandom();

        ByteArrayOutputStream buf = new ByteArrayOutputStream ();
        signer.writeTo (buf);
        byte[] b64 = Util.Base64Encode(buf.toByteArray());

        // The buffer is reused: the signed-data encoding is already held in b64, and the buffer
        // now collects the inner MIME entity that gets encrypted.
        buf.reset();
        PrintWriter writer = new PrintWriter(buf, true);
        writer.println("Content-Type: application/pkcs7-mime; smime-type=signed-data;");
        writer.println("\tname=\"smime.p7m\"");
        writer.println("Content-Transfer-Encoding: base64");
        writer.println("Content-Disposition: attachment;");
        writer.println("\tfilename=\"smime.p7m\"");
        // The blank line separates the inner entity's headers from its Base64 body, so the
        // recipient can parse it after decryption.
        writer.println();
        writer.println(new String (b64) + "\n");
                                     
        // The encrypted content is the whole inner MIME entity (headers plus signed data), so
        // signing always happens before encryption.
        SMimeEncrypted encrypter = new SMimeEncrypted(new ByteArrayInputStream(buf.toByteArray()), 
                                                      encryptionAlgorithm_, keyLength_);
        RecipientInfo[] recipients = new RecipientInfo[recipientInfos_.size()];
        recipientInfos_.copyInto(recipients);
        encrypter.setRecipientInfos(recipients);
        // secureRandom_ was already set a few lines up, so this check never changes it here.
        if (secureRandom_ == null)
          secureRandom_ = SecurityProvider.getSecurityProvider().getSecureRandom();

        buf.reset();
        encrypter.writeTo (buf);
        b64 = Util.Base64Encode(buf.toByteArray());
        setText (new String (b64));

        byte[] messageID = new byte[10];
        secureRandom_.nextBytes(messageID);
        String messid = Util.toString(messageID);
        super.addAdditionalField("Message-ID: <" + messid + ">");
        super.addAdditionalField("MIME-Version: 1.0");
        super.addAdditionalField("Content-Type: application/pkcs7-mime; smime-type=enveloped-data;");
        super.addAdditionalField("\tname=\"smime.p7m\"");
        super.addAdditionalField("Content-Transfer-Encoding: base64");
        super.addAdditionalField("Content-Disposition: attachment;");
        super.addAdditionalField("\tfilename=\"smime.p7m\"");
        return super.sendMail();
        
      }
      else 
        throw new SmtpException ("Unsupported mode: " + mode_);
    }
    catch (NoSuchAlgorithmException nsae) {
      throw new SmtpException ("Encryption Error: " + nsae.getMessage());
    }
    catch (Exception ex) {
      // Every failure, SmtpException from sending included, comes out as a new SmtpException
      // carrying only the message text.
      throw new SmtpException ("Encryption Error: " + ex.getMessage());
    }
  }

  
  /**
   * Set the symmetric content encryption algorithm and the key length. 
   * 
   * @param contentEncryptionAlg
   *          The OID of the algorithm how the EMail content will be 
   *          encrypted.
   * @param keyLength
   *          The length of the symmetric content encryption key in bits. 
   */
  public void setEncryption(AlgorithmID contentEncryptionAlg, int keyLength) {
    encryptionAlgorithm_ = contentEncryptionAlg;
    keyLength_ = keyLength;
  }


  /**
   * Set the address and name of the originator of the EMail.
   * 
   * @param eMailAddress
   *          The EMail address (username@hostname.domain) of the sender.
   * @param name
   *          The name of the sender.
   * @param recipientCert
   *          The certificate of the sender, added to the recipientInfos.
   * @param keyEncryptionAlgorithm
   *          The key encryption algorithm used for this certificate.
   */
  public void setFrom(String eMailAddress, String name, X509Certificate recipientCert, 
                      AlgorithmID keyEncryptionAlgorithm) 
    {

    setFrom (eMailAddress, name); 
    // Unlike the signing setFrom, this overload always appends the sender's recipient info, so the
    // sender can decrypt the sent mail too.
    recipientInfos_.addElement(new KeyTransRecipientInfo(recipientCert, keyEncryptionAlgorithm));
  }


  /**
   * Set the address and name of the originator of the EMail.
   * Remark: This delivery agent call is for mode SMimeMailer.SIGNED and 
   * SMimeMailer.SIGNED_AND_ENCRYPTED only!
   * 
   * @param eMailAddress
   *          The EMail address (username@hostname.domain) of the sender.
   * @param name
   *          The name of the sender.
   * @param signerCerts
   *          is an array of the certificates used for signing the EMail.
   *          They can either be all distinct or built a chain up to a root
   *          CA.
   * @param signerCert
   *          The certificate of the sender.
   * @param recipientCert
   *          The certificate of the recipient. It may be set to null. If set:
   *          The delivery agent (i.e. sendMail()) will add this certificate 
   *          to the recipientInfos - only in mode SMimeMailer.SIGNED_AND_ENCRYPTED.
   * @param encryptionAlg
   *          The key encryption algorithm used for the recipient certificate.
   * @param key
   *          The private key of the signer.
   * @param digestAlgorithm
   *          The message digest algorithm used for signing.
   * @param signatureAlgorithm
   *          The signature algorithm. One of the RSA or DSA signature algorithms.
   * @throws SMimeException
   *          if there is an internal programm error.
   */
  public void setFrom(String eMailAddress, String name, X509Certificate[] signerCerts, 
                      X509Certificate signerCert, X509Certificate recipientCert,
                      AlgorithmID encryptionAlg, 
                      PrivateKey key, AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm)
    throws SMimeException 
    {
    
    // Calling this in ENCRYPTED mode throws IllegalArgumentException, even though only
    // SMimeException is declared.
    if (mode_ == SIGNED || mode_ == SIGNED_AND_ENCRYPTED) {
      certificates_ = signerCerts;
      setFrom (eMailAddress, name);
      // A non-null recipient certificate is named in the signed attributes, tying the signature to
      // the certificate used for encryption.
      Attribute[] attributes = SMimeUtil.createStandardAttributes((recipientCert == null ? null : new IssuerAndSerialNumber(recipientCert)), true);
      signerInfo_ = new SignerInfo(new IssuerAndSerialNumber(signerCert), digestAlgorithm, signatureAlgorithm, key);
      signerInfo_.setSignedAttributes(attributes);      
      if (mode_ == SIGNED_AND_ENCRYPTED) {
        // The recipient info is added only in combined mode and only when both certificate and
        // algorithm are given; a null recipient certificate just skips it.
        if (recipientCert != null && encryptionAlg != null)
          recipientInfos_.addElement(new KeyTransRecipientInfo(recipientCert, encryptionAlg));
      }
    }
    else 
      throw new IllegalArgumentException("Mode has to be SMimeMailer.SIGNED or SMimeMailer.SIGNED_AND_ENCRYPTED!");
  }


  /** 
   * Set the SecureRandom object used for creating the message ID.
   * If no SecureRandom object has been set prior to a
   * call of {@link #sendMail sendMail()}
   * a SecureRandom is obtained from the SecurityProvider.
   * 
   * @param secureRandom
   *   The new SecureRandom object used for creating the message ID.
   */
  public void setSecureRandom(SecureRandom secureRandom) {
    secureRandom_ = secureRandom;
  }

  /**
   * Returns a human readable representation.
   *
   * @return A human readable representation.
   */
  public String toString() {
    StringBuffer s = new StringBuffer();

    s.append("S/MIME EMail type: ");
    switch (mode_) {
    case ENCRYPTED: s.append("ENCRYPTED\n"); break;
    case SIGNED: s.append("SIGNED\n"); break;
    case SIGNED_AND_ENCRYPTED: s.append("SIGNED_AND_ENCRYPTED\n"); break;
    default: s.append("undefined\n"); break;
    }

    s.append("Content encryption algorithm: ");
    // Throws NullPointerException if setEncryption was never called, which is possible in SIGNED
    // mode.
    s.append(encryptionAlgorithm_.getName() + "\n");
    s.append("Key length [bits]: " + keyLength_ + "\n\n");

    s.append(super.toString());

    return s.toString();
  }

}
