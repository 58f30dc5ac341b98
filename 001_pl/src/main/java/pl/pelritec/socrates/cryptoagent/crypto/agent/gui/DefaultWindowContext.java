/*
 * Implements the window operations the rest of the program uses, on top of the main window. Three
 * fixed panels, for entering a PIN, changing a PIN and confirming a pairing key, are registered as
 * cards once, at construction. Each show method fills its panel, makes the panel's button the root
 * pane's default button, and blocks in showCardAndWait until the panel signals completion,
 * returning the value the panel then holds. Message, progress, show and hide calls are queued to
 * the event thread; showMainWindow also keeps the window on top for a few seconds and then gives
 * focus to the visible PIN panel.
 */
package pl.pelritec.socrates.cryptoagent.crypto.agent.gui;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.lang.reflect.InvocationTargetException;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.swing.JFrame;
import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.socrates.cryptoagent.crypto.agent.base.IPinPanel;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.ChangeSecureCode;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.SecureCode;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.WindowContext;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.model.SimpleTokenInfo;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.pairing.PairingKeyPanel;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.pin.ChangePinPanel;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.pin.SimplePinPanel;

/**
 * Domyślna implementacja {@link WindowContext}.
 * <p>
 * Dla każdego kontekstu istnieje jeden panel wizualny i jedna metoda. Metoda tworzy lub 
 * uzupełnia wizualną reprezentację komponentu zgodnie z podanymi danymi, uaktywnia i czeka
 * na zsynchronizowane wywołanie.
 *
 */
@Singleton
public class DefaultWindowContext implements WindowContext {

	/**
	 * Card names under which the three panels are registered and shown.
	 */
	private static final String PANEL_PIN = "PIN"; 
	private static final String PANEL_CHANGE_PIN = "CHANGE_PIN"; 
	private static final String PANEL_PAIRING_KEY = "PAIRING_KEY"; 
	
	/**
	 * Czas ustawienia okna na wierzchu.
	 */
	private static final long FORCE_STAY_ON_TOP_PERIOD = TimeUnit.SECONDS.toMillis(3);
	
	private final Logger log = LoggerFactory.getLogger(DefaultWindowContext.class);
	
	private final CryptoAgentGUI mainWindow;

	private final SimplePinPanel simplePinPanel;
	private final ChangePinPanel changePinPanel;
	private final PairingKeyPanel pairingKeyPanel;

	/**
	 * Inicjalizuje klasę. 
	 */
	@Inject
	public DefaultWindowContext(final CryptoAgentGUI mainWindow, final SimplePinPanel simplePinPanel, final ChangePinPanel changePinPanel, final PairingKeyPanel pairingKeyPanel) {
		// Only two panels are checked here, but addCard also rejects a null panel, so a null one
		// fails in the constructor too.
		Objects.requireNonNull(mainWindow);
		Objects.requireNonNull(simplePinPanel);
		
		this.mainWindow = mainWindow;
		this.simplePinPanel = simplePinPanel;
		this.changePinPanel = changePinPanel;
		this.pairingKeyPanel = pairingKeyPanel;

		// addCard queues each addition to the event thread, so the cards appear shortly after
		// construction rather than at once.
		this.mainWindow.addCard(simplePinPanel, PANEL_PIN);
		this.mainWindow.addCard(changePinPanel, PANEL_CHANGE_PIN);
		this.mainWindow.addCard(pairingKeyPanel, PANEL_PAIRING_KEY);
	}
	
	@Override
	public JFrame getMainWindow() {
		return mainWindow;
	}

	@Override
	public SecureCode showEnterPin(final SimpleTokenInfo simpleTokenInfo) {
		// Token info is set before the card is shown and cleared in finally, so it does not stay
		// in the panel after the PIN is read or after the wait fails.
		simplePinPanel.setTokenInfo(simpleTokenInfo);
		simplePinPanel.addDefaultButton(mainWindow.getRootPane());
		try {
			// The calling thread blocks until the panel's wait ends; getPin is read after the
			// default card has been requested.
			return mainWindow.showCardAndWait(PANEL_PIN, simplePinPanel::getPin, simplePinPanel);
		} finally {
			simplePinPanel.setTokenInfo(null);
		}
	}

	@Override
	public ChangeSecureCode showChangePin(final SimpleTokenInfo simpleTokenInfo) {
        changePinPanel.setTokenInfo(simpleTokenInfo);
		changePinPanel.addDefaultButton(mainWindow.getRootPane());
		// Same flow as showEnterPin, returning the codes the panel collected.
		return mainWindow.showCardAndWait(PANEL_CHANGE_PIN, changePinPanel::getSecureCodes, changePinPanel);
	}

	@Override
	public boolean showPairingKey(final String keyDigest) {
		pairingKeyPanel.setPairingKeyDigest(keyDigest);
		pairingKeyPanel.addDefaultButton(mainWindow.getRootPane());
		// Returns the panel's paired flag once the user has finished with the pairing card.
		return mainWindow.showCardAndWait(PANEL_PAIRING_KEY, pairingKeyPanel::isPaired, pairingKeyPanel);
	}
	
	@Override
	public void setMessage(final String message) {
		// Queued to the event thread because mainWindow updates a Swing label and may show a tray
		// notice.
		EventQueue.invokeLater(() -> mainWindow.setMessage(message));
	}
	
	@Override
	public void setIndeterminate(final boolean indeterminate) {
		EventQueue.invokeLater(() -> mainWindow.setIndeterminate(indeterminate));
	}
	
	@Override
	public void showMainWindow() {
		EventQueue.invokeLater(() -> {
            mainWindow.setState(Frame.NORMAL);
            // Keeps the window above others until the timer below clears the flag after
            // FORCE_STAY_ON_TOP_PERIOD, which is 3000 ms.
            mainWindow.setAlwaysOnTop(true);
            mainWindow.toFront();
            mainWindow.setVisible(true);

            // simulate a click inside the window
            mainWindow.doPanelClick();

            // The task runs on a java.util.Timer thread, not the event thread; invokeAndWait makes
            // sure always-on-top is cleared before the focus search starts.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        // release alwaysOnTop lock to enable switching
                        // between windows again
                        EventQueue.invokeAndWait(() -> mainWindow.setAlwaysOnTop(false));

                        // enable focus on first entry field
                        Component[] components = mainWindow.getContentPane().getComponents();
                        // The content pane's first component is the card panel added by
                        // CryptoAgentGUI; its children are the cards, and only an IPinPanel that
                        // is currently showing receives field focus.
                        components = ((JPanel)components[0]).getComponents();
                        for (Component component : components) {
                            if (component instanceof IPinPanel) {
                                IPinPanel panel = (IPinPanel) component;
                                if (panel.isShowing() && panel.isVisible()) {
                                    panel.addFieldFocus();
                                }
                            }
                        }
                    } catch (InvocationTargetException | InterruptedException e) {
                        log.debug("", e);
                    }
                }
            }, FORCE_STAY_ON_TOP_PERIOD);
        });
	}

	@Override
	public void hideMainWindow() {
		// Once hidden, a window with a tray icon is in silent mode, so later cards reopen it and
		// messages appear as tray notices.
		EventQueue.invokeLater(() -> mainWindow.setVisible(false));
	}

}
