// Stand-in for the crypto library's iaik.smime.attributes.SMIMECapabilities: the sMIMECapabilities attribute, SEQUENCE OF SMIMECapability.
package iaik.smime.attributes;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AttributeValue;

public class SMIMECapabilities extends AttributeValue {
  public static final ObjectID oid = ObjectID.smimeCapabilities;
  private SMIMECapability[] capabilities;

  public SMIMECapabilities() { capabilities = new SMIMECapability[0]; }
  public SMIMECapabilities(SMIMECapability[] capabilities) { this.capabilities = capabilities; }

  public SMIMECapability[] getCapabilities() { return capabilities; }
  public ObjectID getAttributeType() { return oid; }
  public boolean multipleAllowed() { return false; }
  public void decode(ASN1Object obj) throws CodingException {
    capabilities = new SMIMECapability[obj.countComponents()];
    for (int i = 0; i < capabilities.length; i++) capabilities[i] = new SMIMECapability(obj.getComponentAt(i));
  }
  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    for (SMIMECapability c : capabilities) if (c != null) seq.addComponent(c.toASN1Object());
    return seq;
  }
  public String toString() { return java.util.Arrays.toString(capabilities); }
}
