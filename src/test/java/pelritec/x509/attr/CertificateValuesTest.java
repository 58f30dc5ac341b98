package pelritec.x509.attr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import iaik.asn1.DerCoder;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import javax.security.auth.x500.X500Principal;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Test;

/** certValues (SEQUENCE OF Certificate) keeps the certificates it reads byte for byte. */
public class CertificateValuesTest {

	@Test
	public void certificateMadeWithBouncyCastleIsWrittenBackByteForByte() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		// 1024-bit keys keep generation fast.
		kpg.initialize(1024);
		KeyPair kp = kpg.generateKeyPair();
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		// About 97 bits, beyond a long, so a multi-byte INTEGER must come back unchanged.
		gen.setSerialNumber(new BigInteger("123456789012345678901234567890"));
		// Non-ASCII letters cannot be PrintableString, so this DN carries a different string type
		// that must also survive.
		gen.setIssuerDN(new X500Principal("CN=Test CA,O=Zażółć gęślą jaźń,C=PL"));
		gen.setSubjectDN(new X500Principal("CN=Jan Kowalski,OU=Dział,O=Firma,C=PL"));
		gen.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
		gen.setNotAfter(new Date(2600000000000L)); // 2052: GeneralizedTime
		gen.setPublicKey(kp.getPublic());
		gen.setSignatureAlgorithm("SHA256withRSA");
		gen.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
		gen.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(false));
		gen.addExtension(X509Extensions.SubjectAlternativeName, false, new GeneralNames(
				new GeneralName(GeneralName.rfc822Name, "jan@example.pl")));
		X509Certificate cert = gen.generate(kp.getPrivate());
		byte[] der = cert.getEncoded();

		// The same certificate twice, so each of the last two der.length slices must equal it.
		byte[] encoded = DerCoder.encode(new CertificateValues(new X509Certificate[] { cert, cert }).toASN1Object());

		// 0x30 is the DER SEQUENCE tag.
		assertEquals(0x30, encoded[0]);
		// With n = der.length, the certificates sit in order at [len-2n, len-n) and [len-n, len).
		assertArrayEquals(der, Arrays.copyOfRange(encoded, encoded.length - 2 * der.length, encoded.length - der.length));
		assertArrayEquals(der, Arrays.copyOfRange(encoded, encoded.length - der.length, encoded.length));
		// Decoding and re-encoding must give identical bytes, so nothing is re-encoded on the way.
		assertArrayEquals(encoded, DerCoder.encode(new CertificateValues(DerCoder.decode(encoded)).toASN1Object()));
	}
}
