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
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.ChangeSecureCode;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.CryptoAgentBasePanel;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.DefaultButton;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.PinOrPukPanel;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.PinPanel;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.Waitable;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.model.SimpleTokenInfo;
import pl.pelritec.socrates.cryptoagent.messages.MessageUtil;

/**
 * Klasa formatki zmiany PIN.
 */
@Singleton
public class ChangePinPanel
        extends CryptoAgentBasePanel
        implements Waitable, DefaultButton, IPinPanel {

    /** Identyfikator wersji klasy ze względu na możliwość serializacji. */
    private static final long serialVersionUID = -3349388602378912221L;


    /**
     * Obiekt umożliwiający zgłaszanie logów.
     */
    private final Logger log = LoggerFactory.getLogger(ChangePinPanel.class);

    /** Obiekt umożliwiający blokowanie i zwalnianie wywołania operacji. */
    private final Object lock = new Object();

    /** Znacznik zwolnienia wątku operacji, chroniony przez lock. */
    private boolean released;

    /** Lokalizowane elementy komunikatów wyświetlanych użytkownikowi. */
    private final ResourceBundle bundle;


    /**
     * Obiekt definiujący kody zmiany PIN.
     */
    private ChangeSecureCode changeSecureCode;

    /**
     * Informacje posiadane o tokenie.
     */
    private SimpleTokenInfo tokenInfo;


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
     * Pola wejściowe dla nowego PIN.
     */
    private PinPanel pinPanel;


    /**
     * Konstruktor bezparametrowy klasy.
     * Jego dzialanie sprowadza się do wywołania konstruktora
     * z lokalizacją angielską.
     */
    public ChangePinPanel() {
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
    public ChangePinPanel(Locale locale) {
        this.bundle = MessageUtil.getBundle(locale);

        // Inicjalizacja komponentow
        initComponents();

        init();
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
     * Rejestracja nasłuchiwaczy zdarzeń fokusa, pól i przycisków.
     */
    private void init() {
        // Children must already exist, so init runs only after initComponents has built
        // pinOrPukPanel, pinPanel and buttonPanel.
        addFocusListeners(() -> addFieldFocus());

        pinOrPukPanel.addFieldListeners(
                () -> enableApproveButtonIfPinsAvalible()
        );

        pinPanel.addFieldsListeners(
                () -> enableApproveButtonIfPinsAvalible()
        );

        addButtonsActionListener();
    }


    /**
     * Metoda pobierająca obiekt zawierający informacje o zlokalizowanych
     * komunikatach wyświetlanych na formatce.
     */
    public ResourceBundle getBundle() {
        return bundle;
    }


    /**
     * Metoda pobierająca obiekt definiujący kody zmiany PIN.
     *
     * @return obiekt definiujący kody zmiany
     */
    public ChangeSecureCode getSecureCodes() {
        return changeSecureCode;
    }


    /**
     * Inicjalizacja komponentów.
     */
    private void initComponents() {
        infoPanel = new CardInfoPanel(getBundle().getLocale());
        buttonPanel = new ButtonPanel(getBundle().getLocale());
        pinPanel = new PinPanel(getBundle().getLocale());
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
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        add(buttonPanel, gridBagConstraints);
        buttonPanel.getAccessibleContext().setAccessibleName("");

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        add(pinPanel, gridBagConstraints);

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
    private void enableApproveButtonIfPinsAvalible() {
        buttonPanel.setApproveEnabled(validateInputData());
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
                if (validateInputData()) {
                    /**
                     * Pobranie wprowadzonych pinów.
                     */
                    changeSecureCode =
                            new ChangeSecureCode(
                                pinOrPukPanel.getSecureCode(),
                                pinPanel.getNewPinSecureCode());

                    /**
                     * Wyczyszczenie ekranów pin.
                     */
                    clearPinInputs();

                    /**
                     * Uruchomienie ew. czekającego wątku operacji.
                     */
                    notifyLock();
                }
            }
        });

        buttonPanel.addCancelActionListener(new ActionListener() {
            /**
             * Obsługa przerwania wprowadzania i próby zmiany PIN.
             *
             * @param evt obiekt zdarzenia
             */
            @Override
            public void actionPerformed(ActionEvent evt) {
                /**
                 * Czyszczenie.
                 */
                if (changeSecureCode != null) {
                    // The previous codes are cleared before the reference is dropped, and
                    // getSecureCodes then returns null, which is how the waiting thread sees a
                    // cancel.
                    changeSecureCode.clear();
                }
                changeSecureCode = null;

                /**
                 * Wyczyszczenie ekranów pin.
                 */
                clearPinInputs();

                /**
                 * Uruchomienie ew. czekającego wątku operacji.
                 */
                notifyLock();
            }
        });
    }


    /**
     * Metoda czyszcząca pole wprowadzenia PIN i PUK oraz wskaźniki rodzaju
     * prezentowanego wiersza informacyjnego.
     */
    private void clearPinInputs() {
        pinOrPukPanel.clearInput();

        pinPanel.setDefaultInfoText(tokenInfo);
        pinPanel.clearPinInputs();
    }


    /**
     * Metoda służąca do walidacji podawanych danych w formatce.
     * Wymagana jest niepusta wartość PIN lub PUK oraz odpowiednia długość
     * dla PIN.
     *
     * @return true dla poprawonych danych wejściowych, false w przeciwnym razie
     */
    private boolean validateInputData() {
        // The info text is reset first so a stale error message is replaced whenever validation
        // runs, and only the first failing check writes its error.
        pinPanel.setDefaultInfoText(tokenInfo);

        if (!pinOrPukPanel.validateNotEmpty()) {
            pinPanel.setErrorMessage(pinOrPukPanel.getEmptyMessage(true));
            return false;
        }

        // Length is checked against tokenInfo limits; before setTokenInfo has been called,
        // tokenInfo is null and is passed through as is.
        if (!pinOrPukPanel.validateCorrectLength(tokenInfo)) {
            pinPanel.setErrorMessage(pinOrPukPanel.getIncorrectLengthPinMessage());
            return false;
        }

        return pinPanel.validateInputData(tokenInfo);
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
        pinPanel.setTokenInfo(tokenInfo, true);
        // tokenInfo is stored after the child panels receive it; validation run by listeners in
        // between still sees the previous token.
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
        // Only one waiting thread is woken; a signal sent before waitForIt is kept until consumed
        // or until setTokenInfo starts the next operation.
        synchronized (lock) {
            released = true;
            lock.notify();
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
                // The condition loop ignores spurious wakeups until approve or cancel is signalled.
                while (!released) {
                    lock.wait();
                }
                released = false;
            }
            log.debug("Otrzymano zezwolenie z semafora");
        } catch (InterruptedException e) {
            // After an interrupt the method returns as if released; the caller then reads whatever
            // codes are currently held.
            log.error("", e);
        }
    }
}
