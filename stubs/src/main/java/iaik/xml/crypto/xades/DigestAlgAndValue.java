// Stand-in for the crypto library's XAdES DigestAlgAndValueType (iaik.xml.crypto.xades): a digest method and the digest.
package iaik.xml.crypto.xades;

import javax.xml.crypto.dsig.DigestMethod;

public interface DigestAlgAndValue {
    DigestMethod getDigestMethod();

    byte[] getDigestValue();
}
