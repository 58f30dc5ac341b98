// Stand-in for the crypto library's XAdES ArchiveTimeStamp property type (iaik.xml.crypto.xades).
package iaik.xml.crypto.xades;

public interface ArchiveTimeStamp extends XAdESTimeStamp {
}
