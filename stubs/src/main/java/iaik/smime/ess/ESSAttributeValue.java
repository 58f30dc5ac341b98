// Stand-in for the crypto library's iaik.smime.ess.ESSAttributeValue: base of the ESS (RFC 2634/5035) attribute values.
package iaik.smime.ess;

import iaik.asn1.structures.AttributeValue;

public abstract class ESSAttributeValue extends AttributeValue {
  public int hashCode() { return getAttributeType().hashCode(); }
}
