// Stand-in for the crypto library's key selector (iaik.xml.crypto.utils): the public key of the first X509 certificate or KeyValue in ds:KeyInfo.
package iaik.xml.crypto.utils;

import java.security.Key;
import java.security.KeyException;
import java.security.cert.X509Certificate;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.X509Data;

public class KeySelectorImpl extends KeySelector {
    public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context) throws KeySelectorException {
        if (keyInfo == null) {
            throw new KeySelectorException("No KeyInfo");
        }
        for (Object o : keyInfo.getContent()) {
            if (o instanceof X509Data) {
                for (Object c : ((X509Data) o).getContent()) {
                    if (c instanceof X509Certificate) {
                        return result(((X509Certificate) c).getPublicKey());
                    }
                }
            } else if (o instanceof KeyValue) {
                try {
                    return result(((KeyValue) o).getPublicKey());
                } catch (KeyException e) {
                    throw new KeySelectorException(e);
                }
            }
        }
        throw new KeySelectorException("No key found in KeyInfo");
    }

    private static KeySelectorResult result(final Key key) {
        return new KeySelectorResult() {
            public Key getKey() {
                return key;
            }
        };
    }
}
