/*
 * Verifies every signer of a CMS signed-data stream, or one signer chosen by numeric id, from
 * inside the listener hooks that the SignedDataStream runs while it is written out. Content
 * written through the listener's output stream is fed into one SHA-1 MessageDigest, and that
 * digest is handed to the verifier for each signature. beforeComputeSignature checks consistency
 * across signers and an optional expected content digest. afterComputeSignature resolves each
 * signer's certificate, verifies the signer with a verifier built from the format and properties,
 * and recurses depth-first into countersignatures. Each failure is stored in lastException before
 * a CMSException is thrown, so the caller can rethrow the original.
 */
package pl.pelritec.procertum.etsi;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.InvalidContentHashException;
import iaik.cms.InvalidSignatureValueException;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.internal.CommonProperties;
import pl.pelritec.procertum.util.Base64;
import pl.pelritec.procertum.util.HexUtil;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUtils;

/**
 * Listener weryfikacji
 */
@SuppressWarnings("RedundantIfStatement")
class SignatureVerificationListener extends AbstractVerificationListener {

    private final static Logger logger = LoggerFactory.getLogger(SignatureVerificationListener.class);

    /**
     * Passed unchanged to VerifierFactory.createVerifier, together with verifyProperties and
     * validationDataFormat, for every signature checked.
     */
    protected boolean verifyQualified;
    protected VerifyProperties verifyProperties;
    protected ValidationDataFormat validationDataFormat;
    /**
     * Blank means verify all signers. Otherwise the value is parsed with Integer.parseInt, so a
     * non-numeric value throws NumberFormatException when the hooks run.
     */
    protected String signatureId = null;

    private DigestOutputStream digestStream = null;
    /**
     * Shared by every DigestOutputStream this listener creates, so content written through any of
     * them accumulates in one SHA-1 state that verifySignature passes to each verifier.
     */
    private MessageDigest digest = null;

    public SignatureVerificationListener(boolean verifyQualified, VerifyProperties verifyProperties, ValidationDataFormat validationDataFormat, String signatureId) throws NoSuchAlgorithmException {
        this.verifyQualified = verifyQualified;
        this.verifyProperties = verifyProperties;
        this.validationDataFormat = validationDataFormat;
        this.signatureId = signatureId;
        // SHA1 is fixed here, whatever digest algorithms the signed data declares.
        this.digest = MessageDigest.getInstance("SHA1");
        this.digestStream = new DigestOutputStream(new NullOutputStream(), digest);
        // Installs a sink that only digests; setOutputStream below replaces it when a caller wants
        // the content kept.
        super.setOutputStream(digestStream);
    }

    /* (non-Javadoc)
     * @see iaik.cms.SDSEncodeListener#afterComputeSignature(iaik.cms.SignedDataStream)
     */
    @Override
    protected void afterComputeSignature(SignedDataStream sds) throws CMSException {
        logger.debug("Weryfikacja podpisów");
        // With no id, every top-level SignerInfo is verified and countersignatures are reached
        // through recursion. With an id, only the matching signer is verified and countersignature
        // recursion is turned off.
        if(StringUtils.isBlank(this.signatureId)) {
            logger.info("Weryfikacja wszystkich podpisów");
            try {
                SignerInfo[] sis = sds.getSignerInfos();
                for (int i = 0; i < sis.length; i++) {
                    verifySignature(sds, sis[i], null, false);
                }
            } catch (Exception e) {
                this.lastException = e;
                // The CMSException keeps only the message; the full cause stays in lastException.
                throw new CMSException("Błąd podczas weryfikacji podpisu: " + e.getMessage());
            }
        } else {
            logger.info("Weryfikacja podpisu o id = " + this.signatureId);
            logger.debug("Wyszukiwanie podpisującego o id = " + this.signatureId);
            // Example: id "2" becomes 2 and is looked up by UniETSIUtils.searchForSignById. The
            // result may be a SignerInfo or a CounterSignature, which is why verifySignature
            // accepts an Object.
            Object si = UniETSIUtils.searchForSignById(sds, Integer.parseInt(this.signatureId));
            if(si == null) {
                // lastException is set before the IllegalArgumentException, so callers that prefer
                // lastException report the specific id-not-found error instead.
                this.lastException = new UniETSIException(PKIErrorCode.UNI_ETSI_SPECIFIED_SIGNATURE_ID_NOT_FOUND, this.signatureId);
                throw new IllegalArgumentException("Brak podpisu o id = " + this.signatureId);
            }

            try {
                verifySignature(sds, si, null, true);
            } catch (Exception e) {
                this.lastException = e;
                throw new CMSException("Błąd podczas weryfikacji podpisu: " + e.getMessage());
            }
        }

        // Runs only with two or more signers; the same check also runs in beforeComputeSignature.
        if (sds.getSignerInfos().length > 1) {
            try {
                UniETSIUtils.checkSignerInfoDigests(sds);
            } catch (UniETSIException ue) {
                this.lastException = ue;
                throw new CMSException("Błąd podczas weryfikacji podpisu: " + ue.getMessage());
            }
        }
        logger.info("Weryfikacja zakończona");
    }

    /**
     * Verifies one SignerInfo or CounterSignature. It finds the certificate in the signed data or,
     * failing that, in the certificate store, then builds a verifier and checks the signature
     * against the shared digest. When the signature was not selected by id, it verifies each
     * nested countersignature by calling itself with the current signer as parent.
     */
    private void verifySignature(final SignedDataStream sds,
                                 final Object signInfo,
                                 Object counterSignatureParent,
                                 final boolean signatureById) throws UniCertificateStoreManagerException, PKIException, CertificateException, SignatureException, CodingException, IOException, CMSException, NoSuchAlgorithmException {
        SignatureVerifierBase signVerifier;

        X509Certificate verifyingCert = null;

        /*--------------- Pobranie certyfikatu podpisującego --------------*/
        logger.debug("Pobranie certyfikatu podpisującego");
        // 1) pobierz certyfikat wewnątrz podpisu
        try {
            // Any type other than SignerInfo or CounterSignature is rejected here, before any
            // lookup.
            if (signInfo instanceof SignerInfo) verifyingCert = sds.getCertificate(((SignerInfo) signInfo).getSignerIdentifier());
            else if (signInfo instanceof CounterSignature) verifyingCert = sds.getCertificate(((CounterSignature) signInfo).getSignerIdentifier());
            else throw new IllegalArgumentException("Signer must be SignerInfo or CounterSignature");
        } catch (CMSException e) {
            // 2) pobierz z magazynu zapasowego (procertum store lub keyStore)
            // przyslonienie wyjatku
            UniCertificateStoreManager certStoreManager = UniCertificateStoreManagerFactory.getInstance();
            // Reached when the signed data lacks the certificate. The store from
            // UniCertificateStoreManagerFactory is searched with the same signer identifier, and a
            // null result ends in CERTIFICATE_NOT_FOUND with that identifier as detail.
            java.security.cert.X509Certificate cert = null;
            if (signInfo instanceof SignerInfo) cert = certStoreManager.getCertificate(((SignerInfo) signInfo).getSignerIdentifier());
            else if (signInfo instanceof CounterSignature) cert = certStoreManager.getCertificate(((CounterSignature) signInfo).getSignerIdentifier());

            if (null == cert) {
                if (signInfo instanceof SignerInfo)
                    throw new UniETSIException(PKIErrorCode.CERTIFICATE_NOT_FOUND, ((SignerInfo) signInfo).getSignerIdentifier().toString());
                else if (signInfo instanceof CounterSignature)
                    throw new UniETSIException(PKIErrorCode.CERTIFICATE_NOT_FOUND, ((CounterSignature) signInfo).getSignerIdentifier().toString());
                else
                    throw new IllegalArgumentException("Signer must be SignerInfo or CounterSignature");
            }

            // Converted so the rest of the method works with the IAIK certificate type whichever
            // source supplied it.
            verifyingCert = CertificateUtils.convert(cert);
        }

        // A fresh verifier is built for every signature, including each countersignature visited
        // by recursion.
        signVerifier = VerifierFactory.createVerifier(this.validationDataFormat, this.verifyProperties, this.verifyQualified);

        /*---------------------- Weryfikacja sygnatury ---------------*/
        logger.info("Weryfikacja podpisu: " + CertificateInfoUtil.getSubjectAndSerialNumberString(verifyingCert));

        // When verifying by id, the parent of the selected signature is looked up so a
        // countersignature is verified against the signature it countersigns. In recursion the
        // parent is passed in, so this lookup is skipped.
        if(counterSignatureParent == null && !StringUtils.isBlank(this.signatureId)) {
            counterSignatureParent = UniETSIUtils.searchForSignParentById(sds, Integer.parseInt(this.signatureId));
        }

        // Only when the debug property is true, the Base64 of the signer certificate is put in a
        // system property. Each verified signature overwrites it, so after recursion it holds the
        // last one visited.
        if (BooleanUtils.toBoolean(CommonProperties.getInstance().getProperty("pl.pelritec.procertum.debug", "false"))) {
            System.setProperty("pl.pelritec.procertum.etsi.lastVerifiedSigner", Base64.encode(verifyingCert.toByteArray()));
        }
        try {
            // The same SHA-1 digest object is passed for every signature checked during this pass.
            signVerifier.verify(sds, signInfo, counterSignatureParent, verifyingCert, this.digest);
        } catch (InvalidContentHashException e) {
            logger.error("Negatywna weryfikacja integralności podpisu", e);
            // All three failure types map to the same integrity error. Its detail is the requested
            // id, or "*" when all signatures were verified.
            throw new UniETSIVerifyException(e, PKIErrorCode.UNI_ETSI_INTEGRITY_VALIDATION_ERROR, StringUtils.isNotBlank(this.signatureId) ? this.signatureId : "*");
        } catch (InvalidSignatureValueException e) {
            logger.error("Negatywna weryfikacja integralności podpisu", e);
            throw new UniETSIVerifyException(e, PKIErrorCode.UNI_ETSI_INTEGRITY_VALIDATION_ERROR, StringUtils.isNotBlank(this.signatureId) ? this.signatureId : "*");
        } catch (SignatureException e) {
            logger.error("Negatywna weryfikacja integralności podpisu", e);
            throw new UniETSIVerifyException(e, PKIErrorCode.UNI_ETSI_INTEGRITY_VALIDATION_ERROR, StringUtils.isNotBlank(this.signatureId) ? this.signatureId : "*");
        }

        logger.info("Weryfikacja sygnatury: " + CertificateInfoUtil.getSubjectAndSerialNumberString(verifyingCert) + " zakończona");

        /*-------------- Weryfikacja kontrasygnat -------------------*/
        if(!signatureById) {
            if (logger.isDebugEnabled()) {
                logger.debug("Weryfikacja kontrasygnat podpisu: " + CertificateInfoUtil.getSubjectAndSerialNumberString(verifyingCert));
            }

            Attribute[] cs;
            // Reads the countersignature attributes of either a SignerInfo or a CounterSignature;
            // null or empty means there is nothing to recurse into.
            cs = EtsiSignatureAttributes.getUnsignedAttributes2(signInfo, ObjectID.countersignature);

            if(cs != null && cs.length > 0) {
                logger.debug("Podpis jest kontrasygnowany");
                for (int j = 0; j < cs.length; j++) {
                    // Weryfikuj kazdą kontrasygnaturę
                    CounterSignature csig = (CounterSignature) cs[j].getAttributeValue();

                    // Znajdz certyfikat
                    CertificateIdentifier issuerId = csig.getSignerIdentifier();
                    X509Certificate cert = null;
                    // A KeyStoreException is only logged and leaves cert null, so it ends in the
                    // same CERTIFICATE_NOT_FOUND error as a missing certificate.
                    try {
                        cert = UniETSIUtils.getCertificate(sds, issuerId);
                    } catch (KeyStoreException e) {
                        logger.error("", e);
                    }
                    if (cert == null) {
                        throw new UniETSIException(PKIErrorCode.CERTIFICATE_NOT_FOUND, issuerId.toString());
                    }

                    // Depth-first: this countersignature and all of its own countersignatures are
                    // verified before the next sibling, with the current signer as their parent.
                    verifySignature(sds, csig, signInfo, false);
                    // The slot is refilled with a new Attribute built from the verified
                    // CounterSignature object.
                    cs[j] = new Attribute(csig);
                }

                // Ustaw zweryfikowane kontrasygnaty jako atrybuty niepodpisane
                if(signInfo instanceof SignerInfo) {
                    SignerInfo signerInfo = (SignerInfo) signInfo;
                    signerInfo.removeUnSignedAttribute(ObjectID.countersignature);
                    signerInfo.addUnsignedAttributes(cs);
                } else if(signInfo instanceof CounterSignature) {
                    CounterSignature counterSignature = (CounterSignature) signInfo;
                    EtsiSignatureAttributes.removeUnsignedAttributes(counterSignature, ObjectID.countersignature);
                    counterSignature.addUnsignedAttributes(cs);
                }
            } else {
                logger.debug("Podpis nie jest kontrasygnowany");
            }
        }
    }

    /* (non-Javadoc)
     * @see iaik.cms.SDSEncodeListener#beforeComputeSignature(iaik.cms.SignedDataStream)
     */
    @Override
    protected void beforeComputeSignature(SignedDataStream sds) throws CMSException {
        // Runs before the signature hooks; the multi-signer check is repeated in
        // afterComputeSignature.
        if (sds.getSignerInfos().length > 1) {
            try {
                UniETSIUtils.checkSignerInfoDigests(sds);
            } catch (UniETSIException ue) {
                this.lastException = ue;
                throw new CMSException("Błąd podczas weryfikacji podpisu: " + ue.getMessage());
            }
        }

        // Only set by callers that computed a digest of the supplied data; null skips the
        // comparison.
        if(this.expectedDigest != null) {
            // Only the first SignerInfo's signed digest is compared, so with several signers the
            // others are not checked against the data here.
            byte[] actualDigest = sds.getSignerInfos()[0].getSignedDigest();
            logger.debug("Podpisany skrót:                             {}", HexUtil.bytesToHex(actualDigest));
            logger.debug("Skrót z danych przekazanych do weryfikacji:  {}", HexUtil.bytesToHex(this.expectedDigest));

            if(!Arrays.equals(actualDigest, this.expectedDigest)) {
                // Recorded as SIGNED_DATA_DIFFERENT_THAN_INPUT_DATA before the generic
                // CMSException is thrown, so the caller can unwrap it via getLastException.
                this.lastException = new UniETSIVerifyException(PKIErrorCode.SIGNED_DATA_DIFFERENT_THAN_INPUT_DATA);
                throw new CMSException("Content hash of document does not equals hash stored in signature");
            }
        }
    }

    /* (non-Javadoc)
      * @see iaik.cms.SDSEncodeListener#setOutputStream(java.io.OutputStream)
      */
    @Override
    public void setOutputStream(OutputStream os) {
        // Wraps the given stream with the same MessageDigest, not a new one, so the digest keeps
        // its state. The stream set in the constructor is replaced, not chained.
        this.digestStream = new DigestOutputStream(os, digest);
        super.setOutputStream(this.digestStream);
    }
}
