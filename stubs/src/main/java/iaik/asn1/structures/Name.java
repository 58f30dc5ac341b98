// Stand-in for the crypto library's iaik.asn1.structures.Name: an X.500 distinguished name (SEQUENCE OF RDN); RFC 2253 text through the JDK's X500Principal.
package iaik.asn1.structures;

import iaik.asn1.*;
import iaik.utils.RFC2253NameParserException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import javax.security.auth.x500.X500Principal;

public class Name implements ASN1Type, Principal, Cloneable {
  private List<RDN> rdns = new ArrayList<RDN>();

  public Name() { }
  public Name(byte[] der) throws CodingException { decode(DerCoder.decode(der)); }
  public Name(ASN1Object obj) throws CodingException { decode(obj); }

  /** Parses an RFC 2253 string. */
  public static Name parse(String rfc2253) throws RFC2253NameParserException {
    try {
      return new Name(new X500Principal(rfc2253).getEncoded());
    } catch (IllegalArgumentException | CodingException e) {
      throw new RFC2253NameParserException("Bad name " + rfc2253 + ": " + e.getMessage());
    }
  }

  public Enumeration<RDN> elements() { return Collections.enumeration(rdns); }

  /** The value of the first (most specific last) AVA of the type, null if none. */
  public String getRDN(ObjectID type) {
    String[] v = getRDNs(type);
    return v.length == 0 ? null : v[0];
  }
  public String[] getRDNs(ObjectID type) {
    List<String> l = new ArrayList<String>();
    for (RDN r : rdns) for (AVA a : r.getAVAs()) if (a.getType().equals(type)) l.add(a.getValueAsString());
    return l.toArray(new String[0]);
  }

  public void decode(ASN1Object obj) throws CodingException {
    rdns = new ArrayList<RDN>();
    for (int i = 0; i < obj.countComponents(); i++) rdns.add(new RDN(obj.getComponentAt(i)));
  }
  public ASN1Object toASN1Object() {
    SEQUENCE s = new SEQUENCE();
    for (RDN r : rdns) s.addComponent(r.toASN1Object());
    return s;
  }
  public byte[] getEncoded() { return DerCoder.encode(toASN1Object()); }

  public String getRFC2253String() throws RFC2253NameParserException {
    try {
      return new X500Principal(getEncoded()).getName(X500Principal.RFC2253);
    } catch (IllegalArgumentException e) {
      throw new RFC2253NameParserException("Name not RFC 2253 printable: " + e.getMessage());
    }
  }

  public String getName() { return toString(); }
  public String toString() {
    try {
      return new X500Principal(getEncoded()).getName();
    } catch (IllegalArgumentException e) {
      StringBuilder sb = new StringBuilder();
      for (int i = rdns.size() - 1; i >= 0; i--) sb.append(sb.length() > 0 ? "," : "").append(rdns.get(i));
      return sb.toString();
    }
  }
  public boolean equals(Object o) { return o instanceof Name && Arrays.equals(getEncoded(), ((Name) o).getEncoded()); }
  public int hashCode() { return Arrays.hashCode(getEncoded()); }
  public Object clone() {
    try {
      return new Name(getEncoded());
    } catch (CodingException e) {
      throw new InternalError(e.toString());
    }
  }
}
