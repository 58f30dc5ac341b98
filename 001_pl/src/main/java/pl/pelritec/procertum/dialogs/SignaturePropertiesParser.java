/*
 * Turns the signed and unsigned properties of XAdES signatures and CAdES SignerInfo objects into
 * flat, ordered lists of Property rows with localized labels. Each of the four public parse
 * methods picks a ResourceBundle for the requested locale, using the JVM default when the locale
 * is null or when the one-argument overload is called. It then creates a fresh list and calls a
 * fixed sequence of add helpers, each of which appends zero or more rows, so the call order is the
 * row order. The static OID lists and the time-stamp label map mark which CAdES attributes have a
 * dedicated helper. The catch-all helpers at the end of each CAdES pass print every other
 * attribute as truncated hex. Many helpers catch decoding errors, log them, and then either add a
 * row with the error text or add nothing.
 */
package pl.pelritec.procertum.dialogs;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.IA5String;
import iaik.asn1.NULL;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.SigningTime;
import iaik.smime.ess.ContentHints;
import iaik.smime.ess.ContentIdentifier;
import iaik.smime.ess.ESSCertID;
import iaik.smime.ess.ESSIssuerSerial;
import iaik.smime.ess.SigningCertificate;
import iaik.smime.ess.SigningCertificateV2;
import iaik.tsp.TimeStampToken;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.attr.IssuerSerial;
import iaik.x509.extensions.CRLNumber;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.UnknownResponseException;
import iaik.xml.crypto.xades.AllDataObjectsTimeStamp;
import iaik.xml.crypto.xades.ArchiveTimeStamp;
import iaik.xml.crypto.xades.CertID;
import iaik.xml.crypto.xades.CounterSignature;
import iaik.xml.crypto.xades.DataObjectFormat;
import iaik.xml.crypto.xades.IndividualDataObjectsTimeStamp;
import iaik.xml.crypto.xades.ObjectIdentifier;
import iaik.xml.crypto.xades.QualifyingProperties;
import iaik.xml.crypto.xades.RefsOnlyTimeStamp;
import iaik.xml.crypto.xades.SigAndRefsTimeStamp;
import iaik.xml.crypto.xades.SignaturePolicyIdentifier;
import iaik.xml.crypto.xades.SignatureProductionPlace;
import iaik.xml.crypto.xades.SignatureTimeStamp;
import iaik.xml.crypto.xades.SignedDataObjectProperties;
import iaik.xml.crypto.xades.SignedProperties;
import iaik.xml.crypto.xades.SignedSignatureProperties;
import iaik.xml.crypto.xades.SignerRole;
import iaik.xml.crypto.xades.UnsignedDataObjectProperties;
import iaik.xml.crypto.xades.UnsignedDataObjectProperty;
import iaik.xml.crypto.xades.UnsignedProperties;
import iaik.xml.crypto.xades.UnsignedSignatureProperties;
import iaik.xml.crypto.xades.XAdESSignature;
import iaik.xml.crypto.xades.impl.dom.XAdESSignatureImpl;
import iaik.xml.crypto.xades.impl.dom.properties.CRLRefImpl;
import iaik.xml.crypto.xades.impl.dom.properties.CertIDImpl;
import iaik.xml.crypto.xades.impl.dom.properties.EncapsulatedCRLValueImpl;
import iaik.xml.crypto.xades.impl.dom.properties.EncapsulatedOCSPValueImpl;
import iaik.xml.crypto.xades.impl.dom.properties.EncapsulatedX509CertificateImpl;
import iaik.xml.crypto.xades.impl.dom.properties.OCSPRefImpl;
import iaik.xml.crypto.xades.impl.dom.properties.OtherRefImpl;
import iaik.xml.crypto.xades.impl.dom.properties.OtherValueImpl;
import iaik.xml.crypto.xades.timestamp.TSPTimeStampToken;

import java.io.IOException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.xml.crypto.dom.DOMStructure;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.pelritec.procertum.ObjectID;
import pl.pelritec.procertum.asn1.ASN1Utils;
import pl.pelritec.procertum.etsi.UniETSIUtils;
import pl.pelritec.procertum.util.DOMUtil;
import pl.pelritec.procertum.util.HexUtil;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUtils;

import pelritec.x509.attr.CertificateValues;
import pelritec.x509.attr.CommitmentTypeIndication;
import pelritec.x509.attr.CompleteCertificateRefs;
import pelritec.x509.attr.CompleteRevocationRefs;
import pelritec.x509.attr.CrlValidatedID;
import pelritec.x509.attr.OcspResponsesID;
import pelritec.x509.attr.OtherCertID;
import pelritec.x509.attr.RevocationValues;
import pelritec.x509.attr.SignaturePolicyId;
import pelritec.x509.attr.SignerAttribute;

/**
 * Keeps no per-signature state: every parse call builds its own bundle and result list. The only
 * instance state is the bundle base name and the shared date formatter, so one parser can be
 * reused for many signatures in turn.
 */
public class SignaturePropertiesParser {
	private final static Logger logger = LoggerFactory.getLogger(SignaturePropertiesParser.class);
	
	
	/**
	 * Base name passed to ResourceBundle.getBundle on each parse call. Every label comes from this
	 * bundle through getString, which throws MissingResourceException for an absent key. Some keys
	 * are Polish phrases and others are identifiers, and both kinds must exist in every locale
	 * file.
	 */
	private final String bundleName = "pl/pelritec/procertum/dialogs/Messages";
	/**
	 * Shared by every helper that prints a date, so all dates look alike: four-digit year, month,
	 * day, 24-hour time and a numeric zone offset such as +0100. SimpleDateFormat keeps mutable
	 * state, so concurrent parse calls on one parser instance would share that state.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
	
	// Different methods that parse the signature for signed, unsigned properties
	// work in the following manner:
	// a) go throw all known (expected) properties with default known output format
	// b) if there are any other properties list them by simple toString() convention
	
	// A maximum limit of bytes for one property to be shown in GUI
	private static final int maxAttributeBytes = 0x80;
	
	/**
	 * Signed CAdES attribute types that have a dedicated helper in parseCAdESSignedProperties.
	 * addOtherSignedAttrETSI skips any attribute whose type is listed here and prints the rest as
	 * hex. A new dedicated helper therefore needs its OID added here, or the attribute appears
	 * twice.
	 */
	private static final List<iaik.asn1.ObjectID> knownSignedAttributes = new ArrayList<iaik.asn1.ObjectID>();
	/**
	 * Unsigned CAdES attribute types, besides the time-stamp types in timeStampLabels, that have
	 * their own helper. addOtherUnsignedPropsETSI checks values against both collections before
	 * printing a value as an unknown attribute.
	 */
	private static final List<iaik.asn1.ObjectID> knownUnsignedAttributes;
	/**
	 * Maps each CAdES unsigned time-stamp OID to the bundle key of its label. A LinkedHashMap is
	 * used because parseCAdESUnsignedProperties walks the keys in insertion order, and that fixes
	 * the order of the time-stamp rows at the top of the list. Both archive OIDs share one key, so
	 * both versions display under the same label.
	 */
	private static final Map<iaik.asn1.ObjectID, String> timeStampLabels;
	
	
	static {
		// Only membership in this list matters, because addOtherSignedAttrETSI scans it linearly.
		// The order of these additions has no effect. Both SigningCertificate versions are listed
		// because addSigningCertificateETSI handles either one.
		knownSignedAttributes.add(ObjectID.signingCertificate);
		knownSignedAttributes.add(SigningCertificateV2.oid);
		knownSignedAttributes.add(ObjectID.contentType);
		knownSignedAttributes.add(ObjectID.messageDigest);
		knownSignedAttributes.add(ObjectID.policyId);
		knownSignedAttributes.add(ObjectID.contentHint);
		knownSignedAttributes.add(ObjectID.signedFilename);
		knownSignedAttributes.add(ObjectID.signingTime);
		knownSignedAttributes.add(ObjectID.contentTimestamp);
		knownSignedAttributes.add(CommitmentTypeIndication.objectID);
		knownSignedAttributes.add(iaik.asn1.ObjectID.contentIdentifier);
		knownSignedAttributes.add(ObjectID.revocationInfoArchival);
		knownSignedAttributes.add(ObjectID.id_aa_ets_signerAttr);
		
		// Assigned here rather than at its declaration; a static final field must be set exactly
		// once, and this block does that.
		knownUnsignedAttributes = new ArrayList<iaik.asn1.ObjectID>();
		knownUnsignedAttributes.add(ObjectID.id_aa_ets_certValues);
		knownUnsignedAttributes.add(ObjectID.id_aa_ets_revocationValues);
		knownUnsignedAttributes.add(ObjectID.id_aa_ets_certificaterefs);
		knownUnsignedAttributes.add(ObjectID.id_aa_ets_revocationRefs);
		knownUnsignedAttributes.add(ObjectID.countersignature);
		
		// Insertion order is meaningful. Signature time stamps come first, then the reference time
		// stamps, then the two archive variants.
		timeStampLabels = new LinkedHashMap<iaik.asn1.ObjectID, String>();
		timeStampLabels.put(ObjectID.timeStampToken, "timeStamp");
		timeStampLabels.put(ObjectID.id_aa_ets_escTimeStamp, "refTimeStamp");
		timeStampLabels.put(ObjectID.id_aa_ets_certCRLTimestamp, "sigAndRefTimeStamp");
		timeStampLabels.put(ObjectID.id_aa_ets_archiveTimestamp, "archTimeStamp");
		timeStampLabels.put(ObjectID.id_aa_ets_archiveTimestamp2, "archTimeStamp");
	}
	
	/**
	 * Metoda zwraca listę atrybutów podpisanych podpisu XAdES
	 * @param signature - wskazuje na podpis dla którego odczytane zostaną
	 *                    podpisane atrybuty podpisu.
	 */
	public List<Property> parseXAdESSignedProperties(XAdESSignature signature, Locale locale){
		// Locale to the system locale if null
		if (locale == null)
			locale = Locale.getDefault();
		
		// The list stays empty when the signature has no qualifying properties or no signed
		// properties. Otherwise rows are appended in this order: signing certificate, signing
		// time, policy, production place, signer role, commitment types, all-data-objects time
		// stamps, data object formats, and individual time stamps.
		List<Property> signedList = new ArrayList<Property>();
		
		// The bundle is looked up on every call, so the same parser can serve different locales
		// from one call to the next.
		ResourceBundle bundle = 
			ResourceBundle.getBundle(bundleName, locale);
		
		// The signature itself must be non-null. Only the properties below it are null-checked
		// step by step.
		QualifyingProperties qualProps = signature.getQualifyingProperties();
		
		if (qualProps != null){
			SignedProperties sigProps = qualProps.getSignedProperties();
			if (sigProps != null){
				// The signing-certificate row comes first inside this block. Its helper
				// dereferences getSigningCertificate() directly, so this branch expects a
				// SigningCertificate property to be present.
				SignedSignatureProperties sigPropsSigned = sigProps.getSignedSignatureProperties();
				if ( sigPropsSigned != null){
					// Dodanie informacji o certyfikacie
					addSigningCertificateXAdES(signedList, sigPropsSigned, bundle);
					// Dodanie informacji o dacie podpisu
					if (sigPropsSigned.getSigningTime() != null){
						// Uses the shared formatter, so the signing time prints in the same
						// pattern as the CAdES signing time and the revocation dates.
						String value = this.dateFormat.format(sigPropsSigned.getSigningTime().getDate());
						signedList.add(new Property(bundle.getString("sigPropTime"), value));
					}
					// Dodanie polityki podpisu, miejsca i roli
					SignaturePolicyIdentifier policyId = sigPropsSigned.getSignaturePolicyIdentifier();
					if (policyId != null){
						// Policy, production place and signer role are not decoded field by field.
						// The XML node behind each property is serialized and shown as-is. The
						// cast relies on the library's implementation objects also being
						// DOMStructure instances. These three rows use fixed English element names
						// as labels instead of bundle keys.
						String value = toXmlString((DOMStructure)policyId);
						signedList.add(new Property("SignaturePolicyIdentifier", value));
					}
					
					SignatureProductionPlace productionPlace = sigPropsSigned.getSignatureProductionPlace();
					if (productionPlace != null){
						String value = toXmlString((DOMStructure)productionPlace);
						signedList.add(new Property("SignatureProductionPlace", value));
					}
					
					SignerRole signerRole = sigPropsSigned.getSignerRole();
					if (signerRole != null){
						String value = toXmlString((DOMStructure)signerRole);
						signedList.add(new Property("SignerRole", value));
					}
				}
				
				// Data object properties are handled even when the signed signature properties
				// were absent, because this block only depends on sigProps.
				SignedDataObjectProperties dataObjSignedProps = sigProps.getSignedDataObjectProperties();
				if (dataObjSignedProps != null){
					// Dodanie informacji o commitment type indication
					addCommitmentTypeIndicationXAdES(signedList, dataObjSignedProps, bundle);
					// This is the overload that takes SignedDataObjectProperties and reads
					// AllDataObjectsTimeStamps. The unsigned overload with the same name reads
					// SignatureTimeStamps instead.
					addSignatureTimeStampsTokensXAdES(signedList, dataObjSignedProps, bundle);
					// Dodanie informacji odnoszących się do formatu obiektu
					addDataObjectFormatXAdES(signedList, dataObjSignedProps, bundle);
					addIndividualDataObjectsTimeStampsTokensXAdES(signedList, dataObjSignedProps, bundle);
				}
			}
		}
		
		return signedList;
	}
	
	/**
	 * Convenience form; it is the same as passing Locale.getDefault() explicitly.
	 */
	public List<Property> parseXAdESSignedProperties(XAdESSignature signature){
		return parseXAdESSignedProperties(signature, Locale.getDefault());
	}
	
	// A helper method for getting attribute of type: SigningCertificate
	protected void addSigningCertificateXAdES(List<Property> signedList, 
			SignedSignatureProperties sigPropsSigned, ResourceBundle bundle){
		// All CertIDs go into one text block under a single row, numbered from 1 in list order. A
		// CertID list that is present but empty still produces the row, with empty text.
		StringBuilder sbValue = new StringBuilder();
		List<CertID> list = sigPropsSigned.getSigningCertificate().getCertIDs();
		
		int i = 0;
		for (CertID certID : list){
			i++;
			
			sbValue.append(bundle.getString("Certyfikat") + "[" + i + "]:\n");
			sbValue.append("---------------\n");
			sbValue.append(bundle.getString("Wystawca") + ": ");
			sbValue.append(certID.getIssuerSerial().getIssuerName() + "\n");
			
			// The hex serial is padded to an even length so it holds whole bytes before addSpaces
			// groups it. For example, the three digits "1A2" become "01A2", while "01A2" is left
			// unchanged. The same step appears in the CAdES signing-certificate helper and in the
			// complete-certificate-refs helper.
			String hexSerial = HexUtil.biToHex(certID.getIssuerSerial().getSerialNumber()).toUpperCase();
			if (hexSerial.length() % 2 != 0){
				hexSerial = StringUtils.leftPad(hexSerial, hexSerial.length() + 1, '0');
			}
			
			String serialNumberString = pl.pelritec.procertum.util.StringUtils.addSpaces(hexSerial, 0x2);
			
			sbValue.append(bundle.getString("Numer seryjny") + ": " + serialNumberString + "\n");
			
			// The digest algorithm is shown as the raw algorithm URI from the DigestMethod,
			// without shortening. The complete-refs helpers, by contrast, shorten SHA-1.
			String algoritm = certID.getCertDigest().getDigestMethod().getAlgorithm();
			sbValue.append(bundle.getString("Algorytm skr\u00f3tu") + ": " + algoritm + "\n");
			sbValue.append(bundle.getString("Skr\u00f3t z certyfikatu") + ": ");
			sbValue.append(pl.pelritec.procertum.util.StringUtils.addSpaces(HexUtil.bytesToHex(certID.getCertDigest().getDigestValue()),  0x4) + "\n\n");
		}
		
		// The row's second argument is empty and the formatted block is passed as the third
		// argument, with the numeric argument 1.
		Property property = new Property(bundle.getString("signingCert"), "",  sbValue.toString(), 1);
		signedList.add(property);
	}
		
	/**
	 * Metoda dodaje podpunkt do grupy signature properties o zawartości Commitment Type Indications
	 */
	protected void addCommitmentTypeIndicationXAdES(List<Property> signedList, 
			SignedDataObjectProperties dataObjSignedProps, ResourceBundle bundle){
		// A null list means the property is absent, and no row is added. An empty list leaves the
		// accumulated string blank, so the isNotBlank check below also adds no row.
		List<iaik.xml.crypto.xades.CommitmentTypeIndication> commitmentTypeIndications = dataObjSignedProps.getCommitmentTypeIndications();;
		
		/**
		 * Parsowanie identyfikatorów
		 * ProofOfApproval
		 * ProofOfCreation
		 * ProofOfDelivery
		 * ProofOfOrigin
		 * ProofOfReceipt
		 * ProofOfSender
		 */
		if(commitmentTypeIndications != null) {
			String commitmentTypeIndicationString = "";
			
			// Each indication's identifier URI is compared with the six known ProofOf... URIs and
			// replaced by the matching localized label. Any other URI is logged as a warning and
			// appended verbatim. The comparison is an exact string match, so a URI that differs in
			// any character falls into the verbatim branch.
			Iterator<iaik.xml.crypto.xades.CommitmentTypeIndication> iterator = commitmentTypeIndications.iterator();
			while(iterator.hasNext()) {
				iaik.xml.crypto.xades.CommitmentTypeIndication commitmentTypeId = iterator.next();
				if("http://uri.solsavan.org/01903/v1.2.2#ProofOfApproval".equals(commitmentTypeId.getCommitmentTypeId().getIdentifer().getURI())) {
					commitmentTypeIndicationString = commitmentTypeIndicationString + bundle.getString("SignaturePanel.addCommitmentTypeIndicationXAdES.PROOF_OF_APPROVAL");
				} else if("http://uri.solsavan.org/01903/v1.2.2#ProofOfCreation".equals(commitmentTypeId.getCommitmentTypeId().getIdentifer().getURI())) {
					commitmentTypeIndicationString = commitmentTypeIndicationString + bundle.getString("SignaturePanel.addCommitmentTypeIndicationXAdES.PROOF_OF_CREATION");
				} else if("http://uri.solsavan.org/01903/v1.2.2#ProofOfDelivery".equals(commitmentTypeId.getCommitmentTypeId().getIdentifer().getURI())) {
					commitmentTypeIndicationString = commitmentTypeIndicationString + bundle.getString("SignaturePanel.addCommitmentTypeIndicationXAdES.PROOF_OF_DELIVERY");
				} else if("http://uri.solsavan.org/01903/v1.2.2#ProofOfOrigin".equals(commitmentTypeId.getCommitmentTypeId().getIdentifer().getURI())) {
					commitmentTypeIndicationString = commitmentTypeIndicationString + bundle.getString("SignaturePanel.addCommitmentTypeIndicationXAdES.PROOF_OF_ORIGIN");
				} else if("http://uri.solsavan.org/01903/v1.2.2#ProofOfReceipt".equals(commitmentTypeId.getCommitmentTypeId().getIdentifer().getURI())) {
					commitmentTypeIndicationString = commitmentTypeIndicationString + bundle.getString("SignaturePanel.addCommitmentTypeIndicationXAdES.PROOF_OF_RECEIPT");
				} else if("http://uri.solsavan.org/01903/v1.2.2#ProofOfSender".equals(commitmentTypeId.getCommitmentTypeId().getIdentifer().getURI())) {
					commitmentTypeIndicationString = commitmentTypeIndicationString + bundle.getString("SignaturePanel.addCommitmentTypeIndicationXAdES.PROOF_OF_SENDER");
				} else {
					// prosta konwersja pozostałych
					logger.warn("Nieprawidłowa wartość Commitment Type Indication: " + commitmentTypeId.getCommitmentTypeId().getIdentifer().getURI());					
					commitmentTypeIndicationString = commitmentTypeIndicationString + commitmentTypeId.getCommitmentTypeId().getIdentifer().getURI(); 
				}
				// The separator is added only when another element follows. For example, two
				// indications give "Label1, \nLabel2" with no trailing comma.
				if(iterator.hasNext()) {
					commitmentTypeIndicationString = commitmentTypeIndicationString + ", \n";
				}
			}
			
			// utworzenie pozycji o Commitment Type Indication
			if(StringUtils.isNotBlank(commitmentTypeIndicationString)) {
				// One row holds every indication, with a null second argument and the joined text
				// as the third.
				Property signatureProperty = 
						new Property(bundle.getString("SignaturePanel.addCommitmentTypeIndicationXAdES.name"), 
															  			 null, 
															  			 commitmentTypeIndicationString);
				signedList.add(signatureProperty);
			}
		}
	}
	
	/**
	 * Metoda dodaje elementy związane ze znacznikami czasu AllDataObjectsTimeStamp do grupy podpisanych atrybutów podpisu.
	 */
	// A helper method for getting attribute of type: AllDataObjectsTimeStamp
	protected void addSignatureTimeStampsTokensXAdES(List<Property> signedList, 
			SignedDataObjectProperties dataObjSignedProps, ResourceBundle bundle){
		// Each list element is expected to be an AllDataObjectsTimeStamp whose token is a
		// TSPTimeStampToken. Any cast or parse failure is caught per element, so one bad token
		// does not stop the others.
		List<?> resultTimeStamps = dataObjSignedProps.getAllDataObjectsTimeStamps();
		
		// obsługa znaczników czasu w podpisach XAdES
		if (resultTimeStamps != null){
			for (Object resultTimeStamp : resultTimeStamps) {
				try {
					TSPTimeStampToken tspTimeStampToken = (TSPTimeStampToken) ((AllDataObjectsTimeStamp)resultTimeStamp).getTimeStampToken();
					// The DER bytes are re-parsed into the TSP TimeStampToken class so its
					// getEncoded supplies both the hex text and the raw bytes. The CAdES
					// time-stamp helpers build their rows from the same class.
					TimeStampToken timeStampToken = new TimeStampToken(tspTimeStampToken.getDEREncoded());
					
					String timeStampTokenString = HexUtil.bytesToHex(timeStampToken.getEncoded());

					// Ustawienie wartości typu podpisu w postaci hex-stream-al HEX i wartosci bytowej w postaci Byte Array
					Property property = new Property("AllDataObjectsTimeStamp", timeStampTokenString, 5);
					property.setOid(iaik.asn1.ObjectID.timeStampToken);
					property.setByteValue(timeStampToken.getEncoded());
					signedList.add(property);
				
				} catch (Exception exc){
					// Here the log message text is itself looked up in the bundle. The error row
					// keeps the same label, so a broken token still appears in the list instead of
					// silently disappearing.
					logger.error(bundle.getString("Błąd pobierania informacji o znacznikach czasu"), exc);
					// dodaje błędny timestamp by wzbudził czujność
					Property property = new Property("AllDataObjectsTimeStamp", bundle.getString("Błąd pobierania informacji o znaczniku czasu"), 5);
					signedList.add(property);
				}
			}
		}
	}
	
	// A helper method for getting attribute of type: IndividualDataObjectsTimeStamp
		protected void addIndividualDataObjectsTimeStampsTokensXAdES(List<Property> signedList, 
				SignedDataObjectProperties dataObjSignedProps, ResourceBundle bundle){
			// Same pattern as the all-data-objects variant, but it reads
			// IndividualDataObjectsTimeStamps and labels the rows with the literal element name.
			List<?> resultTimeStamps = dataObjSignedProps.getIndividualDataObjectsTimeStamps();
			
			// obsługa znaczników czasu w podpisach XAdES
			if (resultTimeStamps != null){
				for (Object resultTimeStamp : resultTimeStamps) {
					try {
						// The casts sit inside the try, so an element of an unexpected type
						// produces an error row rather than aborting the whole parse.
						TSPTimeStampToken tspTimeStampToken = (TSPTimeStampToken) ((IndividualDataObjectsTimeStamp)resultTimeStamp).getTimeStampToken();
						TimeStampToken timeStampToken = new TimeStampToken(tspTimeStampToken.getDEREncoded());
						
						String timeStampTokenString = HexUtil.bytesToHex(timeStampToken.getEncoded());

						// Ustawienie wartości typu podpisu w postaci hex-stream-al HEX i wartosci bytowej w postaci Byte Array
						Property property = new Property("IndividualDataObjectsTimeStamp", timeStampTokenString, 5);
						property.setOid(iaik.asn1.ObjectID.timeStampToken);
						property.setByteValue(timeStampToken.getEncoded());
						signedList.add(property);
					
					} catch (Exception exc){
						logger.error("Błąd pobierania informacji o znacznikach czasu", exc);
						// dodaje błędny timestamp by wzbudził czujność
						Property property = new Property("IndividualDataObjectsTimeStamp", bundle.getString("Błąd pobierania informacji o znaczniku czasu"), 5);
						signedList.add(property);
					}
				}
			}
		}
	
	protected void addDataObjectFormatXAdES(List<Property> signedList, 
			SignedDataObjectProperties dataObjSignedProps, ResourceBundle bundle){
		// Produces one row per DataObjectFormat, in list order. A null list means the property is
		// absent, and no rows are added.
		List<?> dataObjectFormats = dataObjSignedProps.getDataObjectFormats();
		
		// sprawdzenie czy metoda zwróciła obiekty
		if (dataObjectFormats != null) {
			
			// wyszukujemy odpowiedniego atrybutu
			for (Object object : dataObjectFormats) {
				DataObjectFormat dataObjectFormat = (DataObjectFormat)object;
				// A format whose identifier matches one fixed signer's-declaration URI is treated
				// as a signing reason, and only its description is shown under the
				// "sigPropSignReason" label. Every other format gets a generic row listing
				// whichever of its fields are non-blank.
				ObjectIdentifier objectIdentifier = dataObjectFormat.getObjectIdentifier();
				
				// sprawdzenie czy atrybut to pole UPOWAŻNIENIA
				if (objectIdentifier != null && objectIdentifier.getIdentifer().getURI().equals("http://www.certum.pl/OIDAsURI/signersDeclaration/1.2.616.1.113527.3.1.1.3.2")) {
					// wartość powinna być prosta (tekstowa)
					Property signatureProperty = new Property(bundle.getString("sigPropSignReason"), "",  dataObjectFormat.getDescription());
					signedList.add(signatureProperty);
				} else {
					// niestandardowe atrybuty formatu obiektu
					StringBuilder sbValue = new StringBuilder();
					// Lines here end with the platform line separator, unlike the "\n" used in the
					// certificate blocks. Blank or null fields are skipped, so a format with only
					// a MIME type yields a single line.
					if (StringUtils.isNotBlank(dataObjectFormat.getDescription())) {
						sbValue.append("Description").append(": ").append(dataObjectFormat.getDescription()).append(SystemUtils.LINE_SEPARATOR);
					}
					if (StringUtils.isNotBlank(dataObjectFormat.getEncoding())) {
						sbValue.append("Encoding").append(": ").append(dataObjectFormat.getEncoding()).append(SystemUtils.LINE_SEPARATOR);
					}
					if (StringUtils.isNotBlank(dataObjectFormat.getMIMEType())) {
						sbValue.append("MIMEType").append(": ").append(dataObjectFormat.getMIMEType()).append(SystemUtils.LINE_SEPARATOR);
					}
					if (objectIdentifier != null) {
						sbValue.append("ObjectIdentifier").append(": ").append(objectIdentifier.getIdentifer().getURI()).append(SystemUtils.LINE_SEPARATOR);
					}

					// The row is added even when every field was blank and no identifier existed;
					// its text is then empty.
					Property property = new Property(bundle.getString("sigPropDataObjectFormat"), "",  sbValue.toString());
					signedList.add(property);
				}
			}
		}
	}
	
	/**
	 * Serializes the property's DOM node without the extra option flag. If serialization throws,
	 * the exception is logged and its message (which may be null) is returned as the display
	 * value, so the caller always gets a row.
	 */
	private String toXmlString(DOMStructure domStructure){
		String value = null;
		
		try {
			value = DOMUtil.serializeNodeToString(domStructure.getNode(), false);
		} catch (Exception exc){
			logger.error("", exc);
			value = exc.getMessage();
		}
		
		return value;
	}
	
	/**
	* Metoda zwraca listę atrybutów podpisanych podpisu CAdES
	* @param signerInfo - wskazuje na obiekt SignerInfo, dla którego odczytane zostaną
	*                    podpisane atrybuty podpisu.
	*/
	public List<Property> parseCAdESSignedProperties(SignerInfo signerInfo, Locale locale) {
		if (locale == null)
			locale = Locale.getDefault();
		
		// Rows are appended in the order of the helper calls below. The last helper,
		// addOtherSignedAttrETSI, prints every signed attribute whose type is not in
		// knownSignedAttributes, which is why that list must stay in step with these calls.
		List<Property> signedList = new ArrayList<Property>();
		
		ResourceBundle bundle = 
			ResourceBundle.getBundle(bundleName, locale);
		
		/*
		 *  Obsługa atrybutów podpisanych CAdES -> należy pamiętać o uwzględnieniu noweych atrybutów,
		 *  	które ewentualnie pojawią się w przyszłości (obsługa atrybutów w sposób uniwersalny),
		 *  	tam gdzie jest to możliwe.
		 */
		
		/** Obsługa atrybutu:
		 * 		signingCertificate / SigningCertificateV2
		 */
		this.addSigningCertificateETSI(signedList, signerInfo, bundle);
		
		/** Obsługa atrybutu:
		 * 		contentHint
		 * 		ContentHints
		 */
		addContentHintsETSI(signedList, signerInfo, bundle);
		
		/** Obsługa atrybutu:
		 * 		signedFilename
		 * 		SignedFilename
		 */
		addSignedFilenameETSI(signedList, signerInfo, locale);
		
		/** Obsługa atrybutu:
		 * 		policyId
		 * 		Signature Policy Identifier
		 */
		this.addPolicyIdETSI(signedList, signerInfo, bundle);
		
		/** Obsługa atrybutu:
		 * 		contentType
		 */
		this.addContentTypeETSI(signedList, signerInfo, bundle);
		
		/** Obsługa atrybutu:
		 * 		messageDigest
		 * 		Message Digest
		 */
		this.addMessageDigestETSI(signedList, signerInfo, bundle);
		
		/** Obsługa atrybutu:
		 * 		signingTime
		 * 		signingTime (data i czas złożenia podpisu "deklarowana przez podpisującego" -> uwaga na charakter tego czasu)
		 */
		this.addSigningTimeETSI(signedList, signerInfo, bundle);
		
		/** Obsługa atrybutu:
		 * 		contentTimestamp
		 */
		this.addContentTimestampETSI(signedList, signerInfo, bundle);	
		
		/** Obsługa atrybutu:
		 * 		commitmentTypeIndication
		 */
		this.addCommitmentTypeIndicationETSI(signedList, signerInfo, bundle);
		
		/** Obsługa atrybutu:
		 * 		contentIdentifier
		 * 		ContentIdentifier
		 */
		addContentIdentifierETSI(signedList, signerInfo, bundle);
		
		/**
		 * Obsługa atrybutu:
		 * 		revocationInfoArchival
		 */
		this.addRevocationInfoArchivalETSI(signedList, signerInfo, bundle);
		
		/**
		 * Obsługa atrybutu:
		 * 		signerAttribute
		 * 		SignerAttribute (pole opcjonalne)
		 */
		this.addSignerAttributesETSI(signedList, signerInfo, bundle);
		
		/** Dodanie atrybutów "innych-nieobsługiwanych" */
		this.addOtherSignedAttrETSI(signedList, signerInfo, bundle);
		
		// The list is never null; it is empty when the SignerInfo has no signed attributes.
		return signedList;
	}
	
	private void addSignerAttributesETSI(List<Property> signedList, SignerInfo si, ResourceBundle bundle) {
		// Every signer-attribute instance is processed, and a null array means the attribute is
		// absent.
		Attribute[] localAttrs = si.getSignedAttributes(ObjectID.id_aa_ets_signerAttr);
		
		if (localAttrs == null)
			return;
		
		StringBuffer sb = new StringBuffer();
		
		for (Attribute attr : localAttrs) {
			try {
				// Only the first value of each attribute is decoded into a SignerAttribute.
				ASN1Object atValue = attr.getAttributeValue().toASN1Object();
				SignerAttribute signerAttr = new SignerAttribute();
				signerAttr.decode(atValue);
				
				// Claimed attributes are listed as "[n] name: " followed by each value on its own
				// line. The counter restarts for each SignerAttribute, and the name comes from the
				// project's friendly-name lookup for the attribute type.
				if (signerAttr.isClaimedAttributes()) {
					List<Attribute> attributes = signerAttr.getClaimedAttributes();
					
					int counter = 0;
					for (Attribute attrx : attributes) {
						AttributeValue[] value = attrx.getAttributeValues();
						String identifier = ObjectID.getFriendlyName(attrx.getType());
						
						sb.append("[").append(++counter).append("] ")
							.append(identifier).append(": ");
						
						for (int i=0; i < value.length; i++) {
							String vString = ASN1Utils.getAttributeValueString(value[i]);
							sb.append(vString.toString() + SystemUtils.LINE_SEPARATOR);
						}
					}
				} else if (signerAttr.isCertifiedAttributes()) {
					// Certified attributes are not broken down; their toString output is appended
					// as-is.
					sb.append(signerAttr.getCertifiedAttributes().toString());
				}
			} catch (CodingException e) {
				logger.error("Błąd pobierania wartości atrybutu id_aa_ets_signerAttr", e);
				
				// On a decode failure the attribute's own toString is shown under the same label,
				// so the data is still visible.
				signedList.add(new Property(bundle.getString("signerAttributes"), "", attr.toString(), 7));
			}
			
			signedList.add(new Property(bundle.getString("signerAttributes"), "", sb.toString(), 7));
		}
	}

	private void addRevocationInfoArchivalETSI(List<Property> signedList, SignerInfo si, ResourceBundle bundle) {
		// Reads the signed revocationInfoArchival attributes. Each one is decoded as
		// RevocationValues and rendered by generateRevocationValueString, the same formatter used
		// for the unsigned CAdES revocation values.
		Attribute[] refs = si.getSignedAttributes(ObjectID.revocationInfoArchival);
		
		if (refs == null)
			return;
		
		for (Attribute attr : refs) {
			RevocationValues revValue = new RevocationValues();
			try {
				// Only the first attribute value is decoded. A failure is logged, and a row with
				// the attribute's toString is added.
				revValue.decode(attr.getAttributeValue().toASN1Object());
			} catch (CodingException e) {
				logger.error("Błąd pobierania wartości odnośników do unieważnień", e);
				signedList.add(new Property(bundle.getString("revocationValues"), "", attr.toString(), 7));
			}
			
			if (revValue != null)
				signedList.add(new Property(bundle.getString("revocationValues"), "", generateRevocationValueString(revValue, bundle), 7));
		}
	}
	
	/**
	 * Convenience form that uses the JVM default locale.
	 */
	public List<Property> parseCAdESSignedProperties(SignerInfo signerInfo) {
		return parseCAdESSignedProperties(signerInfo, Locale.getDefault());
	}
	
	// A helper method for getting attribute of type: SignedFilename
	protected void addSignedFilenameETSI(List<Property> signedList, 
			SignerInfo signerInfo, Locale locale){
		// Adds one row per signedFilename attribute. The label comes from the friendly-name table
		// rather than the bundle, so it is not localized by the locale argument.
		Attribute[] signedFilenameAttributes = signerInfo.getSignedAttributes(ObjectID.signedFilename);
		String value = "";
		
		if (signedFilenameAttributes != null){
			for (Attribute attr : signedFilenameAttributes){
				try {
					// Decoding is delegated to UniETSIUtils. Any exception it throws becomes a row
					// whose value is the exception message.
					value = UniETSIUtils.getSignedFileName(attr);
					
					Property property = new Property(ObjectID.getFriendlyName(ObjectID.signedFilename), value);
					signedList.add(property);
				} catch (Exception e){
					logger.error("Błąd podczas pobierania wartości atrybutu signedFilename", e);
					
					Property property = new Property(ObjectID.getFriendlyName(ObjectID.signedFilename), e.getMessage());
					signedList.add(property);
				}
			}
		}
	}
	
	// A helper method for getting attribute of type: ContentType
	protected void addContentTypeETSI(List<Property> signedList, 
			SignerInfo signerInfo, ResourceBundle bundle){
		// Only a single contentType attribute is read. The two well-known content types get
		// localized labels, and any other OID is shown in dotted form.
		Attribute contentTypeAttribute = signerInfo.getSignedAttribute(ObjectID.contentType);
		StringBuilder sbValue = new StringBuilder();
		
		if (contentTypeAttribute != null){
			try {
				AttributeValue value = contentTypeAttribute.getAttributeValue();
				ASN1Object asnValue = value.toASN1Object();
				
				// For example, pkcs7_data shows the "Dane" label and tstInfo shows the "Znacznik
				// czasu" label. An OID outside these two prints as its dotted ID.
				if (asnValue instanceof iaik.asn1.ObjectID) {
					iaik.asn1.ObjectID asnOid = (iaik.asn1.ObjectID) asnValue;
					
					if (ObjectID.pkcs7_data.equals(asnOid)) {
						sbValue.append(bundle.getString("Dane"));
					} else if (ObjectID.tstInfo.equals(asnOid)) {
						sbValue.append(bundle.getString("Znacznik czasu"));
					} else {
						sbValue.append(asnOid.getID());
					}
				} else {
					// A value that is not an OID is shown through its getValue result, which the
					// builder turns into text.
					sbValue.append(asnValue.getValue());
				}
			} catch (CodingException exc){
				logger.error("Błąd pobierania informacji o typie danych", exc);
			}
			
			// The row is added only when something was appended. A decoding failure is logged and
			// leaves no contentType row.
			if (sbValue.length() > 0){
				Property property = new Property(bundle.getString("contentType"), sbValue.toString(), 1);
				signedList.add(property);
			}
		}
	}
	
	// A helper method for getting attribute of type: MessageDigest
	protected void addMessageDigestETSI(List<Property> signedList, 
			SignerInfo signerInfo, ResourceBundle bundle){
		// Unlike the contentType helper, this one adds a row whenever the attribute exists. The
		// text is empty when the value could not be decoded or was not an OCTET STRING.
		Attribute messageDigestAttribute = signerInfo.getSignedAttribute(ObjectID.messageDigest);
		StringBuilder sbValue = new StringBuilder();
		
		if (messageDigestAttribute != null){
			ASN1Object asnValue = null;
			try {
				AttributeValue value = messageDigestAttribute.getAttributeValue();
				asnValue = value.toASN1Object();
			} catch (CodingException exc){
				logger.error("Błąd pobierania informacji o skrócie podpisu", exc);
			}
			
			// The digest bytes are read with getWholeValue and printed as hex grouped by
			// addSpaces. If reading throws IOException, the hex is empty and only the log records
			// the cause.
			if (asnValue instanceof OCTET_STRING){
				String message = "";
				// Parse the digest of signed content hashed by the signer
				try {
					byte[] hashedSignedContent = ((OCTET_STRING)asnValue).getWholeValue();
					message = HexUtil.bytesToHex(hashedSignedContent);
				} catch (IOException exc){
					logger.error("Błąd pobierania skrótu podpisu", exc);
				}
				
				String whiteSpaced = pl.pelritec.procertum.util.StringUtils.addSpaces(message, 0x2);
				sbValue.append(whiteSpaced);
			}
			
			// The row carries the spaced hex as its value, with the numeric argument 1.
			Property property = new Property(bundle.getString("messageDigest"), sbValue.toString(), 1);
			signedList.add(property);
		}
	}
	
	// A helper method for getting attribute of type: PolicyId
	protected void addPolicyIdETSI(List<Property> signedList, 
			SignerInfo signerInfo, ResourceBundle bundle){
		// The signature policy attribute is either the ASN.1 NULL choice or an explicit policy
		// identifier. Each case yields exactly one row, and any exception yields a row with the
		// exception message instead.
		Attribute policyIdAttribute = signerInfo.getSignedAttribute(ObjectID.policyId);
		StringBuilder sbValue = new StringBuilder();
		
		if (policyIdAttribute != null){
			try {
				AttributeValue value = policyIdAttribute.getAttributeValue();
				ASN1Object asnValue = value.toASN1Object();
				
				// For the NULL choice (implied policy) the text "NULL" is used both as the value
				// and as the third argument.
				if (asnValue instanceof NULL) {
					sbValue.append("NULL");
					
					Property property = new Property(bundle.getString("policyId"), 
							sbValue.toString(),	sbValue.toString(), 1);
					signedList.add(property);
				} else {
					// For an explicit policy, the OID, hash algorithm, spaced hash and each
					// qualifier string are put on separate lines; any part that is null is
					// skipped. The OID becomes the row value, and it may be null when the policy
					// has no ID.
					SignaturePolicyId spi = new SignaturePolicyId(asnValue);
					
					String spiOID = null;
					if (spi.getSigPolicyID() != null){
						spiOID = spi.getSigPolicyID().getID();
						
						sbValue.append("ID").append(": ").append(spiOID).append(SystemUtils.LINE_SEPARATOR);
					}
					
					if (spi.getHashAlgorithm() != null)
						sbValue.append(bundle.getString("Algorytm skrótu")).append(": ").append(spi.getHashAlgorithm()).append(SystemUtils.LINE_SEPARATOR);
					if (spi.getHashValue() != null)
						sbValue.append(bundle.getString("Skrót")).append(": ").append(pl.pelritec.procertum.util.StringUtils.addSpaces(HexUtil.bytesToHex(spi.getHashValue()), 0x2)).append(SystemUtils.LINE_SEPARATOR);
					
					if (spi.getSigQualifiers() != null){
						for (IA5String qualifier : spi.getSigQualifiers()) {
							sbValue.append(qualifier.getValue() + "\n");
						}
					}

					// If none of the parts were present, the row falls back to the
					// SignaturePolicyId's own toString so it is never empty.
					if (sbValue.length() > 0){
						Property property = new Property(bundle.getString("policyId"), spiOID, 
								sbValue.toString(), 1);
						signedList.add(property);
					} else {
						Property property = new Property(bundle.getString("policyId"), 
								spiOID, spi.toString(), 1);
						signedList.add(property);
					}
				}
			} catch (Exception e){
				// Catches every exception, including malformed structures that the
				// SignaturePolicyId constructor rejects, and shows the message as the value.
				logger.error("Błąd pobierania informacji o polityce podpisu", e);
				
				Property property = new Property(bundle.getString("policyId"), e.getMessage(), 1);
				signedList.add(property);
			}
		}		
	}
	
	
	// A helper method for getting attribute with ETSI ContentHint format
	protected void addContentHintsETSI(List<Property> signedList, 
			SignerInfo signerInfo, ResourceBundle bundle){
		// Adds one row per contentHint attribute, joining the content descriptions of all that
		// attribute's values, one per line.
		Attribute[] ContentHintsAttributes = signerInfo.getSignedAttributes(ObjectID.contentHint);
		
		if (ContentHintsAttributes != null){
			for (Attribute contentHintsAttribute : ContentHintsAttributes){
				StringBuilder sbValue = new StringBuilder();
				
				try {
					AttributeValue []value = contentHintsAttribute.getAttributeValues();
					
					// A value whose description is null appends the text "null", because
					// StringBuilder prints null strings that way.
					for (int i=0; i<value.length; i++){
						ASN1Object asnValue = value[i].toASN1Object();
						ContentHints contentHints = new ContentHints(asnValue);
						
						sbValue.append(contentHints.getContentDescription()).append(SystemUtils.LINE_SEPARATOR);
					}
					
					Property property = new Property(bundle.getString("contentHint"), 
							sbValue.toString(), 1);
					signedList.add(property);
				} catch (CodingException exc){
					logger.error("Błąd podczas pobierania wartości atrybutu ContentHints", exc);
					
					Property property = new Property(bundle.getString("contentHint"), 
							exc.getMessage(), 1);
					signedList.add(property);
				}
			}
		}
	}

	// A helper method for getting attribute of type: ContentIdentifier
	private void addContentIdentifierETSI(List<Property> signedList, 
			SignerInfo signerInfo, ResourceBundle bundle){
		// Reads the single contentIdentifier attribute and shows its decoded form under the fixed
		// English label "Content Identifier". A decoding error is only logged and adds no row.
		Attribute contentTypeIndicationAttr = signerInfo.getSignedAttribute(ObjectID.contentIdentifier);
		
		if(contentTypeIndicationAttr != null) {
			StringBuilder sbValue = new StringBuilder();
			
			try {
				ASN1Object asnValue = contentTypeIndicationAttr.getAttributeValue().toASN1Object();
				ContentIdentifier contentIdentifier = new ContentIdentifier(asnValue);
				StringBuilder contentIdentifierSB = new StringBuilder();

				// The displayed text is whatever ContentIdentifier.toString produces.
				contentIdentifierSB.append(contentIdentifier);
				
				Property property = new Property("Content Identifier", null, contentIdentifierSB.toString());
				signedList.add(property);
			} catch (CodingException exc){
				logger.error("Błąd pobierania informacji o Commitment Type Indication", exc);
				sbValue.append(contentTypeIndicationAttr.toString());
			}
		}
	}
	
	// A helper method for getting attribute of type: CommitmentTypeIndication
	protected void addCommitmentTypeIndicationETSI(List<Property> signedList, 
			SignerInfo signerInfo, ResourceBundle bundle){
		// Only the first value of a single commitment-type attribute is read. Its OID is mapped to
		// the same bundle keys as the XAdES variant, so both formats show identical labels.
		Attribute contentTypeIndicationAttr = signerInfo.getSignedAttribute(CommitmentTypeIndication.objectID);
		
		if(contentTypeIndicationAttr != null) {
			StringBuilder sbValue = new StringBuilder();
			
			try {
				ASN1Object asnValue = contentTypeIndicationAttr.getAttributeValue().toASN1Object();
				CommitmentTypeIndication commitmentTypeIndication = new CommitmentTypeIndication(asnValue);
				iaik.asn1.ObjectID commitmentTypeId = commitmentTypeIndication.getCommitmentTypeIdentifier();
				
				String commitmentTypeIndicationString = "";
				
				// Each known proof OID is compared with equals. An unmatched OID is logged and
				// appended through its toString. A decoding error adds no row.
				if(CommitmentTypeIndication.proofOfApproval.equals(commitmentTypeId)) {
					commitmentTypeIndicationString = commitmentTypeIndicationString + bundle.getString("SignaturePanel.addCommitmentTypeIndicationXAdES.PROOF_OF_APPROVAL");
				} else if(CommitmentTypeIndication.proofOfCreation.equals(commitmentTypeId)) {
					commitmentTypeIndicationString = commitmentTypeIndicationString + bundle.getString("SignaturePanel.addCommitmentTypeIndicationXAdES.PROOF_OF_CREATION");
				} else if(CommitmentTypeIndication.proofOfDelivery.equals(commitmentTypeId)) {
					commitmentTypeIndicationString = commitmentTypeIndicationString + bundle.getString("SignaturePanel.addCommitmentTypeIndicationXAdES.PROOF_OF_DELIVERY");
				} else if(CommitmentTypeIndication.proofOfOrigin.equals(commitmentTypeId)) {
					commitmentTypeIndicationString = commitmentTypeIndicationString + bundle.getString("SignaturePanel.addCommitmentTypeIndicationXAdES.PROOF_OF_ORIGIN");
				} else if(CommitmentTypeIndication.proofOfReceipt.equals(commitmentTypeId)) {
					commitmentTypeIndicationString = commitmentTypeIndicationString + bundle.getString("SignaturePanel.addCommitmentTypeIndicationXAdES.PROOF_OF_RECEIPT");
				} else if(CommitmentTypeIndication.proofOfSender.equals(commitmentTypeId)) {
					commitmentTypeIndicationString = commitmentTypeIndicationString + bundle.getString("SignaturePanel.addCommitmentTypeIndicationXAdES.PROOF_OF_SENDER");
				} else {
					// prosta konwersja pozostałych
					logger.warn("Nieprawidłowa wartość Commitment Type Indication: " + commitmentTypeId);					
					commitmentTypeIndicationString = commitmentTypeIndicationString + commitmentTypeId; 
				}
				
				// utworzenie pozycji o Commitment Type Indication
				if(StringUtils.isNotBlank(commitmentTypeIndicationString)) {
					Property signatureProperty = new Property(bundle.getString("SignaturePanel.addCommitmentTypeIndicationXAdES.name"), 
																	  							  null, 
																	  							  commitmentTypeIndicationString);
					signedList.add(signatureProperty);
				}
			} catch (CodingException exc){
				logger.error("Błąd pobierania informacji o Commitment Type Indication", exc);
				sbValue.append(contentTypeIndicationAttr.toString());
			}
		}
	}
	
	
	// A helper method for getting attribute of type: ContentTimestamp
	protected void addContentTimestampETSI(List<Property> signedList, 
			SignerInfo signerInfo, ResourceBundle bundle){
		// Reads the single contentTimestamp attribute and builds a time-stamp row in the same form
		// as the other token helpers: hex value, token OID and raw bytes.
		Attribute contentTimestampAttribute = signerInfo.getSignedAttribute(ObjectID.contentTimestamp);
		
		if (contentTimestampAttribute != null){
			try {
				ASN1Object asnValue = contentTimestampAttribute.getAttributeValue().toASN1Object();
				// Only the first attribute value is parsed as a TimeStampToken.
				TimeStampToken timeStampToken = new TimeStampToken(asnValue);
				String timeStampVersion = "";
				String timeStampTokenString = HexUtil.bytesToHex(timeStampToken.getEncoded());
				
				// Ustawienie wartości typu podpisu w postaci hex-stream-al HEX i wartości bytowej w postaci Byte Array
				Property property = new Property(bundle.getString("Znacznik czasu z danych"), timeStampTokenString, 5);
				property.setOid(iaik.asn1.ObjectID.timeStampToken);
				property.setByteValue(timeStampToken.getEncoded());
				signedList.add(property);
			} catch (Exception exc){
				logger.error("Błąd pobierania informacji o znaczniku czasu", exc);
				// dodaje błędny timestamp by wzbudził czujność
				Property property = new Property(bundle.getString("Znacznik czasu z danych"), exc.getMessage(), exc.getMessage(), 5);
				signedList.add(property);
			}
		}
	}
		
		
	// A helper method for getting attribute of type: SigningTime
	protected void addSigningTimeETSI(List<Property> signedList, 
			SignerInfo signerInfo, ResourceBundle bundle){
		// A row is added whenever the attribute exists. If decoding fails, the attribute's
		// toString replaces the formatted date.
		Attribute signingTimeAttribute = signerInfo.getSignedAttribute(ObjectID.signingTime);
		
		if (signingTimeAttribute != null){
			StringBuilder sbValue = new StringBuilder();

			try {
				ASN1Object asnValue = signingTimeAttribute.getAttributeValue().toASN1Object();
				SigningTime signingTime = new SigningTime(asnValue);
				    
				Date date = signingTime.get();
				
				sbValue.append(this.dateFormat.format(date));
			} catch (CodingException exc){
				logger.error("Błąd pobierania informacji o certyfikacie podpisującego", exc);
				// The fallback shows the raw attribute so the user still sees what was stored.
				sbValue.append(signingTimeAttribute.toString());
			}
			
			Property property = new Property(bundle.getString("sigPropTime"), sbValue.toString(), 1);
			signedList.add(property);
		}
	}
		
	
	// A helper method for getting attribute of type: SigningCertificate
	protected void addSigningCertificateETSI(List<Property> signedList, 
			SignerInfo signerInfo, ResourceBundle bundle){
		// The version-1 signing certificate is preferred. The V2 attribute is read only when no
		// version-1 attribute exists, so a signer carrying both shows only the version-1 data.
		boolean isV2 = false;
		Attribute signingCertificateAttribute = signerInfo.getSignedAttribute(ObjectID.signingCertificate);
		
		if (signingCertificateAttribute == null){
			// isV2 records which class must decode the value.
			signingCertificateAttribute = signerInfo.getSignedAttribute(SigningCertificateV2.oid);
			if (signingCertificateAttribute != null)
				isV2 = true;
		}
		
		if (signingCertificateAttribute != null){
			StringBuilder sbValue = new StringBuilder();
			
			try {
				ASN1Object asnValue = null; 
				SigningCertificate signingCert = null;
				
				if (isV2){
					asnValue = signingCertificateAttribute.getAttributeValue().toASN1Object();
					// SigningCertificateV2 is assignable to SigningCertificate, so the loop below
					// works for both versions.
					signingCert = new SigningCertificateV2(asnValue);
				} else {
					asnValue = signingCertificateAttribute.getAttributeValue().toASN1Object();
					signingCert = new SigningCertificate(asnValue);
				}
				
				ESSCertID essCertIds[] = signingCert.getESSCertIDs();
				int i = 0;
				
				for (ESSCertID essCertId : essCertIds){
					i++;
					
					sbValue.append(bundle.getString("Certyfikat") + "[" + i + "]:\n");
					sbValue.append("---------------\n");
					
					// Ustawienie danych wystawcy (routines)
					ESSIssuerSerial essIssuerSerial = essCertId.getIssuerSerial();
					if (essIssuerSerial != null){
						// Each issuer name that getNames(4) returns is printed on its own line
						// after the "Wystawca" label. An ESSCertID without issuer/serial skips
						// both the issuer and serial lines.
						GeneralName []altNames = essIssuerSerial.getIssuer().getNames(4);
						sbValue.append(bundle.getString("Wystawca") + ": ");
						
						for (GeneralName altName : altNames)
							sbValue.append(altName.getName() + "\n");
						
						// The same even-length padding as in the XAdES helper, for example "ABC"
						// becomes "0ABC".
						String hexSerial = HexUtil.biToHex(essIssuerSerial.getSerialNumber()).toUpperCase();
						if (hexSerial.length() % 2 != 0){
							hexSerial = StringUtils.leftPad(hexSerial, hexSerial.length() + 1, '0');
						}
						
						String serialNumberString = pl.pelritec.procertum.util.StringUtils.addSpaces(hexSerial, 0x2);
						
						sbValue.append(bundle.getString("Numer seryjny") + ": " + serialNumberString + "\n");
					}
					
					// Ustawienie skrótu certyfikatu (ESSCertID)
					byte []certHash = essCertId.getCertHash();
					// Hash lines are written only when a hash exists. The algorithm is shown as
					// the ESSCertID's hash algorithm value.
					if (certHash != null){
						
						sbValue.append(bundle.getString("Algorytm skrótu") + ": " + 
								essCertId.getHashAlgorithm() + "\n");
						sbValue.append(bundle.getString("Skrót z certyfikatu") + ": ");
						sbValue.append(pl.pelritec.procertum.util.StringUtils.addSpaces(HexUtil.bytesToHex(certHash), 0x4) + "\n");
					}
					
					// Two line breaks separate the certificate entries in the block.
					sbValue.append("\n\n");
				}
			} catch (CodingException exc){
				logger.error("Błąd pobierania informacji o certyfikacie podpisującego", exc);
				sbValue.append(signingCertificateAttribute.toString());
			}
			
			Property property = new Property(bundle.getString("signingCert"), "", sbValue.toString(), 
					1);
			signedList.add(property);
		}
	}
		
		
	// A helper method for getting unknown signed attributes
	protected void addOtherSignedAttrETSI(List<Property> signedList, 
			SignerInfo signerInfo, ResourceBundle bundle){
		// Catch-all for signed attributes: each attribute whose type is missing from
		// knownSignedAttributes is printed as spaced hex under its dotted OID.
		Attribute[] signedAttributes = signerInfo.getSignedAttributes();
		
		if (signedAttributes != null){
			for (Attribute signedAttribute : signedAttributes){
				boolean unknown = true;
			
				// A linear scan over the known list; the order of that list does not affect the
				// result.
				for(iaik.asn1.ObjectID attributeId : knownSignedAttributes) {
					if(signedAttribute.getType().equals(attributeId)) {
						unknown = false;
					}
				}
				if(unknown) {
					StringBuilder sbValue = new StringBuilder();
					try {
						// Only the first value is DER-encoded, and that encoding is what gets
						// displayed. A decoding failure is logged and produces no row.
						ASN1Object asnValue = signedAttribute.getAttributeValue().toASN1Object(); 
						byte []certHash = DerCoder.encode(asnValue);
						int skippedBytes = 0;
						// Output is capped at maxAttributeBytes. For example, a 300-byte encoding
						// keeps the first 128 bytes, and skippedBytes becomes 172; the bundle text
						// under "skip.other.attribute.bytes" then has its % replaced by 172.
						if (certHash.length > maxAttributeBytes){
							skippedBytes = certHash.length - maxAttributeBytes;
							byte []newCertHash = new byte[maxAttributeBytes];
							System.arraycopy(certHash, 0, newCertHash, 0, maxAttributeBytes);
							certHash = newCertHash;
						}
						String message = HexUtil.bytesToHex(certHash);
						
						String spacedMessage = pl.pelritec.procertum.util.StringUtils.addSpaces(message, 0x2);
						if (skippedBytes > 0)
							spacedMessage += " " + bundle.getString("skip.other.attribute.bytes").replace("%", Integer.toString(skippedBytes));
						
						// The label is the dotted OID, because an unknown attribute has no bundle
						// entry.
						Property property = new Property(signedAttribute.getType().getID(), spacedMessage, 1);
						signedList.add(property);
					} catch (CodingException exc){
						logger.error("Błąd pobierania wartość nieznanego atrybutu podpisanego", exc);
						sbValue.append(bundle.getString("Nie można wyświetlić opisu atrybutu podpisu") + "\n" + exc);
					}
					
					
				}
			}
		}
	}
	
/*	############################################
 * 	########    Unsigned properties    ########
 * 	############################################		*/	
	/**
	 * Metoda zwraca listę atrybutów podpisu niepodpisanych w podpisie XML XAdES
	 */
	public List<Property> parseXAdESUnsignedProperties(XAdESSignature signature, Locale locale){
		// Null locale falls back to the JVM default, as in the other parse methods.
		if (locale == null)
			locale = Locale.getDefault();
		
		ResourceBundle bundle = 
			ResourceBundle.getBundle(bundleName, locale);
		
		List<Property> unsignedList = new ArrayList<Property>();
		
		QualifyingProperties qualProps = signature.getQualifyingProperties();
		
		if (qualProps != null){
			UnsignedProperties unsiProps = qualProps.getUnsignedProperties();
			
			if (unsiProps != null){
				// The signature-property helpers below run only when UnsignedSignatureProperties
				// exists. The data-object properties after that block are handled independently of
				// it.
				UnsignedSignatureProperties unsiSigProps = unsiProps.getUnsignedSignatureProperties();
				
				/*
				 *  Obsługa atrybutów niepodpisanych podpisu XAdES -> należy pamiętać o uwzględnieniu nowych atrybutów,
				 *  	które ewentualnie pojawią się w przyszłości (obsługa atrybutów w sposób uniwersalny),
				 *  	tam gdzie jest to możliwe.
				 */	
				
				if (unsiSigProps != null){
					/** Obsługa atrybutu:
					* 		SignatureTimeStamp
					*/
					addSignatureTimeStampsTokensXAdES(unsignedList, unsiSigProps, bundle);
					
					/** Obsługa atrybutu:
					* 		RefsOnlyTimeStamp / SigAndRefsTimeStamp
					*/
					addRefsTimeStampsTokensXAdES(unsignedList, unsiSigProps, bundle);

					/** Obsługa atrybutu:
					* 		ArchiveTimeStamp
					*/
					addArchiveTimeStampsTokensXAdES(unsignedList, unsiSigProps, bundle);
					
					/** Obsługa atrybutu:
					* 		Certificate Values (lista walidowalnych certyfikatów)
					*/
					addCertificateValuesXAdES(unsignedList, unsiSigProps, bundle);
					
					/** Obsługa atrybutu:
					* 		Revocation Values (lista wartości - odpowiedzi OCSP i list CRL)
					*/
					addRevocationValuesXAdES(unsignedList, unsiSigProps, bundle);
					
					/** Obsługa atrybutu:
					* 		Complete Certificate Refs (lista walidowalnych certyfikatów)
					*/
					addCompleteCertificateRefsXAdES(unsignedList, unsiSigProps, bundle);
					
					/** Obsługa atrybutu:
					* 		Complete Revocation Refs (lista wartości - listy CRL i odpowiedzi OCSP)
					*/
					addCompleteRevocationRefsXAdES(unsignedList, unsiSigProps, bundle);
					
					/** Obsługa atrybutu:
					* 		AttrAuthoritiesCertValues (lista)
					*/
					addAttrAuthoritiesCertValues(unsignedList, unsiSigProps, bundle);
					
					/** Obsługa atrybutu:
					* 		AttributeCertificateRefs (lista CertID)
					*/
					addAttributeCertificateRefs(unsignedList, unsiSigProps, bundle);
					
					/** Obsługa atrybutu:
					* 		AttributeRevocationRefs (lista wartości - listy CRL i odpowiedzi OCSP)
					*/
					addAttributeRevocationRefs(unsignedList, unsiSigProps, bundle);
					
					/** Obsługa atrybutu:
					* 		AttributeRevocationValues (listy CRL, odpowiedzi OCSP i inne wartości)
					*/
					addAttributeRevocationValuesCRL(unsignedList, unsiSigProps, bundle);
					
					/**
					 * Obsługa atrybutu:
					 * 		CounterSignature
					 */
					addCounterSignaturesXAdES(unsignedList, unsiSigProps, bundle);
					
					/** 
					 * Dodawanie atrybutów niezidentyfikowanych
					 */
					addOtherUnsignedPropsXAdES(unsignedList, signature);
				}
				
				/** Dodanie atrybutu UnsignedDataObjectProperties */
				UnsignedDataObjectProperties unsiDatProps = unsiProps.getUnsignedDataObjectProperties();
				// Every UnsignedDataObjectProperty is printed through its toString, one per line,
				// in a single row. A null inner list adds no row.
				if (unsiDatProps != null){
					StringBuilder sb = new StringBuilder();
					
					List<?> props = unsiDatProps.getUnsignedDataObjectProperties();
					
					if (props != null){
						for (Object o : props){
							UnsignedDataObjectProperty prop = (UnsignedDataObjectProperty)o;
							sb.append(prop.toString() + SystemUtils.LINE_SEPARATOR);
						}
						unsignedList.add(new Property("UnsignedDataObjectProperty", sb.toString()));
					}
				}
			}
		}
		
		return unsignedList;
	}

	public List<Property> parseXAdESUnsignedProperties(XAdESSignature signature){
		return parseXAdESUnsignedProperties(signature, Locale.getDefault());
	}
	
	protected void addCounterSignaturesXAdES(List<Property> unsignedList, 
			UnsignedSignatureProperties unsiSigProps, ResourceBundle bundle){
		// For each countersignature, lists the issuer, hexadecimal serial and digest of every
		// CertID in its signing-certificate property. Nothing on this path is null-checked or
		// caught, so each countersignature must carry qualifying, signed and signing-certificate
		// properties.
		List<?> counterSignatures = unsiSigProps.getCounterSignatures();
		
		Iterator<?> iter = counterSignatures.iterator();
		while (iter.hasNext()){
			CounterSignature cointerSig = (CounterSignature)iter.next();
			
			// Fetch the countersignature as a XAdES signature
			XAdESSignature xadesSignature = (XAdESSignature)cointerSig.getSignature();
			
			StringBuilder sbValue = new StringBuilder();			
			
			QualifyingProperties qualifyingProps = xadesSignature.getQualifyingProperties();
			SignedProperties signedProps = qualifyingProps.getSignedProperties();
			SignedSignatureProperties signedSigProps = signedProps.getSignedSignatureProperties();
			
			// Obsługa listy CertID w atrybucie Signing Certificate
			List<CertID> certIds = signedSigProps.getSigningCertificate().getCertIDs();
			
			// Each CertID adds three lines. The serial is formatted by CertificateInfoUtil, and
			// the digest is printed as unspaced hex.
			for(CertID certId : certIds) {
				sbValue.append(bundle.getString("Wystawca") + ": " + certId.getIssuerSerial().getIssuerName() + SystemUtils.LINE_SEPARATOR);
				sbValue.append(bundle.getString("Numer seryjny") + ": " + 
						CertificateInfoUtil.getBigIntegerHexString(certId.getIssuerSerial().getSerialNumber()) + SystemUtils.LINE_SEPARATOR);
				sbValue.append(bundle.getString("Skrót z certyfikatu") + ": " +
						HexUtil.bytesToHex(certId.getCertDigest().getDigestValue()) + SystemUtils.LINE_SEPARATOR);
			}
			
			Property property = new Property(bundle.getString("countersignature"), sbValue.toString(), 1);
			unsignedList.add(property);
		}		
	}
	
	protected void addOtherUnsignedPropsXAdES(List<Property> unsignedList, XAdESSignature signature){
		
		// Needs the DOM-backed implementation class to reach the XML. From the document root, the
		// Signature element is located by the signature's Id, and the children of its first
		// UnsignedSignatureProperties element are scanned.
		Node entireSignature = ((XAdESSignatureImpl)signature).getNode();
		
		// Uzyskanie indywidualnego elementu Signature z pełnego dokumentu
		List<?> signatures = DOMUtil.getElement(entireSignature.getOwnerDocument().getDocumentElement(), null, null, signature.getId());
		
		// Z elementu Signature pobranie elementów potomnych UnsignedSignatureProperties
		List<Element> unsignedPropertiesElems = getChildElements((Element)signatures.get(0), "UnsignedSignatureProperties"); 
		
		// Each child whose local name is not in the fixed list below is shown with its local name
		// as the label and its text content as the value.
		for (Element elem : unsignedPropertiesElems){
			String propertyName = elem.getLocalName();
			
			// These names match by local name only, so namespace prefixes do not matter.
			if (!propertyName.equals("SignatureTimeStamp") &&
				!propertyName.equals("RefsOnlyTimeStamp")&&
				!propertyName.equals("CompleteCertificateRefs")&&
				!propertyName.equals("CompleteRevocationRefs")&&
				!propertyName.equals("SigAndRefsTimeStamp")&&
				!propertyName.equals("CertificateValues")&&
				!propertyName.equals("RevocationValues")&&
				!propertyName.equals("CounterSignature")&&
				!propertyName.equals("ArchiveTimeStamp")){
				
				unsignedList.add(new Property(propertyName, elem.getTextContent(), 1));
			}
		}
	}
	
	/**
	 * Metoda zwraca listę elementów potomnych pierwszego elementu o podanej nazwie lokalnej
	 * @param element - element, w którym wyszukiwany jest element o podanej nazwie
	 * @param localName - nazwa lokalna wyszukiwanego elementu
	 */
	private List<Element> getChildElements(Element element, String localName){
		// Returns the direct element children of the first element with the given local name under
		// the given element. At least one such element must exist, because the first match is
		// taken unconditionally.
		List<Element> secondLevelElements = new ArrayList<Element>();
		
		// DOMUtil.getElement is given only a local name, with no namespace or Id filter.
		List<?> rootElements = DOMUtil.getElement(element, null, localName, null);
		Element rootElem = (Element)rootElements.get(0);
		
		// pobranie elementów drugiego poziomu
		NodeList rootNodes = rootElem.getChildNodes();
		if (rootNodes != null){
			// Text, comment and other non-element nodes are skipped, so whitespace between
			// elements adds nothing.
			for(int i=0; i<rootNodes.getLength(); i++){
				if (rootNodes.item(i).getNodeType() == Node.ELEMENT_NODE)
					secondLevelElements.add((Element)rootNodes.item(i));
			}
		}
		
		return secondLevelElements;
	}
	
	protected void addAttributeRevocationValuesCRL(List<Property> unsignedList, 
			UnsignedSignatureProperties unsigSigProps, ResourceBundle bundle){
		// A single row holds every CRL, OCSP and other value from the attribute revocation values.
		// Each CRL is printed as comma-joined algorithm, version, issuer and full encoded hex,
		// each OCSP response as raw hex, and each other value as its content.
		StringBuilder sbValue = new StringBuilder();
		
		if (unsigSigProps.getAttributeRevocationValues() != null){
			// Dodanie rekordów CRL
			List<EncapsulatedCRLValueImpl> crls = unsigSigProps.getAttributeRevocationValues().getCRLValues();
			for(EncapsulatedCRLValueImpl crl : crls) {
				// The version is prefixed with "V", so version 2 shows as "V2".
				sbValue.append(crl.getCRL().getSigAlgName() + ",");
				sbValue.append("V" + crl.getCRL().getVersion() + ",");
				sbValue.append(crl.getCRL().getIssuerDN() + ",");
				try {
					sbValue.append(pl.pelritec.procertum.util.StringUtils.addSpaces(HexUtil.bytesToHex(crl.getCRL().getEncoded()), 0x2) + "\n\n");
				} catch (CRLException e) {
					logger.error("Błąd pobierania odnośników do list CRL", e);
				}
			}
			
			// Dodanie rekordów OCSP
			List<EncapsulatedOCSPValueImpl> ocsps = unsigSigProps.getAttributeRevocationValues().getOCSPValues();
			for(EncapsulatedOCSPValueImpl ocsp : ocsps) {
				sbValue.append(HexUtil.bytesToHex(ocsp.getOCSPResponse()) + "\n\n");
			}
			
			// Dodanie pozostałych rekordów
			List<OtherValueImpl> otherRefs = unsigSigProps.getAttributeRevocationValues().getOtherValues();
			for(OtherValueImpl other : otherRefs) {
				sbValue.append(other.getContent() + "\n\n");
			}
			
			Property property = new Property(bundle.getString("attributeRevocationValues"), "", sbValue.toString());
			unsignedList.add(property);
		}
	}
	
	protected void addRevocationValuesXAdES(List<Property> unsignedList, 
			UnsignedSignatureProperties unsigSigProps, ResourceBundle bundle){
		// Builds one row with numbered CRL entries followed by separately numbered OCSP entries,
		// both starting at 1. The row is added only when RevocationValues is present.
		StringBuilder sbValue = new StringBuilder();
		
		if (unsigSigProps.getRevocationValues() != null){
			// Dodanie rekordów CRL
			List<EncapsulatedCRLValueImpl> crls = unsigSigProps.getRevocationValues().getCRLValues();
			int i = 0;
			for(EncapsulatedCRLValueImpl crl : crls) {
				sbValue.append("[" + ++i + "]" + bundle.getString("Lista_CRL") + ":\n");
				sbValue.append(bundle.getString("Wystawca") + ": " + crl.getCRL().getIssuerDN() + ",\n");
				
				try {
					// The CRL is re-parsed from its encoding into the IAIK X509CRL class to read
					// the CRLNumber extension. A missing extension simply omits the number line.
					X509CRL x509crl = new X509CRL(crl.getCRL().getEncoded());
					
					// The CRL number is printed under the serial-number label as even-grouped
					// uppercase hex.
					CRLNumber crlNumber = (CRLNumber)x509crl.getExtension(CRLNumber.oid);
					if (crlNumber != null)
						sbValue.append(bundle.getString("Numer seryjny") + ": " + 
								pl.pelritec.procertum.util.StringUtils.addSpaces(HexUtil.biToHex(crlNumber.getCRLNumber()).toUpperCase(), 0x2) + ",\n");
				} catch (CRLException e) {
					logger.error("Błąd pobierania numeru seryjnego listy CRL", e);
					sbValue.append(bundle.getString("Numer seryjny") + ": " + e + ",\n");
				} catch (X509ExtensionInitException e) {
					logger.error("Błąd pobierania numeru seryjnego listy CRL", e);
					sbValue.append(bundle.getString("Numer seryjny") + ": " + e + ",\n");
				}
				
				sbValue.append(bundle.getString("Wazna od") + ": " + this.dateFormat.format(crl.getCRL().getThisUpdate()) + ",\n");
				sbValue.append(bundle.getString("Wazna do") + ": " + this.dateFormat.format(crl.getCRL().getNextUpdate()) + ",\n");
				sbValue.append(bundle.getString("Wersja") + ": " + crl.getCRL().getVersion() + ",\n");
				sbValue.append(bundle.getString("Algorytm") + ": " + crl.getCRL().getSigAlgName() + "\n\n");
			}
			
			// Dodanie rekordów OCSP
			List<EncapsulatedOCSPValueImpl> ocsps = unsigSigProps.getRevocationValues().getOCSPValues();
			int j = 0;
			for(EncapsulatedOCSPValueImpl ocsp : ocsps) {
				OCSPResponse ocspResponse = null;;
				try {
					// Each encapsulated OCSP value is first decoded as a full OCSPResponse; its
					// inner response bytes are then decoded again as a BasicOCSPResponse.
					ocspResponse = new OCSPResponse(ocsp.getOCSPResponse());
				} catch (CodingException e) {
					logger.error("Błąd pobierania listy odpowiedzi OCSP", e);
				} catch (UnknownResponseException e) {
					logger.error("Błąd pobierania listy odpowiedzi OCSP", e);
				}
				
				BasicOCSPResponse basicOCSPResponse = null;
				try {
					basicOCSPResponse = new BasicOCSPResponse(ocspResponse.getResponse().getEncoded());
				} catch (CodingException e) {
					logger.error("Błąd pobierania listy odpowiedzi OCSP", e);
				}
				
				// An entry is printed only when the basic response decoded. The responder is shown
				// by name, or by key hash in hex when it is identified by key.
				if (basicOCSPResponse != null){
					sbValue.append("[" + ++j + "]" + bundle.getString("Odpowiedź OCSP") + ":\n");
					Name name = basicOCSPResponse.getResponderID().getName();
					byte[] keyHash = basicOCSPResponse.getResponderID().getKeyHash();
					if(name != null) {
						sbValue.append(bundle.getString("Wystawca") + ": " + name + "\n");
					} else {
						sbValue.append(bundle.getString("Wystawca") + ": " + HexUtil.bytesToHex(keyHash) + "\n");
					}
					sbValue.append(bundle.getString("Data wystawienia odpowiedzi OCSP") + ": " + 
							this.dateFormat.format(basicOCSPResponse.getProducedAt()) + "\n\n");
				}
			}
			
			Property property = new Property(bundle.getString("revocationValues"), "", sbValue.toString());
			unsignedList.add(property);
		}
	}
	
	protected void addAttributeRevocationRefs(List<Property> unsignedList, 
			UnsignedSignatureProperties unsigSigProps, ResourceBundle bundle){
		StringBuilder sbValue = new StringBuilder();
		
		// One comma-joined line per CRL reference, OCSP reference and other reference, without
		// labels or numbering. The row is added only when the property is present.
		if (unsigSigProps.getAttributeRevocationRefs() != null){
			// Dodanie rekordów CRL
			List<CRLRefImpl> crlRefs = unsigSigProps.getAttributeRevocationRefs().getCRLRefs();
			for(CRLRefImpl crlRef : crlRefs) {
				sbValue.append(crlRef.getCRLIdentifier().getIssuer() + ",");
				sbValue.append(crlRef.getCRLIdentifier().getIssuerTime() + ",");
				sbValue.append(crlRef.getDigestAlgAndValue().getDigestMethod() + ",");
				sbValue.append(HexUtil.bytesToHex(crlRef.getDigestAlgAndValue().getDigestValue()) + "\n\n");
			}
			
			// Dodanie rekordów OCSP
			List<OCSPRefImpl> ocspRefs = unsigSigProps.getAttributeRevocationRefs().getOCSPRefs();
			for(OCSPRefImpl ocspRef : ocspRefs) {
				sbValue.append(ocspRef.getOCSPIdentifier().getResponderId().byName() + ",");
				sbValue.append(ocspRef.getOCSPIdentifier().getProducedAt() + ",");
				sbValue.append(ocspRef.getDigestAlgAndValue().getDigestMethod().getAlgorithm() + ",");
				sbValue.append(HexUtil.bytesToHex(ocspRef.getDigestAlgAndValue().getDigestValue()) + "\n\n");
			}
			
			// Dodanie pozostałych rekordów
			List<OtherRefImpl> otherRefs = unsigSigProps.getAttributeRevocationRefs().getOtherRefs();
			for(OtherRefImpl otherRef : otherRefs) {
				sbValue.append(otherRef.getContent() + "\n\n");
			}
			
			Property property = new Property(bundle.getString("attributeRevocationRefs"), "", sbValue.toString());
			unsignedList.add(property);
		}
	}
	
	protected void addCompleteRevocationRefsXAdES(List<Property> unsignedList, 
			UnsignedSignatureProperties unsigSigProps, ResourceBundle bundle){
		// The block starts with a heading line, then numbered CRL references and separately
		// numbered OCSP references. Issuer times and produced-at times go through the shared date
		// formatter.
		StringBuilder sbValue = new StringBuilder();
		
		if (unsigSigProps.getCompleteRevocationRefs() != null){
			// Dodanie rekordów CRL
			List<CRLRefImpl> crlRefs = unsigSigProps.getCompleteRevocationRefs().getCRLRefs();
			
			int i = 0;
			sbValue.append(bundle.getString("Odnośnik do statusów unieważnień") + ":\n\n");
			for(CRLRefImpl crl : crlRefs) {
				sbValue.append("[" + ++i + "]CRL:\n");
				sbValue.append(bundle.getString("Wystawca") + ": ");
				sbValue.append(crl.getCRLIdentifier().getIssuer() + ",\n");
				sbValue.append(bundle.getString("Data wystawienia") + ": ");
				sbValue.append(this.dateFormat.format(crl.getCRLIdentifier().getIssuerTime()) + ",\n");
				sbValue.append(bundle.getString("Algorytm skrótu") + ": ");
				sbValue.append(crl.getDigestAlgAndValue().getDigestMethod().getAlgorithm() + ",\n");
				sbValue.append(bundle.getString("Skrót") + ": ");
				sbValue.append(pl.pelritec.procertum.util.StringUtils.addSpaces(HexUtil.bytesToHex(crl.getDigestAlgAndValue().getDigestValue()), 0x4) + "\n\n");
			}
			
			// Dodanie rekordów OCSP
			List<OCSPRefImpl> ocspRefs = unsigSigProps.getCompleteRevocationRefs().getOCSPRefs();
			
			int j = 0;
			for(OCSPRefImpl ocsp : ocspRefs) {
				sbValue.append("[" + ++j + "]" + bundle.getString("Odpowiedź OCSP") + ":\n");
				sbValue.append(bundle.getString("Wystawca") + ": ");
				// A responder identified by key has no name, so its key hash is printed in hex
				// instead.
				String name = ocsp.getOCSPIdentifier().getResponderId().byName();
				byte[] keyHash = ocsp.getOCSPIdentifier().getResponderId().byKey();
				if(name != null) {
					sbValue.append(name + "\n");
				} else {
					sbValue.append(HexUtil.bytesToHex(keyHash) + "\n");
				}
				
				sbValue.append(ocsp.getOCSPIdentifier().getResponderId().byName() + ",\n");
				sbValue.append(bundle.getString("Data wystawienia odpowiedzi OCSP") + ": " + 
						this.dateFormat.format(ocsp.getOCSPIdentifier().getProducedAt()) + ",\n");
				
				String algorithm = "";
				// The XML-DSig SHA-1 algorithm URI is shortened to "SHA1". Any other algorithm URI
				// is printed in full.
				if(ocsp.getDigestAlgAndValue().getDigestMethod().getAlgorithm().equals("http://www.w3.org/2000/09/xmldsig#sha1")) {
					algorithm = "SHA1";
				} else {
					algorithm = ocsp.getDigestAlgAndValue().getDigestMethod().getAlgorithm();
				}
				sbValue.append(bundle.getString("Algorytm skrótu") + ": " + algorithm + ",\n");
				
				sbValue.append(bundle.getString("Skrót z odpowiedzi OCSP") + ": ");
				sbValue.append(pl.pelritec.procertum.util.StringUtils.addSpaces(HexUtil.bytesToHex(ocsp.getDigestAlgAndValue().getDigestValue()), 0x4));
				sbValue.append("\n\n");
			}
			
			Property property = new Property(bundle.getString("completeRevocationRefs"), "", sbValue.toString());
			unsignedList.add(property);
		}
	}
	
	protected void addAttributeCertificateRefs(List<Property> unsignedList, 
			UnsignedSignatureProperties unsigSigProps, ResourceBundle bundle){
		// Each attribute certificate reference prints issuer name, serial and digest algorithm,
		// comma-joined, with no labels. The serial appears as its toString gives it, not as padded
		// hex.
		StringBuilder sbValue = new StringBuilder();
		
		if (unsigSigProps.getAttributeCertificateRefs() != null){
			// Dodanie referencji do certyfikatów
			List<CertIDImpl> certList = unsigSigProps.getAttributeCertificateRefs().getCertRefs();
			
			for(CertIDImpl cert : certList) {
				sbValue.append(cert.getIssuerSerial().getIssuerName() + ",");
				// Unlike the complete-refs helper, the serial is appended directly, without hex
				// conversion or grouping.
				sbValue.append(cert.getIssuerSerial().getSerialNumber() + ",");
				sbValue.append(cert.getCertDigest().getDigestMethod().getAlgorithm() + "\n\n");
			}
			
			Property property = new Property(bundle.getString("attributeCertificateRefs"), "", sbValue.toString());
			unsignedList.add(property);
		}
	}
	
	protected void addAttrAuthoritiesCertValues(List<Property> unsignedList, 
			UnsignedSignatureProperties unsigSigProps, ResourceBundle bundle){
		// Each attribute-authority certificate is printed through its full toString, separated by
		// blank lines.
		StringBuilder sbValue = new StringBuilder();
		
		if (unsigSigProps.getAttrAuthoritiesCertValues() != null) {
			List<EncapsulatedX509CertificateImpl> certList = unsigSigProps.getAttrAuthoritiesCertValues().getCertificates();
			for(EncapsulatedX509CertificateImpl encCert : certList) {
				sbValue.append(encCert.getX509Certificate().toString() + "\n\n");
			}
			
			Property property = new Property(bundle.getString("attrAuthoritiesCertValues"), "", sbValue.toString());
			unsignedList.add(property);
		}
	}
	
	protected void addCompleteCertificateRefsXAdES(List<Property> unsignedList, 
			UnsignedSignatureProperties unsigSigProps, ResourceBundle bundle){
		// Numbered certificate references show issuer, padded hex serial and, when a digest
		// exists, the algorithm and spaced digest.
		StringBuilder sbValue = new StringBuilder();
		
		if (unsigSigProps.getCompleteCertificateRefs() != null){
			List<CertIDImpl> certList = unsigSigProps.getCompleteCertificateRefs().getCertRefs();
			
			int i = 0;
			for(CertIDImpl certImpl : certList) {
				sbValue.append("[" + ++i + "]" + bundle.getString("Odnośnik do certyfikatu") + ":\n");
				sbValue.append(bundle.getString("Wystawca") + ": " + certImpl.getIssuerSerial().getIssuerName() + "\n");
				
				// Serials are padded to an even number of hex digits, for example "F" becomes
				// "0F", so grouping always splits whole bytes.
				String hexSerial = HexUtil.biToHex(certImpl.getIssuerSerial().getSerialNumber()).toUpperCase();
				if (hexSerial.length() % 2 != 0){
					hexSerial = StringUtils.leftPad(hexSerial, hexSerial.length() + 1, '0');
				}
				
				String serialNumberString = pl.pelritec.procertum.util.StringUtils.addSpaces(hexSerial, 0x2);
				sbValue.append(bundle.getString("Numer seryjny") + ": " + serialNumberString + "\n");
				
				byte []certHash = certImpl.getCertDigest().getDigestValue();
				if (certHash != null){
					String algorithm = "";
					// SHA-1 is shortened as in the revocation-refs helper; other digest URIs are
					// kept unchanged.
					if(certImpl.getCertDigest().getDigestMethod().getAlgorithm().equals("http://www.w3.org/2000/09/xmldsig#sha1")) {
						algorithm = "SHA1";
					} else {
						algorithm = certImpl.getCertDigest().getDigestMethod().getAlgorithm();
					}
					
					sbValue.append(bundle.getString("Algorytm skrótu") + ": " + algorithm + "\n");
					sbValue.append(bundle.getString("Skrót z certyfikatu") + ": ");
					sbValue.append(pl.pelritec.procertum.util.StringUtils.addSpaces(HexUtil.bytesToHex(certHash), 0x4) + "\n");
				}
				
				sbValue.append("\n\n");
			}
			
			Property property = new Property(bundle.getString("completeCertificateRefs"), "", sbValue.toString());
			unsignedList.add(property);
		}
	}
	
	protected void addCertificateValuesXAdES(List<Property> unsignedList, 
			UnsignedSignatureProperties unsigSigProps, ResourceBundle bundle){
		// Besides the text block, this row carries the decoded certificates as its value and the
		// certValues OID. A consumer can therefore take the certificates from the row without
		// parsing text.
		StringBuilder sbValue = new StringBuilder();
		
		if (unsigSigProps.getCertificateValues() != null){
			List<EncapsulatedX509CertificateImpl> certList = unsigSigProps.getCertificateValues().getCertificates();
			int i = 0;
			List<X509Certificate> finalList = new ArrayList<X509Certificate>();

			for(EncapsulatedX509CertificateImpl certImpl : certList) {
				
				
				X509Certificate cert = null;;
				
				try {
					// Each encapsulated certificate is converted to the IAIK X509Certificate
					// class. Only successful conversions go into finalList, while the numbered
					// text lists every entry.
					cert = CertificateUtils.convert(certImpl.getX509Certificate());	
					finalList.add(cert);
				} catch (CertificateException e) {
					logger.error("Błąd konwersji certyfikatu", e);
				}
				
				sbValue.append("[" + ++i + "]" + bundle.getString("Certyfikat") + ":\n");
				sbValue.append(bundle.getString("Wystawca") + ": " + CertificateInfoHelpers.buildIssuerInfo(cert) + "\n");
				sbValue.append(bundle.getString("Podmiot") + ": " + CertificateInfoHelpers.buildSubjectInfo(cert) + "\n");
				sbValue.append(bundle.getString("Numer seryjny") + ": " + CertificateInfoUtil.getSerialNumberString(cert) + "\n\n");
			}
			
			Property property = new Property(bundle.getString("certificateValues"), "", sbValue.toString());
			
			// The OID lets consumers tell this row apart from the other unsigned rows. The CAdES
			// certificate-values helper sets the same OID.
			property.setOid(ObjectID.id_aa_ets_certValues);
			property.setValue(finalList);
			
			unsignedList.add(property);
		}
	}
	
	protected void addSignatureTimeStampsTokensXAdES(List<Property> unsignedList, 
			UnsignedSignatureProperties unsigSigProps, ResourceBundle bundle){
		// The unsigned overload reads SignatureTimeStamps and labels each row with the "timeStamp"
		// bundle key. Each token is handled independently, and a failure adds an error row with
		// the same label.
		List<?> resultTimeStamps = unsigSigProps.getSignatureTimeStamps();
		
		if (resultTimeStamps != null){
			for (Object resultTimeStamp : resultTimeStamps) {
				try {
					// The casts are inside the try, so an unexpected element type produces an
					// error row rather than an exception to the caller.
					TSPTimeStampToken tspTimeStampToken = (TSPTimeStampToken)((SignatureTimeStamp)resultTimeStamp).getTimeStampToken();
					TimeStampToken timeStampToken = new TimeStampToken(tspTimeStampToken.getDEREncoded());
					
					String timeStampTokenString = HexUtil.bytesToHex(timeStampToken.getEncoded());

					// Ustawienie wartości typu podpisu w postaci hex-stream-al HEX i wartości bytowej w postaci Byte Array
					Property property = new Property(bundle.getString("timeStamp"), timeStampTokenString, 5);
					property.setOid(iaik.asn1.ObjectID.timeStampToken);
					property.setByteValue(timeStampToken.getEncoded());
					unsignedList.add(property);
				} catch (Exception exc){
					logger.error("Błąd pobierania informacji o znacznikach czasu", exc);
					// dodaje błędny timestamp by wzbudził czujność
					Property property = new Property(bundle.getString("timeStamp"), bundle.getString("Błąd pobierania informacji o znaczniku czasu"), 5);
					unsignedList.add(property);
				}
			}
		}
	}
	
	protected void addRefsTimeStampsTokensXAdES(List<Property> unsignedList,
			UnsignedSignatureProperties unsigSigProps, ResourceBundle bundle){
		// The list returned here mixes RefsOnlyTimeStamp and SigAndRefsTimeStamp elements. Each
		// element's runtime type decides both the cast and the label.
		List<?> resultTimeStamps = unsigSigProps.getRefsTimeStamps();
		

		if (resultTimeStamps != null){
			for (Object resultTimeStamp : resultTimeStamps) {
				// Any element that is not a RefsOnlyTimeStamp is treated as a SigAndRefsTimeStamp.
				TSPTimeStampToken tspTimeStampToken = null;
				// A XAdES element represents a RefsOnlyTimeStamp
				
				if (resultTimeStamp instanceof RefsOnlyTimeStamp){
					tspTimeStampToken = (TSPTimeStampToken)((RefsOnlyTimeStamp)resultTimeStamp).getTimeStampToken();
				} else { // A XAdES element represents a SigAndRefsTimeStamp
					tspTimeStampToken = (TSPTimeStampToken)((SigAndRefsTimeStamp)resultTimeStamp).getTimeStampToken();
				}
				
				
				String description = null;
				
				
				try {
					TimeStampToken timeStampToken = new TimeStampToken(tspTimeStampToken.getDEREncoded());
					
					String timeStampTokenString = HexUtil.bytesToHex(timeStampToken.getEncoded());
					
					// The label is chosen by the same instanceof test, so the two kinds get the
					// "refTimeStamp" and "sigAndRefTimeStamp" keys.
					if (resultTimeStamp instanceof RefsOnlyTimeStamp){
						description = bundle.getString("refTimeStamp");
					} else {
						description = bundle.getString("sigAndRefTimeStamp");
					}
					
					// Ustawienie wartości typu podpisu w postaci hex-stream-al HEX i wartości bytowej w postaci Byte Array
					Property property = new Property(description, timeStampTokenString, 5);
					property.setOid(iaik.asn1.ObjectID.timeStampToken);
					property.setByteValue(timeStampToken.getEncoded());
					unsignedList.add(property);
				} catch (Exception exc){
					logger.error("Błąd pobierania informacji o znacznikach czasu", exc);
					// dodaje błędny timestamp by wzbudził czujność
					Property property = new Property(description, bundle.getString("Błąd pobierania informacji o znaczniku czasu"), 5);
					unsignedList.add(property);
				}
			}
		}
	}
	
	protected void addArchiveTimeStampsTokensXAdES(List<Property> unsignedList, 
			UnsignedSignatureProperties unsigSigProps, ResourceBundle bundle){
		// Each archive time stamp becomes a time-stamp row labelled with the "archTimeStamp" key,
		// the same key the CAdES map uses for both archive OIDs.
		List<?> resultTimeStamps = unsigSigProps.getArchiveTimeStamps();
				
		if (resultTimeStamps != null){
			for (Object resultTimeStamp : resultTimeStamps) {
				try {
					TSPTimeStampToken tspTimeStampToken = (TSPTimeStampToken)((ArchiveTimeStamp)resultTimeStamp).getTimeStampToken();
					TimeStampToken timeStampToken = new TimeStampToken(tspTimeStampToken.getDEREncoded());
					String description = null;
					
					String timeStampTokenString = HexUtil.bytesToHex(timeStampToken.getEncoded());

					// The description is set after parsing succeeds. The error branch looks the
					// label up again by itself.
					description = bundle.getString("archTimeStamp");
					
					// Ustawienie wartości typu podpisu w postaci hex-stream-al HEX i wartości bytowej w postaci Byte Array
					Property property = new Property(description, timeStampTokenString, 5);
					property.setOid(iaik.asn1.ObjectID.timeStampToken);
					property.setByteValue(timeStampToken.getEncoded());
					unsignedList.add(property);
					
				} catch (Exception exc){
					logger.error("Błąd pobierania informacji o znacznikach czasu", exc);
					// dodaje błędny timestamp by wzbudził czujność
					Property property = new Property(bundle.getString("archTimeStamp"), bundle.getString("Błąd pobierania informacji o znaczniku czasu"), 5);
					unsignedList.add(property);
				}
			}
		}
	}

	/**
	 * Metoda zwraca listę atrybutów podpisu niepodpisanych podpisu CAdES
	 * @param signerInfo - wskazuje na obiekt SignerInfo dla którego zostaną
	 *                     	pobrane atbytuy niepodpisane podpisu
	 * @return - lista atrybutów kapsułkowanych w strukturze Property
	 */
	public List<Property> parseCAdESUnsignedProperties(SignerInfo signerInfo, Locale locale){
		// Locale to the system locale if null
		if (locale == null)
			locale = Locale.getDefault();
		
		// Bundle and list are created fresh per call, so results from different signers never mix.
		ResourceBundle bundle = 
			ResourceBundle.getBundle(bundleName, locale);
		
		// Time-stamp rows come first, in timeStampLabels order. They are followed by certificate
		// values, revocation values, certificate refs, revocation refs, countersignatures, and
		// finally every unsigned attribute not covered by the earlier helpers.
		List<Property> unsignedList = new ArrayList<Property>();
		
		/*
		 *  Obsługa atrybutów niepodpisanych CAdES -> należy pamiętać o uwzględnieniu nowych atrybutów,
		 *  	które ewentualnie pojawią się w przyszłości (obsługa atrybutów w sposób uniwersalny),
		 *  	tam gdzie jest to możliwe.
		 */
		// Dodanie na początku wszystkich signature-timestam-token na poczatek listy
		Iterator<iaik.asn1.ObjectID> iter = timeStampLabels.keySet().iterator();
		// For every time-stamp OID, its label key is passed along, so addTimeStampsTokensETSI
		// resolves the text from the bundle.
		while(iter.hasNext()) {
			iaik.asn1.ObjectID timeStampOid = iter.next();
			addTimeStampsTokensETSI(unsignedList, timeStampOid, timeStampLabels.get(timeStampOid), signerInfo, bundle);
		}
		
		/** Obsługa atrybutu:
		 * 		id_aa_ets_certValues
		 * 		Certificate Values (lista walidowalnych certyfikatów)
		 */
		addCertificateValuesETSI(unsignedList, signerInfo, bundle);
		
		/** Obsługa atrybutu:
		 * 		id_aa_ets_revocationValues
		 * 		Revocation Values (lista wartości - odpowiedzi OCSP i list CRL)
		 */
		addRevocationValuesETSI(unsignedList, signerInfo, bundle);
		
		/** Obsługa atrybutu:
		 * 		id_aa_ets_certificaterefs
		 * 		Complete Certificate Refs (lista walidowalnych certyfikatów)
		 */
		addCompleteCertificateRefsETSI(unsignedList, signerInfo, bundle);
		
		/** Obsługa atrybutu:
		 * 		id_aa_ets_revocationRefs
		 * 		Complete Revocation Refs (lista wartości - listy CRL i odpowiedzi OCSP)
		 */
		addCompleteRevocationRefsETSI(unsignedList, signerInfo, bundle);
		
		/**
		 * Obsługa atrybutu:
		 * 		countersignature
		 */
		addCounterSignaturesETSI(unsignedList, signerInfo, bundle);
		
		/**
		 * Dodanie atrybutów "innych nieobsługiwanych"
		 */
		addOtherUnsignedPropsETSI(unsignedList, signerInfo, bundle);
		
		// The list is never null; it is empty when nothing matched.
		return unsignedList;
	}
	
	/**
	 * Convenience form that uses the JVM default locale.
	 */
	public List<Property> parseCAdESUnsignedProperties(SignerInfo signerInfo){
		return parseCAdESUnsignedProperties(signerInfo, Locale.getDefault());
	}
	
	protected void addOtherUnsignedPropsETSI(List<Property> unsignedList, SignerInfo signerInfo, ResourceBundle bundle){
		// Catch-all for unsigned attributes. Unlike the signed variant, it checks every value of
		// every attribute, using the value's own attribute type against both known collections.
		Attribute[] unsignedAttributes = signerInfo.getUnsignedAttributes();
		
		if (unsignedAttributes != null){
			for (Attribute unsignedAttribute : unsignedAttributes){
				AttributeValue[] valueMap = null;
				
				try {
					valueMap = unsignedAttribute.getAttributeValues();
				} catch (CodingException exc){
					logger.error("Błąd pobierania wartości nieznanych atrybutów niepodpisanych", exc);
				}
				
				// Each value is classified separately, so an attribute with several unknown values
				// yields several rows.
				for (AttributeValue value : valueMap){
					boolean unknown = true;
					
					// sprawdzenie czy atrubut niepodpisany znajduje sie w grupie atrybutów signature-timestam-token
					Iterator<iaik.asn1.ObjectID> iter = timeStampLabels.keySet().iterator();
					// The loop stops early once a time-stamp type matches.
					while(unknown && iter.hasNext()) {
						iaik.asn1.ObjectID attributeId = iter.next();
						if(value.getAttributeType().equals(attributeId)) {
							unknown = false;	
						}
					}
					
					// sprawdzenie czy atrybut niepodpisany jest jednym z pozostałych obsługiwanych atrybutów
					for(iaik.asn1.ObjectID attributeId : knownUnsignedAttributes) {
						// The unknown flag guards the comparison, so once a value is known the
						// remaining checks do nothing.
						if(unknown && value.getAttributeType().equals(attributeId)) {
							unknown = false;
						}
					}
					
					
					// Unknown values are DER-encoded, cut to maxAttributeBytes and shown as spaced
					// hex, following the same rules as addOtherSignedAttrETSI.
					if(unknown) {
						String message = "";
						int skippedBytes = 0;
						
						try {
							ASN1Object asnValue = value.toASN1Object();
							byte []certHash = DerCoder.encode(asnValue);
							// For example, a 200-byte encoding keeps 128 bytes and reports 72
							// skipped bytes through the "skip.other.attribute.bytes" text.
							if (certHash.length > maxAttributeBytes){
								skippedBytes = certHash.length - maxAttributeBytes;
								byte []newCertHash = new byte[maxAttributeBytes];
								System.arraycopy(certHash, 0, newCertHash, 0, maxAttributeBytes);
								certHash = newCertHash;
							}
							message = HexUtil.bytesToHex(certHash);
						} catch (CodingException exc){
							logger.error("Błąd pobierania wartości nieznanego atrybutu niepodpisanego", exc);
						}
						
						// An empty message, which is what a failed encoding leaves behind,
						// produces no row.
						if (message.length() > 0){
							String spacedMessage = pl.pelritec.procertum.util.StringUtils.addSpaces(message, 0x2);
							if (skippedBytes > 0)
								spacedMessage += " " + bundle.getString("skip.other.attribute.bytes").replace("%", Integer.toString(skippedBytes));
							
							// The label is the dotted OID of the value's attribute type.
							Property unsignedProperty = new Property(value.getAttributeType().getID(), 
									spacedMessage, 7);
							unsignedList.add(unsignedProperty);
						}
					}
				}
			}
		}
	}
	
	// A helper method for getting CAdES time stamp token attributes of the given type
	protected void addTimeStampsTokensETSI(List<Property> unsignedList, iaik.asn1.ObjectID timeStampTokenOid,
			String description, SignerInfo signerInfo, ResourceBundle bundle){
		// Adds one row for every attribute of the given time-stamp type, parsing each attribute's
		// first value as a TimeStampToken. The description argument is a bundle key, not display
		// text.
		Attribute[] attributes = signerInfo.getUnsignedAttributes(timeStampTokenOid);
		
		if (attributes != null){
			for (Attribute attribute : attributes){
				try {
					// A parse failure for one attribute becomes an error row that shows the
					// exception message, and the remaining attributes are still processed.
					ASN1Object asnValue = attribute.getAttributeValue().toASN1Object();
					TimeStampToken timeStampToken = new TimeStampToken(asnValue);
					String timeStampVersion = "";
					String timeStampTokenString = HexUtil.bytesToHex(timeStampToken.getEncoded());
					
					// Ustawienie wartości typu podpisu w postaci hex-stream-al HEX i wartości bytowej w postaci Byte Array
					Property signatureTimestampTokenProperty =
						new Property(bundle.getString(description), timeStampTokenString, 5);
					signatureTimestampTokenProperty.setOid(iaik.asn1.ObjectID.timeStampToken);
					signatureTimestampTokenProperty.setByteValue(timeStampToken.getEncoded());
					unsignedList.add(signatureTimestampTokenProperty);
					
				} catch (Exception exc){
					logger.error("Błąd pobierania informacji o znaczniku czasu", exc);
					// dodaje błędny timestamp by wzbudził czujność
					Property exception =
						new Property(bundle.getString(description), exc.getMessage(), exc.getMessage(), 5);
					unsignedList.add(exception);
				}
			}
		}
	}
	
	protected void addCertificateValuesETSI(List<Property> unsignedList, SignerInfo signerInfo, ResourceBundle bundle){
		// Decodes the single certValues attribute. A row is added only when certificates were
		// obtained; its value is the certificate list and its OID is certValues.
		Attribute attribute = signerInfo.getUnsignedAttribute(ObjectID.id_aa_ets_certValues);
		CertificateValues value = null;
		StringBuilder sbValue = new StringBuilder();
		
		if (attribute != null){
			try {
				ASN1Object asnValue = attribute.getAttributeValue().toASN1Object();
				// If decoding throws, the error is logged and value stays null.
				value = new CertificateValues(asnValue);
			} catch (CodingException exc){
				logger.error("Błąd pobierania wartości do listy certyfikatów", exc);
			}
			X509Certificate []certs = null;
			try {
				// Obsługa certyfikatów
				certs = value.getCertificates();
			} catch (CertificateException e) {
				logger.error("Błąd pobierania certyfikatów do listy certyfikatów", e);
			}
			
			int i = 0;
			// Without certificates no row is added, even though the attribute exists.
			if (certs != null){
				for (X509Certificate cert : certs){
					sbValue.append("[" + ++i + "]" + bundle.getString("Certyfikat") + ":\n");
					sbValue.append(bundle.getString("Wystawca") + ": " + CertificateInfoHelpers.buildIssuerInfo(cert) + "\n");
					sbValue.append(bundle.getString("Podmiot") + ": " + CertificateInfoHelpers.buildSubjectInfo(cert) + "\n");
					sbValue.append(bundle.getString("Numer seryjny") + ": " + CertificateInfoUtil.getSerialNumberString(cert) + "\n\n");
				}
				
				Property property = new Property(bundle.getString("certificateValues"), "", sbValue.toString(),
						7);
				property.setOid(ObjectID.id_aa_ets_certValues);
				// Arrays.asList returns a fixed-size list backed by the certs array.
				property.setValue(Arrays.asList(certs));
				unsignedList.add(property);
			}
		}
	}
	
	protected void addCompleteRevocationRefsETSI(List<Property> unsignedList, SignerInfo signerInfo, ResourceBundle bundle){
		// OCSP references are listed before CRL references, each group under the revocation-refs
		// heading. One row is always added once the attribute decodes.
		Attribute attribute = signerInfo.getUnsignedAttribute(ObjectID.id_aa_ets_revocationRefs);
		CompleteRevocationRefs value = null;
		StringBuilder sbValue = new StringBuilder();

		if (attribute != null){
			try {
				ASN1Object asnValue = attribute.getAttributeValue().toASN1Object();
				value = new CompleteRevocationRefs(asnValue);
			} catch (CodingException exc){
				logger.error("Błąd pobierania kompletnej listy odnosników do unieważnień", exc);
			}
			
			// Both getters return lists whose elements are themselves collections. Each inner
			// collection is numbered from 1 on its own.
			List<?> crls = value.getCRLRefs();
			List<?> ocsps = value.getOCSPRefs();
			
			
			// Obsługa odniesień do odpowiedzi OCSP
			Iterator<?> iter = ocsps.iterator();
			// Empty inner collections are skipped entirely, heading included.
			while (iter.hasNext()){
				Collection<?> ocspCollection = (Collection<?>)iter.next();
				
				// For example, two inner collections holding 2 and 1 OCSP entries print two
				// headings, numbered [1],[2] and then [1].
				if (ocspCollection.size() > 0){
					sbValue.append(bundle.getString("Odnośnik do statusów unieważnień") + ":\n");
					
					Iterator<?> iterOcsp = ocspCollection.iterator();
					int j = 0;
					while (iterOcsp.hasNext()){
						OcspResponsesID ocsp = (OcspResponsesID)iterOcsp.next();
						
						sbValue.append("[" + ++j + "]" + bundle.getString("Odpowiedź OCSP") + ":\n");
						sbValue.append(bundle.getString("Wystawca") + ": ");
						try {
							// The responder is printed by name when one is set, and otherwise as
							// its key hash in hex. A decoding error puts the exception text in its
							// place.
							Name name = ocsp.getResponderID().getName();
							byte[] keyHash = ocsp.getResponderID().getKeyHash();
							if(name != null) {
								sbValue.append(name.getName() + "\n");
							} else {
								sbValue.append(HexUtil.bytesToHex(keyHash) + "\n");
							}
						} catch (CodingException e) {
							logger.error("Błąd pobierania danych wystawcy odpowiedzi OCSP", e);
							sbValue.append(e + "\n");
						}
						
						// The produced-at time is printed as the raw ASN.1 value, not through the
						// shared date formatter.
						sbValue.append(bundle.getString("Data wystawienia odpowiedzi OCSP") + ": " +
								ocsp.getProducedAt().getValue() + "\n");
						try {
							// The algorithm label is the fixed text "sha1", because only the SHA-1
							// hash of the OCSP response is read here.
							sbValue.append(bundle.getString("Algorytm skrótu") + ": " + "sha1" + "\n");
						
							sbValue.append(bundle.getString("Skrót z odpowiedzi OCSP") + ": ");
							sbValue.append(pl.pelritec.procertum.util.StringUtils.addSpaces(HexUtil.bytesToHex(ocsp.getSha1HashValue()), 0x4));
							sbValue.append("\n");
						} catch (CodingException e) {
							logger.error("Błąd pobierania wartości skrótu dla odpowiedzi OCSP", e);
						}
					}
					
					sbValue.append("\n");
				}
			}
			
			// Obsługa list CRL
			iter = crls.iterator();
			// CRL references follow the same layout: a heading per non-empty inner collection, and
			// entries numbered from 1.
			while (iter.hasNext()){
				Collection<?> crlCollection = (Collection<?>)iter.next();
				
				if (crlCollection.size() > 0){
					sbValue.append(bundle.getString("Odnośnik do statusów unieważnień") + ":\n");
					
					Iterator<?> iterCrl = crlCollection.iterator();
					int j = 0;
					while (iterCrl.hasNext()){
						CrlValidatedID crl = (CrlValidatedID)iterCrl.next();
						
						sbValue.append("[" + ++j + "]" + bundle.getString("Lista CRL") + ":\n");
						
						// The SHA-1 hash is tried first. Only when it is absent is the other hash
						// read, together with its algorithm. A CRL reference with neither hash
						// prints only its number line.
						byte[] hashValue = null;
						try {
							hashValue = crl.getSha1HashValue();
						} catch (Exception e) {
							logger.error("Błąd pobierania skrótu sha1 z CRL", e);
						}
						
						if (hashValue != null){
							sbValue.append(bundle.getString("Algorytm skrótu") + ": " + "sha1" + "\n");
							
							sbValue.append(bundle.getString("Skrót z CRL") + ": ");
							sbValue.append(pl.pelritec.procertum.util.StringUtils.addSpaces(HexUtil.bytesToHex(hashValue),0x4) + "\n");
						} else {
							// The fallback for a reference that carries a hash under some other
							// algorithm.
							try {
								hashValue = crl.getOtherHashValue();
							} catch (CodingException e) {
								logger.error("Błąd pobierania innego skrótu dla CRL", e);
							}
							if (hashValue != null){
								sbValue.append(bundle.getString("Algorytm skrótu") + ": " + crl.getOtherHashAlgorithm() + "\n");
								
								sbValue.append(bundle.getString("Skrót z CRL") + ": ");
								sbValue.append(pl.pelritec.procertum.util.StringUtils.addSpaces(HexUtil.bytesToHex(hashValue), 0x4) + "\n");
							}
						}
					}
					
					sbValue.append("\n");
				}
			}
			
			Property property = new Property(bundle.getString("completeRevocationRefs"), "", sbValue.toString(), 7);
			unsignedList.add(property);
		}
	}
	
	protected void addCompleteCertificateRefsETSI(List<Property> unsignedList, SignerInfo signerInfo, ResourceBundle bundle){
		// Lists every OtherCertID in the complete certificate refs, numbered from 1. The row is
		// added only when the collection could be decoded.
		Attribute attribute = signerInfo.getUnsignedAttribute(ObjectID.id_aa_ets_certificaterefs);
		CompleteCertificateRefs value = null;
		StringBuilder sbValue = new StringBuilder();

		if (attribute != null){
			// The collection stays null when decoding fails, and then no row is added.
			Collection<?> collection = null;
			
			try {
				ASN1Object asnValue = attribute.getAttributeValue().toASN1Object();
				value = new CompleteCertificateRefs(asnValue);
				collection = value.getCertificateRefs();
			} catch (CodingException exc){
				logger.error("Błąd pobierania wartości odnośników dla kompletnej listy odnośników do certyfikatów", exc);
			}
			
			int i = 0;
			if (collection != null){
				for (Iterator<?> iter = collection.iterator(); iter.hasNext();){
					OtherCertID otherCertID = (OtherCertID)iter.next();
					
					sbValue.append("[" + ++i + "]" + bundle.getString("Odnośnik do certyfikatu") + ":\n");
					
					// Ustawienie danych wystawcy (routines)
					IssuerSerial issuerSerial = otherCertID.getIssuerSerial();
					if (issuerSerial != null){
						// Each issuer name returned by getNames(4) gets its own "Wystawca" line,
						// followed by the serial padded to an even length and grouped.
						GeneralName []altNames = issuerSerial.getIssuer().getNames(4);
						
						for (GeneralName altName : altNames)
							sbValue.append(bundle.getString("Wystawca") + ": " + altName.getName() + "\n");
						
						String hexSerial = HexUtil.biToHex(issuerSerial.getSerialNumber()).toUpperCase();
						if (hexSerial.length() % 2 != 0){
							hexSerial = StringUtils.leftPad(hexSerial, hexSerial.length() + 1, '0');
						}
						
						String serialNumberString = pl.pelritec.procertum.util.StringUtils.addSpaces(hexSerial, 0x2);
						sbValue.append(bundle.getString("Numer seryjny") + ": " + serialNumberString + "\n");
					}
					
					
					byte[] hashValue = null;
					try {
						// As with CRL references, the SHA-1 hash is preferred, and the other hash
						// with its own algorithm name is the fallback.
						hashValue = otherCertID.getSha1HashValue();
					} catch (CodingException e) {
						logger.error("Błąd pobierania skrótu sha1 certyfikatu", e);
					}
					
					if (hashValue != null){
						sbValue.append(bundle.getString("Algorytm skrótu") + ": " + "sha1" + "\n");
						
						sbValue.append(bundle.getString("Skrót z certyfikatu") + ": ");
						sbValue.append(pl.pelritec.procertum.util.StringUtils.addSpaces(HexUtil.bytesToHex(hashValue),0x4) + "\n");
					} else {
						try {
							hashValue = otherCertID.getOtherHashValue();
						} catch (CodingException e) {
							logger.error("Błąd pobierania innego skrótu dla certyfikatu", e);
						}
						
						if (hashValue != null){
							sbValue.append(bundle.getString("Algorytm skrótu") + ": " + otherCertID.getOtherHashAlgorithm() + "\n");
							
							sbValue.append(bundle.getString("Skrót z certyfikatu") + ": ");
							sbValue.append(pl.pelritec.procertum.util.StringUtils.addSpaces(HexUtil.bytesToHex(hashValue), 0x4) + "\n");
						}
					} 
					
					
					sbValue.append("\n");
				}
				
				Property property = new Property(bundle.getString("completeCertificateRefs"), "", sbValue.toString(), 7);
				unsignedList.add(property);
			}
		}
	}
	
	/**
	 * Shared formatter for signed revocationInfoArchival and unsigned revocationValues. OCSP
	 * responses are listed first and CRLs second, each group numbered from 1. A null argument
	 * yields an empty string.
	 */
	protected String generateRevocationValueString(RevocationValues revValue, ResourceBundle bundle) {
		StringBuffer sb = new StringBuffer();
		
		if (revValue == null)
			return sb.toString();
		
		// obsluga odpowiedzi OCSP
		Vector<?> ocsps = revValue.getOCSPs();
		// The OCSP list holds BasicOCSPResponse objects, and the responder is shown by name, or by
		// key hash when it has no name.
		int i = 0;
		if (ocsps != null){
			for (Iterator<?> iterOcsp = ocsps.iterator(); iterOcsp.hasNext();){
				BasicOCSPResponse ocspResp = (BasicOCSPResponse)iterOcsp.next();
				sb.append("[").append(++i).append("]").append(bundle.getString("Odpowiedź OCSP")).append(":\n");
				
				// The producedAt time goes through the shared date formatter, so it matches the
				// XAdES revocation output.
				Name name = ocspResp.getResponderID().getName();
				byte[] keyHash = ocspResp.getResponderID().getKeyHash();
				if(name != null) {
					sb.append(bundle.getString("Wystawca")).append(": ").append(name).append("\n");
				} else {
					sb.append(bundle.getString("Wystawca")).append(": ").append(HexUtil.bytesToHex(keyHash)).append("\n");
				}
				
				Date producedAt = ocspResp.getProducedAt();
				sb.append(bundle.getString("Data wystawienia odpowiedzi OCSP")).append(": ").append(this.dateFormat.format(producedAt)).append("\n\n");
			}
		}
		
		// obsluga list CRL
		Vector<?> crls = revValue.getCRLs();
		// The counter is reset, so CRL numbering restarts at 1 after the OCSP entries.
		i = 0;
		if (crls != null){
			for (Iterator<?> iterCrl = crls.iterator(); iterCrl.hasNext();){
				X509CRL crl = (X509CRL)iterCrl.next();
				
				sb.append("[").append(++i).append("]").append(bundle.getString("Lista CRL")).append(":\n");
				sb.append(bundle.getString("Wystawca")).append(": ").append(crl.getIssuerDN()).append(",\n");
				try {
					CRLNumber crlNumber = (CRLNumber)crl.getExtension(CRLNumber.oid);
					if (crlNumber != null)
						sb.append(bundle.getString("Numer seryjny")).append(": ").append(pl.pelritec.procertum.util.StringUtils.addSpaces(HexUtil.biToHex(crlNumber.getCRLNumber()).toUpperCase(), 0x2)).append(",\n");
				} catch (X509ExtensionInitException e) {
					logger.error("Błąd pobierania numeru seryjnego listy CRL", e);
					sb.append(bundle.getString("Numer seryjny")).append(": ").append(e).append(",\n");
				}
				
				sb.append(bundle.getString("Wazna od")).append(": ").append(this.dateFormat.format(crl.getThisUpdate())).append(",\n");
				sb.append(bundle.getString("Wazna do")).append(": ").append(this.dateFormat.format(crl.getNextUpdate())).append(",\n");
				sb.append(bundle.getString("Wersja")).append(": ").append(crl.getVersion()).append(",\n");
				sb.append(bundle.getString("Algorytm")).append(": ").append(crl.getSigAlgName()).append("\n\n");
			}
		}
		
		return sb.toString();
	}
	
	protected void addRevocationValuesETSI(List<Property> unsignedList, SignerInfo signerInfo, ResourceBundle bundle){
		// Reads the single unsigned revocationValues attribute and renders it with
		// generateRevocationValueString under the "revocationValues" label.
		Attribute attribute = signerInfo.getUnsignedAttribute(ObjectID.id_aa_ets_revocationValues);
		RevocationValues value = null;
		
		if (attribute != null){
			try {
				// Only the first attribute value is decoded. A decoding error is logged, and a row
				// with the attribute's toString is added.
				value = new RevocationValues();
				value.decode(attribute.getAttributeValue().toASN1Object());
			} catch (CodingException exc){
				logger.error("Błąd pobierania wartości odnośników do unieważnień", exc);
				
				unsignedList.add(new Property(bundle.getString("revocationValues"), "", attribute.toString(), 7));
			}
			
			if (value != null){
				String revocationValueString = generateRevocationValueString(value, bundle);
				
				Property property = new Property(bundle.getString("revocationValues"), "", revocationValueString, 7);
				unsignedList.add(property);
			}
		}
	}
	
	protected void addCounterSignaturesETSI(List<Property> unsignedList, SignerInfo signerInfo, ResourceBundle bundle){
		// Each countersignature attribute is shown as the spaced hex of its first value's DER
		// encoding, and the inner signature is not decoded.
		Attribute[] attributes = signerInfo.getUnsignedAttributes(ObjectID.countersignature);
		
		if (attributes != null){
			for (Attribute attribute : attributes){
				try {
					AttributeValue attrValue = attribute.getAttributeValue();
					
					// Parsowanie wartości binarnej kontrasygnatury
					String message = "";
					try {
						// An encoding failure leaves the message empty, and the length check below
						// then adds no row.
						message = HexUtil.bytesToHex(DerCoder.encode(attrValue.toASN1Object()));
					} catch (CodingException exc){
						logger.error("Błąd pobierania wartości binarnej kontrasygnatury", exc);
					}
					
					// Each countersignature that encoded successfully gets its own row under the
					// "countersignature" label.
					if (message.length() > 0){
						Property counterSignatureProperty = new Property(bundle.getString("countersignature"), 
								pl.pelritec.procertum.util.StringUtils.addSpaces(message, 0x2), 7);
						unsignedList.add(counterSignatureProperty);
					}
				} catch (CodingException e) {
					logger.error("Błąd pobiernia kontrasygnatury", e);
				}
			}
		}
	}
}
