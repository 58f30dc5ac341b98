/*
 * Generates a certificate valid from a minute ago to a day ahead, whose critical key usage allows
 * only key encipherment, and wraps it in a CertificateEntry without a key. With the sign-purpose
 * filter on, the table model must show no row, both before and after expired certificates are also
 * shown.
 */
package pl.pelritec.procertum.dialogs;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Collections;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Test;

import pl.pelritec.procertum.pkcs11.CertificateEntry;

/** The sign purpose filter hides an encryption-only certificate also when expired certificates are shown. */
public class CertificateStoreTableModelTest {

    @Test
    public void signPurposeFilterHoldsWhenExpiredAreShown() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        gen.setSerialNumber(BigInteger.ONE);
        gen.setIssuerDN(new X500Principal("CN=Test CA, C=PL"));
        gen.setSubjectDN(new X500Principal("CN=Jan Szyfr, C=PL"));
        // Validity starts a minute back so the certificate is already valid; notAfter is 86400000
        // ms (one day) ahead, so it is not expired and only the purpose filter can hide it.
        gen.setNotBefore(new Date(System.currentTimeMillis() - 60000));
        gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        gen.setPublicKey(keys.getPublic());
        gen.setSignatureAlgorithm("SHA256withRSA");
        // keyEncipherment is the only bit set (no digitalSignature or nonRepudiation), so a filter
        // for signing certificates has to drop this one.
        gen.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.keyEncipherment));
        CertificateStoreTableModel model = new CertificateStoreTableModel(
                Collections.singletonList(new CertificateEntry(gen.generate(keys.getPrivate()), null)));
        // The test certificate is not qualified, so the qualified-only view is switched off first;
        // the purpose filter is then the only reason left for zero rows.
        model.setShowOnlyQualifiedCertificates(false);
        model.setFilterCertificatesBySignPurpose(true);
        assertEquals(0, model.getRowCount());

        // Showing expired certificates must not switch the purpose filter off, so the count stays
        // 0.
        model.setShowExpiredCertificates(true);
        assertEquals(0, model.getRowCount());
    }
}
