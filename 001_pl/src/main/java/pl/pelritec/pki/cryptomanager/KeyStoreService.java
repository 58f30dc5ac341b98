/*
 * Wraps a JKS key store file, loading it on construction, or creating and saving an empty one if
 * the file is missing, and then keeping it in memory. The same password protects the store and
 * every private key entry. Lookups read aliases from the in-memory store and search by alias,
 * serial number, certificate equality or key usage bit. Each method that adds or deletes an entry
 * changes the in-memory store first and then rewrites the whole file with that password.
 */
package pl.pelritec.pki.cryptomanager;

import iaik.security.provider.IAIK;
import iaik.x509.extensions.KeyUsage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Vector;

public class KeyStoreService {

    private KeyStore        keyStore;
    private InputStream     is;
    private OutputStream    os;
    /**
     * Used both as the store password and as the protection password of each key entry, so keys
     * written by setPrivateKey are read back by getPrivateKey with the same value.
     */
    private char[]          password;
    private File            file;

    /**
     * Single-bit key usage values, each a power of two from 1 to 256; they are exactly the values
     * getCertificatesWithKeyUsage accepts.
     */
    public static int KEYUSAGE_cRLSign = 64;
    public static int KEYUSAGE_dataEncipherment = 8;
    public static int KEYUSAGE_decipherOnly = 256;
    public static int KEYUSAGE_digitalSignature = 1;
    public static int KEYUSAGE_encipherOnly = 128;
    public static int KEYUSAGE_keyAgreement = 16;
    public static int KEYUSAGE_keyCertSign = 32;
    public static int KEYUSAGE_keyEncipherment = 4;
    public static int KEYUSAGE_nonRepudiation = 2;   


    public KeyStoreService(File file, char[] password) throws FileNotFoundException, IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException {
	this.file = file;
	this.password = password;

	try {
	    // Any failure getting the SUN provider's JKS implementation is rethrown as a
	    // KeyStoreException with no message or cause.
	    keyStore = KeyStore.getInstance("JKS", "SUN");
	} catch (Exception ex) {
	    throw new KeyStoreException();
	}

	// An existing file must open with the given password or load throws; a missing file is
	// initialised as an empty store and written at once, so the file exists after construction.
	if( file.exists() ) {

	    FileInputStream is = null;

	    try {
		is = new FileInputStream(file);
	        keyStore.load(is, password);
	    } catch(IOException ex) {
	        throw ex;
	    } finally {
	        if( is != null )
                    is.close();
	    }

	} else {

	    FileOutputStream os = null;

	    try {
	        os = new FileOutputStream(file);
                // Loading from a null stream initialises an empty KeyStore; store cannot be called
                // on an uninitialised one.
                keyStore.load( null, null );
	        keyStore.store(os, password);
	    } catch(IOException ex) {
	        throw ex;
	    } finally {
	        if( os != null)
                    os.close();
	    }

	}

    }


    /**
     * Returns one more than the largest numeric alias, counting from zero and skipping aliases
     * that do not parse; e.g. aliases "3", "7" and "ca" give "8". With no aliases it returns "0",
     * but with only non-numeric ones it returns "1" because the maximum starts at 0. Any exception
     * is printed and also gives "0".
     */
    public String getNextAlias() {

	try {

    	    Vector aliases = (Vector)getAliases();

    	    if( aliases == null || aliases.size() == 0 )
    		return "0";

    	    int nextAlias = 0;

    	    for(int i=0; i < aliases.size(); i++) {

        	Integer alias;
        	try {
        	    alias = new Integer((String)aliases.get(i));
        	} catch(NumberFormatException ex) {
        	    continue;
        	}
        	
        	if( alias.intValue() > nextAlias ) {
        	    nextAlias = alias;
        	}

    	    }

    	    return Integer.toString(nextAlias+1);

	} catch(Exception ex) {
	    ex.printStackTrace();
	}

	return "0";
    }


    /**
     * Linear search over getCertificates, so certificate entries are checked before key entries
     * and the first matching serial number wins; issuers are not compared. Every certificate must
     * be an X509Certificate or the cast throws.
     */
    public Certificate findBySerialNo(BigInteger serialNo) {
        
	Certificate[] certificates = getCertificates();
	
	for(int i=0; i < certificates.length; i++) {
	    X509Certificate cert = (X509Certificate)certificates[i];

	    if( cert.getSerialNumber().equals(serialNo) )
		return certificates[i];


	}
	
	return null;
    }

    /**
     * Returns the first alias whose stored certificate equals the argument by Certificate.equals;
     * exceptions are printed and give null, the same result as no match.
     */
    public String findAlias(Certificate certificate) {

	try {

	    Vector aliases = (Vector)getAliases();

	    String alias = null;

    	    for(int i=0; i < aliases.size(); i++) {
        	alias = (String)aliases.get(i);

		Certificate cert = keyStore.getCertificate(alias);

		if( cert.equals(certificate) )
		    return alias;

    	    }

	} catch(Exception ex) {
	    ex.printStackTrace();
	}

	return null;
    }



    /**
     * Copies the alias enumeration into a Vector; several methods here cast the result back to
     * Vector, so the returned object must stay a Vector.
     */
    public Collection getAliases() throws KeyStoreException {

	Enumeration aliasesEnum = keyStore.aliases();
	Vector aliases = new Vector();

	while( aliasesEnum.hasMoreElements() ) {
	    aliases.add( aliasesEnum.nextElement() );
	}

	return aliases;
    }


    public Certificate getCertificate(String alias) throws KeyStoreException {

	return keyStore.getCertificate(alias);
    }
    

    /**
     * Concatenates the certificate entries (trusted) in front of the certificates of all other
     * entries (personal), as split by getCertificates(boolean).
     */
    public Certificate[] getCertificates() {

	Certificate[] trustedCerts = getCertificates(true);
	Certificate[] personalCerts = getCertificates(false);

	Certificate[] allCerts = new Certificate[trustedCerts.length + personalCerts.length];

	System.arraycopy(trustedCerts, 0, allCerts, 0, trustedCerts.length);
	System.arraycopy(personalCerts, 0, allCerts, trustedCerts.length, personalCerts.length);

	return allCerts;
    }
    
    /**
     * Collects the certificate of every entry regardless of kind; an alias whose lookup throws is
     * printed and skipped, and null is returned only when the aliases cannot be listed.
     */
    public X509Certificate[] getX509Certificates(){
	Vector aliases = null;

	try {
	    aliases = (Vector)getAliases();
	} catch (KeyStoreException ex) {
	    ex.printStackTrace();
	    return null;
	}

	Vector certs = new Vector();

	for(int i=0; i < aliases.size(); i++) {

	    try{

		String alias = (String)aliases.elementAt(i);

		certs.add(getCertificate(alias));
	    } catch (KeyStoreException ex) {
		ex.printStackTrace();
	    }
	}

	X509Certificate[] x509Certificates = new X509Certificate[certs.size()];

	certs.toArray(x509Certificates);

	return x509Certificates;
    }    

    /**
     * With trusted true it keeps aliases that are certificate entries, with false every other
     * entry, where KeyStore.getCertificate yields the first certificate of a private key's chain.
     */
    public Certificate[] getCertificates(boolean trusted) {

	Vector aliases = null;

	try {
	    aliases = (Vector)getAliases();
	} catch (KeyStoreException ex) {
	    ex.printStackTrace();
	    return null;
	}

	Vector certs = new Vector();

	for(int i=0; i < aliases.size(); i++) {

	    try{

		String alias = (String)aliases.elementAt(i);
		Certificate certificate = getCertificate(alias);
		if( isCertificateEntry(alias) == trusted ) {
		    certs.add(certificate);
		}
	    } catch (KeyStoreException ex) {
		ex.printStackTrace();
	    }
	}

	Certificate[] certificates = new Certificate[certs.size()];

	certs.toArray(certificates);

	return certificates;

    }


    public Certificate[] getCertificateChain(String alias) throws KeyStoreException, CertificateException {
	return keyStore.getCertificateChain(alias);
    }


    /**
     * Reads a key entry with the store password; KeyStore.getKey gives null for a missing alias or
     * a certificate entry, so this returns null then.
     */
    public PrivateKey getPrivateKey(String alias) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
	return (PrivateKey)keyStore.getKey(alias, password);
    }
    
    /**
     * Pairs the private key with the public key of element 0 of the alias's certificate chain; an
     * alias without a chain, such as a certificate entry, raises KeyStoreException.
     */
    public KeyPair getKeyPair(String alias) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, UnrecoverableKeyException {

	KeyPair keyPair = null;
	PrivateKey privateKey = null;
	PublicKey  publicKey = null;	

	privateKey = getPrivateKey(alias);

	Certificate certificateTable[] = getCertificateChain(alias);

	if( certificateTable == null ) {
	    throw new KeyStoreException("Keystore has no certificate under this alias.");
	}

	publicKey = certificateTable[0].getPublicKey();

	keyPair = new KeyPair(publicKey, privateKey);

	return keyPair;
    }



    /**
     * Adds or replaces a trusted certificate entry; the in-memory store changes before the file is
     * rewritten.
     */
    public void setCertificate(String alias, Certificate certificate) throws KeyStoreException, FileNotFoundException, IOException, NoSuchAlgorithmException, CertificateException {

	keyStore.setCertificateEntry(alias, certificate);

	// Opening the stream truncates the file, and store then writes the whole key store back.
	os = new FileOutputStream(file);

	keyStore.store(os, password);

	os.close();

    }


    /**
     * Stores the key under the store password with the given chain, then rewrites the file;
     * KeyStore expects the chain to begin with the certificate for this key.
     */
    public void setPrivateKey(String alias, PrivateKey privateKey, X509Certificate[] certificates) throws KeyStoreException, FileNotFoundException, IOException, NoSuchAlgorithmException, CertificateException {

	keyStore.setKeyEntry(alias, privateKey, password, certificates);

	os = new FileOutputStream(file);

	keyStore.store(os, password);

	os.close();

    }


    /**
     * Deletes the entry under the alias, whether certificate or key entry, and rewrites the file.
     */
    public void removeCertificate(String alias) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException {

	keyStore.deleteEntry(alias);

        os = new FileOutputStream(file);

        keyStore.store(os, password);

        os.close();

    }

    /**
     * Does nothing when no alias holds an equal certificate.
     */
    public void removeCertificate(Certificate certificate) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException {

	String alias = findAlias(certificate);

	if( alias != null )
	    removeCertificate(alias);

    }

    public boolean isCertificateEntry(String alias) throws KeyStoreException {

	return keyStore.isCertificateEntry(alias);

    }

    public boolean isKeyEntry(String alias) throws KeyStoreException {
	return keyStore.isKeyEntry(alias);
    }


    /**
     * Finds the alias by certificate equality and returns its key, or null when no alias matches
     * or reading the key throws.
     */
    public PrivateKey getPrivateKey(Certificate certificate) {

	String alias = findAlias(certificate);

	if( alias == null )
	    return null;

	try {
	    return getPrivateKey(alias);
	} catch (Exception ex) {
	    return null;
	}

    }

    /**
     * Returns the certificates whose KeyUsage extension has the given bit set, or null when none
     * match; usage must be exactly one of the KEYUSAGE values or CertificateException is thrown.
     * E.g. usage 32 against an extension mask of 97 (1+32+64) gives 97 & 32 = 32, so that
     * certificate is kept.
     */
    public Certificate[] getCertificatesWithKeyUsage(int usage) throws CertificateException {

	// accept only a single key usage bit
	switch( usage ) {

	    case 1:
	    case 2:
	    case 4:
	    case 8:
	    case 16:
	    case 32:
	    case 64:
	    case 128:
	    case 256:
		break;
	    default:
		throw new CertificateException("B??dny parametr u?ycia klucza.");
	}

	Certificate[] certificates = getCertificates();

	if( certificates == null )
	    return null;

	Vector v_certs = new Vector();

	for(int i=0; i < certificates.length; i++) {

	    // The cast sits outside the try, so every stored certificate must be an IAIK
	    // X509Certificate instance.
	    iaik.x509.X509Certificate certificate = (iaik.x509.X509Certificate)certificates[i];

	    try {

		iaik.x509.extensions.KeyUsage keyUsage =
		    (iaik.x509.extensions.KeyUsage)certificate.getExtension(iaik.x509.extensions.KeyUsage.oid);

		// Any exception while reading the extension skips that certificate without a message.
		if( (keyUsage.get() & usage) != 0 )
		    v_certs.add(certificates[i]);

	    } catch(Exception ex) {
	    }

	}

	if( v_certs.size() == 0 )
	    return null;

	certificates = new Certificate[v_certs.size()];

	for(int i=0; i < certificates.length; i++)
	    certificates[i] = (Certificate)v_certs.get(i);

	return certificates;
    }





    /**
     * Registers IAIK as a provider, then opens or creates a key store at a fixed path and prints
     * OK when that succeeds.
     */
    public static void main(String[] agrs) {

	IAIK.addAsProvider(true);

	try {


	    File file = new File("N:\\PKI\\BW_CryptoManager\\jce.keystore");

	    new KeyStoreService(file, "123456".toCharArray());

	    System.out.println("OK !");

	} catch(Exception ex) {
	    ex.printStackTrace();
	}


    }

}
