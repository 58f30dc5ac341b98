/*
 * Pairs a certificate list with one qualified flag for the whole list. XkmsManagerImpl returns it
 * for newly found path certificates and reads it back to choose between the XKMS-QCA and XKMS-CA
 * stores.
 */
package pl.fenteto.procertum.xkms.path;

import java.security.cert.X509Certificate;
import java.util.List;

public class KeyStoreTransferObject {

    private List<X509Certificate> certificates;
    private boolean qualified;

    public KeyStoreTransferObject() {
    }

    /**
     * Keeps the given list reference itself, so later changes to that list show through the
     * getter.
     */
    public KeyStoreTransferObject(List<X509Certificate> certificatesList, boolean isQualified) {
        certificates = certificatesList;
        qualified = isQualified;
    }

    public List<X509Certificate> getX509CertificateList() {
        return this.certificates;
    }

    public void setX509CertificateList(List<X509Certificate> x509CertificateList) {
        this.certificates = x509CertificateList;
    }

    public boolean isQualified() {
        return this.qualified;
    }

    public void setQualified(boolean isQualified) {
        this.qualified = isQualified;
    }
}
