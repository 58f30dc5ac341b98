package pl.pelritec.procertum.util.ocsp;

import iaik.asn1.CodingException;
import iaik.x509.ocsp.BasicOCSPResponse;

import java.util.Collection;
import java.util.List;

/**
 * Metody do pobierania informacji o danych zawartych w odpowiedzi OCSP.
 *
 */
public class OCSPInfoUtil {


    /**
     * Dla danej odpowiedzi OCSP zwraca sformatowany napis zawierający informacje nt. responderID oraz ProducedAt.
     *
     * @param ocspResp - odpowiedź OCSP, jeżeli null, zwraca "null"
     *
     * @return sformatowany ciąg postaci:
     *
     * responder: &lt;nazwa respondera&gt;; producedAt: &lt;data&gt;
     *
     * lub "&lt;Coding error&gt;" gdy odpowiedzi nie udało się zdekodować
     *
     */
    public static String getResponderNameAndProducedAt(byte[] ocspResp) {
        // A null response yields the text "null" instead of throwing, so the collection overloads
        // can print null entries.
        if (null == ocspResp) {
            return "null";
        }
        String result = null;
        try {
            BasicOCSPResponse brs = new BasicOCSPResponse(ocspResp);
            result = "responder: " + brs.getResponderID().getName() + "; producedAt: " + brs.getProducedAt();
        } catch (CodingException ex) {
            // A response that fails to decode yields a placeholder instead of an exception, so one
            // corrupt entry does not hide the rest.
            result = "<Coding error>";
        }
        return result;

    }

    /***
     * Dla listy kolekcji odpowiedzi OCSP zwraca łańcuch będący konkatenacją opisów kolekcji
     * (oddzielonych "; "), ujętą w nawiasy kwadratowe.
     *
     * @param ocspResps - lista kolekcji odpowiedzi OCSP
     *
     * @return łańcuch; dla null => "null"
     */
    public static String getResponderNameAndProducedAt(List<Collection<byte[]>> ocspResps) {
        if (null == ocspResps) {
            return "null";
        }

        // An empty list yields "[]". Entries are joined with "; ", so two collections give
        // "[[...]; [...]]".
        StringBuilder sb = new StringBuilder("[");
        boolean isFirst = true;
        //lista odpowiedzi OCSP
        for (Collection<byte[]> ocsps : ocspResps) {
            if (!isFirst) {
                sb.append("; ");
            }
            // This resolves to the Collection overload, so each inner collection appears in its
            // own brackets.
            sb.append(getResponderNameAndProducedAt(ocsps));
            isFirst = false;
        }
        sb.append("]");
        return sb.toString();
    }

    /***
     * Dla kolekcji odpowiedzi OCSP zwraca łańcuch będący konkatenacją elementów postaci
     *
     * responder: &lt;nazwa respondera&gt;; producedAt: &lt;data&gt;
     *
     * (oddzielonych "; "), ujętą w nawiasy kwadratowe.
     *
     * @param ocsps - kolekcja odpowiedzi OCSP
     * @return łańcuch, jeżeli null => "null"
     */
    public static String getResponderNameAndProducedAt(Collection<byte[]> ocsps) {
        if (null == ocsps) {
            return "null";
        }

        StringBuilder sb = new StringBuilder("[");
        boolean isFirst = true;
        //pojedyncza odpowiedź OCSP
        for (byte[] ocsp : ocsps) {
            if (!isFirst) {
                sb.append("; ");
            }
            // This resolves to the byte[] overload, so a null element prints as "null".
            sb.append(getResponderNameAndProducedAt(ocsp));
            isFirst = false;
        }
        sb.append("]");
        return sb.toString();
    }

}
