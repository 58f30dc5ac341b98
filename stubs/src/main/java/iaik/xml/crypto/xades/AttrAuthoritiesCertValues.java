// Stand-in for the crypto library's XAdES AttrAuthoritiesCertValues property type (iaik.xml.crypto.xades).
package iaik.xml.crypto.xades;

public interface AttrAuthoritiesCertValues extends CertificateValues {
}
