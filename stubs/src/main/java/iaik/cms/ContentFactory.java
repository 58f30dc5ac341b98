// Stand-in for the crypto library's iaik.cms.ContentFactory: creates the registered implementation class for a content type.
package iaik.cms;

import iaik.asn1.ObjectID;
import java.util.HashMap;
import java.util.Map;

public class ContentFactory {
  private final Map<Class, Map<ObjectID, Class>> registry = new HashMap<Class, Map<ObjectID, Class>>();

  public synchronized void register(Class kind, ObjectID type, Class implementation) {
    Map<ObjectID, Class> m = registry.get(kind);
    if (m == null) registry.put(kind, m = new HashMap<ObjectID, Class>());
    m.put(type, implementation);
  }

  public synchronized Object create(Class kind, ObjectID type, boolean registerIfMissing) throws InstantiationException {
    Map<ObjectID, Class> m = registry.get(kind);
    Class impl = m == null ? null : m.get(type);
    if (impl == null) throw new InstantiationException("No implementation registered for " + type);
    return create(impl);
  }

  public Object create(Class implementation) throws InstantiationException {
    try {
      return implementation.getDeclaredConstructor().newInstance();
    } catch (InstantiationException e) {
      throw e;
    } catch (Exception e) {
      throw new InstantiationException("Cannot create " + implementation.getName() + ": " + e);
    }
  }
}
