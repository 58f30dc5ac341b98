// Stand-in for the crypto library's XAdES RefsOnlyTimeStampV2 property type (iaik.xml.crypto.xades).
package iaik.xml.crypto.xades;

public interface RefsOnlyTimeStampV2 extends XAdESTimeStamp {
}
