// Stand-in for the crypto library's iaik.smime.SMimeException: error creating or reading an S/MIME message.
package iaik.smime;

public class SMimeException extends Exception {
  public SMimeException(String msg) { super(msg); }
}
