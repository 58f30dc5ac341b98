// Stand-in for the crypto library's iaik.smime.ContentHeaderHolder: the headers to give the inner MIME content; setters report whether anything changed.
package iaik.smime;

import java.util.Enumeration;
import javax.mail.Header;
import javax.mail.internet.InternetHeaders;

public class ContentHeaderHolder {
  private InternetHeaders headers;

  public InternetHeaders getHeaders() { return headers; }

  public boolean setHeaders(Header[] newHeaders) {
    InternetHeaders h = new InternetHeaders();
    if (newHeaders != null) for (Header x : newHeaders) h.addHeader(x.getName(), x.getValue());
    if (same(h)) return false;
    headers = h;
    return true;
  }

  public boolean setContentTransferEncoding(String cte) {
    String[] old = headers == null ? null : headers.getHeader("Content-Transfer-Encoding");
    if (old != null && old.length == 1 && old[0].equalsIgnoreCase(cte)) return false;
    if (headers == null) headers = new InternetHeaders();
    headers.setHeader("Content-Transfer-Encoding", cte);
    return true;
  }

  private boolean same(InternetHeaders h) {
    if (headers == null) return false;
    Enumeration a = headers.getAllHeaderLines(), b = h.getAllHeaderLines();
    while (a.hasMoreElements() && b.hasMoreElements()) if (!a.nextElement().equals(b.nextElement())) return false;
    return !a.hasMoreElements() && !b.hasMoreElements();
  }
}
