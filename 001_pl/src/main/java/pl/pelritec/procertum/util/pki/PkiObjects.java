/*
 * Loads certificates, CRLs and key stores from paths, files or streams, and creates empty key
 * stores. Each String overload wraps the path in a File. Each File overload opens a stream, passes
 * it to the matching stream overload and closes it in a finally block. The stream overload does
 * the parsing, and every failure reaches the caller as PkiObjectsException. Key store overloads
 * that take no type use JKS.
 */
package pl.pelritec.procertum.util.pki;

import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.KeyStore;

import org.apache.commons.io.IOUtils;

/**
 * Klasa do otwierania przygotowanych JKS-u z certami i CRL w postaci obiektowej z IAIK'a.
 */
public final class PkiObjects {

    /**
     * Private constructor, so the class cannot be instantiated and is used only through its static
     * methods.
     */
    private PkiObjects() {}

    public static final String JKS                  = "JKS";
    /**
     * Type used by the overloads that take no keyStoreType; it equals JKS, so those calls ask
     * KeyStore.getInstance for a JKS store.
     */
    public static final String DEFAULT_KEYSTORE     = JKS;


    public static X509CRL openCrl(String crlLocation) throws PkiObjectsException {
        return openCrl(new File(crlLocation));
    }

    public static X509CRL openCrl(File crlLocation) throws PkiObjectsException {
        // Starts as null so the finally block can still run when the FileInputStream constructor
        // throws; closeQuietly ignores a null stream.
        FileInputStream is = null;
        try {
            is = new FileInputStream(crlLocation);
            return openCrl(is);
        } catch (FileNotFoundException exc) {
            throw new PkiObjectsException(exc);
        } finally {
            IOUtils.closeQuietly(is);
        }

    }

    public static X509CRL openCrl(InputStream stream) throws PkiObjectsException {
        try {
            // Parses with the IAIK class, and any exception, checked or runtime, becomes a
            // PkiObjectsException with the original as its cause. This method does not close the
            // stream itself, so the caller still owns it.
            return new X509CRL(stream);
        } catch (Exception exc) {
            throw new PkiObjectsException(exc);
        }

    }

    public static X509Certificate openCertificate(String certLocation) throws PkiObjectsException {
        return openCertificate(new File(certLocation));
    }

    public static X509Certificate openCertificate(File certLocation) throws PkiObjectsException {
        FileInputStream is = null;
        try {
            is = new FileInputStream(certLocation);
            return openCertificate(is);
        } catch (FileNotFoundException exc) {
            throw new PkiObjectsException(exc);
        } finally {
            IOUtils.closeQuietly(is);
        }

    }

    public static X509Certificate openCertificate(InputStream stream) throws PkiObjectsException {
        try {
            // Works like openCrl(InputStream), but builds an IAIK certificate from the stream.
            return new X509Certificate(stream);
        } catch (Exception exc) {
            throw new PkiObjectsException(exc);
        }
    }

    public static KeyStore openKeyStore(String keyStoreLocation, char[] password) throws PkiObjectsException {
        return openKeyStore(new File(keyStoreLocation), DEFAULT_KEYSTORE, password);
    }

    public static KeyStore openKeyStore(File keyStoreLocation, char[] password) throws PkiObjectsException {
        return openKeyStore(keyStoreLocation, DEFAULT_KEYSTORE, password);
    }

    public static KeyStore openKeyStore(File keyStoreLocation, String keyStoreType, char[] password) throws PkiObjectsException {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(keyStoreLocation);
            return openKeyStore(fis, keyStoreType, password);
        } catch (Exception e) {
            throw new PkiObjectsException(e);
        } finally {
            IOUtils.closeQuietly(fis);
        }
    }

    public static KeyStore openKeyStore(InputStream stream, char[] password) throws PkiObjectsException {
        return openKeyStore(stream, DEFAULT_KEYSTORE, password);
    }

    public static KeyStore openKeyStore(InputStream stream, String keyStoreType, char[] password) throws PkiObjectsException {
        try {
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            keyStore.load(stream, password);
            return keyStore;
        } catch (Exception e) {
            throw new PkiObjectsException(e);
        }
    }

    public static KeyStore createEmptyKeystore() throws PkiObjectsException {
        return createEmptyKeystore(JKS);
    }

    public static KeyStore createEmptyKeystore(String keyStoreType) throws PkiObjectsException {
        try {
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with a null stream starts the store empty; KeyStore needs load to be called
            // before entries can be read or set, so the returned store is ready for use.
            keyStore.load(null, null);
            return keyStore;
        } catch (Exception e) {
            throw new PkiObjectsException(e);
        }
    }


}
