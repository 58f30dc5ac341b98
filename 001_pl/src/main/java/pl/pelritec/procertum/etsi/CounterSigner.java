/*
 * Adds CMS counter signatures to a SignedDataStream once its signature computation has finished.
 * The afterComputeSignature hook works in one of two ways: when signatureId is negative it
 * counter-signs every top-level SignerInfo, and otherwise it finds the one signature with that id
 * through UniETSIUtils.searchForSignById. createCounterSignature builds each counter signature
 * from the configured certificate, key and algorithms, adds ETSI signed attributes, puts the
 * signer certificate into the SignedData, signs, adds time stamps and then verifies the result.
 * Any failure is kept in lastException and rethrown as a CMSException.
 */
package pl.pelritec.procertum.etsi;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;
import iaik.security.provider.IAIK;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

/**
 * Listener whose hooks run around the signature computation of a SignedDataStream; all
 * counter-signing happens in the hook that runs after it.
 */
class CounterSigner extends AbstractVerificationListener {

  private static final Logger logger = LoggerFactory.getLogger(CounterSigner.class);


  X509Certificate         signerCertificate;
  PrivateKey              signerKey;
  AlgorithmID             digestAlgorithm;
  AlgorithmID             signatureAlgorithm;
  private boolean         chainValidation;
  SignaturePolicy         signaturePolicy;

  /**
   * -1 selects counter-signing of all top-level signatures; any value of zero or more selects the
   * single signature with that id.
   */
  int                     signatureId        = -1;
  int                     currentIndex       = -1;
  boolean                 signatureFound     = false;
  
  X509Certificate certificate;

  /**
   * Sets rsaEncryption as the default signature algorithm, which the full constructor keeps
   * whenever it is given null.
   */
  CounterSigner() {
    super();
    signatureAlgorithm = AlgorithmID.rsaEncryption;
  }

  public CounterSigner(X509Certificate signerCertificate, PrivateKey signerKey, SignaturePolicy signaturePolicy,
      boolean chainValidation, AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm, int signatureId) {
    this();
    this.signerCertificate = signerCertificate;
    this.digestAlgorithm = digestAlgorithm;
    this.signerKey = signerKey;
    this.signatureId = signatureId;
    this.signaturePolicy = signaturePolicy;
    this.chainValidation = chainValidation;
    // A null signatureAlgorithm leaves the rsaEncryption default from this() in place; the
    // six-argument constructor relies on this by passing null.
    if (signatureAlgorithm != null) {
      this.signatureAlgorithm = signatureAlgorithm;
    }
  }

  public CounterSigner(X509Certificate signerCertificate, PrivateKey signerKey, SignaturePolicy signaturePolicy,
      boolean chainValidation, AlgorithmID digestAlgorithm, int signatureId) {
    this(signerCertificate, signerKey, signaturePolicy, chainValidation, digestAlgorithm, null, signatureId);
  }

  /**
   * @param certificate
   *          the certificate to set
   */
  public void setCertificate(X509Certificate certificate) {
    this.certificate = certificate;
  }

  /**
   * @return the certificate
   */
  public X509Certificate getCertificate() {
    return certificate;
  }

  /**
   * Left empty because a counter signature covers the signature value of its owner, and that value
   * only exists after computation.
   */
  @Override
  protected void beforeComputeSignature(SignedDataStream signedData) throws CMSException {
  }

  @Override
  protected void afterComputeSignature(SignedDataStream signedData) throws CMSException {
    logger.debug("Sprawdzanie czy w strukturze jest conajmniej jeden podpis");
    // With no SignerInfo there is nothing to counter-sign, so this is reported as an unsigned
    // structure.
    if(signedData.getSignerInfos().length < 1){
      // The specific UniETSIException is stored in lastException because the CMSException thrown
      // next carries only a message.
      lastException = new UniETSIException(PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED);
      throw new CMSException("Brak SignerInfos w strukturze");
    }

    // Zero or more means one chosen signature, which may itself be a counter signature; -1 falls
    // through to counter-signing all top-level signers.
    if (signatureId > -1) {
      if (logger.isDebugEnabled()) {
        logger.debug("Wykonywanie kontrasygnaty podpisu o id " + signatureId);
      }
      try {
        counterSignById(signedData);
      } catch (Exception e) {
        logger.error("Błąd podczas generowania kontrasygnaty", e);
        lastException = e;
        // Every failure, including a RuntimeException from the version check, is wrapped here,
        // while the original stays in lastException.
        throw new CMSException("Błąd podczas generowania kontrasygnaty: "+e.getMessage());
      }
    } else {
      if (logger.isDebugEnabled()) {
        logger.debug("Wykonywanie kontrasygnaty wszystkich podpisów (z pominięciem kontrasygnat)");
      }
      try {
        // Only the top-level SignerInfos are visited, so existing counter signatures stay without
        // a new one. For example, two signers get two new countersignature attributes made with
        // the same key. If the second one fails, the first SignerInfo keeps the attribute it has
        // already received.
        SignerInfo[] signers = signedData.getSignerInfos();
        for (int i = 0; i < signers.length; i++) {
          SignerInfo signerInfo = signers[i];

          CounterSignature counterSignature = createCounterSignature(signedData, signerInfo);

          signerInfo.addUnsignedAttributes(new Attribute[] { new Attribute(counterSignature) });

        }
      } catch (Exception e) {
        logger.error("Błąd podczas generowania kontrasygnaty", e);
        lastException = e;
        throw new CMSException("Błąd podczas generowania kontrasygnaty: "+e.getMessage());
      }
    }
  }

  private void counterSignById(SignedDataStream signedData) throws SignatureException, CMSException, CodingException,
      UniCertificateStoreManagerException, CertificateException, PKIException, IOException, InvalidKeyException,
      NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException {
    // wymagana wersja IAIK JCE co najmniej 3.16
    if (new IAIK().getVersion() < 3.16) {
      // This RuntimeException is not among the declared checked exceptions, but the catch in
      // afterComputeSignature still turns it into a CMSException.
      throw new RuntimeException("Nieobsługiwana wersja biblioteki IAIK JCE. Wymagana wersja 3.16 lub wyższa");
    }

    // The lookup yields either a SignerInfo or a CounterSignature for the id. Any other result,
    // including null, ends in SPECIFIED_SIGNATURE_ID_NOT_FOUND with the id as its detail.
    Object owner = UniETSIUtils.searchForSignById(signedData, signatureId);
    if (owner instanceof SignerInfo) {
      SignerInfo signerInfo = (SignerInfo) owner;
      CounterSignature counterSignature = createCounterSignature(signedData, signerInfo);
      signerInfo.addUnSignedAttribute(new Attribute(counterSignature));
    } else if (owner instanceof CounterSignature) {
      CounterSignature counterInfo = (CounterSignature) owner;
      CounterSignature counterSignature = createCounterSignature(signedData, counterInfo);
      // A counter signature owner gets the new one nested in its own unsigned attributes, which
      // makes a counter signature of a counter signature.
      counterInfo.addUnsignedAttributes(new Attribute[] { new Attribute(counterSignature) });
    } else {
      throw new UniETSIException(PKIErrorCode.UNI_ETSI_SPECIFIED_SIGNATURE_ID_NOT_FOUND, Integer.toString(signatureId));
    }
  }

  /**
   * Przechodzi rekurencyjnie po kontrasygnatach zagnieżdżonych i kontrasygnuje tę o identyfikatorze signatureId.
   */
  @SuppressWarnings("deprecation")
  private void counterSignNested(SignedDataStream signedData, CounterSignature counterInfo)
      throws UniCertificateStoreManagerException, PKIException, CertificateException, CodingException, IOException, SignatureException,
      CMSException, InvalidKeyException, NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException {

    // kontrasygnaty zagnieżdżone w danej kontrasygnacie
    Attribute[] attributes = EtsiSignatureAttributes.getUnsignedAttributes2(counterInfo,
        ObjectID.countersignature);

    if (attributes != null) {
      for (int j = 0; j < attributes.length; j++) {
        // Obijekt z iaik-a podpis, kontrasygantura, kontarsygnatura itd.
        CounterSignature attribute = (CounterSignature) attributes[j].getAttributeValue();

        currentIndex++;
        if (signatureId == currentIndex) {
          signatureFound = true;
          if (logger.isDebugEnabled()) {
            logger.debug("Znaleziono podpis o id = " + signatureId + " (CounterSignature)");
          }

          CounterSignature counterSignature = createCounterSignature(signedData, attribute);

          attribute.addUnsignedAttributes(new Attribute[] { new Attribute(counterSignature) });

          attributes[j] = new Attribute(attribute);

        } else {
          counterSignNested(signedData, attribute);

          attributes[j] = new Attribute(attribute);
        }
      }

      EtsiSignatureAttributes.removeUnsignedAttributes(counterInfo, ObjectID.countersignature);
      counterInfo.addUnsignedAttributes(attributes);
    }
  }

  /**
   * Builds one counter signature over the signature value of owner, which the callers pass as a
   * SignerInfo or a CounterSignature. The order of steps matters. Signed attributes come before
   * signing because the signature covers them. Time stamps come after signing because they stamp
   * the finished signature value. Verification comes last, so a certificate that does not match
   * the key fails here. The caller has to attach the returned object to owner.
   */
  private CounterSignature createCounterSignature(SignedDataStream signedData, Object owner) throws SignatureException, CMSException,
      InvalidKeyException, NoSuchAlgorithmException, CertificateException, KeyStoreException, UniCertificateStoreManagerException,
      NoSuchProviderException, IOException, PKIException, CodingException {
    if (logger.isDebugEnabled()) {
      logger.debug("Generowanie struktury kontrasygnaty");
    }
    // Create the counter signature object.
    CounterSignature counterSignature = new CounterSignature(new IssuerAndSerialNumber(signerCertificate), digestAlgorithm,
        signatureAlgorithm, signerKey);

    // Must come before counterSign, because attributes added after signing would not be covered by
    // the counter signature and would break its verification.
    EtsiSignatureAttributes.addSignedAttributes2(counterSignature, signaturePolicy, signerCertificate, signProperties);

    // Puts the counter-signer's certificate into the SignedData when it is absent, so the
    // certificate can later be resolved from the structure itself.
    CertificateChainChecker.addCertificateIfAbsent(signedData, signerCertificate);

    // Sign the owner signature.
    if(owner instanceof SignerInfo){
    	counterSignature.counterSign((SignerInfo) owner);
    }else if(owner instanceof CounterSignature){
    	counterSignature.counterSign((CounterSignature) owner);
    }

    // Runs after signing so the time stamp covers the new signature value; signaturePolicy and
    // chainValidation control what is added.
    EtsiSignatureAttributes.addTimeStampAttributes(signedData, counterSignature, signaturePolicy, chainValidation, signerCertificate, signProperties);

    if(owner instanceof SignerInfo){
    	// Verifies with the public key of signerCertificate, so a signerKey that does not belong
    	// to that certificate makes this call fail.
    	counterSignature.verify(signerCertificate.getPublicKey(), (SignerInfo) owner);
    }else if(owner instanceof CounterSignature){
    	counterSignature.verify(signerCertificate.getPublicKey(), (CounterSignature) owner);
    }

    if (logger.isDebugEnabled()) {
      logger.debug("Generowanie struktury kontrasygnaty zakończone");
    }

    return counterSignature;
  }
}
