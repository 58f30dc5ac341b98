/*
 * Drives verification and inspection of CMS signed data read from a stream. verifyIntegrity and
 * verify each parse the input, attach a SignatureVerificationListener, and write the ContentInfo
 * out so the listener's hooks run. A failure is then rethrown as the exception the listener
 * recorded, mapped to the toolkit's error types. parseSignatures instead walks the signers and
 * their countersignatures depth-first into a SignatureInfoList, numbering every signature through
 * the signerIndex field that the recursive helpers share.
 */
package pl.pelritec.procertum.etsi;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.CMSSignatureException;
import iaik.cms.ContentInfoStream;
import iaik.cms.InvalidContentHashException;
import iaik.cms.InvalidSignatureValueException;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;
import iaik.utils.ASN1InputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateExpiredException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.SignatureInfoList;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.Digest;

class SignatureVerifier2 {
    private final static Logger logger = LoggerFactory.getLogger(SignatureVerifier2.class);

    /**
     * Incremented before each use, so starting at -1 makes the first signature index 0. Example:
     * signer A countersigned by B, B countersigned by C, then signer D gives A=0, B=1, C=2, D=3.
     */
    int signerIndex = -1;  // indeks podpisu na liscie podpisow ETSI
    /**
     * Passed to setBlockSize on each SignedDataStream parsed by the verify methods.
     */
    private final int blockSize = 2048;

    /*---------------------------------------------------
     * WERYFIKACJA PODPISU
     * --------------------------------------------------*/

    @SuppressWarnings("ConstantConditions")
    public void verifyIntegrity(InputStream signature,
                                InputStream explicitData,
                                OutputStream output,
                                String signatureId) throws IOException, CMSException, CodingException, NoSuchAlgorithmException, PKIException {
        // Checks integrity only. The listener is built without qualification checking, verify
        // properties or a validation data format.
        ASN1InputStream in = new ASN1InputStream(signature);
        SignedDataStream sdsIn = new SignedDataStream(in);
        // In explicit mode, we need to provide the data.
        if (sdsIn.getMode() == SignedDataStream.EXPLICIT) {
            // Detached signatures carry no content, so the signed data must be supplied.
            if (null == explicitData) throw new IllegalArgumentException("explicitData can't be null in explicit signature");
            sdsIn.setInputStream(explicitData);
        }

        // Only the first declared digest algorithm is used to hash the supplied data.
        AlgorithmID algorithmId = sdsIn.getDigestAlgorithms()[0];
        byte[] expectedData = null;

        SignatureVerificationListener sdi = new SignatureVerificationListener(false, null, null, signatureId);
        if (output != null) {
            // When given, content passes through the listener's digesting stream into this output.
            sdi.setOutputStream(output);
        }

        sdsIn.setSDSEncodeListener(sdi);
        sdsIn.setBlockSize(blockSize);

        // In explicit mode the content is read back through the SignedDataStream's input stream
        // and hashed. In implicit mode the content is embedded, so explicitData, if given, is
        // hashed on its own as data to match against the signature.
        if (sdsIn.getMode() == SignedDataStream.EXPLICIT) {
            sdsIn.setInputStream(explicitData);
            MessageDigest digest = MessageDigest.getInstance(algorithmId.getName());
            DigestOutputStream oos = new DigestOutputStream(new NullOutputStream(), digest);
            IOUtils.copy(sdsIn.getInputStream(), oos);
            expectedData = digest.digest();
        } else {
            if(explicitData != null) {
                expectedData = Digest.digest(explicitData, algorithmId);
            }
        }

        // Read signed data from input stream.
        sdi.setExpectedDigest(expectedData);
        // The expected digest must be set before writeTo, because beforeComputeSignature compares
        // it with the first signer's signed digest. A null value, as for an implicit signature
        // without explicitData, skips that check.
        ContentInfoStream ci = new ContentInfoStream(sdsIn);
        try {
            logger.info("Sprawdzanie integralności podpisu");
            // Writing the ContentInfo to a discarding stream is what triggers the listener hooks;
            // the encoding itself is not kept.
            ci.writeTo(new NullOutputStream());
        } catch (Exception e) {
            // The exception surfacing from writeTo may be a generic wrapper, so the cause recorded
            // by the listener takes precedence.
            Exception lastException = sdi.getLastException();
            if(lastException == null) {
                lastException = e;
            }

            logger.error("Wyjątek podczas weryfikacji podpisu: " + lastException.getClass().getSimpleName(), lastException);
            // UniETSIException is tested before PKIException so it is rethrown under its own type.
            if (lastException instanceof UniETSIException) {
                throw (UniETSIException) lastException;
            } else if (lastException instanceof PKIException) {
                throw (PKIException) lastException;
            } else if (lastException instanceof IOException) {
                throw (IOException) lastException;
            } else if (lastException instanceof CMSSignatureException) {
                CMSSignatureException cmsSignatureException = (CMSSignatureException) lastException;
                // A CMSSignatureException wrapping a bad content hash or signature value becomes
                // the integrity error, with the id or "*" as detail. Other wrapped causes fall
                // through.
                if((cmsSignatureException.getWrappedException() != null) && ((cmsSignatureException.getWrappedException() instanceof InvalidContentHashException) ||
                       (cmsSignatureException.getWrappedException() instanceof InvalidSignatureValueException)) ) {
                    throw new UniETSIVerifyException(PKIErrorCode.UNI_ETSI_INTEGRITY_VALIDATION_ERROR, StringUtils.isNotBlank(signatureId) ? signatureId : "*");
                }
            }
            // Anything not mapped above is wrapped as UNEXPECTED_EXCEPTION with the class name and
            // message.
            throw new PKIException(lastException, PKIErrorCode.UNEXPECTED_EXCEPTION, lastException.getClass().getSimpleName(), lastException.getMessage());
        }
    }

    /**
     * Weryfikuje podpis
     *
     * @param is                   obiekt SignedData zawierajacy podpis
     * @param inputData            dane podpisane (wymagane dla podpisu zewnetrznego)
     * @param vdFormat             format danych walidacyjnych
     * @param verifyQualified      czy podpis jest kwalifikowany
     * @param verifyProperties     specjalne wlasciwosci weryfikacji
     * @param inDataOutput         strumien wyjsciowy dla danych podpisu
     * @param computedDataOutput   strumien wyjsciowy listenera
     * @param signatureId          id weryfikowanego podpisu (puste - wszystkie podpisy)
     */
    @SuppressWarnings({"ConstantConditions"})
    public void verify(final InputStream is, final InputStream inputData,
                       final ValidationDataFormat vdFormat,
                       final boolean verifyQualified,
                       final VerifyProperties verifyProperties,
                       final OutputStream inDataOutput,
                       final OutputStream computedDataOutput,
                       final String signatureId) throws IOException, CMSException, NoSuchAlgorithmException, PKIException, CertificateExpiredException {
        // Sprawdzanie parametrów
        if (null == vdFormat) throw new IllegalArgumentException("validationDataFormat is null");

        // vdFormat is checked first because the listener passes it to
        // VerifierFactory.createVerifier for every signature.
        ASN1InputStream in = new ASN1InputStream(is);
        SignedDataStream sdsIn = new SignedDataStream(in);

        // In explicit mode, we need to provide the data.
        if (sdsIn.getMode() == SignedDataStream.EXPLICIT) {
            if (null == inputData) throw new IllegalArgumentException("explicitData can't be null in explicit signature");
            sdsIn.setInputStream(inputData);
        }

        // Unlike verifyIntegrity, no expected digest is set here, so beforeComputeSignature skips
        // the data-digest comparison.
        SignatureVerificationListener sdi = new SignatureVerificationListener(verifyQualified, verifyProperties, vdFormat, signatureId);
        if (computedDataOutput != null) {
            sdi.setOutputStream(computedDataOutput);
        } else {
            // A discarding stream is installed anyway, replacing the listener's constructor
            // default.
            sdi.setOutputStream(new NullOutputStream());
        }

        sdsIn.setSDSEncodeListener(sdi);
        sdsIn.setBlockSize(blockSize);

        if (sdsIn.getMode() == SignedDataStream.EXPLICIT) {
            // The detached content is drained through the SignedDataStream before writing, so it
            // has been consumed before the listener hooks run.
            IOUtils.copy(sdsIn.getInputStream(), new NullOutputStream());
        }

        // Read signed data from input stream.
        ContentInfoStream ci = new ContentInfoStream(sdsIn);

        try {
            // The re-encoded ContentInfo goes to inDataOutput while the listener hooks run the
            // verification.
            ci.writeTo(inDataOutput);
        } catch (Exception e) {
            Exception lastException = sdi.getLastException();
            if (null == lastException) lastException = e; /* Dla pewnosci */

            logger.error("Błąd podczas weryfikacji podpisu: " + lastException.getMessage());
            // Unlike verifyIntegrity, runtime exceptions pass through unwrapped, and
            // CMSSignatureException causes are not mapped to the integrity error.
            if (lastException instanceof PKIException) {                    /* Własny wyjątek z Procertum PKI Toolkit */
                throw (PKIException) lastException;
            } else if (lastException instanceof IOException) {
                throw (IOException) lastException;
            } else if (lastException instanceof RuntimeException) {
                throw (RuntimeException) lastException;
            } else {
                throw new PKIException(lastException, PKIErrorCode.UNEXPECTED_EXCEPTION, lastException.getClass().getSimpleName(), lastException.getMessage());
            }
        }
    }

    /*---------------------------------------------------
     * ZBIERANIE INFORMACJI O PODPISIE
     * --------------------------------------------------*/

    SignatureInfoList parseSignatures(InputStream is) throws IOException, UniETSIException, CodingException, CMSException {
        // The index lives in the instance and is restarted on each call, so numbering for this
        // stream begins at 0.
        signerIndex = -1;  // rozpocznij numerowanie podpisow od 0
        if (null == is) throw new IllegalArgumentException("is is null");

        SignedDataStream sds;
        ASN1InputStream in = null;
        byte[] inDataBytes = null;

        // Konstruuj obiekt SignedDataStream
        try {
            in = new ASN1InputStream(is);
            sds = new SignedDataStream(in);
        } catch (Exception e) {
            // Any failure to read the input as signed data is reported as
            // UNI_ETSI_SIGNATURE_NOT_SIGNED.
            throw new UniETSIException(e, PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED);
        }

        if (SignedDataStream.EXPLICIT == sds.getMode()) {
            // A detached signature is given an empty content stream, so only the signature
            // structure is parsed and no data is needed.
            sds.setInputStream(new ByteArrayInputStream(new byte[]{}));
        }
        // The content is drained before the signer infos are read.
        IOUtils.copy(sds.getInputStream(), new NullOutputStream());

        return buildSignatureInfos(sds);
    }

    /*---------------------------------------------------
     * FUNKCJE POMOCNICZE
     * --------------------------------------------------*/

    private SignatureInfoList buildSignatureInfos(SignedDataStream sds) throws CodingException, CMSException, UniETSIException {
        // Builds one ETSISignatureInfo per signer, in signer order, and hangs each
        // countersignature under its parent. Only top-level signers go directly into the list.
        SignatureInfoList signatureInfoList = new SignatureInfoList();

        SignerInfo[] signerInfos = sds.getSignerInfos();

        for (int i = 0; i < signerInfos.length; i++) {
            SignerInfo si = signerInfos[i];

            // 1) utworz informacje o podpisie
            signerIndex++;
            // Each signature takes the next index before its countersignatures, so a parent always
            // has a lower index than its descendants.
            SignatureInfo sigInfo = new ETSISignatureInfo(sds, si, signerIndex);

            // 2) dodaj ja do listy
            signatureInfoList.add(sigInfo);

            // Szukaj kontrasygnat
            Attribute[] countersigs = signerInfos[i].getUnsignedAttributes(ObjectID.countersignature);
            // null means this signer has no countersignatures.
            if (countersigs != null) {
                for (int j = 0; j < countersigs.length; j++) {
                    // 1) dodaj kontrasygnate
                    CounterSignature cs = (CounterSignature) countersigs[j].getAttributeValue();
                    signerIndex++;

                    // Indexed and attached before its own subtree is expanded, which keeps the
                    // numbering in pre-order.
                    ETSISignatureInfo cs_sigInfo = new ETSISignatureInfo(sds, cs, signerIndex);
                    ((ETSISignatureInfo) sigInfo).addCounterSignature(cs_sigInfo);
                    // 2) rozwin galaz
                    addCounterSignatures(sds, cs, cs_sigInfo);
                }
            }
        }
        return signatureInfoList;
    }

    /**
     * Recursively adds the countersignatures nested in cs under subS. The depth is bounded only by
     * the nesting in the data.
     */
    private void addCounterSignatures(SignedDataStream cms,
                                      CounterSignature cs,
                                      SignatureInfo subS)
            throws CodingException, CMSException, UniETSIException {
        // Check for countersignature attributes
        Attribute[] countersigs = cs.getUnsignedAttributes();
        // Unlike the SignerInfo case, all unsigned attributes are fetched here and filtered by
        // type.
        if (countersigs != null) {
            for (int i = 0; i < countersigs.length; i++) {
                if (countersigs[i].getType().equals(ObjectID.countersignature)) {
                    CounterSignature cs_cs = (CounterSignature) countersigs[i].getAttributeValue();
                    // 1) dodaj kontrasygnate
                    signerIndex++;
                    // The cast of subS holds for both callers in this class, since each passes an
                    // ETSISignatureInfo.
                    ETSISignatureInfo sigInfo2 = new ETSISignatureInfo(cms, cs_cs, signerIndex);
                    ((ETSISignatureInfo) subS).addCounterSignature(sigInfo2);

                    // 2) rozwin podgalaz
                    addCounterSignatures(cms, cs_cs, sigInfo2);
                }
            }
        }
    }
}
