// Stand-in for the crypto library's XAdES SigAndRefsTimeStampV2 property type (iaik.xml.crypto.xades).
package iaik.xml.crypto.xades;

public interface SigAndRefsTimeStampV2 extends XAdESTimeStamp {
}
