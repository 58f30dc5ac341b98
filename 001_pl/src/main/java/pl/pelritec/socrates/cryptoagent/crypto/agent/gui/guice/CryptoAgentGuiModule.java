package pl.pelritec.socrates.cryptoagent.crypto.agent.gui.guice;

import com.google.inject.AbstractModule;

/**
 * Moduł odpowiedzialny za wstrzykiwanie zależności w obiektach
 * przedstawiających komponenty GUI.
 */
public class CryptoAgentGuiModule extends AbstractModule {

    /**
     * Metoda inicjująca konfigurację modułu wstrzykiwania zależności.
     */
    @Override
    protected void configure() {
        // brak zdefiniowanych bindingów
    }
}
