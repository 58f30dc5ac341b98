// Stand-in for the crypto library's iaik.tsp.PKIFailureInfo: the PKIFailureInfo BIT STRING of RFC 3161 (bit 0 = badAlg ... 25 = systemFailure).
package iaik.tsp;

import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;

public class PKIFailureInfo {
  public static final int BAD_ALG = 0, BAD_REQUEST = 2, BAD_DATA_FORMAT = 5, TIME_NOT_AVAILABLE = 14,
      UNACCEPTED_POLICY = 15, UNACCEPTED_EXTENSION = 16, ADD_INFO_NOT_AVAILABLE = 17, SYSTEM_FAILURE = 25;

  /** The named bits as '0'/'1', bit 0 first, up to the last bit set. */
  private String bits;

  public PKIFailureInfo(int bit) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < bit; i++) sb.append('0');
    bits = sb.append('1').toString();
  }

  public PKIFailureInfo(ASN1Object obj) throws CodingException {
    if (!(obj instanceof BIT_STRING)) throw new CodingException("PKIFailureInfo is no BIT STRING");
    bits = ((BIT_STRING) obj).getBinaryString();
    int last = bits.lastIndexOf('1');
    bits = bits.substring(0, last + 1);
  }

  public String getFailureInfo() { return bits; }
  public boolean isSet(int bit) { return bit < bits.length() && bits.charAt(bit) == '1'; }
  public ASN1Object toASN1Object() { return new BIT_STRING(bits); }
  public String toString() { return bits; }
}
