// Stands in for an RFC 3161 time-stamp authority, an RFC 6960 OCSP responder and the CRL distribution point of the test CA: one HTTP server on 127.0.0.1 (/tsa, /ocsp, /crl).
package stubs.servers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.ocsp.BasicOCSPRespGenerator;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.CertificateStatus;
import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.ocsp.OCSPRespGenerator;
import org.bouncycastle.ocsp.Req;
import org.bouncycastle.ocsp.RevokedStatus;
import org.bouncycastle.ocsp.UnknownStatus;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class TestServers {

    private static final String TSA_POLICY = "1.2.3.4.1";

    private final X509Certificate ca;
    private final PrivateKey caKey;
    private final X509Certificate tsa;
    private final PrivateKey tsaKey;
    private final Set<BigInteger> revoked;
    /**
     * Every revoked serial gets this one time, an hour before start, and reason keyCompromise in
     * both OCSP and CRL, whereas a real CA records each certificate's own revocation date and
     * reason.
     */
    private final Date revocationTime = new Date(System.currentTimeMillis() - 3600 * 1000L);
    private final AtomicLong serials = new AtomicLong(System.currentTimeMillis());

    TestServers(KeyStore pki, Set<BigInteger> revoked) throws Exception {
        ca = (X509Certificate) pki.getCertificate("ca");
        caKey = (PrivateKey) pki.getKey("ca", TestCa.PASSWORD);
        tsa = (X509Certificate) pki.getCertificate("tsa");
        tsaKey = (PrivateKey) pki.getKey("tsa", TestCa.PASSWORD);
        this.revoked = revoked;
    }

    /** Usage: TestServers DIR PORT [REVOKED_SERIAL_HEX...]; without serials the revoked-user certificate of DIR is revoked. */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: TestServers DIR PORT [REVOKED_SERIAL_HEX...]");
            System.exit(2);
        }
        KeyStore pki = TestCa.load(new File(args[0]));
        Set<BigInteger> revoked = new HashSet<>();
        for (String serial : Arrays.asList(args).subList(2, args.length)) {
            revoked.add(new BigInteger(serial, 16));
        }
        if (revoked.isEmpty()) {
            revoked.add(((X509Certificate) pki.getCertificate("revoked")).getSerialNumber());
        }
        HttpServer server = new TestServers(pki, revoked).start(Integer.parseInt(args[1]));
        System.out.println("TSA, OCSP and CRL on http://127.0.0.1:" + server.getAddress().getPort() + "/{tsa,ocsp,crl}");
    }

    HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/tsa", handler("application/timestamp-reply", this::timeStamp));
        server.createContext("/ocsp", handler("application/ocsp-response", this::ocsp));
        server.createContext("/crl", handler("application/pkix-crl", request -> crl()));
        server.start();
        return server;
    }

    private interface Answer {
        byte[] answer(byte[] request) throws Exception;
    }

    /** POST bodies are the request; a GET to /ocsp carries it base64-encoded after the path (RFC 6960 A.1). */
    private static HttpHandler handler(String contentType, Answer answer) {
        return exchange -> {
            try (HttpExchange e = exchange) {
                byte[] request;
                if ("POST".equals(e.getRequestMethod())) {
                    request = e.getRequestBody().readAllBytes();
                } else {
                    String rest = e.getRequestURI().getPath().substring(e.getHttpContext().getPath().length());
                    request = rest.length() > 1 ? Base64.getDecoder().decode(java.net.URLDecoder.decode(rest.substring(1), "UTF-8")) : new byte[0];
                }
                byte[] body;
                try {
                    body = answer.answer(request);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Any failure gets an empty HTTP 400, unlike RFC 3161 and RFC 6960 responders,
                    // which answer a bad request with a DER response carrying an error status
                    // (rejection, malformedRequest).
                    e.sendResponseHeaders(400, -1);
                    return;
                }
                e.getResponseHeaders().set("Content-Type", contentType);
                e.sendResponseHeaders(200, body.length);
                try (OutputStream out = e.getResponseBody()) {
                    out.write(body);
                }
            }
        };
    }

    /** A time-stamp token over the request's message imprint, signed with the TSA key (SHA-256). */
    byte[] timeStamp(byte[] der) throws Exception {
        TimeStampRequest request = new TimeStampRequest(der);
        TimeStampTokenGenerator tokenGenerator = new TimeStampTokenGenerator(tsaKey, tsa, TSPAlgorithms.SHA256, TSA_POLICY);
        tokenGenerator.setCertificatesAndCRLs(CertStore.getInstance("Collection", new CollectionCertStoreParameters(Arrays.asList(tsa, ca)), "BC"));
        Set<String> algorithms = new HashSet<>(Arrays.asList(TSPAlgorithms.SHA1, TSPAlgorithms.SHA224, TSPAlgorithms.SHA256, TSPAlgorithms.SHA384,
                TSPAlgorithms.SHA512, TSPAlgorithms.RIPEMD160, TSPAlgorithms.MD5));
        return new TimeStampResponseGenerator(tokenGenerator, algorithms)
                .generate(request, BigInteger.valueOf(serials.incrementAndGet()), new Date(), "BC").getEncoded();
    }

    /** Good or revoked for each serial of the CA asked for, unknown for other issuers; the nonce is echoed. */
    byte[] ocsp(byte[] der) throws Exception {
        OCSPReq request = new OCSPReq(der);
        BasicOCSPRespGenerator generator = new BasicOCSPRespGenerator(ca.getPublicKey());
        for (Req req : request.getRequestList()) {
            CertificateID id = req.getCertID();
            CertificateID ours = new CertificateID(id.getHashAlgOID(), ca, id.getSerialNumber());
            CertificateStatus status = !ours.equals(id) ? new UnknownStatus()
                    : revoked.contains(id.getSerialNumber()) ? new RevokedStatus(revocationTime, CRLReason.keyCompromise) : CertificateStatus.GOOD;
            generator.addResponse(id, status, new Date(), new Date(System.currentTimeMillis() + 3600 * 1000L), null);
        }
        X509Extension nonce = request.getRequestExtensions() == null ? null : request.getRequestExtensions().getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        if (nonce != null) {
            Vector<DERObjectIdentifier> oids = new Vector<>();
            Vector<X509Extension> values = new Vector<>();
            oids.add(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
            values.add(nonce);
            generator.setResponseExtensions(new X509Extensions(oids, values));
        }
        return new OCSPRespGenerator().generate(OCSPRespGenerator.SUCCESSFUL,
                generator.generate("SHA256WithRSA", caKey, new X509Certificate[] { ca }, new Date(), "BC")).getEncoded();
    }

    /** The CA's CRL listing the revoked serials, valid for a day. */
    byte[] crl() throws Exception {
        X509V2CRLGenerator generator = new X509V2CRLGenerator();
        generator.setIssuerDN(ca.getSubjectX500Principal());
        generator.setThisUpdate(new Date());
        generator.setNextUpdate(new Date(System.currentTimeMillis() + 24 * 3600 * 1000L));
        generator.setSignatureAlgorithm("SHA256WithRSAEncryption");
        for (BigInteger serial : revoked) {
            generator.addCRLEntry(serial, revocationTime, CRLReason.keyCompromise);
        }
        generator.addExtension(X509Extensions.AuthorityKeyIdentifier, false, new AuthorityKeyIdentifierStructure(ca));
        generator.addExtension(X509Extensions.CRLNumber, false, new CRLNumber(BigInteger.valueOf(serials.incrementAndGet())));
        return generator.generate(caKey, "BC").getEncoded();
    }
}
