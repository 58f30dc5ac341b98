// Stands in for a certification authority: makes test CA, TSA, user and revoked-user certificates (OCSP/CRL on 127.0.0.1) with BouncyCastle, the trust stores that name them and puts the user key on a PKCS#11 token.
package stubs.servers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Arrays;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;
import org.bouncycastle.x509.extension.SubjectKeyIdentifierStructure;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

public final class TestCa {

    static final char[] PASSWORD = "changeit".toCharArray();
    static final String[] ALIASES = { "ca", "tsa", "user", "revoked" };
    private static final long DAY = 24L * 3600 * 1000;

    private TestCa() {
    }

    /** Usage: TestCa DIR PORT [PKCS11_LIBRARY TOKEN_LABEL PIN] */
    public static void main(String[] args) throws Exception {
        if (args.length != 2 && args.length != 5) {
            System.err.println("usage: TestCa DIR PORT [PKCS11_LIBRARY TOKEN_LABEL PIN]");
            System.exit(2);
        }
        KeyStore pki = make(new File(args[0]), Integer.parseInt(args[1]));
        if (args.length == 5) {
            putOnToken(args[2], args[3], args[4].toCharArray(), (PrivateKey) pki.getKey("user", PASSWORD), (X509Certificate) pki.getCertificate("user"));
        }
    }

    /**
     * Makes the four key pairs and certificates, writes DIR/pki.p12, each certificate as DIR/ALIAS.cer and the trust stores
     * DIR/ks/QROOT.ks (the CA, a qualified root) and DIR/ks/OTHER.ks (the TSA).
     */
    static KeyStore make(File dir, int port) throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        String base = "http://127.0.0.1:" + port;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair caKeys = generator.generateKeyPair();
        X500Principal caName = new X500Principal("CN=Test CA, O=Stubs, C=PL");
        X509Certificate ca = certificate(1, caName, caName, caKeys.getPublic(), caKeys.getPrivate(), null, base);
        KeyStore pki = KeyStore.getInstance("PKCS12");
        pki.load(null, null);
        pki.setKeyEntry("ca", caKeys.getPrivate(), PASSWORD, new Certificate[] { ca });
        String[] subjects = { "CN=Test TSA, O=Stubs, C=PL", "CN=Jan Testowy, O=Stubs, C=PL", "CN=Revoked User, O=Stubs, C=PL" };
        for (int i = 0; i < subjects.length; i++) {
            KeyPair keys = generator.generateKeyPair();
            X509Certificate cert = certificate(i + 2, new X500Principal(subjects[i]), caName, keys.getPublic(), caKeys.getPrivate(), ca, base);
            pki.setKeyEntry(ALIASES[i + 1], keys.getPrivate(), PASSWORD, new Certificate[] { cert, ca });
        }
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, "pki.p12"))) {
            pki.store(out, PASSWORD);
        }
        for (String alias : ALIASES) {
            Files.write(new File(dir, alias + ".cer").toPath(), pki.getCertificate(alias).getEncoded());
        }
        trustStore(new File(dir, "ks/QROOT.ks"), "ca", pki.getCertificate("ca"));
        trustStore(new File(dir, "ks/OTHER.ks"), "tsa", pki.getCertificate("tsa"));
        return pki;
    }

    /** A JKS store with the empty password, as the signing library's certificate store manager loads its ks/*.ks stores. */
    private static void trustStore(File file, String alias, Certificate cert) throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(null, null);
        ks.setCertificateEntry(alias, cert);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            ks.store(out, new char[0]);
        }
    }

    static KeyStore load(File dir) throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        KeyStore pki = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(new File(dir, "pki.p12"))) {
            pki.load(in, PASSWORD);
        }
        return pki;
    }

    private static X509Certificate certificate(long serial, X500Principal subject, X500Principal issuer, PublicKey key, PrivateKey caKey,
            X509Certificate ca, String base) throws Exception {
        X509V3CertificateGenerator g = new X509V3CertificateGenerator();
        g.setSerialNumber(BigInteger.valueOf(serial));
        g.setSubjectDN(subject);
        g.setIssuerDN(issuer);
        g.setNotBefore(new Date(System.currentTimeMillis() - DAY));
        g.setNotAfter(new Date(System.currentTimeMillis() + 3650 * DAY));
        g.setPublicKey(key);
        g.setSignatureAlgorithm("SHA256WithRSAEncryption");
        g.addExtension(X509Extensions.SubjectKeyIdentifier, false, new SubjectKeyIdentifierStructure(key));
        if (ca == null) {
            g.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(true));
            g.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        } else {
            g.addExtension(X509Extensions.AuthorityKeyIdentifier, false, new AuthorityKeyIdentifierStructure(ca));
            g.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(false));
            if (serial == 2) {
                g.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
                g.addExtension(X509Extensions.ExtendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
            } else {
                g.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.nonRepudiation));
            }
            g.addExtension(X509Extensions.AuthorityInfoAccess, false, new AuthorityInformationAccess(AccessDescription.id_ad_ocsp,
                    new GeneralName(GeneralName.uniformResourceIdentifier, base + "/ocsp")));
            g.addExtension(X509Extensions.CRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] { new DistributionPoint(
                    new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, base + "/crl"))), null, null) }));
        }
        return g.generate(caKey, "BC");
    }

    /** Writes the RSA key (private and public object) and its certificate onto the token with this label, under one CKA_ID. */
    static void putOnToken(String library, String label, char[] pin, PrivateKey key, X509Certificate cert) throws Exception {
        Module module = Module.getInstance(library);
        try {
            module.initialize(null);
        } catch (PKCS11Exception e) {
            if (e.getErrorCode() != PKCS11Constants.CKR_CRYPTOKI_ALREADY_INITIALIZED) {
                throw e;
            }
        }
        Token token = null;
        for (Slot slot : module.getSlotList(true)) {
            if (slot.getToken().getTokenInfo().getLabel().trim().equals(label)) {
                token = slot.getToken();
            }
        }
        if (token == null) {
            throw new IllegalArgumentException("No token labelled " + label);
        }
        Session session = token.openSession(true, true, null, null);
        try {
            session.login(Session.UserType.USER, pin);
            RSAPrivateCrtKey k = (RSAPrivateCrtKey) key;
            byte[] id = MessageDigest.getInstance("SHA-1").digest(cert.getPublicKey().getEncoded());
            char[] name = "Jan Testowy".toCharArray();
            RSAPrivateKey privateKeyObject = new RSAPrivateKey();
            privateKeyObject.getToken().setBooleanValue(true);
            privateKeyObject.getPrivate().setBooleanValue(true);
            privateKeyObject.getSensitive().setBooleanValue(true);
            privateKeyObject.getSign().setBooleanValue(true);
            privateKeyObject.getId().setByteArrayValue(id);
            privateKeyObject.getLabel().setCharArrayValue(name);
            privateKeyObject.getModulus().setByteArrayValue(unsigned(k.getModulus()));
            privateKeyObject.getPublicExponent().setByteArrayValue(unsigned(k.getPublicExponent()));
            privateKeyObject.getPrivateExponent().setByteArrayValue(unsigned(k.getPrivateExponent()));
            privateKeyObject.getPrime1().setByteArrayValue(unsigned(k.getPrimeP()));
            privateKeyObject.getPrime2().setByteArrayValue(unsigned(k.getPrimeQ()));
            privateKeyObject.getExponent1().setByteArrayValue(unsigned(k.getPrimeExponentP()));
            privateKeyObject.getExponent2().setByteArrayValue(unsigned(k.getPrimeExponentQ()));
            privateKeyObject.getCoefficient().setByteArrayValue(unsigned(k.getCrtCoefficient()));
            session.createObject(privateKeyObject);
            RSAPublicKey publicKeyObject = new RSAPublicKey();
            publicKeyObject.getToken().setBooleanValue(true);
            publicKeyObject.getVerify().setBooleanValue(true);
            publicKeyObject.getId().setByteArrayValue(id);
            publicKeyObject.getLabel().setCharArrayValue(name);
            publicKeyObject.getModulus().setByteArrayValue(unsigned(k.getModulus()));
            publicKeyObject.getPublicExponent().setByteArrayValue(unsigned(k.getPublicExponent()));
            session.createObject(publicKeyObject);
            X509PublicKeyCertificate c = new X509PublicKeyCertificate();
            c.getToken().setBooleanValue(true);
            c.getId().setByteArrayValue(id);
            c.getLabel().setCharArrayValue(name);
            c.getSubject().setByteArrayValue(cert.getSubjectX500Principal().getEncoded());
            c.getIssuer().setByteArrayValue(cert.getIssuerX500Principal().getEncoded());
            c.getSerialNumber().setByteArrayValue(cert.getSerialNumber().toByteArray());
            c.getValue().setByteArrayValue(cert.getEncoded());
            session.createObject(c);
        } finally {
            session.closeSession();
        }
    }

    private static byte[] unsigned(BigInteger value) {
        byte[] b = value.toByteArray();
        return b[0] == 0 && b.length > 1 ? Arrays.copyOfRange(b, 1, b.length) : b;
    }
}
