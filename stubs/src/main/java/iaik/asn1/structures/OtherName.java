// Stand-in for the crypto library's iaik.asn1.structures.OtherName: base of typed OtherName values of a GeneralName, with a registry by type id.
package iaik.asn1.structures;

import iaik.asn1.*;
import java.util.HashMap;
import java.util.Map;

public abstract class OtherName implements ASN1Type {
  private static final Map<ObjectID, Class> REGISTRY = new HashMap<ObjectID, Class>();

  public static synchronized void register(ObjectID typeId, Class cls) { REGISTRY.put(typeId, cls); }

  /** The registered OtherName for obj (SEQUENCE { type-id, [0] value }), null if its type has no class. */
  static OtherName create(ASN1Object obj) throws CodingException {
    Class cls;
    synchronized (OtherName.class) {
      cls = REGISTRY.get((ObjectID) obj.getComponentAt(0));
    }
    if (cls == null) return null;
    try {
      java.lang.reflect.Constructor c = cls.getDeclaredConstructor();
      c.setAccessible(true);
      OtherName n = (OtherName) c.newInstance();
      n.decode(obj);
      return n;
    } catch (ReflectiveOperationException e) {
      throw new CodingException("Cannot create " + cls.getName() + ": " + e);
    }
  }

  public abstract ObjectID getTypeId();

  public String getName() { return getTypeId().getName(); }
}
