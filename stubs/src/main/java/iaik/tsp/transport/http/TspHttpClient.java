// Stand-in for the crypto library's iaik.tsp.transport.http.TspHttpClient: RFC 3161 section 3.4 time-stamp requests over HTTP POST.
package iaik.tsp.transport.http;

import iaik.asn1.CodingException;
import iaik.tsp.TimeStampReq;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class TspHttpClient {
  private final URL url;
  private int timeout = 60000;

  public TspHttpClient(URL url) { this.url = url; }

  public void setConnectTimeout(int millis) { timeout = millis; }

  /** POSTs the DER request as application/timestamp-query and reads the answer. */
  public TspHttpResponse sendRequest(TimeStampReq request) throws IOException, CodingException {
    byte[] body = request.getEncoded();
    HttpURLConnection con = (HttpURLConnection) url.openConnection();
    try {
      con.setConnectTimeout(timeout);
      con.setReadTimeout(timeout);
      con.setDoOutput(true);
      con.setRequestMethod("POST");
      con.setRequestProperty("Content-Type", "application/timestamp-query");
      con.setRequestProperty("Content-Length", String.valueOf(body.length));
      OutputStream os = con.getOutputStream();
      os.write(body);
      os.close();
      int code = con.getResponseCode();
      InputStream in = code >= 400 ? con.getErrorStream() : con.getInputStream();
      byte[] answer = new byte[0];
      if (in != null) try (in) { answer = in.readAllBytes(); }
      return new TspHttpResponse(code, con.getContentType(), answer);
    } finally {
      con.disconnect();
    }
  }
}
