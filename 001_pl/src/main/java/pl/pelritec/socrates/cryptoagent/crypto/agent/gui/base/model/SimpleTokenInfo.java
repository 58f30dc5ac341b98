package pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.model;

/**
 * Interfejs prezentujący model informacji o tokenie.
 */
public interface SimpleTokenInfo {

    /**
     * Metoda sprawdzająca czy liczba pozostałych prób PIN jest niska.
     * W przypadku gdy nie pobrano liczby pozostałych prób zawsze zostanie
     * zwrócona wartość false.
     *
     * @return stan czy poziom liczby niskiej liczby pozostałych prób PIN.
     */
    boolean isUserPinCountLow();


    /**
     * Metoda sprawdzająca czy liczba pozostałych prób PIN jest równa 1.
     * W przypadku gdy nie pobrano liczby pozostałych prób zawsze zostanie
     * zwrócona wartość false.
     *
     * @return stan czy poziom liczby niskiej liczby pozostałych prób PIN.
     */
    boolean isUserPinFinalTry();


    /**
     * Metoda sprawdzająca czy dla PIN użytkownika osiągnięto limit prób.
     * W przypadku gdy nie pobrano liczby pozostałych prób zawsze zostanie
     * zwrócona wartość false.
     *
     * @return stan czy PIN użytkownika został zablokowany.
     */
    boolean isUserPinLocked();


    /**
     * Metoda zwracająca numer seryjny karty.
     *
     * @return numer seryjny karty
     */
    String getSerialNumber();


    /**
     * Metoda zwracająca minimalną długość PIN.
     *
     * @return minimalna długość PIN
     */
    long getMinPinLen();


    /**
     * Metoda zwracająca maksymalną dłogość PIN.
     *
     * @return maksymalna dłogość PIN
     */
    long getMaxPinLen();


    /**
     * Metoda zwracająca etykietę tokena.
     *
     * @return etykieta tokena
     */
    String getLabel();


    /**
     * Metoda zwracająca nazwę tokena.
     *
     * @return nazwa tokena
     */
    String getType();


    /**
     * Metoda zwracająca aktualnie ustawiony profil tokena.
     *
     * @return nazwa aktualnego profilu tokena
     */
    String getQualifiedProfile();


    /**
     * Metoda zwracająca id producenta tokena.
     *
     * @return id producenta
     */
    String getManufacturerID();

}
