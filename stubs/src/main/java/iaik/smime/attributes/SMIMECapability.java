// Stand-in for the crypto library's iaik.smime.attributes.SMIMECapability: SEQUENCE { capabilityID OID, parameters ANY OPTIONAL } (RFC 8551 2.5.2).
package iaik.smime.attributes;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

public class SMIMECapability {
  private ObjectID capabilityID;
  private ASN1Object parameters;

  public SMIMECapability(ObjectID capabilityID) { this(capabilityID, null); }
  public SMIMECapability(ObjectID capabilityID, ASN1Object parameters) { this.capabilityID = capabilityID; this.parameters = parameters; }
  public SMIMECapability(ASN1Object obj) throws CodingException {
    capabilityID = (ObjectID) obj.getComponentAt(0);
    if (obj.countComponents() > 1) parameters = obj.getComponentAt(1);
  }

  public ObjectID getCapabilityID() { return capabilityID; }
  public ASN1Object getParameters() { return parameters; }
  public void setParameters(ASN1Object parameters) { this.parameters = parameters; }
  public ASN1Object toASN1Object() {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(capabilityID);
    if (parameters != null) seq.addComponent(parameters);
    return seq;
  }
  public String toString() { return capabilityID.getName(); }
}
