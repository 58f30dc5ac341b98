/*
 * Reads, creates and rewrites password-protected PKCS#12 files holding one private key bag and a
 * list of certificate bags, using the IAIK PKCS12 classes. An opened file is verified and
 * decrypted once in the constructor, after which the getters read the in-memory object. The
 * setters build a new object from the changed part plus the kept part, encrypt it with the same
 * password and write the file. Only after that write do they swap the new object in.
 */
package pl.pelritec.pki.cryptomanager;

import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs12.CertificateBag;
import iaik.pkcs.pkcs12.KeyBag;
import iaik.pkcs.pkcs12.PKCS12;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

public class PKCS12Service {

    private File            file;
    private char[]          password;
    private PKCS12          pKCS12;
    private InputStream     is;
    private OutputStream    os;


    /**
     * The stream is closed right after parsing, and the password check must pass before decrypt,
     * so a wrong password is reported as PasswordException before any decryption.
     */
    public PKCS12Service(File file, char[] password) throws FileNotFoundException, IOException, PKCSException, PKCSParsingException, PasswordException {

	this.file = file;
	this.password = password;

        is = new FileInputStream(file);

	pKCS12 = new PKCS12(is);
	is.close();

	if( !pKCS12.verify(password) )
	    throw new PasswordException("Incorrecte password.");

	pKCS12.decrypt(password);

    }

    /**
     * Checks only that the file parses as PKCS#12; no password is checked, and any exception gives
     * false.
     */
    public static boolean verifyPKCS12(File file){
	try {
	    FileInputStream fis = new FileInputStream(file);
	    new PKCS12(fis);
	    return true;
	} catch (Exception e) {
	    return false;
	}

    }
    
    /**
     * 
     * @param file
     * @param password
     * @param privateKey
     * @param certificates - certificate chain 
     * @throws FileNotFoundException
     * @throws IOException
     * @throws PKCSException
     */
    public PKCS12Service(File file, char[] password, PrivateKey privateKey, X509Certificate[] certificates)
    throws FileNotFoundException, IOException, PKCSException{

	this.file = file;
	this.password = password;
        byte[] keyId = null;

    	iaik.pkcs.pkcs12.CertificateBag[] certificateBags = new CertificateBag[certificates.length];
    	
    	// The key bag's local key ID is the first certificate's serial number bytes, while each
    	// certificate bag gets its own serial bytes, so the key and the first certificate share an
    	// ID; with an empty array the key bag gets a null ID.
    	if(certificates.length>0)
    	    keyId = certificates[0].getSerialNumber().toByteArray();
    	
    	for (int i=0; i < certificates.length; i++) {
	
    	    // Each certificate must be an IAIK X509Certificate instance or the cast throws.
    	    certificateBags[i] =
    		new iaik.pkcs.pkcs12.CertificateBag(((iaik.x509.X509Certificate)certificates[i]),null,certificates[i].getSerialNumber().toByteArray());
    	}
	
	
    iaik.pkcs.pkcs12.KeyBag key = new iaik.pkcs.pkcs12.KeyBag(privateKey, null, keyId);
    pKCS12 = new iaik.pkcs.pkcs12.PKCS12(key, certificateBags);

    os = new FileOutputStream(file);

    // Encryption with the password happens before writing; opening the stream has already
    // truncated the file.
    pKCS12.encrypt(password);
    pKCS12.writeTo(os);

    os.close();	

		
	}


    public X509Certificate[] getCertificate()  {

	iaik.pkcs.pkcs12.CertificateBag[] certificateBags = pKCS12.getCertificateBags();

	return iaik.pkcs.pkcs12.CertificateBag.getCertificates(certificateBags);

    }


    public PrivateKey getPrivateKey() {

	iaik.pkcs.pkcs12.KeyBag keyBag = pKCS12.getKeyBag();

	return keyBag.getPrivateKey();

    }

    public KeyPair getKeyPair() throws CryptoManagerException {
	
	KeyPair keyPair = null;
	PrivateKey privateKey = null;
	PublicKey  publicKey = null;
	X509Certificate[] x509CertificateTable = null;
	
	privateKey = getPrivateKey();
	x509CertificateTable = getCertificate();
	
	if( x509CertificateTable == null ) {
	    throw new CryptoManagerException("PKCS12 has no certificate.");
	}
	
	// The public key comes from the last certificate of the list, whereas
	// KeyStoreService.getKeyPair takes element 0 of its chain.
	publicKey = x509CertificateTable[x509CertificateTable.length-1].getPublicKey();
	
	keyPair = new KeyPair(publicKey, privateKey);
	
	return keyPair;
    }
    

    /**
     * Replaces all certificate bags with bags carrying no friendly name or key ID, keeps the
     * current key bag, and rewrites the file.
     */
    public void setCerticicate(X509Certificate[] certificates) throws FileNotFoundException, IOException, PKCSException {

	iaik.pkcs.pkcs12.CertificateBag[] certificateBags = new CertificateBag[certificates.length];

	for(int i=0; i < certificates.length; i++) {

            certificateBags[i] =
		new iaik.pkcs.pkcs12.CertificateBag((iaik.x509.X509Certificate)certificates[i]);
	}

	PKCS12 newPKCS12 = new PKCS12(pKCS12.getKeyBag(), certificateBags);

	os = new FileOutputStream(file);

	newPKCS12.encrypt(password);
	newPKCS12.writeTo(os);

	os.close();

	pKCS12 = newPKCS12;
    }
    

    /**
     * Replaces the key bag with one carrying no key ID, keeps the certificate bags, and rewrites
     * the file.
     */
    public void setPrivateKey(PrivateKey privateKey) throws FileNotFoundException, IOException, PKCSException {

	iaik.pkcs.pkcs12.KeyBag keyBag = new iaik.pkcs.pkcs12.KeyBag(privateKey);

	PKCS12 newPKCS12 = new PKCS12( keyBag, pKCS12.getCertificateBags());

	os = new FileOutputStream(file);

	newPKCS12.encrypt(password);
	newPKCS12.writeTo(os);

	os.close();

	pKCS12 = newPKCS12;
	
    }




}
