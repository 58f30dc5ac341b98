// Stand-in for the crypto library's XAdES OCSPIdentifier property type (iaik.xml.crypto.xades).
package iaik.xml.crypto.xades;

public interface OCSPIdentifier extends javax.xml.crypto.XMLStructure {
    ResponderId getResponderId();

    java.util.Date getProducedAt();

    String getURI();

    /** ResponderID: by name (RFC 2253) or by the SHA-1 hash of the responder's key. */
    interface ResponderId {
        String byName();

        byte[] byKey();
    }
}
