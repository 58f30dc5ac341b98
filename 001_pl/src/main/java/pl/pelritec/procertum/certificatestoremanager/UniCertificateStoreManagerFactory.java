/*
 * Creates one shared certificate store manager on the first synchronized getInstance call and
 * resets it to its default stores. A failed reset is only logged, so the instance is still kept
 * and returned.
 */
package pl.pelritec.procertum.certificatestoremanager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.exception.PKIException;

public class UniCertificateStoreManagerFactory 
{
    private static final Logger LOGGER = LoggerFactory.getLogger(UniCertificateStoreManagerFactory.class);
    
    private static UniCertificateStoreManager instance = null;

    public static synchronized UniCertificateStoreManager getInstance()
    {
        if (null == instance) {
            instance = new CertificateStoreManagerImpl();
            try {
                // Runs only once, at creation; later calls skip reset even if this one failed.
                instance.reset();
            } catch (PKIException ex) {
                LOGGER.error("Nie uda\u0142o si\u0119 wczyta\u0107 standardowych magazyn\u00f3w certyfikat\u00f3w", ex);
            }
        }        
        return instance;
    }    
}
