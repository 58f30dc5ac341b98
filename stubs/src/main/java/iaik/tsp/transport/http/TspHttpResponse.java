// Stand-in for the crypto library's iaik.tsp.transport.http.TspHttpResponse: a TSA's HTTP answer; a time-stamp reply or an error.
package iaik.tsp.transport.http;

import iaik.asn1.CodingException;
import iaik.tsp.TimeStampResp;
import java.io.UnsupportedEncodingException;

public class TspHttpResponse {
  private final int httpCode;
  private final String contentType;
  private final byte[] body;

  public TspHttpResponse(int httpCode, String contentType, byte[] body) {
    this.httpCode = httpCode;
    this.contentType = contentType;
    this.body = body;
  }

  /** True unless the server answered 200 with an application/timestamp-reply (or -response) body. */
  public boolean isErrorResponse() {
    return httpCode != 200 || contentType == null || !contentType.toLowerCase().startsWith("application/timestamp-re");
  }

  public int getHttpCode() { return httpCode; }
  public String getContentType() { return contentType; }

  /** The body as text, byte for byte (ISO-8859-1). */
  public String getErrorMsg() {
    try {
      return new String(body, "ISO-8859-1");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  public TimeStampResp getTimeStampResp() throws CodingException {
    if (isErrorResponse()) throw new CodingException("No time-stamp response (HTTP " + httpCode + ", " + contentType + ")");
    return new TimeStampResp(body);
  }
}
