package pl.pelritec.procertum.certificatestoremanager;

import iaik.cms.CertificateIdentifier;
import iaik.x509.extensions.AuthorityKeyIdentifier;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

import pl.pelritec.procertum.exception.PKIException;

public interface UniCertificateStoreManager
{
    /**
     * Dodaje do pamięci podręcznej  certyfikat, który wskazany jest jako parametr <i>certificate</i>
     *
     * @param certificate Obiekt reprezentujący certyfikat
     * 
     * @throws pl.pelritec.procertum.exception.PKIException
     */
    public void addCertificateToCache(java.security.cert.X509Certificate certificate)
        throws PKIException;
    
    /**
     * oczyszcza pamięć podręczną.
     */
    public void clearCertificateCache();
    
    /**
     * Dodaj magazyn certyfikatów podany przez parametr store oraz identyfikowany przez label. 
     * Wywoływane metody getCertificate stosują taki sam porządek przeszukiwania magazynu certyfikatów, 
     * jak w kolejnosci dodawania magazynów certyfikatów. 
     * W szczególności pierwszy element znaleziony dla <i>getCertificate()</i>, <i>getIssuerCertificate()</i> 
     * i <i>getPrivateKey()</i>.
     * 
     * @param store magazyn certyfikatów.
     * @param label etykieta/nazwa/alias magazynu certyfikatów.
     * @throws UniCertificateStoreManagerException
     */
    public void addCertificateStore(KeyStore store,
                                    String label)
        throws UniCertificateStoreManagerException;
    
    /**
     * Dodaj magazyn certyfikatów podany przez parametr store oraz identyfikowany przez label. 
     * Wywoływane metody getCertificate stosują taki sam porządek przeszukiwania magazynu certyfikatów, 
     * jak w kolejnosci dodawania magazynów certyfikatów. 
     * W szczególności pierwszy element znaleziony dla <i>getCertificate()</i>, <i>getIssuerCertificate()</i> 
     * i <i>getPrivateKey()</i>.
     * 
     * @param store magazyn certyfikatów.
     * @param label etykieta/nazwa/alias magazynu certyfikatów.
     * @throws UniCertificateStoreManagerException
     */
    public void addCertificateStore(KeyStore store,
                                    String label,
                                    boolean isRootCertStore)
        throws UniCertificateStoreManagerException;

    /**
     * Pobierz magazyn certyfikatów identyfikowany przez label.
     *
     * @param label etykieta/nazwa/alias magazynu certyfikatów.
     * 
     * @return magazyn certyfikatów identyfikowany przez parametr label lub null, jeśli taki magazyn nie istnieje.
     */
    public KeyStore getCertificateStore(String label);
    
    /**
     * Usuń z zarządcy magazyn certyfikatów identyfikowany przez label.
     *
     * @param label etykieta/nazwa/alias magazynu certyfikatów.
     */
    public void removeCertificateStore(String label);
    
    /**
     * Usuń ze zarządcy wszystkie magazyny certyfikatów.
     */
    public void removeCertificateStores();

    /**
     * Pobiera wszystkie certyfikaty ze wszystkich podmagazynów o podanym aliasie.
     * @param keyStoreAlias - alias magazynu (lub magazynów)  z którego należy pobrać certyfikaty.
     * @return kolekcja certyfikatów.
     * @throws PKIException
     */
    public Collection<X509Certificate> getCertificates(String keyStoreAlias)
        throws PKIException;

    /**
     * Pobiera wszystkie certyfikaty ze wszystkich magazynów zawierające podany podmiot.
     * @param nameToSearch Podmiot jako Principal
     * @return Kolekcja certyfikatów.
     * @throws pl.pelritec.procertum.exception.PKIException
     */
    public Collection<X509Certificate> getCertificates(Principal nameToSearch)
        throws PKIException;

    /**
     * Pobiera wszystkie certyfikaty z przekazanej kolekcji zawierające podany podmiot.
     * @param certificates kolekcja certyfikatów obiektów java.security.cert.X509Certificate.
     * @param nameToSearch Podmiot jako Principal
     * @return Kolekcja certyfikatów.
     * @throws pl.pelritec.procertum.exception.PKIException
     */
    public Collection<X509Certificate> getCertificates(
                                    Collection<X509Certificate> certificates,
                                    Principal nameToSearch)
        throws PKIException;

    /**
     * Pobiera z dostępnych certyfikatów ten, który definiuje podmiot za pomocą parametru issuer 
     * i identyfikować numerem seryjnym za pomcą parametru serialNumber.
     *
     * @param issuer Podmiot, dla którego szukany jest certyfikat.
     * @param serialNumber Numer seryjny certyfikatu.
     * @return Certyfikat identyfikujący wartości podane pzez parametry issuer i serialNumber 
     *         lub null, jeśli taki nie zostanie znaleziony.
     * @throws PKIException
     */
    public X509Certificate getCertificate(Principal issuer, 
    					BigInteger serialNumber)
        throws PKIException;

    /**
     * Pobiera z dostępnych certyfikatów ten, który definiuje podmiot za pomocą parametru issuer 
     * i identyfikować numerem seryjnym za pomcą parametru serialNumber.
     *
     * @param certificates kolekcja certyfikatów obiektów java.security.cert.X509Certificate.
     * @param issuer Podmiot, dla którego szukany jest certyfikat.
     * @param serialNumber Numer seryjny certyfikatu.
     * @return Certyfikat identyfikujący wartości podane pzez parametry issuer i serialNumber 
     *         lub null, jeśli taki nie zostanie znaleziony.
     * @throws PKIException
     */
    public X509Certificate getCertificate(Collection<X509Certificate> certificates,
                                        Principal issuer, 
                                        BigInteger serialNumber)
        throws PKIException;
    /**
     * Pobiera z dostępnych certyfikatów ten, który zawiera rozszerzenie <i>authorityKeyIdentifier</i>, 
     * o tej samej wartości keyIdentifier.
     *
     * @param keyIdnentifier Wartość Key Identifier parametru <i>authorityKeyIdentifier</i>.
     * @return Certyfikat, który zawiera rozszerzenie <i>authorityKeyIdentifier</i> 
     *         oraz jego parametr <i>keyIdnetifier</i> ma podaną wartość 
     *         lub null, jeśli nie można takiego certyfikatu znaleźć.
     * @throws PKIException
     */
    public X509Certificate getCertificate(byte[] keyIdnentifier)
        throws PKIException;

    /**
     * Pobiera z kolekcji certyfikatów ten, który zawiera rozszerzenie <i>authorityKeyIdentifier</i>, 
     * o tej samej wartości keyIdentifier.
     *
     * @param certificates kolekcja certyfikatów obiektów java.security.cert.X509Certificate.
     * @param keyIdnentifier Wartość Key Identifier parametru <i>authorityKeyIdentifier</i>.
     * @return Certyfikat, który zawiera rozszerzenie <i>authorityKeyIdentifier</i> 
     *         oraz jego parametr <i>keyIdnetifier</i> ma podaną wartość 
     *         lub null, jeśli nie można takiego certyfikatu znaleźć.
     * @throws PKIException
     */
    public X509Certificate getCertificate(Collection<X509Certificate> certificates,
    					byte[] keyIdnentifier)
        throws PKIException;

    /**
     * Pobiera z dostępnych certyfikatów ten, który zawiera rozszerzenie <i>authorityKeyIdentifier</i>, 
     * o tej samej wartości keyIdentifier.
     *
     * @param authorityKeyIdentifier
     * 
     * @return Certyfikat, który zawiera rozszerzenie <i>authorityKeyIdentifier</i> 
     *         oraz jego parametr <i>keyIdnetifier</i> ma podaną wartość 
     *         lub null, jeśli nie można takiego certyfikatu znaleźć.
     * @throws PKIException
     */
    public X509Certificate getCertificate(AuthorityKeyIdentifier authorityKeyIdentifier)
        throws UniCertificateStoreManagerException, PKIException;

    /**
     * Pobiera z kolekcji certyfikatów ten, który zawiera rozszerzenie <i>authorityKeyIdentifier</i>, 
     * o tej samej wartości keyIdentifier.
     *
     * @param certificates kolekcja certyfikatów obiektów java.security.cert.X509Certificate.
     * @param authorityKeyIdentifier
     * 
     * @return Certyfikat, który zawiera rozszerzenie <i>authorityKeyIdentifier</i> 
     *         oraz jego parametr <i>keyIdnetifier</i> ma podaną wartość     
     *         lub null, jeśli nie można takiego certyfikatu znaleźć.
     * @throws PKIException
     */
    public X509Certificate getCertificate(Collection<X509Certificate> certificates,
    					AuthorityKeyIdentifier authorityKeyIdentifier)
        throws UniCertificateStoreManagerException, PKIException;
    
    /**
     * Pobiera z dostępnych certyfikatów ten, który spełnia reprezentowany przez obiekt CertificateIdentifier.
     *
     * @param certificateIdentifier Obiekt reprezentujący warunki, jakie musi spełniać certyfikat.
     *
     * @return Certyfikat, który spełnia kryteria obiektu CertificateIdentiifer 
     *         lub null, jeśli nie można takiego certyfikatu znaleźć.
     *
     * @throws PKIException
     */
    public X509Certificate getCertificate(CertificateIdentifier certificateIdentifier)
        throws UniCertificateStoreManagerException, PKIException;

    /**
     * Pobiera z kolekcji certyfikatów ten, który spełnia reprezentowany przez obiekt CertificateIdentifier.
     *
     * @param certificates kolekcja certyfikatów obiektów java.security.cert.X509Certificate.
     * @param certificateIdentifier Obiekt reprezentujący warunki, jakie musi spełniać certyfikat.
     *
     * @return Certyfikat, który spełnia kryteria obiektu CertificateIdentiifer 
     *         lub null, jeśli nie można takiego certyfikatu znaleźć.
     * @throws PKIException
     */
    public X509Certificate getCertificate(Collection<X509Certificate> certificates,
    					CertificateIdentifier certificateIdentifier)
        throws UniCertificateStoreManagerException, PKIException;

    /**
     * Pobiera z dostępnych certyfikatów certyfikat wydawcy dla certyfikatu certiticate
     *
     * @param certificate Certyfikat
     *
     * @return Certyfikat wydawcy certyfikatu certificate, lub null jeśli takiego certyfikatu nie można
     *         znaleźć.
     * @throws PKIException
     */
    public X509Certificate getIssuerCertificate(X509Certificate certificate)
        throws UniCertificateStoreManagerException, PKIException;

    /**
     * Pobiera z podanej kolekcji certyfikatów certyfikat wydawcy dla certyfikatu certiticate
     *
     * @param certificates kolekcja certyfikatów obiektów java.security.cert.X509Certificate.
     * @param certificate Certyfikat
     *
     * @return Certyfikat wydawcy certyfikatu certificate, lub null jeśli takiego certyfikatu nie można
     *         znaleźć.
     * @throws PKIException
     */
    public X509Certificate getIssuerCertificate(Collection<X509Certificate> certificates,
                                        X509Certificate certificate)
        throws UniCertificateStoreManagerException, PKIException;

    /**
     * Buduje ścieżkę certyfikacji dla podanego certyfikatu.
     *
     * @param certificate Certyfikat
     *
     * @return Ścieżka certyfikacji certyfikatu certificate.
     * @throws PKIException
     */
    public CertificationPath getCertificationPath(X509Certificate certificate)
        throws UniCertificateStoreManagerException, PKIException;
    
    /**
     * Pobiera z podanej kolekcji certyfikatów, ścieżkę certyfikacji
     *
     * @param collection kolekcja certyfikatów obiektów java.security.cert.X509Certificate.
     * @param certificate Certyfikat
     *
     * @return Ścieżka certyfikacji certyfikatu certificate.
     * @throws PKIException
     */
    public CertificationPath getCertificationPathFromCollection(Collection<X509Certificate> collection, X509Certificate certificate)
        throws UniCertificateStoreManagerException, PKIException;

    /**
     * Pobiera z podanej kolekcji certyfikatów maksymalna sciezke certyfikacji
     *
     * @param collection kolekcja certyfikatów obiektów java.security.cert.X509Certificate.
     *
     * @return maksymalna sciezka certyfikacji ze zbioru.
     * @throws PKIException
     */
    public CertificationPath getCertificationPathFromCollection(Collection<X509Certificate> collection)
        throws UniCertificateStoreManagerException, PKIException;

    /**
     * Buduje ścieżkę certyfikacji dla podanego certyfikatu z użyciem podanej kolekcji certyfikatów.
     *
     * @param collection kolekcja certyfikatów obiektów java.security.cert.X509Certificate.
     * @param certificate Certyfikat
     *
     * @return Ścieżka certyfikacji certyfikatu certificate.
     * @throws PKIException
     */
    public CertificationPath getCertificationPath(Collection<X509Certificate> collection, X509Certificate certificate)
        throws UniCertificateStoreManagerException, PKIException;

    /**
     * Pobiera klucz prywatny odpowiadający certyfikatowi cert
     *
     * @param certificate Certyfikat
     * @param password Hasło
     *
     * @return Klucz prywatny odpowiadający certyfikatowi <i>certificate</i>.
     */

    public PrivateKey getPrivateKey(X509Certificate certificate, char []password)
        throws PKIException;

    /**
     *
     * Szuka certyfikatu do weryfikacji podpisu dla certyfikatu cert.
     * Jeśli certyfikat cert nie został znaleziony, próbuje zbudować ścieżkę certyfikacji używając funkcji getCertificates.
     *
     * @param certificate Certyfikat
     * @return true jeśli funkcja znalazła certyfikat do weryfikacji podpisu lub false w przeciwnym przypadku.
     * @throws PKIException
     */
    public boolean findCertificate(X509Certificate certificate)
        throws PKIException;

    /** Szuka certyfikatu do weryfikacji podpisu dla certyfikatu cert.
     * Jeśli certyfikat cert nie został znaleziony, próbuje zbudować ścieżkę certyfikacji używając funkcji getCertificates.
     *
     * @param certificate Certyfikat
     *
     * @param checkPrivateKey
     * @return true jeśli funkcja znalazła certyfikat do weryfikacji podpisu lub false w przeciwnym przypadku.
     * @throws pl.pelritec.procertum.exception.PKIException
     */
    public boolean findCertificate(X509Certificate certificate,
                                   boolean checkPrivateKey)
        throws PKIException;

    /**
     *
     * @return Lista etykiet magazynów certyfikatów dodanych do aktualnej instancji zarządcy magazynów certyfikatów.
     */
    public List<String> getCertificateStoreAliases();

    /**
     * Reinicjuje klasę do wartości domyślnych.
     * @throws PKIException - zwraca PKIException jeśli nie powiodło się coś z poniższych:
     * - dodać standardowe magazyny certyfikatów,
     * - załadować standardowe magazyny certyfikatów dla aktualnie ustawionego hasła.
     */
    public void reset() throws PKIException;

}
