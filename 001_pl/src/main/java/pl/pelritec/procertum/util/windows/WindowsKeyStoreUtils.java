/*
 * Copies private keys with their certificates into a Windows keystore chosen by the alias
 * argument. The store type name is "Windows-" followed by that argument, so "MY" gives
 * "Windows-MY". The PKCS12 and JKS importers load the source store, skip entries without a key,
 * and pass each key entry to addKeyAndCertificate.
 */
package pl.pelritec.procertum.util.windows;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

public class WindowsKeyStoreUtils {

    public static void addKeyAndCertificate(PrivateKey privateKey, X509Certificate certificate, String alias) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        // The alias argument picks the store type, not an entry name; an unknown type makes
        // getInstance throw KeyStoreException.
        KeyStore ks = KeyStore.getInstance("Windows-" + alias);
        // A KeyStore must be loaded before entries can be set; a null stream and password load it
        // without a file.
        ks.load(null, null);
        X509Certificate[] chain = {certificate};
        // The entry is named by the certificate's subject DN, so a second key with the same
        // subject overwrites the first. The chain holds only this one certificate, and the key
        // gets no password.
        ks.setKeyEntry(certificate.getSubjectX500Principal().toString(), privateKey, null, chain);
    }

    public static void addKeyAndCertificateFromPKCS12 (InputStream fis, char[] password, String alias) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableKeyException {
        KeyStore oldKs = KeyStore.getInstance("PKCS12");
        oldKs.load(fis, password);
        Enumeration<String> aliases = oldKs.aliases();

        while(aliases.hasMoreElements()){
            String entryAlias = aliases.nextElement();
            // Only key entries are imported; certificate-only entries, such as CA certificates,
            // are skipped.
            if (!oldKs.isKeyEntry(entryAlias)) {
                continue;
            }
            // getCertificate returns the first certificate of the entry's chain, so issuer
            // certificates in that chain are not copied.
            addKeyAndCertificate((PrivateKey)oldKs.getKey(entryAlias, password), (X509Certificate)oldKs.getCertificate(entryAlias), alias);
        }
    }

    public static void addKeyAndCertificateFromJKS (InputStream fis, char[] password, String alias) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableKeyException {
        KeyStore oldKs = KeyStore.getInstance("JKS");
        oldKs.load(fis, password);
        Enumeration<String> aliases = oldKs.aliases();

        while(aliases.hasMoreElements()){
            String entryAlias = aliases.nextElement();
            // The swap to an empty password happens after load, so a null password still reaches
            // load; only getKey sees the empty array.
            if (password == null) {
                password = "".toCharArray();
            }
            if (!oldKs.isKeyEntry(entryAlias)) {
                continue;
            }
            addKeyAndCertificate((PrivateKey)oldKs.getKey(entryAlias, password), (X509Certificate)oldKs.getCertificate(entryAlias), alias);
        }
    }

}
