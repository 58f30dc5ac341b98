// Stand-in for the crypto library's time-stamp source (iaik.xml.crypto.xades.timestamp): stamps the octets a XAdES time stamp covers; found in the context under this class's name.
package iaik.xml.crypto.xades.timestamp;

import javax.xml.crypto.OctetStreamData;

public interface TimeStampProcessor {
    /** The token for the data, or null when none could be had. */
    TimeStampToken timeStamp(OctetStreamData data);

    /** Parses an encoded token read from a signature. */
    TimeStampToken parse(byte[] encoded) throws TimeStampTokenException;
}
