/*
 * Supplies one preset key to XML signature processing. select ignores the KeyInfo, purpose,
 * algorithm and context, and each call returns a new result holding the key given to the
 * constructor.
 */
package pl.pelritec.procertum.xades;

import java.security.Key;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

/**
 * {@link KeySelector} returning the key supplied in the constructor.
 */
class FixedKeySelector extends KeySelector {

    private Key key;

    public FixedKeySelector(Key key) {
        this.key = key;
    }
    
    @SuppressWarnings("rawtypes")
	public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context) {
        return new FixedKeyResult(key);
    }
    
    /**
     * Holds the key and returns it from getKey as stored, including null if a null key was
     * supplied.
     */
    private static class FixedKeyResult implements KeySelectorResult {

        private Key key;

        public FixedKeyResult(Key key) {
            this.key = key;
        }

        public Key getKey() {
            return key;
        }
}
}
