// Stand-in for the crypto library's RFC 3161 time-stamp processor (iaik.xml.crypto.xades.impl); subclasses fetch the token, parsing is TSPTimeStampTokenImpl's.
package iaik.xml.crypto.xades.impl;

import iaik.xml.crypto.xades.timestamp.TimeStampProcessor;
import iaik.xml.crypto.xades.timestamp.TimeStampToken;
import iaik.xml.crypto.xades.timestamp.TimeStampTokenException;
import iaik.xml.crypto.xades.timestamp.impl.TSPTimeStampTokenImpl;
import javax.xml.crypto.OctetStreamData;

public abstract class TSPTimeStampProcessor implements TimeStampProcessor {
    public abstract TimeStampToken timeStamp(OctetStreamData data);

    public TimeStampToken parse(byte[] encoded) throws TimeStampTokenException {
        return new TSPTimeStampTokenImpl(encoded);
    }
}
