// Stand-in for the crypto library's XAdES time-stamp token type (iaik.xml.crypto.xades.timestamp).
package iaik.xml.crypto.xades.timestamp;

import java.security.cert.X509Certificate;
import java.util.Date;

public interface TimeStampToken {
    Date getTime();

    byte[] getEncoded();

    X509Certificate getTSACertificate();
}
