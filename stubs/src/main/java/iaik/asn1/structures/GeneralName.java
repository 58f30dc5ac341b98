// Stand-in for the crypto library's iaik.asn1.structures.GeneralName: the X.509 GeneralName CHOICE.
package iaik.asn1.structures;

import iaik.asn1.*;
import java.net.InetAddress;

public class GeneralName implements ASN1Type {
  public static final int otherName = 0, rfc822Name = 1, dNSName = 2, x400Address = 3, directoryName = 4,
      ediPartyName = 5, uniformResourceIdentifier = 6, iPAddress = 7, registeredID = 8;

  private int type;
  private Object name;

  public GeneralName() { }
  /** name: a String for rfc822Name/dNSName/uniformResourceIdentifier/iPAddress, a Name for directoryName, an ObjectID for registeredID, else an ASN1Object. */
  public GeneralName(int type, Object name) { this.type = type; this.name = name; }
  public GeneralName(ASN1Object obj) throws CodingException { decode(obj); }

  public int getType() { return type; }
  public Object getName() { return name; }

  public void decode(ASN1Object obj) throws CodingException {
    CON_SPEC cs = (CON_SPEC) obj;
    type = cs.getAsnType().getTag();
    switch (type) {
      case rfc822Name: case dNSName: case uniformResourceIdentifier:
        name = cs.forceImplicitlyTagged(ASN.IA5String).getValue(); break;
      case directoryName: name = new Name((ASN1Object) cs.getValue()); break;
      case iPAddress:
        byte[] a = (byte[]) cs.forceImplicitlyTagged(ASN.OCTET_STRING).getValue();
        try {
          name = InetAddress.getByAddress(a).getHostAddress();
        } catch (java.net.UnknownHostException e) {
          name = a;
        }
        break;
      case registeredID: name = cs.forceImplicitlyTagged(ASN.ObjectID); break;
      case otherName:
        ASN1Object seq = cs.forceImplicitlyTagged(ASN.SEQUENCE);
        OtherName on = OtherName.create(seq);
        name = on != null ? on : seq;
        break;
      default: name = cs.forceImplicitlyTagged(ASN.SEQUENCE);
    }
  }

  public ASN1Object toASN1Object() throws CodingException {
    switch (type) {
      case rfc822Name: case dNSName: case uniformResourceIdentifier:
        return new CON_SPEC(type, new IA5String((String) name), true);
      case directoryName: return new CON_SPEC(type, ((Name) name).toASN1Object());
      case iPAddress:
        try {
          byte[] a = name instanceof byte[] ? (byte[]) name : InetAddress.getByName((String) name).getAddress();
          return new CON_SPEC(type, new OCTET_STRING(a), true);
        } catch (java.net.UnknownHostException e) {
          throw new CodingException("Bad IP address " + name);
        }
      default:
        return new CON_SPEC(type, name instanceof ASN1Type ? ((ASN1Type) name).toASN1Object() : (ASN1Object) name, true);
    }
  }

  public boolean equals(Object o) {
    if (!(o instanceof GeneralName)) return false;
    try {
      return java.util.Arrays.equals(DerCoder.encode(toASN1Object()), DerCoder.encode(((GeneralName) o).toASN1Object()));
    } catch (CodingException e) {
      return false;
    }
  }
  public int hashCode() { return type * 31 + String.valueOf(name).hashCode(); }
  public String toString() { return name instanceof byte[] ? "[" + type + "]" : String.valueOf(name); }
}
