/*
 * Verifies one XAdES signature element and records the outcome in the shared check list under
 * INTEGRITY_VERIFICATION. It first takes the signer certificate and binds its public key to
 * validateContext. It then checks every SignedInfo reference, matches the signer certificate
 * against a Cert entry in SigningCertificate and checks that entry's digest. It ends by checking
 * the signature value and running core validation. The signature, signerCertificate,
 * validateContext, dataSources and verifyProperties members are inherited, not declared here. Each
 * failed step throws, so the task is marked SUCCEEDED only after every step has passed.
 */
package pl.pelritec.procertum.xades;

import iaik.asn1.CodingException;
import iaik.xml.crypto.xades.CertID;
import iaik.xml.crypto.xades.SigningCertificate;

import java.io.ByteArrayInputStream;
import java.io.CharConversionException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.util.Arrays;
import java.util.List;

import javax.security.auth.x500.X500Principal;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.ls.LSException;

import pl.pelritec.procertum.Algorithms;
import pl.pelritec.procertum.ObjectID;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.internal.CommonProperties;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;
import pl.pelritec.procertum.util.Base64;
import pl.pelritec.procertum.util.Digest;
import pl.pelritec.procertum.util.HexUtil;
import pl.pelritec.procertum.util.ReferenceDataSource;
import pl.pelritec.procertum.util.principal.PrincipalUtils;
import pl.pelritec.procertum.util.tasks.Status;
import pl.pelritec.procertum.util.tasks.sigver.SigVerCheckList;
import pl.pelritec.procertum.util.tasks.sigver.SigVerTask;
import pl.pelritec.util.FieldUtils;

/**
 * Weryfikator dokumentów podpisanych podpisem XAdES-BES/EPES, XAdES-T <br>
 */
class XAdESSignatureVerifier extends XAdESSignatureVerifier2 {
	protected static final Logger logger6 = LoggerFactory.getLogger( XAdESSignatureVerifier.class );


	/**
	 * @see XAdESSignatureVerifier2#verifySignatureElement(Element, boolean, XMLSignaturePolicy, boolean)
	 */
	@Override
	protected void verifySignatureElement( Element signatureElement,
			boolean nestedSignature, XMLSignaturePolicy policy,
			boolean operatorVeto) throws IOException,
			UniXAdESVerifyException, PKIException {
		
		SigVerCheckList checkList = getCheckList( );
		checkList.putTask( SigVerTask.INTEGRITY_VERIFICATION, Status.TODO );
		
		try {
			// pobranie certyfikatu podpisującego
			logger6.debug( "Pobranie z podpisu certyfikatu podpisującego" );			
			SignerCertificateFinder certificateFinder = new SignerCertificateFinder(signature);
			signerCertificate = certificateFinder.getCertificate();
			// Fixing the key selector to the signer's public key makes every later validate call
			// on validateContext check against this certificate, so this step must come before the
			// reference, value and core checks.
			validateContext
					.setKeySelector( new FixedKeySelector( signerCertificate
							.getPublicKey() ) );
			
			// walidacja referencji zawartych w elemencie SignedInfo
			logger6.debug( "Walidacja sygnatury id: " + signature.getId() );			
			List<?> references = signature.getSignedInfo()
					.getReferences();
			// getReferences returns a raw list whose elements are cast to Reference here;
			// verifyReferences throws on the first reference that fails.
			verifyReferences( signatureElement, (List<javax.xml.crypto.dsig.Reference>)references, verifyProperties
					);

			// walidacja sprawdzenia zawartych w podpisie odwołań do certyfikatów 
			logger6.debug( "Walidacja elementu SigningCertificate" );
			SigningCertificate signingCertificate = 
					(SigningCertificate) SignatureUtil.getSignedPropertyValue(
					signature, ObjectID.signingCertificate );
			// A missing SigningCertificate is not an error, and neither is an empty Cert list. A
			// failure only happens when Cert entries are present and none of them matches or
			// validates.
			if( null != signingCertificate ) {
				// szukanie w podpisie elementu Cert, ktory referencuje certyfikat podpisujący
				logger6.debug("Walidacja elementów Cert zawartych w elemencie " +
						"SigningCertificate");
				List<CertID> certIDs = signingCertificate.getCertIDs();
				if( CollectionUtils.isNotEmpty( certIDs ) ) {
					logger6.debug("Znaleziono {} elementów Cert w elemencie " +
						"SigningCertificate", certIDs.size());

					final X500Principal signingCertificateIssuer = signerCertificate.getIssuerX500Principal();
					final BigInteger signingCertificateSerialNumber = signerCertificate.getSerialNumber();

					boolean found = false;
					for( CertID certID : certIDs ) {
						boolean nameSNmatch = false;
						// The strictness of the issuer name comparison comes from a global
						// property that defaults to false. Strict mode uses PrincipalUtils.equals
						// and the default mode uses equals2. In both modes the serial number must
						// also be equal.
						if( BooleanUtils.toBoolean(
								CommonProperties.getInstance().getProperty( 
								"pl.pelritec.procertum.strictSigningCertificateAttributeCheck",
										"false" ) ) ) {
							nameSNmatch = PrincipalUtils.equals( signingCertificateIssuer,
								certID.getIssuerSerial().getIssuerName() ) && 
									certID.getIssuerSerial().getSerialNumber().equals(
											signingCertificateSerialNumber);
							
						}
						else {
							nameSNmatch = PrincipalUtils.equals2( signingCertificateIssuer,
								certID.getIssuerSerial().getIssuerName() ) && 
									certID.getIssuerSerial().getSerialNumber().equals(
											signingCertificateSerialNumber);
						}
						
						if( nameSNmatch ) {
							// znaleziono element Cert pasujący do certyfikatu podpisującego
							logger6.debug("Znaleziono element Cert odpowiadający " +
									"certyfikatowi podpisującemu");
							
							logger6.debug("Walidacja integralności znalezionego elementu");
							// The SHA1 digests logged here are for diagnostics only. The decision
							// is made by certID.validate below, which receives the signer
							// certificate's encoded bytes as octet data.
							logger6.debug("CertDigest value from signature:           {}",HexUtil.bytesToHex(certID.getCertDigest().getDigestValue()));
							logger6.debug("CertDigest value calculated:               {}",HexUtil.bytesToHex(Digest.digest(signerCertificate.getEncoded(), "SHA1")));
							logger6.debug("CertDigest value from signature base64:    {}",Base64.encode(certID.getCertDigest().getDigestValue()));
							logger6.debug("CertDigest value calculated base64:        {}",Base64.encode(Digest.digest(signerCertificate.getEncoded(), "SHA1")));
							if( !certID.validate( validateContext, 
									new OctetStreamData( new ByteArrayInputStream(
									signerCertificate.getEncoded() ) ) ) ) {
								logger6.debug("Walidacja elementu Cert odpowiadającego " +
									"certyfikatowi podpisującemu nie powiodła się");
								throw new UniXAdESVerifyException( PKIErrorCode.UNI_XADES_VERIFY_SIGNING_CERTIFICATE_VALIDATION_FAILED );
							}
							logger6.debug("Walidacja elementu Cert odpowiadającego " +
								"certyfikatowi podpisującemu zakończona");
							found = true;
							// Only the first Cert whose issuer and serial match is validated, so a
							// later Cert with the same issuer and serial is never examined.
							break;
						}
					}
					// Cert entries exist but none of them names the signer certificate, so
					// verification fails.
					if( !found ) {
						logger6.debug("Nie znaleziono elementu Cert odpowiadającego " +
								"certyfikatowi podpisującemu");
						throw new UniXAdESVerifyException( 
							PKIErrorCode.UNI_XADES_VERIFY_SIGNING_CERTIFICATE_IS_NOT_FOUND_IN_SIGNINGCERTIFICATE_ELEMENT );
					}
				}
				else
					logger6.debug("Nie znaleziono elementów Cert w elemencie SigningCertificate");
			}
			else
				logger6.debug("Nie znaleziono elementu SigningCertificate");

			logger6.debug( "Walidacja wartości sygnatury id: {}", signature.getId() );
			try {
				// The signature method must be on the supported list before its value is checked.
				// The PKIException is wrapped so callers receive a UniXAdESVerifyException.
				Algorithms.checkSupportedAlgorithm( 
						signature.getSignedInfo().getSignatureMethod().getAlgorithm() );
			}
			catch (PKIException e) {
				throw new UniXAdESVerifyException(e);
			}
			// The signature value is checked on its own before core validation, so a bad value is
			// reported with a distinct error code.
			if( !signature.getSignatureValue().validate( validateContext ) ) {
				logger6.debug( "Walidacja wartości sygnatury id: {} nie powiodła się",
					signature.getId() );
				throw new UniXAdESVerifyException( 
					PKIErrorCode.UNI_XADES_VERIFY_VALUE_VALIDATION_FAILED,
						signature.getId() );
			}
			logger6.debug( "Walidacja wartości sygnatury id: {} zakończona",
				signature.getId() );

			// core validation
			logger6.debug( "Walidacja sygnatury id: {}", signature.getId() );
			// Core validation is done by the library; its failure has a separate error code from
			// the value check above.
			if( !signature.validate( validateContext ) ) {
				logger6.debug( "Walidacja sygnatury id: {} nie powiodła się",
						signature.getId() );
				throw new UniXAdESVerifyException( 
					PKIErrorCode.UNI_XADES_VERIFY_CORE_VALIDATION_FAILED,
						signature.getId() );
			}
			
			// Reached only after the references, the Cert entry, the signature value and core
			// validation have all passed.
			checkList.putTask( SigVerTask.INTEGRITY_VERIFICATION, Status.SUCCEEDED );
			
			logger6.debug( "Walidacja sygnatury id: {} zakończona",
					signature.getId() );

		} catch (CharConversionException e) {
			// Each of these library and parsing exceptions is wrapped into a PKIException with
			// EXTERNAL_EXCEPTION and the class name of the original exception.
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (LSException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (XMLSignatureException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (CertificateEncodingException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (CodingException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (NoSuchAlgorithmException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
	}
	
	
	/**
	 * Funkcja odpowiedzialna za przeprowadzenie
	 * walidacji referencji (ds:Reference).
	 * 
	 * @param signatureElement element xml:dsig:Signature
	 * @param references referencje do weryfikacji
	 * @param verifyProperties właściwości weryfikacji
	 * @throws UniXAdESVerifyException
	 * @throws XMLSignatureException
	 */
	private void verifyReferences(final Element signatureElement,
			final List<javax.xml.crypto.dsig.Reference> references,
			final VerifyProperties verifyProperties)
			throws UniXAdESVerifyException, XMLSignatureException {
		
		for (javax.xml.crypto.dsig.Reference ref : references) {
			logger6.debug( "Walidacja sygnatury id: {} referencja id: {} URI: {}",
					new Object [] {signature.getId(), ref.getId(), ref.getURI()} );

			final String refType = ref.getType();
			// References of the Manifest type are rejected as an unsupported signature before any
			// algorithm or digest work.
			if("http://www.w3.org/2000/09/xmldsig#Manifest".equals(refType)) {
				throw new UniXAdESVerifyException(PKIErrorCode.UNSUPPORTED_SIGNATURE,
						"Reference with type: http://www.w3.org/2000/09/xmldsig#Manifest");
			}
			/*
			 * Verify supported algorithm
			 */
			try {
				// The digest algorithm must be on the supported list; otherwise the loop stops at
				// this reference.
				Algorithms.checkSupportedAlgorithm(ref.getDigestMethod()
						.getAlgorithm());
			}
			catch (PKIException e) {
				throw new UniXAdESVerifyException(e);
			}
			/*
			 * Verify the reference
			 */
			boolean result = false;
			// Hash mode is read from the per-verification properties, not from the global
			// CommonProperties, and defaults to false.
			boolean verifyByHash = BooleanUtils
					.toBoolean(verifyProperties
							.getProperty(
									"pl.pelritec.procertum.verifyByHash",
									"false"));
			// Hash mode applies only to references with no Type or with the Object type. Every
			// other reference is validated normally by ref.validate.
			if (verifyByHash
					&& (refType == null || refType
							.equals("http://www.w3.org/2000/09/xmldsig#Object"))) {
				byte[] digestValue = ref.getDigestValue();

				// check for dataSources mapped to ref id:
				ReferenceDataSource refereceData = dataSources.get(ref.getId());

				// check for dataSources mapped to URI:
				if (refereceData == null) {
					// When no source is registered under the reference Id, the reference URI is
					// tried as the key.
					refereceData = dataSources.get(ref.getURI());
				}

				if (refereceData == null) {
					// Thrown outside the try below, so a missing source reaches the caller as
					// IllegalArgumentException and is not wrapped.
					throw new IllegalArgumentException(
							"W mapie źródeł danych nie przekazano źródła danych powiązanego z przetwarzaną referencją");
				}
				// The data source bytes are taken as the ready digest itself and compared byte for
				// byte with DigestValue. No transforms are applied and no hashing is done.
				try {
					// źródło danych zawiera gotową wartość skrótu, porównywaną bez renderowania
					byte[] buffer = IOUtils.toByteArray(refereceData
							.getInputStream());
					if (Arrays.equals(digestValue, buffer)) {
						// The private fields valid_ and calculatedDigestValue_ are written by
						// reflection with access forced, so the reference carries a validated
						// state without ref.validate having run.
						FieldUtils.writeField(ref, "valid_",
								Boolean.valueOf(true), true);
						FieldUtils.writeField(ref, "calculatedDigestValue_",
								buffer, true);
						// If the bytes differ, result stays false and the check below throws with
						// the reference Id.
						result = true;
					}
				} catch (Exception e) {
					logger6.error("Błąd podczas weryfikacji referencji", e);
					// Any exception here, including a failed stream read or a failed reflective
					// write, is wrapped into UniXAdESVerifyException.
					throw new UniXAdESVerifyException(e);
				}
			} else {
				// Without hash mode the library dereferences the URI and recomputes the digest
				// through validateContext.
				result = ref.validate(validateContext);
			}
			if (!result) {
				logger6.error("Walidacja sygnatury id: {} referencja id: {} URI: {} nie powiodła się",
					new Object [] {signature.getId(), ref.getId(), ref.getURI()} );
				// A failure in either branch stops the loop; the error names both the signature Id
				// and the reference Id.
				throw new UniXAdESVerifyException(
						PKIErrorCode.UNI_XADES_VERIFY_REFERENCE_VALIDATION_FAILED,
						signature.getId(), ref.getId());
			}
			if( logger6.isDebugEnabled() )
				logger6.debug( "Walidacja sygnatury id: {} referencja id: {} URI: {} zakończona",
					new Object [] {signature.getId(), ref.getId(), ref.getURI()} );
		}
	}

	
	/**
	 * Konstruktor obiektu weryfikacyjnego zawierającego całe podpisane,
	 * powiązane lub zewnętrzne dokumenty xml podpisu typu XAdES
	 * 
	 * @param xadesDocument
	 *            strumień zawierający xml z podpisem xades
	 * @param verifyProperties
	 *            właściwości weryfikacji
	 */
	public XAdESSignatureVerifier(InputStream xadesDocument,
			VerifyProperties verifyProperties)
			throws IOException, PKIException {
		super(xadesDocument, verifyProperties);
		// Set after the superclass constructor has run, which marks this verifier's format as
		// XADES.
		this.validationDataFormat = ValidationDataFormat.XADES;
	}
	

}
