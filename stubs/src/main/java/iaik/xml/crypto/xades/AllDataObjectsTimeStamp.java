// Stand-in for the crypto library's XAdES AllDataObjectsTimeStamp property type (iaik.xml.crypto.xades).
package iaik.xml.crypto.xades;

public interface AllDataObjectsTimeStamp extends XAdESTimeStamp {
}
