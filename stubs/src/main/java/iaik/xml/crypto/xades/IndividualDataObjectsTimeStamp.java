// Stand-in for the crypto library's XAdES IndividualDataObjectsTimeStamp property type (iaik.xml.crypto.xades).
package iaik.xml.crypto.xades;

public interface IndividualDataObjectsTimeStamp extends XAdESTimeStamp {
}
