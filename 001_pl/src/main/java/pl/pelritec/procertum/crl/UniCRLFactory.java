/*
 * Hands out one shared UniCRL, built lazily on the first getInstance call under the class lock.
 * That call also loads the base CRLs and registers IAIK URL protocol handlers; a failure in either
 * is only logged, and the instance is still returned.
 */
package pl.pelritec.procertum.crl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dostęp do weryfikatora certyfikatów.
 */
public class UniCRLFactory {

    private static UniCRL instance = null;
    private static final Logger LOGGER = LoggerFactory.getLogger(UniCRLFactory.class);


    public static synchronized UniCRL getInstance() {
        if (instance == null) {
            instance = new CRLManager();

            try {
                // uaktualnienie CRLi podstawowych
                instance.resetCRLs();
            } catch (Exception e) {
                LOGGER.error("Nie udało się dodać adresów podstawowych CRL", e);
            }
            try {
                // rejestracja handlerów protokołów z pakietu iaik.x509.net
                System.getProperties().put("java.protocol.handler.pkgs", "iaik.x509.net");
            } catch (Exception e) {
                LOGGER.error("Błąd ustawiania właściwości 'java.protocol.handler.pkgs'", e);
            }
        }
        return instance;
    }

}
