// Stand-in for the crypto library's XAdES AttributeCertificateRefs property type (iaik.xml.crypto.xades).
package iaik.xml.crypto.xades;

public interface AttributeCertificateRefs extends CompleteCertificateRefs {
}
