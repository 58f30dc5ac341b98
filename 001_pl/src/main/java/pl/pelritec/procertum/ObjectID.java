package pl.pelritec.procertum;

import iaik.asn1.DerCoder;
import iaik.x509.attr.attributes.Role;
import iaik.x509.extensions.SubjectDirectoryAttributes;

import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Java class for ObjectIdentifier object.
 *
 *
 */
public class ObjectID extends iaik.asn1.ObjectID {

    private static final Logger logger = LoggerFactory.getLogger(ObjectID.class);
    private static final ResourceBundle messages = ResourceBundle.getBundle("pl/pelritec/procertum/Messages");

    /**
     * The Subject Key Identifier attribute is used in X.509 certificates
     */
    public static final ObjectID subjectKeyIdentifier = new ObjectID(
            "2.5.29.14", "subjectKeyIdentifier");
    /**
     * The Authority Key Identifier attribute identifies the public key to be used to verify the signature on this certificate
     * or CRL.
     */
    public static final ObjectID authorityKeyIdentifier = new ObjectID(
            "2.5.29.35", "authorityKeyIdentifier");
    /**
     * The CRLDistributionPoints extension identifies how CRL information is obtained.
     */
    public static final ObjectID cRLDistributionPoints = new ObjectID(
            "2.5.29.31", "cRLDistributionPoints");
    /**
     * The subjectAltName extension allow identities to be bound to the subject of the certificate.
     */
    public static final ObjectID subjectAltName = new ObjectID(
            "2.5.29.17", "subjectAltName");
	
	/***************************************************************
	 * OIDy z rodziny CMS
	 ***************************************************************/
	/**
	 * policy-id OID dla certyfikatu CMS.
	 */
	public static final ObjectID policyId = new ObjectID(
			"1.2.840.113549.1.9.16.2.15", "policy-id");
	/**
	 * id-spq-ets-sqt-uri OID dla certyfikatu CMS.
	 */
	public static final ObjectID id_spq_ets_sqt_uri = new ObjectID(
			"1.2.840.113549.1.9.16.5.1", "id-spq-ets-sqt-uri");
	/**
	 * id-spq-ets-sqt-unotice OID dla certyfikatu CMS.
	 */
	public static final ObjectID id_spq_ets_sqt_unotice = new ObjectID(
			"1.2.840.113549.1.9.16.5.2", "id-spq-ets-sqt-unotice");
	/**
	 * id-aa-ets-certificaterefs OID dla certyfikatu CMS.
	 */
	public static final ObjectID id_aa_ets_certificaterefs = new ObjectID(
			"1.2.840.113549.1.9.16.2.21", "id-aa-ets-CertificateRefs");
	/**
	 * id_aa_ets_revocationRefs OID dla certyfikatu CMS.
	 */
	public static final ObjectID id_aa_ets_revocationRefs = new ObjectID(
			"1.2.840.113549.1.9.16.2.22", "id_aa_ets_revocationRefs");
	/**
	 * id_aa_ets_certValues OID dla certyfikatu CMS.
	 */
	public static final ObjectID id_aa_ets_certValues = new ObjectID(
			"1.2.840.113549.1.9.16.2.23", "id_aa_ets_certValues");
	/**
	 * id_aa_ets_revocationValues OID dla certyfikatu CMS.
	 */
	public static final ObjectID id_aa_ets_revocationValues = new ObjectID(
			"1.2.840.113549.1.9.16.2.24", "id_aa_ets_revocationValues");
	/**
	 * id_aa_ets_escTimeStamp OID dla certyfikatu CMS.
	 */
	public static final ObjectID id_aa_ets_escTimeStamp = new ObjectID(
			"1.2.840.113549.1.9.16.2.25", "id_aa_ets_escTimeStamp");
	/**
	 * id_aa_ets_certCRLTimestamp OID dla certyfikatu CMS.
	 */
	public static final ObjectID id_aa_ets_certCRLTimestamp = new ObjectID(
			"1.2.840.113549.1.9.16.2.26", "id_aa_ets_certCRLTimestamp");
	/**
	 * id_aa_ets_archiveTimestamp OID dla certyfikatu CMS.
	 */
	public static final ObjectID id_aa_ets_archiveTimestamp = new ObjectID(
			"1.2.840.113549.1.9.16.2.27", "id_aa_ets_archiveTimestamp");
	/**
	 * id_aa_ets_attrCertificateRefs OID dla certyfikatu CMS.
	 */
	public static final ObjectID id_aa_ets_attrCertificateRefs = new ObjectID(
			"1.2.840.113549.1.9.16.2.44", "id_aa_ets_attrCertificateRefs");
	/**
	 * id_aa_ets_attrRevocationRefs OID dla certyfikatu CMS.
	 */
	public static final ObjectID id_aa_ets_attrRevocationRefs = new ObjectID(
			"1.2.840.113549.1.9.16.2.45", "id_aa_ets_attrRevocationRefs");
	/**
	 * id_aa_ets_archiveTimestamp2 OID dla certyfikatu CMS.
	 */
	public static final ObjectID id_aa_ets_archiveTimestamp2 = new ObjectID(
			"1.2.840.113549.1.9.16.2.48", "id_aa_ets_archiveTimestamp2");
	/**
	 * id_aa_ets_signerLocation OID dla certyfikatu CMS.
	 */
	public static final ObjectID id_aa_ets_signerLocation = new ObjectID(
			"1.2.840.113549.1.9.16.2.17", "id_aa_ets_signerLocation");
	/**
	 * id_aa_ets_signerAttr OID dla certyfikatu CMS.
	 */
	public static final ObjectID id_aa_ets_signerAttr = new ObjectID(
			"1.2.840.113549.1.9.16.2.18", "id_aa_ets_signerAttr");
	/**
	 * id_aa_ets_contentTimestamp OID dla certyfikatu CMS.
	 */
	public static final ObjectID id_aa_ets_contentTimestamp = new ObjectID(
			"1.2.840.113549.1.9.16.2.20", "id_aa_ets_contentTimestamp");
	/**
	 * id_aa_ets_commitmentType OID dla certyfikatu CMS.
	 */
	public static final ObjectID id_aa_ets_commitmentType = new ObjectID(
			"1.2.840.113549.1.9.16.2.16", "id_aa_ets_commitmentType");
	/**
	 * wartosc OID: 1.3.6.1.5.5.7.3.10 <br/>
	 * nazwa OID: dvcsSigning
	 */
	public static final ObjectID dvcsSigning = new ObjectID(
			"1.3.6.1.5.5.7.3.10", "dvcsSigning");
	/**
	 * wartosc OID: 1.2.840.113549.1.9.16.2.20 <br/>
	 * nazwa OID: contentTimestamp
	 */
	public static final ObjectID contentTimestamp = new ObjectID(
			"1.2.840.113549.1.9.16.2.20", "contentTimestamp");
	/**
	 * wartosc OID: 1.2.616.1.113527.3.1.1.3.1 <br/>
	 * nazwa OID: signedFile
	 */
	public static final ObjectID signedFile = new ObjectID(
			"1.2.616.1.113527.3.1.1.3.1", "signedFile");
	public static final ObjectID signersDeclaration = new ObjectID(
			"1.2.616.1.113527.3.1.1.3.2", "signersDeclaration");
	public static final ObjectID experimentalIssuerAndSerialNumber =
		new ObjectID("1.2.840.113549.1.9.10",
				"experimentalIssuerAndSerialNumber");
	/**
	 * wartosc OID: 1.2.616.1.113615.20.10.10.10 <br/>
	 * nazwa OID: signedFilename
	 */
	public static final ObjectID signedFilename = new ObjectID(
			"1.2.616.1.113615.20.10.10.10", "signedFilename");
	/**
	 * wartosc OID: 1.2.840.113583.1.1.8 <br/>
	 * nazwa OID: revocationInfoArchival
	 */
	public static final ObjectID revocationInfoArchival = new ObjectID(
			"1.2.840.113583.1.1.8", "revocationInfoArchival");
    /**
     * wartosc OID: 0.4.0.1733.2.4 <br/>
     * nazwa OID: archiveTimestamp3
     */
    public static final ObjectID archiveTimestamp3 = new ObjectID(
            "0.4.0.1733.2.4", "archiveTimestamp3");

    /**
     * businessCategory attribute
     */
    public static final ObjectID businessCategory = new ObjectID(
            "2.5.4.15", "businessCategory");

    public static final ObjectID jurisdictionOfIncorporationLocalityName = new ObjectID(
            "1.3.6.1.4.1.311.60.2.1.1", "joLIN");


    public static final ObjectID jurisdictionOfIncorporationStateOrProvinceName = new ObjectID(
            "1.3.6.1.4.1.311.60.2.1.2", "joISoPN");


    public static final ObjectID jurisdictionOfIncorporationCountryName  = new ObjectID(
        "1.3.6.1.4.1.311.60.2.1.3", "joICN");

	/**
	 * Default constructor.
	 */
	public ObjectID() {
	}

    /**
	 * Constructor. Creates an objectID, using the given parameters. No checks are
	 * performed whether a given identifier makes sense.
	 * 
	 * @param id
	 *            dotted notation of the new ObjectIdentifier
	 * @param name
	 *            the short name of the ASN1 object
	 * @param description
	 *            a readable description of the meaning of this OID
	 */
	public ObjectID(String id, String name, String description) {
		super(id, name, description);
	}

	/**
	 * Constructor. Creates an objectID, using the given parameters. No checks are
	 * performed whether a given identifier makes sense.
	 * 
	 * @param id
	 *            dotted notation of the new ObjectIdentifier
	 * @param name
	 *            name of the ASN object
	 */
	public ObjectID(String id, String name) {
		super(id, name);
	}

	/**
	 * Constructor. Creates an objectID, using the given parameters.
	 * 
	 * @param id
	 *            dotted notation of the new ObjectIdentifiers
	 */
	public ObjectID(String id) {
		super(id);
	}

	/**
	 * Common objectID class method. Checks if the given string is a valid objectID.
	 * 
	 * @param oid
	 *            the string to check
	 */
	public static boolean isOID(String oid) {
		// Null, empty and whitespace-only strings are rejected before any character is read.
		if (StringUtils.isBlank(oid)) {
			return false;
		}

		try {
			// A non-digit first or last character throws NumberFormatException, so the range
			// checks themselves never fail.
			int firstDigit = Integer.parseInt(String.valueOf(oid.charAt(0)));
			if (firstDigit < 0 || firstDigit > 9) {
				logger.error(messages.getString("Niepoprawny OID: ") + oid);
				return false;
			}
			// Ostatni znak musi byc cyfra
			int lastDigit = Integer.parseInt(String.valueOf(oid.charAt(oid.length() - 1)));
			if (lastDigit < 0 || lastDigit > 9) {
				logger.error(messages.getString("Niepoprawny OID: ") + oid);
				return false;
			}
		} catch (NumberFormatException ex) {
			logger.error(messages.getString("Niepoprawny OID: ") + oid, ex);
			return false;
		}

		try {
			// Encoding runs the full OID parse; a malformed middle such as "1..2" is caught here
			// only through NumberFormatException.
			DerCoder.encode(new iaik.asn1.ObjectID(oid));
		} catch (NumberFormatException ex) {
			logger.error(messages.getString("Niepoprawny OID: ") + oid, ex);
			return false;
		}

		return true;
	}
	
	/**
	 * For the given objectID, it returns a regular name, using the locale
	 * returned by <code>Locale.getDefault().</code>
	 */
	public static String getFriendlyName(iaik.asn1.ObjectID o) {
		return getFriendlyName(o, Locale.getDefault());
	}

	/**
	 * For the given objectID and locale, this method returns a regular name.
	 * 
	 * @param o
	 *            the objectID to describe
	 * @param locale
	 *            the locale for which to describe the objectID
	 */
	public static String getFriendlyName(iaik.asn1.ObjectID o, Locale locale) {
		if (locale == null) {
			locale = Locale.getDefault();
		}
		// Bundle keys are the Polish labels, so the same key returns a translated label in other
		// locales.
		ResourceBundle res = ResourceBundle.getBundle("pl/pelritec/procertum/Messages", locale);

		if (o.equals(ObjectID.subjectKeyIdentifier)) {
			return res.getString("Identyfikator klucza podmiotu");
		}

		if (o.equals(ObjectID.authorityKeyIdentifier)) {
			return res.getString("Identyfikator klucza urz\u0119du");
		}
		if (o.equals(SubjectDirectoryAttributes.oid)) {
			return res.getString("Dodatkowe atrybuty podmiotu");
		}

		// placeOfBirth, emailAddress, ocsp and the like are inherited from the IAIK ObjectID.
		if (o.equals(placeOfBirth)) {
			return res.getString("Miejsce urodzenia");
		}
		if (o.equals(dateOfBirth)) {
			return res.getString("Data urodzenia");
		}
		if (o.equals(emailAddress)) {
			return res.getString("Adres poczty elektronicznej");
		}
		if (o.equals(Role.oid)) {
			return res.getString("Pe\u0142niona rola");
		}
		if (o.equals(dvcsSigning)) {
			return res.getString("Podpisywanie odpowiedzi DVCS");
		}
		if (o.equals(ocsp)) {
			return res.getString("Podpisywanie odpowiedzi OCSP");
		}
		if (o.equals(ObjectID.subjectAltName)) {
			return res.getString("Alternatywne nazwy podmiotu");
		}
		if (o.equals(gender)) {
			return res.getString("P\u0142e\u0107");
		}
		if (o.equals(countryOfCitizenship)) {
			return res.getString("Obywatelstwo (kraj)");
		}
		if (o.equals(countryOfResidence)) {
			return res.getString("Miejsce zamieszkania (kraj)");
		}
		if (o.equals(title)) {
			return res.getString("Stanowisko");
		}
		// contentTimestamp has the same OID as id_aa_ets_contentTimestamp, so either one matches
		// here.
		if (o.equals(contentTimestamp)) {
			return res.getString("Znacznik czasu z danych");
		}
		if (o.equals(ExtendedKeyUsage.serverAuth)) {
			return res.getString("Uwierzytelnienie serwera");
		}
		if (o.equals(ExtendedKeyUsage.clientAuth)) {
			return res.getString("Uwierzytelnienie klienta");
		}
		if (o.equals(ExtendedKeyUsage.codeSigning)) {
			return res.getString("Podpisywanie kodu");
		}
		if (o.equals(ExtendedKeyUsage.emailProtection)) {
			return res.getString("Bezpieczna poczta e-mail");
		}
		if (o.equals(ExtendedKeyUsage.timeStamping)) {
			return res.getString("Znakowanie czasem");
		}
		if (o.equals(ExtendedKeyUsage.ocspSigning)) {
			return res.getString("Podpisywanie odpowiedzi OCSP");
		}
        if (o.equals(ExtendedKeyUsage.smartCardLogon)) {
            return res.getString("Logowanie karty inteligentnej");
        }

		if (o.equals(ObjectID.signedFilename)) {
            return res.getString("signedFilename");
		}

		// OIDs with no label fall back to the short name given at construction.
		return o.getShortName();
	}
}
