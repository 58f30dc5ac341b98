package pl.pelritec.procertum.etsi;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.IA5String;
import iaik.asn1.NULL;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CMSContentType;
import iaik.cms.attributes.CounterSignature;
import iaik.cms.attributes.SigningTime;
import iaik.smime.attributes.SignatureTimeStampToken;
import iaik.smime.ess.ContentHints;
import iaik.smime.ess.SigningCertificate;
import iaik.smime.ess.SigningCertificateV2;
import iaik.tsp.TimeStampToken;
import iaik.x509.X509Certificate;
import iaik.x509.attr.AttributeCertificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;
import pl.pelritec.pki.electronicsignaturepolicies.sigver.CertRefReq;
import pl.pelritec.procertum.BaseProperties;
import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.tst.UniTST;
import pl.pelritec.procertum.tst.UniTSTException;
import pl.pelritec.procertum.tst.UniTSTFactory;
import pl.pelritec.procertum.util.Base64;
import pl.pelritec.procertum.util.cert.CertificateExtensionsSupport;
import pl.pelritec.procertum.util.internet.MIMEUtils;
import pl.pelritec.procertum.util.policy.ETSIPolicyInfo;
import pl.pelritec.procertum.util.policy.PolicyInfoUtil;

import pelritec.x509.attr.CertificateValues;
import pelritec.x509.attr.CommitmentTypeIndication;
import pelritec.x509.attr.CompleteCertificateRefs;
import pelritec.x509.attr.SignaturePolicyId;

/**
 * Klasa pomocnicza ze statycznymi metodami do obslugi atrybutow specyficznych
 * dla podpisow formatow zgodnych z ETSI.
 * 
 */
class EtsiSignatureAttributes {

	private static final Logger logger = LoggerFactory.getLogger(EtsiSignatureAttributes.class);

	/**
	 * Dodanie atrybutow podpisanych do struktury reprezentujacej podpis.
	 * 
	 * @param signatureToSign struktura reprezentujaca podpis ({@link SignerInfo} lub {@link CounterSignature})
	 * @param signaturePolicy polityka podpisu {@link SignaturePolicy}
	 * @param usedSignCertificate uzyty certyfikat podpisu {@link X509Certificate} 
	 * @param signProperties
	 * @throws CMSException
	 * @throws NoSuchAlgorithmException 
	 * @throws CertificateException 
	 * @throws CodingException 
	 * @throws KeyStoreException 
	 * @throws UniCertificateStoreManagerException 
	 * @throws IOException 
	 * @throws PKIException 
	 * @throws InvalidKeyException 
	 * @throws NoSuchProviderException 
	 */
	static void addSignedAttributes2(Object signatureToSign, SignaturePolicy signaturePolicy, X509Certificate usedSignCertificate, SignProperties signProperties) throws 
		CMSException, NoSuchAlgorithmException, CertificateException, KeyStoreException, UniCertificateStoreManagerException, IOException, PKIException, InvalidKeyException, NoSuchProviderException, CodingException {
		
		logger.debug("Dodawanie atrybutów podpisanych");
		
		//Sprawdzenie czy podpis jest instancja jednej z dopuszczalnych klas
		boolean isSignatureToSignSupported = (
				signatureToSign instanceof SignerInfo
			|| signatureToSign instanceof CounterSignature);
		
		if (!isSignatureToSignSupported) {
			throw new IllegalArgumentException("signatureToSign must be instance of SignerInfo or CounterSignature");
		}
		
		//Dodanie wymaganych atrybutow
		addMandatorySignedAttributes(signatureToSign, signaturePolicy, usedSignCertificate, signProperties);
		
		// Set when the policy itself mandates contentHint, so that the optional block further down
		// does not add a second ContentHints attribute.
		boolean isContentHintPresent = false;
		
		try {
			//Dodanie opcjonalnych/uzupelniajacych atrybutow ES
			Vector<ObjectID> mandatedSignedAttrsOids = signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSignerAndVerifierRules().getSignerRules().getMandatedSignedAttr().getObjectsIDs();

			List<Attribute> attributes = new ArrayList<Attribute>();
			for (ObjectID oid : mandatedSignedAttrsOids) {
				
				//Pominiecie oboowiazkowych atrybutow SigCertificate, ContentType, MessageDigest (SigningTime dodawany)
				if (oid.equals(ObjectID.messageDigest)) {
					//Wartosc generowana podczas dodawania atrybutow podpisywanych)
					continue;
				} 
				
				Attribute attribute = null;
				// contentType is already added by addMandatorySignedAttributes, and only for
				// SignerInfo. A CounterSignature therefore never carries it.
				if (oid.equals(ObjectID.contentType)) {
					//Obowiazkowy, dodawany w przypadku SignerInfo
					continue;
				} else if (oid.equals(ObjectID.signingTime)) {
					//Wygenerowanie czasu podpisu
					SigningTime signingTime = new SigningTime();
					// Each SigningTime is taken when this line runs, so two signatures built a
					// second apart get different times.
					attribute = new Attribute(signingTime);
				} else if (oid.equals(ObjectID.signingCertificate)
						|| oid.equals(SigningCertificateV2.oid)
						|| oid.equals(pl.pelritec.procertum.ObjectID.policyId) ) {
					//Juz obsluzone (wymagane atrybuty)
					continue;
				} else if (oid.equals(ObjectID.contentHint)) {
					String fileName = signProperties.getProperty("content.filename");
					String description = signProperties.getProperty("content.description");
					String contentType = signProperties.getProperty("content.type");
					
					// When the policy mandates contentHint, a file name is required and its
					// absence fails the signing. This differs from the optional path below, which
					// silently skips it.
					if (StringUtils.isBlank(fileName)) {
						throw new IllegalArgumentException("Nie ustawiono parametru SignProperties.CONTENT_FILENAME");
					}
					
					String contentDescription = MIMEUtils.createMimeContentDescription(fileName, contentType, description);
					ContentHints contentHint = new ContentHints(pl.pelritec.procertum.ObjectID.signedFile);
					contentHint.setContentDescription(contentDescription);
					isContentHintPresent = true;
					attribute = new Attribute(contentHint);
				} else {
					//Nieobslugiwany atrybut
					throw new UniETSIException(PKIErrorCode.UNI_ETSI_NOT_SUPPORTED_SIGNATURE_POLICY, oid.toString());
				}
				attributes.add(attribute);
			}

			//Gdy w polityce nie zaznaczono jako attribut wymagany dodaj go jesli
			//parametr pl.pelritec.procertum.etsi.addContentHintIfContentFilenameProvided jest ustawiony na true
			//oraz jesli ustawiono parametr SignProperties.CONTENT_FILENAME. W przypadku ustawienia parametru na false
			//podanie parametru SignProperties.CONTENT_FILENAME nie powoduje dodatkowej akcji
			boolean insertProvidedContentHint = BooleanUtils.toBoolean(signProperties.getProperty("pl.pelritec.procertum.etsi.addContentHintIfContentFilenameProvided", "true"));
			if (!isContentHintPresent && insertProvidedContentHint) {
				String fileName = signProperties.getProperty("content.filename");
				if (StringUtils.isNotBlank(fileName)) {
					String description = signProperties.getProperty("content.description");
					String contentType = signProperties.getProperty("content.type");
					String contentDescription = MIMEUtils.createMimeContentDescription(fileName, contentType, description);
					ContentHints contentHint = new ContentHints(pl.pelritec.procertum.ObjectID.signedFile);
					contentHint.setContentDescription(contentDescription);
					Attribute attribute = new Attribute(contentHint);
					attributes.add(attribute);
				}
			}

			//signerDeclaration
			String signerDeclaration = signProperties.getProperty("pl.pelritec.procertum.sign.signer.declaration", null);
			if (StringUtils.isNotBlank(signerDeclaration)) {
				ContentHints hints = new ContentHints(pl.pelritec.procertum.ObjectID.signersDeclaration);
				hints.setContentDescription(signerDeclaration);
				Attribute attr = new Attribute(hints);
				attributes.add(attr);
			}
			
			addCommitmentTypeIndication(attributes, signProperties);
			addAttributeCertificate(attributes, signProperties);
			
			// The attributes are appended after the mandatory ones already placed on the signature
			// by addMandatorySignedAttributes.
			Attribute[] attrs = attributes.toArray(new Attribute[attributes.size()]);
			if (signatureToSign instanceof SignerInfo) {
				((SignerInfo)signatureToSign).addSignedAttributes(attrs);
			} else if (signatureToSign instanceof CounterSignature) {
				((CounterSignature)signatureToSign).addSignedAttributes(attrs);
			}
		} catch (CodingException e) {
			logger.error("Błąd podczas dodawania atrybutów podpisanych do struktury SignerInfo", e);
			// EncoderException and CodingException both surface as CMSException. Only the message
			// is kept; the cause is logged but not chained.
			throw new CMSException(e.getMessage());
		} catch (EncoderException e) {
			logger.error("Błąd podczas dodawania atrybutów podpisanych do struktury SignerInfo", e);
			throw new CMSException(e.getMessage());
		}
		logger.debug("Dodawanie atrybutów podpisanych zakończone");
	}
	
	/**
	 * Adds the attribute certificate given in Base64 under id_aa_ets_signerAttr. The attribute is
	 * skipped only when the property is null; an empty or malformed value fails at decoding or
	 * parsing.
	 */
	private static void addAttributeCertificate(List<Attribute> attributes, SignProperties signProperties) throws CertificateException, IOException {
		String attributeCertBase64 = signProperties.getProperty("pl.pelritec.procertum.sign.attribute.certificate", null);
		if (attributeCertBase64 != null) {
			byte acAsBytes[] = Base64.decode(attributeCertBase64);
			AttributeCertificate attrCert = new AttributeCertificate(acAsBytes);// throws CertificateException
			ASN1Object idasn = attrCert.toASN1Object();
			
			Attribute attr = new Attribute(pl.pelritec.procertum.ObjectID.id_aa_ets_signerAttr, new ASN1Object[] { idasn });
			attributes.add(attr);
		}
	}
	
	/**
	 * Maps a property value to a commitment type OID. Matching is exact and case-sensitive, so an
	 * unknown or null value adds no attribute instead of failing.
	 */
	private static void addCommitmentTypeIndication(List<Attribute> attributes, SignProperties signProperties) throws CodingException {
		String commitmentTypeIndicationVal = signProperties.getProperty("pl.pelritec.procertum.sign.commitmentTypeIndication", null);
		ObjectID commitmentTypeId = null;
		if ("PROOF_OF_APPROVAL".equals(commitmentTypeIndicationVal)) {
			commitmentTypeId = CommitmentTypeIndication.proofOfApproval;
		}
        if ("PROOF_OF_CREATION".equals(commitmentTypeIndicationVal)) {
        	commitmentTypeId = CommitmentTypeIndication.proofOfCreation ;
        }
        if ("PROOF_OF_DELIVERY".equals(commitmentTypeIndicationVal)) {
        	commitmentTypeId = CommitmentTypeIndication.proofOfDelivery;
        }
        if ("PROOF_OF_ORIGIN".equals(commitmentTypeIndicationVal)) {
        	commitmentTypeId = CommitmentTypeIndication.proofOfOrigin ;
        }
        if ("PROOF_OF_RECEIPT".equals(commitmentTypeIndicationVal)) {
        	commitmentTypeId = CommitmentTypeIndication.proofOfReceipt;
        }
        if ("PROOF_OF_SENDER".equals(commitmentTypeIndicationVal)) {
        	commitmentTypeId = CommitmentTypeIndication.proofOfSender ;
        }
        if (commitmentTypeId != null) {
            CommitmentTypeIndication commitmentIndication = new CommitmentTypeIndication(commitmentTypeId);
            Attribute attr = new Attribute(CommitmentTypeIndication.objectID, new ASN1Object[] { commitmentIndication.toASN1Object()});
            attributes.add(attr);
        }
	}
	
	/**
	 * Dodanie wymaganych atrybutow podpisanych dla struktury reprezentujacej podpis ({@link SignerInfo} lub {@link CounterSignature}).
	 * 
	 * @param signatureToSign struktura reprezentujaca podpis ({@link SignerInfo} lub {@link CounterSignature})
	 * @param signaturePolicy polityka podpisu {@link SignaturePolicy}
	 * @param usedSignCertificate uzyty certyfikat podpisu
	 * @throws InvalidKeyException 
	 * @throws NoSuchAlgorithmException 
	 * @throws NoSuchProviderException 
	 * @throws CertificateException 
	 * @throws KeyStoreException 
	 * @throws UniCertificateStoreManagerException 
	 * @throws CodingException 
	 * @throws IOException 
	 * @throws PKIException 
	 */
	private static void addMandatorySignedAttributes(Object signatureToSign, SignaturePolicy signaturePolicy, X509Certificate usedSignCertificate, SignProperties signProperties) 
		throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException, KeyStoreException, UniCertificateStoreManagerException, CodingException, IOException, PKIException {
		logger.debug("Dodawanie obowiązkowych atrybutów podpisanych");
		//Sprawdzenie czy podpis jest instancja jednej z dopuszczalnych klas
		boolean isSignatureToSignSupported = (
				signatureToSign instanceof SignerInfo
			|| signatureToSign instanceof CounterSignature);
		
		if (!isSignatureToSignSupported) {
			throw new IllegalArgumentException("signatureToSign must be instance of SignerInfo or CounterSignature");
		}
		List<iaik.asn1.structures.Attribute> mandatorySignedAttributes = new ArrayList<iaik.asn1.structures.Attribute>();
  
		iaik.asn1.structures.Attribute attribute;
		ASN1Object atributeValue = null;

		//U signerInfo dodajemy obowiazkowo CMSContentType
		if (signatureToSign instanceof SignerInfo) {
			CMSContentType cmsContentTypeAttribute = new CMSContentType(ObjectID.cms_data);
			attribute = new Attribute(cmsContentTypeAttribute);
			mandatorySignedAttributes.add(attribute);
		}

		SigningCertificateV2 signingCertificateV2 = null;
		SigningCertificate signingCertificate = null;

		// SigningCertificateV2 is chosen either by the property (default false) or because the
		// policy mandates it. The policy can force V2 on, but the property can never force it off.
		boolean useSigningCertificateV2 = BooleanUtils.toBoolean(signProperties.getProperty("pl.pelritec.procertum.etsi.useSigningCertificateV2", "false"));
		if (signaturePolicy.getSignPolicyInfo().
				getSignatureValidationPolicy().
				getCommonRules().
				getSignerAndVerifierRules().
				getSignerRules().
				getMandatedSignedAttr().
				getObjectsIDs().contains(SigningCertificateV2.oid)) {
			useSigningCertificateV2 = true;
		}

		if (useSigningCertificateV2) {
			// The cast holds because buildSigningCertificate returns a SigningCertificateV2
			// whenever its last argument is true.
			signingCertificateV2 = (SigningCertificateV2)buildSigningCertificate(usedSignCertificate, signaturePolicy, true);
			atributeValue = signingCertificateV2.toASN1Object();
			attribute = new Attribute(SigningCertificateV2.oid, new ASN1Object[] { atributeValue });
		} else {
			signingCertificate = buildSigningCertificate(usedSignCertificate, signaturePolicy, false);
			atributeValue = signingCertificate.toASN1Object();
			attribute = new Attribute(ObjectID.signingCertificate, new ASN1Object[] { atributeValue });
		}
		mandatorySignedAttributes.add(attribute);

		boolean forcePolicyIdentifier = false;

		//Czy atrybut jest wymagany (mandatory)
		ETSIPolicyInfo policyInfo = new ETSIPolicyInfo(signaturePolicy);
		List<ObjectID> mandatorySignedAttributeOIDs = policyInfo.getMandatedSignedAttr();
		// The policy id is written in full when the policy mandates it, or when forceAddPolicyId
		// is true (default false).
		if (mandatorySignedAttributeOIDs.contains(pl.pelritec.procertum.ObjectID.policyId)) {
			forcePolicyIdentifier = true;
		}

		//Jesli jest ustawiony parametr pl.pelritec.procertum.etsi.forceAddPolicyId
		//Atrybut podpisany zostanie dodany nawet jesli nie jest oznaczony jako
		//mandatory w polityce podpisu
		if (!forcePolicyIdentifier 
				&& BooleanUtils.toBoolean(signProperties.getProperty("pl.pelritec.procertum.etsi.forceAddPolicyId", "false"))) {
			forcePolicyIdentifier = true;
		}

		if (forcePolicyIdentifier) {
			// Obsluga identyfikatora polityki podpisu (wraz z Policy Qualifiers)
			// Pierwszy argument jest to object identifier polityki podpisu
			// Drugi argument algorytm skrotu polityki
			// Trzeci argument wartosc skrotu polityki
			SignaturePolicyId signPolicyId = new SignaturePolicyId(
					signaturePolicy.getSignPolicyInfo().getSignPolicyIdentifier(),
					signaturePolicy.getSignPolicyHashAlg(),
					new OCTET_STRING(signaturePolicy.getSignPolicyHash()));	
			String sigPolicyQualifier = PolicyInfoUtil.getPolicyURL(signaturePolicy);
			// The policy URL is added as a qualifier only when one is found; without it, the
			// attribute holds just the OID and hash.
			if (sigPolicyQualifier != null) {
				signPolicyId.setSigPolicyQualifiers(new IA5String[] { new IA5String(sigPolicyQualifier) });
			}
			atributeValue = signPolicyId.toASN1Object();
			attribute = new Attribute(pl.pelritec.procertum.ObjectID.policyId, new ASN1Object[] { atributeValue });
			mandatorySignedAttributes.add(attribute);
		} else {
			// With compatibility mode on (the default) and no real policy id, a policyId attribute
			// with a NULL value is still written. Setting the property to false omits the
			// attribute entirely.
			if (BooleanUtils.toBoolean(signProperties.getProperty("pl.pelritec.procertum.etsi.compatibilityMode", "true"))) {
				attribute = new Attribute(pl.pelritec.procertum.ObjectID.policyId, new ASN1Object[] { new NULL()});
				mandatorySignedAttributes.add(attribute);				
			}
		}

		Attribute[] attrs = mandatorySignedAttributes.toArray(new Attribute[mandatorySignedAttributes.size()]);
		if (signatureToSign instanceof SignerInfo) {
			((SignerInfo)signatureToSign).addSignedAttributes(attrs);
		} else if (signatureToSign instanceof CounterSignature) {
			((CounterSignature)signatureToSign).addSignedAttributes(attrs);
		}
		logger.debug("Dodawanie obowiązkowych atrybutów podpisanych zakończone");
	}
	
	/**
	 * Budowanie atrybutu 'SigningCertificate'/'SigningCertificateV2" dla 
	 * certyfikatu podpisu oraz odpowiednie referencje na certyfikaty tworzace jego sciezke.
	 * 
	 * @param signCertificate
	 * @param signaturePolicy
	 * @param useSigningCertificateV2
	 * @return
	 * @throws NoSuchAlgorithmException
	 * @throws CodingException
	 * @throws InvalidKeyException
	 * @throws NoSuchProviderException
	 * @throws CertificateException
	 * @throws KeyStoreException
	 * @throws UniCertificateStoreManagerException
	 * @throws IOException
	 * @throws PKIException
	 */
	private static SigningCertificate buildSigningCertificate(X509Certificate signCertificate, SignaturePolicy signaturePolicy, boolean useSigningCertificateV2) 
		throws NoSuchAlgorithmException, CodingException, InvalidKeyException, NoSuchProviderException, CertificateException, KeyStoreException, UniCertificateStoreManagerException, IOException, PKIException {
		SigningCertificate signingCertificate = null;
		CertRefReq reqSignedCertRef = null;
		// Any NullPointerException while walking the policy is taken to mean no
		// certificate-reference rule, and falls back to referencing the signer certificate only.
		try {
			reqSignedCertRef = signaturePolicy.getSignPolicyInfo()
					.getSignatureValidationPolicy().getCommonRules()
					.getSignerAndVerifierRules().getSignerRules()
					.getMandatedCertificateRef();
		} catch (NullPointerException e) {
			if (useSigningCertificateV2) {
				signingCertificate = new SigningCertificateV2(new Certificate[] { signCertificate }, true);
			} else {
				signingCertificate = new SigningCertificate(new Certificate[] { signCertificate }, true);
			}
			return signingCertificate;
		}

		// 1 - referencja tylko na certyfikat podpisujacego
		if (reqSignedCertRef.getCertRefReq() == 1) {
			if (useSigningCertificateV2) {
				signingCertificate = new SigningCertificateV2(new Certificate[] { signCertificate }, true);
			} else {
				signingCertificate = new SigningCertificate(new Certificate[] { signCertificate }, true);
			}

		} else {	// pelna sciezka certyfikacji
			CertificationPath certPath = UniCertificateStoreManagerFactory.getInstance().getCertificationPath(signCertificate);
			
			Vector<java.security.cert.X509Certificate> chain = certPath.getPath();
			X509Certificate[] certs = new X509Certificate[chain.size()];
			int i=0;
			for (java.security.cert.X509Certificate chainCert : chain) {
				// Each path element is re-parsed from its encoding, because SigningCertificate
				// takes the iaik X509Certificate type here.
				certs[i++] = new X509Certificate(chainCert.getEncoded());
			}
			
			if (useSigningCertificateV2) {
				signingCertificate = new SigningCertificateV2(certs, true);
			} else {
				signingCertificate = new SigningCertificate(certs, true);
			}
		}
		return signingCertificate;
	}

	/**
	 * Dodanie atrybutów nieprzedstawialnych. Są one determinowane przez politykę podpisu.<BR>
	 * Wspolne dla SignerInfo i CounterSignature<br>
	 * 
	 * @param signedStream
	 * @param signature
	 * @param signaturePolicy
	 * @param useSelfIssuedTimestampCert
	 * @param properties
	 * @throws NoSuchAlgorithmException
	 * @throws PKIException
	 * @throws CodingException
	 * @throws CMSException
	 */
	static void addTimeStampAttributes(SignedDataStream signedStream, Object signature, SignaturePolicy signaturePolicy, boolean useSelfIssuedTimestampCert, X509Certificate timeStampIssuerCert, BaseProperties properties) 
		throws NoSuchAlgorithmException, PKIException, CodingException, CMSException {
		
		Vector<ObjectID> mandatedUnsignedAttrOids = signaturePolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSignerAndVerifierRules().getSignerRules().getMandatedUnsignedAttr().getObjectsIDs();
		List<iaik.asn1.structures.Attribute> unsignedAttrs = new ArrayList<iaik.asn1.structures.Attribute>();

		for (ObjectID oid : mandatedUnsignedAttrOids) {
			Attribute attribute = null;
			
			if (oid.equals(ObjectID.timeStampToken)) {
				// The timeStampIssuerCert argument is unused.
				TimeStampToken timeStampToken = requestTimeStamp(signature, signaturePolicy, useSelfIssuedTimestampCert, properties);
				
				SignatureTimeStampToken ets = new SignatureTimeStampToken(timeStampToken.toASN1Object());
				attribute = new iaik.asn1.structures.Attribute(ets);
			} else {
				throw new UniETSIException(PKIErrorCode.UNI_ETSI_NOT_SUPPORTED_SIGNATURE_POLICY, oid.toString());
			}
			unsignedAttrs.add(attribute);
		}
		
		if (!unsignedAttrs.isEmpty()) {
			Attribute[] attributesToAdd = unsignedAttrs.toArray(new Attribute[unsignedAttrs.size()]);
			
			// setUnsignedAttributes replaces any unsigned attributes the signature already had. It
			// is not an append.
			if (signature instanceof SignerInfo) {
				((SignerInfo) signature).setUnsignedAttributes(attributesToAdd);
			} else if (signature instanceof CounterSignature) {
				((CounterSignature) signature).setUnsignedAttributes(attributesToAdd);
			}
		}
		
	}
	
	/**
	 * Dodanie znacznika SignatureTimeStamp (Signature ES-T z [ETSI TS 101 733])
	 * 
	 * Dla SignerInfo i CounterSignature
	 * 
	 * @param signature Signature ({@link SignerInfo} lub {@link CounterSignature}) do ktorego zostanie dodany znacznik.
	 * @param signaturePolicy Polityka podpisu
	 * @param useSelfIssuedTimestampCert flaga przekazywana do weryfikacji znacznika czasu wzgledem polityki podpisu
	 * @param properties Konfiguracja podpisywania (parametr pl.pelritec.procertum.tst.clide.* jest konfiguracja TSA)
	 * @throws CodingException
	 */
	static void addSignatureTimeStamp(Object signature, SignaturePolicy signaturePolicy, boolean useSelfIssuedTimestampCert, BaseProperties properties) throws CodingException, PKIException {
		logger.info("Tworzenie struktury ES-T podpisu");
		try {
			// The time stamp covers the signature value, so it must run after the signature has
			// been computed. A null or empty value would make the request meaningless.
			TimeStampToken timeStampToken = requestTimeStamp(signature, signaturePolicy, useSelfIssuedTimestampCert, properties);
			
			SignatureTimeStampToken ets = new SignatureTimeStampToken(timeStampToken.toASN1Object());
			
			if (signature instanceof SignerInfo) {
				((SignerInfo) signature).addUnSignedAttribute(new iaik.asn1.structures.Attribute(ets));
			} else if (signature instanceof CounterSignature) {
				((CounterSignature) signature).addUnsignedAttributes(new iaik.asn1.structures.Attribute[] { new iaik.asn1.structures.Attribute(ets) } );
			}
		} catch (CMSException e) {
			throw new UniTSTException(e);
		} catch (CodingException e) {
			throw new UniTSTException(e);
		}
		logger.info("Tworzenie struktury ES-T podpisu zakończone");
	}
	
	/**
	 * Wywołanie usługi TST zgodnie z konfiguracją w parametrach po podpisaniu pola SignatureValue w strukturze SignerInfo
	 * @throws PKIException 
	 */
	private static TimeStampToken requestTimeStamp(Object signature, SignaturePolicy signaturePolicy, boolean useSelfIssuedTimestampCert, BaseProperties properties) throws PKIException {
		
		byte[] signatureValue = null;
		if (signature instanceof SignerInfo) {
			signatureValue = ((SignerInfo)signature).getSignatureValue();
		} else if (signature instanceof CounterSignature) {
			signatureValue = ((CounterSignature)signature).getSignatureValue();
		}
		
		TimeStampToken timeStampToken = null;
		try {
			UniTST uniTST = UniTSTFactory.getInstance();
			
			byte[] timeStampTokenAsBytes = null;
			
			// Adres serwera TST
			uniTST.setTSAURL(properties.getProperty("pl.pelritec.procertum.tst.tsaServerAddress", "http://time.certum.pl"));
			
			// Sprawdzenie czy ustawiono wlasny certyfikat do uwierzytelniania uzytkownika
			java.security.cert.X509Certificate authUserCertificate = (java.security.cert.X509Certificate)properties.get("pl.pelritec.procertum.tst.clide.certificate");
			PrivateKey authUserPrivateKey = (PrivateKey)properties.get("pl.pelritec.procertum.tst.clide.privateKey");
			
			// The client certificate and private key must be set together or not at all. Setting
			// only one of them is rejected with IllegalArgumentException.
			if (authUserCertificate == null && authUserPrivateKey == null) {
				timeStampTokenAsBytes = uniTST.getTimeStamp(signatureValue);
			} else if (authUserCertificate != null && authUserPrivateKey != null) {
				timeStampTokenAsBytes = uniTST.getTimeStampTokenAuth(new ByteArrayInputStream(signatureValue), authUserCertificate, authUserPrivateKey);
			} else {
				throw new IllegalArgumentException("Nie ustawiono parametrów pl.pelritec.procertum.tst.clide.certificate lub pl.pelritec.procertum.tst.clide.privateKey");
			}
			
			timeStampToken = new TimeStampToken(timeStampTokenAsBytes);
		} catch (CodingException e) {
			throw new UniTSTException(e);
		} catch (CMSException e) {
			throw new UniTSTException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new UniTSTException(e);
		} catch (IOException e) {
			throw new UniTSTException(e);
		} catch (PKIException e) {
			throw new UniTSTException(e);
		}
		
		// sprawdzenie poprawnosci wygenerowanego podpisu TST w odniesieniu do polityki podpisu
		try {
			// With a null policy, the token is returned without any policy check.
			if (signaturePolicy != null) {
				EtsiSignaturePolicyChecker.checkTimeStampToken(signaturePolicy, useSelfIssuedTimestampCert, timeStampToken);
			}
		} catch (KeyStoreException e) {
			throw new UniTSTException(e);
		} catch (InvalidKeyException e) {
			throw new UniTSTException(e);
		} catch (NoSuchProviderException e) {
			throw new UniTSTException(e);
		} catch (CertificateException e) {
			throw new UniTSTException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new UniTSTException(e);
		} catch (UniCertificateStoreManagerException e) {
			throw new UniTSTException(e);
		} catch (IOException e) {
			throw new UniTSTException(e);
		}
		
		return timeStampToken;
	}
	
	/**
	 * Dodanie struktury CompleteCertificateRefs do danej struktury SignerInfo, dla ktorej
	 * wygenerowana jest pelna sciezka certyfikatow i zebrane sa referencje (z obliczeniami
	 * hashy z ta sciezka <br>
	 * 
	 * Dla SignerInfo<br>
	 * 
	 * @param signedStream dana sygnatura 
	 * @param signerInfo dany signerInfo
	 * @param signaturePolicy
	 * @throws NoSuchAlgorithmException
	 * @throws CodingException
	 * @throws CertificateException
	 * @throws KeyStoreException
	 * @throws UniCertificateStoreManagerException
	 * @throws IOException
	 * @throws PKIException
	 * @throws InvalidKeyException
	 * @throws NoSuchProviderException
	 */
	static void addCertificateRefs(SignedDataStream signedStream, SignerInfo signerInfo, SignaturePolicy signaturePolicy) 
		throws NoSuchAlgorithmException, CodingException, CertificateException, KeyStoreException, UniCertificateStoreManagerException, IOException, PKIException, InvalidKeyException, NoSuchProviderException {

		// The path is rebuilt from the certificate store. A certificate carrying an unsupported
		// critical extension stops the method before anything is added.
		X509Certificate signerCert = UniETSIUtils.getCertificate(signedStream, signerInfo.getSignerIdentifier());
		CertificationPath certpath  = UniCertificateStoreManagerFactory.getInstance().getCertificationPath(signerCert);

		CertificateExtensionsSupport.checkUnsupportedCriticalExtensions(certpath.getPath());
		
		CompleteCertificateRefs compCertRefs = new CompleteCertificateRefs(certpath.toArray());
		signerInfo.addUnSignedAttribute(new Attribute(pl.pelritec.procertum.ObjectID.id_aa_ets_certificaterefs, new ASN1Object[] { compCertRefs.toASN1Object() }));
	}

	/**
	 * Dodanie struktury CompleteCertificateRefs.<br>
	 * 
	 * Dla SignerInfo i CounterSignature.<br>
	 * 
	 * @param signedStream
	 * @param signature
	 * @param signaturePolicy
	 * @param certificateChain
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws CodingException
	 * @throws PKIException
	 */
	static void addCertificateRefs(SignedDataStream signedStream, Object signature, SignaturePolicy signaturePolicy, List<java.security.cert.X509Certificate> certificateChain) 
		throws NoSuchAlgorithmException, CertificateException, CodingException, PKIException {
		CertificateExtensionsSupport.checkUnsupportedCriticalExtensions(certificateChain);
		
		CompleteCertificateRefs compCertRefs = new CompleteCertificateRefs(certificateChain.toArray(new java.security.cert.X509Certificate[0]));
		
		Attribute attributeToAdd = new Attribute(pl.pelritec.procertum.ObjectID.id_aa_ets_certificaterefs, new ASN1Object[] { compCertRefs.toASN1Object() });
		
		if (signature instanceof SignerInfo) {
			((SignerInfo) signature).addUnSignedAttribute(attributeToAdd);
		} else if (signature instanceof CounterSignature) {
			((CounterSignature) signature).addUnsignedAttributes(new Attribute[] { attributeToAdd });
		}
	}
	
	/**
	 * Dodanie struktury CertificateValues do danej strukuty SignerInfo. Domyslnie
	 * bedzie zawierac sciezke certyfikatow certyfikatu podpisu. <br>
	 * 
	 * Dla SignerInfo<br>
	 * 
	 * @param signedStream
	 * @param signerInfo
	 * @param signaturePolicy
	 * @throws CertificateException
	 * @throws KeyStoreException
	 * @throws UniCertificateStoreManagerException
	 * @throws IOException
	 * @throws PKIException
	 * @throws NoSuchAlgorithmException
	 * @throws CodingException
	 * @throws InvalidKeyException
	 * @throws NoSuchProviderException
	 */
	static void addCertificateValues(SignedDataStream signedStream, SignerInfo signerInfo, SignaturePolicy signaturePolicy) 
		throws CertificateException, KeyStoreException, UniCertificateStoreManagerException, IOException, PKIException, NoSuchAlgorithmException, CodingException, InvalidKeyException, NoSuchProviderException {
		
		X509Certificate signerCert = UniETSIUtils.getCertificate(signedStream, signerInfo.getSignerIdentifier());	
		CertificationPath certpath = UniCertificateStoreManagerFactory.getInstance().getCertificationPath(signerCert);
		CertificateExtensionsSupport.checkUnsupportedCriticalExtensions(certpath.getPath());
		
		CertificateValues certValues = new CertificateValues(certpath.toArray());
		signerInfo.addUnSignedAttribute(new Attribute(pl.pelritec.procertum.ObjectID.id_aa_ets_certValues, new ASN1Object[] { certValues.toASN1Object() }));

	}
	
	/**
	 * Dodanie struktury CertificateValues.<br>
	 * 
	 * Dla SignerInfo i CounterSignature.<br>
	 * 
	 * @param signedStream
	 * @param signature
	 * @param signaturePolicy
	 * @param certificateChain
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws CodingException
	 * @throws PKIException
	 */
	static void addCertificateValues(SignedDataStream signedStream, Object signature, SignaturePolicy signaturePolicy, List<java.security.cert.X509Certificate> certificateChain) 
		throws NoSuchAlgorithmException, CertificateException, CodingException, PKIException {
		CertificateExtensionsSupport.checkUnsupportedCriticalExtensions(certificateChain);
		
		CertificateValues certValues = new CertificateValues(certificateChain.toArray(new java.security.cert.X509Certificate[0]));
		Attribute attributeToAdd = new Attribute(pl.pelritec.procertum.ObjectID.id_aa_ets_certValues, new ASN1Object[] { certValues.toASN1Object() });
		
		if (signature instanceof SignerInfo) {
			((SignerInfo) signature).addUnSignedAttribute(attributeToAdd);
		} else if (signature instanceof CounterSignature) {
			((CounterSignature) signature).addUnsignedAttributes(new Attribute[] { attributeToAdd });
		}
	}

	/**
	 * Usunięcie atrybutów nieprzedstawialnych o danym OID z {@link CounterSignature}
	 * @param cs
	 */
	public static void removeUnsignedAttributes(CounterSignature cs, ObjectID attributeOid) {
		List<Attribute> attrsToRemain = new ArrayList<Attribute>();
		Attribute[] signerInfoUnsignedAttrs = cs.getUnsignedAttributes();
		if (signerInfoUnsignedAttrs != null) {
			for (int i = 0; i < signerInfoUnsignedAttrs.length; i++) {
				if (!signerInfoUnsignedAttrs[i].getType().equals(attributeOid)) {
					attrsToRemain.add(signerInfoUnsignedAttrs[i]);
				}
			}
		}
		cs.setUnsignedAttributes(attrsToRemain.toArray(new Attribute[attrsToRemain.size()]));		
	}

	/**
	 * Pobranie atrybutu nieprzedstawialneko z identyfikatorem ObjectID.
	 * @param signature
	 * @param attributeOid
	 * @return
	 */
	public static Attribute getUnsignedAttribute(Object signature, ObjectID attributeOid) {
		Attribute attributeWithOid = null;
		Attribute[] unsignedAttrs = null;
		if (signature instanceof SignerInfo) {
			unsignedAttrs = ((SignerInfo)signature).getUnsignedAttributes();
		} else if (signature instanceof CounterSignature) {
			unsignedAttrs = ((CounterSignature)signature).getUnsignedAttributes();
		}
		if (unsignedAttrs != null) {
			for (int i = 0; i < unsignedAttrs.length; i++) {
				if (unsignedAttrs[i].getType().equals(attributeOid)) {
					attributeWithOid = unsignedAttrs[i];
					break;
				}
			}
		}
		return attributeWithOid;
	}

	/**
	 * Pobranie atrybutów nieprzedstawialnych z identyfikatorem ObjectID.
	 * Rozszerzenie metody <code>getUnsignedAttribute</code> przez dodanie możliwości
	 * zwrócenia wszystkich atrybutów charakteryzowanych tym samym OID
	 * 
	 * @param signature
	 * @param attributeOid
	 * @return
	 */
	public static Attribute[] getUnsignedAttributes2(Object signature, ObjectID attributeOid) {
		Attribute[] unsignedAttrs = null;
		if (signature instanceof SignerInfo) {
			unsignedAttrs = ((SignerInfo)signature).getUnsignedAttributes();
		} else if (signature instanceof CounterSignature) {
			unsignedAttrs = ((CounterSignature)signature).getUnsignedAttributes();
		}
		if (unsignedAttrs != null) {
			List<Attribute> returnedAttributes = new ArrayList<Attribute>();
			for (int i = 0; i < unsignedAttrs.length; i++) {
				if (unsignedAttrs[i].getType().equals(attributeOid)) {
					returnedAttributes.add(unsignedAttrs[i]);
				}
			}
			return returnedAttributes.toArray(new Attribute[returnedAttributes.size()]);			
		}
		return null;
	}
}
