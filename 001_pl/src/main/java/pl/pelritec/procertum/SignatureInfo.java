package pl.pelritec.procertum;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

/**
 * Informacje o pojedynczym podpisie odczytanym z dokumentu (CAdES, XAdES, PDF).
 */
public interface SignatureInfo {

    /**
     * @return identyfikator podpisu w dokumencie (np. nazwa pola podpisu PDF)
     */
    String getId();

    /**
     * @return certyfikat podpisujacego
     */
    X509Certificate getCertificate();

    /**
     * @return kontrasygnaty tego podpisu (pusta lista gdy brak)
     */
    List<SignatureInfo> getCounterSignatures();

    /**
     * @return deklarowany czas zlozenia podpisu lub null
     */
    Date getSigningTime();

    /**
     * @return referencje do podpisanych danych
     */
    List<SignedDataReference> getSignedDataReferences();

    /**
     * @return zakodowane odpowiedzi OCSP zawarte w podpisie
     */
    List<byte[]> getOCSPValues();

    /**
     * @return zakodowane znaczniki czasu podpisu
     */
    List<byte[]> getSignatureTimeStamps();

    /**
     * @return pierwszy znacznik czasu podpisu lub null
     */
    byte[] getFirstTimeStamp();

    /**
     * @return zakodowane archiwalne znaczniki czasu
     */
    List<byte[]> getArchiveTimeStamps();

    /**
     * @return nazwa pliku podpisanej tresci lub null
     */
    String getContentFileName();

    /**
     * @return zmiany (adnotacje) dodane do dokumentu po zlozeniu podpisu; jeden element na zmiane
     */
    List<Integer> getAnnotations();
}
