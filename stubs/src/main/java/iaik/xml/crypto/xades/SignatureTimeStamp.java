// Stand-in for the crypto library's XAdES SignatureTimeStamp property type (iaik.xml.crypto.xades).
package iaik.xml.crypto.xades;

public interface SignatureTimeStamp extends XAdESTimeStamp {
}
