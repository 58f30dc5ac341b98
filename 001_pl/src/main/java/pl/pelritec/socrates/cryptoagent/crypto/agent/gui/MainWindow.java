/*
 * A Swing frame that shows named cards above a status bar with a message label and a progress bar;
 * the default card holds a logo and a help label. Worker code calls showCardAndWait to switch to a
 * card, block on a Waitable until it returns, go back to the default card and then compute a
 * result. The help label is rebuilt from version, license text and server port whenever one of
 * them changes, including when a port change event arrives on the event bus. When the options
 * enable a system tray and the icon is installed, the window can be hidden. While hidden, showing
 * a card brings it back and messages become tray notifications; without a tray icon, closing the
 * window exits the program.
 */
package pl.pelritec.socrates.cryptoagent.crypto.agent.gui;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Robot;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.function.Supplier;

import javax.imageio.ImageIO;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.swing.GroupLayout;
import javax.swing.JFrame;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.socrates.cryptoagent.crypto.agent.base.option.Options;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.ManageLayout;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.Waitable;

/**
 * Główne okno aplikacji.
 *
 */
@Singleton
public class MainWindow extends JFrame implements ManageLayout {

    private static final long serialVersionUID = 1L;


    /**
     * Distance in pixels from the right and bottom edges of the frame at which clickWindowCorner
     * presses the mouse.
     */
    private static final int MOUSE_EDGE_OFFSET = 5;


    private final Logger log = LoggerFactory.getLogger(MainWindow.class);

    private final ResourceBundle bundle;

    /**
     * Created before the constructor body runs, but its setters write to helpLabel, so none of
     * them may be called before buildLayout has created that label.
     */
    private final HelpText helpText = new HelpText();

    private final Options options;


    /* generated gui */
    private TrayIcon trayIcon;

    private javax.swing.JProgressBar progressBar;

    private javax.swing.JLabel helpLabel;

    private javax.swing.JLabel logoLabel;

    private javax.swing.JLabel messageLabel;

    private javax.swing.JPanel statusPanel;

    private javax.swing.JPanel mainPanel;

    private javax.swing.JPanel cardPanel;
    /* generated gui */

    @Inject
    public MainWindow(Locale locale, @Named( "server.port" ) int port, EventBus bus, @Named( "app version" ) String version, Options options, pl.pelritec.socrates.cryptoagent.crypto.agent.base.license.LicenseStorage licenseProvider) {
        log.debug("Tworzenie głównego okna aplikacji");

        this.bundle = pl.pelritec.socrates.cryptoagent.messages.MessageUtil.getBundle(locale);
        this.options = options;

        // Order matters: buildLayout must run before the helpText setters, because each setter
        // rewrites helpLabel, and setupSystemTray must run before the trayIcon check below.
        buildLayout();
        loadIcon();

        helpText.setServerPort( port );
        // The license text is stored as an HTML font fragment, so it shows green or red inside the
        // help label.
        helpText.setLicense( describeLicense( licenseProvider.getLicenseInfo() ) );
        helpText.setVersion( version );

        // Later port changes reach the help label through PortListener, so the shown port follows
        // the running server.
        bus.register(new PortListener());

        // wyśrodkuj okno na ekranie
        this.setLocationRelativeTo( null );
        setupSystemTray();

        // trayIcon is null here when the tray is disabled, unsupported or failed to install; only
        // then does closing the window end the program, otherwise the frame's default close
        // operation applies, which hides it.
        if ( trayIcon == null ) {
            setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
        }
    }

    /* Ikona aplikacji */
    private void loadIcon() {
        try {
            // A missing resource makes getResourceAsStream return null, and ImageIO.read rejects
            // null with IllegalArgumentException, which is why that exception is caught; the
            // window then keeps the platform's default icon.
            this.setIconImage( ImageIO.read( getClass().getResourceAsStream( "/pl/pelritec/socrates/cryptoagent/crypto/agent/gui/images/icon.png" ) ) );
        } catch ( IOException | IllegalArgumentException exc ) {
            log.error("Błąd podczas ładowania ikony certum");
            log.debug("", exc );
        }
    }


    /* Formatowanie informacji o licencji */
    private String describeLicense( pl.pelritec.socrates.cryptoagent.crypto.agent.base.license.LicenseInfo licenseInfo ) {

        // The message is taken in the bundle's locale, so it matches the rest of the window text.
        String baseMessage = licenseInfo.getMessage( bundle.getLocale() );

        // A valid license yields a green fragment and any other license a red one, for example
        // "<font color='green'>" + message + "</font>"; the message text is inserted as is.
        return "<font color='"+( licenseInfo.isValid() ? "green" : "red" )+"'>" +
                    baseMessage
                + "</font>";
    }


    /**
     * Holds the three values shown in the help label. Each setter stores its value and then calls
     * update, which reformats the whole label. During construction the earlier renderings
     * therefore show values not yet set: MessageFormat prints a null string as "null".
     */
    private class HelpText {
        private String version, license;
        private int serverPort;

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
            update( this );
        }

        public String getLicense() {
            return license;
        }

        public void setLicense(String license) {
            this.license = license;
            update( this );
        }

        public int getServerPort() {
            return serverPort;
        }

        public void setServerPort(int serverPort) {
            this.serverPort = serverPort;
            update( this );
        }

        /**
         * Fills pattern gui.main.simpleHelpInformation with version as argument 0, license as
         * argument 1 and server port as argument 2; the pattern is read from the bundle on every
         * call.
         */
        public void update( HelpText obj ) {
            helpLabel.setText( MessageFormat.format(bundle.getString("gui.main.simpleHelpInformation"),
                obj.getVersion(), obj.getLicense(), obj.getServerPort() )
            );
        }
    }


    /**
     * Registered on the event bus in the constructor; each PortChangeEvent it receives goes
     * through setServerPort, which re-renders the help label.
     */
    private class PortListener {
        @Subscribe
        public void consume( pl.pelritec.socrates.cryptoagent.crypto.agent.base.event.server.PortChangeEvent event ) {
            helpText.setServerPort(event.getPort());
        }
    }

    /**
     * Creates every component field, so it must run before any method that reads helpLabel,
     * messageLabel, progressBar or cardPanel.
     */
    private void buildLayout() {
        cardPanel = new javax.swing.JPanel();
        mainPanel = new pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.CryptoAgentBasePanel();
        logoLabel = new javax.swing.JLabel();
        helpLabel = new javax.swing.JLabel();
        statusPanel = new javax.swing.JPanel();
        messageLabel = new javax.swing.JLabel();
        progressBar = new javax.swing.JProgressBar();

        setTitle(bundle.getString("gui.main.appTitle"));
        setPreferredSize(new java.awt.Dimension(480, 360));

        // showCard casts this layout back to CardLayout, so cardPanel must keep a CardLayout.
        cardPanel.setLayout(new java.awt.CardLayout());

        logoLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/pl/pelritec/socrates/cryptoagent/crypto/agent/gui/images/logo.png"))); // NOI18N

        helpLabel.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        // The raw pattern is only a placeholder; the first HelpText setter called in the
        // constructor replaces it.
        helpLabel.setText(bundle.getString("gui.main.simpleHelpInformation"));
        helpLabel.setVerticalAlignment(javax.swing.SwingConstants.BOTTOM);

        GroupLayout mainLayout = new javax.swing.GroupLayout(mainPanel);
        mainPanel.setLayout(mainLayout);
        mainLayout.setHorizontalGroup(
            mainLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, mainLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(mainLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addGroup(mainLayout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(helpLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 230, GroupLayout.PREFERRED_SIZE))
                    .addComponent(logoLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 450, Short.MAX_VALUE))
                .addContainerGap())
        );
        mainLayout.setVerticalGroup(
            mainLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(mainLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(logoLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(helpLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 184, Short.MAX_VALUE)
                .addContainerGap())
        );

        // Added first, so CardLayout shows it initially; showDefaultCard switches back to it by
        // the name "DEFAULT".
        cardPanel.add(mainPanel, "DEFAULT");

        getContentPane().add(cardPanel, BorderLayout.CENTER);

        statusPanel.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        progressBar.setPreferredSize(new java.awt.Dimension(100, 14));

        GroupLayout statusLayout = new javax.swing.GroupLayout(statusPanel);
        statusPanel.setLayout(statusLayout);
        statusLayout.setHorizontalGroup(
            statusLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(statusLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(messageLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 348, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(progressBar, javax.swing.GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(4, 4, 4))
        );
        statusLayout.setVerticalGroup(
            statusLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, statusLayout.createSequentialGroup()
                .addGap(2, 2, 2)
                .addGroup(statusLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(messageLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(progressBar, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addGap(2, 2, 2))
        );

        getContentPane().add(statusPanel, BorderLayout.SOUTH);

        // Sizes the frame to its preferred 480 by 360 before the constructor centres it with
        // setLocationRelativeTo.
        pack();
    }

    /**
     * Dodaj nową kartę
     * @param panel panel o kształcie prostokąta
     * @param name nazwa okna
     */
    @Override
    public void addCard(final Component panel, final String name) {
        // Only the panel is checked for null; the card name is passed on as given.
        Objects.requireNonNull( panel);

        // The add is queued on the event dispatch thread, so the card is not there yet when this
        // returns. A showCard for the same name queued later still finds it, because the queue
        // runs tasks in order.
        EventQueue.invokeLater(() -> {
            cardPanel.add( name, panel);
            log.debug("Dodaję panel {} o nazwie {}", panel, name);
        });
    }


    /**
     * Usuń kartę.
     * @param panel panel o kształcie prostkąta
     */
    public void removeCard(final javax.swing.JPanel panel) {
        Objects.requireNonNull( panel);

        // Unlike addCard and showCard, removal runs at once on the calling thread and is not
        // queued.
        cardPanel.remove(panel);
    }

    /**
     * Pokaż kartę.
     * @param name nazwa karty
     */
    @Override
    public void showCard(String name) {
        Objects.requireNonNull( name);

        // The switch runs on the event dispatch thread. If the window is hidden while a tray icon
        // exists, it is also brought back to the front and restored from minimized state.
        EventQueue.invokeLater(() -> {
            CardLayout cl = (CardLayout) cardPanel.getLayout();
            cl.show(cardPanel, name);

            if ( isSilentMode() ) {
                // kliknij w MainWindow
                toFront();
                setVisible( true );
                setState(  java.awt.Frame.NORMAL );

                // Queued again so the click happens after the visibility and state changes above
                // have been processed.
                EventQueue.invokeLater(() -> clickWindowCorner());
            }
        });
    }


    /**
     * Kliknij w prawy-dolny róg okna, żeby systemowe okno
     * zyskało fokus.
     */
    void clickWindowCorner(  ) {

        // Moves the pointer to a point inside the bottom-right corner, clicks the left button
        // there and returns the pointer to where it was. For bounds x=100, y=100, width 480,
        // height 360 the click lands at (575, 455). Any exception, for example when a Robot cannot
        // be created, is ignored and nothing is clicked.
        try {
            final Robot r = new Robot();
            final java.awt.Point p = java.awt.MouseInfo.getPointerInfo().getLocation();
            final int mouseButtonMask = java.awt.event.InputEvent.BUTTON1_DOWN_MASK;
            final java.awt.Rectangle frmBounds = getBounds();

            r.mouseMove( (int)(frmBounds.getMaxX() - MOUSE_EDGE_OFFSET), (int)(frmBounds.getMaxY() - MOUSE_EDGE_OFFSET) );
            r.mousePress(mouseButtonMask);
            r.mouseRelease(mouseButtonMask);

            // przywróc położenie myszy
            r.mouseMove( p.x, p.y );
        } catch (Exception ignored) { }
    }

    /**
     * Przełącz na kartę domyślną.
     */
    @Override
    public void showDefaultCard() {
        // showCard queues the switch, so revalidate runs on the calling thread before the card
        // actually changes.
        showCard("DEFAULT");
        revalidate();
    }



    /**
     * Dodaj kartę i po odczekaniu usuń ją z listy
     * @param panel panel do pokazania
     */
    @Override
    public void showOnceCardAndWait(javax.swing.JPanel panel) {
        // A random name keeps this card from clashing with any other card name.
        final String name = UUID.randomUUID().toString();
        addCard(panel, name);

        try {
            // The panel must implement Waitable or the cast fails. The supplier returns null, so
            // only the wait matters, and the finally block removes the card even if waiting
            // throws.
            showCardAndWait( name, (() -> { return null; }), (Waitable)panel  );
        } finally {
            removeCard(panel);
        }
    }



    /**
     * Pokaż kartę i czekaj na interakcję użytkownika.
     * @param aName nazwa karty
     * @param returnValue funkcja wywoływana po wcześniejszym odczekaniu
     * @param cardWaiter metoda, która czeka
     * @return wartość zwrotna przekazana funkcją
     */
    @Override
    public <T> T showCardAndWait( final String aName , Supplier<T> returnValue, Waitable cardWaiter) {

        // The caller blocks for as long as waitForIt does. If this ran on the event dispatch
        // thread, the queued showCard could not run until this method returned.
        log.debug( "Wyświetlam okno: {}", aName );

        // pokaż kartę
        EventQueue.invokeLater(() -> showCard(aName));

        // czekaj na interakcję ze strony użytkownika
        cardWaiter.waitForIt();
        // The default card is restored before the supplier runs, so returnValue reads the panel's
        // state after the user has finished with it.
        showDefaultCard();

        // wykonaj funkcję przekazaną w parametrze
        return returnValue.get();
    }


    /**
     * Ustaw komunikat ogólny wyświetlany w oknie głównym.
     * @param message
     */
    public void setMessage(String message) {
        // Touches Swing components directly, so it is meant to run on the event dispatch thread; a
        // null message clears the label and never produces a tray notification.
        messageLabel.setText( message );

        if ( isSilentMode() && message != null ) {
            // pokaż informację o komunikacie
            trayIcon.displayMessage(

                    bundle.getString("gui.main.appTitle"), // tytuł
                    message,
                    TrayIcon.MessageType.INFO);
        }

    }

    /**
     * Silent mode means a tray icon is installed and the window is hidden; showCard and setMessage
     * act differently while it holds.
     */
    private boolean isSilentMode() {
        return !isVisible() && trayIcon != null;
    }


    public void setIndeterminate(boolean indeterminate) {
        progressBar.setIndeterminate( indeterminate );
    }


    /**
     * Leaves trayIcon null in three cases: the tray is disabled, the tray is not supported, or
     * installing the icon fails. Only a successful install sets it.
     */
    private void setupSystemTray() {
         // When the tray is requested but unsupported, trayIcon stays null and the window simply
         // behaves as if the tray were off, including closing the window to exit.
         if ( options.isSystemTrayEnabled() && ! SystemTray.isSupported() ) {
             log.warn("Zasobnik systemowy nie jest wspierany na danej platformie" );
             return;
         }
         if ( ! options.isSystemTrayEnabled() ) {
             log.debug("Tryb zasobnika systemowego jest wyłączony");
             return;
         }

        // zasobnik systemowy
        SystemTray tray = SystemTray.getSystemTray();
        try {
            // Create a popup menu components
            MenuItem exitItem = new MenuItem(bundle.getString("gui.main.systemTray.action.close"));
            // Choosing the exit item ends the JVM with status 0 whether or not the window is
            // visible.
            exitItem.addActionListener( e -> System.exit(0) );

            // Show item
            MenuItem showItem = new MenuItem(bundle.getString("gui.main.systemTray.action.open"));
            // Brings the hidden window back and restores it from minimized state, the same as a
            // left click on the icon.
            showItem.addActionListener( e -> {
                MainWindow.this.setVisible( true );
                setState( javax.swing.JFrame.NORMAL );
            });

            //Add components to popup menu
            PopupMenu popup = new PopupMenu();
            popup.add(showItem);
            popup.addSeparator();
            popup.add(exitItem);

            BufferedImage trayIconImage = ImageIO.read(getClass().getResourceAsStream("/pl/pelritec/socrates/cryptoagent/crypto/agent/gui/images/system-tray.png" ));
            trayIcon = new TrayIcon(trayIconImage, bundle.getString("gui.main.appTitle"), popup);
            trayIcon.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(MouseEvent e) {
                    // Only a left-button release restores the window; other buttons are left to
                    // the icon's popup menu.
                    if ( e.getButton() == MouseEvent.BUTTON1 ) {
                        MainWindow.this.setVisible( true );
                        setState( javax.swing.JFrame.NORMAL );
                    }
                }
            });

            // tray.add throws AWTException when the tray cannot take the icon, and the catch below
            // handles that case.
            tray.add(trayIcon);

        } catch (AWTException|IOException  e) {
            // On failure trayIcon is reset, so isSilentMode reports false and closing the window
            // exits.
            trayIcon = null;
            // The exception is logged only at debug level, so a failed tray install leaves no
            // trace at default log levels.
            log.debug("", e );
        }
    }

}
