// Stand-in for the crypto library's iaik.tsp.Initializer: package set-up; registers the signing-certificate attribute classes a token's signer carries.
package iaik.tsp;

import iaik.asn1.structures.Attribute;
import iaik.smime.ess.SigningCertificate;
import iaik.smime.ess.SigningCertificateV2;

public final class Initializer {
  private static boolean done;

  private Initializer() { }

  public static synchronized void initialize() {
    if (done) return;
    done = true;
    Attribute.register(SigningCertificate.oid, SigningCertificate.class);
    Attribute.register(SigningCertificateV2.oid, SigningCertificateV2.class);
  }
}
