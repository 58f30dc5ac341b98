package pl.pelritec.procertum.tsl;

import iaik.x509.X509Certificate;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.tsl.generated.DigitalIdentityType;
import pl.pelritec.procertum.tsl.generated.ExtensionType;
import pl.pelritec.procertum.tsl.generated.ExtensionsListType;
import pl.pelritec.procertum.tsl.generated.TSPServiceInformationType;
import pl.pelritec.procertum.tsl.generated.TSPServiceType;
import pl.pelritec.procertum.tsl.generated.TSPType;
import pl.pelritec.procertum.tsl.generated.TrustStatusListType;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.certpolicies.CertPoliciesProcessor;

/**
 * Klasa autoamtyzująca pobieranie CA (polis użytkowania) z listy TSL.
 */
@SuppressWarnings({ "StaticVariableMayNotBeInitialized", "StaticVariableUsedBeforeInitialization", "StaticVariableOnlyAssignedInInitializer" })
public class UniTSL {

    /**
     * ustawiony adres
     */
    private static final URL     defaultUrl;

    /**
     * log
     */
    private static final Logger  log = LoggerFactory.getLogger(UniTSL.class);

    static {
        // Built once at class load; a malformed literal is rethrown unchecked so the field can
        // stay final, and class initialization then fails.
        try {
            defaultUrl = new URL("https://www.nccert.pl/tsl/PL_TSL.xml");
        } catch (MalformedURLException e) {
            throw new RuntimeException("Nieprawidłowy adres domyślnej listy TSL", e);
        }
    }

    /**
     * Adres URL pliku zawierającego TSL.
     */
    private URL urlTSL = defaultUrl;

    /**
     * Konstruktor prywatny.
     */
    private UniTSL() {

    }

    /**
     * Zwraca urlTSL
     * @return urlTSL
     */
    public URL getUrlTSL() {
        return urlTSL;
    }

    /**
     * Ustawia urlTSL
     * @param urlTSL urlTSL
     */
    public void setUrlTSL(URL urlTSL) {
        this.urlTSL = urlTSL;
    }

    /**
     * Zwraca instancję klasy UniTSL
     * @return UniTSL
     */
    public static UniTSL getInstance() {
        // Each call returns a fresh object, so a URL set on one instance never affects another.
        return new UniTSL();
    }

    /**
     * Załadowanie statusu listy zaufania z irla
     * @return TrustStatusListType
     * @throws JAXBException
     * @throws java.net.MalformedURLException
     * @throws java.io.FileNotFoundException
     */
    private TrustStatusListType loadTrustStatusList() throws JAXBException, MalformedURLException, FileNotFoundException {

        // The context is built from the generated package on every load, so that package must hold
        // the JAXB factory for the TSL types.
        JAXBContext context = JAXBContext.newInstance("pl.pelritec.procertum.tsl.generated");
        // The root comes back wrapped in a JAXBElement; getValue unwraps the list itself.
        @SuppressWarnings({ "unchecked" })
        JAXBElement<TrustStatusListType> trustStatusListTypeEl = (JAXBElement<TrustStatusListType>) context
                .createUnmarshaller().unmarshal(this.urlTSL);
        TrustStatusListType trustStatusList = trustStatusListTypeEl.getValue();

        return trustStatusList;
    }

    /**
     * Zwraca listę info o CA
     * @return lista CA
     * @throws JAXBException exception
     * @throws CertificateException exception
     * @throws MalformedURLException exception
     * @throws FileNotFoundException exception
     */
    public List<CAInfo> getQCAInfos() throws JAXBException, CertificateException, FileNotFoundException, MalformedURLException {

        return (loadQCAInfosFromTSL(getUrlTSL()));
    }

    /**
     * Zwraca listę tsl z url
     * @return lista CA
     * @param url url
     * @throws JAXBException exception
     * @throws CertificateException exception
     * @throws MalformedURLException exception
     * @throws FileNotFoundException exception
     */
    public List<CAInfo> loadQCAInfosFromTSL(URL url) throws JAXBException, CertificateException,
            FileNotFoundException, MalformedURLException {
        // Must come before loadTrustStatusList, which reads the field and not a parameter; the
        // instance keeps this URL afterwards.
        setUrlTSL(url);
        List<CAInfo> qCAInfoList = new ArrayList<CAInfo>();

        TrustStatusListType trustStatusList = loadTrustStatusList();
        List<TSPType> tspTypeList = trustStatusList.getTrustServiceProviderList().getTrustServiceProvider();

        if (log.isInfoEnabled()) {
            log.info("Rozpoczęto pobieranie certyfikatów kwalifikowanych i polityk certyfikacji z listy TSL ({}).", getUrlTSL());
        }

        for (TSPType tspType : tspTypeList) {

            List<TSPServiceType> tspServiceTypeList = tspType.getTSPServices().getTSPService();

            for (TSPServiceType tspServiceType : tspServiceTypeList) {
                TSPServiceInformationType tspServiceInformationType = tspServiceType.getServiceInformation();

                // Only services whose type identifier matches exactly are kept; StringUtils.equals
                // treats a null identifier as a mismatch.
                if (StringUtils.equals(
                                         "http://uri.solsavan.org/TrstSvc/Svctype/CA/QC",
                        tspServiceInformationType.getServiceTypeIdentifier())) {
                    String status = tspServiceInformationType.getServiceStatus();

                    // Three statuses are accepted; any other status, or none, skips the service
                    // together with all its certificates.
                    if (StringUtils.equals("http://uri.solsavan.org/TrstSvc/eSigDir-1999-93-EC-TrustedList/Svcstatus/undersupervision", status)
                        || StringUtils.equals("http://uri.solsavan.org/TrstSvc/eSigDir-1999-93-EC-TrustedList/Svcstatus/supervisionincessation", status)
                        || StringUtils.equals("http://uri.solsavan.org/TrstSvc/eSigDir-1999-93-EC-TrustedList/Svcstatus/accredited", status)) {
                        List<DigitalIdentityType> digitalIdentityTypes = tspServiceInformationType.getServiceDigitalIdentity().getDigitalId();

                        for (DigitalIdentityType digitalIdentityType : digitalIdentityTypes) {

                            // Identities carrying no certificate are skipped.
                            if (null != digitalIdentityType.getX509Certificate()) {
                                // Each certificate gets its own CAInfo, and every one receives the
                                // same service-level policies, read again for each certificate.
                                CAInfo caInfo = new CAInfo();
                                // A certificate that cannot be parsed throws CertificateException
                                // and aborts the whole load.
                                caInfo.setX509Certificate(new X509Certificate(digitalIdentityType.getX509Certificate()));

                                ExtensionsListType serviceExtensions = tspServiceInformationType.getServiceInformationExtensions();

                                // A service without extensions still yields a CAInfo, with an
                                // empty policy list.
                                if (null != serviceExtensions) {
                                    List<ExtensionType> extensionTypeList = serviceExtensions.getExtension();

                                    for (ExtensionType extensionType : extensionTypeList) {
                                        List<Object> objectList = extensionType.getContent();

                                        for (Object object : objectList) {
                                            // Extension content is mixed, so text and other
                                            // non-Element objects are passed over.
                                            if (object == null || !(object instanceof Element)) {
                                                continue;
                                            }

                                            Element element = (Element) object;
                                            // Matches descendants at any depth in this namespace,
                                            // not only direct children.
                                            NodeList nodeList1 = element.getElementsByTagNameNS(
                                                    "http://uri.solsavan.org/01903/v1.3.2#",
                                                    "Identifier");

                                            if (null != nodeList1 && nodeList1.getLength() != 0) {
                                                // Only the first Identifier in each content element
                                                // is taken.
                                                String id = ((Element) nodeList1.item(0)).getTextContent();

                                                // Blank identifiers are dropped; duplicates are kept
                                                // here and collapsed later by
                                                // qCAInfosToCertPolicySet.
                                                if (!StringUtils.isBlank(id)) {
                                                    caInfo.getPolicyList().add(id);
                                                }
                                            }
                                        }
                                    }
                                }

                                // Guarded so subject formatting and joining run only when debug is
                                // on.
                                if (log.isDebugEnabled()) {
                                    log.debug("Dodanie certyfikatu: {}",
                                            CertificateInfoUtil.getSubjectAndSerialNumberString(caInfo.getX509Certificate()));

                                    if (!caInfo.getPolicyList().isEmpty()) {
                                        String policyListStr = StringUtils.join(caInfo.getPolicyList().iterator(), ", ").trim();
                                        log.debug("Dodanie polityki certyfikacji: {}\n", policyListStr);
                                    }
                                }
                                // Added even when no policy was found for it.
                                qCAInfoList.add(caInfo);
                            }
                        }
                    }
                }
            }
        }

        if (log.isInfoEnabled()) {
            log.info("Zakończono pobieranie certyfikatów kwalifikowanych i polityk certyfikacji z listy TSL ({}).", getUrlTSL());
        }

        return qCAInfoList;
    }

    /**
     * Konweruje listę CA na zbiór polis
     * @param qCAInfoList lista CA
     * @return zbiór polis
     */
    public Set<String> qCAInfosToCertPolicySet(List<CAInfo> qCAInfoList) {

        // The set merges policies repeated across CAs; its iteration order is unspecified.
        Set<String> certPolicySet = new HashSet<String>();

        for (CAInfo qCAInfo : qCAInfoList) {
            certPolicySet.addAll(qCAInfo.getPolicyList());
        }
        return certPolicySet;
    }

    /**
     * Zwraca zbiór polis (tablicę stringów)
     * @param qCAInfoList lista CA
     * @return tablicę stringów
     */
    public String[] qCAInfosToCertPolicySetArray(List<CAInfo> qCAInfoList) {

        Set<String> certPolicySet = qCAInfosToCertPolicySet(qCAInfoList);
        // Sized exactly, so toArray fills this array instead of allocating a new one.
        String[] retSet = new String[certPolicySet.size()];

        return certPolicySet.toArray(retSet);
    }

    /**
     * Zwraca zbiór polis (string)
     * @param qCAInfoList lista CA
     * @return zbiór polis
     */
    public String qCAInfosToCertPolicySetStr(List<CAInfo> qCAInfoList) {

        // Empty input gives an empty string; policies "a" and "b" give "a, b" or "b, a".
        return StringUtils.join(qCAInfosToCertPolicySet(qCAInfoList).iterator(), ", ").trim();
    }

    /**
     * Synchronizuje dane z lisy TSL i wstawia/aktualizuje je w zestawie polis i magazynie certyfikatów JCE. Używa domyślnego adresu URL TSL.
     * @throws CertificateException - gdy wystąpi błąd certyfikatu na liście TSL
     * @throws JAXBException - gdy wystąpi błąd podczas parsowania listy TSL
     * @throws KeyStoreException - gdy nie można utworzyć lokalnego magazynu certyfikatów
     * @throws NoSuchAlgorithmException - gdy nie można utworzyć lokalnego magazynu certyfikatów
     * @throws IOException - gdy nie można utworzyć lokalnego magazynu certyfikatów
     * @throws UniCertificateStoreManagerException - gdy nie można zarejestrować lokalnego magazynu certyfikatów
     */
    public static synchronized void registerQualified() throws CertificateException, JAXBException,
            KeyStoreException, NoSuchAlgorithmException, IOException, UniCertificateStoreManagerException {

        // Both overloads are static synchronized, so registrations run one at a time.
        registerQualified(defaultUrl);
    }

    /**
     * Synchronizuje dane z lisy TSL i wstawia/aktualizuje je w zestawie polis i magazynie certyfikatów JCE.
     * @param url adres URL listy TSL
     * @throws CertificateException - gdy wystąpi błąd certyfikatu na liście TSL
     * @throws JAXBException - gdy wystąpi błąd podczas parsowania listy TSL
     * @throws KeyStoreException - gdy nie można utworzyć lokalnego magazynu certyfikatów
     * @throws NoSuchAlgorithmException - gdy nie można utworzyć lokalnego magazynu certyfikatów
     * @throws IOException - gdy nie można utworzyć lokalnego magazynu certyfikatów
     * @throws UniCertificateStoreManagerException - gdy nie można zarejestrować lokalnego magazynu certyfikatów
     */
    public static synchronized void registerQualified(URL url) throws CertificateException, JAXBException,
            KeyStoreException, NoSuchAlgorithmException, IOException, UniCertificateStoreManagerException {

        // Uses its own instance, so the URL set here never reaches other callers.
        UniTSL uniTSL = getInstance();
        uniTSL.setUrlTSL(url);

        // Loaded before anything is replaced; a download or parse failure leaves the earlier
        // policy set and store in place.
        List<CAInfo> qCAInfoList = uniTSL.getQCAInfos();

        // Replaces the default policy set with every policy from the list, without duplicates.
        CertPoliciesProcessor.setDefaultPolicySet(uniTSL.qCAInfosToCertPolicySet(qCAInfoList));

        UniCertificateStoreManager mng = UniCertificateStoreManagerFactory.getInstance();
        // Any earlier store under this name is removed before the new one is added under the same
        // name.
        mng.removeCertificateStore("QCA-TSL");

        KeyStore store = KeyStore.getInstance("JKS");
        // Loading from a null stream creates an empty in-memory store; entries cannot be set until
        // the store is loaded.
        store.load(null, "".toCharArray());

        // Aliases are numbered from zero in list order: the first certificate becomes QCA-TSL0,
        // the third QCA-TSL2.
        int i = 0;
        for (CAInfo qCAInfo : qCAInfoList) {
            store.setCertificateEntry("QCA-TSL" + i++, qCAInfo.getX509Certificate());
        }

        if (log.isInfoEnabled()) {
            log.info("Rejestrajacja kwalifikowanych certyfikatów i polityk certyfikacji z TSL ({}).", uniTSL.getUrlTSL());
        }
        // Registered only after every entry has been set.
        mng.addCertificateStore(store, "QCA-TSL", true);
    }
}
