package pl.pelritec.procertum.util;

/**
 * Interfejs do dostawcy wiadomości.
 */
public interface MessageProvider {

    /**
     * Pobiera wiadomość o podanym kodzie.
     * @param code
     *            kod wiadomości
     * @return tekst wiadomości
     */
    String getMessage(String code);

    /**
     * Pobiera wiadomość na podstawie kodu z parametrem.
     * @param code
     *            kod wiadomości
     * @param param
     *            parametr
     * @return tekst wiadomości
     */
    String getMessage(String code, String param);

    /**
     * Pobiera wiadomość na podstawie kodu z parametrami.
     * @param code
     *            kod wiadomości
     * @param params
     *            parametry
     * @return tekst wiadomości
     */
    String getMessage(String code, String params[]);
    
    /**
     * Pobiera wiadomość na podstawie kodu z parametrami.
     * 
     * @param code kod wiadomości
     * @param startParams parametr początkowy
     * @param endParams parametry końcowe
     * @return tekst wiadomości
     */
    String getMessage(String code, String startParams, String[] endParams);
}
