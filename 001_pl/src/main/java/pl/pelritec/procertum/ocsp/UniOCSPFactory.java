package pl.pelritec.procertum.ocsp;

/**
 * Fabryka obiektow {@link UniOCSP}.
 */
public class UniOCSPFactory {

    private UniOCSPFactory() {
    }

    /**
     * @return nowa instancja UniOCSP
     */
    public static UniOCSP getInstance() {
        // Each call returns a new instance; nothing is cached or shared.
        return new UniOCSPImpl();
    }
}
