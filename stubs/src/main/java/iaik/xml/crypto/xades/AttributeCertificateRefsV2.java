// Stand-in for the crypto library's XAdES AttributeCertificateRefsV2 property type (iaik.xml.crypto.xades).
package iaik.xml.crypto.xades;

public interface AttributeCertificateRefsV2 extends CompleteCertificateRefsV2 {
}
