package pl.pelritec.procertum.x509;

/**
 * Klasa zapewniająca dostęp do instancji
 * obiektów typu UniX509
 */
public class UniX509Factory {

    /**
     * Pobranie instancji obiektu typu UniX509
     * 
     * @return Obiekt typu UniX509
     */
    public static UniX509 getInstance() {
        // A new instance is created on every call; no instance is shared between callers.
        return new UniX509Impl();
    }
}
