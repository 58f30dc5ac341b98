package pl.pelritec.socrates.cryptoagent.crypto.agent.gui.pin;

import com.google.inject.Inject;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.inject.Singleton;
import javax.swing.JRootPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.socrates.cryptoagent.crypto.agent.base.IPinPanel;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.ButtonPanel;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.CardInfoPanel;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.CryptoAgentBasePanel;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.DefaultButton;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.PinOrPukPanel;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.SecureCode;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.Waitable;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.model.SimpleTokenInfo;
import pl.pelritec.socrates.cryptoagent.messages.MessageUtil;

/**
 * Klasa formatki wprowadzania PIN.
 */
@Singleton
public class SimplePinPanel
        extends CryptoAgentBasePanel
        implements Waitable, DefaultButton, IPinPanel {

    /** Identyfikator wersji klasy ze względu na możliwość serializacji. */
    private static final long serialVersionUID = 1L;


    /**
     * Obiekt umożliwiający zgłaszanie logów.
     */
    private final Logger log = LoggerFactory.getLogger(SimplePinPanel.class);

    /** Obiekt umożliwiający blokowanie i zwalnianie wywołania operacji. */
    private final Object lock = new Object();

    /** Flaga zwolnienia oczekującego wątku, chroniona przez lock. */
    private boolean released;

    /** Lokalizowane elementy komunikatów wyświetlanych użytkownikowi. */
    private final ResourceBundle bundle;


    /**
     * Informacje posiadane o tokenie.
     */
    private SimpleTokenInfo tokenInfo;

    /**
     * Wprowadzony PIN.
     */
    private SecureCode pin;


    /**
     * Przyciski panelu z formatką.
     */
    private ButtonPanel buttonPanel;

    /**
     * Fragment prezentacji informacji o karcie.
     */
    private CardInfoPanel infoPanel;

    /**
     * Pole wejściowe dla PIN.
     */
    private PinOrPukPanel pinOrPukPanel;


    /**
     * Konstruktor bezparametrowy klasy.
     * Jego dzialanie sprowadza się do wywołania konstruktora
     * z lokalizacją angielską.
     */
    public SimplePinPanel() {
        this(Locale.ENGLISH);
    }


    /**
     * Konstruktor klasy odpowiedzialny za przyjmowanie z zewnątrz konfiguracji
     * prezentowanej lokalizacji formatki.
     *
     * @param locale prezentowana lokalizacja modułu.
     *
     * @see MessageUtil
     */
    @Inject
    public SimplePinPanel(Locale locale) {
        this.bundle = MessageUtil.getBundle(locale);

        // Inicjalizacja komponentow
        initComponents();

        // Registration happens in the constructor after initComponents, so pinOrPukPanel and
        // buttonPanel already exist.
        addFocusListeners(() -> addFieldFocus());

        pinOrPukPanel.addFieldListeners(
                () -> enableOkButton()
        );

        addButtonsActionListener();
    }


    /**
     * Metoda rejestracji przycisku domyślnego dla panelu.
     * Odwołanie się do odpowiedniej metody dla przycisków.
     *
     * @param rootPane obiekt przyjmujący przycisk domyślny.
     */
    @Override
    public void addDefaultButton(JRootPane rootPane) {
        buttonPanel.addDefaultButton(rootPane);
    }


    /**
     * Inicjalizacja komponentów.
     */
    private void initComponents() {
        infoPanel = new CardInfoPanel(getBundle().getLocale());
        buttonPanel = new ButtonPanel(getBundle().getLocale());
        pinOrPukPanel = new PinOrPukPanel(getBundle().getLocale());
        java.awt.GridBagConstraints gridBagConstraints;

        setLayout(new GridBagLayout());

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        add(infoPanel, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        add(buttonPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.SOUTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        add(pinOrPukPanel, gridBagConstraints);
    }


    /**
     * Metoda ustawiająca parametrą zezwalającą na wykonanie operacji
     * w zależności od wprowadzonego PIN.
     */
    private void enableOkButton() {
        // Only length against tokenInfo decides whether approve is enabled; emptiness is not
        // checked on its own here, unlike in ChangePinPanel.
        buttonPanel.setApproveEnabled(pinOrPukPanel.validateCorrectLength(tokenInfo));
    }


    /**
     * Metoda dodająca nasłuchiwaczy zdarzeń dla każdego z przycisków.
     */
    private void addButtonsActionListener() {
        buttonPanel.addApproveActionListener(new ActionListener() {
            /**
             * Obsługa zatwierdzenia PIN i przejście do dalszej części
             * realizacji żądania.
             *
             * @param evt obiekt zdarzenia
             */
            @Override
            public void actionPerformed(ActionEvent evt) {
                // Validation is repeated on approve because the Enter default button can fire
                // without a prior field change.
                if (pinOrPukPanel.validateCorrectLength(tokenInfo)) {
                    /**
                     * Pobranie wprowadzonego PIN.
                     */
                    pin = pinOrPukPanel.getSecureCode();

                    /**
                     * Wyczyszczenie ekranów pin.
                     */
                    pinOrPukPanel.clearInput();

                    /**
                     * Uruchomienie ew. czekającego wątku operacji.
                     */
                    notifyLock();
                }
            }
        });

        buttonPanel.addCancelActionListener(new ActionListener() {
            /**
             * Obsługa przerwania wprowadzania PIN.
             *
             * @param evt obiekt zdarzenia
             */
            @Override
            public void actionPerformed(ActionEvent evt) {
                // A null PIN is how the waiting thread tells a cancel apart from an approval.
                // Unlike ChangePinPanel, any previously held code is only dereferenced, not
                // cleared.
                pin = null;

                /**
                 * Wyczyszczenie ekranów pin.
                 */
                pinOrPukPanel.clearInput();

                /**
                 * Uruchomienie ew. czekającego wątku operacji.
                 */
                notifyLock();
            }
        });
    }


    /**
     * Metoda pobierająca obiekt zawierający informacje o zlokalizowanych
     * komunikatach wyświetlanych na formatce.
     */
    public ResourceBundle getBundle() {
        return bundle;
    }


    /**
     * Metoda pobierająca informacje o tokenie.
     *
     * @return obiekt opisujący token
     */
    public SimpleTokenInfo getTokenInfo() {
        return tokenInfo;
    }


    /**
     * Metoda pobierająca podany PIN.
     *
     * @return podany PIN
     */
    public SecureCode getPin() {
        return pin;
    }


    /**
     * Metoda ustawiająca niezbędne informację o karcie prezentowane
     * na formatce w procesie interakcji z użytkownikiem.
     *
     * @param tokenInfo informacja o tokenie
     */
    public void setTokenInfo(SimpleTokenInfo tokenInfo) {
        /**
         * Zablokowanie przycisku zatwierdzenia.
         */
        buttonPanel.setApproveEnabled(false);

        infoPanel.setTokenInfo(tokenInfo);
        pinOrPukPanel.setPinTokenInfo(tokenInfo);
        // tokenInfo is stored last, so enableOkButton sees the new limits only after this
        // assignment.
        this.tokenInfo = tokenInfo;
        // A new operation starts here, so a release left from an earlier one is discarded.
        synchronized (lock) {
            released = false;
        }
    }


    /**
     * Metoda zapewniająca ustawienie fokusa na wpisanie wartości PIN.
     */
    @Override
    public void addFieldFocus() {
        pinOrPukPanel.addFieldFocus();
    }


    /**
     * Metoda uruchamiająca wznowienie działania wątku obsługującego.
     */
    private void notifyLock() {
        synchronized (lock) {
            released = true;
            lock.notifyAll();
        }
    }


    /**
     * Metoda wstrzymująca działanie wątku wywołującego.
     */
    @Override
    public void waitForIt() {
        try {
            log.debug("Oczekiwanie na semafor");
            synchronized (lock) {
                // wait loops on the released flag, which is consumed once the thread proceeds.
                while (!released) {
                    lock.wait();
                }
                released = false;
            }
            log.debug("Otrzymano zezwolenie z semafora");
        } catch (InterruptedException e) {
            // An interrupt is logged and swallowed, and the caller continues with the current pin
            // value.
            log.error("", e);
        }
    }
}
