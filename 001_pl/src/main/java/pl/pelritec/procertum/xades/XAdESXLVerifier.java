/*
 * Verifies the XAdES-X-L layer of an XML signature on top of the inherited XAdES-X checks, and
 * builds that layer when it is missing. verifyElement runs the parent verification first and keeps
 * its failure instead of throwing it. It then reads task statuses from the shared check list to
 * choose a branch. One branch validates the signer's certification path from the certificate and
 * revocation values embedded in the signature, at the earliest timestamp time. The other branch,
 * for X-L and A formats, checks the embedded values for completeness against the
 * CompleteCertificateRefs and CompleteRevocationRefs references, or creates and appends them. All
 * methods work on inherited state: signatureInfo, signerCertificate, signerCertificationPath,
 * revocationCrls, revocationOcspResponses and validationDataFormat.
 */
package pl.pelritec.procertum.xades;

import iaik.cms.CMSException;
import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.xades.CRLRef;
import iaik.xml.crypto.xades.CertID;
import iaik.xml.crypto.xades.CertificateValues;
import iaik.xml.crypto.xades.CompleteCertificateRefs;
import iaik.xml.crypto.xades.CompleteRevocationRefs;
import iaik.xml.crypto.xades.EncapsulatedCRLValue;
import iaik.xml.crypto.xades.EncapsulatedOCSPValue;
import iaik.xml.crypto.xades.EncapsulatedX509Certificate;
import iaik.xml.crypto.xades.OCSPRef;
import iaik.xml.crypto.xades.QualifyingPropertiesFactory;
import iaik.xml.crypto.xades.RefsOnlyTimeStamp;
import iaik.xml.crypto.xades.RevocationValues;
import iaik.xml.crypto.xades.SigAndRefsTimeStamp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.security.auth.x500.X500Principal;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

import pl.pelritec.procertum.ObjectID;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.ocsp.OCSPUtils;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;
import pl.pelritec.procertum.util.Digest;
import pl.pelritec.procertum.util.cert.CertificateExtensionsSupport;
import pl.pelritec.procertum.util.policy.PolicyInfo;
import pl.pelritec.procertum.util.policy.XAdESPolicyInfo;
import pl.pelritec.procertum.util.tasks.Status;
import pl.pelritec.procertum.util.tasks.exceptions.TaskStatusRequirementException;
import pl.pelritec.procertum.util.tasks.sigver.SigVerCheckList;
import pl.pelritec.procertum.util.tasks.sigver.SigVerTask;
import pl.pelritec.procertum.x509.UniX509Exception;

/**
 * Each check either returns normally or throws UniXAdESVerifyException or PKIException, and
 * success is recorded as task statuses in the check list from getCheckList().
 */
class XAdESXLVerifier extends XAdesXVerifier {
	/**
	 * 
	 * <p>Metoda weryfikuje kompletność atrybutu CertificateValues względem CompleteCertificateRefs.</p>
	 * 
	 * <p>Format XML CompleteCertificateRefs wygląda następująco:<br/>
	 * <pre>
	 * {@code
	 * <xmldsig:CompleteCertificateRefs>
	 * 	<xmldsig:CertRef>
	 *		<xmldsig:CertDigest>
	 *				<xmldsig:DigestMethod Algorithm=digestMethod/>
	 *				<xmldsig:DigestValue>digestValue</xmldsig:DigestValue>
	 *		</xmldsig:CertDigest>
	 *		<xmldsig:IssuerSerial>
	 *				<xmldsig:X509IssuerName>issuerDN</xmldsig:X509IssuerName>
	 *				<xmldsig:X509SerialNumber>SerialNo</xmldsig:X509SerialNumber>
	 *		</xmldsig:IssuerSerial>
	 *	</xmldsig:CertRef>
	 *	//CertID...
	 *	//CertID...
	 * </xmldsig:CompleteCertificateRefs>}
	 * </pre></p>
	 * 
	 * <p>CertificateValues wyglada następująco:<br/>
	 * <pre>
	 * {@code 
	 * <xades:CertificateValues>
	 * 	<xades:EncapsulatedX509Certificate>encodedCertificate</xades:EncapsulatedX509Certificate>
	 * 	<xades:EncapsulatedX509Certificate>encodedCertificate</xades:EncapsulatedX509Certificate>
	 * </xades:CertificateValues>
	 * }
	 * </pre></p>
	 * 
	 * @param certificateValues element będący elementem xades:CertificateValues
	 * @throws IOException 
	 */
	@SuppressWarnings("unchecked")
	private void checkCertificateValues(CertificateValues certificateValues) throws IOException, UniXAdESVerifyException, PKIException {
		// Only the first CompleteCertificateRefs property is consulted; if several exist, the
		// later ones are ignored.
		logger7.debug("Testowanie kompletności atrybutu CertificateValues");
		CompleteCertificateRefs completeCertificateRefs = null;
		List<CompleteCertificateRefs> completeCertificateRefsList = 
			(List<CompleteCertificateRefs>)SignatureUtil.getUnsignedPropertyValues(signatureInfo, ObjectID.id_aa_ets_certificaterefs);
		if(completeCertificateRefsList.size() > 0) {
			completeCertificateRefs = completeCertificateRefsList.get(0);
		}
		// With no reference attribute there is nothing to match against, so any CertificateValues
		// content, even an empty one, is accepted.
		if(null == completeCertificateRefs) {
			logger7.debug("Brak atrybutu CompleteCertificateRefs. Atrybut CertificateValues jest kompletny");
			return;
		}
		List<CertID> certIDs = completeCertificateRefs.getCertRefs(); //listy referencji do certyfikatow wymienionych w CompleteCertificateRefs
		// An empty or null reference list is treated the same as a missing attribute.
		if(null == certIDs || 0 == certIDs.size()) {
			logger7.debug("Lista referencji w atrybucie CompleteCertificateRefs jest pusta. Atrybut CertificateValues jest kompletny");
			return;
		}
		List<EncapsulatedX509Certificate> encapsulatedX509Certificates = certificateValues.getCertificates(); //listy certyfikatow wymienionych w CertificateValues
		// A null certificate list is a structural failure. An empty list is not caught here: it
		// fails at the first reference, because no candidate can match.
		if(null == encapsulatedX509Certificates) {
			logger7.error("Pobrana lista certyfikatów z CertificateValues ma wartość null");
			throw new UniXAdESVerifyException(PKIErrorCode.UNI_XADES_VERIFY_INCOMPLETE_XADES_X_L_STRUCTURE);
		}
		
		try {
			logger7.debug("Wyszukiwanie wśród certyfikatów CertificateValues takich, które odpowiadają elementom z " +
			"CompleteCertificateRefs");
			// Every reference must be matched by at least one embedded certificate, while extra
			// certificates with no reference are allowed. The search is a linear scan, so it
			// computes up to refs × certs digests.
			for(CertID certID : certIDs) { //dla kazdego elementu referencji do certyfikatu
				logger7.debug("Szukanie certyfikatu: [Subject: " + certID.getIssuerSerial().getIssuerName() + 
						"; SerialNo: " + certID.getIssuerSerial().getSerialNumber().toString() + "]");
				boolean certFound = false;
				for(EncapsulatedX509Certificate encapsulatedX509Certificate : encapsulatedX509Certificates) { //szukanie wsrod certyfikatow
					X509Certificate cert = encapsulatedX509Certificate.getX509Certificate();
					logger7.debug("Porównanie z certyfikatem: [Subject: " + cert.getSubjectX500Principal().getName() + "]");
					// The digest is recomputed for each pair because each reference names its own
					// algorithm. A SHA-1 reference and a SHA-256 reference over the same
					// certificate need different hashes of the same DER encoding.
					byte[] certDigest = 
						Digest.digest(cert.getEncoded(), certID.getCertDigest().getDigestMethod().getAlgorithm());
					// All three must agree: the digest bytes, the serial number, and the issuer
					// name. The issuer name is parsed into an X500Principal, so equality is
					// checked on the principal rather than on the raw string form.
					if(Arrays.equals(certID.getCertDigest().getDigestValue(), certDigest) &&
							certID.getIssuerSerial().getSerialNumber().equals(cert.getSerialNumber()) &&
							new X500Principal(certID.getIssuerSerial().getIssuerName()).equals(cert.getIssuerX500Principal())) {
						// Kontrola wlaczenia rozszerzen
						CertificateExtensionsSupport.checkUnsupportedCriticalExceptions(cert);
						// The unsupported-critical-extension check runs only on the matched
						// certificate, and any exception it raises aborts the whole check before
						// the certificate is marked found.
						certFound = true;
						logger7.debug("Znaleziono szukany certyfikat");
						break;
					}
				}
				// The first unmatched reference stops the loop and is reported with its issuer
				// name and serial number.
				if(false == certFound) {
					logger7.error("Nie znaleziono szukanego certyfikatu");
					throw new UniXAdESVerifyException(
							PKIErrorCode.UNI_XADES_VERIFY_CAN_NOT_FIND_REQUIRED_ELEMENT_IN_CERTIFICATE_VALUES,
							certID.getIssuerSerial().getIssuerName(),
							certID.getIssuerSerial().getSerialNumber().toString()); //nie znaleziono szukanego certyfikatu -> atrybut nie jest kompletny
				}
			}
		} catch(NoSuchAlgorithmException ex) {
			// The library checked exceptions are rewrapped as PKIException with the exception
			// class name as the detail.
			throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
		} catch(CertificateEncodingException ex) {
			// This catch must come before the CertificateException catch, because
			// CertificateEncodingException is its subclass and Java rejects an unreachable later
			// catch.
			throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
		} catch(CertificateException ex) {
			throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
		}
	}
	
	/**
	 * <p>Metoda weryfikuje kompletność atrybutu RevocationValues względem CompleteRevocationRefs (kompletność elementu CRLValues)</p> 
	 * 
	 * <p>Format XML CompleteRevocationRefs wygląda następująco:<br/>
	 * <pre>
	 * {@code
	 * <xades:CompleteRevocationRefs>
	 * 	<xades:CRLRef>
	 * 		<xades:DigestAlgAndValue>
	 *			<xmldsig:DigestMethod Algorithm="http://www.w3.org/2000/09/xmldsig#sha1" /> 
     *			<xmldsig:DigestValue>digestValue</xmldsig:DigestValue>
     *		</xades:DigestAlgAndValue>
     *		<xades:CRLIdentifier>
     *			<xades:Issuer>issuerName</xades:Issuer> 
     *			<xades:IssueTime>dateTime</xades:IssueTime> 
     *			<xades:Number>number</xades:Number> <!--opcjonalnie//-->
     *			<xades:URI>uri</xades:URL> <!--opcjonalnie//-->
     *		</xades:CRLIdentifier>
     *	</xades:CRLRef>
     *	//CRLRef...
     *	//CRLRef...
     *</xades:CompleteRevocationRefs>
	 * 	}
	 * </pre></p>
	 * 
	 * <p>RevocationValues wyglada następująco:<br/>
	 * <pre>
	 * {@code <xades:RevocationValues>
	 * 	<xades:CRLValues>
	 * 		<xades:EncapsulatedCRLValue>encodedCrl</xades:EncapsulatedCRLValue>
	 * 		<xades:EncapsulatedCRLValue>encodedCrl</xades:EncapsulatedCRLValue>
	 * 	</xades:CRLValues>
	 * 	<xades:OCSPValues>
	 * 		<xades:EncapsulatedOCSPValue>encodedOcspResp</xades:EncapsulatedOCSPValue>
	 * 	</xades:OCSPValues>
	 * </xades:RevocationValues>
	 * }
	 * </pre></p>
	 * @param revocationValues
	 * @throws IOException 
	 */
	@SuppressWarnings("unchecked")
	private void checkCrlValues(RevocationValues revocationValues, Date signatureTime, PolicyInfo policyInfo) throws IOException, 
	UniXAdESVerifyException, PKIException {
		// Unlike the certificate check, a missing reference attribute does not return early here,
		// because the caution-period check at the end must still run on the embedded CRLs.
		logger7.debug("Testowanie kompletnośći elementu CRLValues atrybutu RevocationValues");
		CompleteRevocationRefs completeRevocationRefs = null;
		List<CompleteRevocationRefs> completeRevocationRefsList = 
			(List<CompleteRevocationRefs>)SignatureUtil.getUnsignedPropertyValues(signatureInfo, ObjectID.id_aa_ets_revocationRefs);
		if(completeRevocationRefsList.size() > 0) {
			completeRevocationRefs = completeRevocationRefsList.get(0);
		}
		
		boolean crlsNotEmpty = false;
		List<CRLRef> crlRefs = null;
		if(null == completeRevocationRefs) {
			logger7.debug("Brak atrybutu CompleteRevocationRefs. Atrybut RevocationValues jest kompletny");
		}
		else {
			crlRefs = completeRevocationRefs.getCRLRefs();
			// The flag is true only when the first CompleteRevocationRefs exists and holds at
			// least one CRLRef. It decides whether the matching loop runs at all.
			crlsNotEmpty = (crlRefs == null || crlRefs.size() == 0) ? false : true;
		}
		if(crlsNotEmpty == false) {
			logger7.debug("Lista referencji w atrybucie CompleteCRLRefs jest pusta. Element CRLValues atrybutu " +
					"RevocationValues jest kompletny");
		}
		// A null CRLValues list fails even when there are no references, since the caution-period
		// check needs a list to inspect.
		List<EncapsulatedCRLValue> encapsulatedCRLValues = revocationValues.getCRLValues(); //listy CRL wymienione w RevocationValues
		if(null == encapsulatedCRLValues) {
			logger7.debug("Lista elementów pobrana z CRLValues ma wartość null");
			throw new UniXAdESVerifyException(PKIErrorCode.UNI_XADES_VERIFY_INCOMPLETE_XADES_X_L_STRUCTURE);
		}

		try {
			if(crlsNotEmpty == true) {
				logger7.debug("Wyszukiwanie wśród list CRL w RevocationValues takich, które odpowiadają elementom " +
				"CRLRefs atrybutu CompleteRevocationRefs");
				//kazdy element listy CRLRef
				for(CRLRef crlRef : crlRefs) {
					boolean crlFound = false;
					logger7.debug("Szukanie listy CRL: [issuer: {}, issueTime: {}]", crlRef.getCRLIdentifier().getIssuer(), 
							crlRef.getCRLIdentifier().getIssuerTime());
					//szukanie wsrod list CRL
					for(EncapsulatedCRLValue encapsulatedCRLValue : encapsulatedCRLValues) {
						logger7.debug("Porównywanie z listą CRL: [issuer: {}, issueTime: {}]", 
								encapsulatedCRLValue.getCRL().getIssuerX500Principal().getName(), encapsulatedCRLValue.getCRL().getThisUpdate());
						// Each candidate CRL's DER encoding is hashed with the algorithm named by
						// the current reference, so the cost is one digest per reference–CRL pair.
						byte[] crlDigest = Digest.digest(encapsulatedCRLValue.getCRL().getEncoded(), 
								crlRef.getDigestAlgAndValue().getDigestMethod().getAlgorithm());
						
						// A match needs equal digest bytes, an equal issuer principal, and a CRL
						// thisUpdate equal to the reference's IssueTime. The time comparison uses
						// Date.equals, so both values must agree to the millisecond.
						if(Arrays.equals(crlRef.getDigestAlgAndValue().getDigestValue(), crlDigest) &&
								encapsulatedCRLValue.getCRL().getIssuerX500Principal().equals(
								new X500Principal(crlRef.getCRLIdentifier().getIssuer())) &&
								encapsulatedCRLValue.getCRL().getThisUpdate().equals(crlRef.getCRLIdentifier().getIssuerTime())) {
							crlFound = true;
							logger7.debug("Znaleziono szukaną listę CRL");
							break;
						}
					}
					// The first unmatched CRLRef aborts the check and is reported with its issuer
					// and issue time.
					if(false == crlFound) {
						logger7.error("Nie znaleziono szukanej listy CRL");
						throw new UniXAdESVerifyException(
								PKIErrorCode.UNI_XADES_VERIFY_CAN_NOT_FIND_REQUIRED_ELEMENT_IN_CRL_VALUES,
								crlRef.getCRLIdentifier().getIssuer(),
								crlRef.getCRLIdentifier().getIssuerTime().toString()); //nie znaleziono szukanego elementu CRLRef -> atrybut nie jest kompletny	
					}
				}
			}
			else{
				// When there are no CRL references, matching is skipped, but the caution-period
				// check that follows still runs on every embedded CRL.
				if(logger7.isDebugEnabled()) {
					logger7.debug("Brak CrlRefs - nie sprawdzam czy w CrlValues znajdują się CRLe wymienione w CrlRefs");
				}
			}
			//sprawdzanie wartości elementów CRLValues w czasie na cautionPeriod
			SignatureUtil.checkCrlValuesCautionPeriod(encapsulatedCRLValues, signatureTime, policyInfo.getCautionPeriodTTS());
		} catch(NoSuchAlgorithmException ex) {
			// A CRLException from decoding or re-encoding an embedded CRL becomes a PKIException
			// carrying the class name.
			throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
		} catch(CRLException ex) {
			throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
		}
	}
	
	/**
	 * <p>Metoda weryfikuje kompletność atrybutu RevocationValues względem CompleteRevocationRefs (kompletność elementu OCSPValues).
	 * </p> 
	 * 
	 * <p>Format XML CompleteRevocationRefs wygląda następująco:<br/>
	 * <pre>
	 * {@code 
	 * <xades:CompleteRevocationRefs>
	 * 	<xades:OCSPRef>
	 *		<xades:OCSPIdentifier>
	 *			<xades:ResponderID>
	 *				<xmldsig:X509SubjectName>responderID-name</xmldsig:X509SubjectName>
	 *				<xmldsig:KeyInfo>
	 *					<xmldsig:KeyName>responderID-key</xmldsig:KeyName>
	 *				</xmldsig:KeyInfo>
	 *			</xades:ResponderID>
	 *			<xades:ProducedAt>time</xades:ProducedAt>
	 *			<xades:URI>uri</xades:URI> <!--opcjonalnie//-->
	 *		</xades:OCSPIdentifier>
	 *		<xades:DigestAlgAndValue>
	 *			<xmldsig:DigestMethod Algorithm="http://www.w3.org/2000/09/xmldsig#sha1" /> 
     *			<xmldsig:DigestValue>digestValue</xmldsig:DigestValue>
     *		</xades:DigestAlgAndValue>
	 *	</xades:OCSPRef>
	 *	//OCSPRef...
	 *  //OCSPRef...
	 * </xades:CompleteRevocationRefs>
	 * 	}
	 * </pre></p>
	 * 
	 * <p>RevocationValues wyglada następująco:<br/>
	 * 
	 * <pre>
	 * {@code <xades:RevocationValues>
	 * 	<xades:CRLValues>
	 * 		<xades:EncapsulatedCRLValue>encodedCrl</xades:EncapsulatedCRLValue>
	 * 		<xades:EncapsulatedCRLValue>encodedCrl</xades:EncapsulatedCRLValue>
	 * 	</xades:CRLValues>
	 * 	<xades:OCSPValues>
	 * 		<xades:EncapsulatedOCSPValue>encodedOcspResp</xades:EncapsulatedOCSPValue>
	 * 	</xades:OCSPValues>
	 * </xades:RevocationValues>
	 * }
	 * </pre></p>
	 * @param revocationValues
	 */
	@SuppressWarnings("unchecked")
	private void checkOcspValues(RevocationValues revocationValues, Date signatureTime, PolicyInfo policyInfo) throws IOException, 
	UniXAdESVerifyException, PKIException {
		// The OCSP check mirrors the CRL check: reference matching is optional, while the
		// caution-period check always runs on the OCSPValues list.
		logger7.debug("Testowanie kompletnośći elementu OCSPValues atrybutu RevocationValues");
		CompleteRevocationRefs completeRevocationRefs = null;
		List<CompleteRevocationRefs> completeRevocationRefsList = 
			(List<CompleteRevocationRefs>)SignatureUtil.getUnsignedPropertyValues(signatureInfo, ObjectID.id_aa_ets_revocationRefs);
		if(completeRevocationRefsList.size() > 0) {
			completeRevocationRefs = completeRevocationRefsList.get(0);
		}
		boolean ocspsNotEmpty = false;
		List<OCSPRef> ocspRefs = null;
		if(null == completeRevocationRefs) {
			logger7.debug("Brak atrybutu CompleteRevocationRefs. Atrybut RevocationValues jest kompletny");
		}
		else {
			ocspRefs = completeRevocationRefs.getOCSPRefs();
			// The flag is true only when the reference attribute exists and its OCSPRef list is
			// non-null and non-empty.
			ocspsNotEmpty = null == ocspRefs || ocspRefs.size() <= 0 ? false : true; 
		}
		if(ocspsNotEmpty == false) {
			logger7.debug("Lista referencji w atrybucie CompleteOCSPRefs jest pusta. Element OCSPValues atrybutu " +
					"RevocationValues jest kompletny");
		}
		List<EncapsulatedOCSPValue> ocspValues = revocationValues.getOCSPValues();
		// A null OCSPValues list fails regardless of whether references exist.
		if(null == ocspValues) {
			logger7.debug("Lista elementów pobrana z CRLValues ma wartość null");
			throw new UniXAdESVerifyException(PKIErrorCode.UNI_XADES_VERIFY_INCOMPLETE_XADES_X_L_STRUCTURE);
		}

		try {
			// One factory per call is reused to rebuild an OCSPRef for each embedded response.
			// This yields an identifier (responder ID and producedAt) that can be compared field
			// by field with the stored reference.
			QualifyingPropertiesFactory factory = 
				QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());
			if(ocspsNotEmpty == true) {
				logger7.debug("Wyszukiwanie wśród odpowiedzi OCSP w RevocationValues takich, które odpowiadają " +
				"elementom OCSPRefs atrybutu CompleteRevocationRefs");
				for(OCSPRef ocspRef : ocspRefs) {
					boolean ocspFound = false;
					logger7.debug("Szukanie odpowiedzi OCSP: [Responder: " + ocspRef.getOCSPIdentifier().getResponderId().byName() + "]");
					for(EncapsulatedOCSPValue ocspValue : ocspValues) {
						
						// The rebuilt reference takes its identifier from the response bytes
						// themselves and the digest method from the stored reference, so both
						// sides describe the same response in the same terms.
						OCSPRef ocspRefl = factory.newOCSPRef(
								SignatureUtil.createOcspIdentifier(ocspValue.getOCSPResponse()), 
								ocspRef.getDigestAlgAndValue().getDigestMethod(),
								new ByteArrayInputStream(ocspValue.getOCSPResponse()));
						
						logger7.debug("Porównywanie z odpowiedzią OCSP: [Responder: " +
									ocspRefl.getOCSPIdentifier().getResponderId().byName() + "]");
						// The raw encoded response bytes are hashed with the reference's algorithm
						// and compared against its DigestValue.
						byte[] ocspDigest = Digest.digest(ocspValue.getOCSPResponse(), 
								ocspRef.getDigestAlgAndValue().getDigestMethod().getAlgorithm());
						//w porównaniu brak w ocspRefl opcjonalnego uri w OCSPIdentificator --- tj ocspRefl.getOCSPIdentifier().getURI()
						if(Arrays.equals(ocspRef.getDigestAlgAndValue().getDigestValue(), ocspDigest) &&
								ocspRefl.getOCSPIdentifier().getProducedAt().equals(ocspRef.getOCSPIdentifier().getProducedAt())) {
							// The responder name is compared only if the stored reference carries
							// one. A mismatch moves on to the next candidate instead of failing,
							// so another embedded response may still match.
							String sName = ocspRef.getOCSPIdentifier().getResponderId().byName();
							if(null != sName && false == sName.equals(ocspRefl.getOCSPIdentifier().getResponderId().byName())) {
								continue;
							}
							// The responder key works the same way as the name. A reference with
							// neither name nor key needs only a digest match and an equal
							// producedAt to be found.
							byte[] key = ocspRef.getOCSPIdentifier().getResponderId().byKey();
							if(null != key && false == Arrays.equals(ocspRefl.getOCSPIdentifier().getResponderId().byKey(), key)){
								continue;
							}
							ocspFound = true;
							logger7.debug("Znaleziono szukaną odpowiedź OCSP");
							break;
						}
					}
					// The first OCSPRef without a matching response aborts, reporting the
					// responder name and producedAt.
					if(false == ocspFound) {
						logger7.error("Nie znaleziono szukanej odpowiedzi OCSP");
						throw new UniXAdESVerifyException(
								PKIErrorCode.UNI_XADES_VERIFY_CAN_NOT_FIND_REQUIRED_ELEMENT_IN_OCSP_VALUES,
								ocspRef.getOCSPIdentifier().getResponderId().byName(),
								ocspRef.getOCSPIdentifier().getProducedAt().toString()); //nie znaleziono elementu OCSPRef -> atrybut nie jest kompletny	
					}
				}
			}
			else {
				if(logger7.isDebugEnabled()) {
					logger7.debug("Brak OcspRefs - nie sprawdzam czy w OcspValues znajdują się odpowiedzi OCSP wymienione w OcspRefs");
				}
			}
			//sprawdzanie wartości elementów OCSPValues w czasie na cautionPeriod
			SignatureUtil.checkOcspValuesCautionPeriod(ocspValues, signatureTime, policyInfo.getCautionPeriodTTS());
		} catch(NoSuchAlgorithmException ex) {
			// Only NoSuchAlgorithmException, raised when a reference names an unknown digest
			// algorithm, is rewrapped here.
			throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
		}
	}
	
	/**
	 * Both value elements must be present. Certificates are checked first, then CRLs, then OCSP
	 * responses, with one PolicyInfo supplying the caution period to both revocation checks. Only
	 * when all three pass is CERT_AND_REV_VALUES_OK set to SUCCEEDED.
	 */
	private void checkCertAndRevValues(CertificateValues certificateValues, RevocationValues revocationValues, Date signatureTime, XMLSignaturePolicy policy) throws IOException, UniXAdESVerifyException, PKIException {
		// Having only one of the two elements counts as an incomplete X-L structure, the same as
		// having neither.
		if(null != certificateValues && null != revocationValues) {
			checkCertificateValues(certificateValues);
			
			PolicyInfo policyInfo = new XAdESPolicyInfo(policy);
			checkCrlValues(revocationValues, signatureTime, policyInfo);
			checkOcspValues(revocationValues, signatureTime, policyInfo);
			getCheckList().putTask(SigVerTask.CERT_AND_REV_VALUES_OK, Status.SUCCEEDED);
		}
		else {
			logger7.error("Brak elementu CertificateValues lub RevocationValues");
			throw new UniXAdESVerifyException(PKIErrorCode.UNI_XADES_VERIFY_INCOMPLETE_XADES_X_L_STRUCTURE);
		}
	}
	
	/**
	 * Metoda wyszukuje ścieżkę certyfikatów na podstawie danych przekazanych w parametrach i sprawdza czy jest ona poprawna 
	 * 
	 * @param certificateValues
	 * @param revocationValues
	 * @param policy
	 * @param operatorVeto
	 * @param signatureTime
	 * @param timeStampTime
	 * @throws IOException 
	 * @throws UniX509Exception 
	 * @throws UniXAdESVerifyException 
	 * @throws PKIException 
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected void validateCertificationPath(CertificateValues certificateValues, RevocationValues revocationValues,
			XMLSignaturePolicy policy, boolean operatorVeto, Date signatureTime, Date timeStampTime) throws IOException, UniX509Exception, UniXAdESVerifyException, PKIException {
		// CRLs and OCSP responses go into raw lists, because they are passed on as mixed library
		// objects to the caution-period and path checks.
		List<X509Certificate> certs = new ArrayList<X509Certificate>();
		List crls = new ArrayList();
		List ocsps = new ArrayList();
		
		List<EncapsulatedX509Certificate> certList = null;
		// A null CertificateValues leaves the certificate list empty, so the path is then built
		// from the signer certificate and the store alone.
		if(null != certificateValues) {
			certList = certificateValues.getCertificates();
		}
		if(null != certList) {
			for(EncapsulatedX509Certificate value : certList) {
				certs.add(value.getX509Certificate());
			}
		}

		// revocationValues is dereferenced without a null check. The caller in this class invokes
		// this method only after checkCertAndRevValues, which throws when either element is null.
		List<EncapsulatedCRLValue> encapsulatedCRLValues = revocationValues.getCRLValues();
		if(null != encapsulatedCRLValues) {
			for(EncapsulatedCRLValue encapsulatedCrl : encapsulatedCRLValues) {
				crls.add(encapsulatedCrl.getCRL());
			}
		}

		try {			
			List<EncapsulatedOCSPValue> encapsulatedOCSPValues = revocationValues.getOCSPValues();
			if(null != encapsulatedOCSPValues) {
				for(EncapsulatedOCSPValue encapsulatedOcsp : encapsulatedOCSPValues) {
					// Each embedded OCSP response is parsed into a basic OCSP response object. A
					// parse failure surfaces as CMSException and is rewrapped.
					ocsps.add(OCSPUtils.getBasicOCSPResponseFromBytes(encapsulatedOcsp.getOCSPResponse()));
				}
			}
		} catch (CMSException ex) {
			throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
		}	

		// The path for signerCertificate is looked up through the shared store manager, with the
		// embedded certificates as additional candidates.
		CertificationPath certPath = UniCertificateStoreManagerFactory.getInstance().getCertificationPath(certs, signerCertificate);
		XAdESPolicyInfo policyInfo = new XAdESPolicyInfo(policy);
		// The caution period of the collected CRLs and OCSP responses is checked against
		// signatureTime before the path itself is verified.
		SignatureUtil.validateCautionPeriod(crls, ocsps, signatureTime, policyInfo);
		// Path verification is given both the signature time and the timestamp time, along with
		// the embedded certificates, CRLs, OCSP responses and the operator veto flag.
		XAdESPolicyChecker.verifyCertificationPathWithCaution(
				policy, certPath, signatureTime, timeStampTime, certs, crls, ocsps, operatorVeto);
	}
	
	/**
	 * Metoda dodaje do obiektu SignatureInfo (pole signatureInfo) dodatkowe atrybuty niezbędne do przekształcenia struktury do postaci XAdES-X-L
	 * 
	 * @throws IOException 
	 * @throws UniXAdESVerifyException 
	 * @throws PKIException 

	 */
	private void createTimeStampStructure(XMLSignaturePolicy policy, boolean operatorVeto) throws IOException, UniXAdESVerifyException, PKIException {
		// Values are added only when no archive timestamp of either kind exists. Appending new
		// attributes after one is refused with a RuntimeException rather than a PKIException.
		try {
			logger7.info("Tworzenie struktury XAdES-XL podpisu");
			List<?> values = SignatureUtil.getUnsignedPropertyValues(signatureInfo, ObjectID.id_aa_ets_archiveTimestamp);
			if(null != values && false == values.isEmpty()) {
				throw new RuntimeException("Nie można dodać atrybutu innego niż archiwalny znacznik czasu " +
						"ponieważ podpis posiada archiwalny znacznik czasu id_aa_ets_archiveTimestamp");
			}
			values = SignatureUtil.getUnsignedPropertyValues(signatureInfo, ObjectID.id_aa_ets_archiveTimestamp2);
			if(null != values && false == values.isEmpty()) {
				throw new RuntimeException("Nie można dodać atrybutu innego niż archiwalny znacznik czasu " +
						"ponieważ podpis posiada archiwalny znacznik czasu id_aa_ets_archiveTimestamp2");
			}
			// The earliest signature time drives both the collection of validation data and the
			// caution-period checks of the values built from it.
			final Date signTime = SignatureUtil.getEarliestSignatureTime(signatureInfo);
			// This call must precede the reads of signerCertificationPath, revocationCrls and
			// revocationOcspResponses below, since those fields are the input to the new elements.
			collectValidationData(policy, operatorVeto, signTime);
			final List<?> certificateRefList = SignatureUtil.getUnsignedPropertyValues(signatureInfo, ObjectID.id_aa_ets_certificaterefs);
			CompleteCertificateRefs refs = null;
			if(certificateRefList.size() > 0) {
				refs = (CompleteCertificateRefs)certificateRefList.get(0);
			}
			// If references already exist, they are checked against the collected path before
			// values are built from that path.
			if(null != refs) {
				checkCertificateRefs(refs, this.signerCertificationPath);
			}
			// tworzenie struktury xades:CertificateValues
			logger7.debug("Dodanie atrybutów CertificateValues i RevocationValues do podpisu");
			// One random suffix is shared by both new elements, so each call produces fresh IDs
			// that still pair the two elements with each other.
			final String idSuffix = "-" + UUID.randomUUID().toString();
			final CertificateValues certificateValues = SignatureUtil.createCertificateValuesFromPath(this.signerCertificationPath, idSuffix);
			final RevocationValues revocationValues = SignatureUtil.createRevocationValues(this.revocationCrls, this.revocationOcspResponses, idSuffix);
			// The freshly built values go through the same completeness and caution-period checks
			// as values received in a signature before anything is appended.
			checkCertificateValues(certificateValues);
			final PolicyInfo policyInfo = new XAdESPolicyInfo(policy);
			checkCrlValues(revocationValues, signTime, policyInfo);
			checkOcspValues(revocationValues, signTime, policyInfo);
			// Only the certificate and revocation values are appended; the two null arguments add
			// nothing else. validationValuesContext comes from the inherited state.
			signatureInfo.appendValidationValues(certificateValues, revocationValues, null, null, validationValuesContext);
			getCheckList().putTask(SigVerTask.CERT_AND_REV_VALUES_ADDING, Status.SUCCEEDED);
			logger7.debug("Dodanie atrybutów CertificateValues i RevocationValues do podpisu zakończone");
			logger7.info("Tworzenie struktury XAdES-XL podpisu zakończone");
		} catch(MarshalException ex) {
			throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
		} catch(XMLSignatureException ex) {
			throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName()); 
		} catch (CRLException ex) {
			throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
		} catch (InvalidAlgorithmParameterException ex) {
			throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
		} catch (NoSuchAlgorithmException ex) {
			throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
		}
	}

	/**
	 * Metoda weryfikuje poprawność wszystkich komponentów struktury XAdES-XL dla obiektu klasy SignatureInfo
	 * 
	 * @throws IOException 
	 * @throws UniXAdESVerifyException 
	 * @throws PKIException 
	 */
	@Override
	protected void verifyElement(Element signatureElement, boolean nestedSignature, XMLSignaturePolicy policy, boolean operatorVeto) throws IOException, UniXAdESVerifyException, PKIException {
		/* Weryfikacja struktury XADES-X w jezyku XML
		 * Sprawdzanie zgodnosci podpisu z polityka podpisu
		 * Weryfikacja matematyczna
		 */
		SigVerCheckList taskList = getCheckList();
		// This task is registered before the parent runs, and is later set to SUCCEEDED only on
		// the values-based path-validation branch.
		taskList.putTasks(
				new SigVerTask[] {
						SigVerTask.SIGNER_CERT_PATH_TST_TIME_ON_VALUES_STATUS_VERIFICATION
				});
		// A parent failure is held rather than thrown, so this stage can still decide the outcome.
		// It is rethrown wherever the X-L data cannot compensate.
		PKIException xadesVerificationStatus = null;
		try {
			super.verifyElement(signatureElement, nestedSignature, policy, operatorVeto);
		} catch(PKIException ex) {
			xadesVerificationStatus = ex;
		} catch(Exception ex) {
			// Any non-PKI exception from the parent is wrapped, so later code only ever rethrows a
			// PKIException.
			xadesVerificationStatus = new PKIException(ex);
		}
		
		// Sprawdzenie czy weryfikacja mialaby sens
		try {
			// Without integrity, policy/structure and path-building success, nothing further is
			// attempted. require signals a failed or missing task with
			// TaskStatusRequirementException.
			taskList.require(Status.SUCCEEDED, 
					new SigVerTask[] {
					SigVerTask.INTEGRITY_VERIFICATION,
					SigVerTask.SIGNATURE_POLICY_AND_STRUCTURE_VERIFICATION,
					SigVerTask.SIGNER_CERT_PATH_BUILDING
			});
		} catch (TaskStatusRequirementException ex) {
			// The parent failure is preferred as the reported cause. A requirement failure with no
			// recorded parent exception is reported as an internal inconsistency.
			if(null != xadesVerificationStatus) {
				throw xadesVerificationStatus;
			} else {	// Nie powinno mieć miejsca
				throw new RuntimeException("One of required tasks did not succeed without throwing an exception", ex);
			}
		}
		
		CertificateValues certificateValues = SignatureUtil.getCertificateValues(signatureInfo);
		RevocationValues revocationValues = SignatureUtil.getRevocationValues(signatureInfo);
		
		// This branch is taken when the signer's path status was confirmed neither now nor at the
		// timestamp time. Example: both statuses are FAILED, and the signature timestamp path's
		// current status is SUCCEEDED, so validation falls back to the embedded values.
		if(false == Status.SUCCEEDED.equals(taskList.getTaskInfo(SigVerTask.SIGNER_CERT_PATH_CURRENT_STATUS_VERIFICATION)) &&
				false == Status.SUCCEEDED.equals(taskList.getTaskInfo(SigVerTask.SIGNER_CERT_PATH_TST_TIME_STATUS_VERIFICATION))) {
			// Status ścieżki podpisującego niepotwierdzony - weryfikacja na podstawie wartości zawartych w podpisie w czasie znacznika czasu
			if(false == Status.SUCCEEDED.equals(taskList.getTaskInfo(SigVerTask.SIGNATURE_TST_CERT_PATH_CURRENT_STATUS_VERIFICATION)) &&
					false == Status.SUCCEEDED.equals(taskList.getTaskInfo(SigVerTask.SIGNATURE_TST_CERT_PATH_X_T1_TIME_STATUS_VERIFICATION))) {
				throw xadesVerificationStatus;
			}
			// Without any embedded values there is nothing to validate against, so the parent
			// failure is rethrown.
			if(null == certificateValues && null == revocationValues) {
				throw xadesVerificationStatus;
			}
			RefsOnlyTimeStamp refsOnlyTT = null;
			// Only timestamps whose current verification succeeded contribute a candidate time; an
			// unverified one stays null.
			if(Status.SUCCEEDED.equals(taskList.getTaskInfo(SigVerTask.REFS_ONLY_TIMESTAMP_CURRENT_VERIFICATION))) {
				refsOnlyTT = SignatureUtil.getEarliestRefsOnlyTimeStamp(signatureInfo);
			}
			SigAndRefsTimeStamp sigAndRefsTT = null;
			if(Status.SUCCEEDED.equals(taskList.getTaskInfo(SigVerTask.SIG_AND_REFS_TIMESTAMP_CURRENT_VERIFICATION))) {
				sigAndRefsTT = SignatureUtil.getEarliestSigAndRefsTimeStamp(signatureInfo);
			}
			// The time is chosen from the RefsOnly and SigAndRefs timestamps kept above and passed
			// to path verification as the timestamp time.
			Date timeStampTime = SignatureUtil.getEarliestTime(refsOnlyTT, sigAndRefsTT);
			Date earliestSignatureTime = SignatureUtil.getEarliestSignatureTime(signatureInfo);
			
			// Completeness is checked before path validation, which also guarantees that both
			// value elements are non-null when validateCertificationPath reads them.
			checkCertAndRevValues(certificateValues, revocationValues, earliestSignatureTime, policy);
			validateCertificationPath(certificateValues, revocationValues, policy, operatorVeto, earliestSignatureTime, timeStampTime);
			taskList.putTask(SigVerTask.SIGNER_CERT_PATH_TST_TIME_ON_VALUES_STATUS_VERIFICATION, Status.SUCCEEDED);
		} else {
			// Formats other than the three X-L variants and XADES_A end here: the method returns
			// normally if the parent passed, and otherwise rethrows the parent failure.
			if(false == ValidationDataFormat.XADES_X_LONG.equals(validationDataFormat) && false == ValidationDataFormat.XADES_X_LONG_TYPE_1.equals(validationDataFormat) &&
						false == ValidationDataFormat.XADES_X_LONG_TYPE_2.equals(validationDataFormat) && false == ValidationDataFormat.XADES_A.equals(validationDataFormat)) {
				if(null == xadesVerificationStatus) {
					return;
				}
				throw xadesVerificationStatus;
			}
			try {
				// CertificateRefs, RevocationRefs
				if(ValidationDataFormat.XADES_X_LONG_TYPE_1.equals(validationDataFormat)) {
					// Type 1 additionally requires a valid SigAndRefs timestamp and type 2 a valid
					// RefsOnly timestamp. Plain X-L needs only complete references, and XADES_A
					// adds no requirement here.
					taskList.require(Status.SUCCEEDED, new SigVerTask[] {
							SigVerTask.CERT_AND_REV_REFS_OK, // Kompletność części referencyjnej (CertificateRefs i RevocationRefs)
							SigVerTask.SIG_AND_REFS_TIMESTAMP_INTEGRITY_VERIFICATION, SigVerTask.SIG_AND_REFS_TIMESTAMP_CURRENT_VERIFICATION });
				} else if(ValidationDataFormat.XADES_X_LONG_TYPE_2.equals(validationDataFormat)) {
					taskList.require(Status.SUCCEEDED,  new SigVerTask[] { 
							SigVerTask.CERT_AND_REV_REFS_OK,  // Kompletność części referencyjnej
							SigVerTask.REFS_ONLY_TIMESTAMP_INTEGRITY_VERIFICATION,  
							SigVerTask.REFS_ONLY_TIMESTAMP_CURRENT_VERIFICATION });
				} else if(ValidationDataFormat.XADES_X_LONG.equals(validationDataFormat)) {
					taskList.require(Status.SUCCEEDED, new SigVerTask[] {
							SigVerTask.CERT_AND_REV_REFS_OK // Kompletność części referencyjnej
					});
				}
				// When both elements are absent they are built and appended. When only one is
				// present, checkCertAndRevValues throws for an incomplete structure.
				if(null == certificateValues && null == revocationValues) {
					// Lack of CertificateValues and RevocationValues
					createTimeStampStructure(policy, operatorVeto);
				} else  {
					// At least one of CertificateValues and RevocationValues is present - check for completeness
					checkCertAndRevValues(certificateValues, revocationValues, SignatureUtil.getEarliestSignatureTime(signatureInfo), policy);
				}
				// The task is set on both sub-branches. After createTimeStampStructure this is the
				// only place CERT_AND_REV_VALUES_OK is recorded.
				taskList.putTask(SigVerTask.CERT_AND_REV_VALUES_OK, Status.SUCCEEDED);
			} catch(TaskStatusRequirementException ex) {
				// A failed requirement is logged only at debug level, and the parent failure is
				// rethrown as the visible cause.
				logger7.debug("", ex);
				throw xadesVerificationStatus;
			}
		}
	}
	
	public XAdESXLVerifier(InputStream is, VerifyProperties vp, ValidationDataFormat vdf) throws IOException, PKIException {
		super(is, vp, vdf);
		// The format is stored again after the parent constructor, because verifyElement branches
		// on validationDataFormat.
		this.validationDataFormat = vdf;
	}

	/**
	 * The logger is named after this class, so its messages can be filtered apart from the parent
	 * verifier's.
	 */
	private static final Logger logger7 = LoggerFactory.getLogger(XAdESXLVerifier.class);
}
