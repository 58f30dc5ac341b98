/*
 * Completes a certificate's certification path. It first resets the store manager, seeds it with
 * paths the caller supplies and with policy OIDs, and tries to build the path locally. Only when
 * that local build throws PKIException does it query an XKMS server. It then stores the returned
 * certificates in the XKMS-QCA or XKMS-CA key store, according to their qualified flag, and
 * returns those that were not already known. Each stored certificate also has its critical
 * extension OIDs and policy OIDs added into the set CertPoliciesProcessor.getDefaultPolicySet
 * returns.
 */
package pl.fenteto.procertum.xkms.path;

import iaik.asn1.ObjectID;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.util.Certs;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUtils;
import pl.pelritec.procertum.util.certpolicies.CertPoliciesProcessor;
import pl.pelritec.webnotarius.xkms.CertPathFromXKMS;
import pl.pelritec.webnotarius.xkms.XKMS;

public class XkmsManagerImpl implements XkmsManager {

    Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Default XKMS endpoint, used by the one-argument overload and as the fallback when the system
     * property is unset.
     */
    public static final String url = "https://validation.example/ValidationGateway/xkms-proxy";
    /**
     * Reset at the start of every call and then filled with certificates, so calls on one instance
     * work on the same manager.
     */
    private UniCertificateStoreManager certificateStoreManager =
            UniCertificateStoreManagerFactory.getInstance();

    @Override
    public KeyStoreTransferObject getCertificationPath(X509Certificate certificate) {
        return getCertificationPath(certificate, url);
    }

    @Override
    public KeyStoreTransferObject getCertificationPath(X509Certificate certificate, String url) {
        return getCertificationPath(certificate, url, null);
    }

    @Override
    public KeyStoreTransferObject getCertificationPath(X509Certificate certificate, List<KeyStoreTransferObject> additionalPaths) {
        // Unlike the one-argument form, this reads the XKMS URL from a system property and falls
        // back to the constant url only when it is unset.
        return getCertificationPath(certificate, System.getProperty("pl.pelritec.procertum.certificatestoremanager.xkmsUrl", url), additionalPaths);
    }

    @Override
    public KeyStoreTransferObject getCertificationPath(X509Certificate certificate, String url, List<KeyStoreTransferObject> additionalPaths) {
        if(certificate == null) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }
        // Set before the reset so that the reset runs with additional key stores enabled; the
        // property stays set for the whole JVM.
        System.setProperty("pl.pelritec.procertum.certificatestoremanager.enableAdditionalKeyStores", "true");
        try {
            // A failed reset is only logged, and the call goes on with whatever the manager holds.
            certificateStoreManager.reset();
        } catch (PKIException ex) {
            log.info("Exception while resetting Certificate Store Manager: " + ex);
        }
        if (!CollectionUtils.isEmpty(additionalPaths)) {
            addCertificatesFromPaths(additionalPaths);
        }
        addCertificatePolicies(certificate);
        try {
            // If the local build succeeds, the method returns null. Null therefore means either
            // that a local path exists or that XKMS added nothing new.
            certificateStoreManager.getCertificationPath(certificate);
        } catch (PKIException ex) {
            log.trace("Connecting to XKMS: {}", url);
            CertPathFromXKMS xkmsPath = new XKMS().verifyCertificateXKMS(certificate, url);
            if (xkmsPath != null) {
                // New certificates are picked before addXkmsCertificates stores them, so the store
                // lookup reflects the state before this response.
                List<X509Certificate> newCertificates = findNewCertificates(xkmsPath, certificate);
                addXkmsCertificates(xkmsPath);
                // For example, a response of the target plus one already-known CA gives an empty
                // list and so null.
                return newCertificates.isEmpty() ? null : new KeyStoreTransferObject(newCertificates, xkmsPath.isIsQualified());

            }
        }
        return null;
    }

    private void addCertificatesFromPaths(List<KeyStoreTransferObject> additionalPaths) {
        for (KeyStoreTransferObject path : additionalPaths) {
            storeCertificates(path.getX509CertificateList(), path.isQualified());
        }
    }

    private void addXkmsCertificates(CertPathFromXKMS xkmsPath) {
        if (!CollectionUtils.isEmpty(xkmsPath.getCerts())) {
            storeCertificates(xkmsPath.getCerts(), xkmsPath.isIsQualified());
        }
    }

    private void storeCertificates(List<X509Certificate> certificates, boolean isQualified) {
        KeyStore keyStore;
        if (isQualified) {
            // Under KeyStore rules, two certificates with the same subject friendly name share one
            // alias, and the later one replaces the earlier trusted entry.
            keyStore = certificateStoreManager.getCertificateStore("XKMS-QCA");
        } else {
            keyStore = certificateStoreManager.getCertificateStore("XKMS-CA");
        }

        for (X509Certificate cert : certificates) {
            try {
                keyStore.setCertificateEntry(CertificateInfoUtil.getSubjectFriendlyName(cert), cert);
                addCertificatePolicies(cert);
            } catch (KeyStoreException ex) {
                // A failure on one certificate is logged, and the loop continues with the rest.
                log.error("Exception while adding certificate to trusted keystore: " + ex);
            }
        }
    }

    private void addCertificatePolicies(X509Certificate certificate) {
        Set<String> policies = CertPoliciesProcessor.getDefaultPolicySet();
        addPolicies(policies, certificate.getCriticalExtensionOIDs());

        try {
            // The policy OIDs need the IAIK certificate form. If conversion fails, only the
            // critical extension OIDs added above remain.
            addPolicies(policies, getPolicyOids(CertificateUtils.convert(certificate)));
        } catch (CertificateException ex) {
            log.error("Error while converting certificate: " + ex);
        }
    }

    private void addPolicies(Set<String> policies, Collection<String> forAdding) {
        // A null policy set or an empty collection to add leaves everything unchanged.
        if (policies != null && !CollectionUtils.isEmpty(forAdding)) {
            policies.addAll(forAdding);
        }
    }

    /**
     * Keeps each XKMS certificate whose public key differs from the target's and that the manager
     * does not already hold. For example, the path [target, intermediate, known root] gives
     * [intermediate]. A lookup error drops that certificate.
     */
    private List<X509Certificate> findNewCertificates(CertPathFromXKMS xkmsPath, X509Certificate cert) {
        List<X509Certificate> newCerts = new ArrayList<>();
        if (xkmsPath != null && xkmsPath.getCerts() != null && cert != null) {
            for (X509Certificate crt : xkmsPath.getCerts()) {
                try {
                    if (!crt.getPublicKey().equals(cert.getPublicKey())
                            && !certificateStoreManager.findCertificate(crt)) {
                        newCerts.add(crt);
                    }
                } catch (PKIException ex) {
                    log.error("Exception while finding certificate: " + ex);
                }
            }
        }
        return newCerts;
    }

    private List<String> getPolicyOids(iaik.x509.X509Certificate cert) {
        List<String> policies = Certs.getPoliciesOID(cert);
        if (policies == null) {
            policies = new ArrayList<>();
        }
        // A certificate with no policies is given the single anyPolicy OID, so the returned list
        // is never empty.
        if (policies.isEmpty()) {
            policies.add(ObjectID.anyPolicy.getID());
        }
        return policies;
    }

}
