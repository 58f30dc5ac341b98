package pl.pelritec.procertum.etsi;

import iaik.asn1.CodingException;
import iaik.cms.SignedDataStream;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;
import pl.pelritec.pki.electronicsignaturepolicies.sigver.CertInfoReq;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.cert.CertificateExtensionsSupport;

/**
 * Klasa zawiera metody ułatwiające operowanie na ścieżkach certyfikatów.
 */
class CertificateChainChecker
{

	/**
	 * Logger klasy
	 */
	private static final Logger logger = LoggerFactory.getLogger(CertificateChainChecker.class);
	
    /**
     * Metoda dodaje do SignedDataStream certyfikaty zgodnie z ilością certyfikatów jaka zostala ustawiona w polityce podpisu
     * @param sds SignedDataStream
     * @param signingCertificate certyfikat podpisujący
     * @param policy polityka podpisu
     * @throws InvalidKeyException
     * @throws NoSuchProviderException
     * @throws CertificateException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws UniCertificateStoreManagerException
     * @throws CodingException
     * @throws IOException
     * @throws PKIException
     */
    static void addMandatedCertificates(SignedDataStream sds, X509Certificate signingCertificate, SignaturePolicy policy) 
    throws InvalidKeyException, NoSuchProviderException,
           CertificateException, KeyStoreException,
           NoSuchAlgorithmException, UniCertificateStoreManagerException,
           CodingException, IOException, PKIException
    {
        // Any null link in this chain of getters ends in a NullPointerException, which is read as
        // "no rule in the policy": nothing is added and any number of certificates stays allowed.
        CertInfoReq reqCertCanBeHere = null;
        try {
            reqCertCanBeHere = policy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSignerAndVerifierRules().getSignerRules().getMandatedCertificateInfo();
        } catch (NullPointerException e) {
            //jesli jedno z rozwiniec zwroci null to umozliwiaj dodawanie w pakiecie dowolnej liczby certyfikatow
            return;
        }
        // Meaning of the policy value: 0 adds nothing, 1 adds only the signing certificate, and -1
        // or any value above 1 adds the whole path from the certificate store.
        if (reqCertCanBeHere.getCertInfoReq() == 0) {
            //zero - nie dodawaj certyfikatow do pakietu
        } else if (reqCertCanBeHere.getCertInfoReq() == 1) {
            addCertificateIfAbsent(sds, signingCertificate);
        } else {
            // -1 lub >1   - dodaj certyfikaty do pakietu ze zrodla zewnetrznego
            UniCertificateStoreManager storeManager = UniCertificateStoreManagerFactory.getInstance();
            // Each path certificate is re-encoded into an IAIK X509Certificate because
            // SignedDataStream takes that type, not the JCA one.
            for (java.security.cert.X509Certificate cert : storeManager.getCertificationPath(signingCertificate).getPath()) {
            	// Duplicates are skipped one by one, so the signing certificate or a CA already in
            	// the package is not added twice.
            	addCertificateIfAbsent(sds, new X509Certificate(cert.getEncoded()));
            }
        }
    }
    
    /**
     * Metoda dodaje certyfikat do SignedDataStream jeśli takiego nie było
     * @param sds SignedDataStream
     * @param certificate Certyfikat do dodania
     */
    static void addCertificateIfAbsent(SignedDataStream sds, X509Certificate certificate) throws CertificateException, PKIException
    {
        // A linear equality scan over the package; the cost grows with the number of certificates
        // already present.
        X509Certificate[] sdsCertificates = sds.getX509Certificates();
        for (int i = 0; i < sdsCertificates.length; i++) {
            if (sdsCertificates[i].equals(certificate)) {
                return;
            }
        }
        //sprawdzanie certyfikatu do dodania pod katem nieobslugiwanych elementow krytycznych
        CertificateExtensionsSupport.checkUnsupportedCriticalExceptions(certificate);
        
        sds.addCertificates(new X509Certificate[] {certificate} );
    }
}
