// Stand-in for the crypto library's iaik.x509.net.ldap.LdapURLConnection: an ldap:// URL connection that searches the directory (JNDI) and streams the values of the requested binary attribute.
package iaik.x509.net.ldap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class LdapURLConnection extends URLConnection {
  private InitialDirContext ctx;

  public LdapURLConnection(URL url) { super(url); }

  public void connect() throws IOException {
    if (connected) return;
    Hashtable<String, String> env = new Hashtable<>();
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    env.put(Context.PROVIDER_URL, "ldap://" + url.getHost() + (url.getPort() > 0 ? ":" + url.getPort() : ""));
    env.put("java.naming.ldap.attributes.binary", attribute());
    try {
      ctx = new InitialDirContext(env);
    } catch (NamingException e) {
      throw new IOException("LDAP connection failed: " + e.getMessage(), e);
    }
    connected = true;
  }

  private String attribute() {
    String a = getRequestProperty("attributeDescription");
    return a != null ? a : "userCertificate;binary";
  }

  /** Searches (properties dn, filter, scope base/one/sub, sizeLimit) and streams the attribute values one after another. */
  public InputStream getInputStream() throws IOException {
    connect();
    SearchControls sc = new SearchControls();
    String scope = getRequestProperty("scope"), limit = getRequestProperty("sizeLimit"), filter = getRequestProperty("filter");
    sc.setSearchScope("base".equals(scope) ? SearchControls.OBJECT_SCOPE : "one".equals(scope) ? SearchControls.ONELEVEL_SCOPE : SearchControls.SUBTREE_SCOPE);
    if (limit != null) sc.setCountLimit(Long.parseLong(limit));
    sc.setReturningAttributes(new String[] { attribute() });
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    try {
      String dn = getRequestProperty("dn");
      NamingEnumeration<SearchResult> en = ctx.search(dn == null ? "" : dn, filter == null ? "(objectClass=*)" : filter, sc);
      while (en.hasMore()) {
        Attribute a = en.next().getAttributes().get(attribute());
        if (a != null) for (int i = 0; i < a.size(); i++) bo.write((byte[]) a.get(i));
      }
    } catch (javax.naming.SizeLimitExceededException e) {
      // the entries read so far are returned
    } catch (NamingException e) {
      throw new IOException("LDAP search failed: " + e.getMessage(), e);
    }
    return new ByteArrayInputStream(bo.toByteArray());
  }

  public void disconnect() {
    try {
      if (ctx != null) ctx.close();
    } catch (NamingException e) {
      // closing only
    }
    connected = false;
  }
}
