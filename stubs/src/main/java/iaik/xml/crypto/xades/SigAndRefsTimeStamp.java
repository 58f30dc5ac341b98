// Stand-in for the crypto library's XAdES SigAndRefsTimeStamp property type (iaik.xml.crypto.xades).
package iaik.xml.crypto.xades;

public interface SigAndRefsTimeStamp extends XAdESTimeStamp {
}
