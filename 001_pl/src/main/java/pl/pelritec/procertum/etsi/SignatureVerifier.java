/*
 * Checks the integrity of one signer in a CMS SignedData, either a top-level SignerInfo or a
 * CounterSignature with its parent. verify first checks that the digest algorithm is supported. A
 * SignerInfo is then verified through the SignedDataStream by its index; a countersignature is
 * verified against its parent. INTEGRITY_VERIFICATION is recorded as SUCCEEDED in the inherited
 * check list. The two verifyCounterSignature overloads walk nested countersignatures recursively.
 * Each nested signer's certificate is looked up in the stream and must pass a key-usage check
 * before its signature is verified against the enclosing signature.
 */
package pl.pelritec.procertum.etsi;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.InvalidSignatureValueException;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.Algorithms;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUsage;
import pl.pelritec.procertum.util.tasks.Status;
import pl.pelritec.procertum.util.tasks.sigver.SigVerTask;

class SignatureVerifier extends SignatureVerifierBase {
    
    private static final Logger logger2 = LoggerFactory.getLogger( SignatureVerifier.class );
    
    /**
     * Selects which certificate check applies to nested countersigners in verifyCounterSignature:
     * qualified when true, digital-signature usage when false. It is false unless set by the
     * constructor.
     */
    protected boolean verifyQualified = false;
    
    public SignatureVerifier() {
        
    }
    
    public SignatureVerifier( boolean verifyQualified ) {
        this.verifyQualified = verifyQualified;
    }
    
    @Override
    public void verify( 
            SignedDataStream sds,
            Object signer,
            final Object parent,
            X509Certificate signingCertificate,
            MessageDigest expectedContentDigest
        ) throws CertificateException, CodingException, IOException, PKIException, CMSException, SignatureException {
        
        
        // Only these two signer types are handled; anything else is rejected before any state
        // changes.
        if( false == (signer instanceof SignerInfo || signer instanceof CounterSignature) ) {
            throw new IllegalArgumentException( "signer must be instance of SignerInfo or CounterSignature" ); 
        }
            
        // A countersignature signs its parent's signature value, so it cannot be checked without
        // the parent.
        if( signer instanceof CounterSignature && null == parent ) {
            throw new IllegalArgumentException( "parameter parent cannot be null if signer is instance of CounterSignature" );
        }
        
        // Stored in the inherited field before any check, so it is set even if a later step
        // throws.
        this.signingCertificate = signingCertificate;
        
        // Runs before any cryptographic check, so an unsupported digest algorithm fails the call
        // first.
        checkDigestAlgorithm( signer );
        
        
		
		if( signer instanceof SignerInfo ) {

			if( isVerifyIntegrityEnabled() ) {
				// The SignerInfo is located by equality in the stream's signer list, and the
				// signature is checked with the certificate's public key.
				sds.verify( signingCertificate.getPublicKey(), getSignerInfoIndex( (SignerInfo) signer, sds ));
			}
			// Recorded as succeeded on both branches, including when isVerifyIntegrityEnabled
			// returns false and nothing was verified.
			getCheckList().putTask( SigVerTask.INTEGRITY_VERIFICATION, Status.SUCCEEDED );
            
		} else if( signer instanceof CounterSignature ) {
			
			final CounterSignature counterSignature = (CounterSignature) signer;
			if( isVerifyIntegrityEnabled() ) {
                
                // The parent's runtime type selects the matching verify overload. A parent of any
                // other type skips the check, yet the task is still marked as succeeded below.
                if( parent instanceof SignerInfo ) {

                    if( false == counterSignature.verify(
                            signingCertificate.getPublicKey(),
                            (SignerInfo) parent ) ) {

                        // A false result is turned into an exception carrying the countersigner's
                        // identifier.
                        throw new InvalidSignatureValueException( "Signature verification error: wrong signature value!",
                                                                      counterSignature.getSignerIdentifier() );
                    }
                } else if( parent instanceof CounterSignature ) {
                    if( false == counterSignature.verify(
                            signingCertificate.getPublicKey(),
                            (CounterSignature) parent ) ) {

                        throw new InvalidSignatureValueException( "Signature verification error: wrong signature value!",
                                                                      counterSignature.getSignerIdentifier() );
                    }
                }
            }
			getCheckList().putTask( SigVerTask.INTEGRITY_VERIFICATION, Status.SUCCEEDED );
            logger2.info( "Weryfikacja integralności podpisu przeprowadzona pomyślnie" );
		}
        }
        
    /**
     * The signer type is guaranteed by verify's guard. The digest algorithm's object identifier
     * string is handed to Algorithms.checkSupportedAlgorithm.
     */
    private void checkDigestAlgorithm( Object signer ) throws PKIException {
        AlgorithmID digestAlgorithm = null;
        if( signer instanceof SignerInfo ) {
            digestAlgorithm = ((SignerInfo) signer).getDigestAlgorithm();
        } else if( signer instanceof CounterSignature ) {
            digestAlgorithm = ((CounterSignature) signer ).getDigestAlgorithm();
        }
        
        Algorithms.checkSupportedAlgorithm( digestAlgorithm.getAlgorithm().getID() );
    }

    /**
     * Verifies a countersignature on a top-level SignerInfo and then every countersignature nested
     * inside it. A false result becomes UNI_ETSI_SIGNATURE_VERIFICATION_ERROR_FROM_SIGNER.
     */
    protected void verifyCounterSignature( 
            SignedDataStream sds,
            CounterSignature counterSignature,
            java.security.cert.X509Certificate signingCertificate, 
            SignerInfo signerInfo 
            ) throws SignatureException, CodingException, CMSException, CertificateException, IOException, InvalidKeyException, NoSuchProviderException,
                     KeyStoreException, NoSuchAlgorithmException, PKIException {
        
        if (counterSignature.verify(signingCertificate.getPublicKey(), signerInfo) != true) {
            logger2.error("Błąd podczas weryfikacji kontrasygnaty: {}", counterSignature.getSignerIdentifier());
            throw new UniETSIException( PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR_FROM_SIGNER,
                                            counterSignature.getSignerIdentifier().toString() );
        } else {
            if( logger2.isDebugEnabled() ) {
                logger2.debug( "Poprawnie zweryfikowano kontrasygnatę: {}", counterSignature.getSignerIdentifier() );
            }
        }
        
        
        // Only unsigned attributes of type countersignature are followed; other attributes are
        // ignored.
        Attribute[] unsignedattributes = counterSignature.getUnsignedAttributes();

        if (unsignedattributes != null) {
            for (int a = 0; a < unsignedattributes.length; a++) {
                if (unsignedattributes[a].getType().equals(ObjectID.countersignature)) {

                    final CounterSignature cs = (CounterSignature) unsignedattributes[a].getAttributeValue();
                    final CertificateIdentifier csi = cs.getSignerIdentifier();
                    // The nested signer's certificate must be present among the certificates known
                    // to the stream; otherwise the walk stops with CERTIFICATE_NOT_FOUND.
                    final X509Certificate certificate = UniETSIUtils.getCertificate(sds, csi);
                    
                    if (null == certificate ) {
                        throw new UniETSIException( PKIErrorCode.CERTIFICATE_NOT_FOUND, csi.toString()  );
                    }
                    
                    // The key-usage check comes before the signature check, so an unsuitable
                    // certificate fails even if its signature is valid.
                    if( verifyQualified ) {
                        if( false == CertificateUsage.isQualified( certificate ) ) {
                            throw new UniETSIException( PKIErrorCode.CERTIFICATE_IS_NOT_FOR_NON_REPUDIATION,
                                    CertificateInfoUtil.getSubjectAndSerialNumberString( certificate ) );
                        }
                    }
                    else {
                        if( false == CertificateUsage.isForDigitalSignature( certificate ) ) {
                            throw new UniETSIException( PKIErrorCode.CERTIFICATE_IS_NOT_FOR_DIGITAL_SIGNATURE,
                                    CertificateInfoUtil.getSubjectAndSerialNumberString( certificate ) );
                        }
                    }
                    // Passing counterSignature, a CounterSignature, as the parent selects the
                    // overload below. From here the recursion continues there. SignatureException
                    // is wrapped with the nested signer's identifier, while UniETSIException from
                    // deeper levels passes through unchanged.
                    try {
                        verifyCounterSignature(sds, cs, certificate, counterSignature );
                    } catch (SignatureException ex) {
                        logger2.error("Błąd podczas weryfikacji kontrasygnaty: " + csi.toString());
                        throw new UniETSIException( ex, PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR_FROM_SIGNER,
                                csi.toString() );
                    }

                }
            }
        }
    }
    
    /**
     * Same steps as the overload above, with a CounterSignature as parent. It recurses once per
     * nesting level until a countersignature has no countersignature attributes.
     */
    protected void verifyCounterSignature(SignedDataStream sds, CounterSignature cs, java.security.cert.X509Certificate certificate, final CounterSignature parentCs)
            throws SignatureException, CodingException, CMSException, CertificateException, IOException, InvalidKeyException, NoSuchProviderException,
                   KeyStoreException, NoSuchAlgorithmException, PKIException {
        if( cs.verify( certificate.getPublicKey(), parentCs ) != true) {
            logger2.error("Błąd podczas weryfikacji kontrasygnaty: {}", cs.getSignerIdentifier());
            throw new UniETSIException( PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR_FROM_SIGNER,
                    cs.getSignerIdentifier().toString() );
        } else {
            if( logger2.isDebugEnabled() ) {
                logger2.debug( "Poprawnie zweryfikowano kontrasygnatę: {}", cs.getSignerIdentifier() );
            }
        }

        Attribute[] unsignedattributes = cs.getUnsignedAttributes();
        if (unsignedattributes != null) {
            for (int a = 0; a < unsignedattributes.length; a++) {
                if (unsignedattributes[a].getType().equals(ObjectID.countersignature)) {

                    final CounterSignature nestedCs = (CounterSignature) unsignedattributes[a].getAttributeValue();
                    final CertificateIdentifier csi = nestedCs.getSignerIdentifier();
                    final X509Certificate nestedCertificate = UniETSIUtils.getCertificate(sds, csi);
                       
                    if (null == nestedCertificate ) {
                        throw new UniETSIException( PKIErrorCode.CERTIFICATE_NOT_FOUND, csi.toString() );
                    }
                    
                    if( verifyQualified ) {
                        if( false == CertificateUsage.isQualified( nestedCertificate ) ) {
                            throw new UniETSIException( PKIErrorCode.CERTIFICATE_IS_NOT_FOR_NON_REPUDIATION,
                                    CertificateInfoUtil.getSubjectAndSerialNumberString( nestedCertificate ) );
                        }
                    }
                    else {
                        if( false == CertificateUsage.isForDigitalSignature( nestedCertificate ) ) {
                            throw new UniETSIException( PKIErrorCode.CERTIFICATE_IS_NOT_FOR_DIGITAL_SIGNATURE,
                                    CertificateInfoUtil.getSubjectAndSerialNumberString( nestedCertificate ) );
                        }
                    }
                    try {
                        // The current cs becomes the parent of the next level, matching how each
                        // countersignature signs the one directly enclosing it.
                        verifyCounterSignature(sds, nestedCs, nestedCertificate, cs );
                    } catch (SignatureException ex) {
                        logger2.error("Błąd podczas weryfikacji kontrasygnaty: {}", csi.toString());
                        throw new UniETSIException( ex, PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR_FROM_SIGNER,
                                csi.toString() );
                    }
                }
            }
        }
    }

    /**
     * Linear search by equals over the stream's signer infos. It returns -1 when the signer is not
     * found or the stream has no signer infos.
     */
    protected int getSignerInfoIndex(SignerInfo signerInfo, SignedDataStream sds) {
        SignerInfo[] si = sds.getSignerInfos();
        if (si != null) {
            for (int b = 0; b < si.length; b++) {
                if (signerInfo.equals(si[b])) {
                    return b;
                }
            }
        }
        return -1;
    }

    /**
     * Hook for subclasses: returning false skips the cryptographic checks in verify while
     * INTEGRITY_VERIFICATION is still recorded as succeeded.
     */
    protected boolean isVerifyIntegrityEnabled() {
        return true;
    }
    
}
