package iaik.smime;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.cms.DebugCMS;
import iaik.cms.IssuerAndSerialNumber;
import iaik.smime.ess.utils.ESSUtil;
import iaik.utils.CryptoUtils;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.SubjectAltName;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The TrustVerifier does manage a set of trusted certificates and offers
 * convenience methods to verify another certificate chain against these
 * certificates.
 *
 */
public class TrustVerifier {

    /**
     * Debug mode.
     */
    private static boolean debugMode = false;

    /**
     * Hashtable containing the trusted certificates (mapped by
     * {@link iaik.cms.IssuerAndSerialNumber}).
     */
    protected Hashtable trustedCerts_ = new Hashtable(20);

    /**
     * Hashtable containing the trusted certificates (mapped by
     * subject DN). The value is always of type X509Certificate[].
     */
    private Hashtable certsBySubject = new Hashtable(20);

    /**
     * Hashtable containing the trusted certificates (mapped by
     * associated email addresses). The value is always of type
     * X509Certificate[].
     */
    private Hashtable certsByEmail = new Hashtable(20);

    /**
     * Stream for writing out debug messages.
     */
    protected PrintWriter debugWriter_;

    /**
     * Creates an TrustVerifier instance.
     */
    public TrustVerifier() {
        if (debugMode) {
            setDebugStream(System.out);
        }
    }

    /**
     * Add the given certificate to a Hashtable under the given key.
     * Do not add it, if it already has been added.
     *
     * @param cert the certificate.
     * @param keys the key.
     * @param map the map to add the certificate to.
     */
    private static void addCertToMap(final X509Certificate cert,
                                     final Object keys, final Hashtable map) {
        // A null key is not indexed, so such a certificate cannot be found through this map.
        if (keys != null) {
            X509Certificate[] value =
                (X509Certificate[])map.get(keys);

            // Growing never changes a stored array. A new array that is one longer replaces the
            // entry.
            if (value == null || value.length == 0) {
                value = new X509Certificate[] { cert };
            } else {
                // Duplicates are detected with equals, so adding the same certificate twice leaves
                // a single entry.
                if (containsCertificate(value, cert)) {
                    return;
                }
                value = (X509Certificate[])resizeArray(value, value.length+1);
                value[value.length-1] = cert;
            }

            map.put(keys, value);
        }
    }

    /**
     * Add a trusted certificate to this TrustVerifier.
     *
     * @param cert Certificate to add.
     */
    public void addTrustedCertificate(final X509Certificate cert) {
        if (cert == null) {
            throw new NullPointerException("Cannot add a null certificate!");
        }

        // The issuer-and-serial map decides trust. The subject and email maps only serve lookups
        // and must be kept in step with it on add and remove.
        IssuerAndSerialNumber key = new IssuerAndSerialNumber(cert);
        trustedCerts_.put(key, cert);

        // now, we have to add the certificate to a hashtable with the
        // Principal of the subject as key, and one with the email address
        // as key.
        addCertToMap(cert, cert.getSubjectDN(), certsBySubject);
        // Email keys are lowercased addresses passed through parseAddress. Lookup and removal must
        // derive their keys the same way.
        for (Enumeration emailEnum = getEmailAddresses(cert);
             emailEnum.hasMoreElements();) {
            addCertToMap(cert,
                ESSUtil.parseAddress((String)emailEnum.nextElement()),
                certsByEmail);
        }
    }

    /**
     * Check whether the given array of certificates contains the given
     * certificate by checking using the equals() method.
     *
     * @param certs the array of certificates to check.
     * @param cert the certificate to check.
     *
     * @return true, if an entry in the array is considered to be equal to
     * this certificate, false otherwise.
     */
    private static boolean containsCertificate(final X509Certificate[] certs,
                                               final X509Certificate cert ) {
        for (int i=0; i<certs.length; i++) {
            if (certs[i].equals(cert)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check whether one of the email addresses of the given certificate
     * matches the address contained in the given RFC822 email string.
     *
     * @param email RFC822 conform spec of the email address.
     * @param cert Certificate to check.
     *
     * @return <tt>true</tt> if email is stored in the certificate, <tt>false
     * </tt> otherwise.
     */
    public boolean checkEMail(final String email, final X509Certificate cert) {

        String checkEMail = ESSUtil.parseAddress(email);

        // An email in the DN decides the result on its own. The alternative name is consulted only
        // when the DN has no email. The comparison ignores case.
        String certEMail = ((Name)cert.getSubjectDN()).getRDN(
            ObjectID.emailAddress);
        if (certEMail != null) {
            if (checkEMail.equalsIgnoreCase(certEMail)) {
                debugLog("Email addresses correct!");
                return true;
            } else {
                debugLog("Email addresses do not match!");
                return false;
            }
        }

        // check subject alternative name
        SubjectAltName subAltName = null;
        // An extension that cannot be read is treated as absent.
        try {
            subAltName = (SubjectAltName)cert
                .getExtension(SubjectAltName.oid);
        } catch (Exception ex) {
            subAltName = null;
        }

        if (subAltName != null) {
            GeneralNames names = subAltName.getGeneralNames();
            if (names != null) {
                for (Enumeration e = names.getNames(); e.hasMoreElements(); ) {
                    GeneralName generalName = (GeneralName)e.nextElement();
                    // type 1: rfc822 name
                    if (generalName.getType() == 1) {
                        certEMail = (String)generalName.getName();
                        if (checkEMail.equalsIgnoreCase(certEMail)) {
                            debugLog("Email addresses correct!");
                            return true;
                        }
                    }
                }
            }
        }

        // certEMail is still null only if neither the DN nor the alternative name held an rfc822
        // address. Only CA certificates may lack one.
        if (certEMail == null) {
            if (isCaCertificate(cert)) {
                // CA certs without an e-mail address are accepted
                debugLog("Ca cert must not contain an email!");
                return true;
            } else {
                debugLog("Missing email in certificate!");
                return false;
            }
        }

        debugLog("Email addresses do not match!");
        return false;
    }

    /**
     * Write the given string to the log.
     *
     * @param s the strting to log.
     */
    private void debugLog(final String s) {
        if (debugWriter_ != null) {
            debugWriter_.println("TrustVerifier: " + s);
        }
    }

    /**
     * Get all (trusted) certificates which are associated with the given
     * email address.
     *
     * @param email the email address.
     *
     * @return the associated trusted certificates.
     */
    public X509Certificate[] getCertificates(final String email) {
        X509Certificate[] certs = null;
        if (email != null) {
            // The address is normalised and lowercased to match the keys stored by
            // addTrustedCertificate.
            certs = (X509Certificate[])certsByEmail.get(
                ESSUtil.parseAddress(email).toLowerCase());
        }
        if (certs == null) {
            certs = new X509Certificate[0];
        }
        return certs;
    }

    /**
     * Get all (trusted) certificates which have the given principal as
     * subject.
     *
     * @param subject the subject DN.
     *
     * @return the associated trusted certificates.
     */
    public X509Certificate[] getCertificates(final Principal subject) {
        X509Certificate[] certs = null;
        if (subject != null) {
            // The lookup relies on the Principal's equals and hashCode matching those of the
            // stored subject DN.
            certs = (X509Certificate[])certsBySubject.get(subject);
        }
        if (certs == null) {
            certs = new X509Certificate[0];
        }
        return certs;
    }

    /**
     * Get all email addresses associated with the given cert.
     *
     * @param cert the certificate.
     *
     * @return an Enumeration of email addresses (lower case Strings).
     */
    public static Enumeration getEmailAddresses(final X509Certificate cert) {
        Vector emailAddresses = new Vector();
        Name subjectDN = (Name)cert.getSubjectDN();
        // Unlike the alternative-name part below, a failure while reading the DN is not caught.
        // Addresses are lowercased and may repeat.
        String[] emails = subjectDN.getRDNs(ObjectID.emailAddress);
        if (emails != null) {
            for (int i=0; i<emails.length; i++) {
                emailAddresses.addElement(emails[i].toLowerCase());
            }
        }

        // look for subject alternative name
        try {
            SubjectAltName subAltName = (SubjectAltName) cert.getExtension(
                SubjectAltName.oid);
            if (subAltName != null) {
                for (Enumeration e =
                         subAltName.getGeneralNames().getNames();
                     e.hasMoreElements(); ) {
                    GeneralName generalName = (GeneralName)e.nextElement();

                    // type 1: rfc822 name
                    if (generalName.getType() == 1) {
                        String addr = (String)generalName.getName();
                        emailAddresses.addElement(addr.toLowerCase());
                    }
                }
            }
        } catch (Exception ex) {
            // I am very tolerant here!
        }
        return emailAddresses.elements();
    }

    /**
     * Get all (and only) trusted certificates managed by this class.
     *
     * @return all (and only) trusted certificates.
     */
    public Enumeration getTrustedCertificates() {
        return trustedCerts_.elements();
    }

    /**
     * Get the trusted certificate which is the issuer certificate for
     * the given cert taking into account the signature validity. If there is
     * a trusted certificate with the same DN as the issuer of the given
     * certificate, this one will be returned. Otherwise, null is returned.
     *
     * @param crtFicate the certificate in question.
     *
     * @return the issuer certificate or <tt>null</tt> if it is not available
     * as trusted certificate.
     */
    public X509Certificate getTrustedIssuerCert(
        final X509Certificate crtFicate) {

        if (crtFicate == null) {
            return null;
        }

        X509Certificate[] certs =
            (X509Certificate[])certsBySubject.get(crtFicate.getIssuerDN());

        if (certs != null && certs.length > 0) {
            // A single candidate is returned as is. Validity and signature are used only to choose
            // among several candidates.
            if (certs.length == 1) {
                return certs[0];
            }

            // try them all
            for (int cn=0; cn<certs.length; cn++) {
                try {
                    // look for a currently valid cert whose key verifies
                    // the signature of the given cert ...
                    X509Certificate issuer = certs[cn];
                    // A candidate that is expired, or whose key does not verify the signature, is
                    // skipped. The method returns null if none fits.
                    issuer.checkValidity();
                    crtFicate.verify(issuer.getPublicKey());
                    return issuer;
                } catch (Exception ex) {
                    // no match!
                }
            }
        }

        return null;
    }

    /**
     * Get all trusted certificates which have the same DN as the subject DN
     * of the issuer of the given cert. This is the possible set of certs
     * used for signing the given cert.
     *
     * @param crtFicate the certificate in question.
     *
     * @return possible signing certs.
     */
    public X509Certificate[] getTrustedIssuerCerts(
        final X509Certificate crtFicate) {

        X509Certificate[] certs = null;
        if (crtFicate != null) {
            certs = (X509Certificate[])certsBySubject.get(
                crtFicate.getIssuerDN());
        }
        if (certs == null) {
            certs = new X509Certificate[0];
        }
        return certs;
    }

    /**
     * Check whether the given certificate is a CA certificate.
     *
     * @param cert the certificate to check.
     *
     * @return <code>true</code> if the certificate is a CA certificate.
     */
    private static boolean isCaCertificate(X509Certificate cert) {

        try {
            BasicConstraints bcExt = (BasicConstraints)cert.
                getExtension(BasicConstraints.oid);
            // A BasicConstraints extension with the CA flag set is sufficient. An extension that
            // cannot be parsed falls through to the self-signed test.
            if (bcExt != null && bcExt.ca()) {
                return true;
            }
        } catch (X509ExtensionInitException ex) {
            // ignore
        }

        // Without that flag, a certificate counts as a CA only if its subject equals its issuer
        // and its own key verifies its signature.
        if (cert.getSubjectDN().equals(cert.getIssuerDN())) {
            // selfsigned, check signature ...
            try {
                cert.verify();
                return true; // signed correctly
            } catch (Exception ex) {
                // not correctly selfsigned ...
                return false;
            }
        }

        return false;
    }

    /**
     * Check whether the given certificate is a trusted certificate.
     *
     * @param cert Certificate to check.
     *
     * @return <tt>true</tt> if certificate is trusted, <tt>false</tt>
     * otherwise.
     */
    public boolean isTrustedCertificate(final X509Certificate cert) {
        if (cert == null) {
            throw new NullPointerException("Cannot check null certificate!");
        }

        X509Certificate c = (X509Certificate)trustedCerts_.get(
            new IssuerAndSerialNumber(cert));
        // The key alone is not enough: a different certificate with the same issuer and serial
        // number is not trusted.
        return c != null && c.equals(cert);
    }

    /**
     * Remove the given certificate from the map entry with the given key.
     *
     * @param cert the certificate to look for.
     * @param keys the key.
     * @param map the map.
     */
    private static void removeCertFromMap(final X509Certificate cert,
                                          final Object keys,
                                          final Hashtable map) {
        X509Certificate[] value =
            (X509Certificate[])map.get(keys);

        if (value != null && value.length > 0) {
            int len = value.length;
            // Removing the last certificate under a key removes the key itself, so no empty array
            // is left in the map.
            if (len == 1) {
                // lucky, just check if this is the certificate to remove
                if (value[0].equals(cert)) {
                    map.remove(keys);
                }
            } else {
                boolean found = false;
                for (int i=0; i<len; i++) {
                    if (value[i].equals(cert)) {
                        found = true;
                        value[i] = null;
                        break;
                    }
                }
                // The matched slot was set to null and is skipped while copying, so exactly one
                // certificate is removed.
                if (found) {
                    // build up new entry
                    X509Certificate[] n = new X509Certificate[len-1];
                    for (int i=0, j=0; i<len; i++) {
                        if (value[i] != null) {
                            n[j++] = value[i];
                        }
                    }
                    map.put(keys, n);
                }
            }
        }
    }

    /**
     * Remove a trusted certificate from this TrustVerifier.
     *
     * @param cert Certificate to remove.
     *
     * @return <tt>true</tt> if certificate was removed, <tt>false</tt> if
     * this TrustVerifier did not contain the certificate.
     */
    public boolean removeTrustedCertificate(final X509Certificate cert) {
        if (cert == null) {
            return false;
        }

        // Any exception, such as one from a malformed certificate, results in false.
        try {
            IssuerAndSerialNumber key = new IssuerAndSerialNumber(cert);
            boolean result = trustedCerts_.remove(key) != null;
            // The subject and email maps are changed only when the issuer-and-serial entry
            // existed.
            if (result) {
                // also remove from hashtables by subject and email.
                removeCertFromMap(cert, cert.getSubjectDN(), certsBySubject);
                for (Enumeration emailEnum = getEmailAddresses(cert);
                     emailEnum.hasMoreElements();) {
                    removeCertFromMap(cert,
                        ESSUtil.parseAddress((String)emailEnum.nextElement()),
                        certsByEmail);
                }
            }
            return result;
        } catch (Exception ex) {
            // we are tolerant here!
            return false;
        }
    }

    /**
     * Resize the given array to a new size so that the type of the returned
     * array remains unchanged.
     *
     * @param oldArray the old array.
     * @param newSize the new size.
     *
     * @return the resized array with new size.
     */
    private static Object[] resizeArray(Object[] oldArray, int newSize) {
        // The new array has the old component type, so casting the result back to
        // X509Certificate[] succeeds. A plain Object[] would fail that cast.
        Object[] newArray = (Object[])Array.newInstance(
            oldArray.getClass().getComponentType(), newSize);
        System.arraycopy(oldArray, 0, newArray, 0,
                         Math.min(newSize, oldArray.length));
        return newArray;
    }

    /**
    * Set the debug output stream for this class.
    * By setting the debug stream to something different than null
    * debug messages are written to it. In case the debug output stream
    * is set to null, no debug output is produced.
    *
    * @param debugStream the debug output stream in case additional debug
    * output should be generated, null otherwise.
    */
    public void setDebugStream(OutputStream debugStream) {
        if (debugStream == null) {
            debugWriter_ = null;
        } else {
            // Autoflush is on, so each debug line appears immediately.
            debugWriter_ = new PrintWriter(debugStream, true);
        }
    }

    /**
     * Retrieves the number of (trusted) certificates managed by this
     * TrustVerifier.
     *
     * @return Number of certificates.
     */
    public int size() {
        // Certificates are counted by issuer and serial number.
        return trustedCerts_.size();
    }

    /**
     * Verify the given certificate wrt. the given next in the path.
     * If the given certificate is a trusted certificate, no further checking
     * is done.
     *
     * @param cert the certificate to verify (issuer: next).
     * @param next the next cert (issuer of cert).
     * @param msgPrefix prefix for writing log messages.
     *
     * @return <tt>true</tt> if given certificate is trusted, <tt>false</tt>
     * otherwise.
     *
     * @exception Exception if an error during verification occurs.
     */
    private boolean verifyCertificatePair(
        final X509Certificate cert, final X509Certificate next,
        final String msgPrefix) throws Exception {

        String prefix =
            msgPrefix == null ? "" : "(" + msgPrefix + ") ";

        debugLog(prefix + "Verifying " + cert.getSubjectDN());
        // Validity is checked before trust, so an expired trusted certificate throws instead of
        // ending the chain.
        cert.checkValidity();
        // A trusted certificate ends the check without its signature being verified against next.
        if (isTrustedCertificate(cert)) {
            debugLog(prefix + " Cert is trusted, done.");
            return true;
        }

        if (next != null) {
            cert.verify(next.getPublicKey());
            // Two distinct certificates with the same signature value are rejected, even though
            // the signature verified.
            if (CryptoUtils.equalsBlock(cert.getSignature(),
                                        next.getSignature()) &&
                !cert.equals(next)) {
                throw new CertificateException("Cert " +
                    cert.getSubjectDN() + " and " + next.getSubjectDN() +
                    " have same signature value!");
            }
        }

        // false means the certificate verified against next but is not itself trusted, so the
        // caller moves one step up the chain.
        return false;
    }

    /**
     * Check whether the given certificate chain is verifiable wrt the
     * trusted root certificates managed by this TrustVerifier. No CRL
     * checking is performed! In short, we do the following: iterate through
     * the given chain, starting from the lowest cert to the highest and
     * verify every certificate. As soon as the verification fails or we get
     * a certificate marked as trusted, the loop stops. We need to verify
     * every cert just in case we manage to find along the way a partial chain
     * that is signed by a trusted cert (e.g., going up to the self-signed
     * root, including some intermediate and signing certs).
     *
     * @param chain certificate chain to check. NOTE: the first certificate
     * must be the end certificate of the chain, the last one should be a
     * self-signed CA certificate!
     *
     * @exception CertificateException if the given certificate chain had
     * errors.
     */
    public void verifyCertificateChain(final X509Certificate[] chain)
        throws CertificateException {

        verifyCertificateChain(chain, null);
    }

    /**
     * Check whether the given certificate chain is verifiable wrt the
     * trusted root certificates managed by this TrustVerifier. No CRL
     * checking is performed! In short, we do the following: iterate through
     * the given chain, starting from the lowest cert to the highest and
     * verify every certificate. As soon as the verification fails or we get
     * a certificate marked as trusted, the loop stops. We need to verify
     * every cert just in case we manage to find along the way a partial chain
     * that is signed by a trusted cert (e.g., going up to the self-signed
     * root, including some intermediate and signing certs).
     *
     * @param chain certificate chain to check. NOTE: the first certificate
     * must be the end certificate of the chain, the last one should be a
     * self-signed CA certificate!
     * @param msgPrefix prefix for writing log messages.
     *
     * @exception CertificateException if the given certificate chain had
     * errors.
     */
    public void verifyCertificateChain(final X509Certificate[] chain,
                                       final String msgPrefix)
        throws CertificateException {

        if (chain == null) {
            throw new NullPointerException("Cannot verify null cert chain!");
        }

        String prefix = msgPrefix == null ? "" : "(" + msgPrefix + ") ";

        boolean trusted = false;

        try {
            int len = chain.length;

            // Each certificate is checked against the one after it, up to the second to last, and
            // the first trusted one stops the walk. Any exception from a pair ends the whole check
            // with a CertificateException.
            for (int i = 0; i < len - 1; i++) {
                trusted = verifyCertificatePair(chain[i], chain[i+1],
                                                msgPrefix);
                if (trusted) {
                    debugLog(prefix + "Found a trusted certificate, ok!");
                    break;
                }
            }

            if (!trusted) {
                // An empty chain fails here with an index exception, which is reported as a
                // CertificateException.
                X509Certificate last = chain[len-1];
                // check againt itself first
                if (last.getSubjectDN().equals(last.getIssuerDN())) {
                    // A self-signed last certificate is verified with its own key. It counts only
                    // if it is itself in the trusted set.
                    trusted = verifyCertificatePair(last, last, msgPrefix);
                    if (trusted) {
                        debugLog(prefix + "Found a trusted certificate, ok!");
                    }
                } else {
                    // do a lookup for external certificates ...
                    X509Certificate[] nexts =
                        getTrustedIssuerCerts(last);
                    if (nexts.length > 0) {
                        debugLog(prefix + "Found issuers.");
                    }

                    // The candidates are the trusted certificates whose subject equals the issuer
                    // DN of the last certificate. Failures are tolerated until the final
                    // candidate, whose exception is rethrown and reported.
                    for (int i=0; i<nexts.length; i++) {
                        try {
                            debugLog(prefix + "Checking against issuer cert " +
                                     nexts[0].getSubjectDN() + "...");
                            trusted = verifyCertificatePair(
                                last, nexts[i], msgPrefix);
                            if (trusted) {
                                debugLog(prefix + "Found a trusted certificate, ok!");
                                // Returning here skips the empty-store check below.
                                return;
                            }
                            if (nexts[i] != null) {
                                // A candidate that verified the signature of the last certificate
                                // and is itself trusted completes the chain. The candidate's own
                                // validity period is not checked here.
                                trusted = isTrustedCertificate(nexts[i]);
                                if (trusted) {
                                    debugLog(prefix + "Found a trusted certificate, ok!");
                                    return;
                                }
                            }
                        } catch (Exception e) {
                            debugLog(prefix + "Verification failed for issuer cert " + nexts[0].getSubjectDN() + e.toString());
                            if (i == nexts.length - 1) {
                                throw e;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            String errMsg = "Error verifying certificate chain: " + ex;
            debugLog(prefix + errMsg);
            throw new CertificateException(errMsg);
        }

        // If no trusted certificates are configured, a chain whose signatures verified is
        // accepted. Verification errors still throw above.
        if (size() == 0) {
            // no checking
            debugLog(prefix + "No trusted certificate found, OK anyway.");
        } else if (!trusted) {
            String errMsg = "No trusted certificate found, rejected.";
            debugLog(prefix + errMsg);
            throw new CertificateException(errMsg);
        }
    }

    /**
     * Convenience method for verifying the given certificate chain by
     * calling {@link #verifyCertificateChain(X509Certificate[])}.
     *
     * @param chain certificate chain to check. NOTE: the first certificate
     * must be the end certificate of the chain, the last one should be a
     * self-signed CA certificate!
     *
     * @return <tt>true</tt> if the given certificate chain is trusted, <tt>
     * false</tt> otherwise.
     */
    public boolean verifyChain(final X509Certificate[] chain) {
        return verifyChain(chain, null);
    }

    /**
     * Convenience method for verifying the given certificate chain by
     * calling {@link #verifyCertificateChain(X509Certificate[], String)}.
     *
     * @param chain certificate chain to check. NOTE: the first certificate
     * must be the end certificate of the chain, the last one should be a
     * self-signed CA certificate!
     * @param msgPrefix prefix for writing log messages.
     *
     * @return <tt>true</tt> if the given certificate chain is trusted, <tt>
     * false</tt> otherwise.
     */
    public boolean verifyChain(final X509Certificate[] chain,
                               final String msgPrefix) {
        // Only CertificateException becomes false. A null chain still throws NullPointerException.
        try {
            verifyCertificateChain(chain, msgPrefix);
            return true;
        } catch (CertificateException ex) {
            // we treat this as negative result
            return false;
        }
    }

    /**
     * Static initializer: check debug mode.
     */
    static {
        // Debug output needs both the CMS-wide debug flag and this class's own flag to be set.
        debugMode = DebugCMS.getDebugMode() && debugMode;
    }

}
