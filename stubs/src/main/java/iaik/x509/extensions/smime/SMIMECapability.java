// Stand-in for the crypto library's iaik.x509.extensions.smime.SMIMECapability: one S/MIME capability (algorithm id and parameters).
package iaik.x509.extensions.smime;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

public class SMIMECapability {
  private ObjectID id;
  private ASN1Object parameters;

  public SMIMECapability(ASN1Object obj) throws CodingException {
    id = (ObjectID) obj.getComponentAt(0);
    if (obj.countComponents() > 1) parameters = obj.getComponentAt(1);
  }

  public ObjectID getCapabilityID() { return id; }
  public ASN1Object getParameters() { return parameters; }
  public void setParameters(ASN1Object parameters) { this.parameters = parameters; }

  public ASN1Object toASN1Object() {
    SEQUENCE s = new SEQUENCE();
    s.addComponent(id);
    if (parameters != null) s.addComponent(parameters);
    return s;
  }

  public String toString() { return id.getName() + (parameters == null ? "" : " " + parameters); }
}
