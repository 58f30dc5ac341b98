// Stand-in for the crypto library's iaik.asn1.structures.Attribute: Attribute ::= SEQUENCE { type, SET OF value }, with a registry of value classes by type.
package iaik.asn1.structures;

import iaik.asn1.*;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Attribute implements ASN1Type {
  private static final Map<ObjectID, Class> REGISTRY = new HashMap<ObjectID, Class>();

  private ObjectID type;
  private List<ASN1Object> values = new ArrayList<ASN1Object>();
  private List<AttributeValue> attributeValues;

  public Attribute() { }
  public Attribute(ObjectID type, ASN1Object[] values) {
    this.type = type;
    if (values != null) for (ASN1Object v : values) this.values.add(v);
  }
  public Attribute(AttributeValue value) throws CodingException {
    type = value.getAttributeType();
    addAttributeValue(value);
  }
  public Attribute(ASN1Object obj) throws CodingException { decode(obj); }

  public static synchronized void register(ObjectID type, Class cls) { REGISTRY.put(type, cls); }

  /** A new instance of the value class registered for the type. */
  public static AttributeValue create(ObjectID type) throws InstantiationException {
    Class cls;
    synchronized (Attribute.class) {
      cls = REGISTRY.get(type);
    }
    if (cls == null) throw new InstantiationException("No attribute value class registered for " + type);
    try {
      java.lang.reflect.Constructor c = cls.getDeclaredConstructor();
      c.setAccessible(true);
      return (AttributeValue) c.newInstance();
    } catch (ReflectiveOperationException e) {
      throw new InstantiationException("Cannot create " + cls.getName() + ": " + e);
    }
  }

  public ObjectID getType() { return type; }

  public ASN1Object[] getValue() {
    if (attributeValues != null) {
      List<ASN1Object> l = new ArrayList<ASN1Object>();
      try {
        for (AttributeValue v : attributeValues) l.add(v.toASN1Object());
      } catch (CodingException e) {
        throw new RuntimeException("Cannot encode attribute value: " + e.getMessage(), e);
      }
      return l.toArray(new ASN1Object[0]);
    }
    return values.toArray(new ASN1Object[0]);
  }

  public AttributeValue[] getAttributeValues() throws CodingException {
    if (attributeValues == null) {
      List<AttributeValue> l = new ArrayList<AttributeValue>();
      for (ASN1Object v : values) {
        AttributeValue av;
        try {
          av = create(type);
        } catch (InstantiationException e) {
          av = new UnknownAttributeValue(type);
        }
        av.decode(v);
        l.add(av);
      }
      attributeValues = l;
    }
    return attributeValues.toArray(new AttributeValue[0]);
  }

  public AttributeValue getAttributeValue() throws CodingException {
    AttributeValue[] v = getAttributeValues();
    return v.length == 0 ? null : v[0];
  }

  public void addAttributeValue(AttributeValue value) throws CodingException {
    getAttributeValues();
    attributeValues.add(value);
  }

  public void setAttributeValue(AttributeValue value) throws CodingException {
    values.clear();
    attributeValues = new ArrayList<AttributeValue>();
    attributeValues.add(value);
  }

  public void decode(ASN1Object obj) throws CodingException {
    type = (ObjectID) obj.getComponentAt(0);
    values = new ArrayList<ASN1Object>();
    attributeValues = null;
    ASN1Object set = obj.getComponentAt(1);
    for (int i = 0; i < set.countComponents(); i++) values.add(set.getComponentAt(i));
  }

  public ASN1Object toASN1Object() throws CodingException {
    SEQUENCE s = new SEQUENCE();
    s.addComponent(type);
    SET set = new SET(true);
    for (ASN1Object v : getValue()) set.addComponent(v);
    s.addComponent(set);
    return s;
  }

  public String toString() { return type.getName() + ": " + java.util.Arrays.toString(getValue()); }
}
