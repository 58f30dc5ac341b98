package pl.pelritec.procertum.ocsp;

import iaik.cms.CMSException;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.OCSPResponse;

/**
 * Narzedzia do odpowiedzi OCSP.
 */
public class OCSPUtils {

    private OCSPUtils() {
    }

    /**
     * Odczytuje podstawowa odpowiedz OCSP z bajtow pelnej odpowiedzi (OCSPResponse), a gdy nie sa
     * nia - z bajtow samej odpowiedzi BasicOCSPResponse.
     *
     * @param ocspBytes zakodowana odpowiedz OCSP
     * @return podstawowa odpowiedz OCSP
     * @throws CMSException gdy bajty nie sa zadna z tych odpowiedzi
     */
    public static BasicOCSPResponse getBasicOCSPResponseFromBytes(byte[] ocspBytes) throws CMSException {
        try {
            OCSPResponse response = new OCSPResponse(ocspBytes);
            // A full response carrying some other response type falls through to the
            // BasicOCSPResponse attempt.
            if (response.getResponse() instanceof BasicOCSPResponse) {
                return (BasicOCSPResponse) response.getResponse();
            }
        } catch (Exception e) {
            // to nie jest pelna odpowiedz OCSP - probujemy BasicOCSPResponse
        }
        try {
            return new BasicOCSPResponse(ocspBytes);
        } catch (Exception e) {
            // Only the second attempt's message is kept; the reason the first parse failed is
            // discarded.
            throw new CMSException("Niepoprawna odpowiedz OCSP: " + e.getMessage());
        }
    }
}
