// Stands in for the XKMS certificate service (setting pl.pelritec.procertum.certificatestoremanager.xkmsUrl): answers a ValidateRequest with the path built from the CA certificates it is given, and the quality given for the issuing CA, signed with the stand-in responder key.
package stubs.xkms;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xml.security.Init;
import org.apache.xml.security.algorithms.MessageDigestAlgorithm;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpServer;

public final class XkmsServiceStub {

    private static final String XKMS = "http://www.w3.org/2002/03/xkms#";
    private static final String DS = "http://www.w3.org/2000/09/xmldsig#";

    private XkmsServiceStub() {
    }

    /**
     * Starts the service at http://127.0.0.1:port/xkms, building paths from the given CA certificates; each CA maps to the
     * quality (QCP, QCPPLUS, NCP, NCPPLUS, LCP, Low or Unknown) answered for the certificates it issued.
     */
    public static HttpServer start(int port, Map<X509Certificate, String> caCerts) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/xkms", exchange -> {
            byte[] answer;
            try (InputStream in = exchange.getRequestBody()) {
                answer = answer(in, caCerts).getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                answer = envelope("<S:Fault><faultcode>S:Client</faultcode><faultstring>" + e + "</faultstring></S:Fault>")
                        .getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
            // Every answer, including the SOAP fault built above, goes out with HTTP status 200,
            // whereas the SOAP 1.1 HTTP binding used by this envelope requires status 500 for a
            // response carrying a fault.
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        return server;
    }

    static String answer(InputStream request, Map<X509Certificate, String> caCerts) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(request);
        Element req = (Element) doc.getElementsByTagNameNS(XKMS, "ValidateRequest").item(0);
        NodeList certs = req.getElementsByTagNameNS(DS, "X509Certificate");
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        X509Certificate cert = (X509Certificate) cf.generateCertificate(
                new ByteArrayInputStream(Base64.getMimeDecoder().decode(certs.item(0).getTextContent())));
        List<X509Certificate> path = buildPath(cert, new ArrayList<>(caCerts.keySet()));
        String head = "<ValidateResult xmlns=\"" + XKMS + "\" xmlns:ds=\"" + DS + "\" Id=\"_r" + System.nanoTime()
                + "\" Service=\"" + req.getAttribute("Service") + "\" RequestId=\"" + req.getAttribute("Id") + "\" ResultMajor=\"" + XKMS;
        if (path == null) {
            return envelope(signed(head + "Receiver\" ResultMinor=\"" + XKMS + "NoMatch\"/>"));
        }
        StringBuilder sb = new StringBuilder(head).append("Success\">")
                .append("<ValidateResultExtEU xmlns=\"http://uri.brimezo.eu/xkmsExt/v2#\"><EIDQuality><CertificateQuality>")
                .append("http://uri.brimezo.eu/xkmsExt/v2#certquality").append(caCerts.getOrDefault(path.get(Math.min(1, path.size() - 1)), "Unknown"))
                .append("</CertificateQuality></EIDQuality></ValidateResultExtEU>")
                .append("<KeyBinding><ds:KeyInfo><ds:X509Data>");
        for (X509Certificate c : path) {
            sb.append("<ds:X509Certificate>").append(Base64.getEncoder().encodeToString(c.getEncoded())).append("</ds:X509Certificate>");
        }
        sb.append("</ds:X509Data></ds:KeyInfo><Status StatusValue=\"").append(XKMS).append("Valid\"/></KeyBinding></ValidateResult>");
        return envelope(signed(sb.toString()));
    }

    /**
     * The result with an enveloped signature as its first child, made with the responder key (responder.p12 beside this
     * class), whose certificate the agent's META-INF/truststore.jks trusts.
     */
    private static String signed(String result) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(result)));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = XkmsServiceStub.class.getResourceAsStream("responder.p12")) {
            ks.load(in, "responder".toCharArray());
        }
        Init.init();
        XMLSignature signature = new XMLSignature(doc, "", XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256, Canonicalizer.ALGO_ID_C14N_EXCL_OMIT_COMMENTS,
                Security.getProvider("SunRsaSign"));
        doc.getDocumentElement().insertBefore(signature.getElement(), doc.getDocumentElement().getFirstChild());
        Transforms transforms = new Transforms(doc);
        transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
        transforms.addTransform(Transforms.TRANSFORM_C14N_EXCL_OMIT_COMMENTS);
        signature.addDocument("", transforms, MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA256);
        signature.addKeyInfo((X509Certificate) ks.getCertificate("responder"));
        signature.sign(ks.getKey("responder", "responder".toCharArray()));
        StringWriter out = new StringWriter();
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.transform(new DOMSource(doc), new StreamResult(out));
        return out.toString();
    }

    /** The certificate and its issuers up to a self-signed CA, each signature checked; null when an issuer is missing. */
    static List<X509Certificate> buildPath(X509Certificate cert, List<X509Certificate> caCerts) {
        List<X509Certificate> path = new ArrayList<>();
        path.add(cert);
        X509Certificate current = cert;
        while (!current.getIssuerX500Principal().equals(current.getSubjectX500Principal())) {
            X509Certificate issuer = null;
            for (X509Certificate ca : caCerts) {
                if (ca.getSubjectX500Principal().equals(current.getIssuerX500Principal()) && verifies(current, ca)) {
                    issuer = ca;
                    break;
                }
            }
            if (issuer == null || path.contains(issuer)) {
                return null;
            }
            path.add(issuer);
            current = issuer;
        }
        return path;
    }

    private static boolean verifies(X509Certificate cert, X509Certificate issuer) {
        try {
            cert.verify(issuer.getPublicKey());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"
                + body + "</S:Body></S:Envelope>";
    }

    /** Arguments: port, then the CA certificate files (DER or PEM), each as FILE or FILE=QUALITY (e.g. ca.cer=QCP for a qualified CA; Unknown when not given). */
    public static void main(String[] args) throws Exception {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        Map<X509Certificate, String> cas = new LinkedHashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] fileAndQuality = args[i].split("=", 2);
            try (InputStream in = new FileInputStream(fileAndQuality[0])) {
                for (Object c : cf.generateCertificates(in)) {
                    cas.put((X509Certificate) c, fileAndQuality.length > 1 ? fileAndQuality[1] : "Unknown");
                }
            }
        }
        start(Integer.parseInt(args[0]), cas);
    }
}
