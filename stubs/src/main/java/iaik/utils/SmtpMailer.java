// Stand-in for the crypto library's iaik.utils.SmtpMailer: sends a plain text mail over SMTP (port 25).
package iaik.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

public class SmtpMailer {
  protected Vector additionalFields_ = new Vector();
  private final String server;
  private String from = "";
  private String text = "";
  private final Vector<String[]> recipients = new Vector<String[]>();

  public SmtpMailer(String server) { this.server = server; }

  public void setFrom(String address, String name) { from = format(address, name); }
  public void addTo(String address, String name) { recipients.add(new String[] { "To", address, format(address, name) }); }
  public void addCc(String address, String name) { recipients.add(new String[] { "Cc", address, format(address, name) }); }
  public void addBcc(String address, String name) { recipients.add(new String[] { null, address, null }); }
  public void addAdditionalField(String field) { additionalFields_.addElement(field); }
  public void setText(String text) { this.text = text; }

  private static String format(String address, String name) { return name == null ? "<" + address + ">" : name + " <" + address + ">"; }

  protected void writeBody(PrintWriter w) { w.print(text); w.flush(); }

  private static String reply(BufferedReader in, String expected) throws SmtpException, IOException {
    String line;
    do {
      line = in.readLine();
      if (line == null) throw new SmtpException("SMTP connection closed");
    } while (line.length() > 3 && line.charAt(3) == '-');
    if (!line.startsWith(expected)) throw new SmtpException("SMTP error: " + line);
    return line;
  }

  public boolean sendMail() throws SmtpException {
    try (Socket s = new Socket(server, 25)) {
      BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
      PrintWriter out = new PrintWriter(new java.io.OutputStreamWriter(s.getOutputStream(), StandardCharsets.ISO_8859_1));
      reply(in, "220");
      out.print("HELO " + java.net.InetAddress.getLocalHost().getHostName() + "\r\n"); out.flush(); reply(in, "250");
      out.print("MAIL FROM:" + from.substring(from.indexOf('<')) + "\r\n"); out.flush(); reply(in, "250");
      for (String[] r : recipients) { out.print("RCPT TO:<" + r[1] + ">\r\n"); out.flush(); reply(in, "25"); }
      out.print("DATA\r\n"); out.flush(); reply(in, "354");
      out.print("From: " + from + "\r\n");
      for (String[] r : recipients) if (r[0] != null) out.print(r[0] + ": " + r[2] + "\r\n");
      for (Object f : additionalFields_) out.print(f + "\r\n");
      out.print("\r\n");
      StringBuilder body = new StringBuilder();
      java.io.StringWriter sw = new java.io.StringWriter();
      writeBody(new PrintWriter(sw));
      for (String l : sw.toString().split("\r?\n", -1)) body.append(l.startsWith(".") ? "." : "").append(l).append("\r\n");
      out.print(body + ".\r\n"); out.flush(); reply(in, "250");
      out.print("QUIT\r\n"); out.flush();
      return true;
    } catch (IOException e) {
      throw new SmtpException("Cannot send mail via " + server + ": " + e.getMessage());
    }
  }
}
