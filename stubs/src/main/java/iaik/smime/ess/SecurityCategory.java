// Stand-in for the crypto library's iaik.smime.ess.SecurityCategory: base of a security-label category, SEQUENCE { type [0] OID, value [1] ANY }.
package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

public abstract class SecurityCategory {
  public abstract ObjectID getType();
  public abstract void decode(ASN1Object value) throws CodingException;
  public abstract ASN1Object toASN1Object() throws CodingException;
}
