/*
 * Connects worker-side requests to the main window. At construction it registers PIN entry, PIN
 * change and pairing-key panels as named cards. Each show method then fills its panel, makes that
 * panel's button the window default, and blocks in showCardAndWait until the panel's wait ends,
 * returning the panel's result. Message, progress and visibility calls are passed onto the event
 * dispatch thread. showMainWindow keeps the window above all others for three seconds, then drops
 * always-on-top and gives focus to the PIN panel that is showing.
 */
package pl.pelritec.socrates.cryptoagent.crypto.agent.gui;

import java.awt.Component;
import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.swing.JFrame;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.SecureCode;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.WindowContext;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.pairing.PairingKeyPanel;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.pin.ChangePinPanel;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.pin.SimplePinPanel;

/**
 * Zarządza głównym oknem.
 */
@Singleton
public class MainWindowController implements WindowContext {

    private final static String PIN_CARD = "PIN";
    private final static String CHANGE_PIN_CARD = "CHANGE_PIN";
    private final static String PAIRING_KEY_CARD = "PAIRING_KEY";


    /**
     * 3000 ms wait in showMainWindow before always-on-top is turned off and the field focus is
     * set.
     */
    private static final long FOCUS_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(3);


    private final Logger log = LoggerFactory.getLogger(MainWindowController.class);

    private final MainWindow mainWindow;

    private final SimplePinPanel pinPanel;

    private final ChangePinPanel changePinPanel;

    private final PairingKeyPanel pairingKeyPanel;


    @Inject
    public MainWindowController(MainWindow mainWindow, SimplePinPanel pinPanel, ChangePinPanel changePinPanel, PairingKeyPanel pairingKeyPanel ) {
        // Only the window and the PIN panel are checked here; a null change-PIN or pairing panel
        // would fail inside addCard instead.
        Objects.requireNonNull(mainWindow);
        Objects.requireNonNull(pinPanel);

        this.mainWindow = mainWindow;
        this.pinPanel = pinPanel;
        this.changePinPanel = changePinPanel;
        this.pairingKeyPanel = pairingKeyPanel;

        // The names used here must match the ones the show methods pass to showCardAndWait; the
        // adds themselves are queued on the event dispatch thread.
        this.mainWindow.addCard( this.pinPanel, PIN_CARD);
        this.mainWindow.addCard( this.changePinPanel, CHANGE_PIN_CARD);
        this.mainWindow.addCard( this.pairingKeyPanel, PAIRING_KEY_CARD);
    }

    public JFrame getMainWindow() {
        return mainWindow;
    }

    /**
     * Blocks the calling thread until the PIN panel's wait ends, so it must not be called on the
     * event dispatch thread.
     */
    public SecureCode showEnterPin( pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.model.SimpleTokenInfo tokenInfo) {
        pinPanel.setTokenInfo(tokenInfo);

        pinPanel.addDefaultButton( mainWindow.getRootPane() );

        try {
            // getPin is read after the window has switched back to the default card.
            return mainWindow.showCardAndWait(PIN_CARD, pinPanel::getPin, pinPanel  );
        } finally {
            // Clears the token info even if waiting throws, so the panel keeps no data from one
            // request to the next.
            pinPanel.setTokenInfo(null);
        }
    }

    @Override
    public pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.ChangeSecureCode showChangePin( pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.model.SimpleTokenInfo tokenInfo) {
        // Unlike showEnterPin, the token info stays on the panel after this returns.
        changePinPanel.setTokenInfo( tokenInfo);

        changePinPanel.addDefaultButton( mainWindow.getRootPane());

        return mainWindow.showCardAndWait( CHANGE_PIN_CARD , changePinPanel::getSecureCodes, changePinPanel  );
    }

    @Override
    public boolean showPairingKey(String pairingKeyDigest) {
        pairingKeyPanel.setPairingKeyDigest( pairingKeyDigest );

        pairingKeyPanel.addDefaultButton(mainWindow.getRootPane());

        // Returns whatever isPaired reports once the pairing panel's wait has ended.
        return mainWindow.showCardAndWait( PAIRING_KEY_CARD, pairingKeyPanel::isPaired, pairingKeyPanel);
    }

    @Override
    public void setMessage(String message ) {
        // Queued because MainWindow.setMessage changes Swing components directly and callers may
        // be worker threads.
        EventQueue.invokeLater(() -> mainWindow.setMessage( message ));
    }


    @Override
    public void setIndeterminate(boolean indeterminate) {
        EventQueue.invokeLater(() -> mainWindow.setIndeterminate( indeterminate ));
    }


    @Override
    public void showMainWindow() {
        // Restores, raises and shows the window, clicks its corner to take focus, and keeps it
        // always on top until the timer task below runs.
        EventQueue.invokeLater(() -> {
            mainWindow.setState( JFrame.NORMAL );
            mainWindow.setAlwaysOnTop( true );

            mainWindow.toFront();
            mainWindow.setVisible( true );
            mainWindow.clickWindowCorner();

            // Each call starts a new Timer whose task runs once on the timer's own thread;
            // invokeAndWait makes sure always-on-top is off before focus is handed out.
            new Timer().schedule( new TimerTask() {
                @Override
                public void run() {
                    try {
                        EventQueue.invokeAndWait(() -> {
                            mainWindow.setAlwaysOnTop( false );
                        });

                        // The first child of the content pane is the card panel added first in
                        // buildLayout, and its children are the cards.
                        final Component[] mainRootPanel =
                                ((javax.swing.JPanel)mainWindow.getContentPane().getComponents()[0]).getComponents();


                        for( Component panel : mainRootPanel ) {
                            // Only cards that implement IPinPanel and are currently showing get
                            // focus; with CardLayout that is at most the current card.
                            if ( panel instanceof pl.pelritec.socrates.cryptoagent.crypto.agent.base.IPinPanel ) {
                                final pl.pelritec.socrates.cryptoagent.crypto.agent.base.IPinPanel basePanel =
                                        (pl.pelritec.socrates.cryptoagent.crypto.agent.base.IPinPanel)panel;
                                if (
                                        basePanel.isShowing() &&
                                        basePanel.isVisible()
                                ) {

                                    basePanel.addFieldFocus();
                                }
                            }
                        }

                    } catch (InvocationTargetException | InterruptedException e) {
                        // If invokeAndWait is interrupted or its task throws, the focus step is
                        // skipped and the cause is logged only at debug level.
                        log.debug("", e);
                    }
                }
            }, FOCUS_DELAY_MILLIS);

        });

    }


    @Override
    public void hideMainWindow() {
        // Once hidden, if a tray icon is installed, MainWindow acts in silent mode: showing a card
        // brings it back and messages go to the tray.
        EventQueue.invokeLater(() -> {
            mainWindow.setVisible( false );
        });
    }
}
