/*
 * Checks at startup that every URL on the context class loader's classpath verifies against three
 * embedded X.509 certificates, and turns any failure into an ApplicationIntegrityException.
 * ClassLoaderUrls supplies the URLs, toCertificates parses the PEM strings into IAIK certificates,
 * and a JarVerifier built for each URL checks that URL against the array. Nothing is cached: each
 * verify call re-reads the classpath and re-parses the certificates. There is no return value, so
 * a normal return is the only sign of success, and the first failing URL ends the check.
 */
package pl.pelritec.socrates.cryptoagent.crypto.agent.a.a;

import iaik.x509.X509Certificate;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.socrates.cryptoagent.crypto.agent.code.signature.exception.ApplicationIntegrityException;
import pl.pelritec.util.JarVerifier;

public class IntegrityVerifier {

    private final Logger log = LoggerFactory.getLogger(IntegrityVerifier.class);

    /**
     * The accepted certificates are compiled into the class, so the set changes only with the
     * code. Each string carries its own BEGIN and END lines and newline-separated Base64 rows.
     * toCertificates parses them in array order, which is also the order of the array JarVerifier
     * receives. Adding a certificate means adding one more complete PEM string here.
     */
    private final String[] certificatePems = {
            "-----BEGIN CERTIFICATE-----\n" +
                    "MIIF+DCCBOCgAwIBAgIQWJuRWMfqEISsrIgNfW7b1zANBgkqhkiG9w0BAQsFADCB\n" +
                    "gDELMAkGA1UEBhMCUEwxIjAgBgNVBAoMGVVuaXpldG8gVGVjaG5vbG9naWVzIFMu\n" +
                    "QS4xJzAlBgNVBAsMHkNlcnR1bSBDZXJ0aWZpY2F0aW9uIEF1dGhvcml0eTEkMCIG\n" +
                    "A1UEAwwbQ2VydHVtIENvZGUgU2lnbmluZyBDQSBTSEEyMB4XDTE2MDEyNzEyNDY1\n" +
                    "M1oXDTE5MDEyNjEyNDY1M1owcjELMAkGA1UEBhMCUEwxITAfBgNVBAoMGEFzc2Vj\n" +
                    "byBEYXRhIFN5c3RlbXMgUy5BLjEcMBoGA1UEAwwTQXNzZWNvIERhdGEgU3lzdGVt\n" +
                    "czEiMCAGCSqGSIb3DQEJARYTa29udGFrdEBhc3NlY29kcy5wbDCCASIwDQYJKoZI\n" +
                    "hvcNAQEBBQADggEPADCCAQoCggEBANrM3pGPOZfuOpj4y5wWt94KK6j/1b8lGhTr\n" +
                    "iP3X9j6pHVFHtKokjdqMryFyFF7/sFadYpLuqcLUilxTR40QmEIRTjFJwIFbJ7zK\n" +
                    "tPMC2T00JrOlsmSIwP2/BhMEs5oqzgXdNQvAKKNxlzWL/Hj/6y3Hi1jokyhBj0kd\n" +
                    "Mmp0dywMZSFEPhyY1vPAEPxouNWCkDzAleTGqpLBjjeGG6byV5v2Skv4d3Z6kCZ5\n" +
                    "Ef95mAbQdyug96hYfR6JV13XHbwf9e2W+Wn78G8pxr07URFrz9nw1oClLpxTEp3q\n" +
                    "IrlJV6vRQKtQSj6z+vamJZ+3Nd/j6jcCcNHqwIiGwShOjE4X+Z8CAwEAAaOCAnkw\n" +
                    "ggJ1MAwGA1UdEwEB/wQCMAAwMgYDVR0fBCswKTAnoCWgI4YhaHR0cDovL2NybC5j\n" +
                    "ZXJ0dW0ucGwvY3NjYXNoYTIuY3JsMHEGCCsGAQUFBwEBBGUwYzArBggrBgEFBQcw\n" +
                    "AYYfaHR0cDovL2NzY2FzaGEyLm9jc3AtY2VydHVtLmNvbTA0BggrBgEFBQcwAoYo\n" +
                    "aHR0cDovL3JlcG9zaXRvcnkuY2VydHVtLnBsL2NzY2FzaGEyLmNlcjAfBgNVHSME\n" +
                    "GDAWgBTAe7TIt25WpwlImvhyT9fXJCw2PjAdBgNVHQ4EFgQUp5cOVa0tG/W5HoXv\n" +
                    "JwZQ3h1b7eQwHQYDVR0SBBYwFIESY3NjYXNoYTJAY2VydHVtLnBsMA4GA1UdDwEB\n" +
                    "/wQEAwIHgDCCATgGA1UdIASCAS8wggErMIIBJwYFZ4EMAQQwggEcMCUGCCsGAQUF\n" +
                    "BwIBFhlodHRwczovL3d3dy5jZXJ0dW0ucGwvQ1BTMIHyBggrBgEFBQcCAjCB5TAg\n" +
                    "FhlVbml6ZXRvIFRlY2hub2xvZ2llcyBTLkEuMAMCAQEagcBVc2FnZSBvZiB0aGlz\n" +
                    "IGNlcnRpZmljYXRlIGlzIHN0cmljdGx5IHN1YmplY3RlZCB0byB0aGUgQ0VSVFVN\n" +
                    "IENlcnRpZmljYXRpb24gUHJhY3RpY2UgU3RhdGVtZW50IChDUFMpIGluY29ycG9y\n" +
                    "YXRlZCBieSByZWZlcmVuY2UgaGVyZWluIGFuZCBpbiB0aGUgcmVwb3NpdG9yeSBh\n" +
                    "dCBodHRwczovL3d3dy5jZXJ0dW0ucGwvcmVwb3NpdG9yeS4wEwYDVR0lBAwwCgYI\n" +
                    "KwYBBQUHAwMwDQYJKoZIhvcNAQELBQADggEBAK+HFPtA1bVIyBW3rEVkUPGGRwjy\n" +
                    "0N2Bh35pSwA3oqClzjuJMy2azpgJcjBU4wJhGlBNZSKu9Gg3oq/TMGEijuWP4P2X\n" +
                    "OWQASzp/bziEBLoMPG2DNSN00uIBW+XoVoLn+jzPJ5msiZqhERIawav6MFDwXy+r\n" +
                    "JGQzynRkhuUEQjSDcRo8524yxsy38LEKW65GgclH6T7RPMfakXNfRBj18uA0eh8k\n" +
                    "C5fZ5uhMoNLwFpy7qc0eIYVn9dZSiAMd7dkjmL52WW5twv/pMsmniB1FxZxrW3nT\n" +
                    "Mo/IA4HkYasYTwuKZ4YMBh/UEiK6Fm0Pw9x53tLVPTWktpEas27Y1i/+B9k=\n" +
                    "-----END CERTIFICATE-----\n",
            "-----BEGIN CERTIFICATE-----\n" +
                    "MIIE3jCCA8agAwIBAgIQazJqDwMo03odUwv9I71I4jANBgkqhkiG9w0BAQsFADB+\n" +
                    "MQswCQYDVQQGEwJQTDEiMCAGA1UEChMZVW5pemV0byBUZWNobm9sb2dpZXMgUy5B\n" +
                    "LjEnMCUGA1UECxMeQ2VydHVtIENlcnRpZmljYXRpb24gQXV0aG9yaXR5MSIwIAYD\n" +
                    "VQQDExlDZXJ0dW0gVHJ1c3RlZCBOZXR3b3JrIENBMB4XDTE1MTAyOTExMzAyOVoX\n" +
                    "DTI3MDYwOTExMzAyOVowgYAxCzAJBgNVBAYTAlBMMSIwIAYDVQQKDBlVbml6ZXRv\n" +
                    "IFRlY2hub2xvZ2llcyBTLkEuMScwJQYDVQQLDB5DZXJ0dW0gQ2VydGlmaWNhdGlv\n" +
                    "biBBdXRob3JpdHkxJDAiBgNVBAMMG0NlcnR1bSBDb2RlIFNpZ25pbmcgQ0EgU0hB\n" +
                    "MjCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBALfbqNjI47za2oO6ub/W\n" +
                    "1VdTQbdAuhcMRJXU6WY7f7S+kKOUCaWtISAXgEa0QyY+jksaZOwOQDJD/IKf/0ot\n" +
                    "6pTdWhE2i2Hv7BbUSQPY513DZVvyTgsrw8FT+kAtwqszJAWBcH7Ih0yf0YDCGHsO\n" +
                    "FL1OA0PLKEiwLeY23xs9i8OMnTee4QbXJVDfeT3at1/rRr52KDa4AgBGA9A0G3i0\n" +
                    "KMdRx8iVP26NiRjcSfHCDxr0gYHHbdQEd8Uhoy5T+XfP3Kmbw8Hl1WcvMbzAwmic\n" +
                    "SpblH/HzSDUO9uSxxe+HgDrigAw0nfoUZHHkHKGqss8Ap+M3cvlArZ4olQINzpDj\n" +
                    "W8UCAwEAAaOCAVMwggFPMA8GA1UdEwEB/wQFMAMBAf8wHQYDVR0OBBYEFMB7tMi3\n" +
                    "blanCUia+HJP19ckLDY+MB8GA1UdIwQYMBaAFAh2zcsH/yT2xc3tu5C84oQ3RnX3\n" +
                    "MA4GA1UdDwEB/wQEAwIBBjATBgNVHSUEDDAKBggrBgEFBQcDAzAvBgNVHR8EKDAm\n" +
                    "MCSgIqAghh5odHRwOi8vY3JsLmNlcnR1bS5wbC9jdG5jYS5jcmwwawYIKwYBBQUH\n" +
                    "AQEEXzBdMCgGCCsGAQUFBzABhhxodHRwOi8vc3ViY2Eub2NzcC1jZXJ0dW0uY29t\n" +
                    "MDEGCCsGAQUFBzAChiVodHRwOi8vcmVwb3NpdG9yeS5jZXJ0dW0ucGwvY3RuY2Eu\n" +
                    "Y2VyMDkGA1UdIAQyMDAwLgYEVR0gADAmMCQGCCsGAQUFBwIBFhhodHRwOi8vd3d3\n" +
                    "LmNlcnR1bS5wbC9DUFMwDQYJKoZIhvcNAQELBQADggEBAKrlP3ZUAkxwDimpOZYG\n" +
                    "DzG3C/Gmi1L7EI9PQluMvTEjAWad6CmhTcNQ+vf4RQ4dgtf8/qYyBHP9cezMiA+j\n" +
                    "kgjFgVgC/QtpO824P0k90I0cExRoLpsNmq2wGeKe0nw5d4hvI/17hPxEbbW6a3CS\n" +
                    "VWyUsdg3/alZHbRjstwTzXiOJTXBmo83hC7URczj9cyNc6jjOm3nlZRwV5FQtm3v\n" +
                    "c3JPLwKHYOLqIqHtPv3Ri2aNLnJtT8ZdNe6TqJjSZ2rp2hnNAoP5dPxfehgEKB7d\n" +
                    "IjM7dmxHBV3VUv4OunbzgxDHbjBfp2DH+nQnMZsog+0hihvxI1KE7ZW8rTqlo0IB\n" +
                    "nbw=\n" +
                    "-----END CERTIFICATE-----\n",
            "-----BEGIN CERTIFICATE-----\n" +
                    "MIIDuzCCAqOgAwIBAgIDBETAMA0GCSqGSIb3DQEBBQUAMH4xCzAJBgNVBAYTAlBM\n" +
                    "MSIwIAYDVQQKExlVbml6ZXRvIFRlY2hub2xvZ2llcyBTLkEuMScwJQYDVQQLEx5D\n" +
                    "ZXJ0dW0gQ2VydGlmaWNhdGlvbiBBdXRob3JpdHkxIjAgBgNVBAMTGUNlcnR1bSBU\n" +
                    "cnVzdGVkIE5ldHdvcmsgQ0EwHhcNMDgxMDIyMTIwNzM3WhcNMjkxMjMxMTIwNzM3\n" +
                    "WjB+MQswCQYDVQQGEwJQTDEiMCAGA1UEChMZVW5pemV0byBUZWNobm9sb2dpZXMg\n" +
                    "Uy5BLjEnMCUGA1UECxMeQ2VydHVtIENlcnRpZmljYXRpb24gQXV0aG9yaXR5MSIw\n" +
                    "IAYDVQQDExlDZXJ0dW0gVHJ1c3RlZCBOZXR3b3JrIENBMIIBIjANBgkqhkiG9w0B\n" +
                    "AQEFAAOCAQ8AMIIBCgKCAQEA4/t9o3K6wvDJFIf1awFO4W5AB7ptJ11/91sts1rH\n" +
                    "UV+rpDKmYYe2bg+G0jACl/jXaVehGDldamR5xgFZrDwxSjh80gTSSyjoIF87B6LM\n" +
                    "TXPb865Px1bVWqeWifrzq2jUI4ZZJ88JJ7ysbnKDHDBy3+Ci6dLhdHUZvSqeexVU\n" +
                    "BBvXQzmtVSjF4hq79MDkrjhJM8x2hZ85RdKknvISjFH4fOQtf/WsX+sWn7Et0brM\n" +
                    "kUJ3TCXJkDhv2/DM+44el1k+1WBO5gUo7Ul5E0u6SNsv+XLTOcr+H9g0cvW0QM8x\n" +
                    "AcPs3hEtF10fuFDRXhmnad4HMyjKUJX5p1TLVIZQRan5SQIDAQABo0IwQDAPBgNV\n" +
                    "HRMBAf8EBTADAQH/MB0GA1UdDgQWBBQIds3LB/8k9sXN7buQvOKEN0Z19zAOBgNV\n" +
                    "HQ8BAf8EBAMCAQYwDQYJKoZIhvcNAQEFBQADggEBAKaorSLOAT2mo/9i0Eidi15y\n" +
                    "sHhE49wcrwn9I0j6vSrEuVUEtRCjjSfeC4Jj0O7eDDd5QVsisrCaQVymcODU0HfL\n" +
                    "I9MA4GxWL+FpDQ3Zqr8hgVDZBqWo/5U30Kr+4rP1mS1FhIrlQgnXdAIv94nYmem8\n" +
                    "J9RHjboNRhx3zxSkHLmkMcScKHQDNP8zGSal6Q10tz6XxnboJ5ajZt3hrvJBW8qY\n" +
                    "VoNzcOSGGtIxQbovvi0TWnZvTuhOgQ4/WwMioBK+ZlgRSssDxLQqKi2WF+A5VLxI\n" +
                    "03YnnZotBqbJ7DnSq9ufmgsnAjUpsUCV5/nonFWIGUbWtzT1fs45mtk48VH3Tyw=\n" +
                    "-----END CERTIFICATE-----\n"
    };

    /**
     * SneakyThrows lets checked exceptions leave verify undeclared; in the launcher nothing
     * catches them, so any failure here ends main before the injector is built.
     */
    @SneakyThrows
    public void verify() {
        // Uses the calling thread's context class loader rather than this class's own loader, so
        // which classpath gets checked depends on the thread that calls verify.
        Optional<URL[]> urls = ClassLoaderUrls.getUrls(Thread.currentThread().getContextClassLoader());
        if (urls.isPresent()) {
            // Parsed once and shared by every URL; because this call sits outside the try, a
            // certificate parse error escapes unwrapped rather than as an
            // ApplicationIntegrityException.
            X509Certificate[] certificates = toCertificates();
            // An empty URL array passes: the loop runs zero times and verify returns normally.
            // Otherwise URLs are checked in the order the class loader lists them.
            for (URL url : urls.get()) {
                try {
                    JarVerifier jarVerifier = new JarVerifier(url);
                    jarVerifier.verify(certificates);
                } catch (Exception e) {
                    // Any failure, including one from the JarVerifier constructor, is wrapped with
                    // its cause and stops the loop; with three URLs where the second fails, the
                    // third is never opened.
                    throw new ApplicationIntegrityException(e);
                }
            }
        } else {
            // An empty Optional, from an unknown loader type or a reflection error, counts as a
            // failure rather than being skipped, so a classpath that cannot be listed stops
            // startup.
            throw new ApplicationIntegrityException("Nie można sprawdzić integralności aplikacji");
        }
    }

    /**
     * Builds one IAIK X509Certificate per PEM string through its byte-array constructor, so the
     * result has one entry per element of certificatePems, three here, in the same order.
     * SneakyThrows lets the constructor's checked parsing exceptions out undeclared.
     */
    @SneakyThrows
    private X509Certificate[] toCertificates() {
        List<X509Certificate> certificates = new ArrayList<>();
        for (String certificatePem : certificatePems) {
            // The PEM text is all ASCII, so UTF-8 gives the same bytes that any ASCII-compatible
            // charset would.
            certificates.add(new X509Certificate(certificatePem.getBytes(StandardCharsets.UTF_8)));
        }
        return certificates.toArray(new X509Certificate[0]);
    }
}
