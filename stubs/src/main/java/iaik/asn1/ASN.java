// Stand-in for the crypto library's iaik.asn1.ASN: ASN.1 tags (number + class) and SEQUENCE OF/SET OF helpers.
package iaik.asn1;

import java.lang.reflect.Array;

public class ASN {
  public static final int UNIVERSAL_CLASS = 0x00, APPLICATION = 0x40, CONTEXT_SPECIFIC = 0x80, PRIVATE = 0xC0;
  public static final ASN UNKNOWN = new ASN(0, "UNKNOWN");
  public static final ASN BOOLEAN = new ASN(1, "BOOLEAN");
  public static final ASN INTEGER = new ASN(2, "INTEGER");
  public static final ASN BIT_STRING = new ASN(3, "BIT STRING");
  public static final ASN OCTET_STRING = new ASN(4, "OCTET STRING");
  public static final ASN NULL = new ASN(5, "NULL");
  public static final ASN ObjectID = new ASN(6, "OBJECT IDENTIFIER");
  public static final ASN ENUMERATED = new ASN(10, "ENUMERATED");
  public static final ASN UTF8String = new ASN(12, "UTF8String");
  public static final ASN SEQUENCE = new ASN(16, "SEQUENCE");
  public static final ASN SET = new ASN(17, "SET");
  public static final ASN NumericString = new ASN(18, "NumericString");
  public static final ASN PrintableString = new ASN(19, "PrintableString");
  public static final ASN T61String = new ASN(20, "T61String");
  public static final ASN IA5String = new ASN(22, "IA5String");
  public static final ASN UTCTime = new ASN(23, "UTCTime");
  public static final ASN GeneralizedTime = new ASN(24, "GeneralizedTime");
  public static final ASN VisibleString = new ASN(26, "VisibleString");
  public static final ASN UNIString = new ASN(28, "UniversalString");
  public static final ASN BMPString = new ASN(30, "BMPString");
  /** Any context specific tag; isA(CON_SPEC) holds for every [n]. */
  public static final ASN CON_SPEC = new ASN(-1, "CONTEXT SPECIFIC", CONTEXT_SPECIFIC);

  private final int tag, tagClass;
  private final String name;

  public ASN(int tag, String name) { this(tag, name, UNIVERSAL_CLASS); }
  public ASN(int tag, String name, int tagClass) { this.tag = tag; this.name = name; this.tagClass = tagClass; }

  public int getTag() { return tag; }
  public int getTagClass() { return tagClass; }
  public String getName() { return name; }

  public boolean equals(Object o) {
    return o instanceof ASN && ((ASN) o).tag == tag && ((ASN) o).tagClass == tagClass;
  }
  public int hashCode() { return tag * 31 + tagClass; }
  public String toString() { return tagClass == CONTEXT_SPECIFIC ? "[" + tag + "]" : name; }

  /** A primitive ASN.1 object of the given universal type holding value. */
  public static ASN1Object create(ASN type, Object value) throws InstantiationException {
    ASN1Object o = DerCoder.newInstance(type);
    if (o == null) throw new InstantiationException("no ASN.1 class for " + type);
    o.setValue(value);
    return o;
  }

  public static SEQUENCE createSequenceOf(ASN1Type[] items) throws CodingException {
    SEQUENCE s = new SEQUENCE();
    for (int i = 0; items != null && i < items.length; i++) s.addComponent(items[i].toASN1Object());
    return s;
  }

  public static SEQUENCE createSequenceOf(java.util.Vector items) throws CodingException {
    return createSequenceOf((ASN1Type[]) items.toArray(new ASN1Type[0]));
  }

  public static SET createSetOf(java.util.Vector items) throws CodingException {
    return createSetOf((ASN1Type[]) items.toArray(new ASN1Type[0]), false);
  }

  public static SET createSetOf(ASN1Type[] items) throws CodingException { return createSetOf(items, false); }

  public static SET createSetOf(ASN1Type[] items, boolean sort) throws CodingException {
    SET s = new SET(sort);
    for (int i = 0; items != null && i < items.length; i++) s.addComponent(items[i].toASN1Object());
    return s;
  }

  /** Decodes every component of a SEQUENCE/SET OF into a new instance of cls (an ASN1Type with a no-argument constructor). */
  public static ASN1Type[] parseSequenceOf(ASN1Object obj, Class cls) throws CodingException {
    int n = obj.countComponents();
    ASN1Type[] res = (ASN1Type[]) Array.newInstance(cls, n);
    for (int i = 0; i < n; i++) {
      try {
        java.lang.reflect.Constructor c = cls.getDeclaredConstructor();
        c.setAccessible(true);
        res[i] = (ASN1Type) c.newInstance();
      } catch (Exception e) {
        throw new CodingException("Cannot create " + cls.getName() + ": " + e, e);
      }
      res[i].decode(obj.getComponentAt(i));
    }
    return res;
  }
}
