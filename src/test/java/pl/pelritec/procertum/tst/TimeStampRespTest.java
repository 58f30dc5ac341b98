package pl.pelritec.procertum.tst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import javax.security.auth.x500.X500Principal;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Test;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.internal.CommonProperties;

/**
 * A TSA that answers with BouncyCastle grants a time stamp over another imprint than the one asked for: the code
 * refuses it.
 */
public class TimeStampRespTest {

  @Test
  public void responseIsCheckedAgainstTheRequestImprint() throws Exception {
    // Registers BouncyCastle, which the "BC" provider names below need.
    Security.addProvider(new BouncyCastleProvider());
    KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
    gen.setSerialNumber(BigInteger.valueOf(3161));
    gen.setIssuerDN(new X500Principal("CN=Test TSA, C=PL"));
    gen.setSubjectDN(new X500Principal("CN=Test TSA, C=PL"));
    gen.setNotBefore(new Date(System.currentTimeMillis() - 60000));
    gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
    gen.setPublicKey(keys.getPublic());
    gen.setSignatureAlgorithm("SHA256withRSA");
    // BouncyCastle's token generator accepts only a certificate with a critical timeStamping
    // extended key usage.
    gen.addExtension(X509Extensions.ExtendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
    X509Certificate tsaCert = gen.generate(keys.getPrivate());
    // Tokens are signed with the TSA key and SHA-256, under a fixed policy id.
    TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(keys.getPrivate(), tsaCert, TSPAlgorithms.SHA256, "1.2.3.4.1");
    tokens.setCertificatesAndCRLs(CertStore.getInstance("Collection",
        new CollectionCertStoreParameters(Collections.singleton(tsaCert)), "BC"));
    // ALLOWED is the set of digest algorithms a request may use; the SHA-256 requests here are in
    // it.
    TimeStampResponseGenerator responses = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);
    byte[] answerFor = MessageDigest.getInstance("SHA-256").digest("inny dokument".getBytes("UTF-8"));

    // the TSA grants every request, but over answerFor instead of the imprint asked for
    HttpServer tsa = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    tsa.createContext("/tsa", exchange -> {
      try {
        TimeStampRequest asked = new TimeStampRequest(exchange.getRequestBody());
        // The client's nonce is copied, so the nonce matches and the imprint is the only thing
        // that differs from the request.
        TimeStampRequest request = new TimeStampRequestGenerator().generate(TSPAlgorithms.SHA256, answerFor, asked.getNonce());
        byte[] body = responses.generate(request, BigInteger.valueOf(System.nanoTime()), new Date(), "BC").getEncoded();
        exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
          out.write(body);
        }
      } catch (Exception e) {
        // Any failure answers 500 with no body (-1), so the client sees an error rather than a
        // hang.
        exchange.sendResponseHeaders(500, -1);
      }
      exchange.close();
    });
    tsa.start();
    try {
      byte[] hash = MessageDigest.getInstance("SHA-256").digest("dokument".getBytes("UTF-8"));
      CommonProperties.getInstance().setProperty("pl.pelritec.procertum.tst.downloadedTimeStampRespDir", "");
      TimeStampClient client = new TimeStampClient();
      client.setTSAURL("http://127.0.0.1:" + tsa.getAddress().getPort() + "/tsa");
      try {
        client.getTimeStampFromHash(hash);
        fail("a time stamp over another imprint was accepted");
      } catch (UniTSTException expected) {
        // The outer code is the general verification error.
        assertEquals(PKIErrorCode.UNI_TST_TIME_STAMP_VERIFY_ERROR, expected.getErrorCode());
        // The cause carries the specific reason: the imprint does not equal the hash sent.
        assertEquals(PKIErrorCode.UNI_TST_TIME_STAMP_VERIFY_ERROR_HASH_NOT_EQUALS, ((UniTSTException) expected.getCause()).getErrorCode());
      }
    } finally {
      // Stopped with no delay even if the assertions fail.
      tsa.stop(0);
    }
  }
}
