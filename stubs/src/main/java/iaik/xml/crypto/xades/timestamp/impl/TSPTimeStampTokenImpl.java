// Stand-in for the crypto library's RFC 3161 token wrapper (iaik.xml.crypto.xades.timestamp.impl) around iaik.tsp.TimeStampToken.
package iaik.xml.crypto.xades.timestamp.impl;

import iaik.xml.crypto.xades.timestamp.TSPTimeStampToken;
import iaik.xml.crypto.xades.timestamp.TimeStampTokenException;
import java.security.cert.X509Certificate;
import java.util.Date;

public class TSPTimeStampTokenImpl implements TSPTimeStampToken {
    protected iaik.tsp.TimeStampToken token_;

    public TSPTimeStampTokenImpl(byte[] encoded) throws TimeStampTokenException {
        try {
            token_ = new iaik.tsp.TimeStampToken(encoded);
        } catch (Exception e) {
            throw new TimeStampTokenException(e);
        }
    }

    public TSPTimeStampTokenImpl(iaik.tsp.TimeStampToken token) throws TimeStampTokenException {
        if (token == null) {
            throw new TimeStampTokenException("No time-stamp token");
        }
        token_ = token;
    }

    public Date getTime() {
        return token_.getTSTInfo().getGenTime();
    }

    public byte[] getDEREncoded() throws TimeStampTokenException {
        try {
            return token_.getEncoded();
        } catch (Exception e) {
            throw new TimeStampTokenException(e);
        }
    }

    public byte[] getEncoded() {
        try {
            return getDEREncoded();
        } catch (TimeStampTokenException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public boolean verify(byte[] data) throws TimeStampTokenException {
        try {
            X509Certificate tsa = getTSACertificate();
            if (tsa != null) {
                token_.verifyTimeStampToken(tsa);
            } else {
                token_.verifyTimeStampToken();
            }
            iaik.tsp.MessageImprint imprint = token_.getTSTInfo().getMessageImprint();
            return java.util.Arrays.equals(iaik.tsp.MessageImprint.calculateHash(data, imprint.getHashAlgorithm()), imprint.getHashedMessage());
        } catch (Exception e) {
            throw new TimeStampTokenException(e);
        }
    }

    public X509Certificate getTSACertificate() {
        return token_.getSigningCertificate();
    }

    public boolean equals(Object o) {
        return o instanceof TSPTimeStampTokenImpl && java.util.Arrays.equals(getEncoded(), ((TSPTimeStampTokenImpl) o).getEncoded());
    }

    public int hashCode() {
        return java.util.Arrays.hashCode(getEncoded());
    }
}
