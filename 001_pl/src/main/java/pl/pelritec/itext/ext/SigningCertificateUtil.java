/*
 * Finds which ESSCertID entry of an ESS SigningCertificate attribute refers to a given
 * certificate. getESSCertID hashes the certificate with each entry's hash algorithm. On a hash
 * match it checks the entry's optional issuer and serial number. Issuer names on both sides are
 * turned into text by the nameToSting overloads and compared with String.equals. All methods are
 * static and keep no state.
 */
package pl.pelritec.itext.ext;

import iaik.asn1.CodingException;
import iaik.asn1.structures.AVA;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.asn1.structures.RDN;
import iaik.cms.SecurityProvider;
import iaik.smime.ess.ESSCertID;
import iaik.smime.ess.ESSIssuerSerial;
import iaik.smime.ess.SigningCertificate;
import iaik.utils.CryptoUtils;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.util.Enumeration;

import javax.security.auth.x500.X500Principal;

/**
 * Class used to verify signingCertificate attribute.
 */
public class SigningCertificateUtil {

    /**
     * @param paramCert
     *            certificate for which ESSCertID should be looked for within signingCertificate ESSCertIDs
     * 
     * @param signingCertificate
     *            SigningCertificate object to search for certificate in ESSCertIDs
     * 
     * @return returns ESSCertID object if found otherwise returns null
     * 
     * @throws CertificateEncodingException
     */
    public static ESSCertID getESSCertID(X509Certificate paramCert, SigningCertificate signingCertificate)
            throws CertificateEncodingException, NoSuchAlgorithmException, CodingException {
        if (paramCert == null){
            throw new NullPointerException("paramCertificate must not be null");
        }

        if (signingCertificate == null){
            throw new NullPointerException("signingCertificate must not be null");
        }

        // A SigningCertificate without ESSCertIDs yields null rather than an exception; entries
        // are tried in array order and the first one that fully matches is returned.
        ESSCertID[] essCertIDs = signingCertificate.getESSCertIDs();
        if (essCertIDs == null)
            return null;
        for (ESSCertID essCertID : essCertIDs) {
            // Each entry is hashed with its own provider if it has one, otherwise with the default
            // SecurityProvider, and with its own hash algorithm, so entries using different
            // algorithms are each checked correctly.
            SecurityProvider secProv = essCertID.getSecurityProvider();
            if (secProv == null){
                secProv = SecurityProvider.getSecurityProvider();
            }
            byte[] hashCert = secProv.getHash(essCertID.getHashAlgorithm(), paramCert.getEncoded());
            if (CryptoUtils.equalsBlock(hashCert, essCertID.getCertHash())) {

                ESSIssuerSerial issuerSN = essCertID.getIssuerSerial();
                
                // Without IssuerSerial the hash match alone is accepted; with it, a serial or
                // issuer mismatch makes the loop go on to the next entry instead of returning.
                if(issuerSN==null){
                    return essCertID;
                }
                BigInteger serialNumberFromESSCertID = issuerSN.getSerialNumber();
                GeneralNames issuerFromEssCertID = issuerSN.getIssuer();
				if (serialNumberFromESSCertID.equals(paramCert.getSerialNumber())) {

                    // porownywanie wydajamow w formie niesformatowanej nie
                    // dziala, wiec konwertuje do postaci string i tyle.

                    StringBuilder sb = new StringBuilder();
                    // Every GeneralName must hold a Name, or the cast throws ClassCastException;
                    // the strings of several names are appended one after another with no
                    // separator.
                    for (Enumeration names = issuerFromEssCertID.getNames(); names.hasMoreElements();) {
                        GeneralName gname = (GeneralName) names.nextElement();
                        Name name = (Name) gname.getName();
                        sb.append(nameToSting(name));
                    }
                    String s1 = sb.toString();
                    String s2 = nameToSting((X500Principal) paramCert.getIssuerX500Principal());
                    if (s1.equals(s2)) {
                        return essCertID;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Utility method for verifying ESS SigningCertificate attribute.
     * 
     * @throws CodingException
     */
    public static String nameToSting(X500Principal name) throws CodingException {
        // Re-parses the principal's DER encoding as an IAIK Name, so both sides of the comparison
        // go through the same AVA formatting below.
        return nameToSting(new Name(name.getEncoded()));

    }

    /**
     * Utility method for verifying ESS SigningCertificate attribute.
     */
    public static String nameToSting(Name nm) {
        // Walks every RDN and every AVA inside it in enumeration order, joining their toString
        // forms with ", "; AVAs a, b and c give "a, b, c", and a Name with no AVAs gives an empty
        // string.
        boolean isFirst = true;
        StringBuilder sb = new StringBuilder();
        for (Enumeration rdns = nm.elements(); rdns.hasMoreElements();) {
            RDN rdn = (RDN) rdns.nextElement();
            for (Enumeration avas = rdn.elements(); avas.hasMoreElements();) {
                AVA ava = (AVA) avas.nextElement();
                if (isFirst) {
                    sb.append(ava.toString());
                    isFirst = false;
                } else {
                    sb.append(", ");
                    sb.append(ava.toString());
                }
            }
        }
        return (sb.toString());
    }

}
