/*
 * Builds the application's main Swing window: a card area whose default card shows a logo and a
 * help text, and a bottom status bar with a message label and a progress bar. Other code adds
 * named panels as cards and calls showCardAndWait, which queues the card switch to the event
 * thread, blocks in the panel's waitForIt, restores the default card and then reads the result.
 * When the options enable it and the platform supports it, a system tray icon is created. A hidden
 * window with a tray icon counts as silent mode, in which showing a card reopens the window and
 * messages also pop up as tray notices. The help text is rebuilt from version, license and port,
 * and the port is kept current by PortChangeEvent posts on the event bus.
 */
package pl.pelritec.socrates.cryptoagent.crypto.agent.gui;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.awt.AWTException;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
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
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.socrates.cryptoagent.crypto.agent.base.event.server.PortChangeEvent;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.license.LicenseInfo;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.license.LicenseStorage;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.option.Options;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.CryptoAgentBasePanel;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.ManageLayout;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.Waitable;
import pl.pelritec.socrates.cryptoagent.messages.MessageUtil;

/**
 * Główne okno aplikacji 
 *
 */
@Singleton
public class CryptoAgentGUI extends JFrame implements ManageLayout {

	private static final long serialVersionUID = 1L;

	/**
	 * Distance in pixels from the window's bottom-right corner at which doPanelClick presses the
	 * mouse.
	 */
	private static final int PIXELS_FROM_CORNER = 5;

	private final Logger log = LoggerFactory.getLogger(CryptoAgentGUI.class);

	/**
	 * Bundle for the injected locale; it must be set before initComponents, which reads the title
	 * and texts from it.
	 */
	private final ResourceBundle bundle;
	
	/**
	 * Holds the values shown in the default card's help label; each setter rewrites
	 * labelDefaultCardInfo, so it can only be used after initComponents has created that label.
	 */
	private final SimpleHelpInformation simpleHelpInformation = new SimpleHelpInformation();
	
	/* Zmienne GUI */
	private JLabel labelDefaultCardInfo;
	private JLabel labelDefaultCardLogo;
	private JLabel labelMessages;
	private JPanel panelBottom;
	private JPanel panelCardDefault;
	private JPanel panelCards;
	private JProgressBar jProgressBar;

	private final Options options;
	
	/**
	 * Stays null when the tray is disabled, unsupported or failed to initialise; isSilentMode,
	 * setMessage and the constructor's choice of close operation all test for this.
	 */
	private TrayIcon trayIcon;
	
	/**
	 * Konstruktor obiektu UI.
	 */
	@Inject
	public CryptoAgentGUI(
			final Locale locale,
			final @Named("server.port") int serverPort, 
			final EventBus eventBus,
			final @Named("app version") String appVersion, 
			final Options options, 
			final LicenseStorage licenseStorage) {
		log.debug("Tworzenie głównego okna aplikacji");
		
		bundle = MessageUtil.getBundle(locale);
		
		this.options = options;
		
		// Components must exist before the help setters below, since each setter writes into
		// labelDefaultCardInfo.
		initComponents();
		setApplicationImageIcon();
		
		// Each setter reformats the whole label, so after these three calls the text holds the
		// port, the coloured license message and the version.
		simpleHelpInformation.setServerPort(serverPort);
		simpleHelpInformation.setLicense(getLicenseMessage(licenseStorage.getLicenseInfo()));
		simpleHelpInformation.setVersion(appVersion);

		// Registering an inner object keeps the bus subscription on its consume method; every
		// posted PortChangeEvent rewrites the port in the help text.
		eventBus.register(new PortChangeEventConsumer());
		
		// A null argument centres the window on the screen.
		setLocationRelativeTo(null);
		initSystemTray();
		// Without a working tray icon, closing the window ends the program. With one the default close
		// only hides it, and the tray icon brings it back.
		if(trayIcon == null) {
		    setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		}
	}

	private void setApplicationImageIcon() {
		try {
			// ImageIO.read throws IllegalArgumentException when the resource is missing and the
			// stream is null, which is why it is caught with IOException; in either case the frame
			// keeps its default icon and the error is only logged.
			setIconImage(ImageIO.read(getClass().getResourceAsStream("/pl/pelritec/socrates/cryptoagent/crypto/agent/gui/images/icon.png")));
		} catch (IOException | IllegalArgumentException e) {
			log.error("Błąd podczas ładowania ikony certum");
			log.debug("", e);
		}
	}
	
	private String getLicenseMessage(LicenseInfo license) {
		// The text comes from the license in the bundle's locale and is wrapped in an HTML font
		// tag: a valid license whose message is Active becomes <font color='green'>Active</font>,
		// and an invalid one gets the same text in red.
		String message = license.getMessage(bundle.getLocale());
		return "<font color='"+(license.isValid() ? "green": "red")+"'>"+message+"</font>";
	}

	/**
	 * Metoda zawierającą logikę wczytywania komponentów graficznych.
	 */
	private void initComponents() {

		panelCards = new javax.swing.JPanel();
		panelCardDefault = new CryptoAgentBasePanel();
		labelDefaultCardLogo = new javax.swing.JLabel();
		labelDefaultCardInfo = new javax.swing.JLabel();
		panelBottom = new javax.swing.JPanel();
		labelMessages = new javax.swing.JLabel();
		jProgressBar = new javax.swing.JProgressBar();

		// The same title key is used for the tray icon tooltip and for the tray notices.
		setTitle(bundle.getString("gui.main.appTitle"));
		setPreferredSize(new java.awt.Dimension(480, 360));

		// CardLayout lets addCard register panels by name and showCard switch between them; only
		// one card is visible at a time.
		panelCards.setLayout(new java.awt.CardLayout());

		labelDefaultCardLogo.setIcon(new javax.swing.ImageIcon(
				getClass().getResource(
						"/pl/pelritec/socrates/cryptoagent/crypto/agent/gui/images/logo.png"))); 

		labelDefaultCardInfo.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
		// This is the raw pattern from the bundle; SimpleHelpInformation replaces it with the
		// formatted text once the constructor sets the values.
		labelDefaultCardInfo.setText(bundle.getString("gui.main.simpleHelpInformation"));
		labelDefaultCardInfo
				.setVerticalAlignment(javax.swing.SwingConstants.BOTTOM);

		javax.swing.GroupLayout panelCardDefaultLayout = new javax.swing.GroupLayout(
				panelCardDefault);
		panelCardDefault.setLayout(panelCardDefaultLayout);
		panelCardDefaultLayout
				.setHorizontalGroup(panelCardDefaultLayout
						.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								javax.swing.GroupLayout.Alignment.TRAILING,
								panelCardDefaultLayout
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												panelCardDefaultLayout
														.createParallelGroup(
																javax.swing.GroupLayout.Alignment.TRAILING)
														.addGroup(
																panelCardDefaultLayout
																		.createSequentialGroup()
																		.addGap(0,
																				0,
																				Short.MAX_VALUE)
																		.addComponent(
																				labelDefaultCardInfo,
																				javax.swing.GroupLayout.PREFERRED_SIZE,
																				230,
																				javax.swing.GroupLayout.PREFERRED_SIZE))
														.addComponent(
																labelDefaultCardLogo,
																javax.swing.GroupLayout.DEFAULT_SIZE,
																450,
																Short.MAX_VALUE))
										.addContainerGap()));
		panelCardDefaultLayout
				.setVerticalGroup(panelCardDefaultLayout
						.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								panelCardDefaultLayout
										.createSequentialGroup()
										.addContainerGap()
										.addComponent(labelDefaultCardLogo)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(
												labelDefaultCardInfo,
												javax.swing.GroupLayout.DEFAULT_SIZE,
												184,
												Short.MAX_VALUE)
										.addContainerGap()));

		// The default card is registered under DEFAULT, the name showDefaultCard switches back to.
		panelCards.add(panelCardDefault, "DEFAULT");

		// panelCards is the first component added to the content pane, which DefaultWindowContext
		// relies on when it looks for the visible PIN panel.
		getContentPane().add(panelCards, java.awt.BorderLayout.CENTER);

		panelBottom.setBorder(javax.swing.BorderFactory
				.createEtchedBorder());

		jProgressBar
				.setPreferredSize(new java.awt.Dimension(100, 14));

		javax.swing.GroupLayout panelBottomLayout = new javax.swing.GroupLayout(
				panelBottom);
		panelBottom.setLayout(panelBottomLayout);
		panelBottomLayout
				.setHorizontalGroup(panelBottomLayout
						.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								panelBottomLayout
										.createSequentialGroup()
										.addContainerGap()
										.addComponent(labelMessages,
												javax.swing.GroupLayout.DEFAULT_SIZE,
												348, Short.MAX_VALUE)
										.addPreferredGap(
												javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(
												jProgressBar,
												javax.swing.GroupLayout.PREFERRED_SIZE,
												javax.swing.GroupLayout.DEFAULT_SIZE,
												javax.swing.GroupLayout.PREFERRED_SIZE)
										.addGap(4, 4, 4)));
		panelBottomLayout
				.setVerticalGroup(panelBottomLayout
						.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								javax.swing.GroupLayout.Alignment.TRAILING,
								panelBottomLayout
										.createSequentialGroup()
										.addGap(2, 2, 2)
										.addGroup(
												panelBottomLayout
														.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
														.addComponent(
																labelMessages,
																javax.swing.GroupLayout.DEFAULT_SIZE,
																javax.swing.GroupLayout.DEFAULT_SIZE,
																Short.MAX_VALUE)
														.addComponent(
																jProgressBar,
																javax.swing.GroupLayout.DEFAULT_SIZE,
																javax.swing.GroupLayout.DEFAULT_SIZE,
																Short.MAX_VALUE))
										.addGap(2, 2, 2)));

		getContentPane().add(panelBottom, java.awt.BorderLayout.SOUTH);

		// pack sizes the frame from the preferred sizes set above, starting from 480 by 360.
		pack();
	}

	@Override
	public void addCard(Component component, final String name) {
		// The null check runs on the caller's thread so a bad call fails at once; the add itself
		// is queued to the event thread, so the card is not present until the queue reaches it.
		Objects.requireNonNull(component);

		EventQueue.invokeLater(() -> {
		    panelCards.add(name, component);
            log.debug("Dodaję panel {} o nazwie {}", component, name);
        });
	}

	/**
	 * Removes the panel directly on the calling thread, unlike addCard, which queues its change.
	 */
	public void removeCard(JPanel panel) {
		Objects.requireNonNull(panel);
		
		panelCards.remove(panel);
	}

	@Override
	public void showCard(final String name) {
		// Only the name is checked; CardLayout.show does nothing for a name that was never added.
		Objects.requireNonNull(name);

		EventQueue.invokeLater(() -> {
            CardLayout layout = (CardLayout) panelCards.getLayout();
            layout.show(panelCards, name);
            
            // In silent mode the window is hidden behind the tray icon, so a new card would go
            // unseen; the window is brought up and restored, and a synthetic click is queued to
            // run after these changes are processed.
            if (isSilentMode()) {
                toFront();
                setVisible(true);
                setState(Frame.NORMAL);
                
                EventQueue.invokeLater(() -> doPanelClick());
            }
        });
	}

	/**
	 * Presses and releases the left button just inside the bottom-right corner of the window, then
	 * puts the pointer back. With bounds at x 100, y 100 and size 480 by 360, getMaxX is 580 and
	 * getMaxY is 460, so the click lands at 575, 455. Any exception, for example when Robot cannot
	 * be created on the platform, is ignored.
	 */
	void doPanelClick() {
		try {
			Robot r = new Robot();
			
		    Point p = MouseInfo.getPointerInfo().getLocation();
		    int mask = MouseEvent.BUTTON1_DOWN_MASK;
		    Rectangle bounds = getBounds();
		    r.mouseMove((int)(bounds.getMaxX() - PIXELS_FROM_CORNER), (int)(bounds.getMaxY() - PIXELS_FROM_CORNER));
		    r.mousePress(mask);
		    r.mouseRelease(mask);
		    r.mouseMove(p.x, p.y);
		    
		} catch (Exception e) {
			// ignore
		}
	}

	@Override
	public void showDefaultCard() {
		// The switch is queued to the event thread, while revalidate runs at once on the calling
		// thread.
		showCard("DEFAULT");
		revalidate();
	}
	
	@Override
	public void showOnceCardAndWait(JPanel panel) {
        // A fresh random name keeps each one-off card distinct from the fixed card names and from
        // other calls.
        final String name = UUID.randomUUID().toString();
        addCard(panel, name);
        try {
            // The panel must implement Waitable; the supplier returns null because only the
            // waiting matters here, and the finally removes the card even when waiting throws.
            showCardAndWait(name, () -> null, (Waitable) panel);
        } finally {
            removeCard(panel);
        }
    }
	
	@Override
	public <T> T showCardAndWait(final String name, Supplier<T> invoke, Waitable waitable) {
		log.debug("Wyświetlam okno: {}", name);
		
		// Posting showCard, which posts again, puts the switch two steps down the event queue; the
		// calling thread then blocks in waitForIt until the panel releases it.
		EventQueue.invokeLater(() -> showCard(name));
		waitable.waitForIt();
		
		// The default card is requested before invoke runs, so callers receive the panel's value
		// after the view has been switched away from it.
		showDefaultCard();
		return invoke.get();
	}

	public void setMessage(final String message) {
		labelMessages.setText(message);
		// A tray notice appears only while the window is hidden behind a tray icon and there is
		// text; a null message just empties the label.
		if (isSilentMode() && message != null) {
			trayIcon.displayMessage(bundle.getString("gui.main.appTitle"), message, TrayIcon.MessageType.INFO); 
		}
	}

	private boolean isSilentMode() {
		// Silent mode means the window is hidden and a tray icon exists; without a tray icon this
		// is always false.
		return !isVisible() && trayIcon != null;
	}
	
	public void setIndeterminate(final boolean indeterminate) {
		jProgressBar.setIndeterminate(indeterminate);
	}
	
	private void initSystemTray() {
		
		// The support check only matters when the tray is enabled; both early returns leave
		// trayIcon null, so the constructor sets the window to exit on close.
		if (options.isSystemTrayEnabled() && !SystemTray.isSupported()) {
			log.warn("Zasobnik systemowy nie jest wspierany na danej platformie");
			return;
		}
		
		if (!options.isSystemTrayEnabled()) {
			log.debug("Tryb zasobnika systemowego jest wyłączony");
			return;
		}
		
		SystemTray systemTray = SystemTray.getSystemTray();
		try {
			MenuItem closeMenuItem = new MenuItem(bundle.getString("gui.main.systemTray.action.close"));
			// Closing from the tray ends the whole process with status 0.
			closeMenuItem.addActionListener(e -> System.exit(0));
		
			MenuItem openCryptoAgentMenuItem = new MenuItem(bundle.getString("gui.main.systemTray.action.open")); 
			// Opening shows the window and restores it from the minimised state.
			openCryptoAgentMenuItem.addActionListener(e -> {
				setVisible(true);
				setState(Frame.NORMAL);
			});
			PopupMenu popup = new PopupMenu();
			popup.add(openCryptoAgentMenuItem);
			popup.addSeparator();
			popup.add(closeMenuItem);
			
			trayIcon = new TrayIcon(
					ImageIO.read(getClass().getResourceAsStream("/pl/pelritec/socrates/cryptoagent/crypto/agent/gui/images/system-tray.png")), 
					bundle.getString("gui.main.appTitle"), 
					popup);
			// Releasing the left button on the icon does the same as the open menu item.
			trayIcon.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseReleased(MouseEvent e) {
					if (e.getButton() == MouseEvent.BUTTON1) {
						setVisible(true);
						setState(Frame.NORMAL);
					}
				}
			});
			systemTray.add(trayIcon);
			
		} catch (AWTException | IOException e) {
			// On failure trayIcon is reset, so the rest of the class treats the tray as absent
			// even if the TrayIcon object was already built.
			trayIcon = null;
			log.debug("", e);
		} 
	}
	
	/**
	 * Each setter stores its value and rewrites the default card's label from all three current
	 * values.
	 */
	private class SimpleHelpInformation {
		
		private String version;
		private String license;
		private int serverPort;

		public String getVersion() {
			return version;
		}

		public void setVersion(String version) {
			this.version = version;
			update(this);
		}

		public String getLicense() {
			return license;
		}

		public void setLicense(String license) {
			this.license = license;
			update(this);
		}
		
		public int getServerPort() {
			return serverPort;
		}
		
		public void setServerPort(int serverPort) {
			this.serverPort = serverPort;
			update(this);
		}
		
		/**
		 * The pattern receives the version as {0}, the license HTML as {1} and the port as {2}.
		 * MessageFormat renders the int port with the locale's number format unless the pattern
		 * gives another, so 8443 can appear as 8,443 under an English locale.
		 */
		public void update(SimpleHelpInformation information) {
			labelDefaultCardInfo.setText(MessageFormat.format(
					bundle.getString("gui.main.simpleHelpInformation"),
					information.getVersion(),
					information.getLicense(),
					information.getServerPort()));
		}
	}
	
	/**
	 * Guava EventBus subscriber: the bus calls consume on the posting thread for each
	 * PortChangeEvent, and the new port is pushed into the help label.
	 */
	private class PortChangeEventConsumer {
		
		@Subscribe
		public void consume(PortChangeEvent event) {
			simpleHelpInformation.setServerPort(event.getPort());
		}
	}
}
