package pl.pelritec.procertum.util.cert;

import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERString;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierId;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.UserNotice;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

import pl.pelritec.procertum.util.HexUtil;
import pl.pelritec.procertum.util.StringUtils;

/**
 * Teksty opisujace certyfikat (nazwy podmiotu i wystawcy, numer seryjny, rozszerzenia) do
 * wyswietlania uzytkownikowi i do komunikatow bledow.
 */
public class CertificateInfoUtil {

    /** Netscape certificate type (2.16.840.1.113730.1.1) */
    private static final String NETSCAPE_CERT_TYPE_OID = "2.16.840.1.113730.1.1";
    /**
     * Index i stands for bit i of the first byte, counted from the most significant bit, as
     * getNetscapeCertTypeString reads it; do not reorder.
     */
    private static final String[] NETSCAPE_CERT_TYPES = {"SSL Client", "SSL Server", "S/MIME", "Object Signing", "Reserved",
        "SSL CA", "S/MIME CA", "Object Signing CA"};

    private CertificateInfoUtil() {
    }

    /**
     * @return nazwa podmiotu do wyswietlenia: CN, a gdy go brak O, OU lub cala nazwa wyrozniajaca
     */
    public static String getSubjectFriendlyName(X509Certificate cert) {
        return getFriendlyName(cert.getSubjectX500Principal());
    }

    /**
     * @return nazwa wystawcy do wyswietlenia: CN, a gdy go brak O, OU lub cala nazwa wyrozniajaca
     */
    public static String getIssuerFriendlyName(X509Certificate cert) {
        return getFriendlyName(cert.getIssuerX500Principal());
    }

    /**
     * Tries CN, then O, then OU; within one type the last RDN in the LdapName list is taken. Falls
     * back to the whole name.
     */
    private static String getFriendlyName(X500Principal principal) {
        // The RFC 2253 form is used because LdapName parses that syntax.
        String name = principal.getName(X500Principal.RFC2253);
        try {
            LdapName ldapName = new LdapName(name);
            List<Rdn> rdns = ldapName.getRdns();
            for (String type : new String[] {"CN", "O", "OU"}) {
                // najbardziej szczegolowy element jest ostatni na liscie LdapName
                for (int i = rdns.size() - 1; i >= 0; i--) {
                    if (type.equalsIgnoreCase(rdns.get(i).getType())) {
                        // Rdn.getValue returns an Object; String.valueOf shows a non-string value
                        // through its toString.
                        return String.valueOf(rdns.get(i).getValue());
                    }
                }
            }
        } catch (InvalidNameException e) {
            // nazwy nie da sie rozlozyc - zwracana jest w calosci
        }
        // Reached when no CN, O or OU is present or the name cannot be parsed.
        return principal.getName();
    }

    /**
     * @return numer seryjny certyfikatu szesnastkowo, w parach cyfr (np. "01 a2 ff")
     */
    public static String getSerialNumberString(X509Certificate cert) {
        return getBigIntegerHexString(cert.getSerialNumber());
    }

    /**
     * @return liczba szesnastkowo, w parach cyfr oddzielonych spacja (np. 4095 daje "0f ff")
     */
    public static String getBigIntegerHexString(BigInteger value) {
        // Example: 4095 gives "fff", is padded to "0fff", then split into "0f ff".
        String hex = value.toString(16);
        // An odd digit count is padded so that addSpaces groups whole bytes.
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }
        return StringUtils.addSpaces(hex, 2);
    }

    /**
     * @return podmiot i numer seryjny certyfikatu, np. "CN=Jan Kowalski, C=PL (nr seryjny: 0f ff)"
     */
    public static String getSubjectAndSerialNumberString(X509Certificate cert) {
        // A null certificate gives an empty string, so the list variant can contain empty entries.
        if (null == cert) {
            return "";
        }
        return cert.getSubjectX500Principal().getName() + " (nr seryjny: " + getSerialNumberString(cert) + ")";
    }

    /**
     * @return podmioty i numery seryjne certyfikatow oddzielone srednikiem
     */
    public static String getSubjectAndSerialNumberString(List<X509Certificate> certs) {
        List<String> parts = new ArrayList<String>();
        // A null list gives an empty string.
        if (null != certs) {
            for (X509Certificate cert : certs) {
                parts.add(getSubjectAndSerialNumberString(cert));
            }
        }
        return StringUtils.join(parts, "; ");
    }

    /**
     * @return klucz publiczny w postaci PKCS#1 (zawartosc pola subjectPublicKey) z
     *         tagiem, dlugoscia i wartoscia
     */
    public static byte[] getPkcs1PublicKeyTLV(X509Certificate cert) throws IOException {
        // getEncoded of a public key is a DER SubjectPublicKeyInfo; the key proper sits in its BIT
        // STRING.
        SubjectPublicKeyInfo spki = new SubjectPublicKeyInfo((ASN1Sequence) ASN1Sequence.fromByteArray(cert.getPublicKey().getEncoded()));
        // The BIT STRING contents are a complete DER element, tag and length included.
        return spki.getPublicKeyData().getBytes();
    }

    /**
     * @return klucz publiczny w postaci PKCS#1 bez tagu i dlugosci (sama wartosc)
     */
    public static byte[] getPkcs1PublicKeyV(X509Certificate cert) throws IOException {
        byte[] tlv = getPkcs1PublicKeyTLV(cert);
        // Short-form DER length: tag plus one length byte, offset 2. Long form 0x8N adds N bytes,
        // e.g. 30 82 01 0a gives offset 4.
        int offset = 2;
        if ((tlv[1] & 0x80) != 0) {
            offset += tlv[1] & 0x7f;
        }
        // Everything after the header is copied; the length field itself is not compared with the
        // array size.
        byte[] value = new byte[tlv.length - offset];
        System.arraycopy(tlv, offset, value, 0, value.length);
        return value;
    }

    /**
     * @return adresy punktow dystrybucji list CRL oddzielone przecinkiem; pusty gdy brak
     *         rozszerzenia
     */
    public static String getCRLDistributionPointsString(X509Certificate cert) {
        List<String> names = new ArrayList<String>();
        try {
            // getExtension unwraps the OCTET STRING around the extension value; null when the
            // extension is absent.
            DERObject ext = getExtension(cert, X509Extensions.CRLDistributionPoints.getId());
            if (null != ext) {
                for (DistributionPoint dp : CRLDistPoint.getInstance(ext).getDistributionPoints()) {
                    DistributionPointName dpn = dp.getDistributionPoint();
                    // Only fullName points are listed; points given relative to the CRL issuer are
                    // skipped.
                    if (null != dpn && DistributionPointName.FULL_NAME == dpn.getType()) {
                        for (GeneralName gn : GeneralNames.getInstance(dpn.getName()).getNames()) {
                            names.add(toString(gn));
                        }
                    }
                }
            }
        } catch (IOException e) {
            // A malformed extension gives an empty string, the same as no extension; names already
            // collected are discarded.
            return "";
        }
        return StringUtils.join(names, ",");
    }

    /**
     * @return metody i adresy dostepu do informacji o wystawcy, po jednej w linii; pusty gdy brak
     */
    public static String getAuthorityInfoAccessString(X509Certificate cert) {
        StringBuilder sb = new StringBuilder();
        try {
            DERObject ext = getExtension(cert, X509Extensions.AuthorityInfoAccess.getId());
            if (null != ext) {
                for (AccessDescription ad : AuthorityInformationAccess.getInstance(ext).getAccessDescriptions()) {
                    String method = ad.getAccessMethod().getId();
                    // Known access methods are shown by name, others as their dotted OID.
                    if (AccessDescription.id_ad_ocsp.getId().equals(method)) {
                        method = "OCSP";
                    } else if (AccessDescription.id_ad_caIssuers.getId().equals(method)) {
                        method = "CA Issuers";
                    }
                    // The trailing newline of the last line is removed by trim below.
                    sb.append(method).append(": ").append(toString(ad.getAccessLocation())).append("\n");
                }
            }
        } catch (IOException e) {
            return "";
        }
        return sb.toString().trim();
    }

    /**
     * @return typy certyfikatu z rozszerzenia Netscape Cert Type oddzielone przecinkiem; pusty
     *         gdy brak
     */
    public static String getNetscapeCertTypeString(X509Certificate cert) {
        List<String> types = new ArrayList<String>();
        try {
            DERObject ext = getExtension(cert, NETSCAPE_CERT_TYPE_OID);
            if (null != ext) {
                // Only the first content byte is read; it covers all eight types.
                byte[] bits = DERBitString.getInstance(ext).getBytes();
                for (int i = 0; i < NETSCAPE_CERT_TYPES.length; i++) {
                    // 0x80 >> i tests bit i from the top: i=0 tests 0x80 (SSL Client), i=5 tests
                    // 0x04 (SSL CA). An empty bit string yields no types.
                    if (bits.length > 0 && (bits[0] & (0x80 >> i)) != 0) {
                        types.add(NETSCAPE_CERT_TYPES[i]);
                    }
                }
            }
        } catch (IOException e) {
            return "";
        }
        return StringUtils.join(types, ", ");
    }

    /**
     * @return tresci "explicitText" kwalifikatorow UserNotice polityk certyfikacji, po jednej w
     *         linii; pusty gdy brak
     */
    public static String getPolicyQualifierUserNotice(X509Certificate cert) throws CertificateException {
        StringBuilder sb = new StringBuilder();
        for (PolicyQualifierInfo pqi : getPolicyQualifiers(cert)) {
            if (PolicyQualifierId.id_qt_unotice.equals(pqi.getPolicyQualifierId())) {
                UserNotice notice = new UserNotice(ASN1Sequence.getInstance(pqi.getQualifier()));
                if (null != notice.getExplicitText()) {
                    // Only explicitText is used; a notice without one contributes nothing.
                    sb.append(notice.getExplicitText().getString()).append("\n");
                }
            }
        }
        return sb.toString().trim();
    }

    /**
     * @return pierwszy adres CPS z polityk certyfikacji lub null gdy brak
     */
    public static String getPolicyQualifierCPSURI(X509Certificate cert) throws CertificateException {
        for (PolicyQualifierInfo pqi : getPolicyQualifiers(cert)) {
            if (PolicyQualifierId.id_qt_cps.equals(pqi.getPolicyQualifierId())) {
                // Only the first CPS qualifier across all policies is returned.
                return ((DERString) pqi.getQualifier()).getString();
            }
        }
        return null;
    }

    /**
     * Flattens the qualifiers of all policies in extension order; policies without qualifiers
     * contribute nothing.
     */
    private static List<PolicyQualifierInfo> getPolicyQualifiers(X509Certificate cert) throws CertificateException {
        List<PolicyQualifierInfo> ret = new ArrayList<PolicyQualifierInfo>();
        try {
            DERObject ext = getExtension(cert, X509Extensions.CertificatePolicies.getId());
            if (null != ext) {
                ASN1Sequence policies = ASN1Sequence.getInstance(ext);
                for (int i = 0; i < policies.size(); i++) {
                    ASN1Sequence qualifiers = PolicyInformation.getInstance(policies.getObjectAt(i)).getPolicyQualifiers();
                    // getPolicyQualifiers is null when a policy has no qualifiers, so the null
                    // check ends the loop at once.
                    for (int j = 0; null != qualifiers && j < qualifiers.size(); j++) {
                        ret.add(PolicyQualifierInfo.getInstance(qualifiers.getObjectAt(j)));
                    }
                }
            }
        } catch (Exception e) {
            // Any parse failure, unchecked ones included, becomes a CertificateException, so
            // callers handle one checked type.
            throw new CertificateException("Niepoprawne rozszerzenie CertificatePolicies", e);
        }
        return ret;
    }

    private static DERObject getExtension(X509Certificate cert, String oid) throws IOException {
        byte[] value = cert.getExtensionValue(oid);
        // null when the certificate lacks the extension; otherwise the OCTET STRING wrapper is
        // removed and the contents parsed.
        return null == value ? null : (DERObject) X509ExtensionUtil.fromExtensionValue(value);
    }

    private static String toString(GeneralName gn) {
        // String-typed names give their plain text; other kinds, such as directory names, use the
        // library's toString.
        if (GeneralName.uniformResourceIdentifier == gn.getTagNo() || GeneralName.rfc822Name == gn.getTagNo()
            || GeneralName.dNSName == gn.getTagNo()) {
            return ((DERString) gn.getName()).getString();
        }
        return gn.getName().toString();
    }
}
