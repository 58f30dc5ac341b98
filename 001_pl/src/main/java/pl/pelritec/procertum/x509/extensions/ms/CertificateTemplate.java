/*
 * Reads a certificate template extension into a template identifier and a major and minor version
 * number. Their positions in the decoded value are fixed at 0, 1 and 2. The extension can be
 * decoded only, because toASN1Object always throws. The getters expose the identifier's name and
 * both versions as BigInteger, and they need init to have run first, since all three fields start
 * as null.
 */
package pl.pelritec.procertum.x509.extensions.ms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import java.math.BigInteger;

/**
 * Microsoft certificate template extension (decoding only).
 *
 */
public class CertificateTemplate extends V3Extension {

    public static final ObjectID oid = new ObjectID("1.3.6.1.4.1.311.21.7", "certificateTemplate");

    private ObjectID templateId;
    private INTEGER majorVersion;
    private INTEGER minorVersion;


    @Override
    public ObjectID getObjectID() {
        return oid;
    }

    public int hashCode() {
        return oid.hashCode();
    }

    /**
     * Only CodingException is wrapped, and only its message is kept. A component of the wrong type
     * escapes as an unwrapped ClassCastException.
     */
    public void init(ASN1Object sq) throws X509ExtensionException {
        try {

            templateId = (ObjectID) sq.getComponentAt(0);
            majorVersion = (INTEGER) sq.getComponentAt(1);
            minorVersion = (INTEGER) sq.getComponentAt(2);

        } catch (CodingException e) {
            throw new X509ExtensionException(e.getMessage());
        }
    }

    public ASN1Object toASN1Object() throws X509ExtensionException {
        throw new X509ExtensionException("Coding not implemented");
    }

    public String getID() {
        return templateId.getName();
    }
    
    public BigInteger getMajorVersion() {
        // The cast relies on the INTEGER value being held as a BigInteger, which is also why a
        // version can exceed the int range.
        return (BigInteger) majorVersion.getValue();
    }
    
    public BigInteger getMinorVersion() {
        return (BigInteger) minorVersion.getValue();
    }
}
