/*
 * Decodes an X.509 v3 extension whose value is a sequence of policy entries and reports the policy
 * identifiers it contains. init keeps the decoded SEQUENCE as it is, and toASN1Object hands that
 * same object back for encoding. getApplicationPolicies takes the first component of each entry as
 * an ObjectID, and toString prints the name of each one. The field starts as null, so init must
 * run before any of the reading methods.
 */
package pl.pelritec.procertum.x509.extensions.ms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.V3Extension;

import java.util.ArrayList;
import java.util.List;

public class ApplicationPolicies extends V3Extension {

    public static final ObjectID oid = new ObjectID("1.3.6.1.4.1.311.21.10", "ApplicationPolicies");
    /**
     * The one source of state: encoding returns it and reading walks it.
     */
    private SEQUENCE policies;

    @Override
    public ASN1Object toASN1Object() {
        return policies;
    }

    @Override
    public void init(ASN1Object obj) {
        // Throws ClassCastException if the decoded value is not a SEQUENCE.
        this.policies = (SEQUENCE) obj;

    }

    @Override
    public int hashCode() {
        return oid.hashCode();
    }

    @Override
    public ObjectID getObjectID() {
        return oid;
    }

    public ObjectID[] getApplicationPolicies() throws CodingException {
        List<ObjectID> policyList = new ArrayList<ObjectID>();
        for (int i = 0; i < policies.countComponents(); i++) {
            ASN1Object policyInfo = policies.getComponentAt(i);
            // Only component 0 of each entry is read, and any further components are ignored; for
            // example, an entry with an identifier plus one more element contributes only the
            // identifier.
            ObjectID policyOID = (ObjectID) policyInfo.getComponentAt(0);
            policyList.add(policyOID);
        }
        // An empty sequence yields a zero-length array rather than null.
        return (ObjectID[]) policyList.toArray(new ObjectID[0]);
    }

    @Override
    public String toString() {
        try {
            ObjectID[] applicationPolicies = getApplicationPolicies();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < applicationPolicies.length; i++) {
                sb.append(applicationPolicies[i].getName()).append("\n");
            }
            return sb.toString();
        } catch (CodingException ex) {
            // On a decoding failure the error message is returned in place of a partial list.
            return ex.getMessage();
        }
    }
}
