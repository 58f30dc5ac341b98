package pl.pelritec.procertum.tsl;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Atrybut CAInfo
 */
public class CAInfo {

    /**
     * Certyfikat
     */
    X509Certificate x509Certificate;

    /**
     * Lista polis uhzytkowania kwalifikowanego
     */
    List<String> policyList;

    /**
     * Konstruktor
     */
    public CAInfo() {
        // Starts as an empty mutable list so policies can be appended through getPolicyList, which
        // hands out this same list.
        this.policyList = new ArrayList<String>();
    }

    /**
     * Zwraca certyfikat
     * @return certyfikat
     */
    public X509Certificate getX509Certificate() {
        return x509Certificate;
    }

    /**
     * Ustawia certyfikat
     * @param x509Certificate certyfikat
     */
    public void setX509Certificate(X509Certificate x509Certificate) {
        this.x509Certificate = x509Certificate;
    }

    /**
     * Zwraca liste polis
     * @return liste polis
     */
    public List<String> getPolicyList() {
        return policyList;
    }

    /**
     * Ustawia liste polis
     * @param policyList liste polis
     */
    public void setPolicyList(List<String> policyList) {
        this.policyList = policyList;
    }
}
