// Stand-in for the crypto library's RFC 3161 time-stamp token type (iaik.xml.crypto.xades.timestamp).
package iaik.xml.crypto.xades.timestamp;

public interface TSPTimeStampToken extends TimeStampToken {
    byte[] getDEREncoded() throws TimeStampTokenException;

    /** Whether the token's signature verifies and its message imprint is the digest of data. */
    boolean verify(byte[] data) throws TimeStampTokenException;
}
