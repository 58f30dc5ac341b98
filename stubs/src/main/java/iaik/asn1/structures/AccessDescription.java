// Stand-in for the crypto library's iaik.asn1.structures.AccessDescription: AccessDescription ::= SEQUENCE { accessMethod, accessLocation GeneralName }.
package iaik.asn1.structures;

import iaik.asn1.*;

public class AccessDescription implements ASN1Type {
  private ObjectID accessMethod;
  private GeneralName accessLocation;

  public AccessDescription() { }
  public AccessDescription(ASN1Object obj) throws CodingException { decode(obj); }

  public ObjectID getAccessMethod() { return accessMethod; }
  public GeneralName getAccessLocation() { return accessLocation; }

  public void decode(ASN1Object obj) throws CodingException {
    accessMethod = (ObjectID) obj.getComponentAt(0);
    accessLocation = new GeneralName(obj.getComponentAt(1));
  }
  public ASN1Object toASN1Object() throws CodingException {
    SEQUENCE s = new SEQUENCE();
    s.addComponent(accessMethod);
    s.addComponent(accessLocation.toASN1Object());
    return s;
  }
  public String toString() { return accessMethod.getName() + ": " + accessLocation; }
}
