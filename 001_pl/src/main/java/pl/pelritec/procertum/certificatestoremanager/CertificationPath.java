package pl.pelritec.procertum.certificatestoremanager;

import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.HexUtil;

/**
 *
 * Klasa reprezentująca ścieżkę certyfikacji. 
 * Tworzona jest dla jednego z certyfikatów danego kontekstu, i wypełniana jest w miarę potrzeb.
 * @see pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager
 */
public class CertificationPath
{
    /**
     * Stateless apart from this logger, so the path's state is just the vector and the two flags
     * below.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(CertificationPath.class);
    
    /**
     * Becomes true only through addRootCertificate or complete, and no method sets it back to
     * false.
     */
    private boolean completeFlag = false;
    /**
     * Set together with completeFlag. It reports whether the path was marked qualified when it was
     * completed.
     */
    private boolean qualifiedFlag = false;
    /**
     * Order rule: index 0 is the target certificate. The last element is the root once the path is
     * complete. Duplicates are kept.
     */
    private Vector<X509Certificate> certificates = new Vector<X509Certificate>();

    /**
     * Buduje niezainicjalizowaną ścieżkę certyfikacji
     */
    public CertificationPath() {
	}

    /**
     * Buduje ścieżkę certyfikacji tylko wokół jednego certyfikatu 
     * (umieszczając go jako jedyny element ścieżki). 
     * @param targetCertificate Certyfikat wokół którego ma być zbudowana ścieżka certyfikacji.
     * @throws IllegalArgumentException
     */
    public CertificationPath(X509Certificate targetCertificate)
        throws IllegalArgumentException
    {
        // Null is rejected, so this constructor never creates an empty path.
        if (targetCertificate == null)
            throw new IllegalArgumentException("Parameter targetCertificate is null");
        certificates.add(targetCertificate);
    }

    /**
     * Buduje nową ścieżkę certyfikacji z certyfikatów zawartych w parametrze certificateCollection,
     * w kolejności ich występowania w kolekcji.
     *
     * @param certificateCollection  Kolekcja certyfikatów z której ma być zbudowana ścieżka certyfikacji.
     * @param buildCompletePath parametr nieużywany.
     * @throws IllegalArgumentException
     * @throws UniCertificateStoreManagerException
     * @throws PKIException
     */
    public CertificationPath(Collection<X509Certificate> certificateCollection,
                                boolean buildCompletePath)
        throws UniCertificateStoreManagerException, PKIException
    {
        // Null or empty input is rejected. buildCompletePath is ignored, and the flags stay false
        // even if the collection ends in a root.
        if (null == certificateCollection)
            throw new IllegalArgumentException("Parameter certificateCollection is null");
        if (certificateCollection.size() == 0)
            throw new IllegalArgumentException("Parameter certificateCollection is empty");

        LOGGER.debug("Budowanie \u015bcie\u017cki certyfikacji z kolekcji certyfikat\u00f3w");

        // Certificates are copied in the collection's iteration order. No issuer/subject chaining
        // is checked.
        certificates.addAll(certificateCollection);
    }

    /**
     * Sprawdza czy ściezka certyfikacji zawiera certyfikat.
     *
     * @return true - ścieżka nie zawiera żadnego certyfikatu, false - w przeciwnym wypadku.
     */
    public boolean isEmpty() {
	return certificates.isEmpty();
    }

    /**
     * Sprawdza, czy ścieżka certyfikacji jest kompletna.
     * 
     * @return True, jeśli ścieżka została oznaczona jako kompletna.
     */
    public boolean isComplete() {
	return completeFlag;
    }

    /**
     * @return True in case last certificate in certification path is qualified one.
     */
    public boolean isQualified() {
        return qualifiedFlag;
    }

    /**
     * 
     * @return Certyfikat znajdujący się na końcu ścieżki certyfikacji.
     */
    public X509Certificate getTargetCertificate()
    {
	// Throws NoSuchElementException on a path made with the no-argument constructor and never
	// filled.
	return (X509Certificate) certificates.firstElement();
    }

    /**
     *
     * @return Cerytfikat samopodpisany o ile ścieżka certyfikacji jest kompletna.
     */
    public X509Certificate getRootCertificate() {
	// Returns the last element whether or not the path is complete, and throws
	// NoSuchElementException on an empty path.
	return (X509Certificate) certificates.lastElement();
    }

    /**
     * Ustawia docelowy certyfikat
     * Uwaga: nowy certyfikat zostaje wstawiony na początek ścieżki, dotychczasowe certyfikaty pozostają w niej
     * @param targetCertificate Docelowy certyfikat
     */
    public void addTargetCertificate(X509Certificate targetCertificate)
    {
        if (targetCertificate == null)
            throw new IllegalArgumentException("Parameter certificate is null");

        // Inserting at index 0 shifts the previous target and everything after it one place toward
        // the root.
        certificates.add(0, targetCertificate);
    }

    /**
     * Dodaje certyfikat do ścieżki
     * @param certificate Certyfikat
     */
    public void addCertificate(X509Certificate certificate)
    {
        if (certificate == null)
            throw new IllegalArgumentException("Parameter certificate is null");
        // Appends after the current last element. If a root was already added, getRootCertificate
        // returns this certificate from then on.
        certificates.add(certificate);
    }
    
    /**
     * Ustawia certyfikat jako certyfikat korzenia.
     * @param certificate Certyfikat
     */
    public void addRootCertificate(X509Certificate certificate)
    {
        // A root added this way marks the path complete but not qualified.
        addRootCertificate(certificate, false);
    }

    /**
     * Ustawia certyfikat jako certyfikat korzenia i oznacza ścieżkę jako kompletną.
     * @param certificate Certyfikat
     * @param qualified czy ścieżka jest kwalifikowana
     */
    public void addRootCertificate(X509Certificate certificate, boolean qualified) {
        if (certificate == null)
            throw new IllegalArgumentException("Parameter certificate is null");

        certificates.add(certificate);
        this.qualifiedFlag = qualified;
        this.completeFlag = true;
    }

    /**
     * Oznacza ścieżkę certyfikacji jako kompletną i ustawia informację o jej kwalifikowaniu.
     */
    public void complete(boolean qualified) 
    {
	// Adds no certificate. Callers are responsible for the last element actually being the root.
	completeFlag = true;
        qualifiedFlag = qualified;
    }

    /**
     *
     * @return Wektor certyfikatów ze ścieżki certyfikacji.
     */
    public Vector<X509Certificate> getPath() {
	// Returns the internal vector, not a copy, so changes made through it change this path.
	return certificates;
    }

    /**
     *
     * @return Tablica certyfikatów ze ścieżki certyfikacji.
     */
    public X509Certificate[] toArray() {
	// The returned array is a separate snapshot. Later changes to the path do not affect it.
	return (X509Certificate[])certificates.toArray(new X509Certificate[certificates.size()]);
    }

    /**
     * Tworzy obiekt klasy String zawierający informację o podmiocie oraz numerze seryjnym certyfikatu
     */
    @Override
    public String toString() {
	// Output for two certificates is "CertificationPath = [\n<subject>, <hex serial>,\n<subject>,
	// <hex serial>\n]". An empty path gives "CertificationPath = [\n\n]".
	StringBuffer returnChain = new StringBuffer("CertificationPath = [\n");
	Iterator it = getPath().iterator();
	while(it.hasNext()) {
	    X509Certificate i = (X509Certificate)it.next();
            returnChain.append(i.getSubjectDN().toString())
                       .append(", ")
                       .append(HexUtil.biToHex(i.getSerialNumber()));
		
	    if(it.hasNext()) {
		returnChain.append(",\n");
	    }
	}
	returnChain.append("\n]");
	return returnChain.toString();
    }
}
