/*
 * Builds, signs, optionally encrypts and inspects S/MIME e-mail using the IAIK S/MIME classes on
 * top of JavaMail. There are two signing paths. One builds a multipart body from generation
 * parameters (text plus attachments) in createSignedContent. The other wraps an already parsed
 * MIME message in signContent. Both then, when recipient certificates are supplied, wrap the
 * signed content in an EncryptedContent, set it as the message body, write the message to the
 * caller's stream and close that stream. On the reading side, getSMimeInfo collects headers and
 * signer certificates, and verifySMime checks a single signature and then the signer's
 * certification path. Each signing call also sets the library-wide
 * SMimeParameters.useNewContentTypes flag.
 */
package pl.pelritec.procertum.smime;

import iaik.apps.util.passphrase.Util;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.CMSSignatureException;
import iaik.cms.SignerInfo;
import iaik.smime.EncryptedContent;
import iaik.smime.SMimeBodyPart;
import iaik.smime.SMimeMultipart;
import iaik.smime.SMimeParameters;
import iaik.smime.SharedFileInputStream;
import iaik.smime.SignedContent;
import iaik.smime.ess.utils.ESSUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.io.output.NullOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.cert.CertificateUtils;
import pl.pelritec.procertum.util.principal.PrincipalUtils;
import pl.pelritec.procertum.x509.EnuRevReq;
import pl.pelritec.procertum.x509.UniX509Factory;

/**
 * Implementacja uslugi UniSMime
 */
class SMimeServiceImpl implements UniSMime
{

  private static final Logger logger = LoggerFactory.getLogger( SMimeServiceImpl.class );

  /**
   * Inicjalizacja komend typow mime
   */
  static
  {
    // Runs once, when the class is first loaded, so whatever setup this call performs is in place
    // before any instance method builds or parses a message.
    CommandMap.initDefaultCommandMap();
  }

  /**
   * Generuje podpisoną wiadomość mime<br>
   * Zobacz {@link #generateInternal}
   *
   * @param smimeGenerationParams
   * @param senderCertificate
   * @param senderPrivateKey
   * @param outputStream
   * @throws NoSuchAlgorithmException
   * @throws MessagingException
   * @throws CertificateException
   * @throws IOException
   */
  @Override
  public void generateSMime( SMimeGenerationParams smimeGenerationParams, X509Certificate senderCertificate, PrivateKey senderPrivateKey, OutputStream outputStream )
      throws NoSuchAlgorithmException,
             MessagingException,
             CertificateException,
             IOException
  {
    // Passes null recipients and signed=true, so the result is signed but never encrypted.
    generateInternal( smimeGenerationParams, senderCertificate, senderPrivateKey, null, outputStream, true );
  }

  /**
   * Generuje podpisaną wiadomość z załącznikiem P7M<br>
   * Zobacz {@link #generateInternal}
   *
   * @param smimeGenerationParams
   * @param senderCertificate
   * @param senderPrivateKey
   * @param recipientCertificates
   * @param outputStream
   * @throws NoSuchAlgorithmException
   * @throws MessagingException
   * @throws CertificateException
   * @throws IOException
   */
  @Override
  public void generateSMime( SMimeGenerationParams smimeGenerationParams, X509Certificate senderCertificate, PrivateKey senderPrivateKey, List<X509Certificate> recipientCertificates, OutputStream outputStream )
      throws NoSuchAlgorithmException,
             MessagingException,
             CertificateException,
             IOException
  {
    // Encryption happens only if the list is non-null and non-empty; a null or empty list gives
    // the same signed-only output as the four-argument overload.
    generateInternal( smimeGenerationParams, senderCertificate, senderPrivateKey, recipientCertificates, outputStream, true );
  }

  @Override
  public void generate( SMimeGenerationParams smimeGenerationParams, X509Certificate senderCertificate, PrivateKey senderPrivateKey, OutputStream outputStream )
      throws NoSuchAlgorithmException,
             CertificateException,
             MessagingException,
             IOException
  {
    // Delegates to the five-argument generateSMime with null recipients, so it behaves exactly
    // like the four-argument generateSMime.
    generateSMime( smimeGenerationParams, senderCertificate, senderPrivateKey, null, outputStream );
  }

  @Override
  public void generateMime( SMimeGenerationParams smimeGenerationParams, OutputStream outputStream )
      throws NoSuchAlgorithmException,
             CertificateEncodingException,
             CertificateException,
             MessagingException,
             IOException
  {
    // Passes signed=false and no certificate or key, so the checks below skip the certificate and
    // key tests and end in generateMimeInternal instead of writeSignedMessage.
    generateInternal( smimeGenerationParams, null, null, null, outputStream, false );
  }

  /**
   * Generuje wiadomość mime<br>
   * Wykonuje weryfikacje parametrów: cert, privateKey, sender, recipient, subject, text, os<br>
   * a następnie wywołuje metode writeSignedMessage lub generateMimeInternal
   *
   * @param smimeGenerationParams
   * @param senderCertificate
   * @param senderPrivateKey
   * @param outputStream
   * @throws NoSuchAlgorithmException
   * @throws MessagingException
   * @throws CertificateException
   * @throws IOException
   */
  private void generateInternal( SMimeGenerationParams smimeGenerationParams,
                                 X509Certificate senderCertificate,
                                 PrivateKey senderPrivateKey,
                                 List<X509Certificate> recipientCertificates,
                                 OutputStream outputStream,
                                 boolean signed )
      throws
      NoSuchAlgorithmException,
      CertificateException,
      MessagingException,
      IOException
  {
    // The certificate and the private key are required only when signing; for unsigned generation
    // both may be null.
    if ( null == senderCertificate && signed )
    {
      throw new IllegalArgumentException( "cert is null" );
    }
    if ( null == senderPrivateKey && signed )
    {
      throw new IllegalArgumentException( "privateKey is null" );
    }
    // When the sender is unset, it is taken from the email attribute of the certificate subject
    // and written back into the caller's params object, so a later call with the same object
    // reuses that address. A null or blank address ends in IllegalArgumentException.
    if ( null == smimeGenerationParams.getSender() )
    {
      logger.info( senderCertificate.getSubjectDN().getName() );

      String address = PrincipalUtils.getElementsValues( senderCertificate.getSubjectX500Principal(), ObjectID.emailAddress );

      if ( address != null && address.trim().length() > 0 )
      {
        smimeGenerationParams.setSender( address );
      }
      else
      {
        throw new IllegalArgumentException( "sender param is null" );
      }
    }

    // Checks run in this order, so the first missing field decides which exception message the
    // caller sees; nothing is written to the stream before all of them pass.
    if ( null == smimeGenerationParams.getRecipient() )
    {
      throw new IllegalArgumentException( "recipient param is null" );
    }
    if ( null == smimeGenerationParams.getSubject() )
    {
      throw new IllegalArgumentException( "subject param is null" );
    }
    if ( null == smimeGenerationParams.getText() )
    {
      throw new IllegalArgumentException( "text param is null" );
    }
    if ( null == outputStream )
    {
      throw new IllegalArgumentException( "os is null" );
    }

    // Signing can raise PKIException (from the certification path lookup), which this method does
    // not declare, so it is rewrapped as MessagingException with the cause kept.
    if ( signed )
    {
      try
      {
        writeSignedMessage( smimeGenerationParams, senderCertificate, senderPrivateKey, recipientCertificates, outputStream );
      }
      catch ( PKIException e )
      {
        throw new MessagingException( "Błąd podczas generowania podpisanej wiadomości", e );
      }
    }
    else
    {
      generateMimeInternal( smimeGenerationParams, outputStream );
    }
  }

  private void generateMimeInternal( SMimeGenerationParams smimeGenerationParams, OutputStream outputStream )
  {
    throw new RuntimeException( "Metoda generateMimeInternal nie jest zaimplementowana" );
  }

  /**
   * Zapisuje podpisanego maila do OutputStream
   *
   * @param smimeGenerationParams
   * @param senderCertificate
   * @param senderPrivateKey
   * @param recipientCertificates
   * @param outputStream
   * @throws CertificateEncodingException
   * @throws NoSuchAlgorithmException
   * @throws MessagingException
   * @throws IOException
   */
  private void writeSignedMessage( SMimeGenerationParams smimeGenerationParams, X509Certificate senderCertificate, PrivateKey senderPrivateKey, List<X509Certificate> recipientCertificates, OutputStream outputStream )
      throws CertificateEncodingException,
             CertificateException,
             NoSuchAlgorithmException,
             MessagingException,
             IOException,
             PKIException
  {

    // Re-parses the certificate from its DER encoding into the IAIK certificate type that
    // SignedContent.addSigner expects.
    iaik.x509.X509Certificate iaikCert = new iaik.x509.X509Certificate( senderCertificate.getEncoded() );

    X509Certificate[] certificateChain = null;

    // The signature is computed over the plain content first; any encryption below wraps the
    // signed content, so the signature ends up inside the envelope.
    SignedContent signedContent = createSignedContent( smimeGenerationParams, senderPrivateKey, iaikCert );

    Object contentToSend = signedContent;
    String contentTypeToSend = signedContent.getContentType();

    // Each recipient's certificate is converted to the IAIK type and added with RSA key transport;
    // the AlgorithmID constants are cloned so the library works on its own copy rather than on the
    // shared static instances.
    if ( recipientCertificates != null && recipientCertificates.size() > 0 )
    {
      EncryptedContent encryptionContent = new EncryptedContent( signedContent );
      for ( X509Certificate reciepient : recipientCertificates )
      {

        iaik.x509.X509Certificate iaikCert1 = ESSUtil.convertCertificate( reciepient );

        encryptionContent.addRecipient( iaikCert1, (iaik.asn1.structures.AlgorithmID) AlgorithmID.rsaEncryption.clone() );
      }

      // The content is encrypted with triple DES in CBC mode, with 192 passed as the key length.
      encryptionContent.setEncryptionAlgorithm( (iaik.asn1.structures.AlgorithmID) AlgorithmID.des_EDE3_CBC.clone(), 192 );

      contentToSend = encryptionContent;
      contentTypeToSend = encryptionContent.getContentType();
    }

    // Session.getDefaultInstance returns one JVM-wide session; the empty properties only matter if
    // that session has not been created yet.
    java.util.Properties p = new java.util.Properties();
    Session session = Session.getDefaultInstance( p, null );
    MimeMessage msg = new MimeMessage( session );

    // Copies the S/MIME-related headers from the signed content onto the message, even when the
    // body set next is the encrypted envelope.
    signedContent.setHeaders( msg );

    msg.setContent( contentToSend, contentTypeToSend );

    // A single TO recipient is set; the subject is encoded as UTF-8 so non-ASCII characters
    // survive in the header.
    msg.setFrom( new InternetAddress( smimeGenerationParams.getSender() ) );
    msg.setRecipient( Message.RecipientType.TO, new InternetAddress( smimeGenerationParams.getRecipient() ) );
    msg.setSubject( smimeGenerationParams.getSubject(), "UTF-8" );

    // saveChanges recomputes headers such as Content-Type from the content just set, before the
    // message is serialized. Closing the stream afterwards means callers cannot append anything to
    // it.
    msg.saveChanges();
    msg.writeTo( outputStream );
    outputStream.flush();
    outputStream.close();
  }

  /**
   * Tworzy SignedContent i podpisuje go podanym prywatnym kluczem
   *
   * @param smimeGenerationParams
   * @param senderPrivateKey
   * @param iaikCert
   * @return
   * @throws MessagingException
   * @throws CertificateEncodingException
   * @throws CertificateException
   * @throws NoSuchAlgorithmException
   * @throws UnsupportedEncodingException
   * @throws PKIException
   */
  protected SignedContent createSignedContent( SMimeGenerationParams smimeGenerationParams, PrivateKey senderPrivateKey, iaik.x509.X509Certificate iaikCert )
      throws MessagingException,
             CertificateEncodingException,
             CertificateException,
             NoSuchAlgorithmException,
             UnsupportedEncodingException,
             PKIException
  {
    // With no content type given, the text body defaults to "text/plain", and the header below
    // becomes "text/plain; charset=UTF-8".
    String textContentType = smimeGenerationParams.getContentType() != null ? smimeGenerationParams.getContentType() : "text/plain";

    SignedContent signedContent = new SignedContent( false );

    // This is a static, library-wide switch; it is set again on every call rather than once per
    // instance.
    SMimeParameters.useNewContentTypes( true );

    DataSource src = null;

    // The text is turned into UTF-8 bytes so that the bytes match the charset=UTF-8 declared in
    // the Content-Type header of the body part.
    byte[] text = smimeGenerationParams.getText().getBytes( "UTF-8" );
    src = new ByteArrayDataSource( text, textContentType );

    DataHandler dataHandler = new DataHandler( src );

    MimeBodyPart body = new SMimeBodyPart();

    body.setDataHandler( dataHandler );
    body.setHeader( "Content-Transfer-Encoding", "base64" );
    body.setHeader( "Content-Type", textContentType + "; charset=UTF-8" );
    body.setHeader( "Content-Disposition", "inline;" );

    // A multipart is built even when there are no attachments. For example, two attachments give
    // three parts: the inline text part first, then one part per attachment in list order.
    Multipart mp = new SMimeMultipart();
    mp.addBodyPart( body );


    List<Attachment> attachments = smimeGenerationParams.getAttachments();

    // A null attachment list is allowed and gives the same one-part multipart as an empty list.
    if ( attachments != null )
    {
      for ( Attachment attachment : attachments )
      {
        src = new ByteArrayDataSource( attachment.getData(), attachment.getContentType() );

        DataHandler dh = new DataHandler( src );

        body = new SMimeBodyPart();
        body.setDataHandler( dh );

        body.setHeader( "Content-Transfer-Encoding", "base64" );
        body.setHeader( "Content-Type", attachment.getContentType() );
        // The disposition carries the attachment's file name exactly as given, appended to the
        // header text.
        body.setHeader( "Content-Disposition", "attachment; filename=" + attachment.getFileName() );

        mp.addBodyPart( body );
      }
    }


    // The whole multipart becomes the signed payload. The signer uses a SHA-256 digest with RSA,
    // and the certificates embedded in the message are the certification path returned by the
    // certificate store manager for the signer.
    signedContent.setDataHandler( new DataHandler( mp, mp.getContentType() ) );
    signedContent.addSigner( senderPrivateKey, iaikCert, AlgorithmID.sha256, AlgorithmID.rsaEncryption );
    signedContent.setCertificates( CertificateUtils.convert( UniCertificateStoreManagerFactory.getInstance().getCertificationPath( iaikCert ).toArray() ) );

    return signedContent;
  }

  @Override
  public void generateSMimeFromMime( File mimeFile, X509Certificate senderCertificate, PrivateKey senderPrivateKey, OutputStream outputStream )
      throws
      NoSuchAlgorithmException,
      CertificateException,
      IOException,
      MessagingException,
      PKIException
  {
    generateSMimeFromMime( mimeFile, senderCertificate, senderPrivateKey, null, outputStream );
  }

  @Override
  public void generateSMimeFromMime( File mimeFile, X509Certificate senderCertificate, PrivateKey senderPrivateKey, List<X509Certificate> recipientCertificates, OutputStream outputStream )
      throws NoSuchAlgorithmException,
             CertificateException,
             IOException,
             MessagingException,
             PKIException
  {
    // The file is read through IAIK's SharedFileInputStream and then handled exactly like any
    // other input stream.
    generateSMimeFromMime( new iaik.smime.SharedFileInputStream( mimeFile ), senderCertificate, senderPrivateKey, recipientCertificates, outputStream );
  }

  @Override
  public void generateSMimeFromMime( InputStream inputStream, X509Certificate senderCertificate, PrivateKey senderPrivateKey, OutputStream outputStream )
      throws
      NoSuchAlgorithmException,
      CertificateException,
      IOException,
      MessagingException,
      PKIException
  {
    generateSMimeFromMime( inputStream, senderCertificate, senderPrivateKey, null, outputStream );
  }

  @Override
  public void generateSMimeFromMime( InputStream inputStream, X509Certificate senderCertificate, PrivateKey senderPrivateKey, List<X509Certificate> recipientCertificates, OutputStream outputStream )
      throws
      NoSuchAlgorithmException,
      CertificateException,
      IOException,
      MessagingException,
      PKIException
  {
    logger.debug( "Generowanie S/MIME z MIME" );

    X509Certificate[] certificateChain = null;

    // Unlike the other methods, this one uses a fresh Session rather than the shared default
    // instance.
    Session session = Session.getInstance( new Properties() );
    MimeMessage mimeMessage = new MimeMessage( session, inputStream );

    String contentType = mimeMessage.getContentType();
    // Matching is by prefix, so "text/plain; charset=UTF-8" passes, while a type such as
    // "multipart/alternative" or "application/pdf" is rejected before anything is signed.
    if ( !contentType.startsWith( "text/plain" ) && !contentType.startsWith( "text/html" ) && !contentType.startsWith( "multipart/mixed" ) && !contentType.startsWith( "multipart/related" ) )
    {
      throw new IllegalArgumentException( "Obsługiwane są tylko wiadomości w formacie text/plain, text/html lub multipart/mixed. ContentType: " + mimeMessage.getContentType() );
    }

    // The parsed message is reused as the output container: its existing headers such as From, To
    // and Subject stay, and only the body is replaced below.
    SignedContent signedContent = signContent( mimeMessage, senderPrivateKey, senderCertificate );

    Object contentToSend = signedContent;
    String contentTypeToSend = signedContent.getContentType();

    // Encryption follows the same rule as in writeSignedMessage: RSA key transport for each
    // recipient, triple DES content, and only when the list is non-null and non-empty.
    if ( recipientCertificates != null && recipientCertificates.size() > 0 )
    {
      EncryptedContent encryptionContent = new EncryptedContent( signedContent );
      for ( X509Certificate reciepient : recipientCertificates )
      {

        iaik.x509.X509Certificate iaikCert1 = ESSUtil.convertCertificate( reciepient );

        encryptionContent.addRecipient( iaikCert1, (iaik.asn1.structures.AlgorithmID) AlgorithmID.rsaEncryption.clone() );
      }

      encryptionContent.setEncryptionAlgorithm( (iaik.asn1.structures.AlgorithmID) AlgorithmID.des_EDE3_CBC.clone(), 192 );

      contentToSend = encryptionContent;
      contentTypeToSend = encryptionContent.getContentType();
    }

    signedContent.setHeaders( mimeMessage );

    // Replaces the original body with the signed or encrypted content; saveChanges then updates
    // the message headers to match before the message is written and the stream closed.
    mimeMessage.setContent( contentToSend, contentTypeToSend );

    mimeMessage.saveChanges();
    mimeMessage.writeTo( outputStream );

    outputStream.flush();
    outputStream.close();

    logger.debug( "Generowanie S/MIME z MIME zakończone" );
  }


  /**
   * Podpisuje podaną wiadomość mail
   *
   * @param mimeMessage
   * @param senderPrivateKey
   * @param senderCertificate
   * @return
   * @throws MessagingException
   * @throws CertificateEncodingException
   * @throws CertificateException
   * @throws NoSuchAlgorithmException
   * @throws IOException
   * @throws UniCertificateStoreManagerException
   * @throws PKIException
   */
  @Override
  public SignedContent signContent( MimeMessage mimeMessage, PrivateKey senderPrivateKey, X509Certificate senderCertificate )
      throws
      MessagingException,
      CertificateEncodingException,
      CertificateException,
      NoSuchAlgorithmException,
      IOException,
      UniCertificateStoreManagerException,
      PKIException
  {
    logger.debug( "Signing MimeMessage..." );
    if ( mimeMessage == null )
    {
      throw new IllegalArgumentException( "mimeMessage is null" );
    }

    // Same library-wide flag as in createSignedContent, set here as well so that this method does
    // not depend on that one having run first.
    SMimeParameters.useNewContentTypes( true );

    SignedContent signedContent = new SignedContent( false );

    Object content;

    logger.debug( "Getting MimeMessage content..." );
    content = mimeMessage.getContent(); // TODO: to moze wyrzucac wyjatek, gdy cos jest

    // nie tak z
    // wiadomoscia
    logger.debug( "MimeMessage content type: {}", mimeMessage.getContentType() );
    logger.debug( "MimeMessage content value: {}", content );
    logger.debug( "MimeMessage content class: {}", content.getClass().toString() );

    // Three cases are handled: a plain String body, a MimeMultipart, or anything else, which is
    // rejected.
    if ( content instanceof String )
    {
      logger.debug( "Podpisywana wiadomosc sklada sie tylko z tekstu" );
      signedContent.setDataHandler( new DataHandler( content, mimeMessage.getContentType() ) );
    }
    else if ( content instanceof MimeMultipart )
    {
      MimeMultipart mimeContent = (MimeMultipart) content;
      // A multipart holding exactly one part whose content is a String, with a "text" primary
      // type, is signed as that part's data handler alone, dropping the multipart wrapper. Any
      // other multipart, including a single non-text part, is signed whole.
      if ( isSingleTextPart( mimeContent ) )
      {
        BodyPart bodyPart = mimeContent.getBodyPart( 0 );
        ContentType contentType = new ContentType( bodyPart.getContentType() );
        if ( "text".equalsIgnoreCase( contentType.getPrimaryType() ) )
        {
          logger.debug( "Podpisywana wiadomosc sklada sie tylko z tekstu zakodowanego jako multipart" );
          signedContent.setDataHandler( bodyPart.getDataHandler() );
        }
        else
        {
          setMultipartContent( mimeMessage, signedContent );
        }
      }
      else
      {
        setMultipartContent( mimeMessage, signedContent );
      }
    }
    else
    {
      throw new IllegalArgumentException( "Not supported message content class type: " + ( content != null ? content.getClass().getSimpleName() : null ) );
    }

    // The embedded certificates come from the certificate store manager's certification path for
    // the sender; a failure there propagates to the caller as a PKIException.
    signedContent.setCertificates( CertificateUtils.convert( UniCertificateStoreManagerFactory.getInstance().getCertificationPath( senderCertificate ).toArray() ) );
    signedContent.addSigner( senderPrivateKey, ESSUtil.convertCertificate( senderCertificate ), AlgorithmID.sha256, AlgorithmID.rsaEncryption );

    logger.debug( "Signing..." );
    // Because the signature is produced here, key or certificate errors surface inside signContent
    // rather than later, when the caller writes the message.
    signedContent.writeTo( new NullOutputStream() ); // wymusza obliczenie podpisu
    logger.debug( "Signing OK" );
    // Copies the S/MIME headers onto the source message, so the caller's MimeMessage is modified
    // by this method.
    signedContent.setHeaders( mimeMessage );

    return signedContent;
  }

  private void setMultipartContent( MimeMessage mimeMessage, SignedContent signedContent )
      throws IOException, MessagingException
  {
    logger.debug( "Podpisywana wiadomosc sklada sie z wielu czesci multipart" );
    // The message is written to a discarding sink before its data source is read.
    mimeMessage.writeTo( new NullOutputStream() );
    // The multipart is rebuilt from the message's own data source rather than from the already
    // parsed MimeMultipart, so the signed parts are taken from the message's raw data.
    SMimeMultipart mp = new SMimeMultipart( mimeMessage.getDataHandler().getDataSource() );
    signedContent.setDataHandler( new DataHandler( mp, mp.getContentType() ) );
  }

  private boolean isSingleTextPart( MimeMultipart mimeContent )
      throws
      MessagingException,
      IOException
  {
    // The && short-circuits, so getBodyPart(0) is called only when the count is exactly one;
    // getContent may decode that part to decide whether it is a String.
    return mimeContent.getCount() == 1 && mimeContent.getBodyPart( 0 ).getContent() instanceof String;
  }

  @Override
  public SMimeInfo getSMimeInfo( File file )
      throws MessagingException,
             IOException
  {
    // The file is wrapped in IAIK's SharedFileInputStream and then parsed exactly like any other
    // input stream.
    return getSMimeInfo( new SharedFileInputStream( file ) );
  }

  @Override
  public SMimeInfo getSMimeInfo( InputStream inputStream )
      throws MessagingException,
             IOException
  {
    logger.debug( "Pobieranie informacji o wiadomości" );
    SMimeInfo info = new SMimeInfo();

    Properties p = new Properties();
    // Uses the same JVM-wide default session as writeSignedMessage.
    Session session = Session.getDefaultInstance( p, null );
    MimeMessage msg = new MimeMessage( session, inputStream );

    logger.debug( "Typ wiadomości: {}", msg.getContentType() );
    info.setFrom( msg.getFrom() );
    logger.debug( "Nadawca: {}", msg.getFrom() );
    info.setRecipients( msg.getAllRecipients() );
    logger.debug( "Odbiorca: {} ", msg.getAllRecipients() );
    info.setSubject( msg.getSubject() );
    logger.debug( "Temat: {}", msg.getSubject() );

    // The message body must be returned as a SignedContent object; any other content object, such
    // as a String or a plain multipart, leads to the "not signed" MessagingException.
    Object content = msg.getContent();
    if ( content instanceof SignedContent )
    {
      SignedContent signedContent = (SignedContent) content;
      logger.debug( "SMimeType: {}, ContentType: {}", signedContent.getSMimeType(), signedContent.getContentType() );

      logger.debug( "Pobieranie informacji o podpisujących" );
      // Each signer's certificate is looked up by its signer identifier among the certificates
      // carried in the message. A CMSException during lookup is only logged, which leaves cert
      // null and fails below, so one missing certificate aborts the whole call and no partial info
      // is returned.
      for ( SignerInfo signerInfo : signedContent.getSignerInfos() )
      {
        // The identifier string is used only for logging and for the error message; the lookup
        // uses the original identifier object.
        String signerIdentifier = Util.fixString( signerInfo.getSignerIdentifier().toString() );
        logger.debug( "Znaleziono podpisującego: {}", signerIdentifier );
        iaik.x509.X509Certificate cert = null;
        try
        {
          cert = signedContent.getCertificate( signerInfo.getSignerIdentifier() );
        }
        catch ( CMSException e )
        {
          logger.error( "Błąd podczas pobierania certyfikatu z wiadomości", e );
        }
        if ( cert == null )
        {
          throw new MessagingException( "Nie znaleziono certyfikatu we wiadomości. Identyfikator podpisującego: " + signerIdentifier );
        }
        // Certificates are added in the same order as the signer infos, one per signer.
        info.getSigners().add( cert );
      }
    }
    else
    {
      throw new MessagingException( "Przetwarzana wiadomość nie jest podpisana" );
    }
    logger.debug( "Pobieranie informacji o wiadomości zakończone" );

    return info;
  }

  @Override
  public void verifySMime( InputStream inputStream )
      throws MessagingException,
             IOException
  {
    logger.debug( "Pobieranie informacji o wiadomości" );

    Properties p = new Properties();
    Session session = Session.getDefaultInstance( p, null );
    MimeMessage msg = new MimeMessage( session, inputStream );

    logger.debug( "Typ wiadomości: {}", msg.getContentType() );
    logger.debug( "Nadawca: {}", msg.getFrom() );
    logger.debug( "Odbiorca: {} ", msg.getAllRecipients() );
    logger.debug( "Temat: {}", msg.getSubject() );

    Object content = msg.getContent();
    if ( content instanceof SignedContent )
    {
      SignedContent signedContent = (SignedContent) content;
      // Exactly one signer is accepted: a message with two signers, or with none, is rejected
      // before any verification.
      if ( signedContent.getSignerInfos().length != 1 )
      {
        throw new MessagingException( "Message signed by multiple signers is not supported" );
      }

      iaik.x509.X509Certificate certificate = null;
      try
      {
        logger.debug( "Weryfikacja integralności wiadomości..." );
        // On success, verify returns the signer's certificate, which is then checked on its own. A
        // CMSSignatureException is reported as a changed message, without the original cause
        // attached.
        certificate = signedContent.verify();
        logger.debug( "Wiadomość poprawnie zweryfikowana" );
      }
      catch ( CMSSignatureException e )
      {
        logger.error( "Błąd podczas weryfikacji integralności wiadomości", e );
        throw new MessagingException( "Błąd podczas weryfikacji integralności wiadomości. Wiadomość została zmieniona" );
      }
      try
      {
        // Passes the same revocation option for both revocation arguments and null for the last
        // two. Any exception from the path check becomes a MessagingException with the cause kept,
        // so success is signalled only by this method returning normally.
        UniX509Factory.getInstance().verifyCertificationPath( certificate, EnuRevReq.eitherCheck, EnuRevReq.eitherCheck, null, null );
      }
      catch ( Exception e )
      {
        logger.error( "Błąd podczas weryfikacji ścieżki certyfikacji podpisującego wiadomość", e );
        throw new MessagingException( "Błąd podczas weryfikacji ścieżki certyfikacji podpisującego wiadomość", e );
      }
    }
    else
    {
      throw new MessagingException( "Message is not signed" );
    }

  }
}
