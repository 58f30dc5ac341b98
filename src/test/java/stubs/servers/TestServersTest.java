package stubs.servers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Collections;

import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class TestServersTest {

    @Test
    public void tsaStampsTheImprintOfTheRequest() throws Exception {
        File dir = Files.createTempDirectory("testca").toFile();
        KeyStore pki = TestCa.make(dir, 0);
        HttpServer server = new TestServers(pki, Collections.<BigInteger>emptySet()).start(0);
        try {
            byte[] imprint = MessageDigest.getInstance("SHA-256").digest("dane".getBytes("UTF-8"));
            TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
            generator.setCertReq(true);
            TimeStampRequest request = generator.generate(TSPAlgorithms.SHA256, imprint, BigInteger.valueOf(42));

            HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/tsa").openConnection();
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/timestamp-query");
            try (OutputStream out = http.getOutputStream()) {
                out.write(request.getEncoded());
            }
            TimeStampResponse response;
            try (InputStream in = http.getInputStream()) {
                response = new TimeStampResponse(in);
            }
            response.validate(request);
            assertArrayEquals(imprint, response.getTimeStampToken().getTimeStampInfo().getMessageImprintDigest());
            assertEquals(BigInteger.valueOf(42), response.getTimeStampToken().getTimeStampInfo().getNonce());
            response.getTimeStampToken().validate((X509Certificate) pki.getCertificate("tsa"), "BC");
        } finally {
            server.stop(0);
        }
    }
}
