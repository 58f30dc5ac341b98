package pl.pelritec.procertum.util.cert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Test;

import pl.pelritec.procertum.dialogs.CertificateInfoHelpers;

/** A certificate's description (subject, issuer, serial, validity, key usage, CRL points) is built from its fields. */
public class CertificateInfoUtilTest {

    @Test
    public void descriptionComesFromCertificateFields() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // Kept so the formatted expiry can be compared with the description below.
        Date notAfter = new Date(System.currentTimeMillis() + 86400000L);
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        // 4095 is 0x0FFF, encoded in two bytes 0x0F 0xFF, so the expected string is "0f ff" with
        // the leading zero kept.
        gen.setSerialNumber(BigInteger.valueOf(4095));
        gen.setIssuerDN(new X500Principal("CN=Test CA, O=Urząd, C=PL"));
        gen.setSubjectDN(new X500Principal("CN=Jan Kowalski, O=Firma, C=PL"));
        gen.setNotBefore(new Date(System.currentTimeMillis() - 60000));
        gen.setNotAfter(notAfter);
        gen.setPublicKey(keys.getPublic());
        gen.setSignatureAlgorithm("SHA256withRSA");
        gen.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
        // The CRL address is a URI general name; the description is expected to show just this
        // string.
        GeneralNames crlUrl = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, new DERIA5String("http://crl.test/ca.crl")));
        gen.addExtension(X509Extensions.CRLDistributionPoints, false,
                new CRLDistPoint(new DistributionPoint[] {new DistributionPoint(new DistributionPointName(crlUrl), null, null)}));
        X509Certificate cert = gen.generate(keys.getPrivate());

        assertEquals("Jan Kowalski", CertificateInfoUtil.getSubjectFriendlyName(cert));
        assertEquals("Test CA", CertificateInfoUtil.getIssuerFriendlyName(cert));
        assertEquals("0f ff", CertificateInfoUtil.getSerialNumberString(cert));
        // The DN is in the comma form without spaces, followed by the serial in the same hex form.
        assertEquals("CN=Jan Kowalski,O=Firma,C=PL (nr seryjny: 0f ff)", CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
        assertEquals("http://crl.test/ca.crl", CertificateInfoUtil.getCRLDistributionPointsString(cert));

        // Compared to the minute with startsWith, since the property may add more after the
        // minute. Both sides use the default time zone.
        assertTrue(CertificateInfoHelpers.getValidNotAfterProperty(cert).getPropValue()
                .startsWith(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(notAfter)));
        String keyUsage = CertificateInfoHelpers.getExtensionKeyUsageProperty(CertificateUtils.convert(cert)).getPropValue();
        // Two key usage bits set, so two names joined by ", ".
        assertEquals(2, keyUsage.split(", ").length);
    }
}
