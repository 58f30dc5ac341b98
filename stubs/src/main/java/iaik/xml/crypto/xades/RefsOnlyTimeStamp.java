// Stand-in for the crypto library's XAdES RefsOnlyTimeStamp property type (iaik.xml.crypto.xades).
package iaik.xml.crypto.xades;

public interface RefsOnlyTimeStamp extends XAdESTimeStamp {
}
