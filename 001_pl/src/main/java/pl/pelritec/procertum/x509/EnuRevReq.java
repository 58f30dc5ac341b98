package pl.pelritec.procertum.x509;

/**
 * Wymagany sposob sprawdzania odwolania certyfikatu (EnuRevReq z ETSI TR 102 272):
 * clrCheck(0), ocspCheck(1), bothCheck(2), eitherCheck(3), noCheck(4), other(5).
 */
public enum EnuRevReq {
    /** sprawdzenie na liscie CRL */
    clrCheck,
    /** sprawdzenie w OCSP */
    ocspCheck,
    /** sprawdzenie w CRL i OCSP */
    bothCheck,
    /** sprawdzenie w CRL lub OCSP */
    eitherCheck,
    /** bez sprawdzania */
    noCheck;

    /**
     * Zamienia wartosc liczbowa z polityki podpisu na wymaganie. Wartosci noCheck(4), other(5) i
     * nieznane daja null, czyli "wymaganie nie okreslone" - wolajacy przyjmuje wtedy swoja regule
     * domyslna.
     *
     * @param value wartosc EnuRevReq z polityki podpisu
     * @return wymaganie lub null
     */
    public static EnuRevReq fromInt(int value) {
        // Values 0 to 3 follow declaration order, but 4 gives null although noCheck is declared,
        // so values()[value] would change the result.
        switch (value) {
            case 0: return clrCheck;
            case 1: return ocspCheck;
            case 2: return bothCheck;
            case 3: return eitherCheck;
            default: return null;
        }
    }
}
