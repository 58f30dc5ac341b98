package pl.pelritec.procertum;

import java.util.Properties;

import pl.pelritec.procertum.internal.AutoConfigurator;
import pl.pelritec.procertum.internal.CommonProperties;

/**
 * Klasa bazowa propercji z auto-konfiguracja
 *
 *
 */
public class BaseProperties extends Properties {
    /**
     * These static fields are created when the class loads, so the License constructor runs once
     * before any properties are used.
     */
    private static License license = new License();
    private static AutoConfigurator autoConfigurator = new AutoConfigurator();

    /**
     * Domyslny konstruktor
     */
    public BaseProperties() {
    }

    public BaseProperties(Properties defaults) {
        super(defaults);
    }

    /**
     * Metoda zwraca wartosc podanej wlasciwosci lub wartosc podana jako wartosc domyslna
     *
     * @param key nazwa wlasciwosci
     * @param propertyDefault Wartosc domyslna
     * @return wartosc wlasciwosci
     */
    @Override
    public String getProperty(String key, String propertyDefault) {
        Object lock = null;
        String value = super.getProperty(key);
        if (null == value) {
            // Keys missing here fall back to the shared CommonProperties, and only that lookup
            // applies propertyDefault.
            value = CommonProperties.getInstance().getProperty(key, propertyDefault);
        }
        return value;
    }

    /**
     * Zwraca wartosc obiektu
     * @param key klucz
     * @return wartosc  obiektu
     */
    @Override
    public String getProperty(String key) {
        Object lock = null;
        String value = super.getProperty(key);
        if (null == value) {
            value = CommonProperties.getInstance().getProperty(key);
        }
        return value;
    }

    /**
     * Zwraca wartosc obiektu
     * @param key klucz
     * @return obiekt
     */
    public Object get(String key) {
        Object lock = null;
        // Unlike getProperty, a non-String value stored locally is returned as it is; the fallback
        // always yields a String or null.
        Object value = super.get(key);
        if (null == value) {
            value = CommonProperties.getInstance().getProperty(key);
        }
        return value;
    }

    /**
     * Ustawia wartosc
     * @param key klucz
     * @param value wartosc
     */
    public void set(String key, Object value) {
        put(key, value);
    }
}
