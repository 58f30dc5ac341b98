/*
 * Encrypts and decrypts CMS EnvelopedData through the IAIK library. encrypt builds an envelope
 * with triple-DES CBC content encryption and one RSA key-transport recipient per certificate, and
 * also stores those certificates in OriginatorInfo. The ciphertext is either kept inside the
 * envelope (IMPLICIT) or copied to a separate stream (EXPLICIT). One decrypt overload finds its
 * recipient from a private key alone, resolving recipient identifiers through the originator
 * certificates or the shared certificate store manager; the other is given the recipient
 * certificate. getEnvelopeType tells the two layouts apart by whether EncryptedContentInfo carries
 * content.
 */
package pl.pelritec.procertum.cmsenc;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.ContentInfoStream;
import iaik.cms.EncryptedContentInfoStream;
import iaik.cms.EnvelopedData;
import iaik.cms.EnvelopedDataStream;
import iaik.cms.IaikProvider;
import iaik.cms.KeyIdentifier;
import iaik.cms.KeyTransRecipientInfo;
import iaik.cms.OriginatorInfo;
import iaik.cms.OriginatorPublicKey;
import iaik.cms.RecipientInfo;
import iaik.cms.SecurityProvider;
import iaik.smime.ess.utils.ESSUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.EncryptedDataInfo;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.internal.CommonProperties;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUsage;
import pl.pelritec.procertum.util.cert.CertificateUtils;
import pl.pelritec.procertum.util.key.KeyUtils;

/**
 * 
 * Klasa odpowiedzialna za szyfrowanie/deszyfrowanie danych w strukturze CMSEnc.
 *
 */
public class UniCMSEnc
{
    /**
     * Lazily created shared instance; the class has no other per-object state, so every caller can
     * use the same one.
     */
    private static UniCMSEnc instance = null;

    private static final Logger LOGGER = LoggerFactory.getLogger(UniCMSEnc.class);
    
    public static synchronized UniCMSEnc getInstance() 
    {
        if (instance == null)
            instance = new UniCMSEnc();
        return instance;
    }
    
    /**
     * Private so instances come only from getInstance.
     */
    private UniCMSEnc() {
    }
    
    /**
     * Deszyfruje dane z podanej koperty z użyciem przekazanego klucza
     * 
     * @param cmsEnvelope Strumień z kopertą, która ma zostać zdeszyfrowana.
     * @param cmsOptionalContent Opcjonalnie, w przypadku iż struktura zawiera zakryptowane dane zewnętrzne podajemy strumień z danymi, w przeciwnym wypadku należy podać null
     * @param contentEncryptionKey Klucz do deszyfrowania
     * @param outputStream Strumień danych, do którego zapisane zostaną odszyfrowane dane
     * @throws IOException
     * @throws UniCMSEncException 
     */
    public void decrypt(final InputStream cmsEnvelope, final InputStream cmsOptionalContent, final Key contentEncryptionKey, final OutputStream outputStream) throws IOException, UniCMSEncException {
       
        LOGGER.info("Rozpocz\u0119cie deszyfrowania z u\u017cyciem klucza prywatnego");
        
        try {
            LOGGER.debug("Parsowanie przekazanego strumienia w celu utworzenia reprezentacji struktur EnvelopedData i EncryptedContentInfo");
            // The parsed EnvelopedData is handled through its stream-based supertype, so the rest
            // of the method uses the EnvelopedDataStream API.
            EnvelopedDataStream envelopedDataStream = new EnvelopedData(cmsEnvelope);
            EncryptedContentInfoStream encryptedContentInfoStream = envelopedDataStream.getEncryptedContentInfo();
            
            LOGGER.debug("Wydobycie ze struktury EnvelopedData odszyfrowanego tajnego klucza dla odbiorcy identyfikowanego podanym kluczem prywatnym");
            // decryptContentKey returns the first content-encryption key this private key can
            // unwrap from the recipient infos. Null means no recipient matched, and it becomes a
            // CMSException that is wrapped below.
            final Key decryptedKey = decryptContentKey(contentEncryptionKey, envelopedDataStream);
            if(null == decryptedKey) {
                LOGGER.debug("Nie znaleziono odbiorcy identyfikowanego przekazanym kluczem");
                throw new CMSException("W kopercie nie znaleziono odbiorcy");
            }
            
            LOGGER.debug("Znaleziono odbiorc\u0119 identyfikowanego podanym kluczem");

            final InputStream inputStream;
            // IMPLICIT envelopes carry their ciphertext in EncryptedContentInfo. Otherwise the
            // caller's cmsOptionalContent is used as the ciphertext, and it is not checked for
            // null here.
            if(encryptedContentInfoStream.hasContent()) {
                LOGGER.debug("EncryptedContentInfo zawiera zaszyfrowane dane");
                LOGGER.debug("Dane zaszyfrowane pobieramy z elementu EncryptedContentInfo");
                inputStream = encryptedContentInfoStream.getInputStream();
            }
            else {
                LOGGER.debug("EncryptedContentInfo niezawiera zaszyfrowanych danych");
                LOGGER.debug("Dane zaszyfrowane pobieramy z przekazanego strumienia");
                inputStream = cmsOptionalContent;    
            }
            
            LOGGER.debug("Deszyfrowanie danych");
            final SecurityProvider securityProvider = new IaikProvider();
            final AlgorithmID contentEncryptionAlgorithm = encryptedContentInfoStream.getContentEncryptionAlgorithm();
            // Builds a decrypting stream from the content algorithm, the parameters held in its
            // AlgorithmID, and the unwrapped key; the plaintext appears as this stream is read.
            final InputStream decryptedDataInputStream = securityProvider.getInputStreamCipherEngine(contentEncryptionAlgorithm, Cipher.DECRYPT_MODE, decryptedKey, securityProvider.getAlgorithmParameters(contentEncryptionAlgorithm)).cipher(inputStream, 2048);
            
            LOGGER.debug("Zapisz odszyfrowanych danych w podanym strumieniu");
            // IOException from the copy is not caught here and reaches the caller unwrapped,
            // unlike the checked crypto exceptions listed below.
            IOUtils.copy(decryptedDataInputStream, outputStream);

        } catch (CMSParsingException ex) {
            // Each listed checked exception is wrapped the same way in UniCMSEncException, with
            // the original as its cause.
            throw new UniCMSEncException(ex);
        } catch (CertificateEncodingException ex) {
            throw new UniCMSEncException(ex);
        } catch (CertificateException ex) {
            throw new UniCMSEncException(ex);
        } catch (InvalidKeyException ex) {
            throw new UniCMSEncException(ex);
        } catch (CMSException ex) {
            throw new UniCMSEncException(ex);
        } catch (NoSuchAlgorithmException ex) {
            throw new UniCMSEncException(ex);
        } catch (InvalidAlgorithmParameterException ex) {
            throw new UniCMSEncException(ex);
        }
        
        // Logged only when the copy finished without an exception.
        LOGGER.info("Deszyfrowanie z u\u017cyciem klucza prywatnego zako\u0144czone pomy\u015blnie");
    }   
    
    /**
     * Deszyfruje dane z podanej koperty z użyciem przekazanego klucza
     * 
     * @param is Strumień z kopertą, która ma zostać zdeszyfrowana.
     * @param cert Certyfikat odbiorcy
     * @param key Klucz prywatny do deszyfrowania
     * @param os Strumień danych, do którego zapisane zostaną odszyfrowane dane
     * @throws UniCMSEncException 
     * @throws PKIException 
     * @throws IOException
     */
    public void decrypt(
            final InputStream is,
            final InputStream ecis,
            final X509Certificate cert,
            final Key key,
            final OutputStream os)
            throws IOException, UniCMSEncException, PKIException {
        // Checks is, cert, key and os, but not ecis, which is read only for EXPLICIT envelopes.
        if (is == null) {
            throw new IllegalArgumentException("envelopedData is null");
        }
        if (cert == null) {
            throw new IllegalArgumentException("cert is null");
        }
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }
        if (os == null) {
            throw new IllegalArgumentException("os is null");
        }
        final iaik.x509.X509Certificate convertedCert;
        try {
            // The IAIK recipient lookup takes IAIK certificates, so the JCA certificate is
            // converted first; a conversion failure is wrapped before any parsing starts.
            convertedCert = CertificateUtils.convert(cert);
        } catch (CertificateException e) {
            throw new UniCMSEncException(e);
        }

        try {
            final EnvelopedDataStream envelopedDataStream = new EnvelopedData(is);
            final EncryptedContentInfoStream encryptedContentInfo = envelopedDataStream.getEncryptedContentInfo();
            final InputStream decryptionStream;
            // IMPLICIT: setupCipher unwraps the content key for this certificate's recipient and
            // prepares decryption, after which the EncryptedContentInfo stream yields plaintext.
            if (this.getEnvelopeType(encryptedContentInfo) == EnvelopeType.IMPLICIT) {
                envelopedDataStream.setupCipher(key, convertedCert);
                decryptionStream = encryptedContentInfo.getInputStream();
            } else {
                // EXPLICIT: the content key is unwrapped by hand from this certificate's recipient
                // info, and the detached ciphertext in ecis is decrypted separately.
                final SecurityProvider securityProvider = new IaikProvider();
                final RecipientInfo ri = envelopedDataStream.getRecipientInfo(convertedCert);
                if (ri == null) {
                    LOGGER.error("W kopercie nie znaleziono podanego odbiorcy");
                    throw new CMSException("W kopercie nie znaleziono podanego odbiorcy");
                }
                final AlgorithmID contentEncryptionAlgorithm = encryptedContentInfo.getContentEncryptionAlgorithm();
                // isRecipientInfoFor picks which of the recipient's identifiers matches the
                // certificate, so decryptKey uses that one. The raw algorithm name tells
                // decryptKey what kind of secret key to rebuild.
                final SecretKey decryptedContentKey = ri.decryptKey(key, ri.isRecipientInfoFor(convertedCert), contentEncryptionAlgorithm.getRawImplementationName());
                decryptionStream = securityProvider.getInputStreamCipherEngine(contentEncryptionAlgorithm, Cipher.DECRYPT_MODE, decryptedContentKey, securityProvider.getAlgorithmParameters(contentEncryptionAlgorithm)).cipher(ecis, 2048);
            }
            // A null stream is turned into a RuntimeException, which the catch below wraps like
            // any other failure.
            if (decryptionStream == null) {
                LOGGER.error("decryptionStream is null");
                throw new RuntimeException("B\u0142\u0105d podczas deszyfrowania: decryptionStream is null");
            }
            IOUtils.copy(decryptionStream, os);
        } catch (Exception e) {
            // Catching Exception wraps every failure here, including IOException from the copy, in
            // UniCMSEncException. This differs from the key-only overload, which lets IOException
            // through.
            throw new UniCMSEncException(e);
        }
    }

    /**
     * Resolves the certificate a recipient identifier names. It searches the envelope's originator
     * certificates first, in order, then the shared certificate store manager, and returns null if
     * neither has the certificate.
     */
    private iaik.x509.X509Certificate resolveRecipientCertificate(final EnvelopedDataStream envelopedDataStream, CertificateIdentifier certificateIdentifier) throws CertificateException {
        // Starts as an empty array so the chain conversion below still runs when originator info
        // or its certificates are absent.
        Certificate[] certificatesFromEnvelopedData = new Certificate[0];
        if (null != envelopedDataStream.getOriginatorInfo() && envelopedDataStream.getOriginatorInfo().containsCertificates()) {
            certificatesFromEnvelopedData = envelopedDataStream.getOriginatorInfo().getCertificates();
        }
        final iaik.x509.X509Certificate[] originatorCertificatesConverted = ESSUtil.convertCertificateChain(certificatesFromEnvelopedData);
        if (originatorCertificatesConverted != null) {
            for (final iaik.x509.X509Certificate originatorCertificate : originatorCertificatesConverted) {
                if (certificateIdentifier.identifiesCert(originatorCertificate)) {
                    return originatorCertificate;
                }
            }
        }
        // Store lookup errors are logged as warnings and treated as not found, so
        // decryptContentKey can still fall back to trying the key directly.
        final UniCertificateStoreManager certificateStoreManager = UniCertificateStoreManagerFactory.getInstance();
        try {
            final X509Certificate resolvedCertificate = certificateStoreManager.getCertificate(certificateIdentifier);
            return resolvedCertificate == null ? null : CertificateUtils.convert(resolvedCertificate);
        } catch (final Exception e) {
            LOGGER.warn("", e);
        }
        return null;
    }
    
    /**
     * Zwraca listę strukur zawartych aktualnie w kopercie CMSEnc
     * 
     * @param cmsEnvelope Koperta
     * @return Lista struktur zawartych w kopercie
     * @throws IOException
     * @throws PKIException 
     */
    public List<EncryptedDataInfo> getEncryptedDataElements(final InputStream cmsEnvelope) throws IOException, PKIException {
        try {
            List<EncryptedDataInfo> list = new ArrayList<>();
            // Parses the single EnvelopedData in the stream and wraps it, so on success the list
            // holds one element; any failure, parsing included, becomes a UniCMSEncException.
            list.add(new UniCMSEncEncryptedDataInfo(new EnvelopedData(cmsEnvelope)));
            return list;
        } catch (Exception ex) {
            throw new UniCMSEncException(ex);
        }
    }
    
    /**
     * Sprawdza jaki typ koperty ma podana zawartość
     * 
     * @param ecis
     * @return Typ koperty
     */
    private EnvelopeType getEnvelopeType(final EncryptedContentInfoStream ecis) {
        // Content present means the ciphertext travels inside the envelope (IMPLICIT). Absent
        // content means it was detached (EXPLICIT), as encrypt does by clearing the input stream.
        if(ecis.hasContent()) {
            return EnvelopeType.IMPLICIT;   
        }
        else {
            return EnvelopeType.EXPLICIT;   
        }
    }
    
    /**
     * Returns the content key from the first recipient whose first identifier names the given
     * certificate, or whose originator public key pairs with the key. A certificate or originator
     * identifier that does not match skips that recipient without any attempt. The method returns
     * null when no recipient yields a key.
     */
    private Key decryptKeyForCertificate(final iaik.x509.X509Certificate certificate, final Key contentEncryptionKey,
            final EnvelopedDataStream envelopedDataStream) throws CertificateEncodingException, CertificateException, InvalidKeyException, CMSException {
        Key result = null;
        for (final RecipientInfo ri : envelopedDataStream.getRecipientInfos()) {
            final KeyIdentifier[] recipientIdentifiers = ri.getRecipientIdentifiers();
            // only the first identifier of each recipient is examined
            if (recipientIdentifiers.length > 0) {
                final KeyIdentifier ki = recipientIdentifiers[0];
                if (ki instanceof CertificateIdentifier) {
                    if (((CertificateIdentifier) ki).identifiesCert(certificate)) {
                        return ri.decryptKey(contentEncryptionKey);
                    }
                    continue;
                }
                if (ki instanceof OriginatorPublicKey) {
                    if (KeyUtils.isKeyPair(contentEncryptionKey, ((OriginatorPublicKey) ki).getPublicKey())) {
                        return ri.decryptKey(contentEncryptionKey);
                    }
                    continue;
                }
                // Other identifier kinds cannot be matched, so decryption itself is the test.
                // CMSException or InvalidKeyException from a wrong key is ignored and the loop
                // moves on.
                try {
                    return ri.decryptKey(contentEncryptionKey);
                } catch (CMSException ex) {
                } catch (InvalidKeyException ex) {
                }
            }
        }
        return result;
    }
    
    /**
     * Finds the recipient the private key belongs to from the first identifier of each recipient,
     * in order. A certificate identifier is resolved and its public key compared, an originator
     * public key is compared directly, and anything else is tried by decrypting. For recipients
     * [A: certificate identifier, resolved, key mismatch; B: other kind], A is skipped and B is
     * tried. Returns the first unwrapped key, or null.
     */
    private Key decryptContentKey(final Key contentEncryptionKey,
            final EnvelopedDataStream envelopedDataStream) throws CertificateEncodingException, CertificateException, InvalidKeyException, CMSException {
        Key result = null;
        for (final RecipientInfo ri : envelopedDataStream.getRecipientInfos()) {
            final KeyIdentifier[] recipientIdentifiers = ri.getRecipientIdentifiers();
            // only the first identifier of each recipient is examined
            if (recipientIdentifiers.length > 0) {
                final KeyIdentifier ki = recipientIdentifiers[0];
                if (ki instanceof CertificateIdentifier) {
                    final iaik.x509.X509Certificate convertedCert = this.resolveRecipientCertificate(envelopedDataStream, (CertificateIdentifier) ki);
                    if (null != convertedCert) {
                        // A resolved certificate whose public key does not pair with the given key
                        // skips this recipient without attempting decryption.
                        if (KeyUtils.isKeyPair(contentEncryptionKey, convertedCert.getPublicKey())) {
                            return ri.decryptKey(contentEncryptionKey);
                        } 
                    } else {
                        // With no certificate found, decrypting is the only test left. Failures
                        // are swallowed so later recipients still get a chance.
                        try {
                            return ri.decryptKey(contentEncryptionKey);
                        } catch (CMSException ex) {
                        } catch (InvalidKeyException ex) {
                        }
                    }
                } else if (ki instanceof OriginatorPublicKey) {
                    if (KeyUtils.isKeyPair(contentEncryptionKey, ((OriginatorPublicKey) ki).getPublicKey())) {
                        return ri.decryptKey(contentEncryptionKey);
                    }
                } else {
                    try {
                        return ri.decryptKey(contentEncryptionKey);
                    } catch (CMSException ex) {
                    } catch (InvalidKeyException ex) {
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * Sprawdza jaki typ koperty ma podana zawartość
     * 
     * @param cmsEnvelope
     * @return Typ koperty
     * @throws UniCMSEncException 
     * @throws IOException 
     */
    public EnvelopeType getSignatureType(final InputStream cmsEnvelope) throws UniCMSEncException, IOException {
        // Parses only to read EncryptedContentInfo and report IMPLICIT or EXPLICIT. Only
        // CMSParsingException is wrapped; IOException reaches the caller.
        try {
            final EnvelopedDataStream envelopedDataStream = new EnvelopedData(cmsEnvelope);
            final EncryptedContentInfoStream encryptedContentInfo = envelopedDataStream.getEncryptedContentInfo();
            return this.getEnvelopeType(encryptedContentInfo);
        } catch (final CMSParsingException e) {
            throw new UniCMSEncException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    /**
     * Szyfruje dane zawarte w zadanym strumieniu danych, wykorzystując podany jako parametr certyfikat.
     * Utworzony zaszyfrowane dane zostaną umieszczone w strukturze EnvelopedData, której reprezentacja strukturalna zostanie zapisana strumieniu wskazanym przez parametr cmsEnvelope.
     * Odbiory dokumentu zaszyfrowanego definiowani są na podstawie certyfikatów zawartych w podanej przez parametr cmsCertificates tablicy.
     *
     * @param content Strumień z danymi do zaszyfrowania
     * @param envelopeType
     * @param cmsEnvelope Strumień, do którego zostanie zapisana struktura koperty
     * @param cmsOptionalContent Strumeiń, do którego zostaną zapisane zaszyfrowane dane zewnętrzne
     * @param cmsCertificates Tablica certyfikatów identyfikujących odbiorców
     * @throws IOException
     * @throws PKIException 
     */
    public void encrypt(final InputStream content, final EnvelopeType envelopeType, final OutputStream cmsEnvelope,
            final OutputStream cmsOptionalContent, final X509Certificate... cmsCertificates) throws IOException, PKIException {
        LOGGER.info("Szyfrowanie CMSEnc...");

        // Only null cmsCertificates is rejected; an empty array passes and yields an envelope with
        // no recipients.
        if (null == content) {
            throw new IllegalArgumentException("Parameter dataToEncrypt is null");
        }
        if (null == cmsCertificates) {
            throw new IllegalArgumentException("Parameter certs is null");
        }
        if (null == cmsEnvelope) {
            throw new IllegalArgumentException("Parameter envelope is null");
        }
        // EXPLICIT needs a destination for the detached ciphertext. IMPLICIT never touches
        // cmsOptionalContent, which is why the three-argument overload passes null.
        if (envelopeType.equals(EnvelopeType.EXPLICIT) && null == cmsOptionalContent) {
            throw new IllegalArgumentException("If envelope type is EXPLICIT encrypted parameter can not be null");
        }
        final EnvelopedDataStream ed;
        try {
            // Content is encrypted with triple-DES in CBC mode, and each recipient's copy of its
            // key is wrapped with RSA.
            final AlgorithmID jcaeid = AlgorithmID.des_EDE3_CBC;
            final AlgorithmID iaeid = jcaeid;
            ed = new EnvelopedDataStream(content, iaeid);
            final List<RecipientInfo> recipients = new ArrayList<>();
            final List<iaik.x509.X509Certificate> originatorCertificates = new ArrayList<>();
            for (final X509Certificate cmsCertificate : cmsCertificates) {
                final iaik.x509.X509Certificate certificate = CertificateUtils.convert(cmsCertificate);
                // Each recipient gets its own clone of the RSA AlgorithmID rather than sharing the
                // one static object.
                final KeyTransRecipientInfo recipeint = new KeyTransRecipientInfo(certificate, (AlgorithmID) AlgorithmID.rsaEncryption.clone());
                recipients.add(recipeint);
                // Unless the property reads as true to BooleanUtils (for example "true" or "yes"),
                // each certificate must allow key encipherment. The first certificate that does
                // not aborts the envelope, and its error carries that certificate's subject and
                // serial number. That UniCMSEncException is then caught by the catch below and
                // wrapped again with EXTERNAL_EXCEPTION.
                if (!BooleanUtils.toBoolean(CommonProperties.getInstance().getProperty("pl.pelritec.procertum.cmsenc.disableCertUsageCheck", "false"))) {
                    try {
                        if (!CertificateUsage.isForKeyEncipherment(cmsCertificate)) {
                            throw new UniCMSEncException(PKIErrorCode.CERTIFICATE_IS_NOT_FOR_KEY_ENCIPHERMENT, CertificateInfoUtil.getSubjectAndSerialNumberString(cmsCertificate));
                        }
                    } catch (final CertificateException e) {
                        throw new UniCMSEncException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getMessage());
                    }
                }
                // Each recipient certificate is also collected for OriginatorInfo, which
                // resolveRecipientCertificate searches during decryption before it falls back to
                // the store.
                originatorCertificates.add(CertificateUtils.convert(cmsCertificate));
            }

            ed.setRecipientInfos(recipients.toArray(new RecipientInfo[0]));
            final OriginatorInfo originator = new OriginatorInfo();
            originator.setCertificates(originatorCertificates.toArray(new iaik.x509.X509Certificate[0]));
            ed.setOriginatorInfo(originator);
        } catch (final Exception ex) {
            LOGGER.error("B\u0142\u0105d podczas tworzenia koperty", ex);
            throw new UniCMSEncException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getMessage());
        }

        if(EnvelopeType.EXPLICIT.equals(envelopeType)) {
            // For EXPLICIT, the encrypted content is drained into cmsOptionalContent now and the
            // input stream cleared. The written envelope then carries no content, and
            // getEnvelopeType later reports EXPLICIT. IOException from this copy propagates
            // unwrapped.
            IOUtils.copy(ed.getEncryptedContentInfo().getInputStream(), cmsOptionalContent);
            ed.getEncryptedContentInfo().setInputStream(null);
        }

        // For IMPLICIT, the content stream is still unread at this point and is encrypted as
        // writeTo serializes the envelope.
        final ContentInfoStream cis = new ContentInfoStream(ed);
        try {
            cis.writeTo(cmsEnvelope);
        } catch (final CMSException ex) {
            LOGGER.error("B\u0142\u0105d podczas szyfrowania", ex);
            throw new UniCMSEncException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getMessage());
        }

        LOGGER.info("Szyfrowanie CMSEnc zako\u0144czone");
    }
    
    /**
     * Szyfruje dane zawarte w zadanym strumieniu danych, wykorzystując podany jako parametr certyfikat.
     * Utworzony zaszyfrowane dane zostaną umieszczone w strukturze EnvelopedData, której reprezentacja strukturalna zostanie zapisana strumieniu wskazanym przez parametr cmsEnvelope.       
     *
     * @param content Strumień z danymi do zaszyfrowania
     * @param cmsCertificate Certyfikat odbiorcy
     * @param cmsEnvelope Strumień, do którego zostanie zapisana struktura koperty
     * @throws IOException
     * @throws PKIException 
     */
    public void encrypt(final InputStream content, X509Certificate cmsCertificate, final OutputStream cmsEnvelope) throws IOException, PKIException {
        // Single-recipient shortcut: IMPLICIT keeps the ciphertext inside the envelope, so no
        // separate output stream is needed and null is accepted.
        encrypt(content, EnvelopeType.IMPLICIT, cmsEnvelope, null, cmsCertificate);
    }
}
