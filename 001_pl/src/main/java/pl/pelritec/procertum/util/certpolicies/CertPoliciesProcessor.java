package pl.pelritec.procertum.util.certpolicies;

import iaik.asn1.ObjectID;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.util.Certs;
import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.internal.CommonProperties;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUtils;
import pl.pelritec.procertum.util.certpolicies.exceptions.CertPoliciesException;

/**
 * Klasa przeprowadzająca walidację polityk certyfikatów w ścieżce certyfikacji.
 *
 *
 */


public class CertPoliciesProcessor {
   private static final Logger logger = LoggerFactory.getLogger(CertPoliciesProcessor.class);

   /**
     * Domyślny zbiór zaufanych polityk certyfikacji.
     *
     * Podczas weryfikacji certyfikatu, badane jest rozszerzenie <b>Certificate
     * Policies</b> tego certyfikatu i pozostałych certyfikatów ścieżki
     * certyfikacji, od certyfikatu root włącznie.
     *
     * Błąd weryfikacji polityk występuje, o ile żadna z polityk certyfikatu
     * nie należy do bieżącego zbioru zaufanych polityk.
     *
     * Zbiór inicjalizowany na podstawie właściwości:
     * {@code pl.pelritec.procertum.util.certpolicies.defaultUserInitialPolicySet}
     * w pliku ustawień.
     * <ul>
     *  <li>
     *      Gdy właściwość {@code pl.pelritec.procertum.util.certpolicies.defaultUserInitialPolicySet}
     *      nie zawiera nic lub zawiera {@code null}, domyślny zbiór polityk
     *      również zawiera {@code null}.
     *  </li>
     *  <li>
     *      Gdy właściwość {@code pl.pelritec.procertum.util.certpolicies.defaultUserInitialPolicySet}
     *      zawiera poprawny zbiór wartości OID, to domyślny zbiór polityk
     *      zawiera wartości OID zdefiniowane w tej właściwości.
     *  </li>
     * </ul>
     */
    private static Set<String> defaultPolicySet;

    static {
        reloadPolicies();
    }

    /**
     *  Użytkownikowi inicjalny zbiór polityk certyfikacji, który będzie brany
     *  podczas weryfikacji certyfikatu.
     * <ul>
     *  <li>
     *      Inicjalizacja zbioru za pomocą wywołania odpowiednich konstruktorów.
     *  </li>
     *  <li>
     *      {@code null} oznacza wyłączenie weryfikacji polityk
     *      ścieżki certyfikacji.
     *  </li>
     *  <li>
     *      Zawartość zbioru <b>nie jest aktualizowana</b> podczas weryfikacji
     *      certyfikatu – metoda
     *      {@link #checkPoliciesMatch(X509Certificate, Set)}.
     *  </li>
     * </ul>
     */
    private Set<String> userInitialPolicySet;


    /**
     * Domyślny konstruktor.
     *
     * Domyślny zbiór polityk <b>użytkownika</b> inicjalizowany jest wartością
     * domyślnego zbioru polityk.
     *
     */
    public CertPoliciesProcessor() {
        // The static set itself is stored, not a copy, so later changes to the default set are
        // seen by this instance.
        setUserInitialPolicySet(defaultPolicySet);
    }


    /**
     *
     * @param userInitialPolicySet Zbiór inicjalnych polityk użytkownika.
     */
    public CertPoliciesProcessor(Set<String> userInitialPolicySet) {
        setUserInitialPolicySet(userInitialPolicySet);
    }


    /**
     * Inicjalna metoda uruchamiana podczas inicjowania klasy.
     *
     * Wczytuje ustawiane parametry z pliku konfiguracyjnego.
     */
    public static void reloadPolicies() {
       CommonProperties cProps = CommonProperties.getInstance();

       String defaultPolicySetString = null;
       final String propDefPolicySet = "pl.pelritec.procertum.util.certpolicies.defaultUserInitialPolicySet";
       try {
           defaultPolicySetString = cProps.getProperty(propDefPolicySet);
       } catch(Exception e) {
           logger.warn("Błąd w czasie odczytu '" + propDefPolicySet
                   + "' z pliku ustawień");
       }

       // Missing, empty or whitespace-only values, or a failed read, leave the default set null,
       // which turns policy checking off.
       final boolean notSet = ((null == defaultPolicySetString)
               || StringUtils.isBlank(defaultPolicySetString));
       if (notSet) {
           // Validowanie ścieżki certyfikacji bez badania polityk - tryb
           // awaryjny.
           defaultPolicySet = null;
       } else {
           // Tokenizacja.
           final String delims = new String(",");
           final String[] tokens = StringUtils.split(defaultPolicySetString,
                   delims);

           Set<String> tempSet = new HashSet<String>();

           // Example: " 1.2.3 , ,4.5 " gives {"1.2.3", "4.5"}; blank tokens are skipped and
           // duplicates merge.
           for (String tok : tokens) {
               if (!StringUtils.isBlank(tok)) {
                   tempSet.add(tok.trim());
               }
           }

           defaultPolicySet = tempSet;

           // A value made only of commas and spaces ends up as null, the same as an unset value.
           if (defaultPolicySet.isEmpty()) {
               // Same separatory i białe znaki - traktowane jak brak ustawienia.
               defaultPolicySet = null;
           }
       }

       logger.info(propDefPolicySet + " = " + defaultPolicySet);
   }

   public static Set<String> getDefaultPolicySet() {
      return defaultPolicySet;
   }

   public static void setDefaultPolicySet(Set<String> policySet) {
       // A null or empty argument is ignored, so this method can never clear or null the default
       // set.
       if (null == policySet || policySet.size() == 0) {
          return;
       }

       if (null == defaultPolicySet) {
          defaultPolicySet = new HashSet<String>();
       }

       // Adds to the existing set instead of replacing it; the default constructor shares this
       // same set object, so existing processors see the change.
       defaultPolicySet.addAll(policySet);
   }

    public Set<String> getUserInitialPolicySet() {
       return userInitialPolicySet;
    }

    public void setUserInitialPolicySet(Set<String> userInitialPolicySet) {
       this.userInitialPolicySet = userInitialPolicySet;
    }

    public void addToUserInitialPolicySet(String... policies) {
        // Throws NullPointerException when the set is null, meaning verification is disabled; a
        // set shared with the default set is copied first, so the default set is not changed.
        if (userInitialPolicySet == defaultPolicySet) {
            userInitialPolicySet = new HashSet<String>(userInitialPolicySet);
        }
        userInitialPolicySet.addAll(Arrays.asList(policies));
    }


    /**
     * Przeprowadza kontrolę polityk kolejnych certyfikatów w ścieżce
     * certyfikacji, zaczynając od ostatniego elementu ścieżki.
     *
     * Walidowana ścieżka powinna być zawierać certyfikaty aż do roota włącznie.
     *
     * @param certPath
     *      Ścieżka certyfikacji.
     * @throws CertPoliciesException
     * @throws CertificateException
     *
     * @see #checkPoliciesMatch(X509Certificate, Set) checkPoliciesMatch()
     */
    public void checkPoliciesInPath(final CertificationPath certPath) throws CertPoliciesException, CertificateException {
        if (null == certPath) {
            throw new IllegalArgumentException("'certPath' mustn't be null");
        }

        // The elements are cast to X509Certificate below, so the path must hold only that type.
        final Vector certPathVector = certPath.getPath();

        if (certPathVector.isEmpty()) {
            throw new IllegalArgumentException("'certPath' mustn't be empty");
        }

        // Zbiór polityk aktualizowany w kolejnych krokach.
        Set<String> policySet = getUserInitialPolicySet();

        // Walks the path from its last element toward index 0, so the policy set is narrowed by
        // each certificate before the next one is checked; reversing the loop changes which
        // certificates see the reduced set.
        for (int idx = certPathVector.size(); idx > 0 ; --idx) {
            final X509Certificate certIssuer = (X509Certificate)
                    certPathVector.get(idx-1);

            // The check uses the set as narrowed by the certificates already processed, not the
            // user's initial set, except on the first iteration.
            checkPoliciesMatch(certIssuer, policySet);

            // The flag is read from the properties on every iteration; when it is "true" the
            // initial set is used unchanged for every certificate in the path.
            if(!BooleanUtils.toBoolean(CommonProperties.getInstance().getProperty(
                    "pl.pelritec.procertum.util.certpolicies.disablePolicySetUpdate",
                    "false"))) {
            	 // The result may be an empty set; after that every later certificate fails unless
            	 // it lists anyPolicy or has no policies at all.
            	 policySet = intersectPolicySet(certIssuer, policySet);
            }
        }
    }

    /**
     * Tworzy listę polityk użytkownika poprzez przecięcie bieżącej listy
     * polityk z listą polityk certyfikatu.
     * @param certIssuer
     *      Certyfikat, którego polityki są brane pod uwagę.
     * @param policySet
     *      Bieżący zbiór polityk.
     * @return Przecięcie zbiorów lub niezmieniony zbiór, gdy certyfikat nie
     *      ma polityk, ma politykę anyPolicy lub zbiór jest {@code null}.
     * @throws CertificateException
     */
	private Set<String> intersectPolicySet(X509Certificate certIssuer,
			Set<String> policySet) throws CertificateException {
		Vector certIssuerPolicies = Certs.getPoliciesOID(CertificateUtils.convert(certIssuer));

		// A certificate with no policies or with anyPolicy leaves the set unchanged, and a null
		// set stays null, so policy checking stays off for the whole path.
		if (null != certIssuerPolicies && null != policySet
		        && !certIssuerPolicies.contains(ObjectID.anyPolicy.getID())) {
		    Set<String> intersectSet = new HashSet<String>();
		    // Example: current set {A, B} and certificate policies {B, C} give {B}; a new set is
		    // built, so the caller's set is never modified.
		    for (String policyOid : (Vector<String>) certIssuerPolicies) {
		        if (policySet.contains(policyOid)) {
		            intersectSet.add(policyOid);
		        }
		    }

		    policySet = intersectSet;
		}
		return policySet;
	}

    /**
     * Metoda sprawdza, czy w liście polityk przynajmniej jedna z nich występuje
     * na liście zaufanych polityk certyfikacji lub jest polityką anyPolicy.
     *
     * @param subjectCert
     *      Podmiot weryfikowany.
     *
     * @param policySet
     *      Zbiór OIDów zaufanych polityk certyfikacji stosowanych podczas
     *      walidacji podmiotu.
     *
     * @throws CertPoliciesException
     *      Polityki certyfikatu nie znajdują się na liście zaufanych
     *      polityk certyfikacji.
     * @throws CertificateException
     *
     */
    private void checkPoliciesMatch(X509Certificate subjectCert, Set<String> policySet)
            throws CertPoliciesException, CertificateException {
       // A null set means policy verification is disabled, so every certificate passes.
       if (null == policySet) {
          return;
       }

       // getCertificatePolicies never returns null, so the null check below never fires for it.
       Vector<String> certPolicies = getCertificatePolicies(CertificateUtils.convert(subjectCert));

       if (null == certPolicies) {
          return;
       }

        for (String certPolicyId : certPolicies) {
            // One matching OID is enough; anyPolicy on the certificate matches any set, even an
            // empty one.
            if (policySet.contains(certPolicyId) ||
                    certPolicyId.equals(ObjectID.anyPolicy.getID())) {
                return;
            }
        }

        logger.debug("Polityki certyfikacji certyfikatu: {}", certPolicies);
        logger.debug("Zaufane polityki certyfikacji: {}", policySet);

        // Reached only when none of the certificate's policies is in the set and none is
        // anyPolicy.
        throw new CertPoliciesException(
                PKIErrorCode.CERT_POLICY_DOES_NOT_MATCH_TRUSTED_POLICIES,
                CertificateInfoUtil.getSubjectAndSerialNumberString(subjectCert));
    }




    /**
     * @param subjectCert
     *      Badany certyfikat.
     * @return Polityki certyfikatu; gdy brak polityk - tylko anyPolicy.
     */
    private Vector<String> getCertificatePolicies(final iaik.x509.X509Certificate subjectCert) {
       Vector<String> certPolicies = Certs.getPoliciesOID(subjectCert);

       // A certificate without the extension is treated as carrying anyPolicy, so it always passes
       // checkPoliciesMatch.
       if (null == certPolicies) {
            certPolicies = new Vector<String>();
       }

       if (certPolicies.isEmpty()) {
            certPolicies.add(iaik.asn1.ObjectID.anyPolicy.getID());
       }

       return certPolicies;
    }
}
