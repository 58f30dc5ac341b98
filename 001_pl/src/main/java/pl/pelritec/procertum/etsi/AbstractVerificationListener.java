/*
 * Holds the state a signed-data encode listener shares with its callers: the last exception raised
 * during verification, signing properties, and an expected content digest that subclasses compare
 * against.
 */
package pl.pelritec.procertum.etsi;

import iaik.cms.SDSEncodeListener;

import pl.pelritec.procertum.SignProperties;

@SuppressWarnings("unused")
abstract class AbstractVerificationListener extends SDSEncodeListener {

    /**
     * Set before a failure is rethrown, so callers can recover the real cause behind a generic
     * CMSException.
     */
    protected Exception lastException = null;
    protected SignProperties signProperties = null;
    protected byte[] expectedDigest;

    /**
     * @return Zwraca ostatnio wygenerowany wyjątek
     */
    public Exception getLastException() {
        return lastException;
    }

    public SignProperties getSignProperties() {
        return signProperties;
    }

    public void setSignProperties(SignProperties signProperties) {
        this.signProperties = signProperties;
    }

    public void setExpectedDigest(byte[] expectedDigest) {
        this.expectedDigest = expectedDigest;
    }
}
