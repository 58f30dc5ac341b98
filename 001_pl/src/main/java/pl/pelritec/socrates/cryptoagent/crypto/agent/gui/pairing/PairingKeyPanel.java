package pl.pelritec.socrates.cryptoagent.crypto.agent.gui.pairing;

import com.google.inject.Inject;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.inject.Singleton;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.ButtonPanel;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.CryptoAgentBasePanel;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.DefaultButton;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.Waitable;
import pl.pelritec.socrates.cryptoagent.messages.MessageUtil;

/**
 * Klasa formatki z prezentacją danych operacji sparowania.
 */
@Singleton
public class PairingKeyPanel
        extends CryptoAgentBasePanel
        implements Waitable, DefaultButton {

    /** Identyfikator wersji klasy ze względu na możliwość serializacji. */
    private static final long serialVersionUID = 5669222466211006155L;

    /** Nazwy preferowanych czcionek o stałej szerokości dla klucza sparowania. */
    private static final String[] KEY_FONT_NAMES = new String[]{
            "Courier New",
            "Monospaced"
    };

    /**
     * Obiekt umożliwiający zgłaszanie logów.
     */
    private final Logger log = LoggerFactory.getLogger(PairingKeyPanel.class);

    /** Obiekt umożliwiający blokowanie i zwalnianie wywołania operacji. */
    private final Object lock = new Object();

    /** Lokalizowane elementy komunikatów wyświetlanych użytkownikowi. */
    private final ResourceBundle bundle;


    /**
     * Flaga przyjętego klucza sparowania.
     */
    private boolean isPaired = false;

    /**
     * Flaga udzielenia odpowiedzi przez użytkownika, chroniona przez lock.
     */
    private boolean answered = false;


    /**
     * Panel przycisków formularza.
     */
    private ButtonPanel buttonPanel;

    /**
     * Przycisk kopiowania klucza do schowka.
     */
    private JButton copyButton;

    /**
     * Element przewijania klucza.
     */
    private JScrollPane jScrollPane;

    /**
     * Pole tekstowe klucza.
     */
    private JTextArea pairingKey;

    /**
     * Nagłówek klucza.
     */
    private JLabel pairingKeyLabel;


    /**
     * Konstruktor bezparametrowy klasy.
     * Jego dzialanie sprowadza się do wywołania konstruktora
     * z lokalizacją angielską.
     */
    public PairingKeyPanel() {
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
    public PairingKeyPanel(Locale locale) {
        // The bundle is assigned first because initComponents reads getBundle() for every label,
        // button text and child panel locale.
        this.bundle = MessageUtil.getBundle(locale);

        // Inicjalizacja komponentow
        initComponents();

        // Dodanie nasluchiwaczy obslugi na przyciskach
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
        java.awt.GridBagConstraints gridBagConstraints;

        pairingKeyLabel = new javax.swing.JLabel();
        buttonPanel = new ButtonPanel(getBundle().getLocale());
        jScrollPane = new javax.swing.JScrollPane();
        pairingKey = new javax.swing.JTextArea();
        copyButton = new javax.swing.JButton();

        setLayout(new java.awt.GridBagLayout());

        pairingKeyLabel.setFont(getLabelFont()); // NOI18N
        pairingKeyLabel.setText(getBundle().getString("gui.label.pairingKey")); // NOI18N
        pairingKeyLabel.setAlignmentY(0.0F);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTHWEST;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(30, 10, 10, 10);
        add(pairingKeyLabel, gridBagConstraints);
        pairingKeyLabel.getAccessibleContext().setAccessibleName("");

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        add(buttonPanel, gridBagConstraints);

        jScrollPane.setBorder(null);
        // With both scrollbars disabled and line wrap on, a key longer than two rows of 20 columns
        // is clipped in the view; the full value is still in the tooltip and is what gets copied.
        jScrollPane.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        jScrollPane.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);

        pairingKey.setEditable(false);
        pairingKey.setColumns(20);
        pairingKey.setFont(getKeyFont());
        pairingKey.setLineWrap(true);
        pairingKey.setRows(2);
        pairingKey.setBorder(null);
        // The disabled text colour is tied to the normal foreground so the read-only key does not
        // look greyed out.
        pairingKey.setDisabledTextColor(pairingKey.getForeground());
        jScrollPane.setViewportView(pairingKey);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 0, 10);
        add(jScrollPane, gridBagConstraints);

        copyButton.setFont(getTextFont());
        copyButton.setText(getBundle().getString("gui.button.copy.toClipboard")); // NOI18N
        copyButton.setFocusPainted(false);
        copyButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                copyButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 30, 0);
        add(copyButton, gridBagConstraints);
    }


    /**
     * Implementacja przycisku kopiowania klucza sparowania do schowka systemu.
     *
     * @param evt zdarzenie naciśnięcia przycisku.
     */
    private void copyButtonActionPerformed(java.awt.event.ActionEvent evt) {
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        // The whole text of the field is copied, not only a selection; a null owner means no
        // callback when the clipboard content is replaced.
        Transferable transferable = new StringSelection(pairingKey.getText());
        clipboard.setContents(transferable, null);
    }


    /**
     * Metoda dodająca nasłuchiwaczy zdarzeń dla każdego z przycisków.
     */
    private void addButtonsActionListener() {
        buttonPanel.addApproveActionListener(new ActionListener() {
            /**
             * Obsługa przejścia dalej (zaakceptowania).
             * Opuszczenie formatki następuje po walidacji wpisanych danych.
             *
             * @param evt obiekt zdarzenia
             */
            @Override
            public void actionPerformed(ActionEvent evt) {
                if (validateInputData()) {
                    // Ustalenie flagi akceptacji sparowania urządzeń
                    isPaired = true;

                    // isPaired is written before the waiting thread is woken, so the value is
                    // already set when that thread calls isPaired().
                    notifyLock();
                }
            }
        });

        buttonPanel.addCancelActionListener(new ActionListener() {
            /**
             * Obsługa przycisku anulowania.
             *
             * @param evt obiekt zdarzenia
             */
            @Override
            public void actionPerformed(ActionEvent evt) {
                // Ustalenie flagi odrzucenia sparowania urządzeń
                isPaired = false;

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
     * Metoda służąca do walidacji podawanych danych w formatce.
     * Aktualna implementacja nie przewiduje wpisywanych danych i zawsze
     * zwraca wartość true.
     *
     * @return true dla poprawonych danych wejściowych, false w przeciwnym razie
     */
    private boolean validateInputData() {
        // Always true, so approving always sets isPaired and releases the waiting thread.
        return true;
    }


    /**
     * Metoda ustawiająca za pośrednictwem interfejsu pole klucza sparowania.
     *
     * @param pairingKeyDigest klucz sparowania
     */
    public void setPairingKeyDigest(String pairingKeyDigest) {
        // The same digest is placed in the tooltip so the full key can be read even when it does
        // not fit in the visible rows.
        pairingKey.setText(pairingKeyDigest);
        pairingKey.setToolTipText(pairingKeyDigest);
        // A new pairing starts here, so an answer left from an earlier one is discarded.
        synchronized (lock) {
            answered = false;
        }
    }


    /**
     * Metoda sprawdzająca czy operacja sparowania urządzeń zakończyła się
     * sukcesem.
     *
     * @return true dla sukcesu, false w przeciwnym razie.
     */
    public boolean isPaired() {
        return this.isPaired;
    }


    /**
     * Wyznaczenie czcionki o stałej szerokości dla pola klucza sparowania.
     *
     * @return czcionka używana w polu klucza.
     */
    public Font getKeyFont() {
        // The names in KEY_FONT_NAMES are tried in order and the first installed family is used.
        String foundedFontName = null;
        for (String font : KEY_FONT_NAMES) {
            foundedFontName = checkFont(font);

            if (foundedFontName != null) {
                break;
            }
        }

        Font textFont = getTextFont();
        // A found monospaced family is drawn one point larger than the text font, for example 12
        // becomes 13; without a match the text font is reused at its own size.
        return (foundedFontName != null)
                ? new Font(foundedFontName, textFont.getStyle(), textFont.getSize() + 1)
                : new Font(textFont.getFontName(), textFont.getStyle(), textFont.getSize());
    }


    /**
     * Metoda sprawdzająca czy krój czcionki o podanej nazwie jest dostępny.
     *
     * @return nazwa dostępnego kroju czcionki lub null.
     */
    private String checkFont(String fontLookupName) {
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        // The list of installed font families is fetched again on every call.
        List<String> fonts = Arrays.asList(ge.getAvailableFontFamilyNames());

        for (String font : fonts) {
            // Matching ignores case, and the name is returned as the system spells it so that the
            // Font constructor resolves it.
            if (font.equalsIgnoreCase(fontLookupName)) {
                return font;
            }
        }

        return null;
    }


    /**
     * Metoda uruchamiająca wznowienie działania wątku obsługującego.
     */
    private void notifyLock() {
        // notify requires holding the monitor of lock; it wakes at most one thread blocked in
        // waitForIt. If nothing is waiting yet, the answered flag keeps the signal for the
        // waitForIt call of the same pairing.
        synchronized (lock) {
            answered = true;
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
                // wait releases lock until notifyLock runs. The loop re-checks the answered flag,
                // so a spurious wakeup does not return early; the flag is consumed afterwards.
                while (!answered) {
                    lock.wait();
                }
                answered = false;
            }
            log.debug("Otrzymano zezwolenie z semafora");
        } catch (InterruptedException e) {
            // After an interrupt the pairing is treated as rejected and the interrupt flag is
            // restored.
            isPaired = false;
            Thread.currentThread().interrupt();
            log.error("", e);
        }
    }
}
